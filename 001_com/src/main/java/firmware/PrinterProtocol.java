/*
 * Builds command frames for a printer link, then checks and parses the printer's replies.
 * buildFrame fills the send buffer and clears the receive state. receiveFrame, or setReceiveBuffer
 * with setReceiveLength, fills the receive buffer. checkResponseFrame then matches the reply
 * against the sent frame and turns its result code into a PrintEvent, and the get methods read
 * status bits and payload fields from that same reply. Both kinds of frame end in a complemented
 * 16-bit byte sum followed by CR LF, and checkResponseFrame reads the send buffer, so a frame must
 * be built before a reply is checked.
 */
package firmware;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import firmware.PrintEvent.PrintResult;
import firmware.PrintEvent.PrintState;

class PrinterProtocol {
    /**
     * Smallest valid reply: 12 header bytes, the result code at byte 12, status bytes 13 to 15,
     * then 2 checksum bytes and CR LF.
     */
    private static int headerLength = 20;
    /**
     * Bytes a sent frame adds to its payload: 12 header bytes plus 2 checksum bytes and CR LF.
     */
    static int frameOverhead = 16;
    /**
     * Offset where the reply payload starts; every payload getter adds it to its idx.
     */
    private static int statusOffset = 16;
    /**
     * Base for the status bytes: the getters read byte 14 (statusIndex + 1) and byte 15
     * (statusIndex + 2).
     */
    private static int statusIndex = 13;
    private byte crByte;
    private byte lfByte;
    private byte[] sendBuffer;
    private int sendLength;
    private byte[] receiveBuffer;
    private int receiveLength;

    PrinterProtocol() {
        this.crByte = (byte) 13;
        this.lfByte = (byte) 10;
        this.sendBuffer = new byte[0];
        this.sendLength = 0;
        this.receiveBuffer = new byte[0];
        this.receiveLength = 0;
    }

    // The byte sum plus the stored 16-bit checksum must be 0xFFFF, followed by CR LF.
    private boolean verifyChecksum(byte[] buf, int length) {
        int i;
        int idx = 0;
        // The loop stops with i at length - 4, so the stored checksum is read from the two bytes
        // after the summed ones, and CR LF from the two bytes after that.
        for (i = 0; i < length - 4; i++) {
            idx += buf[i] & 255;
        }
        int crc16 = 65535 & (((buf[i] & 255) << 8) | (buf[i + 1] & 255));
        if (((crc16 + idx) & 65535) != 65535) {
            return false;
        }
        if (!(buf[i + 2] == this.crByte && buf[i + 3] == this.lfByte)) {
            return false;
        }
        return true;
    }

    // Appends the complemented byte sum (big-endian, 16 bits) and CR LF after the first length bytes.
    private void writeChecksum(byte[] buf, int length) {
        int i;
        int idx = 0;
        for (i = 0; i < length; i++) {
            idx += buf[i] & 255;
        }
        // Complementing makes the sum plus the stored value equal 0xFFFF in the low 16 bits. With
        // a sum of 0x0123 over bytes 0 to 11, bytes 12 and 13 get 0xFE and 0xDC, and bytes 14 and
        // 15 get CR and LF.
        idx = ~idx;
        // After the loop, i equals length. The steps below place the high byte at length, the low
        // byte at length + 1, and CR LF at length + 2 and length + 3, so buf needs four spare
        // bytes.
        i++;
        buf[length] = (byte) ((idx >> 8) & 255);
        length = i + 1;
        buf[i] = (byte) (idx & 255);
        buf[length] = this.crByte;
        buf[length + 1] = this.lfByte;
    }

