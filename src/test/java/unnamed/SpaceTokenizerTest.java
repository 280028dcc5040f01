/*
 * Checks SpaceTokenizer's word bounds around a cursor, and that terminateToken appends one space
 * while keeping styled text Spanned.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat input's auto-complete splits the message into words at spaces. */
@RunWith(RobolectricTestRunner.class)
public class SpaceTokenizerTest {

    private final SpaceTokenizer tokenizer = new SpaceTokenizer();

    @Test
    public void tokenBoundsAreTheWordAroundTheCursor() {
        // In "ab  cd" the word before cursor 6 starts at 4, after both spaces.
        assertEquals(4, tokenizer.findTokenStart("ab  cd", 6));
        // Cursor 3 follows a space, so the token is empty and starts at the cursor.
        assertEquals(3, tokenizer.findTokenStart("ab  cd", 3));
        assertEquals(0, tokenizer.findTokenStart("Kappa", 3));
        // From 1 the end is the space at 2; from 3 no space follows, so the end is the length, 5.
        assertEquals(2, tokenizer.findTokenEnd("ab cd", 1));
        assertEquals(5, tokenizer.findTokenEnd("ab cd", 3));
    }

    @Test
    public void terminatedTokenGetsOneSpaceAndKeepsItsSpans() {
        assertEquals("name ", tokenizer.terminateToken("name").toString());
        SpannableString styled = new SpannableString("name");
        styled.setSpan(new StyleSpan(1), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        CharSequence done = tokenizer.terminateToken(styled);
        assertEquals("name ", done.toString());
        assertTrue(done instanceof Spanned);
        assertEquals(1, ((Spanned) done).getSpans(0, done.length(), StyleSpan.class).length);
    }
}
