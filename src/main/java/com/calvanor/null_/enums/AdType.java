package com.calvanor.null_.enums;

/**
 * Kind of ad a request asks for; its ordinal is sent as the request's adtype.
 */
public enum AdType {
    NATIVE,
    BANNER,
    INTERSTITIAL,
    REWARD_VIDEO,
    NOSENSE,
    APP_WALL
}
