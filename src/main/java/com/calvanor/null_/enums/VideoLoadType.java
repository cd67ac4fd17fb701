package com.calvanor.null_.enums;

/**
 * Why a reward video request is made.
 */
public enum VideoLoadType {
    INIT,
    PRELOAD,
    COMPLETE
}
