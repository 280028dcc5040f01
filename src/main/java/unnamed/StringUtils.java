/*
 * Null-tolerant string helpers: most methods return null, -1, false or the input itself for null
 * or empty input instead of throwing. Searches and region comparisons are passed to
 * CharSequenceSearch. The substring helpers take negative indexes counted back from the end, then
 * clamp to the string's bounds. The methods are static and share no state.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils
{

    public static boolean isEmpty(CharSequence charSequence)
    {
        return charSequence == null || charSequence.length() == 0;
    }

    public static String trim(String s)
    {
        return s != null ? s.trim() : null;
    }

    public static int indexOfChar(CharSequence s, int i)
    {
        if(isEmpty(s))
        {
            return -1;
        }
        // Strings use String.indexOf(int, int), which itself handles code points above 0xFFFF;
        // other CharSequences are scanned here.
        if(s instanceof String)
        {
            return ((String)s).indexOf(i, 0);
        }
        int j = s.length();
        if(i < 0x10000)
        {
            for(int k = 0; k < j; k++)
            {
                if(s.charAt(k) == i)
                {
                    return k;
                }
            }
        }
        // supplementary code points are searched as a surrogate pair
        if(i <= 0x10ffff)
        {
            // toChars gives the high then the low surrogate, e.g. U+1F600 becomes D83D and DE00,
            // and the loop compares them at positions k and k + 1.
            char ac[] = Character.toChars(i);
            int k = 0;
            int i1;
            while(k < j - 1)
            {
                i1 = k + 1;
                char c = s.charAt(k);
                char c1 = s.charAt(i1);
                if(c == ac[0] && c1 == ac[1])
                {
                    return k;
                }
                k = i1;
            }
        }
        return -1;
    }

    public static int indexOf(CharSequence haystack, CharSequence needle)
    {
        // A null haystack gives -1 without calling CharSequenceSearch; a null needle is passed on
        // as is.
        return haystack != null ? CharSequenceSearch.indexOf(haystack, needle, 0) : -1;
    }

    public static int indexOfFrom(CharSequence haystack, CharSequence needle, int startPos)
    {
        if (haystack != null) {
            return CharSequenceSearch.indexOf(haystack, needle, startPos);
        } else {
            return -1;
        }
    }

    // Case-insensitive search
    public static boolean contains(CharSequence haystack, CharSequence needle)
    {
        if (haystack == null || needle == null) {
            return false;
        }
        int needlelen = needle.length();
        // If the needle is longer than the haystack, last is negative and the loop never runs.
        // Example: "Hello" and "LL" give last = 3 and a match at 2.
        int last = haystack.length() - needlelen;

        // the last possible location we must search
        for (int i = 0; i <= last; i++) {
            if (CharSequenceSearch.regionMatches(haystack, true, i, needle, needlelen)) {
                return true;
            }
        }
        return false;
    }

    public static int indexOfAny(CharSequence cs, CharSequence... searchCharSequences)
    {
        if (cs == null || searchCharSequences == null) {
            return -1;
        }
        // MAX_VALUE marks "none found yet" and becomes -1 at the end. Example: "abcabc" with "c"
        // and "b" finds 2 and 1 and returns 1; null entries are skipped.
        int ret = Integer.MAX_VALUE;
        int tmp;
        for (CharSequence search : searchCharSequences) {
            if (search == null) {
                continue;
            }
            tmp = CharSequenceSearch.indexOf(cs, search, 0);
            if (tmp == -1) {
                continue;
            }
            if (tmp < ret) {
                ret = tmp;
            }
        }
        return ret == Integer.MAX_VALUE ? -1 : ret;
    }

    public static String substring(String s, int i)
    {
        if(s == null)
        {
            return null;
        }
        // A negative i counts from the end and is clamped at 0, and an index past the end gives
        // "". Example with "hello": -2 gives "lo", -9 gives "hello", 9 gives "".
        int j = i;
        if(j < 0)
        {
            j += s.length();
        }
        i = j;
        if(j < 0)
        {
            i = 0;
        }
        String s1;
        if(i > s.length())
        {
            s1 = "";
        } else
        {
            s1 = s.substring(i);
        }
        return s1;
    }

    public static String substringRange(String s, int i, int j)
    {
        String s1;
        int k;
        int l;
        if(s == null)
        {
            return null;
        }
        // Both ends may be negative and count from the end. The end is capped at the length, a
        // start past the end gives "", and negatives left over are raised to 0. Example with
        // "hello": (-3, -1) gives "ll" and (1, 10) gives "ello".
        k = j;
        if(k < 0)
        {
            k += s.length();
        }
        int i1 = i;
        if(i1 < 0)
        {
            i1 += s.length();
        }
        l = k;
        if(k > s.length())
        {
            l = s.length();
        }
        if(i1 > l)
        {
            return "";
        }
        s1 = s;
        if(i1 < 0)
        {
            i1 = 0;
            s1 = s;
        }
        k = l;
        if(l < 0)
        {
            k = 0;
            s1 = s;
        }
        return s1.substring(i1, k);
    }

    public static String substringBetween(String s, String s1, String s2)
    {
        String s3;
        if(s == null)
        {
            s3 = null;
        } else
        {
            int i = s.indexOf(s1);
            if(i != -1)
            {
                // The close marker is searched only after the open one: "a[b]c[d]" with "[" and
                // "]" gives "b"; either marker missing gives null.
                int j = s.indexOf(s2, s1.length() + i);
                if(j != -1)
                {
                    return s.substring(i + s1.length(), j);
                }
            }
            return null;
        }
        return s3;
    }

    public static String[] split(String s, String s1)
    {
        if(s == null)
        {
            return null;
        }
        int length = s.length();
        if(length == 0)
        {
            return EmptyStrings.EMPTY_STRING_ARRAY;
        }
        List<String> list = new ArrayList<String>();
        int i;
        boolean match;
        int start;
        // Runs of separators collapse and no empty tokens are made: "a,,b," split on "," gives
        // ["a", "b"].
        if(s1.length() == 1)
        {
            // single separator character
            char c = s1.charAt(0);
            i = 0;
            match = false;
            start = 0;
            int count = 1;
            while(i < length)
            {
                if(s.charAt(i) == c)
                {
                    if(match)
                    {
                        int next = count + 1;
                        if(count == -1)
                        {
                            i = length;
                        }
                        list.add(s.substring(start, i));
                        count = next;
                        match = false;
                    }
                    start = i + 1;
                    i = start;
                    continue;
                }
                i++;
                match = true;
            }
        } else
        {
            // any character of s1 separates
            i = 0;
            // A longer s1 is a set of separator characters, not a string: " \t" splits on either a
            // space or a tab.
            match = false;
            start = 0;
            int count = 1;
            while(i < length)
            {
                if(s1.indexOf(s.charAt(i)) >= 0)
                {
                    if(match)
                    {
                        int next = count + 1;
                        if(count == -1)
                        {
                            i = length;
                        }
                        list.add(s.substring(start, i));
                        count = next;
                        match = false;
                    }
                    start = i + 1;
                    i = start;
                    continue;
                }
                i++;
                match = true;
            }
        }
        // Adds the last token when the string does not end in a separator.
        if(match)
        {
            list.add(s.substring(start, i));
        }
        return list.toArray(new String[list.size()]);
    }

    public static String replace(String string, String s1, String s2)
    {
        // An empty input or search string returns the input unchanged, and so does a string with
        // no match.
        if(!isEmpty(string) && !isEmpty(s1))
        {
            int start = 0;
            int k = string.indexOf(s1, 0);
            if(k == -1)
            {
                return string;
            }
            int i = s1.length();
            int j = s2.length() - i;
            int l = j;
            if(j < 0)
            {
                l = 0;
            }
            // When the replacement is longer, room is reserved for the growth of 16 replacements;
            // otherwise the input length suffices.
            StringBuilder stringbuilder = new StringBuilder(l * 16 + string.length());
            int max = -1;
            for(; k != -1; k = string.indexOf(s1, start))
            {
                stringbuilder.append(string, start, k);
                stringbuilder.append(s2);
                // The search resumes after the replaced match in the input, so matches do not
                // overlap and inserted text is never rescanned: replace("aaa", "aa", "b") gives
                // "ba".
                start = k + i;
                if(--max == 0)
                {
                    break;
                }
            }
            return stringbuilder.append(string, start, string.length()).toString();
        }
        return string;
    }

    public static boolean endsWith(CharSequence s, CharSequence s1)
    {
        if(s == null)
        {
            // A null s gives true only when s1 is null too.
            return s == s1;
        }
        if(s1.length() > s.length())
        {
            return false;
        }
        // Case-sensitive compare of s1 against the tail of s: "report.txt" and ".txt" compare from
        // index 6.
        return CharSequenceSearch.regionMatches(s, false, s.length() - s1.length(), s1, s1.length());
    }
}
