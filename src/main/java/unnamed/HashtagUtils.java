/*
 * Normalises channel names. stripHashtag removes one leading '#' and all spaces, and returns ""
 * for null. addHashtag removes spaces and adds '#' when it is missing, so "my chan" becomes
 * "#mychan" and empty input comes back as "".
 */
package unnamed;

public final class HashtagUtils {

    public static String stripHashtag(String channel) {
        if (channel == null) {
            return "";
        }
        channel = channel.length() > 0 && channel.charAt(0) == '#' ? channel.substring(1, channel.length()) : channel;
        channel = channel.replace(" ", "");
        return channel;
    }

    public static String addHashtag(String channel) {
        channel = channel.replace(" ", "");
        try {
            if (channel.charAt(0) != '#') {
                channel = "#" + channel;
            }
        } catch (Exception ignored) {}

        return channel;
    }
}