    void buildFrame(int SndID, short SID, byte[] data, int dataLen, int cmdType) {
        // The total size includes the 16 overhead bytes and goes big-endian into bytes 2 and 3.
        // Clearing the receive buffer here keeps a stale reply from being checked against the new
        // frame.
        this.sendLength = frameOverhead + dataLen;
        this.receiveLength = 0;
        this.sendBuffer = new byte[this.sendLength];
        this.receiveBuffer = new byte[0];
        // Layout: a 0x24 start byte, the low byte of SID, the size, a 4-byte SndID and a 2-byte
        // cmdType (both big-endian), two zero bytes, and the payload from byte 12.
        this.sendBuffer[0] = (byte) 36;
        this.sendBuffer[1] = (byte) (SID & 255);
        this.sendBuffer[2] = (byte) ((this.sendLength >> 8) & 255);
        this.sendBuffer[3] = (byte) (this.sendLength & 255);
        this.sendBuffer[4] = (byte) ((SndID >> 24) & 255);
        this.sendBuffer[5] = (byte) ((SndID >> 16) & 255);
        this.sendBuffer[6] = (byte) ((SndID >> 8) & 255);
        this.sendBuffer[7] = (byte) (SndID & 255);
        this.sendBuffer[8] = (byte) ((cmdType >> 8) & 255);
        this.sendBuffer[9] = (byte) (cmdType & 255);
        this.sendBuffer[10] = (byte) 0;
        this.sendBuffer[11] = (byte) 0;
        if (dataLen > 0) {
            System.arraycopy(data, 0, this.sendBuffer, 12, dataLen);
        }
        // The checksum covers every byte before it, header and payload alike.
        writeChecksum(this.sendBuffer, this.sendLength - 4);
        if (SID != 82) {
            DebugLog.log(String.format("SID:0x%02X", new Object[]{SID}));
            DebugLog.log(String.format("SndID:0x%08X", new Object[]{SndID}));
        }
    }

