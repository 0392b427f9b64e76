/*
 * Loads country records from a semicolon-separated raw text resource and answers which continent a
 * country name belongs to. fetchCountries builds a new list on every call, and continentByCountry
 * scans that list, so each lookup reads the resource again. Columns map to fields by position, in
 * constructor order.
 */
package sun;

import android.content.Context;

import lanvorix.taxi.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Country {

	private String id;
	private String continent;
	private String name;
	private String capital;
	private String iso2;
	private String iso3;
	private String ioc;
	private String tld;
	private String currency;
	private String phone;
	private String utc;
	private String name_de;
	private String capital_de;
	
	Country(String id, String continent, String name, String capital, String iso2, String iso3,
			String ioc, String tld,	String currency, String phone, String utc, String name_de,
			String capital_de) {
		
		super();
		
		this.id = id;
		this.continent = continent;
		this.name = name;
		this.capital = capital;
		this.iso2 = iso2;
		this.iso3 = iso3;
		this.ioc = ioc;
		this.tld = tld;
		this.currency = currency;
		this.phone = phone;
		this.utc = utc;
		this.name_de = name_de;
		this.capital_de = capital_de;
	}
	
	// Reads the semicolon separated country list from the raw resources; the first line is a header
	public static ArrayList<Country> fetchCountries(Context ctx) 
	{
		ArrayList<Country> countries = new ArrayList<Country>();

	    BufferedReader br = null;

	    try {

	    	InputStream is = ctx.getResources().openRawResource(R.raw.countrylist);

	        // Decoding as UTF-8 keeps accented characters in names readable.
	        br = new BufferedReader(new InputStreamReader(is,"UTF-8"));

	        String sCurrentLine;

	        int line = 0;
	        
	        while ((sCurrentLine = br.readLine()) != null) 
	        {
				String[] comps = sCurrentLine.split(";");
				Country c;
				
				if(line>0)
				{
					c = new Country(		comps[0], // id
											comps[1], // continent
											comps[2], // name
											comps[3],	// capital
											comps[4],	// iso2
											comps[5],	// iso3
											comps[6],	// ioc
											comps[7],	// tld
											comps[8],	// currency
											comps[9],	// phone
											comps[10],	// utc
											comps[11],	// name_de
											comps[12]	// capital_de
									);
					countries.add(c);
				}
				line++;
	        }


	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            // Closing in finally releases the stream whether reading finished or threw; br is
	            // still null if opening the resource failed.
	            if (br != null)br.close();
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }
	    }
	    
	    // After an IOException the list holds only the rows parsed before the failure, and is
	    // empty if there were none.
	    return countries;
	}
	
	public static String continentByCountry(String countryName, Context ctx)
	{
		ArrayList<Country> cntrs = Country.fetchCountries(ctx);
		
		for( Country c : cntrs )
		{
			// This is a case-insensitive substring test, so a query of "guinea" matches the first
			// stored name containing it, in file order.
			if( c.name.toLowerCase().contains(countryName.toLowerCase()) )
			{
				return c.continent;
			}
		}
		
		// Returned when no name matches, including when the list came back empty.
		return "EUROPE";
	}
	
}
