/*
 * Receives Firebase Cloud Messaging pushes and shows a system notification when the app is not in
 * the foreground, judged by a flag on the AppController application object. onMessageReceived
 * takes a title and text from the data payload, or uses fixed fallback text, and hands them to
 * sendNotification. sendNotification builds a notification whose tap opens PreloadingActivity with
 * a fromNotification extra. Token refreshes arrive through onNewToken, are logged, and are passed
 * to sendRegistrationToServer.
 */
package uno.intersoft.maslinapartner.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.R;
import uno.intersoft.maslinapartner.activities.PreloadingActivity;

public class MyFireBaseMessagingService extends FirebaseMessagingService {
    /**
     * Fetched again from the application context on every incoming message; the cast requires the
     * app's Application class to be AppController.
     */
    private  AppController appController;
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Extra key under which the tap intent carries NOTIFICATION_GROUP_ID_GENERAL on Android O and
     * later.
     */
    public static final String NOTIFICATION_GROUP_ID = "group_id";
    /**
     * Also used as the notification id on every notify call, so each new notification replaces the
     * one still on screen.
     */
    public static final int NOTIFICATION_GROUP_ID_GENERAL = 1;
    public static final String CHANNEL_ONE_ID = "uno.intersoft.maslinapartner.channel_one";
    public static final String CHANNEL_ONE_NAME = "Maslina Orders";
    static final int SERVICE_JOB_ID = 50;

    /**
     * Called when message is received. A notification is shown only while the app is not in the foreground.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        appController = (AppController) getApplicationContext();
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // While the app is in the foreground, the message is only logged and no notification is
        // shown.
        if(!appController.isAppInForeground) {
            // Check if message contains a data payload.

            if (remoteMessage.getData().size() > 0) {
                // Map lookups return null for absent keys, so a data payload holding only
                // "message" gives a null title on Android O and later.
                String title = remoteMessage.getData().get("title");
                String message = remoteMessage.getData().get("message");
                String group_id = remoteMessage.getData().get("group_id");
               sendNotification(title, message);
            } else {
                // Messages without a data payload fall back to a fixed title and text.
                sendNotification("Termag Partner", "You have new notification");
            }
       }
    }

    /**
     * Called when the FCM registration token is generated or refreshed.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }


    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Does nothing; the token is not sent anywhere.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }

    private void sendNotification(String title,String messageBody) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, PreloadingActivity.class);

        // ACTION_MAIN with CATEGORY_LAUNCHER gives the tap intent the same shape as a launcher
        // start of PreloadingActivity.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        intent.putExtra("fromNotification", true);

        // Channels exist only from Android O. Creating a channel whose id already exists keeps its
        // user-changed settings, so calling this for every message does not reset them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Since android Oreo notification channel is needed.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME,
                    NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);
            //Default Sound
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            //Creating Notification
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ONE_ID);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.drawable.ic_notifications_transparent);
                notificationBuilder.setColor(Color.WHITE);
            } else {
                notificationBuilder.setSmallIcon(R.drawable.ic_notifications);
            }

            notificationBuilder.setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setTicker("M1 Partner message")
                    .setAutoCancel(true);
            notificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);

            // The extra must be added before getActivity, because the PendingIntent captures the
            // intent as it is at that moment.
            intent.putExtra(NOTIFICATION_GROUP_ID, NOTIFICATION_GROUP_ID_GENERAL);
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));

            notificationManager.notify(NOTIFICATION_GROUP_ID_GENERAL /* ID of notification */, notificationBuilder.build());

        } else {
            // Below Android O, NotificationCompat ignores the channel id. The title shown here is
            // a fixed string, and the title argument is not used.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ONE_ID)
                            .setContentTitle("M1 Partner")
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                            .setContentText(messageBody)
                            .setTicker("M1 Partner message")
                            .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.drawable.ic_notifications_transparent);
                notificationBuilder.setColor(Color.WHITE);
            } else {
                notificationBuilder.setSmallIcon(R.drawable.ic_notifications);
            }
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);

            // This intent carries fromNotification but not the group extra, which only the Android
            // O branch adds.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));

            notificationManager.notify(NOTIFICATION_GROUP_ID_GENERAL /* ID of notification */, notificationBuilder.build());
        }
    }
}
