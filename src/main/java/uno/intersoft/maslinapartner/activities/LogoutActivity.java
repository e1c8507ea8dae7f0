/*
 * Logs the user out by sending a DeviceLogout request through AppController and acting on the
 * reply. onCreate reads the session-terminated flag, sets up the status text switcher, starts the
 * spinner and sends the request at once. A reply whose ResponseCode is "0" clears shared
 * preferences, empties six content-provider tables, closes the web socket and starts LoginActivity
 * in a new task. Any other code, a reply that cannot be parsed, or a network failure shows a
 * message with Cancel and Retry buttons. Retry restores the loading state and sends the same
 * request again.
 */
package uno.intersoft.maslinapartner.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Map;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.utils.AlwaysAsyncHttpResponseHandler;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.ui_widgets.LvCircleDark;

/**
 * Activity responsible for logging the user out.
 * Sends the logout request to the server using asyncHttpClient and, on success,
 * clears the local session data and opens LoginActivity.
 *
 * A loading animation is shown while the request is in progress.
 */

public class LogoutActivity extends AppCompatActivity implements View.OnClickListener {

    // view used to show dark progress while the request is running
    private LvCircleDark lvCircleDark;
    private RelativeLayout mainLayout;
    private TextSwitcher tvStatusMessage;
    /**
     * The error layout and both buttons stay null until showErrorUI first runs, which is why the
     * intro and outro fades check buttonsLayout for null.
     */
    private LinearLayout buttonsLayout;
    private Button btCancel, btRetry;
    // Application context
    private AppController appController;
    private AppSharedPreferences appSharedPreferences;
    // Boolean extra from other classes
    private boolean isUserSessionTerminated = false;
    /**
     * Key of the boolean extra read in onCreate; when it is true, the LoginActivity intent carries
     * "isLoginSessionTerminated" set to true.
     */
    public static final String ARG_IS_USER_SESSION_TERMINATED = "isUserSessionTerminated";
    // Fade animations
    Animation fadeIn;
    Animation fadeOut;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fades this screen in rather than using the default activity transition.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        setContentView(R.layout.activity_logout);

        // Check if extra information passed by Intent from other classes
        if(getIntent().hasExtra(ARG_IS_USER_SESSION_TERMINATED)){
            // getExtras() cannot be null here, because hasExtra has just found the key.
            isUserSessionTerminated = getIntent().getExtras().getBoolean(ARG_IS_USER_SESSION_TERMINATED);
        }

        // find views by id
        lvCircleDark = findViewById(R.id.lvCircleActLogout);
        mainLayout = findViewById(R.id.mainLayActLogout);
        tvStatusMessage = findViewById(R.id.tvActLogoutMessage);

        // reference to application context
        appController = (AppController) getApplicationContext();
        // reference to application SP and prefs file
        appSharedPreferences = new AppSharedPreferences(getApplicationContext());


