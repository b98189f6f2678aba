/*
 * Orders Size objects by ascending area; widths are widened to long before multiplying, so large
 * sizes cannot overflow int.
 */
package app.jalromex.core;

import android.util.Size;

import java.util.Comparator;

public final class SizeAreaComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        Size size1 = (Size) o1;
        Size size2 = (Size) o2;
        return Long.signum((long) size1.getWidth() * size1.getHeight() - (long) size2.getWidth() * size2.getHeight());
    }

}
