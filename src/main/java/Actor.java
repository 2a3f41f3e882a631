/**
 * Keeps every live actor in one doubly linked list sorted by vertical position, and in a 7x7 grid
 * of cell chains so that lookups by position only visit one cell. Positions are packed longs in
 * fixed-point cell units, where 1<<18 is one cell and one cell is 34 pixels. insert assigns a slot
 * id (1 to 64), pushes the actor onto its cell chain and links it into the sorted list.
 * updatePosition re-sorts and re-files a listed actor after it moves. destroy undoes insert and
 * then adjusts the per-type counters kept on Creature and GameCore. Each actor also holds three
 * slot values, with -1 marking an empty one; these can be converted into spawned creatures.
 */
public class Actor
{
    public int  type;
    /**
     * Negated slot id of the next actor in the same cell chain; zero or above ends the chain.
     */
    public byte cellLink;
    // x in the high 32 bits, y in the low 32 bits
    public long position;
    public int  scale;
    /**
     * Cleared by the base deactivate, which activate calls; subclasses may override deactivate and
     * isActive.
     */
    public boolean active;
    /**
     * True from insert until remove; actors with this false are skipped by findPrevActive and
     * findNextActive.
     */
    public boolean inList;
    public Actor next;
    public Actor prev;
    /**
     * Negative once assigned, so -slotId indexes slots and the value can be stored directly in
     * cellGrid and cellLink.
     */
    public byte slotId;
    /**
     * Three entries scanned from index 2 down to 0; -1 means empty and 0 is tracked by the
     * Creature.lastWave counter.
     */
    public int[] slotValues;
    /**
     * Both counts are written by countSlots for whichever actor it last ran on.
     */
    public static int filledSlots;
    public static int freeSlots;
    public static int count;
    /**
     * Actor with the smallest sort key, or null when the list is empty.
     */
    public static Actor head;
    private static byte nextSlot = 1;
    /**
     * Index 0 stays unused because slot ids run from 1 to 64.
     */
    private static Actor[] slots = new Actor[65];
    // 7x7 grid; a negative entry is the negated slot id of the first actor in that cell
    public static byte[] cellGrid;

    /**
     * Example: 34 pixels gives 34<<18 / 34 = 262144, exactly one cell. Pixel values of 8192 or
     * more overflow the shift.
     */
    public static final int toCellUnits(int pixels)
    {
        return (pixels << 18) / 34;
    }

    public static final int toPixels(final int cells)
    {
        // Inverse of toCellUnits: 262144 * 34 >> 18 = 34 pixels.
        return cells * 34 >> 18;
    }

    /**
     * Non-negative values floor to the cell index. A negative value gives a negative index (for
     * example -1 gives -2), which isValidCell rejects.
     */
    public static final int toCell(final int value)
    {
        if (value >= 0)
            return value >> 18;
        return (value >> 18) - 1;
    }

    public static final int cellX(final long pos)
    {
        // Screen x in pixels of the packed position, after subtracting the horizontal scroll.
        return toPixels((int)(pos >> 32)) - GameCore.scrollX;
    }

    public static final int cellY(final long pos)
    {
        return toPixels((int)pos) - GameCore.scrollY;
    }

    private static final byte getCell(final int x, final int y)
    {
        return Actor.cellGrid[y * 7 + x];
    }

    private static final void setCell(final int x, final int y, final byte value)
    {
        Actor.cellGrid[y * 7 + x] = value;
    }

    private static final void assignSlot(final Actor actor)
    {
        // The search starts at the last assigned slot and wraps from 64 back to 1, so ids run 1 to
        // 64. The id is stored negated, so in cellGrid and cellLink a negative byte means an actor
        // and zero or above means none.
        while (Actor.slots[Actor.nextSlot] != null)
        {
            ++Actor.nextSlot;
            if (Actor.nextSlot == 65)
                Actor.nextSlot = 1;
        }
        Actor.slots[Actor.nextSlot] = actor;
        actor.slotId = (byte) (-Actor.nextSlot);
    }

    private static final void releaseSlot(final Actor actor)
    {
        Actor.slots[-actor.slotId] = null;
    }

    public static final void removeAll()
    {
        while (Actor.head != null)
            Actor.head.destroy(true);
    }

