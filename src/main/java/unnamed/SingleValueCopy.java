/*
 * Gson model shaped like SingleValue: one string under key "2".
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class SingleValueCopy {
  @Expose
  @SerializedName("2")
  public String value;
}
