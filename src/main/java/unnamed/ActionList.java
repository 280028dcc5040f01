package unnamed;

import java.util.List;

/**
 * Each action has the EmoteTheme shape. The list starts null.
 */
public class ActionList {
  @amv
  @amx(a = "actions")
  public List<EmoteTheme> actions = null;
}
