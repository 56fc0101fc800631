/*
 * Holds the single constant STREAM, so the preference has one value.
 */
package com.norratia.katakancintabmbp;

/** The user's player preference. */
public enum PlayerType {
	STREAM
}
