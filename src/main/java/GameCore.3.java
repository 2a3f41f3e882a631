/*
 * Acts as the MIDlet's static game hub: data blocks drive which cells of the current block are
 * active, a small queue tracks them, rounds are opened and closed from packed block fields, and
 * paint draws the world, floating labels and HUD. applyBlock walks a block's 64-bit cell mask,
 * keeps each set cell whose condition passes, and files it into slotValues by type or appends it
 * to gridCells. refreshSelection and refreshIfReady rebuild that queue when the handler's level or
 * the conditions change. Most helpers share static state, so callers rely on initRound, applyBlock
 * and endRound running in that order for one block.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameCore extends MIDlet implements PlayerListener, Runnable
{
	public static int frameDelay = 60;

	public static GameCore instance;

	public static int screenHeight;

	public static final int[] counters = new int[4];

	/**
	 * Unlike the shared log buffers, this one is private to this class.
	 */
	private static final byte[] buffer = new byte[4];

	public static final String messages[] = new String[339];

	private static final int[] flags2 = new int[339];

	public static final int[] clipBuffer = new int[129];

	public static DataInputStream dataStream;

	public static int index;

	private static boolean dirty;

	private static long lastTime;

	private static byte[][] imagePalettes;

	private static byte[] imageUsed;

	private static short[][] glyphRanges;

	private static byte[][] glyphShadows;

	private static int bufPos;

	private static short[] heights;

	public static int levelIndex;

	public static int imageLoads;

	public static int levelNumber;

	public static int mapIndex;

	private static int coords[];

	/**
	 * Advanced by scheduleNext at the start of each round, before the new round's start time is
	 * read.
	 */
	private static final KeyHandler clock;


	public static int frameCount;

	public static final int offsetX;

	public static final int offsetY;

	public static final int hudY;

	/**
	 * Shared scratch buffer: every call that resets it overwrites text from earlier calls, so
	 * callers must use or copy the returned String first.
	 */
	public static final StringBuffer logBuffer;

	/**
	 * Separate from logBuffer so a number can be formatted while a logBuffer result is still being
	 * built.
	 */
	public static final StringBuffer logBuffer2;

	public static boolean soundOn;

	public static byte currentState2;

	public static byte savedIndex;

	public static Creature player;

	public static final int glyphCols[];

	public static int animTick;

	public static boolean flagEnabled;

	public static int[] glyphRows;

	public static long flagBits;

	public static byte scriptStep;

	public static String[] labelStrings;

	public static Creature[] actors;

	public static int lastKey;

	public static String statusText;

	public static int lastSpawnTime;

	public static boolean cheatsEnabled;

	public static boolean cheatUsed;

	public static boolean needsRedraw;

	public static boolean isRunning;

	public static short[] pathCodes;

	public static int lastShotTime;

	public static int maxVertexKey;

	public static int ringBufferSize;

	public static int ringCount;

	public static int maxRingKey;

	public static byte[] levelTable;

	public static final byte[] levelThresholds;

	public static byte[] difficultyLevels;

	public static byte[] encodedSums;

	public static byte[] encodedParams;

	public static final byte[] imageData;

	public static int[] rowScales;

	public static byte[] rowLimits;

	public static int[] slotOrder;

	public static byte[] settingsBuf;

	public static final byte[] bonusTable;

	public static final int[] patternTable;

	public static int pathBuffer[];

	public static int pathLength;

	public static int lastKeyState;

	public static int[] linkTable;

	public static long[] seeds;

	public static int[] queue;

	public static int[] scoreTable;

	public static int[] stateTable;

	public static int redrawCount;

	public static int pendingRedraws;

	public static final int soundStep;

	public static int soundLevel;

	public static int soundMode;

	public static final short[] shortTable;

	public static int timeTable[];

	public static boolean ringChanged;

	public static int currentSlot;

	public static int bonusLevel;

	public static int lastEvent;

	public static int maxPoints;

	public static int maxBonus;

	public static int createActors;

	public static int currentAction;

	public static boolean flagSix;

	public static boolean showTimer;

	public static boolean showCounter;

	public static byte[] stageOffsets;

	public static boolean exitRequested2;

	public static boolean panelDirty;

	public static boolean hudDirty;

	public static boolean topDirty;

	public static String cachedLabel;

	public static final int[] colorPalette;

	public static boolean extraFlagB;


	/**
	 * Writes fixed row bytes into the cell masks of many blocks; applyBlock later reads each byte
	 * bit by bit as eight cells. Bytes not written here keep their earlier contents. The queue is
	 * cleared first so that no entries from the old masks survive.
	 */
	public static void initPatterns()
	{
		clearQueue();
		byte[] block1;
		(block1 = dataBlocks[1])[0] = 32;
		block1[1] = 4;
		block1[2] = -128;
		block1[3] = -35;
		block1[4] = -128;
		block1[5] = -120;
		byte[] block3;
		(block3 = dataBlocks[3])[0] = 1;
		byte[] block4;
		(block4 = dataBlocks[4])[1] = 4;
		block4[2] = 4;
		byte[] block8;
		(block8 = dataBlocks[8])[0] = -96;
		byte[] block9;
		(block9 = dataBlocks[9])[0] = -96;
		byte[] block12;
		(block12 = dataBlocks[12])[0] = 1;
		byte[] block14;
		(block14 = dataBlocks[14])[1] = 4;
		block14[2] = 8;
		byte[] block15;
		(block15 = dataBlocks[15])[0] = 1;
		byte[] block16;
		(block16 = dataBlocks[16])[0] = 1;
		byte[] block17;
		(block17 = dataBlocks[17])[0] = -96;
		block17[4] = 67;
		block17[5] = 16;
		byte[] block19;
		(block19 = dataBlocks[19])[0] = -96;
		byte[] block20;
		(block20 = dataBlocks[20])[0] = 12;
		byte[] block22;
		(block22 = dataBlocks[22])[0] = -96;
		byte[] block24;
		(block24 = dataBlocks[24])[0] = -128;
		byte[] block25;
		(block25 = dataBlocks[25])[0] = -96;
		byte[] block27;
		(block27 = dataBlocks[27])[0] = -128;
		byte[] block28;
		(block28 = dataBlocks[28])[2] = 16;
		byte[] block29;
		(block29 = dataBlocks[29])[0] = 1;
		block29[1] = 16;
		byte[] block30;
		(block30 = dataBlocks[30])[0] = -96;
		byte[] block33;
		(block33 = dataBlocks[33])[0] = -96;
		block33[1] = 1;
		block33[3] = 96;
		block33[4] = 50;
		byte[] block35;
		(block35 = dataBlocks[35])[0] = 1;
		byte[] block36;
		(block36 = dataBlocks[36])[1] = 4;
		byte[] block37;
		(block37 = dataBlocks[37])[7] = 12;
		byte[] block39;
		(block39 = dataBlocks[39])[0] = 12;
		byte[] block40;
		(block40 = dataBlocks[40])[0] = -128;
		block40[2] = 2;
		byte[] block41;
		(block41 = dataBlocks[41])[0] = -128;
		block41[2] = 2;
		byte[] block45;
		(block45 = dataBlocks[45])[0] = 12;
		byte[] block47;
		(block47 = dataBlocks[47])[0] = -96;
		block47[5] = 7;
		byte[] block49;
		(block49 = dataBlocks[49])[0] = -128;
		byte[] block51;
		(block51 = dataBlocks[51])[0] = -128;
		byte[] block53;
		(block53 = dataBlocks[53])[0] = -128;
		byte[] block56;
		(block56 = dataBlocks[56])[0] = 1;
		block56[1] = 16;
		byte[] block59;
		(block59 = dataBlocks[59])[0] = 1;
		block59[1] = 16;
		byte[] block61;
		(block61 = dataBlocks[61])[0] = 1;
		block61[1] = 16;
		byte[] block62;
		(block62 = dataBlocks[62])[0] = 1;
		byte[] block65;
		(block65 = dataBlocks[65])[2] = 32;
		byte[] block68;
		(block68 = dataBlocks[68])[2] = 32;
		byte[] block69;
		(block69 = dataBlocks[69])[2] = 32;
		byte[] block70;
		(block70 = dataBlocks[70])[2] = 32;
		byte[] block71;
		(block71 = dataBlocks[71])[0] = 1;
		byte[] block73;
		(block73 = dataBlocks[73])[0] = 12;
		byte[] block76;
		(block76 = dataBlocks[76])[0] = 1;
		block76[1] = 16;
		byte[] block77;
		(block77 = dataBlocks[77])[0] = 12;
		byte[] block80;
		(block80 = dataBlocks[80])[0] = 64;
		block80[1] = 64;
		byte[] block83;
		(block83 = dataBlocks[83])[0] = 1;
		byte[] block84;
		(block84 = dataBlocks[84])[0] = 1;
		byte[] block85;
		(block85 = dataBlocks[85])[0] = 64;
		block85[1] = -128;
		changeScreen(54, false);
	}


	public static final void paint(Graphics graphics)
	{
		if (showTimer)
		{
			int hintFlag;
			if ((hintFlag = scriptStep == 0 && Creature.hitCounts[2] + Creature.hitCounts[3] == 0 && getGameState() == 28 ? 1 : 0) != 0)
				frameCount += 1;
			drawBanner(graphics, 108);
		}
		// World drawing uses scrolled coordinates until the matching translate restores HUD
		// coordinates.
		graphics.translate(-offsetX, -offsetY);
		Actor node = Actor.head;
		for (; node != null; node = node.findNextActive())
			renderUnit(graphics, (Creature) node);
		for (node = Actor.head; node != null; node = node.findNextActive())
		{
			if (node instanceof Creature)
				drawActorIcons(graphics, node);
		}
		if (Creature.msgTime != -1)
		{
			int now;
			int elapsed;
			// The floating text lasts 1000 ms, after which the wave is finished and the chasers
			// are cleared.
			if ((elapsed = (now = getTime()) - Creature.msgTime) > 1000)
			{
				Creature.finishWave();
				Creature.clearChasers();
			} else
			{
				long pos = ((Actor) player).position;
				long posA = pos;
				long posB = pos;
				int x = Actor.toPixels((int) (pos >> 32));
				long posC = posA;
				int baseY = Actor.toPixels((int) posA) - player.tickTurn;
				int lineH = getLineHeight(3);
				// Maps 0 to 800 ms onto 0 to 128, so 400 ms gives 64, and the value is then scaled
				// to at most half a line of upward drift.
				int sway = sineScale((min(elapsed, 800) << 7) / 800, lineH >> 1);
				int textY = baseY + player.getCost(1) - sway;
				if (Creature.comboText != null)
				{
					drawTextString(0, graphics, Creature.comboText, x, textY, 3);
					textY -= getLineHeight(0);
				}
				// labels are stacked upwards and kept inside the 128 pixel wide view
				for (int slot = 16; slot >= 1; --slot)
				{
					if (Creature.hasBit(slot))
					{
						String label = getName(91 + (slot - 1));
						int w = textWidth(3, label);
						if (x - (w >> 1) < offsetX)
							drawTextLine(graphics, offsetX, textY, label, 6);
						else if (x + (w >> 1) > 128 + offsetX)
							drawTextLine(graphics, 128 - w + offsetX, textY, label, 6);
						else
							drawTextLine(graphics, x, textY, label, 3);
						// Each label rises by 14/16 of a line, so lines overlap a little; a 16
						// pixel line steps by 14.
						textY -= lineH * 14 >> 4;
					}
				}
			}
		}
		graphics.translate(offsetX, offsetY);
		if (showTimer)
			drawFrame(graphics, 59, getHudValue(), 116);
		if (showCounter)
			drawFrame(graphics, 51, (animTick & 0xff) - 43, sineScale(animTick & 0xff, 62));
	}

	public static void initTable()
	{
		Actor.cellGrid = new byte[49];
	}

	public static final void setText(String text)
	{
		logBuffer.setLength(0);
		if (text != null)
			logBuffer.append(text);
	}

	/**
	 * Builds the text from name 313, a space and the value inside logBuffer.
	 */
	public static final String formatLabel(int value)
	{
		logBuffer.setLength(0);
		logBuffer.append(getName(313));
		logBuffer.append(" ");
		logBuffer.append(value);
		return logBuffer.toString();
	}

	public static final String formatNumber(int value)
	{
		logBuffer2.setLength(0);
		logBuffer2.append(value);
		return logBuffer2.toString();
	}

	/**
	 * Starts from name key and substitutes indexed placeholders 0 to 3 in order, skipping null
	 * parts.
	 */
	public static final String buildMessage(int key, String part0, String part1, String part2, String part3)
	{
		logBuffer.setLength(0);
		logBuffer.append(getName(key));
		if (part0 != null)
			replaceIndexed(logBuffer, 0, part0);
		if (part1 != null)
			replaceIndexed(logBuffer, 1, part1);
		if (part2 != null)
			replaceIndexed(logBuffer, 2, part2);
		if (part3 != null)
			replaceIndexed(logBuffer, 3, part3);
		return logBuffer.toString();
	}

	/**
	 * Returns one code by priority (1, then 4, then 8, then 2), whereas getModeMask ORs together
	 * every code that is active.
	 */
	public static int getModeFlags(boolean strict)
	{
		if (isFlagOne(strict))
			return 1;
		else if (isFlagFour(strict))
			return 4;
		else if (isFlagTwo(strict))
			return 8;
		else if (isFlagFive(strict))
			return 2;
		else
			return 0;
	}

	public static int getModeMask(boolean strict)
	{
		int mask = 0;
		if (isFlagOne(strict))
			mask = 1;
		if (isFlagFour(strict))
			mask |= 4;
		if (isFlagTwo(strict))
			mask |= 8;
		if (isFlagFive(strict))
			mask |= 2;
		return mask;
	}

	/**
	 * Active when flag code 6 is set or key code 56 ('8') is down; the other isFlag checks pair
	 * their codes the same way.
	 */
	public static boolean isFlagFour(boolean strict)
	{
		if (!hasFlagCode(6) && !hasKeyCode(56))
			return false;
		else
			return true;
	}

	public static boolean isFlagOne(boolean strict)
	{
		if (!hasFlagCode(1) && !hasKeyCode(50))
			return false;
		else
			return true;
	}

	public static boolean isFlagTwo(boolean strict)
	{
		if (!hasFlagCode(2) && !hasKeyCode(52))
			return false;
		else
			return true;
	}

	public static boolean isFlagFive(boolean strict)
	{
		if (!hasFlagCode(5) && !hasKeyCode(54))
			return false;
		else
			return true;
	}

	public static boolean isFlagEight()
	{
		if (!hasFlagCode(8) && !hasKeyCode(53))
			return false;
		else
			return true;
	}

	/**
	 * Returns the character code of the first pressed digit, checking 1 to 9 before 0, or -1 if
	 * none is pressed.
	 */
	public static final int getPressedDigit()
	{
		if (isKeyOne())
			return '1';
		else if (isKeyTwo())
			return '2';
		else if (isKeyThree())
			return '3';
		else if (isKeyFour())
			return '4';
		else if (isKeyFive())
			return '5';
		else if (isKeySix())
			return '6';
		else if (isKeySeven())
			return '7';
		else if (isKeyEight())
			return '8';
		else if (isKeyNine())
			return '9';
		else if (isKeyZero())
			return '0';
		else
			return -1;
	}

	public static final boolean isKeyZero()
	{
		if (!hasKeyCode('0'))
			return false;
		else
			return true;
	}

	public static final boolean isKeyOne()
	{
		if (!hasKeyCode('1'))
			return false;
		else
			return true;
	}

	public static final boolean isKeyTwo()
	{
		if (!hasKeyCode('2'))
			return false;
		else
			return true;
	}

	public static final boolean isKeyThree()
	{
		if (!hasKeyCode('3'))
			return false;
		else
			return true;
	}

	public static final boolean isKeyFour()
	{
		if (!hasKeyCode('4'))
			return false;
		else
			return true;
	}

	public static final boolean isKeyFive()
	{
		if (!hasKeyCode('5'))
			return false;
		else
			return true;
	}

	public static final boolean isKeySix()
	{
		if (!hasKeyCode('6'))
			return false;
		else
			return true;
	}

	public static final boolean isKeySeven()
	{
		if (!hasKeyCode('7'))
			return false;
		else
			return true;
	}

	public static final boolean isKeyEight()
	{
		if (!hasKeyCode('8'))
			return false;
		else
			return true;
	}

	public static final boolean isKeyNine()
	{
		if (!hasKeyCode('9'))
			return false;
		else
			return true;
	}

	public static int getModeValue()
	{
		return getModeFlags(false);
	}

	public static boolean isSpecialCode(int code)
	{
		// True for game action code 8 or for the '5' key itself.
		if (getGameActionCode(code) != 8 && code != '5')
			return false;
		return true;
	}

	public static void beginMode()
	{
		startMode();
	}

	public static final void startMode()
	{
		setScreen(1);
	}

	public static final void startAltMode()
	{
		// Even values of currentAction pick screen 3 and odd values pick screen 2.
		setScreen((currentAction & 1) == 0 ? 3 : 2);
	}

	public static final void startMenu()
	{
		setScreen(0);
	}

	public static final void readDemoMode()
	{
		String appProperty;
		// Stored in soundOn; the property must trim to exactly "TRUE" (case-sensitive), and a
		// missing property gives false.
		soundOn = (appProperty = ((MIDlet) instance).getAppProperty("Demo-Mode")) != null && "TRUE".equals(appProperty.trim());
	}

	public static boolean isDemoMode()
	{
		return soundOn;
	}

	public static void showScreen()
	{
		scheduleRefresh(3, 0);
	}

	public static boolean isDemoActive()
	{
		if (soundOn && currentAction >= 1)
			return true;
		else
			return false;
	}

	public static void clearPending2()
	{
		resetPending();
	}

	public final void refresh()
	{
		resetView();
	}

	public final void refreshAll()
	{
		refresh();
	}

	public static String getStatusText3()
	{
		return instance.getLiveUrl();
	}

	public static String buildHelpLabel()
	{
		setText("");
		// Centres two names, 335 and 337, with "{c}" markers and joins them with "|";
		// buildHelpTitle does the same for 336 and 338.
		logBuffer.append("{c}");
		logBuffer.append(getName(335));
		logBuffer.append("|{c}");
		logBuffer.append(getName(337));
		return logBuffer.toString();
	}

	public static String buildHelpTitle()
	{
		setText("{c}");
		logBuffer.append(getName(336));
		logBuffer.append("|{c}");
		logBuffer.append(getName(338));
		return logBuffer.toString();
	}

	public final void redrawFrame()
	{
		resetView();
	}

	public final void redrawNow()
	{
		resetView();
	}

	private static void resetView()
	{
		loadState((String) null);
	}

	public static void enableSound()
	{
		setMusic(true);
		saveState();
	}

	public static void disableSound()
	{
		setMusic(false);
		saveState();
	}

	public static void toggleSound()
	{
		// Unlike enableSound and disableSound, the level snapshot is not updated here, so
		// hasSettingsChanged reports the change until it is saved.
		setMusic(!hasChannels());
		markDirty(false);
	}

	public static boolean hasSettingsChanged()
	{
		if (currentState2 != getLevel())
			return true;
		else if (savedIndex != levelNumber)
			return true;
		else
			return false;
	}

	/**
	 * Writes the level and levelNumber as one byte each, records them as the saved snapshot, and
	 * returns the offset after the second byte.
	 */
	public static final int loadSettings(byte[] data, int offset)
	{
		byte level = (byte) getLevel();
		int pos = writeValue(data, offset, level);
		currentState2 = level;
		int end = writeValue(data, pos, (byte) levelNumber);
		savedIndex = (byte) levelNumber;
		return end;
	}

	/**
	 * Reads the two bytes that loadSettings writes, in the same order, applies the level, and
	 * refreshes the snapshot so that nothing appears changed.
	 */
	public static final int readState(byte[] data, int offset)
	{
		byte level = readByte(data, offset);
		++offset;
		setVolume(level);
		saveState();
		levelNumber = readByte(data, offset);
		++offset;
		savedIndex = (byte) levelNumber;
		return offset;
	}

	public static final void resetSettings()
	{
		saveState();
		levelNumber = 0;
		savedIndex = 0;
	}

	public static final void saveState()
	{
		currentState2 = (byte) getLevel();
	}

	public static boolean hasMultipleSlots()
	{
		if (getMenuCount() > 1)
			return true;
		else
			return false;
	}

	public static int getSlotCount()
	{
		return 3;
	}

	public static String getMessage(int i)
	{
		return getName(317 + i);
	}

	public static int getLevelCount()
	{
		return getMenuCount();
	}

	public static String getString(int i)
	{
		return getLanguageNames()[i];
	}

	public static void resetCounters()
	{
		markFinished();
	}

	public final void reloadBlocks()
	{
		setStateValue(getSelectedIndex());
		captureBaseline();
	}

	public final boolean hasLevelChanged()
	{
		if (getStateValue() != getSelectedIndex())
			return true;
		else
			return false;
	}

	// high and low 32 bits of the packed value are shifted separately
	public static final long mixSeed(long seed, int salt, int shift)
	{
		long original = seed;
		int hi = (int) (seed >> 32) + sineScale(salt + 128, shift);
		long copy = seed;
		// Masking the low word keeps a negative sum from sign-extending over the high word when
		// the two are ORed together.
		return (long) hi << 32 | (int) seed + sineScale(salt, shift) & 0xffffffffL;
	}

	/**
	 * Scans cyclically from a random start taken from randomMod(count) rather than from bit 0.
	 * With count 4 and start 2 the order is 1, 0, 3, 2. Returns -1 when none of the low count bits
	 * is set.
	 */
	public static final int findLowestBit(int mask, int count)
	{
		int start = randomMod(count);
		for (int j = count - 1; j >= 0; --j)
		{
			int bitIndex = (start + j) % count;
			if ((mask & 1 << bitIndex) != 0)
				return bitIndex;
		}
		return -1;
	}

	public static final int saveAll(byte[] data, int offset)
	{
		// Layout: checksum of flagBits, two boolean bytes, currentSlot and bonusLevel each
		// truncated to one byte, then three fields and a tail; the returned offset points past the
		// tail.
		int pos = writeChecksum(data, offset, flagBits);
		data[pos++] = (byte) (cheatUsed ? 1 : 0);
		data[pos++] = (byte) (ringChanged ? 1 : 0);
		data[pos++] = (byte) currentSlot;
		data[pos++] = (byte) bonusLevel;
		int end;
		return end = writeTail(data, writeField(data, writeField(data, writeField(data, pos, maxPoints), maxBonus), createActors));
	}

}
