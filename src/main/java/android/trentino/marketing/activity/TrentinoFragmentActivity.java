/*
 * Hosts a stack of fragments in one container, inflates an action bar whose buttons open the other
 * section activities, and slides an "order by" panel in and out beside the content. While the
 * activity is in the foreground it binds to LocalService through a Messenger. A request made while
 * unbound is held in a single pending slot and replayed after the connection registers the client.
 * Replies arrive on mGlobalMessengerHandler, which shows update dialogs and updates the home
 * fragment or the settings activity. Once the update check and location are both done, the handler
 * can show a dialog about the nearest instance. Fragment pushes and pops share one semaphore,
 * released after the slide-in duration, so only one transition runs at a time. initStack (through
 * one of the standard initializers) must run before any stack method, and setlayout must run
 * before showOrderBy.
 */
package android.trentino.marketing.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.trentino.marketing.adapter.OrderByAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.home.fragment.TrentinoBackableFragment;
import android.trentino.marketing.home.fragment.TrentinoDownloadItinerariFragment;
import android.trentino.marketing.home.fragment.TrentinoListFragment;
import android.trentino.marketing.home.fragment.TrentinoMenuHomeFragment;
import android.trentino.marketing.home.fragment.TrentinoSearchAndBookFragment;
import android.trentino.marketing.home.fragment.TrentinoSortableFragment;
import android.trentino.marketing.objects.Istanze;
import android.trentino.marketing.service.ImageDownloaderService;
import android.trentino.marketing.service.LocalService;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.trentino.marketing.utils.FragmentStack;
import android.trentino.marketing.utils.IgnorableHandler;
import android.trentino.marketing.view.SimpleIstanzeDialog;
import android.trentino.marketing.view.SimpleOKDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.gson.Gson;

import it.sybevia.android.it.R;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Questa classe gestisce le Activity di Switch tra un fragment e l'altro solo dove utilizzati.
 */

public class TrentinoFragmentActivity extends FragmentActivity {
    /**
     * forza il controllo aggiornamenti
     */
    public static final String   EXTRA_CHECK_REQUESTED            = "ForceUpdate";

    /**
     * Request code for every section activity started from here; onActivityResult reacts only to
     * this code, and RESULT_OK (sent by onClickHome) makes the home activity pop to its root on
     * its next onResume.
     */
    public static final int      TYPE_ACTIVITY_FOR_RESULT         = 1;

    /**
     * riferimento al layout che contiene i fragment
     */
    protected ViewGroup          layout;

    /**
     * stack dei fragment mostrati nel layout
     */
    public FragmentStack         stack;

    /**
     * Duration of the slide_in_right animation, read in initStack; it is how long the push/pop
     * lock stays held. It is static and stays 0 until the first initStack.
     */
    private static long          FRAGMENT_TRANSITION_DELAY;
    /**
     * Not the same value as the layoutID parameter of standardXMLInitialization, which is a layout
     * resource that shadows this counter inside that method.
     */
    private static int           layoutID                         = 100;
    /**
     * Parent that receives the hider view and the inflated order-by panel; set only by setlayout
     * and null before that.
     */
    private ViewGroup            rootlayout;
    /**
     * View slid sideways to reveal the order-by panel beneath it; also set only by setlayout.
     */
    private ViewGroup            animationlayout;
    protected View               home;
    protected View               cerca;
    protected View               myTrentino;
    protected View               meteo;
    protected View               aroundMe;
    private View                 orderby;
    private ListView             list;
    /**
     * Same object as this, set in onCreate; the anonymous listeners use it for instanceof checks
     * against concrete activities.
     */
    private Activity             _this;

    /**
     * Tappable strip as wide as margin, added over the part of the content that stays visible
     * while the panel is open; a tap on it closes the panel.
     */
    private View                 hider;

    /**
     * True while the order-by panel is open and the content is shifted; showOrderBy toggles it and
     * onKeyDown checks it so back closes the panel first.
     */
    private boolean              hideLayout                       = false;
    /**
     * One fair permit held from a push or pop until transitionHandler releases it. Callers use
     * tryAcquire, so a second push or pop during a transition is dropped, not queued.
     */
    private Semaphore            lock                             = new Semaphore(1, true);

    /**
     * Set in onServiceConnected and cleared only by unbindLocalService; queryLocalService sends
     * directly only while this is true.
     */
    private boolean              isLocalServiceBound              = false;
    public Messenger             mLocalServiceMessenger           = null;
    /**
     * Single slot: a second request made while unbound replaces the first, so only the last one is
     * replayed on connect.
     */
    private ServiceRequest       pendingRequest                   = null;

    /**
     * Sort chosen in the panel, -1 meaning none. It is applied to a list fragment when the closing
     * animation ends and then reset to -1.
     */
    private int                  order                            = -1;

