package unnamed;

import android.text.SpannableString;

/**
 * One kept chat line: a mention (a channel line naming the user or a keyword) or a whisper. Both
 * notification lists read it, so every field is set for both kinds. channel is null for a whisper.
 */
public final class ChatMessage {

    public final SpannableString message;
    public final SpannableString text;
    public final String author;
    public final String displayName;
    public final String userName;
    public final String channel;

    public ChatMessage(SpannableString message, String displayName, String userName, String channel) {
        this.message = message;
        this.text = message;
        this.author = displayName;
        this.displayName = displayName;
        this.userName = userName;
        this.channel = channel;
    }
}
