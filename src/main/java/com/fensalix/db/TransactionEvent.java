package com.fensalix.db;

import java.util.EventObject;

/** Class used to represent generic type of transaction event that has tag */
public class TransactionEvent extends EventObject {

	/**
	 * The tag the transaction carried when the event was raised. May be null.
	 */
	private final Object tag;

	public TransactionEvent(Object source, Object tag) {
		super(source);
		this.tag = tag;
	}
	
	public Object getTag() {
		return tag;
	}
	
}
