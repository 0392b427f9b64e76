package lanvorix.taxi.app;

import java.util.Comparator;

public class LongComparator implements Comparator<Long>{

	@Override
	public int compare(Long arg0, Long arg1) {
		return arg0.compareTo(arg1)*-1;
	}

}
