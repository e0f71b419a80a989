/*
 * Handles incoming Firebase messages: for a message that has a notification part, it downloads the
 * image named by the "icon" data key, if there is one, and posts a notification that opens
 * SplashActivity. Data-only messages post nothing. New tokens are saved in shared preferences
 * under "user_token". The id is fixed for each service instance and is used both as the
 * PendingIntent request code and as the notification id, so a later message handled by the same
 * instance replaces the earlier notification.
 */
package com.app.myaigirlfriend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class _fb_push_service extends FirebaseMessagingService
{
    /**
     * The current time in milliseconds, truncated to an int, taken once when the instance is
     * created.
     */
    private final int requestCode = (int) System.currentTimeMillis();

    @Override
    public void onMessageReceived(RemoteMessage remote_message)
    {
        super.onMessageReceived(remote_message);

        RemoteMessage.Notification notification = remote_message.getNotification();
        if (notification != null)
        {
            Map<String, String> data = remote_message.getData();

            // A missing or empty "icon" value skips the download and leaves the large icon off.
            String icon = data.get("icon");
            Bitmap large_bitmap = null;
            if (icon != null && !icon.isEmpty())
                large_bitmap = get_bitmap_from_url(icon);

            send_notification(notification, large_bitmap);
        }
    }

    private void send_notification(RemoteMessage.Notification notification, Bitmap large_bitmap)
    {
        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings an
        // existing SplashActivity forward and closes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE is required for PendingIntents on API 31+; with FLAG_UPDATE_CURRENT, a
        // PendingIntent that matches the same request code takes this intent's extras.
        PendingIntent intent_pi = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String channel_id = getString(R.string.default_notification_channel_id);
        Uri sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Uses the same channel id as the one the application registers, so on API 26+ that
        // channel's sound and importance apply; the priority, sound and defaults set here affect
        // only older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel_id)
                .setSmallIcon(R.drawable.app_icon_small)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(sound_uri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(Notification.DEFAULT_ALL)
                .setColor(ContextCompat.getColor(this, R.color.color_pink))
                .setContentIntent(intent_pi);


        if(large_bitmap != null)
        {
            builder.setLargeIcon(large_bitmap);

            // The expanded body text is added only together with a downloaded image.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getBody()));
        }


        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = manager.getNotificationChannel(channel_id);
            // If the channel does not exist yet, a bare channel with only a name and high
            // importance is created so that notify does not go to a missing channel.
            if (channel == null)
            {
                channel = new NotificationChannel(channel_id, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
        }


        manager.notify(requestCode, builder.build());
    }

    @Override
    public void onNewToken(@NonNull String user_token)
    {
        super.onNewToken(user_token);

        // apply() writes to disk in the background; the value is readable from memory right away.
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE).edit();
        editor.putString("user_token", user_token);
        editor.apply();
    }

    /**
     * Returns null on any failure, such as a malformed URL, a timeout or an I/O error, because
     * every exception is swallowed; decodeStream also returns null for data it cannot decode.
     */
    public Bitmap get_bitmap_from_url(String site_url)
    {
        HttpURLConnection connection = null;

        try
        {
            URL url = new URL(site_url);

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setDoInput(true);
            connection.connect();

            return BitmapFactory.decodeStream(connection.getInputStream());
        }
        catch(Exception ignored)
        {
        }
        finally
        {
            // Closes the stream and the connection whether the icon came or not.
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        // Reached only after an exception was caught.
        return null;
    }
}
