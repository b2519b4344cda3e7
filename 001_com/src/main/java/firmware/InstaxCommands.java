/*
 * Drives a networked photo printer with request and reply frames that PrinterProtocol builds and
 * parses. Settings live in one ConnectConfig. A caller runs connect, then one or more commands
 * built on exchange, then close. Most queries send their command code and, on success or a
 * warning, copy fields at fixed offsets of the reply into a PrinterStatus. Image transfer, print
 * polling, print cancel and the firmware jobs run on other threads or other connections, given
 * either a link() copy or the shared config, and they report through a HexListener.
 */
package firmware;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import javax.net.SocketFactory;

import firmware.PrintEvent.PrintResult;
import firmware.PrintEvent.PrintState;

/**
 * The printer's command set over PrinterProtocol frames. InstaxPrinter opens one connection per
 * call (connect, commands, close); image transfer, print watching and the firmware jobs run in
 * their own threads on their own connections and report through a HexListener.
 */
class InstaxCommands {
	// Command codes (SID). 0xA0-0xBF belong to the firmware update (FirmwareSender, FlashRomThread).
	static final short SID_IMAGE_DATA = 0x52;
	static final short SID_FIRMWARE_DATA = 0xA1;
	static final short SID_FIRMWARE_UPDATE = 0xA3;
	static final short SID_AUTO_SLEEP = 0xB6;
	static final short SID_NAME = 0xC0;
	static final short SID_VERSION = 0xC1;
	static final short SID_BOA_PARAMETER = 0xC2;
	static final short SID_BOB_PARAMETER = 0xC3;
	static final short SID_BOB_PARAMETER_SIZE = 0xC4;
	static final short SID_PASSWORD_ENABLE = 0xC5;
	static final short SID_PASSWORD_CHECK = 0xC6;
	static final short SID_STATUS = 0xC7;
	static final short SID_FUNCTION_VERSION = 0xC8;
	static final short SID_SHADING = 0xC9;
	static final short SID_PRINT_PROGRESS = 0xCA;
	static final short SID_FIRMWARE_RESULT = 0xCB;
	static final short SID_CHANGE_PASSWORD = 0xD0;
	static final short SID_LOCK = 0xD1;
	static final short SID_POWER_OFF = 0xD2;
	static final short SID_IMAGE_RESET = 0xD4;
	static final short SID_IMAGE_START = 0xD5;
	static final short SID_IMAGE_END = 0xD6;
	static final short SID_PRINT = 0xD7;
	static final short SID_IMAGE_CANCEL = 0xD8;
	static final short SID_PRINT_CANCEL = 0xD9;

	/** Image bytes per frame for model 1, which has no size query. */
	private static final int BOA_CHUNK = 0x4000;
	/**
	 * PrintWatcher sleeps this many milliseconds before each progress query, so it polls about
	 * twice a second plus the time to connect and close.
	 */
	private static final int PRINT_POLL_INTERVAL = 500;

	/**
	 * link() gives its copies this same object rather than a copy, so a later setConnection or
	 * password change reaches them too.
	 */
	private ConnectConfig config = new ConnectConfig();
	/**
	 * Chosen at random for each new instance. link() copies it, so every connection made from one
	 * command set puts the same id in its frames.
	 */
	private int sndId = new Random().nextInt();
	/**
	 * Sent high byte first by getVersion; it stays 0 until setModelValue is called.
	 */
	private int modelValue;
	private final SocketSession sockets = new SocketSession();
	private final PrinterProtocol protocol = new PrinterProtocol();
	/**
	 * Null means there is no open connection; exchange then answers E_CONNECT without sending
	 * anything.
	 */
	private Socket socket;
	private InputStream input;
	private OutputStream output;

	private ImageSender imageSender;
	private PrintWatcher printWatcher;
	/**
	 * Volatile because the PrintWatcher thread writes it and getPrintProgress reads it on the
	 * caller's thread.
	 */
	private volatile int printProgress;
	private FirmwareSender firmwareSender;

	/** A second command set on the same printer and settings, for a worker thread's connection. */
	InstaxCommands link() {
		// The copy has its own socket and its own PrinterProtocol buffers, so a worker thread
		// never overwrites the reply that the caller is reading.
		InstaxCommands link = new InstaxCommands();
		link.config = config;
		link.sndId = sndId;
		return link;
	}

	void setConnection(String host, int port, SocketFactory factory) {
		config.host = host;
		config.port = port;
		config.factory = factory;
	}

