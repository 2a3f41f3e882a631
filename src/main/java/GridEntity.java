/**
 * Board entity. Every live entity sits in a doubly linked update list kept
 * sorted by Y, and in the occupant chain of its cell on a 7 x 8 grid. Cells
 * and chains refer to entities through a 64-entry slot table, with slot
 * numbers stored negated.
 */
public class GridEntity {
    // Current world position, packed x/y.
    public long pos;

    // Doubly linked update list (one global order).
    public GridEntity next;
    public GridEntity prev;
    // Set while the entity is inserted.
    public boolean active;
    public boolean enabled;
    // Negated slot of the next occupant in the same cell; 0 ends the chain.
    public byte cellLink;
    // This entity's slot in slots[], stored negated.
    public byte slot;
    // Entity type, used for dispatch.
    public int kind;
    // Occupancy grid, 7 cells wide and 8 tall: a negative entry is the
    // negated slot of the cell's first occupant, anything else means empty.
    public static byte[] cellGrid;

    // Puts the entity into the first free slot, starting at nextSlot.
    private static final void register(GridEntity entity) {
        // Slot 0 is never handed out, because its negation, 0, is what cellLink and cellGrid use
        // for "none". The search wraps from 64 back to 1.
        while (slots[nextSlot] != null) {
            ++nextSlot;
            if (nextSlot == 65) {
                nextSlot = 1;
            }
        }
        slots[nextSlot] = entity;
        // Stored negated so that every valid reference is below 0 and any value from 0 up can mean
        // "no entity".
        entity.slot = (byte) -nextSlot;
    }

    // Frees the entity's slot.
    private static final void unregister(GridEntity entity) {
        slots[-entity.slot] = null;
    }

    // Where register() starts looking for a free slot.
    private static byte nextSlot = 1;

    // Maps a negative slot index to its currently-registered entity.
    public static final GridEntity getSlot(final byte s) {
        // s must be a negated slot; 0 gives null, since slot 0 is never registered.
        return slots[-s];
    }

    // Live entities by slot index.
    private static GridEntity[] slots = new GridEntity[65];
    // Entity count from which throttle() looks for an entity to evict.
    static final int MAX_ENTITY_COUNT = 64;
    // Current number of live entities - used by throttle() in insert().
    public static int count;
    // Head of the depth-sorted update list.
    public static GridEntity head;
    // Three slot values; -1 marks an empty slot.
    public int[] slotStates = new int[3];
    public int weight = 1;

    // Number of slots holding a value other than 0 or -1, set by countSlots().
    public static int usedSlots;
    // Number of slots holding 0, set by countSlots().
    public static int freeSlots;

    // Vertical offset for a unit fired from the given slot index: a per-kind
    // base, minus a step that grows with the index.
    public final int slotOffsetY(final int i) {
        int kindBase = 0;
        switch (kind) {
        case ENTITY_PLAYER:
            kindBase = -29;
            break;
        case ENTITY_ENEMY:
            kindBase = -31;
            break;
        case 8:
        case 15:
            break;
        case 14:
            return 0;
        case 16:
            return 0;
        }
        final int halfCell = AppTHQswfb.l * 14 >> 3;
        // With AppTHQswfb.l at 12, halfCell is 21, and kind 0 at index 1 gives -29 - 13 - 24 = -66.
        // Kinds not listed keep a base of 0.
        return kindBase - (halfCell * 5 >> 3) - (i * (halfCell + 3));
    }

    // Whether the entity takes part in collision tests.
    public boolean isEnabled() {
        return enabled;
    }

    // Size as packed width/height; none by default.
    public long getBounds() {
        return 0L;
    }

    // Per-frame hook, called by tickAll().
    public void tick() {
    }

    // Moves the entity and inserts it.
    public final void setPosition(final long p) {
        // The position is set before insert() so that the cell and sort order come from the new
        // position.
        moveRaw(p);
        insert(this);
    }

    // Moves the entity; an active one also gets its list order and cell
    // updated.
    public final void moveRaw(final long p) {
        if (pos == p) {
            return;
        }
        // old is kept because updateCell() must find the cell the entity is still chained in.
        final long old = pos;
        pos = p;
        // An inactive entity has no cell chain entry or list place, so only pos changes.
        if (!active) {
            return;
        }
        reposition();
        updateCell(this, old);
    }

