package org.brarimex.foundation3.xliff.notification;

/**
 * Stand-in for the foundation library's progress event: kind, time in milliseconds and percentage.
 */
public class XliffNotificationInfo {

	private final XliffNotificationTypeEnum type;

	private final long time;

	private final int percentage;

	public XliffNotificationInfo(XliffNotificationTypeEnum type, long time, int percentage) {
		this.type = type;
		this.time = time;
		this.percentage = percentage;
	}

	public XliffNotificationTypeEnum getType() {
		return this.type;
	}

	public long getTime() {
		return this.time;
	}

	public int getPercentage() {
		return this.percentage;
	}
}
