package co.mellevel.lib.ad.base;

import android.graphics.drawable.Drawable;

/**
 * Told of each image of a native ad that arrives after the ad has loaded.
 */
public interface AdImageListener {
    void onImageLoaded(Drawable drawable);
}
