package routing;

import android.location.Address;

import lanvorix.taxi.app.comms.packages.Pack_Nav;

public class RouteUtils {
	/**
	 * Joins two address lines, admin area and country; missing parts appear as the text "null".
	 */
	public static String routableAddress(Address add){
		String address =    	
        	add.getAddressLine(0)+","+	
        	add.getAddressLine(1)+","+
			add.getAdminArea()+" "+
			add.getCountryName();
		return address;
	}

	/**
	 * Concatenates message lines with no separator; an empty array gives "".
	 */
	public static String pkgToInfo(Pack_Nav pkg){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pkg.MsgLines.length; i++)
			sb.append(pkg.MsgLines[i]);
		return sb.toString();
	}
}
