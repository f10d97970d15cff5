/*
 * Measures from the drawable's intrinsic size, and falls back to ImageView's own measuring when
 * there is no drawable or no intrinsic width.
 */
package jp.calbelix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

// 幅に合わせて、画像の縦横比を保った高さになるImageView
public class ResizableImageView extends ImageView {

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Example: 300 wide with a 600x400 image gives 300*400/600 = 200; the product comes first
		// so that integer division keeps the ratio.
		setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
	}
}
