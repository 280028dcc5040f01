/*
 * Gson model holding the JSON "actions" array as EmoteTheme entries.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ActionList {
  @Expose
  @SerializedName("actions")
  public List<EmoteTheme> actions = null;
}
