/*
 * Shows the media screen as a thumbnail grid. The image URL array is read from DBManager, then a
 * black column is built with an action-bar spacer, an optional color bar, a header carrying the
 * bar_media_text label, and a container. createImageGallery fills that container with a
 * four-column grid, or with a centered no-items message when there are no images. Tapping a cell
 * pushes a TrentinoGalleryFragment onto TrentinoHomeActivity's stack, opening at that cell's index
 * in the same array. Nothing is saved to instance state, so the images are reloaded on every
 * onCreateView.
 */
package android.trentino.marketing.home.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.adapter.GalleryGridViewListAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.sybevia.android.it.R;

public class TrentinoGalleryImageFragment extends Fragment{

    /**
     * Stays null if the lookup fails. Null or empty selects the no-data message.
     */
    private String[] image = null;
    private Context context;
    private LinearLayout sublayout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        // Exceptions are only printed, and a null image then leads to the no-data branch.
        try {
            DBManager manager = DBManager.getInstance(context);
            image = manager.getImageGallery();
        } catch(Exception e) {
            e.printStackTrace();
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.BLACK);

        //empty view
        View empy = new View(context);
        empy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.actionbar_height)));
        layout.addView(empy);

        // The bar is added only when the resource string is exactly "YES".
        if(getText(R.string.show_color_bar).equals("YES")) {
            ImageView topColorBar = new ImageView(context);
            topColorBar.setImageResource(R.drawable.color_bar);
            topColorBar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams topbarparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            topColorBar.setLayoutParams(topbarparams);
            layout.addView(topColorBar);
        }

        //header
        LinearLayout.LayoutParams headerparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout headerback = new RelativeLayout(context);
        headerback.setBackgroundResource(R.drawable.bg_gallery);
        headerback.setLayoutParams(headerparams);
        layout.addView(headerback);

        BuggyAndroidFixes.fixBackgroundRepeat(headerback);

        //header text
        RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The label is pinned to the right with the pinned_header_label_margin margin and centered
        // vertically within the header.
        textparams.rightMargin = (int)getResources().getDimension(R.dimen.pinned_header_label_margin);
        textparams.alignWithParent = true;
        textparams.addRule(RelativeLayout.ALIGN_RIGHT);
        textparams.addRule(RelativeLayout.CENTER_VERTICAL);
        ImageView text = new ImageView(context);
        text.setImageResource(R.drawable.bar_media_text);
        text.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        text.setLayoutParams(textparams);
        headerback.addView(text);

        //list container
        sublayout = new LinearLayout(context);
        sublayout.setOrientation(LinearLayout.VERTICAL);
        sublayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.addView(sublayout);

        createImageGallery();

        return layout;
    }

    /**
     * Adds either the grid or the placeholder to sublayout, so it relies on sublayout and image
     * being set by onCreateView first.
     */
    private void createImageGallery() {
        if(image != null && image.length > 0) {
            LinearLayout.LayoutParams gridparams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // A weight of 1 lets the grid take the height left under the header.
            gridparams.weight = 1.0f;
            gridparams.setMargins(10, 5, 10, 5);
            GridView grid = new GridView(context);
            grid.setLayoutParams(gridparams);
            grid.setHorizontalSpacing(6);
            grid.setVerticalSpacing(4);
            grid.setBackgroundColor(Color.TRANSPARENT);
            // Cells fill row by row, four across. For example, ten images give rows of 4, 4 and 2.
            grid.setNumColumns(4);
            // A transparent selector removes the highlight drawn on a pressed cell.
            grid.setSelector(android.R.color.transparent);
            grid.setAdapter(new GalleryGridViewListAdapter(context, grid, image));

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The grid adapter is built from the same array, so position is the image's
                    // index and the gallery opens on the tapped picture. The cast requires the
                    // host activity to be TrentinoHomeActivity.
                    TrentinoGalleryFragment tgf = new TrentinoGalleryFragment(image, position);
                    TrentinoHomeActivity tha = (TrentinoHomeActivity) getActivity();
                    tha.pushStack(tgf);
                }
            });

            sublayout.addView(grid);
        } else {
            //no data
            TextView noData = new TextView(context);
            // Centered message that fills the container when the gallery has no images.
            noData.setText(R.string.no_item_my_trentino);
            noData.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            noData.setGravity(Gravity.CENTER);
            sublayout.addView(noData);
        }
    }

}
