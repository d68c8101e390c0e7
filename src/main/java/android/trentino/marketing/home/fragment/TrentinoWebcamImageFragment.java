/*
 * Shows one webcam image in a zoomable view on black, below a spacer the height of the action bar
 * and an optional color bar. The image is fetched by ThumbnailDownloaderNoCache, with a
 * placeholder while it loads. The URL comes from the constructor and is written to the saved
 * state, so an instance rebuilt through the no-argument constructor reads it back in onCreateView.
 */
package android.trentino.marketing.home.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.trentino.marketing.utils.ThumbnailDownloaderNoCache;
import android.trentino.marketing.utils.TouchImageView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import it.sybevia.android.it.R;

public class TrentinoWebcamImageFragment extends Fragment {
	
	private Context context;

	private String url;

	/**
	 * Used when the system recreates the fragment; url then comes from savedInstanceState.
	 */
	public  TrentinoWebcamImageFragment() {
	}

	public  TrentinoWebcamImageFragment(String imgurl) {
		this.url = imgurl;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		context = this.getActivity();

		// A saved URL replaces the one passed to the constructor.
		if (savedInstanceState != null) {
			this.url = savedInstanceState.getString("url");
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(Color.BLACK);
		
		// Spacer the height of the action bar, so the image starts below it.
		View empy = new View(context);
		empy.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.actionbar_height)));

		layout.addView(empy);


		// The color bar is added only when the resource string is exactly "YES".
		if (getText(R.string.show_color_bar).equals("YES")) {
			ImageView topColorBar = new ImageView(context);
			topColorBar.setImageResource(R.drawable.color_bar);
			topColorBar.setScaleType(ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams topbarparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			topColorBar.setLayoutParams(topbarparams);

			layout.addView(topColorBar);
		}
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		param.gravity = Gravity.CENTER;

		TouchImageView img = new TouchImageView(context);
		img.setLayoutParams(param);

		layout.addView(img);

		ThumbnailDownloaderNoCache thumbnaildownloader = new ThumbnailDownloaderNoCache(context); 
		thumbnaildownloader.setPlaceHolder(R.drawable.loading_image_big);
		thumbnaildownloader.download(url, img);
		
		return layout;
	}


	@Override
	public void onSaveInstanceState(Bundle icicle) {		
		// Written under the "url" key that onCreateView reads back.
		icicle.putString("url", this.url);
	}
}
