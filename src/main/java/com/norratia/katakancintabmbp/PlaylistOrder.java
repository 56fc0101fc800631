/*
 * Lists the item orders a playlist build can use; AUTOMATIC is the only one.
 */
package com.norratia.katakancintabmbp;

/** Order of the items when a playlist is built: AUTOMATIC keeps the order of the source. */
public enum PlaylistOrder {
	AUTOMATIC
}
