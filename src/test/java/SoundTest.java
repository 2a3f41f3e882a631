import javax.microedition.media.Player;
import org.junit.Test;

import static org.junit.Assert.*;

public class SoundTest {
	static boolean playing(int sound) {
		Player p = (Player) GameCore.getCachedPlayer(sound);
		long limit = System.currentTimeMillis() + 2000;
		while (p.getState() != Player.STARTED && System.currentTimeMillis() < limit)
			Emu.sleep(10);
		return p.getState() == Player.STARTED;
	}

	/**
	 * Job: sound: menu and level music play, obey the sound setting (one 4 turns it off, one 6
	 * on), pause and resume.
	 */
	@Test
	public void soundStartsAndStopsWithTheSetting() {
		Emu.menu();
		assertTrue(playing(1));
		Emu.choose(3);
		Emu.await(30);
		Emu.choose(46);
		Emu.await(33);
		Emu.key('4');
		assertFalse(GameCore.isSoundOn());
		assertFalse(playing(1));
		Emu.key(-7);
		Emu.await(30);
		assertFalse(playing(1));
		Emu.choose(46);
		Emu.await(33);
		Emu.key('6');
		assertTrue(playing(1));
		// hidden, the music pauses; shown again, it resumes
		synchronized (GameCore.lock) {
			GameCore.onHide();
		}
		assertFalse(playing(1));
		synchronized (GameCore.lock) {
			GameCore.onShow();
		}
		assertTrue(playing(1));
		// a level plays its own music, 3 for even holes
		Emu.play();
		assertTrue(playing(3));
		assertFalse(playing(1));
	}
}
