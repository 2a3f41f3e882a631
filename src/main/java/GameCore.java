/*
 * Serves the MIDlet's shared static state: a MIDI sound bank read from the "/audio" resource, a
 * string table read from a resource whose name getStringResource supplies, a text-fit report, and
 * integer math and text helpers. Sounds and strings load in two stages. An index pass records byte
 * offsets. Then an open call sets dataStream, and repeated loadNextAudio or readNextName calls
 * each read one entry, sharing dataStream, counter (bytes already consumed) and index (next
 * entry). Both loaders keep only entries whose tableValue bits meet featureMask, so
 * featureMask must be set before counting or loading. currentIndex, currentPlayer, pendingSound
 * and hiddenMode let a sound be stopped and later restarted.
 *
 * Loads sprite and font data for a MIDlet and draws animated frames and bitmap text from it.
 * loadOutfits parses the /outfits resource into per-record frame tables (spriteRecords), per-image info
 * (imageInfo) and palettes. refresh drives a staged loader across many calls: it counts the work,
 * then calls continueLoad within a frameDelay budget, which steps through images, audio, names and
 * events in that order. Images stream in index order from the shared stream (dataStream), so
 * index, pixelsUnread, pixelsLoaded and auxBuffer carry position and reusable pixels between calls.
 * Fonts read from scratchBuffer draw each glyph as a frame of a sprite record through drawFrameAt.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCore
	extends MIDlet
	implements PlayerListener, Runnable
{
	public static int frameDelay = 60;
	public static GameCore instance;
	public static final Object lock = new Object();
	public static Graphics graphics;
	public static int screenHeight;
	private static int [] regionStack = new int [72];
	/**
	 * Byte offset in "/audio" of each sound's unsigned-short length field, filled by
	 * loadAudioIndex and used by loadNextAudio to skip forward.
	 */
	public static final int[] audioOffsets = new int[4];
	public static final Object[] cachedPlayers = new Object[4];
	/**
	 * Per sound: -2 means absent, -1 means it has its own MIDI data, and a value of 0 or more is
	 * the index of another entry whose player it shares.
	 */
	public static final int[] soundSources = new int[4];
	public static int pendingSound = -1;
	private static final byte[] soundFlags = new byte[4];
	private static boolean running = true;
	private static boolean defaultEnabled = true;
	private static int currentIndex = -1;
	private static Object currentPlayer;
	private static boolean initialized;
	private static boolean hiddenMode;
	private static int volumeLevel = 3;
	private static int fadeStep = 1;
	private static int maxLevel = 2;
	private static int defaultLevel = 3;
	public static final String[] messages = new String[339];
	/**
	 * Byte offset of each string's length field in the string resource; 0 means the resource has
	 * no entry for that index.
	 */
	private static final int[] nameOffsets = new int[339];
	private static String localeCode;
	public static final int[] sineTable = new int[129];
	/**
	 * Progress counters: [0] is the total number of items to load and [1] is the number done;
	 * decodeImage increments [1].
	 */
	public static int [] stats;
	/**
	 * Shared scratch buffer: it holds the /fnt bytes during loadFonts and one image's pixels (one
	 * byte per pixel) during decodeFrame.
	 */
	public static final byte [] scratchBuffer;
	/**
	 * Stays open between loadImages calls so decoding resumes where the last call stopped; it is
	 * set to null once every index is visited.
	 */
	public static DataInputStream dataStream;
	public static int featureMask;
	public static int index;
	public static int counter;
	/**
	 * Private copy of the last data array given to refresh, compared by differs on the next call.
	 */
	public static int [] lastSet;
	/**
	 * Stage-done flags: namesLoaded for names, imagesLoaded for images, audioLoaded for audio and eventsLoaded for
	 * events; continueLoad works on the first one that is false.
	 */
	private static boolean namesLoaded;
	private static boolean imagesLoaded;
	private static boolean audioLoaded;
	private static boolean eventsLoaded;
	private static long lastTime;
	/**
	 * Set by the first refresh call of a cycle and cleared when the cycle completes, so the next
	 * call starts counting afresh.
	 */
	private static boolean inputBlocked;
	private static boolean finished;
	private static byte[][] spriteRecords;
	private static byte[][] imageInfo;
	private static byte[][] imagePalettes;
	private static Image[] images;
	private static byte [] imageUsed;
	private static int imageCount;
	/**
	 * True while the current key group's pixel block has not been read from dataStream, so
	 * loadNextImage must skip it before the next group.
	 */
	private static boolean pixelsUnread;
	private static byte [] auxBuffer;
	private static int imageWidth;
	private static int imageHeight;
	/**
	 * Set after pixels are read into auxBuffer, so a later image with the same info key can reuse
	 * them instead of reading again.
	 */
	private static boolean pixelsLoaded;
	private static byte[][] glyphBitmaps;
	private static short[][] glyphRanges;
	private static byte[][] glyphShadows;
	private static short[][] glyphShadowRanges;
	private static byte [][] fontInfo;
	private static byte [][] glyphWidths;
	private static short[][] glyphWidthRanges;
	private static Font[] fonts;
	public static String currentTitle;
	public static int frameCounter;
	private static long mask;
	private static long frameTime;
	private static long lastLoadTime;
	private static int bufPos;
	private static int nextIndex;
	public static int [][] valueTable;
	public static int [] animFrames;
	private Timer timer;
	private TimerTask frameTask;
	public static int soundVolume;
	public static int musicVolume;
	public static int soundLimit;
	public static int musicLimit;
	private static Thread[] threads;
	public static int levelIndex;
	public static int imageLoads;
	public static int difficulty;
	public static int menuIndex2;
	public static int mapIndex;
	private static Image[] icons;
	public static int bufferPos;
	public static volatile int gameState2;
	private static int[] selectedItems;
	private static final KeyHandler clock;

	private static byte[][] cellMasks;

	private static int currentScreen;

	/**
	 * Holds one cell per non-grid type, indexed by the type from tableValue(1, cell, 0); -128
	 * marks an empty entry, and clearQueue resets every entry to it.
	 */
	private static int typeCells[];

	/**
	 * Cells of type 2 are kept here in queue order; only the first gridCount entries are live.
	 */
	private static int gridCells[];

	private static int gridCount;

	private static int roundStartTime;

	/**
	 * Set by scheduleNext to roundStartTime plus the block delay, or to Integer.MAX_VALUE when the block
	 * has no delay.
	 */
	private static int deadline;

	private static boolean dirty3;

	private static TextPaginator textPager;

	private static int listSize;

	private static int listValue;

	private static boolean exitActionDone;

	private static boolean exitRequested;

	private static boolean frameDrawn;

	private static boolean navigating;

	/**
	 * Last moreCell seen by refreshSelection; -128 means none, so the next non -128 moreCell always
	 * counts as a change.
	 */
	private static int lastMoreCell;
	public static int frameCount;
	public static int tick;
	public static int scrollX;
	public static final int baseValue;
	public static final int stepValue;
	public static final int extraValue;
	public static final int capacity;
	public static final StringBuffer logBuffer;
	public static boolean soundStarted;
	public static final int [] fixedTable;
	public static int [] nextCounters;
	public static int modeValue;
	public static final int limitValue;
	public static byte [] dicBuffer;
	private static final Random randomSource = new Random();
	/**
	 * Sprite transforms by clockwise quarter turns, plain then mirrored.
	 */
	private static final int[] spriteTransforms = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
			Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
			Sprite.TRANS_MIRROR_ROT270};

	static {
		scratchBuffer = new byte[32768];
		stats = new int[2];
		spriteRecords = new byte[256][];
		fontInfo = new byte[5][];
		fonts = new Font[5];
		// Quarter-wave sine for sineScale: 65536 is 1.0 and a turn is 512 units.
		for (int i = 0; i <= 128; i++)
			sineTable[i] = (int) Math.floor(65536 * Math.sin(i * Math.PI / 256) + 0.5);
		clock = new KeyHandler(0);
		logBuffer = new StringBuffer();
		baseValue = 0;
		stepValue = 0;
		extraValue = 0;
		capacity = 0;
		fixedTable = new int[0];
		limitValue = 0;
	}

	/**
	 * Hooks of the game subclass (AppTHQswfb). runNextRequest does one step of the loader's event stage and
	 * returns true when no event is left.
	 */
	public abstract String getDifficultyText();

	public abstract String getHelpText();

	public abstract String getPlayHelpText();

	public abstract String getAboutText();

	public abstract String getLevelLostText();

	public abstract String getResultsText();

	public abstract String getGameCompleteText();

	public abstract void enterMainMenu();

	public abstract void enterOptions();

	public abstract void retryLevel();

	public abstract void tickMenu();

	public abstract void applyPendingStep();

	public abstract void paintPlaySoundMenu();

	public abstract void paintPlayHelpTopics();

	public abstract void paintPauseMenu();

	public abstract boolean runNextRequest();


	public static final boolean isPlayable() {
		return isSoundOn() && running;
	}

	public static final boolean isSoundOn() {
		return volumeLevel > 0;
	}

	public static final void loadAudioIndex() {
		for (int i = 0; i < 4; i++)
			soundSources[i] = -2;

		DataInputStream is = null;
		try {
			InputStream resource = instance.getClass().getResourceAsStream("/audio");
			if (resource == null)
				return;

			is = new DataInputStream(resource);
			int count;
			// The header is three skipped bytes plus the count byte, so the tracked position
			// starts at 4.
			is.skipBytes(3);
			count = is.readUnsignedByte();
			int pos = 4;
			for (int i = 0; i < count; i++) {
				// Accounts for the presence flag just read; absent entries take only this one
				// byte.
				pos++;
				if (is.readBoolean()) {
					boolean f1 = is.readBoolean();
					int f2 = is.readUnsignedByte();
					soundFlags[i] = (byte) (f2 | (f1 ? 2 : 0));
					byte type = is.readByte();
					// Two booleans and a type byte follow the flag, so audioOffsets[i] lands on the
					// length field. Example: the first entry present with its own data moves pos
					// from 4 to 5 to 8, so audioOffsets[0] = 8; with a 100-byte body pos becomes 110.
					pos += 3; audioOffsets[i] = pos;
					if (type == -1) {
						int len = is.readUnsignedShort();
						is.skipBytes(len);
						pos += 2 + len;
					} else {
						// An aliased sound takes whatever player its source holds now; on a first
						// load that is still null, and loadNextAudio links it again at the end.
						cachedPlayers[i] = cachedPlayers[type];
					}
					soundSources[i] = type;
				}
			}
			is.close();
		} catch (Exception ignore) {
		}
		initialized = true;
	}

	/**
	 * Before counting, each needed own-data sound borrows a player from a later alias that still
	 * holds one, and unneeded sounds and their aliases are dropped. The count starts at 1 because
	 * loadNextAudio bumps stats[1] once per sound it loads and once more when it finishes, so the
	 * result matches the progress steps.
	 */
	public static final int countPending() {
		int pending = 1;
		for (int i = 0; i < 4; i++) {
			if (hasPendingLoad(i)) {
				for (int k = i + 1; k < 4; k++) {
					if (soundSources[k] == i && cachedPlayers[k] != null) {
						cachedPlayers[i] = cachedPlayers[k];
						break;
					}
				}
				if (cachedPlayers[i] == null)
					pending++;
			} else {
				clearCached(i);
				for (int k2 = i + 1; k2 < 4; k2++)
					if (soundSources[k2] == i)
						clearCached(k2);
			}
		}
		return pending;
	}

	public static final void openAudio() {
		if (dataStream == null) {
			dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
			counter = 0;
			index = 0;
		}
	}

	public static final boolean loadNextAudio() {
		if (index < 4) {
			try {
				if (hasPendingLoad(index) && cachedPlayers[index] == null) {
					// audioOffsets rise with the index and counter holds the current stream position,
					// so the skip distance is zero or positive only while entries are visited in
					// index order.
					dataStream.skipBytes(audioOffsets[index] - counter);
					int len = dataStream.readUnsignedShort();
					cachedPlayers[index] = instance.createPlayer(index, dataStream, len);
					counter = audioOffsets[index] + 2 + len;
					stats[1]++;
				}
				index++;
			} catch (Exception ignore) {
			}
		}
		if (index == 4) {
			closeReader();
			// After the last sound, own-data players that featureMask excludes are released, and
			// enabled aliases are pointed at their source's player. Going from high to low index
			// lets an alias copy its source's player before that lower source entry may be
			// cleared.
			for (int i = 3; i >= 0; i--) {
				if ((tableValue(7, i, 0) & featureMask) == 0) {
					if (soundSources[i] == -1)
						clearCached(i);
				} else if (soundSources[i] >= 0) {
					cachedPlayers[i] = cachedPlayers[soundSources[i]];
				}
			}
			stats[1]++;
			return true;
		}
		return false;
	}

	public static final Object getCachedPlayer(int index) {
		return cachedPlayers[index];
	}

	public static final void clearCached(int index) {
		cachedPlayers[index] = null;
	}

	/**
	 * Stops the current sound and remembers its index in pendingSound so resumePlayback can
	 * restart it. Before audio is initialized only hiddenMode is set.
	 */
	public static final void pauseSound() {
		if (!initialized && currentIndex == -1) {
			hiddenMode = true;
			return;
		}
		int index = currentIndex;
		stopSound();
		if (index != -1)
			pendingSound = index;
		hiddenMode = true;
	}

	public static final void resumePlayback() {
		if (!initialized) {
			hiddenMode = false;
			return;
		}
		if (!hiddenMode)
			pauseSound();
		// Only a pending sound that passes isLooping survives. That is the test
		// realizePlayer uses to loop forever, so one-shot sounds are not replayed after a pause.
		clearStalePending();
		hiddenMode = false;
		if (pendingSound != -1)
			playSound(pendingSound);
		pendingSound = -1;
	}

	/**
	 * When the audio device returns, a looping current sound is restarted from a fresh player. If
	 * shouldPlay now rejects the sound, its player is stopped and detached instead.
	 */
	public static final void onDeviceAvailable() {
		if (currentIndex == -1)
			return;
		if (shouldPlay(currentIndex)) {
			if (isLooping(currentIndex)) {
				int index = currentIndex;
				stopSound();
				playSound(index);
			}
		} else if (currentPlayer != null) {
			stopPlayer(currentPlayer);
			instance.detachListener(currentPlayer);
			currentPlayer = null;
		}
	}

	/**
	 * True only for an own-data entry (soundSources -1) that is enabled itself or has some later alias
	 * enabled under featureMask; aliases never load data of their own.
	 */
	private static boolean hasPendingLoad(int index) {
		if (soundSources[index] == -1) {
			if ((tableValue(7, index, 0) & featureMask) != 0)
				return true;
			for (int i = index + 1; i < 4; i++) {
				if (soundSources[i] == index && (tableValue(7, i, 0) & featureMask) != 0)
					return true;
			}
		}
		return false;
	}

	private static void closeReader()
	{
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ignore) {
			}
			dataStream = null;
		}
	}
	/**
	 * Counts the current sound as ready when its player exists and it either loops or reports the
	 * started state.
	 */
	private static final boolean isPlayerReady(int index) {
		if (currentIndex == index && currentPlayer != null) {
			if (isLooping(index))
				return true;
			if (isStarted(currentPlayer))
				return true;
		}
		return false;
	}

	/**
	 * Sounds passing isHandleFlagOne follow running, the rest follow defaultEnabled, and nothing
	 * plays while volumeLevel is 0 or less.
	 */
	private static final boolean shouldPlay(int index) {
		if (!isSoundOn())
			return false;
		if (isHandleFlagOne(index))
			return running;
		return defaultEnabled;
	}

	public static void initAudio() {
		loadAudioIndex();
	}

	/**
	 * Copies exactly len bytes from the shared stream into a new array, so the caller's counter
	 * arithmetic stays valid even though the player reads from its own copy. Returns null if
	 * reading, creation or setup fails.
	 */
	public final Object createPlayer(int num, DataInputStream dis, int len) {
		try {
			Player p = null;
			byte[] buf = new byte[len];
			readBytes(dis, buf, 0, len);
			p = Manager.createPlayer(new ByteArrayInputStream(buf), "audio/midi");
			realizePlayer(p, isLooping(num));
			return p;
		} catch (Exception ex) {
		}
		return null;
	}

	public final Object startPlayer(int index) {
		Player p = loadPlayer(index);
		if (p != null)
			try {
				setVolume(p);
				p.start();
				setVolume(p);
			} catch (Exception ignore) {
			}
		return p;
	}

	public static void stopPlayer(Object p) {
		Player pl = (Player) p;
		try {
			pl.stop();
			pl.deallocate();
		} catch (Exception ignore) {
		}
	}

	public final void detachListener(Object p) {
		Player pl = (Player) p;
		// In MMAPI, state 0 is CLOSED; the listener is removed only from players that are not
		// closed.
		if (pl.getState() != 0)
			pl.removePlayerListener(this);
	}

	public static void setVolume(Object p) {
		Player pl = (Player) p;
		Control c = pl.getControl("VolumeControl");
		if (c != null) {
			VolumeControl vc = (VolumeControl) c;
			// Multiplies the level by 100 and shifts right by two. Example: level 3 gives 300 >> 2
			// = 75, and level 4 gives 100.
			vc.setLevel(volumeLevel * 100 >> 2);
		}
	}

	public static void clearStalePending() {
		if (pendingSound != -1 && !isLooping(pendingSound))
			pendingSound = -1;
	}

	public static boolean isStarted(Object p) {
		// In MMAPI, 400 is Player.STARTED.
		return ((Player) p).getState() == 400;
	}

	public final void playerUpdate(Player player, String event, Object data)
	{
		if ("deviceAvailable".equals(event)) {
			onDeviceAvailable();
		} else if ("deviceUnavailable".equals(event)) {
			;
		}
	}

	/**
	 * Prefetches the cached player and registers this object as its listener, so deviceAvailable
	 * events reach onDeviceAvailable. Any failure is swallowed and the player is returned as far
	 * as it got, or null if none was cached.
	 */
	private final Player loadPlayer(int index) {
		Player p = null;
		try {
			p = (Player) getCachedPlayer(index);
			p.prefetch();
			p.addPlayerListener(this);
			setVolume(p);
		} catch (Exception ignore) {
		}
		return p;
	}

	private static void realizePlayer(Player p, boolean loop) {
		// In MMAPI, a loop count of -1 repeats forever.
		p.setLoopCount(loop ? -1 : 1);
		try {
			p.realize();
		} catch (Exception ignore) {
		}
	}

	public static final String getName(int index) {
		if (index < 0)
			return null;
		return messages[index];
	}

	public static final String getSecondaryName(int index) {
		// Secondary names are stored in messages starting at index 11.
		return messages[11 + index];
	}

	/**
	 * Scans the string resource once without keeping any text, recording for each listed id where
	 * its length field sits. Layout: three header bytes, an unsigned-short count, then records of
	 * id, length and body.
	 */
	public static final void loadNameOffsets() {
		try {
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(getStringResource()).toString()));
			dis.readUnsignedByte();
			dis.readUnsignedByte();
			dis.readUnsignedByte();
			int count = dis.readUnsignedShort();
			int len = 5;
			for (int i = 0; i < count; i++) {
				int index = dis.readUnsignedShort();
				// Example: the first record's id occupies bytes 5 and 6, so its length field is at
				// offset 7.
				len += 2; nameOffsets[index] = len;
				int strLen = dis.readUnsignedShort();
				dis.skipBytes(strLen);
				len += 2 + strLen;
			}
			dis.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Also frees strings that featureMask now excludes, so changing the mask and recounting
	 * releases memory.
	 */
	public static final int countNamesToLoad() {
		int cnt = 0;
		for (int i = 0; i < 339; i++) {
			if ((tableValue(5, i, 0) & featureMask) != 0) {
				if (messages[i] == null && nameOffsets[i] != 0)
					cnt++;
			} else {
				messages[i] = null;
			}
		}return cnt;
	}

	public static final void openNameReader() {
		if (dataStream == null) {
			dataStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(getStringResource()).toString()));
			counter = 0;
			// Starting at -1 and advancing moves index to the first string that is enabled and
			// present.
			index = -1;
			advanceNameIndex();
		}
	}

	/**
	 * Loads at most one new string per call and returns true once every index has been passed,
	 * closing the stream.
	 */
	public static final boolean readNextName() {
		boolean loaded = false;
		while (index < 339 && !loaded) {
			try {
				dataStream.skipBytes(nameOffsets[index] - counter);
				int len = dataStream.readUnsignedShort();
				if (messages[index] == null) {
					// The outer length covers the whole UTF record, including the prefix that
					// readUTF consumes itself, which is why counter adds 2 + len.
					messages[index] = dataStream.readUTF();
					stats[1]++;
					loaded = true;
				} else {
					dataStream.skipBytes(len);
				}
				counter = nameOffsets[index] + 2 + len;
				advanceNameIndex();
			} catch (Exception ignore) {
			}
		}
		if (index == 339) {
			try {
				dataStream.close();
			} catch (Exception ignore) {
			}
			dataStream = null;
			return true;
		}
		return false;
	}

	/**
	 * Toggles the report: if one exists it is cleared and setDirty is called. Otherwise
	 * featureMask is set to all bits so every string loads, each record in "/$check" is tested,
	 * and the mask is restored with a reload that frees the extra strings again.
	 */
	public static final void buildReport() {
		if (localeCode != null) {
			localeCode = null;
			setDirty(true);
			return;
		}
		int savedFeatureMask = featureMask; featureMask = -1;
		countNamesToLoad();
		openNameReader();
		while (!readNextName())
			;
		StringBuffer buf = new StringBuffer();
		try {
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));
			// Records end at id -1. Each holds two unsigned shorts, two unsigned bytes and a type
			// byte: type 1 selects the line-wrap check and type 2 the fixed-height check.
			for (short id = dis.readShort(); id != -1; id = dis.readShort()) {
				int v1 = dis.readUnsignedShort();
				int v2 = dis.readUnsignedShort();
				int v3 = dis.readUnsignedByte();
				int v4 = dis.readUnsignedByte();
				byte type = dis.readByte();
				boolean flag = type == 1;
				String name = getName(id);
				if (name == null)
					continue;
				int res = evaluateSample(name, v1, v2, v4, v3, flag, type == 2);
				if (res != 0) {
					if (buf.length() != 0)
						buf.append(", ");
					// Failures are listed as "id:result" joined by ", "; an empty report means
					// every string passed.
					buf.append(id).append(':').append(res);
				}
			}
			dis.close();
			System.gc();
			try {
				Thread.sleep(50L);
			} catch (Exception ignore) {
			}
		} catch (Exception ex) {
		}
		featureMask = savedFeatureMask;
		countNamesToLoad();
		openNameReader();
		while (!readNextName())
			;
		localeCode = buf.toString();
	}

	/**
	 * A non-empty report fills the whole screen and word-wraps the text; an empty one fills only
	 * the top half.
	 */
	public static final void drawReport(Graphics g, int w, int h) {
		if (localeCode != null) {
			if (localeCode.length() > 0) {
				g.setColor(16711680);
				fillRectAt(g, 0, 0, w, h);
				g.setColor(16777215);
				int len = localeCode.length();
				Font f = g.getFont();
				int startPos = 0;
				int row = 0;
				int rowHeight = f.getHeight();
				while (startPos < len) {
					int cnt = measureLine(f, w, localeCode, startPos);
					g.drawSubstring(localeCode, startPos, cnt, 0, row * rowHeight, 0);
					startPos += cnt;
					row++;
				}
			} else {
				g.setColor(65280);
				fillRectAt(g, 0, 0, w, h >> 1);
			}
		}
	}

	/**
	 * Returns how many characters from fromIndex fit in viewWidth, breaking just after a space.
	 * Example: for "ab cd ef" where "ab cd ef" is too wide but "ab cd" fits, done goes 3, then 6,
	 * and 6 is returned. With no space at all, or a too-wide first word, the whole remainder is
	 * returned.
	 */
	private static int measureLine(Font font, int viewWidth, String text, int fromIndex)
	{
		int totalLen = text.length();
		int done = totalLen - fromIndex;

		int lastSpaceIndex;
		if ((lastSpaceIndex = text.indexOf(' ', fromIndex)) < 0)
			return done;
		while (font.substringWidth(text, fromIndex, lastSpaceIndex - fromIndex) < viewWidth && lastSpaceIndex < totalLen) {
			done = lastSpaceIndex - fromIndex + 1;
			lastSpaceIndex = text.indexOf(' ', lastSpaceIndex + 1);
			if (lastSpaceIndex < 0) {
				lastSpaceIndex = totalLen;
				if (font.substringWidth(text, fromIndex, lastSpaceIndex - fromIndex) < viewWidth) {
					done = totalLen - fromIndex;
					break;
				}
			}
		}
		return done;
	}

	private static void advanceNameIndex()
	{
		index++;
		while (index < 339 && ((tableValue(5, index, 0) & featureMask) == 0 || nameOffsets[index] == 0))
			index++;
	}

	/**
	 * Scores one string: maxLevel if either font lacks a glyph, defaultLevel if it cannot be
	 * broken at word ends, fadeStep if it is too tall or wide, else 0. A limit of zero disables
	 * the width or height test in the default branch.
	 */
	private static final int evaluateSample(String str,int prefixLen, int maxWidth, int flags, int bvRef, boolean monoFont, boolean dynPos)
	{
		if (getFontStatus(bvRef) == 1 && hasMissingChar(str, bvRef))
			return maxLevel;
		if (getFontStatus(flags) == 1 && hasMissingChar(str, flags))
			return maxLevel;
		int method = getFontHeight(bvRef);

		if (monoFont) {
			if (matchesWords(str, prefixLen, flags, bvRef)) {
				if (measureLines(prefixLen, maxWidth, str, flags, bvRef) > maxWidth)
					return fadeStep;
				return 0;
			}
			return defaultLevel;
		}
		if (dynPos) {
			if (matchesWords(str, prefixLen, flags, bvRef)) {
				if (method > maxWidth)
					return fadeStep;
				return 0;
			}
			return defaultLevel;
		}

		int methodLen = getFontStatus(bvRef) == 1 ? getLineHeight(bvRef) : method;
		int len = textWidth(bvRef, str);
		if ((len > prefixLen && prefixLen > 0) || (methodLen > maxWidth && maxWidth > 0)) {
			return fadeStep;
		}
		return 0;
	}

	/**
	 * Lays the text into lines of bandIdx width using getLineFont and countFittingChars.
	 * Each line must end after a space, '-', '_' or '|', else the result is false; a line fitting
	 * no characters ends the scan with true.
	 */
	private static final boolean matchesWords(String text, int bandIdx, int maxScale, int innerLo) {
		boolean allOk = true;
		int length = text.length();
		int pos = 0;
		int prevPos = -1;
		while (pos < length) {
			int end = prevPos = getLineFont(prevPos, text, pos, maxScale, innerLo);
			int mapped = countFittingChars(end, bandIdx, text, pos);
			if (mapped == 0)
				break;
			if ((pos += mapped) >= length)
				return allOk;
			char ch = text.charAt(pos - 1);
			if (ch != ' ' && ch != '-' && ch != '_' && ch != '|')
				return false;
		}
		return allOk;
	}

	public static final String decodeUnicodeEscapes(String text)
	{
		StringBuffer buf = new StringBuffer();
		if (text != null) {
			int pos;
			int cond;
			int off = -2;
			int len = text.length();
			for (cond = text.indexOf("\\u"); cond < len && cond >= 0; cond = pos = text.indexOf("\\u", pos + 1)) {
				if (cond > 0)
					buf.append(text.substring(off >= 0 ? off + 6 : 0, cond));
				buf.append(parseHexChar(text.substring(cond + 2, cond + 6)));
				off = cond; pos = cond;
			}
			if (off >= 0)
				buf.append(text.substring(off + 6));
			else if (off == -2)
				buf.append(text);
		}
		return buf.toString();
	}

	public static final String parseHexChar(String text)
	{
		int ch = Integer.parseInt(text.trim(), 16);
		return String.valueOf((char) ch);
	}

	public static final int toDegrees(int v) {
		long t = v;
		// Multiplies in a long so large inputs do not overflow before the shift. Example: 4096
		// gives 2880.
		t *= 2880;
		return (int) (t >> 12);
	}

	public static final int signum(int v) {
		return v == 0 ? 0 : (v < 0 ? -1 : 1);
	}

	public static final int max(int a, int b) {
		return a > b ? a : b;
	}

	public static final int min(int a, int b) {
		return a < b ? a : b;
	}

	public static final int clamp(int v, int low, int high) {
		return v < low ? low : (v > high ? high : v);
	}

	/**
	 * The packed vector divided by divisor in each component: the share of a distance covered in
	 * one step.
	 */
	public static long scaleTo(long v, int divisor) {
		return point(unpackX(v) / divisor, unpackY(v) / divisor);
	}

	public static final int sineScale(int angle, int a1) {
		// A full turn is 512 units and each quadrant 128, so sineTable's 129 entries cover 0 to
		// 128 inclusive. Example: angle 300 is in quadrant 2 and gives -sineTable[44].
		angle &= 0x1FF;
		long v = 0L;
		// quarter-wave table lookup, mirrored for the other quadrants
		switch (angle >> 7) {
		case 0:v = sineTable[angle]; break;
		case 1:v = sineTable[256 - angle]; break;
		case 2:v = -sineTable[angle - 256]; break;
		case 3:v = -sineTable[512 - angle]; break;
		}v *= a1;
		return (int) (v >> 16);
	}

	public static final int randomMod(int v) {
		int val = 0;
		val = randomSource.nextInt();
		// Makes the value non-negative so the remainder lies in 0 to v-1.
		val = val < 0 ? -val : val;
		return val % v;
	}

	/**
	 * Replaces each "{n}" whose number equals index. The scan reaches only three characters after
	 * '{', so at most two digits are matched: "{12}" is replaced and "{123}" is not. Skipping past
	 * the inserted text keeps placeholders inside it from being expanded.
	 */
	public static final void replaceIndexed(StringBuffer buf, int index, String replace)
	{
		for (int i = 0; i < buf.length(); i++) {
			if (buf.charAt(i) == '{') {
				int v = 0;
				int j = i + 1;
				while (j < i + 4 && j < buf.length()) {
					int t = buf.charAt(j) - '0';
					if (t >= 0 && t < 10) {
						v = v * 10 + t;
						j++;
						continue;
					}
					if (t == '}' - '0' && v == index) {
						j++;
						buf.delete(i, j);
						buf.insert(i, replace);
						i += replace.length() - 1;
					}
					break;
				}
			}
		}
	}

	/**
	 * Returns the field at position index between delimiters, or null if there are fewer fields.
	 * Example: ("a,b,c", 1, ',') gives "b".
	 */
	public static final String splitAt(String text, int index, char delimiter)
	{
		int textLen = text.length();
		int textIdx = 0;
		while (textIdx < textLen) {
			int ref = text.indexOf(delimiter, textIdx);
			if (ref == -1)
				ref = textLen;
			if (index == 0)
				return text.substring(textIdx, ref);
			textIdx = ref + 1;
			index--;
		}
		return null;
	}

	public static final int bitCount(int v) {
		int result = 0;
		// The mask shifts until it overflows to 0, testing all 32 bits.
		for (int i = 1; i != 0; i <<= 1)
			if ((v & i) != 0)
				result++;
		return result;
	}

	public static final int dirX(int flag) {
		// Bit 2 adds +1 and bit 8 adds -1, so setting both cancels to 0; dirY does the same with
		// bits 4 and 1.
		return ((flag & 2) == 0 ? 0 : 1) + ((flag & 8) == 0 ? 0 : -1);
	}

	public static final int dirY(int flag) {
		return ((flag & 4) == 0 ? 0 : 1) + ((flag & 1) == 0 ? 0 : -1);
	}

	/**
	 * The point packs x in the high 32 bits and y in the low 32; points exactly on the radius are
	 * outside.
	 */
	public static boolean isInsideCircle(long point, int r) {
		long hi = (int) (point >> 32);
		long lo = (int) point;
		if (hi * hi + lo * lo < (long) r * r)
			return true;
		return false;
	}

	/**
	 * Returns an angle in 512 units per turn, using the same packed x and y. The base is 64 for x
	 * >= 0 and 192 otherwise, adjusted by atanApprox of a fixed-point ratio and mirrored to 512 -
	 * angle below the x axis. The origin gives 0.
	 */
	public static final int computeAngle(long point) {
		if (point == 0L)
			return 0;
		int angle;
		int x = (int) (point >> 32);
		int y = (int) point;
		int absY = y < 0 ? -y : y;
		if (x >= 0) {
			angle = 64 - atanApprox(divFixed(x - absY, x + absY));
		} else {
			angle = 192 - atanApprox(divFixed(x + absY, absY - x));
		}
		if (y < 0)
			angle = 512 - angle;
		return angle;
	}

	public static final boolean loadResources(int i) {
		return (refresh(i, null, true, false));
	}

	public static final int getFeatureMask() {
		return featureMask;
	}

	public static final void restartLoad() {
		finished = true;
	}

	public static final int readResource(String path) {
		int len = 0;
		try {
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(path));
			// A single read fills scratchBuffer as far as one call returns, so the count may be less
			// than the resource size; 0 is returned if anything throws.
			len = dis.read(scratchBuffer);
			dis.close();
		} catch (Exception ignore) {
		}
		return len;
	}

	/**
	 * Walks length-prefixed blocks that end at a zero length and copies block index into scratchBuffer.
	 * It returns that block's length, or 0 when index is past the last block. Example: with index
	 * 1, the first block is skipped and the second is read.
	 */
	public static final int readResourceBlock(String path, int index, boolean skip3) {
		int len = 0;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(instance.getClass().getResourceAsStream(path));
			if (skip3)
				dis.skipBytes(3);
			len = dis.readUnsignedShort();
			int n = 0;
			while (len > 0) {
				if (n == index) {
					dis.readFully(scratchBuffer, 0, len);
					break;
				}
				dis.skipBytes(len);
				len = dis.readUnsignedShort();
				n++;
			}
			dis.close();
		} catch (Exception ignore) {
		}
		return len;
	}


	/**
	 * readFully either fills all length bytes or throws, so the returned value always equals
	 * length.
	 */
	public static final int readBytes(DataInputStream dataInputStream, byte data[], int offset, int length) throws Exception {
		dataInputStream.readFully(data, offset, length);
		return length;
	}

	// true when the two arrays differ in presence, length or content
	private static final boolean differs(int[] first, int[] second) {
		if (first != null && second != null) {
			if (first.length == second.length) {
				for (int i = first.length - 1; i >= 0; i--) {
					if (first[i] != second[i]) {
						return true;
					}
				}
				return false;
			}
			return true;
		}
		// Two nulls count as equal; exactly one null counts as a difference.
		if (first == null && second == null) {
			return false;
		}
		return true;
	}

	// Advances loading for the given state; true once everything is loaded and at least a second has passed
	private static final boolean refresh(int encodedState, int[] data, boolean saveGame, boolean neededEvent) {
		// Once isReady reports true, progress is shown as 1 of 0 and no loading happens.
		if (isReady()) {
			stats[0] = 1;
			stats[1] = 0;
			return false;
		}
		long now = KeyHandler.now();
		// First call of a cycle: records the start time, counts flagged work and returns, so that
		// counting and loading never share one call.
		if (!inputBlocked) {
			lastTime = now;
			int count = collectFlags(encodedState);
			eventsLoaded = count==0;
			if(!eventsLoaded){
				stats[0]=count;
				stats[1]=0;	
			}
			inputBlocked = true;
			return false;
		}
		// A new mask, changed data or the finished flag restarts counting: data is copied into
		// lastSet (its array is reused when the length matches), each stage is recounted, and a
		// stage's done flag stays false only when that stage has work.
		if (finished || encodedState != featureMask || differs(data, lastSet)) {
			finished = false;
			featureMask = encodedState;
			if (data != null) {
				if (lastSet == null || lastSet.length != data.length) {
					lastSet = new int[data.length];
				}
				System.arraycopy(data, 0, lastSet, 0, data.length);
			} else {
				lastSet = null;
			}
			if (eventsLoaded) {
				stats[0] = 0;
				stats[1] = 0;
			}
			int imagesToLoad = countNewImages();
			imagesLoaded = imagesToLoad == 0;
			int audioToLoad = countPending();
			audioLoaded = audioToLoad == 0;
			int namesToLoad = countNamesToLoad();	
			namesLoaded = namesToLoad == 0;
			stats[0] += imagesToLoad + audioToLoad + namesToLoad;
			if (neededEvent) {
				System.gc();
			}
			return false;
		}
		// While any stage is unfinished, runs steps until none remain, for one step only when
		// saveGame is false, or until frameDelay ms pass; with 60, steps stop once 60 ms have
		// elapsed since now.
		if (!(namesLoaded && imagesLoaded && audioLoaded && eventsLoaded)) {
			int limit = frameDelay;
			while (continueLoad() && saveGame && KeyHandler.now() - now < limit);
			return false;
		}
		// Even with everything loaded, success waits until 1000 ms after the cycle's first call.
		if (now - lastTime < 1000L) {
			return false;
		}
		inputBlocked = false;
		return true;
	}

	/**
	 * Does one step of the first unfinished stage per call. A stage's flag takes its loader's
	 * result, so that stage repeats until the loader reports true. Returns false only when all
	 * four are done.
	 */
	private static boolean continueLoad() {
		if (!imagesLoaded) {
			imagesLoaded = loadImages();
		} else if (!audioLoaded) {
			openAudio();
			audioLoaded = loadNextAudio();
		} else if (!namesLoaded) {
			openNameReader();
			namesLoaded = readNextName();
		} else if (!eventsLoaded) {
			eventsLoaded = instance.runNextRequest();
		} else {
			return false;
		}
		return true;
	}

	public static final void drawFrame(Graphics g, int i, int x, int y) {
		drawFrameAt(g, i, x, y, 0);
	}

	public static final void drawFrameAt(Graphics g, int i, int x, int y, int j) {
		drawRecord(g, i, spriteRecords[i], x, y, j);
	}

	public static final boolean hasImage(int i) {
		return spriteRecords[i] != null;
	}

	/**
	 * Byte 8 holds the number of 4-byte frame entries that follow the 8-byte header.
	 */
	public static final int getFrameCount(int i) {
		return spriteRecords[i][8] & 0xff;
	}

	/**
	 * The byte's high bit scales the low seven bits by ten: 0x85 gives 50, 0x05 gives 5.
	 */
	public static final int getFrameDuration(int i) {
		int j = spriteRecords[i][3];
		if ((j & 0x80) != 0) {
			j = (j & 0x7f) * 10;
		} else {
			j &= 0x7f;
		}
		return j;
	}

	/**
	 * Frame count times frame duration, the length of one full animation cycle; 4 frames at 0x85
	 * give 200.
	 */
	public static final int getCycleDuration(int i) {
		return getFrameCount(i) * getFrameDuration(i);
	}

	public static final int getFrameWidth(int i) {
		return spriteRecords[i][6] & 0xff;
	}

	public static final int getFrameHeight(int i) {
		return spriteRecords[i][7] & 0xff;
	}

	/**
	 * j passes through getSubFrame, which wraps it modulo the record's index count.
	 */
	public static final Image getImage(int i, int j) {
		j = getSubFrame(i, j);
		return images[j];
	}

	/**
	 * Reads a 3-byte header, an image count, 3 info bytes per image, then the frame records and
	 * the palettes. spriteRecords is not allocated here and must already have a slot for every record.
	 * Any exception is swallowed, which leaves later tables unset.
	 */
	public static final void loadOutfits() {
		try {
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
			dis.skipBytes(3);
			imageCount = dis.readUnsignedShort();
			imageInfo = new byte [imageCount][];
			imageUsed = new byte [imageCount];
			images = new Image[imageCount];
			for (int i = 0; i < imageCount; i++) {
				byte b[] = new byte[5];
				// Info bytes go to positions 2–4; positions 0–1 are filled below from the record
				// that uses the image.
				readBytes(dis, b, 2, 3);
				imageInfo[i] = b;
			}
			int size = dis.readUnsignedShort();
			for (int i = 0; i < size; i++) {
				byte a[] = new byte[8];
				readBytes(dis, a, 0, 8);
				int count = dis.readByte() & 0xff;
				byte b[] = new byte[count << 2];
				readBytes(dis, b, 0, count << 2);
				int count2 = dis.readUnsignedShort();
				byte c[] = new byte[count2 << 1];
				readBytes(dis, c, 0, count2 << 1);
				// Layout: 8 header bytes, frame count, 4 bytes per frame, a 2-byte big-endian
				// index count, then 2 bytes per index. With count 2 and count2 3 the length is 25,
				// the index count sits at 17–18 and the indices start at 19.
				byte d[] = spriteRecords[i] = new byte[9 + (count << 2) + 2 + (count2 << 1)];
				System.arraycopy(a, 0, d, 0, 8);
				d[8] = (byte) count;
				System.arraycopy(b, 0, d, 9, count << 2);
				d[9 + (count << 2)] = (byte) (count2 >> 8);
				d[9 + (count << 2) + 1] = (byte) count2;
				System.arraycopy(c, 0, d, 9 + (count << 2) + 2, count2 << 1);
				count = getSubFrameCount(i);
				// Copies the record's first two header bytes into each image it uses, so
				// decodeFrame can pick the palette; a later record overwrites this for shared
				// images.
				for(int j=0;j<count;j++){
					int count3 = getSubFrame(i, j);
					imageInfo[count3][0] = a[0];
					imageInfo[count3][1] = a[1];
				}
			}
			imagePalettes = new byte [size = dis.readUnsignedShort()][];
			for (int i = 0; i < size; i++) {
				// Three bytes per palette entry.
				int length = 3 * dis.readUnsignedShort();
				byte a[] = new byte[length];
				readBytes(dis, a, 0, length);
				imagePalettes[i] = a;
			}
			dis.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Marks every image used by a wanted record among indices 0–255, nulls images no longer used
	 * and counts used ones not yet decoded. Closing the stream and resetting index and pixelsUnread
	 * makes loadImages start again from the first image.
	 */
	public static final int countNewImages() {
		int i = 0;
		for (int j = 0; j < imageCount; j++) {
			imageUsed[j] = 0;
		}
		for (int j = 0; j < 256; j++) {
			if (isRecordWanted(j)) {
				int count = getSubFrameCount(j);
				for(int k=0;k<count;k++){
					int sub = getSubFrame(j, k);
					imageUsed[sub] = 1;
				}
			}
		}

		for (int j = 0; j < imageCount; j++) {
			if (imageUsed[j] == 0) {
				images[j] = null;
			} else if (images[j] == null) {
				i++;
			}
		}
		closeReader();
		index = 0;
		pixelsUnread = true;
		return i;
	}

	/**
	 * Stops after one decode or at the end, so each call does at most one decode; closes the
	 * stream once index reaches imageCount.
	 */
	public static final boolean loadImages() {
		for (boolean flag = false; index < imageCount && !flag;) {
			flag = loadNextImage();
		}
		if (index == imageCount) {
			try {
				dataStream.close();
			} catch (Exception exception) {
			}
			dataStream = null;
			return true;
		} else {
			return false;
		}
	}

	public static byte[] identity(byte[] bs) {
		return bs;
	}

	/**
	 * Walks /images in index order. Consecutive indices with the same info key share one pixel
	 * block. When the key changes and the previous block was never read, its width and height are
	 * read and its pixels skipped. An exception still advances index, so a failing image is
	 * skipped, not retried.
	 */
	private static boolean loadNextImage() {
		boolean loaded = false;
		try {
			if (dataStream == null) {
				dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
				dataStream.skipBytes(5);
			}
			int infoKey = getInfoKey(index);
			if (index != 0 && infoKey != getInfoKey(index - 1)) {
				pixelsLoaded = false;
				if (pixelsUnread) {
					int count = readImageSize();
					dataStream.skipBytes(count);
				}
				pixelsUnread = true;
			}
			boolean reusePixels = canReusePixels(infoKey, index);
			if (imageUsed[index] == 1 && images[index] == null) {
				pixelsUnread = false;
				images[index] = decodeImage(reusePixels);
				loaded = true;
			}
		} catch (Exception exception) {
		}
		index++;
		return loaded;
	}
	
	private static boolean inLastSet(int j){
		if (lastSet != null) {
			for(int i=lastSet.length-1;i>=0;i--){
				if(lastSet[i]==j){
					return true;
				}
			}
		}
		return false;
	}
	
	private static boolean isRecordWanted(int j){
		// Wanted when the record has data and either tableValue shares a bit with featureMask or the
		// index appears in lastSet.
		if(hasImage(j) && ((GameCore.tableValue(6, j, 0) & featureMask) != 0 || inLastSet(j))){
			return true;
		}
		return false;
	}
	
	/**
	 * Walks back over preceding indices with the same key while pixelsLoaded is set; true as soon
	 * as one of them holds a decoded image.
	 */
	private static boolean canReusePixels(int q, int idx) {
		boolean r = false;
		if (pixelsLoaded && idx > 0 && q == getInfoKey(idx - 1)) {
			if (!(images[idx-1] == null)) {
				r = true;
			} else {
				r = canReusePixels(q, idx-1);
			}
		}
		return r;
	}

	private static int getInfoKey(int idx) {
		byte bytes[] = imageInfo[idx];
		// Big-endian key from info bytes 3 and 4.
		return (bytes[3] & 0xff) << 8 | bytes[4] & 0xff;
	}

	
	private static int getSubFrameCount(int idx) {
		byte bytes[] = spriteRecords[idx];
		int p = 9 + ((bytes[8] & 0xff) << 2);
		return (bytes[p] & 0xff) << 8 | bytes[p + 1] & 0xff;
	}
	
	/**
	 * idx is taken modulo the index count: with 3 indices, idx 4 reads entry 1 at p+4. A count of
	 * 0 throws ArithmeticException.
	 */
	private static int getSubFrame(int k, int idx) {
		byte bytes[] = spriteRecords[k];
		int p = 9 + ((bytes[8] & 0xff) << 2);
		int q = p + 2 + ((idx % ((bytes[p] & 0xff) << 8 | bytes[p + 1] & 0xff)) << 1);
		return (bytes[q] & 0xff) << 8 | bytes[q + 1] & 0xff;
	}

	private static int readImageSize() throws Exception {
		imageWidth = dataStream.readUnsignedShort();
		imageHeight = dataStream.readUnsignedShort();
		// Pixel byte count at one byte per pixel.
		return imageWidth * imageHeight;
	}

	private static Image decodeImage(boolean q2) throws Exception {
		Image image = null;
		image = decodeFrame(q2);
		stats[1]++;
		return image;
	}
	
	/**
	 * The palette comes from info bytes 0–1 and the palette index from byte 2. When not reusing,
	 * it reads width, height and pixels into scratchBuffer, which must hold width*height bytes.
	 */
	private static final Image decodeFrame(boolean q2) throws Exception {
		byte info[] = imageInfo[index];
		int j = ((info[0] & 0xff) << 8 | info[1] & 0xff);
		int paletteIndex = (info[2] & 0xff);
		if (!q2) {
			imageWidth = dataStream.readUnsignedShort();
			imageHeight = dataStream.readUnsignedShort();
			pixelsLoaded = true;
			auxBuffer = scratchBuffer;
			readBytes(dataStream, auxBuffer, 0, imageWidth * imageHeight);
		}
		byte imagePalette[] = imagePalettes[j];
		return buildImage(auxBuffer, imageWidth, imageHeight, imagePalette, null, paletteIndex);
	}

	/**
	 * Position is x,y plus the signed offsets in bytes 4 and 5. Bytes 6–7 give the frame size and
	 * byte 2 the anchor.
	 */
	private static final void drawRecord(Graphics g, int i, byte block[], int x, int y, int p) {
		int k = x + block[4];
		int w = y + block[5];
		int frameW = block[6] & 0xff;
		int frameH = block[7] & 0xff;
		byte a = block[2];
		int count = block[8] & 0xff;
		int z = block[3];
		if ((z & 0x80) != 0) {
			z = (z & 0x7f) * 10;
		} else {
			z &= 0x7f;
		}
		int m = p;
		byte rotNibble = 0;
		if (count > 0) {
			// Picks the frame as p / duration mod count: duration 50, 4 frames and p=230 give 4
			// mod 4, frame 0. The frame entry supplies the image index, a rotation nibble and
			// extra offsets; without frames p is the image index.
			int v = 9 + ((p / z % count) << 2);
			rotNibble = block[1 + v];
			k += block[2 + v];
			w += block[3 + v];
			m = (block[0 + v] & 0xff);
		}
		boolean isClipped = false;
		Image image = null;
		// Only records whose index list has at most one entry are tested for clipping.
		if (block.length <= 9 + ((block[8] & 0xff) << 2) + 2 + 3) {
			int w2 = (image = getImage(i, 0)).getWidth();
			int h = image.getHeight();
			if (!(frameW == 0 || frameH == 0)) {
				// clipped only when the image fits the frame in neither orientation
				isClipped = (w2 > frameW || h > frameH) && (h > frameW || w2 > frameH);
			}
		}
		if (isClipped) {
			// The anchor bits are the MIDP Graphics values (RIGHT 8, HCENTER 1, BOTTOM 32, VCENTER
			// 2), converted here to a top-left position for drawImageClip.
			if (a != 0 && (a & 8) > 0) {
				k -= frameW;
			} else if (a != 0 && (a & 1) > 0) {
				k -= frameW >> 1;
			}
			if (a != 0 && (a & 32) > 0) {
				w -= frameH;
			} else if (a != 0 && (a & 2) > 0) {
				w -= frameH >> 1;
			}
			drawImageClip(g, k, w, frameW, frameH, image, m, rotNibble);
		} else {
			Image lookupBlockImage = getImage(i, m);
			// The low two bits give quarter turns and bits 2–3 move up to bits 13–14: nibble 5
			// gives 90 | 8192 = 8282.
			int rotation = (rotNibble & 3) * 90 | (rotNibble & 12) << 11;
			if (rotation == 0) {
				g.drawImage(lookupBlockImage, k, w, a);
			} else {
				drawRotated(g, lookupBlockImage, k, w, a, rotation);
			}
		}
	}

	public static final Font getDefaultFont() {
		// MIDP system face, plain style, medium size.
		return Font.getFont(0, 0, 0);
	}

	public static final int drawText(int i, String s, int x, int y, int a) {
		return drawTextString(i, graphics, s, x, y, a);
	}

	public static final int drawChars(int i, Graphics g, Object obj, int offset, int len, int x, int y, int a) {
		// Status 1 marks a bitmap font; other fonts draw nothing here and report 0.
		if (fontInfo[i][0] == 1) {
			return drawCharsInternal(i, g, obj, offset, len, x, y, a);
		} else {
			return 0;
		}
	}
	
	public static final int drawTextString(int i, Graphics g, String text, int x, int y, int a) {
		return drawChars(i, g, text, 0, text.length(), x, y, a);
	}

	public static final int charWidth(int i, char c) {
		if (fontInfo[i][0] == 1) {
			return advanceOf(i, c);
		} else {
			return 0;
		}
	}

	public static final int charSpacing(int i, char c) {
		if (fontInfo[i][0] == 1) {
			return spacingOf(i, c);
		} else {
			return 0;
		}
	}

	public static final int textWidth(int i, Object obj) {
		// obj must be a String or char[]; anything else throws ClassCastException.
		if (obj instanceof String) {
			return textWidthRange(i, obj, 0, ((String) obj).length());
		} else {
			return textWidthRange(i, obj, 0, ((char[]) obj).length);
		}
	}

	public static final int textWidthRange(int i, Object obj, int offset, int len) {
		if (fontInfo[i][0] == 1) {
			return measureRange(i, obj, offset, len);
		} else {
			return 0;
		}
	}

	public static final int getAscent(int i) {
		if (fontInfo[i][0] == 1) {
			return ascentOf(i);
		} else {
			return 0;
		}
	}

	public static final int getLineHeight(int i) {
		if (fontInfo[i][0] == 1) {
			return lineHeightOf(i);
		} else {
			return 0;
		}
	}

	public static final boolean hasMissingChar(String s, int i) {
		int l = s.length();
		for (int j = 0; j < l; j++) {
			char c = s.charAt(j);
			// -2 is the stored mark for a character with no glyph; the four markup characters are
			// never reported.
			if (c != '{' && c != '}' && c != '|' && c != '_' && getGlyph(i, c) == -2) {
				return true;
			}
		}
		return false;
	}

	public static final int getFontStatus(int i) {
		return fontInfo[i][0];
	}

	/**
	 * Reads a 2-byte glyph total; when it is positive, reads a run count and runs of start char,
	 * end char and glyph bytes. Slots 0–23 hold (start, end, offset) for up to eight runs, 24 the
	 * run count, 25 the first start and 26 the last end. Runs 'A'–'C' then 'a'–'b' get offsets 0
	 * and 3. A total of 0 consumes only two bytes.
	 */
	private static final int loadFontTable(int font, byte glyphTable[][], short rangeTable[][], int offset) {
		short count = readShort(scratchBuffer, offset);
		offset += 2;
		if (count > 0) {
			rangeTable[font] = new short[27];
			glyphTable[font] = new byte[count];
			int outIdx = 0;
			int numRuns = scratchBuffer[offset++];
			for (int run = 0; run < numRuns; run++) {
				short startChar = readShort(scratchBuffer, offset);
				offset += 2;
				short endChar = readShort(scratchBuffer, offset);
				offset += 2;
				int runLen = endChar - startChar + 1;
				System.arraycopy(scratchBuffer, offset, glyphTable[font], outIdx, runLen);
				offset += runLen;
				int base = run * 3;
				rangeTable[font][base + 0] = startChar;
				rangeTable[font][base + 1] = endChar;
				rangeTable[font][base + 2] = (short) outIdx;
				outIdx += runLen;
			}

			rangeTable[font][24] = (short) numRuns;
			rangeTable[font][25] = rangeTable[font][0];
			rangeTable[font][26] = rangeTable[font][3 * (numRuns - 1) + 1];
		}
		return offset;
	}

	/**
	 * Parses /fnt from scratchBuffer. Each font has glyph and shadow tables, then per menu set a list of
	 * 4-byte overrides (char, glyph, shadow), applied only for the selected set. Override
	 * characters must lie inside a run, since findRange returns -1 otherwise. fontInfo and fonts
	 * must already be allocated.
	 */
	public static final void loadFonts() {
		readResource("/fnt");
		int p = 3;
		int fontCount = scratchBuffer[p++];
		glyphRanges = new short[fontCount][];
		glyphBitmaps = new byte[fontCount][];
		glyphShadowRanges = new short[fontCount][];
		glyphShadows = new byte[fontCount][];
		for (int i = 0; i < fontCount; i++) {
			p += 2;
			p = loadFontTable(i, glyphBitmaps, glyphRanges, p);
			p = loadFontTable(i, glyphShadows, glyphShadowRanges, p);
			int nsets = getMenuCount();
			for (int j = 0; j < nsets; j++) {
				byte cnt = readByte(scratchBuffer, p);
				++p;
				for (int k = 0; k < cnt; k++) {
					if (j == getSelectedIndex()) {
						char c = readChar(scratchBuffer, p);
						p += 2;
						byte fg = readByte(scratchBuffer, p);
						++p;
						byte shadow = readByte(scratchBuffer, p);
						++p;
						int rangeIndex = findRange(glyphRanges[i], c);
						glyphBitmaps[i][glyphRanges[i][rangeIndex * 3 + 2] + c - glyphRanges[i][rangeIndex * 3 + 0]] = fg;
						int shadowRangeIdx = findRange(glyphShadowRanges[i], c);
						glyphShadows[i][glyphShadowRanges[i][shadowRangeIdx * 3 + 2] + c - glyphShadowRanges[i][shadowRangeIdx * 3 + 0]] = shadow;
					} else {
						p += 4;
					}
				}
			}

		}

		fontCount = scratchBuffer[p++];
		glyphWidthRanges = new short[fontCount][];
		glyphWidths = new byte[fontCount][];
		for (int state = 0; state < fontCount; state++) {
			p += 2;
			short dataLen = readShort(scratchBuffer, p);
			p += 2;
			fontInfo[state] = new byte[dataLen];
			System.arraycopy(scratchBuffer, p, fontInfo[state], 0, dataLen);
			p += dataLen;
			// A glyphWidths table follows only for bitmap fonts whose byte 10 is 1.
			if (fontInfo[state][0] == 1 && fontInfo[state][10] == 1) {
				p = loadFontTable(state, glyphWidths, glyphWidthRanges, p);
			}
		}

		for (int k = 0; k < 5; k++) {
			if (fontInfo[k][0] == 0) {
				int l = fontInfo[k][1];
				// Byte 1 packs MIDP face (0x60), style (7) and size (0x18) bits for a system font.
				fonts[k] = Font.getFont(l & 0x60, l & 7, l & 0x18);
			}
		}

	}

	/**
	 * info bytes: 3 is the baseline shift, 7 and 9 the body and shadow sprite records, 8 enables
	 * the shadow, 6 the shadow's y offset. Bit 64 aligns on info[4] within the line height.
	 * Missing glyphs (-2) draw a red box as wide as byte 6 of the body record.
	 */
	private static final int drawCharsInternal(int font, Graphics g, Object chars, int off, int len, int x, int y, int align) {

		if (len == 0) {
			return 0;
		}

		boolean isString = chars instanceof String;
		byte info[] = fontInfo[font];
		int top = y + info[3];
		int spacing = 0;

		byte bodyIdx = info[7];
		byte shadowIdx = info[9];
		boolean drawShadow = info[8] != 0;
		int lineHeight = lineHeightOf(font);
		int boxWidth = getFrameWidth(bodyIdx);

		int shdOffsetY = info[6];

		if ((align & 8) > 0) {
			x = x - measureRange(font, chars, off, len);
		} else if ((align & 1) > 0) {
			x = x - (measureRange(font, chars, off, len) >> 1);
		}

		if ((align & 32) > 0) {
			top = top - lineHeight;
		} else if ((align & 2) > 0) {
			top = top - (lineHeight >> 1);
		} else if ((align & 64) > 0) {
			top = top - (lineHeight - info[4]);
		}

		int startX = x;

		for (int i = off; i < off + len; i++) {
			// Each character's spacing from spacingOf is applied before the next one: widths 6 and 7
			// with spacing 1 give a second x of 7 and a return of 14.
			int charX = x + spacing;
			char c = isString ? ((String) chars).charAt(i) : ((char[]) chars)[i];
			int glyph = getGlyph(font, c);
			spacing = spacingOf(font, c);
			if (glyph == -2) {
				g.setColor(0xff0000);
				fillRectAt(g, charX, top, boxWidth, lineHeight);
			} else if (glyph != -1) {
				drawFrameAt(g, bodyIdx, charX, top, glyph);
				if (drawShadow) {
					int shadowGlyph = shadowGlyphOf(font, c);
					if (shadowGlyph != -1) {
						drawFrameAt(g, shadowIdx, charX, top + shdOffsetY, shadowGlyph);
					}
				}
			}
			x = charX + advanceOf(font, c);
			// The final spacing is added only when the last character has no glyph.
			if (glyph == -1 && i == off + len - 1) {
				x += spacing;
			}
		}

		return len == 0 ? 0 : x - startX;

	}

	/**
	 * Linear scan of the runs; -1 when c lies outside them all.
	 */
	private static int findRange(short ranges[], char c) {
		int count = ranges[24];
		int index = -1;
		for (int i = 0; i < count; i++) {
			int base = i * 3;
			if (c >= ranges[base + 0] && c <= ranges[base + 1]) {
				index = i;
				break;
			}
		}
		return index;
	}

	private static final int getGlyph(int font, char c) {
		byte info[] = fontInfo[font];
		byte glyphSet = info[11];
		short ranges[] = glyphRanges[glyphSet];
		int rangeIndex = findRange(ranges, c);
		if (rangeIndex >= 0) {
			// Stored glyph bytes are signed, so -2 and -1 pass through as markers.
			return glyphBitmaps[glyphSet][ranges[rangeIndex * 3 + 2] + c - ranges[rangeIndex * 3 + 0]];
		}
		return -1;
	}


	/**
	 * Reads /tables: block t of the resource is data table t, one byte of column count and then
	 * the rows' big-endian ints. Each table is kept as its column count followed by the values.
	 */
	public static final void loadTables() {
		int n = 0;
		while (readResourceBlock("/tables", n, false) > 0)
			n++;
		valueTable = new int[n][];
		for (int t = 0; t < n; t++) {
			int len = readResourceBlock("/tables", t, false);
			int[] table = valueTable[t] = new int[1 + (len - 1) / 4];
			table[0] = scratchBuffer[0] & 0xff;
			for (int i = 1; i < table.length; i++)
				table[i] = readInt(scratchBuffer, 4 * i - 3);
		}
	}

	/**
	 * Field col of record row in data table t; rows and columns outside the table read as 0.
	 */
	public static final int tableValue(int t, int row, int col) {
		int[] table = valueTable[t];
		int i = 1 + row * table[0] + col;
		if (row < 0 || col < 0 || col >= table[0] || i >= table.length)
			return 0;
		return table[i];
	}

	public static final int slotCount(int t) {
		return (valueTable[t].length - 1) / valueTable[t][0];
	}

	/**
	 * Stops the current sound's player and forgets the sound.
	 */
	public static final void stopSound() {
		if (currentPlayer != null) {
			stopPlayer(currentPlayer);
			instance.detachListener(currentPlayer);
			currentPlayer = null;
		}
		currentIndex = -1;
	}

	/**
	 * Makes sound index the current one and starts it when shouldPlay allows. While hidden it is
	 * only kept in pendingSound for resumePlayback.
	 */
	public static final void playSound(int index) {
		if (hiddenMode) {
			pendingSound = index;
			return;
		}
		stopSound();
		currentIndex = index;
		if (shouldPlay(index))
			currentPlayer = instance.startPlayer(index);
	}

	public static final boolean isHandleFlagOne(int index) {
		return (soundFlags[index] & 1) != 0;
	}

	/**
	 * The sound loops forever.
	 */
	public static final boolean isLooping(int index) {
		return (soundFlags[index] & 2) != 0;
	}

	/**
	 * The sound setting: 1 on, 0 off.
	 */
	public static final int getSoundLevel() {
		return isSoundOn() ? 1 : 0;
	}

	/**
	 * A setting above 0 turns sound on at volume level 3 (of 0 to 4); 0 turns it off. A looping
	 * current sound restarts at the new level, and any current sound stops when sound is off.
	 */
	public static final void setSoundLevel(int level) {
		volumeLevel = level > 0 ? 3 : 0;
		onDeviceAvailable();
	}

	/**
	 * Sound on or off.
	 */
	public static final void setMusic(boolean on) {
		setSoundLevel(on ? 1 : 0);
	}

	/**
	 * Name of the string-table resource.
	 */
	public static final String getStringResource() {
		return "en";
	}

	public static final int getMenuCount() {
		return 1;
	}

	public static final int getSelectedIndex() {
		return 0;
	}

	public static final void fillRectAt(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/**
	 * Height of one line in font i, for system fonts too.
	 */
	public static final int getFontHeight(int i) {
		if (fontInfo[i][0] == 0)
			return fonts[i].getHeight();
		return getLineHeight(i);
	}

	/**
	 * Height of text wrapped to width as getLineFont and countFittingChars lay it out,
	 * counted until it passes limit.
	 */
	private static final int measureLines(int width, int limit, String text, int fontA, int fontB) {
		int height = 0;
		int font = -1;
		int pos = 0;
		while (pos < text.length() && height <= limit) {
			font = getLineFont(font, text, pos, fontA, fontB);
			int n = countFittingChars(font, width, text, pos);
			if (n == 0)
				break;
			pos += n;
			height += getFontHeight(font);
		}
		return height;
	}

	/**
	 * Font of the line that starts at pos (which may be the end of the text): fontA when the line
	 * opens with '_', else fontB. A line wrapped from the one before, with no '|' break between
	 * them, keeps that line's font prev.
	 */
	public static final int getLineFont(int prev, String text, int pos, int fontA, int fontB) {
		if (pos < text.length() && text.charAt(pos) == '_')
			return fontA;
		if (prev != -1 && pos > 0 && text.charAt(pos - 1) != '|')
			return prev;
		return fontB;
	}

	/**
	 * How many characters from pos fit in width in the font: up to the last ' ', '-' or '_' that
	 * fits, or the characters that fit when no break point does, or all up to a '|' (a line
	 * break) or the end of the text.
	 */
	public static final int countFittingChars(int font, int width, String text, int pos) {
		int len = text.length();
		int used = 0;
		int fit = 0;
		int broken = 0;
		for (int i = pos; i < len; i++) {
			char c = text.charAt(i);
			used += charWidth(font, c);
			if (used > width)
				return broken > 0 ? broken : fit;
			fit++;
			if (c == '|')
				return fit;
			if (c == ' ' || c == '-' || c == '_')
				broken = fit;
			used += charSpacing(font, c);
		}
		return fit;
	}

	/**
	 * a / b with 4096 as 1.0, the scale of mulFixed.
	 */
	public static final int divFixed(int a, int b) {
		return (int) (((long) a << 12) / b);
	}

	/**
	 * An arctangent: for a ratio r from -4096 to 4096 (-1.0 to 1.0) it returns
	 * atan(r) in 512 units per turn, -64 to 64, from atan(r) ~ (pi/4)r + 0.273r(1 - |r|).
	 */
	public static final int atanApprox(int r) {
		int a = r < 0 ? -r : r;
		// 64 units are pi/4, and 0.273 radians are 22.25 = 89/4 units.
		return (int) (64L * r + (89L * r * (4096 - a) >> 14) + 2048 >> 12);
	}

	/**
	 * Loading waits while the MIDlet is hidden (pauseSound ran and resumePlayback has not).
	 */
	private static final boolean isReady() {
		return hiddenMode;
	}

	/**
	 * Number of pending game events for the loader's event stage, which AppTHQswfb collects.
	 */
	private static final int collectFlags(int encodedState) {
		return AppTHQswfb.collectRequests();
	}

	/**
	 * One palette index per pixel, 3 bytes R,G,B per palette entry; pixels of index transparent
	 * are left clear (255 means none). rgb is scratch space, allocated when null or too small.
	 */
	private static final Image buildImage(byte[] pixels, int w, int h, byte[] palette, int[] rgb, int transparent) {
		if (rgb == null || rgb.length < w * h)
			rgb = new int[w * h];
		for (int i = 0; i < w * h; i++) {
			int p = pixels[i] & 0xff;
			if (p == transparent && transparent != 255)
				rgb[i] = 0;
			else
				rgb[i] = 0xff000000 | (palette[3 * p] & 0xff) << 16 | (palette[3 * p + 1] & 0xff) << 8
						| palette[3 * p + 2] & 0xff;
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	/**
	 * Sprite transform for a Nokia-style manipulation: counter-clockwise quarter turns after the
	 * flips 8192 (horizontal) and 16384 (vertical); a vertical flip is a mirror and half a turn.
	 */
	private static final int transformOf(int turns, int flips) {
		boolean flipV = (flips & 16384) != 0;
		int clockwise = 4 - turns + (flipV ? 2 : 0) & 3;
		return spriteTransforms[(((flips & 8192) != 0) != flipV ? 4 : 0) + clockwise];
	}

	/**
	 * Draws frame m of an image laid out as rows of w x h frames, at top-left (x,y), turned and
	 * flipped by the rotation nibble.
	 */
	private static final void drawImageClip(Graphics g, int x, int y, int w, int h, Image image, int m, byte rotNibble) {
		int cols = image.getWidth() / w;
		g.drawRegion(image, m % cols * w, m / cols * h, w, h, transformOf(rotNibble & 3, (rotNibble & 12) << 11), x,
				y, 20);
	}

	/**
	 * rotation is 90, 180 or 270 (counter-clockwise) plus 8192 or 16384 for the flips.
	 */
	private static final void drawRotated(Graphics g, Image image, int x, int y, byte anchor, int rotation) {
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transformOf((rotation & 8191) / 90, rotation),
				x, y, anchor);
	}

	/**
	 * Shadow glyph of c, looked up like getGlyph.
	 */
	private static final int shadowGlyphOf(int font, char c) {
		byte glyphSet = fontInfo[font][11];
		short ranges[] = glyphShadowRanges[glyphSet];
		int rangeIndex = findRange(ranges, c);
		if (rangeIndex >= 0)
			return glyphShadows[glyphSet][ranges[rangeIndex * 3 + 2] + c - ranges[rangeIndex * 3 + 0]];
		return -1;
	}

	/**
	 * Advance width of c: its entry in the font's width table when info byte 10 is 1 and c has
	 * one, else info byte 12.
	 */
	private static final int advanceOf(int font, char c) {
		byte info[] = fontInfo[font];
		if (info[10] == 1) {
			short ranges[] = glyphWidthRanges[font];
			int rangeIndex = findRange(ranges, c);
			if (rangeIndex >= 0)
				return glyphWidths[font][ranges[rangeIndex * 3 + 2] + c - ranges[rangeIndex * 3 + 0]];
		}
		return info[12];
	}

	/**
	 * Spacing after each character, info byte 5.
	 */
	private static final int spacingOf(int font, char c) {
		return fontInfo[font][5];
	}

	/**
	 * Width of chars[off..off+len) as drawCharsInternal advances over it.
	 */
	private static final int measureRange(int font, Object chars, int off, int len) {
		int w = 0;
		for (int i = off; i < off + len; i++) {
			char c = chars instanceof String ? ((String) chars).charAt(i) : ((char[]) chars)[i];
			w += advanceOf(font, c);
			// As in drawCharsInternal, the last character's spacing counts only when it has no glyph.
			if (i < off + len - 1 || getGlyph(font, c) == -1)
				w += spacingOf(font, c);
		}
		return w;
	}

	/**
	 * Baseline offset within the line, info byte 4.
	 */
	private static final int ascentOf(int font) {
		return fontInfo[font][4];
	}

	/**
	 * Line height, info byte 2.
	 */
	private static final int lineHeightOf(int font) {
		return fontInfo[font][2];
	}

	public static final short readShort(byte[] data, int off) {
		return (short) (data[off] << 8 | data[off + 1] & 0xff);
	}

	public static final byte readByte(byte[] data, int off) {
		return data[off];
	}

	public static final char readChar(byte[] data, int off) {
		return (char) readShort(data, off);
	}

	public static final int readInt(byte[] data, int off) {
		return data[off] << 24 | (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8 | data[off + 3] & 0xff;
	}

	public static final int writeByte(byte[] data, int off, byte v) {
		data[off] = v;
		return off + 1;
	}

	public static final int writeInt(byte[] data, int off, int v) {
		data[off] = (byte) (v >> 24);
		data[off + 1] = (byte) (v >> 16);
		data[off + 2] = (byte) (v >> 8);
		data[off + 3] = (byte) v;
		return off + 4;
	}

	/**
	 * Swaps the type 0 and type 5 entries for the textPager's moreCell when that moreCell has changed; a
	 * -128 moreCell empties those slots and falls back to a full rebuild through refreshIfReady.
	 */
	public static void refreshSelection()
	{
		if (textPager != null)
		{
			int value = textPager.getMoreCell();
			if (lastMoreCell != value)
			{
				dequeue(typeCells[0]);
				dequeue(typeCells[5]);
				if (value != -128)
				{
					lastMoreCell = value;
					enqueue(value);
				} else
				{
					lastMoreCell = -128;
					refreshIfReady();
				}
				setDirty(true);
			}
		}
	}

	/**
	 * Rebuilds the queue only when some set cell's condition result disagrees with its queue
	 * membership, and never while navigating is set.
	 */
	public static final void refreshIfReady()
	{
		if (!navigating)
		{
			if (!hasPendingChange())
				return;
			clearQueue();
			applyBlock();
			setDirty(true);
		}
	}

	/**
	 * Reads three packed fields of the current block: bits 16 to 23 of field 0 pick the start
	 * action and the low byte of field 2 picks the mode. In mode 2, listValue is forced below
	 * listSize; for example listSize 5 and selection 7 give listValue 4, which is also stored back. The queue is
	 * built and the deadline set last, after all of these are in place.
	 */
	private static final void initRound()
	{
		exitActionDone = false;
		frameDrawn = false;
		exitRequested = false;
		dispatchAction(tableValue(0, currentScreen, 0) >> 16 & 0xff);
		int mode;
		if ((mode = tableValue(0, currentScreen, 2) & 0xff) == 1)
		{
			loadListValue();
		} else if (mode == 2)
		{
			listSize = getItemCount();
			listValue = getSelection();
			if (listValue >= listSize)
			{
				listValue = listSize - 1;
				setSelection(listValue);
			}
		}
		applyBlock();
		scheduleNext();
	}

	/**
	 * The top byte of field 0 is dispatched only when exitActionDone is still false, so it runs at
	 * most once per round; bits 8 to 15 are dispatched on every call. All selection state is then
	 * cleared.
	 */
	private static final void endRound()
	{
		int block = tableValue(0, currentScreen, 0);
		if (!exitActionDone)
		{
			dispatchAction(block >>> 24);
			exitActionDone = true;
		}
		dispatchAction(block >> 8 & 0xff);
		if (textPager != null)
			TextPaginator.clearText();
		textPager = null;
		listSize = 0;
		listValue = 0;
		clearQueue();
		clearInput();
	}

	/**
	 * Linear search of table 4 for a record whose field 0 packs the block in the low 16 bits and
	 * the slot above them; block 3 with slot 60 gives key 3 | 60 << 16 = 3932163. Returns -1 if no
	 * record matches.
	 */
	private static final int findSlot(int slot)
	{
		int key = currentScreen | slot << 16;
		int count = slotCount(4);
		for (int i = 0; i < count; ++i)
		{
			if (tableValue(4, i, 0) == key)
				return i;
		}
		return -1;
	}

	/**
	 * Missing records read as 0, so a cell with no entry is tested with condition code 0.
	 */
	private static final int readSlotValue(int slot)
	{
		int found;
		if ((found = findSlot(slot)) == -1)
			return 0;
		return tableValue(4, found, 1);
	}

	private static final void applyBlock()
	{
		// each block holds 8 bytes of flags, one bit per cell
		byte[] bits = cellMasks[currentScreen];
		for (int row = 0; row < 8; ++row)
		{
			byte rowBits = bits[row];
			int cell = row << 3;
			for (int bit = 0; bit < 8; ++bit)
			{
				if ((rowBits & 1 << bit) != 0 && evaluateCondition(readSlotValue(cell) & 0xff))
					enqueue(cell);
				++cell;
			}
		}
		int limit;
		// Keeps a positive stored index within the rebuilt grid list, so that 5 grid cells clamp
		// an index of 7 down to 4.
		if ((limit = selectedItems[currentScreen]) > 0 && limit > gridCount - 1)
			selectedItems[currentScreen] = gridCount - 1;
		// Forces refreshSelection to treat the textPager's current moreCell as new.
		lastMoreCell = -128;
		refreshSelection();
	}

	/**
	 * Type 2 cells are appended with no bounds or duplicate check, so callers must not queue the
	 * same cell twice.
	 */
	public static final void enqueue(int cell)
	{
		int type;
		if ((type = tableValue(1, cell, 0)) == 2)
		{
			gridCells[gridCount++] = cell;
			return;
		}
		typeCells[type] = cell;
	}

	/**
	 * Removing a grid cell shifts the rest of the array left by one so that queue order is kept; a
	 * value not in the list is ignored.
	 */
	public static final void dequeue(int value)
	{
		if (value == -128)
			return;
		int type;
		if ((type = tableValue(1, value, 0)) == 2)
		{
			for (int i = 0; i < gridCount; ++i)
			{
				if (gridCells[i] == value)
				{
					System.arraycopy(gridCells, i + 1, gridCells, i, gridCells.length - (i + 1));
					gridCount--;
					return;
				}
			}
			return;
		}
		typeCells[type] = -128;
	}

	/**
	 * Mirrors applyBlock's scan and stops at the first set cell where isQueued and the condition
	 * result disagree.
	 */
	private static final boolean hasPendingChange()
	{
		byte[] bits = cellMasks[currentScreen];
		for (int row = 0; row < 8; ++row)
		{
			byte rowBits = bits[row];
			int cell = row << 3;
			for (int bit = 0; bit < 8; ++bit)
			{
				if ((rowBits & 1 << bit) != 0)
				{
					if (evaluateCondition(readSlotValue(cell) & 0xff))
					{
						if (!isQueued(cell))
							return true;
					} else
					{
						if (isQueued(cell))
							return true;
					}
				}
				++cell;
			}
		}
		return false;
	}

	private static final boolean isQueued(int cell)
	{
		int type;
		if ((type = tableValue(1, cell, 0)) == 2)
		{
			int found = 0;
			for (int i = 0; i < gridCount; ++i)
			{
				if (gridCells[i] == cell)
				{
					found = 1;
					break;
				}
			}
			if (found == 0)
				return true;
			return false;
		} else if (typeCells[type] == cell)
			return true;
		return false;
	}

	/**
	 * Slot 60 of the current block decides whether a deadline applies. If it does, the unsigned
	 * top 16 bits of field 1 give the delay, and 0 means no limit. If the condition fails, the
	 * previous deadline is left unchanged.
	 */
	private static final void scheduleNext()
	{
		clock.advance();
		roundStartTime = getCurrentTime();
		if (evaluateCondition(readSlotValue(60) & 0xff))
		{
			int delay;
			if ((delay = tableValue(0, currentScreen, 1) >>> 16) > 0)
			{
				deadline = roundStartTime + delay;
				return;
			}
			deadline = Integer.MAX_VALUE;
		}
	}

	private static final void clearQueue()
	{
		gridCount = 0;
		for (int i = 0; i < typeCells.length; ++i)
			typeCells[i] = -128;
	}

	// Lifecycle, frame loop, canvas entry points, key layer, region stack, text in regions,
	// primitives, math and records.

	static public int screenWidth;
	public static GameCanvas canvas;
	/**
	 * Set by the screen machine when the screen changes; getStateTime counts from it.
	 */
	public static int stateStartTime;
	private static int currentTime;
	private static boolean loopRunning = true;
	private static boolean hidden;
	/**
	 * fullPending collects setDirty(true) requests; render moves it to fullPaint, which
	 * isFullPaint reports while that paint runs. The first paint is a full one.
	 */
	private static boolean fullPending = true;
	private static boolean fullPaint;
	private static int regionDepth;
	/**
	 * Held raw key codes (0 = free slot) and held game actions (bit per action). A release only
	 * marks the key; the frame loop drops it after the next tick, so a short tap is still seen.
	 */
	private static final int[] heldKeys = new int[8];
	private static int releasedKeys;
	private static int heldActions;
	private static int releasedActions;
	private static int keyState;
	private static int cheatCode;

	public void startApp() {
		if (instance != null) {
			onShow();
			return;
		}
		instance = this;
		AppTHQswfb.initGameData();
		loadTables();
		loadOutfits();
		loadFonts();
		initAudio();
		loadNameOffsets();
		canvas = new GameCanvas();
		startScreens();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	public void pauseApp() {
		onHide();
	}

	public void destroyApp(boolean unconditional) {
		loopRunning = false;
		stopSound();
	}

	public static final void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/**
	 * One frame every frameDelay ms. While hidden nothing ticks and the clock stands still.
	 */
	public void run() {
		long last = System.currentTimeMillis();
		while (loopRunning) {
			long start = System.currentTimeMillis();
			if (!hidden) {
				currentTime += (int) (start - last);
				frameCount++;
				synchronized (lock) {
					tickScreen();
					dropReleasedKeys();
				}
				// The exit item ends the loop inside the tick; the closed display takes no paint.
				if (!loopRunning)
					break;
				canvas.requestRepaint();
				canvas.serviceRepaints();
			}
			last = start;
			long rest = frameDelay - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException ignore) {
			}
		}
	}

	public static final int getCurrentTime() {
		return currentTime;
	}

	public static final int getStateTime() {
		return getCurrentTime() - stateStartTime;
	}

	/**
	 * Paints under the lock that the tick and the keys take, so the hooks never share their
	 * scratch buffers with a tick.
	 */
	public static final void render(Graphics g, int w, int h) {
		synchronized (lock) {
			graphics = g;
			fullPaint = fullPending;
			fullPending = false;
			regionDepth = 0;
			regionStack[2] = 128;
			regionStack[3] = 144;
			clipRegion();
			paintScreen();
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, w, h);
			drawReport(g, w, h);
		}
	}

	/**
	 * Play is left for the pause screen, as its right soft key does, so the game clock stops too.
	 */
	public static final void onHide() {
		synchronized (lock) {
			if (currentScreen == 13)
				screenKey(-7);
		}
		hidden = true;
		pauseSound();
	}

	public static final void onShow() {
		hidden = false;
		resumePlayback();
		setDirty(true);
	}

	public static final void setDirty(boolean full) {
		if (full)
			fullPending = true;
		canvas.requestRepaint();
	}

	public static final boolean isFullPaint() {
		return fullPaint;
	}

	/**
	 * Digits also feed the cheat code: the last five digits as hex nibbles. applyCheatCode gets the last four
	 * after every digit, and the last five too when they differ from those (a leading digit that is
	 * not 0), so "2222" gives 0x2222 and "55512" gives 0x55512.
	 */
	public static final void handleKeyPressed(int keyCode) {
		synchronized (lock) {
			int slot = -1;
			for (int i = 7; i >= 0; i--) {
				if (heldKeys[i] == keyCode) {
					slot = i;
					break;
				}
				if (heldKeys[i] == 0)
					slot = i;
			}
			if (slot >= 0) {
				heldKeys[slot] = keyCode;
				releasedKeys &= ~(1 << slot);
			}
			int action = getGameActionCode(keyCode);
			heldActions |= 1 << action;
			releasedActions &= ~(1 << action);
			keyState++;
			if (keyCode >= 48 && keyCode <= 57) {
				cheatCode = cheatCode << 4 | keyCode - 48;
				AppTHQswfb.applyCheatCode(cheatCode & 0xFFFF);
				if ((cheatCode & 0xF0000) != 0)
					AppTHQswfb.applyCheatCode(cheatCode & 0xFFFFF);
			}
			screenKey(keyCode);
		}
	}

	public static final void handleKeyReleased(int keyCode) {
		synchronized (lock) {
			for (int i = 0; i < 8; i++)
				if (heldKeys[i] == keyCode)
					releasedKeys |= 1 << i;
			releasedActions |= 1 << getGameActionCode(keyCode);
			keyState++;
		}
	}

	private static void dropReleasedKeys() {
		for (int i = 0; i < 8; i++)
			if ((releasedKeys & 1 << i) != 0)
				heldKeys[i] = 0;
		releasedKeys = 0;
		heldActions &= ~releasedActions;
		releasedActions = 0;
	}

	public static final boolean isKeyHeld(int code) {
		for (int i = 0; i < 8; i++)
			if (heldKeys[i] == code)
				return true;
		return false;
	}

	public static final boolean isActionHeld(int action) {
		return (heldActions & 1 << action) != 0;
	}

	public static final int getGameActionCode(int keyCode) {
		return canvas.getGameAction(keyCode);
	}

	/**
	 * Changes on every press and release.
	 */
	public static final int getKeyState() {
		return keyState;
	}

	/**
	 * flushPending forgets the held key codes and flushState the held actions, so an input that
	 * has been acted on counts again only after a new press.
	 */
	public static final void flushPending() {
		for (int i = 0; i < 8; i++)
			heldKeys[i] = 0;
		releasedKeys = 0;
	}

	public static final void flushState() {
		heldActions = 0;
		releasedActions = 0;
	}

	/**
	 * Region stack in regionStack, four ints per level: x and y relative to the level below, w and
	 * h. Level 0 is the 128 x 144 view that render sets. A push translates graphics by x, y and
	 * clips to w x h; popRegion translates back and clips to the level below.
	 */
	public static final void setRegion(int x, int y, int w, int h) {
		int p = ++regionDepth << 2;
		regionStack[p] = x;
		regionStack[p + 1] = y;
		regionStack[p + 2] = w;
		regionStack[p + 3] = h;
		graphics.translate(x, y);
		clipRegion();
	}

	public static final void setRegionAt(long rect, int dx, int dy) {
		setRegion((short) (rect >> 48) + dx, (short) (rect >> 32) + dy, getRectWidth(rect), getRectHeight(rect));
	}

	public static final void openRegion(long rect) {
		setRegionAt(rect, 0, 0);
	}

	public static final void popRegion() {
		int p = regionDepth-- << 2;
		graphics.translate(-regionStack[p], -regionStack[p + 1]);
		clipRegion();
	}

	private static void clipRegion() {
		int p = regionDepth << 2;
		screenWidth = regionStack[p + 2];
		screenHeight = regionStack[p + 3];
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public static final void fillRegion(int colour) {
		graphics.setColor(colour);
		fillRectAt(graphics, 0, 0, screenWidth, screenHeight);
	}

	/**
	 * Width field (bits 16-31) of a packed x<<48 | y<<32 | w<<16 | h rectangle.
	 */
	public static final int getRectWidth(long rect) {
		return (int) (rect >> 16) & 0xFFFF;
	}

	/**
	 * Height field (bits 0-15).
	 */
	public static final int getRectHeight(long rect) {
		return (int) rect & 0xFFFF;
	}

	/**
	 * Offset of an anchor point inside a span of the given size: the centre bit gives the middle,
	 * the end bit the far edge, else 0. Horizontal bits are 1 and 8, vertical 2 and 32.
	 */
	private static int anchorOffset(int anchor, int size, int centreBit, int endBit) {
		return (anchor & centreBit) != 0 ? size >> 1 : (anchor & endBit) != 0 ? size : 0;
	}

	public static final int drawStatusText(int font, String s, int anchor) {
		if (s == null)
			return 0;
		return drawTextString(font, graphics, s, anchorOffset(anchor, screenWidth, 1, 8), anchorOffset(anchor, screenHeight, 2, 32), anchor);
	}

	/**
	 * Breaks s into lines that fit w (fonts per line from getLineFont), places the block in
	 * the box by the anchor's vertical bits and each line by its horizontal bits.
	 */
	public static final void drawWrappedText(Graphics g, int x, int y, int w, int h, String s, int fontA, int fontB, int anchor) {
		int len = s.length();
		x += anchorOffset(anchor, w, 1, 8);
		y += anchorOffset(anchor, h - measureLines(w, Integer.MAX_VALUE, s, fontA, fontB), 2, 32);
		int font = -1;
		for (int pos = 0, n; pos < len; pos += n) {
			font = getLineFont(font, s, pos, fontA, fontB);
			if ((n = countFittingChars(font, w, s, pos)) == 0)
				break;
			drawTextLine(g, font, s, pos, n, x, y, anchor);
			y += getLineHeight(font);
		}
	}

	/**
	 * Draws lineCount cached lines from line firstLine, whose text starts at pos and whose lengths
	 * are in lines; partial >= 0 cuts the last line to that many characters. x is taken inside the
	 * current region by the anchor; right-to-left text is placed from the right edge.
	 */
	public static final void drawText(Graphics g, int x, int y, String text, int pos, short[] lines, int partial, int firstLine, int lineCount, int fontA, int fontB, int anchor, boolean rtl) {
		if (rtl && (anchor & 1) == 0)
			anchor = anchor & ~4 | 8;
		x += anchorOffset(anchor, screenWidth, 1, 8);
		int font = -1;
		int end = firstLine + lineCount;
		for (int i = firstLine; i < end; i++) {
			font = getLineFont(font, text, pos, fontA, fontB);
			drawTextLine(g, font, text, pos, i == end - 1 && partial >= 0 ? partial : lines[i], x, y, anchor);
			pos += lines[i];
			y += getLineHeight(font);
		}
	}

	/**
	 * One line from the top; the markup of getLineFont and countFittingChars is not drawn:
	 * an opening '_' (font mark) and a closing space or '|' (line break).
	 */
	private static void drawTextLine(Graphics g, int font, String s, int pos, int n, int x, int y, int anchor) {
		if (n > 0 && s.charAt(pos) == '_') {
			pos++;
			n--;
		}
		if (n <= 0)
			return;
		char last = s.charAt(pos + n - 1);
		if (last == ' ' || last == '|')
			n--;
		drawChars(font, g, s, pos, n, x, y, anchor & 13 | 16);
	}

	/**
	 * True when the text holds Hebrew or Arabic letters.
	 */
	public static final boolean isRtl(String s) {
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			if (c >= 0x590 && c < 0x900)
				return true;
		}
		return false;
	}

	/**
	 * Position of the markup "{code" in [from, to), or -1.
	 */
	public static final int findChar(String s, char code, int from, int to) {
		for (int i = from; i < to - 1; i++)
			if (s.charAt(i) == '{' && s.charAt(i + 1) == code)
				return i;
		return -1;
	}

	/**
	 * The current time once interval ms have passed since last, else -1.
	 */
	public static final int checkInterval(int last, int interval) {
		int now = getCurrentTime();
		return now - last >= interval ? now : -1;
	}

	public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static final void fillOval(Graphics g, int x, int y, int w, int h) {
		g.fillArc(x, y, w, h, 0, 360);
	}

	public static final void drawOval(Graphics g, int x, int y, int w, int h) {
		g.drawArc(x, y, w, h, 0, 360);
	}

	public static final void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static final void drawArc(Graphics g, int x, int y, int w, int h, int start, int extent) {
		g.drawArc(x, y, w, h, start, extent);
	}

	/**
	 * Like drawRect, w is the span minus one: x to x + w inclusive.
	 */
	public static final void drawHLine(Graphics g, int x, int y, int w) {
		g.drawLine(x, y, x + w, y);
	}

	public static final int abs(int v) {
		return v < 0 ? -v : v;
	}

	public static final int cosScale(int angle, int r) {
		return sineScale(angle + 128, r);
	}

	/**
	 * Packs x in the high 32 bits and y in the low 32.
	 */
	public static final long point(int x, int y) {
		return (long) x << 32 | y & 0xFFFFFFFFL;
	}

	public static final long add(long a, long b) {
		return point(unpackX(a) + unpackX(b), unpackY(a) + unpackY(b));
	}

	public static final long subtract(long a, long b) {
		return point(unpackX(a) - unpackX(b), unpackY(a) - unpackY(b));
	}

	public static final int unpackX(long p) {
		return (int) (p >> 32);
	}

	public static final int unpackY(long p) {
		return (int) p;
	}

	public static final int mulFixed(int a, int b) {
		return (int) ((long) a * b >> 12);
	}

	public static final int toFixed(int v) {
		return v << 12;
	}

	public static final int fromFixed(int v) {
		return v >> 12;
	}

	public static final int rgb(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}

	/**
	 * Each channel moves from a toward b by t/256.
	 */
	public static final int blendColor(int a, int b, int t) {
		int result = 0;
		for (int shift = 16; shift >= 0; shift -= 8) {
			int ca = a >> shift & 0xFF;
			result |= ca + (((b >> shift & 0xFF) - ca) * t >> 8) << shift;
		}
		return result;
	}

	/**
	 * Record 1 of the RecordStore named id holds what AppTHQswfb.writeRecord(id, ...) writes.
	 */
	public static final void saveRecord(String id) {
		byte[] data = new byte[64];
		int len = AppTHQswfb.writeRecord(id, data, 0);
		try {
			RecordStore rs = RecordStore.openRecordStore(id, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, len);
			else
				rs.setRecord(1, data, 0, len);
			rs.closeRecordStore();
		} catch (Exception ignore) {
		}
	}

	/**
	 * Without a store or record the defaults of AppTHQswfb.resetRecord apply.
	 */
	public static final void loadRecord(String id) {
		byte[] data = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(id, false);
			data = rs.getRecord(1);
			rs.closeRecordStore();
		} catch (Exception ignore) {
		}
		if (data != null)
			AppTHQswfb.readRecord(id, data, 0);
		else
			AppTHQswfb.resetRecord(id);
	}

	/**
	 * The screen machine's own data: table 0 has one row per screen (block), table 1 one row per
	 * cell, table 4 the conditions. Table 0: field 0 packs the actions (see initRound/endRound) over
	 * the draw hook in the low byte; field 1 the timeout over the tick hook in the low byte; field 2
	 * the mode (low byte), the value list (bits 8-15), the text provider (bits 16-23) and the text
	 * box (bit 24); fields 3 and 4 the 64-bit cell mask. Table 1: type, label string, target screen
	 * (-1 stays) and action of each cell. Cell types: 0 left soft key (also 5/FIRE), 1 right soft
	 * key, 2 selector item, 3 target after a list value is chosen, 4 target of events 66/64, 5
	 * target of events 62/65 and of the timeout; 4 and 5 fall back to 1 and 0.
	 */
	private static int pendingEvent;

	public static void startScreens()
	{
		int count = slotCount(0);
		cellMasks = new byte[count][8];
		selectedItems = new int[count];
		typeCells = new int[6];
		gridCells = new int[64];
		for (int b = 0; b < count; ++b)
		{
			for (int row = 0; row < 8; ++row)
				cellMasks[b][row] = (byte) (tableValue(0, b, 3 + (row >> 2)) >> ((row & 3) << 3));
		}
		changeScreen(0);
	}

	public static void changeScreen(int block)
	{
		endRound();
		currentScreen = block;
		stateStartTime = getCurrentTime();
		int mode = tableValue(0, block, 2);
		if ((mode >> 16 & 0xff) != 0)
			openText(0, mode >> 24 == 0 ? 4785177689456751L : 1407778618212394L, providerText(mode >> 16 & 0xff));
		initRound();
		setDirty(true);
	}

	/**
	 * Cell 63 is the "more text" soft key that a text page puts in place of its own left soft key.
	 */
	private static final int MORE_CELL = 63;

	private static String providerText(int provider)
	{
		switch (provider)
		{
		case 1: return instance.getAboutText();
		case 2: return instance.getGameCompleteText();
		case 3: return instance.getHelpText();
		case 4: return instance.getPlayHelpText();
		case 5: return instance.getLevelLostText();
		case 6: return instance.getResultsText();
		default: return instance.getDifficultyText();
		}
	}

	/**
	 * Shows an event's text in a box over the play screen until a stroke (event 63) dismisses it;
	 * ids with no text show nothing.
	 */
	public static void showEvent(int textId, int mode, boolean wait)
	{
		String text = getName(textId);
		if (text == null)
			return;
		openText(mode < 0 ? 0 : mode, 1407778618212394L, text);
		setDirty(true);
	}

	/**
	 * A text pager over the box (the page box or the footer box), in font 0, whose "more" soft
	 * key is MORE_CELL.
	 */
	private static void openText(int mode, long box, String text)
	{
		textPager = new TextPaginator(mode);
		textPager.init(box, 0, 0, MORE_CELL);
		textPager.setText(text);
	}

	public static int getGameState()
	{
		return currentScreen;
	}

	public static void setPendingKey(int event)
	{
		pendingEvent = event;
	}

	public static TextPaginator getTextPager()
	{
		return textPager;
	}

	private static int getListKind()
	{
		return tableValue(0, currentScreen, 2) >> 8 & 0xff;
	}

	public static int getItemCount()
	{
		switch (getListKind())
		{
		case 1: return AppTHQswfb.getDifficultyCount();
		case 2: return AppTHQswfb.getHelpTopicCount();
		default: return gridCount;
		}
	}

	public static String getItemText(int value)
	{
		switch (getListKind())
		{
		case 1: return AppTHQswfb.getDifficultyName(value);
		case 2: return AppTHQswfb.getHelpTopicName(value);
		default: return getItemLabel(gridCells[value]);
		}
	}

	/**
	 * A menu keeps its selected item in selectedItems; a list screen keeps its value in listValue.
	 */
	public static int getSelection()
	{
		return getListKind() != 0 ? listValue : selectedItems[currentScreen];
	}

	public static void setSelection(int value)
	{
		if (getListKind() != 0)
			listValue = value;
		else
			selectedItems[currentScreen] = value;
	}

	public static int getCurrentItem()
	{
		return gridCells[getSelection()];
	}

	public static String getItemLabel(int cell)
	{
		return getName(tableValue(1, cell, 1));
	}

	/**
	 * Mode 1 starts a list screen on the value its setting holds now.
	 */
	private static void loadListValue()
	{
		setSelection(getListKind() == 1 ? difficulty : menuIndex2);
	}

	private static void clearInput()
	{
		pendingEvent = 0;
		flushPending();
		flushState();
	}

	/**
	 * Runs a cell: its action, then the move to its target screen. -128 is no cell.
	 */
	private static void follow(int cell)
	{
		if (cell == -128)
			return;
		dispatchAction(tableValue(1, cell, 3));
		int target = tableValue(1, cell, 2);
		if (target >= 0)
			changeScreen(target);
	}

	private static void handleEvent(int event)
	{
		if (event == 63)
		{
			textPager = null;
		} else if (event == 5 && getListKind() != 0)
		{
			if (getListKind() == 1)
				difficulty = getSelection();
			else
				menuIndex2 = getSelection();
			follow(typeCells[3]);
		} else if (event == 5 && gridCount > 0)
		{
			follow(getCurrentItem());
		} else if (event == 66 || event == 64)
		{
			follow(typeCells[4] != -128 ? typeCells[4] : typeCells[1]);
		} else
		{
			follow(typeCells[5] != -128 ? typeCells[5] : typeCells[0]);
		}
	}

	/**
	 * Soft keys run their cells; 5 or FIRE runs the left one on screens that read no keys of their
	 * own.
	 */
	public static void screenKey(int keyCode)
	{
		int tick = tableValue(0, currentScreen, 1) & 0xff;
		if (keyCode == -6 || tick == 0 && AppTHQswfb.isFireKey(keyCode))
			follow(typeCells[0]);
		else if (keyCode == -7)
			follow(typeCells[1]);
	}

	public static void tickScreen()
	{
		int event = pendingEvent;
		pendingEvent = 0;
		if (event != 0)
		{
			handleEvent(event);
			return;
		}
		if (getCurrentTime() >= deadline)
		{
			handleEvent(65);
			return;
		}
		if (textPager != null)
		{
			textPager.scroll();
			refreshSelection();
		}
		switch (tableValue(0, currentScreen, 1) & 0xff)
		{
		case 1: instance.tickMenu(); break;
		case 2: AppTHQswfb.tickSoundMenu(); break;
		case 3: AppTHQswfb.tickPlay(); break;
		case 4: AppTHQswfb.tickResetAllData(); break;
		case 5: AppTHQswfb.tickLoadProgress(); break;
		case 6: AppTHQswfb.tickBuildLevel(); break;
		case 7: AppTHQswfb.tickBootLoad(); break;
		case 8: AppTHQswfb.tickLoadFrontEnd(); break;
		case 9: AppTHQswfb.tickLoadTheme(); break;
		case 10: AppTHQswfb.tickSaveProgress(); break;
		case 11: AppTHQswfb.tickSaveSettings(); break;
		case 12: AppTHQswfb.tickLoadHelpTexts(); break;
		}
	}

	private static void dispatchAction(int action)
	{
		switch (action)
		{
		case 1: instance.enterMainMenu(); break;
		case 2: instance.enterOptions(); break;
		case 3: AppTHQswfb.enterPauseMenu(); break;
		case 4: AppTHQswfb.startNewGame(); break;
		case 5: AppTHQswfb.updateBestScores(); break;
		case 6: AppTHQswfb.enterGame(); break;
		case 7: AppTHQswfb.leaveGame(); break;
		case 8: AppTHQswfb.enterPlay(); break;
		case 9: AppTHQswfb.pauseLevel(); break;
		case 10: AppTHQswfb.endLevel(); break;
		case 11: instance.retryLevel(); break;
		case 12: AppTHQswfb.finishHole(); break;
		case 13: AppTHQswfb.selectCurrentHole(); break;
		case 14: AppTHQswfb.saveSelection(); break;
		case 15: AppTHQswfb.restoreSelection(); break;
		case 16: AppTHQswfb.saveMenuState(); break;
		case 17: AppTHQswfb.turnSoundOn(); break;
		case 18: AppTHQswfb.turnSoundOff(); break;
		case 19: AppTHQswfb.toggleSound(); break;
		case 20: instance.applyPendingStep(); break;
		case 21: quitApp(); break;
		case 22: setPendingKey(5); break;
		case 23: textPager.advance(); break;
		}
	}

	private static boolean evaluateCondition(int condition)
	{
		switch (condition)
		{
		case 1: return AppTHQswfb.canContinue();
		case 2: return AppTHQswfb.isGameComplete();
		case 3: return AppTHQswfb.isLevelWon();
		case 4: return AppTHQswfb.isLevelLost();
		case 5: return AppTHQswfb.hasUnsavedSettings();
		case 6: return AppTHQswfb.hasMoreText();
		default: return true;
		}
	}

	public static void paintScreen()
	{
		switch (tableValue(0, currentScreen, 0) & 0xff)
		{
		case 1: AppTHQswfb.paintLoadingScreen(); break;
		case 2: AppTHQswfb.paintExitScreen(); break;
		case 3: AppTHQswfb.paintFrontEndLoading(); break;
		case 4: AppTHQswfb.paintThemeLoading(); break;
		case 5: AppTHQswfb.paintContinueLoading(); break;
		case 6: AppTHQswfb.paintMainMenu(); break;
		case 7: AppTHQswfb.paintDifficultyMenu(); break;
		case 8: AppTHQswfb.paintOptionsMenu(); break;
		case 9: AppTHQswfb.paintSoundMenu(); break;
		case 10: instance.paintPlaySoundMenu(); break;
		case 11: AppTHQswfb.paintHelpTopics(); break;
		case 12: instance.paintPlayHelpTopics(); break;
		case 13: AppTHQswfb.paintResetConfirm(); break;
		case 14: AppTHQswfb.paintNewGameSaving(); break;
		case 15: AppTHQswfb.paintBranchScreen(); break;
		case 16: AppTHQswfb.paintAboutPage(); break;
		case 17: AppTHQswfb.paintNewGameCheck(); break;
		case 18: instance.paintPauseMenu(); break;
		case 19: AppTHQswfb.paintHelpPage(); break;
		case 20: AppTHQswfb.paintLevelEnded(); break;
		case 21: AppTHQswfb.paintPlayHelpPage(); break;
		case 22: AppTHQswfb.paintLevelChange(); break;
		case 23: AppTHQswfb.paintTitleScreen(); break;
		case 24: AppTHQswfb.paintNewGameConfirm(); break;
		case 25: AppTHQswfb.paintFrontEndReturn(); break;
		case 26: AppTHQswfb.paintLevelLoading(); break;
		case 27: AppTHQswfb.paintWinSaving(); break;
		case 28: AppTHQswfb.paintSettingsSaving(); break;
		case 29: AppTHQswfb.paintHelpLoading(); break;
		case 30: AppTHQswfb.paintQuitSaving(); break;
		case 31: AppTHQswfb.paintPlayScreen(); break;
		case 32: AppTHQswfb.paintLevelIntro(); break;
		case 33: AppTHQswfb.paintResultsPage(); break;
		case 34: AppTHQswfb.paintGetReady(); break;
		case 35: AppTHQswfb.paintLevelLost(); break;
		case 36: AppTHQswfb.paintQuitConfirm(); break;
		case 37: AppTHQswfb.paintRetryLoading(); break;
		case 38: AppTHQswfb.paintResetSaving(); break;
		case 39: AppTHQswfb.paintTryAgain(); break;
		case 40: AppTHQswfb.paintLevelWon(); break;
		case 41: AppTHQswfb.paintGameComplete(); break;
		}
		if (currentScreen == 13 && textPager != null)
			textPager.render(graphics);
		drawSoftKey(typeCells[0], 1, 36);
		drawSoftKey(typeCells[1], 127, 40);
	}

	private static void drawSoftKey(int cell, int x, int anchor)
	{
		if (cell != -128 && tableValue(1, cell, 1) > 0)
			drawTextString(0, graphics, getItemLabel(cell), x, 143, anchor);
	}
}
