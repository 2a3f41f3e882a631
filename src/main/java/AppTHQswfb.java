/*
 * Holds the game's shared static state and ties together saving, level flow, a key-entered stroke
 * recognizer and most drawing for a 128x144 screen. Two save records are handled by id: "swfbgd"
 * stores two settings bytes and "swfbgf" stores progress (flags, current and furthest hole, three
 * scores), each with a writer, a reader and a defaults method. A level runs as restartLevel (resetLevel
 * then startLevel) and then updateLevel once per tick; updateLevel feeds updateStrokeInput with key presses until matchStrokes matches
 * the entered cells against the packed shapes in packedShapes. Drawing goes through the lazily created
 * off-screen image bufferImage, and the dirty flags backgroundDirty, padDirty, padSegmentDirty, hudDirty and healthBarDirty decide which parts are
 * redrawn into it before it is copied to the screen. Cheat codes work only when the Enable-Cheats
 * property reads TRUE, and request bits placed in requestedTasks are consumed one per call by runNextRequest.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost every member is static, so all callers share one copy of the state below; only some menu
 * text and input methods are instance methods.
 */
public class AppTHQswfb extends GameCore
{
  /**
   * Screen width 128 and height 144 passed through GridEntity.pixelsToCoord; viewLeftCoord..viewRightCoord and viewTopCoord..viewBottomCoord are spans of these sizes
   * centred on 917504 and 1048576.
   */
  public static final int viewWidthCoord = GridEntity.pixelsToCoord(128);
  public static final int viewHeightCoord = GridEntity.pixelsToCoord(144);
  public static final int viewCentreX = GridEntity.coordToPixels(917504);
  public static final int viewCentreY = GridEntity.coordToPixels(1048576);
  /**
   * viewLeft and viewTop are the left and top of a 128x144 view centred on GridEntity.coordToPixels(917504) and GridEntity.coordToPixels(1048576);
   * drawWorld translates by their negatives so world positions land on screen.
   */
  public static final int viewLeft = viewCentreX - 64;
  public static final int viewTop = viewCentreY - 72;
  /**
   * viewLeftCoord + (viewWidthCoord >> 1) is exactly 917504, which placePlayer uses as the horizontal centre.
   */
  public static final int viewLeftCoord = 917504 - (viewWidthCoord >> 1);
  public static final int viewRightCoord = viewLeftCoord + viewWidthCoord;
  public static final int viewTopCoord = 1048576 - (viewHeightCoord >> 1);
  public static final int viewBottomCoord = viewTopCoord + viewHeightCoord;
  public static int menuOffsetX = 0;
  public static int l = 12;
  /**
   * 12 * 3 >> 4 = 2.
   */
  public static int m = (l * 3) >> 4;
  /**
   * Shared builders reused by the text helpers; each call clears them first, so only the returned
   * String outlives the next call.
   */
  public static final StringBuffer textBuffer = new StringBuffer(1000);
  public static final StringBuffer numberBuffer = new StringBuffer(1000);
  /**
   * Values of GameCore.getSoundLevel() and GameCore.difficulty as last written or read; hasUnsavedSettings compares them with the live values to
   * tell whether the settings record is out of date.
   */
  public static byte savedSoundLevel;
  public static byte savedLevelNumber;
  public static Unit player;
  public static boolean facingRight;
  public static boolean b_17;
  public static boolean lastStepRight;
  public static Unit b_18;
  public static long targetPoint;
  
  public static int getDifficultyCount()
  {
    return 3;
  }
  
  public static int n;
  public static int o;
  public static int p;
  /**
   * Indexed by Unit.phase - 1 in updateLevel and handed to Unit.updateMarks each tick.
   */
  public static final int[] phaseMarkCounts = { 2, 2, 2, 1, 2147483647 };
  public static final byte[] basePoints = { 15, 10, 13, 16, 17 };
  /**
   * Nineteen entries, one per hole: initHoleSlots fills each with its running slot number or -1 when hidden,
   * and the hole-walking helpers skip the -1 entries.
   */
  public static final byte[] holeSlots = new byte['\023'];
  /**
   * Game clock; getGameTime returns its field time, and every time difference in this class is taken against
   * that value.
   */
  public static KeyHandler gameClock = new KeyHandler(GameCore.getCurrentTime());
  public static int tickCount;
  public static boolean levelOver;
  public static boolean updatesHalted;
  public static int levelResult;
  public static byte c_13;
  public static boolean cheatsEnabled;
  public static boolean cheatsUsed;
  public static boolean endlessWaves;
  public static boolean invincible;
  public static boolean holdFire;
  public static boolean boostPaused;
  /**
   * 21 triples filled by fillWallLayouts; the background drawer reads triple (id - 9) * 3 as column spacing,
   * wall height and band height, all in percent.
   */
  public static byte[] wallLayouts = new byte[63];
  /**
   * 68 bytes, two per background id; entry backgroundId * 2 + 1 is read as the share of the 144-pixel
   * height, in percent, taken by the upper scene.
   */
  public static byte[] stageBounds = new byte['D'];
  /**
   * First hole of each of five groups; the hole-jump cheat finds the last entry not above the hole
   * to get the position inside its group.
   */
  public static final byte[] groupStartHoles = { 0, 3, 6, 12, 15 };
  public static byte[] f_9;
  /**
   * Maps a hole number (activeHole) to its background id (backgroundId, see setActiveHole).
   */
  public static final byte[] holeBackgrounds = { 9, 10, 11, 21, 22, 23, 18, 19, 20, 15, 16, 17, 24, 25, 26, 12, 13, 14, 30 };
  
  public static final byte[] backgroundGroups = { 1, 1, 1, 1, 1, 1, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2 };
  public static final byte[] difficultyFactors = { 5, 6, 8 };
  public static byte[] j_4;
  /**
   * holeTargetPhases, holeMaxHealth and holeRegenDelays are per-hole tables read by resetLevel: holeTargetPhases goes to Unit.targetPhase, holeMaxHealth to Unit.maxHealth (and
   * from it Unit.health and Unit.lastHealth), holeRegenDelays times 100 to Unit.regenDelay.
   */
  public static final byte[] holeTargetPhases = { 0, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5 };
  
  public static final byte[] holeMaxHealth = { 30, 30, 35, 35, 35, 45, 45, 50, 50, 50, 55, 55, 55, 60, 60, 65, 65, 70, 80 };
  
  public static final byte[] holeRegenDelays = { 8, 8, 8, 8, 7, 7, 7, 7, 6, 6, 6, 5, 5, 5, 4, 4, 3, 3, 3 };
  public static int[] b_20;
  /**
   * Start index of each of nine chapters within 0..32; chapter i spans chapterStarts[i] up to chapterStarts[i + 1],
   * the last one up to 32. Used by pickShape and getShapeColor.
   */
  public static final byte[] chapterStarts = { 0, 1, 2, 7, 9, 13, 18, 23, 28 };
  
  /**
   * 36 shapes, each packed as 4-bit cell numbers 1..9 read from the low nibble up, with
   * neighbouring cells forming the drawn edges. For example 25 is 0x19, the cells 9 then 1.
   */
  public static final int[] packedShapes = { 25, 55, 387, 5257, 79761, 1268084, 19306561, 40, 70, 919, 1811, 889, 1139, 29011, 28985, 21143, 29465, 16743, 231235, 157762, 202313, 235591, 227685, 3622179, 4352117, 2331975, 3698985, 4339332, 206742, 292902, 29544, 29065, 23, 57, 19, 121 };
  
  /**
   * Up to ten entered cells (1..9), with strokeCount as their count; lastKeyState holds the last key state seen by
   * readStrokeKey.
   */
  public static int[] strokeCells = new int[10];
  public static int strokeCount;
  public static int lastKeyState;
  /**
   * 10x10 edge table indexed by cell * 10 + cell, filled symmetrically by markEdge with bit 1 for
   * the shape and bit 2 for the input.
   */
  public static int[] edgeMarks = new int[100];
  /**
   * cellEntryTimes keeps the time each of the nine cells was last entered; trailCells is a ten-slot ring of entered
   * cells (0..8, -1 when empty), with trailNextSlot as the next write slot and enteredCellMask a bitmask of the cells
   * entered.
   */
  public static int[] cellEntryTimes = new int[9];
  public static int[] trailCells = new int[10];
  public static int trailNextSlot;
  public static int enteredCellMask;
  private static int strokeStartX;
  private static int strokeStartY;
  /**
   * Pixel distance between neighbouring cells when a shape is drawn by
   * drawShapeLines.
   */
  public static final int shapeCellSpacing = GameCore.max(2, 4);
  public static int[] holeBestScores;
  public static int holeInGroup;
  public static boolean continueAvailable;
  public static int currentHole;
  public static int furthestHole;
  public static int lastFinishedHole;
  public static int savedScore;
  public static int bestScore;
  public static int hole18Best = -1;
  public static int currentScore;
  public static String scoreText;
  public static int levelStartScore;
  public static int scoreBoxWidth;
  public static int activeHole;
  public static int themeIndex;
  public static int backgroundId;
  public static boolean m_5;
  public static boolean n_5;
  public static int K;
  public static int pauseStartTime;
  /**
   * Reseeded with activeHole before scenery is scattered, so each hole gets the same specks and stars on
   * every redraw.
   */
  public static final Random sceneryRandom = new Random();
  
  /**
   * Off-screen 128x144 buffer and its Graphics, created by getBufferGraphics() and dropped by releaseBuffer.
   */
  public static Image bufferImage;
  public static Graphics bufferGraphics;
  /**
   * drawnBackgroundId is the background id last drawn into the buffer, drawMode the current draw mode set by setDrawMode and previousDrawMode
   * the previous one; -1 in all three forces a full redraw.
   */
  public static int drawnBackgroundId;
  public static int drawMode;
  public static int previousDrawMode;
  /**
   * Dirty flags: backgroundDirty forces the background, padDirty a full redraw of the stroke pad, padSegmentDirty an
   * incremental one, hudDirty the HUD; drawHud clears healthBarDirty together with hudDirty.
   */
  public static boolean backgroundDirty;
  public static boolean padDirty;
  public static boolean padSegmentDirty;
  public static boolean hudDirty;
  public static boolean healthBarDirty;
  public static int[] i_5 = new int[3];
  public static int previousSelection;
  public static int selectionStep;
  public static int savedSelection;
  public static boolean delayPausePrompt;
  public static int lastMenuSelection;
  public static int lastMenuSize;
  /**
   * Side in pixels of each square of the spinner drawn by drawSpinner.
   */
  public static int spinnerSquareSize = 4;
  /**
   * Starts at a value no shown caller passes, so the first updateNumberText call always builds rowValueText.
   */
  public static int rowValue = Integer.MIN_VALUE;
  public static String rowValueText;
  /**
   * Two single-level clip stores: the saved set wraps a whole frame, the inner set wraps narrower
   * clips such as health bars; a second save into either set overwrites it.
   */
  private static int savedClipX;
  private static int savedClipY;
  private static int savedClipWidth;
  private static int savedClipHeight;
  private static int innerClipX;
  private static int innerClipY;
  private static int innerClipWidth;
  private static int innerClipHeight;
  /**
   * Bitmask of requests copied from requestedTasks by collectRequests and consumed one bit at a time by runNextRequest.
   */
  private static int pendingRequests;
  public static int requestedTasks;
  public static final int[] themeResourceMasks = { 34816, 69632, 139264, 278528 };
  /**
   * One-shot guards for tickLoading: releaseBufferOnEntry releases the buffer on first entry and restartLoadOnEntry makes GameCore.restartLoad run once;
   * both are set again after GameCore.loadResources succeeds.
   */
  public static boolean releaseBufferOnEntry = true;
  public static boolean restartLoadOnEntry = true;
  
  /**
   * Restores defaults for the named record; other ids are ignored.
   */
  public static void resetRecord(String id)
  {
    if (id.equals("swfbgd"))
    {
      resetSettings();
      return;
    }
    if (id.equals("swfbgf"))
    {
      resetProgress();
      return;
    }
  }
  
  /**
   * Reads the named record from data at off and returns the offset just after it, or 0 for an
   * unknown id.
   */
  public static int readRecord(String id, byte[] data, int off)
  {
    if (id.equals("swfbgd")) {
      return readSettings(data, off);
    }
    if (id.equals("swfbgf")) {
      return readProgress(data, off);
    }
    return 0;
  }
  
  /**
   * Writes the named record into data at off and returns the offset just after it, or 0 for an
   * unknown id.
   */
  public static int writeRecord(String id, byte[] data, int off)
  {
    if (id.equals("swfbgd")) {
      return writeSettings(data, off);
    }
    if (id.equals("swfbgf")) {
      return writeProgress(data, off);
    }
    return 0;
  }
  
  /**
   * One-time set-up: initHoleSlots must run before any hole lookup, because findVisibleHole loops over holeSlots,
   * and resetLayoutTables fills the tables that level start and background drawing read.
   */
  public static void initGameData()
  {
    createCellGrid();
    initHoleSlots();
    
    readCheatSetting();
    resetLayoutTables();
  }
  
  /**
   * Draws every node of the list GridEntity.head in world coordinates, then, while getGameTime() - Unit.lastTouch is at most
   * 1000, a stack of labels above player; once that time has passed Unit.resetCounters is called instead.
   */
  public static final void drawWorld(Graphics aGraphics)
  {
    aGraphics.translate(-viewLeft, -viewTop);
    for (GridEntity node = GridEntity.head; node != null; node = node.findNext())
    {
      drawUnit(aGraphics, (Unit)node);
    }
    if (Unit.lastTouch != -1)
    {
      int now = getGameTime();
      int delay = now - Unit.lastTouch;
      if (delay > 1000)
      {
        Unit.resetCounters();
      }
      else
      {
        // centre is the player's screen x; start is its screen top less its height w.
        long pos = player.pos;
        int centre = GridEntity.coordToPixels(GameCore.unpackX(pos));
        int start = GridEntity.coordToPixels(GameCore.unpackY(pos)) - player.animFrame;
        int lineHeight = GameCore.getLineHeight(2);
        // The lift grows with delay: at delay 400 the angle argument is (400 << 7) / 800 = 64,
        // which GameCore.sineScale scales by half a line height.
        int rise = GameCore.sineScale((GameCore.min(delay, 800) << 7) / 800, lineHeight >> 1);
        int y = start + player.slotOffsetY(1) - rise;
        // Checks label flags 16 down to 1; each label shown uses string 80 + i - 1, and the next
        // one sits 14/16 of a line higher.
        for (int i = 16; i >= 1; i--)
        {
          if (Unit.isSlotMarked(i))
          {
            String label = GameCore.getName(80 + (i - 1));
            int w = GameCore.textWidth(2, label);
            // keep the text inside the visible area
            if (centre - (w >> 1) < viewLeft)
            {
              // Pinned to the left edge of the view with anchor 6; the next branch pins it to the
              // right edge, otherwise it is centred with anchor 3.
              drawLabel(aGraphics, viewLeft, y, label, 6);
            }
            else if (centre + (w >> 1) > viewLeft + 128)
            {
              drawLabel(aGraphics, viewLeft + 128 - w, y, label, 6);
            }
            else
            {
              drawLabel(aGraphics, centre, y, label, 3);
            }
            y -= (lineHeight * 14) >> 4;
          }
        }
      }
    }
    aGraphics.translate(viewLeft, viewTop);
  }
  
  /**
   * Fresh 56-byte array for GridEntity.cellGrid, discarding any earlier contents.
   */
  public static void createCellGrid()
  {
    GridEntity.cellGrid = new byte[56];
  }
  
  /**
   * Builds text 111, a space and the number in the shared builder textBuffer.
   */
  public static final String levelText(int number)
  {
    textBuffer.setLength(0);
    textBuffer.append(GameCore.getName(111));
    textBuffer.append(" ");
    textBuffer.append(number);
    return textBuffer.toString();
  }
  
  public static final String numberText(int aNumber)
  {
    numberBuffer.setLength(0);
    numberBuffer.append(aNumber);
    return numberBuffer.toString();
  }
  
  /**
   * Fetches message aMsgId and lets GameCore.replaceIndexed fill placeholder slots 0 to 3 with the non-null
   * parameters; a null parameter leaves its slot as it is.
   */
  public static final String formatMessage(int aMsgId, String aParam1, String aParam2, String aParam3, String aParam4)
  {
    textBuffer.setLength(0);
    textBuffer.append(GameCore.getName(aMsgId));
    if (aParam1 != null) {
      GameCore.replaceIndexed(textBuffer, 0, aParam1);
    }
    if (aParam2 != null) {
      GameCore.replaceIndexed(textBuffer, 1, aParam2);
    }
    if (aParam3 != null) {
      GameCore.replaceIndexed(textBuffer, 2, aParam3);
    }
    if (aParam4 != null) {
      GameCore.replaceIndexed(textBuffer, 3, aParam4);
    }
    return textBuffer.toString();
  }
  
  /**
   * Checks run in the order 1, 4, 8, 2, so when several keys are held the earlier check wins; 0
   * means none matched.
   */
  public static int getHeldDirection(boolean aCheckAll)
  {
    if (isUpHeld(aCheckAll)) {
      return 1;
    }
    if (isDownHeld(aCheckAll)) {
      return 4;
    }
    if (isLeftHeld(aCheckAll)) {
      return 8;
    }
    if (isRightHeld(aCheckAll)) {
      return 2;
    }
    return 0;
  }
  
  /**
   * Each check accepts either an action through GameCore.isActionHeld or a key code through GameCore.isKeyHeld.
   */
  public static boolean isDownHeld(boolean aCheckAll)
  {
    if ((GameCore.isActionHeld(6)) || (GameCore.isKeyHeld(56))) {
      return true;
    }
    return false;
  }
  
  public static boolean isUpHeld(boolean aCheckAll)
  {
    if ((GameCore.isActionHeld(1)) || (GameCore.isKeyHeld(50))) {
      return true;
    }
    return false;
  }
  
