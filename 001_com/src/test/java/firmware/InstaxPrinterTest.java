/*
 * Robolectric tests that drive InstaxPrinter over TCP against a PrinterStandIn on a free loopback
 * port. Synchronous calls return a PrintEvent, which assertOk requires to be RET_OK in ST_IDLE.
 * Jobs that finish later, such as image transfer, printing and firmware, report through listener
 * into the events queue, and nextEvent takes them in order. So a test calls the method, asserts
 * the immediate result, and then takes the completion from the queue.
 */
package firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import firmware.PrintEvent.PrintResult;
import firmware.PrintEvent.PrintState;
import printerstub.PrinterStandIn;

/** Each job through InstaxPrinter against the printer stand-in, reached as the app's settings reach it. */
@RunWith(RobolectricTestRunner.class)
public class InstaxPrinterTest {
	private PrinterStandIn printer;
	private final LinkedBlockingQueue<PrintEvent> events = new LinkedBlockingQueue<>();
	/**
	 * Runs on whatever thread InstaxPrinter reports from, so events is a blocking queue that the
	 * test thread can wait on.
	 */
	private final HexListener listener = events::add;

	@Before
	public void startPrinter() throws Exception {
		// Port 0 lets the system pick a free port, which connect reads back through getPort.
		printer = new PrinterStandIn(0, "SP-2");
		Thread server = new Thread(printer::serve);
		// A daemon thread, so a serve loop that is still running can't keep the JVM alive after
		// the tests.
		server.setDaemon(true);
		server.start();
	}

	@After
	public void stopPrinter() throws Exception {
		printer.close();
	}

	private InstaxPrinter connect(int password) {
		InstaxPrinter client = new InstaxPrinter();
		// The tests pass -1 as the password before any password has been set.
		assertOk(client.initialize("127.0.0.1", printer.getPort(), password, null));
		return client;
	}

	private static void assertOk(PrintEvent event) {
		assertEquals(PrintResult.RET_OK, event.result);
		assertEquals(PrintState.ST_IDLE, event.state);
	}

	private PrintEvent nextEvent() throws InterruptedException {
		// Gives null after 30 s, which fails the test with "no event" rather than hanging.
		PrintEvent event = events.poll(30, TimeUnit.SECONDS);
		assertTrue("no event", event != null);
		return event;
	}

	@Test
	public void connectsAndReadsInformationAndStatus() {
		InstaxPrinter client = connect(-1);
		PrinterStatus info = new PrinterStatus();
		assertOk(client.getInstaxInfo(info));
		assertEquals("SP-2", info.message);
		assertEquals(0x0200, info.paperCount);
		assertEquals(3, info.maxValue);
		assertEquals(10, info.sent);
		assertEquals(600, info.errorCode);
		assertEquals(800, info.pageCount);
		assertOk(client.getStatus());
		// The keys are put in first because getFunctionVersion fills in the versions for the keys
		// the map already holds.
		Map<Integer, Integer> versions = new HashMap<>();
		versions.put(1, 0);
		versions.put(6, 0);
		assertOk(client.getFunctionVersion(versions));
		assertEquals(1, (int) versions.get(1));
		assertEquals(0, (int) versions.get(6));
		// A client that was never initialized is refused before any connection is made.
		assertEquals(PrintResult.E_NOT_INITIALIZE, new InstaxPrinter().getStatus().result);
	}

	@Test
	public void sendsAnImagePrintsItWithProgressAndReprints() throws Exception {
		InstaxPrinter client = connect(-1);
		Bitmap photo = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The call returns OK at once, and the end of the transfer arrives later as the event
		// taken next.
		assertOk(client.sendImage(photo, listener, "{\"copies\":1}"));
		assertOk(nextEvent());
		assertOk(client.startPrint(listener));
		// While the print runs, both the status query and a second startPrint report E_PRINTING.
		assertEquals(PrintResult.E_PRINTING, client.getStatus().result);
		assertEquals(PrintResult.E_PRINTING, client.startPrint(listener).result);
		assertOk(nextEvent());
		assertEquals(100, client.getPrintProgress());
		// Prints the image already sent again, without another sendImage.
		assertOk(client.startPrint(listener));
		assertOk(nextEvent());
		PrinterStatus info = new PrinterStatus();
		assertOk(client.getInstaxInfo(info));
		// sent read 10 before these two prints and 8 after them.
		assertEquals(8, info.sent);
		assertEquals(2, info.speed);
	}

	@Test
	public void modelOnePrintsWithoutSizeQueryAndCancels() throws Exception {
		printer.close();
		printer = new PrinterStandIn(0, "SP-1");
		new Thread(printer::serve).start();
		InstaxPrinter client = connect(-1);
		Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		assertOk(client.sendImage(photo, listener, null));
		assertOk(nextEvent());
		assertOk(client.startPrint(listener));
		// The event taken next is the cancel's. The sleep and the empty queue afterwards show that
		// the cancelled print sends no completion of its own.
		assertOk(client.cancelPrint(listener));
		assertOk(nextEvent());
		assertOk(client.getStatus());
		assertEquals(PrintResult.E_NOT_SUPPORTED, client.getAutoPowerOffTime(new PrinterStatus()).result);
		Thread.sleep(1000);
		assertTrue("the cancelled print reported", events.isEmpty());
	}

