package uno.intersoft.maslinapartner.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.models.Task;
import uno.intersoft.maslinapartner.utils.AlwaysAsyncHttpResponseHandler;
import uno.intersoft.maslinapartner.utils.DrawableHelperImageSwitcher;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.ui_widgets.CircularTextView;
import uno.intersoft.maslinapartner.views.ui_widgets.LvCircleDark;
import uno.intersoft.maslinapartner.views.ui_widgets.RevealBackgroundView;

/**
 * Shows the details of a task and lets the user change its status.
 * <p>
 * The UI is revealed from a starting location using a reveal background. The UI for
 * each task is set up based on its status: opened, in process or finished. A loading
 * animation is shown while the task status is changed, after hitting
 * the main action button (accept, complete, OK)
 */
public class TaskDetailsActivity extends AppCompatActivity implements RevealBackgroundView.OnStateChangeListener,
        View.OnClickListener {

    public static final String ARG_TASK_REVEAL_START_LOCATION = "argTaskDetailRevealStartLocation";
    public static final String ARG_TASK_ITEM_URI = "task";
    private static final String ARG_IS_TASK_STATUS_CHANGED = "isTaskStatusChanged";
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();
    //UI
    private Toolbar mToolbar;
    private RelativeLayout toolbarActionMainButton; // button around toolbarActionMainIcon
    private ImageView toolbarActionMainIcon; // close icon
    private TextView toolbarTitle;
    private RevealBackgroundView vRevealBackground;
    private RelativeLayout layoutMain;
    private LinearLayout layoutTaskDetails;
    private RelativeLayout layoutTaskActionButtons;
    private RelativeLayout layoutUIResponse;
    private RelativeLayout layoutNoNetwork;
    private LvCircleDark lvCircleDark;
    private ImageView imgNoNetwork;
    private TextView tvFullLayoutNoNetwork;
    private TextView tvUIResponse;
    private CircularTextView tvImgUserSender;
    private ImageView imgUserSender;
    private TextView tvTaskName;
    private ImageView imgHighPriority; // shown if the task has high priority
    private TextView tvUserSender;
    private TextView tvStartDate;
    private TextView tvDescription;
    private ImageSwitcher imgSwitcherStatus;
    private TextSwitcher tvSwitcherStatus;
    private Button btMainAction;
    private View toolbarDivider;
    private AppSharedPreferences sharedPreferences;
    private Task task; // current task
    // when true, a failed request shows the no network layout, otherwise the UI response layout
    private boolean isTaskStatusReceived = false;
    // set when the task's status has been changed, the task is then returned as result
    private boolean isTaskStatusChanged = false;
    // task detail UI data are set up only once
    private boolean isTaskDetailDataSetUp = false;

    private AppController appController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This disables the default window transition, so the reveal background provides the
        // entrance.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_task_details);
        appController = (AppController) getApplicationContext();
        sharedPreferences = new AppSharedPreferences(getApplicationContext());
        // A restored bundle takes precedence over the intent. onSaveInstanceState stores the task,
        // including any status changed in this session, and whether it was changed.
        if (savedInstanceState == null) {
            task = getIntent().getParcelableExtra(ARG_TASK_ITEM_URI);
        } else {
            task = savedInstanceState.getParcelable(ARG_TASK_ITEM_URI);
            isTaskStatusChanged = savedInstanceState.getBoolean(ARG_IS_TASK_STATUS_CHANGED);
        }
        btMainAction = findViewById(R.id.btActTaskDetaillMainAction);
        tvImgUserSender = findViewById(R.id.tvImgActTaskDetailsUserSender);
        imgUserSender = findViewById(R.id.imgActTaskDetailsUserSender);
        imgHighPriority = findViewById(R.id.imgActTaskDetailsHighPriority);
        imgNoNetwork = findViewById(R.id.imgActTaskDetailsNoNetwork);
        imgSwitcherStatus = findViewById(R.id.imgSwitcherActTaskDetailsStatus);

        layoutMain = findViewById(R.id.layoutMainActTaskDetails);
        layoutTaskDetails = findViewById(R.id.layoutActTaskDetails);
        layoutNoNetwork = findViewById(R.id.layoutActTaskDetailsNoNetwork);
        layoutTaskActionButtons = findViewById(R.id.layoutActTaskDetailsActionButtons);
        layoutUIResponse = findViewById(R.id.layoutActTaskDetailsUIResponse);
        lvCircleDark = findViewById(R.id.lvCircleDarkActTaskDetails);
        tvTaskName = findViewById(R.id.tvActTaskDetailsTaskName);
        tvUserSender = findViewById(R.id.tvActTaskDetailsUserSender);
        tvStartDate = findViewById(R.id.tvActTaskDetailsStartDateValue);
        tvDescription = findViewById(R.id.tvActTaskDetailsDescription);
        tvUIResponse = findViewById(R.id.tvActTaskDetailsUIResponse);
        tvFullLayoutNoNetwork = findViewById(R.id.tvActTaskDetailsNoNetwork);
        tvSwitcherStatus = findViewById(R.id.tvSwitcherActTaskDetailsStatus);

        mToolbar = findViewById(R.id.mToolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarActionMainIcon = findViewById(R.id.toolbarActionMainIcon);
        toolbarDivider = findViewById(R.id.toolbarDividierBelow);
        toolbarActionMainButton = findViewById(R.id.toolbarLayoutActionMainIcon);
        vRevealBackground = findViewById(R.id.vActTaskDetailsRevealBackground);

        // set data to view
        toolbarTitle.setText(getResources().getString(R.string.activity_task_details));
        toolbarActionMainIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close, null));
        toolbarDivider.setVisibility(View.GONE);
        startToolbarIntroAnimation();
        // This can start a status request before the reveal has run. The request is still held
        // back until the loader's fade-in ends.
        checkForTaskStatus();
        setupRevealBackground(savedInstanceState);
        toolbarActionMainButton.setOnClickListener(this);
    }

    /**
     * Checks on task's status in order to handle properly UI for task details Activity
     */
    private void checkForTaskStatus() {
        // Statuses "2" and "3" start a status change as soon as the screen opens, and the details
        // are built only when that request succeeds. Every other status shows the details right
        // away.
        switch (task.getStatusID()) {
            case "2":
                changeTaskStatus("3", "");
                break;
            case "3":
                // Setting this before the request sends a failure to the full no network layout.
                // The "2" path leaves it false, so its failure shows the UI response layout
                // instead.
                isTaskStatusReceived = true;
                changeTaskStatus("4", "");
                break;
            default:
                setUpTaskDetailsData();
                break;
        }
    }

    /**
     * Changes task's status in order to perform UI changes for each different status
     *
     * @param newTaskStatusID new task status
     * @param message         message sent with the status change
     */
    private void changeTaskStatus(final String newTaskStatusID, final String message) {
        // The button stays disabled for the whole request. stopLoadingAnimation re-enables it on
        // success, on a rejected or unparsable response, and on failure.
        btMainAction.setClickable(false);
        if (isTaskStatusReceived) {
            // Only the contents of the no network layout shrink while retrying. The layout itself
            // stays visible until the status is opened.
            if (layoutNoNetwork.getVisibility() == View.VISIBLE) {
                zoomOutView(imgNoNetwork);
                zoomOutView(tvFullLayoutNoNetwork);
            }
        } else {
            if (layoutUIResponse.getVisibility() == View.VISIBLE) {
                // The UI response layout fades out over 300 ms and is set GONE only at the end, so
                // it never flickers off mid-fade.
                layoutUIResponse.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        layoutUIResponse.setVisibility(View.GONE);
                    }
                });
            }
        }
        lvCircleDark.setAlpha(0.0f);
        lvCircleDark.setVisibility(View.VISIBLE);
        lvCircleDark.startAnim();
        btMainAction.animate().withLayer().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                btMainAction.setVisibility(View.GONE);
            }
        });
        // Clearing the listener matters because the animator keeps listeners between animations.
        // Without it, the listener from stopLoadingAnimation would stop and hide the loader when
        // this fade-in ends. The request is sent only after the loader is fully shown.
        lvCircleDark.animate().withLayer().alpha(1f).setListener(null).withEndAction(new Runnable() {
            @Override
            public void run() {
                webRequestChangeTaskStatus(newTaskStatusID, message);
            }
        });
    }

    /**
     * Performs a webRequest to change the task status
     */
    private void webRequestChangeTaskStatus(final String newTaskStatusID, String message) {
        ArrayList params = new ArrayList<>();
        params.add(appController.getParam("TASK_ID", task.getID()));
        params.add(appController.getParam("USER_ID_SENDER", ""));
        // The logged-in user is sent as receiver and the sender as an empty value; only the status
        // and message vary per call.
        params.add(appController.getParam("USER_ID_RECEIVER", sharedPreferences.getLoginUserId()));
        params.add(appController.getParam("TASKSTATUS_ID", newTaskStatusID));
        params.add(appController.getParam("Message", message));
        appController.WebRequest("UserTaskInsert", params, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // This is cleared on every successful HTTP answer, even when ResponseCode is
                    // not "0". After the first answer, any later failure shows the UI response
                    // layout.
                    isTaskStatusReceived = false;
                    // if task is updated successfully, set up task details data
                    if (m1Utils.JSONtoMAP(new String(response)).get("ResponseCode").toString().equals("0")) {
                        isTaskStatusChanged = true;
                        // The local task is updated before the button switch, so the buttons show
                        // the new status. onBackPressed also returns this updated task.
                        task.setStatusID(newTaskStatusID);
                        // setUpTaskDetailsData calls setFactory on both switchers, and each call
                        // adds two children. A ViewSwitcher throws once a third child is added, so
                        // the setup must run only once.
                        if (!isTaskDetailDataSetUp) {
                            setUpTaskDetailsData();
                        }
                        switch (task.getStatusID()) { // update action buttons for the new status
                            case "4": // opened
                                setActionButtonsStatusOpened();
                                break;
                            case "5": // in process
                                setActionButtonsInProcess();
                                break;
                            case "6":
                            case "7":
                                setActionButtonsInactive();
                                break;
                        }
                    }
                    stopLoadingAnimation();
                } catch (Exception e) {
                    e.printStackTrace();
                    stopLoadingAnimation();
                    showNoNetworkLayout();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                stopLoadingAnimation();
                showNoNetworkLayout();
            }
        });
    }

    private void stopLoadingAnimation() {
        btMainAction.setClickable(true);
        // Starting from alpha 0 makes the button fade in from transparent, even if its fade-out
        // never finished.
        btMainAction.setAlpha(0.0f);
        btMainAction.setVisibility(View.VISIBLE);
        // Clearing the listener keeps the hide-on-cancel listener from changeTaskStatus off this
        // fade-in.
        btMainAction.animate().withLayer().alpha(1.0f).setListener(null);

        lvCircleDark.animate().withLayer().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lvCircleDark.stopAnim();
                lvCircleDark.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Animates Toolbar's and it's components
     */
    private void startToolbarIntroAnimation() {
        mToolbar.setAlpha(0.0f);
        mToolbar.setVisibility(View.VISIBLE);
        toolbarActionMainIcon.setScaleX(0.0f);
        toolbarActionMainIcon.setScaleY(0.0f);
        toolbarTitle.setAlpha(0.0f);

        mToolbar.animate().withLayer().alpha(1).setDuration(300).setListener(null);
        // The icon and title start 300 ms in, right after the toolbar's fade: the toolbar animates
        // from 0 to 300 ms, and they animate from 300 to 600 ms.
        toolbarActionMainIcon.animate().withLayer().scaleX(1).scaleY(1).setDuration(300).setStartDelay(300).setListener(null);
        toolbarTitle.animate().withLayer().alpha(1).setDuration(300).setStartDelay(300).setListener(null);
    }

    /**
     * Animates Toolbar's and it's components
     */
    private void startToolbarExitAnimation() {
        toolbarActionMainIcon.animate().withLayer().scaleX(0f).scaleY(0f).setDuration(300).setListener(null);
        // Only the icon and title animate out; the toolbar background stays as it is while the
        // activity finishes.
        toolbarTitle.animate().withLayer().alpha(0).setDuration(300).setListener(null);
    }

    /**
     * Sets task details data to UI
     */
    private void setUpTaskDetailsData() {
        layoutTaskDetails.setAlpha(0.0f);
        layoutTaskDetails.setVisibility(View.VISIBLE);
        layoutTaskDetails.animate().withLayer().alpha(1.0f).setDuration(300).setListener(null);

        layoutTaskActionButtons.setAlpha(0.0f);
        layoutTaskActionButtons.setVisibility(View.VISIBLE);
        layoutTaskActionButtons.animate().withLayer().alpha(1.0f).setDuration(300).setListener(null);

        if (task != null) {
            tvTaskName.setText(task.getName());
            tvImgUserSender.setSolidColor(ContextCompat.getColor(getApplicationContext(), R.color.colorChatMessageSender));
            // The sender name must not be empty, because charAt(0) throws on an empty string.
            tvImgUserSender.setText(String.valueOf(task.getUserSender().charAt(0)));
            // parseBoolean is true only for "true" in any letter case. null or any other text
            // hides the icon.
            if (Boolean.parseBoolean(task.getHighPriority())) {
                imgHighPriority.setVisibility(View.VISIBLE);
            } else {
                imgHighPriority.setVisibility(View.GONE);
            }
            tvUserSender.setText(task.getUserSender());
            tvStartDate.setText(task.getStartDate());
            tvDescription.setText(task.getDescription());
            // animations used when changing task status
            Animation animZoomIn = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
            Animation animZoomOut = AnimationUtils.loadAnimation(this, R.anim.zoom_out);
            Animation animFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            Animation animFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            // define images and text to be used for image and text switcher
            imgSwitcherStatus.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    ImageView imageView = new ImageView(getApplicationContext());
                    // MATCH_PARENT makes each status image fill the switcher frame.
                    imageView.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    return imageView;
                }
            });
            tvSwitcherStatus.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView textView = new TextView(getApplicationContext());
                    textView.setGravity(Gravity.CENTER);
                    m1Utils.setTextAppearance(getApplicationContext(), textView, R.style.TextViewMainSubTitleNoMargins);
                    return textView;
                }
            });
            // set up anims for entering and exiting
            imgSwitcherStatus.setInAnimation(animZoomIn);
            imgSwitcherStatus.setOutAnimation(animZoomOut);
            tvSwitcherStatus.setInAnimation(animFadeIn);
            tvSwitcherStatus.setOutAnimation(animFadeOut);

            // A status outside "4" to "7" leaves both switchers empty and the button with its
            // layout text.
            switch (task.getStatusID()) {
                case "4":
                    setActionButtonsStatusOpened();
                    break;
                case "5":
                    setActionButtonsInProcess();
                    break;
                case "6":
                case "7":
                    setActionButtonsInactive();
                    break;
            }
            isTaskDetailDataSetUp = true;
        }
    }

    /**
     * Sets main action button to retry after a failed status change request
     */
    private void setActionButtonsTryAgain() {
        btMainAction.setText(getString(R.string.try_again));
        btMainAction.setOnClickListener(this);
    }

    /**
     * Sets action buttons to "Status Opened"
     */
    private void setActionButtonsStatusOpened() {
        // This runs even when the layout is already gone. Visibility becomes GONE only when the
        // fade ends.
        layoutNoNetwork.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    layoutNoNetwork.setVisibility(View.GONE);
                }
            });
        btMainAction.setText(getString(R.string.accept));
        imgSwitcherStatus.setImageResource(R.drawable.ic_pending);
        tvSwitcherStatus.setText(getString(R.string.STATUS_WAITING_FOR_ACCEPTANCE));
        btMainAction.setOnClickListener(this);
    }

    /**
     * Sets action buttons to "Status In Process"
     */
    private void setActionButtonsInProcess() {
        btMainAction.setText(getString(R.string.complete));
        setStatusIcon(R.color.colorRoomStatusCleaningInProcess, imgSwitcherStatus, R.drawable.ic_status_in_process);
        tvSwitcherStatus.setText(getString(R.string.STATUS_CLEANING_IN_PROCESS));
        btMainAction.setOnClickListener(this);
    }

    /**
     * Sets action buttons to "Status Finished"; the OK button goes back
     */
    private void setActionButtonsInactive() {
        setStatusIcon(R.color.colorRoomStatusClean, imgSwitcherStatus, R.drawable.ic_status_clean);
        tvSwitcherStatus.setText(getString(R.string.STATUS_FINISHED));
        btMainAction.setText(getString(R.string.ok));
        btMainAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void showNoNetworkLayout() {
        // The first failure fades the layout in. Later failures scale the image and text back up,
        // after changeTaskStatus scaled them down for the retry.
        if (isTaskStatusReceived) {
            btMainAction.setText(getString(R.string.try_again));
            if (layoutNoNetwork.getVisibility() == View.GONE) {
                layoutNoNetwork.setAlpha(0.0f);
                layoutNoNetwork.setVisibility(View.VISIBLE);
                layoutNoNetwork.animate().withLayer().alpha(1.0f).setDuration(300).setListener(null);
            } else {
                zoomInView(imgNoNetwork);
                zoomInView(tvFullLayoutNoNetwork);
            }
        } else { // network error occured, so show error UI response prompting a retry button
            layoutUIResponse.setAlpha(0.0f);
            layoutUIResponse.setVisibility(View.VISIBLE);
            layoutUIResponse.animate().withLayer().alpha(1.0f).setDuration(300).setListener(null);
        }
        // The retry button goes through onClick with the unchanged status, so it repeats the same
        // transition that failed.
        setActionButtonsTryAgain();
    }

    // methods used for the UI reveal effect when entering the activity

    /**
     * Sets up reveal effect starting from the location passed in the intent,
     * or shows the finished frame when restoring
     *
     * @param savedInstanceState saved instance of the class, containing runtime info
     */
    private void setupRevealBackground(Bundle savedInstanceState) {
        vRevealBackground.setOnStateChangeListener(this);
        if (savedInstanceState == null) {
            final int[] startingLocation = getIntent().getIntArrayExtra(ARG_TASK_REVEAL_START_LOCATION);
            vRevealBackground.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener is removed first so the reveal starts only once. It
                            // starts on the first pre-draw, after layout, when the view has its
                            // size. Returning true lets that frame draw.
                            vRevealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                            vRevealBackground.startFromLocation(startingLocation);
                            return true;
                        }
                    });
        } else {
            // On restore the reveal jumps straight to its end state, and the main layout is not
            // animated in from a location.
            vRevealBackground.setToFinishedFrame();
        }
    }

    @Override
    public void onStateChange(int state) {
        // Any other state keeps the main layout hidden while the reveal is still running.
        if (RevealBackgroundView.STATE_FINISHED == state) {
            layoutMain.setAlpha(0.0f);
            layoutMain.setVisibility(View.VISIBLE);
            layoutMain.animate().alpha(1.0f).setDuration(300).setListener(null).setInterpolator(INTERPOLATOR).start();
        } else {
            layoutMain.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The task is saved only when present. On restore, the bundle then yields no task.
        if (task != null) {
            outState.putParcelable(ARG_TASK_ITEM_URI, task);
        }
        outState.putBoolean(ARG_IS_TASK_STATUS_CHANGED, isTaskStatusChanged);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.toolbarLayoutActionMainIcon) { // exit activity
            onBackPressed();
        } else if (id == R.id.btActTaskDetaillMainAction) { // move task to its next status
            // Each press moves one step: "2" to "3" (a retry after the opening request failed),
            // "3" to "4", "4" to "5", "5" to "6". Statuses "6" and "7" get their own OK listener,
            // and any other status does nothing here.
            switch (task.getStatusID()) {
                case "2":
                    changeTaskStatus("3", "");
                    break;
                case "3":
                    changeTaskStatus("4", "");
                    break;
                case "4":
                    changeTaskStatus("5", "");
                    break;
                case "5":
                    changeTaskStatus("6", "");
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        startToolbarExitAnimation();
        // A result is set only after a successful change. Otherwise the caller receives the
        // default result with no task.
        if (isTaskStatusChanged) {
            // return the updated task to the caller
            Intent refreshList = new Intent();
            refreshList.putExtra(ARG_TASK_ITEM_URI, task);
            setResult(RESULT_OK, refreshList);
        }
        super.onBackPressed();
        // This is called after super.onBackPressed, so the fade replaces the default exit
        // transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Sets the status icon the correct color given the status
     *
     * @param roomStatusColorId color ID of the status
     * @param statusSwitcher    image switcher describing the task's current status
     * @param drawable          resource drawable, tinted with the given color
     */
    private void setStatusIcon(int roomStatusColorId, ImageSwitcher statusSwitcher, int drawable) {
        DrawableHelperImageSwitcher
                .withContext(getApplicationContext())
                .withColor(roomStatusColorId)
                .withDrawable(drawable)
                .tint()
                .applyTo(statusSwitcher);
    }

    /**
     * Scales a view down to nothing; the view is hidden if the animation is cancelled
     *
     * @param view view to animate zoom out effect
     */
    private void zoomOutView(final View view) {
        view.animate().withLayer().scaleX(0f).scaleY(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Scales a view back to its full size
     *
     * @param view view to animate zoom in effect
     */
    private void zoomInView(final View view) {
        view.animate().withLayer().scaleX(1f).scaleY(1f).setDuration(300).setListener(null);
    }
}
