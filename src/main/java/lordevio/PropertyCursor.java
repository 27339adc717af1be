package lordevio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Walks a snapshot of properties, so the node may change while the cursor is in use.
 */
public class PropertyCursor {

	private final ArrayList<Property> properties;
	private final Iterator<Property> iterator;

	public PropertyCursor(Collection values) {
		properties = new ArrayList<Property>(values);
		iterator = properties.iterator();
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public Property next() {
		return iterator.next();
	}

	public int size() {
		return properties.size();
	}

}