	@Test
	public void changesPasswordLocksAndSetsAutoPowerOff() {
		InstaxPrinter first = connect(-1);
		assertOk(first.changePassword(-1, 1234));
		// A client that connects with the wrong password is refused, while first, already
		// connected, keeps working and second connects with the new one.
		assertEquals(PrintResult.E_UNMATCH_PASS, new InstaxPrinter().initialize("127.0.0.1", printer.getPort(), 4321, null).result);
		InstaxPrinter second = connect(1234);

		assertOk(first.lock());
		// The lock is held per client: second is refused while first holds it, and can lock once
		// first unlocks.
		assertEquals(PrintResult.E_OTHER_USED, second.lock().result);
		assertOk(first.unlock());
		assertOk(second.lock());
		assertOk(second.unlock());

		PrinterStatus info = new PrinterStatus();
		info.inkLevel = 300;
		info.feedCount = 600;
		info.cutCount = 180;
		info.jamCount = 600;
		assertOk(second.setAutoPowerOffTime(info, 0));
		assertOk(second.setAutoPowerOffTime(info, 1));
		PrinterStatus read = new PrinterStatus();
		// The values set through second are read back through first, so they are kept by the
		// printer and not by the client.
		assertOk(first.getAutoPowerOffTime(read));
		assertEquals(300, read.inkLevel);
		assertEquals(180, read.cutCount);
	}

	/** Firmware 3.01 of the given size in 128-byte records, a linear address record at each 64 KiB. */
	private static File firmware(int kilobytes) throws Exception {
		File hex = File.createTempFile("firmware", ".hex");
		try (FileWriter out = new FileWriter(hex)) {
			byte[] data = new byte[128];
			// Every record starts with bytes 3 and 1, so after an update the printer reports
			// 0x0301.
			data[0] = 3;
			data[1] = 1;
			for (int address = 0; address < kilobytes * 1024; address += data.length) {
				// At each 64 KiB boundary a type-4 record sets the upper address to 0x0800 plus
				// the block number, so address 0x10000 gets base 0x08010000. At 264 KiB there are
				// 5 such records and 2112 data records.
				if (address % 0x10000 == 0) {
					out.write(HexParserTest.intel(4, 0, new byte[] { 0x08, (byte) (address >> 16) }) + "\r\n");
				}
				out.write(HexParserTest.intel(0, address & 0xFFFF, data) + "\r\n");
			}
			out.write(HexParserTest.intel(1, 0, new byte[0]) + "\r\n");
		}
		return hex;
	}

	@Test
	public void readsRepliesThatComeInTwoSegments() throws Exception {
		// a relay that passes each of the printer's replies on in two writes, 50 ms apart
		ServerSocket relay = new ServerSocket(0);
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket app = relay.accept();
					// No-delay keeps the two halves of each reply from being merged into one
					// segment on the way to the client.
					app.setTcpNoDelay(true);
					Socket toPrinter = new Socket("127.0.0.1", printer.getPort());
					pass(app.getInputStream(), toPrinter.getOutputStream(), false);
					// Only the printer's replies are split, and the client's requests pass through
					// whole.
					pass(toPrinter.getInputStream(), app.getOutputStream(), true);
				}
			} catch (Exception e) {
				// the relay closed
			}
		});
		accept.setDaemon(true);
		accept.start();
		try {
			InstaxPrinter client = new InstaxPrinter();
			assertOk(client.initialize("127.0.0.1", relay.getLocalPort(), -1, null));
			PrinterStatus info = new PrinterStatus();
			assertOk(client.getInstaxInfo(info));
			assertEquals("SP-2", info.message);
			File hex = firmware(4);
			assertOk(client.sendFirmware(hex.getPath(), listener));
			assertOk(nextEvent());
			assertOk(client.startFirmwareUpdate(listener));
			assertOk(nextEvent());
			assertOk(client.getInstaxInfo(info));
			assertEquals(0x0301, info.paperCount);
			hex.delete();
		} finally {
			relay.close();
		}
	}

	private static void pass(InputStream in, OutputStream out, boolean split) {
		Thread pipe = new Thread(() -> {
			byte[] buffer = new byte[0x10000];
			try {
				for (int length; (length = in.read(buffer)) > 0;) {
					// A one-byte read gives first = 0, which writes nothing and then the whole
					// byte after the sleep.
					int first = split ? length / 2 : length;
					out.write(buffer, 0, first);
					out.flush();
					if (split) {
						Thread.sleep(50);
						out.write(buffer, first, length - first);
						out.flush();
					}
				}
			} catch (Exception e) {
				// a side closed
			}
		});
		pipe.setDaemon(true);
		pipe.start();
	}

	@Test
	public void updatesFirmwareAboveTwoHundredFiftySixKilobytes() throws Exception {
		// 264 KiB beginning with version 3.01
		File hex = firmware(264);
		InstaxPrinter client = connect(-1);
		assertOk(client.sendFirmware(hex.getPath(), listener));
		assertOk(nextEvent());
		// Progress reads 100 once the transfer event has arrived.
		assertEquals(100, client.getSndFirmwareProgress());
		assertOk(client.startFirmwareUpdate(listener));
		assertOk(nextEvent());
		assertOk(client.getFirmwareUpdateResult());
		PrinterStatus info = new PrinterStatus();
		assertOk(client.getInstaxInfo(info));
		assertEquals(0x0301, info.paperCount);

		// the printer's refusal reaches the listener, not a later frame error
		assertOk(connect(-1).changePassword(-1, 1234));
		// The call still returns OK, and the refusal arrives as the event.
		assertOk(client.sendFirmware(hex.getPath(), listener));
		assertEquals(PrintResult.E_UNMATCH_PASS, nextEvent().result);

		try (FileWriter out = new FileWriter(hex)) {
			out.write("not a hex file\n");
		}
		// The call returns OK, and the rejection of the file arrives as the event.
		assertOk(client.sendFirmware(hex.getPath(), listener));
		assertEquals(PrintResult.E_NOT_FIRMWARE_DATA, nextEvent().result);
		hex.delete();
	}
}
