package android.trentino.marketing;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start: runs the app's first start against the content server (see README) and prints what
 * the home screen shows; a picture of it goes to target/start.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		TrentinoHomeActivity home = AppHost.firstStart();
		View root = home.getWindow().getDecorView();
		System.out.println("== The home screen shows:");
		printTexts(root);
		Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		// A device draws frames: view animations (the splash fading out) move on as they are drawn.
		// The frame time that views animate by is the host's to set, as a device's frame does.
		java.lang.reflect.Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		Object info = attachInfo.get(root);
		java.lang.reflect.Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
		drawingTime.setAccessible(true);
		for (int frame = 0; frame < 30; frame++) {
			drawingTime.setLong(info, android.os.SystemClock.uptimeMillis());
			dropFinishedDisappearingViews(root);
			root.draw(new Canvas(picture));
			AppHost.idle(50);
		}
		File out = new File("target/start.png");
		try (FileOutputStream o = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("== Picture: " + out.getAbsolutePath());
	}

	/** A removed view whose exit animation is over is no longer drawn, as on a device's next frame. */
	private static void dropFinishedDisappearingViews(View v) throws Exception {
		if (!(v instanceof ViewGroup))
			return;
		java.lang.reflect.Field f = ViewGroup.class.getDeclaredField("mDisappearingChildren");
		f.setAccessible(true);
		java.util.List<?> gone = (java.util.List<?>) f.get(v);
		if (gone != null)
			gone.removeIf(view -> ((View) view).getAnimation() == null);
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			dropFinishedDisappearingViews(((ViewGroup) v).getChildAt(i));
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}

