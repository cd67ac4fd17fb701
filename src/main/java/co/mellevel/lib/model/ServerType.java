/*
 * The kinds of server group; ServerGroup.isSameGroup counts two groups as one only when this type
 * matches.
 */
package co.mellevel.lib.model;

public enum ServerType {
    FREE, VIP, CUSTOM, UNIFIED
}
