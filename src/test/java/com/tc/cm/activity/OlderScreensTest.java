package com.tc.cm.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import run.AppDriver;

/**
 * Each older screen without a test of its own job, started by intent as the start command does
 * with the extras its callers send, shows its layout (a view its code looks up there is on screen)
 * and runs on without a crash, in front or in the background (the application logs an uncaught
 * one). The sample city 青湾 is on the device as city 2.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OlderScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {".activity.CMFavoriteListActivity", "", "favorite_listview_empty"},
                {".activity.CMBaiduNaviMapActivity", "KEY_START_LATITUDE=double:30.0207,KEY_START_LONGITUDE=double:119.96,"
                        + "KEY_END_LATITUDE=double:30.0207,KEY_END_LONGITUDE=double:119.96465", "cm_baidu_navi_bmapview"},
        });
    }

    private final String activity;
    private final String extras;
    /** A view of the screen's layout. */
    private final String viewId;

    public OlderScreensTest(String activity, String extras, String viewId) {
        this.activity = activity;
        this.extras = extras;
        this.viewId = viewId;
    }

    @Test
    public void showsItsLayout() throws Exception {
        AppDriver driver = new AppDriver();
        AppDriver.installSampleCity("qingwan", 2);

        driver.controller = Robolectric.buildActivity(activityClass(), AppDriver.intent(activity, extras)).setup();
        Activity screen = driver.activity();
        View view = screen.findViewById(screen.getResources().getIdentifier(viewId, "id", screen.getPackageName()));
        assertNotNull(viewId, view);
        assertTrue(viewId + " shown", view.isShown());
        driver.settle(1000);
        assertTrue(ShadowLog.getLogsForTag("CMApplication").toString(), ShadowLog.getLogsForTag("CMApplication").isEmpty());
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass() throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName("com.tc.cm" + activity);
    }
}
