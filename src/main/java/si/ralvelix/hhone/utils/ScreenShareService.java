/*
 * Captures the device screen through MediaProjection into an ImageReader and passes each RGBA
 * frame to the native GStreamerManagement pipeline once that pipeline is launched. It runs as a
 * foreground service, so the capture can continue with no activity on screen. It also draws a
 * draggable floating icon and a popup menu as overlay windows, and keeps one notification whose
 * action buttons track presentation pause/resume, release and lock/unlock/acquire. Capture starts
 * from an intent with SCREENSHARE_ACTION_START that carries the projection result data,
 * TransmissionParameters and a density. Menu, status and user-interaction changes arrive as Otto
 * bus events after onCreate registers the service. The Status and GStreamerManagement singletons
 * hold the shared state that the menu, the notification and the frame callback read.
 */
package si.ralvelix.hhone.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;

import com.squareup.otto.Subscribe;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.ralvelix.hhone.R;
import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.MenuEvent;
import si.ralvelix.hhone.events.PresenterAcquiredEvent;
import si.ralvelix.hhone.events.StatusChangedEvent;
import si.ralvelix.hhone.events.UserInteractionEvent;
import si.ralvelix.hhone.singleton.GStreamerManagement;
import si.ralvelix.hhone.singleton.Status;

/**
 * Service taking care of screen capture
 */
public class ScreenShareService extends Service {

	public static Logger logger = LoggerFactory.getLogger("ScreenShareService");

	/**
	 * onStartCommand starts capture only for intents with this action; it ignores any other
	 * action.
	 */
	public final static String SCREENSHARE_ACTION_START = "SCREENSHARE_ACTION_START";

	/**
	 * Extra keys that onStartCommand reads: the projection result Intent, the
	 * TransmissionParameters parcelable and an int density. A missing density reads as -1, and
	 * then capture is not started.
	 */
	public final static String SCREENSHARE_EXTRA_DATA = "SCREENSHARE_EXTRA_DATA";
	public final static String SCREENSHARE_EXTRA_DENSITY = "SCREENSHARE_EXTRA_DENSITY";
	public final static String SCREENSHARE_EXTRA_PARAMETERS = "SCREENSHARE_EXTRA_PARAMETERS";

	// NOTIFICATION
	private final static String NOTIFICATION_CHANNEL_ID = "modena-channel-001";
	/**
	 * Set to a random value in onCreate and shared by every PendingIntent this service builds. The
	 * PendingIntents are told apart only by the action of their Intent, so FLAG_UPDATE_CURRENT
	 * updates an entry only when the action matches.
	 */
	private static int NOTIFICATION_REQUEST_CODE;
	/**
	 * Fixed to Integer.MAX_VALUE in onCreate. startForeground and every later notify use this id,
	 * so each update replaces the single foreground notification instead of adding a new one.
	 */
	private static int NOTIFICATION_ID;

	/**
	 * Both singletons are set once in onCreate and then read by the bus handlers, the menu code
	 * and the ImageReader frame callback.
	 */
	private volatile Status status = null;
	private volatile GStreamerManagement gStreamerManagement = null;
	private MulticamRotationManager mMulticamRotationManager;

	private NotificationManager notificationManager = null;
	/**
	 * Once onPresenterAcquiredEvent fills this list, it holds exactly three notification buttons
	 * in a fixed order: slot 0 is pause/resume, slot 1 is release, and slot 2 is
	 * lock/unlock/acquire. The other handlers replace entries by index, so this order must stay
	 * the same.
	 */
	private final List<NotificationCompat.Action> mNotificationActions = new ArrayList<>();

	// MOBILE MENU
	/**
	 * Window manager to present menu icon and menu
	 */
	private WindowManager windowManager = null;

	/**
	 * View of 3 dots menu icon
	 */
	private ImageView menuIcon = null;

	/**
	 * View of the menu
	 */
	private FrameLayout menuFrameLayout = null;
	/**
	 * openMenu calls createMenu each time, which builds a new card and attaches it to a newly
	 * inflated menuFrameLayout.
	 */
	private CardView menuCardView = null;
	/**
	 * Each item row is shown or hidden by setMenuItemsVisibility. The rows stay null until the
	 * first createMenu, and the null checks there skip them until then.
	 */
	private FrameLayout presentationAcquireFrameLayout = null;
	private FrameLayout presentationAddFrameLayout = null;
	private FrameLayout presentationPauseFrameLayout = null;
	private FrameLayout presentationResumeFrameLayout = null;
	private FrameLayout presentationReleaseFrameLayout = null;
	private FrameLayout presentationLockFrameLayout = null;
	private FrameLayout presentationUnlockFrameLayout = null;
	private FrameLayout webcamAddFrameLayout = null;
	private FrameLayout webcamRemoveFrameLayout = null;
	private FrameLayout settingsFrameLayout = null;
	private FrameLayout disconnectFrameLayout = null;

	/**
	 * Y position of the touch event within the menu icon
	 */
	float eventPositionY;

	/**
	 * Y position of the screen capture menu icon
	 */
	float menuPositionY;

	/**
	 * Time when the event on the screen capture menu icon was made
	 */
	long actionDownTime;

	private MediaProjectionCallback mediaProjectionCallback;
	/**
	 * A non-null value tells screenshareStop that there is a display to release and a projection
	 * to stop.
	 */
	private VirtualDisplay virtualDisplay = null;
	private MediaProjection mediaProjection = null;
	/**
	 * Created again on each capture start, with room for only one image at a time.
	 */
	private ImageReader imageReader;

