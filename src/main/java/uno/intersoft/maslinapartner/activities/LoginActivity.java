/*
 * Runs the partner sign-in screen. It animates the logo and form into view, keeps the login button
 * enabled only while both fields hold text, and on click swaps the button label for a spinner
 * before sending the credentials as the PartnerLogin request. The parsed ResponseCode of the reply
 * chooses one of three outcomes: success, a server message, or a dialog offering to move an
 * account that is active elsewhere onto this device through a second activation request. On
 * success the profile, the primary-account flag and the module flags are written to
 * AppSharedPreferences, and stopLoadingAnimation opens the next screen chosen by isActiveModules.
 * Two chained requests fill the local task, level and room tables through the content provider.
 */
package uno.intersoft.maslinapartner.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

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
import uno.intersoft.maslinapartner.views.ui_widgets.LVCircle;
import uno.intersoft.maslinapartner.views.ui_widgets.MyLayout;

public class LoginActivity extends BasePreloadActivity implements View.OnClickListener, TextWatcher {
    public static final String TAG = "loginActivity";
    /**
     * Intent extra key. When the extra is true, onCreate shows a one-button warning dialog and
     * clears the stored session-terminated flag.
     */
    public static final String ARG_IS_LOGIN_SESSION_TERMINATED = "isLoginSessionTerminated";
    /**
     * Key used when reading the saved instance state into isIntroAnimationShown.
     */
    private static final String KEY_IS_INTRO_ANIMATION_SHOWN = "isIntroAnimationShown";
    private AppSharedPreferences appSharedPreferences;

    private MyLayout layoutMain;
    private LinearLayout layoutLogin;
    private RelativeLayout btLogin;
    private TextView tvLoginButton, tvResponseMessage;
    private EditText etUsername, etPassword;
    private ImageView imgLogo;
    /**
     * Mirrors whether btLogin is clickable and coloured as enabled. onTextChanged compares against
     * it so the colour animation runs only on a real state change, and onClick ignores taps while
     * it is false.
     */
    private boolean isLoginButtonEnabled = false;
    private boolean isIntroAnimationShown = false;
    private LVCircle lvCircle;

