package printerstub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Wi-Fi photo printer (a device, which is not rebuilt): a TCP server that answers
 * the app's request frames (firmware.PrinterProtocol, command codes as in firmware.InstaxCommands)
 * from the state that what it is sent builds: password, lock, auto power-off times, the received
 * image and its options, film count and print count going down and up as it prints, firmware
 * blocks and update results. Each connection gets its own thread; each request gets exactly one
 * reply in one write.
 *
 * Start: java -cp target/classes printerstub.PrinterStandIn PORT [MODEL NAME, default SP-2] [FILMS, default 10]
 * [FIRMWARE VERSION in hex, default 0200]
 */
public class PrinterStandIn {
	private static final int CHUNK = 61440;
	private static final int PRINT_MILLIS = 1500;
	private static final int FIRMWARE_MAX = 4 << 20;
	private static final int BLOCK = 1024;

	private final ServerSocket server;
	private final String name;
	private final int maxWidth;
	private final int maxHeight;
	private final byte[] functionVersions = { 1, 1, 1, 1, 1, 0, 0, 0 };

	private int firmwareVersion;
	private int printCount;
	private int battery = 3;
	private int films;
	private int password;
	private boolean passwordEnabled;
	private boolean locked;
	private int lockOwner;
	private final short[] autoSleep = { 600, 600, 600, 600 };
	private byte[] image;
	private String imageOptions;
	private int received;
	private boolean imageReady;
	private long printStart;
	private byte[] firmware;
	private int blocks;
	private boolean firmwareReady;
	private int notWrite;
	private int rewriteCount;
	private int retryCount;
	private int programNo;

	public PrinterStandIn(int port, String name) throws IOException {
		this(port, name, 10, 0x0200);
	}

	/** A printer holding films and running firmwareVersion at the start. */
	public PrinterStandIn(int port, String name, int films, int firmwareVersion) throws IOException {
		this.server = new ServerSocket(port);
		this.name = name;
		this.films = films;
		this.firmwareVersion = firmwareVersion;
		this.maxWidth = name.equals("SP-1") ? 480 : name.equals("SP-3") ? 800 : 600;
		this.maxHeight = name.equals("SP-1") ? 640 : 800;
	}

	public static void main(String[] args) throws IOException {
		PrinterStandIn printer = new PrinterStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "SP-2",
				args.length > 2 ? Integer.parseInt(args[2]) : 10, args.length > 3 ? Integer.parseInt(args[3], 16) : 0x0200);
		System.out.println("printer stand-in " + printer.name + " on port " + printer.getPort());
		printer.serve();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The options (JSON) that came with the last image, null if none came. */
	public synchronized String getImageOptions() {
		return imageOptions;
	}

