/*
 * Runs every in-game object from one fixed pool of 128 preallocated GameSprite instances. spawn
 * claims the first free slot, copies the position and the static spawnParams arguments into it
 * through initialize, and registers it with GameCanvas.addActor, while releasePool hands slots 3
 * to 127 back. Each tick, update branches on type to one behaviour routine, and render picks a
 * palette or visibility bit before renderSprite draws the current frame and advances the
 * animation. Movement and hit tests work in 8.8 units against GameCanvas tile lookups and against
 * rectangles from getBounds, which refills one array owned by each sprite. Static fields carry
 * state from one sprite to another within a tick, so spawnParams must be filled right before every
 * spawn, and the collideLeft, collideRight and pendingJump flags that one routine sets steer
 * another.
 */
import javax.microedition.lcdui.Graphics;

// Pooled game object; positions and velocities are 8.8 fixed point, flag 0x1000000 means facing left.
final class GameSprite {
    int lastState = -1;
    /**
     * Only updateProjectile reads this. When a slot 3 blast's layer is higher than the other
     * sprite's, the other sprite is tested at its position one velocity step back.
     */
    int layer;
    int posX;
    int posY;
    int velX;
    int velY;
    /**
     * Chooses the branch in initialize, update, getBounds and render. The scans also test its bits
     * as classes: 458754 is 0x70002, so it carries the 0x40000, 0x20000 and 0x10000 bits, and
     * 2555908 is 0x270004.
     */
    int type;
    /**
     * Bit 0x2000000 flips bounds vertically, 0x4000000 hides the sprite, 0x8000000 stops the
     * animation advancing, and 0x10000000 keeps it animating while paused. 0x20000000 keeps most
     * types fully active off screen, and 0x40000000 is the firing flag of types 26 and 2293785 and
     * the hostile flag of type 15 shots.
     */
    int flags;
    /**
     * Per-type choice: the pickup kind (1 to 9) for type 18, and the dot size minus one for type
     * 9.
     */
    int variant;
    /**
     * Bit 0x4 means the box falls inside the 128 by 128 pixel window tested in updateScreenFlags.
     * Bit 0x1 is a wider band used for 0x40000 types and bit 0x2 a narrower band for 0x10000
     * types; 7 sets all three.
     */
    int screenFlags;
    /**
     * Per-type state code; the same number means different things per type, e.g. 17 is the
     * player's death fall and 30 an enemy's death.
     */
    int state;
    /**
     * Bit 0x1 selects the crouched pose and 0x10 means airborne (set by stepMovement and
     * stepFall). 0x2 asks render for one hit-flash frame on type 458754, and 0x4 makes that enemy
     * prefer the crouched attack after chapter 3.
     */
    int aiFlags;
    /**
     * Hit points for the player and enemies, remaining life in ticks for particles and
     * projectiles, and a tick counter for trigger types.
     */
    int timer;
    /**
     * Sheet number handed to SpriteSheet.getInstance; -1 until the first initialize.
     */
    int spriteType;
    SpriteSheet sheet;
    /**
     * Selects a pair in sheet.frameRanges: entry 2*animIndex is the frame count and entry
     * 2*animIndex+1 is the first row of this animation in sheet.rowData.
     */
    int animIndex;
    /**
     * Frame within the current animation; each frame is a 4-byte row of rowData holding image
     * index, duration, event tick and event value.
     */
    int frame;
    /**
     * Ticks spent on the current frame, compared against the row's duration byte.
     */
    int frameTick;
    int priority;
    /**
     * Created once per pooled object. getBounds refills and returns this same array, so a caller
     * that edits it, or calls getBounds again, overwrites the previous result.
     */
    int[] bounds;
    /**
     * Per-type on/off switch: armed for type 6, active for triggers and type 1048595, steering for
     * type 26.
     */
    boolean enabled;
    /**
     * Key mask of the last horizontal input accepted by updateStanding. moveWithCollision reads it
     * to clear the block flag on the side not being walked toward.
     */
    int turnState;
    /**
     * Thirteen per-type slots, cleared by initialize. Their meaning changes with type, e.g.
     * params[5] is the control mode for type 1 and the spawn x for type 15.
     */
    int[] params;
    /**
     * The position is relative to this chain: rendering and updateScreenFlags add the pixel
     * position of each ancestor.
     */
    GameSprite parent;
    /**
     * Slot of this object in the pool, set once by the static block.
     */
    int poolIndex;
    /**
     * Argument block that initialize reads for the next spawn. Callers write only the slots that
     * type reads, and unwritten slots keep whatever the previous spawn left there.
     */
    static int[] spawnParams;
    private static GameSprite[] pool;
    /**
     * free[i] is true when pool slot i can be claimed; acquire and spawn clear it and releasePool
     * sets it again.
     */
    static boolean[] free;
    /**
     * Shared by every 2555908 walker. It is set to 15 when a charge is rolled, counted down as a
     * pause at the start of state 1, and then held at -1 during the charge. While it is above 0,
     * onHit does not switch a walker to shooting.
     */
    static int cooldown;
    /**
     * Counts the firing ticks of type 2293785. In chapter 1 the odd counts skip the shot, which
     * halves the fire rate.
     */
    static int tickCount;
    /**
     * Cleared at the start of updateStanding and set when Up lifts the player out of a crouch or
     * during a crouched move. While it is true, updateRide returns at once.
     */
    static boolean pendingJump;
    long lastTime;
    /**
     * Set by pushNeighbors when a moving active actor meets a 1179653 block whose left edge lies
     * left of it. It blocks leftward steps in updateStanding, moveWithCollision and
     * updateGroundMove until cleared.
     */
    static boolean collideLeft;
    /**
     * Mirror of collideLeft, for a block whose left edge lies right of the player.
     */
    static boolean collideRight;
    /**
     * Hero frame recorded by checkPlayerSighted when it defers a chapter 1 trigger during
     * animation 2.
     */
    int savedFrame;
    /**
     * Result of scanGround: distance in pixels to free space along dirX and dirY, or 0 when none
     * was found within 15 pixels.
     */
    static int scanDist;
    /**
     * Direction scanGround searched on x, opposite to velX: 1, -1 or 0. resolveTerrain reads it to
     * choose the wall side.
     */
    static int dirX;
    /**
     * Same as dirX for the vertical axis, opposite to velY.
     */
    static int dirY;

    /**
     * Zeroes motion, type, flags, timers and links before a slot is handed out again. params,
     * bounds, spriteType and poolIndex are left as they were; initialize clears params itself.
     */
    private void reset() {
        this.turnState = 0;
        this.posX = 0;
        this.posY = 0;
        this.velX = 0;
        this.velY = 0;
        this.type = 0;
        this.flags = 0;
        this.variant = 0;
        this.screenFlags = 0;
        this.state = 0;
        this.aiFlags = 0;
        this.timer = 0;
        this.sheet = null;
        this.animIndex = 0;
        this.frame = 0;
        this.frameTick = 0;
        this.priority = 0;
        this.enabled = false;
        this.parent = null;
    }

    /**
     * Private, so instances only come from the pool built in the static block; spriteType -1 marks
     * a sheet not yet chosen.
     */
    private GameSprite() {
        this.spriteType = -1;
        this.enabled = false;
        this.lastTime = 0L;
    }

    /**
     * Scans from slot 0 for the first free object, resets it, marks it taken and returns it.
     * Returns null when all 128 are in use.
     */
    static GameSprite acquire() {
        try {
            for (int i = 0; i < 128; ++i) {
                if (GameSprite.free[i]) {
                    GameSprite.pool[i].reset();
                    GameSprite.free[i] = false;
                    return GameSprite.pool[i];
                }
            }
            return null;
        }
        catch (Exception ex) {
        }
        return null;
    }

    /**
     * Frees slots 3 to 127 without resetting them. Slots 0 to 2 stay taken, so whatever occupies
     * them survives every release.
     */
    static void releasePool() {
        for (int i = 3; i < 128; ++i) {
            GameSprite.free[i] = true;
        }
    }

    /**
     * Claims a pool object and runs initialize with spawnParams as they stand at call time.
     * Returns null when no slot is free.
     */
    static GameSprite spawn(final int type, final int spriteType, final GameSprite parent, final int x, final int y, final int state, final int priority) {
        GameSprite sprite = null;
        try {
            for (int i = 0; i < 128; ++i) {
                if (GameSprite.free[i]) {
                    // acquire scans from slot 0 just as this loop does, so it resets exactly slot
                    // i; its return value is not needed.
                    acquire();
                    sprite = GameSprite.pool[i];
                    GameSprite.free[i] = false;
                    break;
                }
            }
            if (sprite == null) {
                return null;
            }
            // initialize also registers the sprite with GameCanvas.addActor.
            sprite.initialize(type, spriteType, parent, x, y, state, priority);
            return sprite;
        }
        catch (Exception ex) {
        }
        return sprite;
    }

