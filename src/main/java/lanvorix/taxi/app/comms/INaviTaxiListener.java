/*
 * Callbacks for a taxi comms session: its lifecycle, received packets, sent packets with a success
 * flag, LED changes and connection state.
 */
package lanvorix.taxi.app.comms;

import lanvorix.taxi.app.comms.packages.IPackage;

public interface INaviTaxiListener {
	
	void Init();

	void OnNewPacket(IPackage pack);
	
	void OnPackSent(final IPackage pack, boolean successful, int msgId);
	
	void _SetLed(int id, int state);
	
	void Stop();
	
	void OnConnectionStateChange(int newState);
}
