package com.calvanor.null_.enums;

/**
 * Width to height of the ad image a request asks for.
 */
public enum CTImageRatioType {
    RATIO_1_TO_1,
    RATIO_19_TO_10
}
