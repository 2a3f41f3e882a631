/**
 * Runs the board entities built on GridEntity: the player (kind 0), enemy units (kind 1), their
 * child shots (kind 7) and a few other kinds. It also holds the game-wide static state for
 * touches, phase, score, health and wave spawning. Each frame, tick runs the handler for the
 * entity's current state, and setState is where this code changes state, restarts its timer and
 * keeps the cornerCount tally. A touch enters through dispatchTouch, which walks the GridEntity
 * list, queues player commands for advancePhase and passes each touched enemy to
 * resolveInteraction through scanHits. Waves are loaded by initWave and advanced by updateWave.
 * Spawns go through spawnFromTemplate and spawnEntity, which aim along the sideAngles that
 * layoutSides fills.
 */
public final class Unit extends GridEntity
{

    /**
     * Offset that isInRange adds to a unit's position: x 0 and y 28 pixels up, in board
     * coordinates.
     */
    public static final long originPoint = GameCore.point(0, -pixelsToCoord(28));
    /**
     * Distance of the single step that walkRight and walkLeft take per move.
     */
    public static final int moveSpeed = pixelsToCoord(9);
    /**
     * getBounds returns this box for kind 0; it has the same 13 by 9 pixel size as defaultSize.
     */
    public static final long playerSize = GameCore.point(pixelsToCoord(13), pixelsToCoord(9));
    /**
     * getBounds returns this 2 by 2 pixel box for kind 7 child shots.
     */
    public static final long childSize = GameCore.point(pixelsToCoord(2), pixelsToCoord(2));
    public static final long defaultSize = GameCore.point(pixelsToCoord(13), pixelsToCoord(9));
    /**
     * Velocity that disable gives to each kind 7 child; updateHunt moves it by this much per tick.
     */
    public static final int childSpeed = pixelsToCoord(7);
    /**
     * Pixel radii, picked 1-based by template column 7, that become a unit's sizeClass for isNear;
     * index 0 also bounds which children get random aim jitter.
     */
    public static final int levelWidths[] =
    {
        30, 39, 50
    };
    /**
     * min(128, 160) is 128, times 6 is 768, and shifting right by 4 gives 48.
     */
    public static final int spawnInterval = GameCore.min(128, 160) * 6 >> 4;
    /**
     * 48 pixels in coordinates; updateGuard switches a pushed unit to sliding once it is this far
     * from the target point.
     */
    public static final int hitRange = pixelsToCoord(spawnInterval);
    /**
     * Shift binds looser than minus, so this is 30 + (9 >> 1) = 34 pixels. resolveInteraction
     * sends units inside this radius to the guard state.
     */
    public static final int maxOffset = pixelsToCoord(levelWidths[0] + (levelWidths[1] - levelWidths[0] >> 1));
    /**
     * Board margin passed negated to GridEntity.inRange, so checks use a board shrunk by 8 pixels.
     */
    public static final int proximity = pixelsToCoord(8);
    /**
     * Unit velocities, chosen by template column 2 minus 1, so that column must hold 1 to 5.
     */
    public static final int speedTable[] =
    {
        140, 120, 100, 80, 60
    };
    /**
     * Entry counts of the wave tables, indexed by the rounded stage shifted right by one. For
     * example, stage 7 rounds to 6, reads index 3 and gets 11 entries.
     */
    public static final int waveCounts[] =
    {
        9, 25, 0, 11, 27, 0, 14, 23, 0, 10
    };
    /**
     * Hold-elapsed time frozen while a hold runs, or -1 when no hold is active.
     */
    public static int holdStart;
    /**
     * Game time at which the current hold began; tickWave ends the hold once holdDuration has
     * passed since it.
     */
    public static int holdTime;
    public static int holdDuration;
    /**
     * Game time at wave start plus the total of all hold durations, so that getHoldElapsed leaves
     * out time spent holding.
     */
    public static int holdOffset;
    /**
     * Number of kind 1 units started by disable; spawnEntity refuses new units once it reaches the
     * difficulty limit.
     */
    public static int unitCount;
    public static int jumpCount;
    public static int bonusCount;
    /**
     * Number of units currently in state 13 or 54, kept by setState as units enter and leave those
     * states.
     */
    public static int cornerCount;
    public static int markedCount;
    /**
     * Last serial handed out; the modulo keeps it below 0x3fffffff.
     */
    public static int instanceSerial;
    public int serialId;
    /**
     * Stays -1 until tick first finds the unit in range. isTargetable and findOther skip units
     * still at -1.
     */
    public int firstTouchTime;
    public int state;
    /**
     * Ticks spent in the current state. It stays 0 on the tick right after a change, which
     * updateRest relies on to spawn only once.
     */
    public int stateTicks;
    /**
     * Game time of the last setState; getIdleTime measures from it.
     */
    public int stateStartTime;
    public int velocity;
    /**
     * Height frame in pixels: raised by runStayAnimation and subtracted from the screen y of
     * effects and range checks.
     */
    public int animFrame;
    public int randomRoll;
    public int carriedShape;
    public int lastFrame;
    public int difficultyLevel;
    public boolean isActive;
    public int spawnSide;
    public int spawnColumn;
    public int sizeClass;
    public int waitMin;
    public int waitRange;
    public int moveMin;
    public int moveRange;
    public boolean useShortState;
    /**
     * Number of times this unit entered state 13 or 54; setState grants the group bonus only on
     * the first entry.
     */
    public int hitCount;
    /**
     * Reference time for chase and flee timing. spawnChild resets it, and updateIdleTimer may set
     * it up to 1000 ahead.
     */
    public int nextActionTime;
    public int lastHitTime;
    /**
     * Handle from SpritePool.spawnCloud; it is given back with releaseStamp when the unit leaves a
     * bubbled state.
     */
    public int bubbleStamp;
    /**
     * Direction in 0..511; adding 256 and masking with 0x1ff turns it half a circle.
     */
    public int heading;
    /**
     * For a child, the serialId of the unit that spawned it; onEnemyHit ignores hits on that unit.
     */
    public int targetId;
    public int prevDir;
    public int prevDirB;
    /**
     * While set, children aim at another unit instead of the player, and hits on other units go
     * through onEnemyHit.
     */
    public boolean isHiding;
    public static int frameIndex;
    /**
     * Filled per side by layoutSides; computeSlotAngle spreads a side's columns between its two
     * angles.
     */
    public static int sideAngles[] = new int[8];
    /**
     * Holds up to 10 markable units during markUnits; each entry is set back to null as it is
     * picked.
     */
    public static Unit candidateBuffer[] = new Unit[10];
    /**
     * Per spawn side, the number of enemies that carried the touched value during the last
     * dispatchTouch.
     */
    public static int sideHits[] = new int[4];
    public static int spawnCounts[] = new int[4];
    /**
     * First wave-table entry not yet retired, or -1 when the stage matched no entry.
     */
    private static int waveIndex;
    private static int waveBase;
    private static int waveLength;
    /**
     * ringHead, ringCounts and ringTimes form a 5-slot window over entries waveIndex to
     * waveIndex+4, storing each entry's spawn count and last spawn time in hold-elapsed units.
     */
    private static int ringHead;
    private static byte ringCounts[] = new byte[5];
    private static int ringTimes[] = new int[5];
    public static boolean waveEnded;
    /**
     * Grows by one each time a survival or endless wave restarts. It adds to damage and spawn caps
     * and divides delays and unit timings.
     */
    public static int difficultyBoost;
    public SpritePool bubble;
    public static boolean needRedraw;
    public static int maxHealth;
    public static int health;
    public static int lastHealth;
    public static int lastHealthChangeTime;
    /**
     * Time used to pace regeneration. onInteract pushes it forward by regenDelay so regeneration
     * pauses after a hit.
     */
    public static int nextRegenTime;
    public static int regenDelay;
    public static int lastDamageTime;
    public static int damageFlash;
    public static int bonusScore;
    public static int lastTouch;
    /**
     * Bit set built by markSlot; isSlotMarked tests one bit, and resetCounters clears all of them.
     */
    public static int comboMask;
    public static int targetPhase;
    /**
     * Current phase, kept in 0..5 by setPhase; touches with value 0 act differently per phase.
     */
    public static int phase;
    public static String statusText;
    /**
     * Command taken from a touch on the player, or -1 when none is waiting for advancePhase.
     */
    public static int pendingCommand;
    /**
     * Game time of the last board touch, or -1 once updateIdle has used it.
     */
    public static int pendingTap;
    public static int lastInput;

