package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.syvivio.upixarena.TestHost;
import com.syvivio.upixarena.Views.ActivityFullScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The run command's launch class, not a test (surefire's patterns leave it out): it does
 * Robolectric's host part only. It starts the launcher activity, lets time pass on the main
 * looper in step with the real clock, starts the activities the app asks for and hands their
 * results back, and carries out the person's steps of -Drun.steps (separated by ';'):
 * wait:S, tap:ID, item:ID:N (list row), seek:ID:N (drag a seek bar to N), touch:ID:FX,FY (at a
 * fraction of the view's size), text:ID:TEXT, menu:ID (the toolbar menu's item), back, shake,
 * offline / online (the network is lost / back), ws:LINE (to the WebSocket stand-in).
 * The phone it stands for has an accelerometer, a camera flash, a media player, a browser and a
 * mail app. The top window is drawn every 100 ms, as a phone draws its frames, so that view
 * animations run. Each screen's texts are printed and saved as NN-Screen.png in target/run (or
 * -Drun.out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {

    private static final DataSource NONE = DataSource.toDataSource("none");
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final File out = new File(System.getProperty("run.out", "target/run"));
    private int shots;
    private String lastScreen = "";
    private Object lastDialog;
    private CharSequence lastToast;
    private Bitmap frame;

    @Test
    public void run() throws Exception {
        out.mkdirs();
        ShadowChoreographer.setPaused(true);
        // The phone's media player knows each sound's length (Robolectric's knows none).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(NONE));
        // The phone has a back camera with a flash.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", flash);
        // A browser and a mail app are installed: links and mails leave the app.
        ComponentName outside = new ComponentName("outside.apps", "outside.apps.Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(outside);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addAction(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : new String[]{"http", "https", "market", "mailto"}) filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(outside, filter);
        start(new Intent(Intent.ACTION_MAIN).setClassName("com.syvivio.upixarena",
                "com.syvivio.upixarena.Views.SplashScreenActivity"));
        String steps = System.getProperty("run.steps", "wait:4;tap:switch_cgu_accept;wait:12");
        for (String step : steps.split(";")) {
            step(step.trim());
        }
        snapshot(true);
    }

    private void step(String step) throws Exception {
        System.out.println(">>> " + step);
        String[] p = step.split(":", 3);
        Activity a = top();
        switch (p[0]) {
            case "wait":
                pass(Duration.ofMillis((long) (Double.parseDouble(p[1]) * 1000)));
                return;
            case "tap":
                find(p[1]).performClick();
                break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) find(p[1]);
                int pos = Integer.parseInt(p[2]);
                if (pos > list.getLastVisiblePosition()) {
                    list.setSelection(pos);
                    pass(Duration.ofMillis(100));
                }
                list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos,
                        list.getItemIdAtPosition(pos));
                break;
            case "seek":
                SeekBar bar = (SeekBar) find(p[1]);
                float from = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                        * bar.getProgress() / (float) bar.getMax();
                float to = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                        * Integer.parseInt(p[2]) / (float) bar.getMax();
                touch(bar, MotionEvent.ACTION_DOWN, from, bar.getHeight() / 2f);
                touch(bar, MotionEvent.ACTION_MOVE, to, bar.getHeight() / 2f);
                touch(bar, MotionEvent.ACTION_UP, to, bar.getHeight() / 2f);
                break;
            case "touch":
                View v = find(p[1]);
                String[] at = p[2].split(",");
                float x = Float.parseFloat(at[0]) * v.getWidth();
                float y = Float.parseFloat(at[1]) * v.getHeight();
                touch(v, MotionEvent.ACTION_DOWN, x, y);
                touch(v, MotionEvent.ACTION_UP, x, y);
                break;
            case "text":
                ((TextView) find(p[1])).setText(p[2]);
                break;
            case "menu":
                Menu menu = ((Toolbar) find("toolbar")).getMenu();
                MenuItem item = menu.findItem(TestHost.id(p[1]));
                if (item == null || !item.isVisible()) throw new IllegalStateException("no menu item " + p[1] + " on " + a);
                menu.performIdentifierAction(item.getItemId(), 0);
                break;
            case "offline":
            case "online":
                TestHost.network(p[0].equals("online"));
                break;
            case "shake":
                SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                        .setValues(new float[]{0f, 3 * SensorManager.GRAVITY_EARTH, 0f}).build());
                break;
            case "back":
                a.onBackPressed();
                break;
            case "ws":
                TestHost.ws(step.substring(3));
                break;
            default:
                throw new IllegalArgumentException(step);
        }
        pass(Duration.ofMillis(300));
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Lets the app run for the given time, as the host would. */
    private void pass(Duration d) throws Exception {
        for (long t = 0; t < d.toMillis(); t += 100) {
            TestHost.pass(100);
            host();
            View decor = top().getWindow().getDecorView();
            if (decor.getWidth() > 0) {
                if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                    frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                }
                long drawn = System.nanoTime();
                draw(decor, new Canvas(frame));
                // The looper's clock keeps step with the real time the frame took.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - drawn));
            }
            snapshot(false);
        }
    }

    /** Starts what the top activity asked for, and returns a finished activity's result. */
    private void host() {
        Activity a = top();
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        if (next != null) {
            Intent i = next.intent;
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(a.getPackageName())) {
                stack.peek().pause().stop();
                start(i);
            } else {
                System.out.println("    [opens outside the app] " + i);
            }
        }
        for (ActivityController<? extends Activity> c : stack.toArray(new ActivityController[0])) {
            Activity f = c.get();
            if (!f.isFinishing() || stack.size() == 1) continue;
            boolean wasTop = c == stack.peek();
            stack.remove(c);
            c.pause().stop().destroy();
            System.out.println("    [" + f.getClass().getSimpleName() + " finished, result " + shadowOf(f).getResultCode() + "]");
            if (wasTop) {
                try {
                    shadowOf(top()).receiveResult(f.getIntent(), shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
                } catch (NullPointerException notForResult) {
                    // started without a result
                }
                stack.peek().restart().resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent i) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            System.out.println("    [starts " + c.getSimpleName() + "]");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, i);
            // The phone has an accelerometer.
            shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE))
                    .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            stack.push(controller.setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private View find(String name) {
        Activity a = top();
        int id = TestHost.id(name);
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        if (v == null) v = a.findViewById(id);
        if (v == null) throw new IllegalStateException("no view " + name + " on " + a);
        return v;
    }

    /** Prints the top screen's texts and saves a PNG when the screen changed (or always). */
    private void snapshot(boolean always) throws Exception {
        Activity a = top();
        if (a.getWindow().getDecorView().getWidth() == 0) return; // not laid out yet
        Dialog d = ShadowDialog.getLatestDialog();
        boolean dialog = d != null && d.isShowing();
        View root = dialog ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        boolean full = a.getClass() == ActivityFullScreen.class;
        collect(a.getWindow().getDecorView(), texts, full ? a.getWindow().getDecorView().getWidth() : 0);
        if (dialog) {
            texts.append("\n    dialog:");
            collect(root, texts, 0);
        }
        String screen = a.getClass().getSimpleName() + texts;
        // A clock that ticks is not a new screen, a countdown or a colour is.
        String seen = full ? screen : screen.replaceAll("[0-9]", "");
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("    [toast] " + toast);
            lastToast = toast;
        }
        if (!always && seen.equals(lastScreen) && (dialog ? d : null) == lastDialog) return;
        lastScreen = seen;
        lastDialog = dialog ? d : null;
        File png = new File(out, String.format("%02d-%s.png", ++shots, a.getClass().getSimpleName()));
        System.out.println("=== " + png + "\n    " + screen);
        View shot = root.getWidth() > 0 ? root : a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, shot.getWidth()), Math.max(1, shot.getHeight()),
                Bitmap.Config.ARGB_8888);
        draw(shot, new Canvas(b));
        try (FileOutputStream f = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }

    /** Draws a window's views at the current uptime, as Android's ViewRootImpl does for each frame. */
    private static void draw(View root, Canvas canvas) {
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(canvas);
    }

    /** The shown texts, and the colour of a view as wide as screenWidth (the full screen's). */
    private static void collect(View v, StringBuilder sb, int screenWidth) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" | ").append(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v.getBackground() instanceof ColorDrawable && v.getWidth() == screenWidth && screenWidth > 0) {
            sb.append(" | #").append(Integer.toHexString(((ColorDrawable) v.getBackground()).getColor()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb, screenWidth);
            }
        }
    }
}
