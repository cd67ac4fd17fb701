/*
 * Shows a full-screen native ad from AdManager for the placement named in the launching intent, or
 * finishes at once when nothing can be shown. onCreate picks a layout from the ad's type, binds it
 * and reports the ad as shown. The close button and the back key both go through onBackPressed,
 * which reports the close, releases the ad and clears the reference.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.nativead.BaseNativeAd;

public class HomeAdActivity extends Activity implements View.OnClickListener {
    /**
     * Set in onCreate and cleared in onBackPressed after release, so the cleanup there runs at
     * most once per ad.
     */
    private BaseNativeAd adData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or empty placement, a non-native ad or any exception falls through to the
        // finish() at the end of the method.
        String placement = getIntent().getStringExtra("ad_placement");
        try {
            if (!TextUtils.isEmpty(placement)) {
                AdBase ad = AdManager.getAd(placement, "full_home");
                if (ad instanceof BaseNativeAd) {
                    adData = (BaseNativeAd) ad;
                    // These type codes are not displayed: the activity finishes without calling
                    // onAdShown or marking the ad as showing.
                    if (adData.type == 4 || adData.type == 5 || adData.type == 6 || adData.type == 2) {
                        finish();
                    } else {
                        if (adData.type == 3) {
                            setContentView(R.layout.activity_home_ad3);
                            bindSingleImageAd();
                        } else {
                            // Types other than 3 need both the icon and the cover bitmap; if
                            // either is missing, the activity finishes before anything is reported
                            // as shown.
                            if (adData.iconBitmap != null && adData.coverBitmap != null) {
                                setContentView(R.layout.activity_home_ad1);

                                // Config ad page custom background
                                int resId = getResources().getIdentifier("native_ad_page_bg1", "drawable", getPackageName());
                                // getIdentifier returns 0 when the app has no drawable with that
                                // name, so the layout's own background is kept.
                                if (resId != 0) {
                                    findViewById(R.id.homeAdContainer).setBackgroundResource(resId);
                                }

                                bindNativeAdViews();
                            } else {
                                finish();
                                return;
                            }
                        }

                        // This is reached only after a layout was bound, so the listener hears
                        // onAdShown only for ads actually put on screen.
                        if (adData.listener != null) adData.listener.onAdShown();
                        adData.setShowing(true);
                    }
                    return;
                }
            }
        } catch (Exception ignore) {
        }
        finish();
    }

    private void bindNativeAdViews() {
        ImageView adIcon = findViewById(R.id.imageViewAdIcon);
        TextView appName = findViewById(R.id.textViewAppName);
        TextView appDesc = findViewById(R.id.textViewAppDesc);
        TextView adCta = findViewById(R.id.textViewAction);
        findViewById(R.id.closeAdImageView).setOnClickListener(this);

        appName.setText(adData.title);
        appDesc.setText(adData.body);
        adCta.setText(adData.callToAction);
        adIcon.setImageBitmap(adData.iconBitmap);
        // Only the call-to-action view is passed to registerViewForInteraction.
        adData.registerViewForInteraction(adCta);

        // Config ad cta button custom background
        int btnRes = getResources().getIdentifier("native_ad_btn", "drawable", getPackageName());
        if (btnRes != 0) {
            adCta.setBackgroundResource(btnRes);
        }

        ImageView imageViewAdPicShadow = findViewById(R.id.imageViewAdPicShadow);
        // The same cover bitmap fills both the shadow view and the main picture.
        imageViewAdPicShadow.setImageBitmap(adData.coverBitmap);

        ImageView adPic = findViewById(R.id.imageViewAdPic);
        adPic.setImageBitmap(adData.coverBitmap);
    }

    private void bindSingleImageAd() {
        findViewById(R.id.closeAdImageView).setOnClickListener(this);
        ImageView singlePic = findViewById(R.id.adImageView);
        singlePic.setImageBitmap(adData.coverBitmap);
        adData.registerViewForInteraction(singlePic);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeAdImageView) {
            // Sending the close button through onBackPressed gives both ways of leaving a single
            // cleanup path.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (adData != null) {
            AdBase.notifyClosed(adData);
            if (adData.listener != null) {
                adData.listener.onAdClosed();
                // The listener is cleared after onAdClosed so that no later callback reaches it
                // through this ad object.
                adData.listener = null;
            }
            adData.setShowing(false);
            adData.release();
            adData = null;
        }

        try {
            // Any exception from the default back handling is swallowed, and the ad has already
            // been cleaned up by then.
            super.onBackPressed();
        } catch (Exception e) {
        }
    }
}
