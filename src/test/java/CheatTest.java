import org.junit.Test;

import static org.junit.Assert.*;

public class CheatTest {
	static void type(String digits) {
		for (char c : digits.toCharArray())
			Emu.key(c);
	}

	/** Job: cheats: codes act only when the JAD's Enable-Cheats reads TRUE. */
	@Test
	public void cheatsActOnlyWithEnableCheatsTrue() throws Exception {
		Emu.play();
		type("2222");
		type("4444");
		Emu.frames(3);
		assertEquals(13, GameCore.getGameState());
		assertEquals(0, AppTHQswfb.furthestHole);
		Emu.property("Enable-Cheats", "true");
		AppTHQswfb.readCheatSetting();
		type("4444");
		assertEquals(0, AppTHQswfb.furthestHole);
		Emu.property("Enable-Cheats", "TRUE");
		AppTHQswfb.readCheatSetting();
		// 4444 unlocks every level and saves it
		type("4444");
		assertEquals(18, AppTHQswfb.furthestHole);
		assertEquals(18, SaveTest.record("swfbgf")[3]);
		// 2222 wins the level
		type("2222");
		Emu.await(22);
		assertEquals(1, AppTHQswfb.levelResult);
	}
}
