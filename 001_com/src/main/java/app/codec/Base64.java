/*
 * Builds Base64 lookup tables once in a static initializer and encodes byte arrays with them,
 * optionally inserting a CRLF separator after each 76 output characters. encodeBytes sizes the
 * output array up front and turns each full 3-byte group into four alphabet characters. It then
 * writes a trailing one or two bytes with '=' padding. encode and encodeLegacy both call
 * encodeBytes without line breaks.
 */
package app.codec;

public class Base64 {
    public static final int DEFAULT_FLAGS = 0;
    static final byte[] LINE_SEPARATOR = "\r\n".getBytes();
    /**
     * Indexed by ASCII code, holding the 6-bit Base64 value, or -1 for a byte outside the
     * alphabet.
     */
    private static byte[] DECODE_TABLE = new byte[255];
    private static byte[] ENCODE_TABLE = new byte[64];

    static {
        for (int i = 0; i < 255; i++) {
            DECODE_TABLE[i] = -1;
        }
        // Counting down with a byte variable is fine because every bound here is below 128;
        // uppercase gets 0–25, and the loops below give lowercase 26–51, digits 52–61, '+' 62 and
        // '/' 63.
        for (byte upper = 90; upper >= 65; upper = (byte) (upper - 1)) {
            DECODE_TABLE[upper] = (byte) (upper - 65);
        }
        for (byte lower = 122; lower >= 97; lower = (byte) (lower - 1)) {
            DECODE_TABLE[lower] = (byte) (lower - 71);
        }
        for (byte digit = 57; digit >= 48; digit = (byte) (digit - 1)) {
            DECODE_TABLE[digit] = (byte) (digit + 4);
        }
        byte[] decodeTable = DECODE_TABLE;
        decodeTable[43] = 62;
        decodeTable[47] = 63;
        // The encode table is the inverse mapping: index 0–25 uppercase, 26–51 lowercase, 52–61
        // digits, 62 '+', 63 '/'.
        for (int upperIndex = 0; upperIndex <= 25; upperIndex++) {
            ENCODE_TABLE[upperIndex] = (byte) (upperIndex + 65);
        }
        int lowerIndex = 26;
        int lowerOffset = 0;
        while (lowerIndex <= 51) {
            ENCODE_TABLE[lowerIndex] = (byte) (lowerOffset + 97);
            lowerIndex++;
            lowerOffset++;
        }
        int digitOffset = 0;
        int digitIndex = 52;
        while (digitIndex <= 61) {
            ENCODE_TABLE[digitIndex] = (byte) (digitOffset + 48);
            digitIndex++;
            digitOffset++;
        }
        byte[] encodeTable = ENCODE_TABLE;
        encodeTable[62] = 43;
        encodeTable[63] = 47;
    }

    public static byte[] encode(byte[] input) {
        return encodeBytes(input, false);
    }

