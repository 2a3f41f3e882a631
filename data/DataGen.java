import java.io.*;
import java.util.*;

/**
 * Writes the game's resources: /outfits, /images, /fnt, /audio, /en and /tables (formats as the
 * loaders in GameCore read them; every multi-byte value big-endian). Run: java data/DataGen.java
 * src/main/resources
 */
public class DataGen {

	// One palette for every sprite record; index 0 is the transparent colour.
	static final int[] PALETTE = { 0x000000, 0xFFFFFF, 0xFFE060, 0xE02020, 0x601010, 0xAADEFF, 0x99FF99,
			0xEEEEEE, 0x1A1A33, 0x505070, 0x3060C0, 0xF0C090, 0x8090A0, 0x404850, 0xFF8020, 0x9040C0,
			0x203040, 0x70E0FF };
	static final int CLEAR = 0, WHITE = 1, YELLOW = 2, RED = 3, DARKRED = 4, SHAPE_BLUE = 5, SHAPE_GREEN = 6,
			SHAPE_GREY = 7, PLATE = 8, GRIDDOT = 9, ROBE = 10, SKIN = 11, STONE = 12, DARK = 13, ORANGE = 14,
			PURPLE = 15, NAVY = 16, CYAN = 17;

	// Sprite records that hold the fonts' glyph images (descriptor bytes 7 and 9).
	static final int FONT_WHITE = 0, FONT_YELLOW = 1;

	/**
	 * Glyphs for '!'..'~': a width digit, then one base-32 digit per pixel row from the top (bit
	 * w-1 = left column). Rows 0-4 hold capitals and digits, rows 5-6 descenders.
	 */
	static final String GLYPHS = "111101 355 5avava 336236 351245 44a4a5 111 212221 221112 30525 30272 2000012 3007 "
			+ "100001 311244 375557 326227 361247 361216 355711 374616 334757 371222 375757 375716 10101 201012 "
			+ "312421 30707 342124 361202 5enln8 469f99 4e9e9e 478887 4e999e 374647 374644 478b97 499f99 "
			+ "372227 411196 49aca9 344447 5hrlhh 49db99 469996 4e9e88 4699a5 4e9ea9 47861e 372222 "
			+ "499996 5hhaa4 5hhlrh 499699 5ha444 4f168f 232223 344211 231113 325 40000f 221 406997 "
			+ "48e99e 303443 417997 406f87 334744 40799716 48e999 110111 21011112 345655 222221 50ulll "
			+ "40e999 406996 40e99e88 40799711 305644 303416 327221 409997 305552 50hlla 305225 40999716 "
			+ "40f24f 332423 111111 362126 405a";

	// The 36 keypad shapes (AppTHQswfb.packedShapes): 4-bit cell numbers 1..9 from the low nibble up.
	static final int[] SHAPES = { 25, 55, 387, 5257, 79761, 1268084, 19306561, 40, 70, 919, 1811, 889, 1139,
			29011, 28985, 21143, 29465, 16743, 231235, 157762, 202313, 235591, 227685, 3622179, 4352117, 2331975,
			3698985, 4339332, 206742, 292902, 29544, 29065, 23, 57, 19, 121 };

	/** A palette-indexed image. */
	static class Img {
		final int w, h;
		final byte[] p;

		Img(int w, int h) {
			this.w = w;
			this.h = h;
			p = new byte[w * h];
		}

		Img dot(int x, int y, int c) {
			if (x >= 0 && y >= 0 && x < w && y < h)
				p[y * w + x] = (byte) c;
			return this;
		}

		Img fill(int x, int y, int fw, int fh, int c) {
			for (int j = y; j < y + fh; j++)
				for (int i = x; i < x + fw; i++)
					dot(i, j, c);
			return this;
		}

		Img line(int x0, int y0, int x1, int y1, int c) {
			int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
			for (int i = 0; i <= n; i++)
				dot(x0 + Math.round((float) (x1 - x0) * i / Math.max(n, 1)),
						y0 + Math.round((float) (y1 - y0) * i / Math.max(n, 1)), c);
			return this;
		}
	}

	static final List<Img> images = new ArrayList<Img>();
	static final byte[][] records = new byte[64][];

	static int add(Img img) {
		images.add(img);
		return images.size() - 1;
	}

	/**
	 * Sprite record with no frames, so the draw argument picks the image (modulo the list size).
	 * MIDP anchors: 20 top-left, 3 centre, 33 bottom-centre.
	 */
	static void record(int id, int anchor, int dx, int dy, int... imgs) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		try {
			d.write(new byte[] { 0, 0, (byte) anchor, 1, (byte) dx, (byte) dy, 0, 0, 0 });
			d.writeShort(imgs.length);
			for (int i : imgs)
				d.writeShort(i);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		records[id] = b.toByteArray();
	}

