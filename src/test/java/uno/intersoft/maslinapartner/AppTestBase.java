package uno.intersoft.maslinapartner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;
import uno.intersoft.maslinapartner.managers.AppSharedPreferences;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host would: the backend stand-in on this machine, the launcher intent, the
 * activities the app starts (built in turn as the system would), the connectivity broadcast and the
 * main looper. Seeded users (stubs/backend/seed.json): ana/ana123 (all modules, primary),
 * ivan (orders, not primary), petra (no module), marko (staff), lucija (chat), nina (bound elsewhere).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    protected BackendStandIn backend;
    protected Application app;
    protected final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = BackendStandIn.start(BackendStandIn.sslContext("Conscrypt"));
    }

    /**
     * The test's app ends with the test, as its process would. One JVM runs every test, so a
     * reconnect its socket's last close scheduled (2 s later, on a Timer) would otherwise reach the
     * next test's stand-in, and its syncs and pushes would write into the next test's tables. So the
     * socket is closed, the stand-in stopped (dropping any connection left), and a client that never
     * connects is put in the socket's place, which openWebSocketConnection leaves alone. Its
     * activities are destroyed first, so that no loader of theirs delivers into the next test.
     */
    @After
    public void stopBackend() {
        for (ActivityController<? extends Activity> c : controllers) {
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        }
        AppController controller = (AppController) app;
        controller.closeWebSocketConnection();
        backend.stop();
        controller.refuseSocketReconnection = true;
        controller.mWebSocketClient = new WebSocketClient(URI.create("wss://ended.invalid/")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
    }

    /** Runs the main looper, 50 ms of clock at a time, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    /** Runs the main looper for that much clock, letting a fifth of it pass for real (network, sockets). */
    protected void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The launcher intent, resolved through the manifest, with the permissions already granted. */
    protected Activity launch() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        return start(launcher);
    }

    /** Builds, creates, starts and resumes the activity the intent names, pausing the one on top. */
    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            for (ActivityController<? extends Activity> c : controllers) {
                if (!c.get().isFinishing() && !c.get().isDestroyed())
                    c.pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            idle(100);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the app to start the activity of the given type and starts it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> type) {
        final Intent[] next = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return (T) start(next[0]);
    }

    /** Delivers the connectivity broadcast the system sends when a network is up. */
    protected void connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
    }

    /**
     * The system reports the network: waits for the socket's registration at the stand-in and for
     * the answer to the sync that its opening sends, so that a later change on the guest's side
     * reaches the app through its push alone.
     */
    protected void withSocket() {
        int syncs = backend.served("PartnerBaskets");
        connectivityChanged();
        String device = new AppSharedPreferences(app).getDeviceId();
        waitFor("socket registration", () -> backend.isConnected(device));
        waitFor("the sync on socket open", () -> backend.served("PartnerBaskets") > syncs);
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        idle(100);
    }

    /** Logs in through the splash and the login screen, as a user does. */
    protected Activity login(String user, String password) {
        launch();
        Activity login = follow(uno.intersoft.maslinapartner.activities.LoginActivity.class);
        type(login, R.id.etActLoginUsername, user);
        type(login, R.id.etActLoginPassword, password);
        idle(1000);
        click(login, R.id.relLayoutLoginButton);
        return login;
    }

    /**
     * The user leaves the app: stops every activity not destroyed (finished ones too, as the system
     * would) and waits until the app counts as in the background (~1 s after the last stop).
     */
    protected void toBackground() {
        for (ActivityController<? extends Activity> c : controllers) {
            if (!c.get().isDestroyed())
                c.pause().stop();
        }
        idle(1200);
    }

    /** Brings the top live activity back, as when the user returns to the app. */
    protected void toForeground() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = controllers.get(i);
            if (!c.get().isFinishing() && !c.get().isDestroyed()) {
                c.restart().resume();
                break;
            }
        }
        idle(100);
    }

    /** Each test is a fresh start of the app: the launch flag BaseActivity keeps per process is reset. */
    @Before
    public void freshProcess() {
        uno.intersoft.maslinapartner.activities.BaseActivity.isLaunch = true;
    }

    /**
     * Back to the activity below: waits a moment for a finish already under way, else presses back
     * (if the top doesn't finish, it is returned). The one below gets the top's OK result when it
     * asked for one, and comes back to the front unless it is finishing too.
     */
    protected Activity back() {
        ActivityController<? extends Activity> top = controllers.get(controllers.size() - 1);
        for (int i = 0; i < 20 && !top.get().isFinishing(); i++)
            idle(50);
        if (!top.get().isFinishing()) {
            top.get().onBackPressed();
            idle(100);
            if (!top.get().isFinishing())
                return top.get();
        }
        controllers.remove(top);
        top.pause().stop().destroy();
        ActivityController<? extends Activity> below = controllers.get(controllers.size() - 1);
        if (shadowOf(top.get()).getResultCode() == Activity.RESULT_OK) {
            try {
                shadowOf(below.get()).receiveResult(top.getIntent(), Activity.RESULT_OK, shadowOf(top.get()).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // started with startActivity: no result to hand back
            }
        }
        if (!below.get().isFinishing())
            below.restart().resume();
        idle(100);
        return below.get();
    }

    /** The first TextView under root whose text is exactly the given one, or null. */
    protected static android.widget.TextView findText(View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString()))
            return (android.widget.TextView) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.TextView found = findText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Scrolls the list to the row showing the text and returns the row, or null if none shows it. */
    protected View rowWith(androidx.recyclerview.widget.RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(50);
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && findText(holder.itemView, text) != null)
                return holder.itemView;
        }
        return null;
    }

    /** Lets MediaPlayer.create play the app's sounds, as on a device (Robolectric knows no media by default). */
    @Before
    public void playableMedia() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
    }
}
