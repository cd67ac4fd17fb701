/*
 * Shows a native ad as a header of an ObservableListView and lets the user dismiss it with a close
 * button that scrolls and animates it off the list. Lifecycle callbacks fetch the "network_server"
 * ad from AdConfigStore on start and resume, polling every 300 ms while nothing has been shown,
 * and tear the ad down on destroy. showAd has two render paths: Admob ads draw their own layout
 * into this view, and other ads fill an inflated banner and register it for interaction.
 * Close-button behaviour, touch ratio and hold release come from the "close_ad_config" remote
 * config. A close click does nothing until setListView has supplied the list.
 */
package com.velvovia.vpn.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import co.mellevel.lib.ad.AdConfigStore;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdImageListener;
import co.mellevel.lib.ad.nativead.AdClickListener;
import co.mellevel.lib.ad.nativead.AdEventListener;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativeads.AdmobNativeAd;
import co.mellevel.lib.ad.nativeads.FacebookNativeAd;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigLoader;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.velvovia.vpn.R;

import org.json.JSONObject;

public class ServerAdView extends FrameLayout implements LifecycleObserver, View.OnClickListener, ObservableScrollViewCallbacks {

    /**
     * Size 0 with UNSPECIFIED mode, reused by getItemHeightOfListView so that each row measures to
     * its natural height.
     */
    private static final int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    private Context context;
    private ObservableListView listView;
    private LinearLayout adContainer;
    private PerformClickImageView closeButton;
    /**
     * Set by showAd and never cleared, so once an ad has been shown the ON_START polling stops,
     * and onResume and onDestroy act on this ad.
     */
    private BaseNativeAd adData;
    private FrameLayout adChoicesContainer;
    /**
     * A value of 0 means the density has not been read yet; showCloseButton fills it lazily.
     */
    private float density = 0;
    private ImageView iconView;
    private TextView titleView;
    private TextView bodyView;
    private TextView ctaView;
    private ImageView coverView;
    private ImageView privacyIcon;
    /**
     * Only onAdOpened sets this to true, and each showAd resets it to false; onResume uses it to
     * refresh the ad after an opened ad.
     */
    private boolean adLoaded = false;
    private Lifecycle lifecycle;
    private ContentLoadingProgressBar progressBar;

