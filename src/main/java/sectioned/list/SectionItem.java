package sectioned.list;

/**
 * A section header of the sectioned list.
 */
public class SectionItem implements Item {

	public final String title;

	public SectionItem(String title) {
		this.title = title;
	}

	@Override
	public EntryAdapter.ItemTypes itemType() {
		return EntryAdapter.ItemTypes.SECTION;
	}

	@Override
	public boolean isSection() {
		// Makes EntryAdapter disable the row, so headers ignore taps.
		return true;
	}
}
