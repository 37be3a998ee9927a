/*
 * A callback with no arguments and no result.
 */
package com.galmelix;

public interface VoidCallback {
	void call();
}
