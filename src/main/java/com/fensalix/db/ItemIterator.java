/*
 * Wraps a NodeIterator and hands out its nodes as plain Objects; the constructor is
 * package-private, so only code in this package creates one.
 */
package com.fensalix.db;

import com.fensalix.db.exceptions.StorageException;

import lordevio.NodeIterator;

public final class ItemIterator {
	private NodeIterator iterator;

	ItemIterator(NodeIterator iterator) {
		this.iterator = iterator;
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public Object nextItem() throws StorageException {
		return iterator.nextNode();
	}	
	public int getSize() {
		return iterator.getSize();
	}
}
