// Stand-in for the VK SDK's login: asks "the VK app" (any activity answering ACTION_LOGIN) for a user id and e-mail.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;

import java.util.List;

public final class VK {

    public static final int REQUEST_CODE = 282;
    public static final String ACTION_LOGIN = "com.vk.api.sdk.action.LOGIN";
    // extras of the answer: the user id as a long, the e-mail as a String (may be absent)
    public static final String EXTRA_USER_ID = "vk_user_id";
    public static final String EXTRA_EMAIL = "vk_email";

    private VK() {
    }

    public static void initialize(Context context) {
        // nothing to set up
    }

    public static void addTokenExpiredHandler(VKTokenExpiredHandler handler) {
        // tokens of the stand-in never expire
    }

    public static void login(Activity activity, List<VKScope> scopes) {
        try {
            activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // no VK app to sign in with
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != REQUEST_CODE) return false;
        if (resultCode == Activity.RESULT_OK && data != null) {
            callback.onLogin(new VKAccessToken(data.getLongExtra(EXTRA_USER_ID, 0), data.getStringExtra(EXTRA_EMAIL)));
        } else {
            callback.onLoginFailed(new VKAuthException("Login canceled"));
        }
        return true;
    }

    public static void logout() {
        // the stand-in keeps no session
    }
}