	PrintEvent setSecurityPassword(int password) {
		// No round trip to the printer: the value becomes config.jobId, which buildFrame puts into
		// every later frame. The untouched event is the same value connect returns on success.
		config.jobId = password;
		return new PrintEvent();
	}

	PrintEvent connect() {
		PrintEvent event = new PrintEvent();
		try {
			socket = sockets.createSocket(config);
			// A null socket from SocketSession is reported like a connect timeout, as
			// E_MAKE_SOCKET.
			if (socket == null) {
				event.update(PrintState.ST_BUSY, PrintResult.E_MAKE_SOCKET);
				return event;
			}
			// Turns off Nagle's algorithm so that each small command frame is sent at once and is
			// not held back to join later data.
			socket.setTcpNoDelay(true);
			socket.connect(new InetSocketAddress(config.host, config.port), config.connectTimeout);
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (SocketTimeoutException e) {
			socket = null;
			event.update(PrintState.ST_BUSY, PrintResult.E_MAKE_SOCKET);
		} catch (Exception e) {
			socket = null;
			event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
		}
		return event;
	}

	void close() {
		// Calling close twice, or without a successful connect, does nothing.
		if (socket == null) {
			return;
		}
		try {
			// Both directions are shut down before close. Failures are only logged, so close still
			// runs and the socket is still cleared.
			socket.shutdownOutput();
			socket.shutdownInput();
		} catch (IOException e) {
			DebugLog.write("close: " + e.getMessage());
		}
		try {
			socket.close();
		} catch (IOException e) {
			DebugLog.write("close: " + e.getMessage());
		}
		socket = null;
		// Every close waits retryWait, so a following connect, such as the next PrintWatcher poll,
		// is spaced out by that much.
		pause(config.retryWait);
	}

	/**
	 * Sends one frame and checks the one reply, sending the same frame again after a receive
	 * timeout up to retryCount more times.
	 */
	PrintEvent exchange(short sid, byte[] data) {
		PrintEvent event = new PrintEvent();
		if (socket == null) {
			event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
			return event;
		}
		// The frame is built once, so each retry resends the same bytes.
		protocol.buildFrame(sndId, sid, data, data.length, config.jobId);
		// The loop runs retryCount + 1 times. With retryCount 2 there are up to three sends before
		// E_RCV_TIMEOUT is returned.
		for (int retry = 0; retry <= config.retryCount; retry++) {
			try {
				output.write(protocol.getSendBuffer(), 0, protocol.getSendLength());
				output.flush();
				long start = System.currentTimeMillis();
				// Waits in 1 ms sleeps until at least one byte arrives or readTimeout passes.
				while (input.available() == 0 && System.currentTimeMillis() - start < config.readTimeout) {
					Thread.sleep(1);
				}
				// The first byte starts parsing; receiveFrame reads the rest of the reply with its
				// own timeout.
				if (input.available() > 0) {
					protocol.receiveFrame(input, config.readTimeout);
					event = protocol.checkResponseFrame(0);
					// The result is checked per command, so the same reply status can map to
					// different results for different commands.
					protocol.adjustResult(sid, event);
					return event;
				}
				event.update(PrintState.ST_BUSY, PrintResult.E_RCV_TIMEOUT);
			} catch (IOException | InterruptedException e) {
				event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
				return event;
			}
			// The pause also follows the last failed attempt, before the timeout is returned.
			pause(config.retryDelay);
		}
		return event;
	}

	/** 0: success, 1: the printer works but warns (film empty, cover open), 2: failed. */
	int getErrorLevel(PrintEvent event) {
		// The queries below copy reply fields whenever the level is below 2, so a warning still
		// gives the caller data.
		switch (event.result) {
		case RET_OK:
			return 0;
		case RET_HOLD:
		case E_FILM_EMPTY:
		case E_COVER_OPEN:
			return 1;
		default:
			return 2;
		}
	}

	PrintEvent getInstaxName(PrinterStatus info) {
		PrintEvent event = exchange(SID_NAME, new byte[0]);
		if (getErrorLevel(event) < 2) {
			info.message = protocol.getString(0).trim();
		}
		return event;
	}

	void setModelValue(int value) {
		modelValue = value;
	}

	PrintEvent getVersion(PrinterStatus info) {
		// With a model value of 0x0102 the data is {0x01, 0x02}; any bits above 16 are dropped.
		PrintEvent event = exchange(SID_VERSION, new byte[] { (byte) (modelValue >> 8), (byte) modelValue });
		if (getErrorLevel(event) < 2) {
			// Reads three 4-byte values from offsets 0, 4 and 8 of the reply data.
			info.paperCount = protocol.getInt(0);
			info.ribbonLevel = protocol.getInt(4);
			info.speed = protocol.getInt(8);
		}
		return event;
	}

	PrintEvent getBoaInstaxParameter(PrinterStatus info) {
		return readParameter(SID_BOA_PARAMETER, info);
	}

	PrintEvent getBobInstaxParameter(PrinterStatus info) {
		return readParameter(SID_BOB_PARAMETER, info);
	}

	/** Battery, films left and the largest image the printer takes. */
	private PrintEvent readParameter(short sid, PrinterStatus info) {
		PrintEvent event = exchange(sid, new byte[0]);
		if (getErrorLevel(event) < 2) {
			// Reads four 16-bit values at offsets 0, 2, 4 and 6.
			info.maxValue = protocol.getShort(0);
			info.sent = protocol.getShort(2);
			info.errorCode = protocol.getShort(4);
			info.pageCount = protocol.getShort(6);
		}
		return event;
	}

	/** columnIndex: image bytes per frame; byteCount: the largest image in bytes. */
	PrintEvent getBobInstaxParameterSize(PrinterStatus info) {
		PrintEvent event = exchange(SID_BOB_PARAMETER_SIZE, new byte[0]);
		if (getErrorLevel(event) < 2) {
			info.columnIndex = protocol.getInt(0);
			// The mask reads the value as unsigned, so 0xFFFFFFFF gives 4294967295 and not -1.
			info.byteCount = protocol.getInt(4) & 0xFFFFFFFFL;
		}
		return event;
	}

	PrintEvent getInstaxPasswordEnable(PrinterStatus info) {
		PrintEvent event = exchange(SID_PASSWORD_ENABLE, new byte[0]);
		if (getErrorLevel(event) < 2) {
			// Any nonzero byte counts as true.
			info.paused = protocol.getByte(0) != 0;
		}
		return event;
	}

	/** paused tells whether the printer accepted the password. */
	PrintEvent checkInstaxPassword(int password, PrinterStatus info) {
		// The password is sent as one big-endian 16-bit value, so only its low 16 bits reach the
		// printer.
		PrintEvent event = exchange(SID_PASSWORD_CHECK, shorts(password));
		if (getErrorLevel(event) < 2) {
			info.paused = protocol.getByte(0) != 0;
		}
		return event;
	}

	PrintEvent changePassword(int oldPass, int newPass) {
		// Sends four bytes, the old password and then the new one.
		PrintEvent event = exchange(SID_CHANGE_PASSWORD, shorts(oldPass, newPass));
		if (getErrorLevel(event) < 2) {
			// Later frames from this set and from its link() copies carry the new password,
			// because they share config.
			config.jobId = newPass;
		}
		return event;
	}

	/** Fills the version of each function id (1..16) that the map holds. */
	@SuppressWarnings("unchecked")
	PrintEvent getFunctionVersion(Map versions) {
		PrintEvent event = exchange(SID_FUNCTION_VERSION, new byte[0]);
		if (getErrorLevel(event) < 2) {
			// Iterates over a snapshot of the keys while it writes values. Each key must be an
			// Integer; id n reads reply byte n-1, so id 1 reads byte 0.
			for (Object id : versions.keySet().toArray()) {
				versions.put(id, protocol.getByte((Integer) id - 1));
			}
		}
		return event;
	}

	PrintEvent getInstaxStatus() {
		return exchange(SID_STATUS, new byte[0]);
	}

	PrintEvent getShadingData(byte[] shading, int width) {
		// The requested length goes out as 16 bits. A reply too short to fill the array makes
		// copyData return nonzero, which is reported as E_RCV_FRAME.
		PrintEvent event = exchange(SID_SHADING, shorts(shading.length));
		if (getErrorLevel(event) < 2 && protocol.copyData(0, shading, shading.length) != 0) {
			event.update(PrintState.ST_BUSY, PrintResult.E_RCV_FRAME);
		}
		return event;
	}

	PrintEvent getPrintSetting(PrintConfig setting) {
		// Copies settings from config only; nothing is sent.
		setting.retryCount = config.retryCount;
		setting.intervalMs = config.retryDelay;
		setting.timeoutMs = config.readTimeout;
		return new PrintEvent();
	}

	PrintEvent setLock(byte lock) {
		return exchange(SID_LOCK, new byte[] { lock });
	}

	PrintEvent powerOff() {
		return exchange(SID_POWER_OFF, new byte[0]);
	}

	/**
	 * Mode 0 reads the auto power-off times into inkLevel, feedCount, cutCount and jamCount; modes
	 * 2 and 3 write them from there.
	 */
	PrintEvent setAutoSleepConfig(int mode, PrinterStatus info) {
		// The data is the mode byte followed by four 16-bit values, 1 + 8 = 9 bytes.
		byte[] data = new byte[9];
		data[0] = (byte) mode;
		System.arraycopy(shorts(info.inkLevel, info.feedCount, info.cutCount, info.jamCount), 0, data, 1, 8);
		PrintEvent event = exchange(SID_AUTO_SLEEP, data);
		// The fields are overwritten with the reply in every mode, so after a write they hold what
		// the printer reports.
		if (getErrorLevel(event) < 2) {
			info.inkLevel = protocol.getShort(0);
			info.feedCount = protocol.getShort(2);
			info.cutCount = protocol.getShort(4);
			info.jamCount = protocol.getShort(6);
		}
		return event;
	}

	PrintEvent resetImage() {
		return exchange(SID_IMAGE_RESET, new byte[0]);
	}

	PrintEvent sendBoaImage(Bitmap bitmap, int width, int height, HexListener listener, byte[] shading, String json) {
		// Model 1 always sends 0x4000 = 16384 image bytes per frame.
		return sendBobImage(bitmap, width, height, listener, shading, json, BOA_CHUNK);
	}

	/** Starts the transfer of the bitmap, centred on a white width x height page, and returns. */
	PrintEvent sendBobImage(Bitmap bitmap, int width, int height, HexListener listener, byte[] shading, String json, int chunk) {
		PrintEvent event = new PrintEvent();
		// A chunk size of zero or less, for example a size query that reported 0, is refused
		// before any thread starts.
		if (chunk <= 0) {
			event.update(PrintState.ST_BUSY, PrintResult.E_NOT_SUPPORTED);
			return event;
		}
		// Encoding runs on the caller's thread. The sender thread gets a link() copy, so it opens
		// its own connection.
		imageSender = new ImageSender(link(), encode(bitmap, width, height), width, height, json, chunk, listener);
		imageSender.start();
		return event;
	}

	/** RGB, three bytes a pixel, rows top to bottom. */
	private static byte[] encode(Bitmap bitmap, int width, int height) {
		// Three bytes per pixel: a 600 x 800 page needs 1,440,000 bytes. The 0xFF fill makes the
		// margins around a smaller bitmap white.
		byte[] data = new byte[width * height * 3];
		Arrays.fill(data, (byte) 0xFF);
		// A larger bitmap is cut to its top-left width x height part. A smaller one is centred: a
		// bitmap 400 wide on a page 600 wide gives left = 100.
		int w = Math.min(bitmap.getWidth(), width);
		int h = Math.min(bitmap.getHeight(), height);
		int left = (width - w) / 2;
		int top = (height - h) / 2;
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			// Reads one row at a time, so the int buffer stays one row long.
			bitmap.getPixels(row, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++) {
				int p = ((top + y) * width + left + x) * 3;
				// Drops the alpha byte of the ARGB pixel and keeps red, green and blue in that
				// order.
				data[p] = (byte) (row[x] >> 16);
				data[p + 1] = (byte) (row[x] >> 8);
				data[p + 2] = (byte) row[x];
			}
		}
		return data;
	}

