import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {
	/** Job: screens, menus and keys: menu, options, help pages, about and exit. */
	@Test
	public void menuAndOptionsMoveBetweenScreens() {
		Emu.menu();
		int item = GameCore.getSelection();
		Emu.key('6');
		assertEquals((item + 1) % 5, GameCore.getSelection());
		Emu.key('4');
		assertEquals(item, GameCore.getSelection());
		Emu.choose(3);
		Emu.await(30);
		// options: sound, difficulty, reset all data
		assertEquals(3, GameCore.getItemCount());
		Emu.choose(47);
		Emu.await(34);
		int level = GameCore.difficulty;
		assertEquals(GameCore.getName(113 + level), GameCore.getItemText(GameCore.getSelection()));
		Emu.key('6');
		Emu.key('5');
		Emu.await(30);
		assertEquals((level + 1) % 3, GameCore.difficulty);
		// down (event 66) leaves options, through the settings save, for the main menu
		Emu.key('8');
		Emu.await(3);
		Emu.choose(5);
		Emu.await(40);
		// about: the JAD's name and version
		assertTrue(GameCore.getTextPager() != null && GameCore.instance.getAboutText().contains("1.0.0"));
		Emu.key(-7);
		Emu.await(3);
	}

	/** Job: a text page: help topics lead to a page that shows its text and scrolls. */
	@Test
	public void aTextPageShowsAndScrolls() {
		Emu.menu();
		Emu.choose(4);
		Emu.await(38);
		assertEquals(5, GameCore.getItemCount());
		// the second topic, its page given more text than the screen holds
		GameCore.messages[59] = GameCore.messages[59] + "|" + GameCore.messages[59] + "|" + GameCore.messages[58];
		Emu.key('6');
		Emu.key('5');
		Emu.await(39);
		assertEquals(1, GameCore.menuIndex2);
		assertTrue(TextPaginator.hasMore());
		assertNotNull(GameCore.getTextPager());
		int[] before = Emu.shot();
		assertTrue(StartTest.lit(before, 0, 120) > 100);
		synchronized (GameCore.lock) {
			GameCore.handleKeyPressed('8');
		}
		long limit = System.currentTimeMillis() + 3000;
		while (TextPaginator.startIndex == 0 && System.currentTimeMillis() < limit)
			Emu.sleep(10);
		synchronized (GameCore.lock) {
			GameCore.handleKeyReleased('8');
		}
		assertTrue(TextPaginator.startIndex > 0);
		assertFalse(java.util.Arrays.equals(before, Emu.shot()));
		Emu.key(-7);
		Emu.await(38);
	}
}
