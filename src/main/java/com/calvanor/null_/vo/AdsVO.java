package com.calvanor.null_.vo;

import com.calvanor.null_.enums.TrackType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One ad of the ad server's answer: its creative, landing and tracking links.
 */
public class AdsVO {

    public enum ContentType {
        UNKNOWN,
        IMAGE,
        HTML
    }

    // preferred creative, and the backup one that is rendered when none is preferred
    public ContentType pre_type = ContentType.UNKNOWN;
    public ContentType bak_type = ContentType.UNKNOWN;
    public String bak_html;
    public String bak_img_url;

    // click-through link (it redirects to the landing), click tracking link, app deep link
    public String clkUrl;
    public String clkTBK;
    public String dlUrl;

    // resolve the landing and send the pre-impression as soon as the ad is loaded
    public boolean preClick;
    public boolean showClose;

    public Map<TrackType, List<String>> trackUrls = new EnumMap<>(TrackType.class);
}
