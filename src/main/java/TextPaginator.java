/*
 * Lays out a string as wrapped lines inside a box and shows it one page at a time, in three
 * behaviours chosen by mode: 1 scrolls pixel by pixel, 2 reveals the page character by character,
 * and any other mode steps through lines on a held direction. The text, the line cache and the
 * scroll position are static and shared by every instance, so only one text is active at once,
 * while each instance keeps its own box, fonts and flags. init must run before setText, which
 * clears the cache, resets the position and calls layout. After that, scroll runs each tick,
 * advance runs on a page action and render draws.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPaginator {
	public static int startIndex;
	public static int itemCount;

	private static String text;
	private static int textLength;
	private static int textOffset;
	/**
	 * Character count of each wrapped line, indexed by absolute line number from the start of the
	 * text; -1 marks a line not yet measured, and layout fills entries lazily, so the text is
	 * capped at 128 lines.
	 */
	private static short[] lineLengths = new short[128];

	private static int pixelScroll;

	private static int revealOffset;
	private static boolean moreText;
	private static boolean isRtl;
	/**
	 * scrollOffset is the pixel shift of the top line and rests at -1, which makes layout's height
	 * budget start at 0; revealLine, revealedChars and revealOffset track the line being revealed
	 * in mode 2, and pixelOffset is that line's y.
	 */
	private static int scrollOffset, revealedChars, scrollTarget, revealLine, pixelOffset;
	private int fontB, fontA, moreCell, boxHeight, boxWidth;
	private static int lastTick;
	public long box;
	public int mode;
	private boolean autoScroll = false;
	public boolean centered = false;
	public boolean circular = false;
	public boolean snapToEnd = false;

	public TextPaginator(int mode) {
		this.mode = mode;
	}

	public final void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
		// Restarting lastTick keeps time spent before the switch out of the first scroll step.
		lastTick = GameCore.getCurrentTime();
	}

	public static final int getPixelScroll() {
		return pixelScroll;
	}



	public static final void setScrollTarget(int target) {
		scrollTarget = target;
	}

	public final void render(Graphics graphics) {
		this.renderAt(graphics, 0, 0);
	}

	private void renderAt(Graphics graphics, int x, int y) {
		// This setRegionAt must be paired with the popRegion at the end.
		GameCore.setRegionAt(this.box, x, y);
		// The centered flag selects between the two anchor constants passed to drawText.
		int anchor = this.centered ? 17 : 20;
		// In mode 2, while a line is still being revealed, finished lines are drawn in one call
		// and the current line is drawn separately with revealedChars.
		if (this.mode == 2 && !this.atEnd()) {
			// The finished lines above the reveal line are repainted only on a full paint;
			// otherwise just the growing line is redrawn.
			if (GameCore.isFullPaint()) {
				AppTHQswfb.drawText(graphics, 0, 0, text, textOffset,
						lineLengths, -1, startIndex,
						revealLine - startIndex, this.fontA, this.fontB,
						anchor, isRtl);
			}

			AppTHQswfb.drawText(graphics, 0, pixelOffset, text,
					revealOffset, lineLengths, revealedChars, revealLine, 1,
					this.fontA, this.fontB, anchor, isRtl);
		} else {
			// At rest scrollOffset is -1, so the text starts at y 0 plus any pending pixelScroll
			// lead-in; with pixelScroll 20 it is drawn at y 20.
			AppTHQswfb.drawText(graphics, 0,
					scrollOffset + pixelScroll + 1, text, textOffset,
					lineLengths, -1, startIndex, itemCount,
					this.fontA, this.fontB, anchor, isRtl);
		}

		GameCore.popRegion();
	}

	public final void advance() {
		if (!this.atEnd()) {
			// Skips to the last visible line: its start offset accumulates the lineLengths of every
			// line passed over.
			for (int i = revealLine; i < startIndex + itemCount - 1; ++i) {
				revealOffset += lineLengths[i];
			}

			revealLine = startIndex + itemCount - 1;
			revealedChars = lineLengths[revealLine];
		} else {
			// In autoScroll mode, a pending pixel lead-in is cancelled first; only a second advance
			// moves the page.
			if (this.autoScroll && pixelScroll > 0) {
				pixelScroll = 0;
			} else {
				// Pages forward by the number of lines the last layout fitted.
				startIndex += itemCount;
				if (this.mode == 2) {
					revealedChars = 0;

					// revealOffset moves over the rest of the old page so it again marks the text
					// offset of revealLine, which restarts at the top with pixelOffset 0.
					for (int i = revealLine; i < startIndex; ++i) {
						revealOffset += lineLengths[i];
					}

					revealLine = startIndex;
					pixelOffset = 0;
				}

				// In mode 1 itemCount also counts a partly visible last line, so stepping back one
				// line shows that cut line again at the top of the new page.
				if (this.mode == 1) {
					scrollOffset = -1;
					--startIndex;
				}
			}

			this.layout();
		}

		// Restarting lastTick also restarts mode 2's character timing from this moment.
		lastTick = GameCore.getCurrentTime();
		AppTHQswfb.setDirty(true);
	}

	/**
	 * Only mode 2 can be mid-line; every other mode is always at the end. Example: startIndex 3,
	 * itemCount 4, revealLine 6, revealedChars equal to lineLengths[6] gives true.
	 */
	public final boolean atEnd() {
		boolean result = true;
		if (this.mode == 2) {
			boolean lastLine = revealLine == startIndex + itemCount - 1;
			boolean lineDone = revealedChars >= lineLengths[revealLine];
			result = lastLine && lineDone;
		}

		return result;
	}

	public static boolean hasMore() {
		return moreText;
	}

	public static boolean hasPrevious() {
		return startIndex > 0 || scrollOffset < -1;
	}

	public final int getMoreCell() {
		// Returns -128 in autoScroll mode, or when the text is exhausted and the page is fully revealed.
		return hasMore() || !this.atEnd() ? (this.autoScroll ? -128
				: this.moreCell) : -128;
	}

	public final void init(long box, int fontB, int fontA, int moreCell) {
		this.box = box;
		this.boxWidth = AppTHQswfb.getRectWidth(box);
		this.boxHeight = AppTHQswfb.getRectHeight(box);
		this.fontB = fontB;
		this.fontA = fontA;
		startIndex = 0;
		textOffset = 0;
		moreText = true;
		this.moreCell = moreCell;
		// Cached line lengths depend on boxWidth, so a new box clears them; the scroll offsets are
		// left for setText's reset.
		clearWidths();
	}

	public final void setText(String value) {
		text = value;
		textLength = value.length();
		isRtl = AppTHQswfb.isRtl(value);
		// Lengths measured for the previous text no longer apply, so they are cleared before reset
		// and a fresh layout.
		clearWidths();
		this.reset();
		this.layout();
	}

	public static void clearText() {
		text = null;
	}

	public final void scroll() {
		switch (this.mode) {
		case 1:
			this.updateSmooth();
			break;
		case 2:
			this.updatePaged();
			break;
		default:
			this.scrollStep();
		}

	}

	private void layout() {
		// The boxHeight budget starts from the current sub-line offset, so a partly scrolled first
		// line still counts.
		int used = scrollOffset + 1;
		itemCount = 0;
		recomputeOffset();

		int pos = textOffset;

		int font = -1;
		// Stops when the text runs out, the height budget is spent or the 128-line cache is full.
		while (pos < textLength && used < this.boxHeight
				&& startIndex + itemCount < 128) {
			font = GameCore.getLineFont(font, text, pos, this.fontA,
					this.fontB);
			// Only unmeasured lines are measured, so scrolling back reuses earlier widths.
			if (lineLengths[startIndex + itemCount] < 0) {
				lineLengths[startIndex + itemCount] = (short) GameCore
						.countFittingChars(font, this.boxWidth, text, pos);
			}

			used += GameCore.getLineHeight(font) + 0;
			// Example with boxHeight 40, 12-pixel lines and scrollOffset -1: used runs 12, 24, 36,
			// 48; mode 2 keeps 3 lines because 48 exceeds 40, while mode 1 counts the fourth as
			// well so its top part is shown.
			if (mode == 1 ? used < boxHeight : used <= boxHeight) {
				pos += lineLengths[startIndex + itemCount];
				if (mode != 1) {
					itemCount++;
				}
			}

			if (mode == 1) {
				itemCount++;
			}

			int lineStart = pos - lineLengths[startIndex + itemCount - 1];
			int found = AppTHQswfb.findChar(text, 'p', lineStart, pos);
			// With snapToEnd, a page ends after the first line that contains the character 'p'.
			if (found >= lineStart && found < pos && this.snapToEnd) {
				break;
			}
		}

		// Running out of text or cache clears moreText, except in circular mode 1 while textOffset
		// is still inside the text, where scrolling continues until the top line passes the end.
		if (pos >= textLength || startIndex + itemCount >= 128) {
			if (this.mode != 1 || !this.circular || textOffset >= textLength) {
				setMoreText(false);
				return;
			}

			setMoreText(true);
		} else {
			setMoreText(true);
		}

	}

	/**
	 * textOffset is the sum of lineLengths before startIndex, so each of those lines must already be
	 * measured.
	 */
	private static void recomputeOffset() {
		textOffset = 0;

		for (int i = 0; i < startIndex; ++i) {
			textOffset += lineLengths[i];
		}

	}

	private void scrollStep() {
		// A negative result skips the step, so holding a direction repeats only at the 800 ms
		// interval.
		int now = AppTHQswfb.checkInterval(lastTick, 800);
		if (now < 0) {
			return;
		}
		int direction = AppTHQswfb.getHeldDirection();

		int oldStart = startIndex;
		// Direction 1 goes back and 4 goes forward, by one line or, with snapToEnd, by a page.
		if (direction == 1) {
			if (this.snapToEnd) {
				moveBackLines();
			} else {
				startIndex--;
			}
		} else if (direction == 4) {
			if (this.snapToEnd) {
				startIndex += itemCount;
			} else {
				startIndex++;
			}
		}

		if (startIndex < 0) {
			startIndex = 0;
		} else if (startIndex > oldStart && !hasMore()) {
			startIndex = oldStart;
		}

		if (startIndex != oldStart) {
			layout();
			AppTHQswfb.setDirty(true);
			lastTick = now;
		}

	}

	private void moveBackLines() {

		int pos = textOffset;
		int font = GameCore.getLineFont(-1, text, pos, fontA,
				fontB);

		int used = 0 + GameCore.getLineHeight(font) + 0;

		// Walks back line by line until boxHeight fills or the start is reached, stopping just
		// before a second line that contains 'p'.
		for (boolean seenBreak = false; used <= boxHeight
				&& startIndex > 0; used += GameCore.getLineHeight(GameCore.getLineFont(-1, text, pos, fontA,
						fontB)) + 0) {
			// Lines before startIndex were measured by earlier layouts as the view moved past
			// them, so their cached lengths can be read here.
			int lineStart = pos - lineLengths[startIndex - 1];
			int found = AppTHQswfb.findChar(text, 'p',
					lineStart, pos);
			if (found >= lineStart && found < pos) {
				if (seenBreak) {
					break;
				}

				seenBreak = true;
			}

			--startIndex;
			pos = lineStart;

		}

	}

	private void updateSmooth() {
		if (this.autoScroll) {
			int now = GameCore.getCurrentTime();
			if (hasMore()) {
				int elapsed = now - lastTick;
				// Moves one pixel per elapsed frame delay, and at least one, so a slow tick
				// catches up.
				int step = GameCore.max(elapsed / GameCore.frameDelay, 1);
				lastTick = now;
				if (pixelScroll > 0) {
					pixelScroll -= step;
				} else {
					scrollOffset -= step;

					int font = GameCore.getLineFont(-1, text, textOffset, fontA, fontB);
					int lineH = GameCore.getLineHeight(font) + 0;

					// Once the top line has scrolled fully off, the next line becomes the top; for
					// example, line height 12 and scrollOffset -13 give startIndex+1 and
					// scrollOffset -1.
					if (lineH + scrollOffset < 0) {
						startIndex++;
						scrollOffset = lineH + scrollOffset;
					}
				}

				layout();
				AppTHQswfb.setDirty(true);
			}
		} else {

			int direction = AppTHQswfb.getHeldDirection();
			int previousOffset = scrollOffset;
			int previousScroll = pixelScroll;
			int font = GameCore.getLineFont(-1, text, textOffset, fontA, fontB);

			int lineH = GameCore.getLineHeight(font) + 0;

			// A pending lead-in is used up before the text itself moves, 2 pixels per call.
			if (pixelScroll > 0) {
				if (direction == 1 && hasPrevious()) {
					pixelScroll += 2;
				} else if (direction == 4 && hasMore()) {
					pixelScroll -= 2;
				}
			} else if (direction == 1 && hasPrevious()) {
				scrollOffset += 2;
			} else if (direction == 4 && hasMore()) {
				scrollOffset -= 2;
			}

			if (scrollOffset != previousOffset) {
				if (scrollOffset < previousOffset) {
					if (hasMore()) {
						if (lineH + scrollOffset < 0) {
							startIndex++;
							scrollOffset += lineH;
						}
					} else {
						// Scrolling down with no more text is undone.
						scrollOffset = previousOffset;
					}
				} else if (scrollOffset >= 0) {
					if (startIndex > 0) {
						startIndex--;
						// textOffset must point at the new top line before its font and height are
						// read.
						recomputeOffset();

						int backFont = GameCore.getLineFont(-1, text,
								textOffset, fontA, fontB);

						int backH = -GameCore.getLineHeight(backFont) - 0;

						// The previous line starts above the box by its own height; for example,
						// scrollOffset 0 with a 12-pixel line gives -12.
						scrollOffset += backH;
					} else {
						// At the first line the scroll rests at -1.
						scrollOffset = -1;
					}
				}
			}

			if (scrollOffset != previousOffset || pixelScroll != previousScroll) {
				layout();
				AppTHQswfb.setDirty(true);
			}
		}
	}

	private void updatePaged() {
		if (!this.atEnd()) {
			boolean lineDone = revealedChars >= lineLengths[revealLine];
			// A finished line is followed by the next one, placed below it by the finished line's
			// font height.
			if (lineDone) {
				revealedChars = 0;
				int font = GameCore.getLineFont(-1, text, revealOffset, fontA, fontB);

				pixelOffset += GameCore.getLineHeight(font) + 0;

				revealOffset += lineLengths[revealLine];
				++revealLine;
			} else {
				int now = GameCore.getCurrentTime();
				// Characters appear at one per 30 ms, and lastTick moves only when at least one is
				// added, so shorter intervals add up; 75 ms adds 2.
				int step = (now - lastTick) / 30;
				revealedChars = GameCore.min(
						revealedChars + step, lineLengths[revealLine]);
				if (step > 0) {
					lastTick = now;
				}
			}

			// refreshSelection and a true dirty flag come only once the whole page is revealed.
			if (this.atEnd()) {
				GameCore.refreshSelection();
				AppTHQswfb.setDirty(true);
			} else {
				AppTHQswfb.setDirty(false);
			}

		}
	}

	private static void setMoreText(boolean value) {
		// refreshSelection runs only when the value actually changes.
		if (value != moreText) {
			moreText = value;
			GameCore.refreshSelection();
		}

	}

	private static void clearWidths() {
		for (int i = 0; i < 128; ++i) {
			lineLengths[i] = -1;
		}

	}

	private void reset() {
		startIndex = 0;
		textOffset = 0;
		moreText = true;
		// -1 is the rest value of scrollOffset that render and layout expect.
		scrollOffset = -1;
		if (this.circular) {
			// Circular mode starts the text below the visible area, with autoScroll on, so it scrolls in.
			pixelScroll = this.boxHeight + scrollTarget;
			this.setAutoScroll(true);
		} else {
			pixelScroll = 0;
		}

		revealedChars = 0;
		revealLine = 0;
		revealOffset = 0;
		pixelOffset = 0;
		lastTick = GameCore.getCurrentTime();
	}
}
