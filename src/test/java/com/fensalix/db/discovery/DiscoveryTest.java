/*
 * Exercises NetworkDiscoveryService end to end on one machine, plus the description text and
 * registered-peer formats it relies on. A class-level setup points every service at the loopback
 * broadcast address and a freshly chosen UDP port. Each test then starts services through helpers
 * that record them in a shared list, and an after-each hook shuts every recorded service down.
 * Probes from one service are expected to list the other services but never itself.
 */
package com.fensalix.db.discovery;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import lordevio.NetworkDiscoverer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs on the loopback broadcast address only. */
class DiscoveryTest {

	/**
	 * Services started by a test, so stopAll can shut them down even when an assertion fails
	 * midway.
	 */
	List<NetworkDiscoveryService> started = new ArrayList<NetworkDiscoveryService>();

	@BeforeAll
	static void loopbackOnly() throws Exception {
		// The no-argument DatagramSocket binds to a free ephemeral port; closing it at once leaves
		// that port number for discovery to use.
		int port;
		try (DatagramSocket s = new DatagramSocket()) {
			port = s.getLocalPort();
		}
		// The broadcast address and port are set as system properties once, before any test starts
		// a service, so all services in the run share them.
		System.setProperty(NetworkDiscoverer.BROADCAST_PROPERTY, "127.255.255.255");
		System.setProperty(NetworkDiscoverer.PORT_PROPERTY, Integer.toString(port));
	}

	@AfterEach
	void stopAll() {
		for (NetworkDiscoveryService s : started) {
			s.shutdown();
		}
	}

	/**
	 * Platform and interop version are fixed so probes can check that both values reach the other
	 * side.
	 */
	static DiscoveryServiceParameters params(String name, int port) {
		DiscoveryServiceParameters p = new DiscoveryServiceParameters();
		p.advertiseServiceName = name;
		p.advertiseServicePort = port;
		p.advertisePlatform = "test-platform";
		p.advertiseInteropVersion = 3;
		return p;
	}

	/**
	 * Every service started here is recorded for shutdown after the test.
	 */
	NetworkDiscoveryService start(String name, int port) throws Exception {
		NetworkDiscoveryService s = new NetworkDiscoveryService();
		s.setParams(params(name, port));
		s.start();
		started.add(s);
		return s;
	}

	static List<String> names(ProbeResult r) {
		List<String> names = new ArrayList<String>();
		for (PeerInfo p : r.peers) {
			names.add(p.name);
		}
		return names;
	}

	@Test
	void twoServicesFindEachOtherAndNotThemselves() throws Exception {
		List<EventObject> events = new ArrayList<EventObject>();
		NetworkDiscoveryService one = new NetworkDiscoveryService();
		// The listener is attached before start so the event raised by start is captured.
		one.addServiceListener(events::add);
		one.setParams(params("one", 1111));
		one.start();
		started.add(one);
		// Starting produces exactly one event.
		assertEquals(1, events.size());
		NetworkDiscoveryService two = start("two", 2222);

		ProbeResult r = one.probe();
		assertEquals(List.of("two"), names(r));
		PeerInfo peer = r.peers.get(0);
		assertEquals(InetAddress.getByName("127.0.0.1"), peer.address);
		assertEquals(2222, peer.port);
		// The advertised platform comes back in the peer's sku field.
		assertEquals("test-platform", peer.sku);
		assertEquals(3, peer.interopVersion);
		assertTrue(peer.isDiscovered);
		assertFalse(r.networkInfo.allAddresses.isEmpty());
		// The reported connected addresses must not include any loopback address, even though
		// discovery runs over loopback.
		assertFalse(r.networkInfo.connectedAddresses.stream().anyMatch(InetAddress::isLoopbackAddress));
		assertEquals(List.of("one"), names(two.probe()));

		two.stop();
		// A stopped service's probe returns null, and its peer no longer lists it, so stopping
		// withdraws the advertisement.
		assertNull(two.probe());
		assertEquals(List.of(), names(one.probe()));
	}

	@Test
	void newParamsRestartAStartedService() throws Exception {
		NetworkDiscoveryService one = start("one", 1111);
		NetworkDiscoveryService two = start("two", 2222);
		// Changing parameters on a running service keeps it started and makes the new name and
		// port visible to probes.
		two.setParams(params("renamed", 3333));
		assertTrue(two.isStarted());
		assertEquals("renamed", two.getParams().advertiseServiceName);
		ProbeResult r = one.probe();
		assertEquals(List.of("renamed"), names(r));
		assertEquals(3333, r.peers.get(0).port);
		// A service that was never started still accepts a null name and then a replacement.
		NetworkDiscoveryService unnamed = new NetworkDiscoveryService();
		unnamed.setParams(params(null, 1));
		unnamed.setParams(params("named", 1));
		assertEquals("named", unnamed.getParams().advertiseServiceName);
	}

	@Test
	void registeredPeerRoundTrips() throws Exception {
		PeerInfo peer = PeerInfo.createPreset("desk", "host.example", 4242);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		peer.serializeRegistered(new DataOutputStream(bytes));
		PeerInfo back = PeerInfo.deserializRegistered(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(peer, back);
		// The expected toString joins name and host with nothing between them, then adds a colon
		// and the port.
		assertEquals("deskhost.example:4242", back.toString());
	}

	@Test
	void descriptionParserEdgeCases() {
		DiscoveryServiceParameters p = params("Box", 8080);
		// The description is written as Name, InteropVer, Port, Platform, each line ending in a
		// newline.
		assertEquals("Name=Box\nInteropVer=3\nPort=8080\nPlatform=test-platform\n", p.getServiceDescription());
		// Parsing accepts the lines in any order and without a final newline.
		assertEquals(p, DiscoveryServiceParameters.fromServiceDescription("Port=8080\nPlatform=test-platform\nInteropVer=3\nName=Box"));
		DiscoveryServiceParameters odd = DiscoveryServiceParameters
				.fromServiceDescription("Name=a=b\nPlatform=\nInteropVer=1\nPort=2\n");
		// A value containing a second equals sign, and an empty value, both come back as null.
		assertNull(odd.advertiseServiceName);
		assertNull(odd.advertisePlatform);
		// A missing InteropVer or a non-numeric Port surfaces as NumberFormatException.
		assertThrows(NumberFormatException.class, () -> DiscoveryServiceParameters.fromServiceDescription("Name=x\nPort=1"));
		assertThrows(NumberFormatException.class,
				() -> DiscoveryServiceParameters.fromServiceDescription("Name=x\nPort=one\nInteropVer=1"));
	}
}
