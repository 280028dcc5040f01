package unnamed;

import java.util.List;

/**
 * All list fields start null, so readers must handle lists that were never filled.
 */
public final class EmoteTheme {
  @amv
  @amx(a = "prefix")
  public String prefix;
  @amv
  @amx(a = "scales")
  public List<String> scales = null;
  @amv
  @amx(a = "tiers")
  public List<EmoteTier> tiers = null;
  @amv
  @amx(a = "backgrounds")
  public List<String> backgrounds = null;
  @amv
  @amx(a = "states")
  public List<String> states = null;

}
