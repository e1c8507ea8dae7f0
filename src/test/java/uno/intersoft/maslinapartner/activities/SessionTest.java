/*
 * End-to-end tests of start-up, login, taking over a session bound to another device, a session
 * ended elsewhere, module routing, the navigation drawer and logout. They run against the backend
 * that AppTestBase provides, which records each user's device, room data, socket connections and
 * how many requests it served, and whose answer codes a test can override. Each test starts the
 * launcher or an activity and chains follow calls on the activity class expected at each step.
 * storedLogin seeds the preferences the way an earlier run would, dialog waits for and checks the
 * showing dialog, and baskets counts basket rows. Stopping and restarting the backend stands for a
 * lost and regained network.
 */
package uno.intersoft.maslinapartner.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import cz.msebera.android.httpclient.Header;
import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.AppTestBase;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.managers.database_helper.MyContentProvider;
import uno.intersoft.maslinapartner.utils.AlwaysAsyncHttpResponseHandler;
import uno.intersoft.maslinapartner.utils.m1Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, login, session and logout, then the rules they rest on. */
public class SessionTest extends AppTestBase {

    private AppSharedPreferences prefs() {
        // Builds a new AppSharedPreferences on the application context for every read or write.
        return new AppSharedPreferences(app);
    }

    /** The login an earlier run of the app stored: the user name and the MD5 of the password. */
    private void storedLogin(String user, String password) {
        // Only the logged-in flag, the user name and the hashed password carry values; this is
        // what makes the splash attempt an automatic login in the tests that call it.
        prefs().setUserLoginData(true, "1", "", "", "", "", user, m1Utils.md5(password), "", "", "", "", "");
    }

    private AlertDialog dialog(int message) {
        // Answers arrive asynchronously, so this waits for a showing dialog before reading it,
        // then requires its message to equal the given string resource exactly.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        return d;
    }

    private int baskets() {
        // try-with-resources closes the cursor; the count covers every row in the basket list and
        // is expected to drop to 0 after logout.
        try (Cursor c = app.getContentResolver().query(MyContentProvider.CONTENT_URI_LIST_BASKET, null, null, null, null)) {
            return c.getCount();
        }
    }

    // The splash.

    @Test
    public void splashAsksForThePermissionsItChecksAndOnceGrantedGoesToLogin() {
        // The launcher intent starts the app the way the home screen would, so the splash is the
        // first activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launcher);
        // Whatever permissions the splash asked for are granted to the app, so the second start
        // finds them already held.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // Reports the result as granted twice, once for each entry of the results array.
        splash.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        follow(LoginActivity.class);
        // The next start finds what was granted enough and asks nothing.
        Activity again = start(launcher);
        // A null last request shows that the second start asked for nothing.
        assertNull(shadowOf(again).getLastRequestedPermission());
        follow(LoginActivity.class);
    }

    @Test
    public void splashLogsInAgainWithTheStoredLoginAndOpensTheFirstModule() {
        storedLogin("ivan", "ivan123");
        launch();
        follow(BaseActivity.class);
        follow(OrderManagementActivity.class);
        // The last name is not in the stored login, so finding it in preferences shows the
        // automatic login reached the server and stored its answer.
        assertEquals("Kovačić", prefs().getLoginUserLastName());
    }

    @Test
    public void splashShowsTheNoNetworkPanelWhoseTapRetries() throws Exception {
        storedLogin("ivan", "ivan123");
        // The backend stops before launch, so the automatic login fails and the splash shows its
        // no-network panel.
        backend.stop();
        Activity splash = launch();
        View panel = splash.findViewById(R.id.layoutActPreloadCriticalUpdate);
        // Waiting for a click listener rather than for visibility: the panel counts as ready to
        // retry once a listener is attached.
        waitFor("tap to retry", panel::hasOnClickListeners);
        assertEquals(app.getString(R.string.msg_no_network_connection_try_again),
                ((TextView) splash.findViewById(R.id.tvActPreloadCriticalMessage)).getText().toString());
        // The backend comes back before the tap, so the retried login succeeds.
        startBackend();
        panel.performClick();
        follow(BaseActivity.class);
        follow(OrderManagementActivity.class);
    }

    // The login screen.

