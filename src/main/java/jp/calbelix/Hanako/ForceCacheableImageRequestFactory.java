/*
 * Image request factory that gives Volley each image request as a ForceCacheableImageRequest,
 * carrying the two cache durations fixed at construction, so every image it builds shares one
 * caching policy.
 */
package jp.calbelix.Hanako;

import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.Response;

import jp.calbelix.Hanako.volley.ForceCacheableImageRequest;
import jp.calbelix.Hanako.volley.ImageRequestFactory;

//Factory class for ImageRequest.
//It creates ForceCacheableImageRequest instances with the given cache durations.
class ForceCacheableImageRequestFactory implements ImageRequestFactory {

	final CalbeLixApplication application;
	/**
	 * Both durations are passed unchanged to each request; how they are interpreted is up to
	 * ForceCacheableImageRequest.
	 */
	final long cacheHitButRefreshed;
	final long cacheExpired;

	ForceCacheableImageRequestFactory(CalbeLixApplication application, long cacheHitButRefreshed, long cacheExpired) {
		this.application = application;
		this.cacheHitButRefreshed = cacheHitButRefreshed;
		this.cacheExpired = cacheExpired;
	}

	@Override
	public Request<?> getImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth,
			int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
		return new ForceCacheableImageRequest(url, listener, maxWidth, maxHeight, decodeConfig, errorListener,
					cacheHitButRefreshed, cacheExpired);					
	}

}
