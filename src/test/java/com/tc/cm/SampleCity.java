package com.tc.cm;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.tc.TCApplication;
import com.tc.cm.activity.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;

import run.AppDriver;
import stubserver.StubServer;

/**
 * A sample city of the stand-in server brought in through the app's own city list (the steps of
 * the city list job). As a rule, it starts the server before each test and stops it after.
 */
public class SampleCity extends ExternalResource {

    public StubServer server;

    private boolean noUpdate;

    /** The server offers no app update, so no update dialog covers the map. */
    public SampleCity noUpdate() {
        noUpdate = true;
        return this;
    }

    @Override
    protected void before() throws IOException {
        server = new StubServer().start();
        if (noUpdate) server.versions = "<versions></versions>";
    }

    /** The requests the server got on that path, oldest first. */
    public List<StubServer.Request> sent(String path) {
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
        }
    }

    /**
     * The app's background tasks end while this test's server and storage are still there: one
     * still running would answer into the next test (its storage, its main looper), as the app's
     * single process never has to.
     */
    @Override
    protected void after() {
        tasksDone();
        server.stop();
    }

    /** Waits (up to 10 s a pool) until the app's two task pools are idle, without running the main looper. */
    public static void tasksDone() {
        for (Object pool : new Object[] {TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, AsyncTask.THREAD_POOL_EXECUTOR}) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) pool;
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                    && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()); ) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** A first start: agree, then wait for the server's cities. */
    public static AppDriver firstStart() {
        AppDriver driver = new AppDriver();
        driver.start(AppDriver.launcherIntent());
        driver.click("同意");
        driver.settle(2500);
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("[title] 青湾")));
        return driver;
    }

    /** A first start, then tap the city (东京 is on the 更多 tab), allow storage and wait until it is downloaded. */
    public static AppDriver download(String city) {
        AppDriver driver = firstStart();
        if (!driver.texts().contains("[title] " + city)) driver.click("更多");
        driver.click(city);
        driver.click("同意"); // the app's storage dialog; the driver then grants what the app asks for
        assertTrue(driver.waitFor(10000, () -> driver.texts().contains("[action_button] 进入")));
        return driver;
    }

    /** Downloads the city and enters it: the driver ends on the map screen with the city current. */
    public static AppDriver enter(String city) {
        AppDriver driver = download(city);
        driver.click(city);
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof MainActivity));
        return driver;
    }

    /**
     * The older screens' device: 青湾 installed as city 2 and current, as a finished download leaves
     * it, and the older user database (favourites, history, notices) empty, as on a new device.
     */
    public static AppDriver olderCity() throws IOException {
        new File(CMData.CM_USER_DB_ROOT).delete(); // the path is fixed once per JVM: earlier tests' rows
        AppDriver driver = new AppDriver();
        AppDriver.installSampleCity("qingwan", 2); // it reads the city's stored notices
        return driver;
    }

    /** On the map screen: the locate button asks for the permission (granted), then locates (stub.location). */
    public static void locate(AppDriver driver) {
        driver.click("@locate_button");
        driver.click("同意"); // the app's location dialog; the driver grants the permission
        driver.click("@locate_button"); // with the permission the app locates
    }
}
