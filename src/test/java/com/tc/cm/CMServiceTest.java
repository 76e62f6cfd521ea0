package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;

import com.tc.cm.activity.CMCellNoticeDialogActivity;
import com.tc.cm.activity.CMRouteActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import run.AppDriver;

/**
 * The older arrival alarm on 青湾 (id 2), 西门 → 公园 (1号线, change at 中心 to 2号线, at 南桥 to
 * 环线): the phone's cell (EDGES.CM2G for China Mobile, CU3G for China Unicom) and the travel-time
 * timer move it along the route.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the start command's screen
public class CMServiceTest {

    @Rule
    public SampleCity city = new SampleCity().noUpdate();

    /** The route screen of 西门 → 公园 with the alarm accepted. */
    private static AppDriver alarmSet() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        CMApplication app = CMApplication.getInstance();
        CMData.Metro metro = CMData.getInstance().getMetro();
        app.setRoute(metro.stations.get(1), null, 0, 0, metro.stations.get(8), null, 0, 0, true); // as the station choice sets it
        driver.start(AppDriver.intent(".activity.CMRouteActivity", ""));
        assertTrue(driver.waitFor(3000, () -> driver.texts().contains("[route_info1] 约14分钟　票价暂无票价　换乘2次　3站")));
        driver.click("到站提醒");
        driver.click("接受");
        assertTrue(driver.texts().contains("[layout_cell_notice_txt1] 中心")); // the board: next, 中心
        assertTrue(driver.texts().contains("[layout_cell_notice_txt2] 还有1站，约3分钟"));
        return driver;
    }

    private static CMService service(AppDriver driver) {
        return (CMService) driver.services.stream().filter(s -> s instanceof CMService).findFirst().get();
    }

    private static String lastNotification(AppDriver driver) {
        List<Notification> all = shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static boolean playing(AppDriver driver) {
        MediaPlayer player = ReflectionHelpers.getField(service(driver), "mediaPlayer");
        return player != null && player.isPlaying();
    }

    @Test
    public void theCellAndTheTimerAnnounceTheChangesAndTheDestination() throws Exception {
        AppDriver driver = alarmSet();

        driver.cell("46000", 21001); // 西门 → 中心
        assertTrue(driver.activity() instanceof CMCellNoticeDialogActivity);
        assertTrue(driver.texts().contains("[layout_cell_notice_txt0] 即将到达换乘站"));
        assertTrue(driver.texts().contains("[layout_cell_notice_txt1] 中心"));
        assertTrue(lastNotification(driver).contains("中心"));
        assertTrue(playing(driver));
        driver.click("知道了");
        assertTrue(driver.activity() instanceof CMRouteActivity);

        driver.advance(6 * 60 * 1000); // 中心 → 南桥: 4 minutes' change and 2 on 2号线
        assertTrue(driver.texts().contains("[layout_cell_notice_txt1] 南桥"));
        driver.click("知道了");
        assertTrue(service(driver).autoNoticeRoute != null);

        driver.advance(5 * 60 * 1000); // 南桥 → 公园
        assertTrue(driver.texts().contains("[layout_cell_notice_txt0] 即将到达终点站"));
        assertTrue(driver.texts().contains("[layout_cell_notice_txt1] 公园"));
        assertTrue(lastNotification(driver).contains("公园"));
        driver.click("知道了"); // at the destination the alarm ends
        assertNull(service(driver).autoNoticeRoute);
        assertTrue(driver.texts().contains("[activity_route_notice] 到站提醒"));
    }

    /** On China Unicom the CU3G ids count; a cell past the change station (东湖's side of 中心) says it was missed. */
    @Test
    public void aCellPastTheChangeSaysItWasMissed() throws Exception {
        AppDriver driver = alarmSet();
        driver.cell("46001", 31002); // 中心 → 东湖 on 1号线
        assertTrue(driver.texts().contains("[layout_cell_notice_txt0] 您可能已坐过换乘站"));
        assertTrue(driver.texts().contains("[layout_cell_notice_txt1] 中心"));
        assertTrue(driver.texts().contains("[layout_cell_notice_txt2] 请下车换乘反方向列车"));
        assertEquals(driver.app.getResources().getColor(R.color.cm_notice_red), service(driver).noticeBgColor);
    }

    /** Two notices with no tap between (the change, then the destination): the front one's 知道了 closes it. */
    @Test
    public void aDestinationNoticeOverAnUnreadOneClosesWithoutFault() throws Exception {
        AppDriver driver = alarmSet();
        driver.cell("46000", 21001);
        driver.click("知道了");
        driver.advance(11 * 60 * 1000);
        assertTrue(driver.texts().contains("[layout_cell_notice_txt1] 公园"));
        assertNull(service(driver).autoNoticeRoute); // the notice under it, paused at the destination, ended the alarm
        driver.click("知道了");
        assertTrue(driver.texts().contains("[layout_cell_notice_txt1] 南桥"));
        driver.click("知道了");
        assertTrue(driver.activity() instanceof CMRouteActivity);
    }
}
