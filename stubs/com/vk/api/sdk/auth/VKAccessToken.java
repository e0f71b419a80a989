// Stand-in for the VK SDK's access token: the signed-in user's id and e-mail.
package com.vk.api.sdk.auth;

public final class VKAccessToken {

    private final long userId;
    private final String email;

    public VKAccessToken(long userId, String email) {
        this.userId = userId;
        this.email = email;
    }

    public long getUserId() {
        return userId;
    }

    // null when the e-mail was not given
    public String getEmail() {
        return email;
    }
}
