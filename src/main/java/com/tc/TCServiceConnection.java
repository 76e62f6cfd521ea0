/*
 * Adapts ServiceConnection so subclasses get the binder already cast to TCService.TCServiceBinder;
 * subclasses must still implement onServiceDisconnected.
 */
package com.tc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class TCServiceConnection implements ServiceConnection {
	private TCService.TCServiceBinder tcServiceBinder;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast throws ClassCastException for any other binder type.
		tcServiceBinder = (TCService.TCServiceBinder) service;
		onServiceConnected(name, tcServiceBinder);
	}

	public abstract void onServiceConnected(ComponentName name, TCService.TCServiceBinder tcService);
}
