/*
 * Holds the app's user settings as one shared instance, which Init creates and get_instance
 * returns. The private constructor loads most values from the settings cursor supplied by
 * MainActivity's database helper. It takes the server address, port and device id from an ini
 * store, passing DeviceCredentials values as the defaults. Each setter updates its field and then
 * writes at once: the server address, port and device id go back to the ini store, and all other
 * setters hand the whole object to the database helper. Changing the language also switches the
 * app's locale before the value is saved.
 */
package objects;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.DisplayMetrics;

import lanvorix.taxi.app.DeviceCredentials;
import lanvorix.taxi.app.IniHelper;
import lanvorix.taxi.app.MainActivity;

import java.util.Locale;

import org.json.JSONArray;

import routing.ExternalGPSRouteProviders;

public class Settings {

	/**
	 * The single shared instance; each Init call replaces it, so any reference taken before that
	 * call keeps pointing at the older object and its values.
	 */
	private static Settings _instance;
	
	//  Unit names and DB labels
	public final static String METRIC = "metric";
	/**
	 * Label values for distance_units; setDistance_units accepts any string, so nothing in this
	 * class limits the field to these two.
	 */
	public final static String IMPERIAL = "imperial";
	
	//  Global settings
	private int volume;
	private boolean autorouteIncoming;
	private boolean auto_language;
	private boolean animations;
	
	// GPS Emulator
	private boolean gps_emulator_enabled;
	private int gps_emulator_port;
	private String gps_emulator_ip;
	
	//  UDP connection 
	private String server_ip;
	/**
	 * Together with server_ip and device_id, this value is read from and written to the ini store
	 * instead of the settings table.
	 */
	private int server_port;
	private int device_id;
	
	//  multi-language support
	private String current_language;
	
	//  Type of distance units
	private String distance_units;

    // MAP SETTINGS
    private int map_type;                                   //  Map Type
    /**
     * Kept as the provider's numeric id; getNavigation_source turns it back into an
     * ExternalGPSRouteProviders value on every call.
     */
    private int navigation_source;                          //  Which app navigation source to use
    private int location_icon;                              //  The location icon to draw when in navigation mode
    /**
     * Boxed, so it stays null if the constructor reads no row; after a load or any setBrightness
     * call it holds a number.
     */
    private Integer brightness;                             //  Screen brightness when in navigation mode
    private int log_angle;                                  //  Angle hint to new locations for movement path
    private int log_interval;                               //  Interval hint to new locations for movement path
    private int log_distance;                               //  Distance hint to new locations for movement paths
    private boolean raw_gps;                                //  Whether to use provided GPS (false) or always use onboard GPS (true)
    private String webSrv_Url;                              //  The URL of the current instance of the website
    private boolean promoTextEnabled;                       //	Displays a promotional text on OFF mode
    private String promoText;                               //	The promotional text to display on OFF mode
    private boolean advancedIncomingLayoutEnabled;			//  Shows more info on the incoming order layout


    private String Customer_Adv;
    private long Customer_Adv_Size;
    private int CustomerArrivalDistance;
    //  Auto bring to Front
    private boolean AutoBringToFront;

    //  Customer image, color and auto brightness
    private String Customer_Img;
    private long Customer_Img_Size;
    private int Customer_Color;
    private boolean autoBrightness;

    //  SIP
    private String SIP_CenterEXT;
    private String SIP_Extension;
    private String SIP_Pass;
    private String SIP_Server;
    /**
     * Boxed like brightness; it is null only when no settings row was read, or when
     * setSIP_Server_Port is given null.
     */
    private Integer SIP_Server_Port;

    private String bluetoothDevice;
    private String bluetoothDeviceName;
    private Integer textSize;

    /**
     * Boxed; it is null when no row was read or when a caller passes null to setCountDownSound.
     */
    private Integer countDownSound;
    private JSONArray claimDurations;

