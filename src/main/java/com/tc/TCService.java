package com.tc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Base of the framework's services: holds the application and hands itself out through its
 * binder, so a bound TCServiceConnection reaches the service object.
 */
public abstract class TCService extends Service {

	public TCApplication tcApplication;

	private final TCServiceBinder tcServiceBinder = new TCServiceBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		tcApplication = (TCApplication) getApplication();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return tcServiceBinder;
	}

	public class TCServiceBinder extends Binder {
		public TCService getTCService() {
			return TCService.this;
		}
	}
}
