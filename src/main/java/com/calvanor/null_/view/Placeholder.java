/*
 * Empty final class with no members.
 */
package com.calvanor.null_.view;

public final class Placeholder {
}
