package lordevio;

import com.fensalix.db.Log;
import com.fensalix.db.discovery.DiscoveryServiceParameters;
import com.fensalix.db.discovery.NetworkInfo;
import com.fensalix.db.discovery.PeerInfo;
import com.fensalix.db.discovery.ProbeResult;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * Answers discovery probes over UDP with a service description, and probes for other discoverers.
 * The discovery port and the broadcast address that probes go to are read from the system
 * properties fensalix.discovery.port and fensalix.discovery.broadcast. Every discoverer on a
 * machine binds the same port, with address reuse, so each of them hears a broadcast probe.
 */
public class NetworkDiscoverer implements Runnable {

	public static final String PORT_PROPERTY = "fensalix.discovery.port";
	public static final String BROADCAST_PROPERTY = "fensalix.discovery.broadcast";
	private static final int DEFAULT_PORT = 45823;
	private static final String DEFAULT_BROADCAST = "255.255.255.255";
	/**
	 * How long a probe waits for answers.
	 */
	private static final int ANSWER_WAIT_MS = 500;
	/**
	 * A probe is this prefix followed by the prober's token, so that it does not answer itself.
	 */
	private static final String PROBE_PREFIX = "probe:";
	private static final int PACKET_SIZE = 2048;

	private final String description;
	private final String token = UUID.randomUUID().toString();
	private final DatagramSocket socket;

	public NetworkDiscoverer(String description) throws SocketException {
		this.description = description;
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(getPort()));
		Thread thread = new Thread(this, "Network discoverer");
		thread.setDaemon(true);
		thread.start();
	}

	private static int getPort() {
		return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
	}

	/**
	 * Answers every probe but its own until closed.
	 */
	public void run() {
		byte[] buffer = new byte[PACKET_SIZE];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (text.startsWith(PROBE_PREFIX) && !text.equals(PROBE_PREFIX + token)) {
					byte[] answer = description.getBytes(StandardCharsets.UTF_8);
					socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				if (!socket.isClosed()) {
					Log.error("Network discovery", e);
				}
			}
		}
	}

	/**
	 * Broadcasts a probe from a socket of its own and collects the answers that arrive within a
	 * short wait.
	 */
	public ProbeResult probe() {
		ProbeResult result = new ProbeResult();
		result.networkInfo = readNetworkInfo();
		result.peers = new ArrayList<PeerInfo>();
		try (DatagramSocket prober = new DatagramSocket()) {
			prober.setBroadcast(true);
			byte[] probe = (PROBE_PREFIX + token).getBytes(StandardCharsets.UTF_8);
			InetAddress broadcast = InetAddress.getByName(System.getProperty(BROADCAST_PROPERTY, DEFAULT_BROADCAST));
			prober.send(new DatagramPacket(probe, probe.length, broadcast, getPort()));
			long deadline = System.currentTimeMillis() + ANSWER_WAIT_MS;
			byte[] buffer = new byte[PACKET_SIZE];
			for (long left = ANSWER_WAIT_MS; left > 0; left = deadline - System.currentTimeMillis()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				prober.setSoTimeout((int) left);
				try {
					prober.receive(packet);
				} catch (SocketTimeoutException e) {
					break;
				}
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				try {
					DiscoveryServiceParameters peer = DiscoveryServiceParameters.fromServiceDescription(text);
					result.peers.add(PeerInfo.createDiscovered(peer.advertiseServiceName, packet.getAddress(),
							peer.advertiseServicePort, peer.advertisePlatform, peer.advertiseInteropVersion));
				} catch (NumberFormatException e) {
					// not an answer of a discoverer
				}
			}
		} catch (IOException e) {
			Log.error("Network discovery probe", e);
		}
		return result;
	}

	/**
	 * All IPv4 addresses; those of interfaces that are up and not loopback are connected, and the
	 * site-local ones among them are local.
	 */
	private static NetworkInfo readNetworkInfo() {
		NetworkInfo info = new NetworkInfo();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				boolean connected = ni.isUp() && !ni.isLoopback();
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!(address instanceof Inet4Address)) {
						continue;
					}
					info.allAddresses.add((Inet4Address) address);
					if (connected) {
						info.connectedAddresses.add((Inet4Address) address);
						if (address.isSiteLocalAddress()) {
							info.localAddresses.add((Inet4Address) address);
						}
					}
				}
			}
		} catch (SocketException e) {
			Log.error("Network discovery interfaces", e);
		}
		return info;
	}

	public void close() {
		socket.close();
	}

}