    public static final Actor getBySlot(final byte slot)
    {
        return Actor.slots[-slot];
    }

    public static final boolean isNear(final long pos, final int margin)
    {
        final int x;
        // Left and top edges are inclusive and right and bottom are exclusive, with the view
        // rectangle widened by margin on every side.
        if ((x = (int)(pos >> 32)) >= GameCore.viewLeft - margin && x < GameCore.viewRight + margin)
        {
            final int y;
            if ((y = (int)pos) >= GameCore.viewTop - margin && y < GameCore.viewBottom + margin)
                return true;
            return false;
        }
        return false;
    }

    public static final boolean isValidPos(final long pos)
    {
        final int x = (int)(pos >> 32);
        final int y = (int)pos;
        // 1835008 is 7 << 18, so both coordinates must fall inside the 7x7 grid.
        if (x >= 0 && x < 1835008 && y >= 0 && y < 1835008)
            return true;
        return false;
    }

    public static final boolean isValidCell(final int x, final int y)
    {
        if (x >= 0 && x < 7 && y >= 0 && y < 7)
            return true;
        return false;
    }

    /**
     * The steps run in this order so that the slot id exists before updateCell stores it in the
     * grid, and the actor is linked before activate marks it listed.
     */
    public static final void insert(final Actor actor)
    {
        evictOne();
        assignSlot(actor);
        ++Actor.count;
        updateCell(actor);
        linkSorted(actor, null, Actor.head);
        actor.activate();
    }

    /**
     * markRemoved clears prev but keeps next, so a loop like updateAll can still move on from an
     * actor destroyed during its own update.
     */
    public static final void remove(final Actor actor)
    {
        removeFromCell(actor, actor.getCellX(), actor.getCellY());
        releaseSlot(actor);
        --Actor.count;
        unlink(actor);
        actor.markRemoved();
    }

    /**
     * Starts from a hint pair and moves forward past smaller keys, then backward past larger keys.
     * The actor therefore lands before any existing actors with an equal key. When nothing
     * precedes it, the actor becomes head.
     */
    public static final void linkSorted(final Actor actor, Actor before, Actor after)
    {
        final int key = actor.getSortKey();
        while (after != null && after.getSortKey() < key)
        {
            before = after;
            after = after.findNextActive();
        }
        while (before != null && before.getSortKey() > key)
        {
            after = before;
            before = before.findPrevActive();
        }
        linkPair(before, actor);
        linkPair(actor, after);
        if (before == null)
            Actor.head = actor;
    }

    public static final void unlink(final Actor actor)
    {
        // Head moves first, so removeAll's loop advances to the next live actor.
        if (actor == Actor.head)
            Actor.head = actor.findNextActive();
        linkPair(actor.findPrevActive(), actor.findNextActive());
    }

    public static final void relocate(final Actor actor, final long oldPos)
    {
        final int oldX = toCell((int)(oldPos >> 32));
        final int newX = actor.getCellX();
        final int oldY = toCell((int)oldPos);
        final int newY = actor.getCellY();
        // The cell chain is touched only when the integer cell changes; moves within a cell only
        // change the stored position.
        if (newX != oldX || newY != oldY)
        {
            removeFromCell(actor, oldX, oldY);
            updateCell(actor);
        }
    }

    private static final void linkPair(final Actor first, final Actor second)
    {
        if (first != null)
            first.next = second;
        if (second != null)
            second.prev = first;
    }

    private static final void evictOne()
    {
        // Acts only once count reaches 64, the number of slot ids, before assignSlot would search
        // for a free one.
        if (Actor.count < 64)
            return;
        for (Actor actor = getHead(); actor != null; actor = actor.findNextActive())
            if (canEvict())
            {
                actor.destroy(true);
                return;
            }
    }

    private static final void updateCell(final Actor actor)
    {
        final int x = actor.getCellX();
        final int y = actor.getCellY();
        // Pushes the actor onto the front of its cell chain: the old chain head becomes its
        // cellLink.
        actor.cellLink = getCell(x, y);
        setCell(x, y, actor.slotId);
    }

