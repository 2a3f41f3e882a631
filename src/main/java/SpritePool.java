/**
 * Keeps a fixed pool of 16 reusable effect entries, of which the first count are live and kept in
 * order. Spawn methods go through allocate, which starts the next free entry or, once the pool is
 * full, drops tone types (3, 7, 11) and places any other type over the highest-indexed tone entry.
 * update advances every live entry by the time since the previous call and removes those past
 * their maxTicks, shifting later entries down so the live ones stay contiguous; drawGroup draws
 * the live entries of one group. initPool must run before any spawn, and each allocation returns a
 * serial equal to the entry's stamp, which releaseStamp uses to remove it early.
 */
public final class SpritePool {
	public Unit target;
	private static SpritePool[] pool = null;
	private static int count = 0;
	private static int lastUpdate;
	private static int seed;
	private static int serial;
	public static boolean halted = false;
	private int packed;
	private byte group;
	public int stamp;
	public int x;
	public int y;
	public int width;
	public int ticks;
	public int height;
	public int limit;

	private static int scramble(int value) {
		value ^= 0xdeece66d;
		// Multiplies, adds 11 and masks off the sign bit, so the result is never negative and
		// nextInt's remainder lies in 0..bound-1.
		value = value * -554899859 + 11 & Integer.MAX_VALUE;
		return value;
	}

	public static final void setSeed(int value) {
		seed = value;
	}

	public static final int nextInt(int bound) {
		// The seed is bumped before scrambling, so each call yields a new value; a bound of 0
		// throws ArithmeticException from the remainder.
		seed++;
		return scramble(seed) % bound;
	}

	public static final int spawnCloud(Unit creature, boolean alt, int x,
			int y, int width, int ticks, int height, int limit) {
		return allocate(alt ? 10 : 2, creature, x, y, width, ticks, height / 1, limit, 0);
	}

	public static final void spawnStreaks(boolean alt, int x, int y, int width,
			int ticks, int height, int limit) {
		allocate(alt ? 11 : 3, null, x, y, width / 1, ticks, height, limit, 0);
	}

	public static final void spawnHoming(Unit creature, int x, int y,
			int width, int ticks, int height) {
		allocate(4, creature, x, y, width, ticks, height / 1, 0, 0);
	}

	public static final void spawnIncoming(Unit creature, int x, int y,
			int width) {
		allocate(5, creature, x, y, width, 0, 0, 0, 0);
	}

	public static final void spawnArcs(Unit creature, int x, int y) {
		allocate(6, creature, x, y, 0, 0, 0, 0, 0);
	}

	public static final void spawnBolt(Unit creature, int width, int ticks, int x, int y, int height) {
		allocate(1, creature, x, y, width, ticks, height, 0, 0);
		// A bolt always brings a non-alt streak effect at the same point, with fixed size and
		// limit arguments.
		spawnStreaks(false, x, y, 10, 128, 384, 512);
	}

	public static final void spawnDust(int x, int y, int width) {
		allocate(7, null, x, y, width / 1, 0, 0, 0, 0);
	}

	public static final void spawnRing(int x, int y) {
		allocate(8, null, x, y, 0, 0, 0, 0, 0);
	}

	public static final void stopAll() {
		// Type 9 never times out, and it belongs to group 1, so drawGroup(1) reaches it.
		allocate(9, null, 0, 0, 25, 0, 0, 0, 1);
		halted = true;
	}

	private SpritePool(int index) {
		this.setIndex(index);
	}

	private static final void createPool() {
		pool = new SpritePool[16];

		for (int i = 0; i < 16; ++i) {
			pool[i] = new SpritePool(i);
		}

	}

	public static final void initPool() {
		// The array is built once; later calls only empty the pool, reset the serial and clear
		// halted, reusing the existing entries.
		if (pool == null || pool[0] == null) {
			createPool();
		}

		count = 0;
		serial = 0;
		halted = false;
	}

	public static final void resetCount() {
		count = 0;
	}

	public static final void update(int time) {
		int elapsed = time - lastUpdate;
		int i;

		// Walking downward means a removal shifts only entries that were already advanced, and
		// entries appended during the pass, such as type-5 dust, lie above the start index and
		// wait for the next update.
		for (i = count; --i >= 0; pool[i].advance(elapsed)) {
		}

		lastUpdate = time;
	}

	public static final void drawGroup(int groupId) {
		int i;
		for (i = count; --i >= 0; ) {
			SpritePool entry;
			if ((entry = pool[i]).group == groupId) {
				entry.draw(false);
			}
		}

	}

	private static int allocate(int type, Unit creature, int x, int y, int width, int ticks, int height, int limit, int groupId) {
		if (count >= 16) {
			// When the pool is full, a tone-type request is dropped, while any other type
			// overwrites the highest-indexed live tone entry in place, whose index bits are
			// already correct.
			if (isToneType(type)) {
				return -1;
			} else {
				int i = count;

				while (true) {
					if (--i >= 0) {
						if (!pool[i].isTone()) {
							continue;
						}

						pool[i].start(creature, type, x, y, width, ticks, height, limit);
						pool[i].group = (byte) groupId;
						return serial;
					}

					return -1;
				}
			}
		} else {
			pool[count].start(creature, type, x, y, width, ticks, height, limit);
			pool[count].group = (byte) groupId;
			pool[count].setIndex(count);
			++count;
			// start has just incremented serial, so this equals the new entry's stamp.
			return serial;
		}
	}

