/*
 * Transaction event for one changed property, adding the item and the property name to the source
 * and tag.
 */
package com.fensalix.db;

public class PropertyChangedEvent extends TransactionEvent {
	public Object item;
	public String propertyName;
	public PropertyChangedEvent(Object source, Object item, String propertyName, Object tag) {
		super(source, tag);
		this.item = item;
		this.propertyName = propertyName;
	}
}
