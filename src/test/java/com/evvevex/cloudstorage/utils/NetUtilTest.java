/*
 * Checks NetUtil.checkServerNet against local ports: a server that sends any HTTP answer, even
 * 404, counts as reachable, while a port with nothing listening does not.
 */
package com.evvevex.cloudstorage.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetUtilTest {

	@Test
	public void aServerThatAnswersIsReachableEvenWithAnErrorStatus() throws IOException {
		// Port 0 lets the system pick a free port, read back later through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A length of -1 sends no body; the 404 shows that the status code does not decide
				// reachability.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			assertTrue(NetUtil.checkServerNet("http://127.0.0.1:" + server.getAddress().getPort()
					+ "/api/client/is_connectable"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void nothingListeningOnThePortMeansUnreachable() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		// Closing the socket frees the port, so nothing is listening there when the check
		// connects.
		socket.close();

		assertFalse(NetUtil.checkServerNet("http://127.0.0.1:" + port + "/api/client/is_connectable"));
	}
}
