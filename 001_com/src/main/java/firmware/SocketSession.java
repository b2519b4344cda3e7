package firmware;

import java.io.IOException;
import java.net.Socket;

/**
 * Makes the unconnected socket that each connection starts from, through the app's SocketFactory
 * (the printer's Wi-Fi network) when one is given.
 */
class SocketSession {
	Socket createSocket(ConnectConfig config) throws IOException {
		return config.factory != null ? config.factory.createSocket() : new Socket();
	}
}
