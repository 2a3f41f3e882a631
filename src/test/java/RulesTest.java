/*
 * Boots the game through Emu and checks, one rule at a time, the pieces the job tests rely on:
 * stroke-to-shape matching, the walk over visible holes, score bounds and bests, record encoding
 * and the record store, resource loaders, the table accessor, the region stack, string decoding
 * and image reloading. Most tests first reach the title with atTitle, then hold GameCore.lock for
 * their checks so the frame thread cannot run between a setup and its assertion. The region test
 * instead draws on the display's event thread and polls for the result.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on, checked on the booted game with its frame thread held off. */
public class RulesTest {
	/** Booted and past the loading screens (a test that plays leaves the game elsewhere). */
	static void atTitle() {
		// Boot can return while the loading screens still run; a state below 2 means they have not
		// finished, so the test waits for state 2. A state of 2 or more is left as it is.
		Emu.boot();
		if (GameCore.getGameState() < 2)
			Emu.await(2);
	}

	@Test
	public void strokesMatchShapesByTheirEdges() {
		atTitle();
		synchronized (GameCore.lock) {
			// Each hex digit of a packed stroke is a keypad point, read as a path of edges.
			int diagonal = AppTHQswfb.packedShapes[0]; // 9-1, split at 5
			assertTrue(AppTHQswfb.isSameShape(diagonal, 0x159));
			// Matching ignores direction: 0x951 traces the same two edges as 0x159.
			assertTrue(AppTHQswfb.isSameShape(diagonal, 0x951));
			// 0x19 is the same diagonal drawn without stopping at 5, so it still matches; 0x15
			// covers only half the line and fails.
			assertTrue(AppTHQswfb.isSameShape(diagonal, 0x19));
			assertFalse(AppTHQswfb.isSameShape(diagonal, 0x15));
			// Retracing an edge already drawn (5 back to 9) adds nothing, so it still matches,
			// while 0x2159 adds a 2-1 edge and fails.
			assertTrue(AppTHQswfb.isSameShape(diagonal, 0x1595));
			assertFalse(AppTHQswfb.isSameShape(diagonal, 0x2159));
			// any order and direction: 3-8-1 keyed as 1-8-3, and the 4-6 line as 6-5-4
			assertTrue(AppTHQswfb.isSameShape(AppTHQswfb.packedShapes[2], 0x381));
			assertTrue(AppTHQswfb.isSameShape(AppTHQswfb.packedShapes[8], 0x456));
			// An extra 1-2 edge after 3-8-1 makes the edge sets differ.
			assertFalse(AppTHQswfb.isSameShape(AppTHQswfb.packedShapes[2], 0x3812));
		}
		// in play, a stroke that is an aliased form (32-35) strikes enemies carrying 7 or 8, a
		// stroke matching nothing strikes none
		Emu.play();
		synchronized (GameCore.lock) {
			// Two units are spawned and then found by slot value, not by their place in the list,
			// since spawning order in the list is not relied on.
			Unit.spawnEntity(100, 5000, 1000, 5000, 1000, 30, 1, 3, 7, 2, 0);
			Unit.spawnEntity(100, 5000, 1000, 5000, 1000, 30, 1, 3, 8, 3, 1);
			Unit seven = null, eight = null;
			for (GridEntity e = GridEntity.head; e != null; e = e.findNext())
				if (e.kind == 1 && e.hasSlotValue(7))
					seven = (Unit) e;
				else if (e.kind == 1 && e.hasSlotValue(8))
					eight = (Unit) e;
			assertNotNull(seven);
			assertNotNull(eight);
			// 0x12 matches no shape, so neither unit loses its value.
			Emu.stroke(0x12);
			assertTrue(seven.hasSlotValue(7) && eight.hasSlotValue(8));
			// Shapes 33 and 34 strike only the unit carrying 7 and the unit carrying 8
			// respectively, checked one at a time.
			Emu.stroke(AppTHQswfb.packedShapes[33]);
			assertFalse(seven.hasSlotValue(7));
			assertTrue(eight.hasSlotValue(8));
			Emu.stroke(AppTHQswfb.packedShapes[34]);
			assertFalse(eight.hasSlotValue(8));
		}
	}

