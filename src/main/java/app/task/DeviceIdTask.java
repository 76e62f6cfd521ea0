/*
 * Polls for a device ID and stores it once it is not empty and not "0". Until then the task posts
 * itself again every interval milliseconds, with no retry limit.
 */
package app.task;

import android.os.Handler;
import android.text.TextUtils;

import device.DeviceIdManager;

import log.Logger;

public class DeviceIdTask extends Task {
	
	public DeviceIdTask(Handler handler, long delay, long interval) {
		super(handler, delay, interval);
	}
	
	@Override
	public void run() {
		String deviceId = DeviceIdManager.getSource().getDeviceId();
		//判断设备ID是否获取到
		if(!TextUtils.isEmpty(deviceId) && !"0".equals(deviceId)) {
			DeviceIdManager.getHolder().setDeviceId(deviceId);
			Logger.log("[DeviceIdTask] did is " + deviceId);
		} else {
			scheduleAfter(getInterval());
			Logger.log("[DeviceIdTask] did is null, continue check.");
		}
	}
}
