/*
 * Lists videos by title with a thumbnail. Each row is inflated anew on every getView call. Its
 * image address is built from the video's code in the YouTube thumbnail-image form and handed to a
 * shared ThumbnailDownloader, which shows the loading_image placeholder.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.trentino.marketing.objects.GalleryVideo;
import android.trentino.marketing.utils.ThumbnailDownloader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.sybevia.android.it.R;

public class ListVideoAdapter extends ArrayAdapter<GalleryVideo> {

	/**
	 * The same array passed to the superclass, indexed directly by position in getView.
	 */
	GalleryVideo video[];

	private final ThumbnailDownloader thumbDownloader;

	public ListVideoAdapter(Context context, int textViewResourceId,
			GalleryVideo[] objects) {
		super(context, textViewResourceId, objects);
		this.video = objects;

		thumbDownloader = new ThumbnailDownloader(context);
		thumbDownloader.setPlaceHolder(R.drawable.loading_image);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused, so each call creates a new row and a new wrapper.
		View v = layoutInflater.inflate(R.layout.video_list_row, null);
		final ViewWrapper wrapper = new ViewWrapper(v);

		wrapper.getText().setText(video[position].title);

		final String url = "http://img.youtube.com/vi/" + video[position].code
				+ "/1.jpg";
		thumbDownloader.download(url, wrapper.getImage());
		return (v);
	}

	/**
	 * Looks up the title and image views on first access and caches them.
	 */
	protected static class ViewWrapper {
		private View base;

		private TextView text;

		private ImageView img;

		public ViewWrapper(View base) {
			this.base = base;
		}

		public TextView getText() {
			if (text == null) {
				text = (TextView) base.findViewById(R.id.video_title_row);
			}
			return text;
		}

		public ImageView getImage() {
			if (img == null) {
				img = (ImageView) base.findViewById(R.id.video_img);
			}
			return img;
		}
	}
}
