package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
    public final List<Service> services = new ArrayList<>();
    /** The screens under the one in front, each with the request code it was started with (-1: none, as requestCode for the front). */
    private final Deque<Object[]> backStack = new ArrayDeque<>();
    private int requestCode = -1;

    public AppDriver() {
        bindServices();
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
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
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

    public Activity activity() {
        return controller == null ? null : controller.get();
    }

    /** Starts the screen the intent names (it must name one of the app's activities). */
    public Activity start(Intent intent) {
        return start(intent, -1);
    }

    /** As Android does: the screen in front pauses, the new one comes up, then the old one stops (and goes if finishing). */
    private Activity start(Intent intent, int forResult) {
        ActivityController<? extends Activity> old = controller;
        if (old != null) old.pause();
        int oldRequestCode = requestCode;
        requestCode = forResult;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (old != null) {
            old.stop();
            if (old.get().isFinishing()) old.destroy();
            else backStack.push(new Object[] {old, oldRequestCode});
        }
        settle(100);
        return controller.get();
    }

    /**
     * Lets ms of app time pass in 50 ms steps, giving background threads real time to run. After
     * each step, a screen the app started is brought to the front.
     */
    public void settle(long ms) {
        for (long t = 0; t <= ms; t += 50) {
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
     * A finished screen goes: the one under it comes back (with its result, if it asked for one),
     * then the finished one stops and is destroyed, in Android's order.
     */
    private void returnFromFinished() {
        if (activity() == null || !activity().isFinishing() || backStack.isEmpty()) return;
        ActivityController<? extends Activity> finished = controller;
        int code = requestCode;
        int resultCode = shadowOf(finished.get()).getResultCode();
        Intent data = shadowOf(finished.get()).getResultIntent();
        finished.pause();
        Object[] below = backStack.pop();
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> previous = (ActivityController<? extends Activity>) below[0];
        controller = previous;
        requestCode = (Integer) below[1];
        System.out.println("  <- back to " + activity().getClass().getSimpleName());
        controller.restart();
        if (code >= 0) shadowOf(activity()).callOnActivityResult(code, resultCode, data);
        controller.resume();
        finished.stop().destroy();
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
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = activity() == null ? null : shadowOf(activity()).getNextStartedActivityForResult();
            ComponentName cn = next.getComponent();
            if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
                System.out.println("  -> started " + cn.getShortClassName());
                start(next, forResult == null ? -1 : forResult.requestCode);
            } else {
                System.out.println("  -> sent " + next);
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

    /** Clicks the view (or its nearest clickable parent, or its row of a list), as a tap would. */
    public void click(String what) {
        View v = find(what);
        if (v.isFocusableInTouchMode()) v.requestFocus(); // a tap on a field puts the cursor there
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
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
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        settle(100);
    }

    /** Types into the field as a user would: focus it (a tap), then enter the text. */
    public void type(String what, String text) {
        EditText field = (EditText) find(what);
        field.requestFocus();
        field.setText(text);
        settle(100);
    }

    public void back() {
        activity().onBackPressed();
        settle(100);
    }

    /** Every text shown, front window first, one per line ("[id] text"). */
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
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    public String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Toast texts shown so far, oldest first (read as they appear). */
    public final List<String> toasts = new ArrayList<>();

    private void recordToasts() {
        int shown = shadowOf(app).getShownToasts().size();
        if (shown > toasts.size()) {
            while (toasts.size() < shown - 1) toasts.add("?");
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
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
