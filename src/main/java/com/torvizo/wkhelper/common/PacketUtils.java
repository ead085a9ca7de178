/*
 * Helpers that classify a ProtocolMessage by its command code against Constants, convert ints to
 * and from 4 big-endian bytes, and split or join 16-bit halves of an int.
 */
package com.torvizo.wkhelper.common;

public class PacketUtils {

    public static final int MAGIC_PREFIX = 1321;

    public static boolean isStartInput(ProtocolMessage message) {
        return message.getCommand() == Constants.MSG_START_INPUT;
    }

    public static boolean isFinishInput(ProtocolMessage message) {
        return message.getCommand() == Constants.MSG_FINISH_INPUT;
    }

    public static boolean isPlaybackControl(ProtocolMessage message) {
        // Inclusive range 0x823..0x825, matching MSG_PLAY, MSG_PAUSE and MSG_SEEK.
        return message.getCommand() >= Constants.MSG_PLAY && message.getCommand() <= Constants.MSG_SEEK;
    }

    /**
     * Most significant byte first, which is the same order as ByteBuffer's default. Example:
     * 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] intToBytes(int num) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (num & 0xFF);
        bytes[2] = (byte) ((num >> 8) & 0xFF);
        bytes[1] = (byte) ((num >> 16) & 0xFF);
        bytes[0] = (byte) ((num >> 24) & 0xFF);
        return bytes;
    }

    /**
     * Reads only the first four bytes; masking with 0xFF stops negative bytes from sign-extending.
     * A shorter array throws.
     */
    public static int bytesToInt(byte[] bytes) {
        return (bytes[3] & 0xFF) + ((bytes[2] & 0xFF) << 8) + ((bytes[1] & 0xFF) << 16) + ((bytes[0] & 0xFF) << 24);
    }

    public static int getHighWord(int src) {
        // The arithmetic shift keeps the sign, so 0x80000000 gives -32768.
        return src >> 16;
    }

    public static int getLowWord(int src) {
        return src & 0xffff;
    }

    public static int combineWords(int hi, int lo) {
        // lo must fit in 16 unsigned bits, otherwise its upper bits are ORed into hi. Example:
        // combineWords(1, 2) = 0x10002.
        return (hi << 16) | lo;
    }
}
