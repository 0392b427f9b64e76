/*
 * Draws one list from Item objects of four kinds, with each item's itemType choosing the layout
 * and how its fields are bound. Section items become disabled headers. Check items get a title and
 * a checkbox, while choice and plain-text items share a title and subtitle layout. Binding of the
 * checkbox state and the subtitle is left to the item's own setter.
 */
package sectioned.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import lanvorix.taxi.app.R;

/**
 * A list in sections: headers, rows with a checkbox, and rows with a title and a subtitle (a
 * choice that opens a sub-list, or plain text).
 */
public class EntryAdapter extends ArrayAdapter<Item> {

	public enum ItemTypes {
		SECTION, CHECK, MULTI, PLAIN
	}

	private final LayoutInflater inflater;

	public EntryAdapter(Context context, ArrayList<Item> items) {
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// One view type per enum constant, so the list recycles a header view only for headers and
		// an entry view only for entries.
		return ItemTypes.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		// The ordinal is always below the count returned above, which the list view requires of
		// view types.
		return getItem(position).itemType().ordinal();
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be clicked or focused; every other kind of row can.
		return !getItem(position).isSection();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItem(position);
		// Each case casts the item to the class matching its type, so an item whose itemType
		// disagrees with its class throws ClassCastException here.
		switch (item.itemType()) {
		case SECTION: {
			View v = convertView != null ? convertView : inflater.inflate(R.layout.list_item_section, parent, false);
			((TextView) v.findViewById(R.id.list_item_section_text)).setText(((SectionItem) item).title);
			return v;
		}
		case CHECK: {
			View v = convertView != null ? convertView : inflater.inflate(R.layout.list_item_entry_check, parent, false);
			CheckEntryItem check = (CheckEntryItem) item;
			((TextView) v.findViewById(R.id.list_item_entry_title)).setText(check.title);
			CheckBox box = (CheckBox) v.findViewById(R.id.list_item_entry_radio);
			check.setChecked(box, check.isChecked);
			return v;
		}
		// Both the choice and plain kinds land here and share one layout, then are told apart by
		// class.
		default: {
			View v = convertView != null ? convertView : inflater.inflate(R.layout.list_item_entry, parent, false);
			TextView subtitle = (TextView) v.findViewById(R.id.list_item_entry_summary);
			// Any item reaching this branch that is not a choice item is taken to be plain text.
			if (item instanceof MultiSelEntryItem) {
				MultiSelEntryItem multi = (MultiSelEntryItem) item;
				((TextView) v.findViewById(R.id.list_item_entry_title)).setText(multi.title);
				multi.setSubtitle(subtitle, multi.subtitle);
			} else {
				PlainTextEntryItem plain = (PlainTextEntryItem) item;
				((TextView) v.findViewById(R.id.list_item_entry_title)).setText(plain.title);
				plain.setSubtitle(subtitle, plain.subtitle);
			}
			return v;
		}
		}
	}
}
