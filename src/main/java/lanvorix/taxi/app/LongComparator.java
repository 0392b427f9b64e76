/*
 * Orders Long values from largest to smallest by negating their natural comparison.
 */
package lanvorix.taxi.app;

import java.util.Comparator;

public class LongComparator implements Comparator<Long>{

	@Override
	public int compare(Long lhs, Long rhs) {
		return lhs.compareTo(rhs)*-1;
	}

}