    // Removes the entity and updates the Unit counters for kinds 1 and 7.
    public final void destroy() {
        remove(this);
        switch (kind) {
        case ENTITY_ENEMY: {
            // Kind 1 must be a Unit. markedCount drops by one when any slot holds 0, however many
            // slots do.
            final Unit unit = (Unit) this;
            --Unit.spawnCounts[unit.spawnSide];
            --Unit.unitCount;
            if (unit.hasSlotValue(0)) {
                --Unit.markedCount;
            }
            final int state = unit.state;
            if (state == 13 || state == 54) {
                --Unit.cornerCount;
            }
            SpritePool.releaseStamp(unit.bubbleStamp);
            break;
        }
        case ENTITY_JUMP:
            --Unit.jumpCount;
            break;
        }
    }

    // Next occupant in the same cell, or null at the end of the chain.
    public final GridEntity nextInCell() {
        // A cellLink of 0 or above ends the chain.
        if (cellLink >= 0) {
            return null;
        }
        return getSlot(cellLink);
    }

    // Whether a unit in dest's cell whose serialId differs from serial
    // collides with this entity at dest.
    public final boolean hasOtherAt(final int serial, final long dest) {
        GridEntity other;
        // Only dest's own cell is searched, so units in neighbouring cells are not tested.
        for (other = occupantAt(coordToCellFloor(AppTHQswfb.unpackX(dest)), coordToCellFloor(AppTHQswfb.unpackY(dest))); other != null; other = other.nextInCell()) {
            if (other instanceof Unit && ((Unit) other).serialId != serial && canCollide(other, dest)) {
                return true;
            }
        }
        return false;
    }

    // Overlap test followed by contact dispatch, for an enabled entity.
    public final boolean canCollide(final GridEntity entity, final long destination) {
        if (!entity.isEnabled()) {
            return false;
        }
        boolean hit;
        if (hit = overlaps(entity, destination)) {
            // The result becomes resolveContact()'s, which is always false, so an overlap still
            // returns false once the handlers have run.
            hit = resolveContact(entity);
        }
        return hit;
    }

    // Whether the active entity's box overlaps this entity's box placed at
    // destination.
    public final boolean overlaps(final GridEntity entity, final long destination) {
        if (!entity.active) {
            return false;
        }
        final long myBounds = getBounds();
        final long otherBounds = entity.getBounds();
        final int dx = AppTHQswfb.unpackX(entity.pos) - AppTHQswfb.unpackX(destination);
        final int dy = AppTHQswfb.unpackY(entity.pos) - AppTHQswfb.unpackY(destination);
        // Boxes are centred on the positions, so they overlap when the distance on each axis is
        // under half the summed sizes. Widths 10 and 6 give halfX 8, so dx 7 hits and dx 8 does
        // not.
        final int halfX = (AppTHQswfb.unpackX(myBounds) + AppTHQswfb.unpackX(otherBounds)) >> 1;
        final int halfY = (AppTHQswfb.unpackY(myBounds) + AppTHQswfb.unpackY(otherBounds)) >> 1;
        return AppTHQswfb.abs(dx) < halfX && AppTHQswfb.abs(dy) < halfY;
    }

    // Marks the entity active and resets it through disable().
    public final void activate() {
        active = true;
        // disable() leaves enabled false, so a newly inserted entity takes part in no contact
        // until enabled is set again.
        disable();
    }

    // Marks the entity inactive and drops its list back-link.
    public final void deactivate() {
        active = false;
        // next is kept, so a walk holding this entity can still step on with findNext() after it
        // is removed; tickAll() carries on when tick() destroys the entity.
        prev = null;
    }

    // Moves the entity within the update list when its Y is out of order
    // with its neighbours.
    public final void reposition() {
        final GridEntity before = findPrev();
        final GridEntity after = findNext();
        final int sortKey = getY();
        // Equal Y counts as in order, so ties never trigger a move.
        if (!(after != null && after.getY() < sortKey || before != null && before.getY() > sortKey)) {
            return;
        }
        unlink(this);
        // The old neighbours are passed as search starts, so linkSorted() only walks as far as the
        // entity moved.
        linkSorted(this, before, after);
    }

    // Creates an entity of the given kind with all slots empty.
    public GridEntity(final int kind) {
        this.kind = kind;
        // No counting, so Unit.markedCount is untouched when the slots are first emptied.
        resetSlots(false, -1);
    }

    // Empties all three slots.
    public final void resetSlots(final boolean counted, final int ownerKind) {
        for (int index = 2; index >= 0; --index) {
            clearSlot(counted, index, ownerKind);
        }
    }

    // Stores i in slot s; when counting, a 0 stored by kind 1 is added to
    // Unit.markedCount.
    public final void setSlot(final boolean counted, final int index, final int value, final int ownerKind) {
        slotStates[index] = value;
        if (counted && value == 0 && ownerKind == ENTITY_ENEMY) {
            ++Unit.markedCount;
        }
    }

