/*
 * Feeds hand-built RemoteMessage bundles to _fb_push_service.onMessageReceived and reads back what
 * Robolectric's NotificationManager shadow recorded. A message with notification fields must post
 * one notification on the default channel, which is created with high importance. That
 * notification carries the title, the body, a large icon fetched from the "icon" data URL and a
 * tap intent that opens SplashActivity. A data-only message posts nothing, an icon that cannot be
 * loaded leaves the large icon null, and onNewToken stores the token under "user_token".
 */
package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    /** A message as it arrives: notification fields under gcm.n., the icon URL in the data. */
    private static RemoteMessage message(boolean notification, String icon) {
        Bundle bundle = new Bundle();
        // Without these keys the message carries no notification part, which the data-only case
        // relies on.
        if (notification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Anna");
            bundle.putString("gcm.n.body", "I miss you");
        }
        // The icon URL travels as a plain data key, not as a notification field.
        if (icon != null) bundle.putString("icon", icon);
        return new RemoteMessage(bundle);
    }

    private static List<Notification> posted(Context app) {
        // Returns every notification posted so far in the test, so counts build up across
        // messages.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void message_posts_a_notification_with_its_icon_that_opens_the_app() {
        TestSupport.backend();
        Context app = RuntimeEnvironment.getApplication();
        _fb_push_service service = Robolectric.buildService(_fb_push_service.class).create().get();
        service.onMessageReceived(message(true, Backend.imageUrl("7")));

        List<Notification> all = posted(app);
        assertEquals(1, all.size());
        Notification n = all.get(0);
        String channel = app.getString(R.string.default_notification_channel_id);
        assertEquals(channel, n.getChannelId());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Importance is read from the channel, which the service must have created under the
        // default channel id.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(channel).getImportance());
        assertEquals("Anna", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("I miss you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());

        // The content intent must be a PendingIntent that starts an activity.
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void data_only_message_posts_nothing_and_a_missing_icon_posts_without_one() {
        TestSupport.backend();
        Context app = RuntimeEnvironment.getApplication();
        _fb_push_service service = Robolectric.buildService(_fb_push_service.class).create().get();
        service.onMessageReceived(message(false, Backend.imageUrl("7")));
        assertTrue(posted(app).isEmpty());

        // The data-only message posted nothing, so the size of 1 counts only this message, and its
        // unloadable icon leaves the large icon null.
        service.onMessageReceived(message(true, Backend.SITE + "none.png"));
        assertEquals(1, posted(app).size());
        assertNull(posted(app).get(0).getLargeIcon());
        assertEquals("Anna", posted(app).get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void new_token_is_stored() {
        // This test sets up no backend; the token is expected straight in preferences.
        Robolectric.buildService(_fb_push_service.class).create().get().onNewToken("tok-42");
        assertEquals("tok-42", TestSupport.prefs().getString("user_token", ""));
    }
}
