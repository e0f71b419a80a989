// Stand-in for the VK SDK's failed-login exception.
package com.vk.api.sdk.exceptions;

public class VKAuthException extends Exception {

    public VKAuthException(String message) {
        super(message);
    }
}
