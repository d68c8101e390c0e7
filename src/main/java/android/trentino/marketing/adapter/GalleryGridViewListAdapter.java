package android.trentino.marketing.adapter;

import android.content.Context;
import android.graphics.Color;
import android.trentino.marketing.service.LocalService;
import android.trentino.marketing.utils.QueuedThumbnailDownloader;
import android.trentino.marketing.utils.ThumbnailDownloader;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.sybevia.android.it.R;

/**
 * Thumbnail grid. Each item is an image file name appended to the gallery thumbnail URL.
 */
public class GalleryGridViewListAdapter extends ArrayAdapter<String> {
	
	private Context context;
	private final ThumbnailDownloader thumbDownloader;
	private String[] image;
	
	public GalleryGridViewListAdapter(Context context, GridView gv, String[] image) {
		super(context, R.layout.trentino_grid_view_item, image);
		
		this.context = context;
		this.image = image;
		
		// One downloader serves every cell. The placeholder stays visible until a thumbnail
		// arrives.
		thumbDownloader = new QueuedThumbnailDownloader(this.context);
		thumbDownloader.setPlaceHolder(R.drawable.loading_image);
		
	}
	
	/*
	 * getView viene chiamato n volte (con n indice della cella della lista) per creare la lista.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView; //convertView è null se la vista non è riciclata.
		ViewWrapper wrapper = null;
		
		if(row == null) {
			// Istanziamo la vista (row) di una cella della griglia 
			// e attacchiamo ad essa una classe ViewWrapper che serve per ottemperare le operazioni in maniera veloce.
			
			LinearLayout cell = new LinearLayout(context);            
	    	// The cell takes the column width. Its height comes from the square ImageView added in
	    	// getImage.
	    	cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.FILL_PARENT));
	    	cell.setOrientation(LinearLayout.VERTICAL);
	    	cell.setBackgroundColor(Color.LTGRAY);

			row = cell;
			
			wrapper = new ViewWrapper(row, context);
			row.setTag(wrapper);
		} else {
			// La vista esiste già: il ViewWrapper memorizzato in precedenza viene recuperato dal tag.
			wrapper = (ViewWrapper)row.getTag();
		}
		
		//Aggiunge un immagine alla ImageView del ViewWrapper.
			
		String urlString = "http://"+LocalService.getUriServices(context)+"/tnmt/get_image/gallery/iphone/thumb_"+image[position];
			
		// A recycled row keeps the same ImageView, so the downloader gets the new URL for a view
		// that may still show an older image.
		thumbDownloader.download(urlString, wrapper.getImage());

		return row;
	}
	
	protected static class ViewWrapper {
		private View base;
		private ImageView img = null;
		private Context context;
		

		public ViewWrapper(View base, Context context) {
			this.base = base;
			this.context = context;
		}
		public ImageView getImage() {
			//Se l'ImageView non è stata mai creata la creiamo.
			if (img == null) {
				// Created only once per wrapper and added to base, so a recycled cell never holds
				// two images. base must be a LinearLayout for the cast below.
				img = new ImageView (context) {
					@Override
			    	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						//Cella quadrata: l'altezza segue la larghezza.
						super.onMeasure(widthMeasureSpec, widthMeasureSpec);
			    	}
				};
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				param.gravity = Gravity.CENTER;
				// The 2px margins leave the light grey cell background showing as a gutter around
				// the transparent image.
				param.setMargins(2, 2, 2, 2);
				
				img.setLayoutParams(param);
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				img.setBackgroundColor(Color.TRANSPARENT);
					
				((LinearLayout)base).addView(img);
			}
			return img;
		}
		
	}
}
