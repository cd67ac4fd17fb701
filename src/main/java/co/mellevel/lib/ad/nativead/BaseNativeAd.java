package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdImageListener;
import co.mellevel.lib.ad.utils.AdUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A native ad: its texts and images, shown by the app's own views, which it registers for clicks.
 */
public abstract class BaseNativeAd extends AdBase {
    public String title;
    public String body;
    public String callToAction;
    public String iconUrl;
    public String coverUrl;
    public Bitmap iconBitmap;
    public Bitmap coverBitmap;
    /** The promotion's layout in HomeAdActivity: 3 one image, else icon and image. */
    public int type;
    private AdClickListener clickListener;
    private final List<AdImageListener> imageListeners = new ArrayList<>();

    public abstract void registerViewForInteraction(View view);

    public abstract void unregisterView();

    public abstract void destroy();

    public void setClickListener(AdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /** Adds a listener for the next image that has a URL, cover first, then icon; null drops them all. */
    public void setImageListener(AdImageListener imageListener) {
        if (imageListener == null) {
            imageListeners.clear();
        } else {
            imageListeners.add(imageListener);
        }
    }

    /** The app's views show a native ad. */
    @Override
    public boolean showAd() {
        return false;
    }

    @Override
    public boolean isInterstitial() {
        return false;
    }

    @Override
    public void reloadAd() {
        loadAd();
    }

    protected static void notifyClicked(BaseNativeAd ad) {
        if (ad.clickListener != null) {
            ad.clickListener.onAdClicked(ad);
        }
        AdUtils.logEvent(ad.context, "sdk100_click_", ad.getPlacement(), ad.getAdType());
    }

    /**
     * Downloads the icon and the cover off the main thread; on the main thread sets the bitmaps,
     * hands the cover, then the icon, each that has a URL to the next image listener, and runs done.
     */
    protected void loadImages(final Runnable done) {
        final String icon = iconUrl;
        final String cover = coverUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap iconImage = download(icon);
                final Bitmap coverImage = download(cover);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        iconBitmap = iconImage;
                        coverBitmap = coverImage;
                        int next = 0;
                        if (!TextUtils.isEmpty(cover)) {
                            deliver(coverImage, next++);
                        }
                        if (!TextUtils.isEmpty(icon)) {
                            deliver(iconImage, next);
                        }
                        if (done != null) {
                            done.run();
                        }
                    }
                });
            }
        }).start();
    }

    private void deliver(Bitmap bitmap, int index) {
        if (bitmap != null && index < imageListeners.size()) {
            imageListeners.get(index).onImageLoaded(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    private static Bitmap download(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
