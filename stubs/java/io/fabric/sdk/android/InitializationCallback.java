/*
 * Stand-in for Fabric's initialization callback (the SDK is not served here).
 */
package io.fabric.sdk.android;

public interface InitializationCallback<T> {
    void success(T result);

    void failure(Exception exception);
}
