/*
 * Runs one status change for a single order: a reveal animation opens the screen, the user may
 * type an optional message, and one button sends the new status to the server. A tap, or Done on
 * the keyboard, goes through processOrderStatus, which shows a loading circle; when the circle's
 * fade-in ends, proceedWithOrderProcess reads the order's current status from the content
 * provider, picks the new status from the process type and posts it through
 * processOrderWithNewStatus. Every response outcome ends in orderPerformFinished, which on the UI
 * thread writes the new status into the local basket row on success and swaps the icon, message
 * and button text. The fields isOrderProcessCompleted and isOrderProcessCompletedSuccessfully
 * decide whether the next tap closes the screen or sends again.
 */
package uno.intersoft.maslinapartner.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import androidx.core.content.res.ResourcesCompat;

import com.loopj.android.http.Base64;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.models.Order;
import uno.intersoft.maslinapartner.utils.AlwaysAsyncHttpResponseHandler;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.ui_widgets.LVCircle;
import uno.intersoft.maslinapartner.views.ui_widgets.RevealBackgroundView;

/**
 * Listens to three sources: the reveal background's state changes, clicks on the action button and
 * the toolbar close icon, and editor actions from the message field.
 */
public class OrderProcessingActivity extends AppCompatActivity implements RevealBackgroundView.OnStateChangeListener,
        View.OnClickListener, TextView.OnEditorActionListener {

    private static final String TAG = "orderProcessingActivity";

    /**
     * These keys serve both as intent extras and as saved-state keys, so onCreate can read the
     * same names from either source.
     */
    public static final String ARG_REVEAL_START_LOCATION = "argOrderProcessRevealStartLocation";
    public static final String ARG_ITEM_URI = "orderItemUri";
    public static final String ARG_ORDER_PROCESS_TYPE = "argOrderProcessType";
    public static final String ARG_PREVIOUS_ACTIVITY_ID = "argPreviousActivity";
    /**
     * Process types chosen by the caller. The title in onCreate, the new status in
     * proceedWithOrderProcess and the success message in showOrderProcessStatus all switch on this
     * value. Any other value, including the default 0 when the extra is missing, falls into the
     * default branches, so no title is set and no request is sent.
     */
    public static final int ARG_NEW_ORDER_PROCESS_TYPE_CONFIRMATION = 1;
    public static final int ARG_NEW_ORDER_PROCESS_TYPE_CANCELLATION = 2;
    public static final int ARG_EXISTING_ORDER_PROCESS_TYPE_COMPLETION = 3;
    public static final int ARG_EXISTING_ORDER_PROCESS_TYPE_CANCELLATION = 4;
    /**
     * Only ID_PREVIOUS_ACT_ORDER_DETAIL makes a successful close set RESULT_OK. Any other value,
     * including -1 when the extra is absent, closes without setting a result.
     */
    public static final int ID_PREVIOUS_ACT_ORDER_DETAIL = 1;
    public static final int ID_PREVIOUS_ACT_MAIN = 2;


    private Toolbar mToolbar;
    private TextView toolbarTitle;
    private View toolbarDivider;
    private ImageView toolbarActionMainButton;
    private RelativeLayout toolbarLayoutActionMainIcon;
    private LinearLayout layoutProcessDetails;
    private RelativeLayout layoutInProcess;
    private RelativeLayout btProcessAction;
    private TextView btProcessActionText;
    private EditText etOptionalMessage;
    private ImageSwitcher imgSwitchOrderProcessStatus;
    private RevealBackgroundView vRevealBackground;
    private LVCircle lvCircle;
    private TextView tvMainTitle;
    private TextSwitcher tvSwitcherProcessStatusMessage;

    private AppController appController;
    private AppSharedPreferences appSharedPreferences;
    /**
     * Uri of the single basket row being processed. It is queried for the current status before
     * sending and updated with the new status after a success, so it must stay the same for the
     * life of the screen.
     */
    private Uri itemUriOrder;
    private int argProcessType;
    private int argPreviousActivity;
    /**
     * Set in proceedWithOrderProcess before the request and read again in showOrderProcessStatus
     * to write the local row. It therefore holds the status that was actually sent.
     */
    private String newOrderStatus;
    /**
     * False until the first response arrives; showOrderProcessStatus sets both flags together, and
     * onClick reads them to choose between close and retry.
     */
    private boolean isOrderProcessCompleted = false;
    private boolean isOrderProcessCompletedSuccessfully = false;
    /**
     * Filled from the response field "BasketDateCurrent" on success and written into the row's
     * Date column.
     */
    private String currentBasketDate;

    /**
     * One decelerate interpolator shared by the fade-ins in onStateChange.
     */
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Puts the reveal location, the order's basket Uri and the process type into the intent.
     * ARG_PREVIOUS_ACTIVITY_ID is not put, so the receiver reads its default of -1 and a success
     * closes without RESULT_OK.
     */
    public static void startOrderProcessingActivityFromLocation(
            int[] startingLocation,
            Activity startingActivity,
            Order itemOrder,
            int orderProcessType) {
        Intent orderProcessingIntent = new Intent(startingActivity, OrderProcessingActivity.class);
        orderProcessingIntent.putExtra(ARG_REVEAL_START_LOCATION, startingLocation);
        orderProcessingIntent.putExtra(ARG_ITEM_URI, Uri.parse(MyContentProvider.CONTENT_URI_LIST_BASKET + "/" + itemOrder.getOrderId()));
        orderProcessingIntent.putExtra(ARG_ORDER_PROCESS_TYPE, orderProcessType);
        startingActivity.startActivity(orderProcessingIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the window transition so that the reveal background is the only opening
        // effect.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_order_processing);

        appController = (AppController) getApplicationContext();
        appSharedPreferences = new AppSharedPreferences(getApplicationContext());

        // On a fresh start the arguments come from the intent; after recreation they come from the
        // bundle written by onSaveInstanceState, under the same keys and defaults.
        if (savedInstanceState == null) {
            this.itemUriOrder = getIntent().getParcelableExtra(ARG_ITEM_URI);
            this.argProcessType = getIntent().getIntExtra(ARG_ORDER_PROCESS_TYPE, 0);
            this.argPreviousActivity = getIntent().getIntExtra(ARG_PREVIOUS_ACTIVITY_ID, -1);
        } else {
            this.itemUriOrder = savedInstanceState.getParcelable(ARG_ITEM_URI);
            this.argProcessType = savedInstanceState.getInt(ARG_ORDER_PROCESS_TYPE, 0);
            this.argPreviousActivity = savedInstanceState.getInt(ARG_PREVIOUS_ACTIVITY_ID, -1);
        }
        // Without a Uri there is no row to query or update, so the screen closes. All view lookups
        // and listeners sit in the else branch, so none of them are set up in that case.
        if (this.itemUriOrder == null) {
            finish();
        } else {
            etOptionalMessage = findViewById(R.id.etActOrderProcessingOptionalMessage);
            layoutProcessDetails = findViewById(R.id.linLayoutActOrderProcessDetails);
            layoutInProcess = findViewById(R.id.relLayoutActOrderProcessSuccess);
            btProcessAction = findViewById(R.id.relLayoutActOrderProcessButtons);
            btProcessActionText = findViewById(R.id.tvActOrderProcessActionButtonText);
            lvCircle = findViewById(R.id.lvCircleActOrderProcess);
            imgSwitchOrderProcessStatus = findViewById(R.id.imgSwitcherActOrderProcessing);
            vRevealBackground = findViewById(R.id.vActOrderProcessingRevealBackground);
            tvMainTitle = findViewById(R.id.tvActOrderProcessMainTitle);
            tvSwitcherProcessStatusMessage = findViewById(R.id.tvActOrderProcessStatusMessage);
            mToolbar = findViewById(R.id.mToolbar);
            toolbarTitle = findViewById(R.id.toolbarTitle);
            toolbarDivider = findViewById(R.id.toolbarDividierBelow);
            toolbarActionMainButton = findViewById(R.id.toolbarActionMainIcon);
            toolbarLayoutActionMainIcon = findViewById(R.id.toolbarLayoutActionMainIcon);

            // The toolbar's main icon shows a close glyph; its layout's click is handled in
            // onClick as a back press.
            toolbarTitle.setText(getResources().getString(R.string.activity_order_processing));
            toolbarActionMainButton.setImageDrawable(ResourcesCompat.getDrawable(
                    getResources(), R.drawable.ic_close, null));
            toolbarDivider.setVisibility(View.GONE);

            // Both cancellation types share one title; the switch only differs in the string
            // resource it picks.
            switch (argProcessType) {
                case ARG_NEW_ORDER_PROCESS_TYPE_CONFIRMATION:
                    tvMainTitle.setText(getResources().getString(R.string.order_confirmation));
                    break;
                case ARG_NEW_ORDER_PROCESS_TYPE_CANCELLATION:
                    tvMainTitle.setText(getResources().getString(R.string.order_cancellation));
                    break;
                case ARG_EXISTING_ORDER_PROCESS_TYPE_CANCELLATION:
                    tvMainTitle.setText(getResources().getString(R.string.order_cancellation));
                    break;
                case ARG_EXISTING_ORDER_PROCESS_TYPE_COMPLETION:
                    tvMainTitle.setText(getResources().getString(R.string.order_completion));
                    break;
                default:
                    break;
            }

            // onResume also calls this right after onCreate, so on a fresh start the intro
            // restarts from zero once more.
            startToolbarIntroAnimation();

            // Must follow the findViewById calls, since it uses vRevealBackground and registers
            // this activity for its state changes.
            setupRevealBackground(savedInstanceState);

            //  Funkcije da se klikov na buton za potvrda - JEDINA FUNKCIJA SO KNOPKI COIA JA
            //  RABOTI OVA, POTVRDATA ILI OTKAZUVANJETO!
            btProcessAction.setOnClickListener(this);
            toolbarLayoutActionMainIcon.setOnClickListener(this);
            etOptionalMessage.setOnEditorActionListener(this);

            //  Funkcija do ImageSwitcher za slikata na design, za moze animirano so prelivanje
            // (zoom-out i 'zoom-in) da se promeni od egova v egova slika sega + kaj ke se evert tuka i tekstot
            // za title!!!
            imgSwitchOrderProcessStatus.setFactory(new ViewSwitcher.ViewFactory() {

                @Override
                public View makeView() {
                    ImageView imgView = new ImageView(getApplicationContext());
                    imgView.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                    ));

                    return imgView;
                }
            });

            // With these set, each later setImageResource call zooms the old icon out and the new
            // one in.
            Animation in = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
            Animation out = AnimationUtils.loadAnimation(this, R.anim.zoom_out);
            imgSwitchOrderProcessStatus.setInAnimation(in);
            imgSwitchOrderProcessStatus.setOutAnimation(out);

            //  isto za textSwitcher za title da se promeni
            tvSwitcherProcessStatusMessage.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView textView = new TextView(getApplicationContext());
                    textView.setGravity(Gravity.CENTER);
                    m1Utils.setTextAppearance(getApplicationContext(), textView, R.style.TextViewMainSubTitleNoMargins);
                    return textView;
                }
            });
        }

    }

    @Override
    public void onBackPressed() {
        // The exit animation only starts here; super.onBackPressed finishes the activity, and the
        // fade transition replaces the default one.
        startToolbarExitAnimation();
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startToolbarIntroAnimation();

        // Exposes this instance on appController only between onResume and onPause, and the null
        // checks guard the case where the field was never assigned.
        if (appController != null) {
            appController.orderProcessingActivity = this;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appController != null) {
            appController.orderProcessingActivity = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores exactly the three values that onCreate reads back from the bundle on recreation.
        outState.putParcelable(ARG_ITEM_URI, itemUriOrder);
        outState.putInt(ARG_ORDER_PROCESS_TYPE, argProcessType);
        outState.putInt(ARG_PREVIOUS_ACTIVITY_ID, argPreviousActivity);
    }

    /**
     * Resets the toolbar, icon and title to hidden first, so each run starts from the same state.
     * The toolbar fades in over 0–300 ms, then the icon scales up and the title fades in over
     * 300–600 ms.
     */
    private void startToolbarIntroAnimation() {
        mToolbar.setAlpha(0);
        toolbarActionMainButton.setScaleX(0);
        toolbarActionMainButton.setScaleY(0);
        toolbarTitle.setAlpha(0);

        mToolbar.animate()
                .withLayer()
                .alpha(1)
                .setDuration(300)
                .setListener(null);

        toolbarActionMainButton.animate()
                .withLayer()
                .scaleX(1).scaleY(1)
                .setDuration(300)
                .setStartDelay(300)
                .setListener(null);

        toolbarTitle.animate()
                .withLayer()
                .alpha(1)
                .setDuration(300)
                .setStartDelay(300)
                .setListener(null);
    }

    /**
     * Only the icon and title are animated out; the toolbar keeps its alpha while the activity
     * finishes.
     */
    private void startToolbarExitAnimation() {

        toolbarActionMainButton.animate()
                .withLayer()
                .scaleX(0)
                .scaleY(0)
                .setDuration(300)
                .setListener(null);

        toolbarTitle.animate()
                .withLayer()
                .alpha(0)
                .setDuration(300)
                .setListener(null);
    }

    private void setupRevealBackground(Bundle savedInstanceState) {
        vRevealBackground.setOnStateChangeListener(this);
        // On a fresh start the reveal has to wait for the first pre-draw, so the view has its size
        // before it expands from the caller's location. The listener removes itself so it runs
        // only once, and returning true lets that frame draw. After recreation the view goes
        // straight to its finished frame.
        if (savedInstanceState == null) {
            final int[] startingLocation = getIntent().getIntArrayExtra(ARG_REVEAL_START_LOCATION);
            vRevealBackground.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            vRevealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                            vRevealBackground.startFromLocation(startingLocation);
                            return true;
                        }
                    });
        } else {
            vRevealBackground.setToFinishedFrame();
        }
    }

    @Override
    public void onStateChange(int state) {
        // Only the finished state shows the details and the button. Alpha is set to 0 before
        // VISIBLE so they fade in over 300 ms without first flashing at full opacity. Every other
        // state hides both.
        if (RevealBackgroundView.STATE_FINISHED == state) {
            layoutProcessDetails.setAlpha(0);
            layoutProcessDetails.setVisibility(View.VISIBLE);

            btProcessAction.setAlpha(0);
            btProcessAction.setVisibility(View.VISIBLE);

            layoutProcessDetails.animate()
                    .alpha(1)
                    .setDuration(300)
                    .setListener(null)
                    .setInterpolator(INTERPOLATOR)
                    .start();

            btProcessAction.animate()
                    .alpha(1)
                    .setDuration(300)
                    .setListener(null)
                    .setInterpolator(INTERPOLATOR)
                    .start();
        } else {
            layoutProcessDetails.setVisibility(View.GONE);
            btProcessAction.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only two ids are handled here. Clicks from any other view match no case and do nothing.
        switch (v.getId()) {
            case R.id.toolbarLayoutActionMainIcon:
                onBackPressed();
                break;
            case R.id.relLayoutActOrderProcessButtons:

                // The button listener is removed at once so a second tap cannot send again while a
                // request is running; showOrderProcessStatus attaches it again.
                m1Utils.closeSoftKeyboard(OrderProcessingActivity.this);
                btProcessAction.setOnClickListener(null);

                // Three outcomes. A completed success closes the screen. A completed failure sends
                // again with the same type and the current message text. Not yet completed means
                // this is the first send.
                if (isOrderProcessCompleted) {
                    if (isOrderProcessCompletedSuccessfully) {
                        if (argPreviousActivity == ID_PREVIOUS_ACT_ORDER_DETAIL) {
                            // The result must be set before onBackPressed finishes the activity,
                            // or the caller would not receive it.
                            setResult(RESULT_OK, new Intent());
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            onBackPressed();
                        } else {
                            onBackPressed();
                        }
                    } else {
                        processOrderStatus();
                    }
                } else {
                    processOrderStatus();
                }
                break;
        }
    }

    /**
     * The request does not start on the tap itself. The circle's fade-in waits 300 ms and lasts
     * 300 ms, and its end action calls proceedWithOrderProcess, so the send begins about 600 ms
     * after the tap.
     */
    public void processOrderStatus() {
        btProcessActionText.animate().withLayer()
                .alpha(0).setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        btProcessActionText.setVisibility(View.GONE);
                    }
                });
        // The in-process layout is set to alpha 0 and GONE, then animated to alpha 1 while still
        // GONE. Its icon and wait text therefore stay hidden until showOrderProcessStatus makes it
        // VISIBLE.
        layoutInProcess.setAlpha(0);
        layoutInProcess.setVisibility(View.GONE);

        imgSwitchOrderProcessStatus.setImageResource(R.drawable.ic_in_process);
        tvSwitcherProcessStatusMessage.setText(this.getString(R.string.msg_wait_processing_order));

        layoutInProcess.animate().withLayer()
                .alpha(1)
                .setDuration(300)
                .setListener(null);

        // The circle's own animation starts before it is made visible, so it is already moving
        // when the fade-in begins.
        lvCircle.startAnim();
        lvCircle.setAlpha(0);
        lvCircle.setVisibility(View.VISIBLE);
        lvCircle.animate().withLayer()
                .alpha(1).setStartDelay(300).setDuration(300)
                .setListener(null)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        proceedWithOrderProcess();
                    }
                });

        // The details fade out with the default duration and are then removed from the layout,
        // leaving room for the status area.
        layoutProcessDetails.animate().withLayer()
                .alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layoutProcessDetails.setVisibility(View.GONE);
            }
        });
    }

    private void proceedWithOrderProcess() {
        // Only the row id and its current status id are needed; the status id decides the new
        // status for the two new-order types.
        String[] projection = new String[]{"_id", "BasketStatus__id"};
        Cursor cursor = getContentResolver().query(itemUriOrder, projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();

            String orderId = cursor.getString(cursor.getColumnIndex("_id"));
            String currentOrderStatusId = cursor.getString(cursor.getColumnIndex("BasketStatus__id"));

            // The mapping from type and current status is as follows. For confirmation, "0"
            // becomes "1" and anything else becomes "4". For new-order cancellation, "0" becomes
            // "4" and anything else becomes "1". Existing cancellation always sends "4" and
            // completion always sends "2". The message is read from the field at this moment.
            switch (argProcessType) {
                case ARG_NEW_ORDER_PROCESS_TYPE_CONFIRMATION:
                    // new order confirmation
                    if (currentOrderStatusId.equals("0")) {
                        newOrderStatus = "1";
                    } else {
                        newOrderStatus = "4";
                    }

                    processOrderWithNewStatus(
                            newOrderStatus,
                            orderId,
                            etOptionalMessage.getText().toString());
                    break;
                case ARG_NEW_ORDER_PROCESS_TYPE_CANCELLATION:
                    // new order cancellation
                    if (currentOrderStatusId.equals("0")) {
                        newOrderStatus = "4";
                    } else {
                        newOrderStatus = "1";
                    }
                    processOrderWithNewStatus(
                            newOrderStatus,
                            orderId,
                            etOptionalMessage.getText().toString());
                    break;
                case ARG_EXISTING_ORDER_PROCESS_TYPE_CANCELLATION:
                    // existing order cancellation
                    newOrderStatus = "4";
                    processOrderWithNewStatus(
                            newOrderStatus,
                            orderId,
                            etOptionalMessage.getText().toString());
                    break;
                case ARG_EXISTING_ORDER_PROCESS_TYPE_COMPLETION:
                    // existing order completion
                    newOrderStatus = "2";
                    processOrderWithNewStatus(
                            newOrderStatus,
                            orderId,
                            etOptionalMessage.getText().toString());
                    break;
                default:
                    break;
            }

            // The request is asynchronous, and its values are already copied into Strings, so
            // closing the cursor here does not affect it.
            cursor.close();
        }
    }

    /**
     * Builds four parameters: the logged-in user id, the basket id, the new status, and the
     * message. The message is Base64 of its UTF-8 bytes, so any characters survive the transfer,
     * and an empty message encodes to an empty string.
     */
    public void processOrderWithNewStatus(String newOrderStatus, String orderId, String message) {
        ArrayList orderProcessParams = new ArrayList<>();

        orderProcessParams.add(appController.getParam(
                "UserID",
                appSharedPreferences.getLoginUserId()));
        orderProcessParams.add(appController.getParam(
                "BasketID",
                orderId));
        orderProcessParams.add(appController.getParam(
                "NewStatus",
                newOrderStatus));
        orderProcessParams.add(appController.getParam(
                "Message",
                Base64.encodeToString(message.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT)));
        // The result comes back only through the handler's callbacks, and both of them lead to
        // orderPerformFinished.
        appController.WebRequestNoLang(
                "BasketStatusChange",
                orderProcessParams,
                new AlwaysAsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        hideProcessDetailsUI();

                        // The body is decoded with the platform default charset before it is
                        // parsed as JSON into a map.
                        String resStrBody = new String(responseBody);
                        Map responseResult = m1Utils.JSONtoMAP(resStrBody);
                        if (responseResult != null) {
                            // Only ResponseCode "0" counts as success, and it also carries the
                            // server's current basket date. "1", any other code, and an unparsable
                            // body all take the failure path.
                            switch (responseResult.get("ResponseCode").toString()) {
                                case "0":

                                    currentBasketDate = responseResult.get("BasketDateCurrent").toString();

                                    orderPerformFinished(true);
                                    break;
                                case "1":
                                    orderPerformFinished(false);
                                    break;
                                default:
                                    orderPerformFinished(false);
                                    break;
                            }
                        } else {
                            orderPerformFinished(false);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Any transport or HTTP failure also ends in the failure state, which
                        // offers a retry.
                        orderPerformFinished(false);
                    }

                });

    }

    /**
     * Posts the UI updates to the main thread, whichever thread the response handler calls from.
     */
    public void orderPerformFinished(final boolean orderProcessSuccessfully) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProcessDetailsUI();
                showOrderProcessStatus(orderProcessSuccessfully);
            }
        });
    }

    /**
     * Only fades the button text out; the status area itself is changed in showOrderProcessStatus.
     */
    private void hideProcessDetailsUI() {
        btProcessActionText.animate().withLayer().alpha(0).setListener(null);
    }

    private void showOrderProcessStatus(boolean orderProcessSuccessfully) {

        // Re-attaching the listener here is what allows the next tap to either close the screen or
        // send again.
        btProcessAction.setOnClickListener(this);
        stopLoadingAnimation();

        // Set before branching so that onClick sees the outcome on the next tap.
        this.isOrderProcessCompleted = true;
        this.isOrderProcessCompletedSuccessfully = orderProcessSuccessfully;

        if (orderProcessSuccessfully) {

            // Mirrors the server change into the local basket row: the sent status, Notify set to
            // "0", and the date returned by the server. Lists that read the provider then show the
            // new state without fetching again.
            ContentValues orderNewValues = new ContentValues();
            orderNewValues.put("BasketStatus__id", newOrderStatus);
            orderNewValues.put("Notify", "0");
            orderNewValues.put("Date", currentBasketDate);

            getContentResolver().update(
                    itemUriOrder,
                    orderNewValues,
                    null,
                    null);

            // At this point the layout already has alpha 1 from processOrderStatus, so making it
            // VISIBLE shows it at once.
            layoutInProcess.setVisibility(View.VISIBLE);
            btProcessActionText.setText(getResources().getString(R.string.ok));

            switch (argProcessType) {
                case ARG_NEW_ORDER_PROCESS_TYPE_CONFIRMATION:
                    tvSwitcherProcessStatusMessage.setText(getResources().getString(
                            R.string.order_status_successfully_confirmed));
                    break;
                case ARG_NEW_ORDER_PROCESS_TYPE_CANCELLATION:
                    tvSwitcherProcessStatusMessage.setText(getResources().getString(
                            R.string.order_status_successfully_cancelled));
                    break;
                case ARG_EXISTING_ORDER_PROCESS_TYPE_CANCELLATION:
                    tvSwitcherProcessStatusMessage.setText(getResources().getString(
                            R.string.order_status_successfully_cancelled));
                    break;
                case ARG_EXISTING_ORDER_PROCESS_TYPE_COMPLETION:
                    tvSwitcherProcessStatusMessage.setText(getResources().getString(
                            R.string.order_status_successfully_completed));
                    break;
                default:
                    break;
            }

            // The button text changes from its action label to OK and fades back in after 300 ms.
            imgSwitchOrderProcessStatus.setImageResource(R.drawable.ic_sucess_green);
            btProcessActionText.animate().withLayer().alpha(1).setStartDelay(300);
        } else {
            // After a failure, Done on the keyboard no longer sends, so the only way to retry is
            // the button, now labelled try again.
            etOptionalMessage.setOnEditorActionListener(null);

            layoutInProcess.setVisibility(View.VISIBLE);
            tvSwitcherProcessStatusMessage.setText(getResources().getString(R.string.order_status_process_error));
            btProcessActionText.setText(getResources().getString(R.string.try_again));
            imgSwitchOrderProcessStatus.setImageResource(R.drawable.ic_failed_red);
            btProcessActionText.animate().withLayer().alpha(1).setStartDelay(300);
        }
    }

    /**
     * Shows the circle and hides the button text, the same as the first half of processOrderStatus
     * but without chaining a request.
     */
    private void startLoadingAnimation() {

        lvCircle.setAlpha(0);
        lvCircle.setVisibility(View.VISIBLE);
        lvCircle.startAnim();
        lvCircle.animate()
                .withLayer()
                .alpha(1)
                .setStartDelay(300)
                .setListener(null);

        btProcessActionText.animate().withLayer()
                .alpha(0)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        btProcessActionText.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Undoes the loading state. The button text becomes visible and fades in after 300 ms, while
     * the circle fades out over 300 ms and is then removed from the layout.
     */
    private void stopLoadingAnimation() {
        btProcessActionText.setAlpha(0);
        btProcessActionText.setVisibility(View.VISIBLE);
        btProcessActionText.animate()
                .withLayer()
                .alpha(1)
                .setStartDelay(300)
                .setListener(null);

        lvCircle.animate().withLayer()
                .alpha(0)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lvCircle.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done closes the keyboard and starts the request once. This listener and the button's are
        // then removed so neither a second Done nor a tap can send again; showOrderProcessStatus
        // attaches the button's again. Other actions return false and are left to the editor's
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            m1Utils.closeSoftKeyboard(OrderProcessingActivity.this);
            processOrderStatus();
            etOptionalMessage.setOnEditorActionListener(null);
            btProcessAction.setOnClickListener(null);
            return true;
        }
        return false;
    }

}
