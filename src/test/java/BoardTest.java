import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.*;

/** Board rules in play, in a JVM of their own: a slot search that never ends fails here alone. */
public class BoardTest {
	@Test(timeout = 60000)
	public void entitiesAndEffectsKeepTheirSlotsAndLinks() {
		Emu.play();
		Unit enemy = Emu.enemy();
		synchronized (GameCore.lock) {
			// the slot table holds 64 live entities
			List<GridEntity> added = new ArrayList<GridEntity>();
			while (GridEntity.count < GridEntity.MAX_ENTITY_COUNT) {
				GridEntity e = new GridEntity(9);
				e.pos = enemy.pos;
				GridEntity.insert(e);
				added.add(e);
			}
			for (GridEntity e : added)
				GridEntity.remove(e);
			// an enemy's bubble stays linked while another of its effects ends first
			SpritePool.update(AppTHQswfb.getGameTime());
			SpritePool.spawnCloud(enemy, false, 0, 0, 15, 20, 4, 5000);
			SpritePool bubble = enemy.bubble;
			SpritePool.spawnHoming(enemy, 0, 0, 0, 0, 15);
			SpritePool.update(AppTHQswfb.getGameTime() + 3500);
			assertSame(bubble, enemy.bubble);
			SpritePool.releaseStamp(bubble.stamp);
			assertNull(enemy.bubble);
		}
	}
}
