package lanvorix.taxi.app;

/**
 * What the main screen's map is showing: the taxi's own surroundings, or the colleagues nearby.
 */
public enum OperationMode {
	NORMAL_MODE, FRIENDLY_MODE
}
