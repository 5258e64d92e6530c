package app.codec;

import java.nio.charset.StandardCharsets;

public abstract class HexCodec {
    /**
     * Same two hex digits as toHexString, encoded as UTF-8.
     */
    public static byte[] toAsciiBytes(byte b) {
        return toHexString(b).getBytes(StandardCharsets.UTF_8);
    }

    // Two uppercase hex digits; the 0x100 bit keeps a leading zero that substring(1) then strips off.
    public static String toHexString(byte b) {
        return Integer.toHexString((b & 255) | 256).substring(1).toUpperCase();
    }
}
