package com.calvanor.null_.enums;

/**
 * Creative type, sent by name as the request's creativetype.
 */
public enum MaterialType {
    html
}
