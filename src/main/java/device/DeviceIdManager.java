package device;

import com.tc.cm.CMApplication;

import app.metro.AppState;

/**
 * The device id DeviceIdTask looks for: its source is the app's own persisted key
 * (AppState.getKey()), and the holder keeps the id once the task has found it.
 */
public final class DeviceIdManager {

    public interface Source {
        String getDeviceId();
    }

    public static final class Holder {
        private volatile String deviceId;

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    /** The key lives in the application's preferences, so there is no id before the application is created. */
    private static final Source SOURCE = new Source() {
        @Override
        public String getDeviceId() {
            return CMApplication.getInstance() == null ? null : AppState.getInstance().getKey();
        }
    };

    private static final Holder HOLDER = new Holder();

    public static Source getSource() {
        return SOURCE;
    }

    public static Holder getHolder() {
        return HOLDER;
    }
}
