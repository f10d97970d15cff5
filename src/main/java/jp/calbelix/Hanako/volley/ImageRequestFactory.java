/*
 * Declares a factory for Volley requests that load an image from a URL at a given width, height
 * and bitmap config, passing a Bitmap or an error to the listeners.
 */
package jp.calbelix.Hanako.volley;

import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.Response;

public interface ImageRequestFactory {
    /**
     * @return リクエストに成功するとBitmapオブジェクトになる任意のRequest
     */
    public Request<?> getImageRequest(String url,
                                      Response.Listener<Bitmap> requestListener,
                                      int width,
                                      int height,
                                      Bitmap.Config config,
                                      Response.ErrorListener errorListener);
}
