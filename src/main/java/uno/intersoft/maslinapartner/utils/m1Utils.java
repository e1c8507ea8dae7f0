/*
 * Stateless static helpers: JSON text to plain Java maps and lists, MD5 hex digests, date
 * reformatting, hiding the soft keyboard, a scrollability check, API-aware text styling and the
 * notification sound. JSONtoMAP hands the parsed root to toMap, and toMap, toList and toValue call
 * one another recursively to walk the whole tree.
 */
package uno.intersoft.maslinapartner.utils;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.StyleRes;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the screens.
 */
public class m1Utils {

    /**
     * Parses a JSON object. Nested objects become HashMaps, arrays ArrayLists, numbers
     * Integer/Long (Double only when fractional), strings stay as sent and JSON null becomes null.
     * Returns null for null, empty or unparsable input.
     */
    public static Map<String, Object> JSONtoMAP(String json) {
        if (json == null || json.isEmpty())
            return null;
        try {
            // new JSONObject throws for malformed text and also for a valid top-level array or
            // scalar, so those inputs return null too.
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(toValue(array.get(i)));
        return list;
    }

    private static Object toValue(Object value) throws JSONException {
        // JSONObject.NULL is a sentinel object rather than Java null, so it is checked by
        // identity; {"a":null} yields a map where containsKey("a") is true and get("a") is null.
        if (value == JSONObject.NULL)
            return null;
        if (value instanceof JSONObject)
            return toMap((JSONObject) value);
        if (value instanceof JSONArray)
            return toList((JSONArray) value);
        // Strings, numbers and Booleans pass through unchanged.
        return value;
    }

    /**
     * MD5 of the UTF-8 bytes as lower-case hex.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected; rethrowing it
            // unchecked means callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Display form "dd.MM.yyyy HH:mm" of a "yyyy-MM-dd HH:mm:ss" date; "" for null, empty or
     * unparsable input.
     */
    public static String getDate(String dateTime) {
        if (dateTime == null || dateTime.isEmpty())
            return "";
        try {
            SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Non-lenient parsing rejects out-of-range fields: month 13 gives "" instead of
            // rolling into the next year.
            source.setLenient(false);
            Date date = source.parse(dateTime);
            // Seconds are dropped and the day comes first, so input and output differ in both
            // field order and precision.
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(date);
        } catch (ParseException e) {
            return "";
        }
    }

    public static void closeSoftKeyboard(Activity activity) {
        if (activity == null)
            return;
        View view = activity.getCurrentFocus();
        // With no focused view the decor view still supplies the window token the keyboard is
        // hidden from.
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when the list content is taller than the RecyclerView.
     */
    public static boolean isRecyclerScrollable(RecyclerView recyclerView) {
        // Both values are in pixels; equal heights count as not scrollable.
        return recyclerView.computeVerticalScrollRange() > recyclerView.getHeight();
    }

    @SuppressWarnings("deprecation")
    public static void setTextAppearance(Context context, TextView textView, @StyleRes int resId) {
        // The one-argument setTextAppearance exists from API 23; older versions need the
        // deprecated form taking a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            textView.setTextAppearance(resId);
        else
            textView.setTextAppearance(context, resId);
    }

    /**
     * Plays the default notification sound; any failure is only reported.
     */
    public static void startSystemNotificationSound(Context context) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
            ringtone.play();
        } catch (Exception e) {
            // getRingtone can return null, and the resulting NullPointerException from play is
            // reported here rather than crashing.
            Crashlytics.logException(e);
        }
    }
}
