package lanvorix.taxi.app.comms;

import lanvorix.taxi.app.comms.packages.IPackage;

/**
 * A listener of the dispatch link that ignores every event; the app's listener extends it and
 * handles the events it needs.
 */
public class NaviTaxiListenerBase implements INaviTaxiListener {

	/**
	 * Holds no state, so any event a subclass does not override is dropped, including packets and
	 * connection changes.
	 */
	public NaviTaxiListenerBase() {
	}

	@Override
	public void Init() {
	}

	@Override
	public void OnNewPacket(IPackage pack) {
	}

	@Override
	public void OnPackSent(IPackage pack, boolean successful, int msgId) {
	}

	@Override
	public void _SetLed(int id, int state) {
	}

	@Override
	public void Stop() {
	}

	@Override
	public void OnConnectionStateChange(int newState) {
	}
}
