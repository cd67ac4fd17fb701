/*
 * Stand-in for the ad SDK's image loader callback (the loader is not served here): both methods
 * do nothing unless overridden.
 */
package com.cloudtech.image;

public class Callback {
    public void onSuccess() {
    }

    public void onError() {
    }
}
