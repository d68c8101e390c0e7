/*
 * Builds a scrolling detail screen entirely in code: a top spacer, an optional colour bar, an
 * image pager fed by a database cursor, a title block with name, subtitle and optional event date,
 * and an HTML description. The text fields arrive through the constructor and are read back from
 * the saved-state bundle after recreation, under the same keys that onSaveInstanceState writes.
 * The detail type decides which image query runs and which mode the pager adapter uses.
 * grabHTMLLinks pulls the anchor tags out of the description with two regexes, and the links in
 * the text become clickable only when every extracted href is a valid URL.
 */
package android.trentino.marketing.home.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.trentino.marketing.adapter.ViewPagerAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.utils.VerticalScrollView;
import android.trentino.marketing.utils.pages.CirclePageIndicator;
import android.trentino.marketing.view.JellyBeanSpanFixTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.sybevia.android.it.R;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrentinoDescriptionFragment extends Fragment {

    //regular expressions for hyperlink
    private Pattern patternTag, patternLink;
    /**
     * The patterns are compiled in onCreateView before grabHTMLLinks runs. Each grabHTMLLinks call
     * reassigns both matchers, so they hold only the state of the latest scan.
     */
    private Matcher matcherTag, matcherLink;
	//please make sure to add escape character 
	private static final String HTML_A_TAG_PATTERN = "(?i)<a([^>]+)>(.+?)</a>";
	/**
	 * Group 1 is the href value with its quotes kept: a double-quoted value through its closing
	 * quote, a single-quoted value with both quotes, or an unquoted run that ends at whitespace, a
	 * quote or '>'. For the attribute string href='abc', group 1 is 'abc' with both quotes.
	 */
	private static final String HTML_A_HREF_TAG_PATTERN =
			"\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))";

	private String name = null;
	private String subname = null;
	private String descr = null;
	/**
	 * Compared with doveStare to pick both the image query and the adapter mode.
	 */
	private int thisDetailViewType;

	private Context context;
	/**
	 * Cursor over the pager images; it stays null if the database lookup throws.
	 */
	private Cursor image = null;

	/**
	 * Only this type value loads hotel images and puts the pager adapter in hotel mode (TYPE_HOTEL);
	 * any other type loads item images by guid and area_id.
	 */
	private final int doveStare=1;
	private final int itinerari=171;

	private String area_id;
	private String guid;
	private String eventdate;

	/**
	 * No-argument form used when the framework recreates the fragment. The fields are then filled
	 * from the saved bundle in onCreateView.
	 */
	public TrentinoDescriptionFragment(){
	}

	/**
	 * guid and area_id select the images, and eventdate is shown under the subtitle only when it
	 * is not empty.
	 */
	public TrentinoDescriptionFragment(String name, String subname,String descr, int type,String guid,String area_id, String eventdate) {
		this.name = name;
		this.subname = subname;
		this.descr=descr;
		this.thisDetailViewType = type;
		this.area_id = area_id;
		this.guid=guid;
		this.eventdate = eventdate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {

		context = getActivity();

		// After recreation the constructor values are gone, so each field is read back under the
		// key written in onSaveInstanceState.
		if(savedInstanceState!=null){
			name = savedInstanceState.getString("name");
			subname = savedInstanceState.getString("subname");
			descr=savedInstanceState.getString("descr");
			thisDetailViewType = savedInstanceState.getInt("thisDetailViewType");
			area_id = savedInstanceState.getString("area_id");
			this.guid=savedInstanceState.getString("guid");
			this.eventdate= savedInstanceState.getString("eventdate");
		}

		try {
			DBManager.getInstance(context);

			//recupero immagini x viewPager
			if(thisDetailViewType==doveStare){	
				// Hotel images are looked up by guid alone, while every other type also needs
				// area_id.
				image = DBManager.getInstance(context).getImagesForHotel(guid);
			}
			else{
				image = DBManager.getInstance(context).getImagesForItem(guid,area_id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		/* Create the root view */
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.parseColor("#F3F3F3"));
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		/*Add empty view*/
		View empy = new View(context);
		// The spacer is as tall as the actionbar_height dimension, so the content starts below
		// that reserved band.
		int actionBarHeight = (int) getResources().getDimension(R.dimen.actionbar_height);
		empy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, actionBarHeight));
		layout.addView(empy);	
			
		/*Add colorbar*/
		if (getText(R.string.show_color_bar).equals("YES")){
			// The colour bar is added only when the show_color_bar string resource is exactly
			// "YES".
			ImageView topColorBar = new ImageView(context);
			topColorBar.setImageResource(R.drawable.color_bar);
			topColorBar.setScaleType(ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams topbarparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			topColorBar.setLayoutParams(topbarparams);
			layout.addView(topColorBar);
		}

		/* Add the scroll view that will contains all the controls */
		VerticalScrollView scroll = new VerticalScrollView(context);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		layout.addView(scroll);

		/* Add the main linear layout */
		LinearLayout sublayout = new LinearLayout(context);
		sublayout.setOrientation(LinearLayout.VERTICAL);
		sublayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		sublayout.setBackgroundColor(Color.parseColor("#F3F3F3"));
		scroll.addView(sublayout);

		RelativeLayout pagerLayout = new RelativeLayout(context);
		// The pager area has a fixed height taken from a dimension resource.
		int height = (int) getResources().getDimension(R.dimen.view_pager_height);
		LinearLayout.LayoutParams pagerparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,height);
		pagerLayout.setLayoutParams(pagerparams);
		sublayout.addView(pagerLayout);
			
		ViewPager pager = new ViewPager(context);
		pager.setBackgroundColor(Color.BLACK);
		//adapter mode: hotel images or images of other items
		ViewPagerAdapter adapter = new ViewPagerAdapter(context, image, thisDetailViewType==doveStare?ViewPagerAdapter.TYPE_HOTEL:ViewPagerAdapter.TYPE_ITEM);
		pager.setAdapter(adapter);
		pagerLayout.addView(pager);

		// The dot indicator is added only for two or more images. With zero or one image there is
		// nothing to page through.
		if (image.getCount()>1){
			//gestire indicatore
			CirclePageIndicator indicator = new CirclePageIndicator(context);
			indicator.setViewPager(pager);
			RelativeLayout.LayoutParams indicatorparams = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);        
			// Places the indicator at the bottom centre of the pager area, with a 5-pixel bottom
			// margin.
			indicatorparams.alignWithParent = true;
			indicatorparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			indicatorparams.addRule(RelativeLayout.ALIGN_BOTTOM);
			indicatorparams.bottomMargin = 5;
			indicator.setLayoutParams(indicatorparams);
			pagerLayout.addView(indicator);
		}		

		/* Add the title layout */
		LinearLayout titololayout = new LinearLayout(context);
		titololayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		titololayout.setBackgroundResource(R.drawable.back_titolo_dettaglio);
		titololayout.setOrientation(LinearLayout.VERTICAL);
		sublayout.addView(titololayout);

		TextView nome = new TextView(context);
		nome.setGravity(Gravity.CENTER_HORIZONTAL);
		nome.setTextColor(Color.WHITE);
		nome.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		nome.setText(name);
		// This single LayoutParams object, with its 5-pixel margins, is also given to the subtitle
		// and the description, so editing it changes all three views.
		LinearLayout.LayoutParams nomeparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		nomeparam.setMargins(5,5,5,5);
		nome.setLayoutParams(nomeparam);
		titololayout.addView(nome);
		
		TextView sottotitolo = new TextView(context);
		sottotitolo.setGravity(Gravity.CENTER_HORIZONTAL);
		sottotitolo.setLayoutParams(nomeparam);
		sottotitolo.setText(subname);
		titololayout.addView(sottotitolo);

		//metto anche data evento
		if (eventdate!=null && !eventdate.equals("")){
			// Added only when eventdate is neither null nor "".
			TextView event = new TextView(context);
			event.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			event.setGravity(Gravity.CENTER);
			event.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			event.setText(eventdate);
			titololayout.addView(event);
		}
				
		ImageView ombra = new ImageView(context);
		ombra.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		ombra.setImageResource(R.drawable.ombra_titolo);
		ombra.setScaleType(ScaleType.FIT_XY);
		sublayout.addView(ombra);

		JellyBeanSpanFixTextView descrizione = new JellyBeanSpanFixTextView(context);
		descrizione.setGravity(Gravity.CENTER_HORIZONTAL);
		descrizione.setLayoutParams(nomeparam);
		descrizione.setTextColor(Color.BLACK);
		// Html.fromHtml turns anchor tags into URL spans. The spans respond to taps only if the
		// movement method is set below.
		descrizione.setText(Html.fromHtml(descr));
		
		//check if there is a valid link
		patternTag = Pattern.compile(HTML_A_TAG_PATTERN);
        // Both patterns must be compiled before grabHTMLLinks is called, because it reads
        // patternTag and patternLink.
        patternLink = Pattern.compile(HTML_A_HREF_TAG_PATTERN);
	    Vector<HtmlLink> links = grabHTMLLinks(descr);
	    // Starts true, so a description with no anchors also gets a link movement method. A single
	    // invalid href makes it false, and nothing sets it back to true.
	    boolean valid = true;
	    for(int i=0; i<links.size(); i++)
	    {
	    	String linkToValidate = links.get(i).link;
	    	// Drops the surrounding quotes of a quoted value; for example 'abc' becomes abc. An
	    	// unquoted value is kept whole.
	    	if(linkToValidate.startsWith("\"") || linkToValidate.startsWith("'"))
	    		linkToValidate = linkToValidate.substring(1, linkToValidate.length()-1);
	    	// The result is the AND of isValidUrl over all hrefs. With the two hrefs abc and a
	    	// full http URL, abc fails, so no link in the text becomes clickable.
	    	if(!(valid && URLUtil.isValidUrl(linkToValidate)))
	    		valid = false;
	    }

	    if(valid)
	    {
	        // Without this movement method, tapping a URL span does nothing.
	        descrizione.setMovementMethod(LinkMovementMethod.getInstance());	        
	    }
		
		sublayout.addView(descrizione);
		
		return layout;

	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		// These keys must match the ones read back in onCreateView.
		icicle.putString("name",name);
		icicle.putString("subname",subname);
		icicle.putString("descr",descr);
		icicle.putInt("thisDetailViewType",thisDetailViewType);
		icicle.putString("area_id",area_id);
		icicle.putString("guid",guid);
		icicle.putString("eventdate",eventdate);
	}
		
	
	
    /*
     * function to retrieve list of links and link texts
     */
    public Vector<HtmlLink> grabHTMLLinks(final String html) { 
  
      //create a new Vector to hold the possible links
      Vector<HtmlLink> result=new Vector<HtmlLink>();
    
      // Each anchor match gives an attribute string and a link text. Every href found in the
      // attributes becomes one HtmlLink, so an anchor without href adds nothing, and one with two
      // href attributes adds two entries that share the same text. For <a href='abc'>Go</a> the
      // result holds link 'abc' (quotes kept) with text Go.
      matcherTag = patternTag.matcher(html);

      //start iterating through the given html document
      while (matcherTag.find()) {
      
        //attributes of the anchor tag
        String href = matcherTag.group(1); // href
        //text between the opening and closing anchor tags
        String linkText = matcherTag.group(2); // link text
      
        //look for the href values inside the attributes
        matcherLink = patternLink.matcher(href); 
        
        while(matcherLink.find())
        {
	        String link = matcherLink.group(1); // link
	        HtmlLink obj_html_link = new HtmlLink(link,linkText);
	
	        result.add(obj_html_link);
        }
      }
    
      // Empty when the input contains no matching anchor.
      return result;
    }
    
    /**
     * Pairs a raw href value, quotes still attached, with the text of its anchor.
     */
    class HtmlLink {

        String link="";
        String linkText="";
        
        //constructor
        HtmlLink(String link, String linkText){
             this.link=link;
             this.linkText=linkText;
        }
        
        /**
         * Formats the pair as "Link : " plus the link, then " Link Text : " plus the text.
         */
        @Override
        public String toString() {
             
           //return link and linkText
           return new StringBuffer("Link : ")
              .append(link)
              .append(" Link Text : ")
              .append(linkText).toString();
        }
     } 
}
