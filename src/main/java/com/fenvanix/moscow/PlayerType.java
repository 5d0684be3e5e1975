package com.fenvanix.moscow;

/**
 * How the stations play their tracks.
 */
public enum PlayerType {
	STREAM
}
