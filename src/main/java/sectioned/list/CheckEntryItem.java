/*
 * Models a checkbox row of a sectioned list. It keeps the title and checked state, and setChecked
 * applies the state, enabled flag, tag and listener to whichever CheckBox currently shows the row.
 */
package sectioned.list;

import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CheckEntryItem implements Item{
	public final String title; 
	public boolean isChecked;
	/**
	 * The last CheckBox bound to this item. It is reused when setChecked gets a null box, so the
	 * state can be updated without the view at hand.
	 */
	private CheckBox old_check;
	private String tag;
	private CompoundButton.OnCheckedChangeListener listener;
	private boolean enabled;
    public CheckEntryItem(String title, boolean isChecked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener, String tag) {
        this.title = title;
        this.isChecked = isChecked;
        this.tag = tag;
        listener = onCheckedChangeListener;
        enabled = true;
    }
    /**
     * Leaves tag null, so the bound CheckBox gets a null tag.
     */
    public CheckEntryItem(String title, boolean isChecked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.title = title;
        this.isChecked = isChecked;
        listener = onCheckedChangeListener;
        enabled = true;
    }
    public CheckEntryItem(String title, boolean isChecked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener, String tag, boolean enabled) {
        this.title = title;
        this.isChecked = isChecked;
        this.tag = tag;
        listener = onCheckedChangeListener;
        this.enabled = enabled;
    }
	@Override
	public boolean isSection() {
		return false;
	}
	/**
	 * Stores the state even when no box has ever been bound, so a later bind can read isChecked.
	 */
	public void setChecked(CheckBox box, boolean checked) {
		this.isChecked = checked;
		if(box!=null)
			this.old_check = box;
		if(old_check!=null){
			old_check.setEnabled(enabled);
			old_check.setTag(tag);
			// The listener is attached before setChecked: a recycled checkbox may still carry
			// another row's listener, and a change of state is this item's to report.
			old_check.setOnCheckedChangeListener(listener);
			old_check.setChecked(checked);
		}
	} 
	@Override 
	public EntryAdapter.ItemTypes itemType() { 
		return EntryAdapter.ItemTypes.CHECK; 
	} 

}
