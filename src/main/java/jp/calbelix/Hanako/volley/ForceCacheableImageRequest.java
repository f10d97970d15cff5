/*
 * Decodes images as ImageRequest does, but replaces the cache entry Volley would build from the
 * response headers with one whose lifetimes come from the constructor, counted from when the
 * response is parsed.
 */
package jp.calbelix.Hanako.volley;

import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

/**
 * サーバーのキャッシュヘッダーによらず、指定した期間(ミリ秒)キャッシュさせるImageRequest
 */
public class ForceCacheableImageRequest extends ImageRequest {

	// この期間を過ぎたらキャッシュを返しつつ再取得する
	private final long mCacheHitButRefreshed;
	// この期間を過ぎたらキャッシュを使わない
	private final long mCacheExpired;

	public ForceCacheableImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
			Bitmap.Config decodeConfig, Response.ErrorListener errorListener, long cacheHitButRefreshed, long cacheExpired) {
		super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
		mCacheHitButRefreshed = cacheHitButRefreshed;
		mCacheExpired = cacheExpired;
	}

	@Override
	protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
		Response<Bitmap> parsed = super.parseNetworkResponse(response);
		// A failed decode is returned unchanged, so it gets no cache entry.
		if (!parsed.isSuccess()) {
			return parsed;
		}
		long now = System.currentTimeMillis();
		Cache.Entry entry = new Cache.Entry();
		entry.data = response.data;
		entry.etag = response.headers.get("ETag");
		entry.responseHeaders = response.headers;
		// Example: with 60000 and 3600000, a response parsed at t is served from cache until
		// t+60000, then served while being refetched until t+3600000, then fetched anew.
		entry.softTtl = now + mCacheHitButRefreshed;
		entry.ttl = now + mCacheExpired;
		return Response.success(parsed.result, entry);
	}
}
