/*
 * Shows a full-screen pager of images built from the image URL array, starting at starterposition,
 * with a caption overlay whose text comes from DBManager's title array at the same index. Tapping
 * an image fades the caption out or in. When a page settles, the caption text is swapped, fading
 * out for untitled pages and in for titled ones. Each newly selected page logs a "Select Image"
 * event carrying the image guid looked up from its URL, and lastPage stops the same page from
 * being logged twice in a row. image and starterposition survive recreation through the saved
 * state, while titles are re-read each time.
 */
package android.trentino.marketing.home.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.trentino.marketing.adapter.ViewPagerAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.utils.CustomViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.sybevia.android.it.R;

import java.util.HashMap;
import java.util.Map;

public class TrentinoGalleryFragment extends Fragment{

    /**
     * Image URLs for the adapter. Page i of the pager shows image[i] and uses title[i] as its
     * caption.
     */
    private String[] image;
    private String[] title;
    private int starterposition = 0;
    private Context context;
    /**
     * Starts at -1, which matches no page index, so the first log call always goes through.
     */
    private int lastPage = -1;

    public TrentinoGalleryFragment() {}

    public TrentinoGalleryFragment(String[] img, int start) {
        image = img;
        starterposition = start;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        if (savedInstanceState != null) {
            image = savedInstanceState.getStringArray("image");
            starterposition = savedInstanceState.getInt("starterposition");
        }

        // If the title lookup fails, title stays null and every caption check below treats the
        // page as untitled.
        try {
            DBManager manager = DBManager.getInstance(context);
            title = manager.getTitleImageGallery();
        } catch(Exception e) {
            e.printStackTrace();
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        //empty view
        View empy = new View(context);
        // Blank spacer whose height is the actionbar_height dimension, placed at the top of the
        // column.
        empy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)context.getResources().getDimension(R.dimen.actionbar_height)));

        layout.addView(empy);

        if(getText(R.string.show_color_bar).equals("YES")) {
            ImageView topColorBar = new ImageView(context);
            topColorBar.setImageResource(R.drawable.color_bar);
            topColorBar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams topbarparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            topColorBar.setLayoutParams(topbarparams);
            layout.addView(topColorBar);
        }

        // The FrameLayout stacks its children in the order they are added. The pager goes in
        // first, so the caption is drawn over the images.
        FrameLayout sublayout = new FrameLayout(context);
        sublayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(sublayout);

        final TextView txt = new TextView(context);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        txt.setLayoutParams(param);
        txt.setTextColor(Color.WHITE);
        txt.setGravity(Gravity.CENTER);
        txt.setPadding(10,10,10,10);
        txt.setTextSize(20);
        // An alpha of 178 out of 255 gives a black strip about 70% opaque behind the white text.
        txt.setBackgroundColor(Color.argb(178, 0, 0, 0));
        // The bounds check keeps a short or missing title array from indexing past its end. With
        // no title for the starting page, the caption starts hidden as paging hides it, so it
        // fades in on a titled page.
        if(title == null || starterposition >= title.length || title[starterposition] == null || title[starterposition].equals("")) {
            txt.setVisibility(TextView.INVISIBLE);
        } else {
            txt.setText(title[starterposition]);
        }

        // Toggles the caption on a tap and does nothing when the caption text is empty. A visible
        // caption fades from 1 to 0 and becomes GONE; otherwise it fades from 0 to 1 and becomes
        // VISIBLE. Visibility is flipped only when the 500 ms animation ends.
        View.OnClickListener imgListener = new View.OnClickListener() {
            public void onClick(View v) {
                if(!txt.getText().equals("")) {
                    int start = 1;
                    int end = 0;
                    if(txt.getVisibility() != View.VISIBLE) {
                        start = 0;
                        end = 1;
                    }

                    Animation anim = new AlphaAnimation(start, end); 
                    anim.setDuration(500);
                    anim.setAnimationListener(new Animation.AnimationListener(){
                        public void onAnimationStart(Animation animation) {}
                        public void onAnimationRepeat(Animation animation) {}
                        public void onAnimationEnd(Animation animation) {
                            if(txt.getVisibility() == View.VISIBLE)
                                txt.setVisibility(View.GONE);
                            else
                                txt.setVisibility(View.VISIBLE);
                        }
                    });
                    txt.startAnimation(anim);
                }
            }
        };

        // The pager opens on starterposition. The page-change listener is attached only later, so
        // the first page is logged explicitly here.
        CustomViewPager pager = new CustomViewPager(context);
        pager.setBackgroundColor(Color.BLACK);
        
        // The adapter receives the pager, the URL array and imgListener, so image taps reach the
        // caption toggle above.
        final ViewPagerAdapter adapter = new ViewPagerAdapter(pager, context, image, ViewPagerAdapter.TYPE_GALLERY, imgListener);
        pager.setAdapter(adapter);
        pager.setCurrentItem(starterposition);
        logOpenImageOnFlurry(adapter, starterposition);

        sublayout.addView(pager);
        sublayout.addView(txt);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) { }
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs only when both offsets are zero, meaning the page has fully settled. Frames
                // in the middle of a scroll are ignored.
                if(positionOffset != 0 || positionOffsetPixels != 0) return;
                // For an untitled page, a visible caption fades out and its text is cleared when
                // the fade ends. A caption that is already hidden is simply cleared.
                if(title == null || position >= title.length || title[position] == null || title[position].equals("")) {
                    if(txt.getVisibility() == View.VISIBLE) {
                        Animation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(500);
                        anim.setAnimationListener(new Animation.AnimationListener(){
                            public void onAnimationStart(Animation animation) {}
                            public void onAnimationRepeat(Animation animation) {}
                            public void onAnimationEnd(Animation animation) {
                                txt.setVisibility(View.INVISIBLE);
                                txt.setText("");
                            }
                        });
                        txt.startAnimation(anim);
                    } else txt.setText("");
                } else {
                    // For a titled page, the text is always updated, but the caption fades in only
                    // from INVISIBLE. A caption the user hid by tapping is GONE, so it stays
                    // hidden while paging.
                    txt.setText(title[position]);
                    if(txt.getVisibility() == View.INVISIBLE) {
                        txt.setVisibility(View.VISIBLE);
                        Animation anim = new AlphaAnimation(0, 1);
                        anim.setDuration(500);
                        anim.setAnimationListener(new Animation.AnimationListener(){
                            public void onAnimationStart(Animation animation) {}
                            public void onAnimationRepeat(Animation animation) {}
                            public void onAnimationEnd(Animation animation) {}
                        });
                        txt.startAnimation(anim);
                    }
                }
            }
            // Fires once per newly selected page. The lastPage check in logOpenImageOnFlurry drops
            // repeats.
            public void onPageSelected(int page) {
                logOpenImageOnFlurry(adapter, page);
            }
        });

        return layout;
    }
    
    /**
     * Maps page to a URL through the adapter, then the URL to an image guid through the database,
     * and logs "Select Image" with imageID set to that guid. Nothing is logged when adapter is
     * null or page equals lastPage. An unknown guid and any exception are only written to the log
     * under the "FlurryAgent" tag. lastPage is updated in every case.
     */
    private void logOpenImageOnFlurry(ViewPagerAdapter adapter, int page) {
        if(adapter != null && lastPage != page) {
            try {
                String url = adapter.getImageURL(page);
                DBManager db = DBManager.getInstance(context);
                String guid = db.getGuidFromImageURL(url);
                if(guid == null) {
                    Log.e("FlurryAgent", "cannot obtain image guid from url: "+url);
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("imageID", guid);
                    TrentinoAndroidFlurry.logEventWithParameter(context, "Select Image", params);
                }
            } catch(Exception e) {
                Log.e("FlurryAgent", "cannot obtain database instance.");
            }
        }
        lastPage = page;
    }

    /**
     * Saves the starting index, not the page currently shown, so a recreated gallery reopens at
     * its original image.
     */
    public void onSaveInstanceState(Bundle icicle) {
        icicle.putStringArray("image", image);
        icicle.putInt("starterposition", starterposition);
    }

}
