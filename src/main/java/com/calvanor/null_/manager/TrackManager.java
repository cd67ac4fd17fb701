/*
 * Looks up an ad's links for a TrackType in trackUrls and fires each one through Utils.trackUrl as
 * its own async GET. A null ad, or an ad with no list for that type, sends nothing.
 */
package com.calvanor.null_.manager;

import com.calvanor.null_.core.RequestHolder;
import com.calvanor.null_.enums.TrackType;
import com.calvanor.null_.utils.Utils;
import com.calvanor.null_.vo.AdsVO;

import java.util.List;

/**
 * Hits an ad's tracking links for an event.
 */
public final class TrackManager {

    public static void track(AdsVO adsVO, TrackType type) {
        List<String> urls = adsVO == null ? null : adsVO.trackUrls.get(type);
        if (urls != null) {
            for (String url : urls) {
                Utils.trackUrl(url);
            }
        }
    }

    /**
     * Sends the same requests as track for the given ad and type.
     */
    public static void trackClickEvent(RequestHolder holder, AdsVO adsVO, TrackType type) {
        track(adsVO, type);
    }
}
