package unnamed;

/**
 * One tier of a cheer action (EmoteTheme.tiers). None of its members is read yet.
 */
public class EmoteTier {
}
