package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jsoup.Jsoup;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMOperationsNotice;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import app.metro.AppState;
import stubserver.SampleCities;

/**
 * Runs the app under Robolectric as Android would: the manifest's services are bound when asked
 * for, activities are started from the intents the app sends, and time passes on the main looper
 * while background threads (downloads, HTTP) run for real. Used by the start command (AppRunner)
 * and the tests.
 */
public class AppDriver {

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<? extends Activity> controller;
    /** Intents the app sent that are not its own screens (market, web pages, share ...). */
    public final List<Intent> outside = new ArrayList<>();
    /** Intents of the app's own screens it started, in order. */
    public final List<Intent> started = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();

    public AppDriver() {
        // The media player of the device plays any sound it is given (a second long), as a phone's would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The app starts as a new process on this device: its state singleton (the route being
        // planned among it) is made again and reads the device's settings.
        ReflectionHelpers.setStaticField(AppState.class, "instance", null);
        bindServices();
        // FileProvider keeps the roots of the storage it first served in a static cache; each test
        // has its own storage directories, so they are read again as in a new process.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Creates each service of the manifest and answers bindService with its binder, as Android does. */
    private void bindServices() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services == null) return;
            for (ServiceInfo si : info.services) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(si.name);
                Service service = Robolectric.buildService(cls).create().get();
                services.add(service);
                Intent intent = new Intent(app, cls);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        return intent.setComponent(new ComponentName(app, ri.activityInfo.name));
    }

    /**
     * The intent of the start command: the activity by class name (".activity.X" within the app's
     * package) with extras "KEY=text", "KEY=int:5", "KEY=bool:true", "KEY=long:7", "KEY=double:1.5",
     * separated by commas (a comma inside a value stays; "\n" in a text is a line break).
     */
    public static Intent intent(String activity, String extras) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent().setComponent(new ComponentName(pkg, activity.startsWith(".") ? pkg + activity : activity));
        for (String extra : extras.split(",(?=[A-Za-z_][A-Za-z0-9_]*=)")) {
            if (!extra.contains("=")) continue;
            String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
            if (value.startsWith("int:")) intent.putExtra(key, Integer.parseInt(value.substring(4)));
            else if (value.startsWith("long:")) intent.putExtra(key, Long.parseLong(value.substring(5)));
            else if (value.startsWith("bool:")) intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
            else if (value.startsWith("double:")) intent.putExtra(key, Double.parseDouble(value.substring(7)));
            else intent.putExtra(key, value.replace("\\n", "\n"));
        }
        return intent;
    }

    /**
     * Puts a sample city of stubs/cities (by folder name) on the device under the given metro id,
     * as a finished download leaves it, and makes it the current city of both versions.
     */
    public static void installSampleCity(String folder, int metroId) throws IOException {
        SampleCities.City city = null;
        for (SampleCities.City c : new SampleCities(new File(System.getProperty("stub.cities", "stubs/cities"))).cities) {
            if (c.dir.getName().equals(folder)) city = c;
        }
        File dir = new File(CMApplication.getInstance().getExternalFilesPath() + metroId);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(SampleCities.build(city, metroId)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                file.getParentFile().mkdirs();
                Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        AppState.getInstance().setCurrentMetroType(metroId);
        AppState.getInstance().loadMetroData();
        CMData.getInstance().refreshMetroData();
        // The notices of a new process (the singleton outlives a test), then the city's, as the
        // older city list sets them when a city is entered.
        CMOperationsNotice.getInstance().release();
        CMOperationsNotice.getInstance().setCurrentMetroId(metroId);
    }

    /** A link to the URI, opened as Android would: ACTION_VIEW, on the screen whose intent filter takes it. */
    public static Intent viewIntent(String uri) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        return intent.setComponent(new ComponentName(app, ri.activityInfo.name));
    }

    public Activity activity() {
        return controller == null ? null : controller.get();
    }

    /** Screens started and not yet finished, front last, with the request code each was started for (-1: none). */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();

    /** Starts the screen the intent names (it must name one of the app's activities). */
    public Activity start(Intent intent) {
        return start(intent, -1);
    }

    /** As Android does: the screen in front pauses, the new one comes up, then the old one stops (and goes if finishing). */
    private Activity start(Intent intent, int requestCode) {
        ActivityController<? extends Activity> old = controller;
        if (old != null) old.pause();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (old != null) {
            old.stop();
            if (old.get().isFinishing()) {
                old.destroy();
                int i = stack.indexOf(old); // -1 for a screen a test built by itself
                if (i >= 0) {
                    stack.remove(i);
                    requestCodes.remove(i);
                }
            }
        }
        stack.add(controller);
        requestCodes.add(requestCode);
        settle(100);
        return controller.get();
    }

    /** When the screen in front has finished, brings back the one under it, handing it the result, as Android does. */
    private void returnFromFinished() {
        boolean resumed = true; // only the screen in front is resumed; those under it are stopped
        while (stack.size() > 1 && controller.get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            if (resumed) done.pause().stop();
            done.destroy();
            resumed = false;
            controller = stack.get(stack.size() - 1);
            System.out.println("  <- back to " + controller.get().getComponentName().getShortClassName() + result(done.get()));
            if (requestCode >= 0) {
                shadowOf(controller.get()).callOnActivityResult(requestCode, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            }
            if (!controller.get().isFinishing()) {
                controller.restart().resume();
                resumed = true;
            }
        }
    }

    /** The result the finished screen set, as " with result CODE {KEY=value, ...}", or "". */
    private static String result(Activity done) {
        Intent data = shadowOf(done).getResultIntent();
        if (data == null) return "";
        StringBuilder out = new StringBuilder(" with result " + shadowOf(done).getResultCode() + " {");
        if (data.getExtras() != null) {
            for (String key : data.getExtras().keySet()) out.append(out.charAt(out.length() - 1) == '{' ? "" : ", ").append(key).append('=').append(data.getExtras().get(key));
        }
        return out.append('}').toString();
    }

    /**
     * Lets ms of app time pass in 50 ms steps, giving background threads real time to run. After
     * each step, a screen the app started is brought to the front.
     */
    public void settle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            for (View root : roots()) computeScroll(root);
            recordToasts();
            answerPermissionRequest();
            followStartedActivity();
            returnFromFinished();
        }
    }

    /**
     * Android calls computeScroll on every view as it draws a frame, which moves scroll and drag
     * animations on (a drawer opening, a fling); Robolectric draws no frames, so each step does it.
     */
    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) computeScroll(group.getChildAt(i));
        }
    }

    private ShadowActivity.PermissionsRequest answered;

    /** Grants what the screen in front asked for, as a user tapping "allow" in Android's dialog would. */
    private void answerPermissionRequest() {
        if (activity() == null) return;
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Moves the clock ms on at once, as time passing on a phone in a pocket: the main looper runs
     * what falls due (timers, alarms), then the app settles.
     */
    public void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle(100);
    }

    /**
     * The phone is in the mobile network cell cellId of the operator (MCC+MNC, e.g. 46000 China
     * Mobile, 46001 China Unicom): the SIM reports the operator and the telephony device the cell,
     * as Android tells its cell-location listeners.
     */
    public void cell(String operator, int cellId) {
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimOperator(operator);
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(1, cellId);
        telephony.setCellLocation(location);
        settle(100);
    }

    /** Waits (up to ms of real time) until the condition holds; false if it never did. */
    public boolean waitFor(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            settle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return condition.getAsBoolean();
    }

    private void followStartedActivity() {
        List<ShadowActivity.IntentForResult> all = new ArrayList<>();
        for (ShadowActivity.IntentForResult sent; (sent = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            all.add(0, sent); // Robolectric hands out the latest first; Android starts them in the order sent
        }
        for (ShadowActivity.IntentForResult sent : all) {
            Intent next = sent.intent;
            ComponentName cn = next.getComponent();
            if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
                System.out.println("  -> started " + cn.getShortClassName());
                started.add(next);
                start(next, sent.requestCode);
            } else {
                System.out.println("  -> sent " + next + (next.getData() == null ? "" : " " + next.getDataString())
                        + (next.getExtras() == null ? "" : " " + next.getExtras()));
                outside.add(next);
            }
        }
    }

    /** Roots to search, front first: showing dialogs, then the activity. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (activity() != null) roots.add(activity().getWindow().getDecorView());
        return roots;
    }

    /** The first shown view whose text is the given text, or whose id name is given as @name. */
    public View find(String what) {
        for (View root : roots()) {
            View v = find(root, what);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view shows " + what);
    }

    private View find(View view, String what) {
        if (!view.isShown()) return null;
        if (what.startsWith("@")) {
            if (view.getId() > 0 && what.substring(1).equals(idName(view))) return view;
        } else if (view instanceof TextView && what.contentEquals(((TextView) view).getText())) {
            return view;
        } else if (view.getContentDescription() != null && what.contentEquals(view.getContentDescription())) {
            return view;
        } else if (view instanceof WebView && webText((WebView) view).startsWith(what)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clicks the view (or its nearest clickable parent), as a tap would; a clickable sibling laid
     * over it that covers it (a row's overlay) takes the tap. A web view is found by the start of
     * its text.
     */
    public void click(String what) {
        View v = find(what);
        if (v.getParent() instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v.getParent();
            for (int i = group.getChildCount() - 1; group.getChildAt(i) != v; i--) {
                View over = group.getChildAt(i);
                if (over.isClickable() && over.isShown() && over.getWidth() > 0 && over.getLeft() <= v.getLeft() && over.getTop() <= v.getTop()
                        && over.getRight() >= v.getRight() && over.getBottom() >= v.getBottom()) {
                    v = over;
                    break;
                }
            }
        }
        if (v.isFocusableInTouchMode()) v.requestFocus(); // a tap on a field puts the cursor there
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) { // a row of a list: the list's item click
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle(100);
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        settle(100);
    }

    /** Taps the window in front at (x, y) px, as a finger would: down, then up 50 ms later. */
    public void tap(int x, int y) {
        View root = roots().get(0);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(400); // a single tap is known once no second tap came (the double-tap timeout)
    }

    public void longClick(String what) {
        View v = find(what);
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView && ((AdapterView<?>) v.getParent()).getOnItemLongClickListener() != null) {
                AdapterView<?> list = (AdapterView<?>) v.getParent(); // a row of a list: the list's item long click
                int position = list.getPositionForView(v);
                list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                settle(100);
                return;
            }
            v = (View) v.getParent();
        }
        v.performLongClick();
        settle(100);
    }

    public void type(String what, String text) {
        EditText field = (EditText) find(what);
        field.requestFocus(); // a tap first
        field.setText(text);
        settle(100);
    }

    /** Presses the keyboard's search key in the text field, as a user would. */
    public void search(String what) {
        ((TextView) find(what)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(100);
    }

    /** The other app answers the screen's latest request to it (a picker ...) with RESULT_OK and data. */
    public void answer(Intent data) {
        shadowOf(activity()).receiveResult(outside.get(outside.size() - 1), Activity.RESULT_OK, data);
        settle(100);
    }

    /**
     * The page in front follows a link to url, as its WebView would: the screen's WebViewClient may
     * take the URL; if not, the WebView loads it.
     */
    public void followLink(String url) {
        WebView web = webView(activity().getWindow().getDecorView());
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
        settle(100);
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The push service delivers a message (its JSON text) to the app: the callback of the
     * manifest's push receiver (the one for the push service's MESSAGE action), onMessage.
     */
    public void push(String message) {
        Intent intent = new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName());
        try {
            String receiver = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
            ((PushMessageReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onMessage(app, message, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle(100);
    }

    /** Notifications the app posted and not cancelled, oldest first (by their time). */
    public List<Notification> notifications() {
        List<Notification> all = new ArrayList<>(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
        all.sort((a, b) -> Long.compare(a.when, b.when));
        return all;
    }

    /** A tap on the newest notification: its content intent is sent. */
    public void openNotification() {
        List<Notification> all = notifications();
        try {
            all.get(all.size() - 1).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        settle(100);
    }

    /**
     * WeChat answers the app's pay request with the error code (0 paid, which only a test's own
     * call answers: the start command refuses it; -2 cancelled): the message
     * its SDK sends to the app's WXPayEntryActivity.
     */
    public void wxPayAnswer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        settle(100);
    }

    /** Turns the wheels of a date picker to "YYYY-MM-DD", or of a time picker to "HH:MM", as a user would. */
    public void set(String what, String value) {
        View picker = find(what);
        String[] parts = value.split("[-:]");
        if (picker instanceof DatePicker) {
            ((DatePicker) picker).updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        } else {
            ((TimePicker) picker).setHour(Integer.parseInt(parts[0]));
            ((TimePicker) picker).setMinute(Integer.parseInt(parts[1]));
        }
        settle(100);
    }

    private NetworkInfo network;

    /** The device's network on (as it started) or off (no active network, as in flight mode). */
    public void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (network == null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    public void back() {
        activity().onBackPressed();
        settle(100);
    }

    /** Every text shown, front window first, one per line ("[id] text"; a web view: "[id] loads URL" or "[id] shows TEXT" of its HTML). */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) collect(root, out);
        return out;
    }

    private void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? "[" + idName(view) + "] " : "";
            out.add(id + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            out.add("[" + idName(view) + "] loads " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null) {
            out.add("[" + idName(view) + "] shows " + webText((WebView) view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The text of the HTML the web view was given (loadData), or "". */
    private static String webText(WebView view) {
        return shadowOf(view).getLastLoadData() == null ? "" : Jsoup.parse(shadowOf(view).getLastLoadData().data).text();
    }

    /** Toast texts shown so far, oldest first (read as they appear). */
    public final List<String> toasts = new ArrayList<>();

    private void recordToasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        while (toasts.size() < shown.size()) toasts.add(ReflectionHelpers.getField(shadowOf(shown.get(toasts.size())), "text"));
    }

    /** Draws the screen (and any dialog over it) into a PNG. */
    public void screenshot(File file) throws Exception {
        View root = activity().getWindow().getDecorView();
        int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(root, canvas, w, h, false);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                canvas.drawColor(0x66000000);
                draw(d.getWindow().getDecorView(), canvas, w, h, true);
            }
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    private void draw(View view, Canvas canvas, int w, int h, boolean centered) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(h, centered ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        canvas.save();
        if (centered) canvas.translate((w - view.getWidth()) / 2f, (h - view.getHeight()) / 2f);
        view.draw(canvas);
        canvas.restore();
    }
}
