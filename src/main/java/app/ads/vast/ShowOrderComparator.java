/*
 * Sorts offset keys by their index in the list the view gives at construction. The comparator
 * keeps that list and looks up each key with indexOf.
 */
package app.ads.vast;

import java.util.Comparator;
import java.util.List;

/**
 * Orders offsets as the view's getSortedOffsets orders its keys. An offset that is no key sorts
 * first.
 */
public class ShowOrderComparator implements Comparator<String> {
    private final List<String> sortedOffsets;

    public ShowOrderComparator(VastPlayerView view) {
        sortedOffsets = view.getSortedOffsets();
    }

    @Override
    public int compare(String o1, String o2) {
        // Each comparison is a linear search of the list. With keys start, 00:00:10, end,
        // comparing end to start gives 2 against 0, a positive result.
        return Integer.compare(sortedOffsets.indexOf(o1), sortedOffsets.indexOf(o2));
    }
}
