/*
 * Drives the app through AppTestBase against the local backend and checks the live socket, the
 * loss and return of the network on the splash and on a module screen, the upload of the push
 * token, push notifications, and several socket commands. The helpers build shared starting
 * points: a fresh login up to the order screen with the socket registered, a stored login that the
 * splash reuses, or a splash waiting on its failed-login panel. network sets the shadow
 * ConnectivityManager's active network before sending the broadcast, so receivers that query it
 * see the new state. The last tests call AppController's socket handler directly with a command
 * code and a JSON frame, without going through a socket.
 */
package uno.intersoft.maslinapartner;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendStandIn;
import uno.intersoft.maslinapartner.activities.BaseActivity;
import uno.intersoft.maslinapartner.activities.ErrorActivity;
import uno.intersoft.maslinapartner.activities.LoginActivity;
import uno.intersoft.maslinapartner.activities.OrderManagementActivity;
import uno.intersoft.maslinapartner.activities.PreloadingActivity;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;
import uno.intersoft.maslinapartner.network.MyFireBaseMessagingService;
import uno.intersoft.maslinapartner.utils.m1Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The live socket, the connectivity broadcast, the push token and push notifications. */
public class LiveConnectionTest extends AppTestBase {

    /**
     * Read fresh on each call; the backend keys its connections and push tokens by this id.
     */
    private String deviceId() {
        return new AppSharedPreferences(app).getDeviceId();
    }

    /** Ana logs in, reaches the order screen and the system reports the network: the socket opens. */
    private Activity loggedInOnOrderScreen() {
        login("ana", "ana123");
        // follow discards every started intent that doesn't match its type, so the two screens
        // must be taken in the order the app starts them.
        follow(BaseActivity.class);
        Activity screen = follow(OrderManagementActivity.class);
        // The socket opens only after the broadcast; the wait then polls the backend until this
        // device is registered.
        connectivityChanged();
        waitFor("socket registered", () -> backend.isConnected(deviceId()));
        return screen;
    }

    /** Ana logged in on an earlier run. */
    private void storedLogin() {
        // A stored login flag with the user name and the MD5 of the password, as a previous
        // successful login would leave them.
        new AppSharedPreferences(app).setUserLoginData(true, "", "", "", "", "", "ana", m1Utils.md5("ana123"), "", "", "", "", "");
    }

    /** Ana logged in on an earlier run and opens the app: the splash logs her in again by itself. */
    private Activity splashWithStoredLogin() {
        storedLogin();
        Activity splash = launch();
        // peek does not consume the intent, so a later follow still finds the activity the splash
        // started.
        waitFor("login on the splash", () -> shadowOf(app).peekNextStartedActivity() != null);
        return splash;
    }

    private void network(boolean up) {
        // The arguments are the state, the Wi-Fi type, subtype 0, available, and connected only
        // when up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, up));
        // The active network is set first, so receivers handling the broadcast read the new state.
        connectivityChanged();
    }

    private Object pingTimer() throws Exception {
        // pongTimer is private, so reflection reads it; the test only checks that login left it
        // non-null.
        Field timer = AppController.class.getDeclaredField("pongTimer");
        timer.setAccessible(true);
        return timer.get(app);
    }

