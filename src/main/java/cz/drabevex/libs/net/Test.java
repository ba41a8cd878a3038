/*
 * Calls send on a new service with no targets set, so it only logs that there is nothing to send.
 */
package cz.drabevex.libs.net;

import java.io.IOException;

public class Test {

	public static void main(String[] args) {

		try {
			MulticastService mc = new MulticastService();
			mc.send();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
