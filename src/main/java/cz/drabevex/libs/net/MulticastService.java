/*
 * Sends a one-byte UDP datagram to each configured target from one broadcast-enabled socket opened
 * in the constructor. Targets are "host" or "host:port" strings, set from a comma-separated list
 * or a collection, and hosts without a port use the default port. Each packet goes out repeatCount
 * + 1 times with repeatDelay milliseconds between sends. With the defaults that is 4 packets to
 * port 9011 over about 150 ms.
 */
package cz.drabevex.libs.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MulticastService {

	private static final Logger log = LoggerFactory.getLogger(MulticastService.class);

	private final DatagramSocket sock;
	private String[] targets;
	private int defaultPort = 9011;
	private int repeatCount = 3;
	private int repeatDelay = 50;

	public MulticastService() throws IOException {
		sock = new DatagramSocket();
		sock.setBroadcast(true); // broadcast flag
		sock.setReuseAddress(true); // share the port with multiple sockets
	}

	public void setDefaultPort(int port) {
		if (log.isDebugEnabled()) {
			log.debug("default broadcast port: " + port);
		}
		this.defaultPort = port;
	}

	public void setTargets(String targetList) {
		if (targetList != null) {
			// Spaces around the commas are dropped, so "a, b" yields the host "b". A null list
			// keeps the previous targets.
			targets = targetList.trim().split("\\s*,\\s*");
		}
	}

	public void setTargets(Collection<String> targetSet) {
		if (targetSet != null) {
			// Copies into a new array, so later changes to the collection do not alter the
			// targets.
			targets = targetSet.toArray(new String[targetSet.size()]);
		}
	}

	public void send() throws IOException {

		if (targets != null) {
			// An unresolvable host or a failed send throws out of this loop, so the remaining
			// targets are not sent to.
			for (String target : targets) {
				// With no colon the default port applies; otherwise the second part must parse as
				// an integer.
				String[] addr = target.split(":");
				DatagramPacket dp = null;

				if (addr.length == 1) {

					if (log.isDebugEnabled()) {
						log.debug("sending broadcast to: " + target + ":" + defaultPort);
					}
					// use default port
					dp = new DatagramPacket(new byte[1], 1, InetAddress.getByName(addr[0]), defaultPort);

				} else {

					int targetPort = defaultPort;
					try {
						targetPort = Integer.parseInt(addr[1]);
						if (log.isDebugEnabled()) {
							log.debug("sending broadcast to: " + addr[0] + ":" + targetPort);
						}
						dp = new DatagramPacket(new byte[1], 1, InetAddress.getByName(addr[0]), targetPort);
					} catch (NumberFormatException e) {
						log.error("invalid defaultPort value " + target, e);
					}

				}

				if (dp != null) {
					// A count of 0 sends once; the default 3 sends four times with three pauses
					// between.
					for (int i = 0; i < repeatCount + 1; i++) {
						if (i > 0) {
							sleep();
						}
						sock.send(dp);
					}
				}
			}
		} else {
			log.debug("no broadcast targets set -> skip");
		}
	}

	private void sleep() {
		try {
			Thread.sleep(repeatDelay);
		} catch (InterruptedException e) {
			// The flag is restored and sending continues; later sleeps then throw at once while
			// the flag stays set, so the remaining repeats go out without delay.
			Thread.currentThread().interrupt();
		}
	}

	public void close() {
		// The socket is final, so after close this service cannot send again.
		sock.disconnect();
		sock.close();
	}

	public void setRepeatCount(int repeatCount) {
		if (log.isDebugEnabled()) {
			log.debug("broadcast repeat count: " + repeatCount);
		}
		this.repeatCount  = repeatCount;
	}

	public void setRepeatDelay(int repeatDelay) {
		if (log.isDebugEnabled()) {
			log.debug("broadcast repeat delay: " + repeatDelay);
		}
		this.repeatDelay = repeatDelay;
	}


}
