/*
 * Describes a peer database that is reached by a file-system path, at a network address found by
 * discovery, or at a preset host and port. The factory methods set the isDiscovered and
 * isOnFileSystem flags, and those flags decide which fields count: host is the path for file
 * peers, address is used for discovered peers, and host is the host text for preset peers. equals
 * and getDetails branch on the flags the same way. Only name, host and port are written by
 * serializeRegistered, and deserializRegistered marks the result as not discovered.
 */
package com.fensalix.db.discovery;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public final class PeerInfo{
	public int interopVersion;
	public InetAddress address;
	public int port;
	public String name;
	public boolean isDiscovered;
	public String host;
	public boolean isOnFileSystem;
	public SyncState syncClientState;
	public String syncClientMessage;
	public String sku;
	
	private PeerInfo(){
	}
	
	public static PeerInfo createDiscoveredOnFileSystem(String name, String path, int interopVersion ){
		PeerInfo peer = new PeerInfo();
		peer.name = name;
		peer.host = path;
		peer.isDiscovered = true;
		peer.isOnFileSystem = true;
		peer.interopVersion = interopVersion;
		return peer;
	}

	public static PeerInfo createDiscovered(String name, InetAddress address, int port, String sku, int interopVersion ){
		PeerInfo peer = new PeerInfo();
		peer.name = name;
		peer.address = address;
		// Host keeps the address in text form, so a discovered peer still has a host when it is
		// serialized.
		peer.host = address.getHostAddress();
		peer.port = port;
		peer.isDiscovered = true;
		peer.isOnFileSystem = false;
		peer.sku = sku;
		peer.interopVersion = interopVersion;
		return peer;
	}

	public static PeerInfo createPreset(String name, String host, int port){
		PeerInfo peer = new PeerInfo();
		peer.name = name;
		peer.host = host;
		peer.port = port;
		peer.isDiscovered = false;
		peer.isOnFileSystem = false;
		return peer;
	}

	@Override
	public String toString() {
		return name + getDetails();
	}

	/**
	 * A preset peer with host srv and port 5000 gives "srv:5000", and toString joins it directly
	 * to the name, so a peer named Main shows as "Mainsrv:5000".
	 */
	public String getDetails() {
		if ( isOnFileSystem ) return "";
		return (isDiscovered ? address.getHostAddress() : host) + ":" + port;
	}
	
	@Override
	public boolean equals(Object obj) {
		PeerInfo other = (PeerInfo)obj;
		
		if ( this.isDiscovered != other.isDiscovered ) return false;
		if ( this.isOnFileSystem != other.isOnFileSystem ) return false;
		
		// File peers are compared by path and name only; port takes no part.
		if ( isOnFileSystem ){
			if ( !this.host.equals(other.host) ) return false;
		}else{
			// Host
			if ( isDiscovered ){
				if ( !this.address.equals(other.address) ) return false;	
			}else{
				if ( !this.host.equals(other.host) ) return false;
			}
			
			// Port
			if ( this.port != other.port ) return false;
		}

		// Name
		if ( !this.name.equals(other.name) ) return false;
		
		return true;
	}

	public void serializeRegistered(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeUTF(host);
		out.writeInt(port);
	}
	
	public static PeerInfo deserializRegistered(DataInputStream in) throws IOException{
		PeerInfo peerInfo = new PeerInfo();
		peerInfo.isDiscovered = false;
		peerInfo.name = in.readUTF();
		peerInfo.host = in.readUTF();
		peerInfo.port = in.readInt();
		return peerInfo;
	}

}
