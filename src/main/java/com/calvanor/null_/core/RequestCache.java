/*
 * Maps request ids to holders through weak references, so the cache does not keep a holder alive.
 * Lookups return null when the id is unknown or the holder has been collected.
 */
package com.calvanor.null_.core;

import com.calvanor.null_.utils.YeLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class RequestCache {

	private static Map<Integer, WeakReference<RequestHolder>> requestMap = 
			new HashMap<Integer, WeakReference<RequestHolder>>();
	
	/**
	 * A later holder with the same id replaces the earlier entry.
	 */
	synchronized static void putRequest(RequestHolder requestHolder) {
		requestMap.put(requestHolder.getRequestId(), new WeakReference<RequestHolder>(requestHolder));
	}

	public synchronized static RequestHolder getRequest(int requestId) {
		WeakReference<RequestHolder> requestRef = RequestCache.requestMap.get(requestId);
		if (requestRef != null && requestRef.get() != null) {
			return requestRef.get();
		}

		YeLog.e("RequestCache::no item found");
		return null;
	}
}
