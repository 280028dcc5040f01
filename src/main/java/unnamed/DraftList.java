package unnamed;

/**
 * The type of EmojiManager.tracker, which nothing reads yet.
 */
public class DraftList {
}
