// Stand-in for the VK SDK's access scopes.
package com.vk.api.sdk.auth;

public enum VKScope {
    EMAIL
}