    private void deliverPush(String title, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("message", message);
        // Builds a fresh service for each push and calls onMessageReceived directly with a
        // data-only message whose keys are title and message.
        Robolectric.buildService(MyFireBaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", data));
    }

    @Test
    public void socketOpensAfterLoginClosesInBackgroundReopensInForegroundAndReconnectsAfterADrop() throws Exception {
        loggedInOnOrderScreen();
        assertNotNull("ping scheduled", pingTimer());
        toBackground();
        waitFor("socket closed", () -> !backend.isConnected(deviceId()));
        toForeground();
        waitFor("socket reopened", () -> backend.isConnected(deviceId()));
        // The field is replaced with a new backend, so the app's own reconnect must find it, and
        // stopBackend later stops this new instance rather than the old one.
        backend.stop();
        backend = BackendStandIn.start(BackendStandIn.sslContext("Conscrypt"));
        // The wait succeeds only if the app reconnects by itself, with no broadcast sent.
        waitFor("socket reconnected", () -> backend.isConnected(deviceId()));
        // The reconnect's Timer thread is left free, not held in a Looper's loop.
        waitFor("no Timer thread in Looper.loop", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("java.util.TimerThread"))
                        && Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().equals("loop"))));
    }

    @Test
    public void lostNetworkShowsSnackbarOnModuleScreenAndItsReturnReconnectsAndDismissesIt() {
        Activity screen = loggedInOnOrderScreen();
        network(false);
        // The snackbar view exists only while it is shown, so presence and absence mark showing
        // and dismissal.
        waitFor("no-network snackbar", () -> screen.findViewById(R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.msg_no_network_connection),
                ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString());
        // Losing the network must also close the socket, not just show the message.
        waitFor("socket closed", () -> !backend.isConnected(deviceId()));
        network(true);
        waitFor("socket reconnected", () -> backend.isConnected(deviceId()));
        waitFor("snackbar dismissed", () -> screen.findViewById(R.id.snackbar_text) == null);
    }

    /**
     * The splash comes back in a process whose earlier login registered the receivers, and its
     * own login fails: it waits on its panel.
     */
    private Activity splashOnItsFailedLoginPanel() {
        ((AppController) app).initReceivers();
        // With HTTP refused, the splash's own login with the stored credentials fails.
        backend.setHttpDown(true);
        storedLogin();
        Activity splash = launch();
        // A click listener on the panel is taken as the sign that the failed login has set up its
        // panel.
        waitFor("the failed login", splash.findViewById(R.id.layoutActPreloadCriticalUpdate)::hasOnClickListeners);
        return splash;
    }

    @Test
    public void lostNetworkShowsPanelOnSplashAndItsReturnGoesOnToTheModuleScreen() {
        Activity splash = splashOnItsFailedLoginPanel();
        View panel = splash.findViewById(R.id.layoutActPreloadCriticalUpdate);
        // The network goes before the splash's own login gets through.
        network(false);
        // Once the network is lost, the panel stays visible with the try-again message.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(app.getString(R.string.msg_no_network_connection_try_again),
                ((TextView) splash.findViewById(R.id.tvActPreloadCriticalMessage)).getText().toString());
        // HTTP comes back before the network, so the login that the network's return starts
        // succeeds.
        backend.setHttpDown(false);
        network(true);
        // Exact comparison: the fade must finish at alpha 0.
        waitFor("panel faded out", () -> panel.getAlpha() == 0f);
        follow(BaseActivity.class);
        follow(OrderManagementActivity.class);
        assertTrue(splash.isFinishing());
        // Exactly one PartnerLogin served: the login after HTTP came back, and no second one.
        assertEquals(1, backend.served("PartnerLogin"));
    }

    @Test
    public void splashPanelFadedOutByTheNetworksReturnShowsAgainWhenTheLoginFailsAgain() {
        // HTTP stays down here, so the login started by the network's return fails as well.
        View panel = splashOnItsFailedLoginPanel().findViewById(R.id.layoutActPreloadCriticalUpdate);
        network(false);
        network(true);
        waitFor("panel faded out", () -> panel.getAlpha() == 0f);
        // The login that the network's return starts fails too.
        waitFor("panel shown again", () -> panel.getAlpha() == 1f);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void moduleScreenSendsThisInstallsPushToken() {
        splashWithStoredLogin();
        follow(BaseActivity.class);
        follow(OrderManagementActivity.class);
        // The token this install reports; the backend must store the same one under this device
        // id.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        waitFor("token stored", () -> token.equals(backend.pushToken(deviceId())));
    }

    @Test
    public void pushInBackgroundPostsNotificationThatOpensSplashAndInForegroundNothing() {
        launch();
        follow(LoginActivity.class);
        // In the background with only the login screen open, a push is expected to post a
        // notification.
        toBackground();
        deliverPush("New order", "Room 101: coffee");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification, carrying the push's title and message unchanged.
        assertEquals(1, posted.size());
        assertEquals("New order", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Room 101: coffee", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Starting the notification's saved intent must open the splash, and it also brings the
        // app to the foreground.
        assertTrue(start(shadowOf(posted.get(0).contentIntent).getSavedIntent()) instanceof PreloadingActivity);
        manager.cancelAll();
        deliverPush("New order", "Room 102: tea");
        // With the splash now in front, a second push posts nothing.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void entryCheckRefusedByBackendReplacesTaskWithErrorActivity() {
        // Higher than the installed 1.0, so the entry check refuses the app.
        backend.setMinAppVersion("1.1");
        splashWithStoredLogin();
        Activity error = follow(ErrorActivity.class);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask compares only these two flags; any others on the intent are ignored.
        assertEquals(flags, error.getIntent().getFlags() & flags);
    }

    @Test
    @SuppressWarnings("removal")
    public void versionCommand12EndsTheProcessOnlyWhenTheInstalledVersionIsOlder() {
        launch();
        follow(LoginActivity.class);
        AppController controller = (AppController) app;
        // Frame template: Notify carries this device's id, and Notify2 carries the version put in
        // by format.
        String frame = "{\"Notify\":\"" + deviceId() + "\",\"Notify2\":\"%s\"}";
        // System.exit throws here instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            // Empty, so every check other than exit is allowed.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            controller.onWebSocketMessageReceived("12", String.format(frame, "0.9.10")); // older than the installed 1.0
            try {
                // 1.0.1 is newer than the installed 1.0, so this call must end the process,
                // surfacing here as the SecurityException.
                controller.onWebSocketMessageReceived("12", String.format(frame, "1.0.1"));
                fail("1.0 is older than 1.0.1");
            } catch (SecurityException exited) {
                // the process ended
            }
        } finally {
            // Removed in finally, so later code in the same JVM can exit normally again.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void foregroundActsOnEntryCheckReplyWhileBackgroundActsOnlyOnChangedBaskets() {
        launch();
        follow(LoginActivity.class);
        AppController controller = (AppController) app;
        // In the foreground: command 15 with Notify "1", then 14; neither may start an activity or
        // set refreshBasketsData.
        controller.onWebSocketMessageReceived("15", "{\"Notify\":\"1\"}");
        controller.onWebSocketMessageReceived("14", "{}");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(controller.refreshBasketsData);
        toBackground();
        // In the background: the same commands with Notify "0" start no activity but set
        // refreshBasketsData.
        controller.onWebSocketMessageReceived("15", "{\"Notify\":\"0\"}");
        controller.onWebSocketMessageReceived("14", "{}");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(controller.refreshBasketsData);
    }
}
