package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tc.cm.SampleCity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** The Tokyo timetable (city 27): the STATIONTIMES rows by weekday, Saturday and Sunday. */
@RunWith(RobolectricTestRunner.class)
public class TKYStaionTimesActivityTest {

    @Rule
    public final SampleCity city = new SampleCity();

    @Test
    public void aStationTimetableListsTheRowsOfTheChosenDay() {
        AppDriver driver = SampleCity.enter("东京");
        driver.click("@lines_button");
        driver.click("青叶线");
        driver.click("青叶台");
        assertEquals(TKYStationActivity.class, driver.activity().getClass());
        driver.click("开往白川");

        assertEquals(TKYStaionTimesActivity.class, driver.activity().getClass());
        assertEquals(Arrays.asList("5点 5:30", "6点 6:00 6:20", "7点 7:00", "22点 22:40"), hours(driver));
        driver.click("周六");
        assertEquals(Arrays.asList("6点 6:00", "7点 7:00 7:30", "22点 22:40"), hours(driver));
        driver.click("周日");
        assertEquals(Arrays.asList("6点 6:00", "7点 7:00 7:30", "22点 22:40"), hours(driver));
    }

    @Test
    public void aLastTrainThatDiffersByDayIsListedOnItsOwnDays() {
        AppDriver driver = SampleCity.enter("东京");
        driver.start(new Intent(driver.app, TKYStaionTimesActivity.class)
                .putExtra("KEY_STATION_ID", 4).putExtra("KEY_LINE_ID", 2).putExtra("KEY_DEST_ID", 4));
        assertEquals(Arrays.asList("5点 5:45", "23点 23:00"), hours(driver));
        driver.click("周日");
        assertEquals(Arrays.asList("5点 5:45", "22点 22:30"), hours(driver));
        driver.click("工作日");
        assertEquals(Arrays.asList("5点 5:45", "23点 23:00"), hours(driver));
    }

    /** Each hour row as "hour times". */
    private static List<String> hours(AppDriver driver) {
        List<String> texts = driver.texts().stream().filter(t -> t.startsWith("[hourTxt]") || t.startsWith("[minuteTxt]")).collect(Collectors.toList());
        return IntStream.range(0, texts.size() / 2)
                .mapToObj(i -> texts.get(2 * i).substring(10) + " " + texts.get(2 * i + 1).substring(12).trim().replaceAll(" +", " "))
                .collect(Collectors.toList());
    }
}
