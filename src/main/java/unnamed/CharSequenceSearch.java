package unnamed;

/**
 * Searches on any CharSequence, for StringUtils.
 */
public final class CharSequenceSearch {

    private CharSequenceSearch() {
    }

    /**
     * First index of search in cs at or after start, or -1.
     */
    public static int indexOf(CharSequence cs, CharSequence search, int start) {
        return cs.toString().indexOf(search.toString(), start);
    }

    /**
     * Whether length chars of cs from thisStart equal the first length chars of substring.
     */
    public static boolean regionMatches(CharSequence cs, boolean ignoreCase, int thisStart, CharSequence substring, int length) {
        if (thisStart < 0 || length < 0 || thisStart + length > cs.length() || length > substring.length()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char c1 = cs.charAt(thisStart + i);
            char c2 = substring.charAt(i);
            if (c1 == c2) {
                continue;
            }
            if (!ignoreCase || (Character.toUpperCase(c1) != Character.toUpperCase(c2)
                    && Character.toLowerCase(c1) != Character.toLowerCase(c2))) {
                return false;
            }
        }
        return true;
    }
}
