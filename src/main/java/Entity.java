/*
 * Pooled game objects drawn with javax.microedition Graphics. Each Entity is one of 512
 * preallocated slots. spawn claims a slot and initialize sets it up from the shared static params
 * array. update() then dispatches on type to a per-type routine, and draw() renders the sprite and
 * also steps its animation. Positions and speeds are 8.8 fixed point (256 units per pixel)
 * relative to the parent chain, and tiles are 8 pixels, so posX >> 11 is a tile column; map
 * queries and global game state live in MainCanvas. Callers must fill params right before each
 * spawn, because initialize reads it by type and several callers reuse partly filled values across
 * back-to-back spawns.
 */
import javax.microedition.lcdui.Graphics;

final class Entity {
    /**
     * Scratch arguments for spawn, read by initialize according to type. For type 15, for example,
     * [0] nonzero lets the shot hit the player, [1] is the kind, [2]/[3] the velocity, [4] gravity
     * and [5] extra flags. It is shared static state, so it must be filled just before the spawn
     * that reads it. initialize never writes it, which lets callers spawn twice after editing a
     * few slots.
     */
    static int[] params = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Last horizontal key mode chosen by decide: one of MainCanvas.keyLeft, keyRight, keyDownLeft
     * or keyDownRight, or 0. It lets a held direction keep crawling or walking across updates.
     */
    int moveMode;

    /**
     * Fixed-point position relative to the parent chain; drawSprite and updateBounds add every
     * parent's whole-pixel position to it.
     */
    int posX;

    int posY;

    /**
     * Speed in 1/256 pixel per update. For type 6 it instead holds the trigger threshold that
     * updateCharge compares with timer.
     */
    int velX;

    int velY;

    /**
     * Selects setup, update, damage and draw behaviour. Its bits 0x10000, 0x20000, 0x40000,
     * 0x80000 and 0x200000 are also tested as categories. For example 458754 has 0x10000, 0x20000
     * and 0x40000 set, so shots and interact both treat it as a target.
     */
    int type;

    /**
     * Bits used here: 0x1000000 mirrors horizontally and means facing -x; 0x2000000 mirrors
     * vertically; 0x4000000 hides the sprite; 0x8000000 stops frame stepping; 0x10000000 keeps
     * stepping while paused. 0x20000000 makes updateBounds treat the entity as fully in range, and
     * 0x40000000 marks firing, or a shot that can hit the player.
     */
    int flags;

    /**
     * Per-type value: the item kind for type 18, the dot size for type 9, and stored setup values
     * for the trigger types.
     */
    int param;

    /**
     * Bits set by updateBounds and read by hasFlag. Bit 4 means in range, bits 1 and 2 mark wider
     * and narrower windows, and 7 means all three.
     */
    int contacts;

    int state;

    /**
     * Action bits: 0x1 low posture (the crouched argument of spawnShot), 0x2 a one-draw hit flash
     * for type 458754, 0x4 a random trait read by startAttack, and 0x10 airborne.
     */
    int actFlags;

    /**
     * Health for types 1, 26, 458754, 2293785 and 2555908, which react, hurt and damage subtract
     * from. For shots, effects and triggers it is a lifetime or step counter.
     */
    int timer;

    SpriteFrames sprite;

    /**
     * Animation index into sprite.runGroups; frameIndex and frameTimer locate the current tick
     * within it.
     */
    int animId;

    int frameIndex;

    int frameTimer;

    int layer;

    /**
     * Scratch box (left, top, right, bottom) returned by getBounds. Every getBounds call
     * overwrites it, and callers often widen or narrow it in place before calling overlaps.
     */
    int[] bounds;

    boolean active = false;
    /**
     * Thirteen per-type slots, cleared by initialize, whose meaning depends on type: cooldowns,
     * patrol limits, saved positions, event ids and similar.
     */
    int[] counters;

    /**
     * Positions are relative to this entity; chains of parents are summed when drawing and when
     * testing range.
     */
    Entity parent;

    /**
     * Index of this object in pool and free; set once in the static block.
     */
    int slot;
    private static Entity[] pool = new Entity[512];
    /**
     * true marks a slot acquire may hand out. acquire and spawn set it false, and releaseAll sets
     * it back for slots 3 and up.
     */
    static boolean[] free = new boolean[512];
    /**
     * Result of findEscape, read by probeCollision straight afterwards: the pixel distance to the
     * first free spot, or 0 if none lies within 15 pixels.
     */
    static int scanStep;
    /**
     * Scan directions for findEscape, each -1, 0 or 1 and opposite to the velocity sign.
     * findEscape zeroes one of them when a straight move alone frees the spot.
     */
    static int scanDirX;
    static int scanDirY;

    /**
     * Clears the scalar state for reuse. counters, bounds and slot are kept, which is why
     * initialize clears counters itself.
     */
    private void resetFields() {
        this.moveMode = 0;
        this.posX = 0;
        this.posY = 0;
        this.velX = 0;
        this.velY = 0;
        this.type = 0;
        this.flags = 0;
        this.param = 0;
        this.contacts = 0;
        this.state = 0;
        this.actFlags = 0;
        this.timer = 0;
        this.sprite = null;
        this.animId = 0;
        this.frameIndex = 0;
        this.frameTimer = 0;
        this.layer = 0;
        this.active = false;
        this.parent = null;
    }

    static {
        // Builds all 512 objects up front, with their bounds and counters arrays, so spawning
        // never allocates.
        for (int i = 0; i < 512; i++) {
            pool[i] = new Entity();
            pool[i].slot = i;
            pool[i].bounds = new int[4];
            pool[i].counters = new int[13];
            free[i] = true;
        }
    }

    private Entity() {
    }

