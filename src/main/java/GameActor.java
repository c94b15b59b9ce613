import javax.microedition.lcdui.Graphics;

final class GameActor {
    /**
     * Positions and velocities are 8.8 fixed point, with 256 units per pixel. A tile of 8 pixels
     * is 2048 units, so x >> 8 gives pixels and x >> 11 gives tile columns. Kind values are bit
     * sets as well as ids: 458754 is 0x70002, 2555908 is 0x270004, 2293785 is 0x230019 and 1179653
     * is 0x120005. Tests such as kind & 0x10000 therefore match several kinds at once.
     */
    int x;
    int y;
    int velX;
    int velY;
    int kind;
    /**
     * Flag bits used below: 0x1000000 faces left and mirrors sprite and bounds, and 0x2000000
     * flips vertically. 0x4000000 hides the sprite and 0x8000000 stops the animation from
     * advancing. 0x10000000 lets the animation advance while paused or after game over, and
     * 0x20000000 keeps screenBits at 7. The masks 0xfeffffff, 0xfbffffff, 0xf7ffffff, 0xdfffffff
     * and 0xbfffffff each clear one of these bits.
     */
    int flags;
    int param;
    /**
     * Bit 2, tested by isOnScreen(0), means the bounds overlap the 128 by 128 pixel window at the
     * parent origin. Bits 0 and 1 use a wider or narrower window for certain kinds; see
     * updateScreenBits.
     */
    int screenBits;
    int state;
    /**
     * Bit 0x10 marks an airborne actor. Bit 0x1 selects the alternate stance animations (modes 3, 4
     * and 10). Bit 0x2 asks for a one-paint hit palette on kind 458754.
     */
    int stateBits;
    /**
     * For kinds 1, 458754, 2555908 and 2293785 this is the remaining hit points; other kinds use
     * it as a tick counter.
     */
    int timer;
    SpriteSheet sprite;
    int mode;
    int frame;
    int frameTick;
    int layer;
    int[] bounds;
    /**
     * Several kinds use this as an on/off switch; the visual facing is flag 0x1000000.
     */
    boolean enabled = false;
    // Per-kind data array
    int[] params;
    // Parent actor for offset tracking
    GameActor parent;

    // Results of findWallExit
    static int scanStep, dirX, dirY;

    GameActor() {}

    /**
     * pixelX and pixelY are pixel positions; callers pass (x >> 8) plus an offset. initialState
     * becomes the state, sheetId picks the sprite sheet, layer the paint pass. The actor joins the
     * actor table before the kind-specific setup. The layout of extra differs per kind.
     */
    GameActor(int type, int sheetId, GameActor parentActor, int pixelX, int pixelY, int initialState, int layer, int[] extra) {
        x = pixelX << 8;
        y = pixelY << 8;
        kind = type;
        screenBits = 7;
        state = initialState;
        parent = parentActor;
        sprite = SpriteSheet.getInstance(sheetId);
        bounds = new int[4];
        this.layer = layer;
        XiiiGameCanvas.addActor(this);
        // Kind-specific field setup
        switch (kind) {
        case 1:
            params = new int[6];
            break;
        case 3:
            if (extra[1] != 0) {
                flags |= 0x1000000;
            }
            setMode(0);
            sprite.paletteIndex = extra[3];
            break;
        case 6:
            // For kind 6, velX holds the count threshold compared in updateExplosive, not a
            // speed. A nonzero threshold also freezes the animation.
            enabled = (velX = extra[0]) == 0;
            if (!enabled) {
                flags |= 0x8000000;
            }
            break;
        case 11:
            params = new int[1];
            sprite.paletteIndex = extra[2];
            if (extra != null) {
                setMode(extra[0]);
                flags |= extra[1];
            }
            break;
        case 15: {
            // extra[0] nonzero marks a shot that hits the focus actor (0x40000000). extra[1] is
            // the weapon and mode, extra[2..3] the velocity, extra[4] the gravity added per tick,
            // and extra[5] extra flags such as facing or vertical flip.
            params = new int[6];
            setMode(extra[1]);
            params[0] = extra[1];
            velX = extra[2];
            velY = extra[3];
            params[1] = extra[4];
            flags |= 0x20000000;
            flags |= extra[5];
            if (extra[0] != 0) {
                flags |= 0x40000000;
            }
            // Switch active, visible actors with kind bit 0x40000 into state 19
            for (int i = 0; i < XiiiGameCanvas.MAX_ACTORS; i++) {
                GameActor other = XiiiGameCanvas.actors[i];
                if (other != null && (other.kind & 0x40000) != 0 && (other.kind & 0x200000) == 0 && other.timer > 0 && other.isOnScreen(0)
                    && other.params[8] != 768 && other.state != 1) {
                    other.params[5] = 0;
                    other.state = 19;
                }
            }
            // Store the start X, then step back by one velocity tick
            params[5] = x;
            x -= velX;
            y -= velY;
            // Weapon 2 shots live 4 ticks.
            if (extra[1] == 2) {
                timer = 4;
            } else if ((velX >> 8) != 0) {
                // Lifetime covers about 128 pixels: velX 2048 (8 pixels per tick) gives 16 ticks
                // and velX -1024 gives 32. A negative velX under one pixel shifts to -1 and gives
                // 128 ticks; only 0..255 reaches the 15-tick fallback.
                timer = Math.abs(128 / (velX >> 8));
            } else {
                timer = 15;
            }
            break;
        }
        case 18:
            param = extra[0];
            setMode(0);
            timer = 0;
            break;
        case 22:
            params = new int[2];
            params[0] = x;
            params[1] = y;
            setMode(extra[0]);
            timer = extra[1];
            velX = extra[2];
            velY = extra[3];
            flags |= 0x20000000;
            break;
        case 131084:
            params = new int[1];
            setMode(extra[0]);
            frame = extra[1];
            timer = 1;
            param = extra[3];
            params[0] = extra[4];
            break;
        case 458754: {
            // Rounds y to the nearest multiple of 16 pixels, then lifts it one pixel. Pixel 21 gives
            // 5376 + 2048 = 7424, masked to 4096, minus 256 = 3840, which is pixel 15.
            y = (y + 2048 & ~0xfff) - 256;
            // extra[0] and extra[1] are the left and right patrol limits in pixels. extra[2] and
            // extra[3] are the pause lengths at the left and right ends, also used as state-1
            // timings. extra[4] selects the speed and extra[5] starts the actor facing left.
            // extra[6] gives hit points and extra[7] goes to params[11]. extra[8] is an initial
            // upward speed in pixels per tick.
            params = new int[13];
            params[0] = extra[0];
            params[1] = extra[1];
            params[3] = extra[2];
            params[2] = extra[3];
            if (extra[8] == 0) {
                // let it fall until it lands (at most 100 steps)
                for (int tries = 0; applyGravity() && ++tries < 100; ) {}
                pushOutOfGround();
            } else {
                velY = -extra[8] << 8;
            }
            // (nextInt() & 3) > 2 holds for one value in four.
            if ((XiiiGameCanvas.random.nextInt() & 3) > 2) {
                stateBits |= 4;
            }
            // 0 walks at 256 (1 pixel per tick) and 1 runs at 768 (3 pixels). 2 stands still, and
            // 4 starts in state 1 with the alternate stance. Other values leave params[8] at 0.
            switch (extra[4]) {
            case 0:
                params[8] = 256;
                break;
            case 1:
                params[8] = 768;
                break;
            case 2:
                params[8] = 0;
                setMode(0);
                break;
            case 4:
                params[8] = 0;
                stateBits |= 1;
                setMode(10);
                state = 1;
                break;
            default:
                break;
            }
            if (extra[5] != 0) {
                flags |= 0x1000000;
                // 6 and 4 are not patrol phases yet. The first paint subtracts 3, giving phase 3
                // (walk left) or phase 1 (walk right).
                params[6] = 6;
            } else {
                params[6] = 4;
            }
            if (extra[6] != 0) {
                timer = extra[6];
            } else {
                timer = 1;
            }
            if (XiiiGameCanvas.carnageFlags[0]) {
                // carnageFlags[0] adds three hit points to every such actor.
                timer += 3;
            }
            params[11] = extra[7];
            params[7] = y;
            // Palette variant by chapter, +1 when timer > 1
            switch (XiiiGameCanvas.chapter) {
            case 1:
            case 4:
                params[10] = 0;
                break;
            case 2:
            case 3:
                params[10] = 2;
                break;
            case 5:
            case 6:
                params[10] = 4;
                break;
            case 7:
                params[10] = 6;
                break;
            default:
                break;
            }
            // An actor with more than one hit point uses the next palette, so chapter 3 gives
            // palette 2 or 3.
            if (timer > 1) {
                params[10]++;
            }
            break;
        }
        case 1048584:
            params = new int[6];
            params[0] = extra[0];
            params[1] = extra[1];
            params[2] = extra[2];
            params[4] = extra[3];
            param = extra[4];
            enabled = true;
            // A zero extra[3] falls back to 48 pixels of extra bottom reach in updateScreenBits.
            if (params[4] == 0) {
                params[4] = 48;
            }
            // Frozen because updatePulse steps the frames by hand.
            flags |= 0x8000000;
            setMode(0);
            break;
        case 1048590:
            params = new int[6];
            // params[0..1] are the far corner of the trigger area in fixed point, and x and y are
            // the near corner. getBounds reads them when the sprite is null.
            params[0] = extra[0] << 8;
            params[1] = extra[1] << 8;
            params[2] = extra[2];
            params[3] = extra[3];
            params[4] = extra[4];
            enabled = extra[6] == 0;
            param = extra[5];
            if (extra[7] != 0) {
                flags |= 0x20000000;
            }
            break;
        case 1048595:
            params = new int[2];
            params[0] = extra[0] << 8;
            params[1] = extra[1] << 8;
            param = extra[2];
            enabled = extra[3] == 0;
            setMode(enabled ? 1 : 0);
            break;
        case 1048596:
            params = new int[5];
            params[0] = pixelX;
            params[1] = pixelY;
            params[2] = extra[0];
            enabled = extra[2] != 0;
            params[4] = extra[3];
            param = extra[1];
            if (enabled) {
                flags |= 0x20000000;
            }
            timer = 0;
            break;
        case 1048597:
            params = new int[3];
            enabled = false;
            params[0] = extra[0];
            params[1] = extra[2];
            params[2] = extra[3];
            param = extra[1];
            timer = 0;
            break;
        case 1048599:
            params = new int[3];
            enabled = true;
            param = extra[0];
            params[1] = extra[1];
            timer = extra[2];
            break;
        case 1179653:
            // extra[0] of 0 turns the actor into kind 1048581, which update() has no case for, so
            // it never pushes others.
            timer = 9999;
            setMode(0);
            if (extra[0] == 0) {
                frame = 1;
                kind = 1048581;
                enabled = false;
            } else {
                enabled = true;
            }
            param = extra[1];
            break;
        case 2293785:
            params = new int[9];
            setMode(0);
            flags |= 0x20000000;
            timer = extra[1];
            params[6] = extra[2];
            params[2] = x;
            params[3] = y;
            // params[5] is the state restored after states 2 and 31. params[6] is the event fired
            // when the hit points run out. params[2..3] are the base position.
            params[5] = 30;
            break;
        case 2555908:
            // params[0] is the weapon for fireProjectile, and params[2] the first countdown of 60
            // ticks. params[3] is the first action, 4 (fire). params[5..6] are the walking range,
            // given in pixels and stored in fixed point.
            params = new int[9];
            setMode(0);
            timer = extra[0];
            params[0] = extra[1];
            params[4] = extra[2];
            params[5] = extra[3] << 8;
            params[6] = extra[4] << 8;
            params[3] = 4;
            params[2] = 60;
            flags |= 0x1000000;
            break;
        default:
            break;
        }
    }

    // Sets animation mode if different from current
    void setMode(int newMode) {
        // runGroups holds two ints per mode: the frame count and the first index into
        // runs. Larger modes are ignored and leave the current animation running. Each
        // runs record has 4 bytes: frame index, ticks per frame (0 holds), event tick
        // (255 none) and event value.
        if (newMode > sprite.runGroups.length / 2) {
            return;
        }
        if (newMode == mode) {
            return;
        }
        // Only a real change restarts the animation. Setting mode to -1 first forces a restart of
        // the same mode.
        mode = newMode;
        frame = 0;
        frameTick = 0;
    }

    // Check if animation has reached its last frame and tick
    boolean isFrameDone() {
        // True only on the last frame at its last tick, or on a last frame whose tick count is 0
        // and so never advances.
        if (frame != sprite.runGroups[mode * 2] - 1) {
            return false;
        }
        if (sprite.runs[(sprite.runGroups[mode * 2 + 1] + frame) * 4 + 1] == 0) {
            return true;
        }
        // The bytes are signed, so the tick count minus one is masked back into 0..255 before the
        // compare.
        if (frameTick != ((sprite.runs[(sprite.runGroups[mode * 2 + 1] + frame) * 4 + 1] - 1) & 0xff)) {
            return false;
        }
        return true;
    }

    // Event value of the current frame, or 255 if none on this tick
    short frameEvent() {
        // Returns the event byte only on the exact tick named by the frame, so each event fires
        // once per pass through the frame.
        if (sprite.runs[(sprite.runGroups[mode * 2 + 1] + frame) * 4 + 2] == 255) {
            return 255;
        }
        if (sprite.runs[(sprite.runGroups[mode * 2 + 1] + frame) * 4 + 2] != frameTick) {
            return 255;
        }
        return (short) (sprite.runs[(sprite.runGroups[mode * 2 + 1] + frame) * 4 + 3] & 0xff);
    }

