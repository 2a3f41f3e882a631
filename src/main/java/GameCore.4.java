/*
 * Runs the game's menu and status screens: a sideways-sliding item selector, text panels and
 * dialogs, a loading spinner, gauges and layered scene backgrounds, all as static helpers over
 * shared static fields. Each frame tick reads directional input: a vertical move or flag eight
 * becomes a pending key, a horizontal move starts a slide through beginTransition, and while a
 * slide runs hintIndex eases toward hintCount until resetFlagD time has passed. resetSequence
 * moves the state value by the pending step modulo the phase count and records the old value in
 * pageCount. drawSelector then reads pageCount, hintIndex and the timers, so it shows the slide as
 * of the last tick. Drawing helpers set a region with openRegion or setRegionAt and undo it with
 * popState.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameCore extends MIDlet implements PlayerListener, Runnable {
	public static int tickRate = 60;
	public static Graphics graphics;
	static public int screenWidth2;
	static public int screenHeight;
	private static int[] store = new int[18 * 4];
	public static DataInputStream dataStream;
	public static int index;
	public static int counter;
	private static boolean isOpen;
	private static boolean finished;
	private static boolean inputBlocked;
	private static boolean pendingSkip;
	public static int currentKey;
	public static int gameMode;
	public static int frameCount;
	public static final int layoutSize;
	public static int animTick;
	public static boolean showCaption;
	public static int[] valueTable;
	public static int tickCount;
	public static int iconMode;
	public static int panelState;
	public static byte currentType;
	public static boolean leftSoftEnabled;
	public static boolean rightSoftEnabled;
	public static int platformHeight;
	public static int extraValue;
	public static boolean selectionChanged;
	public static boolean listWraps;
	public static boolean stateTimerOn;
	public static byte[] levelTable;
	public static byte[] horizonTable;
	public static byte[] labelBytes;
	public static byte[] imageData;
	public static final byte[] keyTable;
	public static final byte[] levelOrder;
	public static int decorSeed;
	public static int backgroundColor;
	public static int overlayValue;
	public static final Random random;
	public static int sceneType;
	public static boolean platformShown;
	public static int lastHeaderState;
	public static int[] stateStack;
	public static int pageCount;
	public static int hintIndex;
	public static int hintCount;
	/**
	 * Step (-1, 0 or +1) that resetSequence adds to the state value; beginTransition sets it from
	 * the horizontal direction.
	 */
	public static int resetFlagA;
	public static int lastDirection;
	/**
	 * Time from getCurrentTime at which the current slide started; slide code measures elapsed
	 * time against resetFlagD from here.
	 */
	public static int lastUpdate;
	/**
	 * Slide duration in getCurrentTime units, set from the label width in beginTransition.
	 */
	public static int resetFlagD;
	public static boolean musicOn;
	public static int dotSize;
	public static String defaultString;
	private static boolean labelVisible;
	public static int shownValue;
	public static String valueLabel;
	public static boolean timerRunning;

	public static void clearMusicFlag() {
		musicOn = false;
	}

	/**
	 * Vertical input is checked before flag eight and horizontal input, and either of the first
	 * two ends the frame without advancing a slide.
	 */
	public final void tick() {
		int mode = GameCore.getModeFlags(false);
		int dy = GameCore.dirY(mode);
		// A vertical move first flushes pending work, then posts key 64 for a positive direction
		// or key 5 for a negative one.
		if (dy != 0) {
			this.flushPending();
			GameCore.flushState();
			if (dy > 0)
				GameCore.setPendingKey(64);
			else if (dy < 0)
				GameCore.setPendingKey(5);
			return;
		}
		if (GameCore.isFlagEight()) {
			GameCore.setPendingKey(5);
			return;
		}
		int dx = GameCore.dirX(mode);
		int t = GameCore.getCurrentTime();
		if (dx != 0) {
			this.beginTransition(dx, t);
		}
		// A hintCount of zero means no slide is in progress, so there is no offset to update.
		if (hintCount == 0)
			return;
		int elapsed = t - lastUpdate;
		// Once the full duration has passed the slide is committed and hintIndex and hintCount go
		// back to zero.
		if (elapsed >= resetFlagD) {
			GameCore.resetSequence();
			return;
		}
		// Maps elapsed time onto 0..127, the same units in which drawSpinner uses 128 as its
		// quarter-turn offset; e.g. elapsed 40 of duration 80 gives p = 64, which sineScale scales
		// by hintCount to give the pixel offset.
		int p = (elapsed << 7) / resetFlagD;
		hintIndex = GameCore.sineScale(p, hintCount);
	}

	public final void beginTransition(int dx, int t) {
		int phase = GameCore.getPhaseValue();
		// A phase value of zero means there are no items, and it would also be the divisor in
		// resetSequence, so nothing is started.
		if (phase == 0)
			return;
		GameCore.markDirty(true);
		resetFlagA = dx;
		lastDirection = dx;
		// Commits the new step at once: pageCount keeps the old index and the state value already
		// holds the new one, while the slide that follows is only visual.
		GameCore.resetSequence();
		int delta = t - lastUpdate;
		if (delta > resetFlagD) {
			int width = GameCore.computeLabelWidth();
			// Duration is twice the centre-to-centre distance; e.g. width 40 gives 40 * 50 * 4 /
			// 100 = 80.
			resetFlagD = width * 50 * 4 / 100;
			// The offset runs opposite to the direction, so the items drift the opposite way from
			// the step while the slide runs.
			hintCount = -width * dx;
			lastUpdate = t;
		} else {
			int width = GameCore.computeLabelWidth();
			resetFlagD = width * 50 * 4 / 100;
			hintCount = -width * dx;
			lastUpdate = t;
		}
		GameCore.flushState();
		this.flushPending();
	}

	public final void resetPosition() {
		this.lastUpdate = -1;
		GameCore.resetSequence();
		GameCore.flushState();
		this.flushPending();
	}

	private static void resetSequence() {
		// Stepping keeps the result in 0..phase-1: adding phase before the modulo keeps a -1 step
		// from going negative; e.g. phase 5, state 0, step -1 gives (5 + 0 - 1) % 5 = 4, and state
		// 4, step +1 gives 0.
		int phase = GameCore.getPhaseValue();
		GameCore.pageCount = GameCore.getStateValue();
		GameCore.setStateValue((phase
				+ (GameCore.getStateValue() + GameCore.resetFlagA))
				% phase);
		GameCore.resetFlagA = 0;
		GameCore.hintIndex = 0;
		GameCore.hintCount = 0;
	}

	/**
	 * Distance between the centres of the previous and the current item: half of each width plus
	 * the 14-pixel gap that drawSelectorItems also leaves between items.
	 */
	private static final int computeLabelWidth() {
		String a = GameCore.getText(GameCore.pageCount);
		String b = GameCore.getText(GameCore.getStateValue());
		int cellLeft = GameCore.slotIndex(false);
		int cellRight = GameCore.slotIndex(true);
		int offset1 = GameCore.textWidth(cellLeft, a);
		int offset2 = GameCore.textWidth(cellRight, b);
		return (offset1 >> 1) + (offset2 >> 1) + 14;
	}

	public static final void drawSelector(int offsetX, int row, String title,
			String subtitle, boolean highlight) {
		// While a slide runs the row is laid out from the previous index in pageCount, so
		// hintIndex shifts it smoothly; once the duration is over it is laid out from the current
		// index.
		int current = GameCore.getStateValue();
		GameCore.drawSelectorItems(row, offsetX, title, subtitle,
				GameCore.getCurrentTime() - lastUpdate > resetFlagD ? current
						: pageCount, current, GameCore.getPhaseValue(),
				highlight);
	}

	// Draws the start item and those after it to the right edge, then the
	// items before it to the left edge.
	public static final void drawSelectorItems(int row, int offsetX,
			String title, String subtitle, int startIndex, int selectedIndex,
			int count, boolean highlight) {
		if (title != null) {
			GameCore.drawLabelRow(offsetX, row - 1, title, highlight);
		}
		if (subtitle != null) {
			GameCore.drawLabelRow(offsetX, row - 2, subtitle, highlight);
		}
		// 16 pixels per row; the popState on the only exit of the loop below undoes this region.
		GameCore.setRegion(0, 95 - (row << 4), 128, 16);
		if (highlight) {
			GameCore.openRegion(1614);
		}
		int advance = 0;
		int startWidth = 0;
		// With musicOn the row rises from 1.5 to 0.5 of screenHeight over the first 200 units of
		// state time, clamped by atMost; otherwise it stays at mid-height.
		int y = musicOn ? (screenHeight * 3 >> 1)
				- GameCore.sineScale(
						(GameCore.atMost(200, GameCore.getStateTime()) << 7) / 200,
						screenHeight) : screenHeight >> 1;
		int step = 0;
		while (true) {
			// Indexes wrap modulo count, so the row repeats around when there are few items.
			int item = (startIndex + step) % count;
			String text = GameCore.getText(item);
			int font = GameCore.slotIndex(item == selectedIndex);
			int width = GameCore.textWidth(font, text);
			if (item == startIndex) {
				startWidth = width;
			}
			// Places the centre of the start item at the screen centre, shifted by the slide
			// offset.
			int x = (screenWidth2 >> 1) + advance - (startWidth >> 1) + hintIndex;
			// The first item past the right edge ends the forward pass; that item is not drawn,
			// and the backward pass fills the left side.
			if (x > screenWidth2) {
				int backAdvance = 0;
				int back = 1;
				while (true) {
					// Adding count * 100 keeps the dividend positive while stepping back; e.g.
					// count 5, start 0, back 1 gives 499 % 5 = 4.
					int prevItem = (count * 100 + startIndex - back) % count;
					String prevText = GameCore.getText(prevItem);
					int prevFont = GameCore.slotIndex(prevItem == selectedIndex);
					int prevWidth = GameCore.textWidth(prevFont, prevText);
					backAdvance += prevWidth + 14;
					int prevX = (screenWidth2 >> 1) - backAdvance
							- (startWidth >> 1) + hintIndex;
					// Stops when an item would end left of x = 0, and only here are the region
					// popped and the method left.
					if (prevX + prevWidth < 0) {
						GameCore.popState();
						return;
					}
					GameCore.drawText(prevFont, prevText, prevX + offsetX, y, 6);
					back++;
				}
			}
			GameCore.drawText(font, text, x + offsetX, y, 6);
			advance += width + 14;
			step++;
		}
	}

	/**
	 * Draws one centred line, row steps of 16 pixels, inside its own region that popState closes.
	 */
	private static void drawLabelRow(int offsetX, int row, String text,
			boolean highlight) {
		GameCore.setRegionAt(408030281744L, offsetX, -row << 4);
		if (highlight) {
			GameCore.openRegion(1614);
		}
		int slot = GameCore.slotIndex(true);
		int width = GameCore.textWidth(slot, text);
		GameCore.drawText(slot, text,
				(GameCore.screenWidth2 >> 1) - (width >> 1),
				GameCore.screenHeight >> 1, 6);
		GameCore.popState();
	}

	private static String getText(int item) {
		String text;
		// The text equal to name 54 is replaced by defaultString.
		if ((text = GameCore.getPhaseText(item)).equals(GameCore.getName(54))) {
			text = defaultString;
		}
		return text;
	}

	/**
	 * Slot 0 is used for labels and the selected item, slot 1 for the other items, so widths must
	 * be measured with the same slot that draws the text.
	 */
	private static final int slotIndex(boolean isLabel) {
		if (isLabel) {
			return 0;
		}
		return 1;
	}

	public static final boolean openPanel(int width, int height) {
		return GameCore.layoutBox(width, height);
	}

	public static final void drawPanelAt(int y) {
		GameCore.drawRepeatedRow(GameCore.graphics, 10, 8, 13, true, false,
				64 + GameCore.animTick, y + 24);
	}

	/**
	 * The dimming runs in a region of its own that is popped before the text region opens.
	 */
	public static final void showTextBox(String text, boolean isDark) {
		GameCore.openRegion(8388622L);
		if (isDark) {
			GameCore.dimBackground();
		}
		GameCore.popState();
		GameCore.setRegionAt(8388622L, 0, 0);
		GameCore.drawStatusText(0, text, 3);
		GameCore.popState();
	}

	/**
	 * Draws up to four status icons, highest slot first, stacking active ones 14 pixels apart at x
	 * 118 in the translated space; the translate is undone on the way out.
	 */
	public static final void drawStatusIcons(Graphics g) {
		if (iconMode == 0) {
			return;
		}
		g.translate(5, 3);
		int y = 0;
		for (int slot = 3; slot >= 0; slot--) {
			if (GameCore.isStatusActive(slot)) {
				GameCore.drawIcon(g, 118, y + 6, 6, slot);
				y += 14;
			}
		}
		g.translate(-5, -3);
	}

	public static final void drawMessage(String text) {
		GameCore.openRegion(1407671244029988L);
		GameCore.drawWrappedText(graphics, 0, 0, screenWidth2, screenHeight,
				text, 1, 0, 17);
		GameCore.popState();
	}

	public static final void clearNotice() {
		GameCore.showNotice(0);
	}

	public static final void showNotice(int region) {
		// -1 means no notice region, and nothing is drawn.
		if (region == -1) {
			return;
		}
		GameCore.openRegion(485339693071L);
		GameCore.openRegion(region);
		GameCore.popState();
	}

	public static final void drawSideArrow(int sprite, boolean left) {
		GameCore.openRegion(1407860222590991L);
		boolean onLeft = left;
		// Sits 4 pixels in from the chosen edge at mid-height.
		int x = left ? 4 : screenWidth2 - 4;
		GameCore.drawSprite(graphics, sprite, x, screenHeight >> 1);
		GameCore.popState();
	}

	public static final void drawSoftKeys() {
		GameCore.drawSoftKeyLabels();
	}

	public static final void drawSoftKeyLabels() {
		// The trailing 6 and 10 passed below match MIDP Graphics anchor sums for left and right
		// with vertical centring.
		String left = GameCore.getLeftSoftLabel();
		String right = GameCore.getRightSoftLabel();
		if (left != null || right != null) {
			GameCore.showNotice(0);
		}
		GameCore.setRegionAt(1407860222590991L, 0, 0);
		GameCore.drawStatusText(4, left, 6);
		GameCore.drawStatusText(4, right, 10);
		GameCore.popState();
	}

	// Eight rotating dots around the screen centre, with an optional caption
	// below them.
	public static final void drawSpinner(String text) {
		// Radius is 2.25 times the dot size; e.g. dotSize 4 gives 9.
		int radius = dotSize * 9 >> 2;
		if (text != null) {
			GameCore.drawText(0, text, 64, 64 + radius, 3);
		}
		// Turns in 8 steps, one every two frames, each 64 units, the spacing also used between
		// dots.
		int phase = (frameCount >> 1 & 7) << 9 >> 3;
		for (int dot = 7; dot >= 0; dot--) {
			// The +128 quarter-turn offset makes x the cosine partner of the y sine, so the dots
			// lie on a circle raised by 5/3 radius above the centre to leave room for the caption.
			int cx = 64 + GameCore.sineScale(phase + (dot << 9 >> 3) + 128, radius);
			int cy = 64 + GameCore.sineScale(phase + (dot << 9 >> 3), radius)
					- radius * 5 / 3;
			// Shade depends on the dot index out of 8, so colour varies around the ring.
			int color = GameCore.shadeColor(7833056, dot, 8);
			graphics.setColor(color);
			int left = cx - (dotSize >> 1);
			int top = cy - (dotSize >> 1);
			GameCore.fillRectAt(graphics, left, top, dotSize, dotSize);
			// Single pixels in the background colour cut the four corners, and the pixels next to
			// them take a mixed shade, rounding each square.
			graphics.setColor(0);
			GameCore.fillRectAt(graphics, left, top, 1, 1);
			int right = cx + (dotSize >> 1) - 1;
			int bottom = cy + (dotSize >> 1) - 1;
			GameCore.fillRectAt(graphics, right, bottom, 1, 1);
			GameCore.fillRectAt(graphics, left, bottom, 1, 1);
			GameCore.fillRectAt(graphics, right, top, 1, 1);
			int edgeColor = GameCore.shadeColor(color, 7, 10);
			graphics.setColor(edgeColor);
			GameCore.fillRectAt(graphics, left + 1, top, 1, 1);
			GameCore.fillRectAt(graphics, left, top + 1, 1, 1);
			GameCore.fillRectAt(graphics, right - 1, top, 1, 1);
			GameCore.fillRectAt(graphics, right, top + 1, 1, 1);
			GameCore.fillRectAt(graphics, left, bottom - 1, 1, 1);
			GameCore.fillRectAt(graphics, left + 1, bottom, 1, 1);
			GameCore.fillRectAt(graphics, right, bottom - 1, 1, 1);
			GameCore.fillRectAt(graphics, right - 1, bottom, 1, 1);
		}
	}

	public static final void drawBanner(Graphics g) {
		if (GameState.bannerTimer == 0) {
			return;
		}
		GameCore.textWidth(0, GameState.bannerText);
		GameCore.drawTextAt(0, g, GameState.bannerText, 63, 32, 3);
	}

	// Vertical gauge; the background shows the capacity, the foreground the
	// current value, blinking when it is low.
	public static final void drawGauge(Graphics g, boolean left) {
		int value = left ? GameState.leftValue : GameState.rightValue;
		int capacity = left ? GameState.leftCapacity : GameState.rightCapacity;
		if (left) {
			g.translate(42, 4);
		} else {
			// A capacity of Integer.MAX_VALUE hides the right gauge, and no translate is made
			// then, so none needs undoing.
			if (capacity == Integer.MAX_VALUE) {
				return;
			}
			g.translate(73, 4);
		}
		GameCore.saveClip(g);
		// Scales to 28 pixels per 80 units; e.g. capacity 80 gives 27, and the clip keeps that
		// much of the background sprite from the bottom up.
		int height = 28 * capacity / 80 - 1;
		g.setClip(0, 28 - height, 12, height);
		GameCore.drawSprite(g, left ? 41 : 43, 0, 0);
		// The foreground is skipped only when the value is at most half capacity, the tick count
		// is a multiple of three and the level is 28, which makes a low gauge blink there.
		if (value > capacity >> 1 || tickCount % 3 != 0
				|| GameCore.getLevelId() != 28) {
			// Any positive value shows at least 3 pixels; e.g. value 40 gives 28 * 40 / 80 = 14.
			int fill = GameCore.atLeast(value > 0 ? 3 : 0, 28 * value / 80);
			g.setClip(0, 28 - fill + 1, 12, fill - 1);
			GameCore.drawSprite(g, left ? 40 : 42, 0, 0);
		}
		GameCore.restoreClip(g);
		if (left) {
			g.translate(-42, -4);
			return;
		}
		g.translate(-73, -4);
	}

	public static final void drawDamageFlash() {
		// For 60 time units after the last hit, sprite 50 is stamped every 4 pixels along all four
		// edges, from 0 to 128.
		if (GameCore.getTime() - GameState.lastHitTime < 60) {
			graphics.setColor(13967360);
			for (int step = 32; step >= 0; step--) {
				GameCore.drawSprite(graphics, 50, step << 2, 0);
				GameCore.drawSprite(graphics, 50, step << 2, 124);
			}
			for (int step = 32; step >= 0; step--) {
				GameCore.drawSprite(graphics, 50, 0, step << 2);
				GameCore.drawSprite(graphics, 50, 124, step << 2);
			}
		}
	}

	public static final void drawValueRow(int row, int value, int sprite,
			String text) {
		GameCore.setShownValue(value);
		if (GameCore.isLabelDelayOver()) {
			if (sprite != -1) {
				// E.g. row 0 gives 95 - 16 - 7 = 72, high enough for one sprite above the text;
				// row 2 gives 40, so two sprites flank the text instead.
				int spriteY = 95 - (row + 1 << 4) - 7;
				if (spriteY - 7 > 52) {
					GameCore.drawSprite(graphics, 15 + sprite,
							(screenWidth2 >> 1) + animTick, spriteY);
				} else {
					int rowY = 95 - (row << 4);
					// Half the text width plus 13 places the flanking sprites just clear of the
					// label.
					int halfWidth = (GameCore.textWidth(4, text) >> 1) + 13;
					GameCore.drawSprite(graphics, 15 + sprite,
							(screenWidth2 >> 1) - halfWidth + animTick, rowY);
					GameCore.drawSprite(graphics, 15 + sprite,
							(screenWidth2 >> 1) + halfWidth + animTick, rowY);
				}
			}
			GameCore.drawLabelAtPos(row, 1, text);
			GameCore.drawLabelAtPos(row, 0, valueLabel);
		}
	}

	public static final void setShownValue(int value) {
		// The string is rebuilt only when the value changes, so formatValue is not called every
		// frame; zero shows as "-".
		if (GameCore.shownValue != value || valueLabel == null) {
			GameCore.shownValue = value;
			valueLabel = value == 0 ? "-" : GameCore.formatValue(GameCore.shownValue);
		}
	}

	public static final void drawLabelAtPos(int idx, int pos, String s) {
		// pos counts text lines above the row: the caption goes at pos 1 and the value at pos 0.
		GameCore.setRegionAt(408030281744L,
				GameCore.animTick,
				(-idx << 4) - pos
						* GameCore.getLineHeight(4));
		GameCore.drawStatusText(4, s, 3);
		GameCore.popState();
	}

	public static final boolean isLabelDelayOver() {
		// Labels wait until state time exceeds 240 and 1.2 times the slide duration has passed
		// since the last slide; e.g. duration 80 needs 96.
		if (GameCore.getStateTime() > 240
				&& GameCore.getCurrentTime() - lastUpdate > resetFlagD * 6 / 5) {
			return true;
		}
		return false;
	}

	public static final void drawSelectorScreen(int row, String title,
			String subtitle) {
		GameCore.drawHeader(56);
		GameCore.drawSelector(animTick, row, title, subtitle, false);
	}

	public static final void drawHeader(int height) {
		int top = 0;
		// With musicOn a black band is filled from y 50 and the panel has to clear it.
		if (musicOn) {
			graphics.setColor(0);
			top = 50;
			GameCore.fillRectAt(graphics, 0, 50, 128, 61);
		}
		GameCore.openPanel(113, height);
		int state = stateStack[0];
		int captionHeight = 0;
		if (showCaption) {
			captionHeight = GameCore.getLineHeight(4);
		}
		int panelY = GameCore.atLeast(2, captionHeight);
		// Without musicOn top is 0, so the panel always draws; with it, 2 + 48 = 50 fails when no
		// caption height raises panelY, and then it draws only in state 56 with soft keys or a
		// changed header state.
		if (panelY + 48 > top
				|| (GameCore.hasSoftKeys() || lastHeaderState != state)
				&& state == 56) {
			if (GameCore.isPanelVisible()) {
				GameCore.drawPanelAt(panelY);
			}
			if (showCaption) {
				GameCore.drawTextAt(4, graphics, GameCore.getName(335),
						screenWidth2 >> 1, panelY - captionHeight >> 1, 17);
			}
		}
		if (GameCore.hasSoftKeys()) {
			GameCore.drawSoftKeys();
		}
	}

	public static final void drawDialog(String text) {
		if (GameCore.hasSoftKeys()) {
			GameCore.openRegion(0);
		}
		boolean opened = GameCore.openPanel(113, 104);
		if (text != null) {
			GameCore.showTextBox(text, false);
		}
		// The frame is drawn only when openPanel reports true.
		if (opened) {
			GameCore.drawDialogFrame(4785177689456720L, -1L,
					17170433141309445L, 17170050889220101L, 0, 0, true, false);
		}
		if (GameCore.hasSoftKeys()) {
			GameCore.drawSoftKeys();
		}
	}

	public static final void drawMessageScreen(String text) {
		GameCore.drawHeader(56);
		GameCore.drawMessage(text);
	}

	public static final void drawDefaultLoading() {
		GameCore.drawLoading(GameCore.getName(1));
	}

	public static final void drawLoading(String text) {
		GameCore.drawLoadingAt(text, 104);
	}

	public static final void drawLoadingAt(String text, int height) {
		GameCore.layoutBox(128, height);
		GameCore.drawSpinner(text);
		GameCore.markDirty(true);
	}

	// Background for the given scene type; types 9 to 30 also get scattered
	// ground specks from a fixed seed.
	public static final void drawScene(Graphics g, int type, int overlayX,
			boolean detailed, boolean lowered) {
		GameCore.sceneType = type;
		g.setColor(Palette.colors[backgroundColor]);
		GameCore.fillRectAt(g, 0, 0, 128, 128);
		// Odd entries of horizonTable give the horizon as a percentage of 128 pixels; e.g. 50
		// gives 64.
		int horizon = (horizonTable[(type << 1) + 1] << 7) / 100;
		if (type <= 5) {
			if (lowered) {
				horizon -= 19;
			}
			int rowY = horizon;
			GameCore.drawTiledRow(g, rowY, 30, 32, 4);
			GameCore.drawSpriteLine(g, 29, -9, -6, rowY, 2);
			GameCore.drawTiledRow(g, rowY, 31, 32, 4);
		} else if (type <= 8) {
			int rowY = horizon;
			GameCore.drawTiledRow(g, rowY, 36, 32, 4);
			GameCore.drawSpriteLine(g, 35, -9, -6, rowY, 5);
			GameCore.drawTiledRow(g, rowY, 37, 32, 4);
		} else if (type <= 29) {
			int level = type - 9;
			// levelTable holds three entries per level: column spacing and wall height as
			// percentages of 128, then the band as a percentage of the wall height.
			int spacing = (levelTable[level * 3] << 7) / 100;
			int wallHeight;
			int bandHeight;
			if (lowered) {
				// Lowered walls sit at a fixed horizon of 55 and reach 110 pixels with no band,
				// except type 28, which keeps its table band with a shorter wall.
				horizon = 55;
				if (type == 28) {
					wallHeight = 13 + levelTable[level * 3 + 1] * 42 / 100;
					bandHeight = levelTable[level * 3 + 2] * wallHeight / 100;
				} else {
					wallHeight = 110;
					bandHeight = 0;
				}
			} else {
				wallHeight = (levelTable[level * 3 + 1] << 7) / 100;
				bandHeight = levelTable[level * 3 + 2] * wallHeight / 100;
			}
			int columns = GameCore.atLeast(1, 128 / spacing);
			// an odd column count keeps the layout symmetric
			if ((columns & 1) == 0) {
				columns++;
			}
			// E.g. spacing 25 gives 32 pixels, 128 / 32 = 4 columns, raised to 5, each 25 wide.
			int columnWidth = 128 / columns;
			g.setColor(1118498);
			GameCore.fillRectAt(g, 0, 0, 128, horizon);
			GameCore.drawBackLayer(detailed, horizon, g);
			GameCore.drawFarLayer(detailed, g, horizon);
			GameCore.drawMidLayer(detailed, g, horizon);
			GameCore.drawNearLayer(detailed, g, horizon);
			g.setColor(4672855);
			GameCore.fillRectAt(g, 0, 0, 128, horizon - wallHeight);
			g.setColor(2567735);
			GameCore.fillRectAt(g, 0, horizon - wallHeight, 128, bandHeight);
			g.setColor(3225665);
			GameCore.drawHLine(g, 0, horizon - wallHeight + bandHeight, 128);
			g.setColor(7041146);
			GameCore.fillRectAt(g, 0, horizon, 128, 128 - horizon);
			int wallTop = horizon - 5 - wallHeight;
			for (int x = 0; x < 128; x += 3) {
				GameCore.drawSprite(g, 27, x, wallTop);
				GameCore.drawSprite(g, 28, x, horizon);
			}
			for (int x = 0; x - 12 < 128; x += columnWidth) {
				int y;
				// Each column is built from sprite 26 stacked every 6 pixels down the wall height.
				for (y = wallTop; y - wallTop < wallHeight; y += 6) {
					GameCore.drawSprite(g, 26, x, y);
				}
				GameCore.drawSprite(g, 24, x, wallTop);
				g.setColor(5791336);
				GameCore.fillRectAt(g, x + 3, y + 26 - 13 - 2, columnWidth - 6,
						GameCore.atLeast(0, (wallHeight - bandHeight) * 11 / 12));
				GameCore.drawSprite(g, 25, x, horizon);
			}
		} else if (type == 30) {
			g.setColor(1118498);
			GameCore.fillRectAt(g, 0, 0, 128, horizon);
			GameCore.drawBackLayer(detailed, horizon, g);
			GameCore.drawFarLayer(detailed, g, horizon);
			GameCore.drawMidLayer(detailed, g, horizon);
			GameCore.drawNearLayer(detailed, g, horizon);
			int raise = platformHeight;
			// The deck sits platformHeight above the horizon, and the bands below are drawn from
			// it upward and from the horizon downward.
			int deckY = horizon - raise;
			g.setColor(2567735);
			GameCore.fillRectAt(g, 0, deckY, 128, 1);
			g.setColor(5791336);
			GameCore.fillRectAt(g, 0, deckY - 4, 128, 4);
			g.setColor(4672855);
			GameCore.fillRectAt(g, 0, deckY - 5, 128, 4);
			g.setColor(2567735);
			GameCore.fillRectAt(g, 0, deckY - 6, 128, 4);
			g.setColor(5791336);
			GameCore.fillRectAt(g, 0, deckY - 9, 128, 3);
			g.setColor(4672855);
			GameCore.fillRectAt(g, 0, deckY - 67, 128, 58);
			g.setColor(3225665);
			GameCore.fillRectAt(g, 0, 0, 128, deckY - 67);
			GameCore.drawPillar(g, horizon, raise, 39);
			GameCore.drawPillar(g, horizon, raise, 6);
			GameCore.drawPillar(g, horizon, raise, 89);
			GameCore.drawPillar(g, horizon, raise, 122);
			// The phase starts at half the tick count and rises by one per light, so the 5-on,
			// 5-off pattern moves along the row as ticks advance.
			int blink = tickCount >> 1;
			int lightY = horizon - raise - 5;
			for (int x = -11; x < 123; x += 8) {
				g.setColor(9371648);
				GameCore.fillRectAt(g, x, lightY, 4, 2);
				if (blink % 10 < 5) {
					g.setColor(16711680);
					GameCore.fillRectAt(g, x, lightY, 4, 1);
				}
				blink++;
			}
			g.setColor(2567735);
			GameCore.fillRectAt(g, 0, horizon - 8 - 47, 128, 3);
			g.setColor(5791336);
			GameCore.fillRectAt(g, 0, horizon - 1, 128, 1);
			g.setColor(16777215);
			GameCore.fillRectAt(g, 0, horizon - 7, 128, 6);
			g.setColor(9343900);
			GameCore.fillRectAt(g, 0, horizon - 8, 128, 1);
			g.setColor(4672855);
			GameCore.fillRectAt(g, 0, horizon - 8 - 47, 128, 1);
			g.setColor(9343900);
			GameCore.fillRectAt(g, 0, horizon - 9 - 47, 128, 1);
			g.setColor(14672358);
			GameCore.fillRectAt(g, 0, horizon - 17 - 47, 128, 8);
			g.setColor(9343900);
			GameCore.fillRectAt(g, 0, horizon - 18 - 47, 128, 1);
			g.setColor(5791336);
			GameCore.fillRectAt(g, 0, horizon - 19 - 47, 128, 1);
			g.setColor(4672855);
			g.setColor(2567735);
			GameCore.fillRectAt(g, 0, 0, 128, horizon - 18 - 47);
			g.setColor(2567735);
			GameCore.fillRectAt(g, 0, horizon, 128, 1);
			g.setColor(4672855);
			GameCore.fillRectAt(g, 0, horizon + 1, 128, 1);
			g.setColor(5791336);
			GameCore.fillRectAt(g, 0, horizon + 2, 128, 2);
			g.setColor(7633282);
			GameCore.fillRectAt(g, 0, horizon + 4, 128, 1);
			g.setColor(8883350);
			GameCore.fillRectAt(g, 0, horizon + 5, 128, 3);
			g.setColor(7633282);
			GameCore.fillRectAt(g, 0, horizon + 8, 128, 1);
			g.setColor(7041146);
			GameCore.fillRectAt(g, 0, horizon + 9, 128, 7);
			g.setColor(5791336);
			GameCore.fillRectAt(g, 0, horizon + 16, 128, raise);
			g.setColor(7041146);
			GameCore.fillRectAt(g, 0, horizon + 16 + raise, 128, 128 - horizon - 16 - raise);
			if (GameCore.getLevelId() == 28) {
				platformShown = true;
			}
		} else {
			int rowY = horizon;
			GameCore.drawTiledRow(g, rowY, 33, 32, 4);
			GameCore.drawTiledRow(g, rowY, 34, 30, 4);
			// Ground tiles repeat every 18 pixels from 23 below the horizon, starting one tile
			// left of the screen.
			for (int y = rowY + 23; y - 18 < 128; y += 18) {
				for (int x = -18; x - 18 < 128; x += 18) {
					GameCore.drawSprite(g, 32, x, y);
				}
			}
		}
		if (type >= 9 && type <= 30) {
			int top = horizon + 3;
			// Reseeding with decorSeed on every call gives the same specks each frame.
			random.setSeed(decorSeed);
			for (int n = 10; n >= 0; n--) {
				g.setColor(9343900);
				int r;
				// The low 7 bits put x in 0..127; y falls between the horizon plus 3 and the
				// bottom.
				int x = ((r = random.nextInt()) < 0 ? -r : r) & 0x7f;
				int r1;
				int y = top + ((r1 = random.nextInt()) < 0 ? -r1 : r1) % (128 - top);
				int r2;
				GameCore.fillRectAt(g, x, y, 2 + (((r2 = random.nextInt()) < 0 ? -r2 : r2) & 1), 1);
				g.setColor(3359812);
				int r3;
				GameCore.fillRectAt(g, x - 1, y + 1, 2 + (((r3 = random.nextInt()) < 0 ? -r3 : r3) & 1), 1);
				g.setColor(7041146);
				int r4;
				GameCore.fillRectAt(g, x - 1, y + 2, 3 + (((r4 = random.nextInt()) < 0 ? -r4 : r4) & 3), 1);
			}
		}
		if (detailed) {
			GameCore.drawOverlay(g, overlayX, overlayValue);
		}
	}

	public static final void drawTiledRow(Graphics g, int y, int sprite,
			int tileWidth, int count) {
		// E.g. 4 tiles of 32 give a 128 span, so a single strip centred at x = 64 covers the
		// width.
		int span = count * tileWidth;
		for (int x = span >> 1; x - (span >> 1) < 128; x += span) {
			GameCore.drawRepeatedRow(g, sprite, count, tileWidth, true, false, x, y);
		}
	}
}
