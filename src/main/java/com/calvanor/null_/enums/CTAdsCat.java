package com.calvanor.null_.enums;

/**
 * Ad category; its ordinal is sent as the request's adcat.
 */
public enum CTAdsCat {
    DEFAULT
}
