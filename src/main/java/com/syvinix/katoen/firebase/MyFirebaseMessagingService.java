/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed registration token is stored and
 * flagged as not yet sent, and each data message with a nonempty payload becomes a system
 * notification. The notification text comes from the payload's title and msg keys. Tapping the
 * notification opens MainActivity, passing the numeric type key as the fragment to show. Nothing
 * is shown while the stored session token is empty.
 */
package com.syvinix.katoen.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syvinix.katoen.MainActivity;
import com.syvinix.katoen.R;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.SharedPreferencesHelper;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Stores the new token and clears its sent flag in SharedPreferencesHelper, so the stored
        // state records that this token has not been sent yet.
        SharedPreferencesHelper.saveRegistrationID(getApplicationContext(), token);
        SharedPreferencesHelper.setRegistrationIDSended(getApplicationContext(), false);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Drops the message when the stored session token is empty, so notifications are only
        // built while a token is saved.
        if (getApplicationContext() == null || SharedPreferencesHelper.getToken(getApplicationContext()).isEmpty())
            return;

        Map<String, String> msg = remoteMessage.getData();
        // Only the data payload is read, so a message with an empty data map shows nothing.
        if (msg.size() > 0) {
            String title = msg.get("title");
            String description = msg.get("msg");

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);

            try {
                // A missing type adds no extra. A type that is not an integer, such as "abc",
                // throws in parseInt and is swallowed, so MainActivity still opens, just without
                // the extra.
                if (msg.get("type") != null)
                    intent.putExtra(Constants.EXTRA_SHOW_FRAGMENT, Integer.parseInt(msg.get("type")));
            } catch (Exception ignore) {}

            // CLEAR_TOP brings an existing MainActivity in the task to the front and closes the
            // activities above it, instead of stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Masks the clock to its low 28 bits so the request code is a nonnegative int that
            // differs between messages, giving each notification its own PendingIntent rather than
            // reusing an earlier one with different extras.
            int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    requestCode,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            String channelId = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(getNotificationIcon())
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                            .setContentTitle(title)
                            .setContentText(description)
                            .setColor(getResources().getColor(R.color.colorPrimary))
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(description))
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from API 26. Creating a channel again with the same
            // id keeps the existing channel rather than adding a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        getString(R.string.default_notification_channel_name),
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            // A random id in 0..999 lets a new message appear beside earlier ones instead of
            // replacing them, unless two draws happen to match.
            notificationManager.notify(new Random().nextInt(1000), notificationBuilder.build());
        }
    }

    private int getNotificationIcon() {
        // Both branches give the launcher icon, so every API level uses the same small icon.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.mipmap.ic_launcher;
    }
}
