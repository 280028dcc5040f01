/*
 * One zero-length String array, shareable because it cannot change.
 */
package unnamed;

/**
 * Shared empty arrays.
 */
public final class EmptyStrings {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private EmptyStrings() {
    }
}
