/*
 * Holds the text and image links of one native ad, shows its images through ImageLoader, and
 * reports impressions and clicks through the request holder inherited from CTNative.
 * copyValueFromAdsVO fills the fields from a native ad record. setNativeVO builds a one-ad native
 * request around a record that has already been fetched and passes it on. Once a layout is shown,
 * registeADClickArea wires the views under it to report clicks. It also reports an impression,
 * either at once or when that area is attached to a window.
 */
package com.calvanor.null_.core;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.cloudtech.image.ImageLoader;
import com.calvanor.null_.enums.AdType;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.enums.MaterialType;
import com.calvanor.null_.utils.SharedPrefs;
import com.calvanor.null_.utils.Utils;
import com.calvanor.null_.utils.YeLog;
import com.calvanor.null_.vo.AdsNativeVO;
import com.calvanor.null_.vo.AdsVO;

import java.util.List;

public class CTAdvanceNative extends CTNative {

    private String iconUrl;
    private String title;
    private String imageUrl;
    private String desc;
    private String buttonStr;
    private String rate;
    private boolean adAddedToContainer = false; //默认没有ad添加到添加到当前布局中
    private String adChoiceIconUrl;
    private String adChoiceLinkUrl;
    private int offerType;

    /**
     * The most recently registered click area, kept so that the next registration or
     * unRegisterAdClickArea can strip its click listeners.
     */
    private View adClickView;
    /**
     * Listener waiting for the click area to reach a window. It clears this field itself when its
     * view is detached.
     */
    private WindowAttachListener attachListener;


    public CTAdvanceNative(Context context) {
        super(context);
    }