        // setUiElements must run first: it installs the TextSwitcher factory, and setText on the
        // switcher, here and in the reply handlers, needs the child views that factory creates.
        setUiElements();
        tryToLogout();
    }

    private void setUiElements() {

        // The spinner starts running as soon as the screen opens; startLoadingAnimation is only
        // used again on retry.
        lvCircleDark.startAnim();

        // initialize tvStatusMessage for showing the logout status
        tvStatusMessage.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                // The switcher calls this factory for its two child views, so every status message
                // gets the same style, full width and centred text.
                TextView myText = new TextView(getApplicationContext());
                m1Utils.setTextAppearance(getApplicationContext(), myText, R.style.TextViewFullLayoutMessage);
                myText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                myText.setGravity(Gravity.CENTER);
                return myText;
            }
        });

        tvStatusMessage.setText(getString(R.string.msg_logging_out));

    }

    /**
     *
     * Async request to server to logout from app.
     * When Successful reset AppSharedPreferences, delete from database, close web socket connection
     * and initiate LoginActivity
     *
     */
    public void tryToLogout(){
        // Five request parameters in a fixed order: CodeID is always "0", UserID and DevID come
        // from stored preferences, and the OS and app name are constants.
        ArrayList logoutDataToSend = new ArrayList<>();
        logoutDataToSend.add(appController.getParam("CodeID", "0"));
        logoutDataToSend.add(appController.getParam("UserID", appSharedPreferences.getLoginUserId()));
        logoutDataToSend.add(appController.getParam("DevID", appSharedPreferences.getDeviceId()));
        logoutDataToSend.add(appController.getParam("DevOS", "Android"));
        logoutDataToSend.add(appController.getParam("App", "maslinapartner"));

        appController.WebRequestNoLang("DeviceLogout", logoutDataToSend, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The spinner fades out before the reply is parsed, so it is hidden on both the
                // success and the error path.
                stopLoadingAnimation();
                try {
                    // If the reply has no ResponseCode or Message key, get returns null and
                    // toString throws; the catch below then shows the general error text.
                    Map jsonObject = m1Utils.JSONtoMAP(new String(responseBody));
                    if (jsonObject.get("ResponseCode").toString().equals("0")){
                        appSharedPreferences.clearAllDataFromSharedPreferences();
                        clearDataFromSqlite();
                        appController.closeWebSocketConnection();
                        BaseActivity.isLaunch = true;
                        Intent newIntent = new Intent(LogoutActivity.this, LoginActivity.class);
                        if (isUserSessionTerminated){
                            newIntent.putExtra("isLoginSessionTerminated", true);
                        }
                        // CLEAR_TASK with NEW_TASK removes every activity in the task, this one
                        // included, so Back from the login screen cannot return to logged-in
                        // screens.
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                        startActivity(newIntent);
                    } else {
                        showErrorUI(jsonObject.get("Message").toString());
                    }
                } catch (Exception e) {
                    showErrorUI(getResources().getString(R.string.msg_general_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every failure, whatever the status code, shows the same no-network message.
                showErrorUI(getResources().getString(R.string.msg_no_network_connection_try_again));
            }
        });

    }

    /**
     * Looks up the error views on each call and registers the button listeners again, because
     * Retry clears them before it resends.
     */
    private void showErrorUI(String errorMessage) {

        fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        stopLoadingAnimation();
        tvStatusMessage.setText(errorMessage);
        buttonsLayout = findViewById(R.id.layActLogoutError);
        btCancel = findViewById(R.id.btActLogoutCancel);
        btRetry = findViewById(R.id.btActLogoutRetry);
        startIntroErrorUiAnimation();

        btCancel.setOnClickListener(this);
        btRetry.setOnClickListener(this);
    }

    /**
     * Displays LvCircleDark loading animation using a fade-in animation
     */
    public void startLoadingAnimation() {

        tvStatusMessage.setText(getString(R.string.msg_logging_out));

        // Starts from alpha 0 so the spinner fades in over 300 ms instead of appearing at once.
        lvCircleDark.setAlpha(0);
        lvCircleDark.setVisibility(View.VISIBLE);
        lvCircleDark.startAnim();
        lvCircleDark.clearAnimation();
        // setListener(null) is needed because the view's property animator is reused; without it,
        // the end listener from stopLoadingAnimation would fire when this fade-in ends and hide
        // the spinner again.
        lvCircleDark.animate()
                .withLayer()
                .alpha(1)
                .setDuration(300)
                .setListener(null);

    }

    /**
     * Stops LvCircleDark loading animation using a fade-out animation
     */
    public void stopLoadingAnimation() {

        // Fades to alpha 0 over 300 ms, and only then stops the spinner and sets it to GONE, so it
        // takes no layout space while the error is shown.
        lvCircleDark.animate()
                .withLayer()
                .alpha(0)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lvCircleDark.stopAnim();
                        lvCircleDark.setVisibility(View.GONE);
                    }
                });

    }

    // fades in the error buttons
    private void startIntroErrorUiAnimation() {
        if (buttonsLayout != null){
            buttonsLayout.setAlpha(0);
            buttonsLayout.setVisibility(View.VISIBLE);
            buttonsLayout.animate()
                    .withLayer()
                    .alpha(1)
                    .setDuration(300)
                    .setListener(null);
        }
    }

    // fades out the error buttons
    private void startOutroErrorUiAnimation() {
        if (buttonsLayout != null){
            // Only alpha is animated: the buttons stay VISIBLE at alpha 0, and onClick removes
            // their listeners so they cannot be tapped.
            buttonsLayout.animate()
                    .withLayer()
                    .alpha(0)
                    .setDuration(300)
                    .setListener(null);
        }
    }

    private void clearDataFromSqlite() {
        // A null selection deletes every row, so each of the six tables is emptied completely
        // through the content provider.
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_BASKET, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_ORDERS, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_LEVELS, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_ROOMS, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_TASK, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_USER_MODULE, null, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btActLogoutCancel:
                // Cancel behaves like Back: it leaves this screen without logging out, and the
                // stored session data stays as it was.
                onBackPressed();
                break;
            case R.id.btActLogoutRetry:
                // Retry hides the buttons and restores the loading state before resending, so the
                // request runs with the progress view showing. The hidden buttons take no taps
                // until showErrorUI sets their listeners again.
                btCancel.setOnClickListener(null);
                btRetry.setOnClickListener(null);
                startOutroErrorUiAnimation();
                startLoadingAnimation();
                tryToLogout();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Fades this screen out as it closes, matching the fade used when it opened.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }
}