    /**
     * Turns pixel x and y into 8.8, binds the sheet for spriteType, clears all 13 params and
     * registers the sprite with GameCanvas. Only then does the per-type branch read spawnParams;
     * types not listed keep just this common setup.
     */
    private void initialize(final int type, final int spriteType, final GameSprite parent, final int x, final int y, final int state, final int priority) {
        // Pixel to 8.8: x = 10 becomes 2560.
        this.posX = x << 8;
        this.posY = y << 8;
        this.type = type;
        // All three screen bits start set, so the sprite counts as on screen until
        // updateScreenFlags first runs.
        this.screenFlags = 7;
        this.state = state;
        this.parent = parent;
        this.spriteType = spriteType;
        this.sheet = SpriteSheet.getInstance(this.spriteType);
        this.turnState = 0;
        this.priority = priority;
        int count;
        for (count = 0; count < 13; ++count) {
            this.params[count] = 0;
        }
        GameCanvas.addActor(this);
        switch (this.type) {
            // spawnParams[0] nonzero starts it moving (state 2) instead of idle, and [1] nonzero
            // faces it left with negative speed. [2] is the speed in pixels per tick, with 0
            // meaning 4, so the default velX is 1024. [3] is the palette.
            case 3: {
                if (GameSprite.spawnParams[1] != 0) {
                    this.flags |= 0x1000000;
                }
                this.setAnimation(1);
                this.timer = 20;
                if (GameSprite.spawnParams[0] == 0) {
                    this.state = 0;
                }
                else {
                    this.state = 2;
                }
                if (GameSprite.spawnParams[1] != 0) {
                    this.flags |= 0x1000000;
                    this.velX = -((GameSprite.spawnParams[2] != 0) ? GameSprite.spawnParams[2] : 4) << 8;
                }
                else {
                    this.velX = ((GameSprite.spawnParams[2] != 0) ? GameSprite.spawnParams[2] : 4) << 8;
                }
                this.sheet.paletteIndex = GameSprite.spawnParams[3];
                break;
            }
            case 6: {
                // Raw value, not 8.8. updateExplosive compares timer against it as the trigger
                // threshold, and 0 marks the sprite as armed from the start.
                this.velX = GameSprite.spawnParams[0];
                this.enabled = (this.velX == 0);
                if (!this.enabled) {
                    this.flags |= 0x8000000;
                }
                break;
            }
            // One spawn in four gets variant 1, which render draws as a 2 by 2 dot instead of 1 by
            // 1.
            case 9: {
                this.flags |= 0x20000000;
                this.variant = ((GameCanvas.random.nextInt() & 0x3) == 0) ? 1 : 0;
                break;
            }
            // spawnParams[0] is the animation, [1] extra flag bits and [2] the palette. params[0]
            // latches once the animation ends, so update removes the sprite on the following tick.
            case 11: {
                this.params[0] = 0;
                this.sheet.paletteIndex = GameSprite.spawnParams[2];
                if (GameSprite.spawnParams != null) {
                    this.setAnimation(GameSprite.spawnParams[0]);
                    this.flags |= GameSprite.spawnParams[1];
                }
                break;
            }
            // Sprite type 18 picks animation 1 or 0 from GameCanvas.secretOpened; any other sprite
            // type reads it from spawnParams[0]. [1] is the start frame, and [3] and [4] go to
            // variant and params[0]. Render hides frame 1.
            case 12: {
                if (spriteType == 18) {
                    if (GameCanvas.secretOpened) {
                        this.setAnimation(1);
                    }
                    else {
                        this.setAnimation(0);
                    }
                }
                else {
                    this.setAnimation(GameSprite.spawnParams[0]);
                }
                this.frame = GameSprite.spawnParams[1];
                this.timer = 1;
                this.variant = GameSprite.spawnParams[3];
                this.params[0] = GameSprite.spawnParams[4];
                break;
            }
            // spawnParams[0] nonzero makes the shot hostile (0x40000000), and [1] is the slot,
            // used as the animation and kept in params[0]. [2] and [3] are the 8.8 velocity, [4]
            // is added to velY each tick, and [5] holds extra flags such as facing.
            case 15: {
                this.setAnimation(GameSprite.spawnParams[1]);
                this.params[0] = GameSprite.spawnParams[1];
                this.velX = GameSprite.spawnParams[2];
                this.velY = GameSprite.spawnParams[3];
                this.params[1] = GameSprite.spawnParams[4];
                this.params[2] = 0;
                this.flags |= 0x20000000;
                this.flags |= GameSprite.spawnParams[5];
                if (GameSprite.spawnParams[0] != 0) {
                    this.flags |= 0x40000000;
                }
                // Each new projectile alerts nearby actors: on-screen 0x40000 actors without the
                // 0x200000 bit that are alive, not running (params[8] 768) and not in state 1.
                // They enter state 19 with a zero counter, so they react only if the player
                // becomes reachable.
                for (int i = 0; i < GameCanvas.actorCount; ++i) {
                    final GameSprite other = GameCanvas.actorSlots[i];
                    if (other != null && (other.type & 0x40000) != 0x0 && (other.type & 0x200000) == 0x0 && other.timer > 0 && other.isOnScreen(0)
                            && other.params[8] != 768 && other.state != 1) {
                        other.params[5] = 0;
                        other.state = 19;
                    }
                }
                // params[5] keeps the spawn x, and the step back by one velocity makes the first
                // update land on the spawn point. updateProjectile tests no hits until the projectile
                // has passed this x.
                this.params[5] = this.posX;
                this.posX -= this.velX;
                this.posY -= this.velY;
                // Lifetime: slot 2 lasts 6 ticks. Other slots last 256 divided by the whole-pixel
                // speed, so velX 2048 (8 px per tick) gives 32 ticks, about 256 px. Under 1 px per
                // tick gives 15 ticks.
                if (GameSprite.spawnParams[1] == 2) {
                    this.timer = 6;
                    break;
                }
                if (this.velX >> 8 != 0) {
                    this.timer = Math.abs(256 / (this.velX >> 8));
                    break;
                }
                this.timer = 15;
                break;
            }
            // spawnParams[0] picks the kind that updatePickup applies. updatePickup only acts in
            // states 31 to 33, so the caller's state decides where it starts.
            case 18: {
                this.variant = GameSprite.spawnParams[0];
                this.setAnimation(0);
                this.timer = 0;
                break;
            }
            // Particle: params[0] and params[1] hold the unjittered position that update advances.
            // spawnParams[0] is the animation, [1] the lifetime in ticks, and [2] and [3] the 8.8
            // velocity. It is always active, so it keeps living off screen.
            case 22: {
                this.params[0] = this.posX;
                this.params[1] = this.posY;
                this.setAnimation(GameSprite.spawnParams[0]);
                this.timer = GameSprite.spawnParams[1];
                this.velX = GameSprite.spawnParams[2];
                this.velY = GameSprite.spawnParams[3];
                this.flags |= 0x20000000;
                break;
            }
            // Starts disabled and facing left, then shares the 2293785 setup below.
            case 26: {
                this.enabled = false;
                this.flags |= 0x1000000;
            }
            // falls through
            case 2293785: {
                // params[2] and params[3] are the base position, to which update adds the offsets
                // params[4] and params[1]. params[6] is an event fired once when timer runs out,
                // and params[5] = 30 is the state taken when state 2 ends. timer is
                // spawnParams[1], or 15 when that is 0.
                this.setAnimation(0);
                this.flags |= 0x20000000;
                if (GameSprite.spawnParams[1] == 0) {
                    this.timer = 15;
                }
                else {
                    this.timer = GameSprite.spawnParams[1];
                }
                this.params[6] = GameSprite.spawnParams[2];
                this.params[2] = this.posX;
                this.params[3] = this.posY;
                this.params[5] = 30;
                break;
            }
            // Enemy. spawnParams[0] and [1] are the left and right patrol limits in pixels, [2]
            // the wait at the left end, [3] the wait at the right end and [4] the movement mode.
            // [5] faces it left, [6] gives hit points, [7] is kept in params[11] and [8] is an
            // initial upward speed.
            case 458754: {
                // Chapters 5 and up use sheet 27; earlier chapters use sheet 28.
                this.spriteType = (GameCanvas.chapter >= 5) ? 27 : 28;
                this.sheet = SpriteSheet.getInstance(this.spriteType);
                // Rounds y to the nearest 16-pixel line and lifts it 1 pixel. For y = 100 px:
                // 25600 + 2048 = 27648, masked to 24576, minus 256 gives 24320, i.e. 95 px.
                this.posY = (this.posY + 2048 & ~0xfff) - 256;
                this.params[0] = GameSprite.spawnParams[0];
                this.params[1] = GameSprite.spawnParams[1];
                this.params[3] = GameSprite.spawnParams[2];
                this.params[2] = GameSprite.spawnParams[3];
                // With no upward speed, the enemy is dropped to the ground at once. count is
                // already 13 after the clearing loop, so stepFall runs at most 87 times.
                if (GameSprite.spawnParams[8] == 0) {
                    // count continues from the params loop above
                    while (this.stepFall() && ++count < 100) {
                    }
                }
                else {
                    // A nonzero spawnParams[8] launches the enemy upward at that many pixels per
                    // tick instead.
                    this.velY = -GameSprite.spawnParams[8] << 8;
                }
                // Lifts the enemy out of any tile it was placed inside.
                this.pushOutOfGround();
                // (r & 3) > 2 holds only for 3, so one enemy in four gets aiFlags 0x4.
                if ((GameCanvas.random.nextInt() & 0x3) > 2) {
                    this.aiFlags |= 0x4;
                }
                // Mode 0 walks at 1 px per tick (params[8] 256), 1 runs at 3 px per tick (768), 2
                // stands still, and 4 becomes a crouched shooter in state 1. Other values leave
                // params[8] at 0.
                switch (GameSprite.spawnParams[4]) {
                    case 0: {
                        this.params[8] = 256;
                        break;
                    }
                    case 1: {
                        this.params[8] = 768;
                        break;
                    }
                    case 2: {
                        this.params[8] = 0;
                        this.setAnimation(0);
                        break;
                    }
                    case 4: {
                        this.params[8] = 0;
                        this.aiFlags |= 0x1;
                        this.setAnimation(10);
                        this.state = 1;
                        break;
                    }
                    default:
                        break;
                }
                // params[6] is stored 3 above the patrol phase. Render subtracts 3 on the first
                // draw, giving phase 3 (walk left) when facing left or phase 1 (walk right)
                // otherwise.
                if (GameSprite.spawnParams[5] != 0) {
                    this.flags |= 0x1000000;
                    this.params[6] = 6;
                }
                else {
                    this.params[6] = 4;
                }
                // Hit points come from spawnParams[6], or 1 when that is zero; unlocks[0] adds 3.
                if (GameSprite.spawnParams[6] != 0) {
                    this.timer = GameSprite.spawnParams[6];
                }
                else {
                    this.timer = 1;
                }
                if (GameCanvas.unlocks[0]) {
                    this.timer += 3;
                }
                // A nonzero params[11] keeps a running enemy's limits centred on it in
                // updateEnemy, and stops falls from moving the patrol limits unless the enemy is
                // walking.
                this.params[11] = GameSprite.spawnParams[7];
                this.params[7] = this.posY;
                // Palette by chapter: 1 and 4 use 0, 2 and 3 use 1, 5 to 7 use 2, and 8 uses 3.
                // Render uses params[10] except during the hit flash.
                switch (GameCanvas.chapter) {
                    case 1:
                    case 4: {
                        this.params[10] = 0;
                        break;
                    }
                    case 2:
                    case 3: {
                        this.params[10] = 1;
                        break;
                    }
                    case 5:
                    case 6:
                    case 7: {
                        this.params[10] = 2;
                        break;
                    }
                    case 8: {
                        this.params[10] = 3;
                        break;
                    }
                    default:
                        break;
                }
                // Enemies with more than 1 hit point draw with the next palette.
                if (this.timer > 1) {
                    ++this.params[10];
                }
                break;
            }
            // Cycling hazard: params[0], [1] and [2] are the frame durations advanceFrame uses for
            // frame 1, frames 0 and 2, and frame 3. params[3] is its tick counter.
            case 1048584: {
                this.params[0] = GameSprite.spawnParams[0];
                this.params[1] = GameSprite.spawnParams[1];
                this.params[2] = GameSprite.spawnParams[2];
                this.params[4] = GameSprite.spawnParams[3];
                this.variant = GameSprite.spawnParams[4];
                this.enabled = true;
                // A zero spawnParams[3] gives 48.
                if (this.params[4] == 0) {
                    this.params[4] = 48;
                }
                this.params[3] = 0;
                // Automatic animation is frozen; advanceFrame steps frame itself.
                this.flags |= 0x8000000;
                this.setAnimation(0);
                break;
            }
            // Trigger region: the sprite position is one corner and params[0], params[1] the
            // opposite corner, converted from pixels to 8.8. params[2] is the event or checkpoint
            // id, [3] the text trigger or second checkpoint argument, and [4] nonzero makes it
            // one-shot. spawnParams[6] nonzero starts it disabled, and [7] keeps it always active.
            case 1048590: {
                this.params[0] = GameSprite.spawnParams[0] << 8;
                this.params[1] = GameSprite.spawnParams[1] << 8;
                this.params[2] = GameSprite.spawnParams[2];
                this.params[3] = GameSprite.spawnParams[3];
                this.params[4] = GameSprite.spawnParams[4];
                this.enabled = (GameSprite.spawnParams[6] == 0);
                this.params[5] = 0;
                this.variant = GameSprite.spawnParams[5];
                if (GameSprite.spawnParams[7] != 0) {
                    this.flags |= 0x20000000;
                }
                break;
            }
            // params[0] and params[1] are the destination for updateRide, converted from pixels to
            // 8.8. It starts enabled, showing animation 1, when spawnParams[3] is 0.
            case 1048595: {
                this.params[0] = GameSprite.spawnParams[0] << 8;
                this.params[1] = GameSprite.spawnParams[1] << 8;
                this.variant = GameSprite.spawnParams[2];
                this.enabled = (GameSprite.spawnParams[3] == 0);
                this.setAnimation(this.enabled ? 1 : 0);
                break;
            }
            // The x and y arguments double as data: params[0] = x is the tick delay and params[1]
            // = y is the event number that update reads, while the position itself is still set
            // from them.
            case 1048596: {
                this.params[0] = x;
                this.params[1] = y;
                this.params[2] = GameSprite.spawnParams[0];
                this.enabled = (GameSprite.spawnParams[2] != 0);
                this.params[4] = GameSprite.spawnParams[3];
                this.variant = GameSprite.spawnParams[1];
                if (this.enabled) {
                    this.flags |= 0x20000000;
                }
                this.timer = 0;
                break;
            }
            // Camera focus: params[0] is the duration in ticks, [1] an event fired on the first
            // tick and [2] the focus mode. It starts disabled.
            case 1048597: {
                this.enabled = false;
                this.params[0] = GameSprite.spawnParams[0];
                this.params[1] = GameSprite.spawnParams[2];
                this.params[2] = GameSprite.spawnParams[3];
                this.variant = GameSprite.spawnParams[1];
                this.timer = 0;
                break;
            }
            // Hazard: a nonzero params[1] makes updateHazard toggle it. timer starts at
            // spawnParams[2], so spawns can be staggered within the 31-tick cycle.
            case 1048599: {
                this.enabled = true;
                this.variant = GameSprite.spawnParams[0];
                this.params[1] = GameSprite.spawnParams[1];
                this.timer = GameSprite.spawnParams[2];
                break;
            }
            // Pushable block; timer 9999 keeps it alive for the timer > 0 tests. spawnParams[0] ==
            // 0 turns it into type 1048581, on frame 1 and disabled. update has no branch for that
            // type, so such a block never runs pushNeighbors.
            case 1179653: {
                this.timer = 9999;
                this.setAnimation(0);
                if (GameSprite.spawnParams[0] == 0) {
                    this.frame = 1;
                    this.type = 1048581;
                    this.enabled = false;
                }
                else {
                    this.enabled = true;
                }
                this.variant = GameSprite.spawnParams[1];
                break;
            }
            // Walker boss: timer is its hit points, params[0] the attack slot for fireAttack, and
            // params[4] an event fired at death. params[5] and params[6] are the x limits
            // converted to 8.8. It starts facing left with a shot planned (params[3] 4) and waits
            // about 60 grounded ticks before its first decision.
            case 2555908: {
                this.setAnimation(0);
                this.timer = GameSprite.spawnParams[0];
                this.params[0] = GameSprite.spawnParams[1];
                this.params[4] = GameSprite.spawnParams[2];
                this.params[5] = GameSprite.spawnParams[3] << 8;
                this.params[6] = GameSprite.spawnParams[4] << 8;
                this.params[3] = 4;
                this.params[2] = 60;
                this.flags |= 0x1000000;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Ignores an index past the table and the index already playing, so replaying the current
     * animation needs animIndex set to -1 first, as updateStanding does for a turn. Otherwise
     * frame and frameTick restart at 0.
     */
    void setAnimation(final int animIndex) {
        if (animIndex > this.sheet.frameRanges.length / 2) {
            return;
        }
        if (animIndex == this.animIndex) {
            return;
        }
        this.animIndex = animIndex;
        this.frameTick = (this.frame = 0);
    }

    /**
     * True only on the last tick of the last frame. With 4 frames of duration 3, that is frame 3
     * with frameTick 2, the tick before renderSprite wraps to frame 0. A duration of 0 makes the
     * whole last frame count.
     */
    boolean isFrameEnd() {
        if (this.frame != this.sheet.frameRanges[this.animIndex * 2] - 1) {
            return false;
        }
        final int row = (this.sheet.frameRanges[this.animIndex * 2 + 1] + this.frame) * 4;
        if (this.sheet.rowData[row + 1] == 0) {
            return true;
        }
        return this.frameTick == ((this.sheet.rowData[row + 1] - 1) & 0xFF);
    }

    /**
     * Each row carries one event: byte 2 names the tick and byte 3 the value. Returns the value
     * only on that tick and 255 otherwise; walking, jumping and shooting code use this to act once
     * per step.
     */
    short getFrameValue() {
        if (this.sheet.rowData[(this.sheet.frameRanges[this.animIndex * 2 + 1] + this.frame) * 4 + 2] == 255) {
            return 255;
        }
        if (this.sheet.rowData[(this.sheet.frameRanges[this.animIndex * 2 + 1] + this.frame) * 4 + 2] != this.frameTick) {
            return 255;
        }
        return (short)(this.sheet.rowData[(this.sheet.frameRanges[this.animIndex * 2 + 1] + this.frame) * 4 + 3] & 0xFF);
    }

    /**
     * Fills this sprite's bounds array with left, top, right and bottom in 8.8 world units, from
     * the current frame's size and origin, mirrored by the facing and vertical-flip bits. Callers
     * must read it before the next getBounds call on the same sprite.
     */
    int[] getBounds() {
        if (this.bounds == null) {
            this.bounds = new int[4];
        }
        if (this.sheet != null) {
            // Row byte 0 is the frame image; multiplied by 4 it gives that image's 4-entry record
            // in frameInfo.
            final int info = (this.sheet.rowData[(this.sheet.frameRanges[this.animIndex * 2 + 1] + this.frame) * 4] & 0xFF) * 4 & 0xFFF;
            // Stored sizes are halved and padded: a stored width of 20 gives 12 px, and a stored
            // origin of 20 gives 11 px.
            final int width = this.sheet.frameInfo[info] * 16 / 32 + 2;
            final int height = this.sheet.frameInfo[info + 1] * 16 / 32 + 2;
            final int originX = this.sheet.frameInfo[info + 2] * 16 / 32 + 1;
            final int originY = this.sheet.frameInfo[info + 3] * 16 / 32 + 1;
            // Facing left mirrors the box around posX. Origin 11 and width 12 give left = posX - 1
            // px and right = posX + 11 px; facing right gives posX - 11 px to posX + 1 px.
            if ((this.flags & 0x1000000) != 0x0) {
                this.bounds[0] = this.posX + (originX << 8) - (width << 8);
                this.bounds[2] = this.posX + (originX << 8);
            }
            else {
                this.bounds[0] = this.posX - (originX << 8);
                this.bounds[2] = this.posX - (originX << 8) + (width << 8);
            }
            // Flag 0x2000000 flips the box around posY the same way.
            if ((this.flags & 0x2000000) != 0x0) {
                this.bounds[1] = this.posY + (originY << 8) - (height << 8);
                this.bounds[3] = this.posY + (originY << 8);
            }
            else {
                this.bounds[1] = this.posY - (originY << 8);
                this.bounds[3] = this.posY - (originY << 8) + (height << 8);
            }
            // Type 1048595 reaches one extra width to the right; types 2293785 and 26 reach 21 px
            // lower.
            if (this.type == 1048595) {
                this.bounds[2] += width << 8;
            }
            else if (this.type == 2293785 || this.type == 26) {
                this.bounds[3] += 5376;
            }
        }
        else {
            // Without a sheet the box is the point at the position, except for type 1048590, whose
            // box runs to the corner stored in params[0] and params[1].
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            if (this.type == 1048590) {
                this.bounds[2] = this.params[0];
                this.bounds[3] = this.params[1];
            }
            else {
                this.bounds[2] = this.posX;
                this.bounds[3] = this.posY;
            }
        }
        return this.bounds;
    }

    /**
     * Inclusive test on left, top, right, bottom boxes: boxes that only share an edge count as
     * overlapping.
     */
    private static final boolean overlaps(final int[] first, final int[] second) {
        return first[0] <= second[2] && first[2] >= second[0] && first[1] <= second[3] && first[3] >= second[1];
    }

    /**
     * Recomputes the three screen bits from the box in pixels plus the parent offsets. Types with
     * flag 0x20000000 are always fully active, except type 458754, which is culled by position
     * anyway unless it is in state 30 before its animation ends.
     */
    void updateScreenFlags() {
        if ((this.flags & 0x20000000) != 0x0 && this.type != 458754) {
            this.screenFlags = 7;
            return;
        }
        if (this.type == 458754 && this.state == 30 && !this.isFrameEnd()) {
            this.screenFlags = 7;
            return;
        }
        int offsetX = 0;
        int offsetY = 0;
        for (GameSprite owner = this.parent; owner != null; owner = owner.parent) {
            offsetX += owner.posX >> 8;
            offsetY += owner.posY >> 8;
        }
        final int[] bounds = this.getBounds();
        bounds[0] = offsetX + (bounds[0] >> 8) - 128;
        bounds[1] = offsetY + (bounds[1] >> 8) - 128;
        bounds[2] = offsetX + (bounds[2] >> 8);
        bounds[3] = offsetY + (bounds[3] >> 8);
        this.screenFlags = 0;
        if (bounds[0] <= 0 && bounds[2] >= 0 && bounds[1] <= 0 && bounds[3] >= 0) {
            this.screenFlags = 7;
        }
        if ((this.type & 0x40000) != 0x0 && bounds[0] <= 48 && bounds[2] >= -48 && bounds[1] <= 16 && bounds[3] >= -16) {
            this.screenFlags |= 0x1;
        }
        if ((this.type & 0x10000) != 0x0 && bounds[0] <= -8 && bounds[2] >= 8 && bounds[1] <= 0 && bounds[3] >= 0) {
            this.screenFlags |= 0x2;
        }
    }

    boolean isOnScreen(final int kind) {
        if (kind == 1) {
            return (this.screenFlags & 0x1) != 0x0;
        }
        if (kind == 2) {
            return (this.screenFlags & 0x2) != 0x0;
        }
        return (this.screenFlags & 0x4) != 0x0;
    }

    void dropAt(final int x, final int y, final boolean facingLeft) {
        this.type = 1;
        this.timer = 5;
        this.state = 0;
        this.aiFlags = 0;
        this.params[2] = -1;
        this.params[0] = 0;
        this.params[1] = 0;
        this.setAnimation(0);
        this.velX = 0;
        this.velY = 0;
        this.posX = x;
        this.posY = y;
        this.params[3] = this.parent.posY;
        this.flags = (facingLeft ? 16777216 : 0);
        this.flags |= 0x20000000;
        while (this.stepMovement()) {}
        if (GameCanvas.activeActor == this) {
            this.parent.posX = -this.posX + (facingLeft ? 53248 : 8192);
            this.parent.posY = -this.posY + 20480;
        }
    }

    private boolean reachesPlayer(final int y) {
        if (!this.isOnScreen(0)) {
            return false;
        }
        return GameCanvas.activeActor.isPathClear(this.posX, y, (this.flags & 0x1000000) != 0x0);
    }

    boolean isPathClear(final int x, final int y, final boolean facingLeft) {
        final int[] bounds = this.getBounds();
        if (bounds[1] <= y && bounds[3] >= y) {
            if ((facingLeft && x > this.posX) || (!facingLeft && x < this.posX)) {
                if (Math.abs(x - this.posX) >> 8 >= 208) {
                    return false;
                }
                final int steps = ((facingLeft ? (x - bounds[0]) : (bounds[2] - x)) >> 8) + 7 >> 3;
                final int tileX = x >> 11;
                final int tileY = y >> 11;
                if (facingLeft) {
                    for (int i = 0; i < steps && bounds[2] >> 11 < tileX - i; ++i) {
                        if (isBlockingTile(GameCanvas.getTileAt(tileX - i, tileY))) {
                            return false;
                        }
                    }
                    return true;
                }
                for (int i = 0; i < steps && bounds[0] >> 11 < tileX + i; ++i) {
                    if (isBlockingTile(GameCanvas.getTileAt(tileX + i, tileY))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    boolean onHit(final int damage) {
        if (GameCanvas.activeActor.animIndex == 16) {
            return true;
        }
        switch (this.type) {
            case 1: {
                this.receiveDamage(damage);
                return true;
            }
            case 26:
            case 2293785:
                break;
            case 458754: {
                this.applyDamage(damage);
                return true;
            }
            case 2555908: {
                if (damage > 0 && this.state != 30) {
                    if (this.animIndex == 9) {
                        if (this.params[8] == 0) {
                            this.timer -= damage;
                            this.params[8] = 2;
                            this.velX = 0;
                            this.params[2] = 0;
                            this.setAnimation(0);
                            this.state = 0;
                        }
                        return false;
                    }
                    if ((this.aiFlags & 0x10) == 0x0 && GameSprite.cooldown <= 0) {
                        this.setAnimation(3);
                        this.state = 4;
                    }
                    if ((GameCanvas.random.nextInt() & 0x3) == 0x0) {
                        this.params[3] = (((GameCanvas.random.nextInt() & 0x3) == 0x0) ? 1 : 10);
                    }
                    if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                        GameCanvas.playSound(9);
                    }
                    break;
                }
                return false;
            }
            default: {
                return true;
            }
        }
        if (GameCanvas.chapter == 1 && this.posX < 256000) {
            return false;
        }
        if (damage <= 0) {
            return false;
        }
        if (this.params[8] == 0) {
            this.timer -= damage;
            this.params[8] = 2;
        }
        if (this.type == 26) {
            GameCanvas.hudDrawnFlag = 0;
        }
        return true;
    }

    boolean receiveDamage(final int damage) {
        // params[0] grants a 2-tick grace after each hit. Damage of 500 or more ignores it;
        // updateExplosive uses 1000.
        if (this.params[0] != 0 && damage < 500) {
            return true;
        }
        this.params[0] = 2;
        this.timer -= damage;
        this.velX = 0;
        GameCanvas.hudDrawnFlag = 0;
        if (GameCanvas.soundEnabled && this.timer >= 0 && !GameCanvas.deathPending) {
            GameCanvas.playSound(7);
        }
        if (this.animIndex == 6) {
            return false;
        }
        if (this.timer <= 0) {
            if (this.params[2] < 0) {
                this.flags &= 0xF7FFFFFF;
                this.state = 0;
            }
            else {
                this.setAnimation(9);
                this.flags |= 0x8000000;
                this.state = 17;
            }
            return false;
        }
        this.setAnimation(9);
        this.flags &= 0xF7FFFFFF;
        this.state = 11;
        return true;
    }

    private void applyDamage(final int damage) {
        this.flags |= 0x20000000;
        this.flags &= 0xF7FFFFFF;
        this.timer -= Math.max(damage, 0);
        if (this.timer > 0) {
            this.aiFlags |= 0x2;
            if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                GameCanvas.playSound(9);
            }
            this.setAnimation(5);
            this.state = 11;
            // params[5] = 15 starts a counter that state 19 in updateEnemy uses.
            this.params[5] = 15;
        }
        else {
            if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                GameCanvas.playSound(8);
            }
            ++GameCanvas.stats[1];
            this.setAnimation(6);
            --GameCanvas.spawnBurst;
            this.state = 30;
        }
    }

    protected boolean collideWithSprites(final int damage) {
        if (this.timer > 0 && this.animIndex != 5) {
            final int[] bounds = this.getBounds();
            bounds[0] = this.posX - 1536;
            bounds[2] = this.posX + 1536;
            for (int i = 0; i < GameCanvas.actorCount; ++i) {
                final GameSprite other = GameCanvas.actorSlots[i];
                if (other != null && other.isOnScreen(0) && (other.type & 0xC0000) != 0x0 && (this.state != 10 || other.state != 1) && other.timer > 0) {
                    final int[] otherBounds = other.getBounds();
                    otherBounds[0] = other.posX - 1536;
                    otherBounds[2] = other.posX + 1536;
                    if (overlaps(bounds, otherBounds)) {
                        if (other.type == 2555908) {
                            if (other.animIndex == 9) {
                                if ((this.aiFlags & 0x10) != 0x0) {
                                    return false;
                                }
                                this.onHit(1);
                                this.velX = ((bounds[0] > otherBounds[0]) ? 6 : -6) << 8;
                                this.velY = -1792;
                                return true;
                            }
                            other.onHit(damage);
                            return true;
                        }
                        if (this.animIndex != 11) {
                            if (other.params[12] > 0) {
                                --other.params[12];
                                continue;
                            }
                            other.params[12] = 30;
                        }
                        if (this.animIndex == 11 && (this.flags & 0x1000000) == (other.flags & 0x1000000)) {
                            other.onHit(3);
                        }
                        else if (other.animIndex != 5) {
                            other.onHit(damage);
                        }
                        if (other.timer > 0) {
                            if ((this.aiFlags & 0x10) == 0x0) {
                                this.velX = 0;
                                if ((this.aiFlags & 0x1) == 0x0) {
                                    this.setAnimation(0);
                                }
                                this.state = 11;
                            }
                            else if (this.posX - 4096 >= other.posX) {
                                other.onHit(3);
                            }
                            other.velX = ((bounds[0] < otherBounds[0]) ? 6 : -6) << 8;
                            other.velY = -1024;
                            other.flags |= 0x10;
                            if (other.type != 2555908 && other.state != 1) {
                                other.state = 26;
                            }
                        }
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    void update() {
        switch (this.type) {
            case 1: {
                this.updatePlayer();
                break;
            }
            case 3: {
                this.flags |= 0x20000000;
                if (!this.isOnScreen(0)) {
                    --this.timer;
                }
                else {
                    this.timer = 20;
                }
                if (this.timer <= 0) {
                    GameCanvas.removeActor(this);
                }
                switch (this.state) {
                    case 0: {
                        this.setAnimation(1);
                        break;
                    }
                    case 2: {
                        this.setAnimation(0);
                        this.posX += this.velX;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 6: {
                this.updateExplosive();
                break;
            }
            case 9: {
                if (!this.isOnScreen(0)) {
                    GameCanvas.removeActor(this);
                    return;
                }
                this.velX = this.triangleOffset(this.velX, this.timer, 63, 3);
                ++this.timer;
                this.posY += 256;
                break;
            }
            case 11: {
                if (this.params[0] != 0) {
                    GameCanvas.removeActor(this);
                    break;
                }
                if (this.isFrameEnd()) {
                    this.params[0] = 1;
                }
                break;
            }
            case 15: {
                this.updateProjectile();
                break;
            }
            case 18: {
                this.updatePickup();
                break;
            }
            case 22: {
                if (--this.timer <= 0) {
                    GameCanvas.removeActor(this);
                    return;
                }
                this.posX = this.params[0] += this.velX;
                this.posY = this.params[1] += this.velY;
                switch (this.state) {
                    case 31: {
                        this.posX += GameCanvas.random.nextInt() % 6 << 8;
                        this.posY += GameCanvas.random.nextInt() % 6 << 8;
                        break;
                    }
                    case 32: {
                        if ((this.timer & 0x1) == 0x0) {
                            this.flags |= 0x4000000;
                            break;
                        }
                        this.flags &= 0xFBFFFFFF;
                        break;
                    }
                    case 33: {
                        if ((this.timer & 0x3) != 0x0) {
                            this.flags |= 0x4000000;
                            break;
                        }
                        this.flags &= 0xFBFFFFFF;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 26: {
                this.updateFlying();
                break;
            }
            case 458754: {
                this.updateEnemy();
                break;
            }
            case 1048584: {
                this.advanceFrame();
                break;
            }
            case 1048590: {
                this.checkPlayerSighted();
                break;
            }
            case 1048595: {
                this.updateRide();
                break;
            }
            case 1048596: {
                // Timed trigger: after params[0] ticks it fires event params[1] and, if params[2]
                // > 0, shows text trigger params[2]-1. With params[4] 0 it is then removed;
                // otherwise it waits to be re-armed.
                if (this.enabled && GameCanvas.screenState != 18 && GameCanvas.activeActor.timer > 0 && ++this.timer >= this.params[0]) {
                    GameCanvas.triggerEvent(this.params[1]);
                    if (this.params[2] > 0) {
                        GameCanvas.showTextTrigger(this.params[2] - 1);
                    }
                    if (this.params[4] == 0) {
                        GameCanvas.removeActor(this);
                        break;
                    }
                    this.enabled = false;
                    this.timer = 0;
                    break;
                }
                return;
            }
            case 1048597: {
                if (this.enabled && GameCanvas.activeActor.timer > 0) {
                    GameCanvas.focusPoint[0] = this.posX;
                    GameCanvas.focusPoint[1] = this.posY;
                    GameCanvas.focusActive = true;
                    GameCanvas.focusFlags = (this.params[2] == 0) ? 0 : 268435456;
                    if (this.timer == 0 && this.params[1] != 0) {
                        GameCanvas.triggerEvent(this.params[1]);
                    }
                    if (++this.timer < this.params[0]) {
                        return;
                    }
                    if (this.params[2] == 1) {
                        GameCanvas.moveCameraTo(GameCanvas.activeActor.posX, GameCanvas.activeActor.posY);
                    }
                    GameCanvas.focusActive = false;
                    GameCanvas.removeActor(this);
                    break;
                }
                return;
            }
            case 1048599: {
                this.updateHazard();
                break;
            }
            case 1179653: {
                this.pushNeighbors();
                break;
            }
            case 2293785: {
                this.updateCharge();
                break;
            }
            case 2555908: {
                this.updateWalker();
                break;
            }
            default:
                break;
        }
    }

    // Triangle wave over (tick & mask), scaled by step and added to base.
    int triangleOffset(final int base, final int tick, final int mask, final int step) {
        final int period = mask + 1;
        int result;
        if ((tick & mask) == 0x0) {
            result = 0;
        }
        else if ((tick & mask) <= period >> 2) {
            result = base + (tick & mask) * step;
        }
        else if ((tick & mask) <= period * 3 >> 2) {
            result = base + ((period >> 1) - (tick & mask)) * step;
        }
        else {
            result = base + ((tick & mask) - period) * step;
        }
        return result;
    }

    void updateWalker() {
        if (this.state == 30 || this.state == 17) {
            return;
        }
        if (this.timer <= 0) {
            if (this.params[4] != 0) {
                GameCanvas.triggerEvent(this.params[4]);
                this.params[4] = 0;
            }
            if (this.stepFall()) {
                this.setAnimation(5);
            }
            else {
                this.setAnimation(6);
                ++GameCanvas.stats[1];
                this.state = 17;
            }
            return;
        }
        if (!this.stepFall() && --this.params[2] < 0) {
            if (GameCanvas.activeActor.posX > this.posX) {
                this.flags &= 0xFEFFFFFF;
            }
            else {
                this.flags |= 0x1000000;
            }
            this.params[2] = 208;
            this.velX = (((this.flags & 0x1000000) != 0x0) ? -768 : 768);
            this.state = this.params[3];
            switch (this.state) {
                case 1: {
                    this.setAnimation(9);
                    break;
                }
                case 4: {
                    this.velX = 0;
                    this.params[2] = 10 + (GameCanvas.random.nextInt() & 0x7);
                    this.setAnimation(3);
                    break;
                }
                case 10: {
                    this.velY = -1536;
                    this.aiFlags |= 0x10;
                    this.setAnimation(7);
                    break;
                }
                default:
                    break;
            }
            final int roll = Math.abs(GameCanvas.random.nextInt() % 7);
            if (roll <= 3) {
                this.params[3] = 4;
            }
            else if (roll <= 5) {
                this.params[3] = 10;
            }
            else {
                this.params[3] = 1;
                GameSprite.cooldown = 15;
            }
        }
        switch (this.state) {
            case 1: {
                if (GameSprite.cooldown > 0) {
                    --GameSprite.cooldown;
                    this.setAnimation(0);
                    return;
                }
                if (GameSprite.cooldown == 0) {
                    GameSprite.cooldown = -1;
                    this.setAnimation(9);
                }
                this.posX += this.velX;
                final int ahead = ((this.flags & 0x1000000) != 0x0) ? -9 : 8;
                if (!isSolidTile(GameCanvas.getTileAtPixel((this.posX >> 8) + ahead, (this.posY >> 8) - 4)) && this.velX != 0) {
                    if (this.frameTick != 0) {
                        GameSprite.spawnParams[0] = 11;
                        GameSprite.spawnParams[1] = 6;
                        GameSprite.spawnParams[2] = 0;
                        GameSprite.spawnParams[3] = -1 - ((GameCanvas.random.nextInt() & 0x3) << 7);
                        spawn(22, 8, this.parent, (this.posX >> 8) + (((this.flags & 0x1000000) != 0x0) ? 16 : -16),
                                (this.posY >> 8) - (GameCanvas.random.nextInt() & 0x3), 30, 2);
                    }
                    break;
                }
                this.velX = 0;
                this.params[2] = 0;
                this.setAnimation(0);
                this.state = 0;
                return;
            }
            case 4: {
                if (GameCanvas.activeActor.posX > this.posX) {
                    this.flags &= 0xFEFFFFFF;
                }
                else {
                    this.flags |= 0x1000000;
                }
                if ((this.params[2] & 0x7) == 0x0) {
                    this.frame = 0;
                    this.frameTick = 0;
                    this.fireAttack(this.params[0], 1, (this.params[0] == 0) ? 1365 : 1024, false);
                }
                break;
            }
            case 10: {
                this.posX += this.velX;
                break;
            }
            default:
                break;
        }
        // params[5] and params[6] are the x limits in 8.8. Hitting one undoes the step, and
        // params[2] = -10 makes the next grounded tick decide again.
        if (this.posX < this.params[5] || this.posX > this.params[6]) {
            this.posX -= this.velX;
            this.velX = 0;
            this.params[2] = -10;
            this.setAnimation(0);
            this.state = 0;
        }
        if ((this.aiFlags & 0x10) != 0x0) {
            this.setAnimation(7);
        }
        else if (this.animIndex == 7) {
            this.params[2] = 0;
            this.setAnimation(0);
        }
    }

    void spawnChild(final int x, final int y, final int lifetime, final boolean facingLeft) {
        GameSprite.spawnParams[0] = 8;
        GameSprite.spawnParams[1] = lifetime;
        GameSprite.spawnParams[2] = 0;
        GameSprite.spawnParams[3] = 0;
        final GameSprite child = spawn(22, 8, this.parent, x, y, 33, 2);
        if (facingLeft) {
            child.flags |= 0x1000000;
        }
    }

    void updateCharge() {
        this.posX = this.params[2] + this.params[4];
        this.posY = this.params[3] + this.params[1];
        if (this.state != 0 && (this.params[0]++ & ((this.timer <= 3) ? 1 : 3)) == 0x0) {
            GameSprite.spawnParams[0] = 11;
            GameSprite.spawnParams[1] = 6;
            GameSprite.spawnParams[2] = (((this.flags & 0x1000000) != 0x0) ? -1 : 1) * (GameCanvas.random.nextInt() & 0x3) << 8;
            GameSprite.spawnParams[3] = -(GameCanvas.random.nextInt() & 0x3) << 8;
            spawn(22, 8, this.parent, (this.posX >> 8) + (((this.flags & 0x1000000) != 0x0) ? -16 : 16), (this.posY >> 8) - 12, 30, 2);
        }
        if (this.timer <= 0) {
            this.flags &= 0xBFFFFFFF;
            this.state = 35;
            this.params[0] = 0;
            this.params[2] += this.params[4] & ~0xff;
            this.params[3] += this.params[1] & ~0xff;
            this.params[1] = 0;
            this.params[4] = 0;
            if (this.params[6] != 0) {
                GameCanvas.triggerEvent(this.params[6]);
                this.params[6] = 0;
                if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                    GameCanvas.playSound(8);
                }
            }
        }
        if (this.timer <= 3) {
            GameSprite.spawnParams[0] = 3;
            GameSprite.spawnParams[1] = 6;
            GameSprite.spawnParams[2] = 0;
            GameSprite.spawnParams[3] = -(GameCanvas.random.nextInt() & 0x3) << 8;
            spawn(22, 8, this.parent, (this.posX >> 8) + GameCanvas.random.nextInt() % 16, (this.posY >> 8) + GameCanvas.random.nextInt() % 8 - 8, 30, 2);
        }
        switch (this.state) {
            case 2: {
                this.params[1] >>= 1;
                this.params[4] >>= 1;
                if (this.params[0] > 10) {
                    this.params[1] &= ~0xff;
                    this.params[4] &= ~0xff;
                    this.velX = 0;
                    this.velY = 0;
                    this.params[0] = 0;
                    this.state = this.params[5];
                }
                break;
            }
            case 4: {
                if (Math.abs(GameCanvas.activeActor.posX - this.posX) < Math.abs(this.velX) << 1 && this.params[7] > 0) {
                    --this.params[7];
                    GameSprite.spawnParams[0] = 0;
                    GameSprite.spawnParams[1] = 9999;
                    GameSprite.spawnParams[2] = 10;
                    GameSprite.spawnParams[3] = 10;
                    GameSprite.spawnParams[4] = 0;
                    GameSprite.spawnParams[5] = 0;
                    GameSprite.spawnParams[6] = 0;
                    GameSprite.spawnParams[7] = 1;
                    GameSprite.spawnParams[8] = 1;
                    this.getBounds();
                    final int spawnX = Math.abs(GameCanvas.cameraX >> 8) + 68;
                    spawn(458754, 27, this.parent, spawnX - 18, this.posY >> 8, 18, 1);
                    GameSprite.spawnParams[5] = 1;
                    spawn(458754, 27, this.parent, spawnX + 30, this.posY >> 8, 18, 1);
                    this.params[2] += this.velX * 3;
                }
            }
            // falls through
            case 31: {
                this.params[1] = this.triangleOffset(this.params[1], this.params[0], 15, 24);
                if (this.params[0] > 40) {
                    this.velX += 256;
                }
                if (this.params[0] > 80) {
                    this.params[0] = 0;
                    this.state = this.params[5];
                }
                this.params[2] += this.velX;
                if (this.velX > 1536) {
                    this.velX = 1536;
                }
                if (this.velX > 0) {
                    this.flags |= 0x1000000;
                }
                else {
                    this.flags &= 0xFEFFFFFF;
                }
                break;
            }
            case 32: {
                this.params[1] = this.triangleOffset(this.params[1], this.params[0], 31, 169);
                int limit = 5376;
                if (GameCanvas.chapter == 5) {
                    limit = 256;
                }
                if (this.params[1] > limit) {
                    this.flags ^= 0x40000000;
                }
                break;
            }
            case 33: {
                int groundY = this.posY;
                final int tileX = this.posX >> 11;
                if ((this.params[0] & 0x3) == 0x0) {
                    int tile = GameCanvas.getTileAt(tileX, groundY >> 11);
                    for (int steps = 0; steps < 128 && !isBlockingTile(tile); tile = GameCanvas.getTileAt(tileX, groundY >> 11), ++steps) {
                        groundY += 256;
                    }
                    final int dustX = (this.posX >> 8) + GameCanvas.random.nextInt() % 16;
                    GameSprite.spawnParams[0] = 11;
                    GameSprite.spawnParams[1] = 10;
                    GameSprite.spawnParams[2] = ((this.flags & 0x1000000) != 0x0) ? (-(GameCanvas.random.nextInt() & 0x3) << 8) : ((GameCanvas.random.nextInt() & 0x3) << 8);
                    GameSprite.spawnParams[3] = 0;
                    spawn(22, 8, this.parent, dustX, groundY >> 8, 30, 2);
                }
                if (this.params[0] <= 96) {
                    this.flags &= 0xFEFFFFFF;
                    this.velX = -1024;
                    if (this.params[0] > 48) {
                        this.params[1] = -this.triangleOffset(-this.params[1], this.params[0] - 48, 31, 160);
                    }
                    else {
                        if (this.params[0] >= 6 && this.params[0] <= 8) {
                            this.spawnChild((-this.parent.posX >> 8) + 128 - (this.params[0] - 5 << 4), (-this.parent.posY >> 8) + 64, 25, true);
                        }
                        this.params[1] = 0;
                        if (this.params[0] < 45) {
                            this.flags ^= 0x40000000;
                        }
                        else {
                            this.flags &= 0xBFFFFFFF;
                        }
                    }
                }
                else {
                    this.flags |= 0x1000000;
                    this.velX = 1024;
                    if (this.params[0] > 144) {
                        this.params[1] = -this.triangleOffset(-this.params[1], this.params[0] - 144, 31, 160);
                    }
                    else {
                        final int phase = this.params[0] - 96;
                        if (phase >= 6 && phase <= 8) {
                            this.spawnChild((-this.parent.posX >> 8) + (phase - 5) * 16, (-this.parent.posY >> 8) + 64, 25, false);
                        }
                        this.params[1] = 0;
                        if (this.params[0] < 141) {
                            this.flags ^= 0x40000000;
                        }
                        else {
                            this.flags &= 0xBFFFFFFF;
                        }
                    }
                    if (this.params[0] > 191) {
                        this.params[0] = 0;
                    }
                }
                this.params[2] += this.velX;
                break;
            }
            case 35: {
                this.params[1] = this.triangleOffset(this.params[1], this.params[0], 15, 24);
                if (this.params[0] > 100) {
                    this.posY = -100;
                    this.state = 0;
                }
                this.velX += 256;
                if (this.velX > 2048) {
                    this.velX = 2048;
                }
                this.velY -= (-this.velY >> 1) + 16;
                if (this.velY < -2048) {
                    this.velY = -2048;
                }
                this.params[2] += this.velX;
                this.params[3] += this.velY;
                break;
            }
            default: {
                this.params[1] = this.triangleOffset(this.params[1], this.params[0], 15, 24);
                break;
            }
        }
        if ((this.flags & 0x40000000) != 0x0) {
            ++GameSprite.tickCount;
            if (GameCanvas.chapter == 1 && GameSprite.tickCount % 2 == 1) {
                return;
            }
            GameSprite.spawnParams[0] = 1;
            GameSprite.spawnParams[1] = 4;
            GameSprite.spawnParams[2] = (((this.flags & 0x1000000) == 0x0) ? -1024 : 1024) << ((this.state == 33) ? 1 : 2);
            GameSprite.spawnParams[3] = 2048;
            GameSprite.spawnParams[4] = 0;
            GameSprite.spawnParams[5] = 0;
            spawn(15, 6, this.parent, (this.posX >> 8) + (((this.flags & 0x1000000) == 0x0) ? -22 : 22), this.posY >> 8, 31, 2);
            if (this.isOnScreen(0)) {
                GameSprite.spawnParams[0] = 9;
                GameSprite.spawnParams[1] = 6;
                GameSprite.spawnParams[2] = 0;
                GameSprite.spawnParams[3] = -768;
                spawn(22, 8, this.parent, (this.posX >> 8) + (((this.flags & 0x1000000) == 0x0) ? -4 : 4) * (6 + (GameCanvas.random.nextInt() & 0x3)), this.posY >> 8, 30, 2);
            }
        }
    }

    void updateFlying() {
        // Player-steered flyer. It does nothing until enabled is set, and a timer of 0 or less
        // only raises deathPending.
        if (!this.enabled) {
            return;
        }
        if (this.timer <= 0) {
            GameCanvas.deathPending = true;
            return;
        }
        if (this.timer <= 3) {
            GameSprite.spawnParams[0] = 3;
            GameSprite.spawnParams[1] = 6;
            GameSprite.spawnParams[2] = 0;
            GameSprite.spawnParams[3] = -(GameCanvas.random.nextInt() & 0x3) << 8;
            spawn(22, 8, this.parent, (this.posX >> 8) + GameCanvas.random.nextInt() % 16, (this.posY >> 8) + GameCanvas.random.nextInt() % 8 - 8, 30, 2);
        }
        if ((this.params[0]++ & 0x1) == 0x0) {
            GameSprite.spawnParams[0] = 11;
            GameSprite.spawnParams[1] = 6;
            GameSprite.spawnParams[2] = (((this.flags & 0x1000000) != 0x0) ? -1 : 1) * (GameCanvas.random.nextInt() & 0x3) << 8;
            GameSprite.spawnParams[3] = -(GameCanvas.random.nextInt() & 0x3) << 8;
            spawn(22, 8, this.parent, (this.posX >> 8) + (((this.flags & 0x1000000) != 0x0) ? -16 : 16), (this.posY >> 8) - 12, 30, 2);
        }
        GameCanvas.heroActor.flags |= 0x4000000;
        GameCanvas.heroActor.params[5] = 770;
        if ((GameCanvas.heldKeys & GameCanvas.keyMaskLeft) != 0x0) {
            this.velX -= 512;
            if (this.velX < -1536) {
                this.velX = -1536;
            }
        }
        if ((GameCanvas.heldKeys & GameCanvas.keyMaskRight) != 0x0) {
            this.velX += 512;
            if (this.velX > 1536) {
                this.velX = 1536;
            }
        }
        if ((GameCanvas.heldKeys & GameCanvas.keyMaskUp) != 0x0) {
            this.velY -= 512;
            if (this.velY < -1536) {
                this.velY = -1536;
            }
        }
        if ((GameCanvas.heldKeys & GameCanvas.keyMaskDown) != 0x0) {
            this.velY += 512;
            if (this.velY > 1536) {
                this.velY = 1536;
            }
        }
        if (this.velX < 0) {
            this.velX += 128;
        }
        else if (this.velX > 0) {
            this.velX -= 128;
        }
        if (this.velY < 0) {
            this.velY += 128;
        }
        else if (this.velY > 0) {
            this.velY -= 128;
        }
        if (this.posX < -GameCanvas.cameraX) {
            this.velX = 256;
        }
        if (this.posX > -GameCanvas.cameraX + 24576) {
            this.velX = -256;
        }
        if (this.posY < -GameCanvas.cameraY + 8192) {
            this.velY = 256;
        }
        if (this.posY > -GameCanvas.cameraY + 28672) {
            this.velY = -256;
        }
        this.posX += this.velX;
        this.posY += this.velY;
        this.posX -= this.params[2];
        this.posY -= this.params[3];
        if (this.params[5] > 0) {
            --this.params[5];
            this.params[2] += this.params[1];
        }
        if (this.params[6] > 0) {
            --this.params[6];
            this.params[3] += this.params[4];
        }
        if ((GameCanvas.heldKeys & GameCanvas.keyMaskSelect) != 0x0) {
            this.flags ^= 0x40000000;
        }
        else {
            this.flags &= 0xBFFFFFFF;
        }
        if ((GameCanvas.pressedKeys & (GameCanvas.keyMaskCrouch | GameCanvas.keyMask7 | GameCanvas.keyMask9)) != 0x0) {
            for (int i = 0; i < GameCanvas.actorCount; ++i) {
                final GameSprite other = GameCanvas.actorSlots[i];
                if (other != null && other.type == 15 && other.params[0] == GameCanvas.selectedSlot) {
                    return;
                }
            }
            GameSprite.spawnParams[0] = 0;
            GameSprite.spawnParams[1] = 3;
            GameSprite.spawnParams[2] = (((this.flags & 0x1000000) != 0x0) ? 2048 : -2048);
            GameSprite.spawnParams[3] = 1024;
            GameSprite.spawnParams[4] = 384;
            GameSprite.spawnParams[5] = (((this.flags & 0x1000000) != 0x0) ? 0 : 16777216);
            spawn(15, 6, this.parent, this.posX >> 8, this.posY >> 8, 31, 2);
        }
        if ((this.flags & 0x40000000) != 0x0) {
            ++GameCanvas.stats[0];
            GameSprite.spawnParams[0] = 0;
            GameSprite.spawnParams[1] = 4;
            GameSprite.spawnParams[2] = (((this.flags & 0x1000000) == 0x0) ? -1024 : 1024) << ((this.state == 33) ? 1 : 2);
            GameSprite.spawnParams[3] = 2048;
            GameSprite.spawnParams[4] = 0;
            GameSprite.spawnParams[5] = 0;
            spawn(15, 6, this.parent, (this.posX >> 8) + (((this.flags & 0x1000000) == 0x0) ? -22 : 22), this.posY >> 8, 31, 2);
            if (this.isOnScreen(0)) {
                GameSprite.spawnParams[0] = 9;
                GameSprite.spawnParams[1] = 4;
                GameSprite.spawnParams[2] = 0;
                GameSprite.spawnParams[3] = -768;
                spawn(22, 8, this.parent, (this.posX >> 8) + (((this.flags & 0x1000000) == 0x0) ? -4 : 4) * (6 + (GameCanvas.random.nextInt() & 0x3)), this.posY >> 8, 30, 2);
            }
        }
    }

    void updatePickup() {
        if (GameCanvas.activeActor == GameCanvas.partnerActor) {
            return;
        }
        switch (this.state) {
            case 31: {
                if (this.stepFall()) {
                    return;
                }
                final int[] bounds = this.getBounds();
                final int[] playerBounds = GameCanvas.activeActor.getBounds();
                playerBounds[0] = GameCanvas.activeActor.posX - 1024;
                playerBounds[2] = GameCanvas.activeActor.posX + 1024;
                if (overlaps(bounds, playerBounds)) {
                    GameCanvas.hudDrawnFlag = 0;
                    if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                        GameCanvas.playSound(0);
                    }
                    this.state = 32;
                    switch (this.variant) {
                        case 1: {
                            GameCanvas.slotEnabled[1] = true;
                            GameCanvas.slotCounts[1] += 32;
                            GameCanvas.selectedSlot = 1;
                            GameCanvas.hudDrawnFlag = 0;
                            break;
                        }
                        case 2: {
                            GameCanvas.slotEnabled[2] = true;
                            GameCanvas.slotCounts[2] += 6;
                            GameCanvas.selectedSlot = 2;
                            GameCanvas.hudDrawnFlag = 0;
                            break;
                        }
                        case 3: {
                            GameCanvas.slotEnabled[3] = true;
                            GameCanvas.slotCounts[3] += 3;
                            GameCanvas.selectedSlot = 3;
                            GameCanvas.hudDrawnFlag = 0;
                            break;
                        }
                        case 4: {
                            GameCanvas.slotCounts[1] += 32;
                            GameCanvas.hudDrawnFlag = 0;
                            break;
                        }
                        case 5: {
                            GameCanvas.slotCounts[2] += 6;
                            GameCanvas.hudDrawnFlag = 0;
                            break;
                        }
                        case 6: {
                            GameCanvas.slotCounts[3] += 3;
                            GameCanvas.hudDrawnFlag = 0;
                            break;
                        }
                        case 7: {
                            GameCanvas.activeActor.timer += 2;
                            if (GameCanvas.activeActor.timer > 5) {
                                GameCanvas.activeActor.timer = 5;
                            }
                            break;
                        }
                        case 8: {
                            GameCanvas.activeActor.timer = 5;
                            break;
                        }
                        case 9: {
                            ++GameCanvas.lives;
                            break;
                        }
                        default:
                            break;
                    }
                }
                this.flags |= 0x20000000;
                break;
            }
            case 32: {
                this.setAnimation(this.variant);
                this.posY -= 768;
                if (this.timer++ > 9) {
                    this.state = 33;
                    this.timer = 0;
                }
                break;
            }
            case 33: {
                if (this.timer++ > 8) {
                    GameCanvas.removeActor(this);
                }
                break;
            }
            default:
                break;
        }
    }

    void updatePlayer() {
        this.flags |= 0x20000000;
        if (this.state != 14 && this.state != 15 && this.state != 9 && (this.params[5] & 0xF) != 0x6 && this.collideWithSprites(0) && this.velY != 0) {
            this.aiFlags |= 0x10;
            this.aiFlags &= ~1;
            this.state = 0;
        }
        --this.params[1];
        if (this.params[1] < 0) {
            this.params[1] = 0;
        }
        --this.params[0];
        if (this.params[0] < 0) {
            this.params[0] = 0;
        }
        GameCanvas.playTimePending = true;
        if (this.state != 17 && (this.posY >> 12) - 3 >= GameCanvas.mapHeight) {
            this.timer = 0;
            this.setAnimation(10);
            this.state = 17;
        }
        if (this == GameCanvas.heroActor && GameCanvas.activeActor == GameCanvas.heroActor && (GameCanvas.pressedKeys & GameCanvas.keyMask0) != 0x0) {
            this.cycleWeapon(1);
        }
        switch (this.state) {
            case 0: {
                if (this.params[5] == 0) {
                    this.updateStanding();
                    break;
                }
                this.updateIdle();
                break;
            }
            case 2: {
                this.moveWithCollision();
                break;
            }
            case 4: {
                this.tryAttack();
                break;
            }
            case 9: {
                GameCanvas.cameraOffset = 4096;
                if (!this.isFrameEnd()) {
                    break;
                }
                this.posX += (((this.flags & 0x1000000) != 0x0) ? -3072 : 2304);
                this.posX &= ~0x7ff;
                this.posX += 1024;
                this.posY -= 8192;
                final int tile = GameCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) - 2);
                if (tile != -1 && !isBlockingTile(tile)) {
                    this.setAnimation(0);
                }
                else {
                    this.aiFlags |= 0x1;
                    this.setAnimation(3);
                }
                this.state = 0;
                break;
            }
            case 10: {
                if (this.params[5] == 0) {
                    this.updateGroundMove();
                }
                break;
            }
            case 11: {
                if (this.animIndex != 16) {
                    this.stepMovement();
                    if (this.isFrameEnd()) {
                        if ((this.aiFlags & 0x1) != 0x0) {
                            this.setAnimation(3);
                        }
                        else {
                            this.setAnimation(0);
                        }
                        this.posX &= ~0x7ff;
                        this.posX += 1024;
                        this.state = 0;
                    }
                    break;
                }
                ++this.params[4];
                return;
            }
            case 14: {
                if (this.params[5] == 0) {
                    this.updateClimbing();
                }
                break;
            }
            case 15: {
                if (!this.isFrameEnd()) {
                    break;
                }
                this.posY += 7168;
                this.setAnimation(13);
                this.flags |= 0x8000000;
                this.state = 14;
                break;
            }
            case 17: {
                if (this.params[2] > 0) {
                    --this.params[2];
                    this.aiFlags |= 0x10;
                    this.stepMovement();
                    if ((this.aiFlags & 0x10) != 0x0 && (this.posY >> 12) - 3 <= GameCanvas.mapHeight) {
                        break;
                    }
                    this.params[2] = -1;
                    this.setAnimation(10);
                    break;
                }
                // A negative params[2] unfreezes the last animation frame before deathPending is
                // raised.
                if (this.params[2] < 0) {
                    this.flags &= 0xF7FFFFFF;
                }
                GameCanvas.deathPending = true;
                this.velX = 0;
                this.velY = 0;
                break;
            }
            default:
                break;
        }
    }

    private boolean checkLedge(final int tileX, final int tileY) {
        final int tile = GameCanvas.getTileAt(tileX, tileY);
        final int left = GameCanvas.getTileAt(tileX - 1, tileY);
        final int right = GameCanvas.getTileAt(tileX + 1, tileY);
        final int above = GameCanvas.getTileAt(tileX, tileY - 1);
        if ((this.flags & 0x1000000) != 0x0) {
            if (right == 254 || right == 255) {
                return false;
            }
            if (isSolidTile(tile) && !isSolidTile(right) && !isSolidTile(above)) {
                return true;
            }
            final int aboveLeft = GameCanvas.getTileAt(tileX - 1, tileY - 1);
            if (isSolidTile(left) && !isSolidTile(tile) && !isSolidTile(aboveLeft)) {
                this.posX -= 2048;
                return true;
            }
        }
        else {
            if (left == 254 || left == 255) {
                return false;
            }
            if (isSolidTile(tile) && !isSolidTile(left) && !isSolidTile(above)) {
                return true;
            }
            final int aboveRight = GameCanvas.getTileAt(tileX + 1, tileY - 1);
            if (isSolidTile(right) && !isSolidTile(tile) && !isSolidTile(aboveRight)) {
                this.posX += 2048;
                return true;
            }
        }
        return false;
    }

    // Returns true while airborne.
    private boolean stepMovement() {
        if ((this.aiFlags & 0x10) == 0x0) {
            this.posX += this.velX;
            this.params[3] = this.posY;
            final int belowLeft = GameCanvas.getTileAtPixel((this.posX >> 8) - 1, (this.posY >> 8) + 1);
            final int below = GameCanvas.getTileAtPixel(this.posX >> 8, (this.posY >> 8) + 1);
            if (!isBlockingTile(belowLeft) && !isBlockingTile(below)) {
                this.aiFlags |= 0x10;
                this.aiFlags &= ~1;
                this.setAnimation(8);
                return true;
            }
            if (this.state == 11 && (this.animIndex == 8 || this.isFrameEnd())) {
                this.state = 0;
            }
            this.pushOutOfGround();
            return false;
        }
        this.velY += 768;
        if (this.velY > 3840) {
            this.velY = 3840;
        }
        this.posY += this.velY;
        if (this.velY > 2048) {
            final int headLeft = GameCanvas.getTileAtPixel((this.posX >> 8) - 1, (this.posY >> 8) - 8);
            final int head = GameCanvas.getTileAtPixel(this.posX >> 8, (this.posY >> 8) - 8);
            if (isBlockingTile(headLeft) || isBlockingTile(head)) {
                this.posY -= 1792;
            }
        }
        if (this.pushOutOfGround() > 0) {
            this.velY = 0;
            if ((this.aiFlags & 0x10) != 0x0) {
                this.aiFlags &= ~0x10;
                this.flags &= 0xF7FFFFFF;
                if (this.params[3] == -1) {
                    this.setAnimation(12);
                    this.state = 11;
                }
                return true;
            }
        }
        if (this.velX != 0 && this.posY >> 8 < GameCanvas.mapHeight * 16) {
            this.posX += this.velX;
            final int probe = ((this.flags & 0x1000000) != 0x0) ? -7 : 7;
            final int push = (this.velX > 0) ? -256 : 256;
            final int tileY = this.posY >> 11;
            while (true) {
                final int tile = GameCanvas.getTileAt((this.posX >> 8) + probe >> 3, tileY);
                if (!isSolidTile(tile)) {
                    break;
                }
                this.posX += push;
                this.velX = 0;
            }
        }
        if (this.posY - this.params[3] < 20480 && this.frame < 4) {
            final int savedX = this.posX;
            final int savedY = this.posY;
            this.posX += ((this.flags & 0x1000000) != 0x0) ? -1024 : 1024;
            this.posX &= ~0x7ff;
            this.posY &= ~0x7ff;
            this.posY -= 256;
            final boolean upperLedge = this.checkLedge(this.posX >> 11, (this.posY >> 11) - 2);
            final boolean lowerLedge = this.checkLedge(this.posX >> 11, (this.posY >> 11) - 1);
            if (!upperLedge && !lowerLedge) {
                this.posX = savedX;
                this.posY = savedY;
            }
            else {
                if (!lowerLedge) {
                    this.posY -= 2048;
                }
                this.setAnimation(8);
                this.state = 0;
                this.posX += ((this.flags & 0x1000000) != 0x0) ? 3328 : -1280;
                this.posY += 4096;
                this.params[3] = this.posY;
            }
        }
        if (this.posY - this.params[3] >= 4096 && this.collideWithSprites(-1)) {
            this.params[3] = -1;
        }
        return true;
    }

    boolean checkGroundState() {
        final int above = GameCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) - 2);
        if (((GameCanvas.pressedKeys & (GameCanvas.keyMask1 | GameCanvas.keyMask3)) != 0x0 && !isBlockingTile(above))
                || ((this.aiFlags & 0x1) == 0x0 && (GameCanvas.pressedKeys & GameCanvas.keyMaskUp) != 0x0)) {
            GameCanvas.cameraOffset = 0;
            this.aiFlags &= ~1;
            if ((GameCanvas.pressedKeys & GameCanvas.keyMask1) != 0x0) {
                this.flags |= 0x1000000;
            }
            else if ((GameCanvas.pressedKeys & GameCanvas.keyMask3) != 0x0) {
                this.flags &= 0xFEFFFFFF;
            }
            final int left = GameCanvas.getTileAt((this.posX >> 11) - 1, this.posY >> 11);
            final int here = GameCanvas.getTileAt(this.posX >> 11, this.posY >> 11);
            final int right = GameCanvas.getTileAt((this.posX >> 11) + 1, this.posY >> 11);
            if (here == 254) {
                if (left == 254) {
                    this.posX -= 1024;
                }
                else if (right == 254) {
                    this.posX += 1024;
                }
                this.setAnimation(13);
                this.flags |= 0x8000000;
                this.state = 14;
            }
            else {
                final boolean lowLedge = this.checkLedge(this.posX >> 11, (this.posY >> 11) - 1);
                final boolean highLedge = this.checkLedge(this.posX >> 11, (this.posY >> 11) - 3);
                if (!lowLedge && !highLedge) {
                    if ((this.flags & 0x1000000) != 0x0) {
                        if (isSolidTile(left)) {
                            return true;
                        }
                        if (isSolidTile(GameCanvas.getTileAt((this.posX >> 11) - 1, (this.posY >> 11) - 1))) {
                            return true;
                        }
                        if (isSolidTile(GameCanvas.getTileAt((this.posX >> 11) - 1, (this.posY >> 11) - 2))) {
                            return true;
                        }
                    }
                    else {
                        if (isSolidTile(right)) {
                            return true;
                        }
                        if (isSolidTile(GameCanvas.getTileAt((this.posX >> 11) + 1, (this.posY >> 11) - 1))) {
                            return true;
                        }
                        if (isSolidTile(GameCanvas.getTileAt((this.posX >> 11) + 1, (this.posY >> 11) - 2))) {
                            return true;
                        }
                    }
                    this.aiFlags |= 0x10;
                    if (GameCanvas.activeActor == GameCanvas.partnerActor && (GameCanvas.pressedKeys & GameCanvas.keyMaskUpCopy) != 0x0) {
                        return true;
                    }
                    this.setAnimation(5);
                    if (this.params[1] != 0) {
                        this.frame = 1;
                    }
                    this.state = 10;
                }
                else {
                    this.posX &= ~0x7ff;
                    this.posX += ((this.flags & 0x1000000) != 0x0) ? 2560 : -256;
                    if (!highLedge) {
                        this.setAnimation(6);
                        this.state = 9;
                        this.posY += 4096;
                    }
                }
            }
            return true;
        }
        return false;
    }

    void cycleWeapon(final int step) {
        if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
            GameCanvas.playSound(2);
        }
        GameCanvas.hudDrawnFlag = 0;
        do {
            GameCanvas.selectedSlot = (GameCanvas.selectedSlot + step) % 4;
            if (GameCanvas.selectedSlot < 0) {
                GameCanvas.selectedSlot = 3;
            }
        } while (!GameCanvas.slotEnabled[GameCanvas.selectedSlot] || GameCanvas.slotCounts[GameCanvas.selectedSlot] == 0);
    }

    private void updateStanding() {
        GameSprite.pendingJump = false;
        if (this.stepMovement()) {
            return;
        }
        if (this.timer <= 0) {
            this.setAnimation(10);
            this.state = 17;
            return;
        }
        this.velX = 0;
        this.posX &= ~0x7ff;
        this.posX += 1024;
        final int above = GameCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) - 2);
        if (above == -1 || isBlockingTile(above)) {
            this.aiFlags |= 0x1;
        }
        // While the letterbox bars show or move, input is discarded.
        if (GameCanvas.letterboxHeight + GameCanvas.letterboxSpeed > 0) {
            GameCanvas.heldKeys = 0;
            GameCanvas.pressedKeys = 0;
        }
        // Input is ignored until 15 idle ticks have passed since the (re)start.
        if (++GameCanvas.idleTicks < 15) {
            return;
        }
        if ((this.aiFlags & 0x1) != 0x0) {
            GameCanvas.cameraOffset = -2048;
            if (above != -1 && !isBlockingTile(above) && (GameCanvas.heldKeys & GameCanvas.keyMaskUp) != 0x0) {
                this.aiFlags &= ~1;
                GameSprite.pendingJump = true;
                this.setAnimation(0);
                return;
            }
            if ((GameCanvas.pressedKeys & GameCanvas.keyMaskDown) != 0x0) {
                GameCanvas.pressedKeys |= (((this.flags & 0x1000000) == 0x0) ? GameCanvas.keyMask9 : GameCanvas.keyMask7);
                GameCanvas.heldKeys |= (((this.flags & 0x1000000) == 0x0) ? GameCanvas.keyMask9 : GameCanvas.keyMask7);
            }
        }
        else {
            GameCanvas.cameraOffset = 0;
            if ((GameCanvas.heldKeys & GameCanvas.keyMaskDown) != 0x0) {
                final int below = GameCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) + 1);
                if (below != 255) {
                    this.setAnimation(3);
                    this.aiFlags |= 0x1;
                    return;
                }
                final int belowLeft = GameCanvas.getTileAt((this.posX >> 11) - 1, (this.posY >> 11) + 1);
                final int belowRight = GameCanvas.getTileAt((this.posX >> 11) + 1, (this.posY >> 11) + 1);
                if (belowLeft == 255) {
                    this.posX -= 1024;
                }
                else if (belowRight == 255) {
                    this.posX += 1024;
                }
                this.setAnimation(15);
                this.aiFlags &= ~1;
                this.state = 15;
                return;
            }
        }
        if (this.checkGroundState()) {
            return;
        }
        if ((GameCanvas.heldKeys & GameCanvas.keyMaskSelect) != 0x0 && this.state != 14 && ((GameCanvas.pressedKeys & GameCanvas.keyMaskSelect) != 0x0 || GameCanvas.selectedSlot == 1)) {
            this.state = 4;
            this.frame = 0;
            this.frameTick = 0;
            this.tryAttack();
            return;
        }
        // A held keyMaskCrouch key is replaced by keyMask7 or keyMask9 to match the current facing.
        if ((GameCanvas.heldKeys & GameCanvas.keyMaskCrouch) != 0x0) {
            if ((this.flags & 0x1000000) != 0x0) {
                GameCanvas.heldKeys = GameCanvas.keyMask7;
            }
            else {
                GameCanvas.heldKeys = GameCanvas.keyMask9;
            }
        }
        if ((GameCanvas.heldKeys & (GameCanvas.keyMaskLeft | GameCanvas.keyMask7)) != 0x0) {
            if ((GameCanvas.pressedKeys & GameCanvas.keyMask7) == 0x0
                    && ((GameCanvas.pressedKeys & GameCanvas.keyMaskCrouch) == 0x0 || this.turnState != GameCanvas.keyMaskLeft)
                    && ((this.turnState != GameCanvas.keyMaskLeft && this.turnState != GameCanvas.keyMaskRight) || (GameCanvas.heldKeys & GameCanvas.keyMask7) == 0x0)) {
                if ((GameCanvas.pressedKeys & GameCanvas.keyMaskLeft) != 0x0 || (this.turnState == GameCanvas.keyMask7 && (GameCanvas.heldKeys & GameCanvas.keyMaskLeft) != 0x0)) {
                    final int overhead = GameCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) - 2);
                    if ((this.flags & 0x1000000) != 0x0 && overhead != -1 && !isBlockingTile(overhead)) {
                        this.aiFlags &= ~1;
                    }
                    this.turnState = GameCanvas.keyMaskLeft;
                }
            }
            else {
                this.aiFlags |= 0x1;
                this.flags |= 0x1000000;
                this.turnState = GameCanvas.keyMask7;
            }
            this.turnState &= ~(GameCanvas.keyMaskRight | GameCanvas.keyMask9);
            if ((GameCanvas.heldKeys & GameCanvas.keyMask7) != 0x0) {
                this.aiFlags |= 0x1;
            }
            if ((this.flags & 0x1000000) == 0x0) {
                this.flags |= 0x1000000;
                this.animIndex = -1;
                this.setAnimation(((this.aiFlags & 0x1) != 0x0) ? 3 : 0);
                this.state = 11;
                if ((this.aiFlags & 0x1) == 0x0) {
                    this.frame = 1;
                }
                return;
            }
            if (!GameSprite.collideLeft) {
                GameSprite.collideRight = false;
                this.trySteer(true);
            }
            else if ((this.aiFlags & 0x1) != 0x0) {
                this.setAnimation(3);
            }
            else {
                this.setAnimation(0);
            }
            return;
        }
        if ((GameCanvas.heldKeys & (GameCanvas.keyMaskRight | GameCanvas.keyMask9)) != 0x0) {
            if ((GameCanvas.pressedKeys & GameCanvas.keyMask9) == 0x0
                    && ((this.turnState != GameCanvas.keyMaskLeft && this.turnState != GameCanvas.keyMaskRight) || (GameCanvas.heldKeys & GameCanvas.keyMask9) == 0x0)) {
                if ((GameCanvas.pressedKeys & GameCanvas.keyMaskRight) != 0x0 || (this.turnState == GameCanvas.keyMask9 && (GameCanvas.heldKeys & GameCanvas.keyMaskRight) != 0x0)) {
                    final int overhead = GameCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) - 2);
                    if ((this.flags & 0x1000000) == 0x0 && overhead != -1 && !isBlockingTile(overhead)) {
                        this.aiFlags &= ~1;
                    }
                    this.turnState = GameCanvas.keyMaskRight;
                }
            }
            else {
                this.aiFlags |= 0x1;
                this.flags &= 0xFEFFFFFF;
                this.turnState = GameCanvas.keyMask9;
            }
            this.turnState &= ~(GameCanvas.keyMaskLeft | GameCanvas.keyMask7);
            if ((GameCanvas.heldKeys & GameCanvas.keyMask9) != 0x0 || (GameCanvas.heldKeys & GameCanvas.keyMaskCrouch) != 0x0) {
                this.aiFlags |= 0x1;
            }
            if ((this.flags & 0x1000000) != 0x0) {
                this.flags &= 0xFEFFFFFF;
                this.animIndex = -1;
                this.setAnimation(((this.aiFlags & 0x1) != 0x0) ? 3 : 0);
                this.state = 11;
                if ((this.aiFlags & 0x1) == 0x0) {
                    this.frame = 1;
                }
                return;
            }
            if (!GameSprite.collideRight) {
                GameSprite.collideLeft = false;
                this.trySteer(false);
            }
            else if ((this.aiFlags & 0x1) != 0x0) {
                this.aiFlags &= ~1;
                this.setAnimation(3);
            }
            else {
                this.setAnimation(0);
            }
            return;
        }
        this.turnState = 0;
        if ((this.aiFlags & 0x1) != 0x0) {
            this.setAnimation(3);
        }
        else {
            this.setAnimation(0);
        }
    }

    private int findNearestTarget(final boolean anyDirection) {
        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            final GameSprite other = GameCanvas.actorSlots[i];
            if (other != null && (other.type & 0x10000) != 0x0 && other.isOnScreen(0) && other.timer > 0 && Math.abs(other.posY - this.posY) <= 12288) {
                final int distance = other.posX - this.posX;
                if ((anyDirection || (((this.flags & 0x1000000) != 0x0) ? (distance <= 0) : (distance >= 0))) && Math.abs(distance) <= 24576) {
                    return distance;
                }
            }
        }
        return 0;
    }

