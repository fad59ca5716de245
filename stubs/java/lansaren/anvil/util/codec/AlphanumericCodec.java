// Replacement of the maker's anvil AlphanumericCodec (not served by any registry).
// A text of up to 10 characters from ' ' to '_' (digits, upper-case letters and punctuation) is packed in a long:
// its length in the top 4 bits, then 6 bits a character. Long.MIN_VALUE stands for no value (null).
package lansaren.anvil.util.codec;

public final class AlphanumericCodec {

    public static final int MAX_LENGTH = 10;

    private static final char FIRST = ' ';
    private static final char LAST = '_';

    private AlphanumericCodec() {
    }

    public static long encode(final String text) {
        if (text == null) {
            return Long.MIN_VALUE;
        }

        final int length = text.length();

        if (length > MAX_LENGTH) {
            throw new IllegalArgumentException("Alphanumeric text is longer than " + MAX_LENGTH + ": " + text);
        }

        long value = (long) length << 60;

        for (int i = 0; i < length; i++) {
            final char c = text.charAt(i);

            if (c < FIRST || c > LAST) {
                throw new IllegalArgumentException("Alphanumeric text has a character out of range: " + text);
            }

            value |= (long) (c - FIRST) << (54 - 6 * i);
        }

        return value;
    }

    public static String decode(final long value) {
        if (value == Long.MIN_VALUE) {
            return null;
        }

        final int length = (int) (value >>> 60);
        final char[] chars = new char[length];

        for (int i = 0; i < length; i++) {
            chars[i] = (char) (FIRST + ((value >>> (54 - 6 * i)) & 0x3F));
        }

        return new String(chars);
    }
}
