package firmware;

import java.nio.charset.StandardCharsets;

import firmware.PrintEvent.PrintResult;

/**
 * Sends one encoded image to the printer on its own connection: the start frame (size, width,
 * height, the print options' JSON), the data in chunks of SID 0x52 (4-byte offset + bytes), then
 * the end frame. Reports once to the listener, or to the cancel listener after a cancel.
 */
class ImageSender extends Thread {
	private final InstaxCommands link;
	private final byte[] data;
	private final int width;
	private final int height;
	private final String json;
	private final int chunk;
	private final HexListener listener;
	private volatile boolean cancelled;
	private volatile HexListener cancelListener;

	ImageSender(InstaxCommands link, byte[] data, int width, int height, String json, int chunk, HexListener listener) {
		this.link = link;
		this.data = data;
		this.width = width;
		this.height = height;
		this.json = json;
		this.chunk = chunk;
		this.listener = listener;
	}

	void cancel(HexListener listener) {
		cancelListener = listener;
		cancelled = true;
	}

	@Override
	public void run() {
		PrintEvent event = link.connect();
		if (event.result != PrintResult.RET_OK) {
			listener.onEvent(event);
			return;
		}
		byte[] options = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
		byte[] start = new byte[8 + options.length];
		putInt(start, 0, data.length);
		start[4] = (byte) (width >> 8);
		start[5] = (byte) width;
		start[6] = (byte) (height >> 8);
		start[7] = (byte) height;
		System.arraycopy(options, 0, start, 8, options.length);
		event = link.exchange(InstaxCommands.SID_IMAGE_START, start);
		for (int offset = 0; offset < data.length && event.result == PrintResult.RET_OK && !cancelled; offset += chunk) {
			int length = Math.min(chunk, data.length - offset);
			byte[] frame = new byte[4 + length];
			putInt(frame, 0, offset);
			System.arraycopy(data, offset, frame, 4, length);
			event = link.exchange(InstaxCommands.SID_IMAGE_DATA, frame);
		}
		if (cancelled) {
			event = link.exchange(InstaxCommands.SID_IMAGE_CANCEL, new byte[0]);
			link.close();
			cancelListener.onEvent(event);
			return;
		}
		if (event.result == PrintResult.RET_OK) {
			event = link.exchange(InstaxCommands.SID_IMAGE_END, new byte[0]);
		}
		link.close();
		listener.onEvent(event);
	}

	private static void putInt(byte[] buffer, int at, int value) {
		buffer[at] = (byte) (value >> 24);
		buffer[at + 1] = (byte) (value >> 16);
		buffer[at + 2] = (byte) (value >> 8);
		buffer[at + 3] = (byte) value;
	}
}