    /**
     * Returns the first free slot, reset and marked in use, or null when all 512 are taken.
     */
    static final Entity acquire() {
        try {
            for (int i = 0; i < 512; i++) {
                if (free[i]) {
                    pool[i].resetFields();
                    free[i] = false;
                    return pool[i];
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    static final void releaseAll() {
        // Frees every slot from 3 upward; slots 0 to 2 keep whatever claim they had.
        for (int i = 3; i < 512; i++) {
            free[i] = true;
        }
    }

    /**
     * Claims the first free slot and sets it up as the given type from params. x and y are
     * whole pixels relative to parent and get scaled by 256. An exception during setup returns the
     * partly set-up entity.
     */
    static final Entity spawn(int type, int spriteId, Entity parent, int x, int y, int state, int layer) {
        Entity e = null;
        try {
            int i = 0;
            while (i < 512) {
                if (!free[i]) {
                    i++;
                    continue;
                }
                // acquire() claims and resets this same first free slot
                acquire();
                e = pool[i];
                break;
            }
            // A full pool yields null, so callers that chain on the result need a free slot.
            if (e == null) {
                return null;
            }
            e.initialize(type, spriteId, parent, x, y, state, layer);
            return e;
        } catch (Exception e1) {
        }
        return e;
    }

    /**
     * Sets the common fields, converts pixel coordinates to fixed point by shifting left 8, and
     * clears all 13 counters. It then registers the entity and reads params according to type.
     */
    private void initialize(int type, int spriteId, Entity parent, int x, int y, int state, int layer) {
        this.posX = x << 8;
        this.posY = y << 8;
        this.type = type;
        // Starts with all contact bits so it counts as in range until its first updateBounds.
        this.contacts = 7;
        this.state = state;
        this.parent = parent;
        this.sprite = SpriteFrames.get(spriteId);
        this.moveMode = 0;
        this.layer = layer;

        int i;
        for (i = 0; i < 13; i++) {
            this.counters[i] = 0;
        }

        // Registered before the type switch, so the entity is already in MainCanvas.actors while
        // the setup below runs.
        MainCanvas.addActor(this);

        switch (this.type) {
            // Type 3: params[1] mirrors it, and params[0] nonzero starts it moving in state 2.
            // params[2] is the speed in whole pixels per update (4 when 0), negated when mirrored,
            // and params[3] is the palette.
            case 3:
                if (params[1] != 0)
                    this.flags |= 0x1000000;
                setFrame(1);
                this.timer = 20;
                if (params[0] == 0) {
                    this.state = 0;
                } else {
                    this.state = 2;
                }

                if (params[1] != 0) {
                    this.velX =
                            -(params[2] != 0 ? params[2] : 4) << 8;
                } else {
                    this.velX =
                            (params[2] != 0 ? params[2] : 4) << 8;
                }
                this.sprite.currentPalette = params[3];
                break;

            case 6:
                // velX keeps params[0] as updateCharge's threshold. A zero threshold starts it
                // active; any other value freezes its frames until it is triggered.
                this.active = (this.velX = params[0]) == 0;
                if (!this.active)
                    this.flags |= 0x8000000;
                break;

            case 9:
                this.flags |= 0x20000000;
                // One time in four, param 1 makes draw use a 2-pixel square instead of 1.
                this.param = (MainCanvas.random.nextInt() & 3) == 0 ? 1 : 0;
                break;

            case 11:
                // Impact or blast effect: params[0] is the frame, params[1] extra flags and
                // params[2] the palette. counters[0] marks the end of the animation for update.
                this.counters[0] = 0;
                this.sprite.currentPalette = params[2];
                if (params != null) {
                    setFrame(params[0]);
                    this.flags |= params[1];
                }
                break;

            case 12:
                // Sprite 18 picks frame 1 or 0 by MainCanvas.useAltFrame; other sprites take
                // params[0]. params[1] is the starting frame index, and draw hides index 1.
                if (spriteId == 18) {
                    if (MainCanvas.useAltFrame) {
                        setFrame(1);
                    } else {
                        setFrame(0);
                    }
                } else {
                    setFrame(params[0]);
                }
                this.frameIndex = params[1];
                this.timer = 1;
                this.param = params[3];
                this.counters[0] = params[4];
                break;

            case 15:
                // Shot setup: params[1] is both the frame and the kind (counters[0]),
                // params[2]/[3] the velocity, params[4] gravity (counters[1]) and params[5] extra
                // flags. params[0] nonzero lets the shot hit the player.
                this.setFrame(params[1]);
                this.counters[0] = params[1];
                this.velX = params[2];
                this.velY = params[3];
                this.counters[1] = params[4];
                this.counters[2] = 0;
                this.flags |= 0x20000000;
                this.flags |= params[5];
                if (params[0] != 0) {
                    this.flags |= 0x40000000;
                }

                // Each shot alerts every in-range, living actor that has bit 0x40000 but not
                // 0x200000, is not running at speed 768 and is not in state 1. It resets their
                // count and puts them in state 19.
                for (int j = 0; j < MainCanvas.actorCount; j++) {
                    Entity e = MainCanvas.actors[j];
                    if (e != null && (e.type & 0x40000) != 0 && (e.type & 0x200000) == 0 && e.timer > 0
                            && e.hasFlag(0) && e.counters[8] != 768 && e.state != 1) {
                        e.counters[5] = 0;
                        e.state = 19;
                    }
                }
                // Launch x. updateProjectile ignores hits until the shot is past it.
                this.counters[5] = this.posX;
                // Backs off one step so that the first move in updateProjectile lands exactly on
                // the launch point.
                this.posX -= this.velX;
                this.posY -= this.velY;

                if (params[1] == 2) {
                    this.timer = 6;
                    break;
                }
                // Lifetime in updates for about 182 pixels of flight: at 8 pixels per update, 182
                // / 8 = 22 updates. Below one pixel per update it gets 15, and kind 2 always gets
                // 6.
                if (this.velX >> 8 != 0) {
                    this.timer = Math.abs(182 / (this.velX >> 8));
                    break;
                }
                this.timer = 15;
                break;

            case 18:
                // param is the pickup item; the starting state comes from the spawn argument, and
                // updatePickup expects 31.
                this.param = params[0];
                this.setFrame(0);
                this.timer = 0;
                break;

            case 22:
                // Base position for the drift in update. params[0] is the frame, params[1] the
                // lifetime and params[2]/[3] the velocity per update.
                this.counters[0] = this.posX;
                this.counters[1] = this.posY;
                this.setFrame(params[0]);
                this.timer = params[1];
                this.velX = params[2];
                this.velY = params[3];
                this.flags |= 0x20000000;
                break;

            // Type 26 starts inactive and mirrored, then falls through into the setup of 2293785.
            case 26:
                this.active = false;
                this.flags |= 0x1000000;

            case 2293785:
                this.setFrame(0);
                this.flags |= 0x20000000;

                // timer (health) is params[1], or 15 when that is 0. counters[6] is the event
                // fired at zero health, counters[2]/[3] the base position, and counters[5] the
                // state that states 2 and 31 return to.
                if (params[1] == 0) {
                    this.timer = 15;
                } else {
                    this.timer = params[1];
                }
                this.counters[6] = params[2];
                this.counters[2] = this.posX;
                this.counters[3] = this.posY;
                this.counters[5] = 30;
                break;

            case 458754:
                // Sprite 28 from level 5 on, otherwise 29.
                this.sprite = SpriteFrames.get(MainCanvas.level >= 5 ? 28 : 29);

                // Rounds to the nearest 16-pixel row and stands one pixel above it. For y = 100
                // pixels: 25600 + 2048 = 27648, masked down to 24576 (96 pixels), minus 256 gives
                // 95 pixels.
                this.posY = ((this.posY + 2048) & 0xfffff000) - 256;
                // params[0]/[1] are the left and right patrol limits in pixels; params[2] and
                // params[3] are how long it waits at the left and right ends.
                this.counters[0] = params[0];
                this.counters[1] = params[1];

                this.counters[3] = params[2];
                this.counters[2] = params[3];

                if (params[8] == 0) {
                    // the counter continues from the clearing loop above
                    while (applyGravity() && ++i < 100)
                        ;
                } else {
                    // A nonzero params[8] throws it upward at that many pixels per update instead
                    // of dropping it onto the ground.
                    this.velY = -params[8] << 8;
                }

                // liftOutOfGround then clears any overlap with solid tiles left after the drop.
                liftOutOfGround();
                // One time in four it gets trait bit 4, which startAttack reads past level 3.
                if ((MainCanvas.random.nextInt() & 3) > 2) {
                    this.actFlags |= 4;
                }
                // params[4]: 0 walks at 1 pixel per update, 1 runs at 3, 2 stands, and 4 stands
                // low in state 1, the stationary shooter.
                switch (params[4]) {
                    case 0:
                        this.counters[8] = 256;
                        break;

                    case 1:
                        this.counters[8] = 768;
                        break;

                    case 2:
                        this.counters[8] = 0;
                        setFrame(0);
                        break;

                    case 4:
                        this.counters[8] = 0;
                        this.actFlags |= 0x1;
                        setFrame(10);
                        this.state = 1;
                        break;

                    default:
                        break;
                }

                // params[5] mirrors it and sets phase code 6, otherwise 4; draw turns these into
                // walking phases 3 and 1.
                if (params[5] != 0) {
                    this.flags |= 0x1000000;
                    this.counters[6] = 6;
                } else {
                    this.counters[6] = 4;
                }
                // timer is health: params[6] or 1, plus 3 while codeFlags[0] is set.
                if (params[6] != 0) {
                    this.timer = params[6];
                } else {
                    this.timer = 1;
                }
                if (MainCanvas.codeFlags[0]) {
                    this.timer += 3;
                }
                this.counters[11] = params[7];
                this.counters[7] = this.posY;
                // Base palette by level, one higher when it starts with more than 1 health: level
                // 3 with 2 health gets palette 3.
                switch (MainCanvas.level) {
                    case 1:
                    case 4:
                        this.counters[10] = 0;
                        break;

                    case 2:
                    case 3:
                        this.counters[10] = 2;
                        break;

                    case 5:
                    case 6:
                    case 7:
                        this.counters[10] = 4;
                        break;

                    case 8:
                        this.counters[10] = 6;
                        break;

                    default:
                        break;
                }

                if (this.timer > 1) {
                    this.counters[10]++;
                }
                break;

            case 1048584:
                // Frame lengths for advanceTimer; counters[4] defaults to 48 when params[3] is 0.
                // Frame stepping is frozen, so only advanceTimer moves the frame.
                this.counters[0] = params[0];
                this.counters[1] = params[1];
                this.counters[2] = params[2];
                this.counters[4] = params[3];
                this.param = params[4];
                this.active = true;
                if (this.counters[4] == 0) {
                    this.counters[4] = 48;
                }
                this.counters[3] = 0;
                this.flags |= 0x8000000;
                setFrame(0);
                break;

            case 1048590:
                // counters[0]/[1] hold the far corner of the trigger area in fixed point, [2] an
                // event or scene id, [3] a text or scene argument, [4] a one-shot flag. params[6]
                // nonzero starts it inactive, params[7] forces contacts, and the spawn state picks
                // what sense does.
                this.counters[0] = params[0] << 8;
                this.counters[1] = params[1] << 8;
                this.counters[2] = params[2];
                this.counters[3] = params[3];
                this.counters[4] = params[4];
                this.active = params[6] == 0;
                this.counters[5] = 0;
                this.param = params[5];
                if (params[7] != 0) {
                    this.flags |= 0x20000000;
                }
                break;

            // counters[0] and [1] are the destination, in fixed point, that updateDoor moves the
            // player to.
            case 1048595:
                this.counters[0] = params[0] << 8;
                this.counters[1] = params[1] << 8;
                this.param = params[2];
                // params[3] nonzero starts the door inactive.
                this.active = params[3] == 0;
                setFrame(this.active ? 1 : 0);
                break;

            case 1048596:
                // The spawn coordinates double as data here: x becomes the delay in frames and
                // y the event id passed to handleEvent.
                this.counters[0] = x;
                this.counters[1] = y;
                // params[0] is the text slide number plus one (0 for none). params[2] nonzero
                // starts it running, and params[3] nonzero re-arms it instead of removing it.
                this.counters[2] = params[0];
                this.active = params[2] != 0;
                this.counters[4] = params[3];
                this.param = params[1];
                if (this.active) {
                    this.flags |= 0x20000000;
                }
                this.timer = 0;
                break;

            case 1048597:
                // Camera lock: starts inactive. counters[0] is the duration, [1] the event (0 for
                // none) and [2] the mode.
                this.active = false;
                this.counters[0] = params[0];
                this.counters[1] = params[2];
                this.counters[2] = params[3];
                this.param = params[1];
                this.timer = 0;
                break;

            case 1048599:
                // Starts on; counters[1] nonzero makes updateBlock toggle it, and timer is its
                // position in that cycle.
                this.active = true;
                this.param = params[0];
                this.counters[1] = params[1];
                this.timer = params[2];
                break;

            case 1179653:
                // A large positive timer keeps it alive for shot checks that need one. params[0] 0
                // turns it into type 1048581, which has no update case, showing frame index 1.
                this.timer = 9999;
                this.setFrame(0);
                if (params[0] == 0) {
                    this.frameIndex = 1;
                    this.type = 1048581;
                    this.active = false;
                } else {
                    this.active = true;
                }
                this.param = params[1];
                break;

            case 2555908:
                this.setFrame(0);
                // timer is health from params[0], counters[0] the shot kind, [4] the death event,
                // and [5]/[6] the x range converted to fixed point. counters[3] = 4 makes its
                // first action shooting, and counters[2] = 60 is the wait before it.
                this.timer = params[0];
                this.counters[0] = params[1];
                this.counters[4] = params[2];
                this.counters[5] = params[3] << 8;
                this.counters[6] = params[4] << 8;
                this.counters[3] = 4;
                this.counters[2] = 60;
                this.flags |= 0x1000000;
                break;

            default:
                break;
        }
    }

    /**
     * Switching to the current animation keeps its position, so calling this every update does not
     * restart it; callers set animId to -1 first to force a restart. Ids above runGroups.length /
     * 2 are ignored.
     */
    final void setFrame(int frame) {
        if (frame > this.sprite.runGroups.length / 2) {
            return;
        }
        if (frame == this.animId) {
            return;
        }
        this.animId = frame;
        this.frameIndex = 0;
        this.frameTimer = 0;
    }

    /**
     * runGroups holds two entries per animation: the frame count, then the first row in runs.
     * Each run is four values: image, duration, tag tick, tag value. This returns true
     * on the last frame when its duration is 0 (held), or on that frame's final tick; a duration
     * of 4 ends at frameTimer 3.
     */
    private final boolean isAnimEnd() {
        if (this.frameIndex != this.sprite.runGroups[this.animId * 2] - 1) {
            return false;
        }
        if (this.sprite.runs[(this.sprite.runGroups[this.animId * 2
                + 1] + this.frameIndex) * 4 + 1] == 0) {
            return true;
        }
        if (this.frameTimer != ((this.sprite.runs[(this.sprite.runGroups[this.animId * 2
                + 1] + this.frameIndex) * 4 + 1] - 1) & 0xFF)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the frame's tag value, masked to 0..255, only on the tick where frameTimer equals
     * the frame's tag tick; otherwise, or when the tag tick is 255, it returns 255. Callers treat
     * a non-255 result as a one-tick event, such as the moment shootAtPlayer fires or slide
     * decides whether to stop.
     */
    private final short frameTag() {
        if (this.sprite.runs[(this.sprite.runGroups[this.animId * 2
                + 1] + this.frameIndex) * 4 + 2] == 255) {
            return 255;
        }
        if (this.sprite.runs[(this.sprite.runGroups[this.animId * 2
                + 1] + this.frameIndex) * 4 + 2] != this.frameTimer) {
            return 255;
        }
        return (short) (this.sprite.runs[(this.sprite.runGroups[this.animId * 2
                + 1] + this.frameIndex) * 4 + 3] & 0xFF);
    }

    /**
     * Box in the entity's own fixed-point space, without parents, built from the current frame's
     * size and anchor in sprite.frameInfo. Sizes are scaled by 16/26 and mirrored by the flip
     * bits. It fills and returns this.bounds, so a second call overwrites the first result.
     */
    private final int[] getBounds() {
        if (this.bounds == null) {
            this.bounds = new int[4];
        }
        if (this.sprite != null) {
            int image = this.sprite.runs[(this.sprite.runGroups[this.animId * 2
                    + 1] + this.frameIndex) * 4] & 0xFF;

            int info = 0xFFF & (image << 2);

            // Example: a stored width of 52 gives 52 * 16 / 26 + 2 = 34 pixels; an anchor of 26
            // gives 16 + 1 = 17 pixels.
            int width = (this.sprite.frameInfo[info] << 4) / 26 + 2;
            int height = (this.sprite.frameInfo[info + 1] << 4) / 26 + 2;
            int anchorX = (this.sprite.frameInfo[info + 2] << 4) / 26 + 1;

            int anchorY = (this.sprite.frameInfo[info + 3] << 4) / 26 + 1;
            // When mirrored the box extends toward -x from posX + anchor; otherwise it starts
            // anchor pixels to -x of posX.
            if ((this.flags & 0x1000000) != 0) {
                this.bounds[0] = this.posX + (anchorX << 8) - (width << 8);
                this.bounds[2] = this.posX + (anchorX << 8);
            } else {
                this.bounds[0] = this.posX - (anchorX << 8);
                this.bounds[2] = this.posX - (anchorX << 8) + (width << 8);
            }
            if ((this.flags & 0x2000000) != 0) {
                this.bounds[1] = this.posY + (anchorY << 8) - (height << 8);
                this.bounds[3] = this.posY + (anchorY << 8);
            } else {
                this.bounds[1] = this.posY - (anchorY << 8);
                this.bounds[3] = this.posY - (anchorY << 8) + (height << 8);
            }

            // Doors are twice as wide; types 2293785 and 26 reach 21 pixels (5376) lower.
            if (this.type == 1048595) {
                this.bounds[2] += width << 8;
            } else if (this.type == 2293785 || this.type == 26) {
                this.bounds[3] += 5376;
            }
        } else {
            // Without a sprite the box is a point, except for type 1048590, whose box runs to the
            // trigger corner in counters[0]/[1].
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            if (this.type == 1048590) {
                this.bounds[2] = this.counters[0];
                this.bounds[3] = this.counters[1];
            } else {
                this.bounds[2] = this.posX;
                this.bounds[3] = this.posY;
            }
        }
        return this.bounds;
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping.
     */
    private static final boolean overlaps(int[] a, int[] b){
        if (a[0] > b[2]) {
            return false;
        } else if (a[2] < b[0]) {
            return false;
        } else if (a[1] > b[3]) {
            return false;
        } else if (a[3] < b[1]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Recomputes contacts each update from the entity's pixel position after adding all parents.
     */
    final void updateBounds() {

        // Bit 0x20000000 forces all contacts, except for type 458754, which is forced only while
        // its state 30 animation is still running.
        if ((this.flags & 0x20000000) != 0 && this.type != 458754 || this.type == 458754
                && this.state == 30 && !isAnimEnd()) {

            this.contacts = 7;
            return;
        }
        int i = 0;

        int j = 0;
        Entity entity = this.parent;
        while (entity != null) {
            i += entity.posX >> 8;
            j += entity.posY >> 8;
            entity = entity.parent;
        }
        int[] bounds = getBounds();
        // Converts to pixels, with 128 taken off left and top, so the tests below are window
        // overlaps. Bit 4 needs the box to touch x 0..128 and y 0..128; bit 1 (type bit 0x40000) x
        // -48..176 and y -16..144; bit 2 (type bit 0x10000) x 8..120 and y 0..128.
        bounds[0] = i + (bounds[0] >> 8) - 128;
        bounds[1] = j + (bounds[1] >> 8) - 128;
        bounds[2] = i + (bounds[2] >> 8);
        bounds[3] = j + (bounds[3] >> 8);
        this.contacts = 0;
        if (bounds[0] <= 0 && bounds[2] >= 0 && bounds[1] <= 0 && bounds[3] >= 0) {
            this.contacts = 7;
        }

        if ((this.type & 0x40000) != 0 && bounds[0] <= 48 && bounds[2] >= -48
                && bounds[1] <= 16 && bounds[3] >= -16) {

            this.contacts |= 1;
        }

        if ((this.type & 0x10000) != 0 && bounds[0] <= -8 && bounds[2] >= 8
                && bounds[1] <= 0 && bounds[3] >= 0) {

            this.contacts |= 2;
        }
    }

    /**
     * hasFlag(1) and hasFlag(2) read contact bits 1 and 2. Any other argument, as in the common
     * hasFlag(0), reads bit 4.
     */
    final boolean hasFlag(int i) {
        if (i == 1) {
            return ((this.contacts & 0x1) != 0);
        }
        if (i == 2) {
            return ((this.contacts & 0x2) != 0);
        }
        return ((this.contacts & 0x4) != 0);
    }

    /**
     * Makes this a type 1 character with 5 health at the given fixed-point position and drops it
     * until moveForward finds ground. If it is the player, the parent is then moved so that the
     * character sits 144 pixels (flipX) or 32 pixels across and 80 pixels down.
     */
    final void launch(int posX, int posY, boolean flipX) {
        this.type = 1;
        this.timer = 5;
        this.state = 0;
        this.actFlags = 0;
        // A negative counters[2] makes a death in hurt return to state 0, where decide starts
        // state 17, which then sets playerDying without any knockback.
        this.counters[2] = -1;
        this.counters[0] = 0;
        this.counters[1] = 0;
        setFrame(0);
        this.velX = 0;
        this.velY = 0;
        this.posX = posX;
        this.posY = posY;
        this.counters[3] = this.parent.posY;
        this.flags = flipX ? 16777216 : 0;
        this.flags |= 0x20000000;

        // Each call returns true while falling and on the landing call; the first call that finds
        // ground underfoot returns false.
        while (moveForward())
            ;
        if (MainCanvas.playerActor == this) {
            this.parent.posX = -this.posX + (flipX ? 36864 : 8192);

            this.parent.posY = -this.posY + 20480;

        }
    }

    /**
     * Only runs while this entity has all contact bits. It asks the player whether the row at y
     * is open between this x and the player.
     */
    private boolean clearPath(int y) {
        if (!hasFlag(0)) {
            return false;
        }
        return MainCanvas.playerActor.pathClear(this.posX, y,
                (this.flags & 0x1000000) != 0);
    }

    /**
     * Asked of the player. Returns true when row goalY lies within this box, the goal x is on the
     * side the flag names (+x of this entity when the flag is true) and is under 144 pixels away,
     * and no solid tile lies in the row between them.
     */
    private final boolean pathClear(int goalX, int goalY, boolean faceRight) {
        int[] bounds = getBounds();
        if (bounds[1] > goalY || bounds[3] < goalY) {
            return false;
        }
        if (faceRight && goalX > this.posX || !faceRight && goalX < this.posX) {
            if (Math.abs(goalX - this.posX) >> 8 >= 144) {
                return false;
            }
            // Counts the 8-pixel columns from the goal to this box's near edge, rounded up. A goal
            // 40 pixels past the left edge gives (40 + 7) >> 3 = 5 columns, scanned from the
            // goal's column toward this entity.
            int i = (((faceRight ? (goalX - bounds[0]) : (bounds[2] - goalX)) >>
                    8) + 7 >> 3
            );
            int j = goalX >> 11;
            int k = goalY >> 11;
            if (faceRight) {
                for (int l = 0; l < i; l++) {
                    if (isSolid(MainCanvas.getTileAt(j - l, k))) {
                        return false;
                    }
                }
            } else {
                for (int l = 0; l < i; l++) {
                    if (isSolid(MainCanvas.getTileAt(j + l, k))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Applies amount damage by type and reports whether the hit counted. Types without a case return
     * true with no effect.
     */
    private final boolean react(int amount) {
        switch (this.type) {
            case 1:
                hurt(amount);
                return true;

            case 26:
            case 2293785:
                break;

            case 458754:
                damage(amount);
                return true;

            // During animation 9 a hit costs health once per cooldown but reports false, so
            // interact bounces the attacker instead. Otherwise, unless airborne, it switches to
            // firing state 4, and one time in four rerolls its next action to 1 (one chance in
            // four) or 10.
            case 2555908:
                if (amount > 0 && this.state != 30) {
                    if (this.animId == 9) {
                        if (this.counters[8] == 0) {
                            this.timer -= amount;
                            this.counters[8] = 2;
                        }
                        return false;
                    }
                    if ((this.actFlags & 0x10) == 0) {
                        setFrame(3);
                        this.state = 4;
                    }
                    if ((MainCanvas.random.nextInt() & 0x3) == 0) {
                        this.counters[3] = ((MainCanvas.random.nextInt() & 0x3) == 0) ? 1 : 10;
                    }
                    MainCanvas.playSound(8, 1);
                    break;
                }
                return false;

            default:
                return true;
        }
        if (amount <= 0) {
            return false;
        }
        // counters[8] is a hit cooldown of two draws that draw counts down. While it is nonzero,
        // further hits cost nothing but still report true.
        if (this.counters[8] == 0) {
            this.timer -= amount;
            this.counters[8] = 2;
        }
        if (this.type == 26) {
            MainCanvas.hudRedraw = 0;
        }
        return true;
    }

    /**
     * Type 1 damage. Hits under 500 are ignored while counters[0] is nonzero: it is set to 5 here
     * and counted down by updateRoute, giving 5 updates of protection. 500 or more, such as
     * updateCharge's 1000, always lands.
     */
    private final boolean hurt(int amount) {
        if (this.counters[0] != 0 && amount < 500) {
            return true;
        }
        this.counters[0] = 5;
        this.timer -= amount;
        this.velX = 0;
        MainCanvas.hudRedraw = 0;
        MainCanvas.playSound(6, 1);
        // During animation 6 only health, speed and the cooldown change; frame and state are left
        // as they are.
        if (this.animId == 6) {
            return false;
        }
        if (this.timer <= 0) {
            // At zero health a negative counters[2], as set by launch, returns to state 0, and
            // decide then starts state 17. Otherwise it freezes frame 9 in state 17, where
            // counters[2] decides between knockback and dying.
            if (this.counters[2] < 0) {
                this.flags &= 0xf7ffffff;

                this.state = 0;
            } else {
                setFrame(9);
                this.flags |= 0x8000000;

                this.state = 17;
            }
            return false;
        }
        setFrame(9);
        this.flags &= 0xf7ffffff;

        this.state = 11;
        return true;
    }

    /**
     * Type 458754 damage: forces all contacts, unfreezes the frames and subtracts the amount
     * floored at 0. The 0 and -1 calls from interact therefore still play the hit reaction.
     */
    private void damage(int amount) {
        this.flags |= 0x20000000;
        this.flags &= 0xf7ffffff;

        // While alive it flashes on its next draw and plays the hit frame; in state 1 it only
        // flashes.
        this.timer -= Math.max(amount, 0);
        if (this.timer > 0) {
            this.actFlags |= 0x2;
            MainCanvas.playSound(8, 1);

            if (this.state == 1) {
                return;
            }
            setFrame(5);
            this.state = 11;
        } else {
            MainCanvas.playSound(7, 1);
            MainCanvas.stats[1]++;
            setFrame(6);
            MainCanvas.spawnCount--;
            this.state = 30;
        }
    }

    /**
     * Contact check run by a type 1 character. Its box is narrowed to 6 pixels each side of posX
     * and tested against each in-range, living actor with type bit 0x40000 or 0x80000. It returns
     * true on the first target touched; updateRoute passes 0 and moveForward -1.
     */
    protected final boolean interact(int amount) {
        if (this.timer <= 0 || this.animId == 5) {
            return false;
        }
        int[] bounds = getBounds();
        bounds[0] = this.posX - 1536;
        bounds[2] = this.posX + 1536;


        for (int i1 = 0; i1 < MainCanvas.actorCount; i1++) {
            Entity e1 = MainCanvas.actors[i1];
            // The state test skips targets in state 1 while this character is in state 10.
            if (e1 != null && e1.hasFlag(0) && (e1.type & 0xc0000) != 0 && (this.state != 10 || e1.state != 1)) {

                if (e1.timer <= 0) {
                    continue;
                }
                int[] bounds1 = e1.getBounds();
                bounds1[0] = e1.posX - 1536;
                bounds1[2] = e1.posX + 1536;
                if (overlaps(bounds, bounds1)){

                    // A type 2555908 target in animation 9 bounces this character: 1 damage,
                    // thrown 6 pixels per update away and 7 pixels up. Nothing happens if this
                    // character is airborne.
                    if (e1.type == 2555908) {
                        if (e1.animId == 9) {
                            if ((this.actFlags & 0x10) != 0) {
                                return false;
                            }
                            react(1);
                            this.velX = (bounds[0] > bounds1[0] ? 6 : -6) << 8;
                            this.velY = -1792;
                            return true;
                        }
                        e1.react(amount);
                        return true;
                    }

                    // Outside animation 11 each target has a cooldown in counters[12]. It counts
                    // down only on overlapping checks, so a target touched once is skipped for the
                    // next 30 touching checks.
                    if (this.animId != 11) {
                        if (e1.counters[12] > 0) {
                            e1.counters[12]--;
                            continue;
                        }
                        e1.counters[12] = 30;
                    }
                    // In animation 11 a target mirrored the same way as this character takes 3;
                    // every other contact passes amount through.
                    if (this.animId == 11 && (this.flags & 0x1000000) == (e1.flags & 0x1000000)) {
                        e1.react(3);
                    } else {
                        e1.react(amount);
                    }
                    // If the target survives, a grounded attacker stops in state 11, and an
                    // airborne one at least 16 pixels to +x of the target deals 3 more. The target
                    // is thrown 6 pixels per update away and 4 up, and enters state 26 unless it
                    // is type 2555908 or in state 1.
                    if (e1.timer > 0) {
                        if ((this.actFlags & 0x10) == 0) {
                            this.velX = 0;
                            setFrame(0);
                            this.state = 11;
                        } else if (this.posX - 4096 >= e1.posX) {
                            e1.react(3);

                        }
                        e1.velX = (bounds[0] < bounds1[0] ? 6 : -6) << 8;
                        e1.velY = -1024;
                        e1.flags |= 0x10;
                        if (e1.type != 2555908 && e1.state != 1) {
                            e1.state = 26;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Per-update dispatch on type; types without a case do nothing here.
     */
    final void update() {
        switch (this.type) {
            case 1:
                updateRoute();
                return;

            case 3:
                // Lives while in range: timer resets to 20 on each in-range update and otherwise
                // counts down, so it is removed after 20 updates out of range. State 2 also moves
                // it by velX.
                this.flags |= 0x20000000;
                if (!hasFlag(0)) {
                    this.timer--;
                } else {
                    this.timer = 20;
                }
                if (this.timer <= 0) {
                    MainCanvas.removeActor(this);
                }
                switch (this.state) {
                    case 0:
                        setFrame(1);
                        break;

                    case 2:
                        setFrame(0);
                        this.posX += this.velX;
                        break;
                }

                break;

            case 6:
                updateCharge();
                return;

            case 9:
                if (!hasFlag(0)) {
                    MainCanvas.removeActor(this);
                    return;
                }
                // The pingPong result accumulates in velX, which draw uses as a sideways offset of
                // velX >> 6 pixels. The dot falls one pixel per update and is removed once out of
                // range.
                this.velX = pingPong(this.velX, this.timer, 63, 3);
                this.timer++;
                this.posY += 256;
                return;

            case 11:
                // Removed on the update after its animation reaches the last tick, so the final
                // frame gets one more draw.
                if (this.counters[0] != 0) {
                    MainCanvas.removeActor(this);
                    return;
                }
                if (isAnimEnd()) {
                    this.counters[0] = 1;
                }
                return;

            case 15:
                updateProjectile();
                return;

            case 18:
                updatePickup();
                return;

            case 22:
                // timer is the lifetime. Drift is applied to the stored base in counters[0]/[1],
                // so the state 31 jitter below never builds up.
                if (--this.timer <= 0) {
                    MainCanvas.removeActor(this);
                    return;
                }
                this.posX = this.counters[0] += this.velX;

                this.posY = this.counters[1] += this.velY;

                switch (this.state) {
                    case 31:
                        // nextInt() % 6 ranges from -5 to 5, so the jitter is up to 5 pixels
                        // either way.
                        this.posX += MainCanvas.random.nextInt() % 6 << 8;
                        this.posY += MainCanvas.random.nextInt() % 6 << 8;
                        break;

                    case 32:
                        // State 32 hides every other update, and state 33 hides three updates in
                        // four.
                        if ((this.timer & 0x1) == 0) {
                            this.flags |= 67108864;
                        } else {
                            this.flags &= 0xfbffffff;

                        }
                        break;

                    case 33:
                        if ((this.timer & 0x3) != 0) {
                            this.flags |= 67108864;
                        } else {
                            this.flags &= 0xfbffffff;

                        }
                        break;
                }
                return;

            case 26:
                updatePlayer();
                return;

            case 458754:
                updateWalk();
                return;

            case 1048584:
                advanceTimer();
                return;

            case 1048590:
                sense();
                return;

            case 1048595:
                updateDoor();
                return;

            case 1048596:
                // Delayed event. It counts up only while active, outside scene state 18 and with
                // the player alive. At counters[0] updates it fires event counters[1] and starts
                // text slide counters[2] - 1 when counters[2] is positive. It is then removed, or
                // re-armed as inactive when counters[4] is nonzero.
                if (!this.active || MainCanvas.sceneState == 18 || MainCanvas.playerActor.timer <= 0) {
                    return;
                }
                this.timer++;
                if (this.timer >= this.counters[0]) {
                    MainCanvas.handleEvent(this.counters[1]);
                    if (this.counters[2] > 0) {
                        MainCanvas.beginTextSlide(this.counters[2] - 1);
                    }
                    if (this.counters[4] == 0) {
                        MainCanvas.removeActor(this);
                    } else {
                        this.active = false;
                        this.timer = 0;
                    }
                }
                return;

            case 1048597:
                // While active and the player is alive, holds the camera on this entity for
                // counters[0] updates and fires event counters[1] on the first one. actorFlags
                // gets 0x10000000 when counters[2] is nonzero, and mode 1 scrolls back to the
                // player before release.
                if (this.active && MainCanvas.playerActor.timer > 0) {
                    MainCanvas.cameraTarget[0] = this.posX;
                    MainCanvas.cameraTarget[1] = this.posY;
                    MainCanvas.lockedOnTarget = true;
                    MainCanvas.actorFlags = (this.counters[2] == 0) ? 0 : 268435456;

                    if (this.timer == 0 && this.counters[1] != 0) {
                        MainCanvas.handleEvent(this.counters[1]);
                    }

                    if (++this.timer < this.counters[0]) {
                        return;
                    }
                    if (this.counters[2] == 1) {
                        MainCanvas.scrollCamera(MainCanvas.playerActor.posX,
                                MainCanvas.playerActor.posY);
                    }
                    MainCanvas.lockedOnTarget = false;

                    MainCanvas.removeActor(this);
                }
                return;

            case 1048599:
                updateBlock();
                return;

            case 1179653:
                pushNeighbours();
                return;

            case 2293785:
                updateSequence();
                return;

            case 2555908:
                updateEnemy();
                return;
        }
    }

    // triangle-wave offset over the masked counter
    private final int pingPong(int offset, int i, int j, int k) {
        // With mask j the phase p = i & j runs over j + 1 values. The step is p*k up to a quarter
        // of that range, (half - p)*k up to three quarters, then (p - full)*k, and the offset
        // resets at p = 0. For j = 63, k = 3: p = 10 adds 30, p = 40 adds -24, p = 60 adds -12.
        // Callers feed the last result back in, so it accumulates.
        int l = j + 1;
        if ((i & j) == 0) {
            offset = 0;
        }
        int result;
        if ((i & j) <= l >> 2) {
            result = offset + (i & j) * k;
        } else if ((i & j) <= l * 3 >> 2) {
            result = offset + ((l >> 1) - (i & j)) * k;
        } else {
            result = offset + ((i & j) - l) * k;
        }
        return result;
    }

    /**
     * Spawns a type 22 with frame 8 and state 33, which shows one frame in four. Its lifetime is
     * the lifetime argument, because params[1] is read as timer, and it has no motion. flipX sets
     * the flip bit.
     */
    private final void fireAt(int x, int y, int lifetime, boolean flipX) {
        params[0] = 8;
        params[1] = lifetime;
        params[2] = 0;
        params[3] = 0;
        Entity e = spawn(22, 8, this.parent, x, y, 33, 3);
        if (flipX) {
            e.flags |= 16777216;
        }
    }

    /**
     * Scripted type 2293785. Its position is the base in counters[2]/[3] plus the offsets in
     * counters[4]/[1]. counters[0] is the step counter, timer is health, and counters[5] is the
     * state that states 2 and 31 fall back to.
     */
    private final void updateSequence() {
        this.posX = this.counters[2] + this.counters[4];
        this.posY = this.counters[3] + this.counters[1];
        // counters[0] advances only while state is nonzero. Every fourth step, or every second
        // once health is 3 or less, a type 22 effect is spawned 16 pixels to -x when mirrored (+x
        // otherwise) and 12 pixels up.
        if (this.state != 0 &&
                (this.counters[0]++ & ((this.timer <= 3) ? 1 : 3)) == 0) {
            params[0] = 11;
            params[1] = 6;
            params[2] = ((this.flags & 0x1000000) != 0 ? -1 : 1) * (MainCanvas.random.nextInt() & 0x3) << 8;

            params[3] = -(MainCanvas.random.nextInt() & 0x3) << 8;

            spawn(22, 8, this.parent, (this.posX >> 8) +
                            (((this.flags & 0x1000000) != 0) ? -16 : 16), (this.posY >> 8) - 12, 30,
                    3);
        }
        // At zero health it stops firing, enters state 35 and folds the whole-pixel parts of the
        // offsets into the base. It fires event counters[6] once, with sound 7.
        if (this.timer <= 0) {
            this.flags &= 0xbfffffff;
            this.state = 35;

            this.counters[0] = 0;
            // The mask keeps whole pixels: an offset of 1000 (3.9 pixels) adds 768.
            this.counters[2] += this.counters[4] & 0xFFFFFF00;

            this.counters[3] += this.counters[1] & 0xFFFFFF00;

            this.counters[1] = 0;
            this.counters[4] = 0;
            if (this.counters[6] != 0) {
                MainCanvas.handleEvent(this.counters[6]);
                this.counters[6] = 0;
                MainCanvas.playSound(7, 1);
            }

        }
        if (this.timer <= 3) {
            params[0] = 3;
            params[1] = 6;
            params[2] = 0;
            params[3] = -(MainCanvas.random.nextInt() & 0x3) << 8;

            spawn(22, 8, this.parent, (this.posX >> 8) + MainCanvas.random.nextInt() % 16, (this.posY >> 8) +
                    MainCanvas.random.nextInt() % 8 - 8, 30, 3);
        }

        switch (this.state) {
            case 2:
                // Halves both offsets each step. After step 10 it snaps them to whole pixels,
                // stops, and returns to state counters[5].
                this.counters[1] >>= 1;
                this.counters[4] >>= 1;
                if (this.counters[0] > 10) {
                    this.counters[1] &= 0xFFFFFF00;
                    this.counters[4] &= 0xFFFFFF00;
                    this.velX = 0;
                    this.velY = 0;
                    this.counters[0] = 0;
                    this.state = this.counters[5];
                }
                break;

            case 4:
                // Only while counters[7] is positive and the player is within twice the current
                // speed horizontally. It drops two type 458754 walkers in patrol state 18, 24
                // pixels to -x and 48 to +x, the second mirrored through params[5]. It then jumps
                // ahead three speed steps and continues into state 31.
                if (Math.abs(MainCanvas.playerActor.posX - this.posX) < Math.abs(this.velX) << 1 &&
                        this.counters[7] > 0) {
                    this.counters[7]--;
                    params[0] = 0;
                    params[1] = 9999;
                    params[2] = 30;
                    params[3] = 30;
                    params[4] = 0;
                    params[5] = 0;
                    params[6] = 0;
                    params[7] = 1;
                    params[8] = 1;
                    spawn(458754, 28, this.parent, (this.posX >> 8) - 24, (this.posY >> 8), 18, 1);

                    params[5] = 1;
                    spawn(458754, 28, this.parent, (this.posX >> 8) + 48, (this.posY >> 8), 18, 1);

                    this.counters[2] += this.velX * 3;
                }
            case 31:
                // Bobs with a 16-step period. From step 41 speed grows by 1 pixel per update up to
                // 6, and after step 80 it returns to state counters[5]. The mirror bit follows the
                // direction of travel.
                this.counters[1] = pingPong(this.counters[1], this.counters[0], 15, 24);

                if (this.counters[0] > 40) {
                    this.velX += 256;
                }
                if (this.counters[0] > 80) {
                    this.counters[0] = 0;
                    this.state = this.counters[5];
                }
                this.counters[2] += this.velX;
                if (this.velX > 1536) {
                    this.velX = 1536;
                }
                if (this.velX > 0) {
                    this.flags |= 16777216;
                } else {
                    this.flags &= 0xfeffffff;

                }
                break;

            case 32:
                this.counters[1] = pingPong(this.counters[1], this.counters[0], 31, 160);

                // Once the bob passes 32 pixels the firing bit toggles every step, giving a shot
                // every other step.
                if (this.counters[1] > 8192) {
                    this.flags ^= 1073741824;
                }
                break;
            case 33: {
                // A 192-step loop: steps 0..96 move 4 pixels per update to -x, and steps 97..191
                // to +x. Each half fires three fireAt flashes at its steps 6..8, toggles firing
                // until step 44 (or 140), and bobs after step 48 (or 144).
                int i = this.posY;
                int j = this.posX >> 11;
                // Every fourth step it scans down from its own y, at most 128 pixels, for a solid
                // tile and puts an effect there, up to 15 pixels to either side.
                if ((this.counters[0] & 3) == 0) {
                    int k = MainCanvas.getTileAt(j, i >> 11);
                    for (int l = 0; l < 128 && !isSolid(k);
                         k = MainCanvas.getTileAt(j, i >> 11), l++) {
                        i += 256;
                    }
                    int i1 = (this.posX >> 8) + MainCanvas.random.nextInt() % 16;

                    params[0] = 11;
                    params[1] = 10;
                    params[2] = ((this.flags & 0x1000000) != 0) ? (
                            -(MainCanvas.random.nextInt() & 0x3) << 8) : ((MainCanvas.random.nextInt() & 0x3) << 8);

                    params[3] = 0;

                    spawn(22, 8, this.parent, i1, i >> 8, 30, 3);
                }

                if (this.counters[0] <= 96) {
                    this.flags &= 0xfeffffff;

                    this.velX = -1024;

                    if (this.counters[0] > 48) {
                        this.counters[1] = -pingPong(-this.counters[1], this.counters[0] - 48, 31, 160);
                    } else {
                        if (this.counters[0] == 6) {
                            MainCanvas.playSound(12, 3);
                        }

                        // fireAt x is measured from the parent's offset. Steps 6, 7 and 8 give
                        // 112, 96 and 80 pixels; the second half uses 16, 32 and 48.
                        if (this.counters[0] >= 6 && this.counters[0] <= 8) {
                            fireAt((-this.parent.posX >> 8) + 128 -
                                    (this.counters[0] - 5 << 4), (-this.parent.posY >> 8) + 64, 25, true);
                        }

                        this.counters[1] = 0;

                        if (this.counters[0] < 45) {
                            this.flags ^= 0x40000000;
                        } else {
                            this.flags &= 0xbfffffff;

                        }
                    }
                } else {
                    this.flags |= 16777216;

                    this.velX = 1024;

                    if (this.counters[0] > 144) {
                        this.counters[1] = -pingPong(-this.counters[1], this.counters[0] - 144, 31, 160);
                    } else {
                        if (this.counters[0] - 96 == 6) {
                            MainCanvas.playSound(12, 3);
                        }
                        int j1 = this.counters[0] - 96;
                        if (j1 >= 6 && j1 <= 8) {
                            fireAt((-this.parent.posX >> 8) +
                                    (j1 - 5) * 16, (-this.parent.posY >> 8) + 64, 25, false);
                        }
                        this.counters[1] = 0;

                        if (this.counters[0] < 141) {
                            this.flags ^= 0x40000000;
                        } else {
                            this.flags &= 0xbfffffff;

                        }
                    }
                    if (this.counters[0] > 191) {
                        this.counters[0] = 0;
                    }
                }
                this.counters[2] += this.velX;
                break;
            }
            case 35:
                this.counters[1] = pingPong(this.counters[1], this.counters[0], 15, 24);

                // After step 100 it parks at y -100 (fixed point) and drops to state 0. Until then
                // speed rises toward 8 pixels per update across and 8 up.
                if (this.counters[0] > 100) {
                    this.posY = -100;
                    this.state = 0;
                }
                this.velX += 256;
                if (this.velX > 2048) {
                    this.velX = 2048;
                }
                // Upward speed grows by half its size plus 16 each update: 0 gives -16, then -40,
                // then -76, capped at -2048.
                this.velY -= (-this.velY >> 1) + 16;
                if (this.velY < -2048) {
                    this.velY = -2048;
                }
                this.counters[2] += this.velX;
                this.counters[3] += this.velY;
                break;

            default:
                this.counters[1] = pingPong(this.counters[1], this.counters[0], 15, 24);
                break;
        }
        // While firing it spawns a type 15 kind 4 shot that can hit the player, 22 pixels to -x
        // unless mirrored. Its speed is 1024 << 1 = 8 pixels per update in state 33, otherwise 16,
        // with params[3] 2048 as velY. An extra effect is added while in range.
        if ((this.flags & 0x40000000) != 0) {
            params[0] = 1;
            params[1] = 4;
            params[2] = (((this.flags & 0x1000000) == 0) ? -1024 : 1024) << ((this.state == 33) ? 1 : 2);

            params[3] = 2048;
            params[4] = 0;
            params[5] = 0;

            spawn(15, 6, this.parent, (this.posX >> 8) +
                            (((this.flags & 0x1000000) == 0) ? -22 : 22), this.posY >> 8, 31,
                    3);
            if (hasFlag(0)) {
                params[0] = 9;
                params[1] = 6;
                params[2] = 0;
                params[3] = -768;

                spawn(22, 8, this.parent, ((this.posX >> 8) +
                        ((((this.flags & 0x1000000) == 0) ? -4 : 4) * (6 + (MainCanvas.random
                                .nextInt() & 0x3)))), (this.posY >> 8), 30, 3);
            }
        }
    }

    /**
     * Type 26 steered by the keys. It does nothing unless active, and at zero health it only sets
     * playerDying.
     */
    private final void updatePlayer() {
        if (!this.active)
            return;
        if (this.timer <= 0) {

            MainCanvas.playerDying = true;

            return;
        }
        // At 3 health or less it also spawns an effect near itself on every update.
        if (this.timer <= 3) {
            params[0] = 3;
            params[1] = 6;
            params[2] = 0;
            params[3] = -(MainCanvas.random.nextInt() & 0x3) << 8;

            spawn(22, 8, this.parent, (this.posX >> 8) + MainCanvas.random.nextInt() % 16, (this.posY >> 8) +
                    MainCanvas.random.nextInt() % 8 - 8, 30, 3);
        }
        // Every second update an effect trails 16 pixels out, drifting up to 3 pixels per update.
        if ((this.counters[0]++ & 0x1) == 0) {
            params[0] = 11;
            params[1] = 6;

            params[2] = (((this.flags & 0x1000000) != 0) ? -1 : 1) * (MainCanvas.random.nextInt() & 0x3) << 8;

            params[3] = -(MainCanvas.random.nextInt() & 0x3) << 8;

            spawn(22, 8, this.parent, (this.posX >> 8) +
                            (((this.flags & 0x1000000) != 0) ? -16 : 16), (this.posY >> 8) - 12, 30,
                    3);
        }
        // Keeps xiiiActor hidden, with its counters[5] at 770, every frame.
        MainCanvas.xiiiActor.flags |= 0x4000000;
        MainCanvas.xiiiActor.counters[5] = 770;
        // Held directions add 2 pixels per update, capped at 6 in each direction. The decay below
        // takes back 0.5 pixel per update, so a released key reaches rest within 12 updates.
        if ((MainCanvas.prevKeys & MainCanvas.keyLeft) != 0) {
            this.velX -= 512;
            if (this.velX < -1536)
                this.velX = -1536;
        }
        if ((MainCanvas.prevKeys & MainCanvas.keyRight) != 0) {
            this.velX += 512;
            if (this.velX > 1536)
                this.velX = 1536;
        }
        if ((MainCanvas.prevKeys & MainCanvas.keyUp) != 0) {
            this.velY -= 512;
            if (this.velY < -1536)
                this.velY = -1536;
        }
        if ((MainCanvas.prevKeys & MainCanvas.keyDown) != 0) {
            this.velY += 512;
            if (this.velY > 1536)
                this.velY = 1536;
        }
        if (this.velX < 0) {
            this.velX += 128;
        } else if (this.velX > 0) {
            this.velX -= 128;
        }
        if (this.velY < 0) {
            this.velY += 128;
        } else if (this.velY > 0) {
            this.velY -= 128;
        }
        // Keeps it inside a window of the camera, x 0..96 and y 32..112 in screen pixels, by
        // forcing a 1-pixel-per-update push back when it leaves.
        if (this.posX < -MainCanvas.camX)
            this.velX = 256;
        if (this.posX > -MainCanvas.camX + 24576)
            this.velX = -256;
        if (this.posY < -MainCanvas.camY + 8192)
            this.velY = 256;
        if (this.posY > -MainCanvas.camY + 28672)
            this.velY = -256;
        this.posX += this.velX;
        this.posY += this.velY;
        // counters[2]/[3] are extra drifts subtracted every update. counters[2] grows by
        // counters[1] while counters[5] counts down, and counters[3] grows by counters[4] while
        // counters[6] does.
        this.posX -= this.counters[2];
        this.posY -= this.counters[3];

        if (this.counters[5] > 0) {
            this.counters[5]--;
            this.counters[2] += this.counters[1];
        }
        if (this.counters[6] > 0) {
            this.counters[6]--;
            this.counters[3] += this.counters[4];
        }
        // Held fire toggles the firing bit every update, so the block below shoots on every other
        // update.
        if ((MainCanvas.prevKeys & MainCanvas.keyFire) != 0) {
            this.flags ^= 1073741824;
        } else {
            this.flags &= 0xbfffffff;

        }
        // A pressedKeys bit for crouch or a down diagonal spawns a kind 3 shot with gravity 384
        // (1.5 pixels per update squared), unless a type 15 whose kind equals selectedWeapon is
        // still alive.
        if ((MainCanvas.pressedKeys & (MainCanvas.keyCrouch | MainCanvas.keyDownLeft | MainCanvas.keyDownRight)) != 0) {

            for (int i = 0; i < MainCanvas.actorCount; i++) {
                Entity e = MainCanvas.actors[i];
                if (e != null && e.type == 15 && e.counters[0] == MainCanvas.selectedWeapon) {
                    return;
                }
            }

            params[0] = 0;
            params[1] = 3;
            params[2] = ((this.flags & 0x1000000) != 0) ? 2048 : -2048;
            params[3] = 1024;
            params[4] = 384;
            params[5] = ((this.flags & 0x1000000) != 0) ? 0 : 16777216;
            spawn(15, 6, this.parent, this.posX >> 8, this.posY >> 8, 31, 3);
        }
        // Each firing update adds 1 to stats[0] and spawns a kind 4 shot that cannot hit the
        // player.
        if ((this.flags & 0x40000000) != 0) {
            MainCanvas.stats[0]++;
            params[0] = 0;
            params[1] = 4;
            params[2] = (((this.flags & 0x1000000) == 0) ? -1024 : 1024) << ((this.state == 33) ? 1 : 2);

            params[3] = 2048;
            params[4] = 0;
            params[5] = 0;

            spawn(15, 6, this.parent, (this.posX >> 8) +
                            (((this.flags & 0x1000000) == 0) ? -22 : 22), this.posY >> 8, 31,
                    3);
            if (hasFlag(0)) {
                params[0] = 9;
                params[1] = 4;
                params[2] = 0;
                params[3] = -768;

                spawn(22, 8, this.parent, ((this.posX >> 8) +
                        ((((this.flags & 0x1000000) == 0) ? -4 : 4) * (6 + (MainCanvas.random
                                .nextInt() & 0x3)))), (this.posY >> 8), 30, 3);
            }
        }
    }

    /**
     * Type 18. State 31 falls until grounded, then waits for the player's box, narrowed to 4
     * pixels each side of its x. State 32 rises 3 pixels per update for 11 updates, and state 33
     * waits 10 more before removal.
     */
    private final void updatePickup() {
        // Nothing happens while the partner is the controlled actor.
        if (MainCanvas.playerActor == MainCanvas.partnerActor) {
            return;
        }
        switch (this.state) {
            case 31:
                if (applyGravity()) {
                    return;
                }
                int[] bounds = getBounds();
                int[] bounds1 = MainCanvas.playerActor.getBounds();
                bounds1[0] = MainCanvas.playerActor.posX - 1024;
                bounds1[2] = MainCanvas.playerActor.posX + 1024;
                if (overlaps(bounds, bounds1)) {
                    MainCanvas.hudRedraw = 0;
                    MainCanvas.playSound(0, 1);
                    this.state = 32;
                    // param is the item: 1-3 grant weapons 1-3 with 32, 6 or 3 rounds and select
                    // them, 4-6 add the same rounds only, 7 adds 2 health up to 5, 8 sets health
                    // to 5, and 9 adds a life.
                    switch (this.param) {
                        case 1:
                            MainCanvas.hasWeapon[1] = true;
                            MainCanvas.ammo[1] += 32;
                            MainCanvas.selectedWeapon = 1;
                            MainCanvas.hudRedraw = 0;
                            break;
                        case 2:
                            MainCanvas.hasWeapon[2] = true;
                            MainCanvas.ammo[2] += 6;
                            MainCanvas.selectedWeapon = 2;
                            MainCanvas.hudRedraw = 0;
                            break;
                        case 3:
                            MainCanvas.hasWeapon[3] = true;
                            MainCanvas.ammo[3] += 3;
                            MainCanvas.selectedWeapon = 3;
                            MainCanvas.hudRedraw = 0;
                            break;
                        case 4:
                            MainCanvas.ammo[1] += 32;
                            MainCanvas.hudRedraw = 0;
                            break;
                        case 5:
                            MainCanvas.ammo[2] += 6;
                            MainCanvas.hudRedraw = 0;
                            break;
                        case 6:
                            MainCanvas.ammo[3] += 3;
                            MainCanvas.hudRedraw = 0;
                            break;
                        case 7:
                            MainCanvas.playerActor.timer += 2;
                            if (MainCanvas.playerActor.timer > 5)
                                MainCanvas.playerActor.timer = 5;
                            break;
                        case 8:
                            MainCanvas.playerActor.timer = 5;
                            break;
                        case 9:
                            MainCanvas.lives++;
                            break;
                    }
                }
                this.flags |= 0x20000000;
                break;
            case 32:
                setFrame(this.param);
                this.posY -= 768;
                if (this.timer++ > 9) {
                    this.state = 33;
                    this.timer = 0;
                }
                break;
            case 33:
                if (this.timer++ > 8)
                    MainCanvas.removeActor(this);
                break;
        }
    }

    /**
     * Type 1 per-update logic. counters[0] is the hurt cooldown, [1] a countdown read by
     * checkTrigger, [2] the knockback or dying mode, [3] the height where the last fall began, and
     * [4] the door hold count. counters[5] is 0 on the key-driven path (decide) and nonzero on the
     * scripted one (updateIdle).
     */
    private final void updateRoute() {
        this.flags |= 0x20000000;

        // A contact found by interact(0) while moving vertically throws the character airborne and
        // standing in state 0. This is skipped in states 9, 14 and 15 and in AI modes whose low
        // nibble is 6.
        if (this.state != 14 && this.state != 15 && this.state != 9 && (this.counters[5] & 0xF) != 6 && interact(0) && this.velY != 0) {
            this.actFlags |= 16;
            this.actFlags &= 0xfffffffe;

            this.state = 0;
        }
        this.counters[1]--;
        if (this.counters[1] < 0)
            this.counters[1] = 0;
        this.counters[0]--;
        if (this.counters[0] < 0)
            this.counters[0] = 0;
        MainCanvas.playTimeRunning = true;

        // Below the map, measured in 16-pixel rows with a margin of 3, health drops to 0 and the
        // character enters state 17.
        if (this.state != 17 &&
                (this.posY >> 12) - 3 >= MainCanvas.mapHeight) {
            this.timer = 0;
            setFrame(10);
            this.state = 17;
        }
        // Only xiiiActor, and only while it is the player, cycles weapons on keySwitch.
        if (this == MainCanvas.xiiiActor &&
                MainCanvas.playerActor == MainCanvas.xiiiActor && (MainCanvas.pressedKeys & MainCanvas.keySwitch) != 0) {
            cycleWeapon(1);
        }

        switch (this.state) {
            case 0:
                // counters[5] 0 means key-driven input through decide; any other value is a
                // scripted mode handled by updateIdle.
                if (this.counters[5] == 0) {
                    decide();
                } else {
                    updateIdle();
                }
                break;

            case 2:
                slide();
                break;

            case 4:
                fireWeapon();
                break;

            case 9:
                // Keeps cameraYOffset at 4096 during the animation. When it ends the character
                // moves 12 pixels to -x (mirrored) or 9 to +x, centres on its tile column and
                // rises 32 pixels, going low if the tile two rows up is solid or -1.
                MainCanvas.cameraYOffset = 4096;
                if (!isAnimEnd()) {
                    break;
                }
                this.posX += ((this.flags & 0x1000000) != 0) ? -3072 : 2304;

                this.posX &= 0xFFFFF800;
                this.posX += 1024;
                this.posY -= 8192;
                int i = MainCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) - 2);

                if (i != -1 && !isSolid(i)) {
                    setFrame(0);
                } else {
                    this.actFlags |= 0x1;
                    setFrame(3);
                }
                this.state = 0;
                break;

            case 10:
                if (this.counters[5] == 0) {
                    updateJump();
                }
                break;

            // While animId 16 holds, counters[4] counts frames; updateDoor acts once it passes 8.
            case 11:
                if (this.animId == 16) {
                    this.counters[4]++;
                    return;
                }
                moveForward();

                if (isAnimEnd()) {
                    this.state = 0;
                }
                break;

            case 14:
                if (this.counters[5] == 0) {
                    climbLadder();
                }
                break;

            case 15:
                if (!isAnimEnd()) {
                    break;
                }
                // Drops 28 pixels and freezes frame stepping; climbLadder then steps the frames by
                // hand.
                this.posY += 7168;
                setFrame(13);
                this.flags |= 0x8000000;
                this.state = 14;
                break;

            // A positive counters[2] is the number of knockback frames, and landing ends them. At
            // 0 or below, playerDying is set.
            case 17:
                if (this.counters[2] > 0) {
                    this.counters[2]--;
                    this.actFlags |= 16;

                    moveForward();

                    // Knockback ends when moveForward lands, clearing 0x10, or when the character
                    // drops below the map margin. counters[2] then becomes -1, so the next update
                    // goes to dying.
                    if ((this.actFlags & 0x10) == 0 ||

                            (this.posY >> 12) - 3 > MainCanvas.mapHeight) {
                        this.counters[2] = -1;
                        setFrame(10);
                    }
                    break;
                }
                if (this.counters[2] < 0) {
                    this.flags &= 0xf7ffffff;

                }
                MainCanvas.playerDying = true;
                this.velX = 0;

                this.velY = 0;

                break;
        }
    }

    /**
     * Looks for a blocking corner whose top and far side are open, judged by facing. Facing -x
     * (mirrored) it tests (i, j) against (i+1, j) and (i, j-1), or else (i-1, j) against (i, j)
     * and (i-1, j-1), moving posX one tile to -x in that second case; facing +x it mirrors this. A
     * 254 or 255 tile on the open side rules it out.
     */
    private boolean probeSide(int i, int j) {
        int k = MainCanvas.getTileAt(i, j);
        int l = MainCanvas.getTileAt(i - 1, j);
        int i1 = MainCanvas.getTileAt(i + 1, j);
        int j1 = MainCanvas.getTileAt(i, j - 1);
        if ((this.flags & 0x1000000) != 0) {
            if (i1 == 254 || i1 == 255) {
                return false;
            }
            if (isBlocking(k) && !isBlocking(i1) && !isBlocking(j1)) {
                return true;
            }
            int k1 = MainCanvas.getTileAt(i - 1, j - 1);
            if (isBlocking(l) && !isBlocking(k) && !isBlocking(k1)) {
                this.posX -= 2048;
                return true;
            }
        } else {
            if (l == 254 || l == 255) {
                return false;
            }
            if (isBlocking(k) && !isBlocking(l) && !isBlocking(j1)) {
                return true;
            }
            int l1 = MainCanvas.getTileAt(i + 1, j - 1);
            if (isBlocking(i1) && !isBlocking(k) && !isBlocking(l1)) {
                this.posX += 2048;
                return true;
            }
        }
        return false;
    }

    /**
     * Shared ground and fall step for type 1. On the ground it applies velX and returns false
     * while a foot pixel is on a solid tile; with no ground it becomes airborne and returns true.
     * While airborne it falls and handles landing, sideways push-back, ledge catching and
     * contacts, and returns true.
     */
    private boolean moveForward() {
        if ((this.actFlags & 0x10) == 0) {
            this.posX += this.velX;

            // Records the height where the fall begins, used by the 80-pixel ledge window and the
            // 16-pixel contact threshold below.
            this.counters[3] = this.posY;
            int i = MainCanvas.getTileAtPixel((this.posX >> 8) - 1, (this.posY >> 8) + 1);

            int j = MainCanvas.getTileAtPixel(this.posX >> 8, (this.posY >> 8) + 1);

            if (isSolid(i) || isSolid(j)) {
                if (this.state == 11 && (this.animId == 8 || isAnimEnd())) {
                    this.state = 0;
                }
                liftOutOfGround();

                return false;
            }
            this.actFlags |= 16;

            this.actFlags &= 0xFFFFFFFE;

            setFrame(8);
            return true;
        }
        // Gravity of 3 pixels per update per update, capped at 15 pixels per update.
        this.velY += 768;
        if (this.velY > 3840)
            this.velY = 3840;
        this.posY += this.velY;

        // Above 8 px a frame, a solid tile 8 pixels above the feet moves it back up 7 pixels
        // before liftOutOfGround runs.
        if (this.velY > 2048) {
            int k = MainCanvas.getTileAtPixel((this.posX >> 8) - 1, (this.posY >> 8) - 8);
            int j1 = MainCanvas.getTileAtPixel(this.posX >> 8, (this.posY >> 8) - 8);

            if (isSolid(k) || isSolid(j1)) {
                this.posY -= 1792;
            }
        }
        if (liftOutOfGround() > 0) {
            this.velY = 0;
            if ((this.actFlags & 0x10) != 0) {
                this.actFlags &= 0xFFFFFFEF;

                this.flags &= 0xf7ffffff;

                // counters[3] is -1 after a contact through interact during this fall, so the
                // landing plays frame 12 in state 11.
                if (this.counters[3] == -1) {
                    setFrame(12);
                    this.state = 11;
                }
                return true;
            }
        }
        // Sideways drift only above the map bottom. Any blocking tile 7 pixels ahead pushes it
        // back one pixel at a time and cancels velX.
        if (this.velX != 0 && this.posY >> 8 < MainCanvas.mapHeight * 16) {
            this.posX += this.velX;
            int i1 = (this.flags & 0x1000000) != 0 ? -7 : 7;
            int l1 = (this.velX > 0) ? -256 : 256;
            int j2 = this.posY >> 11;
            while (isBlocking(MainCanvas.getTileAt((this.posX >> 8) + i1 >> 3, j2))) {
                this.posX += l1;
                this.velX = 0;
            }
        }
        // Ledge catch, only while the fall is under 80 pixels and early in the animation. It snaps
        // to the grid 4 pixels ahead and tests the rows two and one above the feet. On a hit it
        // moves 13 pixels to +x (mirrored) or 5 to -x and 16 down, rising 8 first if only row two
        // matched; otherwise it restores the position.
        if (this.posY - this.counters[3] < 20480 && this.frameIndex < 4) {
            int i2 = this.posX, k2 = this.posY;
            this.posX += ((this.flags & 0x1000000) != 0) ? -1024 : 1024;
            this.posX &= 0xFFFFF800;
            this.posY &= 0xFFFFF800;
            this.posY -= 256;
            boolean flag = probeSide(this.posX >> 11, (this.posY >> 11) - 2);
            boolean flag1 = probeSide(this.posX >> 11, (this.posY >> 11) - 1);
            if (flag || flag1) {
                if (!flag1) {
                    this.posY -= 2048;
                }
                setFrame(8);
                this.state = 0;
                this.posX += ((this.flags & 0x1000000) != 0) ? 3328 : -1280;

                this.posY += 4096;
                this.counters[3] = this.posY;
            } else {
                this.posX = i2;
                this.posY = k2;
            }
        }
        // After 16 pixels of fall, a contact found by interact(-1) sets counters[3] to -1 for the
        // landing check.
        if (this.posY - this.counters[3] >= 4096 && interact(-1)) {

            this.counters[3] = -1;
        }
        return true;
    }

    /**
     * Starts a climb or a jump from standing. It returns true whenever it consumed the input, even
     * when the move itself was blocked.
     */
    private boolean checkTrigger() {
        int i = MainCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) - 2);

        // Starts on a diagonal-up key with open head room (the tile two rows up is not solid), or
        // on keyUp when not low.
        if ((MainCanvas.pressedKeys & (MainCanvas.keyUpLeft | MainCanvas.keyUpRight)) != 0 && !isSolid(i) || (this.actFlags & 1) == 0 && (
                MainCanvas.pressedKeys & MainCanvas.keyUp) != 0) {

            MainCanvas.cameraYOffset = 0;
            this.actFlags &= 0xfffffffe;

            if ((MainCanvas.pressedKeys & MainCanvas.keyUpLeft) != 0) {
                this.flags |= 0x1000000;
            } else if ((MainCanvas.pressedKeys & MainCanvas.keyUpRight) != 0) {
                this.flags &= 0xfeffffff;

            }
            int j = MainCanvas.getTileAt((this.posX >> 11) - 1, this.posY >> 11);
            int l = MainCanvas.getTileAt(this.posX >> 11, this.posY >> 11);

            int i1 = MainCanvas.getTileAt((this.posX >> 11) + 1, this.posY >> 11);
            // Feet on a 254 tile: it mounts there, shifting 4 pixels toward a neighbouring 254,
            // freezes frame stepping and enters state 14.
            if (l == 254) {
                if (j == 254) {
                    this.posX -= 1024;
                } else if (i1 == 254) {
                    this.posX += 1024;
                }
                setFrame(13);
                this.flags |= 0x8000000;
                this.state = 14;
            } else {
                // A ledge one row up snaps the character to the column and pulls it up (frame 6,
                // state 9, 16 pixels lower); a ledge three rows up only snaps x.
                boolean flag = probeSide(this.posX >> 11, (this.posY >> 11) - 1);
                boolean flag1 = probeSide(this.posX >> 11, (this.posY >> 11) - 3);
                if (flag || flag1) {
                    this.posX &= 0xFFFFF800;
                    this.posX += ((this.flags & 0x1000000) != 0) ? 2560 : -256;

                    if (!flag1) {
                        setFrame(6);
                        this.state = 9;
                        this.posY += 4096;
                    }
                } else {
                    // Otherwise it jumps, unless any of the three tiles in front, from the feet
                    // up, is blocking.
                    if ((this.flags & 0x1000000) != 0) {
                        if (isBlocking(j)) {
                            return true;
                        }
                        if (isBlocking(MainCanvas.getTileAt((this.posX >> 11) - 1, (this.posY >> 11) - 1))) {
                            return true;
                        }
                        if (isBlocking(MainCanvas.getTileAt((this.posX >> 11) - 1, (this.posY >> 11) - 2))) {
                            return true;
                        }
                    } else {

                        if (isBlocking(i1)) {
                            return true;
                        }
                        if (isBlocking(MainCanvas.getTileAt((this.posX >> 11) + 1, (this.posY >> 11) - 1))) {
                            return true;
                        }
                        if (isBlocking(MainCanvas.getTileAt((this.posX >> 11) + 1, (this.posY >> 11) - 2))) {
                            return true;
                        }
                    }
                    this.actFlags |= 16;

                    // While the partner is controlled, a keyJump press stops the jump from
                    // starting, although the character is already marked airborne.
                    if (MainCanvas.playerActor == MainCanvas.partnerActor && (MainCanvas.pressedKeys &
                            MainCanvas.keyJump) != 0) {
                        return true;
                    }
                    setFrame(5);
                    // A nonzero counters[1] skips the first jump frame.
                    if (this.counters[1] != 0) {
                        this.frameIndex = 1;
                    }
                    this.state = 10;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Steps selectedWeapon by i modulo 4 until it names a held weapon with nonzero ammo. Java's %
     * keeps the sign, so 0 - 1 gives -1, which is mapped to 3.
     */
    private final void cycleWeapon(int i) {
        MainCanvas.playSound(1, 1);

        MainCanvas.hudRedraw = 0;

        do {
            MainCanvas.selectedWeapon = (MainCanvas.selectedWeapon + i) % 4;
            if (MainCanvas.selectedWeapon < 0) {
                MainCanvas.selectedWeapon = 3;
            }
        } while (!MainCanvas.hasWeapon[MainCanvas.selectedWeapon] ||
                MainCanvas.ammo[MainCanvas.selectedWeapon] == 0);
    }

    /**
     * Key-driven choice for a grounded, idle type 1 character (state 0, counters[5] 0).
     */
    private void decide() {
        // An airborne character only falls this update.
        if (moveForward())
            return;
        if (this.timer <= 0) {
            setFrame(10);
            this.state = 17;
            return;
        }
        // Stands it at the centre of its tile column, column * 8 + 4 pixels.
        this.velX = 0;
        this.posX &= 0xFFFFF800;

        this.posX += 1024;
        int i = MainCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) - 2);

        // A solid or -1 tile two rows above forces the low posture.
        if (i == -1 || isSolid(i)) {
            this.actFlags |= 0x1;
        }
        // Input is dropped while the letterbox bars show or move.
        if (MainCanvas.letterboxHeight + MainCanvas.letterboxSpeed > 0) {
            MainCanvas.prevKeys = 0;
            MainCanvas.pressedKeys = 0;
        }

        // deathTimer rises on every decide call, and keys are only read from its 15th call on.
        if (++MainCanvas.deathTimer < 15)
            return;
        if ((this.actFlags & 0x1) != 0) {
            MainCanvas.cameraYOffset = -2048;
            if (i != -1 && !isSolid(i) && (MainCanvas.prevKeys &
                    MainCanvas.keyUp) != 0) {
                this.actFlags &= 0xFFFFFFFE;
                setFrame(0);
                return;
            }
            // A down press while low adds the down-diagonal for the current facing to both key
            // sets, which the movement code below reads as crawling.
            if ((MainCanvas.pressedKeys & MainCanvas.keyDown) != 0) {
                MainCanvas.pressedKeys |= ((this.flags &
                        0x1000000) == 0) ? MainCanvas.keyDownRight : MainCanvas.keyDownLeft;
                MainCanvas.prevKeys |= ((this.flags &
                        0x1000000) == 0) ? MainCanvas.keyDownRight : MainCanvas.keyDownLeft;
            }
        } else {

            MainCanvas.cameraYOffset = 0;

            // Down held while standing: over a 255 tile it starts state 15 on frame 15, centring
            // toward a neighbouring 255; otherwise it goes low on frame 3.
            if ((MainCanvas.prevKeys & MainCanvas.keyDown) != 0) {

                int k = MainCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) + 1);

                if (k == 255) {

                    int j1 = MainCanvas.getTileAt((this.posX >> 11) - 1, (this.posY >> 11) + 1);
                    int l = MainCanvas.getTileAt((this.posX >> 11) + 1, (this.posY >> 11) + 1);
                    if (j1 == 255) {
                        this.posX -= 1024;
                    } else if (l == 255) {
                        this.posX += 1024;
                    }
                    setFrame(15);
                    this.actFlags &= 0xFFFFFFFE;
                    this.state = 15;
                    return;
                }
                setFrame(3);
                this.actFlags |= 0x1;
                return;
            }
        }
        if (checkTrigger())
            return;

        // Fire needs the prevKeys bit, plus either the pressedKeys bit or weapon 1, and never
        // fires in state 14.
        if ((MainCanvas.prevKeys & MainCanvas.keyFire) != 0 && this.state != 14 && ((
                MainCanvas.pressedKeys & MainCanvas.keyFire) != 0 || MainCanvas.selectedWeapon == 1)) {

            this.state = 4;
            this.frameIndex = 0;
            this.frameTimer = 0;
            fireWeapon();
            return;
        }
        // Crouch alone becomes the down-diagonal for the current facing.
        if ((MainCanvas.prevKeys & MainCanvas.keyCrouch) != 0) {
            MainCanvas.prevKeys = ((this.flags & 0x1000000) != 0) ? MainCanvas.keyDownLeft : MainCanvas.keyDownRight;
        }
        if ((MainCanvas.prevKeys & (MainCanvas.keyLeft | MainCanvas.keyDownLeft)) != 0) {

            // Crawl is chosen by the down-left key, by crouch after a left walk, or by down-left
            // held while walking. A left press, or left held after crawling, walks instead,
            // standing up if there is head room.
            if ((MainCanvas.pressedKeys & MainCanvas.keyDownLeft) != 0 || ((
                    MainCanvas.pressedKeys & MainCanvas.keyCrouch) != 0 && this.moveMode == MainCanvas.keyLeft) || ((this.moveMode == MainCanvas.keyLeft || this.moveMode == MainCanvas.keyRight) && (

                    MainCanvas.prevKeys & MainCanvas.keyDownLeft) != 0)) {

                this.actFlags |= 0x1;
                this.flags |= 0x1000000;
                this.moveMode = MainCanvas.keyDownLeft;
            } else if ((MainCanvas.pressedKeys & MainCanvas.keyLeft) != 0 || (this.moveMode == MainCanvas.keyDownLeft && (
                    MainCanvas.prevKeys & MainCanvas.keyLeft) != 0)) {
                i = MainCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) - 2);

                if ((this.flags & 0x1000000) != 0 && i != -1 && !isSolid(i)) {
                    this.actFlags &= 0xFFFFFFFE;
                }
                this.moveMode = MainCanvas.keyLeft;
            }
            this.moveMode &= ~(MainCanvas.keyRight | MainCanvas.keyDownRight);
            if ((MainCanvas.prevKeys & MainCanvas.keyDownLeft) != 0) {
                this.actFlags |= 0x1;
            }
            // Turning around plays state 11 first. animId -1 forces setFrame to restart frame 0 or
            // 3, and a standing turn starts at frame index 1.
            if ((this.flags & 0x1000000) == 0) {
                this.flags |= 0x1000000;
                this.animId = -1;
                setFrame(((this.actFlags & 0x1) != 0) ? 3 : 0);

                this.state = 11;
                if ((this.actFlags & 0x1) == 0) {
                    this.frameIndex = 1;
                }
                return;
            }
            // Already facing -x, so the step starts at once.
            startWalk(true);
            return;
        }
        if ((MainCanvas.prevKeys & (MainCanvas.keyRight | MainCanvas.keyDownRight)) != 0) {

            if ((MainCanvas.pressedKeys & MainCanvas.keyDownRight) != 0 || ((
                    this.moveMode == MainCanvas.keyLeft || this.moveMode == MainCanvas.keyRight) && (
                    MainCanvas.prevKeys & MainCanvas.keyDownRight) != 0)) {

                this.actFlags |= 0x1;
                this.flags &= 0xfeffffff;

                this.moveMode = MainCanvas.keyDownRight;
            } else if ((MainCanvas.pressedKeys & MainCanvas.keyRight) != 0 || (this.moveMode == MainCanvas.keyDownRight && (
                    MainCanvas.prevKeys & MainCanvas.keyRight) != 0)) {
                i = MainCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) - 2);

                if ((this.flags & 0x1000000) == 0 && i != -1 && !isSolid(i)) {
                    this.actFlags &= 0xFFFFFFFE;
                }
                this.moveMode = MainCanvas.keyRight;
            }
            this.moveMode &= ~(MainCanvas.keyLeft | MainCanvas.keyDownLeft);
            if ((MainCanvas.prevKeys & MainCanvas.keyDownRight) != 0 || (
                    MainCanvas.prevKeys & MainCanvas.keyCrouch) != 0) {
                this.actFlags |= 0x1;
            }
            if ((this.flags & 0x1000000) != 0) {
                this.flags &= 0xfeffffff;

                this.animId = -1;
                setFrame(((this.actFlags & 0x1) != 0) ? 3 : 0);

                this.state = 11;
                if ((this.actFlags & 0x1) == 0) {
                    this.frameIndex = 1;
                }
                return;
            }
            startWalk(false);
            return;
        }
        this.moveMode = 0;
        if ((this.actFlags & 0x1) != 0) {
            setFrame(3);
        } else {
            setFrame(0);
        }
    }

    /**
     * Returns the x distance in fixed point to the first in-range, living actor with type bit
     * 0x10000 that is within 48 pixels vertically and 96 horizontally. Unless ignoreFacing is set,
     * only the facing side counts. 0 means none found, and also a target at exactly the same x.
     */
    private int findNeighbourOffset(boolean ignoreFacing) {
        for (int j = 0; j < MainCanvas.actorCount; j++) {
            Entity e = MainCanvas.actors[j];
            if (e == null || (e.type & 0x10000) == 0 || !e.hasFlag(0) || e.timer <= 0 ||
                    Math.abs(e.posY - this.posY) > 12288) {
                continue;
            }
            int i = e.posX - this.posX;
            if (!ignoreFacing) {
                if ((this.flags & 0x1000000) != 0) {
                    if (i > 0) {
                        continue;
                    }
                } else if (i < 0) {
                    continue;
                }
            }
            if (Math.abs(i) <= 24576) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Scripted behaviour for type 1 with nonzero counters[5]. The value is a mode with flag bits
     * 0x100 (no following), 0x200 (no auto-shooting), 0x400 and 0x800, next to exact values 261,
     * 774, 2049, 2051 and 2052.
     */
    private void updateIdle() {
        // 774, with or without 0x400: holds frame 16 at rest, rising 1.5 pixels per update with
        // 0x400 until the animation ends. After that the partner spawns an effect every fourth
        // update while in range.
        if ((this.counters[5] & 0xFFFFFBFF) == 774) {
            setFrame(16);
            this.velX = 0;
            this.velY = 0;
            if (!isAnimEnd()) {
                if ((this.counters[5] & 0x400) != 0) {
                    this.posY -= 384;
                }
            } else if (this == MainCanvas.partnerActor && hasFlag(0) && (
                    ++this.counters[4] & 0x3) == 0) {
                params[0] = 2;
                params[1] = 6;
                params[2] = 0;
                params[3] = -512;
                spawn(22, 8, this.parent, (this.posX >> 8) -
                        (MainCanvas.random.nextInt() & 0x7), (this.posY >> 8) - 24, 30, 3);
            }
            return;
        }
        if ((this.actFlags & 0x10) != 0) {
            setFrame(0);
        }
        // 261 waits for the player's own keys once no letterbox shows: down goes low, a fire press
        // shoots, and fire held during frame 16 goes to state 11.
        if (this.counters[5] == 261 && MainCanvas.letterboxHeight + MainCanvas.letterboxSpeed <= 0) {
            if ((MainCanvas.prevKeys & MainCanvas.keyDown) != 0) {
                this.actFlags |= 0x1;
            }
            if ((MainCanvas.prevKeys & MainCanvas.keyFire) != 0) {
                if ((MainCanvas.pressedKeys & MainCanvas.keyFire) != 0) {
                    this.state = 4;
                    this.frameIndex = 0;
                    this.frameTimer = 0;
                    fireWeapon();
                    return;
                }
                if (this.animId == 16) {
                    this.state = 11;
                    return;
                }
            }
            if ((this.actFlags & 0x1) != 0) {
                setFrame(3);
            } else {
                setFrame(0);
            }
            return;
        }

        // Auto-shoots unless bit 0x200 is set. With 0x800 it shoots only when not the player or
        // when an enemy is ahead. It turns toward the nearest enemy and fires weapon 0, swapping
        // selectedWeapon around the call; mode 2049 fires only while bit 4 of the millisecond
        // clock is set.
        if ((this.counters[5] & 0x200) == 0 && ((this.counters[5] & 0x800) == 0 || this != MainCanvas.playerActor || findNeighbourOffset(false) != 0))

        {
            int k = findNeighbourOffset(true);
            if (k != 0 && (this.counters[5] != 2049 || (
                    System.currentTimeMillis() & 0x10L) != 0L)) {
                if (k > 0) {
                    this.flags &= 0xfeffffff;
                } else {
                    this.flags |= 0x1000000;
                }
                this.state = 4;
                this.frameIndex = 0;
                this.frameTimer = 0;
                int j = MainCanvas.selectedWeapon;
                MainCanvas.selectedWeapon = 0;
                fireWeapon();
                MainCanvas.selectedWeapon = j;
                return;
            }
        }

        // Follows unless bit 0x100 is set: 2051 always walks to +x, 2052 to -x, and others walk
        // toward the player once it is more than 24 pixels away.
        if ((this.counters[5] & 0x100) == 0) {
            int i;
            if (this.counters[5] == 2051) {
                i = 65536;
            } else if (this.counters[5] == 2052) {
                i = -65536;
            } else {
                i = MainCanvas.playerActor.posX - this.posX;
            }

            if (Math.abs(i) > 6144) {
                if (i > 0) {
                    this.flags &= 0xfeffffff;
                } else {
                    this.flags |= 0x1000000;
                }
                startWalk((i < 0));
                return;
            }
        }
        if ((this.actFlags & 0x1) != 0) {
            setFrame(3);
        } else {
            setFrame(0);
        }
    }

    /**
     * Starts a step toward -x when facingLeft, else toward +x. It checks the tile 5 pixels left or
     * 4 right, with one probe when actFlags bit 1 is set and two otherwise. It then slides at 6 or
     * 4 pixels a frame.
     */
    private void startWalk(boolean facingLeft) {
        int i = facingLeft ? -5 : 4;

        if ((this.actFlags & 0x1) != 0) {
            int j = MainCanvas.getTileAtPixel((this.posX >> 8) + i, (this.posY >> 8) -
                    4);

            if (isBlocking(j) || j == -1) {
                setFrame(3);
                return;
            }
        } else {
            int k = MainCanvas.getTileAtPixel((this.posX >> 8) + i, (this.posY >> 8) -
                    8);

            int l = MainCanvas.getTileAtPixel((this.posX >> 8) + i, (this.posY >> 8) -
                    16);


            if (isBlocking(k) || isBlocking(l) || k == -1) {
                setFrame(0);
                return;
            }
        }
        if ((this.actFlags & 0x1) != 0) {
            this.velX = facingLeft ? -1536 : 1536;

            this.state = 2;
            slide();
        } else {
            this.velX = facingLeft ? -1024 : 1024;

            this.state = 2;
            slide();
        }
    }

    /**
     * State 2 step for walking or crawling. It moves by velX once, then re-checks the ground, the
     * wall ahead and, on tag ticks, whether to stop.
     */
    private void slide() {
        int i = this.velX;
        this.posX += this.velX;
        this.velX = 0;
        // Becoming airborne keeps half the speed for the fall.
        if (moveForward()) {
            this.state = 0;
            this.velX = i / 2;
            return;
        }
        this.velX = i;
        // Low posture: a blocking or -1 tile 9 pixels to -x (mirrored) or 8 to +x, 4 pixels above
        // the feet, ends the crawl standing. Otherwise it shows frame 11 and spawns an effect 16
        // pixels behind on every tick but the first of a frame.
        if ((this.actFlags & 0x1) != 0) {
            int j1 = (this.flags &
                    0x1000000) != 0 ? -9 : 8;
            int j = MainCanvas.getTileAtPixel((this.posX >> 8) + j1, (this.posY >> 8)
                    - 4);

            if (isBlocking(j) || j == -1) {
                this.velX = 0;
                this.actFlags &= 0xFFFFFFFE;
                setFrame(0);
                this.state = 0;
                return;
            }

            setFrame(11);
            if (this.frameTimer != 0) {

                params[0] = 11;
                params[1] = 7;
                params[2] = 0;
                params[3] = -1 - ((MainCanvas.random.nextInt() & 0x3) << 7);

                spawn(22, 8, this.parent, ((this.posX >> 8) +
                        (((this.flags & 0x1000000) != 0) ? 16 : -16)), (this.posY >> 8) + 4 -
                        (MainCanvas.random.nextInt() & 0x3), 30, 3);
            }
        } else {
            int k1 = (this.flags &
                    0x1000000) != 0 ? -5 : 4;
            int k = MainCanvas.getTileAtPixel((this.posX >> 8) + k1, (this.posY >> 8) -
                    8);

            int i1 = MainCanvas.getTileAtPixel((this.posX >> 8) + k1, (this.posY >> 8) -
                    16);


            if (isBlocking(k) || isBlocking(i1) || k == -1) {
                this.velX = 0;
                setFrame(0);
                this.state = 0;
                return;
            }
            setFrame(1);
        }
        // The stop decision below runs only on the frame's tag tick.
        if (frameTag() == 255)
            return;

        // Stops when low, so a crawl advances one tag at a time; when key-driven and the facing
        // key is released; or when scripted and either not a follower (0x800 clear), an enemy is
        // in range, or it is in mode 2049 within 24 pixels of the player.
        if (
                (this.actFlags & 0x1) != 0 || (this.counters[5] == 0 &&
                        ((MainCanvas.prevKeys & MainCanvas.keyLeft) == 0 &&
                                (this.flags & 0x1000000) != 0 ||
                                (MainCanvas.prevKeys & MainCanvas.keyRight) == 0 && (this.flags &
                                        0x1000000) == 0)) || (
                        MainCanvas.playerActor != this && this.counters[5] != 0 &&
                                (
                                        (this.counters[5] & 0x800) == 0 || findNeighbourOffset(true) != 0 ||
                                                (this.counters[5] == 2049 &&
                                                        Math.abs(MainCanvas.playerActor.posX -
                                                                this.posX) < 6144)))) {

            // Undoes this update's move. When low it clears all key sets so the crawl does not
            // repeat.
            this.posX -= this.velX;
            this.velX = 0;
            this.state = 0;
            int l = MainCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) - 2);

            if ((this.actFlags & 0x1) != 0) {
                MainCanvas.prevKeys = 0;
                MainCanvas.pressedKeys = 0;
                MainCanvas.heldKeys = 0;
            }
            if (!isSolid(l))
                this.actFlags &= 0xFFFFFFFE;

            // A key-driven character with no act flags can go straight into a jump (state 10) on
            // keyJump.
            if (this.counters[5] == 0 && (
                    MainCanvas.prevKeys & MainCanvas.keyJump) != 0 && this.actFlags == 0) {
                this.state = 10;
                setFrame(5);
                this.frameIndex = 1;
            }
        }
    }

    /**
     * State 4 for type 1. It reselects on empty ammo and keeps at most one live shot for weapons 2
     * and 3. It spends a round and spawns the shot on the first tick of the firing animation, and
     * returns to state 0 when that animation ends.
     */
    private void fireWeapon() {
        // Searches forward first; landing on weapon 0 searches backward instead, which wraps to 3.
        if (MainCanvas.ammo[MainCanvas.selectedWeapon] == 0) {
            cycleWeapon(1);

            if (MainCanvas.selectedWeapon == 0) {
                cycleWeapon(-1);
            }
            return;
        }

        if (MainCanvas.selectedWeapon == 3 || MainCanvas.selectedWeapon == 2) {

            for (int i1 = 0; i1 < MainCanvas.actorCount; i1++) {
                Entity e = MainCanvas.actors[i1];
                if (e != null && e.type == 15 && e.counters[0] == MainCanvas.selectedWeapon) {
                    this.state = 0;
                    return;
                }
            }

        }
        if ((this.actFlags & 0x1) != 0) {
            setFrame(4);
        } else {
            setFrame(2);
        }
        if (this.frameIndex == 0 && this.frameTimer == 0) {
            // Only positive counts are spent, so a negative count never runs down and never equals
            // 0 for the check above.
            if (MainCanvas.ammo[MainCanvas.selectedWeapon] > 0) {
                MainCanvas.ammo[MainCanvas.selectedWeapon]--;
            }
            MainCanvas.hudRedraw = 0;

            spawnShot(MainCanvas.selectedWeapon, 0, 2048, ((this.actFlags & 0x1) != 0));

            if (MainCanvas.playerActor == this) {
                MainCanvas.stats[0]++;
            }
        }

        if (!isAnimEnd()) {
            return;
        }
        this.state = 0;
    }

    /**
     * Spawns a shot of the given kind at the muzzle. The hitsPlayer argument goes into params[0],
     * which initialize reads as the switch that lets the shot hit the player, so enemy callers pass
     * 1.
     */
    private final void spawnShot(int kind, int hitsPlayer, int speed, boolean crouched) {
        int k, l;
        // Muzzle offset in pixels: 18 ahead and 17 up standing, 16 and 10 when low. Mirroring uses
        // 5 - k, so 18 becomes -13.
        if (crouched) {
            k = 16;
            l = 10;
        } else {
            k = 18;
            l = 17;
        }
        if ((this.flags & 0x1000000) != 0) {
            k = 5 - k;
        }

        // Kind 1 adds an effect near the muzzle, and kind 2 an effect moving 8 pixels per update
        // forward.
        switch (kind) {
            case 1:
                params[0] = 9;
                params[1] = 6;
                params[2] = 0;
                params[3] = -768;

                spawn(22, 8, this.parent, ((this.posX >> 8) +
                        (((this.flags & 0x1000000) != 0) ? -4 : 4) * (3 + (MainCanvas.random
                                .nextInt() & 0x3))), (this.posY >> 8) - 20, 30, 3);

                break;
            case 2:
                params[0] = 10;
                params[1] = 6;
                params[2] = (((this.flags & 0x1000000) != 0) ? -8 : 8) << 8;


                params[3] = -512;

                spawn(22, 8, this.parent, (this.posX >> 8) +
                        (((this.flags & 0x1000000) != 0) ? -12 : 12), (this.posY >> 8) - 20, 30,
                        3);

                break;
        }
        params[0] = hitsPlayer;
        params[1] = kind;
        params[2] = 0;
        params[3] = 0;
        params[4] = 0;
        params[5] = this.flags & 0x1000000;
        switch (kind) {
            case 0:
                params[2] = ((this.flags & 0x1000000) != 0) ? -speed : speed;
                break;
            case 1:
                params[2] = ((this.flags & 0x1000000) != 0) ? -speed : speed;

                // Kind 1 spreads the muzzle 0..7 pixels back and -2..2 pixels vertically.
                k -= MainCanvas.random.nextInt() >> 4 & 0x7;
                l += (MainCanvas.random.nextInt() >> 4) % 3;
                break;
            case 2:
                // Kind 2 is spawned twice: first with the plain mirror bit, then mirrored
                // vertically through 0x2000000.
                spawn(15, 6, this.parent, (this.posX >> 8) + k, (this.posY
                        >> 8) - l, 31, 3);

                params[5] |= 33554432;
                MainCanvas.playSound(13, 1);
                break;
            case 3:
                // Weapon 3 lobs with gravity 384. From a crouch it goes 2/3 of speed across and
                // speed up; standing, speed across and speed/3 up.
                if (crouched) {
                    params[2] =
                            ((((this.flags & 0x1000000) != 0) ? -speed : speed) << 1) / 3;
                    params[3] = -speed;

                    params[4] = 384;
                } else {
                    params[2] = (((this.flags & 0x1000000) != 0) ? -speed : speed);

                    params[3] = -speed / 3;

                    params[4] = 384;
                }
                MainCanvas.playSound(10, 1);
                break;
        }
        int i1 = (this.posX >> 8) + k;
        int k1 = (this.posY >> 8) - l;

        int i2 = MainCanvas.getTileAt(i1 >> 3, k1 >> 3);
        // A muzzle inside a wall tile (8, 248, 255 or 241) spawns kinds 0 and 1 directly in impact
        // state 32.
        if ((kind == 0 || kind == 1) && (
                i2 == 8 || i2 == 248 || i2 == 255 || i2 == 241)) {
            spawn(15, 6, this.parent, i1, k1, 32, 3);
        } else {
            spawn(15, 6, this.parent, i1, k1, 31, 3);
        }
    }

    /**
     * State 10 for type 1. It grabs a 254 tile under the character, looks for ledges on tag ticks,
     * then moves or lands by the tags on the jump frames.
     */
    private void updateJump() {
        int i = (this.posX & 0xFFFFF800) + 1024;

        if (MainCanvas.getTileAt(i >> 11, this.posY >> 11) == 254) {

            int j = MainCanvas.getTileAt((i >> 11) - 1, this.posY >> 11);
            int k = MainCanvas.getTileAt((i >> 11) + 1, this.posY >> 11);
            if (j == 254) {
                i -= 1024;
            } else if (k == 254) {
                i += 1024;
            }

            this.posX = i;
            setFrame(13);
            this.flags |= 0x8000000;
            this.state = 14;
            this.actFlags &= 0xFFFFFFEF;

            return;
        }
        if (frameTag() != 255) {

            this.posX += this.velX;
            int l = this.posX, i1 = this.posY;

            this.posX += ((this.flags & 0x1000000) != 0) ? 0 : 768;

            this.posX &= 0xFFFFF800;
            this.posY &= 0xFFFFF800;
            this.posY -= 256;
            // Probes rows 2, 1 and 0 above the grid-snapped feet; j1 ends as the highest row with
            // a ledge, or -1 for none.
            int j1 = 2;
            while (j1 >= 0 &&
                    !probeSide(this.posX >> 11, (this.posY >> 11) - j1)) {
                j1--;
            }
            if (j1 >= 0) {
                this.velX = 0;
                int k1 = (this.flags & 0x1000000) != 0 ? 1 : -1;

                // Pulls up (frame 6, state 9) when the tile behind and below the ledge blocks
                // early in the jump, or when the ledge is at feet level. Either way the character
                // lands 13 pixels to +x (mirrored) or 1 to -x, and 24 - 8*j1 pixels lower: 8
                // pixels for row 2.
                if (isBlocking(MainCanvas.getTileAt((this.posX >> 11) + k1, (this.posY >> 11) - j1 +
                        2)) && this.frameIndex < 6) {

                    setFrame(6);
                    this.state = 9;
                } else if (j1 == 0) {
                    setFrame(6);
                    this.state = 9;
                }
                if (j1 >= 0) {
                    this.posX &= 0xFFFFF800;
                    this.posX += ((this.flags & 0x1000000) != 0) ? 3328 : -256;

                    this.posY += 6144 - (8 * j1 << 8);
                    return;
                }
            } else {
                this.posX = l;
                this.posY = i1;
            }
        }
        int j = this.posX >> 8;

        int k = this.posY >> 8;

        int l1 = (this.flags & 0x1000000) != 0 ? -8 : 8;


        int l2 = MainCanvas.getTileAtPixel(j + l1, k - 16);

        int i3 = MainCanvas.getTileAtPixel(j + l1, k - 8);

        // The feet-level probe is used only while higher than the takeoff height in counters[3];
        // lower down the 16-pixel probe is reused. A tile value of 8 at the feet does not block.
        int j3 = (this.counters[3] <= this.posY) ? l2 : MainCanvas.getTileAtPixel(j + l1, k);

        if (!isBlocking(l2) && !isBlocking(i3) && (!isBlocking(j3) || j3 == 8)
                && l2 != -1 && i3 != -1 && j3 != -1) {
            if (frameTag() == 10) {
                int k2 = this.posX >> 11;
                if (isSolid(MainCanvas.getTileAt(k2, (this.posY >> 8) + 1 >> 3))) {
                    int l4 = MainCanvas.getTileAt(k2, this.posY >> 11);
                    for (; isSolid(l4); l4 = MainCanvas.getTileAt(k2, this.posY >> 11)) {
                        this.posY -= 256;
                    }
                    this.velX = 0;

                    return;
                }
                // Tag 10 over open ground starts the fall: half speed, 5 pixels lower, falling at
                // 8 pixels per update in state 0.
                this.velX /= 2;

                this.posY += 1280;
                MainCanvas.cameraYOffset = 2048;
                this.velY = 2048;
                setFrame(8);
                this.state = 0;
            } else if (frameTag() != 255) {
                // Other tags set 8 pixels per update of forward speed. Tag 1 rises 3 pixels; tags
                // 2 and 3 sink 1 pixel and, on reaching solid ground, lift out and end the jump
                // through decide.
                this.velX = ((this.flags & 0x1000000) != 0) ? -2048 : 2048;
                switch (frameTag()) {
                    case 1:
                        this.posY -= 768;
                        break;
                    case 2:
                    case 3:
                        this.posY += 256;
                        int l3 = this.posX >> 11;
                        int j4 = MainCanvas.getTileAt(l3, this.posY >> 11);
                        if (isSolid(j4)) {
                            for (; isSolid(j4); j4 = MainCanvas.getTileAt(l3, this.posY >> 11)) {
                                this.posY -= 256;
                            }
                            this.velX = 0;
                            this.state = 0;
                            decide();
                            return;
                        }
                        break;
                }

            }
            if (isAnimEnd() && this.animId != 8) {
                this.velX = 0;
                this.state = 0;
                setFrame(0);
            }
            return;
        }

        // Blocked ahead: backs off one pixel at a time until all three probes are clear, then
        // centres on the column and falls in state 0.
        if (this.velX != 0) {
            do {

                j += (this.velX > 0) ? -1 : 1;
                l2 = MainCanvas.getTileAtPixel(j + l1, k - 16);

                i3 = MainCanvas.getTileAtPixel(j + l1, k - 8);
                j3 = (this.counters[3] <= this.posY) ? l2 : MainCanvas.getTileAtPixel(j + l1, k);
            } while (isBlocking(l2) || isBlocking(i3) || isBlocking(j3) || l2 == -1 ||
                    i3 == -1 || j3 == -1);
            this.posX = j << 8;
        }
        this.posX &= 0xFFFFF800;
        this.posX += 1024;
        this.velX = 0;
        this.state = 0;
        this.actFlags |= 16;

        setFrame(8);
    }

    /**
     * State 14. Frame stepping is frozen, so frames are stepped here by hand while moving 4 pixels
     * per update up or down.
     */
    private void climbLadder() {
        this.velX = 0;
        this.velY = 0;
        if ((MainCanvas.prevKeys & MainCanvas.keyUp) != 0) {
            // At a 255 tile two rows up, 7 pixels back, with open space above it, the character
            // climbs off: 20 pixels up, frame 14, state 11.
            if (MainCanvas.getTileAt(this.posX - 1792 >> 11, (this.posY >> 11) - 2) == 255) {
                int i = MainCanvas.getTileAt(this.posX - 1792 >> 11, (this.posY >> 11) - 3);

                if (i == -1 || isSolid(i)) {
                    return;
                }
                if ((this.flags & 0x1000000) == 0) {
                    this.posX -= 512;
                }
                this.posY -= 5120;
                setFrame(14);
                this.flags &= 0xf7ffffff;
                this.state = 11;
            }
            this.frameIndex++;
            if (this.frameIndex >= this.sprite.runGroups[this.animId * 2]) {
                this.frameIndex = 0;
            }
            this.posY -= 1024;
        } else if ((MainCanvas.prevKeys & MainCanvas.keyDown) != 0) {
            // Going down, it leaves once the tile at the feet is solid (255 included) or is not
            // 254, 14 or 15.
            int j = MainCanvas.getTileAt(this.posX - 1792 >> 11, this.posY >> 11);
            if (isSolid(j) || j != 254 && j != 255 && j != 14 && j != 15) {
                if ((this.flags & 0x1000000) == 0) {
                    this.posX -= 512;
                }
                this.flags &= 0xf7ffffff;
                this.state = 0;
            }
            this.frameIndex--;
            if (this.frameIndex < 0) {
                this.frameIndex = this.sprite.runGroups[this.animId * 2] - 1;
            }
            this.posY += 1024;
        } else if ((MainCanvas.prevKeys & (MainCanvas.keyUpLeft |
                MainCanvas.keyLeft | MainCanvas.keyDownLeft | MainCanvas.keyCrouch)) != 0) {
            // A left key first turns. Once facing -x it steps 6 pixels off at 2 pixels per update,
            // if three rows 12 pixels to -x are not blocking. Crouch matches this branch before
            // the right one.
            if ((this.flags & 0x1000000) == 0) {
                this.flags |= 0x1000000;
            } else {
                for (int k = 2; k >= 0; k--) {
                    if (isBlocking(MainCanvas.getTileAt(this.posX - 2048 - 1024 >> 11, (
                            this.posY >> 11) - k))) {
                        return;
                    }
                }
                this.posX -= 1536;
                this.velX = -512;
                this.flags &= 0xf7ffffff;
                this.state = 0;
            }
        } else if ((MainCanvas.prevKeys & (MainCanvas.keyUpRight |
                MainCanvas.keyRight | MainCanvas.keyDownRight | MainCanvas.keyCrouch)) != 0) {
            if ((this.flags & 0x1000000) != 0) {
                this.flags &= 0xfeffffff;
            } else {
                for (int l = 2; l >= 0; l--) {
                    if (isBlocking(MainCanvas.getTileAt(this.posX + 2048 >> 11, (
                            this.posY >> 11) - l))) {
                        return;
                    }
                }
                this.posX += 1536;
                this.velX = 512;
                this.flags &= 0xf7ffffff;
                this.state = 0;
            }
        }
    }

    /**
     * Type 458754. counters[0]/[1] are the patrol limits in pixels, [2]/[3] the wait lengths, [5]
     * a step count, [6] the patrol phase, [8] the walk speed (0, 256 or 768), [10] the palette and
     * [11] a following flag; timer is health.
     */
    private void updateWalk() {
        // Falling off while patrolling backs up one step and makes that x the limit on that side,
        // so the walker turns at ledges.
        if (applyGravity()) {
            if ((this.counters[11] == 0 || this.counters[8] == 256) && this.state == 18) {
                if (this.counters[6] == 1) {
                    this.posX -= this.counters[8];

                    this.counters[1] = this.posX >> 8;
                } else if (this.counters[6] == 3) {
                    this.posX += this.counters[8];

                    this.counters[0] = this.posX >> 8;
                }
            }
        }
        // Running with counters[11] set keeps the limits 256 pixels either side of it, so it does
        // not turn at them.
        if (this.counters[8] == 768 && this.counters[11] != 0) {
            this.counters[0] = (this.posX >> 8) - 256;
            this.counters[1] = (this.posX >> 8) + 256;
        }
        switch (this.state) {
            default:
                break;

            case 1:
                if (this.animId == 5) {
                    setFrame(0);
                }
                // In frame 3 it waits counters[2] updates, then goes low again on frame 10.
                if (this.animId == 3) {
                    if (++this.counters[5] > this.counters[2]) {
                        this.actFlags |= 0x1;
                        setFrame(10);
                        this.counters[5] = 0;
                    }
                    return;
                }
                // Tries the other facing and keeps it only if clearPath sees the player 16 pixels
                // above its feet.
                if ((this.flags & 0x1000000) == 0) {
                    this.flags |= 0x1000000;
                    if (!clearPath(this.posY - 4096)) {
                        this.flags &= 0xfeffffff;

                    }
                } else {
                    this.flags &= 0xfeffffff;

                    if (!clearPath(this.posY - 4096)) {
                        this.flags |= 0x1000000;
                    }
                }
                // After counters[3] updates with a clear path it shoots.
                if (++this.counters[5] > this.counters[3] &&
                        clearPath(this.posY - 4096)) {
                    this.counters[5] = 0;
                    setFrame(3);
                    this.actFlags &= 0xFFFFFFFE;

                    shootAtPlayer();
                }
                break;
            case 11:
                if (!isAnimEnd()) {
                    break;
                }

                // A walker with speed 0 just returns to frame 0 after a hit; the others attack.
                if (this.counters[8] == 0) {
                    setFrame(0);
                    return;
                }
                this.flags &= 0xdfffffff;

                startAttack();
                break;
            case 18:
                patrol();
                break;
            case 19:
                if ((this.actFlags & 0x1) != 0) {
                    setFrame(10);
                } else {
                    setFrame(0);
                }
                // Alert: the count rises by 1 with a clear path at 16 or 8 pixels above the feet
                // and falls by 2 otherwise. At 15 it attacks, going low one roll in four, and at 0
                // or less it returns to patrol. Patrol enters with counters[5] = level * 2, so at
                // level 3 it needs 9 clear updates.
                if (!clearPath(this.posY - 4096) && !clearPath(this.posY - 2048)) {
                    this.counters[5] -= 2;
                } else {
                    this.counters[5]++;
                }
                if (this.counters[5] >= 15) {
                    if ((MainCanvas.random.nextInt() & 0x3) > 2) {
                        this.actFlags |= 0x5;
                        startAttack();
                        break;
                    }
                    this.actFlags &= 0xFFFFFFFA;
                    startAttack();
                    break;
                }
                if (this.counters[5] > 0)
                    break;
                this.actFlags &= 0xFFFFFFFA;
                this.state = 18;
                break;
            case 20:
                shootAtPlayer();
                break;
            case 26:
                setFrame(5);
                this.posX += this.velX;

                // Knockback flight: velX shrinks to 3/4 each update, and gravity adds 2 pixels per
                // update up to 8.
                this.velX = this.velX * 3 / 4;

                this.posY += this.velY;
                this.velY += 512;
                if (this.velY > 2048)
                    this.velY = 2048;
                int i = probeCollision();
                // probeCollision bit 8 means it was pushed up out of the floor: it dies there at
                // zero health, otherwise it attacks. Bits 1 and 2 turn it to face the way the wall
                // pushed it.
                if ((i & 0x8) != 0) {
                    if (this.timer <= 0) {
                        this.flags &= 0xf7ffffff;

                        setFrame(6);
                        this.state = 30;
                        return;
                    }
                    startAttack();
                } else if ((i & 0x1) != 0) {
                    this.flags &= 0xfeffffff;
                } else if ((i & 0x2) != 0) {
                    this.flags |= 0x1000000;
                }
                return;
            case 30:
                // Dying: once the animation ends, contacts stop being forced; draw removes it.
                if (isAnimEnd()) {
                    this.flags &= 0xdfffffff;

                }
                return;
        }
        // Frame 7 while airborne.
        if ((this.actFlags & 0x10) != 0) {
            setFrame(7);
        }
    }

    /**
     * Falls with gravity of 0.5 pixels a frame per frame and returns true while airborne. Staying
     * grounded needs both foot pixels solid.
     */
    private boolean applyGravity() {
        if ((this.actFlags & 0x10) == 0) {
            int i = MainCanvas.getTileAtPixel((this.posX >> 8) - 1, (this.posY >> 8) + 1);

            int i1 = MainCanvas.getTileAtPixel(this.posX >> 8, (this.posY >> 8) + 1);

            if (isSolid(i) && isSolid(i1)) {
                return false;
            }
            this.actFlags |= 16;
        } else {
            this.velY += 128;
            if (this.velY > 3840)
                this.velY = 3840;
            this.posY += this.velY;
            // Falling faster than 8 pixels per update, a solid tile 8 pixels above the feet moves
            // it back up 7 pixels before liftOutOfGround runs.
            if (this.velY > 2048) {
                int j = MainCanvas.getTileAtPixel((this.posX >> 8) - 1, (this.posY >> 8) - 8);
                int j1 = MainCanvas.getTileAtPixel(this.posX >> 8, (this.posY >> 8) - 8);
                if (isSolid(j) || isSolid(j1)) {
                    this.posY -= 1792;
                }
            }
            if (liftOutOfGround() > 0) {
                this.actFlags &= 0xFFFFFFEF;

                return false;
            }
        }
        return true;
    }


    /**
     * Phases in counters[6]: 0 waits at the left end, 1 walks to +x, 2 waits at the right end, 3
     * walks to -x. A wait compares the step count with counters[3] or [2]: before it the walker
     * faces back, for 2 steps it stands, for 2 more it faces on, then it walks.
     */
    private void patrol() {
        switch (this.counters[6]) {
            case 0:
                setFrame(0);

                this.counters[5]++;
                int i = this.counters[5] - this.counters[3];
                if (i < 0) {
                    this.flags |= 0x1000000;
                } else if (i < 2) {
                    setFrame(0);
                } else if (i < 4) {
                    this.flags &= 0xfeffffff;

                } else {
                    this.counters[6] = 1;
                }
                break;
            case 2:
                setFrame(0);

                this.counters[5]++;
                int i1 = this.counters[5] - this.counters[2];
                if (i1 < 0) {
                    this.flags &= 0xfeffffff;

                } else if (i1 < 2) {
                    setFrame(0);
                } else if (i1 < 4) {
                    this.flags |= 0x1000000;
                } else {
                    this.counters[6] = 3;
                }
                break;
            // Walks counters[8] per update while the tiles 8 pixels ahead, at 8 and 16 pixels
            // above the feet, are open and the limit is not reached. Speed 0 switches to state 30.
            case 3:
                if (this.counters[8] == 0) {
                    setFrame(0);
                    this.state = 30;
                    return;
                }
                this.counters[5] = 0;
                int j1 = MainCanvas.getTileAtPixel((this.posX >> 8) - 8, (this.posY >> 8) - 8);
                int j2 = MainCanvas.getTileAtPixel((this.posX >> 8) - 8, (this.posY >> 8) - 16);
                if (!isBlocking(j1) && !isBlocking(j2) && this.posX >
                        this.counters[0] << 8) {
                    if (this.counters[8] == 256) {
                        setFrame(1);
                    } else {
                        setFrame(2);
                    }
                    this.flags |= 0x1000000;
                    this.posX -= this.counters[8];

                    break;
                }
                this.counters[6] = 0;
                break;
            case 1:
                if (this.counters[8] == 0) {
                    setFrame(0);
                    this.state = 30;
                    return;
                }
                this.counters[5] = 0;
                int k1 = MainCanvas.getTileAtPixel((this.posX >> 8) + 8, (this.posY >> 8) - 8);
                int k2 = MainCanvas.getTileAtPixel((this.posX >> 8) + 8, (this.posY >> 8) - 16);
                if (!isBlocking(k1) && !isBlocking(k2) && this.posX <
                        this.counters[1] << 8) {
                    if (this.counters[8] == 256) {
                        setFrame(1);
                    } else {
                        setFrame(2);
                    }
                    this.flags &= 0xfeffffff;

                    this.posX += this.counters[8];

                    break;
                }
                this.counters[6] = 2;
                break;
        }


        // A walker that sees the player at its own feet row switches to running and spawns an
        // effect 32 pixels above itself.
        if (this.counters[8] == 256 && clearPath(this.posY)) {
            this.counters[8] = 768;

            params[0] = 6;
            params[1] = 7;

            params[2] = 0;
            params[3] = -64;

            spawn(22, 8, this.parent, this.posX >> 8, (this.posY >> 8) - 32, 31, 3);
        }

        // Goes alert only when grounded and the player is within 24 pixels vertically and 56 to 80
        // pixels horizontally (7 to 10 tiles, rolled again for each side).
        if ((this.actFlags & 0x10) != 0 || MainCanvas.playerActor.posY < this.posY - 6144 || MainCanvas.playerActor.posY > this.posY +
                6144 || MainCanvas.playerActor.posX < this.posX - (7 +
                (MainCanvas.random.nextInt() & 0x3) << 11) ||
                MainCanvas.playerActor.posX > this.posX + (7 +
                        (MainCanvas.random.nextInt() & 0x3) << 11)) {

            return;
        }
        this.flags &= 0xf7ffffff;

        if (!clearPath(this.posY - 4096) && !clearPath(this.posY - 2048)) {
            return;
        }
        this.counters[5] = MainCanvas.level << 1;

        this.state = 19;
    }

    /**
     * Acts only in the narrow contact window and while alive. It faces the player and enters state
     * 20. Coming out of knockback frame 5 it goes alert instead. Otherwise it shoots from frame 3,
     * or goes low on frame 10 in state 19 when already low or, past level 3, when it has trait bit
     * 4.
     */
    private void startAttack() {
        if (!hasFlag(2) || this.timer <= 0)
            return;
        if (this.posX > MainCanvas.playerActor.posX) {
            this.flags |= 0x1000000;
        } else {
            this.flags &= 0xfeffffff;
        }

        this.state = 20;
        this.flags &= 0xf7ffffff;

        if (this.animId == 5) {
            setFrame(0);
            this.frameIndex = MainCanvas.random.nextInt() & 0xf;
            this.state = 19;
            this.actFlags &= 0xFFFFFFFE;

        } else if (this.animId != 3) {
            if ((this.actFlags & 0x1) != 0 || (MainCanvas.level > 3 &&
                    (this.actFlags & 0x4) != 0)) {
                this.actFlags |= 0x1;
                setFrame(10);
                this.state = 19;
                this.counters[5] = 0;
            } else {
                setFrame(3);
            }
            this.frameIndex = 1;
            this.frameTimer = 0;
        }
    }

    /**
     * Used in states 20 and 1. A tag tick inside the narrow window fires a kind 5 shot that can
     * hit the player, at 4 pixels per update, from 18 pixels forward and 20 up. When the animation
     * ends it repeats frame 3 while the player is in sight and high enough, flips facing up to
     * twice with no sight, and otherwise goes alert.
     */
    private void shootAtPlayer() {
        if (frameTag() != 255 && hasFlag(2)) {
            params[0] = 1;
            params[1] = 5;
            params[2] = ((this.flags & 0x1000000) != 0) ? -1024 : 1024;

            params[3] = 0;
            params[4] = 0;
            params[5] = this.flags & 0x1000000;

            spawn(15, 6, this.parent, (this.posX >> 8) +
                            (((this.flags & 0x1000000) != 0) ? -18 : 18), (
                            this.posY >> 8) - 20, 31,
                    3);
            MainCanvas.playSound(11, 1);
        }
        if (!isAnimEnd()) {
            return;
        }
        if (hasFlag(2)) {
            int[] bounds = MainCanvas.playerActor.getBounds();
            int i = 0;
            while (i < 2) {
                if (!MainCanvas.playerActor.pathClear(this.posX, this.posY - 4096, ((this.flags &
                        0x1000000) != 0)) &&
                        !MainCanvas.playerActor.pathClear(this.posX, this.posY - 2048, ((this.flags &
                                0x1000000) != 0))) {

                    this.flags ^= 0x1000000;

                    i++;
                    continue;
                }
                // Stops repeating once the player's top is lower than 18 pixels above the
                // shooter's feet.
                if (bounds[1] > this.posY - 4608) {
                    break;
                }
                setFrame(3);
                this.frameIndex = 0;
                this.frameTimer = 0;
                return;
            }
        }
        // Alert again, walking the way it now faces; state 1 stays put.
        if (this.state != 1) {
            this.counters[5] = MainCanvas.level << 1;

            this.state = 19;
            this.counters[6] = ((this.flags & 0x1000000) != 0) ? 3 : 1;
        }
    }

    /**
     * Type 6 counts timer toward the threshold held in velX. The count starts at the first overlap
     * with the player or a 0x10000 actor, then rises every update, plus one per overlap. Past the
     * threshold it switches to sprite 0 and spawns two effects. An overlapping player takes a
     * 1000-point hit that hurt cannot ignore and is thrown into knockback, and overlapping 0x10000
     * actors lose all health.
     */
    private void updateCharge() {
        switch (this.state) {
            case 0:
                int[] bounds = getBounds();
                int[] bounds1 = MainCanvas.playerActor.getBounds();
                // Its own box is 2 pixels either side of x and only its bottom pixel high. The
                // player's box is 4 pixels either side, and it never counts in states 9 or 10.
                bounds[0] = this.posX - 512;

                bounds[1] = bounds[3] - 256;
                bounds[2] = this.posX + 512;
                bounds1[0] = MainCanvas.playerActor.posX - 1024;
                bounds1[2] = MainCanvas.playerActor.posX + 1024;
                boolean flag = overlaps(bounds, bounds1);
                if (MainCanvas.playerActor.state == 10 || MainCanvas.playerActor.state == 9) {
                    flag = false;
                }
                if (this.timer > 0) {
                    this.flags |= 0x20000000;
                    this.flags &= 0xf7ffffff;
                    this.active = true;
                    this.timer++;
                }
                if (flag) {
                    this.timer++;
                }
                // With threshold 0, active from setup, the first overlap fires it at once: timer
                // becomes 1, which is greater than 0.
                if (this.timer > this.velX) {
                    this.sprite = SpriteFrames.get(0);
                    setFrame(0);
                    this.state = 11;
                    MainCanvas.playSound(9, 1);

                    params[0] = 1;
                    params[1] = 5;

                    params[2] = MainCanvas.random.nextInt() % 8 << 8;
                    params[3] = -1536;


                    spawn(22, 8, this.parent, this.posX >> 8,
                            (this.posY >> 8) - 4, 30, 3)
                            .flags |= 0x20000000;
                    // The second effect reuses params with three times the lifetime (15) and a
                    // third of the speed.
                    params[1] *= 3;
                    params[2] /= 3;
                    params[3] /= 3;
                    spawn(22, 8, this.parent, this.posX >> 8,
                            (this.posY >> 8) - 4, 30, 3);

                    if (flag && MainCanvas.playerActor.state != 17) {
                        MainCanvas.playerActor.velX = (MainCanvas.playerActor.posX > this.posX) ? 1536 : -1536;

                        MainCanvas.playerActor.velY = -2048;

                        // counters[2] = 100 gives the player 100 knockback updates in state 17.
                        MainCanvas.playerActor.counters[2] = 100;

                        MainCanvas.playerActor.react(1000);
                        MainCanvas.playerActor.setFrame(10);
                        MainCanvas.playerActor.state = 17;
                    }
                }
                for (int i = 0; i < MainCanvas.actorCount; i++) {
                    Entity e = MainCanvas.actors[i];
                    if (e != null && (e.type & 0x10000) != 0) {
                        flag = overlaps(bounds, e.getBounds());
                        if (flag) {
                            this.timer++;
                        }
                        if (this.timer > this.velX && flag) {
                            e.timer = 0;
                            e.state = 26;
                        }
                    }
                }
                break;

            case 11:
                this.flags |= 0x20000000;
                if (isAnimEnd()) {
                    MainCanvas.removeActor(this);
                }
                break;
        }
    }

    /**
     * Type 1179653 acts as a wall. Its box starts 10 pixels right of its left edge. The player, or
     * an in-range 0x10000 actor, touching it is pushed 4 pixels away with velX cleared.
     */
    private void pushNeighbours() {
        int[] bounds = getBounds();
        int[] bounds1 = MainCanvas.playerActor.getBounds();
        bounds[0] += 2560;
        if (overlaps(bounds, bounds1)) {
            MainCanvas.playerActor.posX += (bounds[0] > MainCanvas.playerActor.posX) ? -1024 : 1024;

            MainCanvas.playerActor.velX = 0;
        }

        for (int i = 0; i < MainCanvas.actorCount; i++) {
            Entity e = MainCanvas.actors[i];
            if (e != null && (e.type & 0x10000) != 0 && e.hasFlag(0) &&
                    overlaps(bounds, e.getBounds())) {

                // Patrolling walkers in state 18 are not pushed; their phase moves from walking to
                // waiting, which turns them.
                if (e.state == 18) {
                    if ((e.flags & 0x1000000) == 0) {
                        if (e.counters[6] == 1) {
                            e.counters[6] = 2;
                        }
                        continue;
                    }
                    if (e.counters[6] == 3) {
                        e.counters[6] = 0;
                    }
                    continue;

                }
                e.posX += (bounds[0] > e.posX) ? -1024 : 1024;

                e.velX = 0;
            }
        }
    }

    /**
     * Type 1048595. getBounds doubles its width and this trims 7 pixels from each side. An up
     * press while touching plays the player's frame 16 in state 11. Once updateRoute has counted
     * more than 8 updates of it, the player, the camera and a following partner move to the
     * destination.
     */
    private void updateDoor() {
        setFrame(0);
        if (!this.active) {
            return;
        }
        setFrame(1);
        int[] bounds = MainCanvas.playerActor.getBounds();
        int[] bounds1 = getBounds();
        bounds1[0] += 1792;

        bounds1[2] -= 1792;

        if (!overlaps(bounds, bounds1))
            return;
        if (MainCanvas.playerActor.animId == 16 && MainCanvas.playerActor.counters[4] > 8) {
            Entity e = (MainCanvas.playerActor == MainCanvas.xiiiActor) ? MainCanvas.partnerActor : MainCanvas.xiiiActor;

            MainCanvas.playerActor.posX = this.counters[0];

            MainCanvas.playerActor.posY = this.counters[1];

            // The camera is placed so the player appears 32 pixels across and 80 pixels down.
            MainCanvas.worldCamera.posX = -this.counters[0] + 8192;
            MainCanvas.worldCamera.posY = -this.counters[1] + 20480;
            // The other character follows only in mode 2049 and when hasPartner is set.
            if (MainCanvas.hasPartner && e.counters[5] == 2049) {
                e.posX = this.counters[0];

                e.posY = this.counters[1];

            }
            MainCanvas.playerActor.setFrame(0);
            MainCanvas.playerActor.state = 0;
            return;
        }
        if (MainCanvas.playerActor.timer > 0 && (MainCanvas.pressedKeys & MainCanvas.keyUp) != 0 && MainCanvas.playerActor.animId != 16) {


            // A player more than 8 pixels off is snapped to the door's x.
            if (Math.abs(MainCanvas.playerActor.posX - this.posX) >> 8 > 8) {
                MainCanvas.playerActor.posX = this.posX;
            }
            MainCanvas.playerActor.actFlags &= 0xFFFFFFFE;

            MainCanvas.playerActor.counters[4] = 0;
            MainCanvas.playerActor.setFrame(16);
            MainCanvas.playerActor.state = 11;
        }
    }

    /**
     * Type 15. State 31 flies; states 32 (wall) and 33 (hit) remove it the same update and leave
     * an impact effect or, for kind 3, an explosion. counters[0] is the kind, [1] gravity, [2] a
     * draw count, [4] a hit mark and [5] the launch x.
     */
    private void updateProjectile() {
        switch (this.state) {
            default:
                break;

            case 33:
            case 32: {

                MainCanvas.removeActor(this);
                if (this.counters[0] == 3) {
                    MainCanvas.playSound(9, 1);
                    params[0] = 0;
                    params[1] = 0;
                    params[2] = 0;
                    params[3] = 0;
                    // Kind 3 explodes: one type 11 blast at level 5, three elsewhere, each up to
                    // 15 pixels off and started 2 ticks after the previous one. It adds two
                    // effects and deals 5 damage to every living 0x20000 actor within 32 pixels of
                    // its box.
                    for (int j = 0; j < ((MainCanvas.level == 5) ? 1 : 3); j++) {
                        Entity e = spawn(11, 0, this.parent, (this.posX >> 8) +
                                MainCanvas.random.nextInt() % 16, (this.posY >> 8) +
                                MainCanvas.random.nextInt() % 16, 30, 3);

                        e.flags |= 0x20000000;
                        e.frameTimer -= j << 1;
                    }
                    params[0] = 1;
                    params[1] = 5;
                    params[3] = -1536;
                    params[2] = MainCanvas.random.nextInt() % 8 << 8;
                    spawn(22, 8, this.parent, this.posX >> 8, (this.posY >> 8) - 4, 30, 3);
                    params[1] *= 3;
                    params[2] /= 3;
                    params[3] /= 3;
                    spawn(22, 8, this.parent, this.posX >> 8, (this.posY >> 8) - 4, 30, 3);
                    int[] bounds = getBounds();
                    bounds[0] -= 8192;

                    bounds[1] -= 8192;

                    bounds[2] += 8192;

                    bounds[3] += 8192;

                    for (int i1 = 0; i1 < 512; i1++) {
                        Entity e = MainCanvas.actors[i1];
                        // Shots that can hit the player skip actors with type bit 0x10000.
                        if (e != null && (e.type & 0x20000) != 0 && e.timer > 0 && (
                                (e.type & 0x10000) == 0 || (this.flags & 0x40000000) == 0)) {
                            int[] bounds2 = e.getBounds();
                            if (overlaps(bounds, bounds2)) {

                                // A masked value of 0x50000 means both 0x40000 and 0x10000 are
                                // set; such targets turn to face the shot's source, and the impact
                                // is marked as a hit.
                                if ((e.type & 0x50000) == 327680) {

                                    this.counters[4] = 1;
                                    if ((this.flags & 0x1000000) == 0) {
                                        e.flags |= 0x1000000;
                                    } else {
                                        e.flags &= 0xfeffffff;
                                    }
                                }
                                e.react(5);
                            }
                        }
                    }
                    break;
                }
                // Impact effect: its flags carry the shot's mirror bit and forced contacts, and it
                // uses palette 1 when an actor was hit.
                params[0] = 0;
                params[1] = (this.flags & 0x1000000) | 0x20000000;
                params[2] = (this.counters[4] != 0) ? 1 : 0;
                spawn(11, 2, MainCanvas.worldCamera, this.posX >> 8, this.posY >> 8, 30, 3);
                break;
            }

            case 31: {
                if (this.counters[0] == 3) {
                    params[0] = 3;
                    params[1] = 4;
                    params[2] = 0;
                    params[3] = -256;
                    spawn(22, 8, this.parent, this.posX >> 8, (this.posY >> 8) + 4, 30, 3);
                }
                // The lifetime runs out before the move.
                if (--this.timer <= 0) {
                    MainCanvas.removeActor(this);
                    return;
                }
                this.posX += this.velX;
                this.posY += this.velY;
                this.velY += this.counters[1];
                // no hits until the shot has passed its launch point
                if (this.velX < 0) {
                    if (this.posX >= this.counters[5]) {
                        return;
                    }
                } else if (this.velX > 0 && this.posX <= this.counters[5]) {
                    return;
                }
                int[] bounds = getBounds();
                // A player hit needs the hits-player bit and the player outside animation 11. The
                // player's box is 4 pixels either side, with its top 8 pixels lower. Kind 2
                // carries on after such a hit.
                if ((this.flags & 0x40000000) != 0 && MainCanvas.playerActor.animId != 11) {
                    int[] bounds1 = MainCanvas.playerActor.getBounds();
                    bounds1[0] = MainCanvas.playerActor.posX - 1024;
                    bounds1[1] += 2048;

                    bounds1[2] = MainCanvas.playerActor.posX + 1024;
                    if (overlaps(bounds, bounds1)) {
                        MainCanvas.playerActor.react(1);
                        if (this.counters[0] != 2) {
                            this.posX = bounds1[0] + bounds1[2] >> 1;

                            this.state = 33;
                            this.counters[4] = 1;
                            return;
                        }
                    }
                }
                for (int j1 = 0; j1 < 512; j1++) {
                    Entity e = MainCanvas.actors[j1];
                    // Only the first overlapping actor per update is handled, since every path
                    // ends the loop.
                    if (e != null && e.hasFlag(0) && (e.type & 0x20000) != 0 && e.timer > 0 && (
                            (e.type & 0x10000) == 0 || (this.flags & 0x40000000) == 0)) {
                        int[] bounds1 = e.getBounds();
                        if ((e.type & 0x50000) == 327680) {
                            bounds1[1] += 2048;
                        }
                        // Type 1179653 is hit on a 16-pixel strip starting at its x.
                        if (e.type == 1179653) {
                            bounds1[0] = e.posX;

                            bounds1[2] = e.posX + 4096;
                        }
                        if (!overlaps(bounds, bounds1))
                            continue;
                        if ((e.type & 0x50000) == 327680) {

                            this.counters[4] = 1;
                            if ((this.flags & 0x1000000) == 0) {
                                e.flags |= 0x1000000;
                            } else {
                                e.flags &= 0xfeffffff;
                            }
                        }
                        // Kinds other than 2 deal 1 damage (kind 3 deals 5), centre on the target
                        // and end in state 33.
                        if (this.counters[0] != 2) {
                            e.react((this.counters[0] != 3) ? 1 : 5);
                            this.posX = bounds1[0] + bounds1[2] >> 1;

                            this.state = 33;
                            break;
                        }
                        // Kind 2 against an actor with 0x40000 and 0x10000 but not 0x200000 deals
                        // 3 and, unless the target is in animation 5, throws it 8 pixels per
                        // update away and 4 up into state 26. Kind 2 is not removed by hits.
                        if ((e.type & 0x250000) == 327680) {
                            if (e.animId != 5) {
                                e.react(3);
                                e.velX = (((this.flags & 0x1000000) == 0) ? 8 : -8) << 8;
                                e.velY = -1024;
                                e.flags |= 0x10;
                                if (this.timer > 0) {
                                    e.setFrame(5);
                                    e.state = 26;
                                }
                            }
                            break;
                        }
                        e.react(3);

                        break;
                    }
                }
                if (this.state == 33) {
                    return;
                }
                // Wall check for every kind but 2, at the centre and the leading edge. It backs
                // out a quarter step at a time until the centre is clear, then impacts in state
                // 32.
                if (this.counters[0] != 2) {
                    int k1 = MainCanvas.getTileAt(this.posX >> 11, this.posY >> 11);
                    int l1 = MainCanvas.getTileAt((((this.flags & 0x1000000) == 0) ? bounds[2] :
                            bounds[0]) >> 11, this.posY >> 11);
                    if (k1 == 8 || k1 == 248 || k1 == 255 || k1 == 241 || l1 == 8 ||
                            l1 == 248 || l1 == 255 || l1 == 241) {
                        do {
                            this.posX -= this.velX >> 2;
                            this.posY -= this.velY >> 2;
                            k1 = MainCanvas.getTileAt(this.posX >> 11, this.posY >> 11);
                        } while (k1 == 8 || k1 == 248 || k1 == 255 || k1 == 241);

                        this.state = 32;
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * Type 1048599. With counters[1] nonzero it toggles on and off every 31 updates; otherwise its
     * frame follows the active flag.
     */
    private void updateBlock() {
        if (this.counters[1] != 0) {
            this.timer++;
            if (!this.active) {
                if (this.timer > 30) {
                    this.active = true;
                    this.timer = 0;
                    setFrame(0);
                }
            } else if (this.timer > 30) {
                this.active = false;
                this.timer = 0;
                setFrame(1);
            }
        } else if (!this.active) {
            setFrame(1);
        } else {
            setFrame(0);
        }
        if (hasFlag(0) && this.active && MainCanvas.sceneState != 18 && MainCanvas.playerActor.timer > 0) {
            int[] bounds = getBounds();
            int[] bounds1 = MainCanvas.playerActor.getBounds();
            // While on, in range and with the player alive, the harmful area is a 4-pixel strip
            // starting 8 pixels into its box, with the top 4 pixels lower.
            bounds[0] += 2048;

            bounds[2] = bounds[0] + 1024;

            bounds[1] += 1024;

            bounds1[0] = MainCanvas.playerActor.posX - 1024;
            bounds1[2] = MainCanvas.playerActor.posX + 1024;
            bounds1[3] -= 512;

            // During the player's animation 5 the player's box top drops another 8 pixels.
            if (MainCanvas.playerActor.animId == 5) {
                bounds1[1] += 2048;
            }
            // The player takes 1 damage and is thrown 4 pixels per update backward and 6 up on
            // frame 9.
            if (overlaps(bounds, bounds1)) {
                MainCanvas.playerActor.react(1);
                MainCanvas.playerActor.actFlags |= 0x10;
                MainCanvas.playerActor.actFlags &= 0xFFFFFFFE;

                MainCanvas.playerActor.setFrame(9);
                MainCanvas.playerActor.state = 0;
                MainCanvas.playerActor.velX = ((MainCanvas.playerActor.flags & 0x1000000) != 0) ? 1024 : -1024;

                MainCanvas.playerActor.velY = -1536;

                MainCanvas.playSound(14, 1);
            }
            // Living, in-range 0x10000 actors touching it are thrown 6 pixels per update away into
            // state 26.
            for (int i = 0; i < MainCanvas.actorCount; i++) {
                Entity e = MainCanvas.actors[i];
                if (e != null && (e.type & 0x10000) != 0 && e.timer > 0 &&
                        e.hasFlag(0)) {

                    int[] bounds2 = e.getBounds();
                    bounds2[0] += 1024;

                    bounds2[2] -= 1024;

                    if (overlaps(bounds, bounds2)) {
                        e.actFlags |= 0x10;
                        e.setFrame(5);
                        e.state = 26;
                        e.velX = (bounds[0] > e.posX ? -6 : 6) << 8;
                        e.velY = -1024;
                    }
                }
            }
        }
    }

    /**
     * Type 1048584 steps its own frames 0..3, since drawSprite's stepping is frozen at setup.
     * Frame 0 lasts counters[0] + 1 updates, frame 2 counters[2] + 1, and frames 1 and 3
     * counters[1] + 1. While inactive it shows frame 1.
     */
    private void advanceTimer() {
        if (!this.active) {
            this.frameIndex = 1;
            return;
        }
        this.counters[3]++;
        int i = (this.frameIndex == 0) ? this.counters[0] : ((this.frameIndex == 2) ? this.counters[2] : this.counters[1]);
        if (this.counters[3] > i) {
            this.counters[3] = 0;
            this.frameIndex++;
            if (this.frameIndex > 3) {
                this.frameIndex = 0;
            }
        }
    }

    /**
     * Type 1048590: trigger area from posX, posY to counters[0], [1]. It fires once on entry and
     * stays latched in counters[5] until the watched box leaves the area grown by 16 pixels on
     * each side, so wobbling at the edge does not fire again.
     */
    private void sense() {
        if (!this.active || MainCanvas.sceneState == 18 || MainCanvas.playerActor.timer <= 0) {
            this.counters[5] = 0;
            return;
        }
        int[] bounds;
        // When the player is not targetActor and its mode has bit 0x100, the other character's box
        // is watched instead.
        if (MainCanvas.playerActor != MainCanvas.targetActor && (MainCanvas.playerActor.counters[5] & 0x100) != 0) {
            if (MainCanvas.playerActor == MainCanvas.xiiiActor) {
                bounds = MainCanvas.partnerActor.getBounds();
            } else {
                bounds = MainCanvas.xiiiActor.getBounds();
            }
        } else {
            bounds = MainCanvas.playerActor.getBounds();
        }


        int i = this.counters[0];
        int j = this.counters[1];

        if (this.counters[5] != 0) {
            if (bounds[0] > i + 4096 || bounds[2] < this.posX - 4096 ||
                    bounds[1] > j + 4096 || bounds[3] < this.posY - 4096) {
                this.counters[5] = 0;
                return;
            }
        } else if (bounds[0] > i || bounds[2] < this.posX ||
                bounds[1] > j || bounds[3] < this.posY) {
            return;
        }
        if (this.counters[5] != 0) {
            return;
        }
        this.counters[5] = 1;

        // State 1 fires event counters[2] and text counters[3] - 1. State 2 starts scene
        // counters[2], [3], passing the player's mirror bit and whether the other character is in
        // mode 2049.
        switch (this.state) {
            case 1:
                MainCanvas.handleEvent(this.counters[2]);
                if (this.counters[3] > 0) {
                    MainCanvas.beginTextSlide(this.counters[3] - 1);
                }
                break;
            case 2:
                MainCanvas.startScene(this.counters[2], this.counters[3], (
                        MainCanvas.playerActor.flags & 0x1000000) != 0, (
                        (MainCanvas.playerActor == MainCanvas.xiiiActor) ?
                                MainCanvas.partnerActor.counters[5] : MainCanvas.xiiiActor.counters[5]) == 2049);
                break;
        }

        // A nonzero counters[4] makes it one-shot.
        if (this.counters[4] != 0) {
            MainCanvas.removeActor(this);
        }
    }

    /**
     * Type 2555908; states 30 and 17 are final. On the ground counters[2] counts down, and below
     * zero the enemy faces the player and starts the action in counters[3]: 1 dashes at 3 pixels
     * per update, 4 stands and shoots, 10 jumps 6 pixels up. The next action is then rolled: 0..3
     * shoot, 4..5 jump, 6 dash.
     */
    private void updateEnemy() {
        if (this.state == 30 || this.state == 17) {
            return;
        }
        // At zero health it fires event counters[4] once and falls, then lies on frame 6 in state
        // 17, adding 1 to stats[1].
        if (this.timer <= 0) {
            if (this.counters[4] != 0) {
                MainCanvas.handleEvent(this.counters[4]);
                this.counters[4] = 0;
            }
            if (applyGravity()) {
                setFrame(5);
            } else {
                setFrame(6);
                MainCanvas.stats[1]++;

                this.state = 17;
            }
            return;
        }
        // Setup gives counters[2] 60 and counters[3] 4, so the first action, shooting, comes after
        // 61 grounded updates.
        if (!applyGravity() &&
                --this.counters[2] < 0) {
            if (MainCanvas.playerActor.posX > this.posX) {
                this.flags &= 0xfeffffff;
            } else {
                this.flags |= 0x1000000;
            }
            this.counters[2] = 144;
            this.velX = ((this.flags & 0x1000000) != 0) ? -768 : 768;

            this.state = this.counters[3];
            switch (this.state) {
                case 1:
                    setFrame(9);
                    break;
                case 4:
                    this.velX = 0;
                    this.counters[2] = 10 + (MainCanvas.random.nextInt() & 0x7);
                    setFrame(3);
                    break;
                case 10:
                    this.velY = -1536;
                    this.actFlags |= 16;

                    setFrame(7);
                    break;
            }


            int roll = Math.abs(MainCanvas.random.nextInt() % 7);
            if (roll <= 3) {
                this.counters[3] = 4;
            } else if (roll <= 5) {
                this.counters[3] = 10;
            } else {
                this.counters[3] = 1;
            }
        }
        switch (this.state) {
            case 1: {
                this.posX += this.velX;
                // The dash stops at a blocking tile 9 pixels to -x (mirrored) or 8 to +x; until
                // then it spawns effects behind it.
                int i = ((this.flags & 0x1000000) != 0) ? -9 : 8;
                int j = MainCanvas.getTileAtPixel((this.posX >> 8) + i, (this.posY >> 8) -
                        4);
                if (!isBlocking(j) && this.velX != 0) {
                    if (this.frameTimer != 0) {
                        params[0] = 11;
                        params[1] = 6;
                        params[2] = 0;
                        params[3] = -1 - ((MainCanvas.random.nextInt() & 0x3) << 7);

                        spawn(22, 8, this.parent, ((this.posX >> 8) +
                                (((this.flags & 0x1000000) != 0) ? 16 : -16)), (this.posY >> 8) -
                                (MainCanvas.random.nextInt() & 0x3), 30, 3);
                    }
                    break;
                }
                this.velX = 0;
                this.counters[2] = 0;
                setFrame(0);
                this.state = 0;
                return;
            }
            case 4:
                if (MainCanvas.playerActor.posX > this.posX) {
                    this.flags &= 0xfeffffff;
                } else {
                    this.flags |= 0x1000000;
                }
                // Shoots whenever the countdown is a multiple of 8. Starting from 10..17 that
                // gives two shots (8, 0) or three (16, 8, 0). Kind 0 uses 1365, about 5.3 pixels
                // per update; other kinds use 4.
                if ((this.counters[2] & 0x7) == 0) {
                    this.frameIndex = 0;
                    this.frameTimer = 0;
                    spawnShot(this.counters[0], 1, (
                            this.counters[0] == 0) ? 1365 : 1024, false);
                }
                break;
            case 10:
                this.posX += this.velX;
                break;
        }
        // Leaving the x range counters[5]..counters[6] undoes the move and stops. counters[2] =
        // -10 makes the next grounded update pick a new action.
        if (this.posX < this.counters[5] || this.posX > this.counters[6]) {
            this.posX -= this.velX;
            this.velX = 0;
            this.counters[2] = -10;
            setFrame(0);
            this.state = 0;
        }
        // Frame 7 while airborne; landing resets the countdown to 0.
        if ((this.actFlags & 0x10) != 0) {
            setFrame(7);
        } else if (this.animId == 7) {
            this.counters[2] = 0;
            setFrame(0);
        }
    }


    /**
     * Sets palette and visibility by type, then draws through drawSprite, which also advances the
     * animation. Some cases draw in their own way and return.
     */
    final void draw(Graphics g) {
        switch (this.type) {
            default:
                break;

            case 1:
                // the ladder frames are drawn mirrored
                if (this.animId == 13 && this.frameIndex >= 4) {
                    this.flags ^= 0x1000000;
                }
                if (this.animId == 13 && this.frameIndex >= 4) {
                    drawSprite(g);
                    this.flags ^= 0x1000000;
                    return;
                }
                // codeFlags[0] switches type 1 to palette 1.
                if (MainCanvas.codeFlags[0]) {
                    this.sprite.currentPalette = 1;
                    break;
                }
                this.sprite.currentPalette = 0;
                break;

            case 6:
                if (this.active) {
                    this.sprite.currentPalette = 0;
                    break;
                }
                this.sprite.currentPalette = 1;
                break;

            case 9:
                // Type 9 draws a white square of 1 or 2 pixels without a sprite, offset sideways
                // by velX / 64.
                g.setColor(16777215);
                g.fillRect((this.posX + this.parent.posX >> 8) + (this.velX >> 6),
                        this.posY + this.parent.posY >> 8, 1 + this.param, 1 + this.param);
                return;

            case 12:
                // Type 12 is hidden while on frame index 1.
                if (this.frameIndex == 1) {
                    this.flags |= 0x4000000;
                } else {
                    this.flags &= 0xfbffffff;

                }
                break;

            case 15:
                if (this.state == 32) {
                    return;
                }
                // Kinds 0 and 1 stay hidden for their first two draws; counters[2] counts the
                // draws.
                if (this.counters[0] == 1 || this.counters[0] == 0) {
                    if (this.counters[2]++ < 2) {
                        this.flags |= 0x4000000;
                    } else {
                        this.flags &= 0xfbffffff;
                    }
                } else {
                    this.flags &= 0xfbffffff;
                }
                // Shots that can hit the player blink to palette 2 on even timer values.
                if ((this.flags & 0x40000000) != 0 && (this.timer & 0x1) == 0) {
                    this.sprite.currentPalette = 2;
                    break;
                }
                this.sprite.currentPalette = 0;
                break;

            case 18:
                // A pickup in state 33 with timer 4 or more is hidden on tag ticks.
                if (frameTag() != 255) {
                    if (this.state == 33 && this.timer >= 4) {
                        this.flags |= 0x4000000;
                    } else {
                        this.flags &= 0xfbffffff;
                    }
                } else {
                    this.flags &= 0xfbffffff;
                }
                drawSprite(g);
                this.sprite.currentPalette = 0;
                return;

            case 22:
                // fade the palette alpha out over the last frames
                if (this.timer <= 4) {
                    for (int j1 = 1; j1 < this.sprite.palettes[0].length; j1++) {
                        // Sets the alpha nibble to timer * 15 / 4: timer 4 gives 15, 3 gives 11, 2
                        // gives 7, 1 gives 3. Palette entry 0 is left alone.
                        this.sprite.palettes[0][j1] = (short) (this.sprite.palettes[0][j1] & 0xFFF | (this.timer * 15 / 4) << 12);

                    }
                } else if ((this.sprite.palettes[0][1] & 0xF000) != 61440) {
                    // Restores full alpha when an earlier fade left the first colour lower.
                    for (int k1 = 1; k1 < this.sprite.palettes[0].length; k1++) {
                        this.sprite.palettes[0][k1] |= 0xfffff000;

                    }
                }
                if (this.animId == 7 && (this.flags & 0x4000000) == 0) {
                    this.sprite.draw(g, 40, (this.posX >> 8), (this.posY >> 8), this.flags);

                }
                break;

            case 26:
            case 2293785:
                // Palette 1 during the hit cooldown. At 3 health or less it alternates with
                // palette 2 on odd counters[0].
                if (this.counters[8] > 0) {
                    this.counters[8]--;
                    this.sprite.currentPalette = 1;
                } else if (this.timer <= 3) {
                    this.sprite.currentPalette = ((this.counters[0] & 0x1) == 0) ? ((this.type == 2293785) ? 0 : 3) : 2;

                } else {
                    this.sprite.currentPalette = (this.type == 2293785) ? 0 : 3;
                }
                int i = (this.posX >> 8) + (this.parent.posX >> 8);

                int j = (this.posY >> 8) + (this.parent.posY >> 8) +
                        (MainCanvas.drawOffsetY >> 8);

                // Draws three layered images at the parent-relative pixel position: 8, then 12 (or
                // 16 while firing), then 20. The case then continues to drawSprite as well.
                this.sprite.draw(g, 8, i, j, this.flags);

                this.sprite.draw(g, (this.flags & 0x40000000) == 0 ? 12 : 16, i, j, this.flags);

                this.sprite.draw(g, 20, i, j, this.flags);

                break;

            case 458754:
                // actFlags 0x2 shows palette 9 for one draw after a hit; otherwise the level
                // palette in counters[10] is used.
                if ((this.actFlags & 0x2) != 0) {
                    this.actFlags &= 0xFFFFFFFD;

                    this.sprite.currentPalette = 9;
                } else {
                    this.sprite.currentPalette = this.counters[10];
                }
                // On the first draw this turns setup phase 6 into 3 (walk to -x) and 4 into 1
                // (walk to +x).
                if (this.counters[6] >= 4)
                    this.counters[6] -= 3;
                // Death animation: an effect on its first tick, hidden on tag ticks, removed when
                // it ends.
                if (this.animId == 6) {
                    if (this.frameIndex == 0 && this.frameTimer == 0) {
                        params[0] = 0;
                        params[1] = 10;
                        params[2] = MainCanvas.random.nextInt() % 2 << 8;
                        params[3] = -512;

                        spawn(22, 8, this.parent, this.posX >> 8, (this.posY >>
                                8) - 20, 31, 3);


                    }
                    if (frameTag() != 255) {
                        this.flags |= 0x4000000;
                    } else {
                        this.flags &= 0xfbffffff;
                    }

                    if (isAnimEnd()) {
                        MainCanvas.removeActor(this);
                        return;
                    }
                }
                break;

            case 1048595:
                // Doors are always drawn mirrored, and the mirror bit is cleared afterwards.
                this.flags |= 0x1000000;
                drawSprite(g);
                this.flags &= 0xfeffffff;
                break;

            case 2555908:
                // Palette 9 during the two-draw hit cooldown, otherwise 8.
                if (this.counters[8] > 0) {
                    this.counters[8]--;
                    this.sprite.currentPalette = 9;
                    break;
                }
                this.sprite.currentPalette = 8;
                break;
        }
        drawSprite(g);
    }

    /**
     * Draws the current frame at the summed parent-chain pixel position plus
     * MainCanvas.drawOffsetY, unless hidden, then advances the animation. A duration of 0 holds
     * the frame, 0x8000000 stops stepping, and pause or frozen stop it unless 0x10000000 is set.
     */
    final void drawSprite(Graphics g) {
        if (this.sprite == null) {
            return;
        }
        if ((this.flags & 0x4000000) == 0) {

            int i = this.posX >> 8;

            int j = this.posY >> 8;

            Entity p = this.parent;
            while (p != null) {
                i += p.posX >> 8;
                j += p.posY >> 8;
                p = p.parent;
            }

            // The image number times 4 indexes frameInfo, the same as in getBounds.
            int k = (this.sprite.runs[(this.sprite.runGroups[this.animId * 2 +
                    1] + this.frameIndex) * 4] & 0xFF) * 4 & 0xFFF;
            this.sprite.draw(g, k, i, j + MainCanvas.drawOffsetY, this.flags);
        }
        if (!MainCanvas.paused && !MainCanvas.frozen || (this.flags & 0x10000000) != 0) {
            if ((this.flags & 0x8000000) != 0) {
                return;
            }
            int duration = this.sprite.runs[(this.sprite.runGroups[this.animId * 2 +
                    1] + this.frameIndex) * 4 + 1];
            if (duration == 0) {
                return;
            }
            // With duration 3, draws 1 and 2 return here and the third moves to the next frame,
            // wrapping to 0 after the last; isAnimEnd's final tick (frameTimer 2) comes just
            // before that.
            this.frameTimer++;
            if (duration > this.frameTimer) {
                return;
            }
            this.frameTimer = 0;
            this.frameIndex++;
            if (this.sprite.runGroups[this.animId * 2] > this.frameIndex) {
                return;
            }
            this.frameIndex = 0;
        }
    }

    /**
     * Looks for the nearest free spot from pixel (i, j), stepping 1 to 15 pixels against the
     * velocity. A spot is free when it and the pixel 16 above are both outside the wall set 8,
     * 248, 241, 255 and -1. For diagonal motion each step first tries vertical, then horizontal,
     * then diagonal. Results go to scanStep and scanDirX/Y, with scanStep 0 for none found.
     */
    private void findEscape(int i, int j) {
        if (this.velX > 0) {
            scanDirX = -1;
        } else if (this.velX < 0) {
            scanDirX = 1;
        } else {
            scanDirX = 0;
        }
        if (this.velY > 0) {
            scanDirY = -1;
        } else if (this.velY < 0) {
            scanDirY = 1;
        } else {
            scanDirY = 0;
        }
        scanStep = 1;
        while (scanStep < 16) {
            if (scanDirX != 0 && scanDirY != 0) {
                int k = MainCanvas.getTileAtPixel(i, j + scanStep * scanDirY);
                int l = MainCanvas.getTileAtPixel(i, j + scanStep * scanDirY - 16);
                if ((k == 0 || (k != 8 && k != 248 && k != 241 && k != -1 && k != 255)) && (
                        l == 0 || (l != 8 && l != 248 && l != 241 && l != -1 && l != 255))) {
                    scanDirX = 0;
                    return;
                }
                k = MainCanvas.getTileAtPixel(i + scanStep * scanDirX, j);
                l = MainCanvas.getTileAtPixel(i + scanStep * scanDirX, j - 16);
                if ((k == 0 || (k != 8 && k != 248 && k != 241 && k != -1 && k != 255)) && (
                        l == 0 || (l != 8 && l != 248 && l != 241 && l != -1 && l != 255))) {
                    scanDirY = 0;
                    return;
                }
            }
            int i1 = MainCanvas.getTileAtPixel(i + scanStep * scanDirX, j + scanStep * scanDirY);

            int j1 = MainCanvas.getTileAtPixel(i + scanStep * scanDirX, j + scanStep *
                    scanDirY - 16);

            if ((i1 == 0 || (i1 != 8 && i1 != 248 && i1 != 241 && i1 != -1 && i1 != 255)) && (
                    j1 == 0 || (j1 != 8 && j1 != 248 && j1 != 241 && j1 != -1 && j1 != 255))) {
                return;
            }
            scanStep++;
        }
        scanStep = 0;
    }

    /**
     * Probes 4 pixels ahead of x in the velocity direction, at the feet and 16 pixels above. If
     * either lies in the wall set it moves out through findEscape and returns bits: 1 moved to +x,
     * 2 to -x (velX reversed in both cases), 4 moved down (velY reversed and halved), 8 moved up
     * (velY zeroed). It returns 0 when nothing was hit or no spot was found.
     */
    protected final int probeCollision() {
        int i = (this.posX >> 8) + ((this.velX < 0) ? -4 : 4);

        int j = this.posY >> 8;

        int k = MainCanvas.getTileAtPixel(i, j);
        int l = MainCanvas.getTileAtPixel(i, j - 16);
        if (k == 0 && l == 0) {
            return 0;
        }
        if ((k == 8 || k == 248 || k == 241 || k == -1 || k == 255) || (
                l == 8 || l == 248 || l == 241 || l == -1 || l == 255)) {
            findEscape(i, j);
            if (scanStep == 0) {
                return 0;
            }
            int i1 = 0;
            if (scanDirX == 1) {
                this.velX = -this.velX;
                this.posX += scanStep << 8;
                i1 |= 0x1;
            } else if (scanDirX == -1) {
                this.velX = -this.velX;
                this.posX -= scanStep << 8;
                i1 |= 0x2;
            }
            if (scanDirY == 1) {
                this.velY = -this.velY / 2;
                this.posY += scanStep << 8;
                i1 |= 0x4;
            } else if (scanDirY == -1) {
                this.velY = 0;
                this.posY -= scanStep << 8;
                i1 |= 0x8;
            }
            return i1;
        }
        return 0;
    }

    /**
     * Solid values: 241, 255, 248, and any value whose bits outside 0xF0 equal 8 (8, 24, 40 ...
     * 248). So 0x38 is solid, while 254 and 0 are not.
     */
    private static final boolean isSolid(int i) {
        if (i == 241) {
            return true;
        }
        if (i == 255) {
            return true;
        }
        if (i == 248) {
            return true;
        }
        int low = i & ~0xf0;
        if (low == 0) {
            return false;
        }
        if (low == 8) {
            return true;
        }
        return false;
    }

    /**
     * Same set as isSolid minus 255, so a 255 tile holds up feet but does not stop sideways
     * movement. -1 is neither solid nor blocking, which is why callers test it separately.
     */
    private static final boolean isBlocking(int i) {
        if (i == 241) {
            return true;
        }
        if (i == 248) {
            return true;
        }
        int low = i & ~0xf0;
        if (low == 0) {
            return false;
        }
        if (low == 8) {
            return true;
        }
        if (low == -1) {
            return true;
        }
        return false;
    }

    // pushes the entity up out of solid ground, returns the steps taken
    private int liftOutOfGround() {
        int i = this.posX >> 8;

        int j = this.posY >> 8;

        int steps = 0;
        int k = MainCanvas.getTileAtPixel(i - 1, j);
        int l = MainCanvas.getTileAtPixel(i, j);
        // Tests the two foot pixels (x - 1 and x) at the feet row and rises one pixel at a time,
        // at most 512 times.
        if (isSolid(k) || isSolid(l)) {
            int i1, j1;
            do {
                steps++;
                this.posY -= 256;
                j--;
                i1 = MainCanvas.getTileAtPixel(i - 1, j);
                j1 = MainCanvas.getTileAtPixel(i, j);
            } while ((isSolid(i1) || isSolid(j1)) && steps < 512);
        }

        return steps;
    }
}
