/*
 * A full-size frame view that stacks three layers: ad content at the bottom, a top-right close
 * button above it and a progress overlay on top. The two upper layers stay hidden until asked for.
 * Content placed through addView replaces whatever the content layer held. Ad state lives in a
 * RequestHolder, looked up from RequestCache by request id on first use. That holder receives
 * impression reports on each window attach, close-button clicks and the interstitial checks.
 * Interstitial display is handed to InterstitialActivity by request id.
 */
package com.calvanor.null_.core;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvanor.null_.callback.CTAdEventListener;
import com.calvanor.null_.enums.AdType;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.utils.Utils;
import com.calvanor.null_.utils.YeLog;
import com.calvanor.null_.view.AdProgressBar;
import com.calvanor.null_.view.InterstitialActivity;
import com.calvanor.null_.vo.BaseVO;

import java.util.Collections;
import java.util.List;

public class CTNative extends FrameLayout implements BaseVO {
    private FrameLayout contentLayout;
    private FrameLayout closeButtonLayer;
    private FrameLayout progressLayer;
    /**
     * Read directly by CTAdvanceNative.notifySdkAdClicked. getHolder fills it from RequestCache
     * while it is still null.
     */
    public RequestHolder holder;
    //广告请求参数
    private CTRequest ctRequest;
    private int requestId;
    //计量广告是否已经加载
    private boolean loaded = false;

    public CTNative(Context context) {
        super(context);
        this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        initViews(context);
    }

    public CTNative(Context context, int requestId, CTRequest ctRequest) {
        super(context);
        this.requestId = requestId;
        // Assigned before initViews because the banner height check reads ctRequest. In the
        // one-argument constructor it is still null at that point, so the layers fill the parent.
        this.ctRequest = ctRequest;
        this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        initViews(context);
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded() {
        this.loaded = true;
    }

    public void setCTRequest(CTRequest ctRequest) {
        this.ctRequest = ctRequest;
    }

    public void setHolder(RequestHolder cacheholder) {
        this.holder = cacheholder;
    }

    private RequestHolder getHolder() {
        if (holder == null) {
            // Looked up once and then cached. If the cache has no entry for requestId, the field
            // stays null and the lookup is retried on the next call.
            holder = RequestCache.getRequest(requestId);
        }
        return holder;
    }

    public boolean isInterstitial() {
        return getHolder().getAdType() == AdType.INTERSTITIAL;
    }

    private void initViews(Context context) {
        contentLayout = new FrameLayout(context);
        closeButtonLayer = new FrameLayout(context);
        progressLayer = new FrameLayout(context);

        // Banner requests get a 50dp-tall stack of layers. Any other ad type, or no request yet,
        // fills the parent.
        int layoutHeight;
        //bannerAD specify the height layout
        if (ctRequest == null || !AdType.BANNER.equals(ctRequest.adType)){
            layoutHeight = LayoutParams.MATCH_PARENT;
        }else{
            layoutHeight = Utils.dp2px(50);
        }
        // Later children of a FrameLayout draw above earlier ones, so progress covers the close
        // button, which covers the content.
        super.addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, layoutHeight));
        super.addView(closeButtonLayer, new LayoutParams(LayoutParams.MATCH_PARENT, layoutHeight));
        super.addView(progressLayer, new LayoutParams(LayoutParams.MATCH_PARENT, layoutHeight));

