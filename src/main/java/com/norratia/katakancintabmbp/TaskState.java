/*
 * Lists the lifecycle PlaylistFileTask moves through: PENDING until begin, then RUNNING, then one
 * end state.
 */
package com.norratia.katakancintabmbp;

/** State of a playlist file task or expander; CANCELLED may be set from another thread. */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
