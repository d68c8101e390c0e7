package android.trentino.marketing.utils;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * Workarounds for known platform bugs.
 */
public class BuggyAndroidFixes {

	/**
	 * A tiled bitmap background declared in XML (tileMode="repeat") can lose its repeat mode. The
	 * mode is set again on the bitmap, or on every bitmap layer of a layer list. A null view or
	 * background is ignored.
	 */
	public static void fixBackgroundRepeat(View view) {
		if (view == null) {
			return;
		}
		Drawable bg = view.getBackground();
		if (bg == null) {
			return;
		}
		if (bg instanceof BitmapDrawable) {
			BitmapDrawable bmp = (BitmapDrawable) bg.mutate();
			bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		} else if (bg instanceof LayerDrawable) {
			LayerDrawable layers = (LayerDrawable) bg.mutate();
			for (int i = 0; i < layers.getNumberOfLayers(); i++) {
				Drawable d = layers.getDrawable(i);
				if (d instanceof BitmapDrawable) {
					((BitmapDrawable) d).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
			}
		}
	}

	/**
	 * A ViewFlipper whose detach does not crash when its receiver is already unregistered
	 * ("Receiver not registered").
	 */
	public static ViewFlipper createViewFlipper(Context context) {
		return new ViewFlipper(context) {
			@Override
			protected void onDetachedFromWindow() {
				try {
					super.onDetachedFromWindow();
				} catch (IllegalArgumentException e) {
					stopFlipping();
				}
			}
		};
	}
}
