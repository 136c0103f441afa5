/*
 * Runs a background watcher that checks every half second for a marker file under /mnt and
 * launches the popup activity in confirm mode when that file appears. The watcher is created on
 * the first start request and interrupted in onDestroy. The misMount flag, written only by that
 * thread, makes the popup fire once per change from absent to present. A receiver for the start
 * action stays registered while the service lives, and clients in the same process reach the
 * service object through LocalBinder.
 */
package net.pelbetro.ntobeplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;

public class ntobeService extends Service {
	private static final String TAG = "ntobeService";
	public static final String START_SERVICE_ACTION = "net.PelbeTro.ntobeplayer.ntobeService.START";
	private static final int MSG_NEW_MOUNT = 0;
	private static final String PREFIX_CHECK = ".mount";
	
	private final IBinder mBinder = new LocalBinder();
	/**
	 * This records whether the marker file was present at the previous poll.
	 */
	private boolean misMount = false;
	private Thread mChkThread;

	//Service의 상태가 변경되는 경우 service에전송하는 액션들
	private BroadcastReceiver ServiceReciever = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
		}
	};
	
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
		};
	};
	
	
	//Service가 처음 생성되는 경우에 호출
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, ">>>>>>>>>>>> Start service onCreate()");
		
		// The receiver registered here is unregistered in onDestroy; the two calls must stay
		// paired, or unregisterReceiver throws.
		IntentFilter intentFilter = new IntentFilter(START_SERVICE_ACTION);
		
		this.registerReceiver(ServiceReciever, intentFilter);
	}
	
	//startService()가 호출되는 경우 호출됨
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG, ">>>>>>>>>>>> Start service onStart()");

		
		// Repeated start requests, such as a second boot broadcast, reuse the watcher that is
		// already running.
		if(mChkThread == null) {
			mChkThread = new Thread() {
				public void run() {
					while(!isInterrupted()) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// Sleep clears the interrupt flag when it throws, so without this
							// return the loop condition would stay true and polling would go on
							// after onDestroy.
							return;
						}
						
						File file = new File("/mnt/" + PREFIX_CHECK);
						// Example: if polls see absent, present, present, absent, present, the
						// popup launches twice, once at each change from absent to present.
						if(!file.isFile())
							misMount = false;
						else if(!misMount) {
							misMount = true;
							
							Intent mIntent = new Intent();
		                    // A service context has no task of its own, so starting an activity
		                    // from it needs NEW_TASK.
		                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                    mIntent.setAction("net.PelbeTro.ntobeplayer.POPUP");
		                    mIntent.putExtra("mode",true);
		                    startActivity(mIntent);
						}
					}
				}
			};
			
			// the watcher thread may only be started once
			mChkThread.start();
		}
	}
	
	//Service가 destroy되는 경우 호출
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, ">>>>>>>>>> Start service onDestroy()");
		
		this.unregisterReceiver(ServiceReciever);
		if(mChkThread != null)
			mChkThread.interrupt();
	}
	
	//Client가 서비스를 bind하는 경우에 호출
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	
	//Binder 구현
	public class LocalBinder extends Binder {
		/**
		 * This returns the running service instance itself, so it is only usable by clients in the
		 * same process.
		 */
		public ntobeService getService() {
			return ntobeService.this;
		}
	}
	
	
}
