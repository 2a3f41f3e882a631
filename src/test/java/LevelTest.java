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
		assertEquals(0, AppTHQswfb.currentHole);
		assertEquals(AppTHQswfb.holeMaxHealth[0], Unit.health);
		Unit enemy = Emu.enemy();
		int score = AppTHQswfb.currentScore;
		// a shape no enemy carries (the single edge 1-2) changes nothing
		Emu.stroke(0x21);
		assertEquals(score, AppTHQswfb.currentScore);
		assertEquals(0, AppTHQswfb.strokeCount);
		int shape = enemy.firstSlotValue();
		// an enemy reaching the player shows event text 127; the next stroke only dismisses it
		synchronized (GameCore.lock) {
			Unit.onInteract(AppTHQswfb.player, enemy);
		}
		assertNotNull(GameCore.getTextPager());
		Emu.stroke(AppTHQswfb.packedShapes[shape]);
		Emu.frames(2);
		assertNull(GameCore.getTextPager());
		assertTrue(enemy.hasSlotValue(shape));
		assertEquals(score, AppTHQswfb.currentScore);
		Emu.stroke(AppTHQswfb.packedShapes[shape]);
		assertFalse(enemy.hasSlotValue(shape));
		assertTrue(AppTHQswfb.currentScore > score);
		// once the wave is over and the struck enemy gone, the level is won and the next one follows
		synchronized (GameCore.lock) {
			Unit.waveEnded = true;
		}
		Emu.await(22);
		assertEquals(1, AppTHQswfb.levelResult);
		assertEquals(AppTHQswfb.currentScore, AppTHQswfb.bestScore);
		Emu.await(23);
		Emu.key(-6);
		Emu.await(8);
		assertEquals(1, AppTHQswfb.currentHole);
		assertTrue(AppTHQswfb.continueAvailable);
		Emu.await(13);
		// health gone: the level is lost; the retry restarts it with the score it began with
		int start = AppTHQswfb.currentScore;
		synchronized (GameCore.lock) {
			AppTHQswfb.addScore(500);
			Unit.health = 0;
		}
		Emu.await(27);
		assertEquals(2, AppTHQswfb.levelResult);
		Emu.await(28);
		Emu.key(-6);
		Emu.await(13);
		assertEquals(1, AppTHQswfb.currentHole);
		assertEquals(start, AppTHQswfb.currentScore);
		assertEquals(AppTHQswfb.holeMaxHealth[1], Unit.health);
	}
}
