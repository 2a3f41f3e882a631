/*
 * Loads sprite and font data for a MIDlet and draws animated frames and bitmap text from it.
 * loadOutfits parses the /outfits resource into per-record frame tables (blocksA), per-image info
 * (blocksB) and palettes. refresh drives a staged loader across many calls: it counts the work,
 * then calls continueLoad within a frameDelay budget, which steps through images, audio, names and
 * events in that order. Images stream in index order from one shared /images stream (in2), so
 * index, clearFlag, missingInfo and auxBuffer carry position and reusable pixels between calls.
 * Fonts read from buffer2 draw each glyph as a frame of a sprite record through drawFrameAt.
 */
import java.io.DataInputStream;
import java.util.Timer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameCore extends MIDlet implements PlayerListener, Runnable {

	public static int frameDelay = 60;
	public static GameCore instance;
	public static final Object lock = new Object();
	public static Graphics graphics;
	public static int frameCounter;
	private static int [] tempBuffer = new int [72];
	private static final int [] frameOffsets = new int [339];
	/**
	 * Progress counters: [0] is the total number of items to load and [1] is the number done;
	 * decodeImage increments [1].
	 */
	public static int [] stats;
	/**
	 * Shared scratch buffer: it holds the /fnt bytes during loadFonts and one image's pixels (one
	 * byte per pixel) during decodeFrame.
	 */
	public static final byte [] buffer2;
	/**
	 * Stays open between loadImages calls so decoding resumes where the last call stopped; it is
	 * set to null once every index is visited.
	 */
	public static DataInputStream in2;
	public static int featureMask;
	public static int index;
	public static int bufferPos;
	/**
	 * Private copy of the last data array given to refresh, compared by differs on the next call.
	 */
	public static int [] lastSet;
	/**
	 * Stage-done flags: running2 for names, dirty for images, busy for audio and isLoaded for
	 * events; continueLoad works on the first one that is false.
	 */
	private static boolean running2;
	private static boolean dirty;
	private static boolean busy;
	private static boolean isLoaded;
	private static long lastTime;
	/**
	 * Set by the first refresh call of a cycle and cleared when the cycle completes, so the next
	 * call starts counting afresh.
	 */
	private static boolean inputBlocked;
	private static boolean finished;
	private static byte [][] blocksA;
	private static byte [][] blocksB;
	private static byte [][] imagePalettes;
	private static Image [] images;
	private static byte [] imageUsed;
	private static int imageCount;
	/**
	 * True while the current key group's pixel block has not been read from in2, so loadNextImage
	 * must skip it before the next group.
	 */
	private static boolean clearFlag;
	private static byte [] auxBuffer;
	private static int imageWidth;
	private static int imageHeight;
	/**
	 * Set after pixels are read into auxBuffer, so a later image with the same info key can reuse
	 * them instead of reading again.
	 */
	private static boolean missingInfo;
	private static byte [][] glyphBitmaps;
	private static short [][] glyphRanges;
	private static byte [][] glyphShadows;
	private static short [][] glyphShadowRanges;
	private static byte [][] fontInfo;
	private static byte [][] fontKerning;
	private static short [][] fontKerningRanges;
	private static Font [] fonts;
	public static String currentTitle;
	public static int screenHeight;
	private static long lastLoadTime;
	private static int nextIndex;
	public static int [][] valueTable;
	public static int [] animFrames;
	private Timer timer;
	private FrameTask frameTask;
	public static int soundVolume;
	public static int musicVolume;
	public static int soundLimit;
	public static int musicLimit;
	private static Thread[] threads;
	public static int counter;
	private static int [] coords;
	private static final KeyHandler clock;
	public static int tick;
	public static final int baseValue;
	public static final int stepValue;
	public static final int extraValue;
	public static boolean soundStarted;
	public static final int [] fixedTable;
	public static int [] nextCounters;
	public static int modeValue;
	public static final int limitValue;
	public static byte [] dicBuffer;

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
			isLoaded = count==0;
			if(!isLoaded){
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
			if (isLoaded) {
				stats[0] = 0;
				stats[1] = 0;
			}
			int imagesToLoad = countNewImages();
			dirty = imagesToLoad == 0;
			int audioToLoad = countPending();
			busy = audioToLoad == 0;
			int namesToLoad = countNamesToLoad();	
			running2 = namesToLoad == 0;
			stats[0] += imagesToLoad + audioToLoad + namesToLoad;
			if (neededEvent) {
				System.gc();
			}
			return false;
		}
		// While any stage is unfinished, runs steps until none remain, for one step only when
		// saveGame is false, or until frameDelay ms pass; with 60, steps stop once 60 ms have
		// elapsed since now.
		if (!(running2 && dirty && busy && isLoaded)) {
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
		if (!dirty) {
			dirty = loadImages();
		} else if (!busy) {
			openAudio();
			busy = loadNextAudio();
		} else if (!running2) {
			openNameReader();
			running2 = readNextName();
		} else if (!isLoaded) {
			isLoaded = instance.processEvents();
		} else {
			return false;
		}
		return true;
	}

	public static final void drawFrame(Graphics g, int i, int x, int y) {
		drawFrameAt(g, i, x, y, 0);
	}

	public static final void drawFrameAt(Graphics g, int i, int x, int y, int j) {
		lookupBlock(g, i, blocksA[i], x, y, j);
	}

	public static final boolean hasImage(int i) {
		return blocksA[i] != null;
	}

	/**
	 * Byte 8 holds the number of 4-byte frame entries that follow the 8-byte header.
	 */
	public static final int getFrameCount(int i) {
		return blocksA[i][8] & 0xff;
	}

	/**
	 * The byte's high bit scales the low seven bits by ten: 0x85 gives 50, 0x05 gives 5.
	 */
	public static final int getFrameDuration(int i) {
		int j = blocksA[i][3];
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
	public static final int getPixelArea(int i) {
		return getFrameCount(i) * getFrameDuration(i);
	}

	public static final int getAnchorX(int i) {
		return blocksA[i][6] & 0xff;
	}

	public static final int getAnchorY(int i) {
		return blocksA[i][7] & 0xff;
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
	 * the palettes. blocksA is not allocated here and must already have a slot for every record.
	 * Any exception is swallowed, which leaves later tables unset.
	 */
	public static final void loadOutfits() {
		try {
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
			dis.skipBytes(3);
			imageCount = dis.readUnsignedShort();
			blocksB = new byte [imageCount][];
			imageUsed = new byte [imageCount];
			images = new Image[imageCount];
			for (int i = 0; i < imageCount; i++) {
				byte b[] = new byte[5];
				// Info bytes go to positions 2–4; positions 0–1 are filled below from the record
				// that uses the image.
				readBytes(dis, b, 2, 3);
				blocksB[i] = b;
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
				byte d[] = blocksA[i] = new byte[9 + (count << 2) + 2 + (count2 << 1)];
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
					blocksB[count3][0] = a[0];
					blocksB[count3][1] = a[1];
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
	 * and counts used ones not yet decoded. Resetting index and clearFlag makes loadImages start
	 * again from the first image.
	 */
	public static final int countNewImages() {
		int i = 0;
		for (int j = 0; j < imageCount; j++) {
			imageUsed[j] = 0;
		}
		for (int j = 0; j < 256; j++) {
			if (isWide(j)) {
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
		index = 0;
		clearFlag = true;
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
				in2.close();
			} catch (Exception exception) {
			}
			in2 = null;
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
			if (in2 == null) {
				in2 = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
				in2.skipBytes(5);
			}
			int infoKey = getInfoKey(index);
			if (index != 0 && infoKey != getInfoKey(index - 1)) {
				missingInfo = false;
				if (clearFlag) {
					int count = loadData();
					in2.skipBytes(count);
				}
				clearFlag = true;
			}
			boolean reusePixels = checkRange(infoKey, index);
			if (imageUsed[index] == 1 && images[index] == null) {
				clearFlag = false;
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
	
	private static boolean isWide(int j){
		// Wanted when the record has data and either flagOf shares a bit with featureMask or the
		// index appears in lastSet.
		if(hasImage(j) && ((GameCore.flagOf(6, j, 0) & featureMask) != 0 || inLastSet(j))){
			return true;
		}
		return false;
	}
	
	/**
	 * Walks back over preceding indices with the same key while missingInfo is set; true as soon
	 * as one of them holds a decoded image.
	 */
	private static boolean checkRange(int q, int idx) {
		boolean r = false;
		if (missingInfo && idx > 0 && q == getInfoKey(idx - 1)) {
			if (!(images[idx-1] == null)) {
				r = true;
			} else {
				r = checkRange(q, idx-1);
			}
		}
		return r;
	}

	private static int getInfoKey(int idx) {
		byte bytes[] = blocksB[idx];
		// Big-endian key from info bytes 3 and 4.
		return (bytes[3] & 0xff) << 8 | bytes[4] & 0xff;
	}

	
	private static int getSubFrameCount(int idx) {
		byte bytes[] = blocksA[idx];
		int p = 9 + ((bytes[8] & 0xff) << 2);
		return (bytes[p] & 0xff) << 8 | bytes[p + 1] & 0xff;
	}
	
	/**
	 * idx is taken modulo the index count: with 3 indices, idx 4 reads entry 1 at p+4. A count of
	 * 0 throws ArithmeticException.
	 */
	private static int getSubFrame(int k, int idx) {
		byte bytes[] = blocksA[k];
		int p = 9 + ((bytes[8] & 0xff) << 2);
		int q = p + 2 + ((idx % ((bytes[p] & 0xff) << 8 | bytes[p + 1] & 0xff)) << 1);
		return (bytes[q] & 0xff) << 8 | bytes[q + 1] & 0xff;
	}

	private static int loadData() throws Exception {
		imageWidth = in2.readUnsignedShort();
		imageHeight = in2.readUnsignedShort();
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
	 * it reads width, height and pixels into buffer2, which must hold width*height bytes.
	 */
	private static final Image decodeFrame(boolean q2) throws Exception {
		byte info[] = blocksB[index];
		int j = ((info[0] & 0xff) << 8 | info[1] & 0xff);
		int paletteIndex = (info[2] & 0xff);
		if (!q2) {
			imageWidth = in2.readUnsignedShort();
			imageHeight = in2.readUnsignedShort();
			missingInfo = true;
			auxBuffer = buffer2;
			readBytes(in2, auxBuffer, 0, imageWidth * imageHeight);
		}
		byte imagePalette[] = imagePalettes[j];
		Image image = null;
		image = buildImage(auxBuffer, imageWidth, imageHeight, imagePalette, null, paletteIndex);
		return image;
	}

	/**
	 * Position is x,y plus the signed offsets in bytes 4 and 5. Bytes 6–7 give the frame size and
	 * byte 2 the anchor.
	 */
	private static final void lookupBlock(Graphics g, int i, byte block[], int x, int y, int p) {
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
			return mixC(i, c);
		} else {
			return 0;
		}
	}

	public static final int charSpacing(int i, char c) {
		if (fontInfo[i][0] == 1) {
			return mixD(i, c);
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
	private static final int loadFontTable(int fontStateIdx, byte stateTable[][], short rangeTable[][], int offset) {
		short count = readShort(buffer2, offset);
		offset += 2;
		if (count > 0) {
			rangeTable[fontStateIdx] = new short[27];
			stateTable[fontStateIdx] = new byte[count];
			int outIdx = 0;
			int numRuns = buffer2[offset++];
			for (int run = 0; run < numRuns; run++) {
				short startChar = readShort(buffer2, offset);
				offset += 2;
				short endChar = readShort(buffer2, offset);
				offset += 2;
				int runLen = endChar - startChar + 1;
				System.arraycopy(buffer2, offset, stateTable[fontStateIdx], outIdx, runLen);
				offset += runLen;
				int base = run * 3;
				rangeTable[fontStateIdx][base + 0] = (short) startChar;
				rangeTable[fontStateIdx][base + 1] = (short) endChar;
				rangeTable[fontStateIdx][base + 2] = (short) outIdx;
				outIdx += runLen;
			}

			rangeTable[fontStateIdx][24] = (short) numRuns;
			rangeTable[fontStateIdx][25] = rangeTable[fontStateIdx][0];
			rangeTable[fontStateIdx][26] = rangeTable[fontStateIdx][3 * (numRuns - 1) + 1];
		}
		return offset;
	}

	/**
	 * Parses /fnt from buffer2. Each font has glyph and shadow tables, then per menu set a list of
	 * 4-byte overrides (char, glyph, shadow), applied only for the selected set. Override
	 * characters must lie inside a run, since findRange returns -1 otherwise. fontInfo and fonts
	 * must already be allocated.
	 */
	public static final void loadFonts() {
		readResource("/fnt");
		int p = 3;
		int fontCount = buffer2[p++];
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
				byte cnt = readByte(buffer2, p);
				++p;
				for (int k = 0; k < cnt; k++) {
					if (j == getSelectedIndex()) {
						char c = readChar(buffer2, p);
						p += 2;
						byte fg = readByte(buffer2, p);
						++p;
						byte shadow = readByte(buffer2, p);
						++p;
						int rangeIndex = findRange(glyphRanges[i], c);
						glyphBitmaps[i][glyphRanges[i][rangeIndex * 3 + 2] + c - glyphRanges[i][rangeIndex * 3 + 0]] = fg;
						int shadowRangeIdx = findRange(glyphShadowRanges[i], c);
						glyphShadows[i][glyphShadowRanges[i][shadowRangeIdx * 3 + 2] + c - glyphShadowRanges[i][shadowRangeIdx * 3 + 0]] = shadow;
					} else {
						p += cnt << 2;
					}
				}
			}

		}

		fontCount = buffer2[p++];
		fontKerningRanges = new short[fontCount][];
		fontKerning = new byte[fontCount][];
		for (int state = 0; state < fontCount; state++) {
			p += 2;
			short dataLen = readShort(buffer2, p);
			p += 2;
			fontInfo[state] = new byte[dataLen];
			System.arraycopy(buffer2, p, fontInfo[state], 0, dataLen);
			p += dataLen;
			// A kerning table follows only for bitmap fonts whose byte 10 is 1.
			if (fontInfo[state][0] == 1 && fontInfo[state][10] == 1) {
				p = loadFontTable(state, fontKerning, fontKerningRanges, p);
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
	private static final int drawCharsInternal(int state, Graphics g, Object chars, int off, int len, int x, int y, int align) {

		if (len == 0) {
			return 0;
		}

		boolean isString = chars instanceof String;
		byte info[] = fontInfo[state];
		int flipBase = y + info[3];
		int kern = 0;

		byte bodyIdx = info[7];
		byte shadowIdx = info[9];
		boolean drawShadow = info[8] != 0;
		int threshold = lineHeightOf(state);
		int rawW = getAnchorX(bodyIdx);

		int shdOffsetY = info[6];

		if ((align & 8) > 0) {
			x = x - measureRange(state, chars, off, len);
		} else if ((align & 1) > 0) {
			x = x - (measureRange(state, chars, off, len) >> 1);
		}

		if ((align & 32) > 0) {
			flipBase = flipBase - threshold;
		} else if ((align & 2) > 0) {
			flipBase = flipBase - (threshold >> 1);
		} else if ((align & 64) > 0) {
			flipBase = flipBase - (threshold - info[4]);
		}

		int orgX = x;

		for (int i = off; i < off + len; i++) {
			// Each character's spacing from mixD is applied before the next one: widths 6 and 7
			// with spacing 1 give a second x of 7 and a return of 14.
			int charX = x + kern;
			char c = isString ? ((String) chars).charAt(i) : ((char[]) chars)[i];
			int rawGlyph = getGlyph(state, c);
			kern = mixD(state, c);
			if (rawGlyph == -2) {
				g.setColor(0xff0000);
				fillRectAt(g, charX, flipBase, rawW, threshold);
			} else if (rawGlyph != -1) {
				drawFrameAt(g, bodyIdx, charX, flipBase, rawGlyph);
				if (drawShadow) {
					int shadowGlyph = mixB(state, c);
					if (shadowGlyph != -1) {
						drawFrameAt(g, shadowIdx, charX, flipBase + shdOffsetY, shadowGlyph);
					}
				}
			}
			x = charX + mixC(state, c);
			// The final spacing is added only when the last character has no glyph.
			if (rawGlyph == -1 && i == off + len - 1) {
				x += kern;
			}
		}

		return len == 0 ? 0 : x - orgX;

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

	private static final int getGlyph(int state, char c) {
		byte info[] = fontInfo[state];
		byte fontStateIdx = info[11];
		short ranges[] = glyphRanges[fontStateIdx];
		int rangeIndex = findRange(ranges, c);
		if (rangeIndex >= 0) {
			// Stored glyph bytes are signed, so -2 and -1 pass through as markers.
			return glyphBitmaps[fontStateIdx][ranges[rangeIndex * 3 + 2] + c - ranges[rangeIndex * 3 + 0]];
		}
		return -1;
	}

}
