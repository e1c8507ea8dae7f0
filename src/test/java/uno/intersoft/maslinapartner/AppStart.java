package uno.intersoft.maslinapartner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import uno.intersoft.maslinapartner.activities.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README), not a test: the backend stand-in, then the app from its launcher intent, with the host
 * doing only its part: the permissions the app asks for are allowed as a user taps Allow, the connectivity
 * broadcast goes to the receiver the app registers, each activity the app starts is built and resumed, the main
 * looper runs. Prints each screen it reaches and saves its screenshot in target/start; ends when no new screen
 * comes for a few seconds. With -Dstart.user and -Dstart.password it logs in on the login screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {
    private static final long QUIET_MILLIS = 4000;
    private final File dir = new File("target/start");
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    private final Set<BroadcastReceiver> told = new HashSet<>();
    private int screens;

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        for (File f : dir.listFiles())
            f.delete();
        String user = System.getProperty("start.user"), password = System.getProperty("start.password");
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            Activity activity = start(next);
            idle(1500);
            show(activity);
            if (activity instanceof LoginActivity && user != null && password != null) {
                System.out.println("(typing " + user + " and the password, then tapping the login button)\n");
                type(activity, R.id.etActLoginUsername, user);
                type(activity, R.id.etActLoginPassword, password);
                idle(1000);
                click(activity, R.id.relLayoutLoginButton);
            }
            next = nextScreen();
        }
        System.out.println("No new screen for " + QUIET_MILLIS / 1000 + " s; " + screens + " screenshots in " + dir.getPath());
    }

    /** Runs the main looper until the app starts one of its activities; null when none comes for a while. */
    private Intent nextScreen() {
        long end = System.currentTimeMillis() + QUIET_MILLIS;
        while (System.currentTimeMillis() < end) {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName()))
                    return i;
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()))
                    System.out.println("(the app opens " + i + ", outside the app)\n");
            }
            step();
        }
        return null;
    }

    /** 50 ms of the main looper, then the host's part: allowing requested permissions, the connectivity broadcast. */
    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        sleepBriefly();
        for (int c = 0; c < controllers.size(); c++) {
            Activity a = controllers.get(c).get();
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            if (request != null && answered.add(request)) {
                System.out.println("(the app asks for " + Arrays.toString(request.requestedPermissions) + "; allowed)\n");
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) && told.add(w.broadcastReceiver)) {
                System.out.println("(network up: connectivity broadcast delivered)\n");
                PrintStream err = System.err;
                System.setErr(new PrintStream(OutputStream.nullOutputStream())); // Robolectric prints each broadcast
                try {
                    connectivityChanged();
                } finally {
                    System.setErr(err);
                }
            }
        }
    }

    private static void sleepBriefly() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Prints the activity and its visible texts, and saves its screenshot. */
    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        File png = new File(dir, String.format("%02d-%s.png", ++screens, name));
        System.out.println("== Screen " + screens + ": " + name + "  (" + png.getPath() + ")");
        if (texts(activity.getWindow().getDecorView()) == 0)
            System.out.println("  (no visible text)");
        System.out.println();
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Prints the visible texts under the view (texts, buttons, fields or their hints); returns how many. */
    private int texts(View view) {
        int n = 0;
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return n;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String kind = view instanceof EditText ? "field" : view instanceof Button ? "button" : "text";
            CharSequence text = tv.getText();
            if (view instanceof EditText && TextUtils.isEmpty(text) && tv.getHint() != null)
                text = "(" + tv.getHint() + ")";
            if (!TextUtils.isEmpty(text)) {
                System.out.println("  " + kind + ": " + text.toString().replace('\n', ' ') + (view.isEnabled() ? "" : "  [disabled]"));
                n++;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                n += texts(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }
}
