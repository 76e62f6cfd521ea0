package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tc.cm.CMApplication;
import com.tc.cm.SampleCity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** The station screen of 青湾 (id 2), reached from the map's lines button. */
@RunWith(RobolectricTestRunner.class)
public class StationActivityTest {

    @Rule
    public final SampleCity city = new SampleCity();

    @Test
    public void linesThenALineThenAStationShowItsTrainsGuidesAndExits() {
        AppDriver driver = SampleCity.enter("青湾");
        driver.click("@lines_button");
        driver.click("1号线");
        assertEquals(LineActivity.class, driver.activity().getClass());
        driver.click("中心");

        assertEquals(StationActivity.class, driver.activity().getClass());
        List<String> texts = driver.texts();
        assertTrue(texts.contains("[stationName] 中心"));
        // one row per line and direction, 2号线 towards 北山 with its last train after midnight
        String[] trains = {"开往东站", "06:03/ 23:03", "开往西门", "06:05/ 23:05", "开往南港", "05:33/ 23:33", "开往北山", "05:36/ 00:16"};
        for (int i = 0; i < trains.length; i += 2) {
            int row = texts.indexOf("[destName] " + trains[i]);
            assertTrue(trains[i], row > 0);
            assertEquals("[times] " + trains[i + 1], texts.get(row + 1));
        }
        assertTrue(texts.contains("站厅层B口附近（付费区内）"));
        int exitA = texts.indexOf("A口出口");
        assertEquals("青湾博物馆", texts.get(exitA + 1));
        assertEquals("B口出口", texts.get(exitA + 2));
        assertEquals("中心广场", texts.get(exitA + 3));

        driver.click("报错");
        Intent report = driver.started.get(driver.started.size() - 1);
        assertEquals(StationReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(2, report.getIntExtra("KEY_STATION_ID", 0));
    }

    @Test
    public void settingAStartThenAnEndAnswersTheCallerAndTheMapFollows() {
        AppDriver driver = SampleCity.enter("青湾");
        driver.click("@lines_button");
        driver.click("1号线");
        driver.click("中心");
        Activity station = driver.activity();
        driver.click("设为起点");

        assertResult(station, true, 2);
        assertEquals(1, events118(driver));
        assertEquals(MainActivity.class, driver.activity().getClass()); // the lists closed on 118
        assertTrue(driver.texts().contains("[main_start_station] 中心"));
        assertTrue(driver.texts().contains("[main_end_station] 终点"));

        driver.click("@lines_button");
        driver.click("车站");
        driver.click("东站");
        station = driver.activity();
        driver.click("设为终点");

        assertResult(station, false, 4);
        assertTrue(events118(driver) >= 2); // the route screen sends one more when it closes
        // with both ends chosen, the map screen opens the route between them
        Intent route = driver.started.get(driver.started.size() - 1);
        assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
    }

    @Test
    public void aStationWithoutGuidesOrExitsShowsNeither() {
        AppDriver driver = SampleCity.enter("青湾");
        driver.start(new Intent(driver.app, StationActivity.class).putExtra("KEY_STATION_ID", 4));

        List<String> texts = driver.texts();
        assertTrue(texts.contains("[stationName] 东站"));
        assertTrue(texts.contains("[destName] 开往西门"));
        assertFalse(texts.contains("洗手间"));
        assertFalse(texts.stream().anyMatch(t -> t.endsWith("口出口")));
    }

    private static void assertResult(Activity station, boolean isStart, int stationId) {
        assertTrue(station.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(station).getResultCode());
        Intent result = shadowOf(station).getResultIntent();
        assertEquals(isStart, result.getBooleanExtra("KEY_IS_START_OR_END", !isStart));
        assertEquals(stationId, result.getIntExtra("KEY_STATION_ID", 0));
    }

    private static long events118(AppDriver driver) {
        return shadowOf(driver.app).getBroadcastIntents().stream()
                .filter(i -> CMApplication.broadcastAction.equals(i.getAction()) && i.getIntExtra("BROAD_CAST_EVENT_KEY", 0) == 118)
                .count();
    }
}
