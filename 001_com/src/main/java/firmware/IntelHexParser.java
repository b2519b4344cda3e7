/*
 * Parses Intel HEX records one line at a time, verifying each checksum and copying data into the
 * caller's array. Type 2 and 4 records set a base address kept in the instance and added to later
 * data addresses, so one parser must see a file's lines in order.
 */
package firmware;

import java.util.Arrays;

public class IntelHexParser extends HexFieldParser {
	private byte[] buffer = new byte[1024];
	private Cursor2 cursor = new Cursor2();
	/**
	 * Starts at 0 until an address record sets it.
	 */
	private long baseAddress;

	/**
	 * Parses one Intel HEX record. Returns the number of data bytes, 0 for an
	 * unsupported record type, -1 for the end record, -2 for an address record,
	 * -3 for a malformed record and -4 for an address out of range.
	 */
	public int parse(HexLine hexLine) {
		DebugLog.log("[FirmwareIntelHex]AnalysisHex start");

		byte checksum, recordType;
		int byteCount;

		byte[] data = hexLine.data;
		long address = 0;

		// After the colon come the count at 1, the offset at 3, the type at 7 and data from 9,
		// with two hex digits per byte, then the checksum.
		if (hexLine.line[0] != ':') {
			DebugLog.log("ERR_HEXFAULT");
			return -3;
		}

		cursor.bytes = hexLine.line;
		cursor.offset = 1;
		cursor.length = 2;
		if (!readHexByte(cursor)) {
			DebugLog.log("ERR_HEXFAULT");
			return -3;
		}
		byteCount = (int) (cursor.value & 0xFFFF);
		// Byte sums wrap mod 256; e.g. 01 00 00 00 41 sums to 0x42, so checksum BE gives 0x100 and
		// passes.
		checksum = (byte) (byteCount & 0xFF);

		cursor.bytes = hexLine.line;
		cursor.offset = 3;
		cursor.length = 4;
		if (!readHexByte(cursor)) {
			DebugLog.log("ERR_HEXFAULT");
			return -3;
		}
		address = cursor.value;
		checksum += ((address >> 8) & 0xFF);
		checksum += (address & 0xFF);

		cursor.bytes = hexLine.line;
		cursor.offset = 7;
		cursor.length = 2;
		if (!readHexByte(cursor)) {
			DebugLog.log("ERR_HEXFAULT");
			return -3;
		}
		recordType = (byte) (cursor.value & 0xFF);
		checksum += recordType;

		int dataOffset;
		int i;
		Arrays.fill(buffer, (byte) 0);
		if (buffer == null) {
			DebugLog.log("ERR_HEXFAULT");
			return -3;
		}
		Arrays.fill(buffer, (byte) 0);
		dataOffset = 9;
		// Two digits cap byteCount at 255, which fits the 1024-byte buffer.
		for (i = 0; i < byteCount; ++i) {
			cursor.bytes = hexLine.line;
			cursor.offset = dataOffset;
			cursor.length = 2;
			if (!readHexByte(cursor)) {
				DebugLog.log("ERR_HEXFAULT");
				return -3;
			}
			buffer[i] = (byte) (cursor.value & 0xFF);
			checksum += buffer[i];
			dataOffset += 2;
		}

		cursor.bytes = hexLine.line;
		cursor.offset = dataOffset;
		cursor.length = 2;
		if (!readHexByte(cursor)) {
			DebugLog.log("ERR_HEXFAULT");
			return -3;
		}
		checksum += (byte) (cursor.value & 0xFF);
		if ((checksum & 0xFF) != 0) {
			DebugLog.log("ERR_HEXFAULT");
			return -3;
		}

		switch (recordType) {
		case 0:
			if (byteCount > data.length) {
				DebugLog.log("ERR_HEXFAULT");
				return -3;
			}
			for (i = 0; i < byteCount; ++i) {
				data[i] = buffer[i];
			}

			// An out-of-range address returns -4 after the data has already been copied.
			if ((address + baseAddress) < 0 || (address + baseAddress + byteCount - 1) >= 0xffffffffL) {
				DebugLog.log("ERR_ADDREESSFAULT");
				return -4;
			}
			hexLine.address = address + baseAddress;
			break;
		// The end record is checked like a data record, then returns -1 below.
		case 1:
			if (byteCount > data.length) {
				DebugLog.log("ERR_HEXFAULT");
				return -3;
			}
			for (i = 0; i < byteCount; ++i) {
				data[i] = buffer[i];
			}
			if ((address + baseAddress) < 0 || (address + baseAddress + byteCount - 1) >= 0xffffffffL) {
				DebugLog.log("ERR_ADDREESSFAULT");
				return -4;
			}
			hexLine.address = address + baseAddress;
			break;
		case 2:
			// Segment address: the data bytes read big-endian, times 16, plus the offset field;
			// e.g. 12 00 with offset 0 gives 0x12000.
			baseAddress = 0;
			for (i = 0; i < byteCount; ++i) {
				baseAddress <<= 8;
				baseAddress += (0xff & buffer[i]);
			}
			baseAddress <<= 4;
			baseAddress += address;

			DebugLog.log("RET_NOWRITE");
			return -2;
		case 4:
			// Linear address: the first two data bytes become the upper 16 bits; e.g. 08 00 gives
			// 0x08000000.
			baseAddress = 0;
			for (i = 0; i < 2; ++i) {
				baseAddress <<= 8;
				baseAddress += (0xff & buffer[i]);
			}
			baseAddress <<= 16;
			baseAddress += address;

			DebugLog.log("RET_NOWRITE");
			return -2;
		// Other types still pass the checksum check and then return 0.
		default:
			DebugLog.log("ERR_NOSUPPORT");
			return 0;
		}

		if (recordType == 1) {
			DebugLog.log("RET_ENDRECORD");
			return -1;
		}

		return byteCount;
	}

}