    PrintEvent checkResponseFrame(int tick) {
        PrintState state = PrintState.ST_BUSY;
        PrintResult result = PrintResult.RET_OK;
        PrintEvent event = new PrintEvent();
        // Anything shorter than a bare reply is a framing error and leaves the state at ST_BUSY.
        if (this.receiveLength < headerLength) {
            event.update(state, PrintResult.E_RCV_FRAME);
            return event;
        }
        byte ACK = this.receiveBuffer[0];
        short ReceivedSID = (short) (this.receiveBuffer[1] & 255);
        int ReceivedSize = ((this.receiveBuffer[2] & 255) << 8) | (this.receiveBuffer[3] & 255);
        int ReceivedSndID = ((((this.receiveBuffer[4] & 255) << 24) | ((this.receiveBuffer[5] & 255) << 16)) | ((this.receiveBuffer[6] & 255) << 8)) | (this.receiveBuffer[7] & 255);
        int ResultCode = this.receiveBuffer[12] & 255;
        short SentSID = (short) (this.sendBuffer[1] & 255);
        int SentSndID = ((((this.sendBuffer[4] & 255) << 24) | ((this.sendBuffer[5] & 255) << 16)) | ((this.sendBuffer[6] & 255) << 8)) | (this.sendBuffer[7] & 255);
        // A reply counts only if it starts with 0x2A, echoes the sent SndID and SID, and has a
        // size field equal to the number of bytes actually received. A frame cut short by a
        // receive timeout fails either this size test or the length test above.
        if (!(ACK == (byte) 42 && SentSndID == ReceivedSndID && SentSID == ReceivedSID && this.receiveLength == ReceivedSize)) {
            event.update(state, PrintResult.E_RCV_FRAME);
            return event;
        } else if (verifyChecksum(this.receiveBuffer, this.receiveLength)) {
            if (ResultCode != 0) {
                DebugLog.log(String.format("RESCODE:0x%02X", new Object[]{ResultCode}));
            }
            switch (ResultCode) {
                case 0:
                    // Result 0 needs at least 16 payload bytes (36 bytes in all), and an open
                    // cover is reported ahead of the film test. With status byte 0x3B the cover
                    // bit is 0 and the detail is 11, so the result is E_FILM_EMPTY.
                    if (this.receiveLength >= statusOffset + headerLength) {
                        if (getCoverOpen() != 0) {
                            result = PrintResult.E_COVER_OPEN;
                            break;
                        } else if (getStatusDetail() > 10) {
                            result = PrintResult.E_FILM_EMPTY;
                            break;
                        } else {
                            result = PrintResult.RET_OK;
                            state = PrintState.ST_IDLE;
                            break;
                        }
                    }
                    result = PrintResult.E_RCV_FRAME;
                    break;
                // Only code 0 (when all its checks pass), 127 and 163 change the state from
                // ST_BUSY.
                case 127:
                    result = PrintResult.RET_HOLD;
                    state = PrintState.ST_UPDATE;
                    break;
                case 160:
                    result = PrintResult.E_OTHER_USED;
                    break;
                case 161:
                    result = PrintResult.E_NOT_IMAGE_DATA;
                    break;
                case 162:
                    result = PrintResult.E_BATTERY_EMPTY;
                    break;
                case 163:
                    result = PrintResult.E_PRINTING;
                    state = PrintState.ST_PRINT;
                    break;
                case 164:
                    result = PrintResult.E_EJECTING;
                    break;
                case 165:
                    result = PrintResult.E_TESTING;
                    break;
                case 180:
                    result = PrintResult.E_CHARGE;
                    break;
                case 224:
                    result = PrintResult.E_CONNECT;
                    break;
                case 240:
                case 241:
                case 242:
                case 243:
                    result = PrintResult.E_RCV_FRAME;
                    break;
                case 244:
                    result = PrintResult.E_FILM_EMPTY;
                    break;
                case 245:
                    result = PrintResult.E_CAM_POINT;
                    break;
                case 246:
                    result = PrintResult.E_MOTOR;
                    break;
                case 247:
                    result = PrintResult.E_UNMATCH_PASS;
                    break;
                case 248:
                    result = PrintResult.E_PI_SENSOR;
                    break;
                default:
                    result = PrintResult.E_RCV_FRAME;
                    break;
            }
        } else {
            event.update(state, PrintResult.E_RCV_FRAME);
            return event;
        }
        if (ResultCode != 0) {
            Log.d("checkResponseFrame", "resCode:" + String.valueOf(ResultCode));
            Log.d("checkResponseFrame", "ErrCode:" + result.toString());
        }
        event.update(state, result);
        return event;
    }

    /**
     * The status getters return 0 when the reply is under 16 bytes (getStatusCode returns -1).
     * Byte 15 holds the cover flag in bit 7, a 3-bit code in bits 4 to 6 and a 4-bit detail in
     * bits 0 to 3. The mask after each shift also drops the sign bits of the Java byte.
     */
    int getCoverOpen() {
        if (this.receiveLength < statusOffset) {
            return 0;
        }
        return (this.receiveBuffer[statusIndex + 2] >> 7) & 1;
    }

    int getStatusCode() {
        if (this.receiveLength < statusOffset) {
            return -1;
        }
        return (this.receiveBuffer[statusIndex + 2] >> 4) & 7;
    }

    int getStatusDetail() {
        if (this.receiveLength < statusOffset) {
            return 0;
        }
        return this.receiveBuffer[statusIndex + 2] & 15;
    }

    /**
     * The ready flag is bit 2 of byte 14.
     */
    int getReadyFlag() {
        if (this.receiveLength < statusOffset) {
            return 0;
        }
        return (this.receiveBuffer[statusIndex + 1] >> 2) & 1;
    }

    byte[] getReceiveBuffer() {
        return this.receiveBuffer;
    }

    int getReceiveLength() {
        return this.receiveLength;
    }

