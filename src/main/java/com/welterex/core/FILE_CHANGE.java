/*
 * Lists three file-state values (no change, rotation, not found) with no behaviour attached.
 */
package com.welterex.core;

public enum FILE_CHANGE{
	NO_CHANGE,
	FILE_ROTATION,
	NOT_FOUND
}
