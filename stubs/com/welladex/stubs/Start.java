// Host stand-in: the start. Fills the media store stand-in from the folder named by -Dmedia, starts
// MainActivity under Robolectric, delivers started services and activities as the device would, and
// prints what the screen shows; then after each step of -Dsteps (split on ';': tap:TEXT, tap:@idName,
// long:TEXT, type:TEXT, touch, swipe:left|right, menu:TITLE, back, wait:SECONDS) prints it again.
// Run: mvn -q test -Dtest=Start -Dmedia=/path/to/folder -Dsteps="tap:Rock;back"
package com.welladex.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.welladex.base.MainActivity;
import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Keeps a stack of activity controllers whose top is the shown screen. It also keeps one service
 * controller per service class, reused for each later start, and the set of SurfaceViews whose
 * callbacks have been told of a created surface. settle runs after setup and after each step, so
 * what it prints reflects every intent delivered so far.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<View> surfaces = new HashSet<>();
    private int startId, toasts;

    @Test
    public void run() throws Exception {
        // A Spinner reports its selection after layout, as on the device, not inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MediaStoreStub.install(new File(System.getProperty("media", "")));
        // The device's brightness setting, which a device always has.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank() || screens.isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            if (!step(step.trim())) {
                System.out.println("(nothing found for " + step.trim() + ")");
            }
            settle();
        }
    }

    // Runs what is due, delivers started services and activities, creates the surfaces of shown
    // SurfaceViews (destroyed again when their screen is covered), closes finished screens, prints.
    private void settle() throws Exception {
        boolean more = true;
        while (more && !screens.isEmpty()) {
            shadowOf(getMainLooper()).idle();
            more = false;
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                more = true;
                if (i.getComponent() == null) {
                    continue;
                }
                Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = services.get(cls);
                if (service == null) {
                    services.put(cls, service = Robolectric.buildService(cls, i).create());
                }
                service.withIntent(i).startCommand(0, ++startId);
            }
            for (View v : shown()) {
                if (v instanceof SurfaceView surface && surfaces.add(surface)) {
                    surface(surface, true);
                    more = true;
                }
            }
            ActivityController<? extends Activity> top = screens.peek();
            Intent i = shadowOf(top.get()).getNextStartedActivity();
            ComponentName cn = i == null ? null : i.getComponent();
            if (i != null && (cn == null || !cn.getPackageName().equals(top.get().getPackageName()))) {
                // Unlike the device, an intent for another app, or one with no component, is only
                // printed and never started.
                System.out.println("(intent for another app: " + i + ")");
                more = true;
            } else if (i != null) {
                // As on the device, a covered screen loses its surfaces; they are created again when it shows.
                for (View v : shown()) {
                    if (v instanceof SurfaceView surface && surfaces.remove(surface)) {
                        surface(surface, false);
                    }
                }
                top.pause();
                screens.push(Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), i).setup());
                top.stop();
                more = true;
            } else if (top.get().isFinishing()) {
                screens.pop().pause();
                if (!screens.isEmpty()) {
                    screens.peek().restart().resume();
                }
                top.stop().destroy();
                more = true;
            }
        }
        print();
    }

    private static void surface(SurfaceView surface, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    private boolean step(String step) throws InterruptedException {
        Activity activity = screens.peek().get();
        String arg = step.substring(step.indexOf(':') + 1);
        if (step.equals("back")) {
            if (dialog() != null) {
                // A shown dialog is cancelled even if it was made not cancelable, whereas on the
                // device back cancels only a cancelable dialog.
                dialog().cancel();
            } else {
                activity.onBackPressed();
            }
            return true;
        } else if (step.startsWith("wait:")) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
            return true;
        } else if (step.startsWith("menu:")) {
            // The menu is built fresh through onCreateOptionsMenu alone; unlike the device,
            // onPrepareOptionsMenu is not called before the item is chosen.
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            for (int n = 0; n < menu.size(); n++) {
                MenuItem item = menu.getItem(n);
                if (arg.equals(String.valueOf(item.getTitle()))) {
                    activity.onOptionsItemSelected(item);
                    return true;
                }
            }
            return false;
        } else if (step.startsWith("tap:@")) {
            int id = activity.getResources().getIdentifier(arg.substring(1), "id", activity.getPackageName());
            for (View v : shown()) {
                if (id != 0 && v.getId() == id) {
                    return press(v, false);
                }
            }
            return false;
        } else if (step.equals("touch") || step.startsWith("swipe:")) {
            float from = step.equals("swipe:left") ? 300 : 100, to = step.equals("swipe:right") ? 300 : 100;
            // The events go straight to the activity's onTouchEvent at fixed coordinates, whereas
            // on the device they reach the views first and the activity gets only those that no
            // view consumes.
            activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 200, 0));
            activity.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
            activity.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, to, 200, 0));
            return true;
        } else if (step.startsWith("type:")) {
            for (View v : shown()) {
                if (v instanceof EditText edit) {
                    // The whole text is set at once, not typed key by key as on the device.
                    edit.setText(arg);
                    Thread.sleep(300);
                    return true;
                }
            }
            for (View v : shown()) {
                if (v instanceof AbsListView list && list.isTextFilterEnabled()) {
                    list.setFilterText(arg);
                    Thread.sleep(300); // the filter queries on a thread of its own
                    return true;
                }
            }
            return false;
        } else if (!step.startsWith("tap:") && !step.startsWith("long:")) {
            System.out.println("(unknown step " + step + ")");
            return true;
        }
        boolean longPress = step.startsWith("long:");
        List<View> views = shown();
        for (boolean exact : new boolean[] {true, false}) {
            for (View v : views) {
                String text = v instanceof TextView t ? t.getText().toString() : null;
                if (text != null && (exact ? text.equals(arg) : text.contains(arg))) {
                    return press(v, longPress);
                }
            }
        }
        for (View v : views) {
            if (!longPress && v instanceof Spinner s && s.getAdapter() != null) {
                for (int n = 0; n < s.getAdapter().getCount(); n++) {
                    if (arg.equals(String.valueOf(s.getAdapter().getItem(n)))) {
                        s.setSelection(n);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // A press goes to the nearest clickable view up from v, or to the AdapterView row holding it.
    private static boolean press(View v, boolean longPress) {
        for (View c = v; c != null; c = c.getParent() instanceof View p ? p : null) {
            if (longPress ? c.isLongClickable() : c.isClickable()) {
                v = c;
                break;
            }
            if (c.getParent() instanceof AdapterView<?> list) {
                int position = list.getPositionForView(c);
                long id = list.getItemIdAtPosition(position);
                AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
                // A long press the listener does not consume ends in a tap on release.
                if (!longPress || l == null || !l.onItemLongClick(list, c, position, id)) {
                    list.performItemClick(c, position, id);
                }
                return true;
            }
        }
        if (longPress) {
            v.performLongClick();
        } else {
            v.performClick();
        }
        return true;
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    // The shown views, the dialog's first, depth-first; a Spinner's own views are left out.
    private List<View> shown() {
        List<View> views = new ArrayList<>();
        if (dialog() != null) {
            collect(dialog().getWindow().getDecorView(), views);
        }
        collect(screens.peek().get().getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View v, List<View> views) {
        if (v.isShown()) {
            views.add(v);
            if (v instanceof ViewGroup g && !(v instanceof Spinner)) {
                for (int n = 0; n < g.getChildCount(); n++) {
                    collect(g.getChildAt(n), views);
                }
            }
        }
    }

    private void print() {
        if (screens.isEmpty()) {
            System.out.println("== (no activity) ==");
            return;
        }
        Activity activity = screens.peek().get();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
        if (dialog() != null) {
            System.out.println("-- dialog --");
            print(dialog().getWindow().getDecorView(), "");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        toasts = ShadowToast.shownToastCount();
    }

    private static void print(View v, String indent) {
        if (!v.isShown()) {
            return;
        }
        String line = describe(v);
        if (line != null) {
            System.out.println(indent + line);
            indent += "  ";
        }
        if (v instanceof ViewGroup g && !(v instanceof Spinner)) {
            for (int n = 0; n < g.getChildCount(); n++) {
                print(g.getChildAt(n), indent);
            }
        }
    }

    private static String describe(View v) {
        String id;
        try {
            Resources res = v.getResources();
            id = v.getId() == View.NO_ID || !res.getResourcePackageName(v.getId()).equals(v.getContext().getPackageName())
                    ? null : res.getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            id = null;
        }
        if (v instanceof Spinner s) {
            List<View> views = new ArrayList<>();
            if (s.getSelectedView() != null) {
                collect(s.getSelectedView(), views);
            }
            for (View c : views) {
                if (c instanceof TextView t && t.length() > 0) {
                    return "<" + t.getText() + " \u25BE>";
                }
            }
            return "<" + s.getSelectedItem() + " \u25BE>";
        } else if (v instanceof SeekBar b) {
            return id + " " + b.getProgress() + "/" + b.getMax();
        } else if (v instanceof TextView t) {
            return t.length() == 0 ? null : t.getText().toString().replace('\n', ' ');
        }
        return v instanceof ImageView && id != null ? "[" + id + "]" : null;
    }
}