	PrintEvent cancelImage(HexListener listener) {
		PrintEvent event = new PrintEvent();
		// Cancelling needs a sender thread that is still running; otherwise the result is
		// E_NOT_INITIALIZE.
		if (imageSender == null || !imageSender.isAlive()) {
			event.update(PrintState.ST_BUSY, PrintResult.E_NOT_INITIALIZE);
			return event;
		}
		imageSender.cancel(listener);
		return event;
	}

	/** Starts printing the received image; a watcher thread reports the end to the listener. */
	PrintEvent startPrint(HexListener listener) {
		PrintEvent event = exchange(SID_PRINT, new byte[0]);
		// The watcher starts only on RET_OK, not on a warning. Progress is reset first so that
		// getPrintProgress does not show 100 left over from the last print.
		if (event.result == PrintResult.RET_OK) {
			printProgress = 0;
			printWatcher = new PrintWatcher(listener);
			printWatcher.start();
		}
		return event;
	}

	PrintEvent cancelPrint(HexListener listener) {
		// The flag is set before the cancel is sent, so the watcher stops reporting even if it is
		// in the middle of a poll.
		if (printWatcher != null) {
			printWatcher.cancelled = true;
		}
		// The cancel goes over a new link() connection, so it does not depend on this set's socket
		// being open.
		InstaxCommands link = link();
		PrintEvent event = link.connect();
		if (event.result == PrintResult.RET_OK) {
			event = link.exchange(SID_PRINT_CANCEL, new byte[0]);
			link.close();
		}
		// The listener gets the result in every case, including a failed connect.
		listener.onEvent(event);
		return event;
	}

