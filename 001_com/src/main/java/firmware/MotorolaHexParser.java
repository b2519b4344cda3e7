/*
 * Parses one Motorola S-record into the caller's data array and address. It verifies the
 * one's-complement checksum and requires that only line ends or a NUL follow it. Address width
 * follows the type: S1 to S3 carry 2 to 4 address bytes and S7 to S9 carry 4 to 2. S0 and S4 to S6
 * return 0 before any address is read.
 */
package firmware;

import java.util.Arrays;

public class MotorolaHexParser extends HexFieldParser {

	/**
	 * Parses one Motorola S-record. Returns the number of data bytes, 0 for a
	 * skipped record type, -1 for a termination record and -3 for a malformed
	 * record.
	 */
	public int parse(HexLine hexLine) {
		DebugLog.log("[FirmwareMotHex]AnalysisHex start");

		byte[] data = hexLine.data;
		long address = 0;
		int byteCount = 0;
		Cursor2 cursor = new Cursor2();
		byte recordType = 0;
		int ptr = 0;
		int count = 0;
		int addressMax = 0;
		byte[] buffer = null;

		if (hexLine.line[ptr] != 'S') {
			return -3;
		}
		ptr++;

		cursor.bytes = hexLine.line;
		cursor.offset = ptr;
		cursor.length = 1;
		if (!readHexByte(cursor)) {
			return -3;
		}
		ptr++;
		recordType = (byte) (cursor.value & 0xFF);

		cursor.bytes = hexLine.line;
		cursor.offset = ptr;
		cursor.length = 2;
		if (!readHexByte(cursor)) {
			return -3;
		}
		ptr += 2;
		byteCount = (int) (cursor.value & 0xFF);
		// The count covers address, data and checksum bytes, so data length is count minus
		// addressMax minus 1; e.g. S1 with count 0x13 (19) holds 16 data bytes.
		byte checksum = (byte) (byteCount & 0xFF);

		if ((recordType >= 4) && (recordType <= 6)) {
			return 0;
		} else if ((recordType >= 1) && (recordType <= 3)) {
			addressMax = recordType + 1;
		} else if (recordType == 0) {
			return 0;
		} else {
			addressMax = 11 - recordType;
		}

		cursor.bytes = hexLine.line;
		cursor.offset = ptr;
		cursor.length = 2 * addressMax;
		if (!readHexByte(cursor)) {
			return -3;
		}

		address = cursor.value;
		long tmp = cursor.value;
		long c = 0;
		// Adds each address byte to the checksum, lowest first; e.g. 0x1234 adds 0x34 then 0x12.
		for (int i = 0; i < addressMax; i++) {
			c = (char) (tmp & 0xFF);
			checksum += c;
			tmp >>= 8;
		}

		ptr += (2 * addressMax);
		// Termination records, type 7 and up, are read with no data bytes.
		if (recordType < 7) {
			if (byteCount < addressMax + 1 || (byteCount - addressMax - 1) > data.length) {
				return -3;
			}
			buffer = new byte[byteCount - addressMax + 1];
			Arrays.fill(buffer, (byte) 0);
			for (int i = 0; i < (byteCount - addressMax - 1); i++) {
				cursor.bytes = hexLine.line;
				cursor.offset = ptr;
				cursor.length = 2;
				if (!readHexByte(cursor)) {
					return -3;
				}
				buffer[i] = (byte) (cursor.value & 0xFF);
				ptr += 2;
				checksum += buffer[i];
			}
		}

		cursor.bytes = hexLine.line;
		cursor.offset = ptr;
		cursor.length = 2;
		if (!readHexByte(cursor)) {
			return -3;
		}

		checksum += (byte) (cursor.value & 0xFF);
		// Bytes plus checksum must total 0xFF, and type 7 skips this test.
		if (((checksum & 0xFF) != 0xFF) && (recordType != 7)) {
			return -3;
		}

		if (recordType < 7) {
			for (int i = 0; i < byteCount - addressMax - 1; i++) {
				data[i] = buffer[i];
			}
		}
		// This is set for termination records too, which then return -1 below.
		hexLine.address = address;

		ptr += 2;
		while (ptr < hexLine.line.length && (hexLine.line[ptr] == '\r' || hexLine.line[ptr] == '\n')) {
			ptr++;
		}
		// Anything but a line end after the checksum makes the record malformed.
		if (ptr < hexLine.line.length && hexLine.line[ptr] != '\0') {
			return -3;
		}
		if (recordType >= 7) {
			return -1;
		}

		count = byteCount - addressMax - 1;
		return count;
	}

}