    private static final void removeFromCell(final Actor actor, final int x, final int y)
    {
        final Actor first;
        if ((first = getObjectAt(x, y)) == null)
            return;
        Actor previous = null;
        // Walks the chain to find the entry just before the actor; previous stays null when the
        // actor is the chain head.
        for (Actor current = first; current != actor && current != null; current = current.nextInCell())
            previous = current;
        if (previous == null)
            setCell(x, y, actor.cellLink);
        else
            previous.cellLink = actor.cellLink;
        // Zero ends the chain, so a later nextInCell on this actor returns null.
        actor.cellLink = 0;
    }

    public static final Actor getObjectAt(final int x, final int y)
    {
        if (!isValidCell(x, y))
            return null;

        final byte b;
        // Zero or positive means the cell is empty.
        if ((b = Actor.cellGrid[y * 7 + x]) >= 0)
            return null;

        return getBySlot(b);
    }

    public static final Actor getHead()
    {
        return Actor.head;
    }

    public static final void updateAll()
    {
        // Follows findNextActive, so actors removed during their own update do not stop the walk.
        for (Actor actor = Actor.head; actor != null; actor = actor.findNextActive())
            actor.update();
    }

    public final Actor findPrevActive()
    {
        if (this.prev == null)
            return null;
        if (this.prev.inList)
            return this.prev;
        // Recurses past any unlisted neighbours, so the chain of removed entries can be of any
        // length.
        return this.prev.findPrevActive();
    }

    public final Actor findNextActive()
    {
        if (this.next == null)
            return null;
        if (this.next.inList)
            return this.next;
        return this.next.findNextActive();
    }

    public final int getCellX()
    {
        return toCell((int) (this.position >> 32));
    }

    public final int getCellY()
    {
        return toCell((int) this.position);
    }

    public final void setPosition(final long pos)
    {
        // For an actor not yet in the list, updatePosition only stores the position, and insert
        // then files it.
        this.updatePosition(pos);
        insert(this);
    }

    public final void updatePosition(final long pos)
    {
        // An unchanged position returns early, so an unmoved actor is neither re-sorted nor
        // re-filed.
        if (this.position == pos)
            return;
        final long oldPos = this.position;
        this.position = pos;
        if (!this.inList)
            return;
        // Re-sorting happens before relocate, which compares the old packed position against the
        // new cell.
        this.refreshList();
        relocate(this, oldPos);
    }

    public final void destroy(final boolean quiet)
    {
        remove(this);
        if (this.type == 1)
        {
            final Creature creature = (Creature)this;
            Creature.countPerDir[creature.targetDir]--;
            --Creature.levelKills;
            if (creature.hasSlot(0))
                --Creature.lastWave;
            if (creature.startRun == 13 || creature.startRun == 54)
                --Creature.activeSiege;
            if (creature.bonusFlag)
                --Creature.advanceRing;
            SpritePool.releaseStamp(((Creature) this).spriteStamp);
            return;
        }
        if (this.type == 8)
        {
            Creature.hpCurrent = -1;
            // A quiet destroy, as used by removeAll and evictOne, skips the event shown while
            // kills remain.
            if (!quiet && Creature.levelKills > 0)
            {
                GameCore.showEvent(148, -1, true);
                return;
            }
        } else {
            if (this.type == 7)
            {
                --Creature.dartKills;
                return;
            }
            if (this.type == 15)
            {
                --Creature.bombKills;
                return;
            }
            if (this.type == 13 || this.type == 14)
            {
                --Creature.burnKills;
                GameCore.onActorRemoved(this);
                // The event is shown only when the last burning actor goes, and 13 and 14 pick
                // different events.
                if (!quiet && Creature.burnKills == 0 && Creature.levelKills > 0)
                {
                    GameCore.showEvent((this.type == 13) ? 149 : 150, -1, true);
                    return;
                }
            } else if (this.type == 18 && !quiet) {
                final Creature creature;
                final int index;
                // The high 16 bits of angleSeed index the linked tables. baseHeight packs rows in
                // its high half and a row size in its low half, and their product is passed to
                // releaseMemory.
                GameCore.linkedObjects[index = ((creature = (Creature)this).angleSeed >> 16)] = null;
                final int rows = creature.baseHeight >> 16;
                GameCore.linkedResources[index] = null;
                GameCore.releaseMemory(rows * (creature.baseHeight & 0xFFFF));
            }
        }

    }

    public final Actor nextInCell()
    {
        if (this.cellLink >= 0)
            return null;
        return getBySlot(this.cellLink);
    }