    public Unit(int kind)
    {
        super(kind);
        firstTouchTime = -1;
        isActive = true;
        // The increment happens before the modulo, so the serial counts up from 1 and falls back
        // to 0 when it reaches 0x3fffffff.
        instanceSerial = ++instanceSerial % 0x3fffffff;
        serialId = instanceSerial;
    }

    public static final void dispatchTouch(int touch)
    {
        // While a text pager is open, the board ignores the touch. In pager mode 0 the touch
        // flushes pending input and state and posts key 63. The stroke pad is not reset on this
        // path.
        if(GameCore.getTextPager() != null)
        {
            if(GameCore.getTextPager().mode == 0)
            {
                GameCore.flushPending();
                GameCore.flushState();
                GameCore.setPendingKey(63);
            }
            return;
        }
        boolean touched = false;
        // Cleared first so that sideHits counts only the cells matched by this touch.
        clearSideHits();
        for(GridEntity cell = GridEntity.head; cell != null; cell = cell.findNext())
        {
            // Only active cells that hold the touched value in one of their slots take part.
            if(!cell.active || !cell.hasSlotValue(touch))
            {
                continue;
            }
            // Enemies add to their side's count and mark the touch as landing. A player cell
            // queues the value as a command without marking it. Kind 16 marks it, and all other
            // kinds are skipped.
            if(cell.kind == 1)
            {
                Unit unit = (Unit) cell;
                sideHits[unit.spawnSide]++;
            }
            else if(cell.kind == 0)
            {
                queueCommand(touch);
                continue;
            }
            else if(cell.kind != 16)
            {
                continue;
            }
            touched = true;
        }

        if(touched)
        {
            pendingTap = AppTHQswfb.getGameTime();
            lastInput = touch;
            // scanHits always returns 5, and phase is at most 5, so the later setPhase receives 0
            // or less and clamps it to 0.
            int hits = scanHits(lastInput);
            // Only touch values 0 and 1 change the phase. Other values still score through
            // scanHits.
            if(touch == 0 || touch == 1)
            {
                SpritePool.spawnCloud(AppTHQswfb.player, false, 0, 0, 4, 4, 6, 1000);
                if(touch == 0)
                {
                    if(phase == 3)
                    {
                        // Heals 40% of maxHealth, capped at maxHealth; for example, 50 max health
                        // with 20 left becomes 40.
                        health = GameCore.clamp(health + (maxHealth * 40) / 100, 0, maxHealth);
                    } else
                    if(phase == 5)
                    {
                        // Starts a 1500 hold on the wave clock only when none is already running.
                        if(AppTHQswfb.isCampaignMode() && holdStart == -1)
                        {
                            beginHold(1500);
                        }
                        SpritePool.spawnArcs(AppTHQswfb.player, 0, 0);
                    }
                }
                // Clears the player's slots, drops the phase and then occupies the slot for the
                // new phase, which is slot 2 at phase 0.
                AppTHQswfb.player.resetSlots(false, -1);
                setPhase(GameCore.max(0, phase - hits));
                AppTHQswfb.player.occupySlot(2 + phase);
            }
        }
        AppTHQswfb.resetStrokePad();
    }

    public static final void flushFrame()
    {
        AppTHQswfb.resetStrokePad();
    }

    private static void queueCommand(int command)
    {
        pendingCommand = command;
        AppTHQswfb.player.releaseSlots(false);
        // Command values start at 2, so command 2 sets combo bit 8 and command 3 sets bit 9.
        int index = pendingCommand - 2;
        addScaledScore(20);
        markSlot(8 + index);
    }

    public static final void setPhase(int newPhase)
    {
        int oldPhase = phase;
        // Only a drop to 0 or a rise calls clearMarks. A fall to a nonzero phase leaves units
        // alone.
        phase = GameCore.clamp(newPhase, 0, 5);
        // The text is built from the requested value before clamping, so an out-of-range request
        // shows its raw number.
        statusText = AppTHQswfb.numberText(newPhase);
        if(phase == 0 || phase > oldPhase)
        {
            clearMarks();
        }
        AppTHQswfb.padDirty = true;
    }

    /**
     * Consumes one queued command. Index is command minus 1, and the phase rises when the index
     * equals targetPhase or the next phase. For example, at phase 1, command 3 gives index 2,
     * fires slot 3, occupies slot 4 and moves to phase 2.
     */
    public static final void advancePhase()
    {
        if(pendingCommand == -1)
        {
            return;
        }
        int index;
        if((index = pendingCommand - 1) == targetPhase)
        {
            AppTHQswfb.player.fireSlot(pendingCommand, true, false);
            setPhase(phase + 1);
        } else
        if(index == phase + 1)
        {
            AppTHQswfb.player.fireSlot(pendingCommand, true, false);
            AppTHQswfb.player.occupySlot(2 + index);
            setPhase(phase + 1);
        } else
        {
            AppTHQswfb.player.fireSlot(pendingCommand, true, false);
            // Command + 1 equals 2 + index, so this occupies the same slot as the branch above but
            // leaves the phase unchanged.
            AppTHQswfb.player.occupySlot(pendingCommand + 1);
        }
        // Reset so each queued command is applied once.
        pendingCommand = -1;
        AppTHQswfb.padDirty = true;
    }

    public static final void resetCounters()
    {
        comboMask = 0;
        lastTouch = -1;
    }

    private static void markSlot(int slot)
    {
        comboMask |= 1 << slot;
        lastTouch = AppTHQswfb.getGameTime();
    }