    /**
     * Set once the instance dialog has been shown, so showInstanceDialog does not show it again
     * for this activity.
     */
    private boolean              istanseDialogShow                = false;
    /**
     * Set by setLocationAcquired; one of the conditions showInstanceDialog waits for.
     */
    private boolean              locationAcquired                 = false;
    /**
     * Set when the update check finds nothing or the user answers an update dialog; the other
     * condition showInstanceDialog waits for.
     */
    private boolean              updateFinish                     = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _this = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Responses from the service are handled again; onStop turned them off.
        mGlobalMessengerHandler.ignoreResponse = false;
        // Binds only if LocalService reports itself running; otherwise requests stay pending until
        // startServices binds.
        bindLocalService();
        // clearStack is set only by onActivityResult when a child section closed through the home
        // button; the home activity then returns to its root fragment once and clears the flag.
        if (isHomeActivity() && clearStack && stack != null) {
            stack.popToRoot();
            clearStack = false;
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing home activity to the front and finishes the
     * activities above it, instead of stacking a new one.
     */
    public void restartHomeActivity() {
        Intent i = new Intent(this, TrentinoHomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /**
     * The order matters: the content view is set first, the action bar is inflated into that same
     * layout, and the fragment stack is then rooted in innerLayout.
     */
    public void standardInitialization(ViewGroup layout, ViewGroup innerLayout) {
        setContentView(layout);
        addActionBar(layout);
        initStack(innerLayout);
    }

    protected void initStack(ViewGroup rootLayout) {
        layout = rootLayout;

        // FragmentTransaction.replace and FragmentStack need a real container id, so an id-less
        // layout gets one from a static counter. Because the counter is shared across all
        // instances, ids start at 101 and stay distinct within the process.
        if (layout.getId() == View.NO_ID) {
            layout.setId(++layoutID);
        }

        // The lock held by push and pop is released after this delay, so it covers the length of
        // the slide-in transition.
        FRAGMENT_TRANSITION_DELAY = AnimationUtils.loadAnimation(this, R.animator.slide_in_right).getDuration();
        // The stack is bound to the container id, so the id must be set (just above) before this
        // line.
        stack = new FragmentStack(this, layout.getId());
    }

    /**
     * Disables the button of the section this activity already is. The check uses exact class
     * equality, so a subclass of one of those activities keeps its button enabled. The home button
     * is never disabled.
     */
    protected void initActionBarButtons(View bar) {

        home = bar.findViewById(R.id.actionbar_home_button);
        cerca = bar.findViewById(R.id.actionbar_cerca_button);
        if (getClass().equals(TrentinoCercaActivity.class)) {
            cerca.setEnabled(false);
        }
        myTrentino = bar.findViewById(R.id.actionbar_mytrentino_button);
        if (getClass().equals(TrentinoMyTrentinoActivity.class)) {
            myTrentino.setEnabled(false);
        }
        meteo = bar.findViewById(R.id.actionbar_meteo_button);
        if (getClass().equals(TrentinoMeteoActivity.class)) {
            meteo.setEnabled(false);
        }
        aroundMe = bar.findViewById(R.id.actionbar_aroundme_button);
        if (getClass().equals(TrentinoAroundMeActivity.class)) {
            aroundMe.setEnabled(false);
        }
    }

    protected void addActionBar(ViewGroup rootLayout) {
        // With attachToRoot true, inflate returns rootLayout itself, so the button lookups in
        // initActionBarButtons search the whole root layout.
        View bar = getLayoutInflater().inflate(R.layout.actionbar, rootLayout, true);
        BuggyAndroidFixes.fixBackgroundRepeat(bar.findViewById(R.id.bg_actionbar));
        initActionBarButtons(bar);
    }

    /**
     * The whole inflated layout becomes the fragment container. The action bar buttons are wired
     * only if a view with actionBarID exists in it.
     */
    public void standardXMLInitialization(int layoutID, int actionBarID) {
        ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(layoutID, null);

        setContentView(vg);

        initStack(vg);

        View bar = vg.findViewById(actionBarID);
        if (bar != null) {
            initActionBarButtons(bar);
        }
    }

    /**
     * Replaces any dialog already held in mDialog, which this method shares with the other dialog
     * helpers. The dialog is not cancelable, so only its buttons close it and both listeners must
     * dismiss it themselves. Any exception thrown by show() is swallowed, and the dialog then does
     * not appear.
     */
    protected void showSimpleDialog(String title, String content, int textOK, int textCancel,
            View.OnClickListener okListener, View.OnClickListener cancelListener) {

        dismissSimpleDialog();

        mDialog = new SimpleOKDialog(this);
        mDialog.setTitle(title);
        mDialog.setText(content);

        mDialog.setOkButton(true);
        mDialog.setOkButtonText(textOK);

        mDialog.setCancelButton(true);
        mDialog.setCancelButtonText(textCancel);

        mDialog.setCancelable(false);

        mDialog.setOnButtonOkClickListener(okListener);
        mDialog.setOnButtonCancelClickListener(cancelListener);

        try {
            mDialog.show();
        }
        catch (Exception e) {
        }

    }

    /**
     * OK-only variant: the OK button dismisses the dialog, no cancel button is set, and back does
     * not close it.
     */
    protected void showSimpleOkDialog(String title, String content) {

        dismissSimpleDialog();

        mDialog = new SimpleOKDialog(this);
        mDialog.setTitle(title);
        mDialog.setText(content);

        mDialog.setCancelable(false);

        mDialog.setOnButtonOkClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissSimpleDialog();
            }
        });

        try {
            mDialog.show();
        }
        catch (Exception e) {
        }
    }

    /**
     * Does the same as dismissOkDialog on the same shared mDialog field.
     */
    protected void dismissSimpleDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Exact class comparison, so a subclass of TrentinoHomeActivity is not treated as home.
     */
    private boolean isHomeActivity() {
        return getClass().equals(TrentinoHomeActivity.class);
    }

    /**
     * A non-home section finishes before it starts another one, so sections do not pile up on top
     * of home.
     */
    private void onClickFinish() {
        if (!isHomeActivity())
            finish();
    }