        //注意最后3个addView的次序,先添加的图层在下方..
        //add close button
        ImageView closeButton = new ImageView(getContext());
        closeButton.setImageDrawable(Utils.getCloseDrawable());
        // A 20dp square pinned to the top-right corner of its layer.
        FrameLayout.LayoutParams closePL = new LayoutParams(Utils.dp2px(20), Utils.dp2px(20));
        closePL.gravity = Gravity.RIGHT | Gravity.TOP;
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through getHolder, so a holder set or found after construction still
                // receives the close message.
                getHolder().sendAdMsg(CTMsgEnum.MSG_ID_AD_CLICK_CLOSED);
            }
        });
        closeButtonLayer.addView(closeButton, closePL);
        closeButtonLayer.setVisibility(View.GONE);

        AdProgressBar progressbarLayout = new AdProgressBar(getContext());
        // Setting any click listener makes the bar clickable, so taps on the progress overlay stop
        // there instead of reaching the content layer below.
        progressbarLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //不要删除这行代码,因为需要拦截progress的click事件
            }
        });
        progressLayer.addView(progressbarLayout);
        progressLayer.setVisibility(View.GONE);

    }


    @Override
    public void addView(View child) {
        // Replaces the content layer's views instead of stacking them. The child goes through
        // Utils.removeFromParent first, because Android refuses to add a child that still has a
        // parent.
        contentLayout.removeAllViews();
        Utils.removeFromParent(child);
        contentLayout.addView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // A null child is ignored and the current content is kept. Otherwise the content is
        // replaced, using the given params.
        if (child != null) {
            contentLayout.removeAllViews();
            contentLayout.addView(child, params);
        }
    }

    //插屏时,不展示自带的closeAD
    public void showCloseButton(boolean show) {
        // Interstitials never show this built-in button. For other ads the layer is only toggled
        // between VISIBLE and GONE.
        if (isInterstitial() || closeButtonLayer == null) {
            return;
        }
        if (show) {
            closeButtonLayer.setVisibility(View.VISIBLE);
        } else {
            closeButtonLayer.setVisibility(View.GONE);
        }
    }

    public void showProgressbar() {
        if (progressLayer != null) {
            progressLayer.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressbar() {
        if (progressLayer != null) {
            progressLayer.setVisibility(View.GONE);
        }
    }

    /**
     * @return String
     */
    public String getErrorsMsg() {
        // Formats the list with List.toString. One error gives "[ERR_001_Invalid Parameter]", and
        // no holder gives "[]".
        return getErrors().toString();
    }

    private List<CTError> getErrors() {
        RequestHolder holder = getHolder();
        return (holder != null) ? holder.getCtErrorList() : Collections.<CTError>emptyList();
    }

    //广告加载之后,在合适的位置显示广告
    public void showAdsInterstitial() {
        RequestHolder holder = getHolder();
        if (holder == null) {
            Log.e(CTService.TAG, "showAsInterstitial failed: Ad is damaged.");
            return;
        }
        // An ad that was already opened is not launched a second time.
        if (holder.getAdOpened()) {
            Log.e(CTService.TAG, "showAsInterstitial failed: No available ad.");
            return;
        }
        // The activity finds the ad by request id, and the holder's flag chooses full-screen
        // display or not.
        InterstitialActivity.launch(holder.getRequestId(), holder.interstitialAdIsFullScreen);
    }


    //关闭adTypeInterstitial的广告
    public void closeAdsInterstitial() {
        // Matches the activity by the requestId field alone; no holder lookup is made.
        InterstitialActivity.finishById(requestId);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        YeLog.d("CTNative::onAttachedToWindow: -> check2Impression");
        // Every attach to a window, re-attaches included, sends an impression report through the
        // holder.
        notifySdkAdShowed();
    }

    //impression notify to ADS
    public void notifySdkAdShowed() {
        getHolder().sendImpTrackLog();
    }

    /**
     * 设置交换流量广告事件回调监听
     */
    public void setSecondAdEventListener(CTAdEventListener listener) {
        // ctRequest must already be set, by the three-argument constructor or by setCTRequest,
        // before this is called.
        ctRequest.secondaryClientListener = listener;
    }

    /**
     * No extended data is kept: the getter returns null and the setter ignores its argument.
     */
    @Override
    public Object getExtendedData() {
        return null;
    }

    @Override
    public void setExtendedData(Object data) {
    }
}
