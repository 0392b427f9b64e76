package lanvorix.taxi.app;

import lanvorix.taxi.app.comms.packages.Pack_Nav;

/**
 * The last call offer received, kept in the last_call table so the driver can see it again.
 */
public class Papagalos {
	public Pack_Nav pack;
	public long millis_received;
	public byte given_answer;
}
