/*
 * Holds everything about one ad request from start to display: the request's parameters, the ad
 * view, the template config, the parsed answer, the errors, and click, landing and impression
 * state. Building it links the request and the CTNative back to it and registers it in
 * RequestCache by id. Its messages go through the AdRequestHandler, which must be set before
 * sendAdMsg is called. Parsing fills adsVO, and the display helpers getH5String and
 * getIsShowCloseButton, and impression tracking, read it. Errors pile up in order, and
 * getVideoError reports the last.
 */
package com.calvanor.null_.core;

import android.view.View;

import com.calvanor.null_.callback.CTAdEventListener;
import com.calvanor.null_.callback.VideoAdLoadListener;
import com.calvanor.null_.enums.AdType;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.enums.TrackType;
import com.calvanor.null_.enums.VideoLoadType;
import com.calvanor.null_.manager.TrackManager;
import com.calvanor.null_.utils.Utils;
import com.calvanor.null_.vo.AdsNativeVO;
import com.calvanor.null_.vo.AdsVO;
import com.calvanor.null_.vo.BaseVO;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one ad request: its parameters, ad view, answer, errors and landing. The ad view
 * holds it, and RequestCache finds it by request id.
 */
public final class RequestHolder {
    // where an html creative goes in the slot's template
    private static final String HTML_MARK = "{html}";

    private final int requestId;
    private final CTRequest request;
    private final CTNative ctNative;
    private AdRequestHandler requestHandler;
    private AdTemplateConfig adTemplateConfig;
    private AdTemplateConfig.AdSourceType adSourceType;
    private AdsVO adsVO;
    private View adView;
    /**
     * Errors in the order they were added; getVideoError reads the last one.
     */
    private final List<CTError> ctErrorList = new ArrayList<>();
    private boolean adOpened;
    /**
     * Starts true, so isPreParseFinished reports finished until something sets it to false.
     */
    private volatile boolean preParseFinished = true;
    private volatile String landingUrl;
    private boolean realClick;
    private boolean impressionSent;
    public boolean interstitialAdIsFullScreen;

    public RequestHolder(int requestId, CTRequest request, CTNative ctNative) {
        this.requestId = requestId;
        this.request = request;
        this.ctNative = ctNative;
        // Links the request and the ad view back to this holder and registers it in RequestCache,
        // so it can be found by id as soon as it exists.
        request.requestHolder = this;
        ctNative.setHolder(this);
        RequestCache.putRequest(this);
    }

    public void setRequestHandler(AdRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    public AdRequestHandler getRequestHandler() {
        return requestHandler;
    }

    /**
     * requestHandler must be set first; both overloads pass straight to it.
     */
    public void sendAdMsg(CTMsgEnum id) {
        requestHandler.sendMsg(id);
    }

    public void sendAdMsg(CTMsgEnum id, Object extras) {
        requestHandler.sendMsgWithObject(id, extras);
    }

    public int getRequestId() {
        return requestId;
    }

    public String getSlotId() {
        return request.slotId;
    }

    public AdType getAdType() {
        return request.adType;
    }

    public CTRequest getCtRequest() {
        return request;
    }

    public boolean isNative() {
        return request.isNative;
    }

    public VideoLoadType getVideoLoadType() {
        return request.videoLoadType;
    }

    public VideoAdLoadListener getVideoAdLoadListener() {
        return request.videoAdLoadListener;
    }

    public CTAdEventListener getClientEventListener() {
        return request.mergedListener;
    }

    public CTNative getCTNative() {
        return ctNative;
    }

    public BaseVO getBaseVO() {
        return ctNative;
    }

    public AdTemplateConfig getAdTemplateConfig() {
        return adTemplateConfig;
    }

    public void setAdTemplateConfig(AdTemplateConfig adTemplateConfig) {
        this.adTemplateConfig = adTemplateConfig;
    }

    public AdTemplateConfig.AdSourceType getAdSourceType() {
        return adSourceType;
    }

    public void setAdSourceType(AdTemplateConfig.AdSourceType adSourceType) {
        this.adSourceType = adSourceType;
    }

    public void addError(CTError error) {
        ctErrorList.add(error);
    }

    public void addError(CTError error, String detail) {
        // Keeps the code and appends the detail, e.g. message "network" with detail "timeout"
        // becomes "network: timeout".
        ctErrorList.add(new CTError(error.getCode(), error.getMsg() + ": " + detail));
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<CTError> getCtErrorList() {
        return ctErrorList;
    }

    /**
     * The last error, for the video load listener.
     */
    public CTError getVideoError() {
        // Falls back to ERR_VIDEO_LOAD when no error has been recorded.
        return ctErrorList.isEmpty() ? CTError.ERR_VIDEO_LOAD : ctErrorList.get(ctErrorList.size() - 1);
    }

    public AdsVO getAdsVO() {
        return adsVO;
    }

    public AdsNativeVO getAdsNativeVO() {
        // The cast fails for a plain AdsVO, so call this only for native requests, whose answer is
        // read into an AdsNativeVO.
        return (AdsNativeVO) adsVO;
    }

    public void setAdsVO(AdsVO adsVO) {
        this.adsVO = adsVO;
    }

    public View getAdView() {
        return adView;
    }

    public void setAdView(View adView) {
        this.adView = adView;
    }

    public boolean getIsShowCloseButton() {
        // adsVO must already be set by a parsed answer.
        return adsVO.showClose;
    }

    /**
     * The slot's template with the ad's html in place of its mark, or the html alone.
     */
    public String getH5String() {
        // A missing config, a missing template for the slot or an empty template text all fall
        // back to the bare html.
        AdTemplateConfig.OneTemplate template = adTemplateConfig == null ? null : adTemplateConfig.template.get(getSlotId());
        if (template == null || Utils.isEmpty(template.tl)) {
            return adsVO.bak_html;
        }
        // replace swaps every mark, e.g. template "<div>{html}</div>" with html "<b>x</b>" gives
        // "<div><b>x</b></div>".
        return template.tl.replace(HTML_MARK, adsVO.bak_html);
    }

    public boolean getAdOpened() {
        return adOpened;
    }

    public void setAdOpened(boolean adOpened) {
        this.adOpened = adOpened;
    }

    public boolean isPreParseFinished() {
        return preParseFinished;
    }

    public void setPreParseFinished(boolean preParseFinished) {
        this.preParseFinished = preParseFinished;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }

    public boolean isRealClick() {
        return realClick;
    }

    public void setRealClick(boolean realClick) {
        this.realClick = realClick;
    }

    /**
     * The impression is tracked once, when the ad is first shown.
     */
    public void sendImpTrackLog() {
        // The flag is set before tracking, so later calls send nothing; a call made before an
        // answer arrives sends nothing and leaves the flag clear.
        if (adsVO != null && !impressionSent) {
            impressionSent = true;
            TrackManager.track(adsVO, TrackType.IMP_TRACK);
        }
    }

    public void sendPreImpTrackLog() {
        // Unlike the impression, the pre-impression is tracked on every call, with no flag and no
        // check that an answer has arrived.
        TrackManager.track(adsVO, TrackType.PRE_IMP_TRACK);
    }
}
