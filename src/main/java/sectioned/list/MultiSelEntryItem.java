package sectioned.list;

import android.widget.TextView;

public class MultiSelEntryItem implements Item{
	public final String title; 
	public String subtitle;
	public int tag;
	private TextView old_txtv;
	
    public MultiSelEntryItem(String title, String subtitle, int tag) {
        this.title = title;
        this.subtitle = subtitle;
        this.tag = tag;
    }
    
    /**
     * Sets the subtitle text. A null view reapplies it to the last bound TextView, whose tag is set
     * to the row tag as a string.
     */
    public void setSubtitle(TextView view, String text){
    	
    	this.subtitle = text;
    	
    	if(view!=null)
    		this.old_txtv = view;
    	
    	if(old_txtv!=null){
    		old_txtv.setText(text);
    		old_txtv.setTag(String.valueOf(tag));
    	}
    }
	@Override
	public boolean isSection() {
		return false;
	}
	@Override 
	public EntryAdapter.ItemTypes itemType() { 
		return EntryAdapter.ItemTypes.MULTI; 
	} 

}
