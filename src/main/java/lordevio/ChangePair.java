package lordevio;

/**
 * A conflict: the batch that came in and the one this side holds for the same item.
 */
public class ChangePair {

	public final ChangeBatch incoming;
	public final ChangeBatch existing;

	public ChangePair(ChangeBatch incoming, ChangeBatch existing) {
		this.incoming = incoming;
		this.existing = existing;
	}

}
