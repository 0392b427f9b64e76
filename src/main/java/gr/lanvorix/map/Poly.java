package gr.lanvorix.map;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A screen polyline (or polygon) that can be cut down to what a rectangle shows.
 */
public class Poly {
	private ArrayList<PointF> vertices = new ArrayList<PointF>();

	public void addVertex(PointF p) {
		vertices.add(p);
	}

	public int size() {
		return vertices.size();
	}

	public PointF vertexAt(int i) {
		return vertices.get(i);
	}

	/**
	 * Drops the vertices that only lead through parts outside the rectangle: a vertex stays when
	 * it lies inside or when a segment from it crosses the rectangle, so the lines on screen keep
	 * their course. A closed polygon also checks its closing segment.
	 */
	public void clip(boolean open, RectF r) {
		int n = vertices.size();
		ArrayList<PointF> kept = new ArrayList<PointF>();
		for (int i = 0; i < n; i++) {
			PointF p = vertices.get(i);
			boolean keep = r.contains(p.x, p.y);
			if (i > 0 || !open) {
				keep |= crosses(vertices.get((i - 1 + n) % n), p, r);
			}
			if (i < n - 1 || !open) {
				keep |= crosses(p, vertices.get((i + 1) % n), r);
			}
			if (keep) {
				kept.add(p);
			}
		}
		vertices = kept;
	}

	/** Whether the segment a-b meets the rectangle (Liang-Barsky). */
	static boolean crosses(PointF a, PointF b, RectF r) {
		float dx = b.x - a.x, dy = b.y - a.y;
		float[] p = { -dx, dx, -dy, dy };
		float[] q = { a.x - r.left, r.right - a.x, a.y - r.top, r.bottom - a.y };
		float t0 = 0, t1 = 1;
		for (int k = 0; k < 4; k++) {
			if (p[k] == 0) {
				if (q[k] < 0) {
					return false;
				}
			} else {
				float t = q[k] / p[k];
				if (p[k] < 0) {
					t0 = Math.max(t0, t);
				} else {
					t1 = Math.min(t1, t);
				}
			}
		}
		return t0 <= t1;
	}
}