    // Empties slot s; when counting, a 0 held by kind 1 is taken off
    // Unit.markedCount.
    public final void clearSlot(final boolean counted, final int index, final int ownerKind) {
        if (counted) {
            final int oldValue = slotStates[index];
            slotStates[index] = -1;
            if (oldValue == 0 && ownerKind == ENTITY_ENEMY) {
                --Unit.markedCount;
            }
        } else {
            slotStates[index] = -1;
        }
    }

    // Fires every non-empty slot, spawning a unit for each.
    public final void releaseSlots(final boolean rotate) {
        for (int i = 2; i >= 0; --i) {
            final int value;
            if ((value = slotStates[i]) == -1) {
                continue;
            }
            // fireSlot() clears each slot as it fires it, so the slots above are already empty and
            // every unit spawned here gets offset index 0.
            fireSlot(value, true, rotate);
        }
    }

    // Empties the first slot holding state; with spawn set, creates a unit of
    // kind 10 (11 when rotate is set) carrying the value at this position,
    // offset by the slot's index among the non-empty slots. Returns whether
    // such a slot was found.
    public final boolean fireSlot(final int value, final boolean spawn, final boolean rotate) {
        int damageIdx = 0;
        // damageIdx counts the non-empty slots scanned before the match, highest index first; with
        // slots 0..2 holding 7, -1 and 5, firing 7 gives index 1.
        for (int i = 2; i >= 0; --i) {
            int held;
            if ((held = slotStates[i]) == -1) {
                continue;
            }
            if (held != value) {
                ++damageIdx;
                continue;
            }
            // A counted clear, so a 0 held by kind 1 is taken off Unit.markedCount.
            clearSlot(true, i, kind);
            if (spawn) {
                final Unit bullet;
                (bullet = new Unit(rotate ? 11 : 10)).carriedShape = value;
                // setPosition() inserts the new unit into the update list and its cell.
                bullet.setPosition(pos);
                // slotOffsetY() is negated here. A shooter that is a Unit adds its own animFrame on
                // top.
                bullet.animFrame = -slotOffsetY(damageIdx);
                if (this instanceof Unit) {
                    bullet.animFrame += ((Unit) this).animFrame;
                }
                bullet.lastFrame = bullet.animFrame;
            }
            return true;
        }
        return false;
    }

    // Recomputes freeSlots and usedSlots from this entity's slots.
    public final void countSlots() {
        freeSlots = 0;
        usedSlots = 0;
        for (int i = 2; i >= 0; --i) {
            int value;
            // 0 counts as free and -1 as empty. The results are static and are overwritten by the
            // next call on any entity.
            if ((value = slotStates[i]) == 0) {
                ++freeSlots;
            } else if (value != -1) {
                ++usedSlots;
            }
        }
    }

    // First live (non-empty) slot, or -1.
    public final int firstSlotValue() {
        // The scan runs from index 2 down, so "first" means the highest index.
        for (int i = 2; i >= 0; --i) {
            final int value;
            if ((value = slotStates[i]) != -1) {
                return value;
            }
        }
        return -1;
    }

    // Whether any slot holds i.
    public final boolean hasSlotValue(final int value) {
        for (int index = 2; index >= 0; --index) {
            if (slotStates[index] == value) {
                return true;
            }
        }
        return false;
    }

    // Stores i in the first empty slot, if there is one.
    public final void occupySlot(final int value) {
        for (int index = 2; index >= 0; --index) {
            // Fills the highest empty index; when all three slots are full the value is dropped.
            if (slotStates[index] == -1) {
                setSlot(true, index, value, kind);
                return;
            }
        }

    }

    // Depth key of the update list.
    public final int getY() {
        return AppTHQswfb.unpackY(pos);
    }

    // Entity kinds handled by resolveContact().
    private static final int ENTITY_PLAYER = 0;
    private static final int ENTITY_ENEMY = 1;
    private static final int ENTITY_JUMP = 7;

    // Always false, so throttle() never destroys anything.
    public static boolean isPaused() {
        return false;
    }

