import org.junit.Test;

import static org.junit.Assert.*;

public class LevelTest {
	/** Job: playing a level (issue 7): strokes hit enemies; the level is won, chained and lost. */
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