    @Test
    public void loginWaitsForBothFieldsShowsTheWrongPasswordMessageThenOpensTheModule() {
        launch();
        Activity login = follow(LoginActivity.class);
        idle(1000);
        type(login, R.id.etActLoginUsername, "ivan");
        click(login, R.id.relLayoutLoginButton);
        idle(500);
        // With only the user name typed, the click does not start the spinner, so no request is
        // sent.
        assertEquals(View.GONE, login.findViewById(R.id.lvCircleActLogin).getVisibility());
        type(login, R.id.etActLoginPassword, "wrong");
        click(login, R.id.relLayoutLoginButton);
        TextView message = login.findViewById(R.id.tvActLoginMessage);
        waitFor("message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals("Wrong user name or password.", message.getText().toString());
        type(login, R.id.etActLoginPassword, "ivan123");
        click(login, R.id.relLayoutLoginButton);
        follow(BaseActivity.class);
        follow(OrderManagementActivity.class);
        assertTrue(prefs().getKeyIsLoggedIn());
        // The user id and module flags come from the server's answer, not from anything typed.
        assertEquals("12", prefs().getLoginUserId());
        assertTrue(prefs().getModuleOrderManagement());
        assertFalse(prefs().getModuleStaffManagement());
    }

    @Test
    public void loginAndActivationAnsweredWithAnUnknownCodeShowAnErrorAndStopTheSpinner() {
        // Forces an answer code that the login flow does not recognise, which should give the
        // generic error text and a hidden spinner.
        backend.setResponseCode("PartnerLogin", "3");
        Activity login = login("ivan", "ivan123");
        TextView message = login.findViewById(R.id.tvActLoginMessage);
        String unknown = app.getString(R.string.error_msg_unknown);
        waitFor("the login's error", () -> message.getVisibility() == View.VISIBLE && unknown.contentEquals(message.getText()));
        assertEquals(View.GONE, login.findViewById(R.id.lvCircleActLogin).getVisibility());

        // Null restores the normal login answer, so this second user's login succeeds and the
        // failure moves to the activation step.
        backend.setResponseCode("PartnerLogin", null);
        backend.setResponseCode("PartnerLogin_UserDevice_Activate", "3");
        type(login, R.id.etActLoginUsername, "nina");
        type(login, R.id.etActLoginPassword, "nina123");
        idle(1000);
        click(login, R.id.relLayoutLoginButton);
        // This user's session is bound to another device, so a successful login first asks to take
        // it over; confirming sends the activation request.
        dialog(R.string.warning_message_session_taking_over).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the activation's error", () -> message.getVisibility() == View.VISIBLE && unknown.contentEquals(message.getText()));
        assertEquals(View.GONE, login.findViewById(R.id.lvCircleActLogin).getVisibility());
    }

    // Taking over a session bound to another device.

    @Test
    public void takingOverAnotherDevicesSessionActivatesThisDevice() {
        login("nina", "nina123");
        dialog(R.string.warning_message_session_taking_over).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(BaseActivity.class);
        follow(OrderManagementActivity.class);
        // After the take-over the backend binds the user to this device's stored id.
        assertEquals(prefs().getDeviceId(), backend.deviceOf("nina"));
        assertEquals("16", prefs().getLoginUserId());
    }

    // A session ended elsewhere.

    @Test
    public void socket23MarksTheSessionTerminatedAndTheNextStartWarns() {
        login("ivan", "ivan123");
        follow(BaseActivity.class);
        follow(OrderManagementActivity.class);
        // The stand-in's 23 carries Deactivate "1", on which the app also ends its process (System.exit),
        // which the test JVM can't survive; "0" takes the same path up to there.
        ((AppController) app).onWebSocketMessageReceived("23", "{\"Deactivate\":\"0\"}");
        // The flag is stored and survives until the next start, which shows the terminated dialog
        // and clears it again.
        assertTrue(prefs().getKeyIsLoginSessionTerminated());
        launch();
        follow(LoginActivity.class);
        dialog(R.string.error_login_session_terminated);
        assertFalse(prefs().getKeyIsLoginSessionTerminated());
    }

    // No active module.

    @Test
    public void userWithNoModuleSeesNoActiveModulesAndCanLogOut() {
        // This user has no active module, so the login ends on NoActiveModulesActivity, whose
        // button leads through logout back to the login screen.
        login("petra", "petra123");
        Activity none = follow(NoActiveModulesActivity.class);
        click(none, R.id.btActNoActiveModulesLogout);
        follow(LogoutActivity.class);
        follow(LoginActivity.class);
        assertFalse(prefs().getKeyIsLoggedIn());
    }

    // The drawer.

    @Test
    public void drawerShowsTheUserSwitchesModulesShowsBadgesAndBackExits() {
        login("ana", "ana123");
        follow(BaseActivity.class);
        Activity orders = follow(OrderManagementActivity.class);
        // The connectivity change prompts the socket connection, which the backend tracks by
        // device id.
        connectivityChanged();
        String device = prefs().getDeviceId();
        waitFor("socket", () -> backend.isConnected(device));
        NavigationView nav = orders.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals("ana", ((TextView) header.findViewById(R.id.tvNavDrawerUserName)).getText().toString());
        assertEquals("Hotel Maslina", ((TextView) header.findViewById(R.id.tvNavDrawerCompanyName)).getText().toString());
        // The profile picture loads asynchronously, as do the badges, which appear once there are
        // unread orders and chats.
        waitFor("picture", () -> ((ImageView) header.findViewById(R.id.imgNavDrawerProfile)).getDrawable() != null);
        waitFor("order badge", () -> nav.getMenu().findItem(R.id.nav_management_order).getActionView().getVisibility() == View.VISIBLE);
        waitFor("chat badge", () -> nav.getMenu().findItem(R.id.nav_management_chat).getActionView().getVisibility() == View.VISIBLE);

        // Selects the chat item as a drawer tap would; switching modules finishes the current
        // module's activity.
        nav.getMenu().performIdentifierAction(R.id.nav_management_chat, 0);
        Activity chat = follow(ChatManagementActivity.class);
        assertTrue(orders.isFinishing());

        // Back on a module screen asks whether to exit; confirming ends in ExitActivity, which
        // finishes at once and closes the socket.
        chat.onBackPressed();
        dialog(R.string.msg_exit_app).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(follow(ExitActivity.class).isFinishing());
        waitFor("socket closed", () -> !backend.isConnected(device));
    }

    // Logout.

    @Test
    public void logoutFromTheDrawerShowsAFailureWithRetryAndRetryLogsOut() throws Exception {
        login("ana", "ana123");
        follow(BaseActivity.class);
        Activity orders = follow(OrderManagementActivity.class);
        // With the backend stopped the logout request fails, so the user stays logged in until a
        // retry reaches the server.
        backend.stop();
        click(orders, R.id.navFooterLogout);
        Activity logout = follow(LogoutActivity.class);
        View buttons = logout.findViewById(R.id.layActLogoutError);
        waitFor("retry", () -> buttons.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, logout.findViewById(R.id.btActLogoutCancel).getVisibility());
        // (Robolectric's ViewAnimator shadow doesn't track the switcher's shown child, so look at both.)
        TextSwitcher switcher = logout.findViewById(R.id.tvActLogoutMessage);
        String error = app.getString(R.string.msg_no_network_connection_try_again);
        assertTrue(error.contentEquals(((TextView) switcher.getChildAt(0)).getText())
                || error.contentEquals(((TextView) switcher.getChildAt(1)).getText()));
        assertTrue(prefs().getKeyIsLoggedIn());
        startBackend();
        click(logout, R.id.btActLogoutRetry);
        follow(LoginActivity.class);
        assertFalse(prefs().getKeyIsLoggedIn());
    }

    // The rules the jobs rest on.

    @Test
    public void baseActivityRoutesToOrdersElseStaffElseChatAndListsOnlyActiveModules() {
        // Columns: order, staff and chat module flags, then the activity BaseActivity must open.
        // Routing takes the first active module in that order, and each drawer item's visibility
        // follows its own flag.
        Object[][] cases = {
                {true, true, true, OrderManagementActivity.class},
                {false, true, true, StaffManagementActivity.class},
                {false, false, true, ChatManagementActivity.class},
                {false, false, false, NoActiveModulesActivity.class}};
        for (Object[] c : cases) {
            ((AppController) app).appInitSetup();
            prefs().setModuleOrderManagement((Boolean) c[0]);
            prefs().setModuleStaffManagement((Boolean) c[1]);
            prefs().setModuleChatManagement((Boolean) c[2]);
            // BaseActivity routes only when isLaunch is true, so it is set before every start;
            // logout sets it back to true.
            BaseActivity.isLaunch = true;
            Activity base = start(new Intent(app, BaseActivity.class));
            // Compares class names of the next started activity, since the routed activity is only
            // requested, not created.
            assertEquals(((Class<?>) c[3]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            NavigationView nav = base.findViewById(R.id.nav_view);
            assertEquals(c[0], nav.getMenu().findItem(R.id.nav_management_order).isVisible());
            assertEquals(c[1], nav.getMenu().findItem(R.id.nav_management_staff).isVisible());
            assertEquals(c[2], nav.getMenu().findItem(R.id.nav_management_chat).isVisible());
        }
    }

    @Test
    public void automaticLoginAnswered2EndsTheSessionAndOtherCodesOpenThePlainLoginScreen() {
        // This user's session is bound to another device, so the automatic login ends the session:
        // the terminated dialog shows and the stored login is cleared.
        storedLogin("nina", "nina123");
        launch();
        follow(LoginActivity.class);
        dialog(R.string.error_login_session_terminated);
        assertFalse(prefs().getKeyIsLoggedIn());
        assertNull(prefs().getLoginUserName());

        // Clearing the dialog record makes the null check below refer to the second launch only.
        ShadowDialog.reset();
        // A wrong stored password gives a different answer, which opens the plain login screen
        // with no dialog.
        storedLogin("ivan", "not-his-password");
        launch();
        follow(LoginActivity.class);
        idle(500);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void automaticLoginWithNoModuleLeavesNoSplashBehind() {
        storedLogin("petra", "petra123");
        Activity splash = launch();
        follow(NoActiveModulesActivity.class);
        // Routing straight from the splash to NoActiveModulesActivity must finish the splash so
        // back cannot return to it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void manualLoginTakeOverCancelledStoresNothingAndARefusedActivationShowsItsMessage() {
        Activity login = login("nina", "nina123");
        // Cancelling the take-over stores no login; pressing login again asks the same question
        // anew.
        dialog(R.string.warning_message_session_taking_over).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1000);
        assertFalse(prefs().getKeyIsLoggedIn());
        ShadowDialog.reset();
        click(login, R.id.relLayoutLoginButton);
        AlertDialog again = dialog(R.string.warning_message_session_taking_over);
        // Meanwhile nina signs in on a third device, which replaces the activation code this one holds.
        AppController controller = (AppController) app;
        // Counting served logins lets the wait below tell when the extra login has been processed.
        int logins = backend.served("PartnerLogin");
        // Logs the same user in from another device id with empty handlers; only the server-side
        // effect matters, since it replaces the activation code this device holds.
        controller.WebRequestNoLang("PartnerLogin", new ArrayList<>(Arrays.asList(controller.getParam("User", "nina"),
                controller.getParam("Pass", m1Utils.md5("nina123")), controller.getParam("DeviceID", "and-tablet"))),
                new AlwaysAsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] body) {
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                    }
                });
        waitFor("the third device's login", () -> backend.served("PartnerLogin") > logins);
        // Confirming now activates with the replaced code, which the server refuses with the
        // message checked below.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView message = login.findViewById(R.id.tvActLoginMessage);
        waitFor("message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals("The activation code is not valid.", message.getText().toString());
    }

    @Test
    public void logoutClearsTheLoginModulesTablesAndSocketButKeepsTheDeviceId() {
        login("lucija", "lucija123");
        follow(BaseActivity.class);
        Activity chat = follow(ChatManagementActivity.class);
        connectivityChanged();
        String device = prefs().getDeviceId();
        waitFor("socket", () -> backend.isConnected(device));
        waitFor("baskets", () -> baskets() > 0);
        shadowOf(chat).clickMenuItem(R.id.action_logout);
        follow(LogoutActivity.class);
        follow(LoginActivity.class);
        assertFalse(prefs().getKeyIsLoggedIn());
        // Logout clears the user id, password, module flags and basket rows, but keeps the device
        // id, so the next login reuses it.
        assertNull(prefs().getLoginUserId());
        assertNull(prefs().getLoginUserPassword());
        assertFalse(prefs().getModuleChatManagement());
        assertEquals(0, baskets());
        assertEquals(device, prefs().getDeviceId());
        // The backend no longer binds this user to any device, shown by an empty device id.
        assertEquals("", backend.deviceOf("lucija"));
        waitFor("socket closed", () -> !backend.isConnected(device));
        // isLaunch is back to true, so the next BaseActivity start routes to a module again.
        assertTrue(BaseActivity.isLaunch);
    }
}