    private void updateIdle() {
        if ((this.params[5] & ~0x400) == 774) {
            this.setAnimation(16);
            this.velX = 0;
            this.velY = 0;
            if (!this.isFrameEnd()) {
                if ((this.params[5] & 0x400) != 0x0) {
                    this.posY -= 384;
                }
            }
            else if (this == GameCanvas.partnerActor && this.isOnScreen(0) && (++this.params[4] & 0x3) == 0x0) {
                GameSprite.spawnParams[0] = 2;
                GameSprite.spawnParams[1] = 6;
                GameSprite.spawnParams[2] = 0;
                GameSprite.spawnParams[3] = -512;
                spawn(22, 8, this.parent, (this.posX >> 8) - (GameCanvas.random.nextInt() & 0x7), (this.posY >> 8) - 24, 30, 2);
            }
            return;
        }
        if ((this.aiFlags & 0x10) != 0x0) {
            this.setAnimation(0);
        }
        if (this.params[5] == 261 && GameCanvas.letterboxHeight + GameCanvas.letterboxSpeed <= 0) {
            if ((GameCanvas.heldKeys & GameCanvas.keyMaskDown) != 0x0) {
                this.aiFlags |= 0x1;
            }
            if ((GameCanvas.heldKeys & GameCanvas.keyMaskSelect) != 0x0) {
                if ((GameCanvas.pressedKeys & GameCanvas.keyMaskSelect) != 0x0) {
                    this.state = 4;
                    this.frame = 0;
                    this.frameTick = 0;
                    this.tryAttack();
                    return;
                }
                if (this.animIndex == 16) {
                    this.state = 11;
                    return;
                }
            }
            if ((this.aiFlags & 0x1) != 0x0) {
                this.setAnimation(3);
            }
            else {
                this.setAnimation(0);
            }
            return;
        }
        if ((this.params[5] & 0x200) == 0x0 && ((this.params[5] & 0x800) == 0x0 || this != GameCanvas.activeActor || this.findNearestTarget(false) != 0)) {
            final int nearestTarget = this.findNearestTarget(true);
            if (nearestTarget != 0 && (this.params[5] != 2049 || (System.currentTimeMillis() & 0x10L) != 0x0L)) {
                if (nearestTarget > 0) {
                    this.flags &= 0xFEFFFFFF;
                }
                else {
                    this.flags |= 0x1000000;
                }
                this.state = 4;
                this.frame = 0;
                this.frameTick = 0;
                final int selectedSlot = GameCanvas.selectedSlot;
                GameCanvas.selectedSlot = 0;
                this.tryAttack();
                GameCanvas.selectedSlot = selectedSlot;
                return;
            }
        }
        if ((this.params[5] & 0x100) == 0x0) {
            int distance;
            if (this.params[5] == 2051) {
                distance = 65536;
            }
            else if (this.params[5] == 2052) {
                distance = -65536;
            }
            else {
                distance = GameCanvas.activeActor.posX - this.posX;
            }
            if (Math.abs(distance) > 6144) {
                if (distance > 0) {
                    this.flags &= 0xFEFFFFFF;
                }
                else {
                    this.flags |= 0x1000000;
                }
                this.trySteer(distance < 0);
                return;
            }
        }
        if ((this.aiFlags & 0x1) != 0x0) {
            this.setAnimation(3);
        }
        else {
            this.setAnimation(0);
        }
    }

