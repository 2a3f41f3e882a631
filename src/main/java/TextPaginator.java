import javax.microedition.lcdui.Graphics;

/**
 * Paginator state is mostly static, so all instances share one text, one width cache and one
 * scroll position; only layout metrics and flags are per instance.
 */
public final class TextPaginator {
	public static int startIndex;
	public static int itemCount;

	private static String text;
	private static int textLength;
	private static int textOffset;
	/**
	 * Per-line character counts, cached lazily; -1 marks a line not yet measured. Layout stops at
	 * 128 lines, the size of this array.
	 */
	private static short[] widths = new short[128];

	private static int pixelScroll;

	private static int pixelAcc;
	private static boolean enabled;
	private static boolean isRtl;
	private static int scrollOffset, remainder, scrollTarget, pageStart, pixelOffset;
	private int lineWidth, lineHeight, defaultLevel, extent, handle;
	private static int lastTick;
	public long sourceId;
	public int mode;
	private boolean paused = false;
	public boolean reverse = false;
	public boolean circular = false;
	public boolean snapToEnd = false;

	public TextPaginator(int mode) {
		this.mode = mode;
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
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
		GameCore.setRegionAt(this.sourceId, x, y);
		// The reverse flag selects between the two anchor constants passed to drawText.
		int anchor = this.reverse ? 17 : 20;
		// In mode 2, while a line is still being revealed, finished lines are drawn in one call
		// and the current line is drawn separately with the partial remainder.
		if (this.mode == 2 && !this.atEnd()) {
			if (GameCore.isFullPaint()) {
				AppTHQswfb.drawText(graphics, 0, 0, text, textOffset,
						widths, -1, startIndex,
						pageStart - startIndex, this.lineHeight, this.lineWidth,
						anchor, isRtl);
			}

			AppTHQswfb.drawText(graphics, 0, pixelOffset, text,
					pixelAcc, widths, remainder, pageStart, 1,
					this.lineHeight, this.lineWidth, anchor, isRtl);
		} else {
			AppTHQswfb.drawText(graphics, 0,
					scrollOffset + pixelScroll + 1, text, textOffset,
					widths, -1, startIndex, itemCount,
					this.lineHeight, this.lineWidth, anchor, isRtl);
		}

		GameCore.popRegion();
	}

	public final void advance() {
		if (!this.atEnd()) {
			// Skips to the last visible line: its start offset accumulates the widths of every
			// line passed over.
			for (int i = pageStart; i < startIndex + itemCount - 1; ++i) {
				pixelAcc += widths[i];
			}

			pageStart = startIndex + itemCount - 1;
			remainder = widths[pageStart];
		} else {
			// In paused mode, a pending pixel lead-in is cancelled first; only a second advance
			// moves the page.
			if (this.paused && pixelScroll > 0) {
				pixelScroll = 0;
			} else {
				startIndex += itemCount;
				if (this.mode == 2) {
					remainder = 0;

					for (int i = pageStart; i < startIndex; ++i) {
						pixelAcc += widths[i];
					}

					pageStart = startIndex;
					pixelOffset = 0;
				}

				// In mode 1, scrollOffset -1 is the rest position, and startIndex steps back one
				// because the last line of the previous page stays visible.
				if (this.mode == 1) {
					scrollOffset = -1;
					--startIndex;
				}
			}

			this.layout();
		}

		lastTick = GameCore.getCurrentTime();
		AppTHQswfb.setDirty(true);
	}

