/*
 * Groups a host's IPv4 addresses into three lists: all, connected and local. Connectivity is
 * reported when any connected address exists, and discovery when any local address exists. clone
 * copies each list into a new one, so the copy's lists can change on their own; equals compares
 * each pair of lists element by element in order.
 */
package com.fensalix.db.discovery;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.List;

public final class NetworkInfo{
	public List<Inet4Address> allAddresses = new ArrayList<Inet4Address>(5); 
	public List<Inet4Address> connectedAddresses = new ArrayList<Inet4Address>(3); 
	public List<Inet4Address> localAddresses = new ArrayList<Inet4Address>(3);
	
	public boolean isThereNetworkConnectivity(){
		if ( connectedAddresses.size() > 0) return true;
		return false;
	}
	
	public boolean isThereDiscovery(){
		if ( localAddresses.size() > 0) return true;
		return false;
	}
	
	public NetworkInfo clone(){
		NetworkInfo clone = new NetworkInfo();
		clone.allAddresses.addAll(this.allAddresses);
		clone.localAddresses.addAll(this.localAddresses);
		clone.connectedAddresses.addAll(this.connectedAddresses);
		return clone;
	}
	
	@Override
	public boolean equals(Object obj) {
		NetworkInfo other = (NetworkInfo)obj;
		
		if ( !this.allAddresses.equals(other.allAddresses) ) return false;
		if ( !this.connectedAddresses.equals(other.connectedAddresses) ) return false;
		if ( !this.localAddresses.equals(other.localAddresses) ) return false;
		
		return true;
	}

}