    public final boolean collidesWith(final int ownerId, final long pos)
    {
        // Only the single cell containing pos is searched, and creatures whose resetAll equals
        // ownerId are skipped.
        for (Actor other = getObjectAt(toCell((int)(pos >> 32)), toCell((int)pos)); other != null; other = other.nextInCell())
        {
            Creature creature;
            if (other instanceof Creature)
                if ((creature = (Creature)other).resetAll != ownerId)
                    if (this.canCollide(other, pos))
                        return true;
        }
        return false;
    }

    public final boolean canCollide(final Actor other, final long pos)
    {
        if(!other.isActive())
            return false;

        boolean result;
        // Overlap alone is not enough: the result comes from resolveCollision, which applies any
        // hit effects as a side effect.
        if (result = this.overlaps(other, pos))
            result = this.resolveCollision(other);
        return result;
    }

    public final boolean overlaps(final Actor other, final long pos)
    {
        if (!other.inList)
            return false;
        final long ownSize = this.getRadius();
        final long otherSize = other.getRadius();
        // Tests against the candidate pos, not this actor's stored position, so callers can check
        // a move before making it.
        final int dx = (int)(other.position >> 32) - (int)(pos >> 32);
        final int dy = (int)other.position - (int)pos;
        // getRadius packs width high and height low, and the halves are the averaged sizes.
        // Example: widths 10 and 6 give 8, so dx 7 overlaps but dx 8 does not.
        final int halfWidth = (int)(ownSize >> 32) + (int)(otherSize >> 32) >> 1;
        final int halfHeight = (int)ownSize + (int)otherSize >> 1;
        if ((dx < 0 ? -dx : dx) < halfWidth && (dy < 0 ? -dy : dy) < halfHeight)
            return true;
        return false;
    }

    public final void activate()
    {
        this.inList = true;
        this.deactivate();
    }

    public final void markRemoved()
    {
        this.inList = false;
        this.prev = null;
    }

    public final void refreshList()
    {
        final Actor before = this.findPrevActive();
        final Actor after = this.findNextActive();
        final int key = this.getSortKey();
        // Re-links only when a live neighbour is now out of order, and passes the old neighbours
        // as the starting hint for linkSorted.
        if ((after != null && after.getSortKey() < key) || (before != null && before.getSortKey() > key))
        {
            unlink(this);
            linkSorted(this, before, after);
        }
    }

    public final boolean isRangeType()
    {
        if (this.type >= 2 && this.type <= 5)
            return true;
        return false;
    }

    public Actor(final int type)
    {
        this.scale = 1;
        this.slotValues = new int[3];
        this.type = type;
        this.resetSlots(false, -1);
    }

    public final void resetSlots(final boolean counted, final int ownerType)
    {
        for (int index = 2; index >= 0; --index)
            this.clearSlot(counted, index, ownerType);
    }

    public final void setSlot(final boolean counted, final int index, final int value, final int ownerType)
    {
        this.slotValues[index] = value;
        // Counted writes of value 0 by a type 1 owner raise lastWave; clearSlot and destroy lower
        // it again.
        if (counted && value == 0 && ownerType == 1)
            ++Creature.lastWave;
    }

    public final void clearSlot(final boolean counted, final int index, final int ownerType)
    {
        // When the owner type is 8 and hitCount is positive, the cancel happens whether or not the
        // slot was filled.
        if (ownerType == 8 && Creature.hitCount > 0)
            GameCore.cancelSlot(index);
        if (counted)
        {
            final int old = this.slotValues[index];
            this.slotValues[index] = -1;
            // Only the counted path checks the old value, so the constructor's reset never changes
            // lastWave.
            if (old == 0 && ownerType == 1)
                --Creature.lastWave;
            return;
        }
        this.slotValues[index] = -1;
    }

    public final void fireSlots(final boolean heavy)
    {
        // Each fired slot is cleared by trySlotHit before the next lookup. With distinct values,
        // every slot is therefore found with order 0.
        for (int index = 2; index >= 0; --index)
        {
            final int value;
            if ((value = this.slotValues[index]) != -1)
                this.trySlotHit(value, true, heavy);
        }
    }

