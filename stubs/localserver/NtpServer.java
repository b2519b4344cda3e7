package localserver;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * STAND-IN for the public NTP pool the real-time template asks for the time: a small SNTP server
 * on this machine's loopback that answers each request with this machine's clock. The app reaches
 * it through its NTP server setting ("host:port", preference ntp_server_key), never a fixed
 * address. Run alone: java localserver.NtpServer [port].
 */
public final class NtpServer implements Closeable {

    /** Seconds from 1900 (NTP's epoch) to 1970. */
    private static final long EPOCH_OFFSET = 2208988800L;

    private final DatagramSocket socket;

    public NtpServer(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long receiveTime = System.currentTimeMillis();
                if (request.getLength() < 48) {
                    continue;
                }
                byte[] reply = new byte[48];
                // Leap indicator 0, the client's version, mode 4 (server); stratum 1.
                reply[0] = (byte) ((buffer[0] & 0x38) | 4);
                reply[1] = 1;
                reply[2] = buffer[2];
                reply[3] = (byte) -20;
                reply[12] = 'L';
                reply[13] = 'O';
                reply[14] = 'C';
                reply[15] = 'L';
                writeTimestamp(reply, 16, receiveTime);
                // Originate = the client's transmit time, as sent.
                System.arraycopy(buffer, 40, reply, 24, 8);
                writeTimestamp(reply, 32, receiveTime);
                writeTimestamp(reply, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a broken datagram: go on until closed
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + EPOCH_OFFSET;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        NtpServer server = new NtpServer(args.length > 0 ? Integer.parseInt(args[0]) : 12300);
        System.out.println("NTP stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
