package lanvorix.taxi.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One registration of this device with a company: the dispatch server, the device id, the taxi
 * number and how long the registration is valid. A row of the device_credentials table.
 */
public class DeviceCredentials {

	public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	private String serverIP;
	private String serverPort;
	private String deviceID;
	private Date is_valid_until;
	private String serverName;
	private int taxino;
	private boolean active;
	private String extraInfo;

	public DeviceCredentials(String serverIP, String serverPort, String deviceID, String is_valid_until,
			String serverName, String taxino, boolean active) {
		this.serverIP = serverIP;
		this.serverPort = serverPort;
		this.deviceID = deviceID;
		this.serverName = serverName;
		this.taxino = Integer.valueOf(taxino.trim());
		this.active = active;
		try {
			this.is_valid_until = new SimpleDateFormat(DATE_FORMAT).parse(is_valid_until);
		} catch (ParseException e) {
			this.is_valid_until = new Date(0);
		}
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public Date getIs_valid_until() {
		return is_valid_until;
	}

	public void setIs_valid_until(Date is_valid_until) {
		this.is_valid_until = is_valid_until;
	}

	public String getServerName() {
		return serverName;
	}

	public int getTaxino() {
		return taxino;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
}
