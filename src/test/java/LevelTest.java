import org.junit.Test;

import static org.junit.Assert.*;

public class LevelTest {
	/**
	 * Job: playing a level: strokes hit enemies; a contact shows its text; the level is won,
	 * chained and lost.
	 */
	@Test
	public void aLevelIsPlayedWonAndLost() {
		Emu.play();
		assertEquals(0, AppTHQswfb.y);
		assertEquals(AppTHQswfb.l_4[0], Unit.health);
		Unit enemy = Emu.enemy();
		int score = AppTHQswfb.E;
		// a shape no enemy carries (the single edge 1-2) changes nothing
		Emu.stroke(0x21);
		assertEquals(score, AppTHQswfb.E);
		assertEquals(0, AppTHQswfb.s);
		int shape = enemy.firstSlotValue();
		// an enemy reaching the player shows event text 127; the next stroke only dismisses it
		synchronized (GameCore.lock) {
			Unit.onInteract(AppTHQswfb.a_30, enemy);
		}
		assertNotNull(GameCore.getActionHandler());
		Emu.stroke(AppTHQswfb.c_15[shape]);
		Emu.frames(2);
		assertNull(GameCore.getActionHandler());
		assertTrue(enemy.hasSlotValue(shape));
		assertEquals(score, AppTHQswfb.E);
		Emu.stroke(AppTHQswfb.c_15[shape]);
		assertFalse(enemy.hasSlotValue(shape));
		assertTrue(AppTHQswfb.E > score);
		// once the wave is over and the struck enemy gone, the level is won and the next one follows
		synchronized (GameCore.lock) {
			Unit.waveEnded = true;
		}
		Emu.await(22);
		assertEquals(1, AppTHQswfb.r);
		assertEquals(AppTHQswfb.E, AppTHQswfb.C);
		Emu.await(23);
		Emu.key(-6);
		Emu.await(8);
		assertEquals(1, AppTHQswfb.y);
		assertTrue(AppTHQswfb.l_5);
		Emu.await(13);
		// health gone: the level is lost; the retry restarts it with the score it began with
		int start = AppTHQswfb.E;
		synchronized (GameCore.lock) {
			AppTHQswfb.d_8(500);
			Unit.health = 0;
		}
		Emu.await(27);
		assertEquals(2, AppTHQswfb.r);
		Emu.await(28);
		Emu.key(-6);
		Emu.await(13);
		assertEquals(1, AppTHQswfb.y);
		assertEquals(start, AppTHQswfb.E);
		assertEquals(AppTHQswfb.l_4[1], Unit.health);
	}
}