    private void trySteer(final boolean left) {
        final int ahead = left ? -12 : 11;
        if ((this.aiFlags & 0x1) != 0x0) {
            final int tile = GameCanvas.getTileAtPixel((this.posX >> 8) + ahead, (this.posY >> 8) - 4);
            if (isSolidTile(tile) || tile == -1) {
                this.setAnimation(3);
                return;
            }
        }
        else {
            final int lowTile = GameCanvas.getTileAtPixel((this.posX >> 8) + ahead, (this.posY >> 8) - 8);
            final int highTile = GameCanvas.getTileAtPixel((this.posX >> 8) + ahead, (this.posY >> 8) - 16);
            if (isSolidTile(lowTile) || isSolidTile(highTile) || lowTile == -1) {
                this.setAnimation(0);
                return;
            }
        }
        if ((this.aiFlags & 0x1) != 0x0) {
            this.velX = (left ? -1536 : 1536);
            this.state = 2;
            this.moveWithCollision();
        }
        else {
            this.velX = (left ? -1024 : 1024);
            this.state = 2;
            this.moveWithCollision();
        }
    }

    private void moveWithCollision() {
        final int savedVelX = this.velX;
        this.posX += this.velX;
        this.velX = 0;
        if (this.stepMovement()) {
            this.state = 0;
            this.velX = savedVelX >> 1;
            return;
        }
        this.velX = savedVelX;
        if ((this.aiFlags & 0x1) != 0x0) {
            final int ahead = ((this.flags & 0x1000000) != 0x0) ? -9 : 8;
            if (isSolidTile(GameCanvas.getTileAt((this.posX >> 8) + ahead >> 3, (this.posY >> 8) - 4 >> 3))) {
                this.velX = 0;
                this.aiFlags &= ~1;
                this.setAnimation(3);
                this.state = 0;
                return;
            }
            if ((GameCanvas.pressedKeys & GameCanvas.keyMaskUp) == 0x0) {
                GameSprite.pendingJump = true;
            }
            this.setAnimation(11);
            if (this.frameTick != 0) {
                GameSprite.spawnParams[0] = 11;
                GameSprite.spawnParams[1] = 7;
                GameSprite.spawnParams[2] = 0;
                GameSprite.spawnParams[3] = -1 - ((GameCanvas.random.nextInt() & 0x3) << 7);
                spawn(22, 8, this.parent, (this.posX >> 8) + (((this.flags & 0x1000000) != 0x0) ? 16 : -16), (this.posY >> 8) + 4 - (GameCanvas.random.nextInt() & 0x3), 30, 2);
            }
        }
        else {
            final int ahead = ((this.flags & 0x1000000) != 0x0) ? -5 : 4;
            final int lowTile = GameCanvas.getTileAt((this.posX >> 8) + ahead >> 3, (this.posY >> 8) - 8 >> 3);
            final int highTile = GameCanvas.getTileAt((this.posX >> 8) + ahead >> 3, (this.posY >> 8) - 16 >> 3);
            if (isSolidTile(lowTile) || isSolidTile(highTile) || GameSprite.collideLeft || GameSprite.collideRight) {
                this.velX = 0;
                this.setAnimation(0);
                this.state = 0;
                return;
            }
            this.setAnimation(1);
        }
        if (this.getFrameValue() != 255 && ((this.aiFlags & 0x1) != 0x0 || (this.params[5] == 0 && ((GameCanvas.heldKeys & 0x2008) == 0x0 && (this.flags & 0x1000000) != 0x0 || (GameCanvas.heldKeys & 0x8010) == 0x0 && (this.flags & 0x1000000) == 0x0)) || (GameCanvas.activeActor != this && this.params[5] != 0 && ((this.params[5] & 0x800) == 0x0 || this.findNearestTarget(true) != 0 || (this.params[5] == 2049 && Math.abs(GameCanvas.activeActor.posX - this.posX) < 6144))))) {
            this.posX -= this.velX;
            this.velX = 0;
            this.state = 0;
            if (!isBlockingTile(GameCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) - 2))) {
                this.aiFlags &= ~1;
            }
            final int overhead = GameCanvas.getTileAt(this.posX >> 11, (this.posY >> 11) - 3);
            if (this.params[5] == 0 && (GameCanvas.heldKeys & 0x802) != 0x0 && this.aiFlags == 0 && overhead != 248) {
                this.state = 10;
                this.setAnimation(5);
                this.frame = 1;
                return;
            }
        }
        if (this.turnState != GameCanvas.keyMaskRight && this.turnState != GameCanvas.keyMask9) {
            GameSprite.collideRight = false;
        }
        else {
            GameSprite.collideLeft = false;
        }
    }

    private void tryAttack() {
        if (GameCanvas.slotCounts[GameCanvas.selectedSlot] == 0) {
            this.cycleWeapon(1);
            if (GameCanvas.selectedSlot == 0) {
                this.cycleWeapon(-1);
            }
            return;
        }
        if (GameCanvas.selectedSlot == 3 || GameCanvas.selectedSlot == 2) {
            for (int i = 0; i < GameCanvas.actorCount; ++i) {
                final GameSprite other = GameCanvas.actorSlots[i];
                if (other != null && other.type == 15 && other.params[0] == GameCanvas.selectedSlot) {
                    if ((this.aiFlags & 0x1) != 0x0) {
                        this.setAnimation(3);
                    }
                    else {
                        this.setAnimation(0);
                    }
                    this.state = 0;
                    return;
                }
            }
        }
        if (this.frame == 0 && this.frameTick == 0) {
            if (GameCanvas.slotCounts[GameCanvas.selectedSlot] > 0) {
                --GameCanvas.slotCounts[GameCanvas.selectedSlot];
            }
            GameCanvas.hudDrawnFlag = 0;
            if (this.fireAttack(GameCanvas.selectedSlot, 0, 2048, (this.aiFlags & 0x1) != 0x0)) {
                if ((this.aiFlags & 0x1) != 0x0) {
                    this.setAnimation(4);
                }
                else {
                    this.setAnimation(2);
                }
                if (GameCanvas.selectedSlot == 1 && GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                    GameCanvas.playSound(5);
                }
            }
            if (GameCanvas.activeActor == this) {
                ++GameCanvas.stats[0];
            }
        }
        if (!this.isFrameEnd()) {
            return;
        }
        this.state = 0;
    }

    boolean fireAttack(final int slot, final int mode, final int speed, final boolean crouching) {
        boolean fired = true;
        int offsetX;
        int offsetY;
        if (crouching) {
            offsetX = 16;
            offsetY = 12;
        }
        else {
            offsetX = 18;
            offsetY = 19;
        }
        if (slot == 3) {
            offsetX -= 7;
        }
        if ((this.flags & 0x1000000) != 0x0) {
            offsetX = 5 - offsetX;
        }
        switch (slot) {
            case 1: {
                GameSprite.spawnParams[0] = 9;
                GameSprite.spawnParams[1] = 6;
                GameSprite.spawnParams[2] = 0;
                GameSprite.spawnParams[3] = -768;
                spawn(22, 8, this.parent, (this.posX >> 8) + (((this.flags & 0x1000000) != 0x0) ? -4 : 4) * (3 + (GameCanvas.random.nextInt() & 0x3)), (this.posY >> 8) - 20, 30, 2);
                break;
            }
            case 2: {
                if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                    GameSprite.spawnParams[0] = 10;
                    GameSprite.spawnParams[1] = 6;
                    GameSprite.spawnParams[2] = (((this.flags & 0x1000000) != 0x0) ? -8 : 8) << 8;
                    GameSprite.spawnParams[3] = -512;
                    spawn(22, 8, this.parent, (this.posX >> 8) + (((this.flags & 0x1000000) != 0x0) ? -12 : 12), (this.posY >> 8) - offsetY + 1, 30, 2);
                    break;
                }
                GameSprite.spawnParams[0] = 10;
                GameSprite.spawnParams[1] = 6;
                GameSprite.spawnParams[2] = (((this.flags & 0x1000000) != 0x0) ? -8 : 8) << 8;
                GameSprite.spawnParams[3] = -512;
                spawn(22, 8, this.parent, (this.posX >> 8) + (((this.flags & 0x1000000) != 0x0) ? -12 : 12), (this.posY >> 8) - offsetY + 1, 30, 2);
                break;
            }
            default:
                break;
        }
        GameSprite.spawnParams[0] = mode;
        GameSprite.spawnParams[1] = slot;
        GameSprite.spawnParams[2] = 0;
        GameSprite.spawnParams[3] = 0;
        GameSprite.spawnParams[4] = 0;
        GameSprite.spawnParams[5] = (this.flags & 0x1000000);
        switch (slot) {
            case 0: {
                if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                    GameCanvas.playSound(4);
                    GameSprite.spawnParams[2] = (((this.flags & 0x1000000) != 0x0) ? (-speed) : speed);
                    break;
                }
                GameSprite.spawnParams[2] = (((this.flags & 0x1000000) != 0x0) ? (-speed) : speed);
                break;
            }
            case 1: {
                GameSprite.spawnParams[2] = (((this.flags & 0x1000000) != 0x0) ? (-speed) : speed);
                offsetY += (GameCanvas.random.nextInt() >> 4) % 3;
                break;
            }
            case 2: {
                if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                    spawn(15, 6, this.parent, (this.posX >> 8) + offsetX, (this.posY >> 8) - offsetY + 1, 31, 2);
                    GameSprite.spawnParams[5] |= 0x2000000;
                    GameCanvas.playSound(6);
                    break;
                }
                spawn(15, 6, this.parent, (this.posX >> 8) + offsetX, (this.posY >> 8) - offsetY + 1, 31, 2);
                GameSprite.spawnParams[5] |= 0x2000000;
                break;
            }
            case 3: {
                if (crouching) {
                    GameSprite.spawnParams[2] = ((((this.flags & 0x1000000) != 0x0) ? (-speed) : speed) << 1) / 3;
                    GameSprite.spawnParams[3] = -speed;
                    GameSprite.spawnParams[4] = 384;
                }
                else {
                    GameSprite.spawnParams[2] = (((this.flags & 0x1000000) != 0x0) ? (-speed) : speed);
                    GameSprite.spawnParams[3] = -speed / 3;
                    GameSprite.spawnParams[4] = 384;
                }
                if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                    GameCanvas.playSound(-1);
                }
                break;
            }
            default:
                break;
        }
        final int spawnX = (this.posX >> 8) + offsetX;
        final int spawnY = (this.posY >> 8) - offsetY + ((slot == 2) ? 1 : 0);
        final int tile = GameCanvas.getTileAt(spawnX >> 3, spawnY >> 3);
        if (fired) {
            if ((slot != 0 && slot != 1) || (tile != 8 && tile != 248 && tile != 255 && tile != 241)) {
                spawn(15, 6, this.parent, spawnX, spawnY, 31, 2);
            }
            else {
                spawn(15, 6, this.parent, spawnX, spawnY, 32, 2);
            }
        }
        return fired;
    }

    private void updateGroundMove() {
        int snapX = (this.posX & ~0x7ff) + 1024;
        if (GameCanvas.getTileAt(snapX >> 11, this.posY >> 11) == 254) {
            final int left = GameCanvas.getTileAt((snapX >> 11) - 1, this.posY >> 11);
            final int right = GameCanvas.getTileAt((snapX >> 11) + 1, this.posY >> 11);
            if (left == 254) {
                snapX -= 1024;
            }
            else if (right == 254) {
                snapX += 1024;
            }
            this.posX = snapX;
            this.setAnimation(13);
            this.flags |= 0x8000000;
            this.state = 14;
            this.aiFlags &= ~0x10;
            return;
        }
        if (this.getFrameValue() != 255) {
            if ((GameSprite.collideLeft && this.velX <= 0) || (GameSprite.collideRight && this.velX >= 0)) {
                this.velX = (((this.flags & 0x1000000) != 0x0) ? -2048 : 2048);
                return;
            }
            GameSprite.collideRight = false;
            GameSprite.collideLeft = false;
            this.posX += this.velX;
            final int savedX = this.posX;
            final int savedY = this.posY;
            this.posX += (((this.flags & 0x1000000) != 0x0) ? 0 : 768);
            this.posX &= ~0x7ff;
            this.posY &= ~0x7ff;
            this.posY -= 256;
            int ledgeRow;
            for (ledgeRow = 2; ledgeRow >= 0 && !this.checkLedge(this.posX >> 11, (this.posY >> 11) - ledgeRow); --ledgeRow) {}
            if (ledgeRow >= 0) {
                this.velX = 0;
                final int direction = ((this.flags & 0x1000000) != 0x0) ? 1 : -1;
                if (isSolidTile(GameCanvas.getTileAt((this.posX >> 11) + direction, (this.posY >> 11) - ledgeRow + 2)) && this.frame < 6) {
                    this.setAnimation(6);
                    this.state = 9;
                }
                else if (ledgeRow == 0) {
                    this.setAnimation(6);
                    this.state = 9;
                }
                if (ledgeRow >= 0) {
                    this.posX &= ~0x7ff;
                    this.posX += (((this.flags & 0x1000000) != 0x0) ? 3328 : -256);
                    this.posY += 6144 - (8 * ledgeRow << 8);
                    return;
                }
            }
            else {
                this.posX = savedX;
                this.posY = savedY;
            }
        }
        int pixelX = this.posX >> 8;
        final int pixelY = this.posY >> 8;
        final int ahead = ((this.flags & 0x1000000) != 0x0) ? -8 : 8;
        final int highTile = GameCanvas.getTileAtPixel(pixelX + ahead, pixelY - 16);
        int midTile = GameCanvas.getTileAtPixel(pixelX + ahead, pixelY - 8);
        final int lowTile = (this.params[3] <= this.posY) ? highTile : GameCanvas.getTileAtPixel(pixelX + ahead, pixelY);
        if (!isSolidTile(highTile) && !isSolidTile(midTile) && highTile != -1 && midTile != -1 && lowTile != -1) {
            if (this.getFrameValue() == 10) {
                final int tileX = this.posX >> 11;
                if (isBlockingTile(GameCanvas.getTileAt(tileX, (this.posY >> 8) + 1 >> 3))) {
                    for (int tile = GameCanvas.getTileAt(tileX, this.posY >> 11); isBlockingTile(tile); tile = GameCanvas.getTileAt(tileX, this.posY >> 11)) {
                        this.posY -= 256;
                    }
                    this.velX = 0;
                    return;
                }
                this.velX /= 2;
                this.posY += 1280;
                GameCanvas.cameraOffset = 2048;
                this.velY = 2048;
                this.setAnimation(8);
                this.state = 0;
            }
            else if (this.getFrameValue() != 255) {
                this.velX = (((this.flags & 0x1000000) != 0x0) ? -2048 : 2048);
                switch (this.getFrameValue()) {
                    case 1: {
                        this.posY -= 768;
                        break;
                    }
                    case 2:
                    case 3: {
                        this.posY += 256;
                        final int tileX = this.posX >> 11;
                        int tile = GameCanvas.getTileAt(tileX, this.posY >> 11);
                        if (isBlockingTile(tile)) {
                            for (; isBlockingTile(tile); tile = GameCanvas.getTileAt(tileX, this.posY >> 11)) {
                                this.posY -= 256;
                            }
                            this.velX = 0;
                            this.state = 0;
                            this.updateStanding();
                            return;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (this.isFrameEnd() && this.animIndex != 8) {
                this.velX = 0;
                this.state = 0;
                this.setAnimation(0);
            }
            return;
        }
        if (this.velX != 0) {
            int blockedHigh;
            int blockedLow;
            do {
                if (this.velX > 0) {
                    --pixelX;
                }
                else {
                    ++pixelX;
                }
                blockedHigh = GameCanvas.getTileAtPixel(pixelX + ahead, pixelY - 16);
                midTile = GameCanvas.getTileAtPixel(pixelX + ahead, pixelY - 8);
                blockedLow = (this.params[3] <= this.posY) ? blockedHigh : GameCanvas.getTileAtPixel(pixelX + ahead, pixelY);
            } while (isSolidTile(blockedHigh) || isSolidTile(midTile) || isSolidTile(blockedLow) || blockedHigh == -1 || midTile == -1 || blockedLow == -1);
            this.posX = pixelX << 8;
        }
        this.posX &= ~0x7ff;
        this.posX += 1024;
        this.velX = 0;
        this.state = 0;
        this.setAnimation(0);
        this.aiFlags |= 0x10;
    }

    private void updateClimbing() {
        this.velX = 0;
        this.velY = 0;
        if ((GameCanvas.heldKeys & GameCanvas.keyMaskUp) != 0x0) {
            if (GameCanvas.getTileAt(this.posX - 1792 >> 11, (this.posY >> 11) - 2) == 255) {
                final int tile = GameCanvas.getTileAt(this.posX - 1792 >> 11, (this.posY >> 11) - 3);
                if (tile == -1 || isBlockingTile(tile)) {
                    return;
                }
                if ((this.flags & 0x1000000) == 0x0) {
                    this.posX -= 512;
                }
                this.posY -= 5120;
                this.setAnimation(14);
                this.flags &= 0xF7FFFFFF;
                this.state = 11;
            }
            ++this.frame;
            if (this.frame >= this.sheet.frameRanges[this.animIndex * 2]) {
                this.frame = 0;
            }
            this.posY -= 1024;
        }
        else if ((GameCanvas.heldKeys & GameCanvas.keyMaskDown) != 0x0) {
            final int tile = GameCanvas.getTileAt(this.posX - 1792 >> 11, this.posY >> 11);
            if (isBlockingTile(tile) || (tile != 254 && tile != 255 && tile != 14 && tile != 15)) {
                if ((this.flags & 0x1000000) == 0x0) {
                    this.posX -= 512;
                }
                this.flags &= 0xF7FFFFFF;
                this.state = 0;
            }
            --this.frame;
            if (this.frame < 0) {
                this.frame = this.sheet.frameRanges[this.animIndex * 2] - 1;
            }
            this.posY += 1024;
        }
        else if ((GameCanvas.heldKeys & (GameCanvas.keyMask1 | GameCanvas.keyMaskLeft | GameCanvas.keyMask7 | GameCanvas.keyMaskCrouch)) != 0x0) {
            if ((this.flags & 0x1000000) != 0x0) {
                for (int row = 2; row > 0; --row) {
                    if (isSolidTile(GameCanvas.getTileAt(this.posX - 2048 - 1024 >> 11, (this.posY >> 11) - row))) {
                        return;
                    }
                }
                this.posX -= 1536;
                this.velX = -512;
                this.flags &= 0xF7FFFFFF;
                this.state = 0;
                return;
            }
            this.flags |= 0x1000000;
        }
        else if ((GameCanvas.heldKeys & (GameCanvas.keyMask3 | GameCanvas.keyMaskRight | GameCanvas.keyMask9 | GameCanvas.keyMaskCrouch)) != 0x0) {
            if ((this.flags & 0x1000000) == 0x0) {
                for (int row = 2; row > 0; --row) {
                    if (isSolidTile(GameCanvas.getTileAt(this.posX + 2048 >> 11, (this.posY >> 11) - row))) {
                        return;
                    }
                }
                this.posX += 1536;
                this.velX = 512;
                this.flags &= 0xF7FFFFFF;
                this.state = 0;
                return;
            }
            this.flags &= 0xFEFFFFFF;
        }
    }

    private void updateEnemy() {
        if (this.stepFall() && (this.params[11] == 0 || this.params[8] == 256) && this.state == 18) {
            if (this.params[6] == 1) {
                this.posX -= this.params[8];
                this.params[1] = this.posX >> 8;
            }
            else if (this.params[6] == 3) {
                this.posX += this.params[8];
                this.params[0] = this.posX >> 8;
            }
        }
        if (this.params[8] == 768 && this.params[11] != 0) {
            this.params[0] = (this.posX >> 8) - 256;
            this.params[1] = (this.posX >> 8) + 256;
        }
        switch (this.state) {
            case 1: {
                if (this.animIndex == 5) {
                    this.setAnimation(0);
                }
                if (this.animIndex == 3) {
                    if (++this.params[5] > this.params[2]) {
                        this.aiFlags |= 0x1;
                        this.setAnimation(10);
                        this.params[5] = 0;
                    }
                    return;
                }
                if ((this.flags & 0x1000000) == 0x0) {
                    this.flags |= 0x1000000;
                    if (!this.reachesPlayer(this.posY - 4096)) {
                        this.flags &= 0xFEFFFFFF;
                    }
                }
                else {
                    this.flags &= 0xFEFFFFFF;
                    if (!this.reachesPlayer(this.posY - 4096)) {
                        this.flags |= 0x1000000;
                    }
                }
                if (++this.params[5] > this.params[3] && this.reachesPlayer(this.posY - 4096)) {
                    this.params[5] = 0;
                    this.setAnimation(3);
                    this.aiFlags &= ~1;
                    this.tryChase();
                }
                break;
            }
            case 11: {
                if (!this.isFrameEnd()) {
                    break;
                }
                if (this.params[8] == 0) {
                    this.setAnimation(0);
                    return;
                }
                this.flags &= 0xDFFFFFFF;
                this.tryStartAttack();
                break;
            }
            case 18: {
                this.updatePatrol();
                break;
            }
            case 19: {
                if ((this.aiFlags & 0x1) != 0x0) {
                    this.setAnimation(10);
                }
                else {
                    this.setAnimation(0);
                }
                if (!this.reachesPlayer(this.posY - 4096) && !this.reachesPlayer(this.posY - 2048)) {
                    this.params[5] -= 2;
                }
                else {
                    ++this.params[5];
                }
                if (this.params[5] >= 15) {
                    if ((GameCanvas.random.nextInt() & 0x3) > 2) {
                        this.aiFlags |= 0x5;
                    }
                    else {
                        this.aiFlags &= ~5;
                    }
                    this.tryStartAttack();
                    break;
                }
                if (this.params[5] <= 0) {
                    this.aiFlags &= ~5;
                    this.state = 18;
                }
                break;
            }
            case 20: {
                this.tryChase();
                break;
            }
            case 26: {
                this.setAnimation(5);
                this.posX += this.velX;
                this.velX = this.velX * 3 / 4;
                this.posY += this.velY;
                this.velY += 512;
                if (this.velY > 2048) {
                    this.velY = 2048;
                }
                final int contact = this.resolveTerrain();
                if ((contact & 0x8) != 0x0) {
                    if (this.timer <= 0) {
                        this.flags &= 0xF7FFFFFF;
                        this.setAnimation(6);
                        this.state = 30;
                    }
                    else {
                        this.tryStartAttack();
                    }
                }
                else if ((contact & 0x1) != 0x0) {
                    this.flags &= 0xFEFFFFFF;
                }
                else if ((contact & 0x2) != 0x0) {
                    this.flags |= 0x1000000;
                }
                return;
            }
            case 30: {
                if (this.isFrameEnd()) {
                    this.flags &= 0xDFFFFFFF;
                }
                return;
            }
            default:
                break;
        }
        if ((this.aiFlags & 0x10) != 0x0) {
            this.setAnimation(7);
        }
    }

    // Returns true while falling.
    private boolean stepFall() {
        if ((this.aiFlags & 0x10) == 0x0) {
            final int belowLeft = GameCanvas.getTileAtPixel((this.posX >> 8) - 1, (this.posY >> 8) + 1);
            final int below = GameCanvas.getTileAtPixel(this.posX >> 8, (this.posY >> 8) + 1);
            if (isBlockingTile(belowLeft) && isBlockingTile(below)) {
                return false;
            }
            this.aiFlags |= 0x10;
        }
        else {
            this.velY += 128;
            if (this.velY > 3840) {
                this.velY = 3840;
            }
            this.posY += this.velY;
            if (this.velY > 2048) {
                final int headLeft = GameCanvas.getTileAtPixel((this.posX >> 8) - 1, (this.posY >> 8) - 8);
                final int head = GameCanvas.getTileAtPixel(this.posX >> 8, (this.posY >> 8) - 8);
                if (isBlockingTile(headLeft) || isBlockingTile(head)) {
                    this.posY -= 1792;
                }
            }
            if (this.pushOutOfGround() > 0) {
                this.aiFlags &= ~0x10;
                return false;
            }
        }
        return true;
    }

    private void updatePatrol() {
        switch (this.params[6]) {
            case 0: {
                this.setAnimation(0);
                ++this.params[5];
                final int wait = this.params[5] - this.params[3];
                if (wait < 0) {
                    this.flags |= 0x1000000;
                    break;
                }
                if (wait < 2) {
                    this.setAnimation(0);
                    break;
                }
                if (wait < 4) {
                    this.flags &= 0xFEFFFFFF;
                    break;
                }
                this.params[6] = 1;
                break;
            }
            case 1: {
                if (this.params[8] == 0) {
                    this.setAnimation(0);
                    this.state = 30;
                    return;
                }
                this.params[5] = 0;
                final int lowTile = GameCanvas.getTileAtPixel((this.posX >> 8) + 8, (this.posY >> 8) - 8);
                final int highTile = GameCanvas.getTileAtPixel((this.posX >> 8) + 8, (this.posY >> 8) - 16);
                if (!isSolidTile(lowTile) && !isSolidTile(highTile) && this.posX < this.params[1] << 8) {
                    if (this.params[8] == 256) {
                        this.setAnimation(1);
                    }
                    else {
                        this.setAnimation(2);
                    }
                    this.flags &= 0xFEFFFFFF;
                    this.posX += this.params[8];
                    this.pushOutOfGround();
                    break;
                }
                this.params[6] = 2;
                break;
            }
            case 2: {
                this.setAnimation(0);
                ++this.params[5];
                final int wait = this.params[5] - this.params[2];
                if (wait < 0) {
                    this.flags &= 0xFEFFFFFF;
                    break;
                }
                if (wait < 2) {
                    this.setAnimation(0);
                    break;
                }
                if (wait < 4) {
                    this.flags |= 0x1000000;
                    break;
                }
                this.params[6] = 3;
                break;
            }
            case 3: {
                if (this.params[8] == 0) {
                    this.setAnimation(0);
                    this.state = 30;
                    return;
                }
                this.params[5] = 0;
                final int lowTile = GameCanvas.getTileAtPixel((this.posX >> 8) - 8, (this.posY >> 8) - 8);
                final int highTile = GameCanvas.getTileAtPixel((this.posX >> 8) - 8, (this.posY >> 8) - 16);
                if (!isSolidTile(lowTile) && !isSolidTile(highTile) && this.posX > this.params[0] << 8) {
                    if (this.params[8] == 256) {
                        this.setAnimation(1);
                    }
                    else {
                        this.setAnimation(2);
                    }
                    this.flags |= 0x1000000;
                    this.posX -= this.params[8];
                    this.pushOutOfGround();
                    break;
                }
                this.params[6] = 0;
                break;
            }
            default:
                break;
        }
        if (this.params[8] == 256 && this.reachesPlayer(this.posY)) {
            this.params[8] = 768;
            GameSprite.spawnParams[0] = 6;
            GameSprite.spawnParams[1] = 7;
            GameSprite.spawnParams[2] = 0;
            GameSprite.spawnParams[3] = -64;
            spawn(22, 8, this.parent, this.posX >> 8, (this.posY >> 8) - 32, 31, 2);
        }
        if ((this.aiFlags & 0x10) == 0x0 && GameCanvas.activeActor.posY >= this.posY - 6144 && GameCanvas.activeActor.posY <= this.posY + 6144
                && GameCanvas.activeActor.posX >= this.posX - (7 + (GameCanvas.random.nextInt() & 0x3) << 11)
                && GameCanvas.activeActor.posX <= this.posX + (7 + (GameCanvas.random.nextInt() & 0x3) << 11)) {
            this.flags &= 0xF7FFFFFF;
            if (!this.reachesPlayer(this.posY - 4096) && !this.reachesPlayer(this.posY - 2048)) {
                return;
            }
            this.params[5] = GameCanvas.chapter << 1;
            this.state = 19;
        }
    }

    private void tryStartAttack() {
        if (!this.isOnScreen(2)) {
            return;
        }
        if (this.timer <= 0) {
            return;
        }
        if (this.posX > GameCanvas.activeActor.posX) {
            this.flags |= 0x1000000;
        }
        else {
            this.flags &= 0xFEFFFFFF;
        }
        this.state = 20;
        this.flags &= 0xF7FFFFFF;
        if (this.animIndex == 5) {
            this.setAnimation(0);
            this.frame = (GameCanvas.random.nextInt() & 0xF);
            this.state = 19;
            this.aiFlags &= ~1;
        }
        else if (this.animIndex != 3) {
            if ((this.aiFlags & 0x1) == 0x0 && (GameCanvas.chapter <= 3 || (this.aiFlags & 0x4) == 0x0)) {
                this.setAnimation(3);
            }
            else {
                this.aiFlags |= 0x1;
                this.setAnimation(10);
                this.state = 19;
                this.params[5] = 0;
            }
            this.frame = 1;
            this.frameTick = 0;
        }
    }

    private void tryChase() {
        if (this.getFrameValue() != 255 && this.isOnScreen(2)) {
            GameSprite.spawnParams[0] = 1;
            GameSprite.spawnParams[1] = 5;
            GameSprite.spawnParams[2] = (((this.flags & 0x1000000) != 0x0) ? -1024 : 1024);
            GameSprite.spawnParams[3] = 0;
            GameSprite.spawnParams[4] = 0;
            GameSprite.spawnParams[5] = (this.flags & 0x1000000);
            spawn(15, 6, this.parent, (this.posX >> 8) + (((this.flags & 0x1000000) != 0x0) ? -18 : 18), (this.posY >> 8) - 20, 31, 2);
            if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                GameCanvas.playSound(-1);
            }
        }
        if (!this.isFrameEnd()) {
            return;
        }
        if (this.isOnScreen(2)) {
            final int[] playerBounds = GameCanvas.activeActor.getBounds();
            int attempt = 0;
            while (attempt < 2) {
                if (!GameCanvas.activeActor.isPathClear(this.posX, this.posY - 4096, (this.flags & 0x1000000) != 0x0)
                        && !GameCanvas.activeActor.isPathClear(this.posX, this.posY - 2048, (this.flags & 0x1000000) != 0x0)) {
                    this.flags ^= 0x1000000;
                    ++attempt;
                    continue;
                }
                if (playerBounds[1] > this.posY - 4608) {
                    break;
                }
                this.setAnimation(3);
                this.frame = 0;
                this.frameTick = 0;
                return;
            }
        }
        if (this.state != 1) {
            this.params[5] = GameCanvas.chapter << 1;
            this.state = 19;
            this.params[6] = (((this.flags & 0x1000000) != 0x0) ? 3 : 1);
        }
    }

    private void updateExplosive() {
        switch (this.state) {
            case 0: {
                final int[] bounds = this.getBounds();
                final int[] playerBounds = GameCanvas.activeActor.getBounds();
                bounds[0] = this.posX - 512;
                bounds[2] = this.posX + 512;
                playerBounds[0] = GameCanvas.activeActor.posX - 1024;
                playerBounds[2] = GameCanvas.activeActor.posX + 1024;
                boolean touching = overlaps(bounds, playerBounds);
                if (GameCanvas.activeActor.state == 10 || GameCanvas.activeActor.state == 9) {
                    touching = false;
                }
                if (this.timer > 0) {
                    this.flags |= 0x20000000;
                    this.flags &= 0xF7FFFFFF;
                    this.enabled = true;
                    ++this.timer;
                }
                if (touching) {
                    ++this.timer;
                }
                if (this.timer > this.velX) {
                    this.sheet = SpriteSheet.getInstance(0);
                    this.setAnimation(0);
                    this.state = 11;
                    if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                        GameCanvas.playSound(1);
                    }
                    GameSprite.spawnParams[0] = 1;
                    GameSprite.spawnParams[1] = 5;
                    GameSprite.spawnParams[2] = GameCanvas.random.nextInt() % 8 << 8;
                    GameSprite.spawnParams[3] = -1536;
                    spawn(22, 8, this.parent, this.posX >> 8, (this.posY >> 8) - 4, 30, 2).flags |= 0x20000000;
                    GameSprite.spawnParams[1] *= 3;
                    GameSprite.spawnParams[2] /= 3;
                    GameSprite.spawnParams[3] /= 3;
                    spawn(22, 8, this.parent, this.posX >> 8, (this.posY >> 8) - 4, 30, 2);
                    if (touching && GameCanvas.activeActor.state != 17) {
                        GameCanvas.activeActor.velX = (GameCanvas.activeActor.posX > this.posX) ? 1536 : -1536;
                        GameCanvas.activeActor.velY = -2048;
                        GameCanvas.activeActor.params[2] = 100;
                        GameCanvas.activeActor.onHit(1000);
                        GameCanvas.activeActor.setAnimation(10);
                        GameCanvas.activeActor.state = 17;
                    }
                }
                for (int i = 0; i < GameCanvas.actorCount; ++i) {
                    final GameSprite other = GameCanvas.actorSlots[i];
                    if (other != null && (other.type & 0x10000) != 0x0) {
                        final boolean hit = overlaps(bounds, other.getBounds());
                        if (hit) {
                            ++this.timer;
                        }
                        if (this.timer > this.velX && hit) {
                            other.timer = 0;
                            other.state = 26;
                        }
                    }
                }
                break;
            }
            case 11: {
                this.flags |= 0x20000000;
                if (this.isFrameEnd()) {
                    GameCanvas.removeActor(this);
                }
                break;
            }
            default:
                break;
        }
    }

    private void pushNeighbors() {
        final int[] bounds = this.getBounds();
        final int[] playerBounds = GameCanvas.activeActor.getBounds();
        bounds[0] += 2560;
        if (overlaps(bounds, playerBounds)) {
            if (GameCanvas.activeActor.velX != 0) {
                GameSprite.collideLeft = (bounds[0] < GameCanvas.activeActor.posX);
                GameSprite.collideRight = (bounds[0] > GameCanvas.activeActor.posX);
            }
            if (GameCanvas.activeActor.velX != 0) {
                GameCanvas.activeActor.posX = (GameSprite.collideLeft ? (bounds[2] + GameCanvas.activeActor.posX - playerBounds[0] - 256) : (bounds[0] - (playerBounds[2] - GameCanvas.activeActor.posX) - -256));
                GameCanvas.activeActor.posX &= ~0x7ff;
                GameCanvas.activeActor.posX += 1024;
            }
            if ((GameSprite.collideLeft && GameCanvas.activeActor.velX < 0) || (GameSprite.collideRight && GameCanvas.activeActor.velX > 0)) {
                GameCanvas.activeActor.velX = 0;
            }
        }
        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            final GameSprite other = GameCanvas.actorSlots[i];
            if (other != null && (other.type & 0x10000) != 0x0 && other.isOnScreen(0) && overlaps(bounds, other.getBounds())) {
                if (other.state == 18) {
                    if ((other.flags & 0x1000000) == 0x0) {
                        if (other.params[6] == 1) {
                            other.params[6] = 2;
                        }
                    }
                    else if (other.params[6] == 3) {
                        other.params[6] = 0;
                    }
                }
                else {
                    other.posX += ((bounds[0] > other.posX) ? -1024 : 1024);
                    other.velX = 0;
                }
            }
        }
    }

    private void advanceFrame() {
        if (!this.enabled) {
            this.frame = 1;
            return;
        }
        ++this.params[3];
        int duration;
        if (this.frame == 1) {
            duration = this.params[0];
        }
        else if (this.frame == 3) {
            duration = this.params[2];
        }
        else {
            duration = this.params[1];
        }
        if (this.params[3] > duration) {
            this.params[3] = 0;
            ++this.frame;
            if (this.frame > 3) {
                this.frame = 0;
            }
        }
        if (this.frame == 1) {
            duration = this.params[0];
        }
        else if (this.frame == 3) {
            duration = this.params[2];
        }
        else {
            duration = this.params[1];
        }
        while (duration <= 0) {
            this.params[3] = 0;
            ++this.frame;
            if (this.frame > 3) {
                this.frame = 0;
            }
            if (this.frame == 1) {
                duration = this.params[0];
            }
            else if (this.frame == 3) {
                duration = this.params[2];
            }
            else {
                duration = this.params[1];
            }
        }
    }

    private void checkPlayerSighted() {
        if (!this.enabled || GameCanvas.screenState == 18 || GameCanvas.heroActor.timer <= 0 || GameCanvas.activeActor.timer <= 0) {
            this.params[5] = 0;
            return;
        }
        final int[] target;
        if ((GameCanvas.activeActor.params[5] & 0x100) != 0x0) {
            if (GameCanvas.activeActor == GameCanvas.heroActor) {
                target = GameCanvas.partnerActor.getBounds();
            }
            else {
                target = GameCanvas.heroActor.getBounds();
            }
        }
        else {
            target = GameCanvas.activeActor.getBounds();
        }
        final int right = this.params[0] - ((GameCanvas.chapter == 1 && this.params[2] == 1001) ? 6656 : 0);
        final int bottom = this.params[1];
        if (this.params[5] != 0) {
            if (target[0] > right + 4096 || target[2] < this.posX - 4096 || target[1] > bottom + 4096 || target[3] < this.posY - 4096) {
                this.params[5] = 0;
                return;
            }
        }
        else if ((target[0] > right || target[1] > bottom || this.posX - target[2] >= 3600 || target[3] < this.posY || GameCanvas.chapter != 1 || this.params[2] != 1001)
                && (target[0] > right || target[2] < this.posX || target[1] > bottom || target[3] < this.posY)) {
            return;
        }
        if (this.params[5] != 0) {
            return;
        }
        if (GameCanvas.heroActor.animIndex == 2 && GameCanvas.chapter == 1) {
            this.savedFrame = GameCanvas.heroActor.frame;
            return;
        }
        this.params[5] = 1;
        // State 1 fires an event and, if params[3] > 0, shows text trigger params[3]-1. State 2
        // sets the checkpoint instead. params[4] nonzero makes the trigger one-shot.
        switch (this.state) {
            case 1: {
                GameCanvas.triggerEvent(this.params[2]);
                if (this.params[3] > 0) {
                    GameCanvas.showTextTrigger(this.params[3] - 1);
                }
                break;
            }
            case 2: {
                GameCanvas.setCheckpoint(this.params[2], this.params[3], (GameCanvas.activeActor.flags & 0x1000000) != 0x0, ((GameCanvas.activeActor == GameCanvas.heroActor) ? GameCanvas.partnerActor.params[5] : GameCanvas.heroActor.params[5]) == 2049);
                break;
            }
            default:
                break;
        }
        if (this.params[4] != 0) {
            GameCanvas.removeActor(this);
        }
    }

    private void updateHazard() {
        // With params[1] nonzero, the state toggles every 31 ticks between raised (enabled,
        // animation 0) and lowered (animation 1).
        if (this.params[1] != 0) {
            ++this.timer;
            if (!this.enabled) {
                if (this.timer > 30) {
                    this.enabled = true;
                    this.timer = 0;
                    this.setAnimation(0);
                }
            }
            else if (this.timer > 30) {
                this.enabled = false;
                this.timer = 0;
                this.setAnimation(1);
            }
        }
        else if (!this.enabled) {
            this.setAnimation(1);
        }
        else {
            this.setAnimation(0);
        }
        if (this.isOnScreen(0) && this.enabled && GameCanvas.screenState != 18 && GameCanvas.activeActor.timer > 0) {
            final int[] bounds = this.getBounds();
            final int[] playerBounds = GameCanvas.activeActor.getBounds();
            bounds[0] += 2304;
            bounds[2] = bounds[0] + 2048;
            bounds[1] += 2048;
            playerBounds[0] = GameCanvas.activeActor.posX - 1024;
            playerBounds[2] = GameCanvas.activeActor.posX + 1024;
            playerBounds[3] -= 1792;
            if (bounds[0] <= playerBounds[2] && bounds[2] >= playerBounds[0] && bounds[1] <= playerBounds[3] && bounds[3] >= playerBounds[1]) {
                GameCanvas.activeActor.onHit(1);
                GameCanvas.activeActor.aiFlags |= 0x10;
                GameCanvas.activeActor.aiFlags &= ~1;
                GameCanvas.activeActor.setAnimation(9);
                GameCanvas.activeActor.state = 0;
                GameCanvas.activeActor.velX = (((GameCanvas.activeActor.flags & 0x1000000) != 0x0) ? 1024 : -1024);
                GameCanvas.activeActor.velY = -1536;
                if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                    GameCanvas.playSound(-1);
                }
            }
            for (int i = 0; i < GameCanvas.actorCount; ++i) {
                final GameSprite other = GameCanvas.actorSlots[i];
                if (other != null && (other.type & 0x10000) != 0x0 && other.timer > 0 && other.isOnScreen(0)) {
                    final int[] otherBounds = other.getBounds();
                    otherBounds[0] += 1024;
                    otherBounds[2] -= 1024;
                    if (overlaps(bounds, otherBounds)) {
                        other.aiFlags |= 0x10;
                        other.setAnimation(5);
                        other.state = 26;
                        other.velX = ((bounds[0] > other.posX) ? -6 : 6) << 8;
                        other.velY = -1280;
                    }
                }
            }
        }
    }

    private void updateRide() {
        if (GameSprite.pendingJump) {
            return;
        }
        this.setAnimation(0);
        if (!this.enabled) {
            return;
        }
        this.setAnimation(1);
        final int[] playerBounds = GameCanvas.activeActor.getBounds();
        final int[] bounds = this.getBounds();
        bounds[0] += 1792;
        bounds[2] -= 1792;
        if (!overlaps(playerBounds, bounds)) {
            return;
        }
        // Teleports once the active actor has held animation 16 for more than 8 ticks.
        // updatePlayer counts those ticks in params[4].
        if (GameCanvas.activeActor.animIndex == 16 && GameCanvas.activeActor.params[4] > 8) {
            final GameSprite companion = (GameCanvas.activeActor == GameCanvas.heroActor) ? GameCanvas.partnerActor : GameCanvas.heroActor;
            GameCanvas.activeActor.posX = this.params[0];
            GameCanvas.activeActor.posY = this.params[1];
            GameCanvas.activeActor.velX = 0;
            GameCanvas.activeActor.posX &= ~0x7ff;
            GameCanvas.activeActor.posX += 1024;
            GameCanvas.cameraActor.posX = -this.params[0] + 8192;
            GameCanvas.cameraActor.posY = -this.params[1] + 20480;
            GameSprite.collideRight = false;
            GameSprite.collideLeft = false;
            if (GameCanvas.partnerActive && companion.params[5] == 2049) {
                companion.posX = this.params[0];
                companion.posY = this.params[1];
            }
            GameCanvas.activeActor.setAnimation(0);
            GameCanvas.activeActor.state = 0;
            return;
        }
        if (GameCanvas.activeActor.timer > 0 && (GameCanvas.pressedKeys & GameCanvas.keyMaskUp) != 0x0 && GameCanvas.activeActor.animIndex != 16) {
            GameCanvas.cooldown = 0;
            if (Math.abs(GameCanvas.activeActor.posX - this.posX) >> 8 > 8) {
                GameCanvas.activeActor.posX = this.posX;
            }
            GameCanvas.activeActor.aiFlags &= ~1;
            GameCanvas.activeActor.params[4] = 0;
            GameCanvas.activeActor.setAnimation(16);
            GameCanvas.activeActor.state = 11;
        }
    }

    private void updateProjectile() {
        switch (this.state) {
            case 31: {
                if (this.params[0] == 3) {
                    GameSprite.spawnParams[0] = 3;
                    GameSprite.spawnParams[1] = 4;
                    GameSprite.spawnParams[2] = 0;
                    GameSprite.spawnParams[3] = -256;
                    spawn(22, 8, this.parent, this.posX >> 8, (this.posY >> 8) + 4, 30, 2);
                }
                if (--this.timer <= 0) {
                    GameCanvas.removeActor(this);
                    return;
                }
                this.posX += this.velX;
                this.posY += this.velY;
                this.velY += this.params[1];
                if (this.velY > 1500) {
                    this.velY = 1500;
                }
                if (this.velX < 0) {
                    if (this.posX >= this.params[5]) {
                        return;
                    }
                }
                else if (this.velX > 0 && this.posX <= this.params[5]) {
                    return;
                }
                final int[] bounds = this.getBounds();
                if ((this.flags & 0x40000000) != 0x0 && GameCanvas.activeActor.animIndex != 11) {
                    final int[] playerBounds = GameCanvas.activeActor.getBounds();
                    playerBounds[0] = GameCanvas.activeActor.posX - 1024;
                    playerBounds[1] += 2048;
                    playerBounds[2] = GameCanvas.activeActor.posX + 1024;
                    if (overlaps(bounds, playerBounds)) {
                        GameCanvas.activeActor.onHit(1);
                        if (this.params[0] != 2) {
                            this.posX = playerBounds[0] + playerBounds[2] >> 1;
                            this.state = 33;
                            this.params[4] = 1;
                            return;
                        }
                    }
                }
                for (int i = 0; i < 128; ++i) {
                    final GameSprite other = GameCanvas.actorSlots[i];
                    if (other != null && other.isOnScreen(0) && (other.type & 0x20000) != 0x0 && other.timer > 0
                            && ((other.type & 0x10000) == 0x0 || (this.flags & 0x40000000) == 0x0)) {
                        final int[] otherBounds = other.getBounds();
                        if ((other.type & 0x50000) == 327680) {
                            otherBounds[1] += 2048;
                        }
                        if (other.type == 1179653) {
                            otherBounds[0] = other.posX;
                            otherBounds[2] = other.posX + 4096;
                        }
                        if (overlaps(bounds, otherBounds)) {
                            if ((other.type & 0x50000) == 327680) {
                                this.params[4] = 1;
                                if ((this.flags & 0x1000000) == 0x0) {
                                    other.flags |= 0x1000000;
                                }
                                else {
                                    other.flags &= 0xFEFFFFFF;
                                }
                            }
                            if (this.params[0] != 2) {
                                other.onHit((this.params[0] != 3) ? 1 : 5);
                                this.posX = otherBounds[0] + otherBounds[2] >> 1;
                                this.state = 33;
                                break;
                            }
                            if ((other.type & 0x250000) == 327680) {
                                if (other.animIndex != 5 && this.frame < 2) {
                                    other.onHit(3);
                                    other.velX = (((this.flags & 0x1000000) == 0x0) ? 8 : -8) << 8;
                                    other.velY = -1024;
                                    other.flags |= 0x10;
                                    if (this.timer > 0) {
                                        other.setAnimation(5);
                                        other.state = 26;
                                    }
                                }
                                break;
                            }
                            if (this.params[0] == 2) {
                                if (this.frame < 2) {
                                    other.onHit(3);
                                }
                                break;
                            }
                            other.onHit(3);
                            break;
                        }
                    }
                }
                if (this.state == 33) {
                    return;
                }
                if (this.params[0] != 2) {
                    final int tile = GameCanvas.getTileAt(this.posX >> 11, this.posY >> 11);
                    final int edgeTile = GameCanvas.getTileAt((((this.flags & 0x1000000) == 0x0) ? bounds[2] : bounds[0]) >> 11, this.posY >> 11);
                    if (tile != 8 && tile != 248 && tile != 255 && tile != 241 && edgeTile != 8 && edgeTile != 248 && edgeTile != 255 && edgeTile != 241) {
                        break;
                    }
                    int backTile;
                    do {
                        this.posX -= this.velX >> 2;
                        this.posY -= this.velY >> 2;
                        backTile = GameCanvas.getTileAt(this.posX >> 11, this.posY >> 11);
                    } while (backTile == 8 || backTile == 248 || backTile == 255 || backTile == 241);
                    this.state = 32;
                    return;
                }
                break;
            }
            case 32:
            case 33: {
                GameCanvas.removeActor(this);
                if (this.params[0] == 3) {
                    if (GameCanvas.soundEnabled && !GameCanvas.deathPending) {
                        GameCanvas.playSound(1);
                    }
                    GameSprite.spawnParams[0] = 0;
                    GameSprite.spawnParams[1] = 0;
                    GameSprite.spawnParams[2] = 0;
                    GameSprite.spawnParams[3] = 0;
                    for (int i = 0; i < ((GameCanvas.chapter == 5) ? 1 : 3); ++i) {
                        final GameSprite debris = spawn(11, 0, this.parent, (this.posX >> 8) + GameCanvas.random.nextInt() % 16, (this.posY >> 8) + GameCanvas.random.nextInt() % 16, 30, 2);
                        debris.flags |= 0x20000000;
                        debris.frameTick -= i << 1;
                    }
                    GameSprite.spawnParams[0] = 1;
                    GameSprite.spawnParams[1] = 5;
                    GameSprite.spawnParams[3] = -1536;
                    GameSprite.spawnParams[2] = GameCanvas.random.nextInt() % 8 << 8;
                    spawn(22, 8, this.parent, this.posX >> 8, (this.posY >> 8) - 4, 30, 2);
                    GameSprite.spawnParams[1] *= 3;
                    GameSprite.spawnParams[2] /= 3;
                    GameSprite.spawnParams[3] /= 3;
                    spawn(22, 8, this.parent, this.posX >> 8, (this.posY >> 8) - 4, 30, 2);
                    final int[] blastBounds = this.getBounds();
                    blastBounds[0] -= 8192;
                    blastBounds[1] -= 8192;
                    blastBounds[2] += 8192;
                    blastBounds[3] += 8192;
                    for (int i = 0; i < 128; ++i) {
                        final GameSprite other = GameCanvas.actorSlots[i];
                        if (other != null && (other.type & 0x20000) != 0x0 && other.timer > 0
                                && ((other.type & 0x10000) == 0x0 || (this.flags & 0x40000000) == 0x0)) {
                            int[] otherBounds;
                            if (this.layer > other.layer) {
                                other.posX -= other.velX;
                                otherBounds = other.getBounds();
                                other.posX += other.velX;
                            }
                            else {
                                otherBounds = other.getBounds();
                            }
                            if (overlaps(blastBounds, otherBounds)) {
                                if ((other.type & 0x50000) == 327680) {
                                    this.params[4] = 1;
                                    if ((this.flags & 0x1000000) == 0x0) {
                                        other.flags |= 0x1000000;
                                    }
                                    else {
                                        other.flags &= 0xFEFFFFFF;
                                    }
                                }
                                other.onHit(5);
                            }
                        }
                    }
                    break;
                }
                GameSprite.spawnParams[0] = 0;
                GameSprite.spawnParams[1] = (this.flags & 0x1000000) | 0x20000000;
                GameSprite.spawnParams[2] = ((this.params[4] != 0) ? 1 : 0);
                spawn(11, 2, GameCanvas.cameraActor, this.posX >> 8, this.posY >> 8, 30, 2);
                break;
            }
            default:
                break;
        }
    }

    void render(final Graphics graphics) {
        switch (this.type) {
            case 1: {
                if (this.animIndex == 13 && this.frame >= 4) {
                    this.flags ^= 0x1000000;
                }
                if (this.animIndex == 13 && this.frame >= 4) {
                    this.renderSprite(graphics);
                    this.flags ^= 0x1000000;
                    return;
                }
                if (GameCanvas.unlocks[0]) {
                    this.sheet.paletteIndex = 1;
                    break;
                }
                this.sheet.paletteIndex = 0;
                break;
            }
            case 6: {
                if (this.enabled) {
                    this.sheet.paletteIndex = 0;
                    break;
                }
                this.sheet.paletteIndex = 1;
                break;
            }
            case 9: {
                graphics.setColor(16777215);
                graphics.fillRect((this.posX + this.parent.posX >> 8) + (this.velX >> 6), this.posY + this.parent.posY >> 8, 1 + this.variant, 1 + this.variant);
                return;
            }
            case 12: {
                if (this.frame == 1) {
                    this.flags |= 0x4000000;
                    break;
                }
                this.flags &= 0xFBFFFFFF;
                break;
            }
            case 15: {
                if (this.state == 32) {
                    return;
                }
                if ((this.params[0] != 1 && this.params[0] != 0) || this.params[2]++ >= 2) {
                    this.flags &= 0xFBFFFFFF;
                }
                else {
                    this.flags |= 0x4000000;
                }
                if ((this.flags & 0x40000000) != 0x0 && (this.timer & 0x1) == 0x0) {
                    this.sheet.paletteIndex = 2;
                    break;
                }
                if (this.params[0] == 1) {
                    this.sheet.paletteIndex = 0;
                    break;
                }
                this.sheet.paletteIndex = 0;
                break;
            }
            case 18: {
                if (this.getFrameValue() != 255) {
                    if (this.state == 33 && this.timer >= 4) {
                        this.flags |= 0x4000000;
                    }
                    else {
                        this.flags &= 0xFBFFFFFF;
                    }
                }
                else {
                    this.flags &= 0xFBFFFFFF;
                }
                this.renderSprite(graphics);
                this.sheet.paletteIndex = 0;
                return;
            }
            case 22: {
                // fade the palette out over the last frames of life
                if (this.timer <= 4) {
                    for (int i = 1; i < this.sheet.palettes[0].length; ++i) {
                        this.sheet.palettes[0][i] = this.sheet.palettes[0][i] & 0xFFFFFF | this.timer * 255 / 4 << 24;
                    }
                }
                else if ((this.sheet.palettes[0][1] & ~0xFFFFFF) != -16777216) {
                    for (int i = 1; i < this.sheet.palettes[0].length; ++i) {
                        this.sheet.palettes[0][i] |= 0xFF000000;
                    }
                }
                if (this.animIndex == 7 && (this.flags & 0x4000000) == 0x0) {
                    this.sheet.draw(graphics, 40, this.posX >> 8, this.posY >> 8, this.flags);
                }
                break;
            }
            case 26:
            case 2293785: {
                if (this.params[8] > 0) {
                    --this.params[8];
                    this.sheet.paletteIndex = 1;
                }
                else if (this.timer <= 3) {
                    this.sheet.paletteIndex = (((this.params[0] & 0x1) == 0x0) ? ((this.type == 2293785) ? 0 : 3) : 2);
                }
                else {
                    this.sheet.paletteIndex = ((this.type == 2293785) ? 0 : 3);
                }
                final int drawX = (this.posX >> 8) + (this.parent.posX >> 8);
                final int drawY = (this.posY >> 8) + (this.parent.posY >> 8) + (GameCanvas.drawOffsetY >> 8);
                this.sheet.draw(graphics, 16, drawX, drawY, this.flags);
                this.sheet.draw(graphics, (((this.flags & 0x40000000) == 0x0) ? 2 : 3) << 2, drawX, drawY, this.flags);
                this.sheet.draw(graphics, 20, drawX, drawY, this.flags);
                break;
            }
            case 458754: {
                if ((this.aiFlags & 0x2) != 0x0) {
                    this.aiFlags &= ~2;
                    this.sheet.paletteIndex = 4;
                }
                else {
                    this.sheet.paletteIndex = this.params[10];
                }
                if (this.params[6] >= 4) {
                    this.params[6] -= 3;
                }
                if (this.animIndex == 6) {
                    if (this.frame == 0 && this.frameTick == 0) {
                        GameSprite.spawnParams[0] = 0;
                        GameSprite.spawnParams[1] = 10;
                        GameSprite.spawnParams[2] = GameCanvas.random.nextInt() % 2 << 8;
                        GameSprite.spawnParams[3] = -512;
                        spawn(22, 8, this.parent, this.posX >> 8, (this.posY >> 8) - 20, 31, 2);
                    }
                    if (this.getFrameValue() != 255) {
                        this.flags |= 0x4000000;
                    }
                    else {
                        this.flags &= 0xFBFFFFFF;
                    }
                    if (this.isFrameEnd()) {
                        GameCanvas.removeActor(this);
                        return;
                    }
                }
                break;
            }
            case 1048595: {
                this.flags |= 0x1000000;
                this.renderSprite(graphics);
                this.flags &= 0xFEFFFFFF;
                break;
            }
            case 2555908: {
                if (this.params[8] > 0) {
                    --this.params[8];
                    this.sheet.paletteIndex = 4;
                    break;
                }
                this.sheet.paletteIndex = 5;
                break;
            }
            default:
                break;
        }
        this.renderSprite(graphics);
    }

    void renderSprite(final Graphics graphics) {
        if (this.sheet == null) {
            return;
        }
        if ((this.flags & 0x4000000) == 0x0) {
            int drawX = this.posX >> 8;
            int drawY = this.posY >> 8;
            for (GameSprite owner = this.parent; owner != null; owner = owner.parent) {
                drawX += owner.posX >> 8;
                drawY += owner.posY >> 8;
            }
            final int frameIndex = (this.sheet.rowData[(this.sheet.frameRanges[this.animIndex * 2 + 1] + this.frame) * 4] & 0xFF) * 4 & 0xFFF;
            if (this.type == 1048584) {
                if (this.frame == 3) {
                    this.flags |= 0x1000000;
                }
                else {
                    this.flags &= 0xFEFFFFFF;
                }
                if (this.frame == 3) {
                    this.sheet.drawFlagged(graphics, frameIndex, drawX, drawY + GameCanvas.drawOffsetY, this.flags, true);
                }
                else {
                    this.sheet.drawFlagged(graphics, frameIndex, drawX, drawY + GameCanvas.drawOffsetY, this.flags, true);
                }
            }
            else {
                this.sheet.draw(graphics, frameIndex, drawX, drawY + GameCanvas.drawOffsetY, this.flags);
            }
        }
        // advance the animation unless the game is halted
        if ((!GameCanvas.paused && !GameCanvas.stopFlag) || (this.flags & 0x10000000) != 0x0) {
            if ((this.flags & 0x8000000) != 0x0) {
                return;
            }
            final byte duration = this.sheet.rowData[(this.sheet.frameRanges[this.animIndex * 2 + 1] + this.frame) * 4 + 1];
            if (duration == 0) {
                return;
            }
            ++this.frameTick;
            if (duration > this.frameTick) {
                return;
            }
            this.frameTick = 0;
            ++this.frame;
            if (this.sheet.frameRanges[this.animIndex * 2] > this.frame) {
                return;
            }
            this.frame = 0;
        }
    }

    private void scanGround(final int x, final int y) {
        if (this.velX > 0) {
            GameSprite.dirX = -1;
        }
        else if (this.velX < 0) {
            GameSprite.dirX = 1;
        }
        else {
            GameSprite.dirX = 0;
        }
        if (this.velY > 0) {
            GameSprite.dirY = -1;
        }
        else if (this.velY < 0) {
            GameSprite.dirY = 1;
        }
        else {
            GameSprite.dirY = 0;
        }
        GameSprite.scanDist = 1;
        while (GameSprite.scanDist < 16) {
            if (GameSprite.dirX != 0 && GameSprite.dirY != 0) {
                final int verticalLow = GameCanvas.getTileAtPixel(x, y + GameSprite.scanDist * GameSprite.dirY);
                final int verticalHigh = GameCanvas.getTileAtPixel(x, y + GameSprite.scanDist * GameSprite.dirY - 16);
                if ((verticalLow == 0 || (verticalLow != 8 && verticalLow != 248 && verticalLow != 241 && verticalLow != -1 && verticalLow != 255))
                        && (verticalHigh == 0 || (verticalHigh != 8 && verticalHigh != 248 && verticalHigh != 241 && verticalHigh != -1 && verticalHigh != 255))) {
                    GameSprite.dirX = 0;
                    return;
                }
                final int horizontalLow = GameCanvas.getTileAtPixel(x + GameSprite.scanDist * GameSprite.dirX, y);
                final int horizontalHigh = GameCanvas.getTileAtPixel(x + GameSprite.scanDist * GameSprite.dirX, y - 16);
                if ((horizontalLow == 0 || (horizontalLow != 8 && horizontalLow != 248 && horizontalLow != 241 && horizontalLow != -1 && horizontalLow != 255))
                        && (horizontalHigh == 0 || (horizontalHigh != 8 && horizontalHigh != 248 && horizontalHigh != 241 && horizontalHigh != -1 && horizontalHigh != 255))) {
                    GameSprite.dirY = 0;
                    return;
                }
            }
            final int diagonalLow = GameCanvas.getTileAtPixel(x + GameSprite.scanDist * GameSprite.dirX, y + GameSprite.scanDist * GameSprite.dirY);
            final int diagonalHigh = GameCanvas.getTileAtPixel(x + GameSprite.scanDist * GameSprite.dirX, y + GameSprite.scanDist * GameSprite.dirY - 16);
            if ((diagonalLow == 0 || (diagonalLow != 8 && diagonalLow != 248 && diagonalLow != 241 && diagonalLow != -1 && diagonalLow != 255))
                    && (diagonalHigh == 0 || (diagonalHigh != 8 && diagonalHigh != 248 && diagonalHigh != 241 && diagonalHigh != -1 && diagonalHigh != 255))) {
                return;
            }
            ++GameSprite.scanDist;
        }
        GameSprite.scanDist = 0;
    }

    // Bounces off terrain; returns 1/2 for left/right walls, 4 for ceiling, 8 for floor.
    protected int resolveTerrain() {
        final int x = (this.posX >> 8) + ((this.velX < 0) ? -4 : 4);
        final int y = this.posY >> 8;
        final int lowTile = GameCanvas.getTileAtPixel(x, y);
        final int highTile = GameCanvas.getTileAtPixel(x, y - 16);
        if (lowTile == 0 && highTile == 0) {
            return 0;
        }
        if (lowTile != 8 && lowTile != 248 && lowTile != 241 && lowTile != -1 && lowTile != 255 && highTile != 8 && highTile != 248 && highTile != 241 && highTile != -1 && highTile != 255) {
            return 0;
        }
        this.scanGround(x, y);
        if (GameSprite.scanDist == 0) {
            return 0;
        }
        int contact = 0;
        if (GameSprite.dirX == 1) {
            this.velX = -this.velX;
            this.posX += GameSprite.scanDist << 8;
            contact |= 0x1;
        }
        else if (GameSprite.dirX == -1) {
            this.velX = -this.velX;
            this.posX -= GameSprite.scanDist << 8;
            contact |= 0x2;
        }
        if (GameSprite.dirY == 1) {
            this.velY = -this.velY / 2;
            this.posY += GameSprite.scanDist << 8;
            contact |= 0x4;
        }
        else if (GameSprite.dirY == -1) {
            this.velY = 0;
            this.posY -= GameSprite.scanDist << 8;
            contact |= 0x8;
        }
        return contact;
    }

    static boolean isBlockingTile(final int tile) {
        if (tile == 241) {
            return true;
        }
        if (tile == 255) {
            return true;
        }
        if (tile == 248) {
            return true;
        }
        final int low = tile & ~0xf0;
        if (low == 0) {
            return false;
        }
        if (low == 8) {
            return true;
        }
        return false;
    }

    static boolean isSolidTile(final int tile) {
        if (tile == 241) {
            return true;
        }
        if (tile == 248) {
            return true;
        }
        final int low = tile & ~0xf0;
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

    // Moves up until no longer inside blocking tiles; returns the pixels moved.
    private int pushOutOfGround() {
        final int pixelX = this.posX >> 8;
        int pixelY = this.posY >> 8;
        int steps = 0;
        final int leftTile = GameCanvas.getTileAtPixel(pixelX - 1, pixelY);
        final int tile = GameCanvas.getTileAtPixel(pixelX, pixelY);
        if (isBlockingTile(leftTile) || isBlockingTile(tile)) {
            int nextLeft;
            int next;
            do {
                ++steps;
                this.posY -= 256;
                --pixelY;
                nextLeft = GameCanvas.getTileAtPixel(pixelX - 1, pixelY);
                next = GameCanvas.getTileAtPixel(pixelX, pixelY);
            } while ((isBlockingTile(nextLeft) || isBlockingTile(next)) && steps < 512);
        }
        return steps;
    }

    static {
        GameSprite.spawnParams = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        GameSprite.pool = new GameSprite[128];
        GameSprite.free = new boolean[128];
        for (int i = 0; i < 128; ++i) {
            GameSprite.pool[i] = new GameSprite();
            GameSprite.pool[i].poolIndex = i;
            GameSprite.pool[i].bounds = new int[4];
            GameSprite.pool[i].params = new int[13];
            GameSprite.free[i] = true;
        }
        GameSprite.cooldown = 0;
        GameSprite.tickCount = 0;
        GameSprite.pendingJump = false;
        GameSprite.collideLeft = false;
        GameSprite.collideRight = false;
    }
}