	static Img glyph(String code, int colour, int scale) {
		int w = code.charAt(0) - '0';
		Img img = new Img(w * scale, 8 * scale);
		for (int row = 0; row < code.length() - 1; row++)
			for (int x = 0; x < w; x++)
				if ((Character.digit(code.charAt(row + 1), 32) >> (w - 1 - x) & 1) != 0)
					img.fill(x * scale, (row + 1) * scale, scale, scale, colour);
		return img;
	}

	static Img figure(int body, int head, boolean mirror) {
		Img f = new Img(11, 20);
		f.fill(3, 0, 5, 5, head).fill(2, 1, 7, 3, head).fill(2, 5, 7, 11, body).fill(1, 7, 9, 6, body)
				.fill(2, 10, 7, 1, DARK).fill(3, 16, 2, 4, DARK).fill(6, 16, 2, 4, DARK);
		return f.fill(mirror ? 3 : 6, 2, 2, 1, head == SKIN ? DARK : RED);
	}

	static void sprites() {
		String[] glyphs = GLYPHS.split(" ");
		int[] white = new int[94], yellow = new int[94];
		for (int i = 0; i < 94; i++)
			white[i] = add(glyph(glyphs[i], WHITE, 1));
		for (int i = 0; i < 94; i++)
			yellow[i] = add(glyph(glyphs[i], YELLOW, 1));
		record(FONT_WHITE, 20, 0, 0, white);
		record(FONT_YELLOW, 20, 0, 0, yellow);

		// 7: title logo, one letter tile per frame 0..7, drawn 13 px apart.
		String title = "KEYRUNES";
		int[] logo = new int[8];
		for (int i = 0; i < 8; i++) {
			String code = glyphs[title.charAt(i) - 0x21];
			Img tile = new Img(12, 14).fill(0, 0, 12, 14, ROBE).fill(1, 1, 10, 12, NAVY);
			Img letter = glyph(code, WHITE, 2);
			int left = (12 - letter.w) / 2;
			for (int y = 2; y < 12; y++)
				for (int x = 0; x < letter.w; x++)
					if (letter.p[y * letter.w + x] != 0)
						tile.dot(left + x, y, WHITE);
			logo[i] = add(tile);
		}
		record(7, 3, 0, 0, logo);

		// 8-12: background posts and wall trim (see AppTHQswfb background drawer).
		record(8, 20, 0, 0, add(new Img(6, 5).fill(0, 0, 6, 5, STONE).fill(0, 4, 6, 1, DARK)));
		record(9, 20, 0, 0, add(new Img(6, 3).fill(0, 0, 6, 3, DARK)));
		record(10, 20, 1, 0, add(new Img(4, 6).fill(0, 0, 4, 6, STONE).fill(3, 0, 1, 6, DARK)));
		record(11, 20, 0, 0, add(new Img(3, 2).fill(0, 0, 3, 1, STONE).fill(0, 1, 3, 1, DARK)));
		record(12, 20, 0, 0, add(new Img(3, 2).fill(0, 0, 3, 1, DARK).fill(0, 1, 3, 1, STONE)));

		// 15/16: health bar fill and frame, 12 x 28 at the bar's top-left; 17: damage flash block.
		record(15, 20, 0, 0, add(new Img(12, 28).fill(2, 0, 8, 28, RED).fill(3, 0, 2, 28, ORANGE)));
		record(16, 20, 0, 0, add(new Img(12, 28).fill(0, 0, 12, 28, STONE).fill(1, 1, 10, 26, DARKRED)));
		record(17, 20, 0, 0, add(new Img(4, 4).fill(0, 0, 4, 4, RED)));

		// 18: shape icon above an enemy, 19: shape bullet; frame = shape id 0..35. Each shape is
		// drawn as lines between the cells of a 3x3 grid (cell 1 top-left, 9 bottom-right).
		int[] icons = new int[36];
		for (int s = 0; s < 36; s++) {
			Img icon = new Img(15, 15).fill(1, 0, 13, 15, PLATE).fill(0, 1, 15, 13, PLATE);
			for (int c = 0; c < 9; c++)
				icon.dot(2 + c % 3 * 5, 2 + c / 3 * 5, GRIDDOT);
			int colour = s < 7 ? SHAPE_BLUE : s < 28 ? SHAPE_GREEN : SHAPE_GREY;
			for (int v = SHAPES[s], prev = -1; v != 0; v >>= 4) {
				int cell = (v & 15) - 1;
				if (prev >= 0)
					icon.line(2 + prev % 3 * 5, 2 + prev / 3 * 5, 2 + cell % 3 * 5, 2 + cell / 3 * 5, colour);
				prev = cell;
			}
			icons[s] = add(icon);
		}
		record(18, 3, 0, 0, icons);
		record(19, 3, 0, 0, icons);

		// 20..37: player state s = 0..5 as back, middle, front layers (20 + 3s; the front layer is a
		// glow at the hand, growing with s); drawn at the feet. 38..49: enemy poses
		// 38 + 2 * pose + facing - 2, also at the feet.
		int blank = add(new Img(1, 1));
		int player = add(figure(ROBE, SKIN, false));
		for (int s = 0; s < 6; s++) {
			record(20 + 3 * s, 33, 0, 0, blank);
			record(21 + 3 * s, 33, 0, 0, player);
			record(22 + 3 * s, 33, 6, -8, s == 0 ? blank
					: add(new Img(3 + s, 3 + s).fill(0, 0, 3 + s, 3 + s, CYAN).fill(1, 1, 1 + s, 1 + s, WHITE)));
		}
		int[] enemyColours = { RED, ORANGE, PURPLE, DARKRED, RED, ORANGE };
		for (int id = 38; id < 50; id++)
			record(id, 33, 0, 0, add(figure(enemyColours[(id - 38) / 2], STONE, (id & 1) == 0)));

		// 50: spinning projectile; 51-56: dots and particles (frame picks the image).
		record(50, 3, 0, 0, add(new Img(5, 5).fill(1, 0, 3, 5, ORANGE).fill(0, 1, 5, 3, ORANGE).dot(2, 2, YELLOW)));
		record(51, 3, 0, 0, add(new Img(3, 3).fill(0, 0, 3, 3, YELLOW)));
		record(52, 3, 0, 0, add(new Img(3, 7).fill(1, 0, 1, 4, YELLOW).dot(1, 6, YELLOW)));
		record(53, 3, 0, 0, add(new Img(2, 2).fill(0, 0, 2, 2, CYAN)), add(new Img(1, 1).dot(0, 0, WHITE)),
				add(new Img(3, 3).fill(0, 0, 3, 3, ROBE)), add(new Img(2, 2).fill(0, 0, 2, 2, WHITE)));
		record(54, 3, 0, 0, add(new Img(3, 3).fill(0, 0, 3, 3, STONE)));
		record(55, 3, 0, 0, add(new Img(5, 2).fill(0, 0, 5, 2, DARK)));
		record(56, 3, 0, 0, add(new Img(3, 3).fill(0, 0, 3, 3, WHITE)), add(new Img(3, 3).fill(0, 0, 3, 3, CYAN)),
				add(new Img(2, 2).fill(0, 0, 2, 2, SHAPE_BLUE)), add(new Img(1, 1).dot(0, 0, SHAPE_GREY)));

		// Records the game does not draw get the blank image, so a stray draw is harmless.
		for (int id = 0; id < records.length; id++)
			if (records[id] == null)
				record(id, 20, 0, 0, blank);
	}

