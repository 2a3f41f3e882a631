import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.fail;

/**
 * MicroEmulator's headless host, set up as org.microemu.app.Headless does (no window, record
 * stores in memory), running the MIDlet of game.jad with its own frame thread. Each test class
 * runs in a fresh JVM (surefire reuseForks=false), so each boots the game once.
 */
final class Emu extends Common {
	static Emu host;
	static final NoUiDisplayComponent screen = new NoUiDisplayComponent();

	private Emu(EmulatorContext context) {
		super(context);
	}

	static void boot() {
		if (host != null)
			return;
		host = new Emu(new EmulatorContext() {
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay display = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return screen; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public java.io.InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) { return false; }
		});
		host.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "128", "144", "--propertiesjad", "game.jad", "AppTHQswfb")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		host.initMIDlet(true);
	}

	/** Sets (or with null removes) a JAD property of the running suite. */
	static void property(String name, String value) {
		if (value == null)
			host.jad.getMainAttributes().remove(new java.util.jar.Attributes.Name(name));
		else
			host.jad.getMainAttributes().putValue(name, value);
	}

	/** Waits for the frame loop to run n more frames. */
	static void frames(int n) {
		int end = GameCore.frameCount + n;
		long limit = System.currentTimeMillis() + 5000;
		while (GameCore.frameCount < end && System.currentTimeMillis() < limit)
			sleep(5);
	}

	/** Waits until the screen machine shows screen s (the frame loop and the loaders run meanwhile). */
	static void await(int s) {
		long limit = System.currentTimeMillis() + 30000;
		while (GameCore.getGameState() != s) {
			if (System.currentTimeMillis() > limit)
				fail("screen " + s + " not reached, still on " + GameCore.getGameState());
			sleep(5);
		}
		frames(1);
	}

	/** A key press and release as the canvas delivers them, seen by the next frame's tick. */
	static void key(int code) {
		synchronized (GameCore.lock) {
			GameCore.handleKeyPressed(code);
			GameCore.handleKeyReleased(code);
		}
		frames(2);
	}

	/** On a menu screen, steps right until cell is the current item, then chooses it with 5. */
	static void choose(int cell) {
		for (int i = 0; i < 10 && GameCore.getCurrentItem() != cell; i++)
			key('6');
		key('5');
	}

	/** Boots and goes past the title notice to the main menu; a later call goes back to it. */
	static void menu() {
		if (host != null) {
			synchronized (GameCore.lock) {
				GameCore.changeScreen(3);
			}
		} else {
			boot();
			await(2);
			key('5');
		}
		await(3);
	}

	/** From the main menu through a new game's intro and loading screens into play. */
	static void play() {
		menu();
		choose(1);
		await(13);
	}

	/**
	 * Keys a packed shape (cells from the low nibble up) on the pad and releases it with 0, one
	 * play tick per key, holding the lock so the frame thread does not tick in between.
	 */
	static void stroke(long cells) {
		synchronized (GameCore.lock) {
			for (long c = cells; ; c >>= 4) {
				int code = c == 0 ? '0' : '0' + (int) (c & 15);
				GameCore.handleKeyPressed(code);
				GameCore.tickScreen();
				GameCore.handleKeyReleased(code);
				if (c == 0)
					break;
			}
		}
	}

	/** Waits for an active enemy that carries a shape and returns it. */
	static Unit enemy() {
		long limit = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < limit) {
			synchronized (GameCore.lock) {
				for (GridEntity e = GridEntity.head; e != null; e = e.findNext())
					if (e.kind == 1 && e.firstSlotValue() > 0)
						return (Unit) e;
			}
			sleep(20);
		}
		fail("no enemy came");
		return null;
	}

	/** The emulator's screen as the canvas last painted it, after a full repaint. */
	static int[] shot() {
		GameCore.setDirty(true);
		GameCore.canvas.serviceRepaints();
		int[] rgb = new int[128 * 144];
		Image image = screen.getDisplayImage();
		image.getRGB(rgb, 0, 128, 0, 0, 128, 144);
		return rgb;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