    /**
     * The payload getters read from 16 + idx and check bounds against receiveLength. copyData
     * gives 1 and copies nothing when the reply is too short, and 0 on success. The other getters
     * give 0 when it is too short, so a real zero and a short reply look alike.
     */
    int copyData(int idx, byte[] data, int Len) {
        if (this.receiveLength < (statusOffset + idx) + Len) {
            return 1;
        }
        System.arraycopy(this.receiveBuffer, statusOffset + idx, data, 0, Len);
        return 0;
    }

    int getByte(int idx) {
        if (this.receiveLength < (statusOffset + idx) + 1) {
            return 0;
        }
        return this.receiveBuffer[statusOffset + idx] & 255;
    }

    /**
     * Big-endian: bytes 0x00 0x00 0x01 0x02 at the offset give 258.
     */
    int getInt(int idx) {
        if (this.receiveLength < (statusOffset + idx) + 4) {
            return 0;
        }
        return ((((this.receiveBuffer[statusOffset + idx] & 255) << 24) | ((this.receiveBuffer[(statusOffset + idx) + 1] & 255) << 16)) | ((this.receiveBuffer[(statusOffset + idx) + 2] & 255) << 8)) | (this.receiveBuffer[(statusOffset + idx) + 3] & 255);
    }

    int getShort(int idx) {
        if (this.receiveLength < (statusOffset + idx) + 2) {
            return 0;
        }
        return ((this.receiveBuffer[statusOffset + idx] & 255) << 8) | (this.receiveBuffer[(statusOffset + idx) + 1] & 255);
    }

    /**
     * Reads receiveLength - 20 - idx bytes from payload offset idx, one char per byte. A reply of
     * 20 + idx bytes or fewer gives an empty string.
     */
    String getString(int idx) {
        String result = new String();
        // This length stops the read four bytes before the end, just ahead of the checksum and CR
        // LF.
        int StrLen = this.receiveLength - headerLength - idx;
        if (StrLen < 1) {
            return "";
        }
        for (int i = 0; i < StrLen; i++) {
            result = result + new String(new char[]{(char) this.receiveBuffer[(statusOffset + i) + idx]});
        }
        return result;
    }

    byte[] getSendBuffer() {
        return this.sendBuffer;
    }

    int getSendLength() {
        return this.sendLength;
    }

    /**
     * For SID 182, a film-empty or cover-open result is turned into RET_OK with ST_IDLE, so those
     * conditions do not fail that command.
     */
    void adjustResult(short SID, PrintEvent event) {
        if (SID == (short) 182 && (event.result == PrintResult.E_FILM_EMPTY || event.result == PrintResult.E_COVER_OPEN)) {
            event.update(PrintState.ST_IDLE, PrintResult.RET_OK);
        }
    }

    void setReceiveBuffer(byte[] buff) {
        this.receiveBuffer = buff;
    }

    void setReceiveLength(int len) {
        this.receiveLength = len;
    }

    /**
     * Reads one reply into the receive buffer. A reply can come in several segments, so it reads
     * on until the size in its header has come or timeout milliseconds have passed.
     */
    void receiveFrame(InputStream in, int timeout) throws IOException {
        long start = System.currentTimeMillis();
        // Sized for the largest size a 16-bit header field can state.
        byte[] frame = new byte[0x10000];
        int length = 0;
        // The size field sits in bytes 2 and 3, so the loop cannot know its target until four
        // bytes are in, and it keeps reading until then.
        while ((length < 4 || length < (((frame[2] & 255) << 8) | (frame[3] & 255)))
                && System.currentTimeMillis() - start < timeout) {
            int available = in.available();
            // Polls available() and yields when nothing is waiting, so the timeout is checked
            // between reads instead of blocking in read. Each read is capped to the space left in
            // frame.
            if (available == 0) {
                Thread.yield();
            } else {
                length += in.read(frame, length, Math.min(available, frame.length - length));
            }
        }
        // Whatever arrived, complete or not, becomes the reply; checkResponseFrame rejects a
        // partial one.
        this.receiveBuffer = Arrays.copyOf(frame, length);
        this.receiveLength = length;
    }
}
