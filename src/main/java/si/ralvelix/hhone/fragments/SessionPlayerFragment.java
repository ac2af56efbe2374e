/*
 * Shows a conference session: a presenter's screen mirrored onto a SurfaceView that is handed to a
 * native pipeline, plus, on mobile, a small preview of the device camera, and also the room name,
 * passcode digits and short notices for newly announced presenters. It shares state through the
 * Status, GStreamerManagement and NetworkCommunication singletons and reacts to Otto bus events,
 * with most changes ending in updateFragmentUI, which redraws everything on the UI thread from the
 * current singleton state. onCreateView must run first, because it fetches the singletons and
 * views that every later method dereferences. onViewCreated then registers on the bus, sizes
 * views, installs listeners, resets both pipeline states and starts the notice timer, and onDetach
 * stops the timer and unregisters. Notices live in a time-stamped list guarded by a lock, and
 * timer ticks prune entries once they are four seconds old.
 */
package si.ralvelix.hhone.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.ralvelix.hhone.R;
import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.FirstFrameOnPipelineEvent;
import si.ralvelix.hhone.events.FrameReadyEvent;
import si.ralvelix.hhone.events.MultipresentationNotificationEvent;
import si.ralvelix.hhone.events.StatusChangedEvent;
import si.ralvelix.hhone.events.UserInteractionEvent;
import si.ralvelix.hhone.events.UserInterfaceEvent;
import si.ralvelix.hhone.singleton.GStreamerManagement;
import si.ralvelix.hhone.singleton.GStreamerManagement.PipelineState;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.NetworkCommunication.ApplicationType;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.MulticamRotationManager;
import si.ralvelix.hhone.utils.OnSwipeTouchListener;
import si.ralvelix.hhone.utils.PresenterInfo;
import si.ralvelix.hhone.utils.Settings;

public class SessionPlayerFragment extends Fragment {
    public static Logger logger = LoggerFactory.getLogger(SessionPlayerFragment.class.getSimpleName());
    ////////////////////////////////////////////////////////////////////
    // VARIABLES
    ////////////////////////////////////////////////////////////////////
    private static final String TAG = SessionPlayerFragment.class.getSimpleName();
    /**
     * Fetched in onCreateView; volatile makes the assigned references visible to the worker
     * threads started by the preview click and by changeWebcam.
     */
    private volatile Status status;
    private volatile GStreamerManagement gStreamerManagement;
    private volatile NetworkCommunication networkCommunication;

    /**
     * Set at the end of onViewCreated; onConfigurationChanged dereferences it, so it must be set
     * before any configuration change reaches this fragment.
     */
    private MulticamRotationManager mMulticamRotationManager;

    // UI
    private ConstraintLayout playerLayout;
    /**
     * Receives each camera frame from onFrameReadyEvent; sized together with the two cards in
     * onViewCreated on mobile.
     */
    private ImageView imageVideo;
    private CardView imageVideoCard;
    /**
     * Outer card that sits 3 pixels larger on each side than imageVideoCard and has a dark
     * background, so it shows as a border around the preview.
     */
    private CardView imageVideoCardOutside;
    /**
     * Found only for the mobile layout; on TV both transmitting fields stay null, which is why
     * updateFragmentUI null-checks the layout.
     */
    private ImageView imgScreenTransmitting;
    private ConstraintLayout imgScreenTransmittingLayout;
    private ConstraintLayout emptySpaceLayout;
    /**
     * Null on TV, so every use checks for null; the white variant is set when the mirror surface
     * is created and the black one when the mirror is hidden.
     */
    private ImageView mThreeDotsImageView;

    private TextView mRoomNameTextView;

    /**
     * Each digit view shows one character of the room passcode after it is zero-padded to four
     * places in surfaceMirrorInvisible.
     */
    private TextView txtPassCodeDigit1;
    private TextView txtPassCodeDigit2;
    private TextView txtPassCodeDigit3;
    private TextView txtPassCodeDigit4;
    /**
     * Shown when the mirror surface turns visible and hidden again by the first-frame event or by
     * surfaceMirrorInvisible.
     */
    private ImageView imgLoadingWheel;

    /**
     * Up to four notice lines, filled in the order of newPresenters; lines beyond the list size
     * are set to GONE.
     */
    private TextView messageI;
    private TextView messageII;
    private TextView messageIII;
    private TextView messageIV;

    /**
     * Maps a row position of the presenter menu to its PresenterInfo; rebuilt on every
     * showPresentersListMenu call and read by the dialog click listener and by the adapter's
     * getView.
     */
    private SparseArray<PresenterInfo> elements = new SparseArray<PresenterInfo>();
    /**
     * True from the moment the menu is shown until its dismiss listener runs; decides whether a
     * new dialog is built or the open one just gets a fresh adapter.
     */
    private boolean isPresentersListMenuOpened = false;
    private AlertDialog.Builder presentersListMenuBuilder;
    private AlertDialog presentersListMenu;
    private ArrayAdapter presentersArrayAdapter;

    private SurfaceView surfaceMirror;
    private Timer multipresentationTimer;
    /**
     * Held around every read and rewrite of newPresenters, in onViewCreated, in the event handler
     * and in refreshMultiPresentationNotifications.
     */
    private ReentrantLock multipresentationTimerMutex = new ReentrantLock();
    /**
     * Pairs of presenter session id and the time it was announced; the list is replaced rather
     * than edited when entries are filtered out.
     */
    private List<Pair<String, Date>> newPresenters = new ArrayList<Pair<String, Date>>();

