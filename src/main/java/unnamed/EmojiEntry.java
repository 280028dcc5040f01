/*
 * Plain data holder with public, mutable fields.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public final class EmojiEntry {
    public String name;
    public String code;
    public String description;
    public Drawable icon;
    public boolean enabled;
}
