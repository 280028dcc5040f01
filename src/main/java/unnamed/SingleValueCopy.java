package unnamed;

/**
 * Holds one string under key "2", the same shape as SingleValue.
 */
public final class SingleValueCopy {
  @amv
  @amx(a = "2")
  public String value;
}
