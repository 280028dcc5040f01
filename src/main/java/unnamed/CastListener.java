package unnamed;

/**
 * Told by a CastController when the cast connection changes.
 */
public interface CastListener {
}
