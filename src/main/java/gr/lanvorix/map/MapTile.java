package gr.lanvorix.map;

/**
 * One map tile: its column, row and zoom, and the map type it belongs to.
 */
public class MapTile {
	private final int x, y, zoom, type;

	public MapTile(int x, int y, int zoom, int type) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.type = type;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZoom() {
		return zoom;
	}

	public int getType() {
		return type;
	}
}
