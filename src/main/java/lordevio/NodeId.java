/*
 * Wraps a node's int id; negative values from createNew mark nodes not yet stored and can be
 * replaced through setNewValue.
 */
package lordevio;

class NodeId {

	private static int newCounter = 0;

	private int value;

	private NodeId(int value) {
		this.value = value;
	}

	boolean isNew() {
		if (value < 0) {
			return true;
		}

		return false;
	}

	static NodeId createNew() {
		if (newCounter == Integer.MIN_VALUE) {
			throw new RuntimeException("Too many new Nodes in this _session");
		}

		// The counter hands out -1, -2, and so on; the check stops it wrapping past
		// Integer.MIN_VALUE into positive values.
		return new NodeId(--newCounter);
	}

	static NodeId fromInt(int value) {
		return new NodeId(value);
	}

	int getValue() {
		if (isNew()) {
			throw new Error();
		}
		return value;
	}

	int getNewValue() {
		if (!isNew()) {
			throw new Error();
		}
		return value;
	}

	void setNewValue(int newValue) {
		if (!isNew()) {
			throw new Error();
		}
		value = newValue;
	}

	boolean hasValue(int checkValue) {
		if (value == checkValue) {
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object object) {
		// Equality is by reference, so Node's list lookups on child ids match only the same NodeId
		// object.
		return super.equals(object);
	}

}
