/*
 * Carries the parameters of one ad request, which the handler reads when it picks the endpoint and
 * fills the query. mergedListener fans each ad event out to up to two client listeners.
 * Package-private flags such as preloadFlag, landingFlag and videoLoadType steer later handler
 * steps, and requestHolder must be set before a video failure is reported.
 */
package com.calvanor.null_.core;

import com.calvanor.null_.callback.CTAdEventListener;
import com.calvanor.null_.callback.VideoAdLoadListener;
import com.calvanor.null_.enums.AdType;
import com.calvanor.null_.enums.CTAdsCat;
import com.calvanor.null_.enums.CTImageRatioType;
import com.calvanor.null_.enums.MaterialType;
import com.calvanor.null_.enums.VideoLoadType;
import com.calvanor.null_.utils.VideoAdBridge;
import com.calvanor.null_.vo.AdsNativeVO;

import java.util.List;

//请求的Bean,类似一个请求的参数对象
public final class CTRequest {
	
	int requestId;
	public String slotId;
	AdType adType;
	
	boolean preloadEnabled = false;
	
	//广告图片比例
	public CTImageRatioType imageRatioType;
	
	//是否是原生广告
	public boolean isNative = false;
	
	//请求数量
	public int adNum = 1;
	
	public CTAdsCat adCategory;
	
	public List<String> keywords;
	
	//预加载广告
	boolean preloadFlag = false;

	//多个请求，
	public boolean isMultiRequest = false;
	
	/**
	 * When true, the handler also passes the native data to onAdsVoGotAdSucceed before calling
	 * onSuccess.
	 */
	boolean landingFlag = false;
	
	/**
	 * Sent to the server as creativetype through its toString value.
	 */
	public MaterialType creativeType = MaterialType.html;
	
	/**
	 * INIT and COMPLETE send reward video requests to the cache URL with ispre 1 or 2; any other
	 * value goes to the reward video URL.
	 */
	VideoLoadType videoLoadType;

	/**
	 * Read by mergedListener's failure callback to obtain the video error.
	 */
	RequestHolder requestHolder;
	
	public CTRequest() {
		
	}
	
	CTAdEventListener clientListener;
	CTAdEventListener secondaryClientListener;
	
	//视频监听
	VideoAdLoadListener videoAdLoadListener;
	
	/**
	 * Each callback calls clientListener first and then secondaryClientListener, skipping
	 * whichever one is null.
	 */
	CTAdEventListener mergedListener = new CTAdEventListener() {

		@Override
		public void onAdviewGotAdSucceed(CTNative ctAdView) {
			if (clientListener != null) {
				clientListener.onAdviewGotAdSucceed(ctAdView);			
			}
			if (secondaryClientListener != null) {
				secondaryClientListener.onAdviewGotAdSucceed(ctAdView);
			}
		}

		@Override
		public void onAdsVoGotAdSucceed(AdsNativeVO vo) {
			if (clientListener != null) {
				clientListener.onAdsVoGotAdSucceed(vo);			
			}
			if (secondaryClientListener != null) {
				secondaryClientListener.onAdsVoGotAdSucceed(vo);
			}
			
		}

		@Override
		public void onInterstitialLoadSucceed(CTNative ctAdView) {
			if (clientListener != null) {
				clientListener.onInterstitialLoadSucceed(ctAdView);			
			}
			if (secondaryClientListener != null) {
				secondaryClientListener.onInterstitialLoadSucceed(ctAdView);
			}
			
		}
		
		@Override
		public void onAdviewGotAdFail(CTNative ctAdView) {
			if (clientListener != null) {
				clientListener.onAdviewGotAdFail(ctAdView);			
			}
			if (secondaryClientListener != null) {
				secondaryClientListener.onAdviewGotAdFail(ctAdView);
			}
			
			// Only the failure callback reaches the video listener. It calls
			// VideoAdBridge.decrementAllRef first and then reports requestHolder.getVideoError(),
			// so requestHolder must be non-null whenever videoAdLoadListener is set.
			if (videoAdLoadListener != null) {
				VideoAdBridge.decrementAllRef();
				videoAdLoadListener.onError(requestHolder.getVideoError());
			}
		}

		@Override
		public void onAdviewIntoLandpage(CTNative ctAdView) {
			if (clientListener != null) {
				clientListener.onAdviewIntoLandpage(ctAdView);			
			}
			if (secondaryClientListener != null) {
				secondaryClientListener.onAdviewIntoLandpage(ctAdView);
			}
		}

		@Override
		public void onStartLandingPageFail(CTNative ctAdView) {
			if (clientListener != null) {
				clientListener.onStartLandingPageFail(ctAdView);			
			}
			if (secondaryClientListener != null) {
				secondaryClientListener.onStartLandingPageFail(ctAdView);
			}
		}

		@Override
		public void onAdviewDismissedLandpage(CTNative ctAdView) {
			if (clientListener != null) {
				clientListener.onAdviewDismissedLandpage(ctAdView);			
			}
			if (secondaryClientListener != null) {
				secondaryClientListener.onAdviewDismissedLandpage(ctAdView);
			}
		}

		@Override
		public void onAdviewClicked(CTNative ctAdView) {
			if (clientListener != null) {
				clientListener.onAdviewClicked(ctAdView);			
			}
			if (secondaryClientListener != null) {
				secondaryClientListener.onAdviewClicked(ctAdView);
			}
		}

		@Override
		public void onAdviewClosed(CTNative ctAdView) {
			if (clientListener != null) {
				clientListener.onAdviewClosed(ctAdView);			
			}
			if (secondaryClientListener != null) {
				secondaryClientListener.onAdviewClosed(ctAdView);
			}
			
		}

		@Override
		public void onAdviewDestroyed(CTNative ctAdView) {
			if (clientListener != null) {
				clientListener.onAdviewDestroyed(ctAdView);			
			}
			if (secondaryClientListener != null) {
				secondaryClientListener.onAdviewDestroyed(ctAdView);
			}
		}
		
	};
	
	
	@Override
	public String toString() {
		
		// Used for logging; it leaves out the listeners and every flag except isNative and
		// isMultiRequest.
		return " requestId = "
				+requestId
				+" slotId = "
				+slotId
				+" adType = "
				+adType
				+" adNum = "
				+adNum
				+" imageType = "
				+imageRatioType
				+" isNative = "
				+isNative
				+" isMultiReq = "
				+isMultiRequest;
	}

}
