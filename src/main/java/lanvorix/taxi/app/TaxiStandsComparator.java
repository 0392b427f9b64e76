/*
 * Orders taxi stands by name ignoring case, by count, or by distance in metres, and multiplies
 * each result by a sign for direction. Choosing the same key again through setCompareBy flips the
 * order, while a new key resets it to ascending, and each change is reported to the delegate.
 */
package lanvorix.taxi.app;

import java.util.Comparator;

import objects.TaxiStand;

public class TaxiStandsComparator implements Comparator<TaxiStand> {

	public static final int COMPARE_BY_NAME = 0;
	public static final int COMPARE_BY_COUNT = 1;
	public static final int COMPARE_BY_DISTANCE = 2;

	public interface TaxiStandsComparatorDelegate {
		public void compareByChanged(int compareBy);
	}

	private int compareBy=0;
	private int multiplier=1;
	private TaxiStandsComparatorDelegate delegate;

	public TaxiStandsComparator(int compareBy, TaxiStandsComparatorDelegate del) {
		delegate = del;
		this.compareBy=compareBy;
	}

	@Override
	public int compare(TaxiStand lhs, TaxiStand rhs) {
		int res=0;
		try {
			if(compareBy == COMPARE_BY_NAME) {
				res = lhs.getPiatsaName().compareToIgnoreCase(rhs.getPiatsaName());
			} else if(compareBy == COMPARE_BY_COUNT) {
				res = lhs.getCount().compareTo(rhs.getCount());
			} else if(compareBy == COMPARE_BY_DISTANCE) {
				res = lhs.getMeters().compareTo(rhs.getMeters());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return multiplier*res;
	}
	

	public void setCompareBy(Integer newcompareBy) {
		// Example: sorting by name ascending and choosing name again gives multiplier -1, which is
		// descending; choosing distance next resets it to 1.
		multiplier = (this.compareBy == newcompareBy.intValue())?multiplier*(-1):1;
		this.compareBy = newcompareBy;
		delegate.compareByChanged(newcompareBy);
	}
}