    // Passes a contact between two enabled entities of kinds 0 or 1 and kind
    // 7 to the Unit handlers. Always returns false.
    public final boolean resolveContact(final GridEntity entity) {
        if (!enabled || !entity.enabled) {
            return false;
        }

        if (entity.kind == ENTITY_PLAYER) {
            // The casts require kinds 0, 1 and 7 to be Units. Whichever side is which,
            // onInteract() gets the ENTITY_PLAYER entity first and onEnemyHit() the ENTITY_ENEMY
            // entity first.
            if (kind != ENTITY_JUMP || ((Unit) this).isHiding) {
                return false;
            }
            Unit.onInteract((Unit) entity, (Unit) this);
        } else if (entity.kind == ENTITY_ENEMY) {
            if (kind == ENTITY_JUMP) {
                Unit.onEnemyHit((Unit) entity, (Unit) this);
            }
        } else if (entity.kind == ENTITY_JUMP) {
            if (kind == ENTITY_PLAYER && !((Unit) entity).isHiding) {
                Unit.onInteract((Unit) this, (Unit) entity);
            } else if (kind == ENTITY_ENEMY) {
                Unit.onEnemyHit((Unit) this, (Unit) entity);
            }
        }
        return false;
    }

    // Disabling the entity stops it from triggering and being triggered, but does not cause it to be removed from the grid.
    public void disable() {
        this.enabled = false;
    }

    // Doubly linked list walkers: skip over entities that are not active.
    public final GridEntity findPrev() {
        if (prev == null) {
            return null;
        }
        // Recursion skips runs of inactive entities; its depth grows with the length of such a
        // run.
        return prev.active ? prev : prev.findPrev();
    }

    public final GridEntity findNext() {
        if (next == null) {
            return null;
        }
        return next.active ? next : next.findNext();
    }

    // Cell column of the entity's position.
    public final int getCellX() {
        return coordToCellFloor(AppTHQswfb.unpackX(pos));
    }

    // Cell row of the entity's position.
    public final int getCellY() {
        return coordToCellFloor(AppTHQswfb.unpackY(pos));
    }

    // Conversions between world units and screen pixels (34 pixels per
    // 1 << 18 world units), and from world units to a cell index.
    public static final int pixelsToCoord(final int c) {
        return (c << 18) / 34;
    }

    public static final int coordToPixels(final int c) {
        // 262144 world units give 34 pixels, and pixelsToCoord(34) gives 262144 back.
        return c * 34 >> 18;
    }

    public static final int coordToCellFloor(final int c) {
        // There are 1 << 18 world units per cell, so 600000 falls in cell 2; the arithmetic shift
        // floors negative coordinates too.
        return c >> 18;
    }

    // Screen position of p relative to the camera.
    public static final int screenX(final long p) {
        return coordToPixels(AppTHQswfb.unpackX(p)) - AppTHQswfb.viewLeft;
    }

    public static final int screenY(final long p) {
        return coordToPixels(AppTHQswfb.unpackY(p)) - AppTHQswfb.viewTop;
    }

    // Raw grid byte read/write helpers; rows are 7 cells wide.
    private static final byte getCell(final int cx, final int cy) {
        // No bounds check: callers must pass a valid cell, and a cx of 7 would reach the next
        // row's first cell.
        return cellGrid[cy * 7 + cx];
    }

    private static final void setCell(final int cx, final int cy, final byte v) {
        cellGrid[cy * 7 + cx] = v;
    }

    // Gives the entity a slot, puts it into its cell and into the update list,
    // and activates it.
    public static final void insert(final GridEntity entity) {
        // Runs before a slot is taken, so any eviction happens first.
        throttle();
        register(entity);
        ++count;
        // register() must come first because the cell stores the new slot number. The position
        // must lie on the board.
        updateCellIndex(entity);
        // Searching from head places the entity before any entity with the same Y.
        linkSorted(entity, null, head);
        entity.activate();
    }

    // Takes the entity out of its cell, its slot and the update list.
    public static final void remove(final GridEntity entity) {
        // The cell is taken from the current position, which moveRaw() keeps in step with the
        // chain. The slot must stay registered while the chain is walked, so unregister() follows.
        removeFromCell(entity, entity.getCellX(), entity.getCellY());
        unregister(entity);
        --count;
        unlink(entity);
        // deactivate() clears prev, which unlink() still needs through findPrev(), so it comes
        // last.
        entity.deactivate();
    }

    // Joins the active neighbours of entity with each other.
    public static final void unlink(final GridEntity entity) {
        if (entity == head) {
            // head moves to the next active entity, or to null when this was the last.
            head = entity.findNext();
        }
        link(entity.findPrev(), entity.findNext());
    }

    // Moves the entity from the cell of oldPos to the cell of its current
    // position, if they differ.
    public static final void updateCell(final GridEntity entity, final long oldPos) {
        // The old cell comes from oldPos because pos already holds the new position.
        final int cx = coordToCellFloor(AppTHQswfb.unpackX(oldPos));
        final int newCx = entity.getCellX();
        final int cy = coordToCellFloor(AppTHQswfb.unpackY(oldPos));
        final int newCy = entity.getCellY();
        if (newCx != cx || newCy != cy) {
            removeFromCell(entity, cx, cy);
            updateCellIndex(entity);
        }
    }