	private final void start(Unit creature, int type, int x, int y, int width, int ticks, int height, int limit) {
		this.setTicks(0);
		this.setType(type);
		this.target = creature;
		// Only type 2 links back through creature.bubble; remove clears that link only while it
		// still points at this entry.
		if (type == 2 && creature != null) {
			creature.bubble = this;
		}

		this.x = x;
		this.y = y;
		this.width = width;
		this.ticks = ticks;
		this.height = height;
		this.limit = limit;
		++serial;
		this.stamp = serial;
	}

	// Bits 16..31 of packed hold elapsed ticks, bits 8..15 the pool index, bits 0..7 the type.
	private void setTicks(int value) {
		this.packed = this.packed & '\uffff' | value << 16;
	}

	private int getTicks() {
		return this.packed >>> 16;
	}

	private void setIndex(int index) {
		// -65281 is ~0xff00, so bits 8..15 are cleared before the new index is ORed in; setType's
		// -256 likewise clears only the low byte.
		this.packed = this.packed & -65281 | index << 8;
	}

	private int getIndex() {
		return this.packed >> 8 & 0xff;
	}

	private void setType(int type) {
		this.packed = this.packed & -256 | type;
	}

	public final int getType() {
		return this.packed & 0xff;
	}

	private boolean isTone() {
		return isToneType(this.getType());
	}

	private static boolean isToneType(int type) {
		return type == 7 || type == 3 || type == 11;
	}

	private void remove() {
		int index = this.getIndex();
		SpritePool slot;
		if ((slot = pool[index]).target != null) {
			if (slot.target.bubble == slot)
				slot.target.bubble = null;
			slot.target = null;
		}

		// Shifts later entries down one and parks the removed object just past the live range, so
		// pool order is kept and the object is reused by a later allocate.
		while (index < count - 1) {
			pool[index] = pool[index + 1];
			pool[index].setIndex(index);
			++index;
		}

		pool[index] = slot;
		pool[index].setIndex(index);
		--count;
	}

	public static final void releaseStamp(int stamp) {
		int i = count;

		while (--i >= 0) {
			if (pool[i].stamp == stamp) {
				pool[i].remove();
			}
		}

	}

	private boolean hasTimeout() {
		return this.getType() != 9;
	}

	private int maxTicks() {
		switch (this.getType()) {
		case 1:
			return 700;
		case 2:
		case 10:
			// Types 2 and 10 take their lifetime from the limit passed at spawn time.
			return this.limit;
		case 3:
		case 11:
			return 700;
		case 4:
			return 3000;
		case 5:
			return 700;
		case 6:
			return 1000;
		case 7:
			return 800;
		case 8:
			return 1500;
		case 9:
		default:
			return 1000;
		}
	}

	public final int getProgress() {
		int level;
		// Scales elapsed ticks to 0..1023 against maxTicks; for example, 350 of 700 ticks gives
		// 350*1024/700 = 512, and anything past maxTicks is held at 1023.
		if ((level = (this.packed >>> 16 << 10) / this.maxTicks()) > 1023) {
			return 1023;
		} else {
			return level;
		}
	}

	private void advance(int elapsed) {
		int total = this.getTicks() + elapsed;
		int type = this.getType();
		if (this.hasTimeout() && total > this.maxTicks()) {
			if (type == 5) {
				// A type-5 entry, on expiry, plays at 17 pixels above the target. Its target must
				// be set here.
				spawnDust(GridEntity.screenX(target.pos), GridEntity.screenY(target.pos) - 17, 8);
				// Damage applies only when the target is the player or b_18, and for b_18 only
				// while its hitCount is 0, at six times the stored width.
				if (this.target == AppTHQswfb.player) {
					Unit.subtractHealth(true, AppTHQswfb.difficultyFactors[GameCore.difficulty], true);
				} else if (this.target == AppTHQswfb.b_18) {
					if (this.target.hitCount == 0) {
						Unit.subtractHealth(false, 6 * this.width, false);
					}
				}
			}

			this.remove();
		}

		this.setTicks(total);
	}

	public final void draw(boolean force) {
		int type;
		switch (type = this.getType()) {
		case 1:
			AppTHQswfb.drawLightning(this);
			break;
		case 2:
			// drawGroup passes false, so targeted type-2 clouds are skipped there and render only
			// on a forced draw; type 9 matches no case and draws nothing.
			if (!force && this.target != null) {
				return;
			}

			AppTHQswfb.drawParticleCloud(this);
			break;
		case 3:
		case 11:
			AppTHQswfb.drawStreaks(type == 11, this);
			break;
		case 4:
			AppTHQswfb.drawDrainEffect(this);
			break;
		case 5:
			AppTHQswfb.drawThrownRock(this);
			break;
		case 6:
			AppTHQswfb.drawPlayerArcs(this);
			break;
		case 7:
			AppTHQswfb.drawDust(this);
			break;
		case 8:
			AppTHQswfb.drawOrbitRing(this);
			break;
		case 10:
			AppTHQswfb.drawParticleCloud(this);
		}

	}
}
