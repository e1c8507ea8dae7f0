/*
 * Runs the launch splash: it fades in a logo and a spinner, makes sure the phone-state and
 * external-storage permissions are granted, then sends the user to the login screen or logs in
 * with the stored credentials. A successful login opens either the main screen or the no-modules
 * screen. Permission handling loops through a rationale snackbar, the system dialog and the app
 * settings screen. The activity stores itself on the application object and clears that field when
 * it leaves for login or stops. Errors appear on one animated panel whose tap action depends on
 * the error case: open the store listing for a critical update, or retry the login.
 */
package uno.intersoft.maslinapartner.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.utils.AlwaysAsyncHttpResponseHandler;
import uno.intersoft.maslinapartner.utils.m1Utils;
import uno.intersoft.maslinapartner.views.ui_widgets.LvCircleDark;

@SuppressWarnings("deprecation")
public class PreloadingActivity extends BasePreloadActivity {
    /**
     * Root layout, used as the anchor view for both permission snackbars.
     */
    private RelativeLayout mLayout;
    /**
     * imgErrorImage shows whichever drawable showErrorUI is given, either the no-network cloud or
     * the store icon.
     */
    private ImageView imgAppLogo, imgErrorImage;
    private TextView tvErrorMessage, tvTapToAction;
    private LvCircleDark lvCircleDark;
    private RelativeLayout layoutErrorMessage;
    public static final String TAG = "preloadingActivity";
    private AppController appController;
    private AppSharedPreferences appSharedPreferences;
    /**
     * Set after the first no-network panel, so later calls to onNoNetworkConnection do nothing. It
     * also gates onEntryCheck: only a splash already showing that panel may resume through it.
     */
    private boolean isNetworkMessageShown = false;
    /**
     * Volatile because onEntryCheck reads and sets it on the caller's thread, while loginOnServer
     * and its failure callback write it elsewhere. Each thread then sees the latest value.
     */
    private volatile boolean isLoggingIn = false;
    /**
     * The three ERROR_UI_ values are passed as errorCase to showErrorUI and pick the tap label and
     * click action. Only CRITICAL_UPDATE and NO_NETWORK_DURING_LOGIN install one.
     */
    public static final int ERROR_UI_CRITICAL_UPDATE = 1;
    public static final int ERROR_UI_NO_NETWORK = 2;
    public static final int ERROR_UI_NO_NETWORK_DURING_LOGIN = 3;

    /**
     * Request code for the runtime permissions request.
     */
    private static final int REQUEST_PERMISSIONS = 0;

    /**
     * Request code for launching the app settings screen. Set in
     * {@link #redirectToSystemAppSettingsForPermission()} and used in {@link
     * #onActivityResult(int, int, Intent)}.
     */
    private static final int ACTIVITY_REQUEST_REQUEST_SETTINGS = 1;

    /**
     * Duration in milliseconds for every fade in this activity. The upward move of the error image
     * sets none, so it runs at the animator default.
     */
    public static final int mShortAnimationDuration = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launcher starts this activity on top of a task that already has activities,
        // finishing at once returns the user to the running task instead of replaying the splash.
        // Returning here skips all setup below.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }

        setContentView(R.layout.activity_preloading);

        mLayout = findViewById(R.id.mainLayActPreload);
        layoutErrorMessage = findViewById(R.id.layoutActPreloadCriticalUpdate);
        imgAppLogo = findViewById(R.id.imgActPreloadAppLogo);
        imgErrorImage = findViewById(R.id.imgActPreloadGoogleLogo);
        tvErrorMessage = findViewById(R.id.tvActPreloadCriticalMessage);
        tvTapToAction = findViewById(R.id.tvActPreloadTapToUpdate);
        lvCircleDark = findViewById(R.id.lvCircleDarkActPreload);

        // Starting from alpha 0 and animating to 1 gives the fade-in. withLayer keeps the view on
        // a hardware layer only while the animation runs.
        imgAppLogo.setAlpha(0f);
        imgAppLogo.setVisibility(View.VISIBLE);
        imgAppLogo.animate()
                .withLayer()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .start();
        // The spinner's own animation starts now and is stopped only by showErrorUI. Otherwise it
        // runs until the activity finishes.
        lvCircleDark.setAlpha(0f);
        lvCircleDark.setVisibility(View.VISIBLE);
        lvCircleDark.startAnim();
        lvCircleDark.animate()
                .withLayer()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .start();

