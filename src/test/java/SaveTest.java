import javax.microedition.rms.RecordStore;
import org.junit.Test;

import static org.junit.Assert.*;

public class SaveTest {
	static byte[] record(String id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(id, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	/**
	 * Job: saving: options are saved on leaving them, progress after a level, both come
	 * back through the boot screens' load; continue resumes; reset all data restores the defaults.
	 */
	@Test
	public void settingsAndProgressRoundTripAndContinueResumes() throws Exception {
		Emu.menu();
		Emu.choose(3);
		Emu.await(30);
		Emu.choose(47);
		Emu.await(34);
		Emu.key('6');
		Emu.key('5');
		Emu.await(30);
		int level = GameCore.difficulty;
		Emu.choose(46);
		Emu.await(33);
		Emu.key(-6);
		assertEquals(0, GameCore.getSoundLevel());
		Emu.key(-7);
		Emu.await(30);
		Emu.key(-7);
		Emu.await(32);
		Emu.await(3);
		assertArrayEquals(new byte[] { 0, (byte) level }, record("swfbgd"));
		// level 1 (hole 0) won with 1234 points: best and next level as the won screen sets them,
		// then the screen that saves progress after a win
		synchronized (GameCore.lock) {
			AppTHQswfb.createPlayerUnit(); // the player node a game in progress has
			AppTHQswfb.setScore(1234);
			AppTHQswfb.updateBestScores();
			AppTHQswfb.finishHole();
			GameCore.changeScreen(24);
		}
		Emu.await(8);
		assertEquals(16, record("swfbgf").length);
		// start again from the boot screen with everything in memory lost
		synchronized (GameCore.lock) {
			GameCore.setSoundLevel(1);
			GameCore.difficulty = 0;
			AppTHQswfb.resetProgress();
			GameCore.changeScreen(0);
		}
		Emu.await(2);
		assertEquals(0, GameCore.getSoundLevel());
		assertEquals(level, GameCore.difficulty);
		Emu.key('5');
		Emu.await(3);
		assertEquals(6, GameCore.getItemCount());
		Emu.choose(2);
		Emu.await(8);
		assertEquals(1, AppTHQswfb.currentHole);
		assertEquals(1234, AppTHQswfb.currentScore);
		assertEquals(1234, AppTHQswfb.bestScore);
		// reset all data: defaults again and no continue
		Emu.menu();
		Emu.choose(3);
		Emu.await(30);
		Emu.choose(48);
		Emu.await(35);
		Emu.key(-6);
		Emu.await(36);
		Emu.await(3);
		assertEquals(5, GameCore.getItemCount());
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1 }, record("swfbgf"));
		assertEquals(0, GameCore.difficulty);
	}
}
