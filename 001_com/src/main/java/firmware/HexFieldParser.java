/*
 * Base for record parsers: a cursor marks a span of ASCII hex digits within a line, and
 * readHexByte turns that span into a number.
 */
package firmware;

import java.util.Arrays;

abstract class HexFieldParser {

	@SuppressWarnings("unused")
	class Cursor2 {
		byte[] bytes;
		int offset;
		int length;
		long value;
	};

	public class HexLine {
		byte[] line;
		long address;
		byte[] data;
	};

	/**
	 * Parses up to eight hex digits at offset into value; e.g. "1A" with length 2 gives 26. Longer
	 * spans zero value and fail; bad digits, an empty span or a span past the array end fail with
	 * value unchanged.
	 */
	boolean readHexByte(Cursor2 cursor) {

		if (cursor.length > 8) {
			cursor.value = 0;
			return false;
		}
		try {
			byte[] tmp = new byte[cursor.length];
			Arrays.fill(tmp, (byte) 0);
			for (int i = 0; i < cursor.length; i++) {
				tmp[i] = (byte) cursor.bytes[cursor.offset + i];
			}
			cursor.value = Long.decode("0x" + new String(tmp, "US-ASCII"));
		} catch (Exception e) {
			return false;
		}

		return true;
	}

}
