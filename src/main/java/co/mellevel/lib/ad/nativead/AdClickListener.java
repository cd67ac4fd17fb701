/*
 * Callback told when the user clicks a native ad, receiving the ad clicked.
 */
package co.mellevel.lib.ad.nativead;

import co.mellevel.lib.ad.base.AdBase;

public interface AdClickListener {
    void onAdClicked(AdBase ad);
}
