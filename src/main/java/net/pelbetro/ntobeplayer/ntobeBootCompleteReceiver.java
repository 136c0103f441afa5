package net.pelbetro.ntobeplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ntobeBootCompleteReceiver extends BroadcastReceiver {
	private static final String TAG = "ntobeBootCompleteReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(TAG, ">>>>>> Start Service");
		Intent serviceIntent = new Intent();
		serviceIntent.setAction(ntobeService.START_SERVICE_ACTION);
		// Limited to this package, so hosts that refuse implicit service intents accept it.
		serviceIntent.setPackage(context.getPackageName());
		
		context.startService(serviceIntent);
	}
}