    /**
     * Every constructor path ends here, so each instance logs the tab event and starts a config
     * load for the "network_server" placement.
     */
    public ServerAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        StatAgent.logEvent(this.context, "open_free_server_tab");
        new AdConfigStore.Builder(this.context).setPlacement("network_server").build().load();
    }

    /**
     * Registering makes the lifecycle call onStart, onResume, onStop and onDestroy; the observer
     * is removed in onDestroy or after the ad is dismissed.
     */
    public ServerAdView(Context context, Lifecycle lifecycle) {
        this(context);
        this.lifecycle = lifecycle;
        if (this.lifecycle != null) {
            this.lifecycle.addObserver(this);
        }
    }

    public ServerAdView(Context context) {
        this(context, null, 0);
    }

    /**
     * scrollToAd and scrollToTop need this list; with null they return or fail.
     */
    public void setListView(ObservableListView listView) {
        this.listView = listView;
        if (this.listView != null) {
            this.listView.setScrollViewCallbacks(this);
        }
    }

    /**
     * The three scroll callbacks have empty bodies, so scrolling the list does not affect the ad.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * The layout is inflated without a parent, and the child views are looked up before
     * adContainer is reassigned below.
     */
    private void initViews() {
        adContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_facebook_banner, null);
        iconView = adContainer.findViewById(R.id.icon_view);
        coverView = adContainer.findViewById(R.id.cover_view);
        titleView = adContainer.findViewById(R.id.title_view);
        bodyView = adContainer.findViewById(R.id.body_view);
        ctaView = adContainer.findViewById(R.id.cta_view);
        progressBar = adContainer.findViewById(R.id.progressBar);

        // From here adContainer is the inner ad_content view: the AdChoices and privacy lookups
        // search only inside it, and this is the view added to the layout and registered for
        // interaction.
        adContainer = adContainer.findViewById(R.id.ad_content);
        adChoicesContainer = adContainer.findViewById(R.id.adChoicesContainer);
        privacyIcon = adContainer.findViewById(R.id.privacy_icon);
    }

    /**
     * When config disallows closing, any existing button is removed. Otherwise the button is
     * created once and pinned to the bottom corner, mirrored for RTL. For example, density 2 gives
     * a 6 px side margin and a 7 px bottom margin.
     */
    @SuppressLint("RtlHardcoded")
    private void showCloseButton() {
        if (!isCloseAdAllowed()) {
            if (closeButton != null) {
                removeView(closeButton);
            }
            return;
        }

        if (closeButton == null) {
            closeButton = new PerformClickImageView(getContext());
            closeButton.setImageResource(R.drawable.close_btn_selector);
        }

        if (density == 0) {
            density = getResources().getDisplayMetrics().density;
        }
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (getResources().getBoolean(R.bool.is_right_to_left_language)) {
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
            params.leftMargin = (int) (3 * density);
        } else {
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            params.rightMargin = (int) (3 * density);
        }
        params.bottomMargin = (int) (3.5 * density);
        // Removing before adding lets this run after every showAd without giving the button two
        // parents; addView throws if the child already has one.
        removeView(closeButton);

        addView(closeButton, params);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(this);

        // This lookup runs once per showCloseButton call. If no cta_view exists, for example in an
        // Admob layout without that id, the listener returns false and touches reach the click
        // listener normally.
        final View callToActionView = findViewById(R.id.cta_view);
        closeButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (callToActionView == null) {
                    return false;
                }
                // childWidth and childHeight are the free space beside the button. For example, a
                // view 400 wide with a 40-wide button gives childWidth 360; at ratio 95, boxX is
                // 342 and offsetX is 18.
                int dispatchValue = getDispatchValue();
                int childWidth = getWidth() - v.getWidth();
                int childHeight = getHeight() - v.getHeight();
                int boxX = childWidth * dispatchValue / 100;
                int boxY = childHeight * dispatchValue / 100;
                int offsetX = childWidth - boxX;
                int offsetY = childHeight - boxY;
                ViewParent parent = callToActionView.getParent();
                int ctaOffsetTop = callToActionView.getTop();
                int ctaOffsetLeft = callToActionView.getLeft();
                // Offset of the call-to-action view relative to this view
                while (parent != ServerAdView.this && parent instanceof View) {
                    ctaOffsetTop += ((View) parent).getTop();
                    ctaOffsetLeft += ((View) parent).getLeft();
                    parent = parent.getParent();
                }
                boolean isRTL = getResources().getBoolean(R.bool.is_right_to_left_language);

                // In RTL the box starts from the CTA's right edge instead of its left. These edges
                // are in this view's coordinates, while event.getX and getY are relative to the
                // button.
                int notDispatchFromX = (isRTL ? ctaOffsetLeft + callToActionView.getWidth() : ctaOffsetLeft) - v.getWidth() - offsetX;
                int notDispatchFromY = ctaOffsetTop - v.getHeight() - offsetY;
                if (v == closeButton) {
                    // Returning true consumes the touch, so the button's own handling and onClick
                    // do not run; returning false lets the click proceed.
                    if (event.getX() >= notDispatchFromX
                            && event.getX() <= notDispatchFromX + boxX + v.getWidth()
                            && event.getY() >= notDispatchFromY
                            && event.getY() <= notDispatchFromY + boxY + v.getHeight()) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
        });
    }

    /**
     * Falls back to 95 when the config object is missing or lacks the key, since optInt returns
     * the given default.
     */
    private int getDispatchValue() {
        JSONObject confObj = ConfigLoader.getConfig("close_ad_config");
        if (confObj != null) {
            return confObj.optInt("ad_dispatch_ratio", 95);
        } else {
            return 95;
        }
    }

    /**
     * Defaults to true when the config or the key is absent.
     */
    private boolean isCloseAdAllowed() {
        JSONObject confObj = ConfigLoader.getConfig("close_ad_config");
        if (confObj != null) {
            return confObj.optBoolean("allow_cancel_ad", true);
        } else {
            return true;
        }
    }

    /**
     * hideWithAnimation uses this on dismissal: true releases the placement's hold, and false
     * destroys the current ad instead. It defaults to true.
     */
    private boolean isReleaseAdHold() {
        JSONObject confObj = ConfigLoader.getConfig("close_ad_config");
        if (confObj != null) {
            return confObj.optBoolean("release_ad_hold", true);
        } else {
            return true;
        }
    }

    /**
     * A null ad is ignored. Admob ads take an early path, and every other BaseNativeAd is shown in
     * the inflated banner.
     */
    private void showAd(final BaseNativeAd ad) {
        if (ad == null) {
            return;
        }

        if (ad instanceof AdmobNativeAd) {
            // The banner is cleared only if it is attached; showAdView then draws the Admob layout
            // into this view.
            if (adContainer != null && indexOfChild(adContainer) != -1) {
                removeAllViews();
            }

            ((AdmobNativeAd) ad).showAdView(this, R.layout.layout_admob_native_ad);
            // A click releases the ad's placement in AdConfigStore.
            ad.setClickListener(new AdClickListener() {
                @Override
                public void onAdClicked(AdBase adMediaData) {
                    AdConfigStore.release(context, ad.getPlacement());
                }
            });
            adData = ad;
            showCloseButton();
            adLoaded = false;
            return;
        }

        // The banner views are created only for the first non-Admob ad.
        if (adContainer == null) {
            initViews();
        }
        adContainer.setVisibility(View.VISIBLE);
        // If an Admob view occupied this layout, it is cleared first. removeAllViews also drops
        // the close button, which showCloseButton adds back at the end.
        if (indexOfChild(adContainer) == -1) {
            removeAllViews();
            addView(adContainer);
        }

        // Clearing on every call keeps AdChoices views from piling up across refreshes.
        adChoicesContainer.removeAllViews();
        if (ad instanceof FacebookNativeAd) {
            NativeAd nativeAd = ((FacebookNativeAd) ad).getNativeAd();
            if (nativeAd != null) {
                AdChoicesView adChoicesView = new AdChoicesView(context.getApplicationContext(), nativeAd, true);
                adChoicesContainer.addView(adChoicesView);
            }
        }

        // The tag marks that the fade has run, so only the first show fades in, over 200 ms.
        if (adContainer.getTag() == null) {
            adContainer.setTag(0);
            ObjectAnimator animator = ObjectAnimator.ofFloat(adContainer, "alpha", 0, 1);
            animator.setDuration(200);
            animator.start();
        }

        adData = ad;
        ctaView.setText(adData.callToAction);
        titleView.setText(adData.title);
        bodyView.setText(adData.body);

        // The cover image is chosen in this order: a ready bitmap, a transparent placeholder when
        // there is no URL, or else an asynchronous load through the image listener.
        if (adData.coverBitmap != null) {
            coverView.setImageBitmap(adData.coverBitmap);
        } else {
            if (TextUtils.isEmpty(adData.coverUrl)) {
                coverView.setImageResource(R.drawable.shape_transparent_bg);
            } else {
                adData.setImageListener(new AdImageListener() {
                    @Override
                    public void onImageLoaded(Drawable drawable) {
                        coverView.setImageDrawable(drawable);
                    }
                });
            }
        }

        // The icon is hidden when there is neither a bitmap nor a URL. With only a URL, it shows a
        // placeholder until the image loads.
        if (adData.iconBitmap != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageBitmap(adData.iconBitmap);
        } else {
            if (TextUtils.isEmpty(adData.iconUrl)) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.ic_ad_icon_placeholder);
                adData.setImageListener(new AdImageListener() {
                    @Override
                    public void onImageLoaded(Drawable drawable) {
                        iconView.setImageDrawable(drawable);
                    }
                });
            }
        }

        // The privacy icon follows the same RTL resource flag used to place the close button.
        if (getResources().getBoolean(R.bool.is_right_to_left_language)) {
            privacyIcon.setImageResource(R.drawable.ic_ad_choice_ar);
        } else {
            privacyIcon.setImageResource(R.drawable.ic_ad_choice);
        }

        bindAdView(ad);
        showCloseButton();
        adLoaded = false;
    }

    /**
     * Hides the progress bar, shows the CTA and registers the whole ad container with the ad. The
     * open event marks adLoaded, stops the retry polling and makes the close button visible.
     */
    private void bindAdView(BaseNativeAd ad) {
        progressBar.setVisibility(INVISIBLE);
        ctaView.setVisibility(View.VISIBLE);

        ad.setEventListener(new AdEventListener() {
            @Override
            public void onAdOpened(AdBase entity) {
                adLoaded = true;
                removeCallbacks(retryLoadRunnable);
                if (closeButton != null) {
                    closeButton.setVisibility(VISIBLE);
                }
            }
        });
        ad.registerViewForInteraction(adContainer);
    }

    /**
     * Used when showAd throws a NullPointerException. It hides the banner, removes the close
     * button, and removes only the first child whose id is fl_ad_policy_description.
     */
    private void hideAd() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
        if (closeButton != null) {
            removeView(closeButton);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() == R.id.fl_ad_policy_description) {
                removeView(child);
                break;
            }
        }
    }

    /**
     * Shows the native ad if one is available now. If none is available and nothing has been shown
     * yet, it starts the 300 ms retry polling.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        AdBase adMediaData = AdConfigStore.getAd(getContext(), "network_server", false, false);
        if (adMediaData instanceof BaseNativeAd) {
            try {
                showAd((BaseNativeAd) adMediaData);
            } catch (NullPointerException e) {
                hideAd();
            }
        } else if (adData == null) {
            postDelayed(retryLoadRunnable, 300);
        }
    }

    /**
     * Reposts itself every 300 ms until a native ad arrives or one has been shown. onStop,
     * onDestroy or onAdOpened also stop it.
     */
    private Runnable retryLoadRunnable = new Runnable() {
        @Override
        public void run() {
            AdBase adMediaData = AdConfigStore.getAd(context, "network_server", false, false);
            if (adMediaData instanceof BaseNativeAd) {
                try {
                    showAd((BaseNativeAd) adMediaData);
                } catch (NullPointerException e) {
                    hideAd();
                }
            } else if (adData == null) {
                postDelayed(this, 300);
            }
        }
    };

    /**
     * A refresh is scheduled after 300 ms only when an ad is already shown and either no native ad
     * is ready now or the current one was opened.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        if (!(AdConfigStore.getAd(getContext(), "network_server", false, false) instanceof BaseNativeAd) || adLoaded) {
            if (adData != null) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AdBase adMediaData = AdConfigStore.getAd(context, "network_server", false, false);
                        if (adMediaData instanceof BaseNativeAd) {
                            try {
                                showAd((BaseNativeAd) adMediaData);
                            } catch (NullPointerException e) {
                                hideAd();
                            }
                        }
                    }
                }, 300);
            }
        }
    }

    /**
     * Stops the polling so it does not run while the view is stopped; onStart restarts it if
     * needed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        removeCallbacks(retryLoadRunnable);
    }

    /**
     * If an ad was shown, it is destroyed and its listeners are detached; otherwise the placement
     * is released. In both cases the observer is then removed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        removeCallbacks(retryLoadRunnable);
        if (adData != null) {
            destroyAd();
            adData.setClickListener(null);
            adData.setEventListener(null);
            adData.setImageListener(null);
            if (adData instanceof AdmobNativeAd) {
                ((AdmobNativeAd) adData).destroyAdView();
                adData.setImageListener(null);
            }
        } else {
            AdConfigStore.release(getContext(), "network_server");
        }

        if (lifecycle != null) {
            lifecycle.removeObserver(this);
        }
    }

    /**
     * Unregisters the view, marks an Admob ad destroyed, and destroys the ad. adData keeps
     * pointing at the destroyed ad.
     */
    private void destroyAd() {
        adData.unregisterView();
        if (adData instanceof AdmobNativeAd) {
            ((AdmobNativeAd) adData).setDestroyed(true);
        }
        adData.destroy();
    }

    /**
     * offset is how far the list has already scrolled past the ad. If the ad height is at most
     * offset, the header is removed at once. Otherwise the list slides up by the rest at 100 ms
     * per 150 px; for example, height 300 with offset 0 slides -300 px over 200 ms.
     */
    private void hideWithAnimation(int offset, final boolean release) {
        final int top = getHeight();
        if (top <= offset) {
            listView.setEnabled(true);
            listView.removeHeaderView(this);
            listView.setSelection(0);

            // Only a close-button dismissal passes release as true, which either frees the hold or
            // destroys the ad, depending on config.
            if (release) {
                if (isReleaseAdHold()) {
                    AdConfigStore.releaseAdHold("network_server");
                } else if (adData != null) {
                    destroyAd();
                }
            }

            // Once the ad is dismissed, lifecycle events no longer reach this view.
            if (lifecycle != null) {
                lifecycle.removeObserver(this);
            }
            return;
        }

        int translateValue = -(top - offset);

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(listView, TRANSLATION_Y, 0, translateValue);
        objectAnimator.setDuration((int) (100F * Math.abs(translateValue) / 150));
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listView.setEnabled(true);
                listView.removeHeaderView(ServerAdView.this);
                // The header is removed before the translation is reset, so the rows do not jump
                // back by the ad's height.
                listView.setTranslationY(0);
                listView.setSelection(0);

                if (release) {
                    if (isReleaseAdHold()) {
                        AdConfigStore.releaseAdHold("network_server");
                    } else if (adData != null) {
                        destroyAd();
                    }
                }

                if (lifecycle != null) {
                    lifecycle.removeObserver(ServerAdView.this);
                }
            }
        });
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.start();
    }

    /**
     * Scrolls to row 0 with its top offset by the ad height, over 2000 ms.
     */
    public void scrollToTop() {
        int adHeight = getHeight();
        listView.smoothScrollToPositionFromTop(0, adHeight, 2000);
    }

    /**
     * Adds up the natural heights of every adapter row by building a fresh view for each one, with
     * no recycling. This costs one getView per row and needs an adapter to be set.
     */
    private int getItemHeightOfListView() {

        int totalHeight = 0;
        ListAdapter listAdapter = listView.getAdapter();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(unspecifiedSpec, unspecifiedSpec);
            totalHeight += listItem.getMeasuredHeight();
        }
        return totalHeight;
    }

    /**
     * If the content fits or the list sits exactly at its bottom, the ad is hidden directly.
     * Otherwise the list scrolls row 1 to `margin`, then hides. For example, content 1000, list
     * 800, ad 300 and scroll 0 give margin 100, a 133 ms duration and stickyOffset 200.
     */
    private void scrollToAd(final boolean release) {
        if (listView == null) {
            return;
        }

        final int orgTop = listView.getCurrentScrollY();
        int adHeight = getHeight();

        int contentHeight = getItemHeightOfListView();
        int listHeight = listView.getHeight();
        // contentHeight - orgTop == listHeight means the list is scrolled exactly to its end, so
        // there is no room left to scroll.
        if (contentHeight <= listHeight || contentHeight - orgTop == listHeight) {
            hideWithAnimation(orgTop, release);

        } else {
            int listMarginBottom = contentHeight - listHeight;
            // margin is the part of the ad height that the remaining scroll room cannot cover.
            int margin = (listMarginBottom >= adHeight) ? 0 : adHeight - listMarginBottom;

            // The list is disabled for one second so user scrolling does not fight the
            // programmatic scroll.
            listView.setEnabled(false);
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setEnabled(true);
                }
            }, 1000L);

            int duration = (int) (100.0F * (adHeight - margin - orgTop) / 150);
            listView.smoothScrollToPositionFromTop(1, margin, duration);
            final int stickyOffset = adHeight - margin;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideWithAnimation(stickyOffset, release);
                }
            }, duration);
        }
    }

    /**
     * Disabling the button for one second ignores repeated taps while the dismissal animation
     * runs.
     */
    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            scrollToAd(true);

            closeButton.setEnabled(false);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (closeButton != null) {
                        closeButton.setEnabled(true);
                    }
                }
            }, 1000);
        }
    }
}
