/*
 * The common contract for list rows: it tells the adapter which row type to build and whether the
 * row is a section header.
 */
package sectioned.list;

public interface Item { 
	public EntryAdapter.ItemTypes itemType();
	public boolean isSection();
}
