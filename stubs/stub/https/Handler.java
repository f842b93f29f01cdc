/*
 * Stand-in for the network: the services' https hosts can't be reached here. The setting
 * -Djava.protocol.handler.pkgs=stub makes the JVM use this handler for every https URL; it opens
 * http://127.0.0.1:PORT/HOST/PATH?QUERY on the stand-in server (stub.Services), whose port the
 * server publishes in the system property stub.port.
 */
package stub.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		int port = Integer.parseInt(System.getProperty("stub.port"));
		// Opens plain HTTP to the local server instead of TLS.
		return new URL("http", "127.0.0.1", port, "/" + url.getHost() + url.getFile()).openConnection();
	}
}
