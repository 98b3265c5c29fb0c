package identity.codec;

import java.util.HexFormat;

/**
 * Base 16 (hex) coding: two digits a byte.
 */
public class Base16Coder {

    public static String encodeBytes(byte[] value) {
        return HexFormat.of().formatHex(value);
    }

    public static byte[] decodeBytes(String encodedValue) {
        return HexFormat.of().parseHex(encodedValue);
    }
}
