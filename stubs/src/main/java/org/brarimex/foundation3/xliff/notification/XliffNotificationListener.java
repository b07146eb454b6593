package org.brarimex.foundation3.xliff.notification;

/**
 * Stand-in for the foundation library's progress listener.
 */
public interface XliffNotificationListener {

	/**
	 * Returns true to go on, false to stop.
	 */
	boolean handleEvent(XliffNotificationInfo info);
}
