/*
 * Compares the second entry's viewers with the first's, reversing natural order. Non-StreamEntry
 * arguments fail with ClassCastException because the Comparator is raw.
 */
package unnamed;

import java.util.Comparator;

// Orders stream entries by viewer count, highest first
public final class ViewerCountComparator implements Comparator {
    final FollowedChannelsAdapter adapter;

    public ViewerCountComparator(FollowedChannelsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        StreamEntry first = (StreamEntry) o1;
        return ((StreamEntry) o2).viewers.compareTo(first.viewers);
    }
}
