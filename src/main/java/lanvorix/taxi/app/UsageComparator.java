/*
 * Sorts DataUsage records in ascending order by date.
 */
package lanvorix.taxi.app;

import java.util.Comparator;

public class UsageComparator implements Comparator<DataUsage> {
	
    public int compare(DataUsage o1, DataUsage o2) {
    	return (o1.getDate().compareTo(o2.getDate())); 
    }
}
