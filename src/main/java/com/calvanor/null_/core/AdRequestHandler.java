/*
 * Drives one ad request as a chain of messages handled on the main thread: each step does its work
 * and posts the next message id. The usual order is template config, slot checks, advertising id,
 * app list, and then the HTTP ad request, which goes to a response listener. After ad data
 * arrives, the handler either waits for native image preloads or builds the ad view. Later
 * messages carry render, click, deep-link and landing-page events to the client listener. The
 * RequestHolder is the shared state: steps read the request, ad data and flags stored in it and
 * write their results back. Advertising id, data and render failures funnel through
 * MSG_ID_AD_DATA_FAIL to MSG_ID_ALL_ADSOURCE_FAIL, while template and slot problems call onError
 * directly.
 */
package com.calvanor.null_.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.cloudtech.image.Callback;
import com.cloudtech.image.ImageLoader;
import com.calvanor.null_.adresponse.AdRequestContext;
import com.calvanor.null_.adresponse.AdResponseListener;
import com.calvanor.null_.config.Const;
import com.calvanor.null_.config.UrlConfig;
import com.calvanor.null_.enums.AdType;
import com.calvanor.null_.enums.CTImageRatioType;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.enums.TrackType;
import com.calvanor.null_.enums.VideoLoadType;
import com.calvanor.null_.manager.AdTemplateManager;
import com.calvanor.null_.manager.AppListManager;
import com.calvanor.null_.manager.LandingManager;
import com.calvanor.null_.manager.TrackManager;
import com.calvanor.null_.tracking.ClickTracker;
import com.calvanor.null_.utils.ContextHolder;
import com.calvanor.null_.utils.HttpRequester;
import com.calvanor.null_.utils.Utils;
import com.calvanor.null_.utils.VideoAdBridge;
import com.calvanor.null_.utils.YeLog;
import com.calvanor.null_.utils.gps.GpsHelper;
import com.calvanor.null_.view.CTAdWebView;
import com.calvanor.null_.view.CTImageView;
import com.calvanor.null_.vo.AdsNativeVO;
import com.calvanor.null_.vo.AdsVO;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdRequestHandler extends Handler {
	
	private AtomicInteger requestIdCounter = new AtomicInteger(1);
	RequestHolder requestHolder;
	// Images of a preloaded native ad still being fetched
	private int imagesLoading;
	
	/**
	 * Binds to the main looper so every step, including adding the ad view to the native
	 * container, runs on the UI thread, and registers this handler with the holder.
	 */
	public AdRequestHandler(RequestHolder requestHolder) {
		super(Looper.getMainLooper());
		this.requestHolder = requestHolder;
		requestHolder.setRequestHandler(this);
	}
	
	/**
	 * 消息处理的中心
	 */
	@Override
	public final void handleMessage(Message msg) {
		try {
			// msg.what must be a CTMsgEnum ordinal, as the send helpers below produce; an
			// out-of-range value throws and lands in the catch at the end, which only logs it.
			CTMsgEnum msgId = CTMsgEnum.values()[msg.what];
			
			AdType adType = requestHolder.getAdType();
			YeLog.d("adType=" + requestHolder.getAdType() + ":handleMessage" + "::RequestId=" + requestHolder.getRequestId() + "::MsgID=" + msgId.toString());
			
			switch (msgId) {
				case MSG_ID_START:
					/* 
					 * 开始加载模板
					 */
					AdTemplateManager.INSTANCE.loadTemplate(requestHolder.getSlotId(), new AdTemplateManager.TemplateCallback() {
						@Override
						public void onTemplateLoaded(AdTemplateConfig template) {
							// The template is stored before success is posted because the next
							// step reads it back from the holder rather than from a message.
							requestHolder.setAdTemplateConfig(template);
							sendMsg(CTMsgEnum.MSG_ID_TMP_CONFIG_SUCCESSFUL);
						}
						
						@Override
						public void onTemplateFailed() {
							sendMsg(CTMsgEnum.MSG_ID_TMP_CONFIG_FAIL);
						}
					});
					
					break;
					
				case MSG_ID_TMP_CONFIG_SUCCESSFUL:
					// If the config has no entry for this slot, or the slot is inactive, the
					// request ends here with a direct onError and no further message is posted.
					AdTemplateConfig.OneTemplate ot = requestHolder.getAdTemplateConfig().template.get(requestHolder.getSlotId());
					if (ot == null) {
						requestHolder.addError(CTError.ERR_SLOT_TP_NULL);
						requestHolder.getClientEventListener().onError(requestHolder.getCTNative());
						return;
					}
					if (!ot.isActive) {
						requestHolder.addError(CTError.ERR_SLOT_CLOSED);
						requestHolder.getClientEventListener().onError(requestHolder.getCTNative());
						return;
					}
					sendMsg(CTMsgEnum.MSG_ID_START_LOAD_AD);
					break;
				
				case MSG_ID_TMP_CONFIG_FAIL:
					requestHolder.addError(CTError.ERR_GET_AD_CONFIG);
					requestHolder.getClientEventListener().onError(requestHolder.getCTNative());
					break;

				case MSG_ID_START_LOAD_AD:
					
					 // The source is set to ct here; the view-building branch of
					 // MSG_ID_AD_DATA_SUCCESSFUL overwrites it with the value in msg.obj.
					 requestHolder.setAdSourceType(AdTemplateConfig.AdSourceType.ct);
					 sendMsg(CTMsgEnum.MSG_ID_START_LOAD_GAID);
					break;

				case MSG_ID_START_LOAD_GAID:
					GpsHelper.fetchAdvertisingIdAsync(this);
					break;
					
				case MSG_ID_GAID_GOT_FINISHED:
					// An id that fails validation is handled like a failed fetch, so the request
					// ends through the generic data-failure chain.
					if (Utils.isValidAdvertisingId(GpsHelper.getAdvertisingId())) {
						sendMsg(CTMsgEnum.MSG_ID_GAID_SUCCESSFUL);
					} else {
						sendMsg(CTMsgEnum.MSG_ID_GAID_FAILED);
					}
					break;
					
				case MSG_ID_GAID_FAILED:
					requestHolder.addError(CTError.ERR_GET_GAID);
					sendMsg(CTMsgEnum.MSG_ID_AD_DATA_FAIL);
					break;
					
				case MSG_ID_GAID_SUCCESSFUL:
					// The app list is loaded before the URL is built, and the URL-building step
					// reads AppListManager.getAppListParam() into ctbf.
					AppListManager.loadAppList(requestHolder);
					break;
					
				case MSG_ID_LOAD_APPLIST_FINISHED: {
					/* build the ad request url and fetch the ad */
					AdRequestContext requestContext = new AdRequestContext(requestHolder);
					Context context = ContextHolder.getGlobalAppContext();
					StringBuilder urlBuilder;
					// Endpoint choice: reward video uses cacheUrl for INIT and COMPLETE loads and
					// rewardVideoUrl for any other load type. NOSENSE and APP_WALL have their own
					// URLs, and every other type picks nativeUrl or adUrl according to isNative.
					switch (requestContext.adType) {
						case REWARD_VIDEO:
							if (requestContext.videoLoadType != VideoLoadType.INIT && requestContext.videoLoadType != VideoLoadType.COMPLETE) {
								urlBuilder = new StringBuilder(UrlConfig.rewardVideoUrl);
								break;
							}
							urlBuilder = new StringBuilder(UrlConfig.cacheUrl);
							break;
						case NOSENSE:
							urlBuilder = new StringBuilder(UrlConfig.ngpUrl);
							break;
						case APP_WALL:
							urlBuilder = new StringBuilder(UrlConfig.appwallUrl);
							break;
						default:
							if (requestContext.request.isNative) {
								urlBuilder = new StringBuilder(UrlConfig.nativeUrl);
								break;
							}
							urlBuilder = new StringBuilder(UrlConfig.adUrl);
							break;
					}
					// Every value is added as a string, and Utils.appendUrlParameter writes the
					// whole map onto the chosen URL. A HashMap gives the parameters no fixed
					// order.
					Map<String, String> params = new HashMap<>();
					params.put("adnum", String.valueOf(requestContext.request.adNum));
					params.put("token", requestContext.request.slotId);
					params.put("gaid", requestContext.gaid);
					params.put("aid", Utils.getAndroidId(context));
					params.put("creativetype", requestContext.request.creativeType.toString());
					params.put("os", "Android");
					params.put("osv", String.valueOf(Build.VERSION.RELEASE));
					params.put("dt", Utils.isTablet(context) ? "tablet" : "phone");
					params.put("icc", Utils.getCountryIso(ContextHolder.getGlobalAppContext()));
					params.put("nt", String.valueOf(Utils.getNetworkType(context)));
					// gp is 1 when Google Play is installed and 2 otherwise; further down, isdebug
					// is 2 for debug requests and 0 otherwise.
					params.put("gp", Utils.isGooglePlayInstalled(context) ? "1" : "2");
					params.put("img_rule", "3");
					params.put("dmf", Build.MANUFACTURER);
					params.put("dml", Build.MODEL);
					params.put("dpd", Build.PRODUCT);
					params.put("so", String.valueOf(context.getResources().getConfiguration().orientation));
					params.put("ds", String.valueOf(context.getResources().getDisplayMetrics().density));
					params.put("mcc", Utils.getMcc(context));
					params.put("mnc", Utils.getMnc(context));
					params.put("cn", Utils.getCarrierName(context));
					params.put("adtype", String.valueOf(requestContext.adType.ordinal()));
					params.put("pn", Utils.getAppPackageName(context));
					params.put("lang", Locale.getDefault().getLanguage());
					params.put("sv", Const.getVersionNumber());
					params.put("msv", String.valueOf(Utils.getMsv(context)));
					params.put("isdebug", requestContext.isDebug ? "2" : "0");
					// imgh is fixed at 500 and imgw follows the ratio. For example, RATIO_1_TO_1
					// gives 500 by 500 and RATIO_19_TO_10 gives 950 by 500, while any other ratio
					// sends no imgw.
					params.put("imgh", "500");
					if (requestContext.request.imageRatioType == CTImageRatioType.RATIO_1_TO_1) {
						params.put("imgw", "500");
					}
					if (requestContext.request.imageRatioType == CTImageRatioType.RATIO_19_TO_10) {
						params.put("imgw", "950");
					}
					// Index 0 is sent as the width and index 1 as the height.
					int[] screenSize = Utils.getScreenSize(ContextHolder.getGlobalAppContext());
					params.put("screen_w", String.valueOf(screenSize[0]));
					params.put("screen_h", String.valueOf(screenSize[1]));
					params.put("ctbf", AppListManager.getAppListParam());
					params.put("adcat", String.valueOf(requestContext.request.adCategory.ordinal()));
					params.put("keywords", Utils.joinKeywords(requestContext.request.keywords));
					params.put("bast", Utils.getBast(context));
					params.put("srnc", String.valueOf(Utils.getSrnc(context)));
					if (requestContext.adType == AdType.APP_WALL) {
						params.put("integral_wall", "1");
					}
					// Reward video adds the creative ids, the coded user id and ispre. INIT sends
					// ispre 1 and COMPLETE sends 2, while other load types, which go to
					// rewardVideoUrl, send no ispre.
					if (requestContext.adType == AdType.REWARD_VIDEO) {
						params.put("cids", VideoAdBridge.fetchCreativeCids());
						params.put("cust", CTServiceInternal.getCodedUserID());
						if (requestContext.videoLoadType == VideoLoadType.INIT) {
							params.put("ispre", "1");
						} else if (requestContext.videoLoadType == VideoLoadType.COMPLETE) {
							params.put("ispre", "2");
						}
					}
					if (requestContext.adType == AdType.NOSENSE) {
						params.put("ua", Utils.getUserAgent(context));
						params.put("subs", requestContext.subscribed ? "1" : "0");
					}
					params.put("country", Const.COUNTRY);
					Utils.appendUrlParameter(urlBuilder, params);
					String url = urlBuilder.toString();
					YeLog.i(CTService.TAG, url);
					// The response is handed to AdResponseListener together with the holder; this
					// step posts no further message itself.
					HttpRequester.executeAsync(url, new AdResponseListener(requestHolder));
					break;
				}
				
				case MSG_ID_AD_DATA_SUCCESSFUL:
					/*start load pre impression*/
					requestHolder.getCTNative().setLoaded();
					if (requestHolder.getAdsVO() != null) {
						// Pre-impression tracking and deep-link pre-parsing start at load time
						// when the ad asks for preClick, and for NOSENSE ads, provided ad data is
						// present. The pre-parse flag set by this step is what
						// MSG_ID_DEEP_PARSE_STARTED waits on.
						if (requestHolder.getAdsVO().preClick || adType == AdType.NOSENSE) {
							requestHolder.sendPreImpTrackLog();
							sendMsg(CTMsgEnum.MSG_ID_DEEP_PRE_PARSE_STARTED);
						}
					}
					
					// Nothing is rendered here for NOSENSE ads, reward video or multi-requests, so
					// for them the step ends after the optional pre-parse.
					if (adType != AdType.NOSENSE && adType != AdType.REWARD_VIDEO && requestHolder.getCtRequest().isMultiRequest == false) {
						if (requestHolder.isNative()) {
							// With preloadFlag and the ct source, icon and image are fetched and the
							// download-finished step follows the last of them. Otherwise it is
							// posted straight away.
							if (requestHolder.getCtRequest().preloadFlag
									&& requestHolder.getAdSourceType() == AdTemplateConfig.AdSourceType.ct) {
								/* download native img if neccesary*/
								if (requestHolder.getAdsVO() instanceof AdsNativeVO) {
									AdsNativeVO nativeVo = (AdsNativeVO) requestHolder.getAdsVO();
									// The counter is set to two before either fetch starts. For
									// example, the icon succeeds (2 to 1) and the large image
									// fails (1 to 0), and reaching zero posts the finished message
									// once.
									imagesLoading = 2;
									loadImage(nativeVo.nativeData.icon);
									loadImage(nativeVo.nativeData.largeImage);
								}
							} else {
								sendMsg(CTMsgEnum.MSG_ID_ADVANCE_NATIVE_DOWNLOAD_FINISHED);
							}
							break;
						}
						
						// The sender must put an AdSourceType in msg.obj. A null obj does not
						// equal ct, so it falls through to the web-view branch.
						AdTemplateConfig.AdSourceType adSourceType = (AdTemplateConfig.AdSourceType) msg.obj;
						requestHolder.setAdSourceType(adSourceType);
						View view;
						if (requestHolder.getAdSourceType() == AdTemplateConfig.AdSourceType.ct) {
							view = null;
							// only the backup material is rendered when no preferred type is set
							if (requestHolder.getAdsVO().pre_type == AdsVO.ContentType.UNKNOWN) {
								switch (requestHolder.getAdsVO().bak_type) {
									case IMAGE:
										view = new CTImageView(requestHolder);
										break;
									case HTML:
										view = new CTAdWebView(requestHolder);
										break;
									default:
										break;
								}
							}
						} else {
							// Any source other than ct renders in a web view.
							view = new CTAdWebView(requestHolder);
						}
						if (view != null) {
							requestHolder.setAdView(view);
						} else {
							// A null view means there was nothing renderable: the source is ct and
							// either pre_type is set or bak_type is neither IMAGE nor HTML. That
							// case becomes a render failure, posted through the holder.
							requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_RENDER_FAIL);
						}
					}
					break;
				
				case MSG_ID_AD_DATA_INVALID:
					// A null detail becomes an empty string, so addError always receives a string
					// reason.
					String errorDetail = msg.obj == null ? "" : (String) msg.obj;
					requestHolder.addError(CTError.ERR_OTHEHR, errorDetail);
					sendMsg(CTMsgEnum.MSG_ID_AD_DATA_FAIL);
					break;
					
				case MSG_ID_AD_DATA_FAIL:
					// Every data failure ends at ALL_ADSOURCE_FAIL, which passes getBaseVO() to
					// onError rather than the native view.
					sendMsg(CTMsgEnum.MSG_ID_ALL_ADSOURCE_FAIL);
					break;
					
				case MSG_ID_RENDER_SUCCESSFUL:
					CTNative ctNative = requestHolder.getCTNative();
					// The ad view fills the whole native container.
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					ctNative.addView(requestHolder.getAdView(), layoutParams);
					ctNative.showCloseButton(requestHolder.getIsShowCloseButton());
					//回调给客户端
					requestHolder.getClientEventListener().onSuccess(requestHolder.getCTNative());
					break;
				
				case MSG_ID_RENDER_FAIL:
					requestHolder.addError(CTError.ERR_RENDER_FAIL);
					sendMsg(CTMsgEnum.MSG_ID_AD_DATA_FAIL);
					break;
					
				//落地页打开
				case MSG_ID_LANDING_PAGE_SHOW:
					requestHolder.getClientEventListener().onAdviewIntoLandpage(requestHolder.getCTNative());
					break;
					
				//落地页关闭
				case MSG_ID_LANDING_PAGE_CLOSED:
					requestHolder.getClientEventListener().onAdviewDismissedLandpage(requestHolder.getCTNative());
					break;


				case MSG_ID_LANDING_DEEP_FAIL:
					// A failed deep link is tracked and recorded as an error, but the client
					// listener is not told.
					TrackManager.track(requestHolder.getAdsVO(), TrackType.DEEPLINK_FAIL_TRACK);
					requestHolder.addError(CTError.ERR_LANDING_URL);
					break;
				case MSG_ID_LANDING_DEEP_SUCCESSFUL:
					TrackManager.track(requestHolder.getAdsVO(), TrackType.DEEPLINK_SUCC_TRACK);
					break;

				case MSG_ID_DEEP_PARSE_STARTED:
					requestHolder.getCTNative().showProgressbar();
					// Click-time parsing waits for the load-time pre-parse: until it finishes, the
					// same message is re-posted every 200 ms, and the progress bar is shown again
					// on each pass. Once it has finished, the deep link is resolved as a normal,
					// non-pre parse.
					if (requestHolder.isPreParseFinished()) {
						LandingManager.resolveDeepLink(requestHolder, false);
					} else {
						sendMsgDelayed(CTMsgEnum.MSG_ID_DEEP_PARSE_STARTED, 200);
					}
					break;

				case MSG_ID_DEEP_PARSE_FAILED:
					requestHolder.getCTNative().hideProgressbar();
					requestHolder.addError(CTError.ERR_LANDING_URL);
					break;

				case MSG_ID_DEEP_PARSE_SUCCESSFUL:
					/* handle landing page */
					requestHolder.getCTNative().hideProgressbar();
					// The landing URL is handed to click tracking before the landing itself is
					// handled.
					ClickTracker.getInstance().handleLandingUrl(requestHolder);
					LandingManager.handleLanding(requestHolder);
					
					break;
					
				case MSG_ID_DEEP_PRE_PARSE_STARTED:
					// The flag is cleared here and set again by both the failed and the successful
					// pre-parse steps, so click handling can tell when to proceed.
					requestHolder.setPreParseFinished(false);
					LandingManager.resolveDeepLink(requestHolder, true);
					break;
					
				case MSG_ID_DEEP_PRE_PARSE_FAILED:
					requestHolder.setPreParseFinished(true);
					requestHolder.addError(CTError.ERR_LANDING_URL);
					break;
					
				case MSG_ID_DEEP_PRE_PARSE_SUCCESSFUL:
					requestHolder.setPreParseFinished(true);
					ClickTracker.getInstance().handleLandingUrl(requestHolder);
					break;

				case MSG_ID_AD_CLICKED:

					requestHolder.setRealClick(true);
					
					// click tracking url
					if (!TextUtils.isEmpty(requestHolder.getAdsVO().clkTBK)) {
						Utils.trackUrl(requestHolder.getAdsVO().clkTBK);
					}
					
					// Click order: the optional click-tracking URL, then the landing, then
					// click-event tracking, and finally the client callback.
					LandingManager.handleLanding(requestHolder);
					TrackManager.trackClickEvent(requestHolder, requestHolder.getAdsVO(), TrackType.BAK_CLK_TRACK);
					requestHolder.getClientEventListener().onAdviewClicked(requestHolder.getCTNative());
					break;
					
				//插屏打开
				case MSG_ID_INTERSTITIAL_AD_ON_OPEN:
					// The opened flag is set before the client listener is called.
					requestHolder.setAdOpened(true);
					requestHolder.getClientEventListener().onInterstitialLoadSucceed(requestHolder.getCTNative());
					break;
					
				case MSG_ID_AD_CLICK_CLOSED:
					requestHolder.getClientEventListener().onAdviewClosed(requestHolder.getCTNative());
					break;

				case MSG_ID_ALL_ADSOURCE_FAIL:
					requestHolder.getClientEventListener().onError(requestHolder.getBaseVO());
					break;
				
				case MSG_ID_ADVANCE_NATIVE_DOWNLOAD_FINISHED:
					if (requestHolder.isNative()) {
						// landingFlag adds the native data callback before onSuccess.
						if (requestHolder.getCtRequest().landingFlag) {
							requestHolder.getClientEventListener().onAdsVoGotAdSucceed(requestHolder.getAdsNativeVO());
						}

						requestHolder.getClientEventListener().onSuccess(requestHolder.getCTNative());
						
						// Drops any copies of this message still queued, so a duplicate post does
						// not call onSuccess a second time.
						removeMessages(CTMsgEnum.MSG_ID_ADVANCE_NATIVE_DOWNLOAD_FINISHED.ordinal());
					}
					break;
			
				default:
					break;
			}
		} catch (Throwable th) {
			// An exception in any step is logged and swallowed. The chain stops there, and no
			// client callback follows for that message.
			YeLog.e("AdRequestHandler::handleMessage::" + Log.getStackTraceString(th));
		}
		
	}
	
	/**
	 * Posts id.ordinal() with no payload. Handler returns false when the message cannot be queued,
	 * for example when the looper is exiting.
	 */
	public final boolean sendMsg(CTMsgEnum id) {
		return super.sendEmptyMessage(id.ordinal());
	}
	
	/**
	 * For steps that read msg.obj, such as the source type for AD_DATA_SUCCESSFUL or the detail
	 * text for AD_DATA_INVALID.
	 */
	public final boolean sendMsgWithObject(CTMsgEnum id, Object extras) {
		Message msg = obtainMessage(id.ordinal());
		msg.obj = extras;
		return super.sendMessage(msg);
	}
	
	/**
	 * The delay is in milliseconds; the deep-parse polling step uses 200.
	 */
	public final boolean sendMsgDelayed(CTMsgEnum id, long delay) {
		return super.sendMessageDelayed(obtainMessage(id.ordinal()), delay);
	}


	/**
	 * Fetches into the loader's cache; once the last image is fetched or failed, the download is
	 * finished. A Throwable here, such as the loader missing, turns the request into
	 * MSG_ID_AD_DATA_INVALID.
	 */
	private void loadImage(String url) {
		try {
			ImageLoader.with(ContextHolder.getGlobalAppContext())
				.load(url)
				.fetch(new com.cloudtech.image.Callback() {
					@Override
					public void onSuccess() {
						if (--imagesLoading == 0) {
							sendMsg(CTMsgEnum.MSG_ID_ADVANCE_NATIVE_DOWNLOAD_FINISHED);
						}
					}

					@Override
					public void onError() {
						// A failed image counts the same as a fetched one, so one missing image
						// still lets the native ad finish loading.
						onSuccess();
					}
				});
		} catch (Throwable e) {
			YeLog.e(CTService.TAG, "need cloudssp_imageloader_xx.jar");
			requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_DATA_INVALID,"Lack Cloudsssp_imageloader_xx.jar");
		}
	}

}