	/**
	 * Only mode 2 can be mid-line; every other mode is always at the end. Example: startIndex 3,
	 * itemCount 4, pageStart 6, remainder equal to widths[6] gives true.
	 */
	public final boolean atEnd() {
		boolean result = true;
		if (this.mode == 2) {
			boolean lastLine = pageStart == startIndex + itemCount - 1;
			boolean lineDone = remainder >= widths[pageStart];
			result = lastLine && lineDone;
		}

		return result;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean hasPrevious() {
		return startIndex > 0 || scrollOffset < -1;
	}

	public final int getDefaultLevel() {
		// Returns -128 when paused, or when the text is exhausted and the page is fully revealed.
		return isEnabled() || !this.atEnd() ? (this.paused ? -128
				: this.defaultLevel) : -128;
	}

	public final void init(long sourceId, int lineWidth, int lineHeight, int defaultLevel) {
		this.sourceId = sourceId;
		this.handle = AppTHQswfb.getRectWidth(sourceId);
		this.extent = AppTHQswfb.getRectHeight(sourceId);
		this.lineWidth = lineWidth;
		this.lineHeight = lineHeight;
		startIndex = 0;
		textOffset = 0;
		enabled = true;
		this.defaultLevel = defaultLevel;
		// Marks every cached width unmeasured, since the line metrics may have changed.
		clearWidths();
	}

	public final void setText(String value) {
		text = value;
		// A null value throws here, before any state is touched.
		textLength = value.length();
		isRtl = AppTHQswfb.isRtl(value);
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
		// The extent budget starts from the current sub-line offset, so a partly scrolled first
		// line still counts.
		int used = scrollOffset + 1;
		itemCount = 0;
		recomputeOffset();

		int pos = textOffset;

		int ch = -1;
		while (pos < textLength && used < this.extent
				&& startIndex + itemCount < 128) {
			ch = GameCore.getLineFont(ch, text, pos, this.lineHeight,
					this.lineWidth);
			if (widths[startIndex + itemCount] < 0) {
				widths[startIndex + itemCount] = (short) GameCore
						.countFittingChars(ch, this.handle, text, pos);
			}

			used += GameCore.getLineHeight(ch) + 0;
			// Mode 1 counts a line even when it only partly fits, so smooth scroll can show a
			// clipped bottom line; other modes need the whole line to fit.
			if (mode == 1 ? used < extent : used <= extent) {
				pos += widths[startIndex + itemCount];
				if (mode != 1) {
					itemCount++;
				}
			}

			if (mode == 1) {
				itemCount++;
			}

			// Looks for a 'p' inside the line just placed; with snapToEnd this ends the page at
			// that line.
			int search1ie = pos - widths[startIndex + itemCount - 1];
			int found = AppTHQswfb.findChar(text, 'p', search1ie, pos);
			if (found >= search1ie && found < pos && this.snapToEnd) {
				break;
			}
		}

		// Reaching the end of the text or the 128-line cap disables further paging, except for
		// circular smooth scroll that has not yet consumed the text.
		if (pos >= textLength || startIndex + itemCount >= 128) {
			if (this.mode != 1 || !this.circular || textOffset >= textLength) {
				setEnabled(false);
				return;
			}

			setEnabled(true);
		} else {
			setEnabled(true);
		}

	}

	/**
	 * textOffset is the sum of widths before startIndex, so each of those lines must already be
	 * measured.
	 */
	private static void recomputeOffset() {
		textOffset = 0;

		for (int i = 0; i < startIndex; ++i) {
			textOffset += widths[i];
		}

	}

	private void scrollStep() {
		// A negative result means the 800 interval has not elapsed; otherwise the value becomes
		// the new tick.
		int checkInterval = AppTHQswfb.checkInterval(lastTick, 800);
		if (checkInterval < 0) {
			return;
		}
		int filtered = AppTHQswfb.b_13();

		int i = startIndex;
		if (filtered == 1) {
			if (this.snapToEnd) {
				moveBackLines();
			} else {
				startIndex--;
			}
		} else if (filtered == 4) {
			if (this.snapToEnd) {
				startIndex += itemCount;
			} else {
				startIndex++;
			}
		}

		// Clamps at the top. Moving forward is undone when layout reports no more text.
		if (startIndex < 0) {
			startIndex = 0;
		} else if (startIndex > i && !isEnabled()) {
			startIndex = i;
		}

		if (startIndex != i) {
			layout();
			AppTHQswfb.setDirty(true);
			lastTick = checkInterval;
		}

	}

	private void moveBackLines() {

		boolean finished = false;
		int pos = textOffset;
		int ch = GameCore.getLineFont(-1, text, pos, lineHeight,
				lineWidth);

		int used = 0 + GameCore.getLineHeight(ch) + 0;

		// Walks back line by line until the extent fills or the start is reached, stopping just
		// before a second line that contains 'p'.
		for (boolean seenBreak = false; used <= extent
				&& startIndex > 0; used += GameCore.getLineHeight(GameCore.getLineFont(-1, text, pos, lineHeight,
						lineWidth)) + 0) {
			int search1ie = pos - widths[startIndex - 1];
			int indexOf = AppTHQswfb.findChar(text, 'p',
					search1ie, pos);
			if (indexOf >= search1ie && indexOf < pos) {
				if (seenBreak) {
					break;
				}

				seenBreak = true;
			}

			--startIndex;
			pos = search1ie;

		}

	}

	private void updateSmooth() {
		if (this.paused) {
			int now = GameCore.getCurrentTime();
			if (isEnabled()) {
				int elapsed = now - lastTick;
				// At least one pixel per update, so a slow frame rate still scrolls.
				int step = GameCore.max(elapsed / GameCore.frameDelay, 1);
				lastTick = now;
				if (pixelScroll > 0) {
					pixelScroll -= step;
				} else {
					scrollOffset -= step;

					int ch = GameCore.getLineFont(-1, text, textOffset, lineHeight, lineWidth);
					int lineH = GameCore.getLineHeight(ch) + 0;

					// Once the first line has fully scrolled off the top, the paginator moves to
					// the next line and carries the leftover offset.
					if (lineH + scrollOffset < 0) {
						startIndex++;
						scrollOffset = lineH + scrollOffset;
					}
				}

				layout();
				AppTHQswfb.setDirty(true);
			}
		} else {

			int direction = AppTHQswfb.b_13();
			int previousOffset = scrollOffset;
			int previousScroll = pixelScroll;
			int ch = GameCore.getLineFont(-1, text, textOffset, lineHeight, lineWidth);

			int lineH = GameCore.getLineHeight(ch) + 0;

			if (pixelScroll > 0) {
				if (direction == 1 && hasPrevious()) {
					pixelScroll += 2;
				} else if (direction == 4 && isEnabled()) {
					pixelScroll -= 2;
				}
			} else if (direction == 1 && hasPrevious()) {
				scrollOffset += 2;
			} else if (direction == 4 && isEnabled()) {
				scrollOffset -= 2;
			}

			if (scrollOffset != previousOffset) {
				if (scrollOffset < previousOffset) {
					if (isEnabled()) {
						if (lineH + scrollOffset < 0) {
							startIndex++;
							scrollOffset += lineH;
						}
					} else {
						// Scrolling down past the end is refused by restoring the offset.
						scrollOffset = previousOffset;
					}
				} else if (scrollOffset >= 0) {
					if (startIndex > 0) {
						startIndex--;
						recomputeOffset();

						int backCh = GameCore.getLineFont(-1, text,
								textOffset, lineHeight, lineWidth);

						int backH = -GameCore.getLineHeight(backCh) - 0;

						scrollOffset += backH;
					} else {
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
			boolean lineDone = remainder >= widths[pageStart];
			if (lineDone) {
				remainder = 0;
				int ch = GameCore.getLineFont(-1, text, pixelAcc, lineHeight, lineWidth);

				pixelOffset += GameCore.getLineHeight(ch) + 0;

				pixelAcc += widths[pageStart];
				++pageStart;
			} else {
				int now = GameCore.getCurrentTime();
				// Reveals one character per 30 time units; lastTick moves only when at least one
				// step was taken, so fractional time keeps accumulating.
				int step = (now - lastTick) / 30;
				remainder = GameCore.min(
						remainder + step, widths[pageStart]);
				if (step > 0) {
					lastTick = now;
				}
			}

			if (this.atEnd()) {
				GameCore.refreshSelection();
				AppTHQswfb.setDirty(true);
			} else {
				AppTHQswfb.setDirty(false);
			}

		}
	}

	private static void setEnabled(boolean value) {
		// Listeners are notified only on a real change.
		if (value != enabled) {
			enabled = value;
			GameCore.refreshSelection();
		}

	}

	private static void clearWidths() {
		for (int i = 0; i < 128; ++i) {
			widths[i] = -1;
		}

	}

	private void reset() {
		startIndex = 0;
		textOffset = 0;
		enabled = true;
		scrollOffset = -1;
		if (this.circular) {
			// Circular mode starts the text below the visible area, paused, so it scrolls in.
			pixelScroll = this.extent + scrollTarget;
			this.setPaused(true);
		} else {
			pixelScroll = 0;
		}

		remainder = 0;
		pageStart = 0;
		pixelAcc = 0;
		pixelOffset = 0;
		lastTick = GameCore.getCurrentTime();
	}
}
