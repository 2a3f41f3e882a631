import javax.microedition.lcdui.Display;
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
	/** Job: start and loading: the loaders finish, the main menu shows, exit ends. */
	@Test
	public void startAndLoadingReachTheMainMenu() {
		Emu.boot();
		assertSame(GameCore.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
		Emu.await(1);
		Emu.await(2);
		assertSame(GameCore.canvas, Display.getDisplay(GameCore.instance).getCurrent());
		// strings, fonts with real glyph widths, the tables and the sound bank are in
		assertEquals("New game", GameCore.getItemLabel(1));
		assertTrue(GameCore.textWidth(0, "New game") > 20);
		assertNotNull(GameCore.getCachedPlayer(1));
		Emu.key('5');
		Emu.await(3);
		// new game, options, help, about, exit: no continue without a saved game
		assertEquals(5, GameCore.getItemCount());
		assertEquals("New game", GameCore.getItemText(GameCore.getSelection()));
		// the menu paints readable text: the item line has lit pixels on a dark screen
		assertTrue(lit(Emu.shot(), 120, 136) > 60);
		// the exit item ends the MIDlet: the host drops it and its frames stop
		Emu.choose(6);
		Emu.sleep(500);
		int frame = GameCore.frameCount;
		Emu.sleep(500);
		assertEquals(frame, GameCore.frameCount);
		assertNotSame(GameCore.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	/** Pixels brighter than mid grey in rows y0 to y1. */
	static int lit(int[] rgb, int y0, int y1) {
		int n = 0;
		for (int i = y0 * 128; i < y1 * 128; i++)
			if ((rgb[i] >> 16 & 0xff) + (rgb[i] >> 8 & 0xff) + (rgb[i] & 0xff) > 384)
				n++;
		return n;
	}
}
