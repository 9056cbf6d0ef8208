/*
 * Stand-in for FullCanvas of the Nokia UI API, which no registry serves: only what SplashScreen
 * uses, an abstract Canvas that takes the whole screen through MIDP 2.0's setFullScreenMode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