	static byte[] outfits() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[3]);
		d.writeShort(images.size());
		for (int i = 0; i < images.size(); i++) {
			d.writeByte(0); // transparent palette index
			d.writeShort(i); // pixel-block key: every image has its own block
		}
		d.writeShort(records.length);
		for (byte[] r : records)
			d.write(r);
		d.writeShort(1);
		d.writeShort(PALETTE.length);
		for (int c : PALETTE)
			d.write(new byte[] { (byte) (c >> 16), (byte) (c >> 8), (byte) c });
		return b.toByteArray();
	}

	static byte[] imagePixels() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[5]);
		for (Img img : images) {
			d.writeShort(img.w);
			d.writeShort(img.h);
			d.write(img.p);
		}
		return b.toByteArray();
	}

	/** Glyph-table layout: s2 total, s1 runs, one run ' '..'~' of signed bytes. */
	static void charTable(DataOutputStream d, boolean widths) throws IOException {
		String[] glyphs = GLYPHS.split(" ");
		d.writeShort(95);
		d.writeByte(1);
		d.writeShort(0x20);
		d.writeShort(0x7E);
		d.writeByte(widths ? 3 : -1); // space: 3 px advance, no glyph
		for (int i = 0; i < 94; i++)
			d.writeByte(widths ? glyphs[i].charAt(0) - '0' : i);
	}

	static byte[] fonts() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[3]);
		d.writeByte(1); // one glyph set
		d.writeShort(0);
		charTable(d, false); // glyphs
		charTable(d, false); // shadow glyphs (unused: shadows are off)
		d.writeByte(0); // no overrides for the one language
		d.writeByte(5);
		for (int f = 0; f < 5; f++) {
			int rec = f == 2 ? FONT_YELLOW : FONT_WHITE; // font 2 (floating labels) is yellow
			d.writeShort(0);
			d.writeShort(16);
			// type 1, -, line height 8, y shift 0, ascent 6, spacing 1, shadow dy 0, body record,
			// shadow off, shadow record, width table follows, glyph set 0, default advance 4
			d.write(new byte[] { 1, 0, 8, 0, 6, 1, 0, (byte) rec, 0, (byte) rec, 1, 0, 4, 0, 0, 0 });
			charTable(d, true);
		}
		return b.toByteArray();
	}

	/**
	 * Standard MIDI file, format 0, 96 ticks a quarter. Each voice is {channel, program, note,
	 * eighths, note, eighths, ...}; note 0 is a rest.
	 */
	static byte[] midi(int tempo, int[]... voices) throws IOException {
		List<int[]> events = new ArrayList<int[]>();
		for (int[] v : voices) {
			events.add(new int[] { 0, 0xC0 | v[0], v[1], -1 });
			for (int i = 2, t = 0; i < v.length; t += v[i + 1] * 48, i += 2)
				if (v[i] != 0) {
					events.add(new int[] { t, 0x90 | v[0], v[i], 96 });
					events.add(new int[] { t + v[i + 1] * 48 - 6, 0x80 | v[0], v[i], 64 });
				}
		}
		Collections.sort(events, new Comparator<int[]>() {
			public int compare(int[] a, int[] b) {
				return a[0] != b[0] ? a[0] - b[0] : a[1] - b[1];
			}
		});
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo });
		int last = 0;
		for (int[] e : events) {
			int delta = e[0] - last;
			last = e[0];
			if (delta > 127)
				track.write(0x80 | delta >> 7);
			track.write(delta & 127);
			track.write(e[1]);
			track.write(e[2]);
			if (e[3] >= 0)
				track.write(e[3]);
		}
		track.write(new byte[] { 48, (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("MThd");
		d.writeInt(6);
		d.write(new byte[] { 0, 0, 0, 1, 0, 96 });
		d.writeBytes("MTrk");
		d.writeInt(track.size());
		track.writeTo(d);
		return b.toByteArray();
	}

	static byte[] audio() throws IOException {
		byte[][] tunes = {
				// 0: short jingle
				midi(500000, new int[] { 0, 11, 72, 1, 76, 1, 79, 1, 84, 4 }, new int[] { 1, 33, 48, 3, 36, 4 }),
				// 1: menu tune
				midi(550000, new int[] { 0, 11, 69, 2, 72, 2, 76, 2, 74, 2, 72, 2, 71, 2, 69, 4, 67, 2, 69, 2, 71, 2,
						72, 2, 71, 2, 67, 2, 69, 4 }, new int[] { 1, 33, 45, 8, 41, 8, 43, 8, 45, 8 }),
				// 2: level music A
				midi(400000, new int[] { 0, 81, 64, 2, 67, 2, 71, 3, 69, 1, 67, 2, 66, 2, 64, 4, 62, 2, 64, 2, 66, 2,
						67, 2, 69, 4, 71, 4 }, new int[] { 1, 38, 40, 1, 40, 1, 52, 1, 40, 1, 40, 1, 52, 1, 40, 1, 50, 1,
						36, 1, 36, 1, 48, 1, 36, 1, 38, 1, 38, 1, 50, 1, 38, 1, 40, 2, 52, 2, 40, 2, 47, 2, 40, 2, 52,
						2, 40, 2, 47, 2 }),
				// 3: level music B
				midi(380000, new int[] { 0, 81, 62, 1, 65, 1, 69, 2, 67, 1, 65, 1, 64, 2, 65, 1, 67, 1, 69, 2, 72, 2,
						70, 2, 69, 1, 67, 1, 65, 2, 64, 2, 62, 4, 0, 4 }, new int[] { 1, 38, 38, 1, 50, 1, 38, 1, 50, 1,
						38, 1, 50, 1, 38, 1, 50, 1, 34, 1, 46, 1, 34, 1, 46, 1, 36, 1, 48, 1, 36, 1, 48, 1, 38, 1, 50,
						1, 38, 1, 50, 1, 33, 1, 45, 1, 33, 1, 45, 1, 38, 4, 0, 4 }) };
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[3]);
		d.writeByte(tunes.length);
		for (int i = 0; i < tunes.length; i++) {
			d.writeBoolean(true); // present
			d.writeBoolean(i > 0); // loops forever (music)
			d.writeByte(i > 0 ? 1 : 0); // bit 0: music
			d.writeByte(-1); // own data
			d.writeShort(tunes[i].length);
			d.write(tunes[i]);
		}
		return b.toByteArray();
	}

	/**
	 * Strings by id. The code and the screen tables read 0-2, 5-19, 21, 22, 25, 32, 33, 39-41,
	 * 58-62, 65-75, 78-95, 98, 99, 101-115 and 127; the other ids are written empty.
	 */
	static byte[] strings() throws IOException {
		String[] s = new String[128];
		s[0] = "Game paused";
		s[1] = "Loading";
		s[2] = "Saving";
		String[] menu = { "Options", "Help", "About", "About", "Exit", "Sound", "Difficulty", "Reset all data",
				"Yes", "No", "Select", "Back", "Resume", "Quit to menu", "OK" };
		System.arraycopy(menu, 0, s, 5, menu.length); // ids 5..19 (8 is the About page header)
		s[21] = "Pause";
		s[22] = "Next";
		s[25] = "More";
		s[32] = "Continue";
		s[33] = "New game";
		s[39] = "4/6: choose  5: select";
		s[40] = "4/6: change  8: back";
		s[41] = "5: select";
		s[58] = "Enemies carry shapes above their heads. Draw a shape on the keypad to strike every enemy "
				+ "that carries it.|Defeat all enemies to finish the level.|Enemies that reach you cost "
				+ "health. Keep an eye on the enemies at the edges of the screen: they come closer while "
				+ "you key. Use 2 and 8 to scroll this text.";
		s[59] = "Keys 1-9 are the cells of a 3x3 grid:|1 2 3|4 5 6|7 8 9|Press the keys along the lines of "
				+ "a shape, then press 0 to release it. Lines may be drawn in any order and direction.";
		s[60] = "A straight line across the grid can be keyed by its two ends: 1-3 is the same as 1-2-3.|"
				+ "Blue shapes are simple, green ones harder, grey ones the hardest.";
		s[61] = "Your health is the red bar at the top. It refills slowly while you are not hit.|"
				+ "When it runs out, the level is lost.";
		s[62] = "Every hit scores points. Strike several enemies with one shape for a bonus.|"
				+ "A higher difficulty gives more points per hit.";
		s[65] = "Level points: {0}|Score: {1}|Best: {2}";
		s[66] = "Difficulty: {0}";
		s[67] = "Erase all saved data?";
		s[68] = "Start a new game?|Saved progress will be lost.";
		s[69] = "Level complete!";
		s[70] = "Results";
		s[71] = "Get ready!";
		s[72] = "Level failed|Try again!";
		s[73] = "Quit to the main menu?";
		s[74] = "Changing level";
		s[75] = "Congratulations!";
		s[78] = "Try again?";
		s[79] = "Level {0}";
		String[] labels = { "Hit!", "Good!", "Great!", "Double hit!", "Combo!", "Triple!", "Super!", "Push!",
				"Blast!", "Bonus!", "Perfect!", "Excellent!", "Amazing!", "Close call!", "Power up!", "Wow!" };
		System.arraycopy(labels, 0, s, 80, labels.length); // ids 80..95: floating combo labels
		s[98] = "On";
		s[99] = "Off";
		s[101] = "{0}|Version {1}|A keypad shape game.";
		s[102] = "You have defeated every enemy and finished the game.|Thanks for playing!";
		String[] topics = { "How to play", "Controls", "Shapes", "Health", "Scoring" };
		System.arraycopy(topics, 0, s, 103, topics.length); // ids 103..107: help page headers
		s[108] = "Press 5 to start";
		s[109] = "Sound on";
		s[110] = "Sound off";
		s[111] = "Level";
		s[112] = "Best";
		s[113] = "Easy";
		s[114] = "Normal";
		s[115] = "Hard";
		s[127] = "You were hit!"; // an enemy reached the player

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[3]);
		d.writeShort(s.length);
		for (int id = 0; id < s.length; id++) { // ascending ids
			ByteArrayOutputStream utf = new ByteArrayOutputStream();
			new DataOutputStream(utf).writeUTF(s[id] == null ? "" : s[id]);
			d.writeShort(id);
			d.writeShort(utf.size());
			utf.writeTo(d);
		}
		return b.toByteArray();
	}

	static void table(DataOutputStream d, int cols, int[][] rows) throws IOException {
		d.writeShort(1 + 4 * cols * rows.length);
		d.writeByte(cols);
		for (int[] r : rows)
			for (int v : r)
				d.writeInt(v);
	}

	static int[][] filled(int rows, int value) {
		int[][] t = new int[rows][1];
		for (int[] r : t)
			r[0] = value;
		return t;
	}

	/**
	 * Wave table for a level group: rows {stage, template, delay s, max count, slot mask}. The
	 * group's first level plays rows 0..a-1, the next 0..b-1, the third 0..c-1 (a row above the
	 * current level ends the wave); later rows are never reached. Delays grow by step seconds.
	 */
	static int[][] waves(int group, int rows, int a, int b, int c, int step, int[] templates) {
		int[][] t = new int[rows][];
		for (int j = 0; j < rows; j++)
			t[j] = new int[] { 3 * group + (j < a ? 0 : j < b ? 1 : j < c ? 2 : 3), templates[j % templates.length],
					2 + j * step, group < 2 ? 1 : 2 - j % 2, 0xFF };
		return t;
	}

	/**
	 * Screen cells {type, label string (-1 none), target screen (-1 stays), action}. Types: 0 left
	 * soft key, 1 right soft key, 2 menu item, 3 target once a list value is chosen, 4 target of
	 * events 66/64, 5 target of events 62/65 and of the timeout. Actions are the numbers of
	 * GameCore.dispatchAction: 4 startNewGame, 9 pauseLevel, 10 endLevel, 11 retryLevel, 17 turnSoundOn, 18 turnSoundOff, 19 toggleSound, 22 choose, 23 more.
	 */
	static final int[][] CELLS = { { 0, 15, -1, 22 }, { 2, 33, 4, 0 }, { 2, 32, 7, 0 }, { 2, 5, 30, 0 },
			{ 2, 6, 37, 0 }, { 2, 7, 40, 0 }, { 2, 9, 41, 0 }, { 5, -1, 1, 0 }, { 5, -1, 2, 0 }, { 0, 19, 3, 0 },
			{ 5, -1, 6, 4 }, { 5, -1, 5, 0 }, { 0, 13, 6, 4 }, { 1, 16, 3, 0 }, { 5, -1, 8, 0 }, { 0, 22, 9, 0 },
			{ 5, -1, 10, 0 }, { 5, -1, 11, 0 }, { 5, -1, 13, 0 }, { 1, 21, 14, 9 }, { 5, -1, 21, 0 },
			{ 4, -1, 29, 0 }, { 2, 17, 13, 0 }, { 2, 10, 15, 0 }, { 2, 6, 16, 0 }, { 2, 18, 18, 0 },
			{ 1, 16, 13, 0 }, { 0, 98, -1, 17 }, { 1, 99, -1, 18 }, { 4, -1, 42, 0 }, { 3, -1, 17, 0 },
			{ 1, 16, 14, 0 }, { 1, 16, 16, 0 }, { 0, 13, 19, 10 }, { 5, -1, 20, 0 }, { 5, -1, 3, 0 },
			{ 5, -1, 27, 0 }, { 5, -1, 22, 0 }, { 0, 22, 23, 0 }, { 0, 22, 24, 0 }, { 5, -1, 25, 0 },
			{ 5, -1, 26, 0 }, { 0, 19, 20, 0 }, { 0, 22, 28, 0 }, { 0, 13, 12, 11 }, { 1, 14, 20, 0 },
			{ 2, 10, 33, 0 }, { 2, 11, 34, 0 }, { 2, 12, 35, 0 }, { 1, 16, 31, 0 }, { 5, -1, 32, 0 },
			{ 0, 15, -1, 19 }, { 1, 16, 30, 0 }, { 3, -1, 30, 0 }, { 0, 13, 36, 0 }, { 5, -1, 38, 0 },
			{ 3, -1, 39, 0 }, { 1, 16, 38, 0 }, { 5, -1, 14, 0 }, { 0, -1, -1, 0 }, { 0, -1, -1, 0 }, { 0, -1, -1, 0 },
			{ 0, -1, -1, 0 }, { 0, 25, -1, 23 } };

	/**
	 * Screens {draw hook, tick hook, enter action, exit action, leave action, timeout ms, mode, list,
	 * text, text box, cells...}; hook, action and text numbers are those of GameCore's paintScreen,
	 * tickScreen, dispatchAction and providerText switches. Screen 13 is play.
	 */
	static final int[][] SCREENS = {
			{ 1, 7, 0, 0, 0, 0, 0, 0, 0, 0, 7 }, // 0 boot: load settings and progress
			{ 3, 8, 0, 0, 0, 0, 0, 0, 0, 0, 8 }, // 1 front-end resources
			{ 23, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9 }, // 2 title notice
			{ 6, 1, 1, 20, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6 }, // 3 main menu
			{ 17, 0, 0, 0, 0, 1, 0, 0, 0, 0, 10, 11 }, // 4 new game: confirm if a game can be continued
			{ 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 13 }, // 5 confirm new game
			{ 14, 10, 6, 0, 0, 0, 0, 0, 0, 0, 14 }, // 6 save the new game
			{ 5, 5, 6, 0, 0, 0, 0, 0, 0, 0, 14 }, // 7 continue: load progress
			{ 32, 0, 13, 0, 0, 2500, 0, 0, 7, 1, 15 }, // 8 level intro
			{ 4, 9, 0, 0, 0, 0, 0, 0, 0, 0, 16 }, // 9 level theme resources
			{ 26, 6, 0, 0, 0, 0, 0, 0, 0, 0, 17 }, // 10 load and build the level
			{ 34, 0, 0, 0, 0, 1500, 0, 0, 0, 0, 18 }, // 11 get ready
			{ 37, 6, 0, 0, 0, 0, 0, 0, 0, 0, 17 }, // 12 rebuild the level for a retry
			{ 31, 3, 8, 0, 0, 0, 0, 0, 0, 0, 19, 20, 21 }, // 13 play
			{ 18, 1, 3, 16, 0, 0, 0, 0, 0, 0, 0, 22, 23, 24, 25, 26 }, // 14 pause menu
			{ 10, 2, 0, 0, 0, 0, 0, 0, 0, 0, 22, 23, 24, 25, 27, 28, 29 }, // 15 sound in play
			{ 12, 1, 0, 0, 0, 0, 1, 2, 0, 0, 0, 30, 31 }, // 16 help topics in play
			{ 21, 0, 0, 0, 0, 0, 0, 0, 4, 0, 32 }, // 17 help page in play
			{ 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, 31 }, // 18 confirm quit
			{ 30, 10, 0, 0, 0, 0, 0, 0, 0, 0, 34 }, // 19 save progress on quit
			{ 25, 8, 7, 0, 0, 0, 0, 0, 0, 0, 35 }, // 20 back to the front end
			{ 20, 0, 0, 0, 0, 700, 0, 0, 0, 0, 36, 37 }, // 21 level ended: won or lost
			{ 40, 0, 5, 12, 10, 3000, 0, 0, 0, 0, 38 }, // 22 level won
			{ 33, 0, 0, 0, 0, 0, 0, 0, 6, 0, 39, 63 }, // 23 results page
			{ 27, 10, 0, 0, 0, 0, 0, 0, 0, 0, 40 }, // 24 save progress after a win
			{ 15, 0, 0, 0, 0, 1, 0, 0, 0, 0, 14, 41 }, // 25 next level or game complete
			{ 41, 0, 0, 0, 0, 0, 0, 0, 2, 1, 42 }, // 26 game complete
			{ 35, 0, 0, 0, 10, 3000, 0, 0, 5, 1, 43 }, // 27 level lost
			{ 39, 0, 0, 0, 0, 0, 0, 0, 0, 0, 44, 45 }, // 28 try again?
			{ 22, 0, 10, 0, 0, 1500, 0, 0, 0, 0, 14 }, // 29 level changed by a cheat
			{ 8, 1, 2, 16, 0, 0, 0, 0, 0, 0, 0, 46, 47, 48, 49 }, // 30 options
			{ 15, 0, 0, 0, 0, 1, 0, 0, 0, 0, 35, 50 }, // 31 leave options: save settings if changed
			{ 28, 11, 0, 0, 0, 0, 0, 0, 0, 0, 35 }, // 32 save settings
			{ 9, 2, 0, 0, 15, 0, 0, 0, 0, 0, 46, 47, 48, 51, 52 }, // 33 sound
			{ 7, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 52, 53 }, // 34 difficulty
			{ 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 54, 52 }, // 35 confirm reset
			{ 38, 4, 0, 0, 0, 0, 0, 0, 0, 0, 35 }, // 36 reset all data
			{ 29, 12, 0, 0, 0, 0, 0, 0, 0, 0, 55 }, // 37 load help texts
			{ 11, 1, 0, 14, 0, 0, 1, 2, 0, 0, 0, 56, 13 }, // 38 help topics
			{ 19, 0, 0, 0, 0, 0, 0, 0, 3, 0, 57 }, // 39 help page
			{ 16, 0, 0, 0, 0, 0, 0, 0, 1, 0, 13 }, // 40 about
			{ 2, 0, 21, 0, 0, 0, 0, 0, 0, 0 }, // 41 exit
			{ 28, 11, 0, 0, 0, 0, 0, 0, 0, 0, 58 } }; // 42 save settings changed in play

	/** Conditions {screen, cell, condition}: 1 canContinue, 2 isGameComplete, 3 isLevelWon, 4 isLevelLost, 5 hasUnsavedSettings, 6 hasMoreText. */
	static final int[][] CONDITIONS = { { 3, 2, 1 }, { 4, 11, 1 }, { 21, 36, 4 }, { 21, 37, 3 }, { 25, 41, 2 },
			{ 31, 50, 5 }, { 23, 63, 6 } };

	/** Packs SCREENS into table 0 rows: actions over draw hook, timeout over tick hook, mode word, mask. */
	static int[][] screens() {
		int[][] t = new int[SCREENS.length][];
		for (int i = 0; i < t.length; i++) {
			int[] s = SCREENS[i];
			long mask = 0;
			for (int c = 10; c < s.length; c++)
				mask |= 1L << s[c];
			t[i] = new int[] { s[3] << 24 | s[2] << 16 | s[4] << 8 | s[0], s[5] << 16 | s[1],
					s[9] << 24 | s[8] << 16 | s[7] << 8 | s[6], (int) mask, (int) (mask >>> 32) };
		}
		return t;
	}

	static int[][] conditions() {
		int[][] t = new int[CONDITIONS.length][];
		for (int i = 0; i < t.length; i++)
			t[i] = new int[] { CONDITIONS[i][0] | CONDITIONS[i][1] << 16, CONDITIONS[i][2] };
		return t;
	}

	static byte[] tables() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		int[][] none = new int[0][];
		table(d, 5, screens()); // 0: screens
		table(d, 4, CELLS); // 1: cells
		table(d, 1, none); // 2: unused
		table(d, 1, none); // 3: unused
		table(d, 2, conditions()); // 4: cell conditions, keyed screen | cell << 16
		table(d, 1, filled(339, -1)); // 5: string group masks
		table(d, 1, filled(256, -1)); // 6: sprite-record group masks
		table(d, 1, filled(4, -1)); // 7: sound group masks
		// 8: enemy templates {min gap, max gap (100 ms), speed 1-5, wait low, wait high, move low,
		// move high (100 ms), width 1-3, shots, shape groups (bit k = group 3+k, 0 = any)}
		table(d, 10, new int[][] { { 15, 30, 3, 15, 30, 10, 20, 1, 1, 1 }, { 15, 30, 3, 15, 30, 10, 20, 1, 1, 3 },
				{ 12, 25, 3, 12, 25, 8, 18, 2, 1, 6 }, { 12, 25, 2, 10, 20, 8, 16, 2, 1, 12 },
				{ 10, 20, 2, 10, 20, 6, 14, 2, 2, 24 }, { 10, 20, 1, 8, 16, 6, 12, 1, 1, 3 },
				{ 15, 30, 4, 12, 24, 10, 20, 3, 2, 14 } });
		// 9-18: wave tables; Unit.initWave uses 9, 10, 12, 13, 15, 16, 18 for levels 0-2, 3-5, ...,
		// 18, with the row counts of Unit.waveCounts.
		int[][] pools = { { 0, 0, 1 }, { 0, 1, 5 }, { 1, 2, 5 }, { 2, 3, 6 }, { 2, 3, 4 }, { 3, 4, 6 }, { 4, 6, 3 } };
		int[][] plays = { { 5, 8, 9, 4 }, { 9, 12, 15, 3 }, { 5, 7, 9, 5 }, { 8, 10, 12, 4 }, { 9, 11, 13, 4 },
				{ 11, 13, 15, 4 }, { 10, 10, 10, 4 } }; // {a, b, c, step} per group
		int[] rowCounts = { 9, 25, 0, 11, 27, 0, 14, 23, 0, 10 };
		for (int t = 0, g = 0; t < 10; t++)
			if (rowCounts[t] == 0)
				table(d, 5, none);
			else {
				int[] p = plays[g];
				table(d, 5, waves(g, rowCounts[t], p[0], p[1], p[2], p[3], pools[g]));
				g++;
			}
		d.writeShort(0);
		return b.toByteArray();
	}

	static void write(String dir, String name, byte[] data) throws IOException {
		FileOutputStream f = new FileOutputStream(new File(dir, name));
		f.write(data);
		f.close();
		System.out.println(name + ": " + data.length + " bytes");
	}

	public static void main(String[] args) throws IOException {
		String dir = args.length > 0 ? args[0] : "src/main/resources";
		new File(dir).mkdirs();
		sprites();
		write(dir, "outfits", outfits());
		write(dir, "images", imagePixels());
		write(dir, "fnt", fonts());
		write(dir, "audio", audio());
		write(dir, "en", strings());
		write(dir, "tables", tables());
	}
}
