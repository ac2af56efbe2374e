package si.ralvelix.hhone.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.startup.InitializationProvider;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Device stand-in (Robolectric is the Android host): the device's own settings that the app reads.
 */
public final class Device {

    /** 127.0.0.1 as Android's little-endian int. */
    private static final int LOOPBACK = 0x0100007f;

    private Device() {
    }

    /**
     * Does what Android does for the app before its first activity: starts the content provider
     * that the manifest declares (androidx.startup, which initialises WorkManager) and joins
     * the Wi-Fi network, here on loopback. A television has a 1920x1080 screen and no touch
     * screen, so its windows are not in touch mode; a phone's are.
     */
    public static void boot(boolean television) {
        RuntimeEnvironment.setQualifiers(television ? "w960dp-h540dp-land-television-mdpi" : "w360dp-h640dp-port-mdpi");
        InstrumentationRegistry.getInstrumentation().setInTouchMode(!television);
        Robolectric.setupContentProvider(InitializationProvider.class, "si.ralvelix.hhone.androidx-startup");
        services.clear();
        if (!television) {
            // A phone has a rear and a front camera.
            for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                info.facing = facing;
                ShadowCamera.addCameraInfo(facing, info);
            }
        }
        pointWifiAtLoopback(RuntimeEnvironment.getApplication());
    }

    /**
     * Brings an activity on screen as Android does: an activity that finishes in onCreate is
     * neither started nor resumed.
     */
    public static <T extends Activity> ActivityController<T> start(ActivityController<T> controller) {
        controller.create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        }
        return controller;
    }

    /**
     * Takes an activity off the screen and ends it as Android does, through the lifecycle steps
     * that it reached.
     */
    public static void end(ActivityController<?> controller) {
        Lifecycle.State state = ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            controller.pause();
        }
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            controller.stop();
        }
        if (!controller.get().isDestroyed()) {
            controller.destroy();
        }
    }

    /**
     * Points the Wi-Fi settings (own address, DHCP address and netmask) at 127.0.0.1, so that the
     * app's broadcast discovery stays on this machine.
     */
    public static void pointWifiAtLoopback(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = LOOPBACK;
        // The all-ones netmask makes any address computed as ipAddress | ~netmask the loopback
        // address itself, whereas a real Wi-Fi network's narrower netmask gives a subnet broadcast
        // address that reaches other machines.
        dhcp.netmask = 0xffffffff;
        dhcp.gateway = LOOPBACK;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    /**
     * Presses and releases a key on the window on top (a showing dialog, or the activity), as the
     * remote control does. Robolectric's Activity.getCurrentFocus only returns what was set on its
     * shadow, so it is kept in step with the window's real focus before each event.
     */
    public static void pressKey(Activity activity, int keyCode) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
            KeyEvent event = new KeyEvent(action, keyCode);
            if (dialog != null && dialog.isShowing()) {
                dialog.dispatchKeyEvent(event);
            } else {
                activity.dispatchKeyEvent(event);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
    }

    /**
     * The device's storage outlives a run: the app's files and shared preferences are copied from
     * one data folder to another, at start from the device's storage and at the end back to it.
     */
    public static void copyStorage(File from, File to) throws IOException {
        for (String folder : new String[] {"files", "shared_prefs"}) {
            Path source = new File(from, folder).toPath();
            if (!Files.isDirectory(source)) {
                continue;
            }
            try (Stream<Path> paths = Files.walk(source)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Path target = new File(to, folder).toPath().resolve(source.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /**
     * Does what Android and its user do about the app's requests: the user agrees to a screen
     * capture that the activity asked for, and the services that the app starts or stops are run
     * or ended.
     */
    @SuppressWarnings("unchecked")
    public static void act(Activity activity) {
        Intent consent = ((MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (consent.getComponent().equals(request.intent.getComponent())) {
                // The user always agrees here, and the result data is a bare intent with only an
                // action, unlike Android, where the system shows a consent dialog that the user
                // may decline (RESULT_CANCELED comes back) and the granted result carries the
                // projection's data.
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent("device.screen.capture"));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            // One startId counter serves every service, so a service's first start may get 3 after
            // two others started; on Android each service counts its own start ids from 1.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                // A stopped service is destroyed at once here, even while bound, unlike Android,
                // which keeps it until its last client unbinds.
                service.destroy();
            }
        }
    }

    /** The app's process ends: its running services go with it. */
    public static void endServices() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /** The app's notifications that the system shows now. */
    public static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Taps the app's notification (an empty button), or its button with that title, as the system does. */
    public static void tapNotification(String button) throws PendingIntent.CanceledException {
        for (Notification notification : notifications()) {
            if (button.isEmpty() && notification.contentIntent != null) {
                // The notification stays in the list after the tap, unlike Android, which removes
                // a notification flagged FLAG_AUTO_CANCEL when its content is tapped.
                notification.contentIntent.send();
                return;
            }
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                if (button.equals(action.title.toString())) {
                    action.actionIntent.send();
                    return;
                }
            }
        }
        throw new IllegalArgumentException(button.isEmpty() ? "no notification" : "no notification button " + button);
    }
}
