/*
 * Stores ini-style settings as database rows through DataBaseHelper, keyed by ini name, section
 * and field. The typed getters and setters convert to and from strings and go through
 * getStringValue and setStringValue. Both of those first call readValue to learn whether a row
 * exists. A getter that finds no row inserts the default, so later reads return it. A setter
 * inserts or updates as needed.
 */
package lanvorix.taxi.app;

import android.database.Cursor;

public class IniHelper {

	private DataBaseHelper db_helper;
	private String ininame;

	public IniHelper(DataBaseHelper db_helper,String ininame){
		this.db_helper= db_helper;
		this.ininame = ininame;
	}

	public String getStringValue(String section,String field, String def_value){
		// readValue adds a '1' or '0' prefix; for example, a missing field with default "5" gives
		// "05", so "5" is inserted and then returned.
		String row = readValue(section, field, def_value);
		char is_new = row.charAt(0);
		if(is_new=='0'){
			insertValue(section, field, def_value);
		}

		return row.substring(1);
	}

	public void setStringValue(String section, String field, String value){
		String row = readValue(section, field, value);
		char is_new = row.charAt(0);
		if(is_new=='0'){
			insertValue(section, field, value);
		}else{
			updateValue(section, field, value);
		}
	}

	public int getIntValue(String section,String field, int def_value){
		// Integer.valueOf throws NumberFormatException if the stored text is not an integer.
		return Integer.valueOf(getStringValue(section, field, String.valueOf(def_value)));
	}

	public void setIntValue(String section, String field, int value){
		setStringValue(section, field, String.valueOf(value));
	}

	public double getDoubleValue(String section,String field, double def_value){
		return Double.valueOf(getStringValue(section, field, String.valueOf(def_value)));
	}

	public void setDoubleValue(String section, String field, double value){
		setStringValue(section, field, String.valueOf(value));
	}

	// Returns "1" or "0" (entry found or not) followed by the value
	private String readValue(String section,String field, String def_value){
		Cursor db_results = db_helper.selectIni(ininame,section,field);
		db_results.moveToFirst();
		String row = def_value;
		boolean row_found = false;
		// If several rows match, the value of the last one wins.
		while(!db_results.isAfterLast()){
			row = db_results.getString(db_results.getColumnIndex("VALUE"));
			row_found=true;
			db_results.moveToNext();
		}
		db_results.close();
		return String.format("%s%s",row_found?"1":"0" , row);
	}

	private void insertValue(String section,String field, String value){
		db_helper.insertIniValue(ininame, section, field, value);
	}
	public void updateValue(String section,String field, String value){
		db_helper.updateIniValue(ininame, section, field, value);
	}
}
