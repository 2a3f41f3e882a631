/*
 * Serves the MIDlet's shared static state: a MIDI sound bank read from the "/audio" resource, a
 * string table read from a resource whose name getStatusText2 supplies, a text-fit report, and
 * integer math and text helpers. Sounds and strings load in two stages. An index pass records byte
 * offsets. Then an open call sets dataStream, and repeated loadNextAudio or readNextName calls
 * each read one entry, sharing dataStream, counter (bytes already consumed) and index (next
 * entry). Both loaders keep only entries whose getResourceMask bits meet featureMask, so
 * featureMask must be set before counting or loading. currentIndex, currentPlayer, pendingIndex2
 * and hiddenMode let a sound be stopped and later restarted.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameCore
	extends MIDlet
	implements PlayerListener, Runnable
{
	public static int arg = 60;
	public static GameCore instance;
	public static Graphics graphics;
	public static int screenHeight;
	/**
	 * Byte offset in "/audio" of each sound's unsigned-short length field, filled by
	 * loadAudioIndex and used by loadNextAudio to skip forward.
	 */
	public static final int[] handles = new int[4];
	public static final Object[] cachedPlayers = new Object[4];
	/**
	 * Per sound: -2 means absent, -1 means it has its own MIDI data, and a value of 0 or more is
	 * the index of another entry whose player it shares.
	 */
	public static final int[] counters = new int[4];
	public static int pendingIndex2 = -1;
	private static final byte[] buffer = new byte[4];
	private static boolean running = true;
	private static boolean defaultEnabled = true;
	private static int currentIndex = -1;
	private static Object currentPlayer;
	private static boolean initialized;
	private static boolean hiddenMode;
	private static int channels = 3;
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
	public static final int[] clipBuffer = new int[129];
	public static int[] stats;
	public static final byte[] buffer2;
	public static DataInputStream dataStream;
	public static int featureMask;
	public static int index;
	public static int counter;
	public static int[] lastSet;
	private static long lastTime;
	private static boolean finished;
	private static byte[][] blocksA;
	private static byte[][] blocksB;
	private static byte[][] imagePalettes;
	private static Image[] images;
	private static byte[][] glyphBitmaps;
	private static short[][] glyphRanges;
	private static byte[][] glyphShadows;
	private static short[][] glyphShadowRanges;
	private static short[][] fontKerningRanges;
	private static Font[] fonts;
	public static int frameCounter;
	private static long mask;
	private static long frameTime;
	private static int bufPos;
	public static int levelIndex;
	public static int imageLoads;
	public static int levelNumber;
	public static int menuIndex2;
	public static int mapIndex;
	private static Image[] icons;
	public static int bufferPos;
	public static volatile int gameState2;
	private static int[] coords;
	public static int frameCount;
	public static int scrollX;
	public static final int capacity;
	public static final StringBuffer logBuffer;

	public static final boolean isPlayable() {
		return hasChannels() && running;
	}

	public static final boolean hasChannels() {
		return channels > 0;
	}

	public static final void loadAudioIndex() {
		for (int i = 0; i < 4; i++)
			counters[i] = -2;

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
					buffer[i] = (byte) (f2 | (f1 ? 2 : 0));
					byte type = is.readByte();
					// Two booleans and a type byte follow the flag, so handles[i] lands on the
					// length field. Example: the first entry present with its own data moves pos
					// from 4 to 5 to 8, so handles[0] = 8; with a 100-byte body pos becomes 110.
					pos += 3; handles[i] = pos;
					if (type == -1) {
						int len = is.readUnsignedShort();
						is.skipBytes(len);
						pos += 2 + len;
					} else {
						// An aliased sound takes whatever player its source holds now; on a first
						// load that is still null, and loadNextAudio links it again at the end.
						cachedPlayers[i] = cachedPlayers[type];
					}
					counters[i] = type;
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
					if (counters[k] == i && cachedPlayers[k] != null) {
						cachedPlayers[i] = cachedPlayers[k];
						break;
					}
				}
				if (cachedPlayers[i] == null)
					pending++;
			} else {
				clearCached(i);
				for (int k2 = i + 1; k2 < 4; k2++)
					if (counters[k2] == i)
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
					// Handles rise with the index and counter holds the current stream position,
					// so the skip distance is zero or positive only while entries are visited in
					// index order.
					dataStream.skipBytes(handles[index] - counter);
					int len = dataStream.readUnsignedShort();
					cachedPlayers[index] = instance.createPlayer(index, dataStream, len);
					counter = handles[index] + 2 + len;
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
				if ((getResourceMask(7, i, 0) & featureMask) == 0) {
					if (counters[i] == -1)
						clearCached(i);
				} else if (counters[i] >= 0) {
					cachedPlayers[i] = cachedPlayers[counters[i]];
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
	 * Stops the current sound and remembers its index in pendingIndex2 so resumePlayback can
	 * restart it. Before audio is initialized only hiddenMode is set.
	 */
	public static final void resetSequence() {
		if (!initialized && currentIndex == -1) {
			hiddenMode = true;
			return;
		}
		int index = currentIndex;
		releaseHandle();
		if (index != -1)
			pendingIndex2 = index;
		hiddenMode = true;
	}

	public static final void resumePlayback() {
		if (!initialized) {
			hiddenMode = false;
			return;
		}
		if (!hiddenMode)
			resetSequence();
		// Only a pending sound that passes isHandleFlagTwo survives. That is the test
		// realizePlayer uses to loop forever, so one-shot sounds are not replayed after a pause.
		clearStalePending();
		hiddenMode = false;
		if (pendingIndex2 != -1)
			playSound(pendingIndex2);
		pendingIndex2 = -1;
	}

	/**
	 * When the audio device returns, a looping current sound is restarted from a fresh player. If
	 * shouldPlay now rejects the sound, its player is stopped and detached instead.
	 */
	public static final void onDeviceAvailable() {
		if (currentIndex == -1)
			return;
		if (shouldPlay(currentIndex)) {
			if (isHandleFlagTwo(currentIndex)) {
				int index = currentIndex;
				releaseHandle();
				playSound(index);
			}
		} else if (currentPlayer != null) {
			stopPlayer(currentPlayer);
			instance.detachListener(currentPlayer);
			currentPlayer = null;
		}
	}

	/**
	 * True only for an own-data entry (counter -1) that is enabled itself or has some later alias
	 * enabled under featureMask; aliases never load data of their own.
	 */
	private static boolean hasPendingLoad(int index) {
		if (counters[index] == -1) {
			if ((getResourceMask(7, index, 0) & featureMask) != 0)
				return true;
			for (int i = index + 1; i < 4; i++) {
				if (counters[i] == index && (getResourceMask(7, i, 0) & featureMask) != 0)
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
			if (isHandleFlagTwo(index))
				return true;
			if (isStarted(currentPlayer))
				return true;
		}
		return false;
	}

	/**
	 * Sounds passing isHandleFlagOne follow running, the rest follow defaultEnabled, and nothing
	 * plays while channels is 0 or less.
	 */
	private static final boolean shouldPlay(int index) {
		if (!hasChannels())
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
			realizePlayer(p, isHandleFlagTwo(num));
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
			vc.setLevel(getLevel2() * 100 >> 2);
		}
	}

	public static void clearStalePending() {
		if (pendingIndex2 != -1 && !isHandleFlagTwo(pendingIndex2))
			pendingIndex2 = -1;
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
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(getStatusText2()).toString()));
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
			if ((getResourceMask(5, i, 0) & featureMask) != 0) {
				if (messages[i] == null && nameOffsets[i] != 0)
					cnt++;
			} else {
				messages[i] = null;
			}
		}return cnt;
	}

	public static final void openNameReader() {
		if (dataStream == null) {
			dataStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(getStatusText2()).toString()));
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
	 * Toggles the report: if one exists it is cleared and markDirty is called. Otherwise
	 * featureMask is set to all bits so every string loads, each record in "/$check" is tested,
	 * and the mask is restored with a reload that frees the extra strings again.
	 */
	public static final void buildReport() {
		if (localeCode != null) {
			localeCode = null;
			markDirty(true);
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
		while (index < 339 && ((getResourceMask(5, index, 0) & featureMask) == 0 || nameOffsets[index] == 0))
			index++;
	}

	/**
	 * Scores one string: maxLevel if either font lacks a glyph, defaultLevel if it cannot be
	 * broken at word ends, fadeStep if it is too tall or wide, else 0. A limit of zero disables
	 * the width or height test in the default branch.
	 */
	private static final int evaluateSample(String str,int prefixLen, int maxWidth, int flags, int bvRef, boolean monoFont, boolean dynPos)
	{
		if (getFontType(bvRef) == 1 && hasMissingGlyphs(str, bvRef))
			return maxLevel;
		if (getFontType(flags) == 1 && hasMissingGlyphs(str, flags))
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

		int methodLen = getFontType(bvRef) == 1 ? getFontLineHeight(bvRef) : method;
		int len = stringWidth(bvRef, str);
		if ((len > prefixLen && prefixLen > 0) || (methodLen > maxWidth && maxWidth > 0)) {
			return fadeStep;
		}
		return 0;
	}

	/**
	 * Lays the text into lines of bandIdx width using computeBreakOffset and countFittingChars.
	 * Each line must end after a space, '-', '_' or '|', else the result is false; a line fitting
	 * no characters ends the scan with true.
	 */
	private static final boolean matchesWords(String text, int bandIdx, int maxScale, int innerLo) {
		boolean allOk = true;
		int length = text.length();
		int pos = 0;
		int prevPos = -1;
		while (pos < length) {
			int end = prevPos = computeBreakOffset(prevPos, text, pos, maxScale, innerLo);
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
			if (off > 0)
				buf.append(text.substring(off + 6));
			else if (off == -2)
				buf.append(text);
		}
		return buf.toString();
	}

	public static final String parseHexChar(String text)
	{
		short ch = Short.parseShort(text.trim(), 16);
		return String.valueOf((char) ch);
	}

	public static final int scaleFixed(int v) {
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

	public static final int sineScale(int angle, int a1) {
		// A full turn is 512 units and each quadrant 128, so clipBuffer's 129 entries cover 0 to
		// 128 inclusive. Example: angle 300 is in quadrant 2 and gives -clipBuffer[44].
		angle &= 0x1FF;
		long v = 0L;
		// quarter-wave table lookup, mirrored for the other quadrants
		switch (angle >> 7) {
		case 0:v = clipBuffer[angle]; break;
		case 1:v = clipBuffer[256 - angle]; break;
		case 2:v = -clipBuffer[angle - 256]; break;
		case 3:v = -clipBuffer[512 - angle]; break;
		}v *= a1;
		return (int) (v >> 16);
	}

	public static final int randomMod(int v) {
		int val = 0;
		val = RandomSource.next();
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
		while (textIdx < textLen - 1) {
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
	 * >= 0 and 192 otherwise, adjusted by sinApprox of a fixed-point ratio and mirrored to 512 -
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
			angle = 64 - sinApprox(divFixed(x - absY, x + absY));
		} else {
			angle = 192 - sinApprox(divFixed(x + absY, absY - x));
		}
		if (y < 0)
			angle = 512 - angle;
		return angle;
	}

	public static final boolean isCodeValid(int i) {
		return (refresh(i, null, true, false));
	}

	public static final int getFeatureMask() {
		return featureMask;
	}

	public static final void markFinished() {
		finished = true;
	}

	public static final int readResource(String path) {
		int len = 0;
		try {
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(path));
			// A single read fills buffer2 as far as one call returns, so the count may be less
			// than the resource size; 0 is returned if anything throws.
			len = dis.read(buffer2);
			dis.close();
		} catch (Exception ignore) {
		}
		return len;
	}

	/**
	 * Walks length-prefixed blocks that end at a zero length and copies block index into buffer2.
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
					dis.readFully(buffer2, 0, len);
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

}
