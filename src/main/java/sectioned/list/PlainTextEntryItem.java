package sectioned.list;

import android.widget.TextView;

public class PlainTextEntryItem implements Item{
	public final String title; 
	public String subtitle;
	public int tag;
	private TextView old_txtv;
	
    public PlainTextEntryItem(String title, String subtitle, int tag) {
        this.title = title;
        this.subtitle = subtitle;
        this.tag = tag;
    }
    
    /**
     * The String parameter is the new subtitle text. A null view reapplies it to the last bound
     * TextView, whose tag is set to the row tag as a string.
     */
    public void setSubtitle(TextView subtitle, String title){
    	
    	this.subtitle = title;
    	
    	if(subtitle!=null)
    		this.old_txtv = subtitle;
    	
    	if(old_txtv!=null){
    		old_txtv.setText(title);
    		old_txtv.setTag(String.valueOf(tag));
    	}
    }
	@Override
	public boolean isSection() {
		return false;
	}
	@Override 
	public EntryAdapter.ItemTypes itemType() { 
		return EntryAdapter.ItemTypes.PLAIN; 
	} 

}
