package co.mellevel.lib.ad.placement;

import co.mellevel.lib.ad.base.AdBase;

import java.util.ArrayList;

/**
 * A place in the app that shows ads, with its ads in the ad config's order.
 */
public class AdPlacement {
    private String name;
    private boolean enabled = true;
    private ArrayList<AdBase> ads = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ArrayList<AdBase> getAds() {
        return ads;
    }

    public void setAds(ArrayList<AdBase> ads) {
        this.ads = ads;
    }
}
