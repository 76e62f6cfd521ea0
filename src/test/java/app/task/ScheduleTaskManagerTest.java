package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tc.cm.CMApplication;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.metro.AppState;
import device.DeviceIdManager;

/** The scheduled device-id lookup: it runs at once, and retries every 15 s while there is no id. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTaskManagerTest {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Before
    public void noIdHeldYet() {
        DeviceIdManager.getHolder().setDeviceId(null);
    }

    private void storeKey(String key) {
        CMApplication.getInstance().getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE)
                .edit().putString("deviceKey", key).commit();
    }

    @Test
    public void theAppsKeyIsHeldAsTheDeviceIdRightAway() {
        String key = AppState.getInstance().getKey();

        ScheduleTaskManager.create(handler, CMApplication.getInstance()).executeAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(key, DeviceIdManager.getHolder().getDeviceId());
    }

    @Test
    public void anIdOfZeroIsNotTakenAndTheLookupRepeatsEvery15Seconds() {
        storeKey("0");
        ScheduleTaskManager.create(handler, CMApplication.getInstance()).executeAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DeviceIdManager.getHolder().getDeviceId());

        storeKey("device-key-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
        assertNull(DeviceIdManager.getHolder().getDeviceId());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("device-key-1", DeviceIdManager.getHolder().getDeviceId());
    }
}