	@Test
	public void levelsWalkOverVisibleHolesToGameComplete() {
		atTitle();
		synchronized (GameCore.lock) {
			// Searching forward from 2 skips hidden hole 2 and lands on 3; backward lands on 1.
			assertEquals(3, AppTHQswfb.findVisibleHole(2, true));
			assertEquals(1, AppTHQswfb.findVisibleHole(2, false));
			// Forward from 16 wraps to 0, and backward from 18 lands on 15.
			assertEquals(0, AppTHQswfb.findVisibleHole(16, true));
			assertEquals(15, AppTHQswfb.findVisibleHole(18, false));
			AppTHQswfb.currentHole = 1;
			AppTHQswfb.furthestHole = 0;
			// Finishing hole 1 moves on to the next visible hole, 3, raises furthestHole to match
			// and enables continue.
			AppTHQswfb.finishHole();
			assertEquals(3, AppTHQswfb.currentHole);
			assertEquals(3, AppTHQswfb.furthestHole);
			assertTrue(AppTHQswfb.continueAvailable);
			assertFalse(AppTHQswfb.isGameComplete());
			AppTHQswfb.currentHole = 15;
			// Finishing the last visible hole completes the game: currentHole returns to 0 and
			// continue is cleared, but furthestHole stays 3.
			AppTHQswfb.finishHole();
			assertTrue(AppTHQswfb.isGameComplete());
			assertFalse(AppTHQswfb.continueAvailable);
			assertEquals(0, AppTHQswfb.currentHole);
			assertEquals(3, AppTHQswfb.furthestHole);
		}
	}

	@Test
	public void scoresAddWithinBoundsAndBestsKeepTheHighest() {
		atTitle();
		synchronized (GameCore.lock) {
			// A negative score is clamped to 0, and adding a negative amount is ignored.
			AppTHQswfb.setScore(-5);
			assertEquals(0, AppTHQswfb.currentScore);
			AppTHQswfb.addScore(120);
			AppTHQswfb.addScore(-50);
			assertEquals(120, AppTHQswfb.currentScore);
			assertEquals("120", AppTHQswfb.scoreText);
			AppTHQswfb.setScore(Integer.MAX_VALUE);
			// Overflow is capped at 1073741823, that is 2^30 - 1, rather than wrapping.
			AppTHQswfb.addScore(Integer.MAX_VALUE);
			assertEquals(1073741823, AppTHQswfb.currentScore);
			AppTHQswfb.bestScore = 200;
			AppTHQswfb.hole18Best = -1;
			AppTHQswfb.activeHole = 3;
			AppTHQswfb.setScore(300);
			// 300 beats the best of 200 and is kept; the later 100 does not lower it.
			AppTHQswfb.updateBestScores();
			AppTHQswfb.setScore(100);
			AppTHQswfb.updateBestScores();
			assertEquals(300, AppTHQswfb.bestScore);
			// hole18Best changes only while activeHole is 18.
			assertEquals(-1, AppTHQswfb.hole18Best);
			AppTHQswfb.activeHole = 18;
			AppTHQswfb.updateBestScores();
			assertEquals(100, AppTHQswfb.hole18Best);
		}
	}

	@Test
	public void recordsReadBackWhatTheirWritersWroteOrTheDefaults() throws Exception {
		atTitle();
		synchronized (GameCore.lock) {
			byte[] data = new byte[20];
			// Writers return the offset after what they wrote: 1 + 4 bytes = 5, then 5 + 1 = 6.
			assertEquals(5, GameCore.writeInt(data, 1, -123456789));
			assertEquals(-123456789, GameCore.readInt(data, 1));
			assertEquals(6, GameCore.writeByte(data, 5, (byte) -7));
			assertEquals(-7, GameCore.readByte(data, 5));
			AppTHQswfb.cheatsUsed = true;
			AppTHQswfb.continueAvailable = true;
			AppTHQswfb.currentHole = 7;
			AppTHQswfb.furthestHole = 9;
			AppTHQswfb.setScore(70000);
			AppTHQswfb.bestScore = 80000;
			AppTHQswfb.hole18Best = -1;
			// The progress record starts at offset 2 and ends at 18, so it spans 16 bytes, the
			// length SaveTest reads back from the store.
			assertEquals(18, AppTHQswfb.writeRecord("swfbgf", data, 2));
			// Resetting zeroes progress in memory so that the read below must restore every field
			// from the bytes.
			AppTHQswfb.resetRecord("swfbgf");
			assertFalse(AppTHQswfb.continueAvailable);
			assertEquals(0, AppTHQswfb.currentHole + AppTHQswfb.furthestHole + AppTHQswfb.currentScore + AppTHQswfb.bestScore);
			assertEquals(18, AppTHQswfb.readRecord("swfbgf", data, 2));
			assertTrue(AppTHQswfb.cheatsUsed && AppTHQswfb.continueAvailable);
			assertEquals(7, AppTHQswfb.currentHole);
			assertEquals(9, AppTHQswfb.furthestHole);
			assertEquals(70000, AppTHQswfb.currentScore);
			assertEquals(80000, AppTHQswfb.bestScore);
			assertEquals(-1, AppTHQswfb.hole18Best);
			GameCore.setSoundLevel(0);
			GameCore.difficulty = 2;
			assertEquals(2, AppTHQswfb.writeRecord("swfbgd", data, 0));
			// Just after the settings are written they count as saved; changing sound and
			// difficulty marks them unsaved.
			assertFalse(AppTHQswfb.hasUnsavedSettings());
			GameCore.setSoundLevel(1);
			GameCore.difficulty = 1;
			assertTrue(AppTHQswfb.hasUnsavedSettings());
			assertEquals(2, AppTHQswfb.readRecord("swfbgd", data, 0));
			assertEquals(0, GameCore.getSoundLevel());
			assertEquals(2, GameCore.difficulty);
			// through the record store: what is saved loads back, no record loads the defaults
			GameCore.saveRecord("swfbgd");
			GameCore.difficulty = 1;
			GameCore.loadRecord("swfbgd");
			assertEquals(2, GameCore.difficulty);
			// With the store deleted, loading falls back to the default difficulty of 0.
			RecordStore.deleteRecordStore("swfbgd");
			GameCore.loadRecord("swfbgd");
			assertEquals(0, GameCore.difficulty);
		}
	}

