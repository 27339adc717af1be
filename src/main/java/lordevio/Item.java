package lordevio;

import com.fensalix.db.exceptions.ItemNotFoundException;
import com.fensalix.db.exceptions.StorageException;

/**
 * Common operations of entries in the stored tree. Each may throw StorageException when the
 * backing store fails.
 */
public interface Item {

	/**
	 * Returns the name of this Item
	 */
	public abstract String getName() throws StorageException;

	/**
	 * Deletes this item. For nodes, this includes deleting any children.
	 */
	public abstract void remove() throws StorageException,
			com.fensalix.db.exceptions.UnsupportedOperationException;

	/**
	 * Returns the parent node of this item.
	 * 
	 * @throws ItemNotFoundException
	 * @throws StorageException
	 */
	public abstract Node getParent() throws ItemNotFoundException,
			StorageException;

}
