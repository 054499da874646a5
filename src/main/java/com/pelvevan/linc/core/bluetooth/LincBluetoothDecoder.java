package com.pelvevan.linc.core.bluetooth;

import android.util.Log;

/**
 * Decoder to interpret bytes in a LincBluetoothMessage
 *
 * Assumes no buffering of frames to start and end.
 * Must have the full LincBluetoothMessage frame
 */
public class LincBluetoothDecoder {

    public static final String TAG = "LincBluetoothDecoder";

    /**
     * Compared with bytes already mapped to 0..255.
     */
    public static final int FRAME_START = 0xF1;
    public static final int FRAME_END = 0xF2;

    private static final boolean DEBUG = false;

    /**
     * Decode a full message
     *
     * Expects the frame start byte at index 0 and the frame end byte at index 20.
     *
     * @param messageFrame bytes of the frame
     * @param frameLength number of valid bytes in messageFrame
     * @return the decoded message, or null if the frame is invalid
     */
    public static LincBluetoothMessage decodeMessage(byte[] messageFrame, int frameLength) {

        // Layout: start at byte 0, CAN ID in bytes 1–3, channels in 4–7, 8–11 and 12–15, serial in
        // 16–19, end at byte 20.
        LincBluetoothMessage lincMessage = null;

        // Bytes 0..20 must all be present; anything past byte 20 is ignored.
        if (frameLength < 21) {
            Log.w(TAG, "unexpected frame length: " + frameLength);
            return null;
        }

        if (unsignedByte(messageFrame[0]) != FRAME_START) {
            Log.w(TAG, "unexpected value in byte 0: " + unsignedByte(messageFrame[0]));
            return null;
        } else {
            lincMessage = new LincBluetoothMessage();
        }

        // CAN ID
        int canIdFirstIndex = 1;
        int canIdNumHexDigits = 3;
        lincMessage.canId = decodeHex(messageFrame, canIdFirstIndex, canIdNumHexDigits);
        if (DEBUG) Log.d(TAG, "canID=" + lincMessage.canId);

        // Channel 1
        int channel1FirstIndex = 4;
        int channel1NumHexDigits = 4;
        lincMessage.channel1 = decodeHex(messageFrame, channel1FirstIndex, channel1NumHexDigits);
        if (DEBUG) Log.d(TAG, "channel1=" + lincMessage.channel1);

        // Channel 2
        int channel2FirstIndex = 8;
        int channel2NumHexDigits = 4;
        lincMessage.channel2 = decodeHex(messageFrame, channel2FirstIndex, channel2NumHexDigits);
        if (DEBUG) Log.d(TAG, "channel2=" + lincMessage.channel2);

        // Channel 3
        int channel3FirstIndex = 12;
        int channel3NumHexDigits = 4;
        lincMessage.channel3 = decodeHex(messageFrame, channel3FirstIndex, channel3NumHexDigits);
        if (DEBUG) Log.d(TAG, "channel3=" + lincMessage.channel3);

        // Serial
        int serialFirstIndex = 16;
        int serialNumHexDigits = 4;
        lincMessage.serialNumber = decodeHex(messageFrame, serialFirstIndex, serialNumHexDigits);
        if (DEBUG) Log.d(TAG, "serialNumber=" + lincMessage.serialNumber);

        // End
        final int frameEndIndex = 20;
        // Checked last, so a bad end byte discards fields already decoded.
        if (unsignedByte(messageFrame[frameEndIndex]) != FRAME_END) {
            Log.w(TAG, "unexpected value in byte 20: " + unsignedByte(messageFrame[frameEndIndex]));
            return null;
        }


        return lincMessage;
    }

    /**
     * Each byte is a letter standing for one digit ('A' = 0 … 'P' = 15), most significant first;
     * "BAC" gives 1·256 + 0·16 + 2 = 258.
     */
    private static int decodeHex(byte[] modulo16Bytes, int firstIndex, int numHexDigits) {
        int decodedInt = 0;

        int powerFactor = 0;        // start with least significant digit
        int reversedIndex = -1;
        for (int i = 0; i < numHexDigits; i++) {
            // the last byte of the range holds the least significant digit
            reversedIndex = firstIndex + numHexDigits - i - 1;

            final int digitAsLetter = unsignedByte(modulo16Bytes[reversedIndex]);

            // 'A' - 65 = 0
            final int digitOffset = digitAsLetter - 'A';

            // Math.pow yields a double; += casts back to int, exact for four digits (at most
            // 15·4096 = 61440).
            decodedInt += digitOffset * Math.pow(16, powerFactor);
            powerFactor++;
        }

        return decodedInt;
    }

    private static int unsignedByte(byte b) {
        return b & 0xFF;
    }
}
