/*
 * Shows one room's cleaning status and lets the user change it; the room is a content-provider row
 * addressed by the Uri passed in the start intent. onCreate wires the three status buttons and
 * starts a CursorLoader. The loaded RoomStatus__id picks the layout and the reveal colour, and a
 * RevealBackgroundView grows from the caller's touch point before fading the buttons in. A click
 * sends the new status at once when the button's tag is above statusFromTag; otherwise it first
 * asks for a message in a dialog. On success the web callback writes status, name and last user
 * back to the row and swaps the active and inactive icons.
 */
package uno.intersoft.maslinapartner.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.models.RoomFirstStatus;
import uno.intersoft.maslinapartner.utils.AlwaysAsyncHttpResponseHandler;
import uno.intersoft.maslinapartner.utils.DrawableHelper;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.ui_widgets.LVCircle;
import uno.intersoft.maslinapartner.views.ui_widgets.RevealBackgroundView;

public class RoomStatusActivity extends AppCompatActivity implements RevealBackgroundView.OnStateChangeListener, View.OnClickListener,
        Observer, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent extra key for the int[] screen point the reveal animation grows from; it is read only
     * on a fresh start.
     */
    public static final String ARG_REVEAL_START_LOCATION = "argOrderDetailRevealStartLocation";
    /**
     * Extra and saved-state key for the room's content Uri; every query, update and the ROOM_ID
     * parameter derive from it.
     */
    public static final String ARG_ITEM_URI = "roomItemUri";
    public static final String ARG_IS_ROOM_STATUS_CHANGED = "argRoomStatusChanged";
    /**
     * Result extra key set to true in onBackPressed when isOtherUserStartedProcessingThisRoom is
     * true.
     */
    public static final String ARG_IS_OTHER_USER_STARTED_PROCESSING_THIS_ROOM = "argOtherUserProcessingThisRoom";
    private CoordinatorLayout layoutRoot;
    private RelativeLayout layoutMain;
    private RelativeLayout btActionFirst;
    private RelativeLayout btActionSecond;
    private RelativeLayout btActionThird;
    private RelativeLayout layActionContentFirst;
    private RelativeLayout layActionContentSecond;
    private RelativeLayout layActionContentThird;
    private LVCircle lvCircle;
    private RevealBackgroundView vRevealBackground;
    private Toolbar mToolbar;
    private TextView toolbarTitle;
    private ImageView toolbarActionMainButton;
    private View mToolbarDivider;
    private RelativeLayout toolbarLayoutActionMainIcon;
    private ImageView imgStatusFirst;
    private ImageView imgStatusSecond;
    private ImageView imgStatusThird;
    private View fillViewFirst;
    private View fillViewSecond;
    private View fillViewThird;
    private View outlineViewFirst;
    private View outlineViewSecond;
    private View outlineViewThird;
    private TextView tvStatusFirst;
    private TextView tvStatusSecond;
    private TextView tvStatusThird;
    /**
     * Single-row Uri for this room; path segment 1 is sent as ROOM_ID, so the Uri must have at
     * least two path segments.
     */
    private Uri itemUriRoom;
    /**
     * Display names for the four statuses, read from preferences in onCreate; they label the
     * buttons and are written to RoomStatusName on a successful change.
     */
    private String TAG_TO_CLEAN;
    private String TAG_IN_PROCESS;
    private String TAG_CLEAN;
    private String TAG_TO_CHECK;
    /**
     * Status ids as the strings stored in RoomStatus__id and sent as STATUS_ID; every switch on a
     * status compares against these.
     */
    private static final String STATUS_TO_CLEAN_VALUE = "1";
    private static final String STATUS_IN_PROCESS_VALUE = "2";
    private static final String STATUS_CLEAN_VALUE = "3";
    private static final String STATUS_TO_CHECK_VALUE = "4";
    private AppSharedPreferences sharedPreferences;
    /**
     * Position of the current status in the button order: to-clean and to-check are 1, in process
     * is 2, clean is 3. It starts at 1 whatever the loaded status is and changes only after a
     * successful request, so it decides whether a click counts as forward (no message) or backward
     * (dialog with message).
     */
    private int statusFromTag = 1;
    /**
     * Parsed tag of the last clicked button, compared against statusFromTag in onClick.
     */
    private int statusToTag;
    /**
     * True while the room is being taken over from another user: the buttons stay hidden, the
     * reveal does not fade them in, and a successful request shows the two-action layout instead
     * of swapping icons.
     */
    private boolean isRoomTakeOver = false;
    private AppController appController;
    /**
     * Raw tags of the three button views from the layout; onClick parses them with
     * Integer.parseInt, so each must hold an integer string.
     */
    private String tagFirstActionButton;
    private String tagSecondActionButton;
    private String tagThirdActionButton;
    private boolean isFirstButtonActive;
    private boolean isToolbarTitleSetUp = false;
    private List<RoomFirstStatus> listRoomFirstStatus;
    private boolean isSpecifiedStatusChangeFlowDisrupted;
    private boolean isRoomStatusToCheck;
    /**
     * Chooses what the first button means: true sends to-clean, false sends to-check. It is set
     * from the stored status in onCreate and can be reset in setUIStatusInProcess from the initial
     * status.
     */
    private boolean isRoomStatusToClean;
    private String roomInitStatusID;
    /**
     * Set true after any successful status change.
     */
    private boolean isRoomStatusChanged = false;
    /**
     * When true, going back writes LastUserID "-1" to the row and returns RESULT_OK with the
     * matching extra.
     */
    private boolean isOtherUserStartedProcessingThisRoom = false;

    /**
     * Colour the reveal fills with; 0 means not yet known, in which case setupRevealBackground
     * keeps the view's own fill colour.
     */
    private int fillBackgroundColor = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Passing 0, 0 turns off the window transition, so the reveal animation is the only entry
        // effect.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_room_status);
        appController = (AppController) getApplicationContext();
        sharedPreferences = new AppSharedPreferences(getApplicationContext());
        // Registers this instance so the dialog handlers can reach it through
        // appController.roomStatusActivity to close the keyboard; onStop clears it.
        appController.roomStatusActivity = RoomStatusActivity.this;

        TAG_TO_CLEAN = sharedPreferences.getKeyStatusToClean();
        TAG_IN_PROCESS = sharedPreferences.getKeyStatusInProcess();
        TAG_CLEAN = sharedPreferences.getKeyStatusClean();
        TAG_TO_CHECK = sharedPreferences.getKeyStatusToCheck();

        // A fresh start takes the Uri from the intent; a recreated activity takes it from the
        // saved state under the same key. Everything below queries this Uri, so it must be set
        // first.
        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null) {
                itemUriRoom = getIntent().getParcelableExtra(ARG_ITEM_URI);
            }
        } else {
            itemUriRoom = savedInstanceState.getParcelable(ARG_ITEM_URI);
        }

        // Synchronous provider query on the main thread. It must follow the Uri assignment, and it
        // runs before the loader so that onClick has a value even if the loader has not delivered
        // yet.
        isRoomStatusToClean = getIsRoomStatusToClean();
        imgStatusFirst = findViewById(R.id.actionButtonImgViewFirst);
        imgStatusSecond = findViewById(R.id.actionButtonImgViewSecond);
        imgStatusThird = findViewById(R.id.actionButtonImgViewThird);
        layoutRoot = findViewById(R.id.layoutActRoomStatusRoot);
        layoutMain = findViewById(R.id.layoutActRoomStatusMain);
        btActionFirst = findViewById(R.id.btActRoomStatusActionFirst);
        btActionSecond = findViewById(R.id.btActRoomStatusActionSecond);
        btActionThird = findViewById(R.id.btActRoomStatusActionThird);
        layActionContentFirst = findViewById(R.id.layoutActionButtonFirst);
        layActionContentSecond = findViewById(R.id.layoutActionButtonSecond);
        layActionContentThird = findViewById(R.id.layoutActionButtonThird);
        lvCircle = findViewById(R.id.lvCircleActRoomStatus);
        vRevealBackground = findViewById(R.id.vActRoomStatusRevealBackground);
        tvStatusFirst = findViewById(R.id.tvActRoomStatusFirst);
        tvStatusSecond = findViewById(R.id.tvActRoomStatusSecond);
        tvStatusThird = findViewById(R.id.tvActRoomStatusThird);
        mToolbar = findViewById(R.id.mToolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarActionMainButton = findViewById(R.id.toolbarActionMainIcon);
        mToolbarDivider = findViewById(R.id.toolbarDividierBelow);
        toolbarLayoutActionMainIcon = findViewById(R.id.toolbarLayoutActionMainIcon);

        fillViewFirst = findViewById(R.id.actionButtonFillViewFirst);
        fillViewSecond = findViewById(R.id.actionButtonFillViewSecond);
        fillViewThird = findViewById(R.id.actionButtonFillViewThird);
        outlineViewFirst = findViewById(R.id.actionButtonOutlineViewFirst);
        outlineViewSecond = findViewById(R.id.actionButtonOutlineViewSecond);
        outlineViewThird = findViewById(R.id.actionButtonOutlineViewThird);

        // isRoomTakeOver is still at its initial false here, so the first button gets its listener
        // on every creation.
        if (!isRoomTakeOver) {
            btActionFirst.setOnClickListener(this);
        }
        btActionSecond.setOnClickListener(this);
        btActionThird.setOnClickListener(this);
        // Starts the loader; its result arrives through onLoadFinished, which is what fills in the
        // button layout and fillBackgroundColor.
        setUI();

        // Pushes content below the status bar, which setStatusBarTranslucent makes translucent at
        // the end of onCreate.
        layoutMain.setPadding(0, getStatusBarHeight(), 0, 0);
        setUpToolbar();
        // If the loader has not delivered yet, fillBackgroundColor is still 0 here and the reveal
        // keeps the view's default fill.
        setupRevealBackground(savedInstanceState);

        // Tags are read after setUI so that the views' layout-defined tags are what onClick later
        // parses.
        tagFirstActionButton = (String) btActionFirst.getTag();
        tagSecondActionButton = (String) btActionSecond.getTag();
        tagThirdActionButton = (String) btActionThird.getTag();

        setStatusBarTranslucent(true);

    }

    private void setUpToolbar() {

        // Transparent toolbar with white title, close icon and divider so it sits over the
        // coloured reveal background; the close area behaves like back.
        mToolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));
        toolbarTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        toolbarActionMainButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close_white, null));
        mToolbarDivider.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        toolbarLayoutActionMainIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    private void setupRevealBackground(Bundle savedInstanceState) {
        // Only a colour already known from the loader replaces the view's default fill.
        if (fillBackgroundColor != 0) {
            vRevealBackground.setFillPaintColor(fillBackgroundColor);
        }
        vRevealBackground.setOnStateChangeListener(this);
        if (savedInstanceState == null) {
            final int[] startingLocation = getIntent().getIntArrayExtra(ARG_REVEAL_START_LOCATION);
            // The pre-draw listener waits until the view is laid out and has a size, then removes
            // itself so the reveal starts only once.
            vRevealBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    vRevealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                    vRevealBackground.startFromLocation(startingLocation);
                    return true;
                }
            });
        } else {
            // On recreation the reveal is skipped and the view jumps straight to its end frame.
            vRevealBackground.setToFinishedFrame();
        }
    }

    @Override
    public void onStateChange(int state) {
        if (RevealBackgroundView.STATE_FINISHED == state) {

            // During a takeover setUIStatusInProcess has hidden the buttons and opened a dialog,
            // so they are not faded back in here.
            if (!isRoomTakeOver) {
                layoutMain.setAlpha(0);
                layoutMain.setVisibility(View.VISIBLE);
                layoutMain.animate().alpha(1).setDuration(300).setListener(null)
                        .setInterpolator(new DecelerateInterpolator()).start();
            }

            // Once revealed, the fill colour becomes the view's plain background and the fill
            // paint goes transparent; evaluateBackgroundColor later animates that background
            // property, which only works when it is a ColorDrawable.
            vRevealBackground.setBackgroundColor(fillBackgroundColor);
            vRevealBackground.setFillPaintColorToTransparent();

        } else {
            // Any state other than finished keeps the buttons hidden while the reveal runs.
            layoutMain.setVisibility(View.GONE);
        }

    }

    private void setUI() {
        // Loader id 14; initLoader reuses a loader already registered under that id instead of
        // creating a new one.
        getSupportLoaderManager().initLoader(14, null, this);
    }

    /**
     * Labels the slots to-clean, in process and clean. With true the in-process slot is
     * highlighted (the room is in process but started as to-clean); with false the to-clean slot
     * is highlighted. The highlighted button is made unclickable so the current status cannot be
     * re-sent.
     */
    private void setUIStatusToClean(boolean isSecondActionActive) {
        imgStatusFirst.setImageResource(R.drawable.ic_status_to_clean);
        imgStatusSecond.setImageResource(R.drawable.ic_status_in_process);
        imgStatusThird.setImageResource(R.drawable.ic_status_clean);
        tvStatusFirst.setText(TAG_TO_CLEAN);
        tvStatusSecond.setText(TAG_IN_PROCESS);
        tvStatusThird.setText(TAG_CLEAN);
        if (isSecondActionActive) {
            setActiveIcon(fillViewSecond, layActionContentSecond, tvStatusSecond, R.color.colorRoomStatusCleaningInProcess, imgStatusSecond, R.drawable.ic_status_in_process);
            btActionSecond.setClickable(false);
        } else {
            setActiveIcon(fillViewFirst, layActionContentFirst, tvStatusFirst, R.color.colorRoomStatusToClean, imgStatusFirst, R.drawable.ic_status_to_clean);
            btActionFirst.setClickable(false);
        }
    }

    private void setUIStatusInProcess() {
        // Only the user stored as LastUserID continues normally. An empty LastUserID makes
        // getRoomLastUserID return null, and String.equals(null) is false, so that case also takes
        // the takeover path.
        if (sharedPreferences.getLoginUserId().equals(getRoomLastUserID())) {
            // The initial status decides which first action stays available beside in-process. A
            // room that started as to-clean or to-check keeps that button; any other initial
            // status, or a missing one (String.valueOf gives "null"), shows only the in-process
            // and clean actions.
            switch (String.valueOf(getInitialRoomStatusID())) {
                case STATUS_TO_CLEAN_VALUE:
                    isRoomStatusToClean = true;
                    setUIStatusToClean(true);
                    break;
                case STATUS_TO_CHECK_VALUE:
                    isRoomStatusToClean = false;
                    isRoomStatusToCheck = true;
                    setUIStatusToCheck(true);
                    break;
                default:
                    setUITwoActionsOnly();
                    break;
            }
        } else {
            // Hides the buttons, marks the takeover, and opens a non-cancelable dialog whose OK
            // re-sends in process under this user.
            layoutMain.setAlpha(0);
            layoutMain.setVisibility(View.GONE);
            isRoomTakeOver = true;
            showRoomTakeOverDialog();
        }
    }

    /**
     * A clean room shows only the third slot, non-clickable, plus a separate done panel that fades
     * in; its button finishes the activity without going through onBackPressed.
     */
    private void setUIStatusClean() {
        layActionContentFirst.setVisibility(View.GONE);
        layActionContentSecond.setVisibility(View.GONE);
        imgStatusThird.setImageResource(R.drawable.ic_status_clean);
        tvStatusThird.setText(TAG_CLEAN);
        btActionThird.setClickable(false);

        RelativeLayout layoutClean = findViewById(R.id.layoutActRoomStatusClean);
        layoutClean.setAlpha(0);
        layoutClean.setVisibility(View.VISIBLE);
        layoutClean.animate().withLayer().alpha(1).setListener(null);

        Button btDone = findViewById(R.id.btActRoomStatusActionDone);
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Same as setUIStatusToClean but the first slot means to-check, with its own icon and colour.
     */
    private void setUIStatusToCheck(boolean isSecondActionActive) {
        imgStatusFirst.setImageResource(R.drawable.ic_status_to_check);
        imgStatusSecond.setImageResource(R.drawable.ic_status_in_process);
        imgStatusThird.setImageResource(R.drawable.ic_status_clean);
        tvStatusFirst.setText(TAG_TO_CHECK);
        tvStatusSecond.setText(TAG_IN_PROCESS);
        tvStatusThird.setText(TAG_CLEAN);
        if (isSecondActionActive) {
            setActiveIcon(fillViewSecond, layActionContentSecond, tvStatusSecond, R.color.colorRoomStatusCleaningInProcess, imgStatusSecond, R.drawable.ic_status_in_process);
            btActionSecond.setClickable(false);
        } else {
            setActiveIcon(fillViewFirst, layActionContentFirst, tvStatusFirst, R.color.colorRoomStatusToCheck, imgStatusFirst, R.drawable.ic_status_to_check);
            btActionFirst.setClickable(false);
        }
    }

    /**
     * Runs from onResume: the toolbar fades in over 300 ms while the close icon scales up and the
     * title fades in after a 300 ms delay, so they follow the toolbar.
     */
    private void startToolbarIntroAnimation() {
        toolbarActionMainButton.setScaleX(0);
        toolbarActionMainButton.setScaleY(0);
        toolbarTitle.setAlpha(0);

        mToolbar.animate().withLayer().alpha(1).setDuration(300).setListener(null);
        toolbarActionMainButton.animate().withLayer().scaleX(1).scaleY(1).setDuration(300).setStartDelay(300).setListener(null);
        toolbarTitle.animate().withLayer().alpha(1).setDuration(300).setStartDelay(300).setListener(null);
    }

    /**
     * Runs from onPause and shrinks and fades the toolbar icon and title, the reverse of the
     * intro.
     */
    private void startToolbarExitAnimation() {
        toolbarActionMainButton.animate().withLayer().scaleX(0).scaleY(0).setDuration(300).setListener(null);
        toolbarTitle.animate().withLayer().alpha(0).setDuration(300).setListener(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        startToolbarExitAnimation();

    }

    @Override
    protected void onResume() {
        super.onResume();
        startToolbarIntroAnimation();

    }

    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Looks up the platform's status_bar_height dimension by name; if no such resource exists
        // the height stays 0 and no padding is added.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    private void evaluateBackgroundColor(int colorId) {
        // Interpolates each ARGB channel over 400 ms from the view's current colour to the new
        // status colour. Because the view's colour comes from getViewBackgroundColor, the
        // animation starts from transparent when the background is not a ColorDrawable.
        ObjectAnimator animator = ObjectAnimator.ofObject(vRevealBackground, "backgroundColor", new ArgbEvaluator(),
                getViewBackgroundColor(vRevealBackground),
                ContextCompat.getColor(getApplicationContext(), colorId));
        animator.setDuration(400);
        animator.start();
    }


    private int getViewBackgroundColor(View view) {
        Drawable viewBackground = view.getBackground();
        // Non-colour backgrounds count as 0, which ArgbEvaluator treats as fully transparent
        // black.
        return viewBackground instanceof ColorDrawable
                ? ((ColorDrawable) viewBackground).getColor()
                : 0;
    }

    @Override
    public void onClick(View v) {
        // Status is re-read from the provider on each click, so it reflects writes made by earlier
        // successful requests.
        String currentStatusId = getCurrentRoomStatusID();
        switch (v.getId()) {
            case R.id.btActRoomStatusActionFirst:
                // A tag greater than statusFromTag counts as a forward move and is sent with an
                // empty message. For example, with statusFromTag 1, a tag that parses to 2 sends
                // at once; an equal or lower tag opens the confirmation dialog, which requires a
                // message.
                statusToTag = Integer.parseInt(tagFirstActionButton);
                if (statusToTag > statusFromTag) {

                    // The first slot holds either to-clean or to-check, and isRoomStatusToClean
                    // decides which id is sent.
                    if (isRoomStatusToClean) {
                        webRequestChangeRoomStatus(STATUS_TO_CLEAN_VALUE, "");
                    } else {
                        webRequestChangeRoomStatus(STATUS_TO_CHECK_VALUE, "");
                    }
                } else {
                    if (isRoomStatusToClean) {
                        showConfirmationDialog(currentStatusId, TAG_TO_CLEAN, STATUS_TO_CLEAN_VALUE);
                    } else {
                        showConfirmationDialog(currentStatusId, TAG_TO_CHECK, STATUS_TO_CHECK_VALUE);
                    }
                }
                break;

            case R.id.btActRoomStatusActionSecond:
                statusToTag = Integer.parseInt(tagSecondActionButton);
                if (statusToTag > statusFromTag) {
                    webRequestChangeRoomStatus(STATUS_IN_PROCESS_VALUE, "");
                } else {
                    // Moving back to in process, for example from clean where statusFromTag is 3,
                    // needs a confirmation message.
                    showConfirmationDialog(currentStatusId, TAG_IN_PROCESS, STATUS_IN_PROCESS_VALUE);
                }
                break;

            case R.id.btActRoomStatusActionThird:
                statusToTag = Integer.parseInt(tagThirdActionButton);
                // Clean is refused with a warning when the room's current status is to-clean or
                // to-check: a room must be in process before it can be marked clean.
                if (STATUS_TO_CLEAN_VALUE.equals(currentStatusId) || STATUS_TO_CHECK_VALUE.equals(currentStatusId)) {
                    showWarningDialog(getString(R.string.warning_message_not_possible_to_change_status));
                    break;
                } else {
                    statusToTag = Integer.parseInt(tagThirdActionButton);
                    if (statusToTag > statusFromTag) {
                        webRequestChangeRoomStatus(STATUS_CLEAN_VALUE, "");
                    } else {
                        showConfirmationDialog(currentStatusId, TAG_CLEAN, STATUS_CLEAN_VALUE);
                    }
                }
                break;
        }

    }

    /**
     * Two-stage highlight: the fill view scales to full size, and only when that ends does the
     * content grow to 1.2x and the text and icon take the active colours. ViewPropertyAnimator is
     * reused per view, so the inner setListener(null) clears this listener before the next
     * animation on that view.
     */
    private void setActiveIcon(View viewToScaleOut, final RelativeLayout layoutToScaleIn, final TextView tvStatus, final int bkgColor, final ImageView imgStatus, final int imgID) {
        viewToScaleOut.animate().withLayer().scaleX(1).scaleY(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        layoutToScaleIn.animate().withLayer().scaleX(1.2f).scaleY(1.2f).setListener(null);
                        tvStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextLightPrimary));
                        DrawableHelper.withContext(getApplicationContext())
                                .withColor(bkgColor)
                                .withDrawable(imgID)
                                .tint()
                                .applyTo(imgStatus);
                    }
                });
    }

    /**
     * Reverses setActiveIcon: the content returns to 1x, then the fill view shrinks to 0 and the
     * text and icon turn disabled grey and white.
     */
    private void setInactiveIcon(final View viewToScaleIn, RelativeLayout layoutToScaleOut, final TextView tvStatus, final ImageView imgStatus, final int imgID) {
        layoutToScaleOut.animate().withLayer().scaleX(1).scaleY(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewToScaleIn.animate().withLayer().scaleX(0).scaleY(0).setListener(null);
                        tvStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextLightDisabled));
                        DrawableHelper.withContext(getApplicationContext())
                                .withColor(R.color.colorWhite)
                                .withDrawable(imgID)
                                .tint()
                                .applyTo(imgStatus);
                    }
                });
    }

    /**
     * Shows the spinner, posts the change to UserRoomActivityInsert with company, room, activity,
     * user, status and message, and stops the spinner in both callbacks.
     */
    private void webRequestChangeRoomStatus(final String newStatusID, final String message) {
        startLoadingAnimation();
        ArrayList objParams = new ArrayList<>();
        objParams.add(appController.getParam("COMPANY_ID", sharedPreferences.getLoginCompanyId()));
        // Second path segment of the room Uri; for a path with segments [x, 42] the room id sent
        // is 42.
        objParams.add(appController.getParam("ROOM_ID", itemUriRoom.getPathSegments().get(1)));
        objParams.add(appController.getParam("ACTIVITY_ID", sharedPreferences.getLoginUserActivityId()));
        objParams.add(appController.getParam("USER_ID", sharedPreferences.getLoginUserId()));
        objParams.add(appController.getParam("STATUS_ID", newStatusID));
        objParams.add(appController.getParam("Message", message));

        appController.WebRequest("UserRoomActivityInsert", objParams, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                stopLoadingAnimation();
                try {
                    // ResponseCode "0" is the only success. Any other code, or an exception while
                    // parsing the body, shows the no-network snackbar and leaves the row and UI
                    // unchanged.
                    if (m1Utils.JSONtoMAP(new String(responseBody)).get("ResponseCode").toString().equals("0")) {
                        isRoomStatusChanged = true;
                        // Read before the row is updated, so it still holds the status whose icon
                        // must be switched off.
                        String oldRoomStatusId = getCurrentRoomStatusID();
                        ContentValues values = new ContentValues();
                        values.put("RoomStatus__id", newStatusID);
                        values.put("LastUserID", sharedPreferences.getLoginUserId());
                        // Each status also sets the RoomStatusName the room list shows.
                        // To-check maps to 1 like to-clean because both use the first button slot.
                        // Example: after a successful change to "4", a later click on the
                        // in-process button compares its tag with 1.
                        switch (newStatusID) {
                            case STATUS_TO_CLEAN_VALUE:
                                statusFromTag = 1;
                                values.put("RoomStatusName", TAG_TO_CLEAN);
                                break;
                            case STATUS_IN_PROCESS_VALUE:
                                statusFromTag = 2;
                                values.put("RoomStatusName", TAG_IN_PROCESS);
                                break;
                            case STATUS_CLEAN_VALUE:
                                statusFromTag = 3;
                                values.put("RoomStatusName", TAG_CLEAN);
                                break;
                            case STATUS_TO_CHECK_VALUE:
                                statusFromTag = 1;
                                values.put("RoomStatusName", TAG_TO_CHECK);
                                break;
                        }
                        // Writes the new status, its display name and this user as last user to
                        // the room row.
                        getApplicationContext().getContentResolver().update(itemUriRoom, values, null, null);
                        // The normal path swaps icons from old to new. After a takeover the
                        // buttons were never shown, so the two-action layout is built instead.
                        if (!isRoomTakeOver) {
                            setRoomNewStatus(oldRoomStatusId);
                        } else {
                            setUITwoActionsOnly();
                        }
                    } else {
                        showNoNetworkSnackBar();
                    }
                } catch (Exception e) {
                    showNoNetworkSnackBar();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                stopLoadingAnimation();
                showNoNetworkSnackBar();
            }
        });

    }

    private void showNoNetworkSnackBar() {
        Snackbar.make(layoutRoot, R.string.msg_no_network_connection_try_again, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Fades the buttons in with the first slot hidden and in process highlighted. Clearing
     * isRoomTakeOver lets later successful changes swap icons through setRoomNewStatus.
     */
    private void setUITwoActionsOnly() {
        layoutMain.setAlpha(0);
        layoutMain.setVisibility(View.VISIBLE);
        layActionContentFirst.setVisibility(View.GONE);
        layoutMain.animate().withLayer().alpha(1).setListener(null);
        imgStatusSecond.setImageResource(R.drawable.ic_status_in_process);
        imgStatusThird.setImageResource(R.drawable.ic_status_clean);
        tvStatusSecond.setText(TAG_IN_PROCESS);
        tvStatusThird.setText(TAG_CLEAN);
        setActiveIcon(fillViewSecond, layActionContentSecond, tvStatusSecond, R.color.colorRoomStatusCleaningInProcess, imgStatusSecond, R.drawable.ic_status_in_process);
        btActionSecond.setClickable(false);
        isRoomTakeOver = false;
    }

    /**
     * Order matters: the old icon is turned off first, then the status is re-read from the row
     * just written so the new icon matches the stored value.
     */
    private void setRoomNewStatus(String oldRoomStatusId) {
        deactivateOldStatusIcon(oldRoomStatusId);
        String currentRoomStatusId = getCurrentRoomStatusID();
        activateNewStatusIcon(currentRoomStatusId);
    }

    private void activateNewStatusIcon(String currentRoomStatusId) {
        // Highlights the slot for the new status, animates the background to its colour and
        // disables that button; to-check shares the first slot with to-clean.
        switch (currentRoomStatusId) {
            case STATUS_TO_CLEAN_VALUE:
                setActiveIcon(fillViewFirst, layActionContentFirst, tvStatusFirst, R.color.colorRoomStatusToClean, imgStatusFirst, R.drawable.ic_status_to_clean);
                evaluateBackgroundColor(R.color.colorRoomStatusToClean);
                btActionFirst.setClickable(false);
                break;
            case STATUS_IN_PROCESS_VALUE:
                setActiveIcon(fillViewSecond, layActionContentSecond, tvStatusSecond, R.color.colorRoomStatusCleaningInProcess, imgStatusSecond, R.drawable.ic_status_in_process);
                evaluateBackgroundColor(R.color.colorRoomStatusCleaningInProcess);
                btActionSecond.setClickable(false);
                break;
            case STATUS_CLEAN_VALUE:
                setActiveIcon(fillViewThird, layActionContentThird, tvStatusThird, R.color.colorRoomStatusClean, imgStatusThird, R.drawable.ic_status_clean);
                evaluateBackgroundColor(R.color.colorRoomStatusClean);
                btActionThird.setClickable(false);
                break;
            case STATUS_TO_CHECK_VALUE:
                setActiveIcon(fillViewFirst, layActionContentFirst, tvStatusFirst, R.color.colorRoomStatusToCheck, imgStatusFirst, R.drawable.ic_status_to_check);
                evaluateBackgroundColor(R.color.colorRoomStatusToCheck);
                btActionFirst.setClickable(false);
                break;
        }

    }

    private void deactivateOldStatusIcon(String oldRoomStatusId) {
        // Turns off the old slot and makes its button clickable again so the status can be chosen
        // back later.
        switch (oldRoomStatusId) {
            case STATUS_TO_CLEAN_VALUE:
                setInactiveIcon(fillViewFirst, layActionContentFirst, tvStatusFirst, imgStatusFirst, R.drawable.ic_status_to_clean);
                btActionFirst.setClickable(true);
                break;
            case STATUS_IN_PROCESS_VALUE:
                setInactiveIcon(fillViewSecond, layActionContentSecond, tvStatusSecond, imgStatusSecond, R.drawable.ic_status_in_process);
                btActionSecond.setClickable(true);
                break;
            case STATUS_CLEAN_VALUE:
                setInactiveIcon(fillViewThird, layActionContentThird, tvStatusThird, imgStatusThird, R.drawable.ic_status_clean);
                btActionThird.setClickable(true);
                break;
            case STATUS_TO_CHECK_VALUE:
                setInactiveIcon(fillViewFirst, layActionContentFirst, tvStatusFirst, imgStatusFirst, R.drawable.ic_status_to_check);
                btActionFirst.setClickable(true);
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Clears LastUserID to "-1" in the row and reports the flag to the caller before the
        // normal back handling finishes the activity.
        if (isOtherUserStartedProcessingThisRoom) {
            Intent intent = new Intent();
            intent.putExtra(ARG_IS_OTHER_USER_STARTED_PROCESSING_THIS_ROOM, true);
            ContentValues values = new ContentValues();
            values.put("LastUserID", "-1");
            getApplicationContext().getContentResolver().update(itemUriRoom, values, null, null);
            setResult(Activity.RESULT_OK, intent);
        }

        super.onBackPressed();
        // Fade transition on exit, in place of the default.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void moveCleanLayoutToCenter(View viewToMove) {
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        // Screen height minus the measured main layout height, which the vertical target then
        // subtracts.
        int offset = display.heightPixels - layoutMain.getMeasuredHeight();


        int[] imgLocOnScreen = new int[2];
        viewToMove.getLocationOnScreen(imgLocOnScreen);

        int targetX = (display.widthPixels / 2 - viewToMove.getMeasuredWidth() / 2);
        // Worked example: a 1920 px screen, an 1800 px layout (offset 120) and a 200 px view give
        // targetY = 960 - 100 - 120 = 740.
        int targetY = (display.heightPixels / 2 - viewToMove.getMeasuredHeight() / 2) - offset;

        // TranslateAnimation takes deltas, so the targets are made relative to the view's current
        // on-screen position; setFillAfter keeps the view drawn at the end point after the 1 s
        // run.
        TranslateAnimation animation = new TranslateAnimation(0, targetX - imgLocOnScreen[0], 0, targetY - imgLocOnScreen[1]);
        animation.setDuration(1000);
        animation.setFillAfter(true);
        viewToMove.startAnimation(animation);

    }

    private void showConfirmationDialog(String oldStatusId, String statusName, final String newStatusId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.warning);
        // The message is formatted with the raw current status id and the target status name.
        builder.setMessage(getString(R.string.confirmation_message_change_status, oldStatusId, statusName));
        View dialogView = getLayoutInflater().inflate(R.layout.confirmation_dialog_view_optional_message, null);
        builder.setView(dialogView);
        final EditText etMessage = dialogView.findViewById(R.id.etDialogLayoutMessage);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Goes through the activity registered in AppController, which onStop sets to
                // null.
                m1Utils.closeSoftKeyboard(appController.roomStatusActivity);
                webRequestChangeRoomStatus(newStatusId, etMessage.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                m1Utils.closeSoftKeyboard(appController.roomStatusActivity);
            }
        });
        final AlertDialog alert = builder.create();
        // ADJUST_RESIZE shrinks the dialog window when the keyboard opens so the message field
        // stays visible.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alert.show();
        // getButton returns the button only after show(), so it is disabled after showing. The
        // watcher then enables OK only while the message is non-empty, which makes a message
        // required for backward changes.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void showRoomTakeOverDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(getString(R.string.confirmation_message_room_take_over));
        View dialogView = getLayoutInflater().inflate(R.layout.confirmation_dialog_view_optional_message, null);
        builder.setView(dialogView);
        final EditText etMessage = dialogView.findViewById(R.id.etDialogLayoutMessage);
        // Not cancelable, so the user must either take the room with a message or leave through
        // onBackPressed.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Taking over re-sends in process under the logged-in user; on success the
                // callback builds the two-action layout because isRoomTakeOver is true.
                webRequestChangeRoomStatus(STATUS_IN_PROCESS_VALUE, etMessage.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        final AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alert.show();
        // As in showConfirmationDialog, OK stays disabled until the message has at least one
        // character.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Plain warning with only an OK button that just dismisses the dialog.
     */
    private void showWarningDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    @Override
    public void update(Observable o, Object arg) {


    }

    /**
     * Re-applies the status bar padding on each call, then adds or clears FLAG_TRANSLUCENT_STATUS
     * on API 19 and above.
     */
    protected void setStatusBarTranslucent(boolean makeTranslucent) {
        if (layoutMain != null) {
            layoutMain.setPadding(0, getStatusBarHeight(), 0, 0);
        }

        if (makeTranslucent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the AppController reference so it does not keep pointing at this activity once
        // stopped.
        appController.roomStatusActivity = null;
    }

    /**
     * Spinner starts at alpha 0 and fades in over 300 ms while its own animation runs.
     */
    private void startLoadingAnimation() {
        lvCircle.setAlpha(0);
        lvCircle.startAnim();
        lvCircle.setVisibility(View.VISIBLE);
        lvCircle.animate().withLayer().alpha(1).setDuration(300).setListener(null);

    }

    private void stopLoadingAnimation() {
        // Fades the spinner out and sets it GONE only when the fade ends, so it does not vanish
        // abruptly.
        lvCircle.animate().withLayer().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lvCircle.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = {
                "_id",
                "Name",
                "RoomStatus__id",
                "RoomStatusName"
        };
        // Queries the item Uri with no selection, so the row is identified by the Uri alone.
        return new CursorLoader(this, itemUriRoom, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor leaves the screen as it is.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The title is set on the first delivery only, even if the loader delivers again.
            if (!isToolbarTitleSetUp) {
                isToolbarTitleSetUp = true;
                toolbarTitle.setText(getResources().getString(R.string.activity_room_status, cursor.getString(cursor.getColumnIndex("Name"))));
            }
            // Each status sets the reveal fill colour and builds its layout. An id outside 1 to 4
            // matches no case and builds nothing.
            switch (cursor.getString(cursor.getColumnIndex("RoomStatus__id"))) {
                case STATUS_TO_CLEAN_VALUE:
                    fillBackgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.colorRoomStatusToClean);
                    setUIStatusToClean(false);
                    break;
                case STATUS_IN_PROCESS_VALUE:
                    fillBackgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.colorRoomStatusCleaningInProcess);
                    setUIStatusInProcess();
                    break;
                case STATUS_CLEAN_VALUE:
                    fillBackgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.colorRoomStatusClean);
                    setUIStatusClean();
                    break;
                case STATUS_TO_CHECK_VALUE:
                    fillBackgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.colorRoomStatusToCheck);
                    setUIStatusToCheck(false);
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Synchronous query; returns false when there is no cursor or no row, so the first button then
     * means to-check.
     */
    public boolean getIsRoomStatusToClean() {
        String[] projection = {
                "_id",
                "RoomStatus__id"
        };
        Cursor cursor = getContentResolver().query(itemUriRoom, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                boolean isToClean = cursor.getString(cursor.getColumnIndex("RoomStatus__id")).equals(STATUS_TO_CLEAN_VALUE);
                cursor.close();
                return isToClean;
            }
            cursor.close();
        }
        return false;

    }

    public String getRoomLastUserID() {
        String[] projection = {
                "_id",
                "LastUserID"
        };

        Cursor cursor = getContentResolver().query(itemUriRoom, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // An empty LastUserID is treated like a missing row, and null is returned in both
                // cases.
                if (!cursor.getString(cursor.getColumnIndex("LastUserID")).isEmpty()) {
                    String lastUserId = cursor.getString(cursor.getColumnIndex("LastUserID"));
                    cursor.close();
                    return lastUserId;
                } else {
                    cursor.close();
                }
            }
        }
        return null;
    }

    public String getCurrentRoomStatusID() {
        String[] projection = {
                "_id",
                "RoomStatus__id"
        };

        Cursor cursor = getContentResolver().query(itemUriRoom, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // An empty status is treated like a missing row and yields null.
                if (!cursor.getString(cursor.getColumnIndex("RoomStatus__id")).isEmpty()) {
                    String statusId = cursor.getString(cursor.getColumnIndex("RoomStatus__id"));
                    cursor.close();
                    return statusId;
                } else {
                    cursor.close();
                }
            }
        }
        return null;
    }

    public String getInitialRoomStatusID() { //gets the room's initial status
        String[] projection = {
                "_id",
                "InititalStatus__id"
        };

        Cursor cursor = getContentResolver().query(itemUriRoom, projection, null, null, null);
        if (cursor != null) {
            // The column is named InititalStatus__id in the provider projection. An empty value,
            // or no row, returns null.
            if (cursor.moveToFirst() && !cursor.getString(cursor.getColumnIndex("InititalStatus__id")).isEmpty()) {
                String initialStatusId = cursor.getString(cursor.getColumnIndex("InititalStatus__id"));
                cursor.close();
                return initialStatusId;
            }
            cursor.close();
        }
        return null;
    }
}
