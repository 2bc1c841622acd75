/*
 * Declares an empty interface with no members, usable only as a type tag.
 */
package com.rennenia.applib.activity;

public interface ActivityMarker {
}
