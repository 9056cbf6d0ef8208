/*
 * Draws an image centred on a white full-screen canvas, then hands the display to the screen given
 * at construction. The canvas is dismissed by any key, a pointer press, or a countdown that starts
 * when it becomes visible.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashScreen extends FullCanvas {
	private Display display;
	private Displayable next;
	private Timer timer;
	private Image img;
	private int height;
	private int width;
	private int x;
	private int y;

	public SplashScreen(Display d, Displayable nextScreen) {
		timer = new Timer();
		try {
			img = Image.createImage("/BMICalc.png");
		} catch (IOException e) { /* Can't load image */
		}
		width = getWidth();
		// x and y mark the screen centre, used with the HCENTER and VCENTER anchor in paint.
		x = width / 2;
		height = getHeight();
		y = height / 2;

		display = d;
		next = nextScreen;
		display.setCurrent(this);
	}

	protected void keyPressed(int keyCode) {
		dismiss();
	}

	protected void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		g.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	protected void pointerPressed(int x, int y) {
		dismiss();
	}

	protected void showNotify() {
		// Scheduling here measures the 3000 ms from when the canvas is actually shown.
		timer.schedule(new CountDown(this), 3000);
	}

	private void dismiss() {
		// Cancelling discards the pending countdown, so an earlier key press keeps it from calling
		// dismiss again.
		timer.cancel();
		display.setCurrent(next);
	}

	private static class CountDown extends TimerTask {
		private final SplashScreen splash;

		private CountDown(SplashScreen splash) {
			this.splash = splash;
		}

		public void run() {
			// Runs on the timer's thread once the delay has elapsed.
			splash.dismiss();
		}
	}
}