        // The cast requires the application class to be AppController. The controller is kept so
        // the login request, parameters and init calls below can go through it.
        appController = (AppController) getApplicationContext();
        appSharedPreferences = new AppSharedPreferences(getApplicationContext());
        // The application object now holds this activity. goToLoginActivity and onStop set the
        // field back to null.
        appController.preloadingActivity = this;
        appController.isAppInForeground = true;

        // Both permissions must already be granted to skip the request. If either is missing,
        // requestPermissions asks for both together.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Read phone state permission has already been granted.");
            //Read phone state permission has already been granted.
            continueWithAppInitAfterGrantedPermission();
        } else {
            requestPermissions();
        }
    }

    /**
     * App initialization, then login on server or redirect to the login screen.
     */
    private void continueWithAppInitAfterGrantedPermission() {
        // Runs before any routing decision, both on first launch and after permissions are granted
        // later.
        appController.appInitSetup();

        // A terminated session wins over the logged-in flag and opens login with the terminated
        // extra. Otherwise stored credentials trigger an automatic login, and without them the
        // login screen opens plainly.
        if (!appSharedPreferences.getKeyIsLoginSessionTerminated()) {
            if (appSharedPreferences.getKeyIsLoggedIn()) {
                loginOnServer();
            } else {
                goToLoginActivity(false);
            }
        } else {
            goToLoginActivity(true);
        }
    }

    /**
     * Network is connected: hides the error message and lets the app continue.
     */
    public void isConnected() {
        // Posted to the UI thread because it touches views and callers may be on another thread.
        // The panel fades only when visible, then the controller's entry check is asked for again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layoutErrorMessage.getVisibility() == View.VISIBLE) {
                    layoutErrorMessage.animate().withLayer().alpha(0f).start();
                }
                appController.canEnterApp();
            }
        });
    }

    /**
     * Touches views directly, so it must be called on the UI thread. The panel appears once per
     * activity instance, however many times this is called.
     */
    public void onNoNetworkConnection() {
        if (!isNetworkMessageShown) {
            showErrorUI(R.drawable.ic_no_network_sad_cloud, R.string.msg_no_network_connection_try_again, ERROR_UI_NO_NETWORK);
            isNetworkMessageShown = true;
        }
    }

    /**
     * The reply to canEnterApp (socket "15"). A splash left waiting on its no-network panel, with
     * no login of its own running, goes on with it once on the UI thread. Returns false otherwise.
     */
    public boolean onEntryCheck(final Map data) {
        // Refuses when no no-network panel has been shown, or when a login from this activity is
        // already running.
        if (!isNetworkMessageShown || isLoggingIn)
            return false;
        // Set before posting, so a second reply arriving before the runnable runs gets false and
        // cannot start a second login.
        isLoggingIn = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkForCriticalUpdate(data);
            }
        });
        return true;
    }

    /**
     * Continues with login, or shows the critical update UI that redirects to Google Play
     */
    public void checkForCriticalUpdate(Map data) {
        // Runs on the UI thread when reached through onEntryCheck. Any Notify value other than "1"
        // leads to the critical update panel.
        if (data.get("Notify").toString().equals("1")) {
            //No critical update, continue with login.
            if (appSharedPreferences.getKeyIsLoggedIn()) {
                loginOnServer();
            } else {
                goToLoginActivity(false);
            }
        } else {
            //Critical update needed, so update through Google Play
            showErrorUI(R.drawable.google_play_icon, R.string.critical_message_google_play, ERROR_UI_CRITICAL_UPDATE);
        }
    }

    /**
     * Builds the error panel in a chain: the logo fades out, then the error image fades in and
     * moves up, then the message fades in and the case-specific tap action is installed. Each step
     * starts in the previous step's end listener, so the order is fixed.
     */
    private void showErrorUI(final int imgId, final int msgId, final int errorCase) {
        final float imgErrorTranslationY;

        // Portrait moves the error image 300 pixels up, landscape only 150. This leaves room for
        // the text below on the shorter landscape screen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            imgErrorTranslationY = -300f;
        } else {
            imgErrorTranslationY = -150f;
        }

        // msgId and imgId are resource ids, so the panel content comes only from app resources.
        imgErrorImage.setImageResource(imgId);
        tvErrorMessage.setText(msgId);

        // The panel must be visible before its alpha animation, or the fade would not be seen.
        layoutErrorMessage.setVisibility(View.VISIBLE);
        // Undoes the fade-out isConnected may have run (or still runs) on the panel.
        layoutErrorMessage.animate().withLayer().alpha(1f).setDuration(mShortAnimationDuration).start();
        // The image and both texts start transparent but visible, so the chained fades below can
        // bring them in.
        imgErrorImage.setAlpha(0f);
        imgErrorImage.setVisibility(View.VISIBLE);
        tvErrorMessage.setAlpha(0f);
        tvErrorMessage.setVisibility(View.VISIBLE);
        tvTapToAction.setAlpha(0f);
        tvTapToAction.setVisibility(View.VISIBLE);
        //fade out progress bar
        lvCircleDark.animate()
                .withLayer()
                .alpha(0f)
                .setDuration(mShortAnimationDuration);
        // The spinner stops and is hidden immediately, so it never shows over the panel.
        lvCircleDark.stopAnim();
        lvCircleDark.setVisibility(View.GONE);


        //fade out logo
        imgAppLogo.animate()
                .withLayer()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    // Runs once the logo fade ends and starts the error image fade.
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);

                        //fade in image
                        imgErrorImage.animate()
                                .withLayer()
                                .alpha(1f)
                                .setDuration(mShortAnimationDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    // Runs once the image is opaque. The move up starts only then.
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        super.onAnimationEnd(animator);

                                        //translate UP image
                                        imgErrorImage.animate()
                                                .withLayer()
                                                .translationY(imgErrorTranslationY)
                                                .setListener(new AnimatorListenerAdapter() {
                                                    // Runs after the move. The message text and tap
                                                    // action appear last, so the panel only becomes
                                                    // tappable once fully laid out.
                                                    @Override
                                                    public void onAnimationEnd(Animator animator) {
                                                        super.onAnimationEnd(animator);

                                                        //fade in textview and set the tap action
                                                        tvErrorMessage.animate()
                                                                .withLayer()
                                                                .alpha(1f)
                                                                .setDuration(mShortAnimationDuration)
                                                                .start();

                                                        // ERROR_UI_NO_NETWORK matches no case, so that panel
                                                        // gets no tap label or click listener. It is left
                                                        // for isConnected to fade.
                                                        switch (errorCase) {
                                                            case ERROR_UI_CRITICAL_UPDATE:
                                                                tvTapToAction.setText(getResources().getString(R.string.tap_to_update));
                                                                tvTapToAction.animate()
                                                                        .withLayer()
                                                                        .alpha(1f)
                                                                        .setDuration(mShortAnimationDuration)
                                                                        .start();

                                                                // setOnClickListener replaces any earlier listener,
                                                                // so a panel shown again acts on its latest error
                                                                // case.
                                                                layoutErrorMessage.setClickable(true);
                                                                layoutErrorMessage.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View view) {
                                                                        // The store link is built from this app's own
                                                                        // package name.
                                                                        final String appPackageName = getPackageName();
                                                                        try {
                                                                            // The market scheme opens the installed store app.
                                                                            // If no activity handles it,
                                                                            // ActivityNotFoundException falls back to the web
                                                                            // listing.
                                                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                                        } catch (ActivityNotFoundException anfe) {
                                                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                                        }
                                                                        // Closes every activity in this task, so the
                                                                        // outdated app cannot be used after leaving for the
                                                                        // store.
                                                                        finishAffinity();
                                                                    }
                                                                });
                                                                break;
                                                            // Shown only from loginOnServer's failure callback.
                                                            case ERROR_UI_NO_NETWORK_DURING_LOGIN:
                                                                tvTapToAction.setText(getResources().getString(R.string.error_login_tap_to_retry));
                                                                tvTapToAction.animate()
                                                                        .withLayer()
                                                                        .alpha(1f)
                                                                        .setDuration(mShortAnimationDuration)
                                                                        .start();

                                                                layoutErrorMessage.setClickable(true);
                                                                layoutErrorMessage.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View view) {
                                                                        // Retries with the same stored credentials.
                                                                        // loginOnServer sets isLoggingIn again before
                                                                        // sending.
                                                                        loginOnServer();
                                                                    }
                                                                });
                                                                break;
                                                        }
                                                    }
                                                })
                                                .start();
                                    }
                                })
                                .start();
                    }
                })
                .start();
    }

    /**
     * CLEAR_TOP removes any activities above an existing BaseActivity in the task. Finishing
     * removes the splash from the back stack.
     */
    private void goToBaseActivity() {
        Intent intentBaseActivity = new Intent(PreloadingActivity.this, BaseActivity.class);
        intentBaseActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentBaseActivity);
        finish();
    }

    /**
     * The extra is added only when true. The login screen therefore sees it absent, not false, for
     * a normal login.
     */
    private void goToLoginActivity(boolean isLoginSessionTerminated) {
        Intent intentLoginActivity = new Intent(PreloadingActivity.this, LoginActivity.class);

        if (isLoginSessionTerminated) {
            intentLoginActivity.putExtra("isLoginSessionTerminated", true);
        }

        // Same flags as goToBaseActivity: clear the activities above the target, then drop the
        // splash.
        intentLoginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentLoginActivity);
        finish();

        //NULLIFY REFERENCE AS WE NO LONGER NEED TO CALL THE LOGIN FOR UPDATING PURPOSE
        appController.preloadingActivity = null;
    }

    /**
     * Requests the Read phone state permission.
     * If the permission has been denied previously, a SnackBar will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    private void requestPermissions() {
        // Reached at startup when either permission is missing, and again from onActivityResult
        // after the settings screen.
        Log.i(TAG, "Read phone state permission has NOT been granted. Requesting permission.");

        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // The rationale shows when the system reports a previous denial of either permission.
            // Tapping OK asks for both at once, under the same request code as the direct path.
            Log.i(TAG, "Displaying read phone state permission rationale to provide additional context.");

            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example, if the request has been denied previously.

            Snackbar.make(mLayout, R.string.permission_read_phone_state_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request the permission. The result will be received in onRequestPermissionResult().
                            ActivityCompat.requestPermissions(PreloadingActivity.this,
                                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_PERMISSIONS);
                        }
                    })
                    .show();
        } else {
            // Read phone state permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only results for REQUEST_PERMISSIONS are handled here. Any other code goes to the
        // superclass.
        if (requestCode == REQUEST_PERMISSIONS) {

            // An empty array means the request was interrupted and is treated as a denial.
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted. For example, 0 + 0 = 0 passes, while 0 + (-1) = -1 fails.
            if (grantResults.length > 0
                    && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Both permissions have been granted, continue with app init
                continueWithAppInitAfterGrantedPermission();
            } else {

                /**
                 * Permission has been denied, offer the user the app settings screen
                 * where they can enable permissions.
                 */
                Log.i(TAG, "Redirecting user to app settings.");
                // A denial does not end the flow. It offers the settings screen, whose return
                // restarts the request.
                redirectToSystemAppSettingsForPermission();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * If the user denies the permissions, we can redirect him to the settings screen
     * for this app to grant permission and allow him to use the app.
     */
    private void redirectToSystemAppSettingsForPermission() {
        // When permissions are denied, display a snackbar that opens the app settings
        Snackbar.make(mLayout, R.string.permissions_not_granted, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    // Opens this app's details page in system settings, identified by a package
                    // URI, so the user can switch the permissions on by hand.
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package",
                                PreloadingActivity.this.getPackageName(), null));
                        // The request code lets onActivityResult spot the return from settings and
                        // restart the permission flow.
                        startActivityForResult(intent, ACTIVITY_REQUEST_REQUEST_SETTINGS);
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is ignored: any return from settings leads back to requestPermissions,
        // which checks the rationale again and asks for both permissions.
        if (requestCode == ACTIVITY_REQUEST_REQUEST_SETTINGS) {
            // restart the permission requesting flow
            requestPermissions();
        }
    }

    /**
     * Call for the login on server.
     */
    public void loginOnServer() {
        // The list holds name/value pairs built by the controller: username, password and device
        // id from preferences, plus the fixed OS name.
        ArrayList params = new ArrayList<>();
        params.add(appController.getParam("User", appSharedPreferences.getLoginUserName()));
        params.add(appController.getParam("Pass", appSharedPreferences.getLoginUserPassword()));
        params.add(appController.getParam("DeviceID", appSharedPreferences.getDeviceId()));
        params.add(appController.getParam("DevOS", "Android"));
        // Marks a login as running, so onEntryCheck will not start a second one. Only onFailure
        // clears it.
        isLoggingIn = true;

        appController.WebRequestNoLang("PartnerLogin", params, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)  {
                try {
                    // The response body is parsed as JSON into a map. ResponseCode "0" means
                    // success, "2" means the server ended the session, and any other value is
                    // treated as bad credentials.
                    Map map = m1Utils.JSONtoMAP(new String(response));
                    String ResponseCode = map.get("ResponseCode").toString();

                    if (ResponseCode.equals("0")) {

                        Log.i(TAG, "Successfully login");
                        // Receivers start only after a successful login, before the login data is
                        // stored.
                        appController.initReceivers();
                        HashMap loginData = (HashMap) map.get("LoginData");
                        // The username and password stored again are the ones already in
                        // preferences, not values from the response. Every other field comes from
                        // LoginData.
                        appSharedPreferences.setUserLoginData(true,
                                loginData.get("CompanyID").toString(),
                                loginData.get("CompanyAddress").toString(),
                                loginData.get("CompanyCity").toString(),
                                loginData.get("CompanyName").toString(),
                                loginData.get("ID").toString(),
                                appSharedPreferences.getLoginUserName(),
                                appSharedPreferences.getLoginUserPassword(),
                                loginData.get("Name").toString(),
                                loginData.get("LastName").toString(),
                                loginData.get("UserTypeID").toString(),
                                loginData.get("ImgPath").toString(),
                                loginData.get("ActivityID").toString());

                        // "True" marks the primary account. Every other value stores false; a
                        // missing one leaves the stored flag as it was.
                        final Object primaryAccount = loginData.get("PrimaryAccount");
                        if (primaryAccount != null) {
                            if (primaryAccount.toString().equals("True")) {
                                appSharedPreferences.setKeyIsPrimaryAccount(true);
                            } else {
                                appSharedPreferences.setKeyIsPrimaryAccount(false);
                            }
                        }

                        //Go to the base activity
                        try {
                            // Module ids are compared as strings. For Modules ["1","3"], the order
                            // and chat flags are set true, staff is untouched, and the main screen
                            // opens. Unknown ids are skipped, and no flag is cleared here.
                            ArrayList moduleIdArray = (ArrayList) loginData.get("Modules");

                            // An empty list opens the no-modules screen instead of the main
                            // screen.
                            if (moduleIdArray.size() > 0) {
                                //user has at least one module, can continue
                                for (int j = 0; j < moduleIdArray.size(); j++) {
                                    switch (moduleIdArray.get(j).toString()) {
                                        case "1":
                                            //user has active order management
                                            appSharedPreferences.setModuleOrderManagement(true);
                                            break;

                                        case "2":
                                            //user has active staff management module
                                            appSharedPreferences.setModuleStaffManagement(true);
                                            break;

                                        case "3":
                                            //user has chat module
                                            appSharedPreferences.setModuleChatManagement(true);
                                            break;
                                    }
                                }

                                //go to base activity
                                goToBaseActivity();
                            } else {
                                //user has no active modules
                                startActivity(new Intent(PreloadingActivity.this, NoActiveModulesActivity.class));
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            startActivity(new Intent(PreloadingActivity.this, NoActiveModulesActivity.class));
                            finish();
                        }

                    } else if (ResponseCode.equals("2")) {
                        //TERMINATE USER SESSION

                        appSharedPreferences.clearAllDataFromSharedPreferences();

                        //CLEAR SQLITE DATABASE
                        clearDataFromSqlite();

                        goToLoginActivity(true);

                    } else {
                        // Any response code other than "0" and "2" ends here, including unexpected
                        // ones, and opens the plain login screen.
                        Log.i(TAG, "Username or password are incorrect");
                        goToLoginActivity(false);
                    }

                } catch (Exception e) {
                    // A parse or missing-key failure is only printed: no screen change happens,
                    // and isLoggingIn stays set.
                    e.printStackTrace();
                }

            }

            //when failing to login, maybe some network problem
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
                // Clearing the flag lets a later onEntryCheck resume. The panel offers a tap that
                // calls loginOnServer again.
                isLoggingIn = false;
                showErrorUI(R.drawable.ic_no_network_sad_cloud, R.string.msg_no_network_connection_try_again, ERROR_UI_NO_NETWORK_DURING_LOGIN);
            }
        });
    }

    /**
     * Deletes all the data from the SQLite database.
     */
    private void clearDataFromSqlite() {
        // A null selection deletes every row behind each of the six provider URIs. This runs only
        // when the server ends the session.
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_BASKET, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_ORDERS, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_LEVELS, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_ROOMS, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_TASK, null, null);
        getContentResolver().delete(MyContentProvider.CONTENT_URI_LIST_USER_MODULE, null, null);
    }

    /**
     * Once the activity is no longer visible, the application object no longer holds it, just as
     * after leaving for login.
     */
    @Override
    protected void onStop() {
        super.onStop();

        //NULLIFY REFERENCE AS WE NO LONGER NEED TO CALL THE LOGIN FOR UPDATING PURPOSE
        appController.preloadingActivity = null;
    }

}
