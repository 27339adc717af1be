/*
 * Reasons for taking a database lock, each mapped to a fixed integer so that reordering the
 * constants leaves the serialized form unchanged.
 */
package com.fensalix.db;

public enum LockingReason {
	NO_REASON(0), 
	SERVING_REMOTE_SYNC_REQUEST(1),
	SYNC_WITH_SERVER(2),
	UI_EDIT_ITEM(3),
	UI_DIALOG_OPEN(4),
	USER_COMMAND(5),
	UI_RENDERING(6),
	INTERNAL_OPERATION(7);
	
	
	private int value;
	LockingReason (int value) {
		this.value = value;
	}
	
	/**
	 * A value that matches no constant, such as 99, maps to NO_REASON rather than failing.
	 */
	public static LockingReason fromSerializeValue(int value) {
		for (LockingReason reason : values()) {
			if (value == reason.value) {
				return reason;
			}
		}
		return NO_REASON;
	}
	
	public int toSerializeValue () {
		return value;
	}
	
}