    /**
     * Outside home, finishes with RESULT_OK so the caller sets clearStack and pops to root when
     * resumed. At home, animates the stack back to its root fragment.
     */
    public void onClickHome(View v) {

        if (!isHomeActivity()) {

            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);

            finish();
        }
        else if (stack != null) {
            stack.popToRootAnimated();
        }
    }

    /**
     * Queries hotels and items ordered by distance. If either cursor has rows, both go to the
     * application's shared cursor list and the map opens in around-me mode. Otherwise both are
     * closed and the AroundMe activity opens. If DBManager fails, the method logs the error and
     * returns, after this activity may already have finished.
     */
    public void onClickAroundMe(View v) {
        if (!getClass().equals(TrentinoAroundMeActivity.class)) {
            logSectionOnFlurry("aroundMe");
            onClickFinish();
            DBManager manager;
            try {
                manager = DBManager.getInstance(getApplicationContext());
            }
            catch (Exception e) {
                e.printStackTrace();
                return;
            }
            Cursor cursor1 = manager.getHotelsByDistance();
            Cursor cursor2 = manager.getItemsByDistance();
            // For example, 0 hotels and 3 items give a count of 3, so the map branch is taken.
            int count = cursor1.getCount() + cursor2.getCount();

            if (count > 0) {
                TrentinoMobileApplication application;
                application = TrentinoMobileApplication.getInstance();
                // Earlier shared cursors are dropped first. onStop closes the database only when
                // no shared cursors remain, so these two keep it open for the map activity.
                application.removeAllSharedCursors();

                application.addSharedCursor(cursor1);
                application.addSharedCursor(cursor2);
                Intent i = new Intent(getApplicationContext(), TrentinoMappaFragmentGroupActivity.class);
                i.putExtra("type", "on");
                i.putExtra("isAroundMe", true);
                startActivityForResult(i, TYPE_ACTIVITY_FOR_RESULT);
            }
            else {
                // These cursors are not handed to the application, so they are closed here.
                cursor1.close();
                cursor2.close();
                Intent i = new Intent(getApplicationContext(), TrentinoAroundMeActivity.class);
                startActivityForResult(i, TYPE_ACTIVITY_FOR_RESULT);
            }

        }

    }

    /**
     * Same pattern as the other section buttons: no action inside its own section, otherwise log
     * the section, finish if not home, and start the section for result.
     */
    public void onClickMeteo(View v) {
        if (!getClass().equals(TrentinoMeteoActivity.class)) {
            logSectionOnFlurry("forecasts");
            onClickFinish();
            Intent i = new Intent(getApplicationContext(), TrentinoMeteoActivity.class);
            startActivityForResult(i, TYPE_ACTIVITY_FOR_RESULT);
        }
    }

    public void onClickMyTrentino(View v) {
        if (!getClass().equals(TrentinoMyTrentinoActivity.class)) {
            logSectionOnFlurry("myTrentino");
            onClickFinish();
            Intent i = new Intent(getApplicationContext(), TrentinoMyTrentinoActivity.class);
            startActivityForResult(i, TYPE_ACTIVITY_FOR_RESULT);
        }
    }

    public void onClickCerca(View v) {
        if (!getClass().equals(TrentinoCercaActivity.class)) {
            logSectionOnFlurry("search");
            onClickFinish();
            Intent i = new Intent(getApplicationContext(), TrentinoCercaActivity.class);
            startActivityForResult(i, TYPE_ACTIVITY_FOR_RESULT);
        }
    }

    /**
     * Width of the content strip left visible while the panel is open. It is computed on the first
     * showOrderBy call as 10dp plus the clicked view's measured width, then kept for later calls.
     * For example, at a density of 2 with a 60px button, margin = 20 + 60 = 80.
     */
    private int     margin;

    /**
     * Toggles the panel. Opening adds the hider, inflates a new panel at index 0 beneath the
     * content and slides animationlayout left. Closing removes the hider and slides it back.
     * Requires setlayout and initStack to have run.
     */
    public void showOrderBy(View v) {
        int verse;
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        if (margin == 0)
            margin = (int) px + v.getMeasuredWidth();
        // Distance the content slides so that only margin pixels of it stay in view; for a 720px
        // container and margin 80, x = 640.
        int x = layout.getMeasuredWidth() - margin;
        // Worked out before hideLayout is flipped below, so it is -1 when opening (slide left) and
        // 1 when closing.
        if (hideLayout)
            verse = 1;
        else
            verse = -1;

        if (!hideLayout) {
            hideLayout = true;
            hider = new View(getApplicationContext());
            // Width margin and full height, at the default top-left position, so it covers exactly
            // the content strip that stays visible at the left.
            FrameLayout.LayoutParams hiderparams = new FrameLayout.LayoutParams(margin,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            hider.setLayoutParams(hiderparams);
            hider.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showOrderBy(v);
                }
            });

            rootlayout.addView(hider);

            // Any earlier panel is removed so that a freshly inflated one reflects the current top
            // fragment and area.
            if (orderby != null) {
                rootlayout.removeView(orderby);
                orderby = null;
            }
            orderby = getLayoutInflater().inflate(R.layout.orderbylayout, null, false);
            // The left padding keeps the panel's list clear of the visible content strip and the
            // hider above it.
            orderby.setPadding(margin, 0, 0, 0);
            list = (ListView) orderby.findViewById(R.id.orderby_list);
            list.setVisibility(View.VISIBLE);

            // Stays -1 with isItinerari false when the top fragment is not sortable, and the
            // adapter is built with those values.
            int sortType = -1;
            Fragment f = stack.getTopFragment();
            boolean isItinerari = false;
            if (f instanceof TrentinoSortableFragment) {
                sortType = ((TrentinoSortableFragment) f).getSortType();
                isItinerari = ((TrentinoSortableFragment) f).isItinerari();
            }
            // The area identifier comes from the clicked view's tag; String.valueOf turns a null
            // tag into "null". It selects the adapter's options and is compared with the stored
            // doveStare area.
            String areaid = String.valueOf(v.getTag());
            OrderByAdapter adapter = new OrderByAdapter(getApplicationContext(), areaid, sortType, isItinerari);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's items are Integer sort codes.
                    order = (Integer) parent.getItemAtPosition(position);
                    // l'ordinamento 0 richiede una posizione nota
                    if (order == 0) {
                        SharedPreferences settings = getSharedPreferences(DBManager.SHARED_APP,
                                Context.MODE_PRIVATE);
                        // Coordinates are stored as strings with a default of "0". A zero latitude
                        // or longitude counts as an unknown position, so a warning is shown and
                        // the panel stays open.
                        double startLatitude = Double.valueOf(settings.getString("lat", "0"));
                        double startLongitude = Double.valueOf(settings.getString("lon", "0"));
                        if (startLatitude == 0 || startLongitude == 0) {
                            TrentinoFragmentActivity.this.showOkDialog(TrentinoFragmentActivity.this.getText(
                                    R.string.simple_ok_dialog_title_warning).toString(), getText(
                                    R.string.servizi_di_locazione).toString());
                            // the refused order is not applied when the panel closes
                            order = -1;
                            return;
                        }
                    }
                    // The sort is applied to the top fragment and to the adapter, then the panel
                    // closes; the list is reloaded only in onAnimationEnd, once the content is
                    // back in place.
                    Fragment f = stack.getTopFragment();
                    if (f instanceof TrentinoSortableFragment) {
                        ((TrentinoSortableFragment) f).setSortType(order);
                    }
                    ((OrderByAdapter) list.getAdapter()).setSortType(order);

                    // hideLayout is true here, so this call closes the panel, using the v passed
                    // to the outer showOrderBy.
                    showOrderBy(v);
                }
            });

            // Search-and-book button: shown only when the area is the stored doveStare area, and
            // kept disabled until the opening animation ends, where onAnimationEnd enables it.
            View snb = orderby.findViewById(R.id.orderby_snb_button);
            SharedPreferences settings = getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);

            String doveStare = settings.getString("doveStare", "");
            if (areaid.equalsIgnoreCase(doveStare)) {
                snb.setVisibility(View.VISIBLE);
                snb.setEnabled(false);

                snb.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Only the home activity pushes the search-and-book fragment and then
                        // closes the panel; in other activities the click does nothing.
                        if (_this instanceof TrentinoHomeActivity) {
                            TrentinoAndroidFlurry.logEvent(TrentinoFragmentActivity.this, "Open SearchAndBook");

                            TrentinoSearchAndBookFragment tsnb = new TrentinoSearchAndBookFragment();
                            TrentinoHomeActivity tha = (TrentinoHomeActivity) _this;
                            tha.pushStack(tsnb);

                            TrentinoFragmentActivity.this.showOrderBy(view);
                        }
                    }
                });
            }
            else {
                snb.setVisibility(View.GONE);
            }

            // Index 0 puts the panel beneath the other children, so it is revealed as the content
            // slides away.
            rootlayout.addView(orderby, 0);
        }
        else {
            // On closing, the hider goes at once, so it cannot be tapped again during the 500 ms
            // slide back.
            hideLayout = false;
            rootlayout.removeView(hider);
        }
        int w = animationlayout.getMeasuredWidth();
        int h = animationlayout.getMeasuredHeight();
        // A TranslateAnimation only moves drawing, so these bounds are applied on animation end to
        // actually place the view. With w = 720 and x = 640, opening ends at left -640, right 80,
        // and closing ends at 0 to 720.
        final AnimParams animParams = new AnimParams();
        TranslateAnimation ta;
        if (!hideLayout) {
            ta = new TranslateAnimation(0, x, 0, 0);
            animParams.init(0, 0, w, h);
        }
        else {
            ta = new TranslateAnimation(0, verse * x, 0, 0);
            animParams.init(x * -1, 0, (x * -1) + w, h);
        }
        // Fixed at 500 ms, independent of FRAGMENT_TRANSITION_DELAY.
        ta.setDuration(500);
        ta.setFillAfter(true);
        final int direction = verse;
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is cleared and the view is placed at its final bounds in the same
                // step, so it does not jump back to where it was before the translation.
                animationlayout.clearAnimation();
                animationlayout.layout(animParams.left, animParams.top, animParams.right, animParams.bottom);
                // direction 1 means the panel just closed; zero margins return the content to its
                // normal layout position.
                if (direction == 1) {
                    rootlayout.removeView(list);
                    rootlayout.removeView(hider);
                    list.setVisibility(View.GONE);
                    hider.setVisibility(View.GONE);

                    ((FrameLayout.LayoutParams) animationlayout.getLayoutParams()).setMargins(0, 0, 0, 0);
                    animationlayout.requestLayout();
                }
                else {
                    ((FrameLayout.LayoutParams) animationlayout.getLayoutParams()).setMargins(animParams.left, 0,
                            (animParams.left) * -1, 0);
                    animationlayout.forceLayout();
                    View snb = orderby.findViewById(R.id.orderby_snb_button);
                    snb.setEnabled(true);
                }
                // The chosen sort reloads a list fragment only after the slide finishes. It is
                // then reset to -1, so the next close without a new choice does not reload again.
                if (order != -1 && stack.getTopFragment() instanceof TrentinoListFragment) {
                    TrentinoListFragment tlf = (TrentinoListFragment) stack.getTopFragment();
                    tlf.setAdapter(order);
                }
                order = -1;
            }
        });
        animationlayout.startAnimation(ta);
    }

    /**
     * Mutable holder for the final bounds, because the anonymous listener can only read a final
     * local.
     */
    static class AnimParams {
        int left;
        int top;
        int right;
        int bottom;

        void init(int l, int t, int r, int b) {
            left = l;
            top = t;
            right = r;
            bottom = b;
        }
    }

    /**
     * Must be called before showOrderBy, which uses both views without null checks.
     */
    public void setlayout(ViewGroup animationlayout, ViewGroup rootlayout) {
        this.animationlayout = animationlayout;
        this.rootlayout = rootlayout;
    }

    /**
     * Requires the top fragment to be a TrentinoListFragment, since the cast fails otherwise; its
     * cursors are saved before the map opens. Outside AroundMe, the section is matched against the
     * section names stored in preferences to choose an analytics event. The checks are sequential
     * ifs, so the last match wins. A section that matches nothing logs no event but still opens
     * the map.
     */
    public void showMap(View v) {

        TrentinoListFragment fragment = (TrentinoListFragment) getStackTopFragment();
        fragment.saveCursors();

        String section = fragment.getSection();
        String category = fragment.getFatherName();
        boolean isItinerari = fragment.isItinerari();
        boolean isSearchAndBook = fragment.isSearchAndBook();

        if (getClass().equals(TrentinoAroundMeActivity.class)) {
            Intent i = new Intent(getApplicationContext(), TrentinoMappaFragmentGroupActivity.class);
            i.putExtra("type", "list");
            i.putExtra("isAroundMe", true);
            startActivity(i);
        }
        else {
            SharedPreferences settings = getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
            String cosaFare = settings.getString("cosaFare", "");
            String cosaVedere = settings.getString("cosaVedere", "");
            String doveMangiare = settings.getString("doveMangiare", "");
            String doveStare = settings.getString("doveStare", "");
            String trovaUnEvento = settings.getString("trovaUnEvento", "");

            Map<String, String> params = new HashMap<String, String>();
            params.put("categoryName", category);
            String event = null;

            // Within the to-do section, itineraries and ordinary categories log different events.
            if (section.equals(cosaFare)) {
                if (isItinerari)
                    event = "Show Itineraries Category In Map";
                else
                    event = "Show ToDo Category In Map";
            }
            if (section.equals(cosaVedere))
                event = "Show ToSee Category In Map";
            if (section.equals(doveMangiare))
                event = "Show ToEat Category In Map";
            // Search-and-book lists in the doveStare section log nothing.
            if (section.equals(doveStare) && !isSearchAndBook)
                event = "Show ToSleep Category In Map";
            if (section.equals(trovaUnEvento))
                event = "Show Event Category In Map";

            // Search and MyTrentino log their own event with no category parameter.
            if (section.equals("search")) {
                event = "Show Map From Search";
                params.clear();
            }
            if (section.equals("mytrentino")) {
                event = "Show Map From MyTrentino";
                params.clear();
            }

            if (event != null)
                TrentinoAndroidFlurry.logEventWithParameter(this, event, params);

            Intent intent = new Intent(this, TrentinoMappaFragmentGroupActivity.class);
            intent.putExtra("isItinerari", isItinerari);
            intent.putExtra("isSearchAndBook", isSearchAndBook);
            // Always false here, since the AroundMe activity took the other branch.
            intent.putExtra("isAroundMe", getClass().equals(TrentinoAroundMeActivity.class));
            startActivity(intent);
        }

    }

    /**
     * Handles replies that LocalService sends to mLocalServiceGlobalMessenger. Between onStop and
     * onResume, ignoreResponse is true, so replies are logged and dropped rather than kept. Any
     * exception inside is printed and swallowed.
     */
    public IgnorableHandler mGlobalMessengerHandler = new IgnorableHandler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (!ignoreResponse) {
                    switch (msg.what) {
                        // aggiornamento disponibile
                        case LocalService.ASW_CHECK_DOWNLOAD_FOUND:
                            // Update found: "yes" requests the download and marks the home
                            // fragment and the settings screen as installing, and "no" only logs.
                            // Both answers mark the update check as finished and retry the
                            // instance dialog.
                            showSimpleDialog(getString(R.string.update_available_title),
                                    getString(R.string.update_available), R.string.simple_ok_dialog_button_yes,
                                    R.string.simple_ok_dialog_button_no, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            Map<String, String> params = new HashMap<String, String>();
                                            params.put("confirmed", "true");
                                            TrentinoAndroidFlurry.logEventWithParameter(TrentinoFragmentActivity.this,
                                                    "Download Updates", params);
                                            dismissSimpleDialog();
                                            // MSG_DOWNLOAD_UPDATE is sent with a null replyTo, so no
                                            // reply to this request comes back through
                                            // mLocalServiceGlobalMessenger.
                                            queryLocalService(LocalService.MSG_DOWNLOAD_UPDATE, mLocalServiceMessenger, null);
                                            if (stack != null && stack.getTopFragment() instanceof TrentinoMenuHomeFragment) {
                                                TrentinoMenuHomeFragment tmhf = (TrentinoMenuHomeFragment) stack.getTopFragment();
                                                tmhf.setInstallReady();
                                            }
                                            if (_this instanceof TrentinoSettingsActivity)
                                                ((TrentinoSettingsActivity) _this).setUpdateRunning();

                                            updateFinish = true;
                                            showInstanceDialog();
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Map<String, String> params = new HashMap<String, String>();
                                            params.put("confirmed", "false");
                                            TrentinoAndroidFlurry.logEventWithParameter(TrentinoFragmentActivity.this,
                                                    "Download Updates", params);
                                            dismissSimpleDialog();
                                            updateFinish = true;
                                            showInstanceDialog();
                                        }
                                    });
                            // The home fragment and the settings screen show the found update
                            // while the dialog is open.
                            if (stack != null && stack.getTopFragment() instanceof TrentinoMenuHomeFragment) {
                                TrentinoMenuHomeFragment tmhf = (TrentinoMenuHomeFragment) stack.getTopFragment();
                                tmhf.setUpdateFound();
                            }
                            if (_this instanceof TrentinoSettingsActivity)
                                ((TrentinoSettingsActivity) _this).showUpdateFound();
                            break;
                        // controllo aggiornamenti concluso
                        case LocalService.ASW_CHECK_DOWNLOAD_NOT_FOUND:
                            updateFinish = true;
                            showInstanceDialog();
                            break;
                        // An install error and a download error are handled the same way: the
                        // itinerary download fragment and the settings screen are reset.
                        case LocalService.ASW_INSTALL_ERROR:
                            if (stack != null && stack.getTopFragment() instanceof TrentinoDownloadItinerariFragment) {
                                TrentinoDownloadItinerariFragment tdif = (TrentinoDownloadItinerariFragment) stack.getTopFragment();
                                tdif.setDownloadItinerari();
                            }
                            if (_this instanceof TrentinoSettingsActivity)
                                ((TrentinoSettingsActivity) _this).showUpdateNotFound();
                            break;
                        // nessun aggiornamento trovato
                        case LocalService.ASW_DOWNLOAD_ERROR:
                            if (stack != null && stack.getTopFragment() instanceof TrentinoDownloadItinerariFragment) {
                                TrentinoDownloadItinerariFragment tdif = (TrentinoDownloadItinerariFragment) stack.getTopFragment();
                                tdif.setDownloadItinerari();
                            }
                            if (_this instanceof TrentinoSettingsActivity)
                                ((TrentinoSettingsActivity) _this).showUpdateNotFound();
                            break;
                        // installazione in corso
                        case LocalService.ASW_INSTALL_RUN:
                            if (stack != null && stack.getTopFragment() instanceof TrentinoDownloadItinerariFragment) {
                                TrentinoDownloadItinerariFragment tdif = (TrentinoDownloadItinerariFragment) stack.getTopFragment();
                                tdif.setInstallRunning();
                            }
                            if (_this instanceof TrentinoSettingsActivity)
                                ((TrentinoSettingsActivity) _this).setInstallRunning();
                            break;
                        // aggiornamento installato
                        case LocalService.ASW_INSTALL_COMPLETED:
                            // Install completed: reboot restarts the home activity; postpone logs
                            // a refusal, marks the update check as finished and retries the
                            // instance dialog.
                            showSimpleDialog(getString(R.string.update_available_title),
                                    getString(R.string.update_completed), R.string.simple_ok_dialog_button_reboot,
                                    R.string.simple_ok_dialog_button_postpone, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dismissSimpleDialog();
                                            restartHomeActivity();
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Map<String, String> params = new HashMap<String, String>();
                                            params.put("confirmed", "false");
                                            TrentinoAndroidFlurry.logEventWithParameter(TrentinoFragmentActivity.this,
                                                    "Download Updates", params);
                                            dismissSimpleDialog();
                                            updateFinish = true;
                                            showInstanceDialog();
                                        }
                                    });
                            if (stack != null && stack.getTopFragment() instanceof TrentinoDownloadItinerariFragment) {
                                TrentinoDownloadItinerariFragment tdif = (TrentinoDownloadItinerariFragment) stack.getTopFragment();
                                tdif.setUpdateReadyToInstall();
                            }
                            if (_this instanceof TrentinoSettingsActivity)
                                ((TrentinoSettingsActivity) _this).setUpdateReadyToInstall();
                            break;
                        // Codes not listed above go to IgnorableHandler's own handling.
                        default:
                            super.handleMessage(msg);
                    }
                }
                else {
                    Log.d("Debug", "Update response ignored!");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Default replyTo for the two-argument queryLocalService. It must stay declared after
     * mGlobalMessengerHandler, because field initializers run in textual order.
     */
    public Messenger mLocalServiceGlobalMessenger = new Messenger(mGlobalMessengerHandler);

    /**
     * One dialog slot shared by all the dialog helpers; showing any dialog dismisses the previous
     * one.
     */
    private SimpleOKDialog mDialog = null;

    /**
     * Used both by bindLocalService and by startServices.
     */
    private ServiceConnection localServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            isLocalServiceBound = true;
            mLocalServiceMessenger = new Messenger(service);

            // MSG_REGISTER_CLIENT is always sent first on every connection, and only then is the
            // queued request, if any, forwarded.
            queryLocalService(LocalService.MSG_REGISTER_CLIENT, null);

            if (pendingRequest != null) {
                // The stored request is replayed with its original replyTo, then the slot is
                // cleared.
                queryLocalService(pendingRequest.what, pendingRequest.replyTo, pendingRequest.request);
                pendingRequest = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.

        }
    };

    /**
     * Captures the arguments of a queryLocalService call made while unbound, for replay on
     * connect.
     */
    private class ServiceRequest {
        public int       what;
        public Messenger replyTo;
        public Object    request;

        public ServiceRequest(int what, Messenger replyTo, Object request) {
            this.what = what;
            this.replyTo = replyTo;
            this.request = request;
        }
    }

    /**
     * Depends on LocalService's static running flag; if the flag is false, nothing is bound and
     * requests keep replacing the pending slot.
     */
    private void bindLocalService() {
        if (LocalService.isServiceRunning && !isLocalServiceBound) {
            bindService(new Intent(this, LocalService.class), localServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindLocalService() {
        if (LocalService.isServiceRunning && isLocalServiceBound) {
            // MSG_UNREGISTER_CLIENT is sent while the messenger is still bound; after unbindService
            // it could no longer be delivered.
            queryLocalService(LocalService.MSG_UNREGISTER_CLIENT, null);
            unbindService(localServiceConnection);
            isLocalServiceBound = false;
        }

    }

    /**
     * When bound, sends a Message carrying what, replyTo and request as obj; a RemoteException is
     * printed and that message is lost. When unbound, stores the call as the single pending
     * request.
     */
    public void queryLocalService(int what, Messenger replyTo, Object request) {
        if (mLocalServiceMessenger != null && isLocalServiceBound) {
            Message msg;
            try {
                msg = Message.obtain(null, what);
                msg.replyTo = replyTo;
                msg.obj = request;
                mLocalServiceMessenger.send(msg);
            }
            catch (RemoteException err) {
                err.printStackTrace();
            }
        }
        else {
            pendingRequest = new ServiceRequest(what, replyTo, request);
        }
    }

    /**
     * Replies to requests sent this way arrive at mGlobalMessengerHandler.
     */
    public void queryLocalService(int what, Object request) {
        queryLocalService(what, mLocalServiceGlobalMessenger, request);
    }

    /**
     * Starts both services through the application object and binds to LocalService, returning the
     * result of bindService. It does not check isLocalServiceBound first.
     */
    public boolean startServices() {
        Intent service = new Intent(getApplicationContext(), LocalService.class);
        getApplication().startService(service);
        Intent dService = new Intent(getApplicationContext(), ImageDownloaderService.class);
        getApplication().startService(dService);

        return bindService(new Intent(TrentinoFragmentActivity.this, LocalService.class), localServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops both services through the application object; it does not unbind this activity.
     */
    public void stopService() {
        Intent service = new Intent(getApplicationContext(), LocalService.class);
        getApplication().stopService(service);
        Intent dService = new Intent(getApplicationContext(), ImageDownloaderService.class);
        getApplication().stopService(dService);
    }

    public Fragment getStackTopFragment() {
        return stack.getTopFragment();
    }

    public void addStack(Fragment f) {
        stack.addFragment(f);
    }

    /**
     * Replaces the container's content without touching the stack; only the animated form sets
     * slide animations.
     */
    public void startFragment(Fragment f, boolean animated) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (animated) {
            ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
        }
        ft.replace(layout.getId(), f);
        ft.commit();
    }

    public int getLayoutID() {
        return layout.getId();
    }

    /**
     * Shows f without animation, then registers it in the stack as its first entry.
     */
    public void startFirstFragment(Fragment f) {
        startFragment(f, false);
        addStack(f);
    }

    /**
     * Set by onActivityResult on RESULT_OK and consumed in onResume by the home activity.
     */
    private boolean clearStack = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK comes from onClickHome. RESULT_CANCELED comes from back with no stack, and is
        // only logged.
        if (requestCode == TYPE_ACTIVITY_FOR_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                clearStack = true;
                Log.i("close", "close by home");
            }

            if (resultCode == RESULT_CANCELED) {
                Log.i("close", "close by back");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Replies stop being handled until onResume. The client unregisters before unbinding.
        mGlobalMessengerHandler.ignoreResponse = true;
        unbindLocalService();
        try {
            TrentinoMobileApplication application = TrentinoMobileApplication.getInstance();
            // The database is closed only when no shared cursors are held, for example none left
            // for the map opened by onClickAroundMe.
            int count = application.getSharedCursorCount();
            if (count == 0) {
                DBManager manager = DBManager.getInstance(this);
                manager.closeDB();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logSectionOnFlurry(String param) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sectionName", param);
        TrentinoAndroidFlurry.logEventWithParameter(this, "Select Section", params);
    }

    /**
     * Unlike showSimpleOkDialog, this leaves the dialog's default cancelable setting, and show()
     * is not wrapped in a try.
     */
    public void showOkDialog(String title, String content) {
        dismissOkDialog();
        mDialog = new SimpleOKDialog(this);
        mDialog.setTitle(title);
        mDialog.setText(content);
        mDialog.setOnButtonOkClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissOkDialog();
            }
        });
        mDialog.show();
    }

    public void dismissOkDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Marks location as known and retries the instance dialog, which also waits for the update
     * check.
     */
    public void setLocationAcquired() {
        locationAcquired = true;
        showInstanceDialog();
    }

    /**
     * Shows the instance dialog at most once, and only when the show_color_bar string is "YES",
     * location and the update check are both done, and the home menu fragment is on top. Any
     * failure inside the try, such as a missing asset, bad JSON or an empty list, is swallowed and
     * leaves the dialog unshown, so a later call can try again.
     */
    private void showInstanceDialog() {
        if (getText(R.string.show_color_bar).equals("YES") && !istanseDialogShow && locationAcquired && updateFinish
                && stack != null && stack.getTopFragment() instanceof TrentinoMenuHomeFragment) {
            SharedPreferences settings = getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
            double lat = Double.parseDouble(settings.getString("lat", "0"));

            double lon = Double.parseDouble(settings.getString("lon", "0"));
            String systemlanguage = Locale.getDefault().getLanguage();
            String[] supportedlanguages = this.getResources().getStringArray(R.array.languages_id);
            // The first entry of languages_id is the fallback; for example, if the system language
            // is not in the array, that first entry is used.
            String language = supportedlanguages[0];

            for (int i = 0; i < supportedlanguages.length; i++) {
                if (systemlanguage.equalsIgnoreCase(supportedlanguages[i])) {
                    language = supportedlanguages[i];
                    break;
                }
            }

            // A per-language preference "instance" + language, default true; false suppresses the
            // dialog for that language.
            boolean showLanguage = settings.getBoolean("instance" + language, true);

            if (!showLanguage) {
                return;
            }

            try {
                Gson parser = new Gson();
                // The asset is parsed by Gson into an Istanze array.
                InputStreamReader in = new InputStreamReader(getResources().getAssets().open("Istanze.json"));
                Istanze[] istanze = parser.fromJson(in, Istanze[].class);
                in.close();

                ArrayList<Istanze> instance = new ArrayList<Istanze>();

                for (int i = 0; i < istanze.length; i++) {
                    Istanze inst = istanze[i];
                    // Location.distanceBetween writes the distance in meters into result[0].
                    float[] result = new float[3];
                    Location.distanceBetween(lat, lon, Double.parseDouble(inst.lat),
                            Double.parseDouble(inst.lon), result);
                    inst.distance_meters = result[0];
                    instance.add(istanze[i]);
                }
                // Sorts by ascending distance; equal distances never return 0, so their order is
                // arbitrary.
                Collections.sort(instance, new Comparator<Istanze>() {

                    @Override
                    public int compare(Istanze lhs, Istanze rhs) {
                        return lhs.distance_meters < rhs.distance_meters ? -1 : 1;
                    }

                });
                // Only the nearest instance is tested against the distance limit from resources;
                // with an empty array, get(0) throws and the catch swallows it.
                if (instance.get(0).distance_meters < Integer.parseInt(getString(R.string.istance_max_meter_distance))) {
                    SimpleIstanzeDialog dialog = new SimpleIstanzeDialog(this);
                    dialog.show();
                    istanseDialogShow = true;
                }

            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Returns true only when a fragment was popped, and the lock then stays held until
     * transitionHandler releases it. It returns false without popping when a transition is running
     * or only one fragment remains.
     */
    public boolean popStack() {
        boolean lockAcquired = lock.tryAcquire();

        if (lockAcquired && (stack.size() > 1)) {
            stack.pop();
            transitionHandler.sendEmptyMessageDelayed(0, FRAGMENT_TRANSITION_DELAY);
        }
        else {
            // The permit is released only if this call took it, so a held transition lock is not
            // freed early.
            if (lockAcquired)
                lock.release();
            lockAcquired = false;
        }

        return lockAcquired;
    }

    /**
     * Each message releases one permit; messages are sent only after a successful tryAcquire, so
     * releases match acquisitions.
     */
    private Handler transitionHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            lock.release();
        }
    };

    /**
     * A push made while a transition holds the lock is silently dropped.
     */
    public void pushStack(Fragment f) {
        boolean isLocked = lock.tryAcquire();
        if (isLocked) {
            stack.pushStack(f);
            transitionHandler.sendEmptyMessageDelayed(0, FRAGMENT_TRANSITION_DELAY);
        }
    }

    /**
     * Same as pushStack(Fragment), with the four animations passed through to the stack.
     */
    public void pushStack(Fragment f, int pushEnter, int pushExit, int popEnter, int popExit) {
        boolean isLocked = lock.tryAcquire();

        if (isLocked) {
            stack.pushStack(f, pushEnter, pushExit, popEnter, popExit);
            transitionHandler.sendEmptyMessageDelayed(0, FRAGMENT_TRANSITION_DELAY);
        }
    }

    public void peekStack() {
        stack.peek();
    }

    /**
     * Back is handled in this order: with no stack, finish with RESULT_CANCELED. Otherwise a
     * backable fragment that asks for it handles back, then an open panel is closed, then a pop is
     * tried. When the pop fails and one fragment remains, the default key handling runs. When it
     * fails because a transition is running, back is consumed and ignored.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (stack == null) {
                // Prepare data intent
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
                consumed = true;
            }
            else {
                Fragment f = stack.getTopFragment();
                if ((f instanceof TrentinoBackableFragment) && ((TrentinoBackableFragment) f).isRequestingBackManagement()) {
                    consumed = ((TrentinoBackableFragment) f).onBackPressed();
                }
                else if (hideLayout) {
                    // A fresh View works here because closing uses neither its tag nor its width
                    // once margin has been cached.
                    showOrderBy(new View(getApplicationContext()));
                    consumed = true;
                }
                else {
                    consumed = popStack();

                    // A failed pop with more than one fragment means the lock was busy, so the key
                    // is still reported as consumed.
                    if (!consumed && stack.size() <= 1) {
                        consumed = super.onKeyDown(keyCode, event);
                    }
                    else {
                        consumed = true;
                    }
                }
            }
        }
        else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }
}
