package run;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start command (see README): starts the Application, then the launcher intent or the activity
 * given, runs the steps given, and prints the screen in front after each step.
 *
 * System properties: run.activity (class name; default: the manifest's launcher, or with run.data
 * alone the screen a link to it opens), run.extras
 * ("KEY=text,KEY=int:5,KEY=bool:true,KEY=long:7,KEY=double:1.5"), run.data (URI), run.steps
 * ("click:TEXT;click:@id;longclick:TEXT;type:@id=TEXT;wait:MS;back;restart;open:ACTIVITY;pick:FILE;
 * link:URL"; open: starts the activity with run.extras and run.data over the screen in front; pick:
 * answers the app's latest request to another app (a picker) with the file; link: the web page in
 * front follows a link to URL), run.location
 * ("lat,lng" for the location stand-in), run.png (default target/screen.png), run.server ("off":
 * the stand-in server of stubs/server is not started).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
            else if (step.startsWith("type:")) driver.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            else if (step.startsWith("wait:")) driver.settle(Long.parseLong(arg));
            else if (step.startsWith("open:")) driver.start(intent(arg));
            else if (step.startsWith("link:")) driver.followLink(arg);
            else if (step.startsWith("pick:")) driver.answer(new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile())));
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
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent().setComponent(new ComponentName(pkg, activity.startsWith(".") ? pkg + activity : activity));
        if (System.getProperty("run.data") != null) intent.setData(Uri.parse(System.getProperty("run.data")));
        for (String extra : System.getProperty("run.extras", "").split(",")) {
            if (!extra.contains("=")) continue;
            String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
            if (value.startsWith("int:")) intent.putExtra(key, Integer.parseInt(value.substring(4)));
            else if (value.startsWith("long:")) intent.putExtra(key, Long.parseLong(value.substring(5)));
            else if (value.startsWith("bool:")) intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
            else if (value.startsWith("double:")) intent.putExtra(key, Double.parseDouble(value.substring(7)));
            else intent.putExtra(key, value);
        }
        return intent;
    }

    private static int printedToasts;

    private static void print(AppDriver driver, String step) {
        Activity a = driver.activity();
        System.out.println("== after " + step + ": " + (a == null ? "no activity" : a.getClass().getName() + (a.isFinishing() ? " (finishing)" : "")));
        for (String text : driver.texts()) System.out.println("   " + text);
        while (printedToasts < driver.toasts.size()) System.out.println("   toast: " + driver.toasts.get(printedToasts++));
    }
}