	@Test
	public void loadersReadTheShippedDataAndRefuseMissingData() {
		atTitle();
		synchronized (GameCore.lock) {
			// /tables: screens, cells and conditions as data/DataGen.java writes them
			assertTrue(GameCore.slotCount(0) > 41);
			// There are 64 cells, so index 64 in the accessor below is outside the table.
			assertEquals(64, GameCore.slotCount(1));
			assertEquals(7, GameCore.slotCount(4));
			// A missing block or missing resource reads as 0 rather than throwing.
			assertEquals(0, GameCore.readResourceBlock("/tables", 99, false));
			assertEquals(0, GameCore.readResourceBlock("/missing", 0, false));
			assertEquals(0, GameCore.readResource("/missing"));
			// /audio: sounds 1-3 with data, the menu tune and the level tunes loop
			assertTrue(GameCore.getCachedPlayer(1) != null && GameCore.getCachedPlayer(3) != null);
			assertTrue(GameCore.isLooping(1) && GameCore.isLooping(2));
			// /fnt and /outfits: glyphs of real widths, and every sprite the HUD draws
			assertTrue(GameCore.textWidth(0, "W") > 0 && GameCore.getLineHeight(0) > 0);
			assertTrue(GameCore.textWidth(0, "WWWW") > GameCore.textWidth(0, "ii"));
		}
	}

	@Test
	public void tableAccessorReadsFieldsAndZeroOutside() {
		atTitle();
		synchronized (GameCore.lock) {
			// screen 13 (play): draw hook 31, enter action 8; tick hook 3; cells 19-21
			assertEquals(31 | 8 << 16, GameCore.tableValue(0, 13, 0));
			assertEquals(3, GameCore.tableValue(0, 13, 1));
			// Field 3 is a bit mask of cells, here bits 19 to 21.
			assertEquals(1 << 19 | 1 << 20 | 1 << 21, GameCore.tableValue(0, 13, 3));
			// cell 1: a menu item with label 33 leading to screen 4
			assertEquals(2, GameCore.tableValue(1, 1, 0));
			assertEquals(4, GameCore.tableValue(1, 1, 2));
			assertEquals(3 | 2 << 16, GameCore.tableValue(4, 0, 0));
			// Out-of-range rows, fields and negative indexes all read as 0.
			assertEquals(0, GameCore.tableValue(1, 64, 0));
			assertEquals(0, GameCore.tableValue(1, 1, 4));
			assertEquals(0, GameCore.tableValue(1, -1, 0));
		}
	}

