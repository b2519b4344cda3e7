/*
 * Asks an SNTP server for the time over UDP and keeps the corrected time, in Unix milliseconds,
 * for getNtpTime. requestTime writes the local send time at byte 40 of a 48-byte buffer and then
 * blocks for the reply or the timeout. It reads the originate, receive and transmit timestamps
 * back from the same buffer. On any failure it returns false and leaves the earlier ntpTime in
 * place.
 */
package app.model;

import android.os.SystemClock;

import app.editor.InstaxUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SntpClient {

	private long ntpTime;
	private long responseTicks;
	private long roundTripDelay;

	private long readUint32(byte[] buffer, int bufferPosition) {
		int byte1 = buffer[bufferPosition];
		int byte2 = buffer[bufferPosition + 1];
		int byte3 = buffer[bufferPosition + 2];
		int byte4 = buffer[bufferPosition + 3];

		// Java bytes are signed; this maps negatives back to 128 to 255. For example, -1 (0xFF)
		// becomes 0x7F + 0x80 = 255, so the result is unsigned.
		if ((byte1 & 0x80) == 0x80) byte1 = (byte1 & 0x7f) + 0x80;
		if ((byte2 & 0x80) == 0x80) byte2 = (byte2 & 0x7f) + 0x80;
		if ((byte3 & 0x80) == 0x80) byte3 = (byte3 & 0x7f) + 0x80;
		if ((byte4 & 0x80) == 0x80) byte4 = (byte4 & 0x7f) + 0x80;

		return ((long) byte1 << 24)
				+ ((long) byte2 << 16)
				+ ((long) byte3 << 8)
				+ byte4;
	}

	private long readTimestamp(byte[] buffer, int bufferPosition) {
		long seconds = readUint32(buffer, bufferPosition);
		// NTP counts seconds from 1900; subtracting this offset moves them to the Unix epoch that
		// Java milliseconds use.
		long secondsSinceEpoch = seconds - 2208988800L;
		long frac = readUint32(buffer, bufferPosition + 4);
		// The 32-bit fraction is scaled to milliseconds, so 0x80000000 gives 500.
		long msFrac = frac * 1000 / 0x100000000L;
		return secondsSinceEpoch * 1000 + msFrac;
	}

	private void writeTimestamp(byte[] buffer, int bufferPosition, long time) {
		long secondsSinceEpoch = time / 1000;
		long seconds = secondsSinceEpoch + 2208988800L;
		long msFrac = time - (secondsSinceEpoch * 1000);
		long frac = msFrac * 0x100000000L / 1000;
		buffer[bufferPosition++] = (byte) (seconds >> 24);
		buffer[bufferPosition++] = (byte) (seconds >> 16);
		buffer[bufferPosition++] = (byte) (seconds >> 8);
		buffer[bufferPosition++] = (byte) (seconds >> 0);
		buffer[bufferPosition++] = (byte) (frac >> 24);
		buffer[bufferPosition++] = (byte) (frac >> 16);
		buffer[bufferPosition++] = (byte) (frac >> 8);
		// The lowest fraction byte gets a random value instead of the computed fraction bits.
		buffer[bufferPosition++] = (byte) (Math.random() * 255.0);
	}

	public long getNtpTime() {
		return ntpTime;
	}

	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			// A setting may name the server as "host:port"; the port is 123 otherwise.
			int port = 123;
			// Requiring colon > 0 means a leading colon is not read as a port; a non-numeric port
			// throws and ends in the false return.
			int colon = host.lastIndexOf(':');
			if (colon > 0) {
				port = Integer.parseInt(host.substring(colon + 1));
				host = host.substring(0, colon);
			}
			InetAddress address;
			try {
				address = InetAddress.getByName(host);
			} catch (UnknownHostException e) {
				address = InetAddress.getByName("pool.ntp.org");
			}
			byte[] buffer = new byte[48];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, port);
			buffer[0] = 0x1B;
			long requestTicks = System.currentTimeMillis();
			long requestTime = SystemClock.elapsedRealtime();
			writeTimestamp(buffer, 40, requestTicks);
			socket.send(request);
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			// Reply time on the wall clock is the send time plus the monotonic time elapsed, so a
			// wall-clock change during the wait does not skew it.
			long responseTime = requestTicks + (responseTicks - requestTime);
			long originateTime = readTimestamp(buffer, 24);
			long receiveTime = readTimestamp(buffer, 32);
			long transmitTime = readTimestamp(buffer, 40);
			long roundTripTime = responseTime - requestTicks - (transmitTime - receiveTime);
			// Example: originate 1000, receive 1600, transmit 1610 and reply 1020 give an offset
			// of (600 + 590) / 2 = 595, a round trip of 20 - 10 = 10, and ntpTime 1020 + 595 =
			// 1615.
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
			ntpTime = responseTime + clockOffset;
			this.responseTicks = responseTicks;
			this.roundTripDelay = roundTripTime;
			return true;
		} catch (Exception e) {
			InstaxUtil.logDebug("SntpClient", "request time failed: " + e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