	/** Accepts connections until close. */
	public void serve() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread session = new Thread(() -> session(socket));
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	private void session(Socket socket) {
		try (Socket s = socket) {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] head = new byte[4];
				in.readFully(head);
				byte[] frame = new byte[Math.max(16, ((head[2] & 255) << 8) | (head[3] & 255))];
				System.arraycopy(head, 0, frame, 0, 4);
				in.readFully(frame, 4, frame.length - 4);
				out.write(answer(frame));
				out.flush();
			}
		} catch (IOException e) {
			// the app closed the connection
		}
	}

	private boolean printing() {
		return printStart != 0 && System.currentTimeMillis() - printStart < PRINT_MILLIS;
	}

	private synchronized byte[] answer(byte[] frame) {
		int sid = frame[1] & 255;
		ByteBuffer request = ByteBuffer.wrap(frame);
		int sndId = request.getInt(4);
		int jobId = request.getShort(8) & 0xFFFF;
		ByteBuffer data = ByteBuffer.wrap(frame, 12, frame.length - 16).slice();
		int sum = 0;
		for (int i = 0; i < frame.length - 4; i++) {
			sum += frame[i] & 255;
		}
		if (frame[0] != '$' || ((sum + (request.getShort(frame.length - 4) & 0xFFFF)) & 0xFFFF) != 0xFFFF) {
			return reply(frame, 241, new byte[0]);
		}
		if (passwordEnabled && jobId != password && sid != 0xC0 && sid != 0xC5 && sid != 0xC6) {
			return reply(frame, 247, new byte[0]);
		}
		if (locked && lockOwner != sndId && (sid >= 0xD0 || sid == 0x52)) {
			return reply(frame, 160, new byte[0]);
		}
		ByteBuffer out = ByteBuffer.allocate(16);
		int code = 0;
		switch (sid) {
		case 0xC0: // name
			out.put(name.getBytes(StandardCharsets.US_ASCII));
			break;
		case 0xC1: // version
			out.putInt(firmwareVersion).putInt(1).putInt(printCount);
			break;
		case 0xC2: // parameters
		case 0xC3:
			out.putShort((short) battery).putShort((short) films).putShort((short) maxWidth).putShort((short) maxHeight);
			break;
		case 0xC4: // image sizes
			out.putInt(CHUNK).putInt(maxWidth * maxHeight * 3);
			break;
		case 0xC5: // password enabled
			out.put((byte) (passwordEnabled ? 1 : 0));
			break;
		case 0xC6: // check password
			out.put((byte) (!passwordEnabled || (data.getShort(0) & 0xFFFF) == password ? 1 : 0));
			break;
		case 0xC7: // status
			code = printing() ? 163 : 0;
			break;
		case 0xC8: // function versions
			out.put(functionVersions);
			break;
		case 0xC9: // shading table, one byte a column and colour
			out = ByteBuffer.allocate(Math.max(16, data.getShort(0) & 0xFFFF));
			while (out.hasRemaining()) {
				out.put((byte) 0x80);
			}
			break;
		case 0xCA: // print progress
			out.put((byte) (printStart == 0 ? 0 : Math.min(100, (System.currentTimeMillis() - printStart) * 100 / PRINT_MILLIS)));
			break;
		case 0xCB: // firmware update result
			out.put((byte) notWrite).put((byte) 0).putShort((short) rewriteCount).putShort((short) retryCount).putShort((short) programNo);
			break;
		case 0xD0: // change password: old, new
			if (passwordEnabled && (data.getShort(0) & 0xFFFF) != password) {
				code = 247;
			} else {
				password = data.getShort(2) & 0xFFFF;
				passwordEnabled = password != 0xFFFF;
			}
			break;
		case 0xD1: // lock / unlock
			locked = data.get(0) != 0;
			lockOwner = sndId;
			break;
		case 0xD2: // power off
			locked = false;
			printStart = 0;
			break;
		case 0xB6: // auto power-off times: mode 0 reads, 2 and 3 write
			for (int i = 0; i < 4; i++) {
				if (data.get(0) != 0) {
					autoSleep[i] = data.getShort(1 + 2 * i);
				}
				out.putShort(autoSleep[i]);
			}
			break;
		case 0xD4: // image reset
		case 0xD8: // image cancel
			image = null;
			imageReady = false;
			break;
		case 0xD5: // image start: size, width, height, options
			int size = data.getInt(0);
			int width = data.getShort(4);
			int height = data.getShort(6);
			if (width > maxWidth || height > maxHeight || size != width * height * 3) {
				code = 161;
				break;
			}
			image = new byte[size];
			imageOptions = frame.length > 24 ? new String(frame, 20, frame.length - 24, StandardCharsets.UTF_8) : null;
			received = 0;
			imageReady = false;
			break;
		case 0x52: // image data: offset, bytes
			int offset = data.getInt(0);
			int length = data.remaining() - 4;
			if (image == null || offset != received || offset + length > image.length) {
				code = 161;
				break;
			}
			System.arraycopy(frame, 16, image, offset, length);
			received += length;
			break;
		case 0xD6: // image end
			imageReady = image != null && received == image.length;
			code = imageReady ? 0 : 161;
			break;
		case 0xD7: // print the received image (again, for a reprint)
			if (!imageReady) {
				code = 161;
			} else if (films == 0) {
				code = 244;
			} else if (printing()) {
				code = 163;
			} else {
				films--;
				printCount++;
				printStart = System.currentTimeMillis();
			}
			break;
		case 0xD9: // print cancel
			printStart = 0;
			break;
		case 0xB8: // keep awake during the firmware transfer
			break;
		case 0xBF: // firmware transfer begins
		case 0xB5: // firmware transfer abandoned
			firmware = null;
			firmwareReady = false;
			break;
		case 0xA0: // firmware start address, length
			int total = data.getInt(4);
			if (total <= 0 || total > FIRMWARE_MAX || total % BLOCK != 0) {
				code = 161;
				break;
			}
			firmware = new byte[total];
			blocks = 0;
			break;
		case 0xA1: // firmware block: number, 1024 bytes
			int block = data.getInt(0);
			if (firmware == null || block > blocks || (block + 1) * BLOCK > firmware.length || data.remaining() != 4 + BLOCK) {
				code = 161;
				break;
			}
			System.arraycopy(frame, 16, firmware, block * BLOCK, BLOCK);
			blocks = Math.max(blocks, block + 1);
			out.putInt(block);
			break;
		case 0xA2: // firmware transfer complete?
			firmwareReady = firmware != null && blocks * BLOCK == firmware.length;
			code = firmwareReady ? 0 : 161;
			break;
		case 0xA3: // apply the firmware
			if (!firmwareReady) {
				notWrite = 1;
				retryCount++;
				code = 161;
				break;
			}
			notWrite = 0;
			rewriteCount++;
			// the firmware image begins with its version, big-endian
			firmwareVersion = ((firmware[0] & 255) << 8) | (firmware[1] & 255);
			firmwareReady = false;
			firmware = null;
			break;
		case 0xA7: // flash program request
			programNo++;
			out.putShort((short) 0).putShort((short) programNo);
			break;
		default:
			code = 242;
		}
		return reply(frame, code, out.array());
	}

	private byte[] reply(byte[] frame, int code, byte[] payload) {
		byte[] reply = new byte[20 + payload.length];
		reply[0] = '*';
		reply[1] = frame[1];
		reply[2] = (byte) (reply.length >> 8);
		reply[3] = (byte) reply.length;
		System.arraycopy(frame, 4, reply, 4, 4);
		reply[12] = (byte) code;
		// film empty: none left in the pack once the last one is out
		reply[15] = (byte) (films == 0 && !printing() ? 15 : 0);
		System.arraycopy(payload, 0, reply, 16, payload.length);
		int sum = 0;
		for (int i = 0; i < reply.length - 4; i++) {
			sum += reply[i] & 255;
		}
		reply[reply.length - 4] = (byte) (~sum >> 8);
		reply[reply.length - 3] = (byte) ~sum;
		reply[reply.length - 2] = '\r';
		reply[reply.length - 1] = '\n';
		return reply;
	}
}