	@Test
	public void regionsStackTranslateClipAndPop() throws Exception {
		atTitle();
		final Image image = Image.createImage(128, 144);
		final int[] rgb = new int[128 * 144];
		final int[] seen = new int[8];
		// on the display's event thread, so no canvas paint runs meanwhile
		Display.getDisplay(GameCore.instance).callSerially(new Runnable() {
			public void run() {
				synchronized (GameCore.lock) {
					GameCore.render(image.getGraphics(), 128, 144);
					GameCore.fillRegion(0x000000);
					// The long packs four 16-bit values: x 10, y 20, width 50, height 40; the size
					// of the open region becomes screenWidth and screenHeight.
					GameCore.openRegion((long) 10 << 48 | (long) 20 << 32 | 50 << 16 | 40);
					seen[0] = GameCore.screenWidth;
					seen[1] = GameCore.screenHeight;
					// The nested region adds its offset and the extra 1,1 to the parent's: 10 + 5
					// + 1 = 16 and 20 + 6 + 1 = 27.
					GameCore.setRegionAt((long) 5 << 48 | (long) 6 << 32 | 100 << 16 | 100, 1, 1);
					seen[2] = GameCore.graphics.getTranslateX();
					seen[3] = GameCore.graphics.getTranslateY();
					seen[4] = GameCore.graphics.getClipWidth();
					GameCore.fillRegion(0xffffff);
					// Each pop restores the previous translation, so after the first pop x is back
					// to 10, and after the second the full 128 by 144 size returns.
					GameCore.popRegion();
					seen[5] = GameCore.graphics.getTranslateX();
					GameCore.popRegion();
					image.getRGB(rgb, 0, 128, 0, 0, 128, 144);
					// seen[6] is written last because the polling loop treats it as the done flag.
					seen[7] = GameCore.screenHeight;
					seen[6] = GameCore.screenWidth;
				}
			}
		});
		long limit = System.currentTimeMillis() + 3000;
		// Waits up to three seconds for the event thread to run the drawing.
		while (seen[6] == 0 && System.currentTimeMillis() < limit)
			Emu.sleep(10);
		synchronized (GameCore.lock) {
			// the drawing thread's writes are seen once its lock is taken
		}
		assertArrayEquals(new int[] { 50, 40, 16, 27, 100, 10, 128, 144 }, new int[] { seen[0], seen[1], seen[2],
				seen[3], seen[4], seen[5], seen[6], seen[7] });
		// the white fill covers the inner region from x 16, y 27; the black one the rest
		assertEquals(0xffffff, rgb[27 * 128 + 16] & 0xffffff);
		// The inner region spans x 16 to 115, so 100,100 is white, while x 15, y 26 and the far
		// corner stay black.
		assertEquals(0xffffff, rgb[100 * 128 + 100] & 0xffffff);
		assertEquals(0, rgb[27 * 128 + 15] & 0xffffff);
		assertEquals(0, rgb[26 * 128 + 16] & 0xffffff);
		assertEquals(0, rgb[143 * 128 + 127] & 0xffffff);
	}

	@Test
	public void escapesAndFieldsDecodeWhole() {
		// Escapes are decoded at the start, between other text and for characters outside Latin-1.
		assertEquals("\u00e9t\u00e9 ok", GameCore.decodeUnicodeEscapes("\\u00e9t\\u00e9 ok"));
		assertEquals("\u00e9 ok", GameCore.decodeUnicodeEscapes("\\u00e9 ok"));
		assertEquals("\u8a9e", GameCore.decodeUnicodeEscapes("\\u8a9e"));
		assertEquals("b", GameCore.splitAt("a,b,c", 1, ','));
		assertEquals("c", GameCore.splitAt("a,b,c", 2, ','));
		// Asking for a field past the last one gives null.
		assertNull(GameCore.splitAt("a,b,c", 3, ','));
	}

	@Test
	public void imagesLoadWholeAfterARestartMidStream() {
		atTitle();
		synchronized (GameCore.lock) {
			// Every loaded image's size is recorded as width << 16 | height, to compare after
			// reloading.
			int mask = GameCore.featureMask;
			int[] sizes = new int[256];
			for (int i = 0; i < 256; i++)
				if (GameCore.hasImage(i) && GameCore.getImage(i, 0) != null)
					sizes[i] = GameCore.getImage(i, 0).getWidth() << 16 | GameCore.getImage(i, 0).getHeight();
			// images dropped under another mask come back; a recount after one decode starts over
			GameCore.featureMask = 0;
			// Counting under mask 0 and then under the real mask leaves more than one image to
			// decode again.
			GameCore.countNewImages();
			GameCore.featureMask = mask;
			int missing = GameCore.countNewImages();
			assertTrue(missing > 1);
			GameCore.loadImages();
			// One load step decodes one image, and the recount afterwards reports one fewer
			// missing.
			assertEquals(missing - 1, GameCore.countNewImages());
			// loadImages returns true once every counted image is decoded; the sizes must then
			// match those from before.
			while (!GameCore.loadImages())
				;
			for (int i = 0; i < 256; i++)
				if (sizes[i] != 0)
					assertEquals(sizes[i], GameCore.getImage(i, 0).getWidth() << 16 | GameCore.getImage(i, 0).getHeight());
		}
	}
}