    private static final void link(final GridEntity p, final GridEntity entity) {
        if (p != null) {
            p.next = entity;
        }
        if (entity != null) {
            entity.prev = p;
        }
    }

    // Links entity into the update list between its Y-sorted neighbours,
    // searching outward from p and entity2.
    public static final void linkSorted(final GridEntity entity, GridEntity p, GridEntity entity2) {
        final int sortKey = entity.getY();
        // The first loop moves forward past smaller Y and the second back past larger Y. The
        // entity ends up before equal-Y entities reached from the front and after those reached
        // from behind.
        while (entity2 != null && entity2.getY() < sortKey) {
            p = entity2;
            entity2 = entity2.findNext();
        }
        while (p != null && p.getY() > sortKey) {
            entity2 = p;
            p = p.findPrev();
        }
        link(p, entity);
        link(entity, entity2);
        // A null p means nothing active precedes the entity, so it becomes head.
        if (p == null) {
            head = entity;
        }

    }

    // At the entity limit, destroys the first entity for which isPaused()
    // holds.
    private static final void throttle() {
        if (count < MAX_ENTITY_COUNT) {
            return;
        }
        for (GridEntity p = getHead(); p != null; p = p.findNext()) {
            if (isPaused()) {
                p.destroy();
                break;
            }
        }
    }

    // Pushes the entity onto the head of its cell's occupant chain.
    private static final void updateCellIndex(final GridEntity entity) {
        final int cx = entity.getCellX();
        final int cy = entity.getCellY();
        entity.cellLink = getCell(cx, cy);
        setCell(cx, cy, entity.slot);
    }

    // Unlinks the entity from the occupant chain of cell (cx, cy).
    private static final void removeFromCell(final GridEntity entity, final int cx, final int cy) {
        GridEntity p;
        if ((p = occupantAt(cx, cy)) == null) {
            return;
        }
        // Find the occupant just before the entity.
        GridEntity p2 = null;
        // The entity must be in this cell's chain.
        while (p != entity && p != null) {
            p2 = p;
            p = p.nextInCell();
        }
        if (p2 == null) {
            // The entity was the first occupant, so the cell takes over its link.
            setCell(cx, cy, entity.cellLink);
        } else {
            p2.cellLink = entity.cellLink;
        }
        // 0 marks the entity as in no chain.
        entity.cellLink = 0;
    }

    // Whether p lies inside the 7 x 8 cell board.
    public static final boolean isOnBoard(final long p) {
        final int x = AppTHQswfb.unpackX(p);
        final int y = AppTHQswfb.unpackY(p);
        // 1835008 is 7 << 18 and 2097152 is 8 << 18, the board's width and height in world units.
        return x >= 0 && x < 1835008 && y >= 0 && y < 2097152;
    }

    // Whether (cx, cy) is a cell of the grid.
    public static final boolean isValidCell(final int cx, final int cy) {
        return cx >= 0 && cx < 7 && cy >= 0 && cy < 8;
    }

    // Whether p lies within the view area widened by dist on every side.
    public static final boolean inRange(final long p, final int dist) {
        final int x;
        // The bounds are half-open: the left and top edges are inside, the right and bottom
        // outside.
        if ((x = AppTHQswfb.unpackX(p)) < AppTHQswfb.viewLeftCoord - dist || x >= AppTHQswfb.viewRightCoord + dist) {
            return false;
        }
        final int y;
        return (y = AppTHQswfb.unpackY(p)) >= AppTHQswfb.viewTopCoord - dist && y < AppTHQswfb.viewBottomCoord + dist;
    }

    // First occupant of cell (cx, cy), or null for an empty or invalid cell.
    public static final GridEntity occupantAt(final int cx, final int cy) {
        if (!isValidCell(cx, cy)) {
            return null;
        }
        final byte cell;
        // 0 or above marks an empty cell.
        if ((cell = cellGrid[cy * 7 + cx]) >= 0) {
            return null;
        }
        return getSlot(cell);
    }

    // Head of the depth-sorted update list.
    public static final GridEntity getHead() {
        return head;
    }

    // Calls tick() on every active entity in update-list order.
    public static final void tickAll() {
        for (GridEntity p = head; p != null; p = p.findNext()) {
            p.tick();
        }
    }

    // Destroys every entity in the update list.
    public static final void destroyAll() {
        while (head != null) {
            // Each destroy() unlinks head and so moves it on; the loop ends when the list is
            // empty.
            head.destroy();
        }
    }
}
