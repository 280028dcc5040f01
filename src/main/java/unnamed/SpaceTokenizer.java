package unnamed;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * A tokenizer for a space-separated list of words.
 */
public final class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    /**
     * Returns the start of the token that ends at offset
     * {@code cursor} within {@code text}.
     */
    @Override
    public final int findTokenStart(CharSequence text, int cursor) {
        // Walks back to just after the previous space, then skips forward over spaces without
        // passing the cursor. For example, "ab  cd" with cursor 6 gives 4, and with cursor 3 gives
        // 3.
        int i = cursor;

        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }

        return i;
    }

    /**
     * Returns the end of the token that begins at offset
     * {@code cursor} within {@code text}.
     */
    @Override
    public final int findTokenEnd(CharSequence text, int cursor) {
        // Returns the first space at or after the cursor, or the length if there is none.
        final int len = text.length();

        for (int i = cursor; i < len; i++) {
            if (text.charAt(i) == ' ') {
                return i;
            }
        }

        return len;
    }

    /**
     * Returns {@code text} with a space appended, keeping its spans.
     */
    @Override
    public final CharSequence terminateToken(CharSequence text) {
        int i = text.length();
        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        if (i > 0 && text.charAt(i - 1) == ' ') {
            return text;
        } else {
            // Spans are copied onto the new string so styling survives the added space.
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom(
                        (Spanned) text, 0, text.length(), Object.class, sp, 0);

                return sp;
            } else {
                return text + " ";
            }
        }
    }
}
