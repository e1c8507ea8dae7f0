package uno.intersoft.maslinapartner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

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

    @After
    public void stopBackend() {
        ((AppController) app).closeWebSocketConnection();
        backend.stop();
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
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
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
     * As in a freshly started process: the static launch flag is set again (Robolectric keeps
     * statics between tests), and media files play (Robolectric knows none unless told).
     */
    @Before
    public void freshProcess() {
        uno.intersoft.maslinapartner.activities.BaseActivity.isLaunch = true;
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** When the top activity has finished (Back, a close button), resumes the one below it as the system does. */
    protected Activity resumeBelow() {
        ActivityController<? extends Activity> top = controllers.remove(controllers.size() - 1);
        assertTrue(top.get().isFinishing());
        top.pause();
        ActivityController<? extends Activity> below = null;
        for (ActivityController<? extends Activity> c : controllers)
            if (!c.get().isFinishing() && !c.get().isDestroyed())
                below = c;
        below.restart().resume();
        top.stop().destroy();
        idle(100);
        return below.get();
    }
}
