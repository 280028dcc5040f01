package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the streaming service's chat server (IRC over TCP with its tag, membership and
 * command capabilities), run on this machine over plain TCP. It registers users (anonymous
 * "justinfan" names, or a name with any PASS oauth:token), acknowledges capabilities after the
 * welcome lines, keeps channel membership, relays channel messages with tags to the other members,
 * delivers /w whispers, carries out /timeout, /ban and /unban for the channel's owner, and answers
 * PING. Tags (emotes, badges, mod, subscriber) come from the web API stand-in's data set:
 * the sender's emote sets (set "0" for everyone), the channel's moderators, subscriptions.
 * Start: {@code java -cp <gson jar> stubs/java/stubserver/ChatServer.java [port] [data file]}
 * (port 0 or none: a free port, printed; data file stubs/data/web.json unless given).
 */
public final class ChatServer {

    private static final String HOST = "chat.localhost";

    private final ServerSocket serverSocket;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    /** channel -> user -> end of the timeout in ms (Long.MAX_VALUE: banned) */
    private final Map<String, Map<String, Long>> bans = new HashMap<>();
    private final Map<String, Integer> userIds = new HashMap<>();
    /** The data set's channels (users too) by name, and the emotes of set "0" by code. */
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, String> everyone = new HashMap<>();

