package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A list of items shown one per row with the given row layout, whose root is a TextView.
 */
public class CustomArrayAdapter<T> extends ArrayAdapter<T> {

	public CustomArrayAdapter(Context context, int rowLayout, T[] items) {
		super(context, rowLayout, items);
	}
}
