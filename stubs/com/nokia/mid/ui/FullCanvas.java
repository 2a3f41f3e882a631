/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves: a MIDP Canvas in
 * full-screen mode, the only part of it that GameCanvas uses. Soft keys arrive as key codes -6/-7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