    // Get collision bounds
    int[] getBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        if (sprite != null) {
            // frameBounds holds four values per frame: width, height, anchor X and anchor Y.
            // Unflipped, left is x - anchorX and right is left + width.
            int frameOffset = (sprite.runs[(sprite.runGroups[mode * 2 + 1] + frame) * 4] & 0xff) * 4 & 0xfff;
            if ((flags & 0x1000000) != 0) {
                // horizontally flipped - mirrors bounding box
                bounds[0] = x + (sprite.frameBounds[frameOffset + 2] << 8) - (sprite.frameBounds[frameOffset] << 8);
                bounds[2] = x + (sprite.frameBounds[frameOffset + 2] << 8);
            } else {
                bounds[0] = x - (sprite.frameBounds[frameOffset + 2] << 8);
                bounds[2] = x - (sprite.frameBounds[frameOffset + 2] << 8) + (sprite.frameBounds[frameOffset] << 8);
            }
            if ((flags & 0x2000000) != 0) {
                // vertically flipped - mirrors bounding box
                bounds[1] = y + (sprite.frameBounds[frameOffset + 3] << 8) - (sprite.frameBounds[frameOffset + 1] << 8);
                bounds[3] = y + (sprite.frameBounds[frameOffset + 3] << 8);
            } else {
                bounds[1] = y - (sprite.frameBounds[frameOffset + 3] << 8);
                bounds[3] = y - (sprite.frameBounds[frameOffset + 3] << 8) + (sprite.frameBounds[frameOffset + 1] << 8);
            }
            // This kind is drawn twice, mirrored then normal (see paint), so its box is extended
            // by a second width.
            if (kind == 1048595) {
                bounds[2] += sprite.frameBounds[frameOffset] << 8;
            } else if (kind == 2293785) {
                // Extends the bottom by 21 pixels.
                bounds[3] += 5376;
            }
        } else {
            // fallback to raw position
            bounds[0] = x;
            bounds[1] = y;
            if (kind == 1048590) {
                bounds[2] = params[0];
                bounds[3] = params[1];
            } else {
                bounds[2] = x;
                bounds[3] = y;
            }
        }
        return bounds;
    }

    private static final boolean overlaps(int[] a, int[] b) {
        // Edges are inclusive, so boxes that only touch count as overlapping.
        if (a[0] > b[2]) {
            return false;
        }
        if (a[2] < b[0]) {
            return false;
        }
        if (a[1] > b[3]) {
            return false;
        }
        if (a[3] < b[1]) {
            return false;
        }
        return true;
    }
    // Updates screenBits from the actor's screen-space bounds
    void updateScreenBits() {
        if ((flags & 0x20000000) != 0) {
            screenBits = 7;
            return;
        }
        int offsetX = 0;
        int offsetY = 0;
        // Accumulate parent offsets
        for (GameActor parent = this.parent; parent != null; parent = parent.parent) {
            offsetX += parent.x >> 8;
            offsetY += parent.y >> 8;
        }
        int[] bounds = getBounds();
        // Only the left and top edges are shifted by 128, so the tests below check overlap with a
        // 128-pixel window starting at the parent origin. A box from pixel 120 to 140 gives
        // bounds[0] = -8 and bounds[2] = 140, so it counts.
        bounds[0] = offsetX + (bounds[0] >> 8) - 128;
        bounds[1] = offsetY + (bounds[1] >> 8) - 128;
        bounds[2] = offsetX + (bounds[2] >> 8);
        bounds[3] = offsetY + (bounds[3] >> 8);
        if (kind == 1048584) {
            // This kind reaches 36 pixels further on each side and params[4] pixels further down.
            bounds[0] -= 36;
            bounds[2] += 36;
            bounds[3] += params[4];
        }
        screenBits = 0;
        if (bounds[0] <= 0 && bounds[2] >= 0 && bounds[1] <= 0 && bounds[3] >= 0) {
            screenBits = 7;
        }
        // Bit 0 widens the window by 48 pixels sideways and 16 vertically for 0x40000 kinds.
        if ((kind & 0x40000) != 0 && bounds[0] <= 48 && bounds[2] >= -48 && bounds[1] <= 16 && bounds[3] >= -16) {
            screenBits |= 1;
        }
        // Bit 1 narrows the window by 8 pixels on each side for 0x10000 kinds.
        if ((kind & 0x10000) != 0 && bounds[0] <= -8 && bounds[2] >= 8 && bounds[1] <= 0 && bounds[3] >= 0) {
            screenBits |= 2;
        }
    }
    // screenBits queries: 1 tests bit 0, 2 tests bit 1, anything else bit 2.
    boolean isOnScreen(int which) {
        if (which == 1) {
            return (screenBits & 1) != 0;
        }
        if (which == 2) {
            return (screenBits & 2) != 0;
        }
        return (screenBits & 4) != 0;
    }

    /**
     * Resets a player actor; params needs at least four entries and parent must be set. The loop
     * drops the actor to the ground, since moveStep returns false only once grounded. A true
     * facingLeft sets flag 0x1000000, which faces it left. params[2] = -1 makes a later death
     * leave the animation running.
     */
    void spawnAt(int x, int y, boolean facingLeft) {
        kind = 1;
        timer = 5;
        state = 0;
        stateBits = 0;
        this.params[2] = -1;
        this.params[0] = 0;
        this.params[1] = 0;
        this.setMode(0);
        this.velX = 0;
        this.velY = 0;
        this.x = x;
        this.y = y;
        this.params[3] = this.parent.y;
        this.flags = facingLeft ? 16777216 : 0;
        this.flags |= 0x20000000;
        while (this.moveStep()) {
        }
        if (XiiiGameCanvas.focusActor == this) {
            // The parent acts as the camera offset. This puts the actor 96 pixels (true) or 32
            // pixels (false) from the left edge and 80 pixels from the top.
            this.parent.x = -this.x + (facingLeft ? 24576 : 8192);
            this.parent.y = -this.y + 20480;
        }
    }

    // Check whether the focus actor is in line of fire at the given Y
    private boolean canFireAt(int y) {
        // Only actors inside the window can fire.
        if (!this.isOnScreen(0)) {
            return false;
        }
        return XiiiGameCanvas.focusActor.canShootAt(this.x, y, (this.flags & 0x1000000) != 0);
    }

    // Check if a shot from (shooterX, shooterY) in the given direction reaches this actor
    boolean canShootAt(int shooterX, int shooterY, boolean shooterFacesLeft) {
        // shooterFacesLeft is the shooter's 0x1000000 flag. True needs the shooter to the
        // right of this actor, false to its left, and both within 96 pixels. shooterY must lie
        // within this actor's vertical bounds.
        int[] bounds = this.getBounds();
        if (bounds[1] <= shooterY && bounds[3] >= shooterY) {
            if ((shooterFacesLeft && shooterX > this.x || !shooterFacesLeft && shooterX < this.x)
                && Math.abs(shooterX - this.x) >> 8 < 96) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Called when this actor takes damage (kind-specific reactions)
    boolean onDamaged(int damageAmount) {
        // Kinds without a case take no damage and report true. For 2293785 and the non-mode-9 path
        // of 2555908 the shared tail applies. A hit lands only while params[8] is 0, and params[8]
        // = 2 then gives two paints of hit palette during which more hits are ignored.
        switch (this.kind) {
        case 1:
            this.takeDamage(damageAmount);
            return true;
        case 458754:
            this.onHitRecoil(damageAmount);
            return true;
        case 2293785:
            break;
        case 2555908:
            // In state 30, or for zero or negative damage, nothing happens.
            if (damageAmount > 0 && this.state != 30) {
                // In mode 9 the hit still costs hit points, but the actor keeps its action and
                // reports false.
                if (this.mode == 9) {
                    if (this.params[8] == 0) {
                        this.timer -= damageAmount;
                        this.params[8] = 2;
                    }
                    return false;
                }
                if ((this.stateBits & 0x10) == 0) {
                    this.setMode(3);
                    this.state = 4;
                }
                // A hit also re-rolls the next action: one chance in four to walk (state 1),
                // otherwise a jump (state 10).
                this.params[3] = (XiiiGameCanvas.random.nextInt() & 3) == 0 ? 1 : 10;
                break;
            }
            return false;
        default:
            return true;
        }
        if (damageAmount <= 0) {
            return false;
        }
        XiiiGameCanvas.playSound(9);
        if (this.params[8] == 0) {
            this.timer -= damageAmount;
            this.params[8] = 2;
        }
        return true;
    }

    boolean takeDamage(int damageAmount) {
        // params[0] is a 5-tick hit cooldown counted down in updatePlayer(). Hits during it are ignored
        // unless the damage is 500 or more, as with the 1000 dealt by kind 6.
        if (this.params[0] != 0 && damageAmount < 500) {
            return true;
        }
        this.params[0] = 5;
        this.timer -= damageAmount;
        this.velX = 0;
        XiiiGameCanvas.hudImage = null;
        XiiiGameCanvas.playSound(7);
        // Mode 6 takes the damage without a reaction animation.
        if (this.mode == 6) {
            return false;
        }
        if (this.timer <= 0) {
            // params[2] < 0 means no fall countdown remains, so the actor stays animated in state
            // 0. Otherwise state 17 runs the params[2] countdown with the animation frozen.
            if (this.params[2] < 0) {
                this.flags &= 0xf7ffffff;
                this.state = 0;
            } else {
                this.setMode(9);
                this.flags |= 0x8000000;
                this.state = 17; // dying state
            }
            return false;
        }
        this.setMode(9);
        this.flags &= 0xf7ffffff;
        this.state = 11;
        return true;
    }

    private void onHitRecoil(int damageAmount) {
        // Bit 0x20000000 keeps the actor active while it reacts.
        this.flags |= 0x20000000;
        this.flags &= 0xf7ffffff;
        this.timer -= Math.max(damageAmount, 0);
        if (this.timer > 0) {
            this.stateBits |= 2; // palette flash on next paint
            XiiiGameCanvas.playSound(9);
            if (this.state == 1) {
                return;
            }
            this.setMode(5);
            this.state = 11;
        } else {
            XiiiGameCanvas.playSound(8);
            XiiiGameCanvas.statsCounters[1]++;
            this.setMode(6);
            XiiiGameCanvas.spawnCount--;
            this.state = 30;
        }
    }
    // Scans actors with kind bits 0xC0000 in a widened box around this
    // actor. On overlap applies damage and knockback and returns true.
    protected boolean sweepAttack(int damage) {
        // An attacker in mode 5 or without hit points never hits.
        if (this.timer <= 0 || this.mode == 5) {
            return false;
        }
        int[] selfBox = this.getBounds();
        // Both boxes keep the sprite height but span 6 pixels either side of x.
        selfBox[0] = this.x - 1536;
        selfBox[2] = this.x + 1536;
        for (int i = 0; i < XiiiGameCanvas.MAX_ACTORS; i++) {
            GameActor target = XiiiGameCanvas.actors[i];
            if (target == null) {
                continue;
            }
            if (!target.isOnScreen(0) || (target.kind & 0xC0000) == 0) {
                continue;
            }
            if (this.state == 10 && target.state == 1) {
                continue;
            }
            if (target.timer <= 0) {
                continue;
            }
            int[] targetBox = target.getBounds();
            targetBox[0] = target.x - 1536;
            targetBox[2] = target.x + 1536;
            if (!overlaps(selfBox, targetBox)) {
                continue;
            }
            // A target in mode 9 hurts the attacker instead. The attacker takes 1 and bounces away
            // at 6 pixels per tick; an airborne attacker is left alone.
            if (target.kind == 2555908) {
                if (target.mode == 9) {
                    if ((this.stateBits & 0x10) != 0) {
                        return false;
                    }
                    this.onDamaged(1);
                    this.velX = (selfBox[0] > targetBox[0] ? 6 : -6) << 8;
                    this.velY = -1792;
                    return true;
                }
                target.onDamaged(damage);
                return true;
            }
            // params[12] needs a 13-entry params, as kind 458754 has. A hit sets it to 30, and
            // each overlapping sweep that does not hit counts it down, so it is counted per
            // overlap rather than per tick.
            if (target.params[12] <= 0) {
                target.params[12] = 30; // immunity grace frames
                // Mode 11 against a target with the same facing flag deals 3 instead of damage.
                if (this.mode == 11 && (this.flags & 0x1000000) == (target.flags & 0x1000000)) {
                    target.onDamaged(3);
                } else {
                    target.onDamaged(damage);
                }
                if (target.timer > 0) {
                    // A grounded attacker stops and plays state 11. An airborne one deals an extra
                    // 3 when it is at least 16 pixels right of the target.
                    if ((this.stateBits & 0x10) == 0) {
                        this.velX = 0;
                        this.setMode(0);
                        this.state = 11;
                    } else if (this.x - 4096 >= target.x) {
                        target.onDamaged(3);
                    }
                    // Knock the target away from this actor
                    target.velX = (selfBox[0] < targetBox[0] ? 6 : -6) << 8;
                    target.velY = -1024;
                    target.flags |= 0x10;
                    target.state = 26;
                }
                return true;
            }
            target.params[12]--;
        }
        return false;
    }
    // Main update: runs kind-specific logic every frame
    void update() {
        // Kinds without a case never update.
        switch (kind) {
        case 1:
            updatePlayer();
            break;
        case 6:
            updateExplosive();
            break;
        case 11:
            // The flag set when the animation ended removes the actor on the next update, so the
            // last frame shows one extra tick.
            if (this.params[0] != 0) {
                XiiiGameCanvas.removeActor(this);
                break;
            }
            if (isFrameDone()) {
                this.params[0] = 1;
            }
            break;
        case 15:
            updateShot();
            break;
        case 18:
            updatePickup();
            break;
        case 22:
            if (--this.timer <= 0) {
                // Effect expired: remove and exit
                XiiiGameCanvas.removeActor(this);
                return;
            }
            // params[0..1] hold the unjittered position, so the state-31 jitter of up to 5 pixels
            // each way never accumulates.
            this.x = this.params[0] += this.velX;
            this.y = this.params[1] += this.velY;
            switch (this.state) {
            case 31:
                this.x += XiiiGameCanvas.random.nextInt() % 6 << 8;
                this.y += XiiiGameCanvas.random.nextInt() % 6 << 8;
                return;
            case 32:
                if ((this.timer & 1) == 0) {
                    this.flags |= 0x4000000; // hidden on even ticks
                    return;
                }
                this.flags &= 0xfbffffff;
                return;
            default:
                return;
            }
        case 458754:
            updateSoldier();
            break;
        case 1048584:
            updatePulse();
            break;
        case 1048590:
            tryTrigger();
            break;
        case 1048595:
            updateDoor();
            break;
        case 1048596:
            if (this.enabled && XiiiGameCanvas.screenState != 18 && XiiiGameCanvas.focusActor.timer > 0
                && ++this.timer >= this.params[0]) {
                XiiiGameCanvas.triggerEvent(this.params[1]);
                if (this.params[2] > 0) {
                    XiiiGameCanvas.startMessage(this.params[2] - 1);
                }
                // One-shot if params[4] == 0, repeatable otherwise
                if (this.params[4] == 0) {
                    XiiiGameCanvas.removeActor(this);
                    break;
                }
                this.enabled = false;
                this.timer = 0;
                break;
            }
            return;
        case 1048597:
            // Holds the camera on this actor for params[0] ticks. Event params[1] fires on the
            // first tick only, with 0 meaning none. With params[2] of 1 the camera scrolls back to
            // the focus actor at the end.
            if (this.enabled && XiiiGameCanvas.focusActor.timer > 0) {
                XiiiGameCanvas.camTarget[0] = this.x;
                XiiiGameCanvas.camTarget[1] = this.y;
                XiiiGameCanvas.cameraLocked = true;
                XiiiGameCanvas.actorFlags = this.params[2] == 0 ? 0 : 268435456;
                if (this.timer == 0 && this.params[1] != 0) {
                    XiiiGameCanvas.triggerEvent(this.params[1]);
                }
                if (++this.timer < this.params[0]) {
                    return;
                }
                if (this.params[2] == 1) {
                    XiiiGameCanvas.scrollCamera(XiiiGameCanvas.focusActor.x, XiiiGameCanvas.focusActor.y);
                }
                XiiiGameCanvas.cameraLocked = false;
                XiiiGameCanvas.removeActor(this);
                break;
            }
            return;
        case 1048599:
            updateHazard();
            break;
        case 1179653:
            pushOthers();
            break;
        case 2293785:
            updateFlyer();
            break;
        case 2555908:
            updateBoss();
            break;
        default:
            break;
        }
    }
    // Triangle wave over (counter & range), scaled by amplitude and
    // offset by value (value is reset at the start of each period).
    int pingPong(int value, int counter, int range, int amplitude) {
        // range must be 2^n - 1 because it is used as a mask. With range 15 and amplitude 24,
        // counter & 15 of 3 adds 72, of 8 adds 0 and of 14 adds -48. Callers pass the previous
        // result back as value, so the offsets add up tick by tick and restart from 0 when counter
        // & range is 0.
        int half = (range + 1) >> 1; // half period length
        if ((counter & range) == 0) {
            value = 0;
        }
        int result;
        if ((counter & range) <= (range + 1) >> 2) {
            result = value + (counter & range) * amplitude;
        } else if ((counter & range) <= (range + 1) * 3 >> 2) {
            result = value + (half - (counter & range)) * amplitude;
        } else {
            result = value + ((counter & range) - (range + 1)) * amplitude;
        }
        return result;
    }

    // Kind 2555908: cycles between walking, firing and jumping inside the X range
    // params[5]..params[6]; triggers params[4] when its timer runs out.
    void updateBoss() {
        // State 30 freezes the actor entirely.
        if (this.state == 30) {
            return;
        }
        // The death event fires once; params[4] is cleared after it.
        if (this.timer <= 0) {
            if (this.params[4] != 0) {
                XiiiGameCanvas.triggerEvent(this.params[4]);
                this.params[4] = 0;
            }
            this.state = 17;
            if (this.applyGravity()) {
                this.setMode(5);
            } else {
                this.setMode(6);
            }
            return;
        }
        // Pick the next action when grounded and the countdown expires
        if (!this.applyGravity() && --this.params[2] < 0) {
            if (XiiiGameCanvas.focusActor.x > this.x) {
                this.flags &= 0xfeffffff;
            } else {
                this.flags |= 0x1000000;
            }
            // After any choice the countdown restarts at 96 ticks, and velX is 3 pixels per tick
            // toward the focus actor.
            this.params[2] = 96;
            this.velX = (this.flags & 0x1000000) != 0 ? -768 : 768;
            this.state = this.params[3];
            switch (this.state) {
            case 1:
                this.setMode(9);
                break;
            case 4:
                this.velX = 0;
                // Firing lasts 10 to 17 ticks.
                this.params[2] = 10 + (XiiiGameCanvas.random.nextInt() & 7);
                this.setMode(3);
                break;
            case 10:
                this.velY = -1536;
                this.stateBits |= 0x10;
                this.setMode(7);
                break;
            default:
                break;
            }
            // nextInt() % 6 is in -5..5, so selector is 0..6. Of the 11 remainders, 7 choose
            // firing next, 3 jumping and 1 walking.
            int selector = Math.abs(1 + XiiiGameCanvas.random.nextInt() % 6);
            if (selector <= 3) {
                this.params[3] = 4;
            } else if (selector <= 5) {
                this.params[3] = 10;
            } else {
                this.params[3] = 1;
            }
        }
        switch (this.state) {
        case 1: {
            this.x += this.velX;
            int ahead = (this.flags & 0x1000000) != 0 ? -9 : 8;
            // Keeps walking while the tile 8 pixels ahead (9 facing left), 4 pixels above the
            // feet, is not blocking. Dust spawns on every tick except each frame's first.
            if (!isBlockingTile(XiiiGameCanvas.getTileAtPixel((this.x >> 8) + ahead, (this.y >> 8) - 4)) && this.velX != 0) {
                if (this.frameTick != 0) {
                    int[] p = new int[4];
                    p[0] = 3;
                    p[1] = 6;
                    p[3] = -1 - ((XiiiGameCanvas.random.nextInt() & 3) << 7);
                    new GameActor(22, 8, this.parent, (this.x >> 8) + ((this.flags & 0x1000000) != 0 ? 16 : -16),
                        (this.y >> 8) - (XiiiGameCanvas.random.nextInt() & 3), 30, 3, p);
                }
                break;
            }
            this.velX = 0;
            this.params[2] = 0;
            this.setMode(0);
            this.state = 0;
            return;
        }
        case 4:
            if (XiiiGameCanvas.focusActor.x > this.x) {
                this.flags &= 0xfeffffff;
            } else {
                this.flags |= 0x1000000;
            }
            // Restarts the firing animation and shoots every 8 ticks of the countdown.
            if ((this.params[2] & 7) == 0) {
                this.frame = 0;
                this.frameTick = 0;
                this.fireProjectile(this.params[0], 1, 1024, false);
            }
            break;
        case 10:
            this.x += this.velX;
            break;
        default:
            break;
        }
        // Horizontal bounds enforcement
        if (this.x < this.params[5] || this.x > this.params[6]) {
            this.x -= this.velX;
            this.velX = 0;
            this.params[2] = -10;
            this.setMode(0);
            this.state = 0;
        }
        if ((this.stateBits & 0x10) != 0) {
            this.setMode(7);
        } else if (this.mode == 7) {
            // On landing the countdown is cleared, so a new action is chosen on the next grounded
            // tick.
            this.params[2] = 0;
            this.setMode(0);
        }
    }
    // Kind 2293785: position is params[2]+params[4], params[3]+params[1]; movement
    // pattern depends on state. Explodes away when the timer runs out.
    void updateFlyer() {
        // The position is a base (params[2], params[3]) plus offsets (params[4], params[1]) that
        // the movement patterns rewrite each tick.
        this.x = this.params[2] + this.params[4];
        this.y = this.params[3] + this.params[1];
        // trail particles every 4th frame (every 2nd when timer <= 3)
        if (this.state != 0 && (this.params[0]++ & (this.timer <= 3 ? 1 : 3)) == 0) {
            int[] p = {3, 6, ((this.flags & 0x1000000) != 0 ? -1 : 1)
                * (XiiiGameCanvas.random.nextInt() & 3) << 8, -(XiiiGameCanvas.random.nextInt() & 3) << 8};
            new GameActor(22, 8, this.parent, (this.x >> 8) + ((this.flags & 0x1000000) != 0 ? -16 : 16),
                (this.y >> 8) - 12, 30, 3, p);
        }
        if (this.timer <= 0) {
            this.flags &= 0xbfffffff;
            this.state = 35;
            this.params[0] = 0;
            // Only whole pixels of the offsets are folded into the base before the offsets are
            // cleared.
            this.params[2] += this.params[4] & ~0xff;
            this.params[3] += this.params[1] & ~0xff;
            this.params[1] = 0;
            this.params[4] = 0;
            if (this.params[6] != 0) {
                XiiiGameCanvas.triggerEvent(this.params[6]);
                this.params[6] = 0;
            }
        }
        // Low timer: random particles around the body
        if (this.timer <= 3) {
            int[] p = {3, 6, 0, -(XiiiGameCanvas.random.nextInt() & 3) << 8};
            new GameActor(22, 8, this.parent,
                (this.x >> 8) + XiiiGameCanvas.random.nextInt() % 16,
                (this.y >> 8) + XiiiGameCanvas.random.nextInt() % 8 - 8, 30, 3, p);
        }
        // State-specific movement + effects
        switch (this.state) {
        case 2:
            // Offsets halve each tick. After 10 ticks they drop their sub-pixel part and the actor
            // returns to state params[5].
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
        case 4:
            // Drop two kind-458754 actors when passing over the focus actor
            if (Math.abs(XiiiGameCanvas.focusActor.x - this.x) < Math.abs(this.velX) << 1 && this.params[7] > 0) {
                this.params[7]--;
                int[] p = {0, 9999, 30, 30, 0, 0, 0, 1, 1};
                new GameActor(458754, 19, this.parent, (this.x >> 8) - 24, this.y >> 8, 18, 1, p);
                p[5] = 1;
                new GameActor(458754, 19, this.parent, (this.x >> 8) + 48, this.y >> 8, 18, 1, p);
                this.params[2] += this.velX * 3;
            }
        // State 4 falls through here, so it also moves as state 31.
        case 31:
            this.params[1] = this.pingPong(this.params[1], this.params[0], 15, 24);
            if (this.params[0] > 40) {
                // After 40 ticks the speed grows by 1 pixel per tick each tick, capped at 6 pixels
                // per tick. After 80 ticks the actor returns to state params[5].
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
            } else {
                this.flags &= 0xfeffffff;
            }
            break;
        case 32:
            this.params[1] = this.pingPong(this.params[1], this.params[0], 31, 160);
            // Above 32 pixels the flag toggles every tick, so shots spawn on alternate ticks.
            if (this.params[1] > 8192) {
                this.flags ^= 0x40000000;
            }
            break;
        case 33:
            // This is a 192-tick cycle: ticks up to 96 move left at 4 pixels per tick, later ticks
            // move right. In the first 48 ticks of each half the actor shoots on alternate ticks,
            // goes quiet for the last 3, then bobs.
            if (this.params[0] <= 96) {
                this.flags &= 0xfeffffff;
                this.velX = -1024;
                if (this.params[0] > 48) {
                    this.params[1] = -this.pingPong(-this.params[1], this.params[0] - 48, 31, 160);
                } else {
                    this.params[1] = 0;
                    if (this.params[0] < 45) {
                        this.flags ^= 0x40000000;
                    } else {
                        this.flags &= 0xbfffffff;
                    }
                }
            } else {
                this.flags |= 0x1000000;
                this.velX = 1024;
                if (this.params[0] > 144) {
                    this.params[1] = -this.pingPong(-this.params[1], this.params[0] - 144, 31, 160);
                } else {
                    this.params[1] = 0;
                    if (this.params[0] < 141) {
                        this.flags ^= 0x40000000;
                    } else {
                        this.flags &= 0xbfffffff;
                    }
                }
                if (this.params[0] > 191) {
                    this.params[0] = 0;
                }
            }
            this.params[2] += this.velX;
            break;
        case 35:
            this.params[1] = this.pingPong(this.params[1], this.params[0], 15, 24);
            if (this.params[0] > 100) {
                this.y = -100;
                this.state = 0;
            }
            this.velX += 256;
            if (this.velX > 2048) {
                this.velX = 2048;
            }
            // velY becomes 1.5 times itself minus 16: 0, -16, -40, -76 and so on, capped at -2048
            // (8 pixels per tick upward).
            this.velY -= (-this.velY >> 1) + 16;
            if (this.velY < -2048) {
                this.velY = -2048;
            }
            this.params[2] += this.velX;
            this.params[3] += this.velY;
            break;
        default:
            this.params[1] = this.pingPong(this.params[1], this.params[0], 15, 24);
            break;
        }
        // Spawn a kind-15 actor while flag 0x40000000 is set
        if ((this.flags & 0x40000000) != 0) {
            // Spawned shots carry variant 1, so they hit the focus actor, and use weapon and mode
            // 4. They move down 8 pixels per tick; sideways speed is 8 pixels per tick in state 33
            // and 16 otherwise.
            int[] p = {1, 4, ((this.flags & 0x1000000) == 0 ? -1024 : 1024) << (this.state == 33 ? 1 : 2), 2048, 0, 0};
            new GameActor(15, 6, this.parent, (this.x >> 8) + ((this.flags & 0x1000000) == 0 ? -22 : 22),
                this.y >> 8, 31, 3, p);
        }
    }
    // State 31: falls until grounded, collected on overlap with the
    // focus actor. State 32: rises. State 33: removed after a delay.
    void updatePickup() {
        // Pickups freeze entirely while the focus actor is jonesActor.
        if (XiiiGameCanvas.focusActor == XiiiGameCanvas.jonesActor) {
            return;
        }
        switch (this.state) {
        case 31: {
            if (this.applyGravity()) {
                return;
            }
            int[] selfBounds = this.getBounds();
            int[] playerBounds = XiiiGameCanvas.focusActor.getBounds();
            // The focus box is narrowed to 4 pixels either side of its x.
            playerBounds[0] = XiiiGameCanvas.focusActor.x - 1024;
            playerBounds[2] = XiiiGameCanvas.focusActor.x + 1024;
            if (overlaps(selfBounds, playerBounds)) {
                XiiiGameCanvas.hudImage = null;
                XiiiGameCanvas.playSound(0);
                this.state = 32;
                // Apply pickup effect by param type
                switch (this.param) {
                case 1:
                    XiiiGameCanvas.weaponUnlocked[1] = true;
                    XiiiGameCanvas.ammoCounts[1] += 32;
                    XiiiGameCanvas.weaponIndex = 1;
                    break;
                case 2:
                    XiiiGameCanvas.weaponUnlocked[2] = true;
                    XiiiGameCanvas.ammoCounts[2] += 6;
                    XiiiGameCanvas.weaponIndex = 2;
                    break;
                case 3:
                    XiiiGameCanvas.weaponUnlocked[3] = true;
                    XiiiGameCanvas.ammoCounts[3] += 3;
                    XiiiGameCanvas.weaponIndex = 3;
                    break;
                case 4:
                    XiiiGameCanvas.ammoCounts[1] += 32;
                    break;
                case 5:
                    XiiiGameCanvas.ammoCounts[2] += 6;
                    break;
                case 6:
                    XiiiGameCanvas.ammoCounts[3] += 3;
                    break;
                case 7:
                    // For the focus actor timer is its hit points, capped at 5.
                    XiiiGameCanvas.focusActor.timer += 2;
                    if (XiiiGameCanvas.focusActor.timer > 5) {
                        XiiiGameCanvas.focusActor.timer = 5;
                    }
                    break;
                case 8:
                    XiiiGameCanvas.focusActor.timer = 5;
                    break;
                case 9:
                    XiiiGameCanvas.lives++;
                    break;
                default:
                    break;
                }
            }
            this.flags |= 0x20000000;
            break;
        }
        case 32:
            this.setMode(this.param);
            this.y -= 768;
            // Rises 3 pixels per tick for 11 ticks (timer 0..10), then state 33 removes it after
            // 10 more ticks.
            if (this.timer++ > 9) {
                this.state = 33;
                this.timer = 0;
            }
            break;
        case 33:
            if (this.timer++ > 8) {
                XiiiGameCanvas.removeActor(this);
            }
            break;
        default:
            break;
        }
    }
    void updatePlayer() {
        // The player actor is always active, whatever its position.
        this.flags |= 0x20000000;
        // Touching an enemy through a zero-damage sweep while moving vertically puts the actor
        // into a fall. States 9, 14 and 15, and AI patterns whose low nibble is 6, are exempt.
        if (this.state != 14 && this.state != 15 && this.state != 9 && (this.params[5] & 0xf) != 6
            && this.sweepAttack(0) && this.velY != 0) {
            this.stateBits |= 0x10;
            this.stateBits &= ~1;
            this.state = 0;
        }
        // Cooldown timers tick down
        this.params[1]--;
        if (this.params[1] < 0) {
            this.params[1] = 0;
        }
        this.params[0]--;
        if (this.params[0] < 0) {
            this.params[0] = 0;
        }
        XiiiGameCanvas.playTimeRunning = true;
        // Fell below the map
        if (this.state != 17 && (this.y >> 12) - 3 >= XiiiGameCanvas.mapHeight) {
            this.timer = 0;
            this.setMode(10);
            this.state = 17;
        }
        if (this == XiiiGameCanvas.xiiiActor && (XiiiGameCanvas.pressedKeys & 0x200) != 0) {
            this.cycleWeapon(1);
        }
        switch (this.state) {
        case 0:
            if (this.params[5] == 0) {
                updateInput();
                break;
            }
            updatePattern();
            break;
        case 2:
            updateWalk();
            break;
        case 4:
            updateFire();
            break;
        case 9: {
            XiiiGameCanvas.yOffset = 4096;
            if (!isFrameDone()) {
                break;
            }
            // Moves 12 pixels left or 9 right, centres on the tile and lifts the actor 32 pixels.
            this.x += (this.flags & 0x1000000) != 0 ? -3072 : 2304;
            this.x &= ~0x7ff;
            this.x += 1024;
            this.y -= 8192;
            // A solid or off-map (-1) tile two rows above selects the alternate stance.
            int tile = XiiiGameCanvas.getTile(this.x >> 11, (this.y >> 11) - 2);
            if (tile != -1 && !isSolidTile(tile)) {
                this.setMode(0);
            } else {
                this.stateBits |= 1;
                this.setMode(3);
            }
            this.state = 0;
            break;
        }
        case 10:
            if (this.params[5] == 0) {
                this.updateJump();
            }
            break;
        case 11:
            if (this.mode != 16) {
                this.moveStep();
                if (isFrameDone()) {
                    this.state = 0;
                }
                break;
            }
            // In mode 16 only params[4] counts up; updateDoor reads it.
            this.params[4]++;
            return;
        case 14:
            if (this.params[5] == 0) {
                this.updateClimb();
            }
            break;
        case 15:
            if (!isFrameDone()) {
                break;
            }
            // Drops 28 pixels into state 14 with the animation frozen; updateClimb steps the
            // frames by hand.
            this.y += 7168;
            this.setMode(13);
            this.flags |= 0x8000000;
            this.state = 14;
            break;
        case 17:
            // params[2] is a fall countdown. While it runs the actor stays airborne and moves;
            // landing or passing the map bottom ends it by setting -1.
            if (this.params[2] > 0) {
                this.params[2]--;
                this.stateBits |= 0x10;
                this.moveStep();
                if ((this.stateBits & 0x10) != 0 && (this.y >> 12) - 3 <= XiiiGameCanvas.mapHeight) {
                    break;
                }
                this.params[2] = -1;
                this.setMode(10);
                break;
            }
            if (this.params[2] < 0) {
                this.flags &= 0xf7ffffff;
            }
            XiiiGameCanvas.updateKillFlash();
            this.velX = 0;
            this.velY = 0;
            break;
        default:
            break;
        }
    }

    // Ledge test at tile (x, y); may shift this.x by one tile
    private boolean findLedge(int x, int y) {
        // Coordinates are tiles. Facing left, the tested edge is the right side of a blocking tile
        // with the tile above free. A 254 or 255 tile on the actor's side rejects it. If (x, y) is
        // open, the neighbour in the facing direction is tried, and x moves one tile (2048) toward
        // it.
        int tile = XiiiGameCanvas.getTile(x, y);
        int left = XiiiGameCanvas.getTile(x - 1, y);
        int right = XiiiGameCanvas.getTile(x + 1, y);
        int above = XiiiGameCanvas.getTile(x, y - 1);
        if ((this.flags & 0x1000000) != 0) {
            if (right == 254 || right == 255) {
                return false;
            }
            if (isBlockingTile(tile) && !isBlockingTile(right) && !isBlockingTile(above)) {
                return true;
            }
            int aboveLeft = XiiiGameCanvas.getTile(x - 1, y - 1);
            if (isBlockingTile(left) && !isBlockingTile(tile) && !isBlockingTile(aboveLeft)) {
                this.x -= 2048;
                return true;
            }
        } else {
            if (left == 254 || left == 255) {
                return false;
            }
            if (isBlockingTile(tile) && !isBlockingTile(left) && !isBlockingTile(above)) {
                return true;
            }
            int aboveRight = XiiiGameCanvas.getTile(x + 1, y - 1);
            if (isBlockingTile(right) && !isBlockingTile(tile) && !isBlockingTile(aboveRight)) {
                this.x += 2048;
                return true;
            }
        }
        return false;
    }

    private boolean moveStep() {
        // Grounded: x advances by velX and the feet are probed 1 pixel below at x-1 and x. The
        // fall starts only when both are free. params[3] keeps the last grounded y.
        if ((this.stateBits & 0x10) == 0) {
            this.x += this.velX;
            this.params[3] = this.y; // last ground Y
            int t0 = XiiiGameCanvas.getTileAtPixel((this.x >> 8) - 1, (this.y >> 8) + 1);
            int t1 = XiiiGameCanvas.getTileAtPixel(this.x >> 8, (this.y >> 8) + 1);
            if (!isSolidTile(t0) && !isSolidTile(t1)) {
                this.stateBits |= 0x10;
                this.stateBits &= ~1;
                this.setMode(8);
                return true;
            }
            if (this.state == 11 && (this.mode == 8 || isFrameDone())) {
                this.state = 0;
            }
            this.pushOutOfGround();
            return false;
        }
        // Airborne: gravity with terminal velocity
        this.velY += 768;
        if (this.velY > 3840) {
            this.velY = 3840;
        }
        this.y += this.velY;
        // When falling faster than 8 pixels per tick with solid ground 8 pixels above the feet,
        // the actor backs up 7 pixels. pushOutOfGround then lifts it the rest of the way.
        if (this.velY > 2048) {
            int t2 = XiiiGameCanvas.getTileAtPixel((this.x >> 8) - 1, (this.y >> 8) - 8);
            int t3 = XiiiGameCanvas.getTileAtPixel(this.x >> 8, (this.y >> 8) - 8);
            if (isSolidTile(t2) || isSolidTile(t3)) {
                this.y -= 1792;
            }
        }
        // A positive count means the feet were inside the ground, so the actor has landed.
        if (this.pushOutOfGround() > 0) {
            this.velY = 0;
            if ((this.stateBits & 0x10) != 0) {
                this.stateBits &= ~0x10;
                this.flags &= 0xf7ffffff;
                // params[3] of -1 marks a stomp from the sweep at the end of this method. Landing
                // after one plays mode 12 in state 11.
                if (this.params[3] == -1) {
                    this.setMode(12);
                    this.state = 11;
                }
                return true;
            }
        }
        // Horizontal collision with walls while airborne
        if (this.velX != 0 && this.y >> 8 < XiiiGameCanvas.mapHeight * 16) {
            this.x += this.velX;
            int probeX = (this.flags & 0x1000000) != 0 ? -7 : 7;
            int pushBack = this.velX > 0 ? -256 : 256;
            int row = this.y >> 11;
            while (isBlockingTile(XiiiGameCanvas.getTile((this.x >> 8) + probeX >> 3, row))) {
                this.x += pushBack; // push back by one pixel
                this.velX = 0;
            }
        }
        // Ledge grab detection
        if (this.y - this.params[3] < 20480 && this.frame < 4) {
            int oldX = this.x;
            int oldY = this.y;
            this.x += (this.flags & 0x1000000) != 0 ? -1024 : 1024;
            this.x &= ~0x7ff;
            this.y &= ~0x7ff;
            this.y -= 256;
            boolean found1 = this.findLedge(this.x >> 11, (this.y >> 11) - 2);
            boolean found2 = this.findLedge(this.x >> 11, (this.y >> 11) - 1);
            if (!found1 && !found2) {
                this.x = oldX;
                this.y = oldY;
            } else {
                // Only the upper row matched, so the actor is lifted one tile.
                if (!found2) {
                    this.y -= 2048;
                }
                this.setMode(8);
                this.state = 0;
                // Hangs 13 pixels (facing left) or -5 pixels from the tile edge and 16 pixels
                // lower. params[3] is reset so the fall distance restarts.
                this.x += (this.flags & 0x1000000) != 0 ? 3328 : -1280;
                this.y += 4096;
                this.params[3] = this.y;
            }
        }
        // After a fall of at least 16 pixels, overlapping an enemy is a stomp with damage -1.
        if (this.y - this.params[3] >= 4096 && this.sweepAttack(-1)) {
            this.params[3] = -1;
        }
        return true;
    }

    boolean handleUpKeys() {
        int t0 = XiiiGameCanvas.getTile(this.x >> 11, (this.y >> 11) - 2);
        // Keys 0x1400 need a non-solid tile two rows above, and keys 0x802 need the normal stance.
        // Bits 0x400 and 0x1000 also set the facing.
        if ((XiiiGameCanvas.pressedKeys & 0x1400) != 0 && !isSolidTile(t0) || (this.stateBits & 1) == 0
            && (XiiiGameCanvas.pressedKeys & 0x802) != 0) {
            XiiiGameCanvas.yOffset = 0;
            this.stateBits &= ~1;
            if ((XiiiGameCanvas.pressedKeys & 0x400) != 0) {
                this.flags |= 0x1000000;
            } else if ((XiiiGameCanvas.pressedKeys & 0x1000) != 0) {
                this.flags &= 0xfeffffff;
            }
            int t1 = XiiiGameCanvas.getTile((this.x >> 11) - 1, this.y >> 11);
            int t2 = XiiiGameCanvas.getTile(this.x >> 11, this.y >> 11);
            int t3 = XiiiGameCanvas.getTile((this.x >> 11) + 1, this.y >> 11);
            // A 254 tile at the body enters state 14, shifting half a tile toward a neighbouring
            // 254.
            if (t2 == 254) {
                if (t1 == 254) {
                    this.x -= 1024;
                } else if (t3 == 254) {
                    this.x += 1024;
                }
                this.setMode(13);
                this.flags |= 0x8000000;
                this.state = 14;
            } else {
                boolean ledgeUp1 = this.findLedge(this.x >> 11, (this.y >> 11) - 1);
                boolean ledgeUp3 = this.findLedge(this.x >> 11, (this.y >> 11) - 3);
                // With no ledge one or three rows up, a blocking tile in front at any of three
                // rows cancels the move but still reports it handled.
                if (!ledgeUp1 && !ledgeUp3) {
                    if ((this.flags & 0x1000000) != 0) {
                        if (isBlockingTile(t1)) {
                            return true;
                        }
                        if (isBlockingTile(XiiiGameCanvas.getTile((this.x >> 11) - 1, (this.y >> 11) - 1))) {
                            return true;
                        }
                        if (isBlockingTile(XiiiGameCanvas.getTile((this.x >> 11) - 1, (this.y >> 11) - 2))) {
                            return true;
                        }
                    } else {
                        if (isBlockingTile(t3)) {
                            return true;
                        }
                        if (isBlockingTile(XiiiGameCanvas.getTile((this.x >> 11) + 1, (this.y >> 11) - 1))) {
                            return true;
                        }
                        if (isBlockingTile(XiiiGameCanvas.getTile((this.x >> 11) + 1, (this.y >> 11) - 2))) {
                            return true;
                        }
                    }
                    this.stateBits |= 0x10;
                    // jonesActor with 0x802 keys becomes airborne without the jump animation.
                    if (XiiiGameCanvas.focusActor == XiiiGameCanvas.jonesActor
                        && (XiiiGameCanvas.pressedKeys & 0x802) != 0) {
                        return true;
                    }
                    this.setMode(5);
                    // During the params[1] cooldown the jump animation starts at frame 1.
                    if (this.params[1] != 0) {
                        this.frame = 1;
                    }
                    this.state = 10;
                } else {
                    // Aligns to the tile edge, 10 pixels in facing left or -1 pixel facing right.
                    // A ledge one row up with none three rows up starts state 9, 16 pixels lower.
                    this.x &= ~0x7ff;
                    this.x += (this.flags & 0x1000000) != 0 ? 2560 : -256;
                    if (!ledgeUp3) {
                        this.setMode(6);
                        this.state = 9;
                        this.y += 4096;
                    }
                }
            }
            return true;
        }
        return false;
    }

    void cycleWeapon(int direction) {
        XiiiGameCanvas.playSound(2);
        XiiiGameCanvas.hudImage = null; // force HUD weapon icon redraw
        do {
            // A negative direction can give -1, which wraps to 3. The loop ends only if some
            // weapon is unlocked with nonzero ammo.
            XiiiGameCanvas.weaponIndex = (XiiiGameCanvas.weaponIndex + direction) % 4;
            if (XiiiGameCanvas.weaponIndex < 0) {
                XiiiGameCanvas.weaponIndex = 3;
            }
        } while (!XiiiGameCanvas.weaponUnlocked[XiiiGameCanvas.weaponIndex]
            || XiiiGameCanvas.ammoCounts[XiiiGameCanvas.weaponIndex] == 0);
    }
    // Input-driven movement when params[5] == 0
    private void updateInput() {
        if (this.moveStep()) {
            return;
        }
        if (this.timer <= 0) {
            this.setMode(10);
            this.state = 17;
            return;
        }
        this.velX = 0;
        // Snap to the center of the tile
        this.x &= ~0x7ff;
        this.x += 1024;
        int t0 = XiiiGameCanvas.getTile(this.x >> 11, (this.y >> 11) - 2);
        if (t0 == -1 || isSolidTile(t0)) {
            this.stateBits |= 1;
        }
        // Input is discarded while letterboxHeight + letterboxSpeed is positive.
        if (XiiiGameCanvas.letterboxHeight + XiiiGameCanvas.letterboxSpeed > 0) {
            XiiiGameCanvas.prevKeys = 0;
            XiiiGameCanvas.pressedKeys = 0;
        }
        if ((this.stateBits & 1) != 0) {
            XiiiGameCanvas.yOffset = -2048;
            if (t0 != -1 && !isSolidTile(t0) && (XiiiGameCanvas.prevKeys & 0x802) != 0) {
                this.stateBits &= ~1;
                this.setMode(0);
                return;
            }
            if ((XiiiGameCanvas.pressedKeys & 0x20004) != 0) {
                // In the alternate stance, keys 0x20004 also press the direction key matching the
                // facing. That is 0x40000 facing right and 0x10000 facing left, handled by the
                // branches below.
                XiiiGameCanvas.pressedKeys |= (this.flags & 0x1000000) == 0 ? 262144 : 65536;
                XiiiGameCanvas.prevKeys |= (this.flags & 0x1000000) == 0 ? 262144 : 65536;
            }
        } else {
            XiiiGameCanvas.yOffset = 0;
            if ((XiiiGameCanvas.prevKeys & 0x20004) != 0) {
                int below = XiiiGameCanvas.getTile(this.x >> 11, (this.y >> 11) + 1);
                if (below != 255) {
                    this.setMode(3);
                    this.stateBits |= 1;
                    return;
                }
                int belowLeft = XiiiGameCanvas.getTile((this.x >> 11) - 1, (this.y >> 11) + 1);
                int belowRight = XiiiGameCanvas.getTile((this.x >> 11) + 1, (this.y >> 11) + 1);
                if (belowLeft == 255) {
                    this.x -= 1024;
                } else if (belowRight == 255) {
                    this.x += 1024;
                }
                this.setMode(15);
                this.stateBits &= ~1;
                this.state = 15;
                return;
            }
        }
        if (this.handleUpKeys()) {
            return;
        }
        if ((XiiiGameCanvas.prevKeys & 0x4000) != 0 && this.state != 14
            && ((XiiiGameCanvas.pressedKeys & 0x4000) != 0 || XiiiGameCanvas.weaponIndex == 1)) {
            this.state = 4;
            this.frame = 0;
            this.frameTick = 0;
            this.updateFire();
            return;
        }
        if ((XiiiGameCanvas.prevKeys & 0x12008) != 0) {
            if ((XiiiGameCanvas.pressedKeys & 0x10000) != 0) {
                this.stateBits |= 1;
                this.flags |= 0x1000000;
            } else if ((XiiiGameCanvas.pressedKeys & 0x2008) != 0) {
                int above = XiiiGameCanvas.getTile(this.x >> 11, (this.y >> 11) - 2);
                if ((this.flags & 0x1000000) != 0 && above != -1 && !isSolidTile(above)) {
                    this.stateBits &= ~1;
                }
            }
            if ((this.flags & 0x1000000) == 0) {
                // turning around
                this.flags |= 0x1000000;
                // -1 forces setMode to restart even when the mode is unchanged.
                this.mode = -1;
                this.setMode((this.stateBits & 1) != 0 ? 3 : 0);
                this.state = 11;
                if ((this.stateBits & 1) == 0) {
                    this.frame = 1;
                }
                return;
            }
            this.startWalk(true);
            return;
        }
        if ((XiiiGameCanvas.prevKeys & 0x48010) != 0) {
            if ((XiiiGameCanvas.pressedKeys & 0x40000) != 0) {
                this.stateBits |= 1;
                this.flags &= 0xfeffffff;
            } else if ((XiiiGameCanvas.pressedKeys & 0x8010) != 0) {
                int above = XiiiGameCanvas.getTile(this.x >> 11, (this.y >> 11) - 2);
                if ((this.flags & 0x1000000) == 0 && above != -1 && !isSolidTile(above)) {
                    this.stateBits &= ~1;
                }
            }
            if ((this.flags & 0x1000000) != 0) {
                // turning around
                this.flags &= 0xfeffffff;
                this.mode = -1;
                this.setMode((this.stateBits & 1) != 0 ? 3 : 0);
                this.state = 11;
                if ((this.stateBits & 1) == 0) {
                    this.frame = 1;
                }
                return;
            }
            this.startWalk(false);
            return;
        }
        if ((this.stateBits & 1) != 0) {
            this.setMode(3);
        } else {
            this.setMode(0);
        }
    }

    // Offset to the first visible, living 0x10000-kind actor in range (0 if none)
    private int targetOffset(boolean anyDirection) {
        // The first match in slot order wins, not the nearest. The range is 48 pixels vertically
        // and 96 pixels horizontally.
        for (int i = 0; i < XiiiGameCanvas.MAX_ACTORS; ++i) {
            GameActor actor = XiiiGameCanvas.actors[i];
            if (actor != null && (actor.kind & 0x10000) != 0 && actor.isOnScreen(0)
                && actor.timer > 0 && Math.abs(actor.y - this.y) <= 12288) {
                int dx = actor.x - this.x;
                // with anyDirection false, only in front
                if ((anyDirection || ((this.flags & 0x1000000) != 0 ? dx <= 0 : dx >= 0))
                    && Math.abs(dx) <= 24576) {
                    return dx;
                }
            }
        }
        return 0;
    }

    // Movement of a player actor driven by params[5] instead of input
    private void updatePattern() {
        // Pattern 774, with or without 0x400, plays mode 16 in place and rises 2 pixels per tick
        // with 0x400 until the animation ends. jonesActor then puffs a particle every 4th tick
        // while in view.
        if ((this.params[5] & ~0x400) == 774) {
            this.setMode(16);
            this.velX = 0;
            this.velY = 0;
            if (!isFrameDone()) {
                if ((this.params[5] & 0x400) != 0) {
                    this.y -= 512;
                }
            } else if (this == XiiiGameCanvas.jonesActor && this.isOnScreen(0) && (++this.params[4] & 3) == 0) {
                int[] data = {2, 6, 0, -512};
                new GameActor(22, 8, this.parent, (this.x >> 8) - (XiiiGameCanvas.random.nextInt() & 7),
                    (this.y >> 8) - 24, 30, 3, data);
            }
            return;
        }
        if ((this.stateBits & 0x10) != 0) {
            this.setMode(0);
        }
        // Pattern 261 follows the keys for stance and firing but never walks.
        if (this.params[5] == 261) {
            if ((XiiiGameCanvas.prevKeys & 0x20004) != 0) {
                this.stateBits |= 1;
            }
            if ((XiiiGameCanvas.prevKeys & 0x4000) != 0) {
                if ((XiiiGameCanvas.pressedKeys & 0x4000) != 0) {
                    this.state = 4;
                    this.frame = 0;
                    this.frameTick = 0;
                    this.updateFire();
                    return;
                }
                if (this.mode == 16) {
                    this.state = 11;
                    return;
                }
            }
            if ((this.stateBits & 1) != 0) {
                this.setMode(3);
            } else {
                this.setMode(0);
            }
            return;
        }
        // Bit 0x200 disables shooting, and with 0x800 the focus actor shoots only at enemies in
        // front. Pattern 2049 shoots only while bit 4 of the millisecond clock is set, in
        // alternating 16-millisecond windows.
        if ((this.params[5] & 0x200) == 0
            && ((this.params[5] & 0x800) == 0 || this != XiiiGameCanvas.focusActor || targetOffset(false) != 0)) {
            int dist = this.targetOffset(true);
            if (dist != 0 && (this.params[5] != 2049 || (System.currentTimeMillis() & 0x10L) != 0L)) {
                // Face the target and fire with weapon 0
                if (dist > 0) {
                    this.flags &= 0xfeffffff;
                } else {
                    this.flags |= 0x1000000;
                }
                this.state = 4;
                this.frame = 0;
                this.frameTick = 0;
                // weaponIndex is global, so it is restored right after the weapon-0 shot.
                int saveWeapon = XiiiGameCanvas.weaponIndex;
                XiiiGameCanvas.weaponIndex = 0;
                this.updateFire();
                XiiiGameCanvas.weaponIndex = saveWeapon;
                return;
            }
        }
        // Walk toward the focus actor (or a fixed direction) when far away
        if ((this.params[5] & 0x100) == 0) {
            int goalDx;
            if (this.params[5] == 2051) {
                goalDx = 65536;
            } else if (this.params[5] == 2052) {
                goalDx = -65536;
            } else {
                goalDx = XiiiGameCanvas.focusActor.x - this.x;
            }
            if (Math.abs(goalDx) > 6144) {
                if (goalDx > 0) {
                    this.flags &= 0xfeffffff;
                } else {
                    this.flags |= 0x1000000;
                }
                this.startWalk(goalDx < 0);
                return;
            }
        }
        if ((this.stateBits & 1) != 0) {
            this.setMode(3);
        } else {
            this.setMode(0);
        }
    }

    private void startWalk(boolean facingLeft) {
        // Probes 4 pixels right or 5 left. The alternate stance checks 4 pixels above the feet and
        // moves 6 pixels per tick. The normal stance checks 8 and 16 pixels up and moves 4.
        int probeX = facingLeft ? -5 : 4;
        if ((this.stateBits & 1) != 0) {
            int ahead = XiiiGameCanvas.getTileAtPixel((this.x >> 8) + probeX, (this.y >> 8) - 4);
            if (isBlockingTile(ahead) || ahead == -1) {
                this.setMode(3);
                return;
            }
        } else {
            int t0 = XiiiGameCanvas.getTileAtPixel((this.x >> 8) + probeX, (this.y >> 8) - 8);
            int t1 = XiiiGameCanvas.getTileAtPixel((this.x >> 8) + probeX, (this.y >> 8) - 16);
            if (isBlockingTile(t0) || isBlockingTile(t1) || t0 == -1) {
                this.setMode(0);
                return;
            }
        }
        // Way clear: set walk speed
        if ((this.stateBits & 1) != 0) {
            this.velX = facingLeft ? -1536 : 1536;
        } else {
            this.velX = facingLeft ? -1024 : 1024;
        }
        this.state = 2;
        this.updateWalk();
    }

    private void updateWalk() {
        int saveVX = this.velX;
        this.x += this.velX;
        // velX is cleared so moveStep, which adds velX itself when grounded, does not move the
        // actor twice. A fall keeps half the speed.
        this.velX = 0;
        if (this.moveStep()) {
            this.state = 0;
            this.velX = saveVX / 2;
            return;
        }
        this.velX = saveVX;
        if ((this.stateBits & 1) != 0) {
            // wall or map edge ahead: stop
            int ahead = XiiiGameCanvas.getTileAtPixel((this.x >> 8) + ((this.flags & 0x1000000) != 0 ? -9 : 8),
                (this.y >> 8) - 4);
            if (isBlockingTile(ahead) || ahead == -1) {
                this.velX = 0;
                this.stateBits &= ~1;
                this.setMode(0);
                this.state = 0;
                return;
            }
            this.setMode(11);
            if (this.frameTick != 0) {
                int[] data = new int[4];
                data[0] = 3;
                data[1] = 6;
                data[3] = -1 - ((XiiiGameCanvas.random.nextInt() & 3) << 7);
                new GameActor(22, 8, this.parent, (this.x >> 8) + ((this.flags & 0x1000000) != 0 ? 16 : -16),
                    (this.y >> 8) - (XiiiGameCanvas.random.nextInt() & 3), 30, 3, data);
            }
        } else {
            int ahead = (this.flags & 0x1000000) != 0 ? -5 : 4;
            int t0 = XiiiGameCanvas.getTileAtPixel((this.x >> 8) + ahead, (this.y >> 8) - 8);
            int t1 = XiiiGameCanvas.getTileAtPixel((this.x >> 8) + ahead, (this.y >> 8) - 16);
            if (isBlockingTile(t0) || isBlockingTile(t1) || t0 == -1) {
                this.velX = 0;
                this.setMode(0);
                this.state = 0;
                return;
            }
            this.setMode(1);
        }
        // Stop walking on a frame event when input or AI no longer asks for it
        if (this.frameEvent() != 255
            && ((this.stateBits & 1) != 0
                || this.params[5] == 0
                    && ((XiiiGameCanvas.prevKeys & 0x2008) == 0 && (this.flags & 0x1000000) != 0
                        || (XiiiGameCanvas.prevKeys & 0x8010) == 0 && (this.flags & 0x1000000) == 0)
                || XiiiGameCanvas.focusActor != this && this.params[5] != 0
                    && ((this.params[5] & 0x800) == 0 || this.targetOffset(true) != 0
                        || this.params[5] == 2049 && Math.abs(XiiiGameCanvas.focusActor.x - this.x) < 6144))) {
            this.x -= this.velX;
            this.velX = 0;
            this.state = 0;
            if (!isSolidTile(XiiiGameCanvas.getTile(this.x >> 11, (this.y >> 11) - 2))) {
                this.stateBits &= ~1;
            }
            // With 0x802 held and all stateBits clear, the stop turns into a jump at frame 1.
            if (this.params[5] == 0 && (XiiiGameCanvas.prevKeys & 0x802) != 0 && this.stateBits == 0) {
                this.state = 10;
                this.setMode(5);
                this.frame = 1;
                return;
            }
        }
    }

    private void updateFire() {
        // weapon empty: cycle to another one
        if (XiiiGameCanvas.ammoCounts[XiiiGameCanvas.weaponIndex] == 0) {
            this.cycleWeapon(-1);
            return;
        }
        // Weapons 2 and 3: only one projectile of that weapon at a time
        if (XiiiGameCanvas.weaponIndex == 3 || XiiiGameCanvas.weaponIndex == 2) {
            for (int i = 0; i < XiiiGameCanvas.MAX_ACTORS; ++i) {
                GameActor actor = XiiiGameCanvas.actors[i];
                if (actor != null && actor.kind == 15 && actor.params[0] == XiiiGameCanvas.weaponIndex) {
                    this.state = 0;
                    return;
                }
            }
        }
        if ((this.stateBits & 1) != 0) {
            this.setMode(4);
        } else {
            this.setMode(2);
        }
        // On first frame: consume ammo and spawn projectile
        if (this.frame == 0 && this.frameTick == 0) {
            if (XiiiGameCanvas.ammoCounts[XiiiGameCanvas.weaponIndex] > 0) {
                XiiiGameCanvas.ammoCounts[XiiiGameCanvas.weaponIndex]--;
            }
            this.fireProjectile(XiiiGameCanvas.weaponIndex, 0, 2048, (this.stateBits & 1) != 0);
            // Count shots fired by the focus actor
            if (XiiiGameCanvas.focusActor == this) {
                XiiiGameCanvas.statsCounters[0]++;
            }
        }
        if (!isFrameDone()) {
            return;
        }
        this.state = 0;
    }

    // Spawns kind-15 projectile(s) in front of this actor
    void fireProjectile(int weaponIdx, int variant, int speed, boolean altStance) {
        int offX;
        int offY;
        if (altStance) {
            offX = 16;
            offY = 13;
        } else {
            offX = 18;
            offY = 19;
        }
        // Mirror X offset when facing left
        if ((this.flags & 0x1000000) != 0) {
            // Mirrors around 2.5 pixels, so offX 18 becomes -13.
            offX = 5 - offX;
        }
        int[] data = new int[6];
        data[0] = variant;
        data[1] = weaponIdx;
        data[5] = this.flags & 0x1000000;
        // speed 2048 is 8 pixels per tick. Weapon 1 doubles it and jitters the start up to 15
        // pixels back and 2 pixels up or down.
        switch (weaponIdx) {
        case 0:
            data[2] = (this.flags & 0x1000000) != 0 ? -speed : speed;
            break;
        case 1:
            data[2] = ((this.flags & 0x1000000) != 0 ? -speed : speed) << 1;
            offX -= XiiiGameCanvas.random.nextInt() >> 4 & 15;
            offY += (XiiiGameCanvas.random.nextInt() >> 4) % 3;
            break;
        case 2:
            // two projectiles, the second vertically flipped
            new GameActor(15, 6, this.parent, (this.x >> 8) + offX, (this.y >> 8) - offY, 31, 3, data);
            data[5] |= 0x2000000;
            break;
        case 3:
            // Weapon 3 arcs with 1.5 pixels per tick per tick of gravity. In the alternate stance
            // it climbs at full speed with two thirds of the doubled sideways speed, so 2048 gives 1365
            // sideways and -2048 up.
            if (altStance) {
                data[2] = (((this.flags & 0x1000000) != 0 ? -speed : speed) << 1) / 3;
                data[3] = -speed;
                data[4] = 384;
                break;
            }
            data[2] = (this.flags & 0x1000000) != 0 ? -speed : speed;
            data[3] = -speed / 3;
            data[4] = 384;
            break;
        default:
            break;
        }
        new GameActor(15, 6, this.parent, (this.x >> 8) + offX, (this.y >> 8) - offY, 31, 3, data);
    }

    private void updateJump() {
        int centerX = (this.x & ~0x7ff) + 1024;
        // Tile 254 at the body enters state 14 and ends the airborne state.
        if (XiiiGameCanvas.getTile(centerX >> 11, this.y >> 11) == 254) {
            int tLeft = XiiiGameCanvas.getTile((centerX >> 11) - 1, this.y >> 11);
            int tRight = XiiiGameCanvas.getTile((centerX >> 11) + 1, this.y >> 11);
            if (tLeft == 254) {
                centerX -= 1024;
            } else if (tRight == 254) {
                centerX += 1024;
            }
            this.x = centerX;
            this.setMode(13);
            this.flags |= 0x8000000;
            this.state = 14;
            this.stateBits &= ~0x10;
            return;
        }
        if (this.frameEvent() != 255) {
            this.x += this.velX;
            int savX = this.x;
            int savY = this.y;
            this.x += (this.flags & 0x1000000) != 0 ? 0 : 768;
            this.x &= ~0x7ff;
            this.y &= ~0x7ff;
            this.y -= 256;
            int ledgeRow;
            // Tries a ledge 2, 1, then 0 rows above; ledgeRow ends at -1 when none is found.
            for (ledgeRow = 2; ledgeRow >= 0 && !this.findLedge(this.x >> 11, (this.y >> 11) - ledgeRow); ledgeRow--) {}
            if (ledgeRow >= 0) {
                this.velX = 0;
                int dir = (this.flags & 0x1000000) != 0 ? 1 : -1;
                if (isBlockingTile(XiiiGameCanvas.getTile((this.x >> 11) + dir, (this.y >> 11) - ledgeRow + 2))
                    && this.frame < 6 || ledgeRow == 0) {
                    this.setMode(6);
                    this.state = 9;
                }
                this.x &= ~0x7ff;
                this.x += (this.flags & 0x1000000) != 0 ? 3328 : -256;
                // Lowers the actor 24 - 8 * ledgeRow pixels: 8 for row 2, 24 for row 0.
                this.y += 6144 - (8 * ledgeRow << 8);
                return;
            } else {
                this.x = savX;
                this.y = savY;
            }
        }
        int px = this.x >> 8;
        int py = this.y >> 8;
        int ahead = (this.flags & 0x1000000) != 0 ? -8 : 8;
        int tHead = XiiiGameCanvas.getTileAtPixel(px + ahead, py - 16);
        int tMid = XiiiGameCanvas.getTileAtPixel(px + ahead, py - 8);
        // Below the last ground y the foot probe is skipped and the head probe reused.
        int tFeet = this.params[3] <= this.y ? tHead : XiiiGameCanvas.getTileAtPixel(px + ahead, py);
        if (!isBlockingTile(tHead) && !isBlockingTile(tMid) && !isBlockingTile(tFeet)) {
            // Event 10 checks the pixel below the feet. Solid ground settles the actor upward;
            // otherwise it drops 5 pixels and starts falling at 8 pixels per tick.
            if (this.frameEvent() == 10) {
                int col = this.x >> 11;
                if (isSolidTile(XiiiGameCanvas.getTile(col, (this.y >> 8) + 1 >> 3))) {
                    for (int tile = XiiiGameCanvas.getTile(col, this.y >> 11); isSolidTile(tile); tile = XiiiGameCanvas.getTile(col, this.y >> 11)) {
                        this.y -= 256;
                    }
                    this.velX = 0;
                    return;
                }
                this.velX /= 2;
                this.y += 1280;
                XiiiGameCanvas.yOffset = 2048;
                this.velY = 2048;
                this.setMode(8);
                this.state = 0;
            } else if (this.frameEvent() != 255) {
                // Other events move forward at 8 pixels per tick. Event 1 lifts 3 pixels, and
                // events 2 and 3 lower 1 pixel and end the jump on solid ground.
                this.velX = (this.flags & 0x1000000) != 0 ? -2048 : 2048;
                switch (this.frameEvent()) {
                case 1:
                    this.y -= 768;
                    break;
                case 2:
                case 3: {
                    this.y += 256;
                    int col = this.x >> 11;
                    int tile = XiiiGameCanvas.getTile(col, this.y >> 11);
                    if (isSolidTile(tile)) {
                        for (; isSolidTile(tile); tile = XiiiGameCanvas.getTile(col, this.y >> 11)) {
                            this.y -= 256;
                        }
                        this.velX = 0;
                        this.state = 0;
                        this.updateInput();
                        return;
                    }
                    break;
                }
                default:
                    break;
                }
            }
            if (this.isFrameDone() && this.mode != 8) {
                this.velX = 0;
                this.state = 0;
                this.setMode(0);
            }
            return;
        }
        // Blocked: step back until the way is clear
        if (this.velX != 0) {
            do {
                if (this.velX > 0) {
                    px--;
                } else {
                    px++;
                }
                tHead = XiiiGameCanvas.getTileAtPixel(px + ahead, py - 16);
                tMid = XiiiGameCanvas.getTileAtPixel(px + ahead, py - 8);
                tFeet = this.params[3] <= this.y ? tHead : XiiiGameCanvas.getTileAtPixel(px + ahead, py);
            } while (isBlockingTile(tHead) || isBlockingTile(tMid) || isBlockingTile(tFeet));
            this.x = px << 8;
        }
        this.x &= ~0x7ff;
        this.x += 1024;
        this.velX = 0;
        this.state = 0;
        this.stateBits |= 0x10;
        this.setMode(8);
    }

    private void updateClimb() {
        this.velX = 0;
        this.velY = 0;
        if ((XiiiGameCanvas.prevKeys & 0x802) != 0) {
            // (x - 7 pixels) >> 11 is the tile column checked. At a 255 tile two rows up with room
            // above, the actor climbs off 20 pixels higher.
            if (XiiiGameCanvas.getTile(this.x - 1792 >> 11, (this.y >> 11) - 2) == 255) {
                int t1 = XiiiGameCanvas.getTile(this.x - 1792 >> 11, (this.y >> 11) - 3);
                if (t1 == -1 || isSolidTile(t1)) {
                    return;
                }
                if ((this.flags & 0x1000000) == 0) {
                    this.x -= 512;
                }
                this.y -= 5120;
                this.setMode(14);
                this.flags &= 0xf7ffffff;
                this.state = 11;
            }
            // The animation is frozen in this state, so frames step forward while climbing 4
            // pixels per tick and backward going down.
            this.frame++;
            if (this.frame >= this.sprite.runGroups[this.mode * 2]) {
                this.frame = 0;
            }
            this.y -= 1024;
        } else if ((XiiiGameCanvas.prevKeys & 0x20004) != 0) {
            int t0 = XiiiGameCanvas.getTile(this.x - 1792 >> 11, this.y >> 11);
            // Leaves at the bottom when the tile at the feet is solid or not one of 254, 255, 14
            // or 15.
            if (isSolidTile(t0) || t0 != 254 && t0 != 255 && t0 != 14 && t0 != 15) {
                if ((this.flags & 0x1000000) == 0) {
                    this.x -= 512;
                }
                this.flags &= 0xf7ffffff;
                this.state = 0;
            }
            this.frame--;
            if (this.frame < 0) {
                this.frame = this.sprite.runGroups[this.mode * 2] - 1;
            }
            this.y += 1024;
        } else if ((XiiiGameCanvas.prevKeys & 0x12408) != 0) {
            if ((this.flags & 0x1000000) != 0) {
                // Steps off sideways 6 pixels only if three tiles 8 pixels to that side are free;
                // otherwise it just turns.
                for (int row = 2; row >= 0; --row) {
                    if (isBlockingTile(XiiiGameCanvas.getTile(this.x - 2048 >> 11, (this.y >> 11) - row))) {
                        return;
                    }
                }
                this.x -= 1536;
                this.velX = -512;
                this.flags &= 0xf7ffffff;
                this.state = 0;
                return;
            }
            this.flags |= 0x1000000;
        } else if ((XiiiGameCanvas.prevKeys & 0x49010) != 0) {
            if ((this.flags & 0x1000000) == 0) {
                for (int row = 2; row >= 0; --row) {
                    if (isBlockingTile(XiiiGameCanvas.getTile(this.x + 2048 >> 11, (this.y >> 11) - row))) {
                        return;
                    }
                }
                this.x += 1536;
                this.velX = 512;
                this.flags &= 0xf7ffffff;
                this.state = 0;
                return;
            }
            this.flags &= 0xfeffffff;
        }
    }

    // Kind 458754 per-frame logic
    private void updateSoldier() {
        // An airborne patrolling actor keeps moving by params[8], and the patrol limit in pixels
        // follows it.
        if (this.applyGravity() && (this.params[11] == 0 || this.params[8] == 256) && this.state == 18) {
            if (this.params[6] == 1) {
                this.x -= this.params[8];
                this.params[1] = this.x >> 8;
            } else if (this.params[6] == 3) {
                this.x += this.params[8];
                this.params[0] = this.x >> 8;
            }
        }
        // A running actor with params[11] set patrols 256 pixels either side of where it is.
        if (this.params[8] == 768 && this.params[11] != 0) {
            this.params[0] = (this.x >> 8) - 256;
            this.params[1] = (this.x >> 8) + 256;
        }
        switch (this.state) {
        case 1:
            if (this.mode == 5) {
                this.setMode(0);
            }
            if (this.mode == 3) {
                // In mode 3 the alternate stance returns after params[2] ticks. Otherwise the
                // actor fires after params[3] ticks once it has a line of fire 16 pixels above its
                // feet.
                if (++this.params[5] > this.params[2]) {
                    this.stateBits |= 1;
                    this.setMode(10);
                    this.params[5] = 0;
                }
                return;
            }
            if (++this.params[5] > this.params[3] && this.canFireAt(this.y - 4096)) {
                this.params[5] = 0;
                this.setMode(3);
                this.stateBits &= ~1;
                this.updateSoldierFire();
            }
            break;
        case 11:
            if (!this.isFrameDone()) {
                break;
            }
            // A standing actor (speed 0) stays in state 11 after reacting.
            if (this.params[8] == 0) {
                return;
            }
            // Clearing 0x20000000 lets updateScreenBits decide activity again.
            this.flags &= 0xdfffffff;
            this.tryEngage();
            break;
        case 18:
            this.updatePatrol();
            break;
        case 19:
            if ((this.stateBits & 1) != 0) {
                this.setMode(10);
            } else {
                this.setMode(0);
            }
            // The counter rises by 1 per tick with a line of fire at 16 or 8 pixels up and falls
            // by 2 without. At 15 the actor engages, with bits 0 and 2 set one time in four. At 0
            // or below it returns to patrol.
            if (!this.canFireAt(this.y - 4096) && !this.canFireAt(this.y - 2048)) {
                this.params[5] -= 2;
            } else {
                this.params[5]++;
            }
            if (this.params[5] >= 15) {
                if ((XiiiGameCanvas.random.nextInt() & 3) > 2) {
                    this.stateBits |= 5;
                } else {
                    this.stateBits &= ~5;
                }
                this.tryEngage();
                break;
            }
            if (this.params[5] <= 0) {
                this.stateBits &= ~5;
                this.state = 18;
            }
            break;
        case 20:
            this.updateSoldierFire();
            break;
        case 26: {
            this.setMode(5);
            this.x += this.velX;
            // Knock-back keeps 3/4 of the horizontal speed each tick, with gravity of 2 pixels per
            // tick per tick capped at 8.
            this.velX = this.velX * 3 / 4;
            this.y += this.velY;
            this.velY += 512;
            if (this.velY > 2048) {
                this.velY = 2048;
            }
            int collideFlags = this.collideWithWall();
            // Bit 3 (8) is a landing. With no hit points left the actor dies in state 30; otherwise it
            // re-engages. Bits 0 and 1 turn it to face its new direction of travel.
            if ((collideFlags & 8) != 0) {
                if (this.timer <= 0) {
                    this.flags &= 0xf7ffffff;
                    this.setMode(6);
                    this.state = 30;
                } else {
                    this.tryEngage();
                }
            } else if ((collideFlags & 1) != 0) {
                this.flags &= 0xfeffffff;
            } else if ((collideFlags & 2) != 0) {
                this.flags |= 0x1000000;
            }
            return;
        }
        case 30:
            if (this.isFrameDone()) {
                // Dropping 0x20000000 after the death animation returns the actor to
                // position-based activity.
                this.flags &= 0xdfffffff;
            }
            return;
        default:
            break;
        }
        if ((this.stateBits & 0x10) != 0) {
            this.setMode(7);
        }
    }

    // Gravity helper: returns true while airborne, false once grounded
    private boolean applyGravity() {
        // Unlike moveStep, this needs both foot pixels on solid ground to stay grounded. The first
        // call without ground only sets the airborne bit. Gravity here is 0.5 pixels per tick per
        // tick.
        if ((this.stateBits & 0x10) == 0) {
            int tGndL = XiiiGameCanvas.getTileAtPixel((this.x >> 8) - 1, (this.y >> 8) + 1);
            int tGndR = XiiiGameCanvas.getTileAtPixel(this.x >> 8, (this.y >> 8) + 1);
            if (isSolidTile(tGndL) && isSolidTile(tGndR)) {
                return false;
            }
            // No ground: enter falling mode
            this.stateBits |= 0x10;
        } else {
            this.velY += 128;
            if (this.velY > 3840) {
                this.velY = 3840; // terminal velocity
            }
            this.y += this.velY;
            if (this.velY > 2048) {
                int tCeilL = XiiiGameCanvas.getTileAtPixel((this.x >> 8) - 1, (this.y >> 8) - 8);
                int tCeilR = XiiiGameCanvas.getTileAtPixel(this.x >> 8, (this.y >> 8) - 8);
                if (isSolidTile(tCeilL) || isSolidTile(tCeilR)) {
                    this.y -= 1792;
                }
            }
            if (this.pushOutOfGround() > 0) {
                this.stateBits &= ~0x10;
                return false;
            }
        }
        return true;
    }

    // Patrol between params[0] and params[1] (pixels), pausing at each end
    private void updatePatrol() {
        switch (this.params[6]) {
        // Phase 0 pauses at the left end: it faces left for params[3] ticks, turns right 2 ticks
        // later and leaves after params[3] + 4. Phase 1 walks right until params[1] or a wall 8
        // pixels ahead; phases 2 and 3 mirror this. Speed 0 enters state 30 instead of walking.
        case 0: {
            this.setMode(0);
            this.params[5]++;
            int pastPause = this.params[5] - this.params[3];
            if (pastPause < 0) {
                this.flags |= 0x1000000;
                break;
            }
            if (pastPause < 2) {
                break;
            }
            if (pastPause < 4) {
                this.flags &= 0xfeffffff;
                break;
            }
            this.params[6] = 1;
            break;
        }
        case 1: {
            if (this.params[8] == 0) {
                this.setMode(0);
                this.state = 30;
                return;
            }
            this.params[5] = 0;
            int tMid = XiiiGameCanvas.getTileAtPixel((this.x >> 8) + 8, (this.y >> 8) - 8);
            int tHead = XiiiGameCanvas.getTileAtPixel((this.x >> 8) + 8, (this.y >> 8) - 16);
            if (!isBlockingTile(tMid) && !isBlockingTile(tHead) && this.x < this.params[1] << 8) {
                if (this.params[8] == 256) {
                    this.setMode(1);
                } else {
                    this.setMode(2);
                }
                this.flags &= 0xfeffffff;
                this.x += this.params[8];
                break;
            }
            this.params[6] = 2;
            break;
        }
        case 2: {
            this.setMode(0);
            this.params[5]++;
            int pastPause = this.params[5] - this.params[2];
            if (pastPause < 0) {
                this.flags &= 0xfeffffff;
                break;
            }
            if (pastPause < 2) {
                break;
            }
            if (pastPause < 4) {
                this.flags |= 0x1000000;
                break;
            }
            this.params[6] = 3;
            break;
        }
        case 3: {
            if (this.params[8] == 0) {
                this.setMode(0);
                this.state = 30;
                return;
            }
            this.params[5] = 0;
            int tMid = XiiiGameCanvas.getTileAtPixel((this.x >> 8) - 8, (this.y >> 8) - 8);
            int tHead = XiiiGameCanvas.getTileAtPixel((this.x >> 8) - 8, (this.y >> 8) - 16);
            if (!isBlockingTile(tMid) && !isBlockingTile(tHead) && this.x > this.params[0] << 8) {
                if (this.params[8] == 256) {
                    this.setMode(1);
                } else {
                    this.setMode(2);
                }
                this.flags |= 0x1000000;
                this.x -= this.params[8];
                break;
            }
            this.params[6] = 0;
            break;
        }
        default:
            break;
        }
        // A walking actor that sees the focus actor switches to running (768) and shows a particle
        // 32 pixels up.
        if (this.params[8] == 256 && this.canFireAt(this.y)) {
            this.params[8] = 768;
            int[] data = {6, 7, 0, -64};
            new GameActor(22, 8, this.parent, this.x >> 8, (this.y >> 8) - 32, 31, 3, data);
        }
        // Needs a grounded actor with the focus actor within 24 pixels vertically and within 7 to
        // 10 tiles (56 to 80 pixels, rolled per edge) horizontally. The state-19 counter starts at
        // twice the chapter, so chapter 3 starts at 6 and needs 9 ticks in line to reach 15.
        if ((this.stateBits & 0x10) == 0 && XiiiGameCanvas.focusActor.y >= this.y - 6144
            && XiiiGameCanvas.focusActor.y <= this.y + 6144
            && XiiiGameCanvas.focusActor.x >= this.x - (7 + (XiiiGameCanvas.random.nextInt() & 3) << 11)
            && XiiiGameCanvas.focusActor.x <= this.x + (7 + (XiiiGameCanvas.random.nextInt() & 3) << 11)) {
            this.flags &= 0xf7ffffff;
            if (!this.canFireAt(this.y - 4096) && !this.canFireAt(this.y - 2048)) {
                return;
            }
            this.params[5] = XiiiGameCanvas.chapter << 1;
            this.state = 19;
        }
    }

    private void tryEngage() {
        // Needs bit 1 of screenBits, the narrower window for 0x10000 kinds, and hit points left.
        if (this.isOnScreen(2) && this.timer > 0) {
            // Face the focus actor
            if (this.x > XiiiGameCanvas.focusActor.x) {
                this.flags |= 0x1000000;
            } else {
                this.flags &= 0xfeffffff;
            }
            this.state = 20;
            this.flags &= 0xf7ffffff;
            if (this.mode == 5) {
                this.setMode(0);
                // Coming out of the hit reaction, the idle animation starts at a random frame.
                this.frame = XiiiGameCanvas.random.nextInt() & 15;
                this.state = 19;
                this.stateBits &= ~1;
            } else if (this.mode != 3) {
                // From chapter 4 on, actors with stateBits 4 take the alternate stance.
                if ((this.stateBits & 1) == 0 && (XiiiGameCanvas.chapter <= 3 || (this.stateBits & 4) == 0)) {
                    this.setMode(3);
                } else {
                    this.stateBits |= 1;
                    this.setMode(10);
                    this.state = 19;
                    this.params[5] = 0;
                }
                this.frame = 1;
                this.frameTick = 0;
            }
        }
    }

    // Fires on the frame event, then decides whether to keep shooting
    private void updateSoldierFire() {
        // Fires at 4 pixels per tick on the animation's event tick, and only while inside the
        // narrower window.
        if (this.frameEvent() != 255 && this.isOnScreen(2)) {
            int[] data = {
                1, 5, (this.flags & 0x1000000) != 0 ? -1024 : 1024,
                0, 0, this.flags & 0x1000000
            };
            new GameActor(15, 6, this.parent, (this.x >> 8) + ((this.flags & 0x1000000) != 0 ? -18 : 18),
                (this.y >> 8) - 20, 31, 3, data);
        }
        if (!this.isFrameDone()) {
            return;
        }
        if (this.isOnScreen(2)) {
            int[] playerBounds = XiiiGameCanvas.focusActor.getBounds();
            int attempt = 0;
            // Tries both facings; after two failed flips the actor faces the original way again.
            while (attempt < 2) {
                if (!XiiiGameCanvas.focusActor.canShootAt(this.x, this.y - 4096, (this.flags & 0x1000000) != 0)
                    && !XiiiGameCanvas.focusActor.canShootAt(this.x, this.y - 2048, (this.flags & 0x1000000) != 0)) {
                    // Try the other side
                    this.flags ^= 0x1000000;
                    attempt++;
                    continue;
                }
                // Stops firing when the focus actor's top is lower than 18 pixels above this
                // actor's feet.
                if (playerBounds[1] > this.y - 4608) {
                    break;
                }
                this.setMode(3);
                this.frame = 0;
                this.frameTick = 0;
                return;
            }
        }
        if (this.state != 1) {
            this.params[5] = XiiiGameCanvas.chapter << 1;
            this.state = 19;
            // Returns to patrol on the side it faces: phase 3 (walking left) or phase 1.
            this.params[6] = (this.flags & 0x1000000) != 0 ? 3 : 1;
        }
    }

    // Kind 6: counts up while armed or touched; when timer exceeds velX
    // it switches to sprite 0, plays sound 1, spawns a particle and
    // knocks down overlapping actors.
    private void updateExplosive() {
        switch (this.state) {
        case 0: {
            int[] selfBounds = this.getBounds();
            int[] playerBounds = XiiiGameCanvas.focusActor.getBounds();
            // The trigger box is 2 pixels either side of x and 1 pixel tall at the sprite bottom.
            // The focus box is 4 pixels either side.
            selfBounds[0] = this.x - 512;
            selfBounds[1] = selfBounds[3] - 256;
            selfBounds[2] = this.x + 512;
            playerBounds[0] = XiiiGameCanvas.focusActor.x - 1024;
            playerBounds[2] = XiiiGameCanvas.focusActor.x + 1024;
            boolean near = overlaps(selfBounds, playerBounds);
            // Once started, the count rises every tick and the actor stays active with its
            // animation running.
            if (this.timer > 0) {
                this.flags |= 0x20000000;
                this.flags &= 0xf7ffffff;
                this.enabled = true;
                this.timer++;
            }
            if (near) {
                this.timer++;
            }
            // Runs once, since the state becomes 11 right away.
            if (this.timer > this.velX) {
                this.sprite = SpriteSheet.getInstance(0);
                this.setMode(0);
                this.state = 11;
                XiiiGameCanvas.playSound(1);
                int[] particle = {1, 5, XiiiGameCanvas.random.nextInt() % 8 << 8, -1536};
                new GameActor(22, 8, this.parent, this.x >> 8, (this.y >> 8) - 4, 30, 3, particle);
                if (near && XiiiGameCanvas.focusActor.mode != 10) {
                    XiiiGameCanvas.focusActor.velX = XiiiGameCanvas.focusActor.x > this.x ? 1536 : -1536;
                    XiiiGameCanvas.focusActor.velY = -2048;
                    // 1000 passes the 500 threshold, so the damage cooldown is ignored. params[2]
                    // of 100 gives a 100-tick fall.
                    XiiiGameCanvas.focusActor.params[2] = 100;
                    XiiiGameCanvas.focusActor.onDamaged(1000);
                    XiiiGameCanvas.focusActor.setMode(10);
                    XiiiGameCanvas.focusActor.state = 17;
                }
            }
            // Each overlapping 0x10000 actor also adds to the count. Those overlapping on the tick
            // it fires lose all hit points.
            for (int i = 0; i < XiiiGameCanvas.MAX_ACTORS; i++) {
                GameActor actor = XiiiGameCanvas.actors[i];
                if (actor != null && (actor.kind & 0x10000) != 0) {
                    boolean overlap = overlaps(selfBounds, actor.getBounds());
                    if (overlap) {
                        this.timer++;
                    }
                    if (this.timer > this.velX && overlap) {
                        actor.timer = 0;
                        actor.state = 26;
                    }
                }
            }
            break;
        }
        case 11:
            this.flags |= 0x20000000;
            if (this.isFrameDone()) {
                XiiiGameCanvas.removeActor(this);
            }
            break;
        default:
            break;
        }
    }
    // Pushes the focus actor and visible 0x10000-kind actors out of this actor's bounds
    private void pushOthers() {
        int[] pusherBounds = this.getBounds();
        if (overlaps(pusherBounds, XiiiGameCanvas.focusActor.getBounds())) {
            // Pushes 4 pixels per tick away from the pusher's left edge.
            XiiiGameCanvas.focusActor.x += pusherBounds[0] > XiiiGameCanvas.focusActor.x ? -1024 : 1024;
            XiiiGameCanvas.focusActor.velX = 0;
        }
        for (int i = 0; i < XiiiGameCanvas.MAX_ACTORS; i++) {
            GameActor actor = XiiiGameCanvas.actors[i];
            if (actor != null && (actor.kind & 0x10000) != 0 && actor.isOnScreen(0)
                && overlaps(pusherBounds, actor.getBounds())) {
                actor.x += pusherBounds[0] > actor.x ? -1024 : 1024;
                actor.velX = 0;
            }
        }
    }

    // Cycles frames 0..3 with per-frame durations from params[0..2];
    // holds frame 1 while inactive.
    private void updatePulse() {
        if (!this.enabled) {
            this.frame = 1;
            return;
        }
        this.params[3]++;
        // Frame 0 lasts params[0] + 1 ticks and frame 2 lasts params[2] + 1. Frames 1 and 3 last
        // params[1] + 1.
        int duration = this.frame == 0 ? this.params[0]
            : this.frame == 2 ? this.params[2] : this.params[1];
        if (this.params[3] > duration) {
            this.params[3] = 0;
            this.frame++;
            if (this.frame > 3) {
                this.frame = 0;
            }
        }
    }

    private void tryTrigger() {
        if (this.enabled && XiiiGameCanvas.screenState != 18 && XiiiGameCanvas.focusActor.timer > 0) {
            int[] playerBox;
            // With params[5] bit 0x100 the other player actor is checked
            if ((XiiiGameCanvas.focusActor.params[5] & 0x100) != 0) {
                if (XiiiGameCanvas.focusActor == XiiiGameCanvas.xiiiActor) {
                    playerBox = XiiiGameCanvas.jonesActor.getBounds();
                } else {
                    playerBox = XiiiGameCanvas.xiiiActor.getBounds();
                }
            } else {
                playerBox = XiiiGameCanvas.focusActor.getBounds();
            }
            int farX = this.params[0];
            int farY = this.params[1];
            if (this.params[5] != 0) {
                // Already triggered: reset once the player leaves the area
                if (playerBox[0] > farX + 4096 || playerBox[2] < this.x - 4096
                    || playerBox[1] > farY + 4096 || playerBox[3] < this.y - 4096) {
                    this.params[5] = 0;
                    return;
                }
            } else if (playerBox[0] > farX || playerBox[2] < this.x
                || playerBox[1] > farY || playerBox[3] < this.y) {
                return;
            }
            // Trigger only once per entry
            if (this.params[5] != 0) {
                return;
            }
            this.params[5] = 1;
            switch (this.state) {
            case 1:
                XiiiGameCanvas.triggerEvent(this.params[2]);
                if (this.params[3] > 0) {
                    XiiiGameCanvas.startMessage(this.params[3] - 1);
                }
                break;
            case 2:
                XiiiGameCanvas.setCheckpoint(this.params[2], this.params[3],
                    (XiiiGameCanvas.focusActor.flags & 0x1000000) != 0,
                    (XiiiGameCanvas.focusActor == XiiiGameCanvas.xiiiActor
                    ? XiiiGameCanvas.jonesActor.params[5] : XiiiGameCanvas.xiiiActor.params[5]) == 2049);
                break;
            default:
                break;
            }
            // A nonzero params[4] makes it one-shot.
            if (this.params[4] != 0) {
                XiiiGameCanvas.removeActor(this);
            }
            return;
        }
        // While disabled the latch is cleared, so re-enabling can fire again at once.
        this.params[5] = 0;
    }
    // Toggles on/off every 31 ticks when params[1] != 0; while on it hits
    // the focus actor and knocks back 0x10000-kind actors in front of it.
    private void updateHazard() {
        // With params[1] set it alternates every 31 ticks; enabled is the harmful phase.
        if (this.params[1] != 0) {
            this.timer++;
            if (!this.enabled) {
                if (this.timer > 30) {
                    this.enabled = true;
                    this.timer = 0;
                    this.setMode(0);
                }
            } else if (this.timer > 30) {
                this.enabled = false;
                this.timer = 0;
                this.setMode(1);
            }
        } else if (!this.enabled) {
            this.setMode(1);
        } else {
            this.setMode(0);
        }
        if (this.isOnScreen(0) && this.enabled && XiiiGameCanvas.screenState != 18
            && XiiiGameCanvas.focusActor.timer > 0) {
            int[] offensiveBox = this.getBounds();
            int[] playerBounds = XiiiGameCanvas.focusActor.getBounds();
            // The harmful strip starts 8 pixels in from the left edge, is 4 pixels wide and begins
            // 4 pixels below the top.
            offensiveBox[0] += 2048;
            offensiveBox[2] = offensiveBox[0] + 1024;
            offensiveBox[1] += 1024;
            playerBounds[0] = XiiiGameCanvas.focusActor.x - 1024;
            playerBounds[2] = XiiiGameCanvas.focusActor.x + 1024;
            if (overlaps(offensiveBox, playerBounds)) {
                // Damage the player and knock them back
                XiiiGameCanvas.focusActor.onDamaged(1);
                XiiiGameCanvas.focusActor.stateBits |= 0x10;
                XiiiGameCanvas.focusActor.stateBits &= ~1;
                XiiiGameCanvas.focusActor.setMode(9);
                XiiiGameCanvas.focusActor.state = 0;
                XiiiGameCanvas.focusActor.velX = (offensiveBox[0] > XiiiGameCanvas.focusActor.x ? -4 : 4) << 8;
                XiiiGameCanvas.focusActor.velY = -1536;
            }
            for (int i = 0; i < XiiiGameCanvas.MAX_ACTORS; i++) {
                GameActor actor = XiiiGameCanvas.actors[i];
                if (actor != null && (actor.kind & 0x10000) != 0 && actor.timer > 0 && actor.isOnScreen(0)) {
                    int[] targetBox = actor.getBounds();
                    // Targets are narrowed 4 pixels on each side.
                    targetBox[0] += 1024;
                    targetBox[2] -= 1024;
                    if (overlaps(offensiveBox, targetBox)) {
                        actor.stateBits |= 0x10;
                        actor.setMode(5);
                        actor.state = 26;
                        actor.velX = (offensiveBox[0] > actor.x ? -6 : 6) << 8;
                        actor.velY = -1024;
                    }
                }
            }
        }
    }
    // While active and overlapping the focus actor: a focus actor in mode 16
    // for more than 4 ticks is moved to (params[0], params[1]); otherwise the
    // 0x802 keys put it into mode 16.
    private void updateDoor() {
        this.setMode(0);
        if (!this.enabled) {
            return;
        }
        this.setMode(1);
        int[] playerBounds = XiiiGameCanvas.focusActor.getBounds();
        int[] doorBounds = this.getBounds();
        // Overlap uses the middle of the door, 7 pixels in from each side.
        doorBounds[0] += 1792;
        doorBounds[2] -= 1792;
        if (!overlaps(playerBounds, doorBounds)) {
            return;
        }
        // params[4] counts ticks in mode 16 (see updatePlayer state 11), so the move happens once it
        // passes 4.
        if (XiiiGameCanvas.focusActor.mode == 16 && XiiiGameCanvas.focusActor.params[4] > 4) {
            GameActor partner = XiiiGameCanvas.focusActor == XiiiGameCanvas.xiiiActor
                ? XiiiGameCanvas.jonesActor : XiiiGameCanvas.xiiiActor;
            XiiiGameCanvas.focusActor.x = this.params[0];
            XiiiGameCanvas.focusActor.y = this.params[1];
            // The camera offset puts the destination 64 pixels from the left and 80 from the top.
            XiiiGameCanvas.camera.x = -this.params[0] + 16384;
            XiiiGameCanvas.camera.y = -this.params[1] + 20480;
            if (XiiiGameCanvas.partnerActive && partner.params[5] == 2049) {
                partner.x = this.params[0];
                partner.y = this.params[1];
            }
            XiiiGameCanvas.focusActor.setMode(0);
            XiiiGameCanvas.focusActor.state = 0;
            return;
        }
        if (XiiiGameCanvas.focusActor.timer > 0 && (XiiiGameCanvas.pressedKeys & 0x802) != 0
            && XiiiGameCanvas.focusActor.mode != 16) {
            // Snap player to door X if misaligned
            if (Math.abs(XiiiGameCanvas.focusActor.x - this.x) >> 8 > 8) {
                XiiiGameCanvas.focusActor.x = this.x;
            }
            XiiiGameCanvas.focusActor.stateBits &= ~1;
            XiiiGameCanvas.focusActor.params[4] = 0;
            XiiiGameCanvas.focusActor.setMode(16);
            XiiiGameCanvas.focusActor.state = 11;
        }
    }

    // Kind 15: flies with velocity, hits actors, stops on walls.
    // State 31: in flight. State 32: impact, then removal.
    private void updateShot() {
        switch (this.state) {
        case 31: {
            // Weapon 3 shots leave a particle every tick.
            if (this.params[0] == 3) {
                int[] p = {3, 4, 0, -256};
                new GameActor(22, 8, this.parent, this.x >> 8, (this.y >> 8) + 4, 30, 3, p);
            }
            if (--this.timer <= 0) {
                XiiiGameCanvas.removeActor(this);
                return;
            }
            this.x += this.velX;
            this.y += this.velY;
            // params[1] is gravity added to velY each tick.
            this.velY += this.params[1];
            // No hits until past the start X stored in params[5]
            if (this.velX < 0) {
                if (this.x >= this.params[5]) {
                    return;
                }
            } else if (this.velX > 0 && this.x <= this.params[5]) {
                return;
            }
            int[] shotBounds = this.getBounds();
            // Hit the focus actor
            if ((this.flags & 0x40000000) != 0 && XiiiGameCanvas.focusActor.mode != 11) {
                int[] focusBounds = XiiiGameCanvas.focusActor.getBounds();
                focusBounds[0] = XiiiGameCanvas.focusActor.x - 1024;
                focusBounds[1] += 2048;
                focusBounds[2] = XiiiGameCanvas.focusActor.x + 1024;
                if (overlaps(shotBounds, focusBounds)) {
                    XiiiGameCanvas.focusActor.onDamaged(1);
                    // Weapon 2 passes through the focus actor; other shots stop at the centre of
                    // the hit box.
                    if (this.params[0] != 2) {
                        this.x = focusBounds[0] + focusBounds[2] >> 1;
                        this.state = 32;
                        this.params[4] = 1;
                        return;
                    }
                }
            }
            // Hit other actors
            for (int i = 0; i < XiiiGameCanvas.MAX_ACTORS; i++) {
                GameActor actor = XiiiGameCanvas.actors[i];
                if (actor != null && actor.isOnScreen(0) && (actor.kind & 0x20000) != 0 && actor.timer > 0
                    && ((actor.kind & 0x10000) == 0 || (this.flags & 0x40000000) == 0)) {
                    int[] aBounds = actor.getBounds();
                    // Kinds with both 0x40000 and 0x10000, such as 458754, have the top lowered 8
                    // pixels in mode 10.
                    if ((actor.kind & 0x50000) == 327680 && actor.mode == 10) {
                        aBounds[1] += 2048;
                    }
                    // Kind 1179653 is hit in a 16-pixel strip starting at its x.
                    if (actor.kind == 1179653) {
                        aBounds[0] = actor.x;
                        aBounds[2] = actor.x + 4096;
                    }
                    if (overlaps(shotBounds, aBounds)) {
                        // params[4] marks such a hit for the impact sprite's palette, and the
                        // target is turned toward the shot.
                        if ((actor.kind & 0x50000) == 327680) {
                            this.params[4] = 1;
                            if ((this.flags & 0x1000000) == 0) {
                                actor.flags |= 0x1000000;
                            } else {
                                actor.flags &= 0xfeffffff;
                            }
                        }
                        if (this.params[0] != 2) {
                            actor.onDamaged(1);
                            this.x = aBounds[0] + aBounds[2] >> 1;
                            this.state = 32;
                        } else if ((actor.kind & 0x250000) == 327680) {
                            if (actor.mode != 5) {
                                actor.onDamaged(3);
                                actor.velX = ((this.flags & 0x1000000) == 0 ? 8 : -8) << 8;
                                actor.velY = -1024;
                                actor.flags |= 0x10;
                                if (this.timer > 0) {
                                    actor.setMode(5);
                                    actor.state = 26;
                                }
                            }
                        } else {
                            actor.onDamaged(3);
                        }
                    }
                }
            }
            if (this.state == 32) {
                return;
            }
            // Wall hit: step back out of the wall
            if (this.params[0] != 2) {
                int t1 = XiiiGameCanvas.getTile(this.x >> 11, this.y >> 11);
                // Wall tiles for shots are 8, 248, 255 and 241; the shot backs out in
                // quarter-velocity steps.
                if (t1 != 8 && t1 != 248 && t1 != 255 && t1 != 241) {
                    break;
                }
                int tAhead;
                do {
                    this.x -= this.velX >> 2;
                    this.y -= this.velY >> 2;
                    tAhead = XiiiGameCanvas.getTile(this.x >> 11, this.y >> 11);
                } while (tAhead == 8 || tAhead == 248 || tAhead == 255 || tAhead == 241);
                this.state = 32;
                return;
            }
            break;
        }
        case 32: {
            XiiiGameCanvas.removeActor(this);
            // Weapon 3 explodes into three kind-11 debris and a particle. It deals 5 to every
            // actor within 32 pixels of its box that passes the same kind tests as a direct hit.
            if (this.params[0] == 3) {
                XiiiGameCanvas.playSound(1);
                int[] data = {0, 0, 0, 0};
                for (int i = 0; i < 3; i++) {
                    new GameActor(11, 0, this.parent,
                        (this.x >> 8) + XiiiGameCanvas.random.nextInt() % 16,
                        (this.y >> 8) + XiiiGameCanvas.random.nextInt() % 16, 30, 3, data).flags |= 0x20000000;
                }
                data[0] = 1;
                data[1] = 5;
                data[3] = -1536;
                data[2] = XiiiGameCanvas.random.nextInt() % 8 << 8;
                new GameActor(22, 8, this.parent, this.x >> 8, (this.y >> 8) - 4, 30, 3, data);
                // Area damage around the impact
                int[] expBounds = this.getBounds();
                expBounds[0] -= 8192;
                expBounds[1] -= 8192;
                expBounds[2] += 8192;
                expBounds[3] += 8192;
                for (int i = 0; i < XiiiGameCanvas.MAX_ACTORS; i++) {
                    GameActor other = XiiiGameCanvas.actors[i];
                    if (other != null && (other.kind & 0x20000) != 0
                        && ((other.kind & 0x10000) == 0 || (this.flags & 0x40000000) == 0)
                        && overlaps(expBounds, other.getBounds())) {
                        if ((other.kind & 0x50000) == 327680) {
                            this.params[4] = 1;
                            if ((this.flags & 0x1000000) == 0) {
                                other.flags |= 0x1000000;
                            } else {
                                other.flags &= 0xfeffffff;
                            }
                        }
                        other.onDamaged(5);
                    }
                }
                break;
            }
            // Other shots leave a kind-11 impact sprite attached to the camera actor, using palette 1
            // when params[4] marked a hit.
            int[] impact = {0, this.flags & 0x1000000 | 0x20000000, this.params[4] != 0 ? 1 : 0};
            new GameActor(11, 2, XiiiGameCanvas.camera, this.x >> 8, this.y >> 8, 30, 3, impact);
            break;
        }
        default:
            break;
        }
    }

    // Paint: sets per-kind palette and visibility, then calls draw()
    void paint(Graphics graphics) {
        switch (this.kind) {
        case 1:
            // From frame 4 on, mode 13 is drawn mirrored. The flip is undone after drawing, and
            // the carnage palette is skipped for those frames.
            if (this.mode == 13 && this.frame >= 4) {
                this.flags ^= 0x1000000;
                // Draw mirrored, then restore the flip state
                this.draw(graphics);
                this.flags ^= 0x1000000;
                return;
            }
            if (XiiiGameCanvas.carnageFlags[0]) {
                this.sprite.paletteIndex = 1;
            }
            break;
        case 6:
            if (this.enabled) {
                this.sprite.paletteIndex = 0;
                break;
            }
            this.sprite.paletteIndex = 1;
            break;
        case 15:
            // Weapons 0 and 1 stay hidden for their first two paints.
            if (this.params[0] != 1 && this.params[0] != 0 || this.params[2]++ >= 2) {
                this.flags &= 0xfbffffff;
            } else {
                this.flags |= 0x4000000;
            }
            // Variant-1 shots show palette 2 on even timer values.
            if ((this.flags & 0x40000000) != 0 && (this.timer & 1) == 0) {
                this.sprite.paletteIndex = 2;
                break;
            }
            if (this.params[0] == 1) {
                this.sprite.paletteIndex = 1;
                break;
            }
            this.sprite.paletteIndex = 0;
            break;
        case 18:
            // In state 33 the pickup blinks on its event tick once timer reaches 4.
            if (this.frameEvent() != 255) {
                if (this.state == 33 && this.timer >= 4) {
                    this.flags |= 0x4000000;
                } else {
                    this.flags &= 0xfbffffff;
                }
            } else {
                this.flags &= 0xfbffffff;
            }
            this.draw(graphics);
            this.sprite.paletteIndex = 0;
            return;
        case 22:
            if (this.mode == 7 && (this.flags & 0x4000000) == 0) {
                this.sprite.draw(graphics, 40, this.x >> 8, this.y >> 8, this.flags);
            }
            break;
        case 131084:
            if (this.frame == 1) {
                this.flags |= 0x4000000;
                break;
            }
            this.flags &= 0xfbffffff;
            break;
        case 458754:
            // Hit flash
            if ((this.stateBits & 2) != 0) {
                this.stateBits &= ~2;
                this.sprite.paletteIndex = 9;
            } else {
                this.sprite.paletteIndex = this.params[10];
            }
            // Turns the constructor's 6 or 4 into patrol phase 3 or 1 on the first paint.
            if (this.params[6] >= 4) {
                this.params[6] -= 3;
            }
            // The death animation ends here. Removal happens in paint, so a dying actor that is
            // not painted stays in the table.
            if (this.mode == 6) {
                if (this.frame == 0 && this.frameTick == 0) {
                    int[] data = {0, 10, XiiiGameCanvas.random.nextInt() % 2 << 8, -512};
                    new GameActor(22, 8, this.parent, this.x >> 8, (this.y >> 8) - 20, 31, 3, data);
                }
                if (this.frameEvent() != 255) {
                    this.flags |= 0x4000000;
                } else {
                    this.flags &= 0xfbffffff;
                }
                if (this.isFrameDone()) {
                    XiiiGameCanvas.removeActor(this);
                    return;
                }
            }
            break;
        case 1048595:
            // Extra mirrored copy
            this.flags |= 0x1000000;
            this.draw(graphics);
            this.flags &= 0xfeffffff;
            break;
        case 2293785: {
            if (this.params[8] > 0) {
                this.params[8]--;
                this.sprite.paletteIndex = 1;
            } else if (this.timer <= 3) {
                // low timer: alternate palettes
                this.sprite.paletteIndex = this.sprite.paletteIndex != 0 ? 0 : 2;
            } else {
                this.sprite.paletteIndex = 0;
            }
            // Only one parent level is added. Offsets 8, 12 or 16, and 20 are frames 2, 3 or 4,
            // and 5, since the offset is the frame index times 4.
            int spx = (this.x >> 8) + (this.parent.x >> 8);
            int spy = (this.y >> 8) + (this.parent.y >> 8) + XiiiGameCanvas.drawOffsetY;
            this.sprite.draw(graphics, 8, spx, spy, this.flags);
            this.sprite.draw(graphics, ((this.flags & 0x40000000) == 0 ? 3 : 4) << 2, spx, spy, this.flags);
            this.sprite.draw(graphics, 20, spx, spy, this.flags);
            break;
        }
        case 2555908:
            if (this.params[8] > 0) {
                this.params[8]--;
                this.sprite.paletteIndex = 9;
                break;
            }
            this.sprite.paletteIndex = 8;
            break;
        default:
            break;
        }
        this.draw(graphics);
    }
    // Draws the current frame and advances the animation
    void draw(Graphics graphics) {
        if (this.sprite == null) {
            return;
        }
        // The frame still advances below when the sprite is hidden, so hidden actors keep
        // animating.
        if ((this.flags & 0x4000000) == 0) {
            int paintX = this.x >> 8;
            int paintY = this.y >> 8;
            // add parent offsets
            for (GameActor parent = this.parent; parent != null; parent = parent.parent) {
                paintX += parent.x >> 8;
                paintY += parent.y >> 8;
            }
            int frameOffset = (this.sprite.runs[(this.sprite.runGroups[this.mode * 2 + 1]
                + this.frame) * 4] & 0xff) * 4 & 0xfff;
            this.sprite.draw(graphics, frameOffset, paintX, paintY + XiiiGameCanvas.drawOffsetY, this.flags);
        }
        // Animation advances unless paused or game over (flag 0x10000000 overrides)
        if (!XiiiGameCanvas.paused && !XiiiGameCanvas.gameOver || (this.flags & 0x10000000) != 0) {
            // 0x8000000 freezes the current frame.
            if ((this.flags & 0x8000000) != 0) {
                return;
            }
            byte frameTicks = this.sprite.runs[(this.sprite.runGroups[this.mode * 2 + 1]
                + this.frame) * 4 + 1];
            // A tick count of 0 holds the frame.
            if (frameTicks == 0) {
                return;
            }
            this.frameTick++;
            if (frameTicks > this.frameTick) {
                return;
            }
            this.frameTick = 0;
            this.frame++;
            if (this.sprite.runGroups[this.mode * 2] > this.frame) {
                return;
            }
            this.frame = 0;
        }
    }

    // Finds the smallest step (1..15) back against the motion that leaves
    // the wall; sets scanStep (0 if none) and dirX/dirY.
    private void findWallExit(int x, int y) {
        // Results go to the static scanStep, dirX and dirY, so they must be read before the next
        // call. Wall tiles here are 8, 248, 241, 255 and -1; tile 0 and any other tile count as
        // clear.
        if (this.velX > 0) {
            dirX = -1;
        } else if (this.velX < 0) {
            dirX = 1;
        } else {
            dirX = 0;
        }
        if (this.velY > 0) {
            dirY = -1;
        } else if (this.velY < 0) {
            dirY = 1;
        } else {
            dirY = 0;
        }
        scanStep = 1;
        while (scanStep < 16) {
            // With diagonal motion, if one axis alone is already clear the other direction is
            // dropped, so only one axis gets corrected.
            if (dirX != 0 && dirY != 0) {
                int t1 = XiiiGameCanvas.getTileAtPixel(x, y + scanStep * dirY);
                if (t1 == 0 || t1 != 8 && t1 != 248 && t1 != 241 && t1 != -1 && t1 != 255) {
                    dirX = 0;
                    return;
                }
                int t3 = XiiiGameCanvas.getTileAtPixel(x + scanStep * dirX, y);
                if (t3 == 0 || t3 != 8 && t3 != 248 && t3 != 241 && t3 != -1 && t3 != 255) {
                    dirY = 0;
                    return;
                }
            }
            int t2 = XiiiGameCanvas.getTileAtPixel(x + scanStep * dirX, y + scanStep * dirY);
            if (t2 == 0 || t2 != 8 && t2 != 248 && t2 != 241 && t2 != -1 && t2 != 255) {
                return;
            }
            scanStep++;
        }
        // No clear spot within 15 pixels.
        scanStep = 0;
    }

    // Wall collision and bounce. Returns a bitmask:
    //   bit 0 = pushed right (was moving left)
    //   bit 1 = pushed left  (was moving right)
    //   bit 2 = pushed down  (was moving up)
    //   bit 3 = pushed up    (was moving down, landed)
    // Returns 0 if no wall was hit this frame.
    protected int collideWithWall() {
        // Probes 4 pixels ahead horizontally at the feet.
        int wx = (this.x >> 8) + (this.velX < 0 ? -4 : 4);
        int wy = this.y >> 8;
        int tile = XiiiGameCanvas.getTileAtPixel(wx, wy);
        if (tile == 0) {
            return 0;
        }
        if (tile != 8 && tile != 248 && tile != 241 && tile != -1 && tile != 255) {
            return 0;
        }
        this.findWallExit(wx, wy);
        if (scanStep == 0) {
            return 0;
        }
        int hitFlags = 0;
        if (dirX == 1) {
            // A sideways hit reverses velX at full speed, a ceiling halves and reverses velY, and
            // a floor stops it.
            this.velX = -this.velX;
            this.x += scanStep << 8;
            hitFlags |= 1;
        } else if (dirX == -1) {
            this.velX = -this.velX;
            this.x -= scanStep << 8;
            hitFlags |= 2;
        }
        if (dirY == 1) {
            this.velY = -this.velY / 2;
            this.y += scanStep << 8;
            hitFlags |= 4;
        } else if (dirY == -1) {
            this.velY = 0;
            this.y -= scanStep << 8;
            hitFlags |= 8;
        }
        return hitFlags;
    }

    static boolean isSolidTile(int tile) {
        if (tile == 241) {
            return true;
        }
        if (tile == 255) {
            return true;
        }
        if (tile == 248) {
            return true;
        }
        // tile & ~0xf0 keeps the low nibble and any bits above 0xff. Within 0..255, every tile
        // ending in hex 8 (8, 24, ..., 248) is solid, and -1 is not.
        int tileClass = tile & ~0xf0;
        if (tileClass == 0) {
            return false;
        }
        if (tileClass == 8) {
            return true;
        }
        return false;
    }

    static boolean isBlockingTile(int tile) {
        if (tile == 241) {
            return true;
        }
        if (tile == 248) {
            return true;
        }
        // 255 is solid but not blocking, because 255 & ~0xf0 is 15. It holds actors up without
        // stopping sideways probes.
        int tileClass = tile & ~0xf0;
        if (tileClass == 0) {
            return false;
        }
        if (tileClass == 8) {
            return true;
        }
        if (tileClass == -1) {
            return true;
        }
        return false;
    }

    // Moves up out of solid tiles (at most 128 pixels); returns pixels moved
    private int pushOutOfGround() {
        int x = this.x >> 8;
        int y = this.y >> 8;
        int count = 0;
        // Probes at x-1 and x, lifting at most 128 pixels.
        int tLeft = XiiiGameCanvas.getTileAtPixel(x - 1, y);
        int tRight = XiiiGameCanvas.getTileAtPixel(x, y);
        if (isSolidTile(tLeft) || isSolidTile(tRight)) {
            do {
                ++count;
                this.y -= 256;
                --y;
                tLeft = XiiiGameCanvas.getTileAtPixel(x - 1, y);
                tRight = XiiiGameCanvas.getTileAtPixel(x, y);
            } while ((isSolidTile(tLeft) || isSolidTile(tRight)) && count < 128);
        }
        return count;
    }
}
