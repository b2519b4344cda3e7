/*
 * Checks the codes both parsers return, one record at a time: the data byte count, 0 for the Intel
 * type 3 record and the S0 header, -1 for an end record, -2 for an Intel address-base record, -3
 * for a malformed record and -4 for data past the address range. One parser and one HexLine are
 * reused, so a base set by one record applies to the records after it.
 */
package firmware;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Intel hex and Motorola S-record rules FirmwareSender decodes firmware with. */
public class HexParserTest {

	/** One Intel hex record with its checksum. */
	static String intel(int type, int address, byte[] data) {
		StringBuilder record = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
		// The checksum is the two's complement of the byte sum mod 256, and only the low 8 bits
		// are kept, so signed or unmasked terms don't change it: for :0300300002337A1E the sum is
		// 0xE2, and -0xE2 & 255 gives 0x1E.
		int sum = data.length + (address >> 8) + address + type;
		for (byte b : data) {
			record.append(String.format("%02X", b & 255));
			sum += b;
		}
		return record.append(String.format("%02X", -sum & 255)).toString();
	}

	private static int parse(HexFieldParser parser, String record, HexFieldParser.HexLine line) {
		line.line = record.getBytes();
		// 256 bytes hold any count that a one-byte length field can declare.
		line.data = new byte[256];
		return parser instanceof IntelHexParser ? ((IntelHexParser) parser).parse(line) : ((MotorolaHexParser) parser).parse(line);
	}

	@Test
	public void intelRecordsKeepTheirBaseAndRejectBadOnes() {
		IntelHexParser parser = new IntelHexParser();
		HexFieldParser.HexLine line = parser.new HexLine();
		assertEquals(3, parse(parser, ":0300300002337A1E", line));
		assertEquals(0x30, line.address);
		assertEquals(0x33, line.data[1]);
		// Type 4 sets the upper 16 address bits to 0x0800, so the data at 0x10 on the next record
		// lands at 0x08000010.
		assertEquals(-2, parse(parser, intel(4, 0, new byte[] { 0x08, 0x00 }), line));
		assertEquals(2, parse(parser, intel(0, 0x10, new byte[] { 1, 2 }), line));
		assertEquals(0x08000010L, line.address);
		// Type 2 gives a segment base of 0x1200 × 16 = 0x12000, which replaces the earlier linear
		// base.
		assertEquals(-2, parse(parser, intel(2, 0, new byte[] { 0x12, 0x00 }), line));
		assertEquals(1, parse(parser, intel(0, 0, new byte[] { 1 }), line));
		assertEquals(0x12000L, line.address);
		assertEquals(0, parse(parser, intel(3, 0, new byte[] { 0, 0, 0, 0 }), line));
		assertEquals(-1, parse(parser, ":00000001FF", line));
		assertEquals(-3, parse(parser, ":0300300002337A1F", line));
		assertEquals(-3, parse(parser, "0300300002337A1E", line));
		assertEquals(-3, parse(parser, ":03003000023G7A1E", line));
		assertEquals(-2, parse(parser, intel(4, 0, new byte[] { (byte) 0xFF, (byte) 0xFF }), line));
		// With base 0xFFFF0000, two bytes at 0xFFFF would end past 0xFFFFFFFF.
		assertEquals(-4, parse(parser, intel(0, 0xFFFF, new byte[] { 1, 2 }), line));
	}

	@Test
	public void motorolaRecordsGiveDataAndEndAndRejectBadOnes() {
		MotorolaHexParser parser = new MotorolaHexParser();
		HexFieldParser.HexLine line = parser.new HexLine();
		assertEquals(0, parse(parser, "S00600004844521B", line));
		// The count 06 covers two address bytes, three data bytes and the checksum, and 0xE3 is
		// the ones' complement of 06+10+00+01+02+03 = 0x1C.
		assertEquals(3, parse(parser, "S1061000010203E3", line));
		assertEquals(0x1000, line.address);
		assertEquals(3, line.data[2]);
		assertEquals(2, parse(parser, "S2060800000102EE", line));
		assertEquals(0x080000, line.address);
		assertEquals(1, parse(parser, "S306080000000AE7", line));
		assertEquals(0x08000000L, line.address);
		assertEquals(-1, parse(parser, "S9031000EC", line));
		assertEquals(-3, parse(parser, "S1061000010203E4", line));
		assertEquals(-3, parse(parser, "S1061000010203E3FF", line));
		assertEquals(-3, parse(parser, "X1061000010203E3", line));
	}
}