    /**
     * input must not be null; an empty array gives an empty result even with breakLines, since
     * outLen 0 makes nLines 0.
     */
    public static byte[] encodeBytes(byte[] input, boolean breakLines) {
        int totalLen;
        int nLines;
        int outLen;
        // Four characters per started 3-byte group: a 4-byte input has 32 bits, so rem is 8, n54
        // is 1 and outLen is 8.
        int rem = (input.length * 8) % 24;
        int n54 = (input.length * 8) / 24;
        if (rem != 0) {
            outLen = (n54 + 1) * 4;
        } else {
            outLen = n54 * 4;
        }
        if (breakLines) {
            byte[] separator = LINE_SEPARATOR;
            if (separator.length == 0) {
                nLines = 0;
            } else {
                // One separator per started 76-character line; for outLen 8, nLines is 1 and
                // totalLen is 10, with that separator written at the very end.
                nLines = (int) Math.ceil(((float) outLen) / 76.0f);
            }
            totalLen = outLen + (separator.length * nLines);
        } else {
            nLines = 0;
            totalLen = outLen;
        }
        byte[] outArr = new byte[totalLen];
        int group = 0;
        int e = 0;
        int nBreaks = 0;
        // eol is the output position where the next separator goes; after the first break it
        // becomes 76*2+2 = 154, counting the earlier separator's bytes.
        int eol = 76;
        while (group < n54) {
            int temp = group * 3;
            byte byte0 = input[temp];
            byte byte1 = input[temp + 1];
            byte byte2 = input[temp + 2];
            // The low bits of byte0 and byte1 carry over into the second and third characters.
            byte b1 = (byte) (byte1 & 15);
            byte b0 = (byte) (byte0 & 3);
            // negative bytes carry sign bits after the shift; flip them off
            int shifted0 = byte0 >> 2;
            if ((byte0 & 128) != 0) {
                shifted0 ^= 192;
            }
            byte temp2 = (byte) shifted0;
            int shifted1 = byte1 >> 4;
            if ((byte1 & 128) != 0) {
                shifted1 ^= 240;
            }
            byte temp3 = (byte) shifted1;
            int shifted2 = byte2 >> 6;
            if ((byte2 & 128) != 0) {
                shifted2 ^= 252;
            }
            byte temp4 = (byte) shifted2;
            outArr[e] = ENCODE_TABLE[temp2];
            // The index stays in 0..63: the top four bits of byte1 form the low part and the two
            // low bits of byte0, shifted by 4, fill the top.
            outArr[e + 1] = ENCODE_TABLE[temp3 | (b0 << 4)];
            outArr[e + 2] = ENCODE_TABLE[temp4 | (b1 << 2)];
            // Masking with 63 makes the sign of byte2 irrelevant for the fourth character.
            outArr[e + 3] = ENCODE_TABLE[byte2 & 63];
            int outPos = e + 4;
            // A break can only land on a group boundary, which works because 76 is a multiple of
            // 4.
            if (breakLines && outPos == eol) {
                byte[] separator = LINE_SEPARATOR;
                System.arraycopy(separator, 0, outArr, outPos, separator.length);
                nBreaks++;
                eol = 76 * (nBreaks + 1) + (nBreaks * LINE_SEPARATOR.length);
                e = outPos + LINE_SEPARATOR.length;
            } else {
                e = outPos;
            }
            group++;
        }
        int mode = 0;
        int rem2 = rem;
        // rem 8 is one trailing byte, giving two characters and two '=' (61) pads; rem 16 is two
        // trailing bytes, giving three characters and one pad.
        if (rem2 == 8) {
            int temp5 = group * 3;
            byte byte02 = input[temp5];
            byte b0b = (byte) (byte02 & 3);
            int shifted = byte02 >> 2;
            // Same sign correction as in the loop, applied through mode: byte -1 shifts to -1, and
            // XOR 192 plus the byte cast gives 63.
            if ((byte02 & 128) != 0) {
                mode = 192;
            }
            int e2 = e + 1;
            outArr[e] = ENCODE_TABLE[(byte) (shifted ^ mode)];
            int padPos = e2 + 1;
            outArr[e2] = ENCODE_TABLE[b0b << 4];
            outArr[padPos] = 61;
            outArr[padPos + 1] = 61;
        } else if (rem2 == 16) {
            int temp6 = group * 3;
            byte byte03 = input[temp6];
            byte byte12 = input[temp6 + 1];
            byte b0b2 = (byte) (byte12 & 15);
            byte b1b = (byte) (byte03 & 3);
            int shifted0 = byte03 >> 2;
            byte temp1 = (byte) ((byte03 & 128) != 0 ? shifted0 ^ 192 : shifted0);
            int shifted1 = byte12 >> 4;
            byte[] table = ENCODE_TABLE;
            if ((byte12 & 128) != 0) {
                mode = 240;
            }
            byte temp12 = (byte) (shifted1 ^ mode);
            outArr[e] = table[temp1];
            outArr[e + 1] = ENCODE_TABLE[(b1b << 4) | temp12];
            outArr[e + 2] = ENCODE_TABLE[(byte) (b0b2 << 2)];
            outArr[e + 3] = 61;
        }
        // Writes the last separator when the final line is shorter than 76 characters; output
        // ending exactly on a break already has nBreaks equal to nLines.
        if (breakLines && nBreaks < nLines) {
            byte[] separator = LINE_SEPARATOR;
            System.arraycopy(separator, 0, outArr, totalLen - separator.length, separator.length);
        }
        return outArr;
    }

    /**
     * Instance form of encode; it reads no instance state.
     */
    public byte[] encodeLegacy(byte[] input) {
        return encodeBytes(input, false);
    }
}
