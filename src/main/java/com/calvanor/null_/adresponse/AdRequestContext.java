/*
 * Copies one request's parameters from its holder into final fields when built, together with the
 * advertising id, the test switch and the template's subscription flag.
 */
package com.calvanor.null_.adresponse;

import com.calvanor.null_.config.Switches;
import com.calvanor.null_.core.CTRequest;
import com.calvanor.null_.core.RequestHolder;
import com.calvanor.null_.enums.AdType;
import com.calvanor.null_.enums.VideoLoadType;
import com.calvanor.null_.utils.gps.GpsHelper;

/**
 * What an ad request is built from, read from its holder when the request is sent.
 */
public final class AdRequestContext {
    public final CTRequest request;
    public final AdType adType;
    public final VideoLoadType videoLoadType;
    public final String gaid;
    public final boolean isDebug;
    public final boolean subscribed;

    public AdRequestContext(RequestHolder holder) {
        request = holder.getCtRequest();
        adType = holder.getAdType();
        videoLoadType = holder.getVideoLoadType();
        gaid = GpsHelper.getAdvertisingId();
        isDebug = Switches.testEnabled;
        // The holder's template config must be set before this object is built, or this line
        // throws.
        subscribed = holder.getAdTemplateConfig().subs_switch;
    }
}
