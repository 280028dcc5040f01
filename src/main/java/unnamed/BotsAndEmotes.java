package unnamed;

import java.util.List;

/**
 * Both lists start null. Bots are kept as plain untyped objects.
 */
public class BotsAndEmotes {

  @amv
  @amx(a = "bots")
  public List<Object> bots = null;
  @amv
  @amx(a = "emotes")
  public List<Emote> emotes = null;

}