  public static boolean isLeftHeld(boolean aCheckAll)
  {
    if ((GameCore.isActionHeld(2)) || (GameCore.isKeyHeld(52))) {
      return true;
    }
    return false;
  }
  
  public static boolean isRightHeld(boolean aCheckAll)
  {
    if ((GameCore.isActionHeld(5)) || (GameCore.isKeyHeld(54))) {
      return true;
    }
    return false;
  }
  
  /**
   * Same two-way check; tickMenu treats it as a request to go back.
   */
  public static boolean isFireHeld()
  {
    if ((GameCore.isActionHeld(8)) || (GameCore.isKeyHeld(53))) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns the code of the first pressed key among 49..57, then 48, or -1 when none;
   * readStrokeKey turns 49..57 into cells 1..9 and updateStrokeInput uses 48 to finish input.
   */
  public static final int getHeldDigitKey()
  {
    if (isKey1Held()) {
      return 49;
    }
    if (isKey2Held()) {
      return 50;
    }
    if (isKey3Held()) {
      return 51;
    }
    if (isKey4Held()) {
      return 52;
    }
    if (isKey5Held()) {
      return 53;
    }
    if (isKey6Held()) {
      return 54;
    }
    if (isKey7Held()) {
      return 55;
    }
    if (isKey8Held()) {
      return 56;
    }
    if (isKey9Held()) {
      return 57;
    }
    if (isKey0Held()) {
      return 48;
    }
    return -1;
  }
  
  public static final boolean isKey0Held()
  {
    if (GameCore.isKeyHeld(48)) {
      return true;
    }
    return false;
  }
  
  public static final boolean isKey1Held()
  {
    if (GameCore.isKeyHeld(49)) {
      return true;
    }
    return false;
  }
  
  public static final boolean isKey2Held()
  {
    if (GameCore.isKeyHeld(50)) {
      return true;
    }
    return false;
  }
  
  public static final boolean isKey3Held()
  {
    if (GameCore.isKeyHeld(51)) {
      return true;
    }
    return false;
  }
  
  public static final boolean isKey4Held()
  {
    if (GameCore.isKeyHeld(52)) {
      return true;
    }
    return false;
  }
  
  public static final boolean isKey5Held()
  {
    if (GameCore.isKeyHeld(53)) {
      return true;
    }
    return false;
  }
  
  public static final boolean isKey6Held()
  {
    if (GameCore.isKeyHeld(54)) {
      return true;
    }
    return false;
  }
  
  public static final boolean isKey7Held()
  {
    if (GameCore.isKeyHeld(55)) {
      return true;
    }
    return false;
  }
  
  public static final boolean isKey8Held()
  {
    if (GameCore.isKeyHeld(56)) {
      return true;
    }
    return false;
  }
  
  public static final boolean isKey9Held()
  {
    if (GameCore.isKeyHeld(57)) {
      return true;
    }
    return false;
  }
  
  public static int getHeldDirection()
  {
    return getHeldDirection(false);
  }
  
  /**
   * True when GameCore.getGameActionCode maps keyCode to 8 or when keyCode is 53 itself.
   */
  public static boolean isFireKey(int keyCode)
  {
    if ((GameCore.getGameActionCode(keyCode) == 8) || (keyCode == 53)) {
      return true;
    }
    return false;
  }
  
  public static void startMenuMusic()
  {
    playMenuMusic();
  }
  
  public static final void playMenuMusic()
  {
    GameCore.playSound(1);
  }
  
  /**
   * Passes 3 for even hole numbers and 2 for odd ones.
   */
  public static final void playLevelMusic()
  {
    GameCore.playSound(((activeHole & 0x1) == 0) ? 3 : 2);
  }
  
  public static boolean l_5()
  {
    return false;
  }
  
  /**
   * After the flag changes, markSoundSaved copies GameCore.getSoundLevel() into savedSoundLevel, so hasUnsavedSettings measures later changes against this
   * value.
   */
  public static void turnSoundOn()
  {
    GameCore.setMusic(true);
    markSoundSaved();
  }
  
  public static void turnSoundOff()
  {
    GameCore.setMusic(false);
    markSoundSaved();
  }
  
  public static void toggleSound()
  {
    GameCore.setMusic(!GameCore.isSoundOn());
    GameCore.setDirty(false);
  }
  
  /**
   * True when either settings value differs from what was last written or read, meaning the
   * "swfbgd" record would change if saved.
   */
  public static boolean hasUnsavedSettings()
  {
    if (savedSoundLevel != GameCore.getSoundLevel()) {
      return true;
    }
    if (savedLevelNumber != GameCore.difficulty) {
      return true;
    }
    return false;
  }
  
  /**
   * Record layout: byte GameCore.getSoundLevel() then byte GameCore.difficulty; both are remembered, so hasUnsavedSettings returns false right
   * after a write. Returns the offset after them.
   */
  public static final int writeSettings(byte[] aData, int aPos)
  {
    byte soundLevel = (byte)GameCore.getSoundLevel();
    int pos = GameCore.writeByte(aData, aPos, soundLevel);
    savedSoundLevel = soundLevel;
    pos = GameCore.writeByte(aData, pos, (byte)GameCore.difficulty);
    savedLevelNumber = ((byte)GameCore.difficulty);
    return pos;
  }
  
  /**
   * Reads the same two bytes; the first goes through GameCore.setSoundLevel and markSoundSaved then records GameCore.getSoundLevel(), so savedSoundLevel holds
   * the value as GameCore.setSoundLevel left it. Returns aPos + 2.
   */
  public static final int readSettings(byte[] aData, int aPos)
  {
    byte aValue = GameCore.readByte(aData, aPos);
    aPos++;
    GameCore.setSoundLevel(aValue);
    markSoundSaved();
    GameCore.difficulty = GameCore.readByte(aData, aPos);
    aPos++;
    savedLevelNumber = ((byte)GameCore.difficulty);
    return aPos;
  }
  
  /**
   * Defaults: GameCore.difficulty and its copy become 0 and savedSoundLevel is resynchronised with GameCore.getSoundLevel().
   */
  public static final void resetSettings()
  {
    markSoundSaved();
    GameCore.difficulty = 0;
    savedLevelNumber = 0;
  }
  
  public static final void markSoundSaved()
  {
    savedSoundLevel = ((byte)GameCore.getSoundLevel());
  }
  
  public static String getDifficultyName(int aIndex)
  {
    return GameCore.getName(113 + aIndex);
  }
  
  /**
   * Moves a packed position aDistance along aAngle; the x term uses aAngle + 128 and the y term
   * aAngle itself, both through GameCore.sineScale.
   */
  public static final long moveAlong(long aPos, int aAngle, int aDistance)
  {
    return GameCore.point(GameCore.unpackX(aPos) + GameCore.sineScale(aAngle + 128, aDistance), GameCore.unpackY(aPos) + GameCore.sineScale(aAngle, aDistance));
  }
  
  /**
   * Picks a set bit of aMask below aCount, starting at an offset from GameCore.randomMod and walking down
   * cyclically; -1 if none is set. Example: mask 0b0101, count 4, start 2: step 3 tests bit 1
   * (clear), step 2 tests bit 0 (set), so 0 is returned.
   */
  public static final int pickRandomBit(int aMask, int aCount)
  {
    int start = GameCore.randomMod(aCount);
    for (int step = aCount - 1; step >= 0; step--)
    {
      int bit = (start + step) % aCount;
      if ((aMask & 1 << bit) != 0) {
        return bit;
      }
    }
    return -1;
  }
  
  /**
   * Progress record layout: two flag bytes, currentHole and furthestHole as single bytes, then savedScore, bestScore and hole18Best through GameCore.writeInt;
   * readProgress reads the same order and advances 4 per int, 16 bytes in all.
   */
  public static final int writeProgress(byte[] aData, int aPos)
  {
    aData[(aPos++)] = ((byte)(cheatsUsed ? 1 : 0));
    aData[(aPos++)] = ((byte)(continueAvailable ? 1 : 0));
    aData[(aPos++)] = ((byte)currentHole);
    aData[(aPos++)] = ((byte)furthestHole);
    
    aPos = GameCore.writeInt(aData, aPos, savedScore);
    aPos = GameCore.writeInt(aData, aPos, bestScore);
    aPos = GameCore.writeInt(aData, aPos, hole18Best);
    return aPos;
  }
  
  /**
   * Mirror of writeProgress: a flag is true only for a byte of exactly 1, and setScore(savedScore) rebuilds the score text
   * from the loaded savedScore.
   */
  public static final int readProgress(byte[] aData, int aPos)
  {
    cheatsUsed = (aData[(aPos++)] == 1);
    continueAvailable = (aData[(aPos++)] == 1);
    currentHole = aData[(aPos++)];
    furthestHole = aData[(aPos++)];
    
    savedScore = GameCore.readInt(aData, aPos);
    aPos += 4;
    bestScore = GameCore.readInt(aData, aPos);
    aPos += 4;
    hole18Best = GameCore.readInt(aData, aPos);
    aPos += 4;
    setScore(savedScore);
    return aPos;
  }
  
  /**
   * Defaults: first hole, zero scores, hole18Best back at -1 like its initial value, and the score text
   * rebuilt for 0.
   */
  public static final void resetProgress()
  {
    cheatsUsed = false;
    continueAvailable = false;
    
    currentHole = (furthestHole = 0);
    savedScore = (bestScore = 0);
    hole18Best = -1;
    setScore(0);
  }
  
  /**
   * player is the player node used by level start, drawing and the effects; releaseGameObjects clears it again.
   */
  public static final void createPlayerUnit()
  {
    player = new Unit(0);
  }
  
  /**
   * Drops both nodes and the draw buffer, then asks for garbage collection.
   */
  public static final void releaseGameObjects()
  {
    player = null;
    b_18 = null;
    releaseBuffer(false);
  }
  
  /**
   * Clearing bufferGraphics makes the next getBufferGraphics() call build a new buffer and reset drawnBackgroundId, drawMode and previousDrawMode, so the next
   * frame redraws everything.
   */
  public static final void releaseBuffer(boolean aShort)
  {
    bufferImage = null;
    bufferGraphics = null;
    System.gc();
  }
  
  /**
   * Selects the hole from getCurrentHole, which is currentHole while isSurvivalMode returns false.
   */
  public static void selectCurrentHole()
  {
    setActiveHole(getCurrentHole());
  }
  
  /**
   * Derives backgroundId = holeBackgrounds[activeHole] and themeIndex = backgroundGroups[backgroundId]; for example activeHole = 3 gives backgroundId = 21 and themeIndex = 0.
   */
  public static final void setActiveHole(int hole)
  {
    activeHole = hole;
    backgroundId = holeBackgrounds[activeHole];
    themeIndex = backgroundGroups[backgroundId];
    
    o_2();
  }
  
  public static final void o_2()
  {
    n_5 = false;
  }
  
  /**
   * resetLevel must come first because it sets the tables and health values that startLevel and
   * Unit.layoutSides read; Unit.resetCounters runs between them.
   */
  public static final void restartLevel()
  {
    resetLevel();
    Unit.resetCounters();
    startLevel();
  }
  
  public static final void clearLevel()
  {
    GridEntity.destroyAll();
    Unit.resetCounters();
    SpritePool.resetCount();
  }
  
  /**
   * Resets per-level state. Tables are indexed by currentHole (isSurvivalMode is false), so currentHole = 5 gives Unit.targetPhase = 2, Unit.maxHealth =
   * Unit.health = Unit.lastHealth = 45 and Unit.regenDelay = 700. levelStartScore keeps the score at level start, so retryLevel can restore it and getResultsText
   * can show the points gained.
   */
  private static final void resetLevel()
  {
    Unit.resetStats();
    
    m_5 = false;
    
    // lastFinishedHole = -1 means no hole has been finished since the reset; isGameComplete compares against lastFinishedHole.
    lastFinishedHole = -1;
    if (isSurvivalMode()) {
      setScore(0);
    }
    int time = getGameTime();
    
    Unit.setPhase(0);
    Unit.pendingTap = -1;
    Unit.pendingCommand = -1;
    SpritePool.initPool();
    
    int id = isSurvivalMode() ? furthestHole : currentHole;
    Unit.targetPhase = holeTargetPhases[id];
    Unit.maxHealth = holeMaxHealth[id];
    Unit.regenDelay = (holeRegenDelays[id] * 100);
    Unit.health = Unit.maxHealth;
    Unit.lastHealth = Unit.health;
    Unit.lastHealthChangeTime = -1;
    // q_4() always returns false in this class, so this block and the other blocks guarded by it
    // are skipped.
    Unit.nextRegenTime = time;
    if (q_4())
    {
      Unit.lastDamageTime = b_20[K];
      Unit.damageFlash = Unit.lastDamageTime;
      Unit.bonusScore = Unit.damageFlash;
      b_18.isActive = true;
    }
    levelStartScore = currentScore;
    
    // All three dirty flags make the first frame redraw background, pad and HUD.
    backgroundDirty = true;
    padDirty = true;
    hudDirty = true;
  }
  
  /**
   * placePlayer runs before player.resetSlots and Unit.layoutSides because it also sets targetPoint, the position that Unit.layoutSides
   * receives.
   */
  private static final void startLevel()
  {
    if (q_4())
    {
      n = f_9[K];
      o = GameCore.getFrameWidth(n);
      p = GameCore.getFrameHeight(n);
    }
    int linkOffsetX = placePlayer(false);
    player.resetSlots(false, -1);
    if (Unit.targetPhase > 0) {
      player.occupySlot(2);
    }
    b_17 = true;
    facingRight = true;
    player.bubble = null;
    Unit.layoutSides(backgroundId, targetPoint);
    if (q_4())
    {
      b_18.setPosition(GameCore.add(targetPoint, GameCore.point(linkOffsetX, GridEntity.pixelsToCoord(p / 10))));
      b_18.bubble = null;
    }
    // resetStrokePad clears the stroke display and forces a full pad redraw, resetStrokeInput and clearStrokePath clear the entered
    // strokes and their display state.
    resetStrokePad();
    Unit.initWave(getWaveHole());
    
    resetStrokeInput();
    clearStrokePath();
    Unit.difficultyBoost = 0;
    
    // levelOver stops the per-tick update once a result is decided and updatesHalted skips the update entirely;
    // both start cleared.
    levelOver = false;
    updatesHalted = false;
  }
  
  /**
   * Computes targetPoint from the upper-scene share of background backgroundId: its x is 917504, less a link offset
   * that is 0 here, and its y is viewTopCoord plus the bubble height. With a stageBounds value of 50 the height is
   * b(72, 144) = 99, combined by GameCore.max with textBlockHeight(27, 11) = 80. The player then goes to a point offset
   * twice by Unit.moveSpeed / 2 from targetPoint, through moveRaw when aBubbleDown and setPosition otherwise.
   */
  public static final int placePlayer(boolean aBubbleDown)
  {
    int bubbleHeight = GameCore.max(b(stageBounds[(backgroundId * 2 + 1)] * 144 / 100, 144), textBlockHeight(27, 11));
    
    int centreX = viewLeftCoord + (viewWidthCoord >> 1);
    int linkOffsetX = 0;
    if (q_4())
    {
      linkOffsetX = GridEntity.pixelsToCoord(o * 2);
      centreX -= (12 * linkOffsetX >> 5);
    }
    targetPoint = GameCore.point(centreX, viewTopCoord + GridEntity.pixelsToCoord(bubbleHeight));
    
    long startPos = moveAlong(moveAlong(targetPoint, 730, Unit.moveSpeed >> 1), 38, Unit.moveSpeed >> 1);
    if (aBubbleDown) {
      player.moveRaw(startPos);
    } else {
      player.setPosition(startPos);
    }
    return linkOffsetX;
  }
  
  /**
   * Moves aTextPixelHeight 12/32 of the way toward aLines: b(72, 144) = 72 + (12 * 72 >> 5) = 99.
   */
  public static final int b(int aTextPixelHeight, int aLines)
  {
    return aTextPixelHeight + (12 * (aLines - aTextPixelHeight) >> 5);
  }
  
  /**
   * Spacing plus three 14-pixel lines plus lineCount; textBlockHeight(27, 11) = 80.
   */
  public static final int textBlockHeight(int aTextLineSpacing, int lineCount)
  {
    return aTextLineSpacing + 3 * 14 + lineCount;
  }
  
  /**
   * Returns by how much, in percent of the space below the scaled height, the text block
   * overflows. With a stageBounds value of 50 and aMaxPixel 144 the scaled height is 72 and the text
   * height 99; a height of 110 gives 100 * 11 / 72 = 15, a height of 80 gives 0.
   */
  public static final int textOverflowPercent(int aMaxPixel, int aTextLineSpacing, int lineCount)
  {
    int scaledHeight = stageBounds[(backgroundId * 2 + 1)] * aMaxPixel / 100;
    int textPixelHeight = b(scaledHeight, aMaxPixel);
    
    int height = textBlockHeight(aTextLineSpacing, lineCount);
    if (height > textPixelHeight) {
      return 100 * (height - textPixelHeight) / (aMaxPixel - scaledHeight);
    }
    return 0;
  }
  
  public static final void initHoleSlots()
  {
    // hidden holes get -1, visible ones their running slot number
    byte slot = 0;
    // Holes 0, 1 and 3 get slots 0, 1 and 2; twelve holes are visible, ending with hole 15 at slot
    // 11.
    slot = setHoleSlot(true, (byte)0, slot);
    slot = setHoleSlot(true, (byte)1, slot);
    slot = setHoleSlot(false, (byte)2, slot);
    slot = setHoleSlot(true, (byte)3, slot);
    slot = setHoleSlot(true, (byte)4, slot);
    slot = setHoleSlot(false, (byte)5, slot);
    slot = setHoleSlot(true, (byte)6, slot);
    slot = setHoleSlot(true, (byte)7, slot);
    slot = setHoleSlot(true, (byte)8, slot);
    slot = setHoleSlot(true, (byte)9, slot);
    slot = setHoleSlot(true, (byte)10, slot);
    slot = setHoleSlot(false, (byte)11, slot);
    slot = setHoleSlot(true, (byte)12, slot);
    slot = setHoleSlot(true, (byte)13, slot);
    slot = setHoleSlot(false, (byte)14, slot);
    slot = setHoleSlot(true, (byte)15, slot);
    slot = setHoleSlot(false, (byte)16, slot);
    slot = setHoleSlot(false, (byte)17, slot);
    setHoleSlot(false, (byte)18, slot);
  }
  
  /**
   * Writes the slot or -1 and returns the next free slot number, which advances only for visible
   * holes.
   */
  private static final byte setHoleSlot(boolean aVisible, byte aIndex, byte aGroupPos)
  {
    if (aVisible)
    {
      holeSlots[aIndex] = aGroupPos;
      aGroupPos = (byte)(aGroupPos + 1);
    }
    else
    {
      holeSlots[aIndex] = -1;
    }
    return aGroupPos;
  }
  
  /**
   * levelResult holds the level result set by updateLevel and applyCheatCode: 1 and 2 are tested here, and 3 replaces 2 when
   * isSurvivalMode holds.
   */
  public static boolean isLevelLost()
  {
    if (levelResult == 2) {
      return true;
    }
    return false;
  }
  
  public static boolean isLevelWon()
  {
    if (levelResult == 1) {
      return true;
    }
    return false;
  }
  
  public static final void startPlay()
  {
    gameClock.start();
    
    playLevelMusic();
    GameCore.flushPending();
    GameCore.flushState();
  }
  
  /**
   * Stores GameCore.getCurrentTime() in pauseStartTime, so drawPausePrompt blinks relative to this moment.
   */
  public static final void pausePlay()
  {
    gameClock.pause();
    
    pauseStartTime = GameCore.getCurrentTime();
  }
  
  public static final void stopPlay()
  {
    gameClock.stop();
    
    GameCore.stopSound();
  }
  
  /**
   * Per-tick update. The win test (isCampaignMode is always true) needs Unit.waveEnded with Unit.unitCount and Unit.bonusCount at zero, and
   * health Unit.lastHealth at zero ends the level as a loss. Either way levelOver stops the normal update and tickPlayerAndJumps
   * clears nodes; levelResult is set and state 62 entered only on a tick where tickPlayerAndJumps found no node in state 7,
   * so the test repeats on later ticks until none is left.
   */
  public static final void updateLevel()
  {
    if (updatesHalted) {
      return;
    }
    gameClock.advance();
    if ((isCampaignMode()) && (Unit.waveEnded) && (Unit.unitCount == 0) && (Unit.bonusCount == 0) && ((!q_4()) || (Unit.damageFlash == -1)))
    {
      levelOver = true;
      boolean jumpsLeft = tickPlayerAndJumps();
      if (!jumpsLeft)
      {
        levelResult = 1;
        GameCore.setPendingKey(62);
        return;
      }
      return;
    }
    if (Unit.lastHealth == 0)
    {
      levelOver = true;
      boolean jumpsLeft = tickPlayerAndJumps();
      if (!jumpsLeft)
      {
        if (isSurvivalMode()) {
          levelResult = 3;
        } else {
          levelResult = 2;
        }
        GameCore.setPendingKey(62);
        return;
      }
      return;
    }
    // Normal tick: strokes are read or matched first, then nodes, bubbles and the Unit updates run,
    // and tickCount counts ticks for the blinking effects.
    if (!levelOver)
    {
      updateStrokeInput(getGameTime());
      GridEntity.tickAll();
      SpritePool.update(getGameTime());
      Unit.updateWave();
      Unit.rememberHealth();
      Unit.regenerateHealth();
      if (Unit.phase >= 1) {
        Unit.updateMarks(phaseMarkCounts[(Unit.phase - 1)] + 0);
      }
      tickCount += 1;
    }
  }
  
  /**
   * Walks the whole node list and calls tick() on nodes in state 7 or 0; returns whether any node was
   * in state 7.
   */
  public static final boolean tickPlayerAndJumps()
  {
    boolean jumpsLeft = false;
    GridEntity curr = GridEntity.head;
    while (curr != null)
    {
      if (curr.kind == 7)
      {
        jumpsLeft = true;
        curr.tick();
      }
      else if (curr.kind == 0)
      {
        curr.tick();
      }
      curr = curr.findNext();
    }
    return jumpsLeft;
  }
  
  public static final int getGameTime()
  {
    return gameClock.time;
  }
  
  /**
   * Starts a bubble effect 14 pixels above the target's head, at its screen position less its
   * height w.
   */
  public static final void spawnCloudAbove(Unit aTarget)
  {
    long pos = aTarget.pos;
    SpritePool.spawnCloud(null, false, GridEntity.screenX(pos), GridEntity.screenY(pos) - aTarget.animFrame - 14, 20, 20, 7, 1000);
  }
  
  /**
   * Saves the current clip so restoreClip can restore it; a second save before the restore
   * overwrites the first.
   */
  public static final void saveClip(Graphics g)
  {
    savedClipX = g.getClipX();
    savedClipY = g.getClipY();
    savedClipWidth = g.getClipWidth();
    savedClipHeight = g.getClipHeight();
  }
  
  public static final void restoreClip(Graphics g)
  {
    GameCore.setClip(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }
  
  /**
   * Second clip store for narrower clips inside a frame, restored by restoreInnerClip.
   */
  public static final void saveInnerClip(Graphics g)
  {
    innerClipX = g.getClipX();
    innerClipY = g.getClipY();
    innerClipWidth = g.getClipWidth();
    innerClipHeight = g.getClipHeight();
  }
  
  public static final void restoreInnerClip(Graphics g)
  {
    GameCore.setClip(g, innerClipX, innerClipY, innerClipWidth, innerClipHeight);
  }
  
  /**
   * Hole id handed to Unit.initWave; with isSurvivalMode false it is activeHole itself.
   */
  public static final int getWaveHole()
  {
    if ((isSurvivalMode()) && (activeHole == 5)) {
      return 4;
    }
    return activeHole;
  }
  
  public static final boolean q_4()
  {
    return false;
  }
  
  /**
   * Cheats are on only when the property is exactly TRUE after trimming; a missing property leaves
   * them off.
   */
  public static final void readCheatSetting()
  {
    String attribute = GameCore.instance.getAppProperty("Enable-Cheats");
    cheatsEnabled = ((attribute != null) && ("TRUE".equals(attribute.trim())));
  }
  
  /**
   * Cheat codes, ignored unless cheatsEnabled is set. Most act only while GameCore.getGameState() returns 13; the last three
   * act in any state. Each sets cheatsUsed, which is stored in the progress record.
   */
  public static void applyCheatCode(int aCode)
  {
    if (cheatsEnabled)
    {
      int gameState = GameCore.getGameState();
      if (gameState == 13)
      {
        if ((isSurvivalMode()) && (aCode == 13107))
        {
          cheatsUsed = true;
          levelResult = 3;
          GameCore.setPendingKey(62);
        }
        else if ((isCampaignMode()) && (aCode == 4369))
        {
          cheatsUsed = true;
          levelResult = 2;
          GameCore.setPendingKey(62);
        }
        else if ((isCampaignMode()) && (aCode == 8738))
        {
          cheatsUsed = true;
          levelResult = 1;
          GameCore.setPendingKey(62);
        }
        else if ((aCode >= 39313) && (aCode <= 39317))
        {
          cheatsUsed = true;
          resetStrokeInput();
          resetStrokePad();
          Unit.setPhase(0);
          Unit.setPhase(aCode - 39313 + 1);
        }
        else if (aCode == 30577)
        {
          cheatsUsed = true;
          addScore(5000);
        }
        else if (aCode == 30578)
        {
          cheatsUsed = true;
          addScore(10000);
        }
        else if (aCode == 30579)
        {
          cheatsUsed = true;
          addScore(100000);
        }
        else if (aCode == 30580)
        {
          cheatsUsed = true;
          addScore(1000000);
        }
        else if (aCode == 35209)
        {
          cheatsUsed = true;
          invincible = (!invincible);
        }
        else if (aCode == 30326)
        {
          cheatsUsed = true;
          holdFire = (!holdFire);
        }
        else if (aCode == 21811)
        {
          cheatsUsed = true;
          boostPaused = (!boostPaused);
        }
        else if (aCode == 34833)
        {
          cheatsUsed = true;
          resetLayoutTables();
          Unit.layoutSides(backgroundId, targetPoint);
        }
        else if (aCode == 34850)
        {
          cheatsUsed = true;
          resetLayoutTables();
          updatesHalted = true;
          GameCore.setPendingKey(64);
        }
        else if ((aCode >= 349440) && (aCode <= 349464))
        {
          // the low byte holds the hole number as two decimal digits
          int digits = aCode & 0xFF;
          // For example 349458 has low byte 0x12, giving hole 1 * 10 + 2 = 12, which is visible,
          // so currentHole becomes 12, activeHole follows, GameCore.saveRecord runs for the progress record and state 64 is entered.
          byte hole = (byte)((digits >> 4) * 10 + (digits & 0xF));
          if ((hole < 19) && (holeSlots[hole] != -1))
          {
            cheatsUsed = true;
            if (isCampaignMode())
            {
              AppTHQswfb.currentHole = hole;
            }
            else
            {
              int group;
              // Finds the last group start in groupStartHoles not above the hole; hole = 7 stops at groupStartHoles[2] = 6,
              // so holeInGroup = 1.
              for (group = 4; (group >= 0) && (groupStartHoles[group] > hole); group--) {}
              AppTHQswfb.holeInGroup = (hole - groupStartHoles[group]);
            }
            activeHole = hole;
            GameCore.saveRecord("swfbgf");
            updatesHalted = true;
            GameCore.setPendingKey(64);
          }
        }
      }
      // 17476 sets furthestHole to 18 and runs GameCore.saveRecord for the progress record; 8737 and 8736 switch endlessWaves on and
      // off.
      if (aCode == 17476)
      {
        cheatsUsed = true;
        furthestHole = 18;
        GameCore.saveRecord("swfbgf");
      }
      else if (aCode == 8737)
      {
        cheatsUsed = true;
        endlessWaves = true;
      }
      else if (aCode == 8736)
      {
        cheatsUsed = true;
        endlessWaves = false;
      }
    }
  }
  
  /**
   * Refills both layout tables from their constant values, undoing any earlier change to them.
   */
  public static final void resetLayoutTables()
  {
    fillStageBounds();
    fillWallLayouts();
  }
  
  /**
   * 21 triples for background ids 9 to 29: column spacing in percent of 128, wall height in
   * percent of 144, band height in percent of the wall.
   */
  public static final void fillWallLayouts()
  {
    wallLayouts[0] = 70;
    wallLayouts[1] = 50;
    wallLayouts[2] = 30;
    wallLayouts[3] = 45;
    wallLayouts[4] = 35;
    wallLayouts[5] = 20;
    wallLayouts[6] = 30;
    wallLayouts[7] = 60;
    wallLayouts[8] = 0;
    
    wallLayouts[9] = 40;
    wallLayouts[10] = 32;
    wallLayouts[11] = 20;
    wallLayouts[12] = 100;
    wallLayouts[13] = 90;
    wallLayouts[14] = 50;
    wallLayouts[15] = 50;
    wallLayouts[16] = 90;
    wallLayouts[17] = 60;
    wallLayouts[18] = 20;
    wallLayouts[19] = 80;
    wallLayouts[20] = 0;
    wallLayouts[21] = 100;
    wallLayouts[22] = 50;
    wallLayouts[23] = 30;
    wallLayouts[24] = 30;
    wallLayouts[25] = 20;
    wallLayouts[26] = 50;
    wallLayouts[27] = 20;
    wallLayouts[28] = 80;
    wallLayouts[29] = 0;
    wallLayouts[30] = 100;
    wallLayouts[31] = 50;
    wallLayouts[32] = 30;
    wallLayouts[33] = 30;
    wallLayouts[34] = 20;
    wallLayouts[35] = 50;
    wallLayouts[36] = 20;
    wallLayouts[37] = 80;
    wallLayouts[38] = 0;
    wallLayouts[39] = 100;
    wallLayouts[40] = 50;
    wallLayouts[41] = 30;
    wallLayouts[42] = 30;
    wallLayouts[43] = 20;
    wallLayouts[44] = 50;
    wallLayouts[45] = 20;
    wallLayouts[46] = 80;
    wallLayouts[47] = 0;
    wallLayouts[48] = 100;
    wallLayouts[49] = 50;
    wallLayouts[50] = 30;
    wallLayouts[51] = 30;
    wallLayouts[52] = 20;
    wallLayouts[53] = 50;
    wallLayouts[54] = 20;
    wallLayouts[55] = 80;
    wallLayouts[56] = 0;
    wallLayouts[57] = 100;
    wallLayouts[58] = 80;
    wallLayouts[59] = 30;
    wallLayouts[60] = 30;
    wallLayouts[61] = 20;
    wallLayouts[62] = 20;
  }
  
  /**
   * Two entries per background id; the shown code reads the odd entry backgroundId * 2 + 1 as the upper-scene
   * share in percent. Every value first passes through GameCore.min with a bound of 50 or
   * Integer.MAX_VALUE.
   */
  public static final void fillStageBounds()
  {
    byte grass = (byte)GameCore.min(50, 49);
    byte tree = (byte)GameCore.min(50, 42);
    byte tree2 = (byte)GameCore.min(50, 46);
    byte rocky = (byte)GameCore.min(50, 39);
    byte snowy = (byte)GameCore.min(50, 48);
    int great = Integer.MAX_VALUE;
    stageBounds[0] = grass;
    stageBounds[1] = grass;
    stageBounds[2] = grass;
    stageBounds[3] = grass;
    stageBounds[4] = grass;
    stageBounds[5] = grass;
    stageBounds[6] = grass;
    stageBounds[7] = grass;
    stageBounds[8] = grass;
    stageBounds[9] = grass;
    stageBounds[10] = grass;
    stageBounds[11] = grass;
    stageBounds[12] = tree;
    stageBounds[13] = tree2;
    stageBounds[14] = tree;
    stageBounds[15] = tree2;
    stageBounds[16] = tree;
    stageBounds[17] = tree2;
    stageBounds[18] = (stageBounds[19] = (byte)GameCore.min(great, 54));
    stageBounds[20] = (stageBounds[21] = (byte)GameCore.min(great, 40));
    stageBounds[22] = (stageBounds[23] = (byte)GameCore.min(great, 60));
    stageBounds[24] = (stageBounds[25] = (byte)GameCore.min(great, 43));
    stageBounds[26] = (stageBounds[27] = (byte)GameCore.min(great, 40));
    stageBounds[28] = (stageBounds[29] = (byte)GameCore.min(great, 50));
    stageBounds[30] = (stageBounds[31] = (byte)GameCore.min(great, 54));
    stageBounds[32] = (stageBounds[33] = (byte)GameCore.min(great, 35));
    stageBounds[34] = (stageBounds[35] = (byte)GameCore.min(great, 60));
    stageBounds[36] = (stageBounds[37] = (byte)GameCore.min(great, 54));
    stageBounds[38] = (stageBounds[39] = (byte)GameCore.min(great, 35));
    stageBounds[40] = (stageBounds[41] = (byte)GameCore.min(great, 60));
    stageBounds[42] = (stageBounds[43] = (byte)GameCore.min(great, 54));
    stageBounds[44] = (stageBounds[45] = (byte)GameCore.min(great, 35));
    stageBounds[46] = (stageBounds[47] = (byte)GameCore.min(great, 60));
    stageBounds[48] = (stageBounds[49] = (byte)GameCore.min(great, 54));
    stageBounds[50] = (stageBounds[51] = (byte)GameCore.min(great, 35));
    stageBounds[52] = (stageBounds[53] = (byte)GameCore.min(great, 60));
    stageBounds[54] = (stageBounds[55] = (byte)GameCore.min(great, 40));
    stageBounds[56] = (stageBounds[57] = (byte)GameCore.min(great, 60));
    stageBounds[58] = (stageBounds[59] = (byte)GameCore.min(great, 40));
    stageBounds[60] = (stageBounds[61] = (byte)GameCore.min(great, 53));
    stageBounds[62] = rocky;
    stageBounds[63] = snowy;
    stageBounds[64] = rocky;
    stageBounds[65] = snowy;
    stageBounds[66] = rocky;
    stageBounds[67] = snowy;
  }
  
  public static final boolean r_4()
  {
    return false;
  }
  
  /**
   * Picks a random shape index inside chapter aChapter's range from chapterStarts while avoiding aLastShape.
   * Chapter 0 spans only index 0 and returns it at once. Chapter 3 spans 7 and 8; if the first
   * pick 8 equals aLastShape, the retry adds 1 + GameCore.randomMod(1) to its offset 1 modulo 2, giving 7 when
   * GameCore.randomMod(1) is 0.
   */
  public static final int pickShape(int aChapter, int aLastShape)
  {
    byte firstShape = chapterStarts[aChapter];
    int shapeCount = aChapter == 8 ? 32 - firstShape : chapterStarts[(aChapter + 1)] - firstShape;
    if (shapeCount == 1) {
      return firstShape;
    }
    int shape = firstShape + GameCore.randomMod(shapeCount);
    // avoid picking the same value twice in a row
    if (shape == aLastShape) {
      shape = firstShape + (1 + shape - firstShape + GameCore.randomMod(shapeCount - 1)) % shapeCount;
    }
    return shape;
  }
  
  /**
   * Clears the entered strokes and forgets the last key state.
   */
  public static final void resetStrokeInput()
  {
    lastKeyState = 0;
    clearStrokes();
  }
  
  /**
   * Once key 48 is pressed or ten strokes are in, matches them (r_4 is false, so the branch always
   * runs) and resets key state through GameCore.flushState and GameCore.flushPending; otherwise reads at most one stroke key this
   * tick.
   */
  public static final void updateStrokeInput(int aTime)
  {
    boolean done = (isKey0Held()) || (strokeCount >= 10);
    if (done)
    {
      if ((!r_4()) || (c_13 == 0))
      {
        GameCore.flushState();
        GameCore.flushPending();
        matchStrokes();
      }
    }
    else {
      readStrokeKey(aTime);
    }
  }
  
  /**
   * Acts only when the key state from GameCore.getKeyState changes, so a held key yields a single stroke. Codes
   * 49..57 from getHeldDigitKey become cells 1..9; key 48 is left for updateStrokeInput.
   */
  private static final boolean readStrokeKey(int aTime)
  {
    int keys = GameCore.getKeyState();
    if (keys != lastKeyState)
    {
      lastKeyState = keys;
      int action = getHeldDigitKey();
      if ((action >= 49) && (action <= 57))
      {
        addStroke(action - 49 + 1, aTime);
        GameCore.flushState();
        GameCore.flushPending();
        return true;
      }
    }
    return false;
  }
  
  /**
   * Ignores a repeat of the previous cell. strokeCells keeps cells 1..9 for matching while addPathCell takes
   * 0..8 for the display. updateStrokeInput matches as soon as strokeCount reaches 10, so strokeCells is never written past its
   * end.
   */
  private static final void addStroke(int aNum, int aTime)
  {
    if ((strokeCount > 0) && (aNum == strokeCells[(strokeCount - 1)])) {
      return;
    }
    strokeCells[strokeCount] = aNum;
    strokeCount += 1;
    addPathCell(aNum - 1, aTime);
  }
  
  /**
   * Tests shapes from 35 down, so the highest matching index wins; 32 and 33 are reported as 7, 34
   * and 35 as 8, and no match calls Unit.flushFrame. The strokes are cleared either way.
   */
  public static final void matchStrokes()
  {
    long pattern = packStrokes();
    int result = -1;
    int i = 35;
    while (i >= 0)
    {
      boolean found = isSameShape(packedShapes[i], pattern);
      if (found)
      {
        result = i;
        break;
      }
      i--;
    }
    if (result != -1)
    {
      if ((result == 32) || (result == 33)) {
        result = 7;
      } else if ((result == 34) || (result == 35)) {
        result = 8;
      }
      Unit.dispatchTouch(result);
    }
    else
    {
      Unit.flushFrame();
    }
    clearStrokes();
  }
  
  /**
   * Packs the strokes four bits each with the first stroke in the highest nibble: cells 1, 5, 9
   * give 0x159. markShapeEdges reads them back from the low end, which is harmless because edges are
   * undirected.
   */
  public static final long packStrokes()
  {
    long packed = 0L;
    for (int i = 0; i < strokeCount; i++)
    {
      packed <<= 4;
      packed |= strokeCells[i];
    }
    return packed;
  }
  
  /**
   * Shape and input match when they cover exactly the same undirected edges, whatever their order
   * or direction. Example: shape 0 is 0x19, edge 9-1 split at 5 into 1-5 and 5-9; strokes 1, 5, 9
   * mark the same two edges, so every used entry ends as 3.
   */
  public static final boolean isSameShape(int aShape, long aPattern)
  {
    for (int i = 0; i < 100; i++) {
      edgeMarks[i] = 0;
    }
    markShapeEdges(aShape, 1);
    markShapeEdges(aPattern, 2);
    // every edge must be used by both shapes or by neither
    for (int i = 0; i < 100; i++)
    {
      int status = edgeMarks[i];
      if (status != 3) {
        if (status != 0) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Walks the nibbles from low to high and marks an edge between each pair of neighbours; a zero
   * nibble ends the walk, so cells must be 1..9.
   */
  public static final void markShapeEdges(long aCells, int aMask)
  {
    int prev = 0;
    while (aCells != 0L)
    {
      int curr = (int)(aCells & 0xF);
      if (prev != 0) {
        markLine(prev, curr, aMask);
      }
      prev = curr;
      aCells >>= 4;
    }
  }
  
  public static final void markLine(int aPrev, int aCurr, int aMask)
  {
    // lines spanning three cells are split at their middle cell
    if (isPair(1, 3, aPrev, aCurr))
    {
      markEdge(1, 2, aMask);
      markEdge(2, 3, aMask);
      return;
    }
    if (isPair(4, 6, aPrev, aCurr))
    {
      markEdge(4, 5, aMask);
      markEdge(5, 6, aMask);
      return;
    }
    if (isPair(7, 9, aPrev, aCurr))
    {
      markEdge(7, 8, aMask);
      markEdge(8, 9, aMask);
      return;
    }
    if (isPair(1, 7, aPrev, aCurr))
    {
      markEdge(1, 4, aMask);
      markEdge(4, 7, aMask);
      return;
    }
    if (isPair(2, 8, aPrev, aCurr))
    {
      markEdge(2, 5, aMask);
      markEdge(5, 8, aMask);
      return;
    }
    if (isPair(3, 9, aPrev, aCurr))
    {
      markEdge(3, 6, aMask);
      markEdge(6, 9, aMask);
      return;
    }
    if (isPair(1, 9, aPrev, aCurr))
    {
      markEdge(1, 5, aMask);
      markEdge(5, 9, aMask);
      return;
    }
    if (isPair(3, 7, aPrev, aCurr))
    {
      markEdge(3, 5, aMask);
      markEdge(5, 7, aMask);
      return;
    }
    // Pairs not listed above, such as 1-5 or 2-6, are marked as a single edge.
    markEdge(aPrev, aCurr, aMask);
  }
  
  /**
   * Sets aMask in both [a][b] and [b][a], so direction does not matter; indexes stay below 100 for
   * cells up to 9.
   */
  private static final void markEdge(int aPrev, int aCurr, int aMask)
  {
    edgeMarks[(aCurr + aPrev * 10)] |= aMask;
    edgeMarks[(aCurr * 10 + aPrev)] |= aMask;
  }
  
  private static final boolean isPair(int aRef1, int aRef2, int aCurr, int aNext)
  {
    if (((aRef1 == aCurr) && (aRef2 == aNext)) || ((aRef1 == aNext) && (aRef2 == aCurr))) {
      return true;
    }
    return false;
  }
  
  private static final void clearStrokes()
  {
    for (int i = 0; i < 10; i++) {
      strokeCells[i] = 0;
    }
    strokeCount = 0;
  }
  
  /**
   * Marks every cell time and ring slot empty with -1 and resets the write slot and the cell mask.
   */
  public static void clearStrokePath()
  {
    for (int i = 8; i >= 0; i--) {
      cellEntryTimes[i] = -1;
    }
    for (int i = 9; i >= 0; i--) {
      trailCells[i] = -1;
    }
    trailNextSlot = 0;
    enteredCellMask = 0;
  }
  
  /**
   * Appends cell aCell (0..8) to the ring, overwriting the oldest entry after ten, records it in
   * the mask with its time, and sets padSegmentDirty so only the new segment is drawn.
   */
  public static final void addPathCell(int aCell, int aTime)
  {
    trailCells[trailNextSlot] = aCell;
    enteredCellMask |= 1 << aCell;
    trailNextSlot = ((trailNextSlot + 1) % 10);
    
    cellEntryTimes[aCell] = aTime;
    
    padSegmentDirty = true;
  }
  
  public static final void resetStrokePad()
  {
    clearStrokePath();
    padDirty = true;
  }
  
  /**
   * Draws the 3x3 pad at the offset. A full redraw, where padDirty wins over padSegmentDirty, paints background,
   * three frames, unused dots, all segments and the outline; an incremental one draws only the
   * newest segment. Both flags are cleared at the end.
   */
  public static final void drawStrokePad(Graphics aGraphics, int aXOff, int aYOff, boolean aShowStatus)
  {
    if (padDirty) {
      padSegmentDirty = false;
    }
    aGraphics.translate(aXOff, aYOff);
    if (!padSegmentDirty)
    {
      aGraphics.setColor(3423082);
      GameCore.fillOval(aGraphics, -1, -1, 30, 30);
      
      drawFrame(aGraphics, 29, 29, 0, 132920);
      drawFrame(aGraphics, 29, 29, 1, 1251911);
      drawFrame(aGraphics, 29, 29, 2, 2304601);
      
      for (int i = 2; i >= 0; i--) {
        for (int j = 2; j >= 0; j--)
        {
          // Bit j * 3 + i matches the cell number row * 3 + column used by addPathCell and
          // drawStrokeSegment.
          int val = 1 << j * 3 + i;
          if ((enteredCellMask & val) == 0) {
            drawDot(aGraphics, 8 + i * 6, 8 + j * 6, false);
          }
        }
      }
    }
    drawStrokePath(aGraphics);
    if (!padSegmentDirty)
    {
      aGraphics.setColor(1118481);
      GameCore.drawOval(aGraphics, 1, 1, 26, 26);
      if (Unit.targetPhase > 0) {
        Unit.advancePhase();
      }
    }
    aGraphics.translate(-aXOff, -aYOff);
    if ((aShowStatus) && (!padSegmentDirty)) {
      drawPhaseLabel(aGraphics);
    }
    padDirty = false;
    padSegmentDirty = false;
  }
  
  /**
   * Entered cells get a 3x3 square centred on the point, the others a single pixel.
   */
  private static void drawDot(Graphics aGraphics, int aXOff, int aYOff, boolean aUsed)
  {
    int size = aUsed ? 3 : 1;
    aGraphics.setColor(aUsed ? 56797 : 11184810);
    if (size == 1) {
      GameCore.fillRectAt(aGraphics, aXOff, aYOff, size, size);
    } else {
      GameCore.fillOval(aGraphics, aXOff - size / 2, aYOff - size / 2, size, size);
    }
  }
  
  /**
   * Each level insets the frame by 4 pixels; levels above 0 add 0 or 1 pixel from GameCore.randomMod(2), so
   * those frames shift between redraws.
   */
  private static void drawFrame(Graphics aGraphics, int aWidth, int aHeight, int aLevel, int aColor)
  {
    aGraphics.setColor(aColor);
    
    int sh = aLevel << 2;
    if (aLevel != 0) {
      sh += GameCore.randomMod(2);
    }
    GameCore.fillOval(aGraphics, sh, sh, aWidth - (sh << 1) - 1, aHeight - (sh << 1) - 1);
  }
  
  /**
   * Incremental mode draws from the newest slot trailNextSlot - 1 to the slot before it; with trailNextSlot = 0 these are
   * 9 and 8, since adding 10 keeps the modulus non-negative.
   */
  public static final void drawStrokePath(Graphics aGraphics)
  {
    if (padSegmentDirty)
    {
      int i = (10 + trailNextSlot - 1) % 10;
      int j = (10 + i - 1) % 10;
      drawStrokeSegment(aGraphics, trailCells[i], trailCells[j]);
    }
    else
    {
      // walk back through the ring buffer of entered cells
      int last = (10 + trailNextSlot - 1) % 10;
      int prevIdx = (10 + last - 1) % 10;
      int cell = trailCells[last];
      int prevCell = trailCells[prevIdx];
      // Stops at an empty slot or after nine segments, so the oldest of ten entries serves only as
      // a start point.
      for (int cnt = 0; (cell != -1) && (cnt < 9); cnt++)
      {
        drawStrokeSegment(aGraphics, cell, prevCell);
        int next = prevIdx;
        prevIdx = (10 + prevIdx - 1) % 10;
        cell = trailCells[next];
        prevCell = trailCells[prevIdx];
      }
    }
  }
  
  /**
   * Cell 0..8 maps to (8 + column * 6, 8 + row * 6), e.g. cell 5 to (20, 14). A segment from aPrev
   * is drawn unless aPrev is -1, then the dot on top.
   */
  public static final void drawStrokeSegment(Graphics aGraphics, int aCell, int aPrev)
  {
    int cx = 8 + aCell % 3 * 6;
    int cy = 8 + aCell / 3 * 6;
    if (aPrev != -1)
    {
      strokeStartX = 8 + aPrev % 3 * 6;
      strokeStartY = 8 + aPrev / 3 * 6;
      
      aGraphics.setColor(13434879);
      GameCore.drawLine(aGraphics, strokeStartX, strokeStartY, cx, cy);
    }
    drawDot(aGraphics, cx, cy, true);
  }
  
  /**
   * Draws shape aShape with an outline made of four one-pixel offset copies under the fill; an
   * active shape uses a fixed colour, a focused one is brightened from the outline colour.
   */
  public static final void drawOutlinedShape(Graphics aGraphics, int aXOff, int aYOff, int aShape, boolean aActive, boolean aFocus)
  {
    int colour = aActive ? 16721664 : getShapeColor(aShape);
    // scaleColour(colour, 3, 6) halves each channel.
    int outline = scaleColour(colour, 3, 6);
    if (aFocus)
    {
      colour = scaleColour(outline, 30, 4);
      outline = scaleColour(outline, 12, 4);
    }
    drawShapeLines(aGraphics, aXOff, aYOff - 1, aShape, outline);
    drawShapeLines(aGraphics, aXOff + 1, aYOff, aShape, outline);
    drawShapeLines(aGraphics, aXOff - 1, aYOff, aShape, outline);
    drawShapeLines(aGraphics, aXOff, aYOff + 1, aShape, outline);
    drawShapeLines(aGraphics, aXOff, aYOff, aShape, colour);
  }
  
  /**
   * Decodes the packed cells as markShapeEdges does and draws a line between neighbours; cellColumn and
   * cellRow put cell 5 at the offset and cell 1 at (-1, -1) times shapeCellSpacing.
   */
  public static final void drawShapeLines(Graphics g, int aXOff, int aYOff, int aShape, int aColour)
  {
    g.setColor(aColour);
    
    int val = packedShapes[aShape];
    int prev = -1;
    while (val != 0)
    {
      int curr = val & 0xF;
      if (prev != -1) {
        GameCore.drawLine(g, aXOff + cellColumn(curr) * shapeCellSpacing, aYOff + cellRow(curr) * shapeCellSpacing, aXOff + cellColumn(prev) * shapeCellSpacing, aYOff + cellRow(prev) * shapeCellSpacing);
      }
      prev = curr;
      val >>= 4;
    }
  }
  
  /**
   * Colour by chapter group: shapes below chapterStarts[3] = 7, shapes below chapterStarts[8] = 28, and the rest.
   */
  public static final int getShapeColor(int aShape)
  {
    if (aShape < chapterStarts[3]) {
      return 11197951;
    }
    if (aShape < chapterStarts[8]) {
      return 10092441;
    }
    return 15658734;
  }
  
  private static int cellRow(int aCell)
  {
    return (aCell - 1) / 3 - 1;
  }
  
  private static int cellColumn(int aCell)
  {
    return (aCell - 1) % 3 - 1;
  }
  
  public static final int getSurvivalHole()
  {
    return -1;
  }
  
  public static final boolean isCampaignMode()
  {
    return true;
  }
  
  public static final boolean isSurvivalMode()
  {
    return false;
  }
  
  /**
   * Message 66 with text 113 + GameCore.difficulty put into slot 0.
   */
  public final String getDifficultyText()
  {
    return formatMessage(66, GameCore.getName(113 + GameCore.difficulty), null, null, null);
  }
  
  public final void enterMainMenu()
  {
    saveSelection();
    startMenuMusic();
  }
  
  public final void enterOptions()
  {
    saveSelection();
    startMenuMusic();
  }
  
  public static void enterPauseMenu()
  {
    saveSelection();
    GameCore.stopSound();
  }
  
  /**
   * New game: currentHole becomes the first visible hole from 0, which is 0 itself, and the score returns to
   * 0.
   */
  public static void startNewGame()
  {
    currentHole = findVisibleHole(0, true);
    continueAvailable = false;
    setScore(0);
  }
  
  /**
   * Keeps the bests: bestScore takes the score when it is at least as high, and hole18Best is updated only on hole
   * 18.
   */
  public static void updateBestScores()
  {
    if (isSurvivalMode())
    {
      if (currentScore > holeBestScores[activeHole]) {
        holeBestScores[activeHole] = currentScore;
      }
    }
    else
    {
      if (currentScore >= bestScore) {
        bestScore = currentScore;
      }
      if ((activeHole == 18) &&
        (currentScore >= hole18Best)) {
        hole18Best = currentScore;
      }
    }
  }
  
  /**
   * aPts is clamped to 0..1073741823 and setScore clamps the sum again, so currentScore + aPts never exceeds
   * twice that bound and stays within an int.
   */
  public static final void addScore(int aPts)
  {
    aPts = GameCore.clamp(aPts, 0, 1073741823);
    setScore(currentScore + aPts);
  }
  
  /**
   * Sets the score, copies it into savedScore (isCampaignMode is always true), rebuilds its text and marks the HUD
   * dirty. scoreBoxWidth is reset only at 0, so the box shrinks only when a score of 0
   * is set.
   */
  public static final void setScore(int aPts)
  {
    aPts = GameCore.clamp(aPts, 0, 1073741823);
    currentScore = aPts;
    if (isCampaignMode()) {
      savedScore = currentScore;
    }
    scoreText = numberText(currentScore);
    if (currentScore == 0) {
      scoreBoxWidth = (GameCore.textWidth(0, scoreText) + 2);
    }
    hudDirty = true;
  }
  
  public static final int getCurrentHole()
  {
    if (isSurvivalMode()) {
      return getSurvivalHole();
    }
    return currentHole;
  }
  
  public static boolean canContinue()
  {
    if (continueAvailable) {
      return true;
    }
    return false;
  }
  
  public static void enterGame()
  {
    GameCore.stopSound();
    createPlayerUnit();
  }
  
  public static void leaveGame()
  {
    releaseGameObjects();
  }
  
  public static void enterPlay()
  {
    startPlay();
  }
  
  public static void tickPlay()
  {
    updateLevel();
  }
  
  public static void pauseLevel()
  {
    pausePlay();
  }
  
  public static void endLevel()
  {
    stopPlay();
    clearLevel();
  }
  
  public final void retryLevel()
  {
    endLevel();
    setScore(levelStartScore);
  }
  
  /**
   * Finishes hole currentHole: lastFinishedHole remembers it, continueAvailable is false only when it was the last visible hole (findVisibleHole(18,
   * false) walks back from 18 to 15), currentHole moves to the next visible hole with wrap-around, and furthestHole is
   * combined with currentHole through GameCore.max.
   */
  public static void finishHole()
  {
    lastFinishedHole = currentHole;
    continueAvailable = (lastFinishedHole != findVisibleHole(18, false));
    currentHole = findVisibleHole((currentHole + 1) % 19, true);
    furthestHole = GameCore.max(furthestHole, currentHole);
  }
  
  /**
   * Walks forward or backward with wrap-around until it reaches a visible hole; from 5 forward it
   * returns 6. Needs at least one visible entry in holeSlots, which initHoleSlots provides.
   */
  public static final byte findVisibleHole(int aHoleId, boolean aForward)
  {
    while (holeSlots[aHoleId] == -1) {
      if (aForward) {
        aHoleId = (aHoleId + 1) % 19;
      } else {
        aHoleId = (19 + aHoleId - 1) % 19;
      }
    }
    return (byte)aHoleId;
  }
  
  /**
   * Counts visible holes from 0 to aHoleId, which gives its 1-based number among visible holes:
   * hole 4 counts 0, 1, 3 and 4 and returns 4.
   */
  public static final byte getHoleNumber(int aHoleId)
  {
    byte slots = 0;
    for (int i = aHoleId; i >= 0; i--) {
      if (holeSlots[i] != -1) {
        slots = (byte)(slots + 1);
      }
    }
    return slots;
  }
  
  /**
   * True when the hole just finished was the last visible one.
   */
  public static boolean isGameComplete()
  {
    if (lastFinishedHole == findVisibleHole(18, false)) {
      return true;
    }
    return false;
  }
  
  /**
   * Draws a line aThickness pixels thick as parallel one-pixel lines shifted across its main
   * direction: mostly horizontal lines step in y, others in x, both centred by first subtracting
   * aThickness / 2.
   */
  public static final void drawThickLine(Graphics g, int aX, int aY, int aEndX, int aEndY, int aThickness)
  {
    int dx = 0;int dy = 0;
    if (GameCore.abs(aEndX - aX) > GameCore.abs(aY - aEndY))
    {
      dx = 0;
      dy = 1;
      aY -= aThickness >> 1;
      aEndY -= aThickness >> 1;
    }
    else
    {
      aX -= aThickness >> 1;
      aEndX -= aThickness >> 1;
      dx = 1;
      dy = 0;
    }
    for (int i = 1; i < aThickness + 1; i++) {
      GameCore.drawLine(g, aX + dx * i, aY + dy * i, aEndX + dx * i, aEndY + dy * i);
    }
  }
  
  /**
   * Same thick line, but each strip gets its own colour from GameCore.blendColor with a strength that peaks in the
   * middle; for aThickness 4 the values are 128, 256, 128 and 0.
   */
  public static final void drawGradientLine(Graphics g, int aX, int aY, int aEndX, int aEndY, int aThickness, int aCentreColor, int aEdgeColor)
  {
    int dx = 0;int dy = 0;
    if (GameCore.abs(aEndX - aX) > GameCore.abs(aY - aEndY))
    {
      dx = 0;
      dy = 1;
      aY -= aThickness >> 1;
      aEndY -= aThickness >> 1;
    }
    else
    {
      aX -= aThickness >> 1;
      aEndX -= aThickness >> 1;
      dx = 1;
      dy = 0;
    }
    for (int i = 1; i < aThickness + 1; i++)
    {
      // brightest in the middle of the thick line
      int pmi = 512 / aThickness * i;
      if (pmi > 255) {
        pmi = 512 - pmi;
      }
      g.setColor(GameCore.blendColor(aEdgeColor, aCentreColor, pmi));
      GameCore.drawLine(g, aX + dx * i, aY + dy * i, aEndX + dx * i, aEndY + dy * i);
    }
  }
  
  /**
   * Particle cloud at the bubble, moved with its node when it has one and, for the player with
   * colour 2, by Unit.getCursorX and Unit.getCursorY. SpritePool.setSeed(aBubble.stamp) runs before the SpritePool.nextInt draws, so the pattern
   * depends on stamp.
   */
  public static final void drawParticleCloud(SpritePool aBubble)
  {
    int gx = aBubble.x;int gy = aBubble.y;
    int colour = aBubble.getType();
    Graphics screen = GameCore.graphics;
    if (aBubble.target != null)
    {
      Unit n = aBubble.target;
      gx += GridEntity.screenX(n.pos);
      gy += GridEntity.screenY(n.pos) - n.animFrame;
      if ((n == player) && (colour == 2))
      {
        gx += Unit.getCursorX();
        gy += Unit.getCursorY();
      }
    }
    SpritePool.setSeed(aBubble.stamp);
    int xalpha = GameCore.toFixed(aBubble.width);
    int yalpha = GameCore.toFixed(aBubble.ticks);
    int count = aBubble.height;
    int windPower = aBubble.getProgress();
    for (int i = 0; i < count; i++)
    {
      int halfAngle = SpritePool.nextInt(128);
      int scale = SpritePool.nextInt(100);
      int xr2 = xalpha / 100 * scale;
      int yr2 = yalpha / 100 * scale;
      int r = SpritePool.nextInt(512) + (halfAngle * windPower >> 10);
      int xr = GameCore.sineScale(r, xr2) * 544 >> 10;
      int yr = GameCore.cosScale(r, yr2) * 544 >> 10;
      int windAngle = GameCore.abs(getGameTime() / 20 * (10 + SpritePool.nextInt(30)) & 0x3FF);
      // (angle << 3) >> 10 turns 0..1023 into 0..7, and values above 3 fold back as 7 - p; 600
      // gives 4 and then 3.
      int p = windAngle << 2 << 1 >> 10;
      if (p > 3) {
        p = 8 - p - 1;
      }
      int spriteId = colour == 2 ? 53 : 56;
      GameCore.drawFrameAt(screen, spriteId, gx + GameCore.fromFixed(xr), gy + GameCore.fromFixed(yr), 3 - p);
    }
  }
  
  /**
   * Draws a bolt from the bubble's node to its target point in six thick segments, the last always
   * ending on the target. Thickness follows tr, which rises as progress * 2 below 512 and falls as
   * 1024 - progress from there on.
   */
  public static final void drawLightning(SpritePool aBubble)
  {
    Graphics screen = GameCore.graphics;
    SpritePool.setSeed(aBubble.stamp);
    
    int sourceX = GridEntity.screenX(aBubble.target.pos);
    int sourceY = GridEntity.screenY(aBubble.target.pos) - 17;
    int tlx = GameCore.toFixed(sourceX);
    int tly = GameCore.toFixed(sourceY);
    int tx = GameCore.toFixed(aBubble.width);
    int ty = GameCore.toFixed(aBubble.ticks);
    int dist = tlx - tx;
    int height = tly - ty;
    int windRadius = aBubble.height;
    int progress = aBubble.getProgress();
    int tr = 1024 - progress;
    
    int dhalfAngle = GameCore.mulFixed(75000, 4352);
    
    int dx = -dist / 6;int dy = -height / 6;
    int cx = tlx;int cy = tly;
    int tx2 = 15658734;
    int td = GameCore.rgb(190, 200, 250);
    // a jagged bolt in six segments from the source to the target
    for (int i = 0; i < 6; i++)
    {
      int cx2 = cx;int cy2 = cy;
      
      int ndAngle = -dhalfAngle + SpritePool.nextInt(dhalfAngle << 1);
      // The random bend shrinks as progress grows; at 1024 three quarters of it remain.
      ndAngle -= (ndAngle * progress >> 10 >> 2);
      int adx = -GameCore.mulFixed(dy >> 6, ndAngle);
      int ady = GameCore.mulFixed(dx >> 6, ndAngle);
      tlx += dx;
      tly += dy;
      cx = tlx + adx;
      cy = tly + ady;
      if (i == 5)
      {
        cx = tx;cy = ty;
      }
      int sw = 3 + (i << 1);
      if (sw > windRadius) {
        sw = windRadius;
      }
      if (progress < 512) {
        tr = progress << 1;
      }
      int thickness = GameCore.mulFixed(GameCore.toFixed(sw), 4352) * tr >> 10;
      
      drawGradientLine(screen, GameCore.fromFixed(cx2), GameCore.fromFixed(cy2), GameCore.fromFixed(cx), GameCore.fromFixed(cy), GameCore.fromFixed(thickness), tx2, td);
    }
  }
  
  /**
   * Sprites travel from the target node toward the player as tra grows, with a circular offset
   * added while tra is at most 1024 and random jitter scaled by tr.
   */
  public static final void drawDrainEffect(SpritePool aBubble)
  {
    int tr = aBubble.getProgress();
    int sx = GridEntity.screenX(player.pos);
    int sy = GridEntity.screenY(player.pos) - 17;
    int ex = GridEntity.screenX(aBubble.target.pos);
    int ey = GridEntity.screenY(aBubble.target.pos) - 17 - aBubble.target.animFrame;
    int count = aBubble.height;
    SpritePool.setSeed(aBubble.stamp);
    for (int i = 0; i < count; i++)
    {
      int dhalfAngle = 4096 + (SpritePool.nextInt(50) * 81 << 1);
      
      int tra = GameCore.mulFixed(dhalfAngle, tr);
      int xadr = -(GameCore.toFixed(ex - sx) * tra) >> 10;
      int yadr = -(GameCore.toFixed(ey - sy) * tra) >> 10;
      if (tra <= 1024)
      {
        xadr += GameCore.sineScale(tra >> 1 & 0x1FF, 20480);
        yadr += GameCore.cosScale(tra >> 1 & 0x1FF, 20480);
        
        int xo = SpritePool.nextInt(8);
        xo = xo * tr >> 10;
        int yo = SpritePool.nextInt(8);
        yo = yo * tr >> 10;
        int star = tr * (SpritePool.nextInt(40) / 10 + 1) & 0x3FF;
        int p = star << 2 << 1 >> 10;
        if (p > 3) {
          p = 8 - p - 1;
        }
        GameCore.drawFrameAt(GameCore.graphics, 56, ex + GameCore.fromFixed(xadr) + xo, ey + GameCore.fromFixed(yadr) + yo, p);
      }
    }
  }
  
  /**
   * A sprite comes from a random side just off screen (x of -7 or GameCore.screenWidth + 7) toward the node as tb
   * falls, arcing through the tb * tb term, with a second sprite drawn below it.
   */
  public static final void drawThrownRock(SpritePool aBubble)
  {
    int tb = 1024 - aBubble.getProgress();
    SpritePool.setSeed(aBubble.stamp);
    int x = GridEntity.screenX(aBubble.target.pos);
    int y = GridEntity.screenY(aBubble.target.pos) - 17;
    int clx = SpritePool.nextInt(100) < 50 ? -7 : GameCore.screenWidth + 7;
    int cly = SpritePool.nextInt(GameCore.screenHeight - GameCore.screenHeight / 3);
    int tlx = -(GameCore.toFixed(x - clx) * tb) >> 10;
    int tly = -(GameCore.toFixed(y - cly) * tb) >> 10;
    
    int tx = tlx * 544 >> 10;
    int ty = tly * 544 >> 10;
    ty += (tb * tb >> 2) * 544 >> 10;
    GameCore.drawFrame(GameCore.graphics, 55, x + GameCore.fromFixed(tx), y + GameCore.fromFixed(ty) + (20 + (34 * tb >> 10)));
    GameCore.drawFrame(GameCore.graphics, 54, x + GameCore.fromFixed(tx), y + GameCore.fromFixed(ty));
  }
  
  /**
   * Four arcs around the player that grow until xh reaches 256, where xa stops at 1024, while
   * heightAlpha turns them slowly.
   */
  public static final void drawPlayerArcs(SpritePool aBubble)
  {
    Graphics g = GameCore.graphics;
    int gx = GridEntity.screenX(player.pos) + Unit.getCursorX();
    int gy = GridEntity.screenY(player.pos) + Unit.getCursorY();
    int xh = aBubble.getProgress();
    int xa = xh << 2;
    if (xa > 1023) {
      xa = 1024;
    }
    int tw = 15 * xa >> 10;int th = 15 * xa >> 10;
    int wh = tw * 15;int ws = th * 15;
    int stepHeight = 3 * xa >> 10;
    int heightAlpha = -8 + (xh << 4 >> 10);
    
    g.setColor(13430527);
    
    GameCore.drawArc(g, gx - (wh >> 1), gy - (ws >> 1), wh, ws, 42 + heightAlpha, stepHeight);
    GameCore.drawArc(g, gx - (wh >> 1), gy - (ws >> 1), wh, ws, 137 + heightAlpha, stepHeight);
    GameCore.drawArc(g, gx - (wh >> 1), gy - (ws >> 1), wh, ws, -30 + heightAlpha, stepHeight);
    GameCore.drawArc(g, gx - (wh >> 1), gy - (ws >> 1), wh, ws, -153 + heightAlpha, stepHeight);
  }
  
  /**
   * Dust scattered in a half circle around the bubble point and spreading as th grows; dot size
   * falls from 3 pixels at th 0 through 2 at 512 to 1 at 1024.
   */
  public static final void drawDust(SpritePool aBubble)
  {
    Graphics screen = GameCore.graphics;
    SpritePool.setSeed(aBubble.stamp);
    int stars = aBubble.width;
    int th = aBubble.getProgress();
    int h = 1 + (1024 - th << 1 >> 10);
    for (int i = 0; i < stars; i++)
    {
      int rc = -40 + SpritePool.nextInt(80);
      screen.setColor(119 + rc, 112 + rc, 91 + rc);
      
      int ta = SpritePool.nextInt(256) + 128;
      int tr = SpritePool.nextInt(400);
      int ty = th * th >> 13;
      
      int tx = 544 * (GameCore.sineScale(ta, tr) * th) >> 10;
      ty = 544 * ((GameCore.cosScale(ta, tr) + ty) * th) >> 10;
      GameCore.fillRectAt(screen, aBubble.x + GameCore.fromFixed(tx), aBubble.y + GameCore.fromFixed(ty), h, h);
    }
  }
  
  /**
   * Streaks between radii ticks and height of the bubble; each runs from its point back toward the centre
   * by up to a quarter of its length, and is 2 pixels thick only when th is 0.
   */
  public static final void drawStreaks(boolean aShooting, SpritePool aBubble)
  {
    Graphics screen = GameCore.graphics;
    SpritePool.setSeed(aBubble.stamp);
    int stars = aBubble.width;
    int th = aBubble.getProgress();
    int tb = 1024 - th;
    int sr = aBubble.ticks;
    int r = aBubble.height;
    for (int i = 0; i < stars; i++)
    {
      int rc = SpritePool.nextInt(55);
      if (aShooting)
      {
        screen.setColor(200 + rc, 150 + rc, 205 - rc);
      }
      else
      {
        screen.setColor(200 + rc, 200 + rc, 255 - rc);
      }
      int tr = sr + SpritePool.nextInt(r - sr);
      int ta = SpritePool.nextInt(aBubble.limit);
      int ty = th * th >> 13;
      
      int tx = 544 * (GameCore.sineScale(tr, ta) * th) >> 10;
      ty = 544 * ((GameCore.cosScale(tr, ta) + ty) * th) >> 10;
      int tx2 = tx - ((tx >> 2) * tb >> 10);
      int ty2 = ty - ((ty >> 2) * tb >> 10);
      drawThickLine(screen, aBubble.x + GameCore.fromFixed(tx), aBubble.y + GameCore.fromFixed(ty), aBubble.x + GameCore.fromFixed(tx2), aBubble.y + GameCore.fromFixed(ty2), 1 + (1 * tb >> 10));
    }
  }
  
  /**
   * Thirty sprites evenly spaced on an ellipse half as tall as it is wide, rotating with getGameTime and
   * growing with getProgress().
   */
  public static final void drawOrbitRing(SpritePool aBubble)
  {
    Graphics g = GameCore.graphics;
    int r = aBubble.getProgress();
    int x = aBubble.x;
    int y = aBubble.y;
    
    int mag = 265 * r >> 10;
    int startAngle = getGameTime() / 10 & 0x1FF;
    for (int i = 29; i >= 0; i--)
    {
      int xa = startAngle + (i << 9) / 30;
      GameCore.drawFrame(g, 53, x + GameCore.cosScale(xa, mag), y + GameCore.sineScale(xa, mag >> 1));
    }
  }
  
  /**
   * Draws one node when isActive is set: a state-2 bubble attached to it first, a shadow for states 0,
   * 1 and 12, then the body chosen by state, and finally the icons above it.
   */
  public static final void drawUnit(Graphics aGraphics, Unit aNode)
  {
    if (!aNode.isActive) {
      return;
    }
    SpritePool tl;
    if (((tl = aNode.bubble) != null) && (tl.getType() == 2))
    {
      aGraphics.translate(viewLeft, viewTop);
      aNode.bubble.draw(true);
      aGraphics.translate(-viewLeft, -viewTop);
    }
    int lift = aNode.animFrame;
    int sx = GridEntity.coordToPixels(GameCore.unpackX(aNode.pos));
    int sy = GridEntity.coordToPixels(GameCore.unpackY(aNode.pos)) - lift;
    int state = aNode.kind;
    if ((state == 0) || (state == 1) || (state == 12))
    {
      aGraphics.setColor(ConstantTable.backgroundColors[themeIndex]);
      int s = 0;
      if (state == 0) {
        s = 22;
      } else if (state == 1) {
        s = 17;
      }
      drawUnitShadow(aGraphics, lift, sx, sy, s);
    }
    if (state == 0)
    {
      drawPlayer(aGraphics, aNode, sx, sy);
    }
    else if (state == 1)
    {
      drawEnemy(aGraphics, aNode, sx, sy);
    }
    else if (state == 7)
    {
      // State 7 is drawn through a narrowed clip. For sprite 66 the side is 26 * (166 - idleTime) /
      // 500 combined with 0 by GameCore.max after dividing by 3: idleTime 100 gives 1 pixel, idleTime 166 gives 0
      // and node.destroy() is called. Other sprites are clipped only while idleTime is below 100.
      int idleTime = aNode.getIdleTime();
      if (aNode.state == 66)
      {
        saveInnerClip(aGraphics);
        int radius = 26 * (166 - idleTime) / 500;
        radius = GameCore.max(0, radius / 3);
        aNode.animFrame = (aNode.lastFrame - GameCore.min(idleTime, 500) * 11 / 500);
        if (radius == 0)
        {
          aNode.destroy();
        }
        else
        {
          GameCore.setClip(aGraphics, sx - (radius >> 1), sy - (radius >> 1), radius, radius);
          drawSpinningSprite(aGraphics, aNode, sx, sy);
        }
        restoreInnerClip(aGraphics);
        return;
      }
      if (idleTime < 100)
      {
        saveInnerClip(aGraphics);
        int radius = GameCore.min(26, 26 * idleTime / 500);
        GameCore.setClip(aGraphics, sx - (radius >> 1), sy - (radius >> 1), radius, radius);
        drawSpinningSprite(aGraphics, aNode, sx, sy);
        restoreInnerClip(aGraphics);
      }
      else
      {
        drawSpinningSprite(aGraphics, aNode, sx, sy);
      }
    }
    else if ((state == 10) || (state == 11))
    {
      boolean spider = state == 11;
      if (!spider) {
        GameCore.drawFrameAt(aGraphics, 19, sx, sy, aNode.carriedShape);
      } else {
        drawOutlinedShape(aGraphics, sx, sy, aNode.carriedShape, spider, true);
      }
    }
    drawShapeIcons(aGraphics, (GridEntity)aNode);
  }
  
  /**
   * Draws up to three icons from slotStates stacked above the node, then, for an idle state-1 node after
   * 500 units, a marker that blinks on odd tickCount after 13000.
   */
  public static final void drawShapeIcons(Graphics g, GridEntity aEntity)
  {
    Unit obj = (Unit)aEntity;
    int lift = obj.animFrame;
    int sx = GridEntity.coordToPixels(GameCore.unpackX(obj.pos));
    int sy = GridEntity.coordToPixels(GameCore.unpackY(obj.pos)) - lift;
    int d = 0;
    int tx = sx;
    for (int i = 2; i >= 0; i--)
    {
      int m = obj.slotStates[i];
      if (m != -1)
      {
        GameCore.drawFrameAt(g, 18, tx, sy + obj.slotOffsetY(d), m);
        d++;
      }
    }
    int idleTime;
    if ((obj.kind == 1) && (obj.isHiding) && ((idleTime = getGameTime() - obj.lastHitTime) > 500) && ((idleTime < 13000) || ((tickCount & 0x1) == 0))) {
      GameCore.drawFrameAt(g, 52, tx, sy + obj.slotOffsetY(d), 0);
    }
  }
  
  public static final void drawLabel(Graphics g, int aX, int aY, String aString, int aHCentreFlags)
  {
    GameCore.drawTextString(2, g, aString, aX, aY, aHCentreFlags);
  }
  
  private static void drawSpinningSprite(Graphics g, Unit aNode, int aX, int aY)
  {
    GameCore.drawFrameAt(g, 50, aX, aY, GameCore.toDegrees(512 - aNode.heading & 0x1FF) * 10);
  }
  
  /**
   * Oval shadow under the node: width from GameCore.max(10, aBaseWidth - aLift / 2), height a third of that,
   * shifted 2 pixels left.
   */
  public static final void drawUnitShadow(Graphics g, int aLift, int aSx, int aSy, int aBaseWidth)
  {
    int shadowWidth = GameCore.max(10, aBaseWidth - (aLift >> 1));
    int shadowHeight = shadowWidth / 3;
    
    GameCore.fillOval(g, -2 + aSx - (shadowWidth >> 1), 1 + aLift + aSy - (shadowHeight >> 1), shadowWidth, shadowHeight);
  }
  
  /**
   * Sprite ids come in triples from 20 + s * 3 (back, middle, front), and s of 5 draws the middle
   * one first. While Unit.needRedraw holds and within 400 of Unit.lastHealthChangeTime, the node is hidden on odd GameCore.frameCount frames when
   * GameCore.getGameState() is 13.
   */
  public static final void drawPlayer(Graphics g, Unit aNode, int aSx, int aSy)
  {
    int idleTime = aNode.getIdleTime();
    if ((Unit.lastHealthChangeTime != -1) && (Unit.needRedraw) && ((getGameTime() - Unit.lastHealthChangeTime < 400) && ((GameCore.frameCount & 0x1) == 0) && (GameCore.getGameState() == 13))) {
      return;
    }
    int s1 = aNode.state;
    int off = (b_17 ? 20 : -1) + s1 * 3;
    int mid = off + 1;
    int back = off + 0;
    int front = off + 2;
    if ((s1 == 5) && (b_17))
    {
      GameCore.drawFrameAt(g, mid, aSx, aSy, idleTime);
      GameCore.drawFrameAt(g, back, aSx, aSy, idleTime);
      GameCore.drawFrameAt(g, front, aSx, aSy, idleTime);
    }
    else if (b_17)
    {
      GameCore.drawFrameAt(g, back, aSx, aSy, idleTime);
      GameCore.drawFrameAt(g, mid, aSx, aSy, idleTime);
      GameCore.drawFrameAt(g, front, aSx, aSy, idleTime);
    }
  }
  
  /**
   * Direction d is the stored spawnSide or, after 1000 idle units, the quarter facing the tracked node
   * taken from heading >> 7 & 3. The sprite id is 38 + getEnemyPose(node, s) * 2 + d - 2, with orbiting dots
   * drawn before and after it while idling.
   */
  public static final void drawEnemy(Graphics g, Unit aNode, int aSx, int aSy)
  {
    int idleTime = aNode.getIdleTime();
    int s = aNode.state;
    int d = aNode.spawnSide;
    GridEntity l;
    // after a while of idling, face the tracked target
    if ((aNode.isHiding) && (getGameTime() - aNode.lastHitTime > 1000) && (s != 10) && ((l = Unit.findOther(aNode.serialId)) != null)) {
      d = GameCore.computeAngle(GameCore.subtract(l.pos, aNode.pos)) >> 7 & 0x3;
    }
    int s2 = (getEnemyPose(aNode, s) << 1) + d;
    s2 += -2;
    boolean idling;
    if (idling = aNode.isHiding) {
      drawOrbitDots(g, aSx, aSy, getGameTime() - aNode.lastHitTime, true);
    }
    GameCore.drawFrameAt(g, 38 + s2, aSx, aSy, s != 57 ? idleTime : 0);
    if (s == 12) {
      GameCore.drawFrameAt(g, 51, aSx, aSy, d);
    }
    if (idling) {
      drawOrbitDots(g, aSx, aSy, getGameTime() - aNode.lastHitTime, false);
    }
    if ((s == 57) && (idleTime > 100) && (idleTime < 3400))
    {
      g.setColor(15658734);
      int val = idleTime + aNode.randomRoll;
      for (int i = 2; i >= 0; i--) {
        GameCore.fillRectAt(g, aSx + GameCore.cosScale(val, 5), aSy + GameCore.sineScale(val, 2) - 21, 2, 2);
      }
    }
  }
  
  /**
   * The orbit radius grows with idle time up to 1500: 1500 * 85 >> 3 = 15937, divided by 1500
   * gives 10 pixels.
   */
  public static final void drawOrbitDots(Graphics g, int aX, int aY, int aSinceStopWatch, boolean aBackLayer)
  {
    if (aSinceStopWatch < 500) {
      return;
    }
    int baseHeading = getGameTime() / 10 & 0x1FF;
    int mag = (GameCore.min(1500, aSinceStopWatch) * 17 * 5 >> 3) / 1500;
    int top = aY - 14;
    // orbiting dots; the back half is drawn before the sprite, the front half after
    for (int i = 5; i >= 0; i--)
    {
      int heading = baseHeading + (i << 9) / 6 & 0x1FF;
      // Headings 256..512, half of the 512-step circle, count as behind the node.
      boolean behind = (heading >= 256) && (heading <= 512);
      if (((aBackLayer) && (behind)) || ((!aBackLayer) && (!behind)))
      {
        int x = aX + GameCore.cosScale(heading, mag);
        int y = top + GameCore.sineScale(heading, mag >> 1);
        GameCore.drawFrameAt(g, 53, x, y, 2);
        GameCore.drawFrameAt(g, 53, x, y, 1);
        if (!behind) {
          GameCore.drawFrameAt(g, 53, x + 2, y + 2, 2);
        }
      }
    }
  }
  
  /**
   * Maps state codes to a base row, so 50, 53, 56 and 58 share row 11 and 57 depends on gmax; the
   * result is relative to 10.
   */
  public static final int getEnemyPose(Unit aEnemy, int aState)
  {
    if ((aState == 50) || (aState == 53) || (aState == 58) || (aState == 56)) {
      aState = 11;
    } else if ((aState == 55) || (aState == 14)) {
      aState = aEnemy.getIdleTime() < 100 ? 13 : 14;
    } else if (aState == 57)
    {
      int gmax;
      if ((gmax = aEnemy.getIdleTime()) < 100) {
        aState = 13;
      } else if (gmax > 3400) {
        aState = 10;
      } else {
        aState = 14;
      }
    }
    else if (aState == 51) {
      aState = 10;
    } else if (aState == 52) {
      aState = 15;
    } else if ((aState == 54) || (aState == 59)) {
      aState = 13;
    }
    return aState - 10;
  }
  
  /**
   * Builds the buffer on first use; setting drawnBackgroundId, drawMode and previousDrawMode to -1 makes the next frame redraw
   * everything.
   */
  public static final Graphics getBufferGraphics()
  {
    if (bufferGraphics == null)
    {
      bufferImage = Image.createImage(128, 144);
      bufferGraphics = bufferImage.getGraphics();
      drawnBackgroundId = (drawMode = previousDrawMode = -1);
    }
    return bufferGraphics;
  }
  
  /**
   * Shifting drawMode into previousDrawMode makes a mode change differ from previousDrawMode for one frame, which forces one background
   * redraw.
   */
  public static final void setDrawMode(int aMode)
  {
    getBufferGraphics();
    previousDrawMode = drawMode;
    drawMode = aMode;
  }
  
  /**
   * Composes a frame: the background goes into the buffer only when backgroundDirty is set, backgroundId != drawnBackgroundId or drawMode != previousDrawMode,
   * and that also raises padDirty and hudDirty so pad and HUD follow; the buffer is then copied to the
   * screen. In mode 1 nodes are drawn into the buffer when it is dirty, in mode 0 onto the screen
   * every frame. y_3 always returns true, so no clip is saved.
   */
  public static final void drawScene(boolean aDetailedBackground, boolean aShowHud, boolean aShowScore, boolean aReserved)
  {
    Graphics screen = GameCore.graphics;
    Graphics buffer = getBufferGraphics();
    Image image = bufferImage;
    
    boolean unclipped = y_3();
    if (!unclipped)
    {
      saveClip(screen);
      GameCore.setClip(screen, 0, 0, 128, 129);
    }
    boolean renderMap = (backgroundDirty) || (backgroundId != drawnBackgroundId) || (drawMode != previousDrawMode);
    if (renderMap)
    {
      padDirty = true;
      hudDirty = true;
      backgroundDirty = false;
      
      drawBackground(buffer, backgroundId, aDetailedBackground);
    }
    if (((renderMap) || (padDirty) || (padSegmentDirty)) && (aShowHud)) {
      drawStrokePad(buffer, 49, 2, true);
    }
    if ((renderMap) || (hudDirty) || (healthBarDirty))
    {
      if (aShowHud) {
        drawHud(buffer, aShowScore);
      }
      if (drawMode == 1)
      {
        SpritePool.drawGroup(1);
        drawWorld(buffer);
        SpritePool.drawGroup(0);
      }
    }
    screen.drawImage(image, 0, 0, 20);
    if (drawMode == 0) {
      SpritePool.drawGroup(1);
    }
    if (drawMode == 0)
    {
      drawWorld(screen);
      SpritePool.drawGroup(0);
    }
    if (!unclipped) {
      restoreClip(screen);
    }
  }
  
  /**
   * Score box right-aligned to end 31 pixels into an area translated to (92, 2).
   */
  private static void drawScore(Graphics aGraphics)
  {
    aGraphics.translate(92, 2);
    // the background box only grows, so old digits are always covered
    int wl = GameCore.textWidth(0, scoreText) + 2;
    if (wl > scoreBoxWidth) {
      scoreBoxWidth = wl;
    } else {
      wl = scoreBoxWidth;
    }
    int h = GameCore.getLineHeight(0);
    aGraphics.setColor(ConstantTable.scoreBoxColors[themeIndex]);
    GameCore.fillRectAt(aGraphics, 31 - wl, 0, wl, h);
    GameCore.drawTextString(0, aGraphics, scoreText, 30, 0, 24);
    aGraphics.translate(-92, -2);
  }
  
  /**
   * hudDirty clears healthBarDirty first so the score is drawn whenever the HUD is dirty; both flags are cleared
   * at the end.
   */
  private static void drawHud(Graphics aGraphics, boolean aShowScore)
  {
    if (hudDirty) {
      healthBarDirty = false;
    }
    drawHealthBar(aGraphics, true);
    if (q_4()) {
      drawHealthBar(aGraphics, false);
    }
    if ((!healthBarDirty) && (aShowScore)) {
      drawScore(aGraphics);
    }
    hudDirty = false;
    healthBarDirty = false;
  }
  
  /**
   * Scales each channel by aScale / aDivisor, capped through GameCore.min against 255; a channel of 100
   * with 3 / 6 becomes 50. aScale of 0 or less returns a fixed colour.
   */
  public static final int scaleColour(int aRGB, int aScale, int aDivisor)
  {
    if (aScale <= 0) {
      return 1118481;
    }
    return GameCore.min(255, aScale * ((aRGB & 0xFF0000) >> 16) / aDivisor) << 16 | GameCore.min(255, aScale * ((aRGB & 0xFF00) >> 8) / aDivisor) << 8 | GameCore.min(255, aScale * (aRGB & 0xFF) / aDivisor);
  }
  
  /**
   * Triangle of lines shrinking by two: types 1 and 4 draw horizontal lines, others vertical ones;
   * types 4 and 2 start at the top or left edge, others at the bottom or right. A base of 5 draws
   * lengths 4, 2 and 0.
   */
  public static void drawArrow(Graphics aGraphics, int aXOff, int aYOff, int aWidth, int aHeight, int aColor, int aDirection)
  {
    aGraphics.setColor(aColor);
    int length = ((aDirection == 1) || (aDirection == 4) ? aWidth : aHeight) - 1;
    int step = 0;
    // lines shrinking by two pixels each step form a triangle
    while (length >= 0)
    {
      int pos = (aDirection == 4) || (aDirection == 2) ? step : aHeight - step - 1;
      if ((aDirection == 1) || (aDirection == 4)) {
        GameCore.drawLine(aGraphics, aXOff + step, aYOff + pos, aXOff + step + length, aYOff + pos);
      } else {
        GameCore.drawLine(aGraphics, aXOff + pos, aYOff + step, aXOff + pos, aYOff + step + length);
      }
      length -= 2;
      step++;
    }
  }
  
  /**
   * Row of sprite frames 0..aCount-1; a centred row starts at -(spacing * count / 2 - spacing /
   * 2), so 7 sprites 8 apart run from -24 to +24.
   */
  public static final void drawFrameRow(Graphics aGraphics, int aSprite, int aCount, int aSpacing, boolean aCentre, boolean aAlignEnd, int aX, int aY)
  {
    int startOffset = aCentre ? -((aSpacing * aCount >> 1) - (aSpacing >> 1)) : aAlignEnd ? -aSpacing * aCount + aSpacing : 0;
    for (int i = aCount - 1; i >= 0; i--) {
      GameCore.drawFrameAt(aGraphics, aSprite, aX + i * aSpacing + startOffset, aY, i);
    }
  }
  
  public static boolean hasMoreText()
  {
    if (GameCore.getTextPager() == null) {
      return false;
    }
    return TextPaginator.hasMore();
  }
  
  /**
   * Returns false when GameCore.getTextPager has no gauge; otherwise prepares the foreground area, draws the
   * gauge and its tick triangles, each with four dark offset copies under a light one, except when
   * pager.mode is 2.
   */
  public static final boolean drawTextPage(long aTextBox, long aPanelBox, long aDownArrowBox, long aUpArrowBox, int aArrowDx, int aArrowDy, boolean aCentred, boolean aFillPanel)
  {
    TextPaginator pager;
    if ((pager = GameCore.getTextPager()) == null) {
      return false;
    }
    pager.centered = aCentred;
    if ((aFillPanel) && (aPanelBox != -1L))
    {
      GameCore.openRegion(aPanelBox);
      fillPanel();
      GameCore.popRegion();
    }
    pager.render(GameCore.graphics);
    if (TextPaginator.hasMore())
    {
      GameCore.setRegionAt(aDownArrowBox, aArrowDx, aArrowDy);
      if (pager.mode != 2)
      {
        drawArrow(GameCore.graphics, -1, 0, GameCore.screenWidth, GameCore.screenHeight, 1118481, 4);
        drawArrow(GameCore.graphics, 1, 0, GameCore.screenWidth, GameCore.screenHeight, 1118481, 4);
        drawArrow(GameCore.graphics, 0, -1, GameCore.screenWidth, GameCore.screenHeight, 1118481, 4);
        drawArrow(GameCore.graphics, 0, 1, GameCore.screenWidth, GameCore.screenHeight, 1118481, 4);
        drawArrow(GameCore.graphics, 1, 1, GameCore.screenWidth - 2, GameCore.screenHeight - 2, 15658734, 4);
      }
      GameCore.popRegion();
    }
    if (TextPaginator.hasPrevious())
    {
      GameCore.setRegionAt(aUpArrowBox, aArrowDx, aArrowDy);
      if (pager.mode != 2)
      {
        drawArrow(GameCore.graphics, -1, 0, GameCore.screenWidth, GameCore.screenHeight, 1118481, 1);
        drawArrow(GameCore.graphics, 1, 0, GameCore.screenWidth, GameCore.screenHeight, 1118481, 1);
        drawArrow(GameCore.graphics, 0, -1, GameCore.screenWidth, GameCore.screenHeight, 1118481, 1);
        drawArrow(GameCore.graphics, 0, 1, GameCore.screenWidth, GameCore.screenHeight, 1118481, 1);
        drawArrow(GameCore.graphics, 1, 1, GameCore.screenWidth - 2, GameCore.screenHeight - 2, 15658734, 1);
      }
      GameCore.popRegion();
    }
    return true;
  }
  
  public static final void fillPanel()
  {
    GameCore.fillRegion(1614);
  }
  
  public static int getHelpTopicCount()
  {
    return 5;
  }
  
  public static String getHelpTopicName(int aTopic)
  {
    return GameCore.getName(103 + aTopic);
  }
  
  public final String getHelpText()
  {
    return GameCore.getName(58 + GameCore.menuIndex2);
  }
  
  public final String getPlayHelpText()
  {
    return getHelpText();
  }
  
  public final String getAboutText()
  {
    return versionText();
  }
  
  /**
   * Reads name and version from the application properties, falling back to fixed text when one is
   * missing, and fills message 101 with them.
   */
  private static String versionText()
  {
    String middet = GameCore.instance.getAppProperty("MIDlet-Name");
    if (middet == null) {
      middet = "Star Wars TFU";
    }
    String midver = GameCore.instance.getAppProperty("MIDlet-Version");
    if (midver == null) {
      midver = "Not available";
    }
    return formatMessage(101, middet, midver, null, null);
  }
  
  public final String getLevelLostText()
  {
    return getResultsText();
  }
  
  public final String getResultsText()
  {
    // Message 65 with the points gained this level (savedScore - levelStartScore), the current score savedScore and bestScore.
    return formatMessage(65, numberText(savedScore - levelStartScore), numberText(savedScore), numberText(bestScore), null);
  }
  
  public static void saveSelection()
  {
    savedSelection = GameCore.getSelection();
  }
  
  /**
   * Restores savedSelection through GameCore.min against GameCore.getItemCount().
   */
  public static void restoreSelection()
  {
    GameCore.setSelection(GameCore.min(savedSelection, GameCore.getItemCount()));
  }
  
  public static void saveMenuState()
  {
    lastMenuSelection = GameCore.getSelection();
    lastMenuSize = GameCore.getItemCount();
  }
  
  /**
   * Menu input: GameCore.dirY(choice) positive goes to state 66 and negative to 5; the back check goes to 5;
   * otherwise GameCore.dirX gives a step applied through stepSelection.
   */
  public final void tickMenu()
  {
    int choice = getHeldDirection(false);
    int mask;
    if ((mask = GameCore.dirY(choice)) != 0)
    {
      GameCore.flushPending();
      GameCore.flushState();
      if (mask > 0) {
        GameCore.setPendingKey(66);
      } else if (mask < 0) {
        GameCore.setPendingKey(5);
      }
    }
    else if (isFireHeld())
    {
      GameCore.setPendingKey(5);
    }
    else
    {
      int value = GameCore.dirX(choice);
      int t = GameCore.getCurrentTime();
      if (value != 0) {
        stepSelection(value, t);
      }
    }
  }
  
  /**
   * A zero range returns early, which also keeps applySelectionStep from taking a modulus by zero.
   */
  public final void stepSelection(int aStep, int aTime0)
  {
    if (GameCore.getItemCount() == 0) {
      return;
    }
    selectionStep = aStep;
    applySelectionStep();
    
    GameCore.flushState();
    GameCore.flushPending();
  }
  
  public final void applyPendingStep()
  {
    applySelectionStep();
    GameCore.flushState();
    GameCore.flushPending();
  }
  
  /**
   * Wraps the selection: range 4, current 0 and step -1 give (4 + 0 - 1) % 4 = 3. previousSelection keeps the
   * previous selection and selectionStep is consumed.
   */
  private static void applySelectionStep()
  {
    int range = GameCore.getItemCount();
    previousSelection = GameCore.getSelection();
    GameCore.setSelection((range + GameCore.getSelection() + selectionStep) % range);
    selectionStep = 0;
  }
  
  /**
   * Parameter order is swapped when forwarding, and the shown value is GameCore.getSelection().
   */
  public static final void drawSelector(int aCol, int aRow, String aIntro0, String aIntro1, boolean aHighlight)
  {
    drawSelector(aRow, aCol, aIntro0, aIntro1, GameCore.getSelection(), aHighlight);
  }
  
  /**
   * Rows count upward in 16-pixel steps from y = 126, with the intro lines one and two rows above.
   * Arrow triangles of size arrowSize sit on both sides of the centred value.
   */
  public static final void drawSelector(int aRow, int aCol, String aIntro0, String aIntro1, int aValue, boolean aHighlight)
  {
    if (aIntro0 != null) {
      drawIntroLine(aCol, aRow - 1, aIntro0, aHighlight);
    }
    if (aIntro1 != null) {
      drawIntroLine(aCol, aRow - 2, aIntro1, aHighlight);
    }
    GameCore.setRegion(0, 126 - (aRow << 4), 128, 16);
    if (aHighlight) {
      GameCore.fillRegion(1614);
    }
    String val = valueText(aValue);
    int f;
    int lineHeight = GameCore.getLineHeight(f = fontFor(true));
    int tw = GameCore.textWidth(f, val);
    int x = (GameCore.screenWidth >> 1) - (tw >> 1);
    int arrowSize = lineHeight >> 1;
    GameCore.drawText(0, val, x, GameCore.screenHeight >> 1, 6);
    int y = (GameCore.screenHeight >> 1) - arrowSize / 3;
    
    // arrows on both sides of the value
    drawArrow(GameCore.graphics, x + tw + (arrowSize << 1), y, arrowSize, arrowSize, 15658734, 2);
    drawArrow(GameCore.graphics, x - arrowSize * 3, y, arrowSize, arrowSize, 15658734, 8);
    GameCore.popRegion();
  }
  
  private static void drawIntroLine(int aCol, int aRow, String aIntro, boolean aHighlight)
  {
    GameCore.setRegionAt(541174267920L, aCol, -aRow << 4);
    if (aHighlight) {
      fillPanel();
    }
    int f;
    int tw = GameCore.textWidth(f = fontFor(true), aIntro);
    GameCore.drawText(f, aIntro, (GameCore.screenWidth >> 1) - (tw >> 1), GameCore.screenHeight >> 1, 6);
    GameCore.popRegion();
  }
  
  private static String valueText(int aValue)
  {
    return GameCore.getItemText(aValue);
  }
  
  private static final int fontFor(boolean aMenuMode)
  {
    if (aMenuMode) {
      return 0;
    }
    return 1;
  }
  
  /**
   * Fills rows 0..aHeight - 1 with the background colour; drawTextScreen relies on the true result to draw
   * its gauge.
   */
  public static final boolean clearBackground(int aHeight)
  {
    GameCore.graphics.setColor(1118481);
    GameCore.fillRectAt(GameCore.graphics, 0, 0, 128, aHeight);
    return true;
  }
  
  public static final void drawLogo(int aY)
  {
    aY += 24;
    drawFrameRow(GameCore.graphics, 7, 8, 13, true, false, menuOffsetX + 64, aY);
  }
  
  public static final void drawHeader(String aText, boolean aFillPanel)
  {
    GameCore.openRegion(8388622L);
    if (aFillPanel) {
      fillPanel();
    }
    GameCore.popRegion();
    GameCore.setRegionAt(8388622L, 0, 0);
    GameCore.drawStatusText(0, aText, 3);
    GameCore.popRegion();
  }
  
  public static final void drawPromptText(String aText)
  {
    GameCore.openRegion(1407778618212394L);
    GameCore.drawWrappedText(GameCore.graphics, 0, 0, GameCore.screenWidth, GameCore.screenHeight, aText, 1, 0, 17);
    GameCore.popRegion();
  }
  
  public static final void drawSpinner(String aLabel)
  {
    // Spinner of eight squares on a radius of spinnerSquareSize * 9 / 4 = 9 around (64, 57); the head moves one
    // position every two GameCore.frameCount frames, and square i gets i / 8 of the base brightness.
    int radius = spinnerSquareSize * 9 >> 2;
    if (aLabel != null) {
      GameCore.drawText(0, aLabel, 64, 72 + radius, 3);
    }
    // eight squares on a circle, fading out behind the rotating head
    int startHeading = (GameCore.frameCount >> 1 & 0x7) << 9 >> 3;
    for (int i = 7; i >= 0; i--)
    {
      int x = 64 + GameCore.cosScale(startHeading + (i << 9 >> 3), radius);
      int y = 72 + GameCore.sineScale(startHeading + (i << 9 >> 3), radius) - radius * 5 / 3;
      int colour = scaleColour(7833056, i, 8);
      GameCore.graphics.setColor(colour);
      int left = x - (spinnerSquareSize >> 1);
      int top = y - (spinnerSquareSize >> 1);
      GameCore.fillRectAt(GameCore.graphics, left, top, spinnerSquareSize, spinnerSquareSize);
      
      // Corner pixels in the background colour and their neighbours at 7/10 brightness round each
      // square off.
      GameCore.graphics.setColor(1118481);
      GameCore.fillRectAt(GameCore.graphics, left, top, 1, 1);
      int right = x + (spinnerSquareSize >> 1) - 1;
      int bottom = y + (spinnerSquareSize >> 1) - 1;
      GameCore.fillRectAt(GameCore.graphics, right, bottom, 1, 1);
      GameCore.fillRectAt(GameCore.graphics, left, bottom, 1, 1);
      GameCore.fillRectAt(GameCore.graphics, right, top, 1, 1);
      
      colour = scaleColour(colour, 7, 10);
      GameCore.graphics.setColor(colour);
      GameCore.fillRectAt(GameCore.graphics, left + 1, top, 1, 1);
      GameCore.fillRectAt(GameCore.graphics, left, top + 1, 1, 1);
      GameCore.fillRectAt(GameCore.graphics, right - 1, top, 1, 1);
      GameCore.fillRectAt(GameCore.graphics, right, top + 1, 1, 1);
      GameCore.fillRectAt(GameCore.graphics, left, bottom - 1, 1, 1);
      GameCore.fillRectAt(GameCore.graphics, left + 1, bottom, 1, 1);
      GameCore.fillRectAt(GameCore.graphics, right, bottom - 1, 1, 1);
      GameCore.fillRectAt(GameCore.graphics, right - 1, bottom, 1, 1);
    }
  }
  
  /**
   * Label box width rounded up to even (f + (f & 1)) so it centres evenly.
   */
  public static final void drawPhaseLabel(Graphics aGraphics)
  {
    if (Unit.targetPhase == 0) {
      return;
    }
    int f;
    int w = (f = GameCore.textWidth(0, Unit.statusText) + 2) + (f & 0x1);
    aGraphics.setColor(132920);
    GameCore.fillRectAt(aGraphics, 58 + (11 - w >> 1), 27, w, 11);
    GameCore.drawTextString(0, aGraphics, Unit.statusText, 63, 32, 3);
  }
  
  /**
   * Health bar 28 pixels tall for 80 points: mhp 45 gives a frame of 28 * 45 / 80 - 1 = 14 pixels.
   * The second side is skipped when its maximum is Integer.MAX_VALUE.
   */
  public static final void drawHealthBar(Graphics aGraphics, boolean aSide0)
  {
    int hp = aSide0 ? Unit.lastHealth : Unit.bonusScore;
    int mhp = aSide0 ? Unit.maxHealth : Unit.lastDamageTime;
    if (aSide0)
    {
      aGraphics.translate(42, 4);
    }
    else
    {
      if (mhp == Integer.MAX_VALUE) {
        return;
      }
      aGraphics.translate(73, 4);
    }
    saveInnerClip(aGraphics);
    int frameHeight = 28 * mhp / 80 - 1;
    aGraphics.setClip(0, 28 - frameHeight, 12, frameHeight);
    GameCore.drawFrame(aGraphics, 16, 0, 0);
    // the fill blinks once it drops to half or less
    if ((hp > mhp >> 1) || (tickCount % 3 != 0) || (GameCore.getGameState() != 13))
    {
      // The fill is hidden only when hp is at most half, tickCount is a multiple of 3 and GameCore.getGameState() is 13; its
      // height comes from GameCore.max of 3 (0 when dead) and 28 * hp / 80.
      int fillHeight = GameCore.max(hp > 0 ? 3 : 0, 28 * hp / 80);
      aGraphics.setClip(0, 28 - fillHeight + 1, 12, fillHeight - 1);
      GameCore.drawFrame(aGraphics, 15, 0, 0);
    }
    restoreInnerClip(aGraphics);
    if (aSide0) {
      aGraphics.translate(-42, -4);
    } else {
      aGraphics.translate(-73, -4);
    }
  }
  
  /**
   * For under 90 units after Unit.lastHealthChangeTime, draws sprite 17 every 4 pixels along all four edges.
   */
  public static final void drawDamageFlash()
  {
    if (getGameTime() - Unit.lastHealthChangeTime < 90)
    {
      Graphics g = GameCore.graphics;
      g.setColor(13967360);
      for (int i = 32; i >= 0; i--)
      {
        GameCore.drawFrame(GameCore.graphics, 17, i << 2, 0);
        GameCore.drawFrame(GameCore.graphics, 17, i << 2, 140);
      }
      for (int i = 36; i >= 0; i--)
      {
        GameCore.drawFrame(GameCore.graphics, 17, 0, i << 2);
        GameCore.drawFrame(GameCore.graphics, 17, 124, i << 2);
      }
    }
  }
  
  public static final void drawScoreRow(int aRow, int aValue, String aLabel)
  {
    updateNumberText(aValue);
    if (isScoreRowShown())
    {
      drawRowText(aRow, 1, aLabel);
      drawRowText(aRow, 0, rowValueText);
    }
  }
  
  /**
   * Rebuilds rowValueText only when the value changes; 0 is shown as "-".
   */
  public static final void updateNumberText(int aValue)
  {
    if (rowValue != aValue)
    {
      rowValue = aValue;
      rowValueText = aValue == 0 ? "-" : numberText(rowValue);
    }
  }
  
  /**
   * Row text placed 16 pixels per row, with line aLine one font-3 line further.
   */
  public static final void drawRowText(int aRow, int aLine, String aText)
  {
    GameCore.setRegionAt(541174267920L, menuOffsetX, (-aRow << 4) - aLine * GameCore.getLineHeight(3));
    GameCore.drawStatusText(3, aText, 3);
    GameCore.popRegion();
  }
  
  public static final boolean isScoreRowShown()
  {
    return true;
  }
  
  public static final void drawMenuScreen(int aRow, String aIntro0, String aIntro1)
  {
    drawLogoBackground(63);
    drawSelector(menuOffsetX, aRow, aIntro0, aIntro1, false);
  }
  
  public static final void drawLogoBackground(int aAlpha)
  {
    clearBackground(144);
    int y = GameCore.max(2, 0);
    drawLogo(y);
  }
  
  /**
   * GameCore.isFullPaint() decides an extra fill first; the gauge is drawn only after clearBackground reports the clear.
   */
  public static final void drawTextScreen(String aHeader)
  {
    if (GameCore.isFullPaint()) {
      GameCore.fillRegion(1118481);
    }
    boolean didClear = clearBackground(144);
    if (aHeader != null) {
      drawHeader(aHeader, false);
    }
    if (didClear) {
      drawTextPage(4785177689456751L, -1L, 17170566285295621L, 17170042299285509L, 0, 0, true, false);
    }
  }
  
  public static final void drawPromptScreen(String aPrompt)
  {
    drawLogoBackground(63);
    drawPromptText(aPrompt);
  }
  
  public static final void paintLoadingScreen()
  {
    drawWaitScreen(GameCore.getName(1));
  }
  
  public static final void drawWaitScreen(String aLabel)
  {
    drawSpinnerScreen(aLabel);
  }
  
  public static final void drawSpinnerScreen(String aLabel)
  {
    GameCore.fillRegion(1118481);
    drawSpinner(aLabel);
    GameCore.setDirty(true);
  }
  
  /**
   * Paints background aBackId into the buffer and records it in drawnBackgroundId. Ids 9..29 get a walled scene
   * from triple (aBackId - 9) * 3 of wallLayouts, ids 9..30 get ground specks from sceneryRandom seeded with activeHole,
   * identical on every redraw.
   */
  public static final void drawBackground(Graphics aGraphics, int aBackId, boolean aEnhance)
  {
    drawnBackgroundId = aBackId;
    aGraphics.setColor(ConstantTable.backgroundColors[themeIndex]);
    GameCore.fillRectAt(aGraphics, 0, 0, 128, 144);
    int splashSize = stageBounds[(aBackId * 2 + 1)] * 144 / 100;
    if ((aBackId > 5) && (aBackId > 8) && (aBackId <= 29))
    {
      int id = (aBackId - 9) * 3;
      int spacing = (wallLayouts[id] << 7) / 100;
      int wallHeight = wallLayouts[(id + 1)] * 144 / 100;
      int bandHeight = wallLayouts[(id + 2)] * wallHeight / 100;
      // an odd number of columns across the screen
      int columns = GameCore.max(1, 128 / spacing);
      // For example spacing 40 percent is 51 pixels, and 128 / 51 = 2 columns becomes 3, so posts
      // are 42 pixels apart.
      if ((columns & 0x1) == 0) {
        columns++;
      }
      int lineDiff = 128 / columns;
      
      aGraphics.setColor(1118498);
      GameCore.fillRectAt(aGraphics, 0, 0, 128, splashSize);
      
      drawSkyDots(splashSize, aGraphics);
      
      aGraphics.setColor(4672855);
      GameCore.fillRectAt(aGraphics, 0, 0, 128, splashSize - wallHeight);
      
      aGraphics.setColor(2567735);
      GameCore.fillRectAt(aGraphics, 0, splashSize - wallHeight, 128, bandHeight);
      
      aGraphics.setColor(3225665);
      GameCore.drawHLine(aGraphics, 0, splashSize - wallHeight + bandHeight, 128);
      
      aGraphics.setColor(7041146);
      
      GameCore.fillRectAt(aGraphics, 0, splashSize, 128, 144 - splashSize);
      
      int x = 0;int y = splashSize - 5 - wallHeight;
      while (x < 128)
      {
        GameCore.drawFrame(aGraphics, 11, x, y);
        GameCore.drawFrame(aGraphics, 12, x, splashSize);
        x += 3;
      }
      x = 0;
      while (x - 12 < 128)
      {
        for (int hy = y; hy - y < wallHeight; hy += 6) {
          GameCore.drawFrame(aGraphics, 10, x, hy);
        }
        GameCore.drawFrame(aGraphics, 8, x, y);
        GameCore.drawFrame(aGraphics, 9, x, splashSize);
        x += lineDiff;
      }
    }
    if ((aBackId >= 9) && (aBackId <= 30))
    {
      int baseY = splashSize + 4;
      sceneryRandom.setSeed(activeHole);
      for (int i = 10; i >= 0; i--)
      {
        aGraphics.setColor(9343900);
        int x = GameCore.abs(sceneryRandom.nextInt()) & 0x7F;
        int y = baseY + GameCore.abs(sceneryRandom.nextInt()) % (144 - baseY);
        GameCore.fillRectAt(aGraphics, x, y, 2 + (GameCore.abs(sceneryRandom.nextInt()) & 0x1), 1);
        
        aGraphics.setColor(3359812);
        GameCore.fillRectAt(aGraphics, x - 1, y + 1, 2 + (GameCore.abs(sceneryRandom.nextInt()) & 0x1), 1);
        
        aGraphics.setColor(7041146);
        GameCore.fillRectAt(aGraphics, x - 1, y + 2, 3 + (GameCore.abs(sceneryRandom.nextInt()) & 0x3), 1);
      }
    }
  }
  
  /**
   * Reseeding makes the star positions repeat on every redraw; the two layers draw 6 and 11 dots,
   * as the loops run aCnt + 1 times.
   */
  private static void drawSkyDots(int aSplashSize, Graphics aGraphics)
  {
    sceneryRandom.setSeed(activeHole);
    drawDots(aSplashSize, aGraphics, false, 8947848, 5, 1, tickCount * 3 >> 2);
    drawDots(aSplashSize, aGraphics, false, 14540253, 10, 1, tickCount << 1);
  }
  
  private static void drawDots(int aSplashSize, Graphics aGraphics, boolean aAntiClockwise, int aColour, int aCnt, int aR, int aTimeOffset)
  {
    aGraphics.setColor(aColour);
    for (int i = aCnt; i >= 0; i--)
    {
      int x = GameCore.abs(sceneryRandom.nextInt()) - (aAntiClockwise ? aTimeOffset : 0) & 0x7F;
      int y = GameCore.abs(sceneryRandom.nextInt()) % aSplashSize;
      GameCore.fillRectAt(aGraphics, x, y, aR, aR);
    }
  }
  
  /**
   * Full frame in mode 1 plus the gauge; aSprite other than -1 adds a window of GameCore.getFrameHeight(aSprite) double rows
   * ending at y 58, and a footer follows when given.
   */
  public static final void drawSceneMessage(int aSprite, String aFooter, boolean aShowHud)
  {
    setDrawMode(1);
    if (aShowHud) {
      drawScene(true, true, true, true);
    } else {
      drawScene(true, false, false, false);
    }
    drawTextPage(1407778618212394L, 369375576122L, 17170557695361029L, 17170355831898117L, 0, 0, true, true);
    if (aSprite != -1)
    {
      int windowHeight = GameCore.getFrameHeight(aSprite);
      Graphics g = GameCore.graphics;
      g.setColor(1614);
      int wy = 58 - (windowHeight << 1);
      GameCore.fillRectAt(g, 0, wy, 128, windowHeight << 1);
      g.setColor(3554436);
      GameCore.drawHLine(g, 0, wy, GameCore.screenWidth - 1);
      GameCore.drawFrame(g, aSprite, 64, 58 - windowHeight);
    }
    if (aFooter != null) {
      drawFooter(aFooter, 0, aSprite == -1);
    }
  }
  
  /**
   * Footer area 28 pixels high at y 58, with a separator line when aSeparator is set.
   */
  public static final void drawFooter(String aFooter, int aFont, boolean aSeparator)
  {
    GameCore.setRegion(0, 58, 128, 28);
    fillPanel();
    if (aSeparator)
    {
      Graphics g = GameCore.graphics;
      g.setColor(3554436);
      GameCore.drawHLine(g, 0, 1, GameCore.screenWidth - 1);
    }
    GameCore.drawWrappedText(GameCore.graphics, 0, 0, GameCore.screenWidth, GameCore.screenHeight, aFooter, aFont, aFont, 3);
    GameCore.popRegion();
  }
  
  public static void paintExitScreen()
  {
    GameCore.fillRegion(1118481);
  }
  
  public static void paintFrontEndLoading()
  {
    paintLoadingScreen();
  }
  
  public static void paintThemeLoading()
  {
    paintLoadingScreen();
  }
  
  public static void paintContinueLoading()
  {
    paintLoadingScreen();
  }
  
  /**
   * Pause screen: row 1 shows either bestScore with label 112 or the current score with the hole
   * number, chosen by comparing the pause text with strings 33 and 32.
   */
  public static void paintMainMenu()
  {
    drawMenuScreen(0, null, null);
    
    String itemLabel = GameCore.getItemLabel(GameCore.getCurrentItem());
    if (GameCore.getName(33).equals(itemLabel))
    {
      drawScoreRow(1, bestScore, GameCore.getName(112));
      return;
    }
    if (GameCore.getName(32).equals(itemLabel)) {
      drawScoreRow(1, savedScore, levelText(getHoleNumber(currentHole)));
    }
  }
  
  public static void paintDifficultyMenu()
  {
    drawMenuScreen(2, GameCore.getName(41), GameCore.getName(40));
  }
  
  public static void paintOptionsMenu()
  {
    drawMenuScreen(1, GameCore.getName(40), null);
  }
  
  public static void paintSoundMenu()
  {
    drawLogoBackground(63);
    drawSelector(1, menuOffsetX, GameCore.getName(40), null, lastMenuSelection, false);
    
    drawSoundLabel(1, 0);
  }
  
  public final void paintPlaySoundMenu()
  {
    drawScene(true, true, true, true);
    drawPausePrompt(false);
    drawSelector(0, 0, null, null, lastMenuSelection, true);
    
    drawSoundLabel(0, 0);
  }
  
  /**
   * Selection label is text 110 when GameCore.getSoundLevel() is 0, else 109, placed 16 pixels per row.
   */
  public static final void drawSoundLabel(int aRow, int aXOff)
  {
    int y = 126 - (aRow << 4) - 8;
    
    int x = (GameCore.screenWidth >> 1) + aXOff;
    GameCore.drawTextString(0, GameCore.graphics, GameCore.getName(GameCore.getSoundLevel() == 0 ? 110 : 109), x, y, 3);
  }
  
  /**
   * A positive mask goes to state 66; otherwise a step from GameCore.dirX toggles GameCore.getSoundLevel() within 0..1.
   */
  public static void tickSoundMenu()
  {
    int choice = getHeldDirection(false);
    if (GameCore.dirY(choice) > 0)
    {
      GameCore.flushPending();
      GameCore.flushState();
      GameCore.setPendingKey(66);
      return;
    }
    int value;
    if ((value = GameCore.dirX(choice)) != 0)
    {
      GameCore.setSoundLevel(GameCore.clamp(GameCore.getSoundLevel() + value, 0, 1));
      GameCore.flushPending();
      GameCore.flushState();
      GameCore.setDirty(false);
    }
  }
  
  public static void paintHelpTopics()
  {
    drawMenuScreen(1, GameCore.getName(39), null);
  }
  
  public final void paintPlayHelpTopics()
  {
    drawScene(true, true, true, true);
    drawPausePrompt(false);
    drawSelector(0, 1, GameCore.getName(39), null, true);
  }
  
  public static void paintResetConfirm()
  {
    drawPromptScreen(GameCore.getName(67));
  }
  
  public static void paintNewGameSaving()
  {
    drawWaitScreen((String)null);
  }
  
  public static void paintBranchScreen()
  {
    clearBackground(0);
  }
  
  public static void paintAboutPage()
  {
    drawTextScreen(GameCore.getName(8));
  }
  
  public static void paintNewGameCheck()
  {
    clearBackground(0);
  }
  
  public final void paintPauseMenu()
  {
    setDrawMode(1);
    drawScene(true, true, true, true);
    drawPausePrompt(delayPausePrompt);
    drawSelector(0, 0, null, null, true);
  }
  
  /**
   * Blinks the footer: the second argument alternates every 500 units since pauseStartTime, and with aWrap it
   * waits until GameCore.getStateTime() exceeds 500.
   */
  private static void drawPausePrompt(boolean aWrap)
  {
    if ((!aWrap) || (GameCore.getStateTime() > 500))
    {
      String sysPause = GameCore.getName(0);
      drawFooter(sysPause, (GameCore.getCurrentTime() - pauseStartTime) % 1000 < 500 ? 1 : 0, true);
    }
  }
  
  public static final boolean y_3()
  {
    return true;
  }
  
  public static void paintHelpPage()
  {
    drawTextScreen(GameCore.getName(103 + GameCore.menuIndex2));
  }
  
  public static void paintLevelEnded()
  {
    drawScene(true, true, true, true);
  }
  
  public static void paintPlayHelpPage()
  {
    if (GameCore.isFullPaint())
    {
      drawScene(true, true, true, true);
      drawHeader(GameCore.getName(103 + GameCore.menuIndex2), true);
    }
    drawTextPage(4785177689456751L, 60137930882L, 17170566285295621L, 17170042299285509L, 0, 0, true, true);
  }
  
  public static void paintLevelChange()
  {
    drawSceneMessage(-1, GameCore.getName(74), true);
  }
  
  public static void paintTitleScreen()
  {
    clearBackground(144);
    GameCore.openRegion(8388752L);
    GameCore.drawStatusText(0, GameCore.getName(108), 3);
    GameCore.popRegion();
  }
  
  public static void paintNewGameConfirm()
  {
    drawPromptScreen(GameCore.getName(68));
  }
  
  public static void paintFrontEndReturn()
  {
    paintLoadingScreen();
  }
  
  public static void paintLevelLoading()
  {
    drawWaitScreen(GameCore.getName(1));
  }
  
  public static void paintWinSaving()
  {
    drawWaitScreen(GameCore.getName(2));
  }
  
  public static void paintSettingsSaving()
  {
    drawWaitScreen(GameCore.getName(2));
  }
  
  public static void paintHelpLoading()
  {
    paintLoadingScreen();
  }
  
  public static void paintQuitSaving()
  {
    paintLoadingScreen();
  }
  
  public static void paintPlayScreen()
  {
    setDrawMode(0);
    drawScene(true, true, true, true);
    drawDamageFlash();
  }
  
  public static void paintLevelIntro()
  {
    drawSceneMessage(-1, formatMessage(79, numberText(getHoleNumber(activeHole)), null, null, null), true);
  }
  
  public final String getGameCompleteText()
  {
    return GameCore.getName(102);
  }
  
  public static void paintResultsPage()
  {
    drawTextScreen(GameCore.getName(70));
  }
  
  public static void paintGetReady()
  {
    drawSceneMessage(-1, GameCore.getName(71), false);
  }
  
  public static void paintLevelLost()
  {
    drawSceneMessage(-1, GameCore.getName(72), true);
  }
  
  public static void paintQuitConfirm()
  {
    drawSceneMessage(-1, GameCore.getName(73), false);
  }
  
  public static void paintRetryLoading()
  {
    drawWaitScreen(GameCore.getName(1));
  }
  
  public static void paintResetSaving()
  {
    drawWaitScreen(GameCore.getName(2));
  }
  
  public static void paintTryAgain()
  {
    drawSceneMessage(-1, GameCore.getName(78), false);
  }
  
  public static void paintLevelWon()
  {
    drawSceneMessage(-1, GameCore.getName(69), true);
  }
  
  public static void paintGameComplete()
  {
    drawSceneMessage(-1, GameCore.getName(75), true);
  }
  
  /**
   * Acts on one request bit: 1 and 4 call GameCore.saveRecord and 2 and 8 GameCore.loadRecord for the settings and progress
   * records, 16 restarts the level, and 32 resets both records, runs GameCore.saveRecord for them and clears GameCore.menuIndex2
   * and holeInGroup.
   */
  public static void runRequest(int aRequest)
  {
    switch (aRequest)
    {
    case 1: 
      GameCore.saveRecord("swfbgd");
      break;
    case 2: 
      GameCore.loadRecord("swfbgd");
      break;
    case 4: 
      GameCore.saveRecord("swfbgf");
      break;
    case 8: 
      GameCore.loadRecord("swfbgf");
      break;
    case 16: 
      restartLevel();
      break;
    case 32: 
      resetProgress();
      resetSettings();
      
      GameCore.saveRecord("swfbgf");
      GameCore.saveRecord("swfbgd");
      
      GameCore.menuIndex2 = 0;
      
      holeInGroup = 0;
    }
  }
  
  /**
   * Clears aRequest from pendingRequests when it is set and counts it in GameCore.stats[1].
   */
  public static boolean takeRequest(int aRequest)
  {
    boolean activated;
    if (activated = (pendingRequests & aRequest) != 0)
    {
      pendingRequests &= (aRequest ^ 0xFFFFFFFF);
      GameCore.stats[1] += 1;
    }
    return activated;
  }
  
  /**
   * Handles only the lowest pending bit per call; returns true once none are left.
   */
  public final boolean runNextRequest()
  {
    // handle one pending request per call
    for (int i = 0; i < 32; i++)
    {
      int j;
      if (takeRequest(j = 1 << i))
      {
        runRequest(j);
        break;
      }
    }
    if (pendingRequests == 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Moves the low 24 bits of requestedTasks into pendingRequests and returns GameCore.bitCount of them, or 0 when there are
   * none.
   */
  public static int collectRequests()
  {
    int status = 0;
    int cur;
    if ((cur = requestedTasks & 0xFFFFFF) != 0)
    {
      pendingRequests |= cur;
      status += GameCore.bitCount(cur);
    }
    return status;
  }
  
  /**
   * These entry points each pass a flag word to tickLoading together with the value requestedTasks should take.
   */
  public static void tickResetAllData()
  {
    tickLoading(GameCore.getFeatureMask(), 32);
  }
  
  public static void tickLoadProgress()
  {
    tickLoading(GameCore.getFeatureMask(), 8);
  }
  
  public static void tickBuildLevel()
  {
    tickLoading(0x10000005 | (isSurvivalMode() ? 1073741824 : 0) | 0x100 | ((activeHole & 0x1) == 0 ? 134217728 : 67108864) | themeResourceMasks[themeIndex] | (q_4() ? 524288 << K : 0), 16);
  }
  
  public static void tickBootLoad()
  {
    tickLoading(1, 10);
  }
  
  public static void tickLoadFrontEnd()
  {
    tickLoading(1073741827, 0);
  }
  
  public static void tickLoadTheme()
  {
    tickLoading(1 | themeResourceMasks[themeIndex] | 0x40000000, 0);
  }
  
  public static void tickSaveProgress()
  {
    tickLoading(GameCore.getFeatureMask(), 4);
  }
  
  public static void tickSaveSettings()
  {
    tickLoading(GameCore.getFeatureMask(), 1);
  }
  
  public static void tickLoadHelpTexts()
  {
    tickLoading(8, 0);
  }
  
  /**
   * Releases the buffer once on entry (releaseBufferOnEntry), returns while GameCore.getStateTime() is under 1000, calls GameCore.restartLoad once,
   * then sets requestedTasks. If GameCore.loadResources accepts the flags, requestedTasks is cleared, both guards are set again and state 65
   * is entered.
   */
  public static final void tickLoading(int aResourceMask, int aRequests)
  {
    if (releaseBufferOnEntry)
    {
      releaseBuffer(false);
      GameCore.stopSound();
      releaseBufferOnEntry = false;
    }
    if (GameCore.getStateTime() < 1000) {
      return;
    }
    if (restartLoadOnEntry)
    {
      GameCore.restartLoad();
      restartLoadOnEntry = false;
    }
    requestedTasks = aRequests;
    
    if (GameCore.loadResources(aResourceMask))
    {
      requestedTasks = 0;
      releaseBufferOnEntry = true;
      restartLoadOnEntry = true;
      System.gc();
      GameCore.flushState();
      GameCore.flushPending();
      GameCore.setPendingKey(65);
    }
  }
}
