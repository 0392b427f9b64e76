package gr.lanvorix.map;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Render loop that repaints the map surface whenever the view asks for it.
 */
public class DrawingThread extends Thread {

	private SurfaceHolder _surfaceHolder;
	private MapView _view;
	private volatile boolean _run = false;

	public DrawingThread(SurfaceHolder surfaceHolder, MapView panel) {
		_surfaceHolder = surfaceHolder;
		_view = panel;
	}

	public boolean isRunning() {
		return _run;
	}

	public void setRunning(boolean run) {
		_run = run;
	}

	public SurfaceHolder getSurfaceHolder() {
		return _surfaceHolder;
	}

	@Override
	public void run() {
		while (_run) {
			Canvas c = null;
			// Polls every millisecond while idle; drawing happens only when the view is active and
			// flagged dirty.
			if (_view._active && _view.needRedraw) {
				try {
					// The flag is cleared before drawing, so a request made while this frame is
					// drawn is kept; it is cleared even when no canvas can be locked, so that
					// frame is skipped until the view sets it again.
					_view.needRedraw = false;
					c = _surfaceHolder.lockCanvas(null);
					if (c != null) {
						synchronized (_surfaceHolder) {
							_view.threadDraw(c);
						}
						try {
							sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						_surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			} else{
				try {
					sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
}