    /**
     * Attached to both the mirror surface and the player layout, so a click anywhere on the player
     * reaches it.
     */
    View.OnClickListener playerClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // On mobile, a focus request is posted only while the video pipeline is PLAYING in
            // active-speaker layout and the active speaker is another session; otherwise the click
            // does nothing.
            if (networkCommunication.applicationType == ApplicationType.MOBILE) {
                if(gStreamerManagement.videoPipelineState.equals(GStreamerManagement.PipelineState.PLAYING) && status.layoutMode.equals(Settings.LayoutMode.ACTIVESPEAKER) && !status.activeSpeakerSessionId.equals(status.sessionID)){
                    BusProvider.postOnMainThread(new UserInteractionEvent(UserInteractionEvent.UserInteractionEventType.FOCUS_REQUEST));
                }
            }
            else {
                // On TV the click comes from the remote's OK button and opens the presenter menu
                // instead.
                logger.debug(String.format("%s - playerClickListener - TV pressed Ok button", TAG));
                showPresentersListMenu();
            }
        }
    };

    /**
     * Opens the presenter menu on mobile and TV alike.
     */
    View.OnLongClickListener playerLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            showPresentersListMenu();
            // The long press is consumed, so the click handler does not run after it.
            return true;
        }
    };

    /**
     * Switches the mirrored presenter to the one chosen in the menu.
     */
    DialogInterface.OnClickListener presentersListMenuOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is closed before any pipeline work, whatever row was picked.
            presentersListMenu.dismiss();
            // which is the row position; elements turns it back into the presenter shown on that
            // row, or null if the position has no entry.
            PresenterInfo presenterInfo = elements.get(which);
            // Choosing the presenter already being received leaves the pipeline running untouched.
            if (presenterInfo != null && !presenterInfo.id.equals(status.receivingPresenterSessionId)) {
                gStreamerManagement.showPresenterMirror_Stop();
                // Stop runs with the old id in place and start runs after
                // status.receivingPresenterSessionId already holds the new one; the
                // StatusChangedEvent then tells listeners the status changed.
                status.receivingPresenterSessionId = presenterInfo.id;
                gStreamerManagement.showPresenterMirror_Start();
                BusProvider.postOnMainThread(new StatusChangedEvent());
            }
        }
    };

    /**
     * Passes the mirror Surface to GStreamerManagement; the native surface calls run only while
     * the mirror receiving pipeline is past UNINITIALIZED, and then only under the static
     * sendPresenterMirrorMutex.
     */
    SurfaceHolder.Callback surfaceMirrorCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            logger.info("SessionPlayerFragment - surfaceMirrorCallback - surfaceChanged - Mirror Surface created: " + holder.getSurface());

            if (mThreeDotsImageView != null) {
                mThreeDotsImageView.setImageResource(R.drawable.three_dots_white_black_bkgd);
            }
        }

        // The Surface has been resized
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            logger.info("SessionPlayerFragment - surfaceMirrorCallback - surfaceChanged - Mirror Surface changed to format " + format + " width = " + width + " height = " + height + ", wait mutex...");

            // Stored even while the pipeline is uninitialized, so currentAvailableSurface holds
            // the latest surface until surfaceDestroyed clears it.
            gStreamerManagement.currentAvailableSurface = holder.getSurface();

            if(!gStreamerManagement.mirrorReceivingPipelineState.equals(PipelineState.UNINITIALIZED)) {
                // The static lock serializes this native re-initialisation with any other code
                // that takes sendPresenterMirrorMutex for the mirror pipeline.
                GStreamerManagement.sendPresenterMirrorMutex.lock();

                logger.info("SessionPlayerFragment - surfaceMirrorCallback - surfaceChanged - Mutex acquired, calling nativeSurfaceInitPipeline...");
                gStreamerManagement.nativeSurfaceInitPipeline(GStreamerManagement.SCREEN_RX_PIPELINE, gStreamerManagement.currentAvailableSurface);

                GStreamerManagement.sendPresenterMirrorMutex.unlock();
                logger.info("SessionPlayerFragment - surfaceMirrorCallback - surfaceChanged - Mutex released!");
            }
        }

        // This is called immediately before a surface is being destroyed. After returning from this call, you should no longer try to access this surface.
        public void surfaceDestroyed(SurfaceHolder holder) {
            logger.info("SessionPlayerFragment - surfaceMirrorCallback - surfaceDestroyed - Mirror Surface destroyed!");
            // Cleared first, so code reading currentAvailableSurface stops using the surface even
            // when the native finalize below is skipped.
            gStreamerManagement.currentAvailableSurface = null;

            if(!gStreamerManagement.mirrorReceivingPipelineState.equals(PipelineState.UNINITIALIZED)) {
                logger.info("SessionPlayerFragment - surfaceMirrorCallback - surfaceDestroyed - Wait mutex...");
                GStreamerManagement.sendPresenterMirrorMutex.lock();

                logger.info("SessionPlayerFragment - surfaceMirrorCallback - surfaceDestroyed - Mutex acquired, calling nativeSurfaceFinalizePipeline...");
                // Detaches the receive pipeline from the surface before this callback returns, as
                // the surface must not be used after that.
                gStreamerManagement.nativeSurfaceFinalizePipeline(GStreamerManagement.SCREEN_RX_PIPELINE);

                GStreamerManagement.sendPresenterMirrorMutex.unlock();
                logger.info("SessionPlayerFragment - surfaceMirrorCallback - surfaceDestroyed - Mutex released!");
            }
        }
    };

    ////////////////////////////////////////////////////////////////////
    // INTERFACES
    ////////////////////////////////////////////////////////////////////
    public interface MediaDimensions {
        /**
         * Fractions of the display size used by overScan; width plus both side margins is 0.95 +
         * 0.025 + 0.025 = 1.0, and likewise for height.
         */
        final double MEDIA_WIDTH = 0.95;
        final double MEDIA_HEIGHT = 0.95;
        final double MEDIA_TOP_MARGIN = 0.025;
        final double MEDIA_LEFT_MARGIN = 0.025;
        final double MEDIA_RIGHT_MARGIN = 0.025;
        final double MEDIA_BOTTOM_MARGIN = 0.025;
    }

    ////////////////////////////////////////////////////////////////////
    // LIFECYCLE OVERRIDES
    ////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("SessionPlayerFragment - onCreateView");

        // GStreamerManagement is obtained here with the status context and released by
        // unrefInstance in onDestroyView, so the two calls pair up.
        status = Status.getInstance();
        gStreamerManagement = GStreamerManagement.getInstance(status.currentContext);
        networkCommunication = NetworkCommunication.getInstance();

        View rootView;

        // Mobile and TV use different layouts; both must provide the views looked up below, except
        // the screen-transmitting ones, which are looked up only on mobile.
        if (networkCommunication.applicationType == ApplicationType.MOBILE) {
            rootView = inflater.inflate(R.layout.mv_fragment_session_player, container, false);
        } else {
            rootView = inflater.inflate(R.layout.tv_fragment_session_player, container, false);
        }

        playerLayout = rootView.findViewById(R.id.playerLayout);
        surfaceMirror = rootView.findViewById(R.id.surfaceMirror);
        imageVideoCard = rootView.findViewById(R.id.imageVideoCard);
        imageVideoCardOutside = rootView.findViewById(R.id.imageVideoCardOutside);
        imageVideo = rootView.findViewById(R.id.imageVideo);

        mRoomNameTextView = rootView.findViewById(R.id.fragmentPlayerDetails_roomName);

        if (networkCommunication.applicationType == ApplicationType.MOBILE) {
            imgScreenTransmitting = rootView.findViewById(R.id.imgScreenTransmitting);

            //GIF
            Glide.with(status.currentContext).load(R.drawable.screen_transmitting).into(imgScreenTransmitting);

            imgScreenTransmittingLayout = rootView.findViewById(R.id.imgScreenTransmittingLayout);
        }

        emptySpaceLayout = rootView.findViewById(R.id.emptySpaceLayout);
        txtPassCodeDigit1 = rootView.findViewById(R.id.txtPassCodeDigit1);
        txtPassCodeDigit2 = rootView.findViewById(R.id.txtPassCodeDigit2);
        txtPassCodeDigit3 = rootView.findViewById(R.id.txtPassCodeDigit3);
        txtPassCodeDigit4 = rootView.findViewById(R.id.txtPassCodeDigit4);

        imgLoadingWheel = rootView.findViewById(R.id.imgLoadingWheel);

        //GIF
        Glide.with(status.currentContext).load(R.drawable.loading).into(imgLoadingWheel);

        // Starts hidden; updateFragmentUI shows it only when the mirror surface becomes visible.
        imgLoadingWheel.setVisibility(View.GONE);
        messageI = rootView.findViewById(R.id.messageI);
        messageII = rootView.findViewById(R.id.messageII);
        messageIII = rootView.findViewById(R.id.messageIII);
        messageIV = rootView.findViewById(R.id.messageIV);

        // Mobile notice lines use the pixel size held in status.pxTextSize; TV keeps the sizes
        // from its layout.
        if (networkCommunication.applicationType == ApplicationType.MOBILE) {
            messageI.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
            messageII.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
            messageIII.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
            messageIV.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
        }

        return rootView;
    }

    /**
     * Finishes setup once the view exists: bus registration, view sizes, listeners, pipeline state
     * reset, notice timer and first redraw, in that order.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logger.debug("SessionPlayerFragment - onViewCreated");

        // Any exception from registration is swallowed and setup carries on, so bus events may
        // simply not arrive.
        try {
            BusProvider.getInstance().register(this);
        } catch (Exception e) {
            // Nothing to do
        }

        if (networkCommunication.applicationType == ApplicationType.MOBILE) {
            mThreeDotsImageView = view.findViewById(R.id.three_dots_imageView);
        } else {
            mThreeDotsImageView = null;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The metrics come from the activity's default display and are used for both the notice
        // widths and the preview size.
        status.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        LinearLayout.LayoutParams layoutParamsMessageI = (LinearLayout.LayoutParams) messageI.getLayoutParams();
        LinearLayout.LayoutParams layoutParamsMessageII = (LinearLayout.LayoutParams) messageII.getLayoutParams();
        LinearLayout.LayoutParams layoutParamsMessageIII = (LinearLayout.LayoutParams) messageIII.getLayoutParams();
        LinearLayout.LayoutParams layoutParamsMessageIV = (LinearLayout.LayoutParams) messageIV.getLayoutParams();

        // Each notice line gets 75% of the shorter screen side, so the width is the same in
        // portrait and landscape; for 1080x1920 that is 810 pixels.
        int left = (int) (Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels) * 0.75);

        layoutParamsMessageI.width = left;
        layoutParamsMessageII.width = left;
        layoutParamsMessageIII.width = left;
        layoutParamsMessageIV.width = left;

        messageI.setLayoutParams(layoutParamsMessageI);
        messageII.setLayoutParams(layoutParamsMessageII);
        messageIII.setLayoutParams(layoutParamsMessageIII);
        messageIV.setLayoutParams(layoutParamsMessageIV);

        if (networkCommunication.applicationType == ApplicationType.MOBILE) {

            ConstraintLayout.LayoutParams outsideParams = (ConstraintLayout.LayoutParams) imageVideoCardOutside.getLayoutParams();
            FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) imageVideoCard.getLayoutParams();
            FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) imageVideo.getLayoutParams();

            // Preview height is one eighth of a 16:9 frame fitted to the longer side. For a
            // 1920x1080 display: height = 1920 * 0.5625 * 0.125 = 135 and width = 135 * 16 / 9 =
            // 240, so the outer card is 246x141 with 20-pixel bottom and right margins and corner
            // radius 23, and the inner card has radius 20.
            int maxSize = Math.max(displaymetrics.widthPixels, displaymetrics.heightPixels);
            int height = (int) (maxSize * (9.0 / 16.0) * 0.125);
            int width = (int) (height * 16.0 / 9.0);

            outsideParams.width = width + 2 * 3;
            outsideParams.height = height + 2 * 3;
            outsideParams.bottomMargin = (int) (height * 0.15);
            outsideParams.rightMargin = (int) (height * 0.15);
            imageVideoCardOutside.setLayoutParams(outsideParams);
            imageVideoCardOutside.setRadius((int) (height * 0.15) + 3);
            imageVideoCardOutside.setCardBackgroundColor(Color.argb(255, 35, 35, 35));

            cardParams.width = width;
            cardParams.height = height;
            // The 3-pixel margins on all sides match the 2 * 3 added to the outer card, leaving an
            // even border.
            cardParams.leftMargin = 3;
            cardParams.bottomMargin = 3;
            cardParams.rightMargin = 3;
            cardParams.topMargin = 3;
            imageVideoCard.setLayoutParams(cardParams);
            imageVideoCard.setRadius((int) (height * 0.15));

            imageParams.width = width;
            imageParams.height = height;
            imageVideo.setLayoutParams(imageParams);

            // All four swipe directions do the same thing: flip isFrontCamera and call
            // changeWebcam. The flag flips even when the video pipeline is not PLAYING;
            // changeWebcam then does nothing and the flipped flag simply stays set.
            imageVideoCard.setOnTouchListener(new OnSwipeTouchListener() {
                public boolean onSwipeTop() {
                    gStreamerManagement.isFrontCamera = !gStreamerManagement.isFrontCamera;

                    changeWebcam();
                    return true;
                }

                public boolean onSwipeRight() {
                    gStreamerManagement.isFrontCamera = !gStreamerManagement.isFrontCamera;

                    changeWebcam();
                    return true;
                }

                public boolean onSwipeLeft() {
                    gStreamerManagement.isFrontCamera = !gStreamerManagement.isFrontCamera;

                    changeWebcam();
                    return true;
                }

                public boolean onSwipeBottom() {
                    gStreamerManagement.isFrontCamera = !gStreamerManagement.isFrontCamera;

                    changeWebcam();
                    return true;
                }
            });

            // A tap on the preview toggles sending video: it stops a pipeline that is past
            // UNINITIALIZED, or otherwise resets the fail counter and requests a start, falling
            // back to sendVideo_Fail when the request returns false.
            imageVideoCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pipeline calls run on a new thread off the UI thread; the redraw request
                    // is posted back afterwards, and any exception is only logged.
                    new Thread(new Runnable() {
                        public void run() {
                            logger.info("SessionPlayerFragment - OnClickListener - Preview click, Starting or stopping streaming video...");

                            try {
                                if (!gStreamerManagement.videoPipelineState.equals(PipelineState.UNINITIALIZED)) {
                                    logger.info("SessionPlayerFragment - OnClickListener - Video pipeline is running, stop it!");
                                    gStreamerManagement.sendVideo_Stop();
                                }
                                else {
                                    logger.info("SessionPlayerFragment - OnClickListener - Video pipeline is NOT running, start it!");

                                    gStreamerManagement.sendVideoConsecutiveFailsCounter = 0;
                                    if (!gStreamerManagement.sendVideo_Start_Request()) {
                                        gStreamerManagement.sendVideo_Fail();
                                    }
                                }

                                // Posted after either branch so the preview visibility is
                                // recomputed from the new pipeline state.
                                BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_SESSION_PLAYER_PAGE));
                            }
                            catch (Exception ex) {
                                logger.warn("SessionPlayerFragment - OnClickListener - Exception: " + ex.getMessage());
                            }
                        }
                    }).start();
                }
            });
        }

        // The surface callbacks may fire at any later point, but they only do native work once
        // mirrorReceivingPipelineState has left UNINITIALIZED.
        surfaceMirror.getHolder().addCallback(surfaceMirrorCallback);

        // A new view starts with both pipelines marked UNINITIALIZED, which also makes the first
        // preview tap or CAMERA_ADD take the start path.
        gStreamerManagement.videoPipelineState = PipelineState.UNINITIALIZED;
        gStreamerManagement.mirrorReceivingPipelineState = PipelineState.UNINITIALIZED;
        surfaceMirror.setOnClickListener(playerClickListener);
        surfaceMirror.setOnLongClickListener(playerLongClickListener);
        playerLayout.setOnClickListener(playerClickListener);
        playerLayout.setOnLongClickListener(playerLongClickListener);

        // Rotation is read from the display and then corrected below to match the actual
        // orientation.
        gStreamerManagement.currentRotation  = ((WindowManager) status.currentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        // If the reported rotation disagrees with the real aspect, for example ROTATION_0 (0) on a
        // 1920x1080 landscape display, the value moves one quarter turn to 1 (ROTATION_90);
        // ROTATION_270 (3) on a portrait display wraps to (3 + 1) % 4 = 0.
        if ((gStreamerManagement.currentRotation == Surface.ROTATION_0 || gStreamerManagement.currentRotation == Surface.ROTATION_180) && displaymetrics.widthPixels > displaymetrics.heightPixels
                || (gStreamerManagement.currentRotation == Surface.ROTATION_90 || gStreamerManagement.currentRotation == Surface.ROTATION_270) && displaymetrics.widthPixels < displaymetrics.heightPixels) {
            gStreamerManagement.currentRotation = (gStreamerManagement.currentRotation + 1) % 4;
        }

        // With room for more than one presenter, every current presenter is stamped with the
        // current time, so each shows as a notice for about four seconds; the immediate refresh
        // shows them before the first timer tick one second later.
        if(status.maxPresenters > 1) {
            startMultiPresentationTimer();

            multipresentationTimerMutex.lock();
            for(PresenterInfo presenterInfo : status.presenters.values()) {
                newPresenters.add(new Pair(presenterInfo.id, Calendar.getInstance().getTime()));
            }
            logger.error("onMultipresentationNotificationEvent ADD_PRESENTER = " + newPresenters.size() + " " + newPresenters);
            multipresentationTimerMutex.unlock();

            refreshMultiPresentationNotifications();
        }

        // Stored so later layout code sees the orientation at creation; onConfigurationChanged
        // keeps it current.
        status.currentOrientation = status.currentActivity.getResources().getConfiguration().orientation;

        mMulticamRotationManager = MulticamRotationManager.getInstance(status, gStreamerManagement);

        // The first full redraw, made after all views, listeners and pipeline states are in place.
        updateFragmentUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the GStreamerManagement reference taken in onCreateView.
        GStreamerManagement.unrefInstance(gStreamerManagement);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        logger.debug("SessionPlayerFragment - onDetach");

        // The notice timer and the bus registration last until detach rather than until the view
        // is destroyed.
        stopMultiPresentationTimer();

        try {
            BusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            // Nothing to do
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The new orientation is stored before the camera rotation and redraw that may read it.
        status.currentOrientation = newConfig.orientation;

        logger.info("SessionPlayerFragment - onConfigurationChanged - Changing layout of player page...");

        // Relies on mMulticamRotationManager having been set in onViewCreated.
        mMulticamRotationManager.rotateCamera();

        logger.info("SessionPlayerFragment - onConfigurationChanged - Changing layout...");

        updateFragmentUI();
    }

    ////////////////////////////////////////////////////////////////////
    // FUNCTIONS
    ////////////////////////////////////////////////////////////////////
    private void showPresentersListMenu() {
        // Builds or refreshes the presenter menu, or closes it when the rule below no longer
        // holds; updateFragmentUI calls it again while the menu is open so the list follows status
        // changes.
        logger.debug("SessionPlayerFragment - showPresentersListMenu - begin");

        // The menu is shown only with two or more presenters, when this session is not one of them
        if (status.presenters.size() > 1 && !status.presenters.containsKey(status.sessionID)) {
            logger.debug("SessionPlayerFragment - showPresentersListMenu - showing presenter menu");

            List<String> items = new ArrayList<String>();

            // Rows follow the iteration order of status.presenters, and elements records which
            // presenter sits at each position. With presenters A, B (paused) and C while B is
            // received, the rows read A, B (PAUSED), C and selectedIndex is 1.
            elements.clear();
            // Stays 0, the first row, when the received id matches no presenter.
            int selectedIndex = 0;
            int i = 0;
            for (PresenterInfo presenterInfo : status.presenters.values()) {
                if (status.receivingPresenterSessionId.equals(presenterInfo.id)) {
                    selectedIndex = i;
                }

                elements.put(i, presenterInfo);

                items.add(presenterInfo.name + (presenterInfo.paused ? " (PAUSED)" : ""));

                i++;
            }

            // The builder and its dismiss listener are made only for a new dialog; the listener
            // clears the open flag whenever the dialog goes away for any reason.
            if (!isPresentersListMenuOpened) {
                presentersListMenuBuilder = new AlertDialog.Builder(status.currentContext);
                presentersListMenuBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isPresentersListMenuOpened = false;
                    }
                });
            }

            // A fresh adapter is made on every call, so the rows reflect the latest names and
            // paused states.
            presentersArrayAdapter = new ArrayAdapter<String>(
                    status.currentContext,
                    android.R.layout.select_dialog_singlechoice,
                    items) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView item = (TextView) super.getView(position, convertView, parent);
                    // Every row uses status.font; paused presenters stay listed but are disabled
                    // so they cannot be picked.
                    item.setTypeface(status.font);

                    PresenterInfo pi = elements.get(position);
                    if (pi != null) {
                        item.setEnabled(!pi.paused);
                    }

                    if (networkCommunication.applicationType == ApplicationType.MOBILE) {
                        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, status.pxTextSize);
                    } else {
                        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tv_medium_text_size));
                    }

                    return item;
                }
            };

            // A closed menu is shown with the new adapter and selection; an open one gets the
            // adapter swapped into its existing list view and the selected row re-checked, without
            // a new dialog.
            if (!isPresentersListMenuOpened) {
                presentersListMenuBuilder.setSingleChoiceItems(presentersArrayAdapter, selectedIndex, presentersListMenuOnClickListener);
                presentersListMenu = presentersListMenuBuilder.show();
            } else {
                presentersListMenu.getListView().setAdapter(presentersArrayAdapter);
                presentersListMenu.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                presentersListMenu.getListView().setItemChecked(selectedIndex, true);
            }

            isPresentersListMenuOpened = true;
        } else {
            // When fewer than two presenters remain or this session is presenting, an open menu is
            // dismissed, and its listener clears the flag.
            if (isPresentersListMenuOpened) {
                presentersListMenu.dismiss();
            }
        }

        logger.debug("SessionPlayerFragment - showPresentersListMenu - begin");
    }

    /**
     * Overwrites the given params with the MediaDimensions fractions of the display and returns
     * the same object. For 1920x1080: width 1824, height 1026, side margins 48 and top and bottom
     * margins 27.
     */
    public FrameLayout.LayoutParams overScan(FrameLayout.LayoutParams params) {
        logger.info("TVSessionPlayerActivity - overScan");

        DisplayMetrics displaymetrics = new DisplayMetrics();
        status.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int newWidth = (int) (displaymetrics.widthPixels * MediaDimensions.MEDIA_WIDTH);
        int newHeight = (int) (displaymetrics.heightPixels * MediaDimensions.MEDIA_HEIGHT);
        int newLeftMargin = (int) (displaymetrics.widthPixels * MediaDimensions.MEDIA_LEFT_MARGIN);
        int newTopMargin = (int) (displaymetrics.heightPixels * MediaDimensions.MEDIA_TOP_MARGIN);
        int newRightMargin = (int) (displaymetrics.widthPixels * MediaDimensions.MEDIA_RIGHT_MARGIN);
        int newBottomMargin = (int) (displaymetrics.heightPixels * MediaDimensions.MEDIA_BOTTOM_MARGIN);

        params.height = newHeight;
        params.width = newWidth;
        params.setMargins(newLeftMargin, newTopMargin, newRightMargin, newBottomMargin);

        return params;
    }

    /**
     * Hides the mirror and loading wheel, makes the surface unfocusable and unclickable, and
     * updates the passcode digits.
     */
    private void surfaceMirrorInvisible() {
        if (mThreeDotsImageView != null) {
            mThreeDotsImageView.setImageResource(R.drawable.three_dots_black);
        }

        imgLoadingWheel.setVisibility(View.INVISIBLE);
        surfaceMirror.setVisibility(View.INVISIBLE);
        surfaceMirror.setFocusable(false);
        surfaceMirror.setClickable(false);

        // Digits are hidden when no passcode is required, when the passcode is not a number
        // (parseInt throws and the catch hides them), or when it formats to "0000".
        if (!status.isPassCodeRequired) {
            txtPassCodeDigit1.setVisibility(View.GONE);
            txtPassCodeDigit2.setVisibility(View.GONE);
            txtPassCodeDigit3.setVisibility(View.GONE);
            txtPassCodeDigit4.setVisibility(View.GONE);
        } else {
            // These look up the same ids as the digit fields through getView(), so this path needs
            // the fragment's view to exist.
            TextView textView1 = getView().findViewById(R.id.txtPassCodeDigit1);
            TextView textView2 = getView().findViewById(R.id.txtPassCodeDigit2);
            TextView textView3 = getView().findViewById(R.id.txtPassCodeDigit3);
            TextView textView4 = getView().findViewById(R.id.txtPassCodeDigit4);

            try {
                // Zero-padding gives four digits for short codes: "42" becomes "0042" and shows 0,
                // 0, 4, 2; a code longer than four digits keeps its full length and only the first
                // four characters are shown.
                String formatedPassCode = String.format("%04d", Integer.parseInt(status.roomPassCode));
                if (formatedPassCode.equals("0000")) {
                    txtPassCodeDigit1.setVisibility(View.GONE);
                    txtPassCodeDigit2.setVisibility(View.GONE);
                    txtPassCodeDigit3.setVisibility(View.GONE);
                    txtPassCodeDigit4.setVisibility(View.GONE);
                } else {
                    txtPassCodeDigit1.setVisibility(View.VISIBLE);
                    txtPassCodeDigit2.setVisibility(View.VISIBLE);
                    txtPassCodeDigit3.setVisibility(View.VISIBLE);
                    txtPassCodeDigit4.setVisibility(View.VISIBLE);

                    formatedPassCode = String.format("%04d", Integer.parseInt(status.roomPassCode));
                    textView1.setText(formatedPassCode.substring(0, 1));
                    textView2.setText(formatedPassCode.substring(1, 2));
                    textView3.setText(formatedPassCode.substring(2, 3));
                    textView4.setText(formatedPassCode.substring(3, 4));
                }
            } catch (Exception e) {
                logger.error("SessionPlayerFragment - updateFragmentUI - passcode parsing exception", e);
                txtPassCodeDigit1.setVisibility(View.GONE);
                txtPassCodeDigit2.setVisibility(View.GONE);
                txtPassCodeDigit3.setVisibility(View.GONE);
                txtPassCodeDigit4.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns without doing anything when status or its activity is missing; otherwise the redraw
     * is handed to runOnUiThread, so callers on any thread may use it.
     */
    public void updateFragmentUI() {
        logger.debug("SessionPlayerFragment - updateFragmentUI - launching thread in main-thread queue");

        if (status == null || status.currentActivity == null) {
            return;
        }
        status.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Checked again inside the posted task, which runs after the outer check.
                if (status == null) {
                    logger.error("SessionPlayerFragment - updateFragmentUI - status is null; exiting");
                    return;
                }

                // Set room name
                if (mRoomNameTextView != null) {
                    mRoomNameTextView.setText(status.roomName);
                }
                else {
                    logger.error("SessionPlayerFragment - updateFragmentUI - textViewRoomName is null; cannot set roomName");
                }

                logger.debug("SessionPlayerFragment - updateFragmentUI - entering thread, getting metrics");
                DisplayMetrics displayMetrics = new DisplayMetrics();
                status.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                ConstraintLayout.LayoutParams surfaceLayoutParams = (ConstraintLayout.LayoutParams) surfaceMirror.getLayoutParams();

                // Re-running the menu builder refreshes an open menu, or closes it if the
                // presenter rule no longer holds.
                if (isPresentersListMenuOpened) {
                    showPresentersListMenu();
                }

                // On mobile the preview is visible only when multicam has started, the video
                // pipeline is PLAYING and showVideoPreview is set; every other case makes both
                // cards INVISIBLE. The visibility checks skip calls that would not change
                // anything.
                if (networkCommunication.applicationType == ApplicationType.MOBILE) {
                    logger.debug("SessionPlayerFragment - updateFragmentUI - multicam region");

                    if (status.multicamStarted) {
                        if(gStreamerManagement.videoPipelineState.equals(PipelineState.PLAYING)){
                            //If video preview is visible, update it
                            if(status.showVideoPreview == true){
                                if (imageVideoCard.getVisibility() != View.VISIBLE) {
                                    imageVideoCardOutside.setVisibility(View.VISIBLE);
                                    imageVideoCard.setVisibility(View.VISIBLE);
                                }
                            }
                            else{
                                if (imageVideoCard.getVisibility() != View.INVISIBLE) {
                                    imageVideoCard.setVisibility(View.INVISIBLE);
                                    imageVideoCardOutside.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                        else{
                            if (imageVideoCard.getVisibility() != View.INVISIBLE) {
                                imageVideoCard.setVisibility(View.INVISIBLE);
                                imageVideoCardOutside.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        if (imageVideoCard.getVisibility() != View.INVISIBLE) {
                            imageVideoCard.setVisibility(View.INVISIBLE);
                            imageVideoCardOutside.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // While this session presents, the mirror is hidden and the transmitting animation
                // and empty-space layout are shown instead.
                if (status.amIPresenting()) {
                    surfaceMirrorInvisible();

                    if (imgScreenTransmittingLayout != null) {
                        imgScreenTransmittingLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        logger.error("SessionPlayerFragment - updateFragmentUI - imgScreenTransmittingLayout is null");
                    }

                    if (emptySpaceLayout != null) {
                        emptySpaceLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        logger.error("SessionPlayerFragment - updateFragmentUI - emptySpaceLayout is null");
                    }
                } else {
                    if (imgScreenTransmittingLayout != null) {
                        imgScreenTransmittingLayout.setVisibility(View.GONE);
                    }

                    if (emptySpaceLayout != null) {
                        emptySpaceLayout.setVisibility(View.GONE);
                    }

                    // Receiving side. With streams available and the mirror pipeline past
                    // UNINITIALIZED, the surface fills the display and is shown. Otherwise it is
                    // hidden when no presenter is selected and none exist, when the selected
                    // presenter is paused, or when the selected id is not among the presenters.
                    // Without streams it is hidden only once no presenters remain.
                    if (status.availablePresenterStreams > 0) {
                        logger.debug("SessionPlayerFragment - updateFragmentUI - available presenter streams > 0");

                        if (!gStreamerManagement.mirrorReceivingPipelineState.equals(PipelineState.UNINITIALIZED)) {
                            // The surface is sized to the full display metrics on every redraw,
                            // even when it is already visible.
                            surfaceLayoutParams.width = displayMetrics.widthPixels;
                            surfaceLayoutParams.height = displayMetrics.heightPixels;

                            surfaceMirror.setLayoutParams(surfaceLayoutParams);

                            if (surfaceMirror.getVisibility() != View.VISIBLE) {
                                logger.debug("SessionPlayerFragment - updateFragmentUI - setting surface visible");

                                // The loading wheel appears only on the change to visible, and
                                // onFirstFrameOnPipelineEvent hides it once frames arrive.
                                imgLoadingWheel.setVisibility(View.VISIBLE);
                                surfaceMirror.setVisibility(View.VISIBLE);
                                surfaceMirror.setFocusable(true);
                                surfaceMirror.setClickable(true);
                                // Giving the focusable surface focus lets key-driven clicks reach
                                // playerClickListener.
                                surfaceMirror.requestFocus();
                            }
                        } else if (status.receivingPresenterSessionId.equals("")) {
                            if (status.presenters.size() == 0 && surfaceMirror.getVisibility() != View.INVISIBLE) {
                                surfaceMirrorInvisible();
                            }
                        } else if (status.presenters.containsKey(status.receivingPresenterSessionId)) {
                            if (status.presenters.get(status.receivingPresenterSessionId).paused && surfaceMirror.getVisibility() != View.INVISIBLE) {
                                surfaceMirrorInvisible();
                            }
                        } else if (surfaceMirror.getVisibility() != View.INVISIBLE) {
                            surfaceMirrorInvisible();
                        }
                    } else {
                        if (status.presenters.size() == 0 && surfaceMirror.getVisibility() != View.INVISIBLE) {
                            surfaceMirrorInvisible();
                        }
                    }
                }

                logger.debug("SessionPlayerFragment - updateFragmentUI - run ended");
            }
        });
    }

    // Change web cam
    private void changeWebcam() {
        // Restarts the camera pipeline so the flipped isFrontCamera flag takes effect; when the
        // pipeline is not PLAYING nothing happens here.
        if(gStreamerManagement.videoPipelineState.equals(PipelineState.PLAYING)) {
            new Thread(new Runnable() {
                public void run() {
                    logger.info("SessionPlayerFragment - changeWebcam - Video pipeline is running, stop it!");
                    // Runs on its own thread so the stop, the 1.5-second pause and the new start
                    // do not block the UI thread.
                    gStreamerManagement.sendVideo_Stop();

                    // Wait before restart
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        // An interrupted pause is only printed, and the restart below still runs.
                        e.printStackTrace();
                    }

                    // The fail counter is reset before the new start, as the preview click and
                    // CAMERA_ADD also do.
                    gStreamerManagement.sendVideoConsecutiveFailsCounter = 0;
                    logger.info("SessionPlayerFragment - changeWebcam - Video pipeline running stopped! Change webcam....");
                    if (!gStreamerManagement.sendVideo_Start_Request()) {
                        gStreamerManagement.sendVideo_Fail();
                    }

                }
            }).start();
        }
    }

    /**
     * Prunes the notice list and redraws up to four notice lines; when no presenter is being
     * received, every line is hidden and the list is left as it is.
     */
    private void refreshMultiPresentationNotifications(){
        if(!status.receivingPresenterSessionId.equals("")) {
            multipresentationTimerMutex.lock();
            // Keep presenters announced less than 4 seconds ago, except the one being received
            List<Pair<String, Date>> presentersToKeep = new ArrayList<Pair<String, Date>>();
            for (Pair<String, Date> presenter : newPresenters) {
                Calendar cal = Calendar.getInstance();
                Date now = cal.getTime();

                // An entry is kept while its time plus 4 seconds is after now: announced at t = 0,
                // it is kept at the tick at t = 3 and dropped at t = 4, because equal times are
                // not "after".
                cal.setTime(presenter.second);
                cal.add(Calendar.SECOND, 4);
                if (cal.getTime().after(now) && !presenter.first.equals(status.receivingPresenterSessionId)) {
                    presentersToKeep.add(presenter);
                }
            }
            newPresenters = new ArrayList<Pair<String, Date>>(presentersToKeep);

            if (newPresenters.size() > 0) {
                if (messageI.getVisibility() != View.VISIBLE) {
                    messageI.setVisibility(View.VISIBLE);
                }
                // The name replaces the "%@" placeholder in the string resource; it is looked up
                // in status.presenters by the entry's session id.
                messageI.setText(getResources().getString(R.string.MESSAGE_MULTIPRESENTATION_NEWPRESENTER).replace("%@", status.presenters.get(newPresenters.get(0).first).name));

                if (newPresenters.size() > 1) {
                    if (messageII.getVisibility() != View.VISIBLE) {
                        messageII.setVisibility(View.VISIBLE);
                    }
                    messageII.setText(getResources().getString(R.string.MESSAGE_MULTIPRESENTATION_NEWPRESENTER).replace("%@", status.presenters.get(newPresenters.get(1).first).name));

                    if (newPresenters.size() > 2) {
                        if (messageIII.getVisibility() != View.VISIBLE) {
                            messageIII.setVisibility(View.VISIBLE);
                        }
                        messageIII.setText(getResources().getString(R.string.MESSAGE_MULTIPRESENTATION_NEWPRESENTER).replace("%@", status.presenters.get(newPresenters.get(2).first).name));

                        if (newPresenters.size() > 3) {
                            if (messageIV.getVisibility() != View.VISIBLE) {
                                messageIV.setVisibility(View.VISIBLE);
                            }
                            messageIV.setText(getResources().getString(R.string.MESSAGE_MULTIPRESENTATION_NEWPRESENTER).replace("%@", status.presenters.get(newPresenters.get(3).first).name));
                        } else {
                            if (messageIV.getVisibility() != View.GONE) {
                                messageIV.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (messageIII.getVisibility() != View.GONE) {
                            messageIII.setVisibility(View.GONE);
                        }
                        if (messageIV.getVisibility() != View.GONE) {
                            messageIV.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (messageII.getVisibility() != View.GONE) {
                        messageII.setVisibility(View.GONE);
                    }
                    if (messageIII.getVisibility() != View.GONE) {
                        messageIII.setVisibility(View.GONE);
                    }
                    if (messageIV.getVisibility() != View.GONE) {
                        messageIV.setVisibility(View.GONE);
                    }
                }
            } else {
                if (messageI.getVisibility() != View.GONE) {
                    messageI.setVisibility(View.GONE);
                }
                if (messageII.getVisibility() != View.GONE) {
                    messageII.setVisibility(View.GONE);
                }
                if (messageIII.getVisibility() != View.GONE) {
                    messageIII.setVisibility(View.GONE);
                }
                if (messageIV.getVisibility() != View.GONE) {
                    messageIV.setVisibility(View.GONE);
                }
            }
            multipresentationTimerMutex.unlock();
        }
        else {
            // No presenter is being received, so every notice line is hidden and newPresenters is
            // not touched or locked.
            if (messageI.getVisibility() != View.GONE) {
                messageI.setVisibility(View.GONE);
            }
            if (messageII.getVisibility() != View.GONE) {
                messageII.setVisibility(View.GONE);
            }
            if (messageIII.getVisibility() != View.GONE) {
                messageIII.setVisibility(View.GONE);
            }
            if (messageIV.getVisibility() != View.GONE) {
                messageIV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first tick comes after one second and then repeats every second. The timer thread only
     * posts an event, so the UI work runs on the main thread in
     * onMultipresentationNotificationEvent. A timer left from an earlier view is cancelled first.
     */
    private void startMultiPresentationTimer() {
        stopMultiPresentationTimer();
        multipresentationTimer = new Timer();
        multipresentationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BusProvider.postOnMainThread(new MultipresentationNotificationEvent(MultipresentationNotificationEvent.MultipresentationNotificationEventType.REFRESH_UI));
            }
        }, 1000, 1000);
    }

    /**
     * Purges and cancels the current timer and ignores any exception; the field keeps the
     * cancelled timer, and a further cancel on it has no effect.
     */
    private void stopMultiPresentationTimer() {
        try {
            if (multipresentationTimer != null) {
                multipresentationTimer.purge();
                multipresentationTimer.cancel();
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    ////////////////////////////////////////////////////////////////////
    // EVENTS SUBSCRIPTIONS OVERRIDES
    ////////////////////////////////////////////////////////////////////
    @Subscribe
    public void onMultipresentationNotificationEvent(MultipresentationNotificationEvent event) {
        // Keeps newPresenters in step with presenter announcements and redraws the notices after
        // each change; REFRESH_UI comes from the timer and only prunes and redraws.
        switch (event.multipresentationNotificationEventType) {
            case ADD_PRESENTER:
                multipresentationTimerMutex.lock();
                // Each ADD_PRESENTER appends an entry stamped now; an id already in the list gets
                // a second entry with its own time.
                Pair<String, Date> newPresenter = new Pair(event.sessionId, Calendar.getInstance().getTime());

                newPresenters.add(newPresenter);

                logger.info("onMultipresentationNotificationEvent ADD_PRESENTER = " + newPresenters.size() + " " + newPresenters);
                multipresentationTimerMutex.unlock();

                // The lock is released before refreshing; the refresh takes it again itself.
                refreshMultiPresentationNotifications();
                break;
            case REMOVE_PRESENTER:
                // Every entry with the removed session id is dropped, including repeated ones, by
                // rebuilding the list.
                multipresentationTimerMutex.lock();
                List<Pair<String, Date>> updateList = new ArrayList<Pair<String, Date>>();
                for (Pair<String, Date> presenter : newPresenters) {
                    if (!presenter.first.equals(event.sessionId)) {
                        updateList.add(presenter);
                    }
                }
                newPresenters = new ArrayList<Pair<String, Date>>(updateList);

                logger.info("onMultipresentationNotificationEvent REMOVE_PRESENTER = " + newPresenters.size() + " " + newPresenters);
                multipresentationTimerMutex.unlock();

                refreshMultiPresentationNotifications();
                break;
            case REFRESH_UI:
                refreshMultiPresentationNotifications();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onFrameReadyEvent(FrameReadyEvent event) {
        try {
            // The frame is copied into a new mutable bitmap with the same config before it is
            // shown in the preview.
            Bitmap shownBitmap = event.m_image.copy(event.m_image.getConfig(), true);
            imageVideo.setImageBitmap(shownBitmap);
        } catch (OutOfMemoryError oom) {
            logger.error("SessionPlayerFragment - onFrameReadyEvent - OutOfMemoryError");
            System.gc();
        } catch (Exception ex) {
            logger.error("SessionPlayerFragment - onFrameReadyEvent - Exception = " + ex.getMessage());
        }
    }

    @Subscribe
    public void onUserInterfaceEvent(UserInterfaceEvent event) {
        switch (event.userInterfaceEventType) {
            case LOAD_SESSION_PLAYER_PAGE:
                // The redraw runs only while the fragment has a view; without one the event is
                // just logged.
                if (this.getView() != null) {
                    logger.info("SessionPlayerFragment - onUserInterfaceEvent - LOAD_SESSION_PLAYER_PAGE - update UI in session player page");
                    updateFragmentUI();
                }
                else {
                    logger.info("SessionPlayerFragment - onUserInterfaceEvent - LOAD_SESSION_PLAYER_PAGE - view null");
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onUserInteractionEvent(UserInteractionEvent event) {
        switch (event.userInteractionEventType) {
            // Starts the camera pipeline only if it is UNINITIALIZED, using the same fail-counter
            // reset and fallback as the preview tap; both camera cases then post a redraw request.
            case CAMERA_ADD:
                logger.info("SessionPlayerFragment - onUserInteractionEvent - CAMERA_ADD");

                if (gStreamerManagement.videoPipelineState.equals(PipelineState.UNINITIALIZED)) {
                    logger.info("SessionPlayerFragment - onUserInteractionEvent - CAMERA_ADD - Video pipeline is NOT running, start it!");

                    gStreamerManagement.sendVideoConsecutiveFailsCounter = 0;

                    if (!gStreamerManagement.sendVideo_Start_Request()) {
                        gStreamerManagement.sendVideo_Fail();
                    }
                }
                BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_SESSION_PLAYER_PAGE));
                break;
            case CAMERA_REMOVE:
                logger.info("SessionPlayerFragment - onUserInteractionEvent - CAMERA_REMOVE");

                // Stops the camera pipeline only if it is past UNINITIALIZED, then asks for a
                // redraw so the preview hides.
                if (!gStreamerManagement.videoPipelineState.equals(PipelineState.UNINITIALIZED)) {
                    logger.info("SessionPlayerFragment - onUserInteractionEvent - CAMERA_REMOVE - Video pipeline is running, stop it!");
                    gStreamerManagement.sendVideo_Stop();
                }
                BusProvider.postOnMainThread(new UserInterfaceEvent(UserInterfaceEvent.UserInterfaceEventType.LOAD_SESSION_PLAYER_PAGE));
                break;
            case SHOW_PRESENTERS_MENU:
                logger.info("SessionPlayerFragment - onUserInteractionEvent - SHOW_PRESENTERS_MENU");
                // The same menu the long press opens; it is shown only when the presenter rule in
                // showPresentersListMenu holds.
                showPresentersListMenu();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onFirstFrameOnPipelineEvent(FirstFrameOnPipelineEvent event) {
        // Events for other pipeline types leave the loading wheel alone.
        if (event.pipelineType == 1 && imgLoadingWheel != null) { // mirror receiving pipeline
            imgLoadingWheel.setVisibility(View.INVISIBLE);
        }
    }
}
