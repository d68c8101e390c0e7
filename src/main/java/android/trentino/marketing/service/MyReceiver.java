/*
 * Starts both the update service and the image download service whenever a broadcast reaches this
 * receiver; it starts them without binding, so LocalService keeps running as a sticky started
 * service.
 */
package android.trentino.marketing.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		
		Intent service = new Intent(context, LocalService.class);
		service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
       	context.startService(service);
       	Intent dService = new Intent(context, ImageDownloaderService.class);
		dService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
       	context.startService(dService);
       	
	}
	

}
