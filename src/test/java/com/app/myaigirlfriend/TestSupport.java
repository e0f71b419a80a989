package com.app.myaigirlfriend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** What the tests share: the backend stand-in, the app's preferences, and waiting for replies. */
final class TestSupport {

    private TestSupport() {}

    /** The backend stand-in, started once and emptied for each test. */
    static Backend backend() {
        Backend backend = Backend.start();
        backend.reset();
        return backend;
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.app_settings), Context.MODE_PRIVATE);
    }

    /** A user who signed in and saw the welcome screen. */
    static void signIn(String userId) {
        prefs().edit().putString("user_id", userId).putString("user_name", userId).putBoolean("user_see_welcome", true).commit();
    }

    /** Runs the main looper, moving its clock on, until the condition holds (replies come from other threads). */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Takes the network away: the app's no_internet_connection checks then say offline. */
    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
