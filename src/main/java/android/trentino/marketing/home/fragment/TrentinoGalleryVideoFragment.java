/*
 * Shows the media screen as a video list. The GalleryVideo array is read from DBManager, then a
 * black column is built with an action-bar spacer, an optional color bar, a header carrying the
 * bar_media_text label, and a container. createVideoList fills that container with a ListView
 * using the video_list_row layout, or with a centered no-items message when there are no videos.
 * Tapping a row opens the video's YouTube watch address through ACTION_VIEW and then logs a
 * "Select Video" event carrying the video's guid. No state is saved, so the list is reloaded on
 * every onCreateView.
 */
package android.trentino.marketing.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.trentino.marketing.adapter.ListVideoAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.objects.GalleryVideo;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.sybevia.android.it.R;

import java.util.HashMap;
import java.util.Map;

public class TrentinoGalleryVideoFragment extends Fragment{

    /**
     * Stays null if the lookup fails. Null or empty selects the no-data message.
     */
    private GalleryVideo[] video = null;
    private Context context;
    private LinearLayout sublayout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        // Exceptions are only printed, and a null video then leads to the no-data branch.
        try {
            DBManager manager = DBManager.getInstance(context);
            video = manager.getVideoGallery();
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

        createVideoList();

        return layout;
    }

    /**
     * Adds either the list or the placeholder to sublayout, so it relies on sublayout and video
     * being set by onCreateView first.
     */
    private void createVideoList() {
        if(video != null && video.length > 0) {
            ListView list = new ListView(context);
            LinearLayout.LayoutParams listparams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // A weight of 1 lets the list take the height left under the header.
            listparams.weight = 1.0f;
            list.setLayoutParams(listparams);
            // Each row uses the video_list_row layout, and rows follow the order of the video
            // array.
            ListVideoAdapter adapter = new ListVideoAdapter(context, R.layout.video_list_row, video);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The adapter is built from the same array, so position indexes video
                    // directly. The video's code is appended after "v=" in the YouTube watch
                    // address, and the system picks the app that opens it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="+video[position].code)));

                    //flurry
                    Map<String, String> params = new HashMap<String, String>();
                    // The event is logged after the viewer is started, with videoID set to the
                    // tapped video's guid.
                    params.put("videoID", video[position].guid);
                    TrentinoAndroidFlurry.logEventWithParameter(context, "Select Video", params);
                }
            });

            sublayout.addView(list);
        } else {
            //no data
            TextView noData = new TextView(context);
            // Centered message that fills the container when there are no videos.
            noData.setText(R.string.no_item_my_trentino);
            noData.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            noData.setGravity(Gravity.CENTER);
            sublayout.addView(noData);
        }
    }

}
