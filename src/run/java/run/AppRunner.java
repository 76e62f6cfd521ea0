package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The start command (see README): starts the Application, then the launcher intent or the activity
 * given, runs the steps given, and prints the screen in front after each step.
 *
 * System properties: run.activity (class name; default: the manifest's launcher, or with run.data
 * alone the screen a link to it opens), run.extras
 * ("KEY=text,KEY=int:5,KEY=bool:true,KEY=long:7,KEY=double:1.5"), run.data (URI), run.steps
 * ("click:TEXT;click:@id;longclick:TEXT;tap:X,Y;type:@id=TEXT;search:@id;wait:MS;back;restart;
 * open:ACTIVITY;pick:FILE;link:URL;set:@id=VALUE;network:off|on;advance:MS;cell:OPERATOR,CELLID;
 * push:JSON;notification;wxpay:CODE"; tap: at px X,Y of the PNG; search: the keyboard's search key
 * in a text field; open: starts the activity with run.extras and run.data over the screen in
 * front; pick: answers the app's latest request to another app (a picker) with the file; link:
 * the web page in front follows a link to URL; set: a date picker to YYYY-MM-DD or a time picker
 * to HH:MM; network: the device's network off or on; advance: the clock moves MS on at once
 * (timers and alarms fall due); cell: the phone is in that mobile cell of that operator, e.g.
 * cell:46000,22001; push: the push service delivers the message to the app's push receiver;
 * notification: a tap on the newest notification; wxpay: WeChat answers the app's pay request with
 * that unpaid error code, -1 failed or -2 cancelled; 0, paid, is refused), run.location
 * ("lat,lng" for the location stand-in), run.png (default target/screen.png), run.server ("off":
 * the stand-in server of stubs/server is not started), run.city ("folder:id": that sample city of
 * stubs/cities is on the device and current before the start, as a finished download leaves it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

    @Test
    public void run() throws Exception {
        if (System.getProperty("run.location") != null) {
            System.setProperty("stub.location", System.getProperty("run.location"));
        }
        StubServer server = "off".equals(System.getProperty("run.server")) ? null : new StubServer().start();
        try {
            run(new AppDriver());
        } finally {
            if (server != null) {
                for (StubServer.Request request : server.requests) System.out.println("server got: " + request);
                server.stop();
            }
        }
    }

    private void run(AppDriver driver) throws Exception {
        String city = System.getProperty("run.city", "");
        if (!city.isEmpty()) AppDriver.installSampleCity(city.split(":")[0], Integer.parseInt(city.split(":")[1]));
        driver.start(intent(System.getProperty("run.activity", "")));
        driver.settle(500);
        print(driver, "start");
        String steps = System.getProperty("run.steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            if (step.startsWith("click:")) driver.click(arg);
            else if (step.startsWith("longclick:")) driver.longClick(arg);
            else if (step.startsWith("tap:")) {
                String[] xy = arg.split(",");
                driver.tap(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
            }
            else if (step.startsWith("type:")) driver.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            else if (step.startsWith("wait:")) driver.settle(Long.parseLong(arg));
            else if (step.startsWith("advance:")) driver.advance(Long.parseLong(arg));
            else if (step.startsWith("cell:")) driver.cell(arg.split(",")[0].trim(), Integer.parseInt(arg.split(",")[1].trim()));
            else if (step.startsWith("open:")) driver.start(intent(arg));
            else if (step.startsWith("search:")) driver.search(arg);
            else if (step.startsWith("link:")) driver.followLink(arg);
            else if (step.startsWith("set:")) driver.set(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            else if (step.startsWith("network:")) driver.network(arg.equals("on"));
            else if (step.startsWith("pick:")) driver.answer(new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile())));
            else if (step.startsWith("push:")) driver.push(arg);
            else if (step.equals("notification")) driver.openNotification();
            else if (step.startsWith("wxpay:")) {
                // WeChat is missing: its answer is a billing stand-in's, which answers unpaid only
                if (Integer.parseInt(arg) == BaseResp.ErrCode.ERR_OK) throw new IllegalArgumentException("wxpay answers unpaid codes only (-1 failed, -2 cancelled), not " + step);
                driver.wxPayAnswer(Integer.parseInt(arg));
            }
            else if (step.equals("back")) driver.back();
            else if (step.equals("restart")) {
                driver.activity().finish();
                driver.start(AppDriver.launcherIntent());
            } else throw new IllegalArgumentException("unknown step " + step);
            driver.settle(300);
            print(driver, step);
        }
        File png = new File(System.getProperty("run.png", "target/screen.png"));
        driver.screenshot(png);
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    private static Intent intent(String activity) {
        if (activity.isEmpty() && System.getProperty("run.data") != null) return AppDriver.viewIntent(System.getProperty("run.data"));
        if (activity.isEmpty()) return AppDriver.launcherIntent();
        Intent intent = AppDriver.intent(activity, System.getProperty("run.extras", ""));
        if (System.getProperty("run.data") != null) intent.setData(Uri.parse(System.getProperty("run.data")));
        return intent;
    }

    private static int printedToasts;

    private static void print(AppDriver driver, String step) {
        Activity a = driver.activity();
        System.out.println("== after " + step + ": " + (a == null ? "no activity" : a.getClass().getName() + (a.isFinishing() ? " (finishing)" : "")));
        for (String text : driver.texts()) System.out.println("   " + text);
        while (printedToasts < driver.toasts.size()) System.out.println("   toast: " + driver.toasts.get(printedToasts++));
        for (Notification n : driver.notifications()) {
            if (!printedNotifications.add(n)) continue;
            Intent opens = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("   notification: " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT)
                    + (opens == null ? "" : " -> " + opens + (opens.getExtras() == null ? "" : " " + opens.getExtras())));
        }
    }

    private static final Set<Notification> printedNotifications = Collections.newSetFromMap(new IdentityHashMap<>());
}
