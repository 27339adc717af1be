/*
 * Holds the name, platform, interop version and port that a service advertises, and converts them
 * to and from newline-separated key=value text. getServiceDescription writes the four fields as
 * lines in a fixed order, and fromServiceDescription reads the same keys back through a Properties
 * map. clone makes a field copy so that a holder can keep its own snapshot.
 */
package com.fensalix.db.discovery;

import java.util.Objects;
import java.util.Properties;

public final class DiscoveryServiceParameters implements Cloneable{
	private static final String INTEROP_VERSION_KEY = "InteropVer";
	private static final String PLATFORM_KEY = "Platform";
	private static final String PORT_KEY = "Port";
	private static final String NAME_KEY = "Name";

	/**
	 * Name to be advertised.
	 */
	public String advertiseServiceName;

	/**
	 * Description of the platform to be advertised.
	 */
	public String advertisePlatform;

	/**
	 * Version of the mobile interop protocol to be advertised.
	 */
	public int advertiseInteropVersion;

	/**
	 * Port of the service to be advertised.
	 */
	public int advertiseServicePort;


	public DiscoveryServiceParameters clone(){
		try {
			return (DiscoveryServiceParameters) super.clone();
		} catch (CloneNotSupportedException e) {
			// This could never happen
			throw new Error(e);
		}
	}

	/**
	 * For example, name Db, version 3, port 8080 and platform Win give
	 * "Name=Db\nInteropVer=3\nPort=8080\nPlatform=Win\n"; a null name or platform is appended as
	 * the text "null".
	 */
	public String getServiceDescription(){
		StringBuilder sb = new StringBuilder();
		sb.append(NAME_KEY);
		sb.append('=');
		sb.append(advertiseServiceName);
		sb.append('\n');
		sb.append(INTEROP_VERSION_KEY);
		sb.append('=');
		sb.append(advertiseInteropVersion);
		sb.append('\n');
		sb.append(PORT_KEY);
		sb.append('=');
		sb.append(advertiseServicePort);
		sb.append('\n');
		sb.append(PLATFORM_KEY);
		sb.append('=');
		sb.append(advertisePlatform);
		sb.append('\n');

		return sb.toString();
	}

	public static DiscoveryServiceParameters fromServiceDescription(String s){
		String[] lines = s.split("\n");

		Properties p = new Properties();
		for (String line : lines) {
			// Only lines that split into exactly two parts are kept: "Name=a=b" gives three parts
			// and "Name=" gives one, because split drops trailing empty strings, so both lines are
			// skipped.
			String[] x = line.split("=");
			if (x.length != 2)
				continue;

			p.put(x[0], x[1]);
		}

		DiscoveryServiceParameters params = new DiscoveryServiceParameters();
		params.advertiseServiceName = p.getProperty(NAME_KEY);
		params.advertisePlatform = p.getProperty(PLATFORM_KEY);
		// A missing InteropVer or Port key gives a null property, and Integer.valueOf then throws
		// NumberFormatException, as it does for non-numeric text.
		params.advertiseInteropVersion = Integer.valueOf(p.getProperty(INTEROP_VERSION_KEY));
		params.advertiseServicePort = Integer.valueOf(p.getProperty(PORT_KEY));
		
		return params;
	}

	/**
	 * Two instances are equal when all four fields match; Objects.equals lets a null name or
	 * platform match only another null.
	 */
	@Override
	public boolean equals(Object obj) {
		DiscoveryServiceParameters other = (DiscoveryServiceParameters)obj;
		if ( advertiseServicePort != other.advertiseServicePort ) return false;
		if ( !Objects.equals(advertiseServiceName, other.advertiseServiceName) ) return false;
		if ( !Objects.equals(advertisePlatform, other.advertisePlatform) ) return false;
		if ( advertiseInteropVersion != other.advertiseInteropVersion ) return false;
		return true;
	}
}
