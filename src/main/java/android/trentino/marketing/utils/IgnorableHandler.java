/*
 * Handler with a public ignoreResponse flag that starts false, for senders and handlers to check.
 */
package android.trentino.marketing.utils;

import android.os.Handler;
import android.os.Looper;

public class IgnorableHandler extends Handler {
	
	public boolean ignoreResponse;
	
	public IgnorableHandler(){
		super();
		ignoreResponse = false;
	}
	
	public IgnorableHandler(Looper loop){
		super(loop);
		ignoreResponse = false;
	}

}