    public ChatServer(int port, String dataFile) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("channels")) {
                final JsonObject user = e.getAsJsonObject();
                users.put(user.get("name").getAsString(), user);
                everyone.putAll(emoteCodes(user, "0"));
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final Thread accept = new Thread("chat-server-accept") {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Client client = new Client(serverSocket.accept());
                        clients.add(client);
                        client.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts a server on the port (0: a free one). */
    public static ChatServer start(int port) throws IOException {
        return new ChatServer(port, System.getProperty("stubs.web.data", "stubs/data/web.json"));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        final ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "stubs/data/web.json");
        System.out.println("chat server on 127.0.0.1:" + server.getPort());
        Thread.sleep(Long.MAX_VALUE); // its threads are daemons: keep the process up
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Client client : clients) client.close(false);
    }

    /** Drops every connection of the user at once (a reset, as when the server goes away). */
    public void drop(String user) {
        for (Client client : clients) {
            if (user.equalsIgnoreCase(client.nick)) client.close(true);
        }
    }

    /** Sends PING to every registered connection; their PONGs are counted in pongs. */
    public synchronized void pingAll() {
        for (Client client : clients) {
            if (client.registered) client.send("PING :" + HOST);
        }
    }

    /** The registered users in a channel. */
    public synchronized Set<String> members(String channel) {
        final Set<String> members = new LinkedHashSet<>();
        for (Client client : clients) {
            if (client.channels.contains(channel.toLowerCase())) members.add(client.nick);
        }
        return members;
    }

    /** PONG lines received, by user. */
    public final Map<String, Integer> pongs = new HashMap<>();

    private synchronized int userId(String user) {
        Integer id = userIds.get(user);
        if (id == null) {
            id = 1000 + userIds.size();
            userIds.put(user, id);
        }
        return id;
    }

    private synchronized long bannedUntil(String channel, String user) {
        final Map<String, Long> channelBans = bans.get(channel);
        final Long until = channelBans != null ? channelBans.get(user) : null;
        return until != null && until > System.currentTimeMillis() ? until : 0;
    }

    private synchronized void ban(String channel, String user, long until) {
        Map<String, Long> channelBans = bans.get(channel);
        if (channelBans == null) {
            channelBans = new HashMap<>();
            bans.put(channel, channelBans);
        }
        if (until == 0) channelBans.remove(user);
        else channelBans.put(user, until);
    }

    /** Code -> id of one emote set the data set gives the user (none: empty). */
    private static Map<String, String> emoteCodes(JsonObject user, String set) {
        final Map<String, String> codes = new HashMap<>();
        final JsonObject sets = user.has("emote_sets") ? user.getAsJsonObject("emote_sets") : null;
        if (sets != null && sets.has(set)) {
            for (JsonElement e : sets.getAsJsonArray(set)) {
                codes.put(e.getAsJsonObject().get("code").getAsString(), e.getAsJsonObject().get("id").getAsString());
            }
        }
        return codes;
    }

    /** The emotes tag of a text: each emote id of the user's sets with the code point ranges of its codes. */
    private String emotes(String user, String text) {
        final Map<String, String> codes = new HashMap<>(everyone);
        final JsonObject data = users.get(user);
        if (data != null && data.has("emote_sets")) {
            for (String set : data.getAsJsonObject("emote_sets").keySet()) codes.putAll(emoteCodes(data, set));
        }
        final Map<String, StringBuilder> ranges = new LinkedHashMap<>();
        int at = 0;
        for (String word : text.split(" ", -1)) {
            final int length = word.codePointCount(0, word.length());
            final String id = codes.get(word);
            if (id != null) {
                final StringBuilder range = ranges.get(id);
                if (range == null) ranges.put(id, new StringBuilder(at + "-" + (at + length - 1)));
                else range.append(',').append(at).append('-').append(at + length - 1);
            }
            at += length + 1;
        }
        final StringBuilder tag = new StringBuilder();
        for (Map.Entry<String, StringBuilder> e : ranges.entrySet()) {
            tag.append(tag.length() > 0 ? "/" : "").append(e.getKey()).append(':').append(e.getValue());
        }
        return tag.toString();
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace(";", "\\:").replace(" ", "\\s");
    }

    private final class Client extends Thread {
        final Socket socket;
        Writer out;
        String nick;
        String pass;
        volatile boolean registered;
        final Set<String> caps = new LinkedHashSet<>();
        final List<String> pendingCaps = new ArrayList<>();
        final Set<String> channels = new LinkedHashSet<>();

        Client(Socket socket) {
            super("chat-server-client");
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    // one line at a time over the whole server, so memberships stay consistent
                    synchronized (ChatServer.this) {
                        handle(line);
                    }
                }
            } catch (IOException ignored) {
            } finally {
                close(false);
            }
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\r\n");
                out.flush();
            } catch (IOException | NullPointerException ignored) {
            }
        }

        void close(boolean reset) {
            try {
                if (reset) socket.setSoLinger(true, 0);
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (ChatServer.this) {
                if (clients.remove(this)) {
                    for (String channel : new ArrayList<>(channels)) part(channel);
                }
            }
        }

        boolean anonymous() {
            return nick.startsWith("justinfan");
        }

        String prefix() {
            return ":" + nick + "!" + nick + "@" + nick + "." + HOST;
        }

        /** The tags of this user's messages (text; null: none) in a channel, from the data set. */
        String userTags(String channel, String text) {
            final boolean owner = channel != null && channel.equals("#" + nick);
            final JsonObject room = channel != null ? users.get(channel.substring(1)) : null;
            final boolean mod = room != null && room.has("chatters")
                    && room.getAsJsonObject("chatters").getAsJsonArray("moderators").contains(new JsonPrimitive(nick));
            final JsonObject user = users.get(nick);
            final boolean subscriber = room != null && user != null && user.has("subscriptions")
                    && user.getAsJsonArray("subscriptions").contains(room.get("_id"));
            final String badges = (owner ? ",broadcaster/1" : "") + (mod ? ",moderator/1" : "") + (subscriber ? ",subscriber/0" : "");
            return "badges=" + badges.replaceFirst("^,", "") + ";color=;display-name="
                    + escape(user != null && user.has("display_name") ? user.get("display_name").getAsString() : nick)
                    + ";emotes=" + (text != null ? emotes(nick, text) : "") + ";mod=" + (mod ? 1 : 0)
                    + ";subscriber=" + (subscriber ? 1 : 0) + ";turbo=0;user-id=" + userId(nick) + ";user-type=" + (mod ? "mod" : "");
        }

        void handle(String line) {
            final String[] parts = line.split(" ", 2);
            final String command = parts[0].toUpperCase();
            final String arg = parts.length > 1 ? parts[1] : "";
            switch (command) {
                case "PASS":
                    pass = arg;
                    break;
                case "NICK":
                    register(arg.trim().toLowerCase());
                    break;
                case "CAP":
                    // "REQ :twitch.tv/tags": acknowledged once the welcome lines are out
                    final String cap = arg.substring(arg.indexOf(':') + 1).trim();
                    if (registered) ack(cap);
                    else pendingCaps.add(cap);
                    break;
                case "PING":
                    send(":" + HOST + " PONG " + HOST + " " + (arg.startsWith(":") ? arg : ":" + arg));
                    break;
                case "PONG":
                    synchronized (pongs) {
                        final Integer count = pongs.get(nick);
                        pongs.put(nick, count == null ? 1 : count + 1);
                    }
                    break;
                case "JOIN":
                    if (registered) for (String channel : arg.split(",")) join(channel.trim().toLowerCase());
                    break;
                case "PART":
                    if (registered) for (String channel : arg.split(",")) part(channel.trim().toLowerCase());
                    break;
                case "PRIVMSG":
                    if (registered) {
                        final int colon = arg.indexOf(" :");
                        if (colon > 0) privmsg(arg.substring(0, colon).trim().toLowerCase(), arg.substring(colon + 2));
                    }
                    break;
                default:
                    if (registered) send(":" + HOST + " 421 " + nick + " " + command + " :Unknown command");
                    break;
            }
        }

        void register(String name) {
            // Anonymous names need no password; any other name needs PASS oauth:<token>.
            final boolean token = pass != null && pass.startsWith("oauth:") && pass.length() > 6
                    && !pass.equalsIgnoreCase("oauth:anonymous");
            if (name.isEmpty() || (!name.startsWith("justinfan") && !token)) {
                send(":" + HOST + " NOTICE * :Login authentication failed");
                close(false);
                return;
            }
            nick = name;
            send(":" + HOST + " 001 " + nick + " :Welcome, GLHF!");
            send(":" + HOST + " 002 " + nick + " :Your host is " + HOST);
            send(":" + HOST + " 003 " + nick + " :This server is rather new");
            send(":" + HOST + " 004 " + nick + " :-");
            send(":" + HOST + " 375 " + nick + " :-");
            send(":" + HOST + " 372 " + nick + " :You are in a maze of twisty passages, all alike.");
            send(":" + HOST + " 376 " + nick + " :>");
            registered = true;
            for (String cap : pendingCaps) ack(cap);
            pendingCaps.clear();
        }

        void ack(String cap) {
            if (cap.equals("twitch.tv/tags") || cap.equals("twitch.tv/commands") || cap.equals("twitch.tv/membership")) {
                caps.add(cap);
                send(":" + HOST + " CAP * ACK :" + cap);
            } else {
                send(":" + HOST + " CAP * NAK :" + cap);
            }
        }

        void join(String channel) {
            if (!channel.startsWith("#") || !channels.add(channel)) return;
            for (Client member : clients) {
                if (member.channels.contains(channel) && (member == this || member.caps.contains("twitch.tv/membership"))) {
                    member.send(prefix() + " JOIN " + channel);
                }
            }
            final StringBuilder names = new StringBuilder();
            for (String member : members(channel)) names.append(names.length() > 0 ? " " : "").append(member);
            send(":" + nick + "." + HOST + " 353 " + nick + " = " + channel + " :" + names);
            send(":" + nick + "." + HOST + " 366 " + nick + " " + channel + " :End of /NAMES list");
            if (caps.contains("twitch.tv/tags")) {
                send("@" + userTags(channel, null) + " :" + HOST + " USERSTATE " + channel);
                send("@emote-only=0;followers-only=-1;r9k=0;room-id=" + userId(channel.substring(1))
                        + ";slow=0;subs-only=0 :" + HOST + " ROOMSTATE " + channel);
            }
        }

        void part(String channel) {
            if (!channels.contains(channel)) return;
            for (Client member : clients) {
                if (member.channels.contains(channel) && (member == this || member.caps.contains("twitch.tv/membership"))) {
                    member.send(prefix() + " PART " + channel);
                }
            }
            channels.remove(channel);
        }

        void notice(String channel, String id, String text) {
            send((caps.contains("twitch.tv/tags") ? "@msg-id=" + id + " " : "") + ":" + HOST + " NOTICE " + channel + " :" + text);
        }

        void privmsg(String channel, String text) {
            if (anonymous()) return; // anonymous users can read only
            if (text.startsWith("/") || text.startsWith(".")) {
                final String[] words = text.substring(1).split(" ", 3);
                final String target = words.length > 1 ? words[1].toLowerCase() : "";
                switch (words[0].toLowerCase()) {
                    case "w":
                        whisper(channel, target, words.length > 2 ? words[2] : "");
                        return;
                    case "timeout":
                    case "ban":
                    case "unban":
                        moderate(channel, words[0].toLowerCase(), target, words.length > 2 ? words[2].split(" ")[0] : null);
                        return;
                    case "me":
                        text = "\u0001ACTION " + (text.length() > 4 ? text.substring(4) : "") + "\u0001";
                        break;
                    default:
                        notice(channel, "unrecognized_cmd", "Unrecognized command: /" + words[0]);
                        return;
                }
            }
            if (!channels.contains(channel)) return;
            final long until = bannedUntil(channel, nick);
            if (until == Long.MAX_VALUE) {
                notice(channel, "msg_banned", "You are permanently banned from talking in " + channel.substring(1) + ".");
                return;
            } else if (until > 0) {
                notice(channel, "msg_timedout", "You are timed out for " + ((until - System.currentTimeMillis()) / 1000 + 1) + " more seconds.");
                return;
            }
            final String said = text.startsWith("\u0001ACTION ") && text.endsWith("\u0001") ? text.substring(8, text.length() - 1) : text;
            final String tags = userTags(channel, said) + ";id=" + UUID.randomUUID() + ";room-id=" + userId(channel.substring(1))
                    + ";tmi-sent-ts=" + System.currentTimeMillis();
            for (Client member : clients) {
                if (member != this && member.channels.contains(channel)) {
                    member.send((member.caps.contains("twitch.tv/tags") ? "@" + tags + " " : "") + prefix() + " PRIVMSG " + channel + " :" + text);
                }
            }
            if (caps.contains("twitch.tv/tags")) send("@" + userTags(channel, null) + " :" + HOST + " USERSTATE " + channel);
        }

        void whisper(String channel, String target, String text) {
            boolean delivered = false;
            for (Client member : clients) {
                if (member.registered && target.equals(member.nick) && member.caps.contains("twitch.tv/commands")) {
                    member.send((member.caps.contains("twitch.tv/tags") ? "@" + userTags(null, text) + ";message-id=1;thread-id="
                            + userId(nick) + "_" + userId(target) + " " : "") + prefix() + " WHISPER " + target + " :" + text);
                    delivered = true;
                }
            }
            if (!delivered) notice(channel, "whisper_invalid_login", "No user matching that username.");
        }

        void moderate(String channel, String action, String target, String seconds) {
            if (!channel.equals("#" + nick)) {
                notice(channel, "no_permission", "You don't have permission to perform that action.");
                return;
            }
            if (target.isEmpty()) {
                notice(channel, "usage_" + action, "Usage: \"/" + action + " <username>\"");
                return;
            }
            final String room = "room-id=" + userId(channel.substring(1)) + ";target-user-id=" + userId(target)
                    + ";tmi-sent-ts=" + System.currentTimeMillis();
            if (action.equals("unban")) {
                if (bannedUntil(channel, target) == 0) {
                    notice(channel, "bad_unban_no_ban", target + " is not banned from this channel.");
                } else {
                    ban(channel, target, 0);
                    notice(channel, "unban_success", target + " is no longer banned from this channel.");
                }
                return;
            }
            String duration = null;
            if (action.equals("timeout")) {
                int secs = 600;
                try {
                    if (seconds != null) secs = Integer.parseInt(seconds);
                } catch (NumberFormatException ignored) {
                }
                duration = String.valueOf(secs);
                ban(channel, target, System.currentTimeMillis() + secs * 1000L);
            } else {
                ban(channel, target, Long.MAX_VALUE);
            }
            for (Client member : clients) {
                if (member.channels.contains(channel) && member.caps.contains("twitch.tv/commands")) {
                    member.send((member.caps.contains("twitch.tv/tags") ? "@" + (duration != null ? "ban-duration=" + duration + ";" : "") + room + " " : "")
                            + ":" + HOST + " CLEARCHAT " + channel + " :" + target);
                }
            }
            notice(channel, action + "_success", duration != null
                    ? target + " has been timed out for " + duration + " seconds."
                    : target + " is now permanently banned from this channel.");
        }
    }
}