    public static final boolean isSlotMarked(int slot)
    {
        if((comboMask & (1 << slot)) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Clears the combo bits, then runs resolveInteraction on every active enemy holding the
     * touched value. Each knocked-out enemy is scored by computePoints. The returned 5 is a
     * constant, not a count of hits.
     */
    private static int scanHits(int touch)
    {
        resetCounters();
        for(GridEntity cell = GridEntity.head; cell != null; cell = cell.findNext())
        {
            if(cell.active && cell.hasSlotValue(touch) && cell.kind == 1)
            {
                Unit unit = (Unit) cell;
                if(resolveInteraction(touch, cell) > 0)
                {
                    scoreUnit(unit, 28);
                }
            }
        }

        return 5;
    }

    private static void scoreUnit(Unit unit, int delay)
    {
        addScaledScore(unit.computePoints());
    }

    /**
     * Difficulty 2 doubles the points and difficulty 1 multiplies them by 1.5 with truncation, so
     * 25 becomes 37. Other difficulties add the points unchanged.
     */
    private static void addScaledScore(int points)
    {
        if(GameCore.difficulty == 2)
        {
            points <<= 1;
        } else
        if(GameCore.difficulty == 1)
        {
            points = points * 3 >> 1;
        }
        AppTHQswfb.addScore(points);
    }

    // Returns 1 when the unit was knocked out by the touch, 0 otherwise.
    private static int resolveInteraction(int touch, GridEntity target)
    {
        byte result = 0;
        int value = touch;
        Unit unit;
        (unit = (Unit) target).fireSlot(value, true, false);
        // Value 0 runs a phase effect. Phase 0, or any phase outside 1..5, leaves the switch
        // through default and uses the slot-based handling below.
        if(value == 0)
        {
            int currentPhase = phase;
            int unitState = unit.state;
            switch(currentPhase)
            {
                default:
                    break;

                // Phase 1 knocks out a unit already in state 13 or 54. Any other unit is put into
                // the 10000 stay of state 54 under a new bubble.
                case 1:
                    unit.bubbleStamp = SpritePool.spawnCloud(unit, false, 0, 0, 15, 20, 8, 10000);
                    if(unitState == 13 || unitState == 54)
                    {
                        unit.setState(52);
                        result = 1;
                    } else
                    {
                        unit.setState(54);
                    }
                    return result;

                // Phase 2 sends the unit walking out (56), which leads to break-free and a new
                // level-3 shot. It does not count as a knockout.
                case 2:
                    SpritePool.spawnIncoming(unit, 0, 0, phase);
                    SpritePool.releaseStamp(unit.bubbleStamp);
                    unit.animFrame = 0;
                    unit.setState(56);
                    return result;

                // Phase 3 puts the unit in state 59. Its 2000 stay ends in the blink state, and it
                // counts as knocked out.
                case 3:
                    SpritePool.spawnHoming(unit, 0, 0, 0, 0, 15);
                    SpritePool.releaseStamp(unit.bubbleStamp);
                    unit.setState(59);
                    unit.bubbleStamp = SpritePool.spawnCloud(unit, true, 0, -14, 5, 5, 2, 4000);
                    result = 1;
                    return result;

                // Phase 4 drops a ring at the player's cursor and makes the unit hide. lastHitTime
                // starts the 15000 window that updateFlee checks.
                case 4:
                    SpritePool.spawnRing(GridEntity.screenX(AppTHQswfb.player.pos) + getCursorX(), GridEntity.screenY(AppTHQswfb.player.pos) + getCursorY());
                    unit.isHiding = true;
                    unit.lastHitTime = AppTHQswfb.getGameTime();
                    return result;

                // Phase 5 draws a bolt from the top of the screen to 17 pixels above the unit and
                // sends it to blink state 55.
                case 5:
                {
                    int x = GridEntity.screenX(unit.pos);
                    SpritePool.spawnBolt(unit, x, 0, x, GridEntity.screenY(unit.pos) - 17, 20);
                    unit.setState(55);
                    result = 1;
                    return result;
                }
            }
        }
        // Any nonzero c_13 knocks the unit out directly.
        if(AppTHQswfb.c_13 != 0)
        {
            unit.setState(52);
            result = 1;
        } else
        {
            // The branches read GridEntity.usedSlots and freeSlots right after countSlots. A unit
            // with used slots is stunned (13) unless it is already in 13 or 54, and it is not
            // knocked out. A unit with free slots is knocked out. An unstunned unit within
            // maxOffset of the target is pushed into guard (15). Every other case is knocked out.
            unit.countSlots();
            if(GridEntity.usedSlots > 0)
            {
                if(unit.state != 13 && unit.state != 54)
                {
                    unit.setState(13);
                    unit.bubbleStamp = SpritePool.spawnCloud(unit, false, 0, 0, 15, 20, 4, 5000);
                }
            } else
            if(GridEntity.freeSlots > 0)
            {
                unit.setState(52);
                AppTHQswfb.spawnCloudAbove(unit);
                result = 1;
            } else
            if(unit.state != 13 && unit.state != 54 && GameCore.isInsideCircle(GameCore.subtract(target.pos, AppTHQswfb.targetPoint), maxOffset))
            {
                unit.setState(15);
                SpritePool.releaseStamp(unit.bubbleStamp);
                AppTHQswfb.spawnCloudAbove(unit);
            } else
            {
                unit.setState(52);
                result = 1;
                SpritePool.releaseStamp(unit.bubbleStamp);
                AppTHQswfb.spawnCloudAbove(unit);
            }
        }
        return result;
    }

    static void subtractHealth(boolean apply, int amount, boolean redraw)
    {
        // The time is read before the checks, but it is only stored when damage is applied.
        int now = AppTHQswfb.getGameTime();
        if(!apply)
        {
            return;
        }
        // Invincibility leaves health, the change time and needRedraw untouched.
        if(AppTHQswfb.invincible)
        {
            return;
        }
        // && binds tighter than ||, so survival always adds the boost and endless adds it unless
        // paused. For example, 3 damage with a boost of 2 costs 5.
        if(AppTHQswfb.isSurvivalMode() || AppTHQswfb.endlessWaves && !AppTHQswfb.boostPaused)
        {
            amount += difficultyBoost;
        }
        int oldHealth = health;
        health = GameCore.max(0, health - amount);
        lastHealthChangeTime = now;
        // Set on every applied hit, even one that leaves health unchanged at 0.
        needRedraw = redraw;
        if(health != oldHealth)
        {
            rememberHealth();
            AppTHQswfb.healthBarDirty = true;
        }
    }

    public static final void regenerateHealth()
    {
        int now = AppTHQswfb.getGameTime();
        // Adds 1 health at most once per 250 after nextRegenTime. A unit at 0 or full health never
        // regains health. The call is also skipped while q_4() holds and b_18 is in state 24.
        if(health > 0 && health < maxHealth && now - nextRegenTime > 250 && (!AppTHQswfb.q_4() || AppTHQswfb.b_18.state != 24))
        {
            int oldHealth = health;
            health = GameCore.min(maxHealth, health + 1);
            nextRegenTime = now;
            if(health != oldHealth)
            {
                rememberHealth();
                AppTHQswfb.healthBarDirty = true;
            }
        }
    }

    public static final void rememberHealth()
    {
        lastHealth = health;
    }

    /**
     * Horizontal offset from the player's screen position, which depends on facing; the phase 4
     * ring is placed with it.
     */
    public static final int getCursorX()
    {
        if(AppTHQswfb.facingRight)
        {
            return 5;
        } else
        {
            return -3;
        }
    }

    public static final int getCursorY()
    {
        if(AppTHQswfb.facingRight)
        {
        }
        return -30;
    }

    public static final void resetStats()
    {
        unitCount = 0;
        jumpCount = 0;
        bonusCount = 0;
        cornerCount = 0;
        markedCount = 0;
    }

    /**
     * Freezes the elapsed time in holdStart and adds the duration to holdOffset. When the hold
     * ends, now - holdOffset resumes from the frozen value without a jump.
     */
    private static void beginHold(int duration)
    {
        holdStart = getHoldElapsed();
        holdTime = AppTHQswfb.getGameTime();
        holdDuration = duration;
        holdOffset += duration;
    }

    private static void clearHold()
    {
        holdStart = -1;
        holdTime = -1;
        holdDuration = 0;
    }

    /**
     * Wave clock used by tickWave: the frozen value while a hold runs, otherwise game time minus
     * holdOffset.
     */
    private static int getHoldElapsed()
    {
        if(holdStart != -1)
        {
            return holdStart;
        } else
        {
            return AppTHQswfb.getGameTime() - holdOffset;
        }
    }

    /**
     * Retires the front entry. Its slot is zeroed and becomes the tail of the window, so entry
     * waveIndex+i keeps using slot (ringHead+i) % 5.
     */
    private static void advanceRing()
    {
        ringCounts[ringHead] = 0;
        ringTimes[ringHead] = 0;
        ringHead = (ringHead + 1) % 5;
        waveIndex++;
    }

    public static final void initWave(int stage)
    {
        // Rounds the stage down to a multiple of 3. Stage 7 gives 6, so the table id is 9 + 3 = 12
        // and the length is waveCounts[3] = 11.
        int roundedStage = stage - stage % 3;
        waveIndex = -1;
        waveBase = 9 + (roundedStage >> 1);
        waveLength = waveCounts[roundedStage >> 1];
        int localBase = waveBase;
        int localLength = waveLength;
        // waveIndex becomes the first entry whose column 0 equals the rounded stage. With no match
        // it stays -1 and the wave is marked ended.
        for(int i = 0; i < localLength; i++)
        {
            if(roundedStage == GameCore.tableValue(localBase, i, 0))
            {
                waveIndex = i;
                break;
            }
        }

        // Clears every window slot so that counts and times from the previous wave cannot block
        // new spawns.
        for(int i = 4; i >= 0; i--)
        {
            ringCounts[i] = 0;
            ringTimes[i] = 0;
        }

        waveEnded = waveIndex == -1;
        holdStart = -1;
        holdDuration = 0;
        // The wave clock starts at 0 from now, with no hold active.
        holdOffset = AppTHQswfb.getGameTime();
    }

    public static final void updateWave()
    {
        if(AppTHQswfb.c_13 != 0)
        {
            return;
        } else
        {
            tickWave();
            return;
        }
    }

    private static void tickWave()
    {
        if(waveEnded)
        {
            return;
        }
        // An expired hold is cleared first so that the elapsed time below runs again.
        if(holdStart != -1 && AppTHQswfb.getGameTime() - holdTime > holdDuration)
        {
            clearHold();
        }
        int length = waveLength;
        int base = waveBase;
        int stage = AppTHQswfb.getWaveHole();
        int holdElapsed = getHoldElapsed();
        int i = 0;
        // Scans up to 5 consecutive entries from waveIndex. The columns read are 0 for the stage
        // threshold, 1 for the template, 2 for the start delay (times 1000), 3 for the spawn cap
        // and 4 for the slot mask.
        while (i < 5) {
            int entry;
            // The scan stops at the table end or at an entry whose column 0 is above the current
            // stage.
            if ((entry = waveIndex + i) <= length - 1 && GameCore.tableValue(base, entry, 0) <= stage) {
                int delay = 1000 * GameCore.tableValue(base, entry, 2);
                if (AppTHQswfb.isSurvivalMode() || AppTHQswfb.endlessWaves && !AppTHQswfb.boostPaused) {
                    // The boost shortens the start delay; for example, 6000 with a boost of 2
                    // becomes 2000.
                    delay /= difficultyBoost + 1;
                }
                // An entry that is not yet due ends this tick's scan, so later entries wait behind
                // it.
                if (delay > holdElapsed) {
                    return;
                }
                int template = GameCore.tableValue(base, entry, 1);
                int maxCount = GameCore.tableValue(base, entry, 3);
                if (AppTHQswfb.isSurvivalMode() || AppTHQswfb.endlessWaves && !AppTHQswfb.boostPaused) {
                    maxCount += difficultyBoost;
                }
                int slot = (ringHead + i) % 5;
                byte count = ringCounts[slot];
                // Only the front entry retires at its cap, and nothing else spawns on that tick.
                if (i == 0 && count == maxCount) {
                    advanceRing();
                    return;
                }
                if (count < maxCount) {
                    // Each attempt draws a gap from minGap upward using template column 1. For
                    // example, columns 5 and 8 give minGap 500 plus randomMod(301).
                    int minGap = 100 * GameCore.tableValue(8, template, 0);
                    int gap = minGap + GameCore.randomMod(1 + 100 * GameCore.tableValue(8, template, 1) - minGap);
                    if (holdElapsed - ringTimes[slot] > gap) {
                        int mask;
                        // A nonzero low byte is moved into bits 8..15. Bit side*4+column then
                        // lands on sides 2 and 3.
                        if (((mask = GameCore.tableValue(base, entry, 4)) & 0xff) != 0) {
                            mask <<= 8;
                        }
                        int freeMask;
                        // The spawn happens only if a requested slot is free, but the count and
                        // time advance either way, so a blocked attempt still uses up one spawn.
                        if ((freeMask = buildMask() & mask) > 0) {
                            spawnFromTemplate(template, freeMask, false);
                        }
                        ringCounts[slot]++;
                        ringTimes[slot] = holdElapsed;
                    }
                }
                i++;
                continue;
            }
            // When the front entry is unavailable, survival and endless modes reload the stage's
            // wave with the boost raised by one. Otherwise spawning ends for good.
            if (i == 0) {
                if (AppTHQswfb.isSurvivalMode() || AppTHQswfb.endlessWaves) {
                    initWave(stage);
                    difficultyBoost++;
                    return;
                }
                waveEnded = true;
            }
            return;
        }
    }

    // One bit per (side, column) spawn slot that no unit currently holds.
    private static int buildMask()
    {
        int mask = 0;
        for(GridEntity cell = GridEntity.head; cell != null; cell = cell.findNext())
        {
            if(cell.kind == 1)
            {
                Unit unit;
                // Shift binds looser than plus, so the bit is side*4 + column; side 3, column 2
                // sets bit 14.
                mask |= 1 << ((unit = (Unit)cell).spawnSide << 2) + unit.spawnColumn;
            }
        }

        // Inverting and keeping 16 bits turns the held slots into the free ones.
        return ~mask & 0xffff;
    }

    private static void clearSideHits()
    {
        for(int i = 3; i >= 0; i--)
        {
            sideHits[i] = 0;
        }
    }

    /**
     * Works in screen space with 128 as the right edge and 160 as the bottom. Stage bounds are
     * percentages plus 2, so a bound of 18 gives 32. The text overflow margin moves both edges
     * toward 160.
     */
    public static final void layoutSides(int layout, long origin)
    {
        int leftTop = ((AppTHQswfb.stageBounds[layout << 1] + 2) * 160) / 100;
        int rightTop = ((AppTHQswfb.stageBounds[(layout << 1) + 1] + 2) * 160) / 100;
        int margin;
        int leftEdge = leftTop + ((margin = AppTHQswfb.textOverflowPercent(160, 27, 11)) * (160 - leftTop)) / 100;
        int rightEdge = rightTop + (margin * (160 - rightTop)) / 100;
        int x = GridEntity.screenX(origin);
        int y = GridEntity.screenY(origin);
        long cursor = GameCore.point(x, y);
        // Lies 30% of the way from the origin to the bottom; for example, y 100 gives 160 - 42 =
        // 118.
        int bottomEdge = 160 - ((160 - y) * 70) / 100;
        // Side 0 spans along the left edge and side 1 along the right edge. Side 2 covers the
        // lower right and side 3 the lower left, each measured from the origin.
        setSideAngles(0, cursor, 0, leftEdge + ((y - leftEdge) * 80) / 100, 0, leftEdge);
        setSideAngles(1, cursor, 128, rightEdge, 128, rightEdge + ((y - rightEdge) * 80) / 100);
        setSideAngles(2, cursor, 128, bottomEdge, 128 - ((128 - x) * 70) / 100, 160);
        setSideAngles(3, cursor, (x * 70) / 100, 160, 0, bottomEdge);
    }

    private static void setSideAngles(int side, long origin, int x1, int y1, int x2, int y2)
    {
        // A side's start angle goes in entries 0..3 and its end angle in 4..7, where computeSlotAngle
        // reads them.
        sideAngles[side] = GameCore.computeAngle(GameCore.subtract(GameCore.point(x1, y1), origin));
        sideAngles[4 + side] = GameCore.computeAngle(GameCore.subtract(GameCore.point(x2, y2), origin));
    }

    /**
     * The picked bit gives side = pick >> 2 and column = pick & 3, so pick 9 is side 2, column 1.
     * Size is 3 plus either a random value or a bit picked from template column 9. Timings are
     * template columns 3 to 6 times 100.
     */
    private static void spawnFromTemplate(int template, int freeMask, boolean flag)
    {
        int pick;
        int side = (pick = AppTHQswfb.pickRandomBit(freeMask, 16)) >> 2;
        int column = pick & 3;
        int sizeSeed = GameCore.tableValue(8, template, 9);
        int size = 3 + (sizeSeed == 0 ? GameCore.randomMod(5) : AppTHQswfb.pickRandomBit(sizeSeed, 5));
        int speed = speedTable[GameCore.tableValue(8, template, 2) - 1];
        int waitLow = 100 * GameCore.tableValue(8, template, 3);
        int waitHigh = 100 * GameCore.tableValue(8, template, 4);
        int minWait = waitLow;
        int rangeWait = waitHigh - waitLow;
        int moveLow = 100 * GameCore.tableValue(8, template, 5);
        int moveHigh = 100 * GameCore.tableValue(8, template, 6);
        int minMove = moveLow;
        int rangeMove = moveHigh - moveLow;
        int width = levelWidths[GameCore.tableValue(8, template, 7) - 1];
        int weight = GameCore.tableValue(8, template, 8);
        if(AppTHQswfb.isSurvivalMode() || AppTHQswfb.endlessWaves && !AppTHQswfb.boostPaused)
        {
            // The boost divides each timing with a floor of 10; for example, 1200 with a boost of
            // 2 becomes 400.
            minWait = GameCore.max(10, minWait / (difficultyBoost + 1));
            rangeWait = GameCore.max(10, rangeWait / (difficultyBoost + 1));
            minMove = GameCore.max(10, minMove / (difficultyBoost + 1));
            rangeMove = GameCore.max(10, rangeMove / (difficultyBoost + 1));
            if(difficultyBoost > 3 && GameCore.randomMod(3) == 0)
            {
                weight = 2;
            }
            // Shifts the size within 3..7 by the boost; for example, size 6 with a boost of 3
            // becomes 3 + 6 % 5 = 4.
            size = 3 + ((size - 3) + difficultyBoost) % 5;
        }
        spawnEntity(speed, minWait, rangeWait, minMove, rangeMove, width, weight, size, -1, side, column);
    }

    public static final void spawnEntity(int speed, int minWait, int rangeWait, int minMove, int rangeMove, int maxW, int shotCount, int size, int shape, int side, int column)
    {
        // Sides 0 and 1 are moved onto 2 and 3, so units spawn only from sides 2 and 3.
        if(side < 2)
        {
            side += 2;
        }
        // The cap is 75% of the difficulty factor, with a minimum of 2; for example, a factor of 8
        // allows 6 units.
        byte limit = (byte)GameCore.max(2, (75 * (AppTHQswfb.q_4() ? AppTHQswfb.j_4[GameCore.difficulty] : AppTHQswfb.difficultyFactors[GameCore.difficulty])) / 100);
        if(unitCount >= limit)
        {
            return;
        }
        if(AppTHQswfb.q_4())
        {
            if(side == 0 || side == 3)
            {
                maxW = levelWidths[1];
            }
        }
        int angle;
        // computeSlotAngle returns -1 for a column past the side's count, and no unit is made.
        if((angle = computeSlotAngle(side, column)) == -1)
        {
            return;
        }
        long spawnPos;
        // Walk outward from the target along the slot's angle until leaving the board.
        for(long candidate = AppTHQswfb.moveAlong(spawnPos = AppTHQswfb.targetPoint, angle, 0x15555); GridEntity.isOnBoard(candidate); candidate = AppTHQswfb.moveAlong(candidate, angle, 0x15555))
        {
            // If the first step already leaves the board, the unit spawns on the target point
            // itself.
            spawnPos = candidate;
        }

        Unit unit;
        (unit = new Unit(1)).setPosition(spawnPos);
        unit.setLevel(size);
        // A given shape fills a slot at once. Otherwise weight sets how many shots tick fires when
        // the unit first comes in range.
        if(shape != -1)
        {
            unit.occupySlot(shape);
        } else
        {
            unit.weight = shotCount;
        }
        unit.velocity = speed;
        unit.waitMin = minWait;
        unit.waitRange = rangeWait;
        unit.moveMin = minMove;
        unit.moveRange = rangeMove;
        // Stored as a pixel radius for isNear in chase and alert.
        unit.sizeClass = maxW;
        unit.spawnSide = side;
        spawnCounts[side]++;
        unit.spawnColumn = column;
        unit.hitCount = 0;
    }

    /**
     * Sides 0 and 1 have three columns and sides 2 and 3 have four, spread evenly between the
     * side's two angles. For example, a span of 90 with four columns gives steps of 30. Integer
     * division can leave the last column short of the end angle.
     */
    private static int computeSlotAngle(int side, int column)
    {
        int start = sideAngles[side];
        int span = sideAngles[4 + side] - start;
        int count = side < 2 ? 3 : 4;
        if(column > (count - 1))
        {
            return -1;
        }
        return start + column * (span / (count - 1));
    }

    public static final void updateMarks(int target)
    {
        int marked = markedCount;
        // Asks markUnits for the difference, except when every unit is already marked and more
        // marks are wanted.
        if(target != marked && (marked != unitCount || target <= marked))
        {
            markUnits(target - marked);
        }
    }

    /**
     * A negative amount collects and shuffles candidates but marks nothing. With more units than
     * requested, up to 10 eligible units are gathered and marked in random order. Otherwise marks
     * go in list order until the amount is used up.
     */
    private static void markUnits(int amount)
    {
        if(unitCount > amount && amount != 0x7fffffff)
        {
            int count = 0;
            for(GridEntity cell = GridEntity.head; cell != null && count < 10; cell = cell.findNext())
            {
                Unit unit;
                if(isUnmarkedEnemy(cell) && isTargetable(unit = (Unit) cell))
                {
                    candidateBuffer[count++] = unit;
                }
            }

            // Runs once per candidate. Each pick probes forward past nulled entries and is then
            // nulled, so no unit is chosen twice and the buffer ends empty.
            for(int remaining = count - 1; remaining >= 0; remaining--)
            {
                int pick;
                int index = pick = GameCore.randomMod(count);
                GridEntity picked = candidateBuffer[index];
                int step = 1;
                for(; picked == null; step++)
                {
                    index = (pick + step) % count;
                    picked = candidateBuffer[index];
                }

                candidateBuffer[index] = null;
                if(amount > 0)
                {
                    picked.occupySlot(0);
                    amount--;
                }
            }

        } else
        {
            for(GridEntity cell = GridEntity.head; cell != null && amount > 0; cell = cell.findNext())
            {
                if(isUnmarkedEnemy(cell) && isTargetable((Unit) cell))
                {
                    cell.occupySlot(0);
                    amount--;
                }
            }

        }
    }

    /**
     * Only visible units that have entered range and are chasing, fleeing, resting, alert or
     * sliding can be marked.
     */
    private static final boolean isTargetable(Unit unit)
    {
        if(unit.isHiding || unit.firstTouchTime == -1)
        {
            return false;
        } else
        {
            int unitState;
            if((unitState = unit.state) != 10 && unitState != 11 && unitState != 12 && unitState != 50 && unitState != 51 && unitState != 53)
            {
                return false;
            } else
            {
                return true;
            }
        }
    }

    /**
     * An enemy counts as marked while value 0 sits in one of its slots.
     */
    private static final boolean isUnmarkedEnemy(GridEntity cell)
    {
        if(cell.kind == 1 && !cell.hasSlotValue(0))
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static void clearMarks()
    {
        for(GridEntity cell = GridEntity.head; cell != null; cell = cell.findNext())
        {
            if(cell.kind == 1)
            {
                cell.fireSlot(0, false, false);
            }
        }
    }

    /**
     * Level 7 is kept only at difficulty 2; lower difficulties cap it at 6.
     */
    private void setLevel(int level)
    {
        if(GameCore.difficulty < 2 && level == 7)
        {
            level = 6;
        }
        difficultyLevel = level;
    }

    /**
     * A level outside 3..7 scores as level 3. Each weight above 1 adds half of the base; for
     * example, a base of 50 with weight 3 gives 50 + 25 * 2 = 100.
     */
    private int computePoints()
    {
        int index;
        if((index = difficultyLevel) < 3 || index > 7)
        {
            index = 3;
        }
        int base;
        return (base = 10 * AppTHQswfb.basePoints[index - 3]) + (base >> 1) * (weight - 1);
    }

    /**
     * If the unit is idle it switches to standby, and the other turns half a circle with a 1 in 5
     * chance each of a 25 skew either way. In every case the other stops, 3 damage is applied and
     * regeneration waits for regenDelay.
     */
    public static final void onInteract(Unit unit, Unit other)
    {
        if(unit.state == 0)
        {
            unit.setState(5);
            other.heading = other.heading + 256 & 0x1ff;
            int choice;
            if((choice = GameCore.randomMod(5)) == 0)
            {
                other.heading = other.heading + 25 & 0x1ff;
            } else
            if(choice == 1)
            {
                other.heading = 512 + other.heading - 25 & 0x1ff;
            }
            SpritePool.spawnStreaks(false, GridEntity.screenX(unit.pos) - 11 + GameCore.randomMod(22), GridEntity.screenY(other.pos) - other.animFrame, 2, other.heading, other.heading + 8, 100 + GameCore.randomMod(50));
        }
        other.enabled = false;
        other.velocity *= 1;
        subtractHealth(true, 3, false);
        nextRegenTime = AppTHQswfb.getGameTime() + regenDelay;
        if(AppTHQswfb.c_13 == 0)
        {
            GameCore.showEvent(127, -1, false);
        }
    }

    /**
     * Applies only to a hiding other that hits a unit other than its spawner, and that unit must
     * not already be blinking. That unit then blinks out for 50 points, and the other is
     * destroyed.
     */
    public static final void onEnemyHit(Unit unit, Unit other)
    {
        if(other.isHiding)
        {
            if(unit.serialId != other.targetId && unit.state != 14 && unit.state != 55)
            {
                unit.animFrame = 0;
                unit.setState(14);
                addScaledScore(50);
                other.destroy();
                SpritePool.spawnCloud(null, true, GridEntity.screenX(unit.pos), GridEntity.screenY(unit.pos) - unit.animFrame - 14, 2, 2, 4, 300);
            }
        }
    }

    public final int getIdleTime()
    {
        return AppTHQswfb.getGameTime() - stateStartTime;
    }

    /**
     * Returns the first in-range kind 1 unit whose serial differs from id, or null if there is
     * none.
     */
    public static final Unit findOther(int id)
    {
        for(GridEntity cell = GridEntity.head; cell != null; cell = cell.findNext())
        {
            Unit unit;
            if(cell.kind == 1 && (unit = (Unit) cell).serialId != id && unit.firstTouchTime != -1)
            {
                return unit;
            }
        }

        return null;
    }

    public final boolean isEnabled()
    {
        return true;
    }

    public final long getBounds()
    {
        if(kind == 7)
        {
            return childSize;
        }
        if(kind == 0)
        {
            return playerSize;
        } else
        {
            return defaultSize;
        }
    }

    /**
     * Sets up a fresh entity by kind. Kinds 0, 1 and 7 end enabled and go to their first state.
     * Kinds 10 and 11 go to 81 and kind 12 to 100 while staying disabled. The other listed kinds
     * stay disabled.
     */
    public final void disable()
    {
        enabled = false;
        randomRoll = GameCore.randomMod(0x7fffffff);
        switch(kind)
        {
        default:
            break;

        case 0:
            enabled = true;
            setState(0);
            break;

        case 1:
            enabled = true;
            isHiding = false;
            unitCount++;
            setState(10);
            break;

        case 7:
            enabled = true;
            jumpCount++;
            velocity = childSpeed;
            setState(65);
            animFrame = 19;
            prevDirB = prevDir = -1;
            break;

        case 8:
        case 9:
            break;

        case 10:
        case 11:
            setState(81);
            break;

        case 12:
            setState(100);
            break;

        case 13:
        case 14:
        case 15:
            break;
        }
    }

    private void setState(int newState)
    {
        int oldCount = cornerCount;
        int oldState = state;
        state = newState;
        stateTicks = 0;
        stateStartTime = AppTHQswfb.getGameTime();
        // Moving from 13 to 54 both adds and removes one from cornerCount, so the tally stays even
        // while hitCount still rises.
        if(state == 13 || state == 54)
        {
            cornerCount++;
            hitCount++;
        }
        if(oldState == 13 || oldState == 54)
        {
            cornerCount--;
        }
        // Pays once per unit, on its first stun, if that stun raises the count of stunned units
        // above 1. For example, with one unit already at 13, a second unit entering 13 earns 100
        // and combo bit 4.
        if(hitCount == 1 && cornerCount > 1 && cornerCount > oldCount)
        {
            addScaledScore(100);
            markSlot(4);
        }
        // The knockout, blink, vanish and walk-out states all reset the unit's slots.
        if(newState == 52 || newState == 14 || newState == 55 || newState == 59 || newState == 56)
        {
            resetSlots(true, kind);
        }
    }

    public final void tick()
    {
        // The first time an enemy is in range, its time is recorded and weight shots are fired. No
        // shots are fired while c_13 is nonzero.
        if(firstTouchTime == -1 && kind == 1 && isInRange())
        {
            firstTouchTime = AppTHQswfb.getGameTime();
            if(AppTHQswfb.c_13 == 0)
            {
                for(int remaining = weight; remaining > 0; remaining--)
                {
                    fireShot();
                }

            }
        }
        int oldState = state;
        switch(state)
        {
        case 0:
            updateIdle();
            break;

        case 1:
            walkRight();
            break;

        case 2:
            walkLeft();
            break;

        case 3:
            updateWait();
            break;

        case 4:
            updateHide();
            break;

        case 5:
            updateStandby();
            break;

        case 10:
            updateChase();
            break;

        case 11:
            updateFlee();
            break;

        case 12:
            updateRest();
            break;

        case 13:
            runStayAnimation(5000, true, false);
            break;

        case 14:
        case 55:
            updateBlink();
            break;

        case 15:
            updateGuard();
            break;

        case 50:
            updateAlert();
            break;

        case 51:
        case 53:
            updateSlide();
            break;

        case 52:
            updateKnockedOut();
            break;

        case 54:
            runStayAnimation(10000, false, false);
            break;

        case 56:
            updateWalkOut();
            break;

        case 57:
            updateBreakFree();
            break;

        case 58:
            updateIdleTimer();
            break;

        case 59:
            runStayAnimation(2000, false, true);
            break;

        case 65:
            updateHunt();
            break;

        case 81:
            updateRelease();
            break;
        }
        // States without a case here, such as 66 or 100, change nothing on this tick.
        if(oldState == state)
        {
            stateTicks++;
        }
    }

    private final void updateIdle()
    {
        // A pending tap sends the player through wait (3) and hide (4) and back to idle, and the
        // tap is consumed.
        if(hasPendingTap())
        {
            pendingTap = -1;
            setState(3);
            return;
        }
        idleChoose();
    }

    private void idleChoose()
    {
        if(GameCore.randomMod(50) == 0)
        {
            AppTHQswfb.m_5 = !AppTHQswfb.m_5;
            return;
        }
        // Every 40th tick, and only while facingRight is set, the walk direction alternates based
        // on lastStepRight.
        if(AppTHQswfb.tickCount % 40 == 0)
        {
            if(AppTHQswfb.m_5)
            {
                if(AppTHQswfb.facingRight)
                {
                    if(AppTHQswfb.lastStepRight)
                    {
                        setState(2);
                    } else
                    {
                        setState(1);
                    }
                }
            } else
            if(AppTHQswfb.facingRight)
            {
                if(AppTHQswfb.lastStepRight)
                {
                    setState(2);
                } else
                {
                    setState(1);
                }
            }
        }
    }

    private final void walkRight()
    {
        // A pending tap skips the 100 wait. Headings 38 and 294 are half a circle apart.
        int wait = hasPendingTap() ? 0 : 100;
        if(getIdleTime() > wait)
        {
            int target = AppTHQswfb.facingRight ? 38 : 294;
            moveRaw(AppTHQswfb.moveAlong(pos, target, moveSpeed));
            AppTHQswfb.lastStepRight = AppTHQswfb.facingRight;
            setState(0);
        }
    }

    private final void walkLeft()
    {
        int wait = hasPendingTap() ? 0 : 100;
        if(getIdleTime() > wait)
        {
            int target = AppTHQswfb.facingRight ? 294 : 38;
            moveRaw(AppTHQswfb.moveAlong(pos, target, moveSpeed));
            setState(0);
            AppTHQswfb.lastStepRight = !AppTHQswfb.facingRight;
        }
    }

    private static boolean hasPendingTap()
    {
        if(pendingTap != -1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private final void updateStandby()
    {
        stayFor(hasPendingTap() ? 0 : 300);
    }

    private final void updateWait()
    {
        if(getIdleTime() > 100)
        {
            setState(4);
        }
    }

    private final void updateHide()
    {
        stayFor(800);
    }

    /**
     * Returns true when the wait is over and the state went back to idle.
     */
    private boolean stayFor(int time)
    {
        if(getIdleTime() > time)
        {
            setState(0);
            return true;
        } else
        {
            return false;
        }
    }

    private final void updateChase()
    {
        // Inside sizeClass pixels the unit starts fleeing, with its move timings copied into the
        // wait fields that updateFlee uses.
        if(isNear(sizeClass))
        {
            waitMin = moveMin;
            waitRange = moveRange;
            setState(11);
            return;
        }
        // Also flees once 3/4 of waitMin has passed since nextActionTime while inside the inner
        // board; for example, a waitMin of 1200 gives 900.
        if((AppTHQswfb.getGameTime() - nextActionTime) > (waitMin * 3) >> 2 && GridEntity.inRange(pos, -proximity))
        {
            setState(11);
            return;
        }
        // Steps toward the target point by velocity. A step that would leave the board is skipped.
        long step = GameCore.scaleTo(GameCore.subtract(AppTHQswfb.targetPoint, pos), velocity);
        long next;
        if(GridEntity.isOnBoard(next = GameCore.add(pos, step)))
        {
            moveRaw(next);
        }
    }

    private final void updateFlee()
    {
        // The random wait is drawn again on every call, so the threshold changes from tick to
        // tick.
        int wait = waitMin + GameCore.randomMod(waitRange);
        if(AppTHQswfb.getGameTime() - nextActionTime > wait)
        {
            if(isHiding)
            {
                // A hiding unit stops hiding 15000 after its last hit. While no other unit exists,
                // it re-enters flee, which restarts its timer.
                if(isHiding && AppTHQswfb.getGameTime() - lastHitTime > 15000)
                {
                    isHiding = false;
                    return;
                }
                if(findOther(serialId) == null)
                {
                    setState(11);
                    return;
                }
            }
            if(!AppTHQswfb.holdFire)
            {
                setState(12);
            }
        }
    }

    private final void updateRest()
    {
        // stateTicks is 0 only on the first tick in this state, so exactly one child is spawned.
        if(stateTicks == 0)
        {
            spawnChild();
        }
        if(getIdleTime() > 100)
        {
            setState(50);
        }
    }

    /**
     * animFrame rises from 0 to 14 over 500, bobs on a sine while waiting, then falls over the
     * last 200. For example, with a duration of 5000, an elapsed time of 4900 gives 14 * 100 / 200
     * = 7.
     */
    private final void runStayAnimation(int duration, boolean fireAtEnd, boolean vanishAtEnd)
    {
        int fadeStart = duration - 200;
        int elapsed;
        if((elapsed = getIdleTime()) < 500)
        {
            animFrame = (14 * elapsed) / 500;
            return;
        }
        if(elapsed > 500 && elapsed <= fadeStart)
        {
            animFrame = 14 + GameCore.sineScale((elapsed - 500) >> 2, 5);
            return;
        }
        if(elapsed > fadeStart && elapsed <= duration)
        {
            animFrame = (14 * (200 - (elapsed - fadeStart))) / 200;
            return;
        }
        // When the stay ends, a vanishing unit drops its bubble and blinks out. Other units return
        // to chase or flee, depending on useShortState.
        if(elapsed > duration)
        {
            animFrame = 0;
            Unit unit;
            int next;
            if(vanishAtEnd)
            {
                SpritePool.releaseStamp(bubbleStamp);
                unit = this;
                next = 14;
            } else
            {
                unit = this;
                next = useShortState ? 10 : 11;
            }
            unit.setState(next);
            if(fireAtEnd)
            {
                fireShot();
            }
        }
    }

    private final void updateBlink()
    {
        int elapsed = getIdleTime();
        // Shown for the first 500, then drawn only on odd ticks, and destroyed after 1000.
        isActive = elapsed < 500 || (AppTHQswfb.tickCount & 1) != 0;
        if(elapsed > 1000)
        {
            destroy();
        }
    }

    private final void updateWalkOut()
    {
        if(getIdleTime() > 800)
        {
            setState(57);
        }
    }

    private final void updateBreakFree()
    {
        if(getIdleTime() > 3500)
        {
            // The unit comes back at level 3 with a new shot.
            setLevel(3);
            fireShot();
            isActive = true;
            setState(58);
        }
    }

    private final void updateIdleTimer()
    {
        if(getIdleTime() >= 1000)
        {
            isActive = true;
            setState(10);
            // Chase timing restarts up to 1000 later, so the unit does not flee at once.
            nextActionTime = AppTHQswfb.getGameTime() + GameCore.randomMod(1000);
        }
    }

    private final void updateGuard()
    {
        // Each tick pushes the unit away from the target. A destroyed unit stops here. A unit
        // leaving the inner board is knocked out, and one beyond hitRange slides and fires.
        if(!tryMoveStep())
        {
            return;
        }
        if(!GridEntity.inRange(pos, -proximity))
        {
            setState(52);
            return;
        }
        if(!GameCore.isInsideCircle(GameCore.subtract(pos, AppTHQswfb.targetPoint), hitRange))
        {
            setState(53);
            fireShot();
            return;
        }
    }

    private void updateKnockedOut()
    {
        tryMoveStep();
    }

    private boolean tryMoveStep()
    {
        // Moves 8 away from the target point; when the next position is off the board, the unit is
        // destroyed instead.
        long step = GameCore.scaleTo(GameCore.subtract(pos, AppTHQswfb.targetPoint), 8);
        long next;
        if(GridEntity.isOnBoard(next = GameCore.add(pos, step)))
        {
            moveRaw(next);
            return true;
        } else
        {
            destroy();
            return false;
        }
    }

    private final void updateAlert()
    {
        // After 500, a unit near the target slides with a 1 in 3 chance and otherwise flees. A
        // unit that is not near chases again.
        if(getIdleTime() > 500)
        {
            if(isNear(sizeClass))
            {
                if(GameCore.randomMod(3) == 0)
                {
                    setState(51);
                } else
                {
                    setState(11);
                }
            } else
            {
                setState(10);
            }
        }
    }

    private final void updateSlide()
    {
        if(getIdleTime() > 300)
        {
            setState(11);
        }
        // Pushes away from the target by 120 on every tick, including the tick that switches to
        // flee.
        long step = GameCore.scaleTo(GameCore.subtract(pos, AppTHQswfb.targetPoint), 120);
        long next;
        if(GridEntity.isOnBoard(next = GameCore.add(pos, step)))
        {
            moveRaw(next);
        }
    }

    private final void spawnChild()
    {
        int side = spawnSide;
        GridEntity other;
        if(isHiding && (other = findOther(serialId)) != null)
        {
            // When hiding, the offset side comes from the quarter of the angle toward the other
            // unit.
            side = GameCore.computeAngle(GameCore.subtract(other.pos, pos)) >> 7 & 3;
        }
        long aimPoint;
        if(isHiding)
        {
            GridEntity target;
            aimPoint = (target = findOther(serialId)) == null ? AppTHQswfb.player.pos : target.pos;
        } else
        {
            aimPoint = AppTHQswfb.player.pos;
        }
        int offset;
        switch(side)
        {
        case 0:
            offset = 2;
            break;

        case 1:
            offset = -2;
            break;

        case 2:
            offset = -5;
            break;

        default:
            offset = 5;
            break;
        }
        // Origin is shifted sideways by a pixel offset that depends on the side.
        long origin = GameCore.point(GameCore.unpackX(pos) + pixelsToCoord(offset), GameCore.unpackY(pos));
        // Shifted left by 9 so that snapping works in 18-bit steps. 13107 and 4369 are about 1/20
        // and 1/60 of 0x40000, and 6656 is 13 << 9, which anchors the grid of allowed directions.
        int angle = GameCore.computeAngle(GameCore.subtract(aimPoint, origin)) << 9;
        int step = isHiding ? 4369 : 13107;
        int remainder;
        int snapped;
        // Snap the aim angle to the nearest allowed direction.
        if((remainder = (angle - 6656) % step) < step >> 1)
        {
            snapped = angle - remainder;
        } else
        {
            snapped = angle + (step - remainder);
        }
        // Units wider than levelWidths[0] have a 1 in 15 chance each of moving the aim one step
        // either way, wrapped to 18 bits.
        if(!isHiding && sizeClass > levelWidths[0])
        {
            int choice;
            if((choice = GameCore.randomMod(15)) == 0)
            {
                snapped = snapped + step & 0x3ffff;
            } else
            if(choice == 1)
            {
                snapped = 0x40000 + snapped - step & 0x3ffff;
            }
        }
        long spawnPos = origin;
        Unit unit;
        (unit = new Unit(7)).targetId = serialId;
        unit.heading = snapped >> 9;
        unit.isHiding = isHiding;
        if(GridEntity.isOnBoard(spawnPos))
        {
            unit.setPosition(spawnPos);
        }
        // Restarts flee timing from this spawn.
        nextActionTime = AppTHQswfb.getGameTime();
    }

    private final void updateHunt()
    {
        long next = AppTHQswfb.moveAlong(pos, heading, velocity);
        // Moves only when hasOtherAt reports nothing for the next point, and is destroyed when
        // that point is off the board.
        if(!hasOtherAt(serialId, next))
        {
            if(GridEntity.isOnBoard(next))
            {
                moveRaw(next);
            } else
            {
                destroy();
            }
        }
        // For headings 300 to 468, once the raised sprite passes the y limit from the stage
        // bounds, the child enters 66 and keeps its animFrame as lastFrame.
        if(heading > 299 && heading < 469)
        {
            int limitY = AppTHQswfb.stageBounds[(AppTHQswfb.backgroundId << 1) + 1] * 160 / 100;
            if(GridEntity.screenY(pos) - animFrame < limitY - 0)
            {
                setState(66);
                lastFrame = animFrame;
            }
        }
    }

    private final void updateRelease()
    {
        int elapsed;
        if((elapsed = getIdleTime()) > 200)
        {
            destroy();
        }
        // Grows 11 frames over 200 from lastFrame; this still runs on the tick the child is
        // destroyed.
        animFrame = lastFrame + (elapsed * 11) / 200;
    }

    private boolean isNear(int distance)
    {
        return GameCore.isInsideCircle(GameCore.subtract(AppTHQswfb.targetPoint, pos), pixelsToCoord(distance));
    }

    /**
     * The shape comes from pickShape, given the unit's level and the value in its first slot.
     */
    private void fireShot()
    {
        occupySlot(AppTHQswfb.pickShape(difficultyLevel, firstSlotValue()));
    }

    private boolean isInRange()
    {
        // In range when the position, shifted by originPoint and animFrame, lies on the board with
        // no margin.
        return GridEntity.inRange(GameCore.add(pos, originPoint - pixelsToCoord(animFrame)), 0);
    }

}
