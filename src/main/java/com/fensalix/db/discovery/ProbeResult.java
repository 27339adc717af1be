/*
 * Pairs the network information with the peers that one probe found.
 */
package com.fensalix.db.discovery;

import java.util.List;

public final class ProbeResult{
	public NetworkInfo networkInfo;
	public List<PeerInfo> peers;
	
}