	/**
	 * Opened on the same database helper under the name commtaxi.ini; it stores only the server
	 * address, port and device id.
	 */
	private IniHelper iniHelper;

	//  Main Class Constructor
	//  *****************************************************
	public static void Init(DeviceCredentials dcred) {
	    // Must run before get_instance is used. Each call reads both stores again and replaces the
	    // shared instance.
	    _instance = new Settings(dcred);
    }
	private Settings(DeviceCredentials dcred) {
		// Needs MainActivity's activity and its database helper to exist already, because both
		// stores are reached through them.
		this.iniHelper = new IniHelper(MainActivity.getActivity().getDb_helper(), "commtaxi.ini");

		// The loop assigns every field once per row, so with several rows the last row's values
		// remain. With no rows every field keeps its Java default (0, false or null), including
		// the three ini-backed fields, because they are also read only inside the loop.
		Cursor db_results = MainActivity.getActivity().getDb_helper().fetchSettings();
		db_results.moveToFirst();
		while(!db_results.isAfterLast()){
			
			this.volume = db_results.getInt(db_results.getColumnIndex("volume"));
			// Flags are stored as integers, and any non-zero value reads as true: 1 or 2 give
			// true, 0 gives false.
			this.autorouteIncoming = db_results.getInt(db_results.getColumnIndex("autoroute_incoming")) != 0;
			this.auto_language = db_results.getInt(db_results.getColumnIndex("auto_language")) != 0;
			this.animations = db_results.getInt(db_results.getColumnIndex("animations")) != 0;
			
			this.gps_emulator_enabled = db_results.getInt(db_results.getColumnIndex("gps_emulator_enabled")) != 0;
			this.gps_emulator_port = db_results.getInt(db_results.getColumnIndex("gps_emulator_port"));
			this.gps_emulator_ip = db_results.getString(db_results.getColumnIndex("gps_emulator_ip"));

			this.current_language = db_results.getString(db_results.getColumnIndex("language"));

			// Each ini lookup gets a DeviceCredentials value as its default argument; the setters
			// write back to the same section and key pairs.
			this.server_ip = iniHelper.getStringValue("DGRAM", "ADDROUT", dcred.getServerIP());
			this.server_port = iniHelper.getIntValue("DGRAM", "PORTOUT", Integer.valueOf(dcred.getServerPort()));
			this.device_id = iniHelper.getIntValue("NAVITAXI", "DEVICEID", Integer.valueOf(dcred.getDeviceID()));

			this.distance_units = db_results.getString(db_results.getColumnIndex("distance_units"));

            this.map_type = db_results.getInt(db_results.getColumnIndex("map_type"));
            this.navigation_source = db_results.getInt(db_results.getColumnIndex("navigation_source"));
            this.location_icon = db_results.getInt(db_results.getColumnIndex("location_icon"));
            this.brightness = db_results.getInt(db_results.getColumnIndex("brightness"));
            this.log_angle = db_results.getInt(db_results.getColumnIndex("log_angle"));
            this.log_interval = db_results.getInt(db_results.getColumnIndex("log_interval"));
            this.log_distance = db_results.getInt(db_results.getColumnIndex("log_distance"));
            this.raw_gps = db_results.getInt(db_results.getColumnIndex("raw_gps")) != 0;
            this.webSrv_Url = db_results.getString(db_results.getColumnIndex("webSrv_Url"));
            this.promoTextEnabled = db_results.getInt(db_results.getColumnIndex("promoTextEnabled")) != 0;
            this.promoText = db_results.getString(db_results.getColumnIndex("promoText"));
            this.advancedIncomingLayoutEnabled = db_results.getInt(db_results.getColumnIndex("advanced_incoming_layout_enabled")) != 0;

            this.Customer_Adv = db_results.getString(db_results.getColumnIndex("Customer_Adv"));
            this.Customer_Adv_Size = db_results.getLong(db_results.getColumnIndex("Customer_Adv_Size"));
            this.CustomerArrivalDistance = db_results.getInt(db_results.getColumnIndex("CustomerArrivalDistance"));

            //  Auto bring to Front
            this.AutoBringToFront = db_results.getInt(db_results.getColumnIndex("AutoBringToFront")) != 0;

            this.Customer_Img = db_results.getString(db_results.getColumnIndex("Customer_Img"));
            this.Customer_Img_Size = db_results.getLong(db_results.getColumnIndex("Customer_Img_Size"));

            //  Customer Color
            this.Customer_Color = db_results.getInt(db_results.getColumnIndex("Customer_Color"));

            //  Auto Brightness
            this.autoBrightness = db_results.getInt(db_results.getColumnIndex("autoBrightness")) != 0;

            //  SIP Pabx Details
            this.SIP_CenterEXT = db_results.getString(db_results.getColumnIndex("SIP_CenterEXT"));
            this.SIP_Extension = db_results.getString(db_results.getColumnIndex("SIP_Extension"));
            this.SIP_Pass = db_results.getString(db_results.getColumnIndex("SIP_Pass"));
            this.SIP_Server = db_results.getString(db_results.getColumnIndex("SIP_Server"));
            this.SIP_Server_Port = db_results.getInt(db_results.getColumnIndex("SIP_Server_Port"));

            this.bluetoothDevice = db_results.getString(db_results.getColumnIndex("bluetoothDevice"));
            this.bluetoothDeviceName = db_results.getString(db_results.getColumnIndex("bluetoothDeviceName"));
            this.textSize = db_results.getInt(db_results.getColumnIndex("textSize"));
            this.countDownSound = db_results.getInt(db_results.getColumnIndex("countDownSound"));
            this.countDownSound = countDownSound != null ? countDownSound : 0;
            // A missing or malformed claimDurations value is caught and printed, so the load
            // carries on. The field keeps its earlier value, which is null when the first row
            // fails.
            try {
				this.claimDurations = new JSONArray(db_results.getString(db_results.getColumnIndex("claimDurations")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Advancing the cursor is what ends the loop once isAfterLast becomes true.
			db_results.moveToNext();
		}
		// All values now live in the fields, so the getters never use the cursor again.
		db_results.close();
	}
	//  *****************************************************
	//  Class Getters / Setters
	//  *****************************************************
	
	
	
	//  Getters / Setters for Global settings
	public int getVolume(){
		return this.volume;		
	}
	/**
	 * No range check is made here; any int is stored and saved.
	 */
	public void setVolume(int volume){
		this.volume = volume;
		saveSettings();
	}
	
	/**
	 * Passes this whole object to the database helper's updateSettings. Every setter except the
	 * three ini-backed ones calls it right after changing its field, so each change causes one
	 * call.
	 */
	private void saveSettings() {
		MainActivity.getActivity().getDb_helper().updateSettings(this);
	}
	public boolean isAutorouteIncoming() {
		return autorouteIncoming;
	}

	public void setAutorouteIncoming(boolean autorouteIncoming) {
		this.autorouteIncoming = autorouteIncoming;
		saveSettings();
	}
	//  *****************************************************

	
	// GPS Emulator
	//  *****************************************************
	public boolean isGps_emulator_enabled() {
		return gps_emulator_enabled;
	}

	public void setGps_emulator_enabled(boolean gps_emulator_enabled) {
		this.gps_emulator_enabled = gps_emulator_enabled;
		saveSettings();
	}

	public int getGps_emulator_port() {
		return gps_emulator_port;
	}

	public void setGps_emulator_port(int gps_emulator_port) {
		this.gps_emulator_port = gps_emulator_port;
		saveSettings();
	}

	public String getGps_emulator_ip() {
		return gps_emulator_ip;
	}

	public void setGps_emulator_ip(String gps_emulator_ip) {
		this.gps_emulator_ip = gps_emulator_ip;
		saveSettings();
	}
	//  *****************************************************
	
	// UDP
	//  *****************************************************
	public int getServer_port() {
		return server_port;
	}
	/**
	 * Writes to the ini store under DGRAM/PORTOUT, the key the constructor reads. The new port
	 * therefore survives the next Init, but saveSettings is not called.
	 */
	public void setServer_port(int server_port) {
		this.server_port = server_port;
		iniHelper.updateValue("DGRAM", "PORTOUT", String.valueOf(server_port));
	}
	
	public String getServer_ip() {
		return server_ip;
	}
	/**
	 * Stored under DGRAM/ADDROUT in the ini store, matching the constructor's lookup; the settings
	 * table is not touched.
	 */
	public void setServer_ip(String server_ip) {
		this.server_ip = server_ip;
		iniHelper.updateValue("DGRAM", "ADDROUT", server_ip);
	}
	
	public int getDevice_id() {
		return device_id;
	}
	/**
	 * Stored under NAVITAXI/DEVICEID as a decimal string, so 42 becomes "42", which the
	 * constructor reads back through getIntValue.
	 */
	public void setDevice_id(int device_id) {
		this.device_id = device_id;
		iniHelper.updateValue("NAVITAXI", "DEVICEID", String.valueOf(device_id));
	}
	//  *****************************************************

	
	// Multi-Language
	//  *****************************************************
	public boolean isAuto_language() {
		return auto_language;
	}
	public void setAuto_language(boolean auto_language) {
		this.auto_language = auto_language;
		saveSettings();
	}
	
	public String getCurrent_language() {
		return current_language;
	}
	/**
	 * The locale is applied before saving, so the app's resources switch at once, while only the
	 * code string is stored.
	 */
	public void setCurrent_language(String current_language) {
		this.current_language = current_language;
		changeLanguage(current_language);
		saveSettings();
	}
	/**
	 * Static, so it needs no Settings instance. It sets both the JVM default locale and the locale
	 * in the application resources' configuration.
	 */
	public static void changeLanguage(String language_code){
		System.out.println("Setting language to '" + language_code + "'");
	    // A null code falls back to the fixed code "el"; other codes are lower-cased first, so
	    // "EN" becomes locale "en".
	    Resources res = MainActivity.getActivity().getApplicationContext().getResources();
	    // Change locale settings in the app.
	    Locale locale = new Locale(language_code!=null ? language_code.toLowerCase() : "el");
	    Locale.setDefault(locale);
	    DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = res.getConfiguration();
	    conf.locale = locale;
	    // Pushes the changed configuration into the resources together with the current display
	    // metrics, so strings loaded afterwards follow the new locale.
	    res.updateConfiguration(conf, dm);
	}
	//  *****************************************************

	// Distance units
	//  *****************************************************
	public String getDistance_units() {
		return distance_units;
	}
	public void setDistance_units(String distance_units) {
		this.distance_units = distance_units;
		saveSettings();
	}
	//  *****************************************************
	
	// Animations
	//  *****************************************************
	public boolean isAnimations() {
		return animations;
	}
	public void setAnimations(boolean animations) {
		this.animations = animations;
		saveSettings();
	}
	//  *****************************************************

    // Map Settings
    //  *****************************************************
    public int getMap_type() {
        return map_type;
    }
    public void setMap_type(int map_type) {
        this.map_type = map_type;
        saveSettings();
    }
	/**
	 * Builds the provider object from the stored id on each call; what an unknown id yields is
	 * decided by providerByID.
	 */
	public ExternalGPSRouteProviders getNavigation_source() {
		return ExternalGPSRouteProviders.providerByID(navigation_source);
	}
	/**
	 * Only the provider's id is kept, so the argument must not be null.
	 */
	public void setNavigation_source(ExternalGPSRouteProviders navigation_source_id) {
		this.navigation_source = navigation_source_id.getId();
		saveSettings();
	}
    public int getLocation_icon() {
        return location_icon;
    }
    public void setLocation_icon(int location_icon) {
        this.location_icon = location_icon;
        saveSettings();
    }
    /**
     * Returns the boxed field, which is null only when the constructor read no row.
     */
    public Integer getBrightness() {
        return brightness;
    }
    public void setBrightness(int brightness) {
        this.brightness = brightness;
        saveSettings();
    }
    public int getLog_interval() {
        return log_interval;
    }
    public void setLog_interval(int log_interval) {
        this.log_interval = log_interval;
        saveSettings();
    }
    public int getLog_angle() {
        return log_angle;
    }
    public void setLog_angle(int log_angle) {
        this.log_angle = log_angle;
        saveSettings();
    }
    public int getLog_distance() {
        return log_distance;
    }
    public void setLog_distance(int log_distance) {
        this.log_distance = log_distance;
        saveSettings();
    }
    public boolean isRaw_gps() {
        return raw_gps;
    }
    public void setRaw_gps(boolean raw_gps) {
        this.raw_gps = raw_gps;
        saveSettings();
    }
	//  *****************************************************

	//  *****************************************************
    //  WEBSRV Url setting
    public void setWebSrv_Url(String webSrv_Url){
		this.webSrv_Url = webSrv_Url;
		saveSettings();
	}
    public String getWebSrv_Url(){
    	return this.webSrv_Url;
    }
	//  *****************************************************

	//  *****************************************************
    //  PROMO TEXT setting
    public boolean isPromoTextEnabled(){
		return promoTextEnabled;
	}
	public void setPromoTextEnabled(boolean promoEnabled){
		this.promoTextEnabled = promoEnabled;
		saveSettings();
	}
    public String getPromoText(){
		return this.promoText;
	}
	public void setPromoText(String promoText) {
		this.promoText = promoText;
		saveSettings();
	}
	//  *****************************************************
	
	//  *****************************************************
    //  ADVANCED INCOMING DISPATCH LAYOUT setting
    public boolean isAdvancedIncomingLayoutEnabled(){
		return true;
	}
	public void setAdvancedIncomingLayoutEnabled(boolean advancedIncomingLayoutEnabled){
		this.advancedIncomingLayoutEnabled = advancedIncomingLayoutEnabled;
		saveSettings();
	}
	//  *****************************************************

	//  *****************************************************
    //  Customer_Adv
    public String getCustomer_Adv(){
		return this.Customer_Adv;
	}
	public void setCustomer_Adv(String Customer_Adv) {
		this.Customer_Adv = Customer_Adv;
		saveSettings();
	}
	//  *****************************************************

	//  *****************************************************
    //  Customer_Adv_Size
    public Long getCustomer_Adv_Size(){
		return this.Customer_Adv_Size;
	}
	/**
	 * The Long argument is unboxed into the long field, so passing null throws
	 * NullPointerException before anything is saved.
	 */
	public void setCustomer_Adv_Size(Long size) {
		this.Customer_Adv_Size = size;
		saveSettings();
	}
	//  *****************************************************

	//  *****************************************************
    //  CustomerArrivalDistance
    public int getCustomerArrivalDistance(){
		return this.CustomerArrivalDistance;
	}
	public void setCustomerArrivalDistance(int value) {
		this.CustomerArrivalDistance = value;
		saveSettings();
	}
	//  *****************************************************

	//  *****************************************************
    //  Auto Bring To Front
    public boolean isAutoBringToFront(){
		return this.AutoBringToFront;
	}
	public void setAutoBringToFront(boolean value) {
		this.AutoBringToFront = value;
		saveSettings();
	}
	//  *****************************************************

    //  *****************************************************
    //  Customer_Img
    public String getCustomer_Img(){
        return this.Customer_Img;
    }
    public void setCustomer_Img(String Customer_Img) {
        this.Customer_Img = Customer_Img;
        saveSettings();
    }
    //  *****************************************************

    //  *****************************************************
    //  Customer_Img_Size
    public long getCustomer_Img_Size(){
        return this.Customer_Img_Size;
    }
    public void setCustomer_Img_Size(long Customer_Img_Size) {
        this.Customer_Img_Size = Customer_Img_Size;
        saveSettings();
    }

	//  *****************************************************
	//  Customer_Color
	public int getCustomer_Color(){
		return this.Customer_Color;
	}
	public void setCustomer_Color(int Customer_Color) {
		this.Customer_Color = Customer_Color;
		saveSettings();
	}
	//  *****************************************************

    //  *****************************************************
    //  Auto Brightness
    public boolean isAutoBrightness(){
        return this.autoBrightness;
    }
    public void setAutoBrightness(boolean value) {
        this.autoBrightness = value;
        saveSettings();
    }
    //  *****************************************************

	//  *****************************************************
	//  SIP_CenterEXT
	public String getSIP_CenterEXT(){
		return this.SIP_CenterEXT;
	}
	public void setSIP_CenterEXT(String value) {
		this.SIP_CenterEXT = value;
		saveSettings();
	}
	//  *****************************************************

	//  *****************************************************
	//  SIP_Extension
	public String getSIP_Extension(){
		return this.SIP_Extension;
	}
	public void setSIP_Extension(String value) {
		this.SIP_Extension = value;
		saveSettings();
	}
	//  *****************************************************

	//  *****************************************************
	//  SIP_Pass
	public String getSIP_Pass(){
		return this.SIP_Pass;
	}
	public void setSIP_Pass(String value) {
		this.SIP_Pass = value;
		saveSettings();
	}
	//  *****************************************************

	//  *****************************************************
	//  SIP_Server
	public String getSIP_Server(){
		return this.SIP_Server;
	}
	public void setSIP_Server(String value) {
		this.SIP_Server = value;
		saveSettings();
	}
	//  *****************************************************

	//  *****************************************************
	//  SIP_Server_Port
	public Integer getSIP_Server_Port(){
		return this.SIP_Server_Port;
	}
	/**
	 * The field is boxed, so null is stored as is and then handed on by saveSettings.
	 */
	public void setSIP_Server_Port(Integer value) {
		this.SIP_Server_Port = value;
		saveSettings();
	}
	//  *****************************************************

    //  *****************************************************
	//  Bluetooth Device Address
	public String getBluetoothDevice() {
		return bluetoothDevice;
	}
	public void setBluetoothDevice(String bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
		saveSettings();
	}
	//  *****************************************************

	//  *****************************************************
	//  Bluetooth Device name
	public String getBluetoothDeviceName() {
		return bluetoothDeviceName;
	}
	public void setBluetoothDeviceName(String bluetoothDeviceName) {
		this.bluetoothDeviceName = bluetoothDeviceName;
		saveSettings();
	}
	//  *****************************************************

    //  *****************************************************
    //  TEXT SIZE SETTINGS
    public Integer getTextSize() {
        return textSize;
    }
    public void setTextSize(Integer textSize) {
        this.textSize = textSize;
        saveSettings();
    }
    //  *****************************************************

    public Integer getCountDownSound() {
        return countDownSound;
    }
    public void setCountDownSound(Integer countDownSound) {
        this.countDownSound = countDownSound;
        saveSettings();
    }

	/**
	 * Returns null until Init has been called at least once.
	 */
	public static Settings get_instance() {
		return _instance;
	}

	public JSONArray getClaimDurations() {
		return claimDurations;
	}

	/**
	 * The array is kept by reference, so the caller and getClaimDurations share the same JSONArray
	 * object afterwards.
	 */
	public void setClaimDurations(JSONArray claimDurations) {
		this.claimDurations = claimDurations;
		saveSettings();
	}
}
