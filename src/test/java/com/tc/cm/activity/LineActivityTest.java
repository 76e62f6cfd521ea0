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

/** A line's stops with the first/last train towards the next stop, in either direction (青湾, id 2). */
@RunWith(RobolectricTestRunner.class)
public class LineActivityTest {

    @Rule
    public final SampleCity city = new SampleCity();

    @Test
    public void reversingTheLineShowsTheTrainsOfTheOtherDirection() {
        AppDriver driver = SampleCity.enter("青湾");
        driver.start(new Intent(driver.app, LineActivity.class).putExtra("KEY_LINE_ID", 2));
        assertEquals(Arrays.asList("北山 05:30 / 23:30", "中心 05:33 / 23:33", "南桥 05:35 / 23:35", "南港      /     "), rows(driver));

        driver.click("反向");
        // towards 北山 the last trains run after midnight
        assertEquals(Arrays.asList("南港 05:30 / 00:10", "南桥 05:34 / 00:14", "中心 05:36 / 00:16", "北山      /     "), rows(driver));
    }

    /** Each stop as "name times". */
    private static List<String> rows(AppDriver driver) {
        List<String> texts = driver.texts().stream().filter(t -> t.startsWith("[textView")).collect(Collectors.toList());
        return IntStream.range(0, texts.size() / 2)
                .mapToObj(i -> texts.get(2 * i).substring(12) + " " + texts.get(2 * i + 1).substring(12))
                .collect(Collectors.toList());
    }
}
