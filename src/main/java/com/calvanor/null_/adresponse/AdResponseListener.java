/*
 * Parses the ad server's JSON answer for one request, fills an AdsVO and moves the request on
 * through its holder's messages. Reward video answers skip parsing and go to VideoAdBridge. A
 * native request reads a "native" object into an AdsNativeVO; other requests use a plain AdsVO.
 * Then the shared fields and the tracking lists are filled in. Success stores the result on the
 * holder before sending the success message; a missing ad or bad JSON sends the invalid-data
 * message, and a network failure records an error and sends the fail message.
 */
package com.calvanor.null_.adresponse;

import com.calvanor.null_.core.AdTemplateConfig;
import com.calvanor.null_.core.CTError;
import com.calvanor.null_.core.RequestHolder;
import com.calvanor.null_.enums.AdType;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.enums.TrackType;
import com.calvanor.null_.utils.HttpRequester;
import com.calvanor.null_.utils.VideoAdBridge;
import com.calvanor.null_.vo.AdsNativeVO;
import com.calvanor.null_.vo.AdsVO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the ad server's answer into the holder's AdsVO (an AdsNativeVO for a native request) and
 * moves the request on.
 */
public final class AdResponseListener implements HttpRequester.Listener {
    private final RequestHolder holder;

    public AdResponseListener(RequestHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onGetDataSucceed(byte[] data) {
        // Reward video answers go to VideoAdBridge whole and skip the JSON parse below.
        if (holder.getAdType() == AdType.REWARD_VIDEO) {
            VideoAdBridge.dispatchResponse(holder, data);
            return;
        }
        try {
            JSONObject answer = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONArray ads = answer.optJSONArray("ad");
            // Only the first ad in the array is read; a missing or empty array, or a first item
            // that is not an object, counts as invalid, and the server's error text goes with the
            // message.
            JSONObject ad = ads == null ? null : ads.optJSONObject(0);
            if (ad == null) {
                holder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_INVALID, answer.optString("error"));
                return;
            }
            // A native request needs a "native" object; getJSONObject throws if it is missing,
            // which ends in the invalid-data message.
            AdsVO adsVO = holder.isNative() ? readNative(ad.getJSONObject("native")) : new AdsVO();
            adsVO.pre_type = readType(ad.optString("pre_type"));
            adsVO.bak_type = readType(ad.optString("bak_type"));
            adsVO.bak_html = ad.optString("bak_html");
            adsVO.bak_img_url = ad.optString("bak_img");
            adsVO.clkUrl = ad.optString("clk_url");
            adsVO.clkTBK = ad.optString("clk_tbk");
            adsVO.dlUrl = ad.optString("dl_url");
            // These flags are true only when the field equals 1; a missing field reads as 0.
            adsVO.preClick = ad.optInt("pre_click") == 1;
            adsVO.showClose = ad.optInt("close") == 1;
            // Each track type gets a list, empty when its key is absent, so after parsing every
            // type has an entry.
            for (TrackType type : TrackType.values()) {
                JSONArray urls = ad.optJSONArray(type.key);
                List<String> list = new ArrayList<>();
                for (int i = 0; urls != null && i < urls.length(); i++) {
                    list.add(urls.getString(i));
                }
                adsVO.trackUrls.put(type, list);
            }
            // The ads are stored before the success message so its handler finds them on the
            // holder.
            holder.setAdsVO(adsVO);
            holder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_SUCCESSFUL, AdTemplateConfig.AdSourceType.ct);
        } catch (JSONException e) {
            holder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_INVALID, e.getMessage());
        }
    }

    private static AdsNativeVO readNative(JSONObject fields) {
        AdsNativeVO adsVO = new AdsNativeVO();
        adsVO.nativeData.title = fields.optString("title");
        adsVO.nativeData.desc = fields.optString("desc");
        adsVO.nativeData.icon = fields.optString("icon");
        adsVO.nativeData.largeImage = fields.optString("image");
        adsVO.nativeData.buttonStr = fields.optString("button");
        adsVO.nativeData.rate = fields.optString("rate");
        adsVO.nativeData.offerType = fields.optInt("offer_type");
        adsVO.nativeData.adChoicesLinkUrl = fields.optString("adchoice_url");
        return adsVO;
    }

    private static AdsVO.ContentType readType(String name) {
        for (AdsVO.ContentType type : AdsVO.ContentType.values()) {
            // Matches constant names ignoring case; an empty or unknown name gives UNKNOWN.
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return AdsVO.ContentType.UNKNOWN;
    }

    @Override
    public void onGetDataFailed(String error) {
        // The network error is recorded with its detail before the fail message, so a handler
        // reading the error list already sees it.
        holder.addError(CTError.ERR_NETWORK, error);
        holder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_FAIL);
    }
}
