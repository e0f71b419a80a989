// Stand-in for the VK SDK's token-expiry callback.
package com.vk.api.sdk;

public interface VKTokenExpiredHandler {
    void onTokenExpired();
}
