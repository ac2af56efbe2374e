package si.ralvelix.hhone.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
 * home                     the user presses HOME: the app goes to the background and keeps running
 * launch                   the user taps the app's launcher icon: the app comes back to the front
 * call ringing|offhook|idle   the phone-state broadcast of a call
 * notification [BUTTON]    tap the app's notification, or one of its buttons by its title
 * swipe ID_NAME_OR_TEXT up|down|left|right   drag a finger across that view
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
    private boolean background;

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
                if (background) {
                    throw new IllegalStateException("the app is in the background");
                }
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
                // The app's own context sends the broadcast, so protected system actions such as
                // SCREEN_ON reach its receivers here, whereas on Android only the system may send
                // them and an app that tries gets a SecurityException.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(argument));
                say("broadcast " + argument);
                break;
            case "dump":
                for (View window : windows()) {
                    dump(window, 0);
                }
                for (Notification notification : Device.notifications()) {
                    StringBuilder line = new StringBuilder("notification: \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + "\" \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
                    for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                        line.append(" [").append(action.title).append("]");
                    }
                    say(line.toString());
                }
                say("toast: " + ShadowToast.getTextOfLatestToast() + (background ? " (the app is in the background)" : ""));
                break;
            case "home":
                if (!background) {
                    // Only onPause and onStop run, unlike Android, which also calls
                    // onUserLeaveHint and onSaveInstanceState when the user presses HOME.
                    controller.pause().stop();
                    background = true;
                }
                say("home");
                break;
            case "launch":
                toFront();
                say("launched " + activity.getClass().getSimpleName());
                break;
            case "call":
                if (!argument.matches("ringing|offhook|idle")) {
                    throw new IllegalArgumentException("unknown call state " + argument);
                }
                // Upper-casing turns "offhook" into "OFFHOOK", the value of
                // TelephonyManager.EXTRA_STATE_OFFHOOK. Every registered receiver gets the
                // broadcast here, with no incoming number, unlike Android, which delivers it only
                // to apps that hold READ_PHONE_STATE.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(TelephonyManager.EXTRA_STATE, argument.toUpperCase()));
                say("call " + argument);
                break;
            case "notification":
                Device.tapNotification(argument);
                say(argument.isEmpty() ? "tapped the notification" : "tapped the notification's " + argument);
                break;
            case "swipe":
                swipe(argument);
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
            if (component.getClassName().equals(activity.getClass().getName()) && !activity.isFinishing()
                    && (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                toFront();
                say("brought " + activity.getClass().getSimpleName() + " to the front");
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
                if (activity.isFinishing()) {
                    Device.end(controller);
                } else if (!background) {
                    controller.pause().stop();
                }
                controller = Device.start(Robolectric.buildActivity(type, next));
                activity = controller.get();
                background = false;
                say("started " + type.getSimpleName());
            } catch (ClassNotFoundException e) {
                say("error: " + e);
            }
        }
    }

    /** The app's activity comes back from the background, through onRestart, onStart and onResume. */
    private void toFront() {
        if (background) {
            controller.restart().resume().windowFocusChanged(true);
            background = false;
        }
    }

    /**
     * Drags a finger from the middle of a view half the window's size up, down, left or right, as
     * touch events (down, moves, up) through the view's window.
     */
    private void swipe(String argument) {
        int cut = argument.lastIndexOf(' ');
        String target = cut > 0 ? argument.substring(0, cut) : argument;
        String direction = cut > 0 ? argument.substring(cut + 1) : "";
        if (!direction.matches("up|down|left|right")) {
            throw new IllegalArgumentException("swipe " + target + " up, down, left or right");
        }
        View view = findOnScreen(target);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        float dx = direction.equals("left") ? -root.getWidth() / 2f : direction.equals("right") ? root.getWidth() / 2f : 0;
        float dy = direction.equals("up") ? -root.getHeight() / 2f : direction.equals("down") ? root.getHeight() / 2f : 0;
        long downTime = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x + dx * step / 10, y + dy * step / 10, 0);
            // The events go straight to the root view with one pointer, a fixed 0 meta state and
            // ten evenly spaced steps, unlike Android, whose input system gives a real drag its
            // own timing and batched move history.
            root.dispatchTouchEvent(event);
            event.recycle();
            runLooper(10);
        }
        say("swiped " + target + " " + direction);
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
        if (!background) {
            windows.add(top());
        }
        return windows;
    }

    private void key(String name) {
        if (background) {
            throw new IllegalStateException("the app is in the background");
        }
        int code = KeyEvent.keyCodeFromString(name.matches("\\d") ? "KEYCODE_" + name : "KEYCODE_" + name.toUpperCase());
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        Device.pressKey(activity, code);
        View focus = activity.getCurrentFocus();
        say("key " + name + (focus != null ? " (focus: " + idName(focus) + ")" : ""));
    }

    private void tap(String target) {
        View view = findOnScreen(target);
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
        // performClick runs the listener without touch events, pressed state or ripple, unlike a
        // real finger, whose down and up pass through onTouchEvent first; a view with no clickable
        // ancestor ends at the root, and that root gets the click.
        clickable.performClick();
        say("tapped " + target);
    }

    /** The view with that id name or text in what the user sees, topmost window first. */
    private View findOnScreen(String target) {
        for (View window : windows()) {
            View view = find(window, target);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + target);
    }

    private View find(View view, String target) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (target.equals(idName(view)) || (view instanceof TextView && target.equals(((TextView) view).getText().toString().trim()))) {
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
        if (!background) {
            root.draw(canvas);
        }
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            if (window != root) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                int horizontal = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                float x = horizontal == Gravity.RIGHT ? root.getWidth() - window.getWidth() - params.x
                        : horizontal == Gravity.LEFT ? params.x : (root.getWidth() - window.getWidth()) / 2f;
                // Only LEFT, RIGHT and TOP gravity use the layout's x and y; any other gravity
                // centres the overlay, so BOTTOM ignores params.y, unlike the window manager,
                // which measures y up from the bottom edge.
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
