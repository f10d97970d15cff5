/*
 * Binds each book JSON object (cover image URL, archive URL and caption) to a grid cell, and
 * reuses inflated cells through a ViewHolder stored as the view's tag. getView sets the caption
 * and starts an asynchronous cover load through the shared Volley ImageLoader. It also adds a
 * download mark to the caption when no extracted folder named after the archive exists under the
 * snapshot path. getItem and getCount read the list passed in, so changes to that list appear
 * after notifyDataSetChanged.
 */
package jp.calbelix.Hanako;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.List;

import jp.calbelix.Hanako.util.FileUtil;
import jp.calbelix.view.ResizableImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class BookAdapter extends ArrayAdapter<JSONObject> {
	
	private LayoutInflater mLayoutInflater;
	
	private Context mContext;
	private List<JSONObject> mItems;
	/**
	 * Layout inflated for each new cell; it must contain text_caption and image_cover.
	 */
	private int mResId;
	
	private String mSnapshotPath;
	private ImageLoader mImageLoader;

	public BookAdapter(Context context, List<JSONObject> objects, int resource, String snapshotPath, ImageLoader imageLoader) {
		super(context, resource, objects);
		this.mContext = context;
		this.mItems = objects;
		this.mResId = resource;
		this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mSnapshotPath = snapshotPath;
		this.mImageLoader = imageLoader;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if (null == convertView) {
			convertView = mLayoutInflater.inflate(this.mResId, null);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.text_caption);
			holder.imageView = (ResizableImageView) convertView.findViewById(R.id.image_cover);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final JSONObject values = getItem(position);
		String url = "";
		String uri = "";
		String caption = "";
		
		// The getters stop at the first missing key and the catch ignores it, so every later field
		// keeps its "" default; for example, with no coverImage, both uri and caption stay empty.
		try {
			url = values.getJSONObject("coverImage").getString("url");
			uri = values.getString("archiveUrl");
			caption = values.getString("caption");
		} catch (JSONException e) {
		}
		
		holder.textView.setText(caption);
		// 使い回した行の前の表紙を消し、この行の表紙のURLを覚えておく
		holder.imageView.setImageBitmap(null);
		holder.imageView.setTag(url);
		
		mImageLoader.get(url, new ImageLoader.ImageListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
			}
			
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// A recycled cell's tag already holds its newer URL, so a late bitmap for its old
				// book fails the equals check and is dropped; a response with no bitmap yet is
				// also skipped.
				if (null != response.getBitmap() && response.getRequestUrl().equals(holder.imageView.getTag())) {
					holder.imageView.setImageBitmap(response.getBitmap());
				}
			}
			
		});
		
		// The folder name is the archive's last path segment without its extension, for example
		// ".../book1.zip" gives "book1", the same rule BookshelfActivity uses when extracting, so
		// an existing folder means the book is downloaded.
		File f = new File(mSnapshotPath, FileUtil.getExtensionRemoved(Uri.parse(uri).getLastPathSegment()));
		if (f.exists()) {
			holder.textView.setCompoundDrawables(null, null, null, null);
		} else {
			holder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dlmark, 0, 0, 0);
		}
		
		return convertView;
	}
	
	@Override
	public JSONObject getItem(int position) {
		return mItems.get(position);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	/**
	 * Caches the two child views so recycled cells skip findViewById.
	 */
	static class ViewHolder {
		TextView textView;
		ResizableImageView imageView;
	}
	
}