    public CTAdvanceNative(Context context, int requestId, CTRequest ctRequest) {
        super(context, requestId, ctRequest);
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDesc() {
        return desc;
    }

    public String getButtonStr() {
        return buttonStr;
    }

    public String getRate() {
        // Falls back to the string "4" when Utils.isEmpty reports no stored rate, so callers
        // always get a rating to show.
        if(Utils.isEmpty(rate)) {
            return "4";
        } else {
            return rate;
        }
    }

    public String getAdChoiceIconUrl() {
        return adChoiceIconUrl;
    }

    public String getAdChoiceLinkUrl() {
        return adChoiceLinkUrl;
    }

    public int getOfferType() {
        return offerType;
    }

    public void setOfferType(int offerType) {
        this.offerType = offerType;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setButtonStr(String buttonStr) {
        this.buttonStr = buttonStr;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setAdChoiceIconUrl(String adChoiceIconUrl) {
        this.adChoiceIconUrl = adChoiceIconUrl;
    }

    public void setAdChoiceLinkUrl(String adChoiceLinkUrl) {
        this.adChoiceLinkUrl = adChoiceLinkUrl;
    }

    /**
     * 加载icon图标
     */
    public void setIconImage(ImageView imageView) {

        try {
            // Checks that the ImageLoader class can be loaded, and turns its absence into a
            // RuntimeException carrying the stack trace text.
            Class.forName("com.cloudtech.image.ImageLoader");

        } catch (ClassNotFoundException e) {
            throw new RuntimeException("has no image loader " + Log.getStackTraceString(e));
        }

        // Loads from iconUrl, which is only filled by setIconUrl or copyValueFromAdsVO.
        ImageLoader.with(getContext()).load(iconUrl).into(imageView);
    }

    /**
     * 设置大图
     */
    public void setLargeImage(ImageView imgView) {
        try {
            Class.forName("com.cloudtech.image.ImageLoader");

        } catch (ClassNotFoundException e) {
            throw new RuntimeException("has no image loader " + Log.getStackTraceString(e));
        }

        // Same check and load as setIconImage, but with imageUrl, which holds the record's large
        // image.
        ImageLoader.with(getContext()).load(imageUrl).into(imgView);
    }


    /**
     * 将信息从adsVO中复制到本地数据中
     */
    public void copyValueFromAdsVO(AdsVO adsVO) {
        // The cast throws ClassCastException unless the record is an AdsNativeVO. Every value
        // below comes from its nativeData.
        AdsNativeVO tmpAdsVO = (AdsNativeVO) adsVO;


        setRate(tmpAdsVO.nativeData.rate);
        setButtonStr(tmpAdsVO.nativeData.buttonStr);
        setDesc(tmpAdsVO.nativeData.desc);
        setImageUrl(tmpAdsVO.nativeData.largeImage);
        setTitle(tmpAdsVO.nativeData.title);
        setIconUrl(tmpAdsVO.nativeData.icon);
        setOfferType(tmpAdsVO.nativeData.offerType);
        setAdChoiceLinkUrl(tmpAdsVO.nativeData.adChoicesLinkUrl);
        // The AdChoices icon link is always reset to an empty string here. Only the AdChoices link
        // URL is taken from the record.
        setAdChoiceIconUrl("");
    }


    /**
     * 发起广告请求
     */
    public void setNativeVO(AdsNativeVO adsVO) {
        // getAndIncrement returns the current counter value and then raises it, so each call gets
        // its own id. For example, taking 7 leaves 8 for the next request.
        int requestId = CTService.requestIdCounter.getAndIncrement();
        setRequestId(requestId);
        CTRequest request = new CTRequest();
        request.requestId = requestId;
        request.isNative = true;
        // Exactly one ad is asked for, and multi-request polling is turned off below.
        request.adNum = 1;
        request.slotId = SharedPrefs.getSlotId();
        request.adType = AdType.NATIVE;
        request.creativeType = MaterialType.html;
        request.landingFlag = false;
        //不支持多广告轮询
        request.isMultiRequest = false;
        setCTRequest(request);
        // The holder ties the id, the request and this view together and carries the supplied
        // record. The new AdRequestHandler receives the holder and is not kept here.
        RequestHolder holder = new RequestHolder(requestId, request, this);
        holder.setAdsVO(adsVO);
        new AdRequestHandler(holder);
    }

    public void addADLayoutToADContainer(View adLayout) {
        // Goes through CTNative.addView, which empties the content layer before adding the layout.
        this.addView(adLayout);
        // Set before registeADClickArea so that method skips its own impression path. The
        // impression then comes from CTNative.onAttachedToWindow instead.
        adAddedToContainer = true;

        registeADClickArea(adLayout);
    }

    /**
     * 为广告容器注册广告点击区域
     */
    public void registeADClickArea(View adClickView) {
        if (adClickView == null) {
            return;
        }
        if (!adAddedToContainer) {
            YeLog.d("check2Impression ->");
            // A window token means the area is already attached, so the impression is reported
            // now. Otherwise a listener waits for the attach.
            if (adClickView.getWindowToken() != null) {
                YeLog.d("CTAdvanceNative should to impression");
                notifySdkAdShowed();
            } else {
                YeLog.d("CTAdvanceNative addOnAttachStateChangeListener");
                attachListener = new WindowAttachListener();
                adClickView.addOnAttachStateChangeListener(attachListener);
            }
        }

        // The previous area's listeners are cleared first, so re-registering moves click reporting
        // rather than leaving both areas live.
        if (this.adClickView != null) {
            List<View> allViews = Utils.getAllChildViews(this.adClickView);
            for (View tmpView : allViews) {
                tmpView.setOnClickListener(null);
            }
        }
        // Each view returned by Utils.getAllChildViews gets a listener that reports a click,
        // replacing any listener it had before.
        List<View> allViews = Utils.getAllChildViews(adClickView);
        for (View tmpView : allViews) {
            tmpView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySdkAdClicked();
                }
            });
        }
        this.adClickView = adClickView;

    }

    /**
     * 解除广告绑定
     */
    public void unRegisterAdClickArea() {
        // The views of the click area stop reporting clicks, as on a new registration.
        if (this.adClickView != null) {
            for (View tmpView : Utils.getAllChildViews(this.adClickView)) {
                tmpView.setOnClickListener(null);
            }
        }
        // After this, a later registeADClickArea has no earlier area to clear.
        this.adClickView = null;
    }


    /**
     * Reports the impression when its view reaches a window, and removes itself on the first
     * detach. Later re-attachments of that view therefore report nothing.
     */
    private final class WindowAttachListener implements OnAttachStateChangeListener {

        @Override
        public void onViewAttachedToWindow(View v) {
            if (v.getWindowToken() != null) {
                YeLog.d("CTAdvanceNative::onViewAttachedToWindow: ->");
                notifySdkAdShowed();
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            YeLog.d("CTAdvanceNative::onViewDetachedFromWindow: -> ");
            if (null != attachListener) {
                // Removal errors are only printed; the field is cleared either way.
                try {
                    v.removeOnAttachStateChangeListener(attachListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                attachListener = null;
            }
        }
    }


    public void notifySdkAdClicked() {
        // Reads the holder field directly. It is filled by setHolder or by CTNative's lookup
        // through getHolder.
        holder.sendAdMsg(CTMsgEnum.MSG_ID_AD_CLICKED);
    }

}