	int getPrintProgress() {
		return printProgress;
	}

	/** Reads the hex file's records and starts FirmwareSender on them. */
	PrintEvent sendBobFirmware(String path, HexListener listener) {
		PrintEvent event = new PrintEvent();
		ArrayList<String> records = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			// Lines are trimmed, and blank lines are skipped.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (!line.trim().isEmpty()) {
					records.add(line.trim());
				}
			}
		} catch (IOException e) {
			DebugLog.write("sendBobFirmware: " + e.getMessage());
		}
		if (records.isEmpty()) {
			event.update(PrintState.ST_BUSY, PrintResult.E_NOT_FIRMWARE_DATA);
			return event;
		}
		firmwareSender = new FirmwareSender(config, sndId, SID_FIRMWARE_DATA, records, true, listener);
		firmwareSender.start();
		return event;
	}

	int getSndFirmwareProgress() {
		// 0 until a firmware send has been started.
		return firmwareSender == null ? 0 : firmwareSender.getProgress();
	}

	PrintEvent startFirmwareUpdate(HexListener listener) {
		// Returns at once; the flash thread reports its end through the listener.
		new FlashRomThread(config, sndId, SID_FIRMWARE_UPDATE, listener).start();
		return new PrintEvent();
	}

	/** flagA: not written (1), flagB: rewrites, gamma: retries, flagC: program number. */
	PrintEvent getBobFirmwareUpdateResult(PrinterStatus info) {
		PrintEvent event = exchange(SID_FIRMWARE_RESULT, new byte[0]);
		if (getErrorLevel(event) < 2) {
			info.flagA = protocol.getByte(0);
			info.flagB = protocol.getShort(2);
			info.gamma = protocol.getShort(4);
			info.flagC = protocol.getShort(6);
			// A nonzero flagA turns a successful exchange into E_FWUPDATE_FAIL.
			if (info.flagA != 0) {
				event.update(PrintState.ST_BUSY, PrintResult.E_FWUPDATE_FAIL);
			}
		}
		return event;
	}

	/** Sends DebugLog.write to InstaxSDK.log in the given folder; null stops it. */
	boolean setOutputLog(String folder) {
		// A path that is not an existing folder returns false and leaves logging as it was.
		if (folder != null && !new File(folder).isDirectory()) {
			return false;
		}
		DebugLog.setOutput(folder == null ? null : new File(folder, "InstaxSDK.log"));
		return true;
	}

	private static byte[] shorts(int... values) {
		// Each value becomes two big-endian bytes and bits above 16 are dropped: 0x12345 gives
		// 0x23, 0x45.
		byte[] data = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			data[2 * i] = (byte) (values[i] >> 8);
			data[2 * i + 1] = (byte) values[i];
		}
		return data;
	}

	private static void pause(int millis) {
		try {
			// An interrupt is only logged. The sleep simply ends early, and the thread's interrupt
			// flag is left cleared.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			DebugLog.write("pause: interrupted");
		}
	}

	/** Polls the print progress on its own connections until the print ends. */
	private class PrintWatcher extends Thread {
		private final HexListener listener;
		/**
		 * Set from the caller's thread by cancelPrint, so it is volatile.
		 */
		volatile boolean cancelled;

		PrintWatcher(HexListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			// One copy serves all polls; each poll opens a connection and closes it again.
			InstaxCommands link = link();
			while (!cancelled) {
				pause(PRINT_POLL_INTERVAL);
				PrintEvent event = link.connect();
				if (event.result == PrintResult.RET_OK) {
					event = link.exchange(SID_PRINT_PROGRESS, new byte[0]);
					link.close();
				}
				// Checked again after the round trip, so a cancel made during it stops any report.
				if (cancelled) {
					return;
				}
				// Only level-2 failures, including a failed connect, end the watch with a report;
				// warnings go on polling.
				if (getErrorLevel(event) >= 2) {
					listener.onEvent(event);
					return;
				}
				// The progress is the first reply byte in the copy's buffer, not in this set's
				// buffer.
				printProgress = link.protocol.getByte(0);
				// A value of 100 or more ends the watch; it is reported as ST_IDLE with RET_OK.
				if (printProgress >= 100) {
					event.update(PrintState.ST_IDLE, PrintResult.RET_OK);
					listener.onEvent(event);
					return;
				}
			}
		}
	}
}
