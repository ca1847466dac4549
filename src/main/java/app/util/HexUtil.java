/*
 * Small string helpers; toHex turns bytes into lowercase hex, two characters per byte, high nibble
 * first.
 */
package app.util;

public class HexUtil {

    public static StringBuilder builderOf(String string) {
        return new StringBuilder()
                .append(string);
    }

    static final char[] digits = {
            '0' , '1' , '2' , '3' , '4' , '5' ,
            '6' , '7' , '8' , '9' , 'a' , 'b' ,
            'c' , 'd' , 'e' , 'f' };

    public static String toHex(byte[] buf)
    {
        char[] chars = new char[2 * buf.length];
        for (int i = 0; i < buf.length; ++i)
        {
            // Masking before the unsigned shift gives 0 to 15 even for negative bytes; e.g. -1
            // (0xff) yields "ff".
            chars[2 * i] = digits[(buf[i] & 0xF0) >>> 4];
            chars[2 * i + 1] = digits[buf[i] & 0x0F];
        }
        return new String(chars);
    }
}
