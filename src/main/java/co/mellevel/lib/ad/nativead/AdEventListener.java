package co.mellevel.lib.ad.nativead;

import co.mellevel.lib.ad.base.AdBase;

/**
 * The events of an ad (AdBase.listener); override the ones wanted.
 */
public abstract class AdEventListener {
    public void onLoaded() {
    }

    /** The user opened the ad (its landing page or store). */
    public void onAdOpened(AdBase ad) {
    }

    /** A full-screen ad is on screen. */
    public void onAdShown() {
    }

    public void onAdClosed() {
    }
}
