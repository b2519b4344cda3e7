package firmware;

import javax.net.SocketFactory;

/**
 * Connection parameters shared by InstaxCommands and its worker threads (FirmwareSender,
 * FlashRomThread, ImageSender). Times are in milliseconds.
 */
class ConnectConfig {
	String host;
	int port;
	SocketFactory factory;
	int connectTimeout = 5000;
	/** How long a reply is awaited before the same frame is sent again. */
	int readTimeout = 5000;
	/** Extra attempts after the first one. */
	int retryCount = 2;
	/** Pause after a failed exchange. */
	int retryDelay = 500;
	/** Pause after every close and failed connect. */
	int retryWait = 100;
	/** The printer password, sent in every frame. */
	int jobId = -1;
	/** The request number of the last flash program command (FlashRomThread). */
	int status;
}
