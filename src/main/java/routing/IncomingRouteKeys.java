/*
 * Holds the field labels of an incoming route message in Greek and English. val picks the label
 * for a language, and any value other than GR gets the English one.
 */
package routing;

public enum IncomingRouteKeys {
	ROAD("ΟΔΟΣ:", "Road:"),
	NAME("ΟΝΟΜΑ:", "Name:"),
	COMMENTS("ΣΧΟΛΙΑ:", "Comment:"),
	AREA("ΠΕΡΙΟΧΗ:", "Area:"),
	DESTINATION("ΠΡ/ΜΟΣ:", "Dest:");
	
	private String greek, english;
	
	private IncomingRouteKeys(String greek, String english){
		this.greek = greek;
		this.english = english;
	}
	
	public String val(LANG lang){
		return lang == LANG.GR? greek: english;
	}
	
	public static enum LANG{ GR, EN } 
}
