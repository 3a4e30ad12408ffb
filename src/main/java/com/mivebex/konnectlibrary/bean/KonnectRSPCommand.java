/*
 * Parses a device response packet into an ACK type, a command ID and an optional payload. Byte 0
 * holds the ACK type, byte 1 the command ID, byte 2 a declared length, and bytes from 3 onward the
 * payload. The accessors read single payload bytes or 4-byte ints in the byte order the caller
 * chooses. The class also defines the command codes and the field offsets of outgoing command
 * packets.
 */
package com.mivebex.konnectlibrary.bean;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KonnectRSPCommand {

    /**
     * Test-flash codes use the high nibble 0xF0 and upgrade-step codes use 0xE0; the casts keep
     * the values as signed bytes.
     */
    public static final byte COMMAND_TEST_FLASH_MCU = (byte) (0xF0 | 0x01);
    public static final byte COMMAND_ENTER_UPG_MODE = (byte) (0xE0 | 0x01);
    public static final byte COMMAND_TRANSMIT_DATA_MCU = (byte) (0xE0 | 0x02);
    public static final byte COMMAND_RETRANSMIT_DATA_MCU = (byte) (0xE0 | 0x06);
    public static final byte COMMAND_DOWNLOAD_DATA_MCU = (byte) (0xE0 | 0x03);
    public static final byte COMMAND_TEST_FLASH_DSP = (byte) (0xF0 | 0x02);
    public static final byte COMMAND_TRANSMIT_DATA_DSP = (byte) (0xE0 | 0x04);
    public static final byte COMMAND_RETRANSMIT_DATA_DSP = (byte) (0xE0 | 0x07);
    public static final byte COMMAND_DOWNLOAD_DATA_DSP = (byte) (0xE0 | 0x05);
    public static final byte COMMAND_VERIFY_IMAGE = (byte) (0xE0 | 0x08);

    public static final byte COMMAND_TYPE_ACK = 0x1;
    public static final byte COMMAND_TYPE_NACK = 0x0;
    /**
     * 0xFF is stored as the byte -1, which matches the signed value read from data[0].
     */
    public static final byte COMMAND_TYPE_NRSP = (byte) 0xFF;

    /**
     * A command packet carries a tag at 0 and an ID at 1, then three 4-byte extra fields at 2, 6
     * and 10.
     */
    public static final int OFFS_COMMAND_TAG = 0;
    public static final int OFFS_COMMAND_ID = 1;
    public static final int OFFS_COMMAND_EXTRA = 2;
    public static final int OFFS_COMMAND_EXTRA2 = 6;
    public static final int OFFS_COMMAND_EXTRA3 = 10;

    private static final int OFFS_RSPCOMMAND_ACK_TYPE = 0;
    private static final int OFFS_RSPCOMMAND_ID = 1;
    private static final int OFFS_RSPCOMMAND_LENGTH = 2;
    private static final int OFFS_RSPCOMMAND_EXTRA = 3;

    /**
     * Accepted response sizes range from 2 bytes (type and ID only) to 20 bytes.
     */
    private static final int LENGTH_RSPCOMMAND_MIN = 2;
    private static final int LENGTH_RSPCOMMAND_MAX = 20;

    private byte mACKType, mCommandID;
    private byte[] mPayload;

    public KonnectRSPCommand(byte[] data) {
        buildCommand(data, data.length);
    }

    public KonnectRSPCommand(byte[] data, int payloadLength) {
        buildCommand(data, payloadLength);
    }

    private void buildCommand(byte[] data, int payloadLength) {
        if (data == null) throw new NullPointerException("data is null");
        // The requested length is clamped to the array, so the single-argument constructor and
        // oversized requests both use data.length.
        if (data.length < payloadLength) payloadLength = data.length;
        if (payloadLength < LENGTH_RSPCOMMAND_MIN || payloadLength > LENGTH_RSPCOMMAND_MAX)
            throw new IllegalArgumentException("Invalid length=" + payloadLength);
        if (data[OFFS_RSPCOMMAND_ACK_TYPE] != COMMAND_TYPE_NRSP && data[OFFS_RSPCOMMAND_ACK_TYPE] != COMMAND_TYPE_NACK && data[OFFS_RSPCOMMAND_ACK_TYPE] != COMMAND_TYPE_ACK)
            throw new IllegalArgumentException("Unknown type=" + data[OFFS_RSPCOMMAND_ACK_TYPE]);
        mACKType = data[OFFS_RSPCOMMAND_ACK_TYPE];
        mCommandID = data[OFFS_RSPCOMMAND_ID];

        // A packet of exactly 2 bytes carries no payload, so mPayload stays null and the payload
        // accessors throw.
        if (payloadLength > KonnectRSPCommand.LENGTH_RSPCOMMAND_MIN) {
            // A length of 3 is rejected because it would hold a length byte with no payload. The
            // declared length byte must be at least the packet length, greater than 3 and at most
            // 20.
            if ((payloadLength == OFFS_RSPCOMMAND_EXTRA) || (data[OFFS_RSPCOMMAND_LENGTH] < payloadLength) || (data[OFFS_RSPCOMMAND_LENGTH] <= OFFS_RSPCOMMAND_EXTRA) ||
                    (data[OFFS_RSPCOMMAND_LENGTH] > LENGTH_RSPCOMMAND_MAX))
                throw new IllegalArgumentException("Illegal payload length=" + payloadLength);
            // The payload spans bytes 3 to payloadLength - 1. For example, a 7-byte packet with
            // data[2] = 7 gives a 4-byte payload. The declared length only gates validation and is
            // not used for the copy.
            mPayload = new byte[payloadLength - OFFS_RSPCOMMAND_LENGTH - 1];
            System.arraycopy(data, OFFS_RSPCOMMAND_EXTRA, mPayload, 0, mPayload.length);
        }
    }

    public boolean isPositiveAcknowledgement() {
        return mACKType == COMMAND_TYPE_ACK;
    }

    public byte getAckType() {
        return mACKType;
    }

    public byte getCommandID() {
        return mCommandID;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public byte getPayloadByte() {
        return getPayloadByte(0);
    }

    public byte getPayloadByte(int index) {
        if (mPayload == null) {
            throw new NullPointerException("Payload is null");
        }
        // A negative index passes this check and fails at the array access instead.
        if (index >= mPayload.length) {
            throw new ArrayIndexOutOfBoundsException("length=" + mPayload.length + "; index=" + index);
        }
        return mPayload[index];
    }

    public int[] getPayloadInts(ByteOrder byteOrder) {
        if (mPayload == null) throw new NullPointerException("Payload is null");
        // Leftover bytes past the last whole int are ignored; for example, a 6-byte payload yields
        // one int.
        int[] retVal = new int[mPayload.length / 4];
        ByteBuffer buff = ByteBuffer.wrap(mPayload).order(byteOrder);
        for (int i = 0; i < retVal.length; i++)
            retVal[i] = buff.getInt(i * 4);
        return retVal;
    }

    public int getPayloadInt(ByteOrder byteOrder) {
        return getPayloadInt(0, byteOrder);
    }

    public int getPayloadInt(int index, ByteOrder byteOrder) {
        if (mPayload == null) throw new NullPointerException("Payload is null");
        // Requires a whole int at the index; with a 4-byte payload, index 1 needs 8 bytes and
        // throws.
        if ((index + 1) * 4 > mPayload.length)
            throw new ArrayIndexOutOfBoundsException("length=" + (mPayload.length / 4) + "; index=" + index);
        return ByteBuffer.wrap(mPayload).order(byteOrder).getInt(index * 4);
    }
}
