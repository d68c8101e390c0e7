/*
 * Application subclass that installs MultiDex, keeps a static reference to itself, and holds a
 * shared Vector of Cursors. Other code can add cursors, read them by index and clear the list, and
 * onTerminate closes every held cursor.
 */
package android.trentino.marketing.activity;

import android.content.Context;
import android.database.Cursor;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import java.util.Vector;

import org.acra.annotation.ReportsCrashes;

//Report crash
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class TrentinoMobileApplication extends MultiDexApplication{
    
	private static TrentinoMobileApplication instance;
	private Vector<Cursor> cursors;
	
	//Singleton Instance
    public static TrentinoMobileApplication getInstance() {
    	// onCreate replaces this instance with the real application object and a new, empty cursor
    	// list.
    	if( instance == null ){
    		instance = new TrentinoMobileApplication();
    		instance.initSharedCursors();
    	}
        return instance;
    }
    
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext so the secondary dex files are loaded before onCreate and
		// other classes run.
		MultiDex.install(this);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initSharedCursors();
    }

    @Override
    public void onTerminate() {
    	for(Cursor c:cursors)
    		c.close();
        cursors = null;
        super.onTerminate();
    }
    
    private void initSharedCursors(){
    	cursors = new Vector<Cursor>();
    }
    
    public int getSharedCursorCount(){
    	return cursors.size();
    }
    
    public void addSharedCursor(Cursor c){
    	if( c != null )
    		cursors.add(c);
    }
    
    public Cursor getSharedCursor(int position){
    	// Positions at or past the count give null instead of throwing.
    	return (position < getSharedCursorCount()) ? cursors.get(position) : null;
    }
    
    public void removeAllSharedCursors(){
    	// Drops the references only; the cursors are not closed here.
    	cursors.removeAllElements();
    }
}
