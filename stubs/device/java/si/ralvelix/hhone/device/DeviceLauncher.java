package si.ralvelix.hhone.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

/**
 * Device stand-in: runs one of the app's activities in Robolectric as a user would, keeping the
 * main looper running in real time, and takes one command a line on standard input:
 * <pre>
 * key DPAD_UP|DPAD_DOWN|DPAD_LEFT|DPAD_RIGHT|DPAD_CENTER|BACK|ENTER|0..9
 * tap ID_NAME_OR_TEXT      click the view with that id name, or the view showing that text
 * text STRING              type STRING into the focused field
 * wait SECONDS
 * screenshot FILE.png
 * dump                     the visible views (id name, class, text) and the latest toast
 * broadcast ACTION         a system broadcast, e.g. android.intent.action.SCREEN_ON
 * quit
 * </pre>
 * Started by run.sh: {@code bash stubs/device/run.sh TvActivity}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceLauncher {

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String lastToast;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DeviceLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String name = System.getProperty("device.activity", "TvActivity");
        Device.boot(name.equals("TvActivity"));
        File storage = new File(System.getProperty("device.storage", "target/device-storage"));
        File data = RuntimeEnvironment.getApplication().getDataDir();
        Device.copyStorage(storage, data);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("si.ralvelix.hhone." + name);
        controller = Device.start(Robolectric.buildActivity(type));
        activity = controller.get();
        say("started " + name);
        followStartedActivities();

        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    commands.put(line.trim());
                }
            } catch (Exception ignored) {
            }
            commands.add("quit");
        }, "device-input");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            String command = commands.poll(20, TimeUnit.MILLISECONDS);
            runLooper(20);
            if (command == null || command.isEmpty() || command.startsWith("#")) {
                continue;
            }
            if (command.equals("quit")) {
                break;
            }
            try {
                execute(command);
            } catch (Exception e) {
                say("error: " + e);
            }
            runLooper(0);
            Device.act(activity);
            followStartedActivities();
            if (activity.isFinishing()) {
                say("the app finished");
                break;
            }
        }
        // The user leaves the app: it goes through onPause, onStop and onDestroy as on a device.
        Device.end(controller);
        // The process lives on a moment, as on a device, so background work can save its files.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(20);
            runLooper(20);
        }
        Device.endServices();
        Device.copyStorage(data, storage);
        say("quit");
    }

    private void execute(String command) throws Exception {
        String[] parts = command.split("\\s+", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "key":
                key(argument);
                break;
            case "tap":
                tap(argument);
                break;
            case "text":
                View focus = top().findFocus();
                if (!(focus instanceof EditText)) {
                    throw new IllegalStateException("no text field has the focus");
                }
                ((EditText) focus).setText(argument);
                say("typed " + argument);
                break;
            case "wait":
                long until = System.currentTimeMillis() + (long) (Double.parseDouble(argument) * 1000);
                while (System.currentTimeMillis() < until) {
                    Thread.sleep(20);
                    runLooper(20);
                }
                say("waited " + argument);
                break;
            case "screenshot":
                screenshot(argument);
                break;
            case "broadcast":
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(argument));
                say("broadcast " + argument);
                break;
            case "dump":
                for (View window : windows()) {
                    dump(window, 0);
                }
                say("toast: " + ShadowToast.getTextOfLatestToast());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + parts[0]);
        }
    }

    /**
     * Starts what the app asked Android to start: one of its own activities takes the screen (the
     * one before it goes to the background, or away when it finished); anything else is named.
     */
    private void followStartedActivities() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            if (component == null || !component.getPackageName().equals(activity.getPackageName())) {
                say("started " + (component != null ? component.flattenToShortString() : next.getAction() + (next.getData() != null ? " " + next.getData() : "")));
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
                if (activity.isFinishing()) {
                    Device.end(controller);
                } else {
                    controller.pause().stop();
                }
                controller = Device.start(Robolectric.buildActivity(type, next));
                activity = controller.get();
                say("started " + type.getSimpleName());
            } catch (ClassNotFoundException e) {
                say("error: " + e);
            }
        }
    }

    /** Moves the simulated clock on with real time and runs what is due on the main looper. */
    private void runLooper(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Device.act(activity);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            say("toast: " + toast);
        }
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The window the user sees on top: a showing dialog, or the activity. */
    private View top() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** What the user sees, topmost first: windows the app put over everything, then the top window. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            if (view.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                windows.add(0, view);
            }
        }
        windows.add(top());
        return windows;
    }

    private void key(String name) {
        int code = KeyEvent.keyCodeFromString(name.matches("\\d") ? "KEYCODE_" + name : "KEYCODE_" + name.toUpperCase());
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        Device.pressKey(activity, code);
        View focus = activity.getCurrentFocus();
        say("key " + name + (focus != null ? " (focus: " + idName(focus) + ")" : ""));
    }

    private void tap(String target) {
        View view = null;
        for (View window : windows()) {
            view = view != null ? view : find(window, target);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + target);
        }
        if (view.isFocusable()) {
            view.requestFocus();
        }
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                say("tapped " + target);
                return;
            }
        }
        View clickable = view;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
        say("tapped " + target);
    }

    private View find(View view, String target) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (target.equals(idName(view)) || (view instanceof TextView && target.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void dump(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            say("  ".repeat(depth) + (id.isEmpty() ? "-" : id) + " " + view.getClass().getSimpleName()
                    + (text.isEmpty() ? "" : " \"" + text + "\"") + (view.isFocused() ? " [focused]" : "")
                    + (view instanceof Checkable && ((Checkable) view).isChecked() ? " [checked]" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1);
            }
        }
    }

    private void screenshot(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            if (window != root) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                int horizontal = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                float x = horizontal == Gravity.RIGHT ? root.getWidth() - window.getWidth() - params.x
                        : horizontal == Gravity.LEFT ? params.x : (root.getWidth() - window.getWidth()) / 2f;
                float y = (params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? params.y : (root.getHeight() - window.getHeight()) / 2f;
                canvas.save();
                canvas.translate(x, y);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screenshot " + file);
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private static void say(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
