/*
 * Turns an Android Address, or a navigation package's message lines, into a single string for
 * routing and display.
 */
package routing;

import android.location.Address;

import lanvorix.taxi.app.comms.packages.Pack_Nav;

public class RouteUtils {
	/**
	 * The format is "line0,line1,adminArea country". A missing part appears as the text "null",
	 * because string concatenation prints null that way.
	 */
	public static String routableAddress(Address address){
		return
        	address.getAddressLine(0)+","+	
        	address.getAddressLine(1)+","+
			address.getAdminArea()+" "+
			address.getCountryName();
	}

	/**
	 * Lines are joined with no separator, and an empty MsgLines gives "".
	 */
	public static String pkgToInfo(Pack_Nav pkg){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pkg.MsgLines.length; i++)
			sb.append(pkg.MsgLines[i]);
		return sb.toString();
	}
}
