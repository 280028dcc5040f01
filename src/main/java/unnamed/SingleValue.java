package unnamed;

/**
 * Holds one string under key "2", the same shape as SingleValueCopy.
 */
public final class SingleValue {
  @amv
  @amx(a = "2")
  public String value;
}