	/**
	 * Runs when the system ends the projection. The frame listener is detached first so that no
	 * frame is handled after the stop. mediaProjection is cleared so destroyMediaProjection will
	 * not unregister or stop it again. screenshareStop then releases the presenter and the
	 * display.
	 */
	private class MediaProjectionCallback extends MediaProjection.Callback {
		@Override
		public void onStop() {
			logger.info("ScreenShareService - MediaProjectionCallback - MediaProjectionCallback onStop");
			imageReader.setOnImageAvailableListener(null,null);
			logger.info("ScreenShareService - MediaProjectionCallback - Recording Stopped");
			mediaProjection = null;

			screenshareStop();
		}
	}

	private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {

		// Belongs to the listener instance, which is a field of the service, so the frame
		// dimensions are logged once per service instance.
		private boolean logDimensions = true;

		@Override
		public void onImageAvailable(ImageReader reader) {
			try {
				// The reader was created with maxImages 1, so each image must be closed before the
				// next one can be acquired. For that reason the image is closed even when its
				// frame is not forwarded.
				Image image = reader.acquireNextImage();

				if (image != null) {

					// A frame is forwarded only when the mirror pipeline state is NATIVE_LAUNCHED
					// or a later state in the enum order. Frames that arrive earlier are dropped,
					// but the image is still closed below.
					if (gStreamerManagement.mirrorSendingPipelineState.compareTo(GStreamerManagement.PipelineState.NATIVE_LAUNCHED) >= 0) {

						Image.Plane[] planes = image.getPlanes();
						ByteBuffer buffer = planes[0].getBuffer();

						if (buffer == null) {
							image.close();
							return;
						}

						int width = image.getWidth();
						// The bytes per pixel come from TransmissionParameters.BPP, to match the
						// RGBA_8888 format the reader was created with.
						int pixelStride = TransmissionParameters.BPP;
						int rowStride = planes[0].getRowStride();
						// Example: with width 1080, BPP 4 and rowStride 4352, rowPadding is 4352 -
						// 4320 = 32 bytes, so widthStride is 1080 + 32/4 = 1088 pixels per row.
						int rowPadding = rowStride - pixelStride * width;
						// row length in pixels, including padding
						int widthStride = width + rowPadding / pixelStride;
						int height = image.getHeight();

						if (logDimensions) {
							logDimensions = false;
							logger.warn("ScreenShareService - imageAvailableListener - height = " + height + ", width = " + width + ", widthStride = " + widthStride);
						}

						// widthStride is passed along with width, so the native side gets the row
						// length the buffer actually uses, padding included.
						gStreamerManagement.nativeSetScreenFrame(buffer, width, height, TransmissionParameters.BPP, widthStride);
					}

					image.close();
				}
			} catch (Exception e) {
				logger.error("ScreenShareService - imageAvailableListener - Error when managing the image from imageReader",e);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound. It is only started and stopped.
		return null;
	}

	@Override
	public void onCreate() {
		logger.info("ScreenShareService - onCreate");

		// Any exception from bus registration is ignored, and setup goes on without it.
		try {
			BusProvider.getInstance().register(this);
		} catch (Exception e) {
		}

		status = Status.getInstance();
		// This getInstance call is paired with GStreamerManagement.unrefInstance in onDestroy.
		gStreamerManagement = GStreamerManagement.getInstance(this);

		// MOBILE MENU
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		mMulticamRotationManager = MulticamRotationManager.getInstance(status, gStreamerManagement);
		// The rotation manager receives the default display; onConfigurationChanged then asks it
		// to rotate the camera.
		mMulticamRotationManager.setScreenShareServiceDisplay(windowManager.getDefaultDisplay());

		// menu icon
		menuIcon = new ImageView(this);
		// The icon is created here, but it appears on screen only when showMenuIcon adds it to the
		// window manager.
		menuIcon.setImageResource(R.drawable.three_dots_white_black_bkgd);

		// nextInt(Integer.MAX_VALUE) gives a value from 0 to Integer.MAX_VALUE - 1.
		NOTIFICATION_REQUEST_CODE = new Random().nextInt(Integer.MAX_VALUE);
		NOTIFICATION_ID = Integer.MAX_VALUE;

		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// From API 26 onward a notification must have a channel, so the channel is created before
		// startForeground posts the notification.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mNotificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Modena Channel", NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(mNotificationChannel);
		}

		// The first notification has no action buttons. onPresenterAcquiredEvent adds them later.
		startForeground(NOTIFICATION_ID, buildNotification(null));
	}

	@Override
	public void onDestroy() {
		logger.info("ScreenShareService - onDestroy");

		// Capture is stopped first, so the presenter is released and the projection ended while
		// the bus and the notification are still in place.
		screenshareStop();

		try {
			BusProvider.getInstance().unregister(this);
			// cancelAll also removes the foreground notification.
			if (notificationManager!= null) notificationManager.cancelAll();
		} catch (Exception e) {
		}

		// remove mobile menu
		if (menuIcon != null) {
			try {
				// removeView throws if the icon was never added or was already removed. The
				// exception is swallowed.
				windowManager.removeView(menuIcon);
			} catch (Exception e) {}
		}
		closeMenu();

		// Balances the getInstance call in onCreate.
		GStreamerManagement.unrefInstance(gStreamerManagement);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// When the app's task is removed, this only clears the notifications. The service itself
		// is not stopped here.
		super.onTaskRemoved(rootIntent);

		logger.info("ScreenShareService - onTaskRemoved");

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			logger.info("ScreenShareService - onTaskRemoved - cancelAll");
			nm.cancelAll();
		} catch (Exception e) {
			logger.info("ScreenShareService - onTaskRemoved - cancelAll Exception = " + e.getMessage());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The new orientation is stored before the camera and pipeline rotation are updated. The
		// screen transmission dimensions are recomputed only while connected.
		status.currentOrientation = newConfig.orientation;
		// on orientation change adjust screen layout
		logger.info("ScreenShareService - onConfigurationChanged - " + "Changing layout of player page...");

		mMulticamRotationManager.rotateCamera();

		gStreamerManagement.updateRotation();

		if (status.amIConnected) {
			gStreamerManagement.updateScreenTXDimensions();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Returning START_NOT_STICKY means the system does not recreate the service after it is
		// killed, because the projection data cannot be replayed.
		if (intent != null && intent.getAction() != null && SCREENSHARE_ACTION_START.equals(intent.getAction())) {

			Intent data = intent.getParcelableExtra(SCREENSHARE_EXTRA_DATA);
			TransmissionParameters parameters = intent.getParcelableExtra(SCREENSHARE_EXTRA_PARAMETERS);
			int density = intent.getIntExtra(SCREENSHARE_EXTRA_DENSITY, -1);

			// data may still be null. In that case screenshareStart skips the projection setup but
			// still calls presenterAcquire or presenterAdd.
			if (parameters != null && density != -1) {
				screenshareStart(data, parameters, density);
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Builds a vertical white card of eleven rows. Each row is a white frame holding one black
	 * TextView, and the TextView's click listener posts the matching user-interaction event.
	 */
	private void createMenu() {

		FrameLayout.LayoutParams matchParent = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// All rows share these margins, which scale with pxTextSize. Example: a pxTextSize of 40
		// gives left and right margins of 30 px and top and bottom margins of 10 px.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		layoutParams.leftMargin = (int)(status.pxTextSize*0.75);
		layoutParams.rightMargin = (int)(status.pxTextSize*0.75);
		layoutParams.topMargin = (int)(status.pxTextSize*0.25);
		layoutParams.bottomMargin = (int)(status.pxTextSize*0.25);

		// card
		menuCardView = new CardView(this);
		menuCardView.setCardElevation(20);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundColor(Color.WHITE);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// The rows are added in the order they appear in the menu.
		menuCardView.addView(linearLayout, matchParent);

		// presentation START

		presentationAcquireFrameLayout = new FrameLayout(this);
		presentationAcquireFrameLayout.setBackgroundColor(Color.WHITE);
		linearLayout.addView(presentationAcquireFrameLayout, linearParams);

		TextView presentationAcquireTextView = new TextView(this);
		presentationAcquireTextView.setText(R.string.MOBILE_MENU_PRESENTATION_START);
		presentationAcquireTextView.setTextColor(Color.BLACK);
		presentationAcquireTextView.setTypeface(status.font);
		presentationAcquireTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
		// The click listener sits on the TextView, which fills the row width apart from the
		// margins. A tap on the margin goes to the frame instead.
		presentationAcquireTextView.setOnClickListener(presentationAcquire_Click);

		presentationAcquireFrameLayout.addView(presentationAcquireTextView, layoutParams);

		// presentation ADD

		presentationAddFrameLayout = new FrameLayout(this);
		presentationAddFrameLayout.setBackgroundColor(Color.WHITE);
		linearLayout.addView(presentationAddFrameLayout, linearParams);

		TextView presentationAddTextView = new TextView(this);
		presentationAddTextView.setText(R.string.MOBILE_MENU_PRESENTATION_ADD);
		presentationAddTextView.setTextColor(Color.BLACK);
		presentationAddTextView.setTypeface(status.font);
		presentationAddTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
		presentationAddTextView.setOnClickListener(presentationAdd_Click);

		presentationAddFrameLayout.addView(presentationAddTextView, layoutParams);

		// presentation PAUSE

		presentationPauseFrameLayout = new FrameLayout(this);
		presentationPauseFrameLayout.setBackgroundColor(Color.WHITE);
		linearLayout.addView(presentationPauseFrameLayout, linearParams);

		TextView presentationPauseTextView = new TextView(this);
		presentationPauseTextView.setText(R.string.MOBILE_MENU_PRESENTATION_PAUSE);
		presentationPauseTextView.setTextColor(Color.BLACK);
		presentationPauseTextView.setTypeface(status.font);
		presentationPauseTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
		presentationPauseTextView.setOnClickListener(presentationPause_Click);

		presentationPauseFrameLayout.addView(presentationPauseTextView, layoutParams);

		// presentation RESUME

		presentationResumeFrameLayout = new FrameLayout(this);
		presentationResumeFrameLayout.setBackgroundColor(Color.WHITE);
		linearLayout.addView(presentationResumeFrameLayout, linearParams);

		TextView presentationResumeTextView = new TextView(this);
		presentationResumeTextView.setText(R.string.MOBILE_MENU_PRESENTATION_RESUME);
		presentationResumeTextView.setTextColor(Color.BLACK);
		presentationResumeTextView.setTypeface(status.font);
		presentationResumeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
		presentationResumeTextView.setOnClickListener(presentationResume_Click);

		presentationResumeFrameLayout.addView(presentationResumeTextView, layoutParams);

		// presentation STOP

		presentationReleaseFrameLayout = new FrameLayout(this);
		presentationReleaseFrameLayout.setBackgroundColor(Color.WHITE);
		linearLayout.addView(presentationReleaseFrameLayout, linearParams);

		TextView presentationStopTextView = new TextView(this);
		presentationStopTextView.setText(R.string.MOBILE_MENU_PRESENTATION_STOP);
		presentationStopTextView.setTextColor(Color.BLACK);
		presentationStopTextView.setTypeface(status.font);
		presentationStopTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
		presentationStopTextView.setOnClickListener(presentationRelease_Click);

		presentationReleaseFrameLayout.addView(presentationStopTextView, layoutParams);

		// presentation LOCK

		presentationLockFrameLayout = new FrameLayout(this);
		presentationLockFrameLayout.setBackgroundColor(Color.WHITE);
		linearLayout.addView(presentationLockFrameLayout, linearParams);

		TextView presentationLockTextView = new TextView(this);
		presentationLockTextView.setText(R.string.MOBILE_MENU_PRESENTATION_LOCK);
		presentationLockTextView.setTextColor(Color.BLACK);
		presentationLockTextView.setTypeface(status.font);
		presentationLockTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
		presentationLockTextView.setOnClickListener(presentationLock_Click);

		presentationLockFrameLayout.addView(presentationLockTextView, layoutParams);

		// presentation UNLOCK

		presentationUnlockFrameLayout = new FrameLayout(this);
		presentationUnlockFrameLayout.setBackgroundColor(Color.WHITE);
		linearLayout.addView(presentationUnlockFrameLayout, linearParams);

		TextView presentationUnlockTextView = new TextView(this);
		presentationUnlockTextView.setText(R.string.MOBILE_MENU_PRESENTATION_UNLOCK);
		presentationUnlockTextView.setTextColor(Color.BLACK);
		presentationUnlockTextView.setTypeface(status.font);
		presentationUnlockTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
		presentationUnlockTextView.setOnClickListener(presentationUnlock_Click);

		presentationUnlockFrameLayout.addView(presentationUnlockTextView, layoutParams);

		// webcam ADD

		webcamAddFrameLayout = new FrameLayout(this);
		webcamAddFrameLayout.setBackgroundColor(Color.WHITE);
		linearLayout.addView(webcamAddFrameLayout, linearParams);

		TextView webcamAddTextView = new TextView(this);
		webcamAddTextView.setText(R.string.MOBILE_MENU_ADDCAMERA);
		webcamAddTextView.setTextColor(Color.BLACK);
		webcamAddTextView.setTypeface(status.font);
		webcamAddTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
		webcamAddTextView.setOnClickListener(webcamAdd_Click);

		webcamAddFrameLayout.addView(webcamAddTextView, layoutParams);

		// webcam REMOVE

		webcamRemoveFrameLayout = new FrameLayout(this);
		webcamRemoveFrameLayout.setBackgroundColor(Color.WHITE);
		linearLayout.addView(webcamRemoveFrameLayout, linearParams);

		TextView webcamRemoveTextView = new TextView(this);
		webcamRemoveTextView.setText(R.string.MOBILE_MENU_REMOVECAMERA);
		webcamRemoveTextView.setTextColor(Color.BLACK);
		webcamRemoveTextView.setTypeface(status.font);
		webcamRemoveTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
		webcamRemoveTextView.setOnClickListener(webcamRemove_Click);

		webcamRemoveFrameLayout.addView(webcamRemoveTextView, layoutParams);

		// settings

		settingsFrameLayout = new FrameLayout(this);
		settingsFrameLayout.setBackgroundColor(Color.WHITE);
		linearLayout.addView(settingsFrameLayout, linearParams);

		TextView settingsTextView = new TextView(this);
		settingsTextView.setText(R.string.MOBILE_MENU_SETTINGS);
		settingsTextView.setTextColor(Color.BLACK);
		settingsTextView.setTypeface(status.font);
		settingsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
		settingsTextView.setOnClickListener(settings_Click);

		settingsFrameLayout.addView(settingsTextView, layoutParams);

		// disconnect

		disconnectFrameLayout = new FrameLayout(this);
		disconnectFrameLayout.setBackgroundColor(Color.WHITE);
		linearLayout.addView(disconnectFrameLayout, linearParams);

		TextView disconnectTextView = new TextView(this);
		disconnectTextView.setText(R.string.MOBILE_MENU_DISCONNECT);
		disconnectTextView.setTextColor(Color.BLACK);
		disconnectTextView.setTypeface(status.font);
		disconnectTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
		disconnectTextView.setOnClickListener(disconnect_Click);

		disconnectFrameLayout.addView(disconnectTextView, layoutParams);
	}

	/**
	 * Depending on connection, presenters, pipeline state and conference parameters - show or hide items in menu
	 */
	private void setMenuItemsVisibility() {

		// Each row's visibility depends on the connection, the presenter map keyed by session id,
		// the lock flag and the pipeline state. Any exception is logged, so rows set before it
		// keep their new state.
		try {
			// presentationAcquire
			if (presentationAcquireFrameLayout != null) {
				// Example: with presenters {me, other}, Acquire is shown. With presenters {me}
				// alone, it is hidden. It is also hidden when the presentation is locked or there
				// is no connection.
				if (status.amIConnected && !status.presenterLocked && (!status.presenters.containsKey(status.sessionID) || (status.presenters.containsKey(status.sessionID) && status.presenters.size() > 1))) {
					presentationAcquireFrameLayout.setVisibility(View.VISIBLE);
				} else {
					presentationAcquireFrameLayout.setVisibility(View.GONE);
				}
			}

			// presentationAdd
			if (presentationAddFrameLayout != null) {
				// Example: with maxPresenters 4 and three presenters that do not include me, Add
				// is shown. With four presenters it is hidden, and with no presenters it is hidden
				// too, because Acquire covers that case.
				if (status.amIConnected && !status.presenters.containsKey(status.sessionID) && status.presenters.size() >= 1 && status.presenters.size() < status.maxPresenters && !status.presenterLocked) {
					presentationAddFrameLayout.setVisibility(View.VISIBLE);
				} else {
					presentationAddFrameLayout.setVisibility(View.GONE);
				}
			}

			// presentationPause
			if (presentationPauseFrameLayout != null) {
				// Pause and Resume depend on the same paused flag, so only one of them can be
				// shown at a time, and neither is shown unless this session is a presenter.
				PresenterInfo presenter = status.presenters.get(status.sessionID);
				if (status.amIConnected && presenter != null) {
					if (!presenter.paused) {
						presentationPauseFrameLayout.setVisibility(View.VISIBLE);
					} else {
						presentationPauseFrameLayout.setVisibility(View.GONE);
					}
				} else {
					presentationPauseFrameLayout.setVisibility(View.GONE);
				}
			}

			// presentationResume
			if (presentationResumeFrameLayout != null) {
				PresenterInfo presenter = status.presenters.get(status.sessionID);
				if (status.amIConnected && presenter != null) {
					if (presenter.paused) {
						presentationResumeFrameLayout.setVisibility(View.VISIBLE);
					} else {
						presentationResumeFrameLayout.setVisibility(View.GONE);
					}
				} else {
					presentationResumeFrameLayout.setVisibility(View.GONE);
				}
			}

			// presentationRelease
			if (presentationReleaseFrameLayout != null) {
				if (status.amIConnected && status.presenters.containsKey(status.sessionID)) {
					presentationReleaseFrameLayout.setVisibility(View.VISIBLE);
				} else {
					presentationReleaseFrameLayout.setVisibility(View.GONE);
				}
			}

			// presentationLock
			if (presentationLockFrameLayout != null) {
				// Lock and Unlock are offered only to a sole presenter. presenterLocked decides
				// which one is shown.
				if (status.amIConnected && status.presenters.containsKey(status.sessionID) && status.presenters.size() == 1 && !status.presenterLocked) {
					presentationLockFrameLayout.setVisibility(View.VISIBLE);
				} else {
					presentationLockFrameLayout.setVisibility(View.GONE);
				}
			}

			// presentationUnlock
			if (presentationUnlockFrameLayout != null) {
				if (status.amIConnected && status.presenters.containsKey(status.sessionID) && status.presenters.size() == 1 && status.presenterLocked) {
					presentationUnlockFrameLayout.setVisibility(View.VISIBLE);
				} else {
					presentationUnlockFrameLayout.setVisibility(View.GONE);
				}
			}

			// webcamAdd
			if (webcamAddFrameLayout != null) {
				// The webcam is not counted in the stream limit. Example: with streams 3,
				// webcamIncluded true and maxMulticamStreams 3, the count is 2 < 3, so Add is
				// shown, but only while the video pipeline is UNINITIALIZED.
				if (status.multicamInUse && (status.streams-(status.webcamIncluded?1:0)) < status.maxMulticamStreams && gStreamerManagement.videoPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED)) {
					webcamAddFrameLayout.setVisibility(View.VISIBLE);
				} else {
					webcamAddFrameLayout.setVisibility(View.GONE);
				}
			}

			// webcamRemove
			if (webcamRemoveFrameLayout != null) {
				// Remove is shown in every video pipeline state other than UNINITIALIZED.
				if (status.multicamInUse && !gStreamerManagement.videoPipelineState.equals(GStreamerManagement.PipelineState.UNINITIALIZED)) {
					webcamRemoveFrameLayout.setVisibility(View.VISIBLE);
				} else {
					webcamRemoveFrameLayout.setVisibility(View.GONE);
				}
			}

			// settings
			if (settingsFrameLayout != null) {
				settingsFrameLayout.setVisibility(View.VISIBLE);
			}

			// disconnect
			if (disconnectFrameLayout != null) {
				disconnectFrameLayout.setVisibility(status.amIConnected ? View.VISIBLE : View.GONE);
			}
		} catch (Exception e) {
			logger.info("ScreenShareService - setMenuItemsVisibility - Exception = " + e.getMessage());
		}
	}

	/**
	 * Synchronized with openMenu, so the isMenuOpened check and the adding or removing of the
	 * window cannot interleave.
	 */
	private synchronized void closeMenu() {
		logger.info("ScreenShareService - closeMenu");

		// The flag is cleared only after removeView succeeds. If removeView throws, the method
		// returns and the flag stays true.
		if (status.isMenuOpened) {
			try {
				if (menuFrameLayout != null) {
					windowManager.removeView(menuFrameLayout);
					status.isMenuOpened = false;
				} else {
					logger.error("ScreenShareService - closeMenu - menuFrameLayout is null");
				}
			} catch (Exception e) {
				logger.error("ScreenShareService - closeMenu - exception", e);
				return;
			}

			logger.debug("ScreenShareService - closeMenu - menu closed");
		}
	}

	/**
	 * Open menu, set params and add menuFrameLayout to screen
	 */
	private synchronized void openMenu() {
		logger.info("ScreenShareService - openMenu");

		// The flag is set before the views are built, so a second call is refused even while the
		// first is still adding the window.
		if (!status.isMenuOpened) {
			status.isMenuOpened = true;
			createMenu();
			setMenuItemsVisibility();
			// A new root is inflated each time, and the new card from createMenu is placed in its
			// top-right corner.
			menuFrameLayout = (FrameLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mobile_menu_main, null);
			// TYPE_APPLICATION_OVERLAY is required from API 26. Older releases use TYPE_PHONE.
			int layoutParamsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

			// open menu on top of everything
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, layoutParamsType, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.x = 0;
			params.y = 0;

			DisplayMetrics displaymetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displaymetrics);

			FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT
			);
			cardParams.gravity = Gravity.TOP | Gravity.RIGHT;

			menuFrameLayout.addView(menuCardView, cardParams);

			windowManager.addView(menuFrameLayout, params);

			// Touches that the row click listeners do not consume reach this listener and close
			// the menu. Returning false leaves the event unconsumed.
			menuFrameLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					closeMenu();
					return false;
				}
			});

			logger.debug("ScreenShareService - openMenu - menu opened");
		} else {
			logger.error("ScreenShareService - openMenu - menu already opened");
		}
	}

	/**
	 * removeView throws if the icon is not attached. The exception is swallowed, so this call is
	 * harmless when the icon is already hidden.
	 */
	private void hideMenuIcon() {
		logger.info("ScreenShareService - hideMenuIcon");

		if (menuIcon != null) {
			try {
				windowManager.removeView(menuIcon);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Add menuIcon to screen
	 */
	private void showMenuIcon() {
		logger.info("ScreenShareService - showMenuIcon");

		int layoutParamsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);

		// define icon and it's margins
		final int menuIconSize = (int) (getResources().getDimensionPixelSize(R.dimen.three_dots_size) * 0.75);
		final int menuIconMargin = (int) (menuIconSize * 0.25);
		final WindowManager.LayoutParams menuIconLayoutParams = new WindowManager.LayoutParams(menuIconSize, menuIconSize, layoutParamsType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		menuIconLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		menuIconLayoutParams.x = menuIconMargin;
		menuIconLayoutParams.y = menuIconMargin;
		menuPositionY = menuIconMargin;

		menuIcon.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The finger's offset inside the icon and the press time are recorded so
						// that later moves and the release can use them.
						eventPositionY = event.getY();
						actionDownTime = Calendar.getInstance().getTimeInMillis();
						break;

					case MotionEvent.ACTION_MOVE:
						float y = event.getRawY();
						if (menuIcon != null) {
							try {
								// The new top edge puts the finger at the same offset it had when
								// pressed, minus half the icon size. It is then kept between the
								// margin and heightPixels - size - margin. Example: with height
								// 2000, size 48 and margin 12, y ranges from 12 to 1940. A rawY of
								// 500 with an offset of 20 gives 500 - 20 - 24 = 456.
								int newY = (int)(y - eventPositionY - menuIconSize/2.0d);

								if (newY < menuIconMargin) {
									newY = menuIconMargin;
								}
								if (newY > displaymetrics.heightPixels-menuIconSize-menuIconMargin) {
									newY = displaymetrics.heightPixels-menuIconSize-menuIconMargin;
								}

								menuIconLayoutParams.y = newY;
								windowManager.updateViewLayout(menuIcon, menuIconLayoutParams);
							} catch (Exception e) {
							}
						}
						break;

					case MotionEvent.ACTION_UP:
						long currTime = Calendar.getInstance().getTimeInMillis();
						long clickDuration = currTime - actionDownTime;

						// a short touch opens the menu
						if (clickDuration < 250) {
							openMenu();
						}
						break;

					default:
						break;
				}
				// Returning true for every action keeps the later MOVE and UP events coming to
				// this listener.
				return true;
			}
		});
		windowManager.addView(menuIcon, menuIconLayoutParams);
	}

	/**
	 * Dismissing the notification broadcasts RELEASE, and tapping it broadcasts OPEN, both to
	 * NotificationCommandReceiver. The given actions appear as buttons in list order, and null
	 * means no buttons.
	 */
	private Notification buildNotification(List<NotificationCompat.Action> actions) {

		Intent notifIntent = new Intent(this, NotificationCommandReceiver.class);
		notifIntent.setAction(Settings.NotificationAction.RELEASE_ACTION);

		Intent commandOpen = new Intent(this, NotificationCommandReceiver.class);
		commandOpen.setAction(Settings.NotificationAction.OPEN_ACTION);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.nine_dots)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
				.setContentTitle(getResources().getString(R.string.MOBILE_NOTIFICATION_TITLE))
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setDeleteIntent(PendingIntent.getBroadcast(ScreenShareService.this,
						NOTIFICATION_REQUEST_CODE, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setContentIntent(PendingIntent.getBroadcast(ScreenShareService.this,
						NOTIFICATION_REQUEST_CODE, commandOpen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		if (actions != null) {
			for (NotificationCompat.Action action : actions) {
				builder.addAction(action);
			}
		}

		if (status.isPassCodeRequired) {
			// roomPassCode must parse as an integer. It is zero-padded to four digits, so "42"
			// shows as "0042".
			builder.setContentText(getResources().getString(R.string.MOBILE_NOTIFICATION_PASSCODE) + " " + String.format(Locale.US, "%04d", Integer.parseInt(status.roomPassCode)));
		} else {
			builder.setContentText("");
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
		}

		return builder.build();
	}

	@Subscribe
	public void onMenuEvent(MenuEvent menuEvent) {

		switch (menuEvent.menuEventType) {
			case OPEN:
				openMenu();
				break;
			case CLOSE:
				closeMenu();
				break;
			case SHOW_ICON:
				showMenuIcon();
				break;
			case HIDE_ICON:
				// Hiding the icon also closes the menu, so the menu is not left open after the
				// icon is gone.
				hideMenuIcon();
				closeMenu();
				break;
		}
	}

	@Subscribe
	public void onStatusChangedEvent(StatusChangedEvent statusChangedEvent) {
		if (status.isMenuOpened) {
			setMenuItemsVisibility();
		}

		if (gStreamerManagement.mirrorSendingPipelineState.equals(GStreamerManagement.PipelineState.PLAYING)) {
			Intent notifIntent;
			String title;
			int icon;

			if (status.presenters.size() == 1) {
				if (status.presenterLocked) {
					notifIntent = new Intent(this, NotificationCommandReceiver.class);
					notifIntent.setAction(Settings.NotificationAction.UNLOCK_ACTION);

					title = getResources().getString(R.string.MOBILE_MENU_PRESENTATION_UNLOCK).toUpperCase();
					icon = R.drawable.notification_unlock;
				} else {
					notifIntent = new Intent(this, NotificationCommandReceiver.class);
					notifIntent.setAction(Settings.NotificationAction.LOCK_ACTION);

					title = getResources().getString(R.string.MOBILE_MENU_PRESENTATION_LOCK).toUpperCase();
					icon = R.drawable.notification_lock;
				}
			} else {
				notifIntent = new Intent(this, NotificationCommandReceiver.class);
				notifIntent.setAction(Settings.NotificationAction.ACQUIRE_ACTION);

				title = getResources().getString(R.string.MOBILE_MENU_PRESENTATION_START).toUpperCase();
				icon = R.drawable.notification_play;
			}

			// This relies on slot 2 having been filled by onPresenterAcquiredEvent. Titles are
			// compared so the notification is reposted only when the button actually changes, not
			// on every status event.
			if (!mNotificationActions.get(2).title.equals(title)) {
				mNotificationActions.set(2, new NotificationCompat.Action(icon, title,
						PendingIntent.getBroadcast(ScreenShareService.this, NOTIFICATION_REQUEST_CODE, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
				notificationManager.notify(NOTIFICATION_ID, buildNotification(mNotificationActions));
			}
		}
	}

	@Subscribe
	public void onPresenterAcquiredEvent(PresenterAcquiredEvent presenterAcquiredEvent) {
		logger.info("MainActivity - onPresenterAcquiredEvent");

		Intent notifIntent;
		Intent lockIntent;
		String title;
		int icon;

		notifIntent = new Intent(this, NotificationCommandReceiver.class);
		notifIntent.setAction(Settings.NotificationAction.PAUSE_ACTION);
		Intent intentRelease = new Intent(this, NotificationCommandReceiver.class);
		intentRelease.setAction(Settings.NotificationAction.RELEASE_ACTION);

		if (status.presenters.size() == 1) {
			lockIntent = new Intent(this, NotificationCommandReceiver.class);

			if (status.autoLockPresentation) {
				lockIntent.setAction(Settings.NotificationAction.UNLOCK_ACTION);

				title = getResources().getString(R.string.MOBILE_MENU_PRESENTATION_UNLOCK).toUpperCase();
				icon = R.drawable.notification_unlock;
			} else {
				lockIntent.setAction(Settings.NotificationAction.LOCK_ACTION);

				title = getResources().getString(R.string.MOBILE_MENU_PRESENTATION_LOCK).toUpperCase();
				icon = R.drawable.notification_lock;
			}
		} else {
			lockIntent = new Intent(this, NotificationCommandReceiver.class);
			lockIntent.setAction(Settings.NotificationAction.ACQUIRE_ACTION);

			title = getResources().getString(R.string.MOBILE_MENU_PRESENTATION_START).toUpperCase();
			icon = R.drawable.notification_play;
		}

		// The first call creates all three slots, including Release at index 1. Later calls
		// replace only slots 0 and 2, so Release stays as it was.
		if (mNotificationActions.isEmpty()) {
			mNotificationActions.add(new NotificationCompat.Action(R.drawable.notification_pause,
					getResources().getString(R.string.MOBILE_MENU_PRESENTATION_PAUSE).toUpperCase(),
					PendingIntent.getBroadcast(ScreenShareService.this, NOTIFICATION_REQUEST_CODE, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
			mNotificationActions.add(new NotificationCompat.Action(R.drawable.notification_stop,
					getResources().getString(R.string.MOBILE_MENU_PRESENTATION_STOP).toUpperCase(),
					PendingIntent.getBroadcast(ScreenShareService.this, NOTIFICATION_REQUEST_CODE, intentRelease, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
			mNotificationActions.add(new NotificationCompat.Action(
					icon, title, PendingIntent.getBroadcast(ScreenShareService.this, NOTIFICATION_REQUEST_CODE, lockIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
		} else {
			mNotificationActions.set(0, new NotificationCompat.Action(R.drawable.notification_pause,
					getResources().getString(R.string.MOBILE_MENU_PRESENTATION_PAUSE).toUpperCase(),
					PendingIntent.getBroadcast(ScreenShareService.this, NOTIFICATION_REQUEST_CODE, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
			mNotificationActions.set(2, new NotificationCompat.Action(
					icon, title, PendingIntent.getBroadcast(ScreenShareService.this, NOTIFICATION_REQUEST_CODE, lockIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
		}

		notificationManager.notify(NOTIFICATION_ID, buildNotification(mNotificationActions));
	}

	@Subscribe
	public void onUserInteractionEvent(final UserInteractionEvent userInteractionEvent) {
		logger.info("MainActivity - UserInteractionEvent - " + userInteractionEvent.userInteractionEventType);

		try {
			Intent notifIntent;
			String title;
			int icon;

			switch (userInteractionEvent.userInteractionEventType) {
				case PRESENTATION_PAUSE:
					notifIntent = new Intent(this, NotificationCommandReceiver.class);
					notifIntent.setAction(Settings.NotificationAction.RESUME_ACTION);

					title = getResources().getString(R.string.MOBILE_MENU_PRESENTATION_RESUME).toUpperCase();
					icon = R.drawable.notification_play;

					mNotificationActions.set(0, new NotificationCompat.Action(icon, title,
							PendingIntent.getBroadcast(ScreenShareService.this, NOTIFICATION_REQUEST_CODE, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
					notificationManager.notify(NOTIFICATION_ID, buildNotification(mNotificationActions));
					break;
				case PRESENTATION_RESUME:
					notifIntent = new Intent(this, NotificationCommandReceiver.class);
					notifIntent.setAction(Settings.NotificationAction.PAUSE_ACTION);

					title = getResources().getString(R.string.MOBILE_MENU_PRESENTATION_PAUSE).toUpperCase();
					icon = R.drawable.notification_pause;

					mNotificationActions.set(0, new NotificationCompat.Action(icon, title,
							PendingIntent.getBroadcast(ScreenShareService.this, NOTIFICATION_REQUEST_CODE, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
					notificationManager.notify(NOTIFICATION_ID, buildNotification(mNotificationActions));
					break;
				case PRESENTATION_LOCK:
					notifIntent = new Intent(this, NotificationCommandReceiver.class);
					notifIntent.setAction(Settings.NotificationAction.UNLOCK_ACTION);

					title = getResources().getString(R.string.MOBILE_MENU_PRESENTATION_UNLOCK).toUpperCase();
					icon = R.drawable.notification_unlock;

					mNotificationActions.set(2, new NotificationCompat.Action(icon, title,
							PendingIntent.getBroadcast(ScreenShareService.this, NOTIFICATION_REQUEST_CODE, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
					notificationManager.notify(NOTIFICATION_ID, buildNotification(mNotificationActions));
					break;
				case PRESENTATION_UNLOCK:
					notifIntent = new Intent(this, NotificationCommandReceiver.class);
					notifIntent.setAction(Settings.NotificationAction.LOCK_ACTION);

					title = getResources().getString(R.string.MOBILE_MENU_PRESENTATION_LOCK).toUpperCase();
					icon = R.drawable.notification_lock;

					mNotificationActions.set(2, new NotificationCompat.Action(icon, title,
							PendingIntent.getBroadcast(ScreenShareService.this, NOTIFICATION_REQUEST_CODE, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
					notificationManager.notify(NOTIFICATION_ID, buildNotification(mNotificationActions));
					break;
			}
		} catch (Exception e) {
			logger.error("MainActivity - onUserInteractionEvent - exception: ",e);
		}
	}

	/**
	 * Each item listener closes the menu before posting its event, so the overlay is gone before
	 * any handler reacts on the main thread.
	 */
	View.OnClickListener presentationAcquire_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeMenu();
			BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_ACQUIRE));
		}
	};

	View.OnClickListener presentationAdd_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeMenu();
			BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_ADD));
		}
	};

	View.OnClickListener presentationPause_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeMenu();
			BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_PAUSE));
		}
	};

	View.OnClickListener presentationResume_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeMenu();
			BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_RESUME));
		}
	};

	View.OnClickListener presentationRelease_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeMenu();
			BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_RELEASE));
		}
	};

	View.OnClickListener presentationLock_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeMenu();
			BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_LOCK));
		}
	};

	View.OnClickListener presentationUnlock_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeMenu();
			BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.PRESENTATION_UNLOCK));
		}
	};

	View.OnClickListener webcamAdd_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeMenu();
			BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.CAMERA_ADD));
		}
	};

	View.OnClickListener webcamRemove_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeMenu();
			BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.CAMERA_REMOVE));
		}
	};

	View.OnClickListener settings_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeMenu();
			BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.SHOW_SETTINGS));
		}
	};

	View.OnClickListener disconnect_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeMenu();
			BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.DISCONNECT));
		}
	};

	/**
	 * Projection setup runs only when no projection is active and result data is present. It
	 * registers the stop callback, creates a square RGBA reader with side maxDimension, and
	 * mirrors the screen into that reader through a virtual display. The presenter request then
	 * goes out whether or not setup ran, as an acquire or an add according to
	 * status.presentationType.
	 */
	private void screenshareStart(Intent auxData, TransmissionParameters parameters,int density) {
		logger.info("ScreenShareService - screenshareStart");

		if (mediaProjection == null && auxData != null) {
			MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, auxData);
			mediaProjectionCallback = new MediaProjectionCallback();

			// A null handler means the callback runs on the looper of the calling thread.
			mediaProjection.registerCallback(mediaProjectionCallback, null);
			imageReader = ImageReader.newInstance(parameters.getMaxDimension(), parameters.getMaxDimension(), PixelFormat.RGBA_8888, 1);
			// The listener is attached before the virtual display exists, so the first frame is
			// not missed.
			imageReader.setOnImageAvailableListener(imageAvailableListener, null);
			logger.info("ScreenShareService - screenshareStart - mediaProjection not null, createVirtualDisplay");

			virtualDisplay = createVirtualDisplay(parameters.getMaxDimension(),density);
		}

		if(status.presentationType == GStreamerManagement.PresentationType.ACQUIRE) {
			gStreamerManagement.presenterAcquire(parameters);
		} else {
			gStreamerManagement.presenterAdd(parameters);
		}
	}

	private void screenshareStop() {
		logger.info("ScreenShareService - screenshareStop -  presenterRelease");

		// The presenter is released first, even when no capture was ever set up.
		gStreamerManagement.presenterRelease();

		try {
			logger.info("ScreenShareService - screenshareStop -  setOnImageAvailableListener to null");
			// Detaching the listener and closing the reader throws if no reader was created. The
			// exception is logged and the stop continues.
			imageReader.setOnImageAvailableListener(null, null);
			imageReader.close();
		} catch (Exception e) {
			logger.info("ScreenShareService - screenshareStop -  setOnImageAvailableListener Exception = " + e.getMessage());
		}

		// A null display means screenshareStart never set up a projection, so there is nothing
		// more to tear down.
		if (virtualDisplay == null) {
			return;
		}

		logger.info("ScreenShareService - screenshareStop -  virtualDisplay release");
		virtualDisplay.release();

		logger.info("ScreenShareService - screenshareStop -  destroyMediaProjection");
		destroyMediaProjection();
	}

	private void destroyMediaProjection() {
		logger.info("ScreenShareService - destroyMediaProjection - procedure");
		if (mediaProjection != null) {
			// The callback is unregistered before stop, so this stop does not trigger
			// MediaProjectionCallback.onStop and run screenshareStop again.
			mediaProjection.unregisterCallback(mediaProjectionCallback);
			mediaProjection.stop();
			mediaProjection = null;
			logger.info("ScreenShareService - destroyMediaProjection - MediaProjection stopped and destroyed");
		} else {
			logger.info("ScreenShareService - destroyMediaProjection - MediaProjection null");
		}
	}

	private VirtualDisplay createVirtualDisplay(int frameSize, int density) {
		// The display is frameSize by frameSize at the given density.
		// VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR mirrors the default display onto the reader's surface,
		// so imageReader must be created before this call.
		return mediaProjection.createVirtualDisplay("MainActivity", frameSize, frameSize, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
	}
}
