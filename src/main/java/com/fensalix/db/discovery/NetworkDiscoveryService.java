/*
 * Advertises the text from DiscoveryServiceParameters.getServiceDescription through a
 * NetworkDiscoverer and answers probes while it runs. The service counts as started exactly when
 * it holds a discoverer. setParams keeps a private clone of the parameters and, if the service is
 * running, stops and restarts it so that the new description takes effect. start reads the stored
 * parameters, so setParams has to be called first.
 */
package com.fensalix.db.discovery;

import com.fensalix.db.Log;

import java.io.IOException;
import java.net.SocketException;

import lordevio.NetworkDiscoverer;
import lordevio.ServerBase;

public final class NetworkDiscoveryService extends ServerBase<DiscoveryServiceParameters> {	
	private DiscoveryServiceParameters parameters;
	private NetworkDiscoverer discoverer;

	public synchronized void setParams( DiscoveryServiceParameters params ) throws IOException{
		if ( params == null ) throw new IllegalArgumentException();
		// Parameters equal to the stored ones are ignored, so a running discoverer is not
		// restarted for nothing.
		if ( this.parameters != null && this.parameters.equals(params) ) return;

		if ( isStarted() ) {
			// Restart
			this.stop();
			this.storeParameters(params);
			this.start();
		} else {
			// Just write parameters to be used when service starts;
			this.storeParameters(params);
		}
	}
	
	private void storeParameters(DiscoveryServiceParameters params){
		// A copy is stored so that later changes to the caller's object do not alter what is
		// advertised.
		this.parameters = params.clone();
	}

	public synchronized void start() throws SocketException{
		if ( isStarted() ) return;

		this.discoverer = new NetworkDiscoverer( parameters.getServiceDescription() );
		notifyStateChanged();
		Log.info("Network Discovery Started");
	}
	
	public boolean isStarted() {
		return (discoverer != null);
	}

	public synchronized void stop(){
		if ( !isStarted() ) return;

		discoverer.close();
		discoverer = null;
	}
	
	public synchronized void shutdown(){
		stop();
	}

	public synchronized ProbeResult probe(){
		if ( !isStarted() ) return null;
		
		return discoverer.probe();
	}

	public DiscoveryServiceParameters getParams() {
		// The field is read once into a local, so the null check and the clone act on the same
		// object even though this method is not synchronized.
		DiscoveryServiceParameters params = parameters;
		if ( params == null ) return null;
		return params.clone();
	}

}
