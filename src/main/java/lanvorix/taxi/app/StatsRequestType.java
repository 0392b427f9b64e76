/*
 * Enum of two stats request types, each mapped to a lowercase abbreviation that typeFromAbrv
 * matches ignoring case.
 */
package lanvorix.taxi.app;

public enum StatsRequestType {
	ACR("acr"),
	DCR("dcr");
	
	private String abrv;

	StatsRequestType(String abrv) {
		setAbrv(abrv);
	}

	public String getAbrv() {
		return abrv;
	}

	public void setAbrv(String abrv) {
		this.abrv = abrv;
	}
	
	public static StatsRequestType typeFromAbrv(String abrv) {
		for(StatsRequestType tp:StatsRequestType.values()) {
			if(tp.getAbrv().equalsIgnoreCase(abrv)) {
				return tp;
			}
		}
		// Unmatched or null abbreviations yield null.
		return null;
	}
}
