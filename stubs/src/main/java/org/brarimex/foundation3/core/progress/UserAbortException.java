package org.brarimex.foundation3.core.progress;

/**
 * Stand-in for the foundation library's abort signal: thrown when a listener asks to stop.
 */
public class UserAbortException extends RuntimeException {

	public UserAbortException() {
		super();
	}
}