    private AppController appController;
    /**
     * Set when the login reply lists at least one module. stopLoadingAnimation reads it to choose
     * between BaseActivity and NoActiveModulesActivity.
     */
    boolean isActiveModules = false;
    boolean disable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default window transition with a fade for entering this activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_login);
        // The application object is cast to AppController. All requests and parameter objects in
        // this class go through this instance.
        appController = (AppController)getApplicationContext();
        appSharedPreferences = new AppSharedPreferences(getApplicationContext());

        if(savedInstanceState != null && getIntent().hasExtra(KEY_IS_INTRO_ANIMATION_SHOWN)) {
            isIntroAnimationShown = savedInstanceState.getBoolean(KEY_IS_INTRO_ANIMATION_SHOWN);
        }

        // The extra is checked twice: first for presence, then for a true value. If it is absent
        // or false, no dialog appears.
        if(getIntent().hasExtra(ARG_IS_LOGIN_SESSION_TERMINATED) && (getIntent().getExtras().getBoolean(ARG_IS_LOGIN_SESSION_TERMINATED))) {
            // The stored flag is reset before the dialog shows, so the warning belongs to this
            // launch only.
            appSharedPreferences.setKeyIsLoginSessionTerminated(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setTitle(getResources().getString(R.string.warning));
            // The dialog cannot be cancelled by back or an outside tap. It closes only through its
            // OK button.
            builder.setCancelable(false);
            builder.setMessage(getResources().getString(R.string.error_login_session_terminated));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }

        imgLogo = findViewById(R.id.imgActLoginLogo);
        layoutLogin = findViewById(R.id.linLayoutLoginFields);
        btLogin = findViewById(R.id.relLayoutLoginButton);
        layoutMain = findViewById(R.id.relLayoutLoginRoot);
        tvLoginButton = findViewById(R.id.tvActLogButtonLogin);
        tvResponseMessage = findViewById(R.id.tvActLoginMessage);
        etUsername = findViewById(R.id.etActLoginUsername);
        etPassword = findViewById(R.id.etActLoginPassword);
        lvCircle = findViewById(R.id.lvCircleActLogin);

        // Starts once the views are bound, because the animation and its end listener use imgLogo,
        // layoutLogin and btLogin.
        startIntroAnimation();

        // Both fields share this activity as watcher, so an edit in either one re-evaluates the
        // button state.
        etPassword.addTextChangedListener(this);
        etUsername.addTextChangedListener(this);
        btLogin.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        appController.preloadingActivity = null;
    }

    private void startIntroAnimation() {
        // Turns the logo visible first, so the alpha and translation animation below can be seen.
        imgLogo.setVisibility(View.VISIBLE);
        // The logo rises further in portrait (-500) than in landscape (-350). Both values are
        // translationY offsets in pixels, measured from the layout position.
        float translationY = 0;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            translationY = -500f;
        else
            translationY = -350f;

        // After a 200 ms delay the logo fades in and slides for 700 ms. Its end listener reveals
        // the form and the button and fades them in over 200 ms each, so they appear only after
        // the logo has settled.
        imgLogo.animate().withLayer().alpha(1).translationY(translationY).setStartDelay(200L).setDuration(700L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                layoutLogin.setVisibility(View.VISIBLE);
                btLogin.setVisibility(View.VISIBLE);

                layoutLogin.animate().withLayer().alpha(1).setDuration(200L).start();
                btLogin.animate().withLayer().alpha(1).setDuration(200L).start();
            }
        }).start();

        // Set as soon as the animation is started, not when it finishes.
        isIntroAnimationShown = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if((etUsername.length() > 0) && (etPassword.length() > 0)) {
            if(!isLoginButtonEnabled)
                enableLoginButton();
        } else {
            if(isLoginButtonEnabled)
                disableLoginButton();
        }

        // A visible error message from an earlier attempt fades out over 300 ms and becomes
        // INVISIBLE at the end, so the layout keeps its space.
        if(tvResponseMessage.getVisibility() == View.VISIBLE) {
            tvResponseMessage.animate().alpha(0f).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    tvResponseMessage.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void afterTextChanged(Editable s)  { }

    private void enableLoginButton() {
        // Animates the background from the disabled colour to the accent colour over 400 ms.
        // ArgbEvaluator blends each colour channel separately.
        ObjectAnimator colorAnim = ObjectAnimator.ofObject(btLogin, "backgroundColor",
                new ArgbEvaluator(), ResourcesCompat.getColor(getResources(), R.color.colorTextDarkDisabled, null),
                ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));
        colorAnim.setDuration(400);
        colorAnim.start();
        // The clickable flag and isLoginButtonEnabled change together, so onClick and
        // onTextChanged agree.
        btLogin.setClickable(true);
        isLoginButtonEnabled = true;
    }

    private void disableLoginButton() {
        // The reverse of enableLoginButton: the background animates from the accent colour back to
        // the disabled colour, and the button stops accepting clicks.
        ObjectAnimator colorAnim = ObjectAnimator.ofObject(btLogin, "backgroundColor",
                new ArgbEvaluator(), ResourcesCompat.getColor(getResources(), R.color.colorAccent, null),
                ResourcesCompat.getColor(getResources(), R.color.colorTextDarkDisabled, null));
        colorAnim.setDuration(400);
        colorAnim.start();
        btLogin.setClickable(false);
        isLoginButtonEnabled = false;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.relLayoutLoginButton: {
                if(isLoginButtonEnabled) {
                    // Removing the listener blocks repeated taps while a request is running.
                    // stopLoadingAnimation attaches it again.
                    btLogin.setOnClickListener(null);
                    m1Utils.closeSoftKeyboard(LoginActivity.this);
                    if(tvResponseMessage.getVisibility() == View.VISIBLE) {
                        // A message that is still shown fades out without its end listener, so the
                        // message view keeps its current visibility value.
                        tvResponseMessage.animate().withLayer().alpha(0f).setListener(null);
                    }

                    // The order is fixed: the label fades out over 300 ms, then the spinner starts
                    // and fades in over 300 ms, and only then does the request go out with the
                    // field text read at that moment.
                    tvLoginButton.animate().withLayer().alpha(0f).setDuration(300L).setListener(null).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            lvCircle.startAnim();
                            lvCircle.setAlpha(0f);
                            lvCircle.setVisibility(View.VISIBLE);
                            lvCircle.animate().withLayer().alpha(1.0f).setDuration(300).setListener(null).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    tryToLogin(etUsername.getText().toString(), etPassword.getText().toString());
                                }
                            });
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Sends the credentials and branches on the reply's ResponseCode. Code 0 stores the session, 1
     * shows the server message, 2 asks whether to take over the session, and any other code shows
     * a generic error. Parsing and field errors fall into the outer catch and show the generic
     * error too.
     */
    public void tryToLogin(final String username, final String password) {
        // Makes the fields unfocusable for the duration of the request. Both the success and the
        // failure handler release them first.
        blockUI(true);
        ArrayList params = new ArrayList<>();
        params.add(appController.getParam("User", username));
        // The password goes through m1Utils.md5 before it is sent. The same derived value is
        // stored on success.
        params.add(appController.getParam("Pass", m1Utils.md5(password)));
        params.add(appController.getParam("DeviceID", appSharedPreferences.getDeviceId()));
        params.add(appController.getParam("DevOS", "Android"));

        // Uses WebRequestNoLang, while the activation request uses WebRequest.
        appController.WebRequestNoLang("PartnerLogin", params, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    blockUI(false);
                    Map parsedResponse = m1Utils.JSONtoMAP(new String(response));
                    // A reply without ResponseCode throws here. The outer catch then reports the
                    // generic error.
                    String responseCode = parsedResponse.get("ResponseCode").toString();
                    if (responseCode.equals("0")) {
                        Log.i(TAG, "Successfully login");
                        // Receivers are set up before the login data is stored.
                        appController.initReceivers();
                        Map<String, Object> loginData = (HashMap)parsedResponse.get("LoginData");
                        // Every field is read with toString(), so a missing key throws and the
                        // attempt ends in the generic-error branch.
                        appSharedPreferences.setUserLoginData(true, loginData.get("CompanyID").toString(),
                                loginData.get("CompanyAddress").toString(), loginData.get("CompanyCity").toString(),
                                loginData.get("CompanyName").toString(), loginData.get("ID").toString(), username,
                                m1Utils.md5(password), loginData.get("Name").toString(), loginData.get("LastName").toString(),
                                loginData.get("UserTypeID").toString(), loginData.get("ImgPath").toString(), loginData.get("ActivityID").toString());

                        // The stored flag changes only when the key is present. Only the exact
                        // string "True" counts as true; "true" or "1" store false.
                        Object primaryAccount = loginData.get("PrimaryAccount");
                        if(primaryAccount != null) {
                            if(primaryAccount.toString().equals("True")) {
                                appSharedPreferences.setKeyIsPrimaryAccount(true);
                            } else {
                                appSharedPreferences.setKeyIsPrimaryAccount(false);
                            }
                        }

                        try {
                            // Module codes switch on flags: "1" order management, "2" staff
                            // management, "3" chat management. Other codes are ignored, and no
                            // flag is cleared here. Example: ["1","3"] sets two flags and
                            // isActiveModules, and ["9"] sets only isActiveModules.
                            ArrayList<Object> modules = (ArrayList)loginData.get("Modules");
                            if(modules.size() > 0) {
                                isActiveModules = true;
                                for(int i = 0; i < modules.size(); i++) {
                                    switch(modules.get(i).toString()) {
                                        case "1": { appSharedPreferences.setModuleOrderManagement(true);   break; }
                                        case "2": { appSharedPreferences.setModuleStaffManagement(true);   break; }
                                        case "3": { appSharedPreferences.setModuleChatManagement(true);    break; }
                                    }
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            stopLoadingAnimation(null, true);
                        }
                        // Success path: the spinner fades and the next screen opens, with no
                        // message.
                        stopLoadingAnimation(null, true);
                    } else if(responseCode.equals("1")) {
                        Log.i(TAG, "Username or password are incorrect");
                        // Shows the server's Message text. If Message is missing, the outer catch
                        // shows the generic error instead.
                        stopLoadingAnimation(parsedResponse.get("Message").toString(), false);
                    } else if(responseCode.equals("2")) {
                        // Account is active on another device; ask whether to take the session over
                        final Map<String, Object> loginData = (HashMap)parsedResponse.get("LoginData");
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setTitle(getResources().getString(R.string.warning));
                        builder.setCancelable(false);
                        builder.setMessage(getResources().getString(R.string.warning_message_session_taking_over));
                        builder.setNegativeButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                        // Cancelling restores the button label and the click
                                        // listener without showing a message.
                                        stopLoadingAnimation(null, false);
                                    }
                                });
                        builder.setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // The GUID from the first reply identifies the session
                                        // being moved onto this device.
                                        activateAccountOnThisDevice(username, password, loginData.get("GUID").toString(), loginData);
                                    }
                                });
                        builder.create().show();
                    } else {
                        // Any code other than 0, 1 or 2 gets the generic error.
                        stopLoadingAnimation(getResources().getString(R.string.error_msg_unknown), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    stopLoadingAnimation(getResources().getString(R.string.error_msg_unknown), false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A transport failure releases the fields and shows the no-network message.
                blockUI(false);
                stopLoadingAnimation(getResources().getString(R.string.msg_no_network_connection_try_again), false);
            }
        });
    }

    /**
     * Activates the account on this device. On code 0 it stores the profile from the LoginData
     * passed in from the first login reply, using the same rules for the primary flag and the
     * module codes as tryToLogin. Its parameter names differ from the login request: Username,
     * Password and DevID.
     */
    private void activateAccountOnThisDevice(final String username, final String password, String guid, final Map loginData) {
        blockUI(true);

        ArrayList params = new ArrayList<>();
        params.add(appController.getParam("Username", username));
        params.add(appController.getParam("Password", m1Utils.md5(password)));
        params.add(appController.getParam("DevID", appSharedPreferences.getDeviceId()));
        params.add(appController.getParam("DevOS", "Android"));
        // Carries the GUID returned with response code 2 of the login request.
        params.add(appController.getParam("GUID", guid));

        appController.WebRequest("PartnerLogin_UserDevice_Activate", params, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    blockUI(false);
                    Map parsedResponse = m1Utils.JSONtoMAP(new String(response));
                    String responseCode = parsedResponse.get("ResponseCode").toString();
                    if (responseCode.equals("0")) {
                        Log.i(TAG, "Successfully login");
                        appController.initReceivers();
                        // Profile fields come from the earlier loginData. The activation reply
                        // supplies only ResponseCode and, on code 1, Message.
                        appSharedPreferences.setUserLoginData(true, loginData.get("CompanyID").toString(),
                                loginData.get("CompanyAddress").toString(), loginData.get("CompanyCity").toString(),
                                loginData.get("CompanyName").toString(), loginData.get("ID").toString(), username,
                                m1Utils.md5(password), loginData.get("Name").toString(), loginData.get("LastName").toString(),
                                loginData.get("UserTypeID").toString(), loginData.get("ImgPath").toString(), loginData.get("ActivityID").toString());

                        Object primaryAccount = loginData.get("PrimaryAccount");
                        if(primaryAccount != null) {
                            if(primaryAccount.toString().equals("True")) {
                                appSharedPreferences.setKeyIsPrimaryAccount(true);
                            } else {
                                appSharedPreferences.setKeyIsPrimaryAccount(false);
                            }
                        }

                        try {
                            ArrayList<Object> modules = (ArrayList)loginData.get("Modules");
                            if(modules.size() > 0) {
                                isActiveModules = true;
                                for(int i = 0; i < modules.size(); i++) {
                                    switch(modules.get(i).toString()) {
                                        case "1": { appSharedPreferences.setModuleOrderManagement(true);   break; }
                                        case "2": { appSharedPreferences.setModuleStaffManagement(true);   break; }
                                        case "3": { appSharedPreferences.setModuleChatManagement(true);    break; }
                                    }
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            stopLoadingAnimation(null, true);
                        }
                        stopLoadingAnimation(null, true);
                    } else if(responseCode.equals("1")) {
                        Log.i(TAG, "Username or password are incorrect");
                        // Code 1 shows the server Message. All other non-zero codes fall through
                        // to the generic error.
                        stopLoadingAnimation(parsedResponse.get("Message").toString(), false);
                    } else {
                        stopLoadingAnimation(getResources().getString(R.string.error_msg_unknown), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    stopLoadingAnimation(getResources().getString(R.string.error_msg_unknown), false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                blockUI(false);
                stopLoadingAnimation(getResources().getString(R.string.msg_no_network_connection_try_again), false);
            }
        });
    }

    /**
     * Fetches the user's tasks and upserts each one into the task table, then moves on to the
     * levels request. Parse errors and non-zero codes also move on to levels. A network failure
     * stops with the no-network message.
     */
    private void webRequestGetTaskData() {
        ArrayList params = new ArrayList<>();
        params.add(appController.getParam("USER_ID", appSharedPreferences.getLoginUserId()));
        appController.WebRequest("TaskMobileSelect", params, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    Map parsedResponse = m1Utils.JSONtoMAP(new String(response));
                    String responseCode = parsedResponse.get("ResponseCode").toString();
                    if (responseCode.equals("0")) {
                        try {
                            ArrayList<Object> task = ((ArrayList)parsedResponse.get("Task"));
                            // Levels are requested only after at least one task row is written. An
                            // empty Task list ends the chain here.
                            if(task.size() > 0) {
                                for (int i = 0; i < task.size(); i++) {
                                    Map<String, Object> taskData = (Map) task.get(i);
                                    ContentValues contentValues = new ContentValues();
                                    // Every row carries the __sql_insert_or_replace__ key along
                                    // with its columns.
                                    contentValues.put("__sql_insert_or_replace__", true);
                                    contentValues.put("_id", taskData.get("ID").toString());
                                    contentValues.put("Name", taskData.get("Name").toString());
                                    contentValues.put("Description", taskData.get("Description").toString());
                                    // JSON fields are renamed to column names here: TaskUserSender
                                    // becomes SenderName and TaskStatusID becomes TaskStatus__id.
                                    contentValues.put("SenderName", taskData.get("TaskUserSender").toString());
                                    contentValues.put("InsertDate", taskData.get("InsertDate").toString());
                                    contentValues.put("StartDate", taskData.get("StartDate").toString());
                                    contentValues.put("TaskStatus__id", taskData.get("TaskStatusID").toString());
                                    contentValues.put("HighPriority", taskData.get("HighPriority").toString());
                                    getApplicationContext().getContentResolver().insert(MyContentProvider.CONTENT_URI_LIST_TASK, contentValues);
                                }
                                webRequestGetLevelsData();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            webRequestGetLevelsData();
                        }
                    } else {
                        webRequestGetLevelsData();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    webRequestGetLevelsData();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                stopLoadingAnimation(getResources().getString(R.string.msg_no_network_connection_try_again), false);
            }
        });
    }

    /**
     * Fetches the levels for the stored company and activity, each with its rooms. It writes a
     * level row and then its room rows, tagging each room with the parent level's ID in Level__id.
     */
    private void webRequestGetLevelsData() {
        ArrayList params = new ArrayList<>();
        params.add(appController.getParam("COMPANY_ID", appSharedPreferences.getLoginCompanyId()));
        params.add(appController.getParam("ACTIVITY_ID", appSharedPreferences.getLoginUserActivityId()));
        appController.WebRequestNoLang("LevelSelect", params, new AlwaysAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    Map parsedResponse = m1Utils.JSONtoMAP(new String(response));
                    String responseCode = parsedResponse.get("ResponseCode").toString();
                    if (responseCode.equals("0")) {
                        try {
                            ArrayList<Object> level = ((ArrayList)parsedResponse.get("Level"));
                            if(level.size() > 0) {
                                for (int i = 0; i < level.size(); i++) {
                                    Map<String, Object> levelData = (Map) level.get(i);
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("__sql_insert_or_replace__", true);
                                    contentValues.put("_id", levelData.get("ID").toString());
                                    contentValues.put("Name", levelData.get("Name").toString());
                                    getApplicationContext().getContentResolver().insert(MyContentProvider.CONTENT_URI_LIST_LEVELS, contentValues);
                                    // Rooms are nested in each level object. A missing Room list
                                    // throws, and the catch below ends loading as a success.
                                    ArrayList <Object> rooms = (ArrayList)levelData.get("Room");
                                    for(int j = 0; j < rooms.size(); j++) {
                                        Map<String, Object> roomData = (Map)rooms.get(j);
                                        ContentValues cv = new ContentValues();
                                        cv.put("__sql_insert_or_replace__", true);
                                        cv.put("_id", roomData.get("ID").toString());
                                        cv.put("Name", roomData.get("Name").toString());
                                        cv.put("LastUserID", roomData.get("LastUserID").toString());
                                        cv.put("RoomStatus__id", roomData.get("StatusID").toString());
                                        cv.put("RoomStatusName", roomData.get("StatusName").toString());
                                        cv.put("Level__id", levelData.get("ID").toString());
                                        getApplicationContext().getContentResolver().insert(MyContentProvider.CONTENT_URI_LIST_ROOMS, cv);
                                    }
                                    // Runs once per level after its rooms are written.
                                    stopLoadingAnimation(null, true);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            stopLoadingAnimation(null, true);
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    stopLoadingAnimation(null, true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A network failure here shows the no-network message and also a short toast.
                stopLoadingAnimation(getResources().getString(R.string.msg_no_network_connection_try_again), false);
                Toast.makeText(getApplicationContext(), "Finished loading data from server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Ends the loading state for every login outcome. It attaches the click listener again, then
     * fades the spinner over 300 ms. After that it either opens the next screen and finishes, or
     * shows the button label again. A non-null message is then shown under the form.
     */
    public void stopLoadingAnimation(final String message, final boolean isLoggedInSuccessful) {
        btLogin.setOnClickListener(this);
        lvCircle.animate().withLayer().alpha(0f).setDuration(300L).withEndAction(new Runnable() {
            @Override
            public void run() {
                lvCircle.stopAnim();
                lvCircle.setVisibility(View.GONE);

                if(isLoggedInSuccessful) {
                    Intent intent;
                    // A non-empty module list leads to BaseActivity. Otherwise
                    // NoActiveModulesActivity opens.
                    if(isActiveModules) {
                        intent = new Intent(LoginActivity.this, BaseActivity.class);
                    } else {
                        intent = new Intent(LoginActivity.this, NoActiveModulesActivity.class);
                    }
                    // FLAG_ACTIVITY_CLEAR_TOP and finish() together keep the login screen off the
                    // back stack once the user has signed in.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    tvLoginButton.animate().withLayer().alpha(1.0f).setDuration(300).setListener(null);
                }

                // A null message leaves the message view unchanged. The text turns visible only
                // when its 300 ms fade-in ends, and onTextChanged fades it out again on the next
                // edit.
                if(message != null) {
                    tvResponseMessage.setText(message);
                    tvResponseMessage.animate().alpha(1f).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            tvResponseMessage.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * true makes both fields unfocusable. false makes them focusable in touch mode, which in
     * Android also restores plain focusability.
     */
    public void blockUI(boolean block) {
        if(block) {
            etUsername.setFocusable(false);
            etPassword.setFocusable(false);
        } else {
            etUsername.setFocusableInTouchMode(true);
            etPassword.setFocusableInTouchMode(true);
        }
    }
}
