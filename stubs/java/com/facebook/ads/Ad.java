/*
 * Stand-in for Facebook Audience Network's ad type (the SDK is not served here).
 */
package com.facebook.ads;

public interface Ad {
}
