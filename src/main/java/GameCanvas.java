/*
 * Adapts the phone's full-screen canvas to the game by forwarding painting, visibility changes and
 * key events to static handlers on AppTHQswfb. A size change records the new dimensions under
 * lock, marks the game dirty and requests a repaint, and paint clears the canvas's own dirty flag
 * before rendering at the current size.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
	private boolean dirty;
	private Object lock = new Object();
	private int width, height;
	public final void paint(Graphics graphics) {
		synchronized (lock) {
			if (dirty == true) {
				dirty = false;
			}
		}
		AppTHQswfb.render(graphics, getWidth(), getHeight());
	}
	public final void showNotify() {
		AppTHQswfb.onShow();
	}
	public final void hideNotify() {
		AppTHQswfb.onHide();
	}
	/**
	 * KeyHandler.recordKeyPress() runs before the key is forwarded, so the handler sees a fresh state for
	 * every press.
	 */
	public final void keyPressed(int keyCode) {
		KeyHandler.recordKeyPress();
		AppTHQswfb.handleKeyPressed(keyCode);
	}
	public final void keyReleased(int keyCode) {
		AppTHQswfb.handleKeyReleased(keyCode);
	}

	public final void sizeChanged(int w, int h) {
		synchronized (lock) {
			dirty = true;
			width = w;
			height = h;
		}
		AppTHQswfb.setDirty(true);
		requestRepaint();
	}
	public final void requestRepaint() {
		repaint();
	}
}
