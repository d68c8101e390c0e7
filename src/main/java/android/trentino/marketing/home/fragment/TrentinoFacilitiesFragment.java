/*
 * Shows one hotel's details. The hotel is looked up by guid through DBManager, then the facilities
 * layout is inflated and filled with the hotel's name, its town, a row of star icons and a
 * facilities section built by FacilitiesViewFactory. The guid comes from the constructor and is
 * written to the instance-state bundle under "guid", so a recreated fragment reloads the same
 * hotel. A failed lookup is printed and leaves the hotel null.
 */
package android.trentino.marketing.home.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.objects.Hotel;
import android.trentino.marketing.utils.SafeParsing;
import android.trentino.marketing.viewfactory.FacilitiesViewFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.sybevia.android.it.R;

public class TrentinoFacilitiesFragment extends Fragment{

    /**
     * Key of the hotel to show. It is set by the one-argument constructor or restored from the
     * saved state.
     */
    private String guid;
    private Context context;
    private Hotel hotel = null;

    /**
     * The framework recreates fragments through this constructor, and then guid comes only from
     * savedInstanceState.
     */
    public TrentinoFacilitiesFragment() {}

    public TrentinoFacilitiesFragment(String guid) {
        this.guid = guid;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        // A restored guid takes precedence over any value passed to the constructor.
        if (savedInstanceState != null)
            guid = savedInstanceState.getString("guid");

        // Any exception from the database is caught here, so hotel stays null and the bare layout
        // is returned below.
        try {
            DBManager manager = DBManager.getInstance(context);
            hotel = manager.getHotel(guid);
        } catch(Exception e) {
            e.printStackTrace();
        }

        View v = inflater.inflate (R.layout.facilitiesfragment, container, false);

        // The color bar stays visible only when the resource string is exactly "YES". Any other
        // value removes it with GONE.
        if(!getText(R.string.show_color_bar).equals("YES")) {
            v.findViewById(R.id.color_bar).setVisibility(View.GONE);
        }

        // Without a hotel for the guid the screen stays empty.
        if(hotel == null)
            return v;

        // A null name is passed as "", which makes setText hide the field instead of showing empty
        // text.
        if(hotel.name != null)
            setText(v, R.id.detail_facilities_name, null, hotel.name, null);
        else
            setText(v, R.id.detail_facilities_name, null, "", null);

        if(hotel.address_town != null)
            setText(v, R.id.detail_facilities_descr, null, hotel.address_town, null);
        else
            setText(v, R.id.detail_facilities_descr, null, "", null);

        // One star_detail image is added per parsed star, with 3px padding on each side. For
        // example, "4" adds four icons, and a count of zero or less adds none.
        if(hotel.stars_value != null && !hotel.stars_value.equals("")) {
            ViewGroup starlayout = (ViewGroup) v.findViewById(R.id.detail_facilities_stars);
            int stars = SafeParsing.safeParseInt(hotel.stars_value);
            for (int i = 0; i < stars; i++) {
                ImageView star = new ImageView(context);
                star.setImageResource(R.drawable.star_detail);
                star.setPadding(3, 0, 3, 0);
                starlayout.addView(star);
            }
        }

        ViewGroup fPlaceholder = (ViewGroup) v.findViewById(R.id.detail_facilities_placeholder);
        // The section is shown only for a non-empty facilities string. It gets a bold title, then
        // every view the factory yields, in order.
        if(hotel.facilities != null && !hotel.facilities.equals("")) {
            
        	fPlaceholder.setVisibility(View.VISIBLE);
        	setText(fPlaceholder, R.id.detail_facilities_title, "<b>", getText(R.string.servizi).toString(), "</b>");

            FacilitiesViewFactory factory = new FacilitiesViewFactory(inflater, hotel.facilities);
            while(factory.hasNext()) {
                fPlaceholder.addView(factory.next());
            }
            
        } else {
        	fPlaceholder.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Finds the TextView by id inside container, joins prefix + text + suffix and renders the
     * result as HTML. A null prefix or suffix counts as "". For example, "<b>" + "Pool" + "</b>"
     * shows bold "Pool". Null or empty text hides the view with GONE.
     */
    private void setText(View container, int textViewID, String prefix, String text, String suffix) {
        TextView tv = (TextView)container.findViewById(textViewID);
        if(text != null && !text.equals("")) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(Html.fromHtml((prefix == null ? "" : prefix)+text+(suffix == null ? "" : suffix)));
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Stores guid so that onCreateView can restore it when the fragment is recreated.
     */
    public void onSaveInstanceState(Bundle icicle) {
        icicle.putString("guid", guid);
    }

}
