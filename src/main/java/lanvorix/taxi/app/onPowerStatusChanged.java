package lanvorix.taxi.app;

/** Told when the battery's charging state changes. */
public interface onPowerStatusChanged {
	void powerStatusChanged(boolean isCharging, int chargePlug, int level);
}