    public final boolean trySlotHit(final int value, final boolean spawn, final boolean heavy)
    {
        int order = 0;
        // order counts the filled slots passed before the match and sets the spawn delay. Example:
        // for a type 0 owner with one filled slot ahead, getCost(1) = -29 - 6 - 13 = -48, so
        // tickTurn starts at 48.
        for (int index = 2; index >= 0; --index)
        {
            final int slot;
            if ((slot = this.slotValues[index]) != -1)
            {
                if (slot == value)
                {
                    this.clearSlot(true, index, this.type);
                    if (spawn)
                    {
                        final Creature spawned;
                        (spawned = new Creature(heavy ? 11 : 10)).angleSeed = value;
                        spawned.setPosition(this.position);
                        spawned.tickTurn = -this.getCost(order);
                        if (this instanceof Creature)
                            spawned.tickTurn += ((Creature) this).tickTurn;
                        spawned.baseHeight = spawned.tickTurn;
                    }
                    // Stops at the first match, so a duplicated value is consumed one slot per
                    // call.
                    return true;
                }
                ++order;
            }
        }
        return false;
    }

    public final void countSlots()
    {
        Actor.freeSlots = 0;
        Actor.filledSlots = 0;
        for (int index = 2; index >= 0; --index)
        {
            final int value;
            // Value 0 counts as free, other non-empty values count as filled, and -1 is ignored.
            if ((value = this.slotValues[index]) == 0)
                ++Actor.freeSlots;
            else if (value != -1)
                ++Actor.filledSlots;
        }
    }

    public final int firstSlotValue()
    {
        for (int index = 2; index >= 0; --index)
        {
            final int value;
            if ((value = this.slotValues[index]) != -1)
                return value;
        }
        return -1;
    }

    public final boolean hasSlot(final int value)
    {
        for (int index = 2; index >= 0; --index)
            if (this.slotValues[index] == value)
                return true;
        return false;
    }

    public final void addSlot(final int value)
    {
        // Fills the highest empty index. When all three slots are used, the value is dropped.
        for (int index = 2; index >= 0; --index)
        {
            if (this.slotValues[index] == -1)
            {
                this.setSlot(true, index, value, this.type);
                return;
            }
        }
    }

    public final int getCost(final int order)
    {
        // Costs are negative and grow by 13 per order step. Types 14 and 16 ignore order, and type
        // 8 takes its base from GameCore.specialOffset.
        switch (this.type)
        {
            case 0:
            {
                return -29 - 6 - order * 13;
            }
            case 1:
            {
                return -31 - 6 - order * 13;
            }
            case 15:
            {
                return -18 - 6 - order * 13;
            }
            case 14:
            {
                return -18;
            }
            case 16:
            {
                return 0;
            }
            case 8:
            {
                return -GameCore.specialOffset - 6 - order * 13;
            }
            default:
            {
                return -17 - 6 - order * 13;
            }
        }
    }

    public boolean isActive()
    {
        return this.active;
    }

    public long getRadius()
    {
        return 0L;
    }

    public final boolean resolveCollision(final Actor other)
    {
        // Every path returns false, so canCollide and collidesWith report no collision even when a
        // dart hit is applied.
        if (!this.active || !other.active)
            return false;

        if (other.type == 0)
        {
            // A dart (type 7) hits type 0 only while not chasing and always hits type 1. The
            // checks are mirrored below so the hit happens whichever side calls.
            if (this.type == 7 && !((Creature)this).chasing)
                Creature.applyDartHit((Creature)other, (Creature)this);
        }
        else if (other.type == 1)
        {
            if (this.type == 7)
                Creature.applyDartHitStrong((Creature)other, (Creature)this);
        }
        else if (other.type == 7)
        {
            if (this.type == 0 && !((Creature)other).chasing)
                Creature.applyDartHit((Creature)this, (Creature)other);
            else if (this.type == 1)
                Creature.applyDartHitStrong((Creature)this, (Creature)other);
        }

        return false;
    }

    public void update()
    {
    }

    public static boolean canEvict()
    {
        return false;
    }

    public void deactivate()
    {
        this.active = false;
    }

    public final int getSortKey()
    {
        // Type 18 sorts after every other actor; all others order by their y coordinate.
        if (this.type == 18)
            return Integer.MAX_VALUE;
        return (int)this.position;
    }
}
