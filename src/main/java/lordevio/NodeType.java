/*
 * Holds a node type name, as built from primary or mixin type properties.
 */
package lordevio;

public class NodeType {

	String name;

	public NodeType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
