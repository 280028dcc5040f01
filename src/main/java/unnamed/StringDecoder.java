package unnamed;

public final class StringDecoder {
    private static final String[] charBlocks = {""};

    private static final String[] indexBlocks = {""};

    private static final String[] offsetBlocks = {""};

    /**
     * Rebuilds a string from the packed tables: two 16-bit halves in the offset
     * blocks give the start and end positions, and each position maps through
     * the index blocks to a character in the char blocks.
     */
    public static String decodeString(final int n) {
        final int n2 = n / 4096;
        final int n3 = n % 4096;
        final int n4 = (n + 1) / 4096;
        final int n5 = (n + 1) % 4096;
        final String s = offsetBlocks[n2];
        final String s2 = offsetBlocks[n4];
        final int n6 = n3 * 2;
        final int n7 = (s.charAt(n6) & '\uffff') | ((s.charAt(n6 + 1) & '\uffff') << 16);
        final int n8 = s2.charAt(n5 * 2) | (s2.charAt(n5 * 2 + 1) << 16);
        final char[] value = new char[n8 - n7];
        for (int i = 0; i < value.length; ++i) {
            final int n9 = n7 + i;
            final int n10 = n9 / 8192;
            final int n11 = n9 % 8192;
            final int n12 = indexBlocks[n10].charAt(n11) & '\uffff';
            final int n13 = n12 / 8192;
            final int n14 = n12 % 8192;
            value[i] = charBlocks[n13].charAt(n14);
        }
        return new String(value);
    }
}
