package uno.intersoft.maslinapartner.managers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when one of the app's activities becomes visible (started) and when none is
 * any more. Going to the background is reported only after a short delay following the last
 * stop, so switching from one activity to another reports nothing. Listeners are called on the
 * main thread, from the activity lifecycle callbacks.
 */
public class BackgroundManager implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static final long BACKGROUND_DELAY = 1000;

    private static volatile BackgroundManager instance;

    private final Application app;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int startedCount;
    private volatile boolean foreground;

    private final Runnable backgroundCheck = new Runnable() {
        @Override
        public void run() {
            if (foreground && startedCount == 0) {
                foreground = false;
                for (Listener listener : listeners)
                    listener.onBecameBackground();
            }
        }
    };

    private BackgroundManager(Application app) {
        this.app = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Creates the instance on the first call; later calls with the same application return the
     * same one (a new application object, as in a fresh test, gets a new instance).
     */
    public static synchronized BackgroundManager get(Application app) {
        if (instance == null || instance.app != app)
            instance = new BackgroundManager(app);
        return instance;
    }

    public static BackgroundManager init(Application app) {
        return get(app);
    }

    public static BackgroundManager get() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean isForeground() {
        return foreground;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        handler.removeCallbacks(backgroundCheck);
        if (!foreground) {
            foreground = true;
            for (Listener listener : listeners)
                listener.onBecameForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount > 0)
            startedCount--;
        if (startedCount == 0)
            handler.postDelayed(backgroundCheck, BACKGROUND_DELAY);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
