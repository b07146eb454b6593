package org.brarimex.foundation3.xliff.notification;

/**
 * Stand-in for the foundation library's notification kinds.
 */
public enum XliffNotificationTypeEnum {
	PERCENTAGE_CREATION
}
