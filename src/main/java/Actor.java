/*
 * Implements many kinds of game object as one class: players, enemies, shots, particles, pickups
 * and invisible triggers. The integer type selects both the constructor's argument layout and the
 * behaviour branch in update and paint. The constructor turns pixel arguments into fixed point
 * with 8 fraction bits, registers the actor with GameWorld.addActor and fills the fields and the
 * per-type params array. update dispatches per-tick behaviour by type, and paint sets drawing
 * state before paintSprite draws and advances animation frames. Shared state lives in GameWorld
 * (the 512-slot actors array, keys, ammo, camera), in the bounds array that getBoxes rewrites, and
 * in the static scan results that findEscapeDir leaves for bounceOffWall.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {
	/**
	 * Position in fixed point with 8 fraction bits (256 = 1 px), relative to parent; the
	 * constructor shifts its pixel arguments, while resetAt takes values already shifted.
	 */
	int posX;
	int posY;
	/**
	 * Velocity in the same 1/256 px units per tick; some types reuse speedX for other data, such
	 * as the mine's trigger threshold.
	 */
	int speedX;
	int speedY;
	/**
	 * Used both as an exact switch key and as a bit set: bits 0x10000, 0x20000, 0x40000 and
	 * 0x80000 decide which scans treat the actor as a target (shots test 0x20000, findTargetOffset
	 * and the mine test 0x10000, updateCollisionFlags and the shot alert loop test 0x40000).
	 */
	int type;
	/**
	 * Bit set also passed whole to SpriteSheet.draw: 0x1000000 mirrors horizontally and marks
	 * facing left, 0x2000000 mirrors the box vertically, 0x4000000 skips drawing, 0x8000000 stops
	 * paintSprite advancing frames, 0x10000000 lets frames advance while paused or hidden,
	 * 0x20000000 forces collisionFlags to 7, and 0x40000000 marks a shot hostile (the flyer uses
	 * it as its firing switch).
	 */
	int flags;
	/**
	 * Type-specific code: the event id for triggers, and the item id for pickups, where it also
	 * names the action shown while the pickup rises.
	 */
	int command;
	/**
	 * Rebuilt by updateCollisionFlags: bit 4 (read by hasFlag(0)) means the box overlaps the
	 * 0..128 px square after adding parent offsets, bit 1 a wider margin for 0x40000 types, and
	 * bit 2 a narrower inner area for 0x10000 types.
	 */
	int collisionFlags;
	/**
	 * State number of each type's state machine; one number means different things per type, e.g.
	 * 17 is the player's death sequence and 30 an enemy's dying state.
	 */
	int mode;
	/**
	 * Bit set: 1 keeps a low posture (crouch or slide), 16 means airborne, 2 asks paint for a
	 * one-paint hit blink on enemies, and 4 is the random trait that startJump reads.
	 */
	int status;
	/**
	 * Per-type counter: health for players and enemies, remaining lifetime for shots and
	 * particles, and elapsed ticks for triggers and for the pickup's rise and fade.
	 */
	int timer;
	SpriteSheet sprite;
	/**
	 * Index into sprite.animTable, which holds two entries per action: the frame count at action*2
	 * and the first frameData row at action*2+1. Each frameData row has four bytes: image index,
	 * duration, event tick and event value.
	 */
	int action;
	int frame;
	/**
	 * Ticks spent on the current frame; paintSprite advances it, and updateShell sets negative
	 * values to delay freshly spawned flashes.
	 */
	int frameTick;
	int layer;
	/**
	 * Box as left, top, right, bottom in fixed point; getBoxes rewrites and returns this same
	 * array, so edits made by callers last only until the next getBoxes call on this actor.
	 */
	int[] bounds;
	/**
	 * Enable switch whose meaning depends on type: a trigger that may fire, an armed mine, or a
	 * teleport that accepts the player.
	 */
	boolean active = false;
	/**
	 * Per-type scratch storage, sized by the constructor for each type; each update method reads
	 * its own slot layout.
	 */
	int[] params;
	/**
	 * Origin for posX and posY; paintSprite and updateCollisionFlags add every ancestor's
	 * position, and resetAt moves the parent to place the active player on screen.
	 */
	Actor parent;
	/**
	 * Scratch results of findEscapeDir, read straight after by bounceOffWall: scanStep is the
	 * escape distance in pixels (0 for none), and dirX and dirY give the escape direction as -1, 0
	 * or 1.
	 */
	static int scanStep;
	static int dirX;
	static int dirY;

	Actor() {
	}

	/**
	 * Pixel x and y become fixed point; mode and layer are stored as given, and args is read per
	 * type, so the length it needs depends on the type.
	 */
	Actor(int type, int spriteIndex, Actor parent, int x, int y, int mode, int layer, int[] args) {
		int attempts = 0;
		this.posX = x << 8;
		this.posY = y << 8;
		this.type = type;
		// All three collision bits start set, so hasFlag checks pass for a new actor until
		// updateCollisionFlags recomputes them.
		this.collisionFlags = 7;
		this.mode = mode;
		this.parent = parent;
		this.sprite = SpriteSheet.load(spriteIndex);
		this.bounds = new int[4];
		this.layer = layer;
		GameWorld.addActor(this);

		switch (this.type) {
		case 1:
			this.params = new int[6];
			break;
		case 3:
			// A nonzero args[1] starts it facing left, and args[3] picks the sprite variant.
			if (args[1] != 0) {
				this.flags |= 16777216;
			}
			this.setAction(0);
			this.sprite.variant = args[3];
			break;
		case 6:
			// The mine keeps its trigger threshold in speedX: with 0 it starts active, otherwise
			// its animation stays frozen until updateMine arms it.
			this.speedX = args[0];
			this.active = this.speedX == 0;
			if (!this.active) {
				this.flags |= 134217728;
			}
			break;
		case 11:
			// args[0] is the action, args[1] extra flag bits and args[2] the sprite variant;
			// update removes this actor one tick after its animation ends.
			this.params = new int[1];
			this.sprite.variant = args[2];
			if (args != null) {
				this.setAction(args[0]);
				this.flags |= args[1];
			}
			break;
		case 12:
			// args[0] is the action, args[1] the starting frame, args[3] the command and args[4]
			// is kept in params[0]; paint hides the sprite while it is on frame 1.
			this.params = new int[1];
			this.setAction(args[0]);
			this.frame = args[1];
			this.timer = 1;
			this.command = args[3];
			this.params[0] = args[4];
			break;
		case 15:
			// args: [0] nonzero for a hostile shot, [1] shot kind (also the action, copied to
			// params[0]), [2] and [3] velocity, [4] per-tick gravity kept in params[1], [5] flag
			// bits such as facing.
			this.params = new int[6];
			this.setAction(args[1]);
			this.params[0] = args[1];
			this.speedX = args[2];
			this.speedY = args[3];
			this.params[1] = args[4];
			this.flags |= 536870912;
			this.flags |= args[5];
			if (args[0] != 0) {
				this.flags |= 1073741824;
			}

			// Every on-screen, living 0x40000 actor without bit 0x200000 that is neither running
			// at the 768 step nor sitting in mode 1 goes into alert mode 19 with its counter
			// cleared, so a new shot alerts those enemies.
			for (int i = 0; i < 512; ++i) {
				Actor other = GameWorld.actors[i];
				if (other != null && (other.type & 262144) != 0 && (other.type & 2097152) == 0 && other.timer > 0
						&& other.hasFlag(0) && other.params[8] != 768 && other.mode != 1) {
					other.params[5] = 0;
					other.mode = 19;
				}
			}

			// The spawn x is kept in params[5]; updateShell skips its hit tests until the shot has
			// moved past it.
			this.params[5] = this.posX;
			// Backing off one step means the first update lands the shot exactly on its spawn
			// point.
			this.posX -= this.speedX;
			this.posY -= this.speedY;
			// Lifetime: kind 2 lasts 6 ticks, otherwise about 128 px of travel, e.g. speedX 2048
			// (8 px) gives 128 / 8 = 16 ticks. A speed under one whole pixel gives 15 ticks,
			// though a small negative speed such as -100 shifts to -1 and gives 128.
			if (args[1] == 2) {
				this.timer = 6;
			} else if (this.speedX >> 8 != 0) {
				this.timer = Math.abs(128 / (this.speedX >> 8));
			} else {
				this.timer = 15;
			}
			break;
		case 18:
			// command is the item id handed out on pickup; timer starts at 0 for the rise and fade
			// counts.
			this.command = args[0];
			this.setAction(0);
			this.timer = 0;
			break;
		case 22:
			// params[0] and [1] hold the unjittered position, so the random shake of mode 31 never
			// accumulates; args[0] is the action, [1] the lifetime in ticks, [2] and [3] the
			// velocity.
			this.params = new int[2];
			this.params[0] = this.posX;
			this.params[1] = this.posY;
			this.setAction(args[0]);
			this.timer = args[1];
			this.speedX = args[2];
			this.speedY = args[3];
			this.flags |= 536870912;
			break;
		case 458754:
			// Snaps y to the nearest 16 px row, then 1 px up: y 37 px is 9472, plus 2048 gives
			// 11520, masked to 8192 (32 px), minus 256 gives 31 px.
			this.posY = (this.posY + 2048 & -4096) - 256;
			// params: [0] and [1] left and right patrol bounds in pixels, [3] and [2] waits at the
			// left and right ends, [5] shared counter, [6] patrol phase, [7] spawn y, [8] walk
			// step, [10] sprite variant, [11] the args[7] flag read by updateSoldier, [12] contact
			// cooldown.
			this.params = new int[13];
			this.params[0] = args[0];
			this.params[1] = args[1];
			this.params[3] = args[2];
			this.params[2] = args[3];
			// With args[8] zero the enemy drops onto the floor at once, in at most 100 steps;
			// otherwise it starts launched upward at args[8] px per tick. Unary minus binds before
			// the shift, so -args[8] << 8 is the negated speed in fixed point.
			if (args[8] == 0) {
				while (this.tryMoveVertical() && ++attempts < 100) {
				}
			} else {
				this.speedY = -args[8] << 8;
			}

			this.liftOutOfGround();
			// Only a result of 3 passes, so one spawn in four gets status bit 4, which startJump
			// reads above chapter 3.
			if ((GameWorld.random.nextInt() & 3) > 2) {
				this.status |= 4;
			}

			// args[4] picks the walk step: 0 walks 1 px per tick, 1 runs 3 px, 2 stands still, and
			// 4 sits crouched in the stationary firing mode 1; other values keep step 0.
			switch (args[4]) {
			case 0:
				this.params[8] = 256;
				break;
			case 1:
				this.params[8] = 768;
				break;
			case 2:
				this.params[8] = 0;
				this.setAction(0);
				break;
			case 4:
				this.params[8] = 0;
				this.status |= 1;
				this.setAction(10);
				this.mode = 1;
				break;
			default:
				break;
			}

			// Patrol phases 4 and 6 are reduced by 3 on the first paint, giving phase 1 (walk
			// right) or phase 3 (walk left) to match the starting facing.
			if (args[5] != 0) {
				this.flags |= 16777216;
				this.params[6] = 6;
			} else {
				this.params[6] = 4;
			}

			// timer is health, at least 1, raised by 3 when carnageFlags[0] is set.
			if (args[6] != 0) {
				this.timer = args[6];
			} else {
				this.timer = 1;
			}

			if (GameWorld.carnageFlags[0]) {
				this.timer += 3;
			}

			this.params[11] = args[7];
			this.params[7] = this.posY;
			// Variant by chapter: 1 and 4 use 0, 2 and 3 use 2, 5 and 6 use 4, 7 uses 6, and any
			// other chapter keeps 0. Health above 1 takes the next variant, e.g. chapter 5 with
			// health 4 gives 5.
			switch (GameWorld.chapter) {
			case 1:
			case 4:
				this.params[10] = 0;
				break;
			case 2:
			case 3:
				this.params[10] = 2;
				break;
			case 5:
			case 6:
				this.params[10] = 4;
				break;
			case 7:
				this.params[10] = 6;
			}

			if (this.timer > 1) {
				++this.params[10];
			}
			break;
		case 1048584:
			// params[0], [1] and [2] are per-frame hold times for advanceAnim, [3] is its hold
			// counter, and [4] extends the collision area downward (48 px if zero). The animation
			// is frozen, so only advanceAnim steps its frames.
			this.params = new int[6];
			this.params[0] = args[0];
			this.params[1] = args[1];
			this.params[2] = args[2];
			this.params[4] = args[3];
			this.command = args[4];
			this.active = true;
			if (this.params[4] == 0) {
				this.params[4] = 48;
			}

			this.flags |= 134217728;
			this.setAction(0);
			break;
		case 1048590:
			// A sprite-less rectangle from (x, y) to params[0], params[1] in fixed point. [2] and
			// [3] are the event and message (mode 1) or the checkpoint coordinates (mode 2), [4]
			// nonzero removes it after firing, and [5] is the latch. args[7] forces it to count as
			// on screen.
			this.params = new int[6];
			this.params[0] = args[0] << 8;
			this.params[1] = args[1] << 8;
			this.params[2] = args[2];
			this.params[3] = args[3];
			this.params[4] = args[4];
			this.active = args[6] == 0;
			this.command = args[5];
			if (args[7] != 0) {
				this.flags |= 536870912;
			}
			break;
		case 1048595:
			// params[0] and [1] are the destination in fixed point; an active teleport shows
			// action 1.
			this.params = new int[2];
			this.params[0] = args[0] << 8;
			this.params[1] = args[1] << 8;
			this.command = args[2];
			this.active = args[3] == 0;
			this.setAction(this.active ? 1 : 0);
			break;
		case 1048596:
			// update reads params[0] as the delay in ticks and params[1] as the event id, so for
			// this type the x and y arguments carry those values. params[2] is a message number
			// plus one, [4] zero makes it one-shot, and an active trigger always counts as on
			// screen.
			this.params = new int[5];
			this.params[0] = x;
			this.params[1] = y;
			this.params[2] = args[0];
			this.active = args[2] != 0;
			this.params[4] = args[3];
			this.command = args[1];
			if (this.active) {
				this.flags |= 536870912;
			}

			this.timer = 0;
			break;
		case 1048597:
			// Camera hold: params[0] is the duration, params[1] the event, and params[2] selects
			// the scroll mode and whether the camera recentres; it starts inactive.
			this.params = new int[3];
			this.active = false;
			this.params[0] = args[0];
			this.params[1] = args[2];
			this.params[2] = args[3];
			this.command = args[1];
			this.timer = 0;
			break;
		case 1048599:
			// A nonzero params[1] makes the hazard switch itself on and off; timer seeds that
			// cycle, so two such hazards can run out of phase.
			this.params = new int[3];
			this.active = true;
			this.command = args[0];
			this.params[1] = args[1];
			this.timer = args[2];
			break;
		case 1179653:
			this.timer = 9999;
			this.setAction(0);
			// A zero args[0] turns it into type 1048581 on frame 1; update has no case for that
			// type and it lacks bit 0x20000, so it stays still and shots ignore it.
			if (args[0] == 0) {
				this.frame = 1;
				this.type = 1048581;
				this.active = false;
			} else {
				this.active = true;
			}

			this.command = args[1];
			break;
		case 2293785:
			// args[1] is health and args[2] the death event; params[2] and [3] keep the base
			// position that updateFlyer offsets, and params[5] = 30 is the mode it returns to,
			// which updateFlyer has no case for, so it just bobs.
			this.params = new int[9];
			this.setAction(0);
			this.flags |= 536870912;
			this.timer = args[1];
			this.params[6] = args[2];
			this.params[2] = this.posX;
			this.params[3] = this.posY;
			this.params[5] = 30;
			break;
		case 2555908:
			// args: [0] health, [1] shot kind, [2] death event, [3] and [4] x bounds in pixels.
			// The first decision comes after about 60 grounded ticks and picks mode 4.
			this.params = new int[9];
			this.setAction(0);
			this.timer = args[0];
			this.params[0] = args[1];
			this.params[4] = args[2];
			this.params[5] = args[3] << 8;
			this.params[6] = args[4] << 8;
			this.params[3] = 4;
			this.params[2] = 60;
			this.flags |= 16777216;
			break;
		default:
			break;
		}
	}

	/**
	 * Switching to the current action does nothing, so it can be called every tick without
	 * restarting the animation; a different action restarts at frame 0, tick 0. Callers that want
	 * to replay the same action set action to -1 first.
	 */
	void setAction(int newAction) {
		if (newAction > this.sprite.animTable.length / 2) {
			return;
		}
		if (newAction == this.action) {
			return;
		}
		this.action = newAction;
		this.frame = 0;
		this.frameTick = 0;
	}

	/**
	 * True on the last frame of the action when that frame holds indefinitely (duration 0) or its
	 * tick counter has reached duration - 1, the final tick before paintSprite would wrap; e.g. a
	 * last frame of duration 3 reports true while frameTick is 2.
	 */
	boolean isFrameEnd() {
		if (this.frame != this.sprite.animTable[this.action * 2] - 1) {
			return false;
		}
		if (this.sprite.frameData[(this.sprite.animTable[this.action * 2 + 1] + this.frame) * 4 + 1] == 0) {
			return true;
		}
		if (this.frameTick != ((this.sprite.frameData[(this.sprite.animTable[this.action * 2 + 1] + this.frame)
				* 4 + 1] - 1) & 255)) {
			return false;
		}

		return true;
	}

	/**
	 * A frame row can name one tick (byte 2) on which it raises the value in byte 3; that value is
	 * returned only on that exact tick, and 255 means no event, so callers see each event once per
	 * visit to the frame.
	 */
	short getFrameEvent() {
		if (this.sprite.frameData[(this.sprite.animTable[this.action * 2 + 1] + this.frame) * 4 + 2] == 255) {
			return 255;
		}
		if (this.sprite.frameData[(this.sprite.animTable[this.action * 2 + 1] + this.frame) * 4 + 2] != this.frameTick) {
			return 255;
		}
		return (short) (this.sprite.frameData[(this.sprite.animTable[this.action * 2 + 1] + this.frame) * 4 + 3] & 255);
	}

	/**
	 * Reads the frame's box record from sprite.boxData as width, height, anchor x, anchor y, and
	 * places it so that a mirrored sprite mirrors its box: with width 16, anchor 4 and x 100 px,
	 * facing right spans 96..112 px and facing left 88..104 px. Sprite-less actors get a point, or
	 * for type 1048590 the rectangle to params[0], params[1].
	 */
	int[] getBoxes() {
		if (this.bounds == null) {
			this.bounds = new int[4];
		}
		if (this.sprite != null) {
			// The frame's image index times 4 gives the record offset, masked to stay under 4096.
			int idx = (this.sprite.frameData[(this.sprite.animTable[this.action * 2 + 1] + this.frame) * 4] & 255) * 4
					& 4095;
			if ((this.flags & 16777216) != 0) {
				this.bounds[0] = this.posX + (this.sprite.boxData[idx + 2] << 8)
						- (this.sprite.boxData[idx] << 8);
				this.bounds[2] = this.posX + (this.sprite.boxData[idx + 2] << 8);
			} else {
				this.bounds[0] = this.posX - (this.sprite.boxData[idx + 2] << 8);
				this.bounds[2] = this.posX - (this.sprite.boxData[idx + 2] << 8)
						+ (this.sprite.boxData[idx] << 8);
			}
			if ((this.flags & 33554432) != 0) {
				this.bounds[1] = this.posY + (this.sprite.boxData[idx + 3] << 8)
						- (this.sprite.boxData[idx + 1] << 8);
				this.bounds[3] = this.posY + (this.sprite.boxData[idx + 3] << 8);
			} else {
				this.bounds[1] = this.posY - (this.sprite.boxData[idx + 3] << 8);
				this.bounds[3] = this.posY - (this.sprite.boxData[idx + 3] << 8)
						+ (this.sprite.boxData[idx + 1] << 8);
			}
			// Type 1048595 is drawn twice in paint, so its box gains one more width to the right;
			// type 2293785 reaches 21 px further down.
			if (this.type == 1048595) {
				this.bounds[2] += this.sprite.boxData[idx] << 8;
			} else if (this.type == 2293785) {
				this.bounds[3] += 5376;
			}
		} else {
			this.bounds[0] = this.posX;
			this.bounds[1] = this.posY;
			if (this.type == 1048590) {
				this.bounds[2] = this.params[0];
				this.bounds[3] = this.params[1];
			} else {
				this.bounds[2] = this.posX;
				this.bounds[3] = this.posY;
			}
		}
		return this.bounds;
	}

	/**
	 * Inclusive overlap test on left, top, right, bottom boxes, so boxes that only share an edge
	 * still count.
	 */
	private static final boolean intersects(int[] boxA, int[] boxB) {
		if (boxA[0] > boxB[2]) {
			return false;
		}
		if (boxA[2] < boxB[0]) {
			return false;
		}
		if (boxA[1] > boxB[3]) {
			return false;
		}
		if (boxA[3] < boxB[1]) {
			return false;
		}
		return true;
	}

	/**
	 * Converts the box to screen pixels by adding each ancestor's position, then sets bit 4 when
	 * it reaches the 0..128 px square, bit 1 for 0x40000 types within 48 px across and 16 px down
	 * of that square, and bit 2 for 0x10000 types only when they reach 8 px inside its sides.
	 * Forced actors skip this and keep all bits, except type 458754.
	 */
	void updateCollisionFlags() {
		if ((this.flags & 536870912) != 0 && this.type != 458754) {
			this.collisionFlags = 7;
			return;
		}
		int sumX = 0;
		int sumY = 0;
		for (Actor ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
			sumX += ancestor.posX >> 8;
			sumY += ancestor.posY >> 8;
		}

		int[] box = this.getBoxes();
		// Pulling the left and top edges back 128 lets one comparison with 0 test overlap with
		// 0..128; bounds now holds pixels, not fixed point, until the next getBoxes call.
		box[0] = sumX + (box[0] >> 8) - 128;
		box[1] = sumY + (box[1] >> 8) - 128;
		box[2] = sumX + (box[2] >> 8);
		box[3] = sumY + (box[3] >> 8);
		// The 1048584 hazard counts as visible 36 px beyond each side and params[4] px below its
		// sprite.
		if (this.type == 1048584) {
			box[0] -= 36;
			box[2] += 36;
			box[3] += this.params[4];
		}
		this.collisionFlags = 0;
		if (box[0] <= 0 && box[2] >= 0 && box[1] <= 0 && box[3] >= 0) {
			this.collisionFlags = 7;
		}
		if ((this.type & 262144) != 0 && box[0] <= 48 && box[2] >= -48 && box[1] <= 16 && box[3] >= -16) {
			this.collisionFlags |= 1;
		}
		if ((this.type & 65536) != 0 && box[0] <= -8 && box[2] >= 8 && box[1] <= 0 && box[3] >= 0) {
			this.collisionFlags |= 2;
		}
	}

	/**
	 * Arguments 1 and 2 read those collision bits; any other argument, including the 0 used
	 * throughout, reads bit 4, the on-screen bit.
	 */
	boolean hasFlag(int bit) {
		if (bit == 1) {
			return (this.collisionFlags & 1) != 0;
		}
		if (bit == 2) {
			return (this.collisionFlags & 2) != 0;
		}
		return (this.collisionFlags & 4) != 0;
	}

	/**
	 * Respawns as a player at an already fixed-point x and y: clears state, gives 5 health, marks
	 * no knock-back fall with params[2] = -1 and drops the actor until it stands. For the active
	 * player, the parent is then moved so the player shows 96 px (facing left) or 32 px across and
	 * 80 px down.
	 */
	void resetAt(int x, int y, boolean facingLeft) {
		this.type = 1;
		this.timer = 5;
		this.mode = 0;
		this.status = 0;
		this.params[2] = -1;
		this.params[0] = 0;
		this.params[1] = 0;
		this.setAction(0);
		this.speedX = 0;
		this.speedY = 0;
		this.posX = x;
		this.posY = y;
		this.params[3] = this.parent.posY;
		this.flags = (facingLeft ? 16777216 : 0);
		this.flags |= 536870912;
		// moveAndFall returns true while falling and on the landing tick, then false once the
		// grounded check finds floor, which ends this loop.
		while (this.moveAndFall()) {
		}
		if (GameWorld.activePlayer == this) {
			this.parent.posX = -this.posX + (facingLeft ? 24576 : 8192);
			this.parent.posY = -this.posY + 20480;
		}
	}

	/**
	 * Only an on-screen actor can see; the player is asked whether this actor's x at height y,
	 * looking the way it faces, falls within sight.
	 */
	private boolean canSeePlayer(int y) {
		if (!this.hasFlag(0)) {
			return false;
		}
		return GameWorld.activePlayer.isInRange(this.posX, y, (this.flags & 16777216) != 0);
	}

	/**
	 * Called on the player: true when y lies within the player's box height and x is under 96
	 * whole pixels from the player's posX, on the side from which a viewer facing that way looks
	 * toward the player.
	 */
	boolean isInRange(int x, int y, boolean facingLeft) {
		int[] box = this.getBoxes();
		if (box[1] <= y && box[3] >= y) {
			if ((facingLeft && x > this.posX || !facingLeft && x < this.posX)
					&& Math.abs(x - this.posX) >> 8 < 96) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns whether the hit was taken. Players go to takeDamage, 458754 enemies to onEnemyHit,
	 * and types without a case accept silently. The flyer and the patrol share the tail, where
	 * damage lands only while the params[8] blink counter is zero and then starts a 2-paint blink,
	 * so hits in that window play the sound but cost nothing.
	 */
	boolean receiveHit(int damage) {
		switch (this.type) {
		case 1:
			this.takeDamage(damage);
			return true;
		case 458754:
			this.onEnemyHit(damage);
			return true;
		case 2293785:
			break;
		case 2555908:
			if (damage > 0 && this.mode != 30) {
				// In action 9 the patrol only loses health, without staggering, and returns false.
				if (this.action == 9) {
					if (this.params[8] == 0) {
						this.timer -= damage;
						this.params[8] = 2;
					}
					return false;
				}
				// A grounded patrol staggers into the shooting mode 4; either way its next
				// decision becomes mode 1 one time in four, else mode 10.
				if ((this.status & 16) == 0) {
					this.setAction(3);
					this.mode = 4;
				}
				this.params[3] = ((GameWorld.random.nextInt() & 3) == 0) ? 1 : 10;
				break;
			}
			return false;
		default:
			return true;
		}
		if (damage <= 0) {
			return false;
		}
		GameWorld.playSound(9);
		if (this.params[8] == 0) {
			this.timer -= damage;
			this.params[8] = 2;
		}
		return true;
	}

	/**
	 * params[0] is the invulnerability window: while it runs, hits under 500 are ignored but
	 * reported as taken, and the mine's 1000 always passes. A landed hit restarts 5 ticks of
	 * invulnerability, stops horizontal motion and clears GameWorld.grabbed. Returns true only
	 * when the player survives into the hurt mode 11.
	 */
	boolean takeDamage(int damage) {
		if (this.params[0] != 0 && damage < 500) {
			return true;
		}
		this.params[0] = 5;
		this.timer -= damage;
		this.speedX = 0;
		GameWorld.grabbed = null;
		GameWorld.playSound(7);
		// In action 6 the health is still reduced, but the state is left to the current animation.
		if (this.action == 6) {
			return false;
		}
		if (this.timer <= 0) {
			// With no knock-back fall pending (params[2] < 0), mode 0 lets updateGround start the
			// death; otherwise mode 17 first falls for params[2] ticks.
			if (this.params[2] < 0) {
				this.flags &= -134217729;
				this.mode = 0;
			} else {
				this.setAction(9);
				this.flags |= 134217728;
				this.mode = 17;
			}
			return false;
		}
		this.setAction(9);
		this.flags &= -134217729;
		this.mode = 11;
		return true;
	}

	/**
	 * Forces the enemy to count as on screen and unfreezes its animation. Negative damage counts
	 * as 0, so the -1 from a landing still blinks and staggers without hurting. At zero health it
	 * scores a kill, decrements spawnCount and enters dying mode 30, which paint ends by removing
	 * the actor.
	 */
	private void onEnemyHit(int damage) {
		this.flags |= 536870912;
		this.flags &= -134217729;
		this.timer -= Math.max(damage, 0);
		if (this.timer > 0) {
			this.status |= 2;
			GameWorld.playSound(9);
			if (this.mode == 1) {
				return;
			}
			this.setAction(5);
			this.mode = 11;
		} else {
			GameWorld.playSound(8);
			GameWorld.scores[1]++;
			this.setAction(6);
			GameWorld.spawnCount--;
			this.mode = 30;
		}
	}

	/**
	 * Player contact test against on-screen, living actors with bit 0x40000 or 0x80000, using
	 * boxes narrowed to 6 px either side of each position. Only the first overlapping actor is
	 * handled, and true means a contact was resolved. A jumping player (mode 10) ignores enemies
	 * sitting in mode 1.
	 */
	protected boolean checkBodyCollision(int damage) {
		// A dead player, or one in action 5, touches nothing.
		if (this.timer <= 0) {
			return false;
		}
		if (this.action == 5) {
			return false;
		}
		int[] box = this.getBoxes();
		box[0] = this.posX - 1536;
		box[2] = this.posX + 1536;
		for (int i = 0; i < 512; ++i) {
			Actor other = GameWorld.actors[i];
			if (other != null && other.hasFlag(0)) {
				if ((other.type & 0xC0000) != 0x0) {
					if (this.mode != 10 || other.mode != 1) {
						if (other.timer <= 0) {
							continue;
						}
						int[] boxB = other.getBoxes();
						boxB[0] = other.posX - 1536;
						boxB[2] = other.posX + 1536;
						if (intersects(box, boxB)) {
							// A patrol in action 9 hurts the player on contact and bounces it 6 px
							// per tick away and 7 px per tick up, but an airborne player is let
							// through; outside action 9, contact damages the patrol instead.
							if (other.type == 2555908) {
								if (other.action == 9) {
									if ((this.status & 16) != 0) {
										return false;
									}
									this.receiveHit(1);
									this.speedX = ((box[0] > boxB[0]) ? 6 : -6) << 8;
									this.speedY = -1792;
								} else {
									other.receiveHit(damage);
								}
								return true;
							}
							// Outside a slide (action 11), contact with one enemy counts only
							// every 31st touching tick: params[12] counts down while touching and
							// is set back to 30 after a hit.
							if (this.action != 11) {
								if (other.params[12] > 0) {
									--other.params[12];
									continue;
								}
								other.params[12] = 30;
							}
							// A slide that reaches the enemy from behind, both facing the same
							// way, deals 3.
							if (this.action == 11 && (this.flags & 16777216) == (other.flags & 16777216)) {
								other.receiveHit(3);
							} else {
								other.receiveHit(damage);
							}
							// A surviving enemy is knocked 6 px per tick away and 4 px per tick
							// up, into mode 26 unless it is type 2555908 or stationary in mode 1.
							// A grounded player stops and recoils, while an airborne one at least
							// 16 px to the enemy's right deals 3 more.
							if (other.timer > 0) {
								if ((this.status & 16) == 0) {
									this.speedX = 0;
									this.setAction(0);
									this.mode = 11;
								} else if (this.posX - 4096 >= other.posX) {
									other.receiveHit(3);
								}
								other.speedX = ((box[0] < boxB[0]) ? 6 : -6) << 8;
								other.speedY = -1024;
								other.flags |= 0x10;
								if (other.type != 2555908 && other.mode != 1) {
									other.mode = 26;
								}
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Per-tick dispatch by exact type; types without a case do nothing here.
	 */
	void update() {
		switch (this.type) {
		case 1:
			this.updateOnGround();
			break;
		// params[0] marks that the animation ended on the previous tick, so the last frame stays
		// up for one tick before removal.
		case 11:
			if (this.params[0] != 0) {
				GameWorld.removeActor(this);
			} else if (this.isFrameEnd()) {
				this.params[0] = 1;
			}
			break;
		case 6:
			this.updateMine();
			break;
		case 15:
			this.updateShell();
			break;
		case 18:
			this.updatePickup();
			break;
		case 22:
			// timer is the remaining lifetime; the stored position moves by the velocity, mode 31
			// adds up to 5 px of shake either way on top, and mode 32 blinks by toggling the hide
			// bit each tick.
			if (--this.timer <= 0) {
				GameWorld.removeActor(this);
				break;
			}
			this.posX = this.params[0] += this.speedX;
			this.posY = this.params[1] += this.speedY;
			switch (this.mode) {
			case 31:
				this.posX += GameWorld.random.nextInt() % 6 << 8;
				this.posY += GameWorld.random.nextInt() % 6 << 8;
				break;
			case 32:
				if ((this.timer & 0x1) == 0x0) {
					this.flags |= 67108864;
				} else {
					this.flags &= -67108865;
				}
				break;
			}
			break;
		case 458754:
			this.updateSoldier();
			break;
		case 1048584:
			this.advanceAnim();
			break;
		case 1048590:
			this.checkActivate();
			break;
		case 1048595:
			this.updateTeleport();
			break;
		case 1048596:
			// Counts ticks only while active, outside game state 18 and with the active player
			// alive; at params[0] ticks it fires event params[1] and an optional message, then
			// either removes itself or resets and waits to be activated again.
			if (!this.active || GameWorld.gameState == 18
					|| GameWorld.activePlayer.timer <= 0) {
				break;
			}
			if (++this.timer < this.params[0]) {
				break;
			}
			GameWorld.triggerEvent(this.params[1]);
			if (this.params[2] > 0) {
				GameWorld.startMessage(this.params[2] - 1);
			}
			if (this.params[4] == 0) {
				GameWorld.removeActor(this);
				break;
			}
			this.active = false;
			this.timer = 0;
			break;
		case 1048597:
			if (!this.active || GameWorld.activePlayer.timer <= 0) {
				return;
			}
			// Holds the camera on this actor for params[0] ticks and triggers params[1] on the first
			// tick only.
			GameWorld.camLock[0] = this.posX;
			GameWorld.camLock[1] = this.posY;
			GameWorld.lockScreen = true;
			// A nonzero params[2] selects scroll mode 0x10000000 during the hold, and params[2]
			// equal to 1 also recentres on the active player when the hold ends.
			GameWorld.scrollMode = ((this.params[2] == 0) ? 0 : 268435456);
			if (this.timer == 0 && this.params[1] != 0) {
				GameWorld.triggerEvent(this.params[1]);
			}
			if (++this.timer < this.params[0]) {
				return;
			}
			if (this.params[2] == 1) {
				GameWorld.moveCamera(GameWorld.activePlayer.posX,
						GameWorld.activePlayer.posY);
			}
			GameWorld.lockScreen = false;
			GameWorld.removeActor(this);
			break;
		case 1048599:
			this.updateSwing();
			break;
		case 1179653:
			this.pushBoxes();
			break;
		case 2293785:
			this.updateFlyer();
			break;
		case 2555908:
			this.updatePatrol();
			break;
		}
	}

	// Triangle-wave offset driven by the masked counter
	int pingPong(final int value, final int counter, final int mask, final int amplitude) {
		// Adds a triangle-wave slope times the amplitude to the previous value on each call,
		// restarting from 0 whenever the masked counter wraps to 0, so a counter advancing by one
		// per call traces a smooth bump. With mask 15 and amplitude 24, steps 1 to 15 add 24, 48,
		// 72, 96, 72, 48, 24, 0, -24, -48, -72, -96, -72, -48, -24, peaking at 384 (1.5 px) and
		// ending at 0.
		final int period = mask + 1;
		int base = value;
		if ((counter & mask) == 0x0) {
			base = 0;
		}
		int result;
		if ((counter & mask) <= period >> 2) {
			result = base + (counter & mask) * amplitude;
		} else if ((counter & mask) <= period * 3 >> 2) {
			result = base + ((period >> 1) - (counter & mask)) * amplitude;
		} else {
			result = base + ((counter & mask) - period) * amplitude;
		}
		return result;
	}

	/**
	 * params hold [0] shot kind, [2] countdown to the next decision, [3] next mode and [4] death
	 * event. [5] and [6] are x bounds shifted by 8, and [8] is the hit blink.
	 */
	void updatePatrol() {
		// Dying mode 30 does nothing here; receiveHit also refuses hits in it.
		if (this.mode == 30) {
			return;
		}
		// At zero health the death event fires once (params[4] is cleared) and the patrol sits in
		// mode 17, showing action 5 while still falling and action 6 on the ground.
		if (this.timer <= 0) {
			if (this.params[4] != 0) {
				GameWorld.triggerEvent(this.params[4]);
				this.params[4] = 0;
			}
			this.mode = 17;
			if (this.tryMoveVertical()) {
				this.setAction(5);
			} else {
				this.setAction(6);
			}
			return;
		}
		// Decisions count down only on grounded ticks. When the countdown drops below 0 the patrol
		// faces the player, takes a 3 px step speed toward its facing, runs the mode stored in
		// params[3], and then rolls the mode that follows.
		if (!this.tryMoveVertical()) {
			--this.params[2];
			if (this.params[2] < 0) {
				if (GameWorld.activePlayer.posX > this.posX) {
					this.flags &= -16777217;
				} else {
					this.flags |= 16777216;
				}
				this.params[2] = 96;
				this.speedX = ((this.flags & 16777216) != 0) ? -768 : 768;
				this.mode = this.params[3];
				switch (this.mode) {
				case 1: {
					this.setAction(9);
					break;
				}
				case 10: {
					this.speedY = -1536;
					this.status |= 16;
					this.setAction(7);
					break;
				}
				case 4: {
					this.speedX = 0;
					this.params[2] = 10 + (GameWorld.random.nextInt() & 7);
					this.setAction(3);
					break;
				}
				}
				// nextInt() % 6 ranges from -5 to 5, so abs(1 + r) ranges from 0 to 6: 0 to 3 pick
				// mode 4, 4 or 5 pick mode 10, and 6 (r = 5) picks mode 1.
				final int abs = Math.abs(1 + GameWorld.random.nextInt() % 6);
				if (abs <= 3) {
					this.params[3] = 4;
				} else if (abs <= 5) {
					this.params[3] = 10;
				} else {
					this.params[3] = 1;
				}
			}
		}
		switch (this.mode) {
		case 1: {
			this.posX += this.speedX;
			// Running stops against a blocking tile 9 px ahead (facing left) or 8 px ahead (facing
			// right), 4 px above the feet, or once speed is 0, and the next grounded tick decides
			// again.
			final int probe = ((this.flags & 16777216) != 0) ? -9 : 8;
			final int tile = GameWorld.getTile((this.posX >> 8) + probe,
					(this.posY >> 8) - 4);
			if (isBlocking(tile) || this.speedX == 0) {
				this.speedX = 0;
				this.params[2] = 0;
				this.setAction(0);
				this.mode = 0;
				return;
			}
			// Dust spawns behind the runner on every tick except the first tick of each frame.
			if (this.frameTick == 0) {
				break;
			}
			final int[] args = {3, 6, 0, -1 - ((GameWorld.random.nextInt() & 0x3) << 7)};
			new Actor(22, 8, this.parent,
					(this.posX >> 8) + (((this.flags & 16777216) != 0) ? 16 : -16),
					(this.posY >> 8) - (GameWorld.random.nextInt() & 0x3), 30, 3,
					args);
			break;
		}
		case 4: {
			if (GameWorld.activePlayer.posX > this.posX) {
				this.flags &= -16777217;
			} else {
				this.flags |= 16777216;
			}
			// While shooting it faces the player and fires on every 8th countdown tick, restarting
			// the animation each time.
			if ((this.params[2] & 0x7) == 0x0) {
				this.frame = 0;
				this.frameTick = 0;
				this.spawnShell(this.params[0], 1, 1024, false);
			}
			break;
		}
		case 10: {
			this.posX += this.speedX;
			break;
		}
		}
		// Leaving the x range between params[5] and params[6] undoes the step and stops, and the
		// countdown of -10 makes the next grounded tick decide again.
		if (this.posX < this.params[5] || this.posX > this.params[6]) {
			this.posX -= this.speedX;
			this.speedX = 0;
			this.params[2] = -10;
			this.setAction(0);
			this.mode = 0;
		}
		// Airborne (status 16) shows action 7; the tick after landing resets the pose and the
		// countdown, so a decision follows at once.
		if ((this.status & 16) != 0x0) {
			this.setAction(7);
		} else if (this.action == 7) {
			this.params[2] = 0;
			this.setAction(0);
		}
	}

	/**
	 * The flyer is drawn at base params[2],[3] plus offsets params[4],[1], and timer is its
	 * health. params[0] is a tick counter, [5] the mode to return to, [6] the death event and [7]
	 * the drops left.
	 */
	void updateFlyer() {
		// posX and posY are set from base plus offset before this tick changes them, so they show
		// the previous tick's values.
		this.posX = this.params[2] + this.params[4];
		this.posY = this.params[3] + this.params[1];
		// The tick counter params[0] advances only outside mode 0, and a trail particle spawns
		// every 4th tick, or every 2nd once health is 3 or less.
		if ((this.mode != 0) && (this.params[0]++ & ((this.timer <= 3) ? 1 : 3)) == 0x0) {
			final int[] args = {3, 6,
					(((this.flags & 16777216) != 0) ? -1 : 1)
							* (GameWorld.random.nextInt() & 3) << 8,
					-(GameWorld.random.nextInt() & 3) << 8};
			new Actor(22, 8, this.parent,
					(this.posX >> 8) + (((this.flags & 16777216) != 0) ? -16 : 16),
					(this.posY >> 8) - 12, 30, 3, args);
		}
		// On death the firing bit clears, the whole-pixel part of each offset folds into the base
		// (fractions dropped), the death event fires once, and mode 35 takes over.
		if (this.timer <= 0) {
			this.flags &= -1073741825;
			this.mode = 35;
			this.params[0] = 0;
			this.params[2] += (this.params[4] & 0xFFFFFF00);
			this.params[3] += (this.params[1] & 0xFFFFFF00);
			this.params[1] = 0;
			this.params[4] = 0;
			if (this.params[6] != 0x0) {
				GameWorld.triggerEvent(this.params[6]);
				this.params[6] = 0;
			}
		}
		// At health 3 or less it also sheds a particle near itself every tick.
		if (this.timer <= 3) {
			final int[] args = {3, 6, 0, -(GameWorld.random.nextInt() & 3) << 8};
			new Actor(22, 8, this.parent,
					(this.posX >> 8) + GameWorld.random.nextInt() % 16,
					(this.posY >> 8) + GameWorld.random.nextInt() % 8 - 8, 30, 3,
					args);
		}
		switch (this.mode) {
		// Mode 2 halves both offsets each tick until the counter passes 10, then zeroes the
		// fractions, stops, and returns to the mode in params[5].
		case 2: {
			this.params[1] >>= 1;
			this.params[4] >>= 1;
			if (this.params[0] > 10) {
				this.params[1] &= 0xFFFFFF00;
				this.params[4] &= 0xFFFFFF00;
				this.speedY = (this.speedX = 0);
				this.params[0] = 0;
				this.mode = this.params[5];
			}
			break;
		}
		// When the player is within two speeds horizontally and drops remain in params[7], two
		// type 458754 enemies spawn 24 px to the left and 48 px to the right (the second facing
		// left) in patrol mode 18, launched 1 px per tick upward, and the flyer jumps three steps
		// ahead. This case has no break, so it goes on into the mode 31 movement.
		case 4: {
			if (Math.abs(GameWorld.activePlayer.posX - this.posX) < Math.abs(this.speedX) << 1 && this.params[7] > 0) {
				--this.params[7];
				final int[] args = {0, 9999, 30, 30, 0, 0, 0, 1, 1};
				new Actor(458754, 19, this.parent, (this.posX >> 8) - 24, this.posY >> 8, 18, 1, args);
				args[5] = 1;
				new Actor(458754, 19, this.parent, (this.posX >> 8) + 48, this.posY >> 8, 18, 1, args);
				this.params[2] += this.speedX * 3;
			}
		}
		// Mode 31 bobs with the small wave, gains 1 px per tick of speed each tick after tick 40
		// up to 6 px per tick, faces its direction of travel, and returns to params[5] after tick
		// 80.
		case 31: {
			this.params[1] = this.pingPong(this.params[1], this.params[0], 15, 24);
			if (this.params[0] > 40) {
				this.speedX += 256;
			}
			if (this.params[0] > 80) {
				this.params[0] = 0;
				this.mode = this.params[5];
			}
			this.params[2] += this.speedX;
			if (this.speedX > 1536) {
				this.speedX = 1536;
			}
			if (this.speedX > 0) {
				this.flags |= 16777216;
			} else {
				this.flags &= -16777217;
			}
			break;
		}
		// Mode 32 bobs with a larger wave (mask 31, amplitude 160) that peaks at 10240 (40 px)
		// mid-cycle, and toggles the firing bit each tick while the offset is beyond 8192 (32 px),
		// so it fires around the low point.
		case 32: {
			this.params[1] = this.pingPong(this.params[1], this.params[0], 31, 160);
			if (this.params[1] > 8192) {
				this.flags ^= 1073741824;
			}
			break;
		}
		// Mode 33 is a 192-tick strafing pass. Every 4th tick it looks up to 128 px down for solid
		// ground and raises dust there. Ticks 0 to 96 fly left at 4 px per tick, bobbing upward
		// with the inverted large wave after tick 48 and firing every other tick before tick 45;
		// ticks 97 to 191 mirror this to the right.
		case 33: {
			if ((this.params[0] & 0x3) == 0x0) {
				int groundY = this.posY;
				final int column = this.posX >> 11;
				int tile = GameWorld.getCollisionTile(column, groundY >> 11);
				for (int step = 0; step < 128 && !isSolidTile(tile); tile = GameWorld.getCollisionTile(column, groundY >> 11), ++step) {
					groundY += 256;
				}
				final int dustX = (this.posX >> 8) + GameWorld.random.nextInt() % 16;
				final int[] args = {3, 10, (((this.flags & 16777216) != 0) ? -1 : 1) * (GameWorld.random.nextInt() & 0x3) << 8, 0};
				new Actor(22, 8, this.parent, dustX, groundY >> 8, 30, 3, args);
			}
			if (this.params[0] <= 96) {
				this.flags &= -16777217;
				this.speedX = -1024;
				if (this.params[0] > 48) {
					this.params[1] = -this.pingPong(-this.params[1], this.params[0] - 48, 31, 160);
				} else {
					this.params[1] = 0;
					if (this.params[0] < 45) {
						this.flags ^= 1073741824;
					} else {
						this.flags &= -1073741825;
					}
				}
			} else {
				this.flags |= 16777216;
				this.speedX = 1024;
				if (this.params[0] > 144) {
					this.params[1] = -this.pingPong(-this.params[1], this.params[0] - 144, 31, 160);
				} else {
					this.params[1] = 0;
					if (this.params[0] < 141) {
						this.flags ^= 1073741824;
					} else {
						this.flags &= -1073741825;
					}
				}
				if (this.params[0] > 191) {
					this.params[0] = 0;
				}
			}
			this.params[2] += this.speedX;
			break;
		}
		// Mode 35 keeps bobbing while x speed grows to 8 px per tick and y speed grows upward,
		// e.g. 0, -16, -40, -76, as each tick subtracts half its size plus 16, capped at -8 px;
		// after tick 100 it sets posY to -100 and mode 0.
		case 35: {
			this.params[1] = this.pingPong(this.params[1], this.params[0], 15, 24);
			if (this.params[0] > 100) {
				this.posY = -100;
				this.mode = 0;
			}
			this.speedX += 256;
			if (this.speedX > 2048) {
				this.speedX = 2048;
			}
			this.speedY -= (-this.speedY >> 1) + 16;
			if (this.speedY < -2048) {
				this.speedY = -2048;
			}
			this.params[2] += this.speedX;
			this.params[3] += this.speedY;
			break;
		}
		default: {
			this.params[1] = this.pingPong(this.params[1], this.params[0], 15, 24);
			break;
		}
		}
		// While the firing bit is set, a hostile kind 4 shot spawns every tick 22 px out, toward
		// -x when the 0x1000000 bit is clear and +x when set, moving 8 px per tick down and 16 px
		// per tick across, or 8 px across in mode 33.
		if ((this.flags & 0x40000000) != 0x0) {
			final int[] args = {1, 4, (((this.flags & 16777216) == 0) ? -1024 : 1024) << ((this.mode == 33) ? 1 : 2), 2048, 0, 0};
			new Actor(15, 6, this.parent, (this.posX >> 8) + (((this.flags & 16777216) == 0) ? -22 : 22), this.posY >> 8, 31, 3, args);
		}
	}

	/**
	 * Pickups are inert while player2 is the active player.
	 */
	void updatePickup() {
		if (GameWorld.activePlayer == GameWorld.player2) {
			return;
		}
		switch (this.mode) {
		case 31: {
			// Mode 31 falls until grounded, then checks contact with the player box narrowed to 4
			// px either side and applies command: 1 to 3 unlock and select a weapon slot with 32,
			// 6 or 3 ammo, 4 to 6 add that ammo alone, 7 heals 2 up to 5, 8 restores 5, and 9 adds
			// a life.
			if (this.tryMoveVertical()) {
				return;
			}
			final int[] boxes = this.getBoxes();
			final int[] playerBox = GameWorld.activePlayer.getBoxes();
			playerBox[0] = GameWorld.activePlayer.posX - 1024;
			playerBox[2] = GameWorld.activePlayer.posX + 1024;
			if (intersects(boxes, playerBox)) {
				GameWorld.grabbed = null;
				GameWorld.playSound(0);
				this.mode = 32;
				switch (this.command) {
				case 1: {
					GameWorld.slotUnlocked[1] = true;
					GameWorld.slotAmmo[1] += 32;
					GameWorld.selectedSlot = 1;
					break;
				}
				case 2: {
					GameWorld.slotUnlocked[2] = true;
					GameWorld.slotAmmo[2] += 6;
					GameWorld.selectedSlot = 2;
					break;
				}
				case 3: {
					GameWorld.slotUnlocked[3] = true;
					GameWorld.slotAmmo[3] += 3;
					GameWorld.selectedSlot = 3;
					break;
				}
				case 4: {
					GameWorld.slotAmmo[1] += 32;
					break;
				}
				case 5: {
					GameWorld.slotAmmo[2] += 6;
					break;
				}
				case 6: {
					GameWorld.slotAmmo[3] += 3;
					break;
				}
				case 7: {
					GameWorld.activePlayer.timer += 2;
					if (GameWorld.activePlayer.timer > 5) {
						GameWorld.activePlayer.timer = 5;
					}
					break;
				}
				case 8: {
					GameWorld.activePlayer.timer = 5;
					break;
				}
				case 9: {
					++GameWorld.lives;
					break;
				}
				}
			}
			// Forcing the on-screen bits keeps the pickup collidable wherever it is.
			this.flags |= 536870912;
			break;
		}
		// Mode 32 shows the item's action and rises 3 px per tick for 11 ticks; mode 33 then waits
		// 10 ticks, blinking in paint, before removal.
		case 32: {
			this.setAction(this.command);
			this.posY -= 768;
			if (this.timer++ > 9) {
				this.mode = 33;
				this.timer = 0;
			}
			break;
		}
		case 33: {
			if (this.timer++ > 8) {
				GameWorld.removeActor(this);
			}
			break;
		}
		}
	}

	/**
	 * params hold [0] invulnerability ticks, [1] a countdown read by tryClimbOrJump, [2] the
	 * knock-back fall and [3] the y where the current fall began. [4] is a hold counter and [5]
	 * the partner behaviour code, 0 for a direct player.
	 */
	void updateOnGround() {
		// Players are always forced on screen for collision.
		this.flags |= 536870912;
		// An airborne player that touches an enemy, outside modes 14, 15 and 9 and partner codes
		// with 6 in the low nibble, stays airborne, leaves low posture and returns to mode 0, so
		// the fall continues.
		if (this.mode != 14 && this.mode != 15 && this.mode != 9
				&& (this.params[5] & 0xF) != 0x6
				&& this.checkBodyCollision(0) && this.speedY != 0) {
			this.status |= 16;
			this.status &= -2;
			this.mode = 0;
		}
		// Both countdowns stop at zero rather than going negative.
		--this.params[1];
		if (this.params[1] < 0) {
			this.params[1] = 0;
		}
		--this.params[0];
		if (this.params[0] < 0) {
			this.params[0] = 0;
		}
		GameWorld.updateFlag = true;
		// Sinking three 16-px rows past mapHeight starts the death sequence once.
		if (this.mode != 17 && (this.posY >> 12) - 3 >= GameWorld.mapHeight) {
			this.timer = 0;
			this.setAction(10);
			this.mode = 17;
		}
		// Holding key bit 0x200 cycles player1's weapon on every tick it is held.
		if (this == GameWorld.player1 && (GameWorld.keysHeld & 0x200) != 0x0) {
			this.cycleWeapon(1);
		}
		switch (this.mode) {
		case 2: {
			this.moveWalking();
			break;
		}
		// Mode 9 mounts a ledge: it sets GameWorld.yOffset to 4096 while the animation plays, then
		// moves the player forward (12 px left or 9 px right), snaps to the centre of an 8 px cell
		// and raises it 32 px. It stands, or crouches when the cell two rows up is solid or off
		// the map.
		case 9: {
			GameWorld.yOffset = 4096;
			if (!this.isFrameEnd()) {
				break;
			}
			this.posX += (((this.flags & 16777216) != 0) ? -3072 : 2304);
			this.posX &= -2048;
			this.posX += 1024;
			this.posY -= 8192;
			final int tile = GameWorld.getCollisionTile(this.posX >> 11,
					(this.posY >> 11) - 2);
			if (tile != -1 && !isSolidTile(tile)) {
				this.setAction(0);
			} else {
				this.status |= 1;
				this.setAction(3);
			}
			this.mode = 0;
			break;
		}
		// Mode 15 drops into a climb: after the animation it moves 28 px down and starts climbing
		// with frames stepped by hand.
		case 15: {
			if (!this.isFrameEnd()) {
				break;
			}
			this.posY += 7168;
			this.setAction(13);
			this.flags |= 134217728;
			this.mode = 14;
			break;
		}
		case 17: {
			// Mode 17 first spends params[2] ticks falling (updateMine sets 100) while above
			// the map bottom. It then calls GameWorld.updateKillFlash every tick.
			if (this.params[2] > 0) {
				--this.params[2];
				this.status |= 16;
				this.moveAndFall();
				if ((this.status & 16) != 0x0 && (this.posY >> 12) - 3 <= GameWorld.mapHeight) {
					break;
				}
				this.params[2] = -1;
				this.setAction(10);
				break;
			} else {
				if (this.params[2] < 0) {
					this.flags &= -134217729;
				}
				GameWorld.updateKillFlash();
				this.speedX = (this.speedY = 0);
				break;
			}
		}
		// Modes 14, 10 and 0 run the input-driven code only for a direct player (params[5] zero);
		// partners use updateApproach on the ground and otherwise wait.
		case 14: {
			if (this.params[5] == 0) {
				this.updateClimb();
			}
			break;
		}
		case 10: {
			if (this.params[5] == 0) {
				this.updateJump();
			}
			break;
		}
		case 0: {
			if (this.params[5] == 0) {
				this.updateGround();
				break;
			}
			this.updateApproach();
			break;
		}
		// Mode 11 plays a one-shot reaction while still moving and falling and ends with the
		// animation; in action 16 it instead counts the teleport charge in params[4], which
		// updateTeleport reads.
		case 11: {
			if (this.action != 16) {
				this.moveAndFall();
				if (this.isFrameEnd()) {
					this.mode = 0;
				}
				break;
			}
			++this.params[4];
			return;
		}
		case 4: {
			this.fireShot();
			break;
		}
		}
	}

	/**
	 * Tests for a grabbable edge at 8 px cell (tileX, tileY) on the facing side: that cell blocks
	 * while the cell on the actor's side of it and the cell above are open. Failing that, the next
	 * cell outward is tried, and on success posX moves one cell (8 px) toward it. Tiles 254 and
	 * 255 on the actor's side rule the grab out.
	 */
	private boolean checkWallAt(final int tileX, final int tileY) {
		final int tile = GameWorld.getCollisionTile(tileX, tileY);
		final int tileLeft = GameWorld.getCollisionTile(tileX - 1, tileY);
		final int tileRight = GameWorld.getCollisionTile(tileX + 1, tileY);
		final int tileAbove = GameWorld.getCollisionTile(tileX, tileY - 1);
		if ((this.flags & 16777216) != 0x0) {
			if (tileRight == 254 || tileRight == 255) {
				return false;
			}
			if (isBlocking(tile) && !isBlocking(tileRight) && !isBlocking(tileAbove)) {
				return true;
			}
			final int tileAboveLeft = GameWorld.getCollisionTile(tileX - 1, tileY - 1);
			if (isBlocking(tileLeft) && !isBlocking(tile) && !isBlocking(tileAboveLeft)) {
				this.posX -= 2048;
				return true;
			}
		} else {
			if (tileLeft == 254 || tileLeft == 255) {
				return false;
			}
			if (isBlocking(tile) && !isBlocking(tileLeft) && !isBlocking(tileAbove)) {
				return true;
			}
			final int tileAboveRight = GameWorld.getCollisionTile(tileX + 1, tileY - 1);
			if (isBlocking(tileRight) && !isBlocking(tile) && !isBlocking(tileAboveRight)) {
				this.posX += 2048;
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared fall step for players: returns false while standing, and true while airborne, on the
	 * tick that starts a fall and on the landing tick. Standing needs only one of the two foot
	 * pixels (x-1 or x, 1 px below) to be solid.
	 */
	private boolean moveAndFall() {
		if ((this.status & 16) == 0x0) {
			this.posX += this.speedX;
			// params[3] records the height the next fall starts from.
			this.params[3] = this.posY;
			final int footLeft = GameWorld.getTile((this.posX >> 8) - 1,
					(this.posY >> 8) + 1);
			final int footRight = GameWorld.getTile(this.posX >> 8,
					(this.posY >> 8) + 1);
			if (isSolidTile(footLeft) || isSolidTile(footRight)) {
				// Landing recoil (mode 11) ends here once it is in action 8 or its animation is
				// done.
				if (this.mode == 11 && (this.action == 8 || this.isFrameEnd())) {
					this.mode = 0;
				}
				this.liftOutOfGround();
				return false;
			}
			this.status |= 16;
			this.status &= -2;
			this.setAction(8);
			return true;
		} else {
			// Gravity adds 3 px per tick to the speed each tick, up to 15 px per tick.
			this.speedY += 768;
			if (this.speedY > 3840) {
				this.speedY = 3840;
			}
			this.posY += this.speedY;
			if (this.speedY > 2048) {
				final int upperLeft = GameWorld.getTile((this.posX >> 8) - 1,
						(this.posY >> 8) - 8);
				final int upperRight = GameWorld.getTile(this.posX >> 8,
						(this.posY >> 8) - 8);
				if (isSolidTile(upperLeft) || isSolidTile(upperRight)) {
					this.posY -= 1792;
				}
			}
			// Landing clears airborne and the animation freeze; a fall marked with params[3] = -1,
			// after bouncing off an enemy, lands in recoil action 12.
			if (this.liftOutOfGround() > 0) {
				this.speedY = 0;
				if ((this.status & 16) != 0x0) {
					this.status &= -17;
					this.flags &= -134217729;
					if (this.params[3] == -1) {
						this.setAction(12);
						this.mode = 11;
					}
					return true;
				}
			}
			// Horizontal drift applies only above the map's bottom (mapHeight rows of 16 px); a
			// blocking cell 7 px ahead on the facing side pushes the actor back 1 px at a time and
			// kills its speed.
			if (this.speedX != 0 && this.posY >> 8 < GameWorld.mapHeight * 16) {
				this.posX += this.speedX;
				final int probe = ((this.flags & 16777216) != 0) ? -7 : 7;
				final int pushBack = (this.speedX > 0) ? -256 : 256;
				final int row = this.posY >> 11;
				int wallTile;
				while (true) {
					wallTile = GameWorld.getCollisionTile((this.posX >> 8) + probe >> 3, row);
					if (!isBlocking(wallTile)) {
						break;
					}
					this.posX += pushBack;
					this.speedX = 0;
				}
			}
			// Ledge grab within 80 px of the fall start and the first 4 frames of the fall: the
			// actor snaps to the cell grid and the cells one and two rows above the feet are
			// tested. A hit hangs it on the edge, one cell higher if only the upper row matched,
			// shifted 13 px (facing left) or -5 px and 16 px down, and restarts the fall measure;
			// otherwise the saved position returns.
			if (this.posY - this.params[3] < 20480 && this.frame < 4) {
				final int savedX = this.posX;
				final int savedY = this.posY;
				this.posX += (((this.flags & 16777216) != 0) ? -1024 : 1024);
				this.posX &= -2048;
				this.posY &= -2048;
				this.posY -= 256;
				final boolean ledgeHigh = this.checkWallAt(this.posX >> 11,
						(this.posY >> 11) - 2);
				final boolean ledgeLow = this.checkWallAt(this.posX >> 11,
						(this.posY >> 11) - 1);
				if (!ledgeHigh && !ledgeLow) {
					this.posX = savedX;
					this.posY = savedY;
				} else {
					if (!ledgeLow) {
						this.posY -= 2048;
					}
					this.setAction(8);
					this.mode = 0;
					this.posX += (((this.flags & 16777216) != 0) ? 3328 : -1280);
					this.posY += 4096;
					this.params[3] = this.posY;
				}
			}
			// After falling 16 px, touching an enemy passes -1 damage through checkBodyCollision
			// and marks params[3] = -1 for the recoil landing.
			if (this.posY - this.params[3] >= 4096 && this.checkBodyCollision(-1)) {
				this.params[3] = -1;
			}
			return true;
		}
	}

	/**
	 * Runs on key bits 0x1400 when the cell two rows up is not solid, or on 0x802 outside low
	 * posture; 0x400 also turns left and 0x1000 right. Returns true when the input was consumed,
	 * even if nothing moved, so updateGround skips its remaining input handling.
	 */
	boolean tryClimbOrJump() {
		final int tileAbove = GameWorld.getCollisionTile(this.posX >> 11,
				(this.posY >> 11) - 2);
		if ((GameWorld.keysHeld & 0x1400) != 0x0 && !isSolidTile(tileAbove)
				|| (this.status & 1) == 0x0
						&& (GameWorld.keysHeld & 0x802) != 0x0) {
			GameWorld.yOffset = 0;
			this.status &= -2;
			if ((GameWorld.keysHeld & 0x400) != 0x0) {
				this.flags |= 16777216;
			} else if ((GameWorld.keysHeld & 0x1000) != 0x0) {
				this.flags &= -16777217;
			}
			final int tileLeft = GameWorld.getCollisionTile((this.posX >> 11) - 1,
					this.posY >> 11);
			final int tileCentre = GameWorld.getCollisionTile(this.posX >> 11,
					this.posY >> 11);
			final int tileRight = GameWorld.getCollisionTile((this.posX >> 11) + 1,
					this.posY >> 11);
			// Standing on tile 254 starts climbing, nudged 4 px toward a neighbouring 254 cell.
			if (tileCentre == 254) {
				if (tileLeft == 254) {
					this.posX -= 1024;
				} else if (tileRight == 254) {
					this.posX += 1024;
				}
				this.setAction(13);
				this.flags |= 134217728;
				this.mode = 14;
			} else {
				// Otherwise edges one and three rows above are tested; with neither, a blocking
				// cell in the next column within two rows up ends the input without a jump.
				final boolean ledgeLow = this.checkWallAt(this.posX >> 11,
						(this.posY >> 11) - 1);
				final boolean ledgeHigh = this.checkWallAt(this.posX >> 11,
						(this.posY >> 11) - 3);
				if (!ledgeLow && !ledgeHigh) {
					if ((this.flags & 16777216) != 0x0) {
						if (isBlocking(tileLeft)) {
							return true;
						}
						if (isBlocking(GameWorld.getCollisionTile(
								(this.posX >> 11) - 1, (this.posY >> 11) - 1))) {
							return true;
						}
						if (isBlocking(GameWorld.getCollisionTile(
								(this.posX >> 11) - 1, (this.posY >> 11) - 2))) {
							return true;
						}
					} else {
						if (isBlocking(tileRight)) {
							return true;
						}
						if (isBlocking(GameWorld.getCollisionTile(
								(this.posX >> 11) + 1, (this.posY >> 11) - 1))) {
							return true;
						}
						if (isBlocking(GameWorld.getCollisionTile(
								(this.posX >> 11) + 1, (this.posY >> 11) - 2))) {
							return true;
						}
					}
					// Jump: airborne mode 10 with action 5, started on frame 1 while the params[1]
					// countdown runs. While player2 is active and 0x802 is held, only the airborne
					// bit is set.
					this.status |= 16;
					if (GameWorld.activePlayer == GameWorld.player2
							&& (GameWorld.keysHeld & 0x802) != 0x0) {
						return true;
					}
					this.setAction(5);
					if (this.params[1] != 0) {
						this.frame = 1;
					}
					this.mode = 10;
				} else {
					// An edge was found: the actor snaps to the cell grid, and a low edge alone
					// starts the mount (action 6, mode 9) 16 px lower, while a high edge only
					// snaps.
					this.posX &= -2048;
					this.posX += (((this.flags & 16777216) != 0) ? 2560
							: -256);
					if (!ledgeHigh) {
						this.setAction(6);
						this.mode = 9;
						this.posY += 4096;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Steps the slot by one either way modulo 4; Java's remainder gives -1 when stepping back from
	 * 0, which maps to 3. Locked slots and slots with exactly 0 ammo are skipped, so a negative
	 * ammo count, which fireShot never decrements, keeps its slot usable.
	 */
	void cycleWeapon(final int step) {
		GameWorld.playSound(2);
		GameWorld.grabbed = null;
		do {
			GameWorld.selectedSlot = (GameWorld.selectedSlot + step) % 4;
			if (GameWorld.selectedSlot < 0) {
				GameWorld.selectedSlot = 3;
			}
		} while (!GameWorld.slotUnlocked[GameWorld.selectedSlot]
				|| GameWorld.slotAmmo[GameWorld.selectedSlot] == 0);
	}

	/**
	 * Standing logic for a direct player. Order matters: falling first, then death, then the snap
	 * to the cell centre and the low-posture check, and only then input, which the letterbox
	 * clears and which waits until GameWorld.idleTicks, incremented here, reaches 15.
	 */
	private void updateGround() {
		if (this.moveAndFall()) {
			return;
		}
		if (this.timer <= 0) {
			this.setAction(10);
			this.mode = 17;
			return;
		}
		this.speedX = 0;
		this.posX &= -2048;
		this.posX += 1024;
		final int tile = GameWorld.getCollisionTile(this.posX >> 11,
				(this.posY >> 11) - 2);
		// A solid or off-map cell two rows above forces low posture.
		if (tile == -1 || isSolidTile(tile)) {
			this.status |= 1;
		}
		// While a letterbox is showing or moving in, input is cleared.
		if (GameWorld.letterboxHeight + GameWorld.letterboxSpeed > 0) {
			GameWorld.keysPressed = 0;
			GameWorld.keysHeld = 0;
		}
		if (++GameWorld.idleTicks < 15) {
			return;
		}
		// In low posture, 0x802 stands up if there is headroom, and holding 0x20004 injects the
		// left or right key bit for the current facing, so the branch below starts a slide that
		// way.
		if ((this.status & 1) != 0x0) {
			GameWorld.yOffset = -2048;
			if (tile != -1 && !isSolidTile(tile)
					&& (GameWorld.keysPressed & 0x802) != 0x0) {
				this.status &= -2;
				this.setAction(0);
				return;
			}
			if ((GameWorld.keysHeld & 0x20004) != 0x0) {
				GameWorld.keysHeld |= ((this.flags & 16777216) == 0x0) ? 262144 : 65536;
				GameWorld.keysPressed |= ((this.flags & 16777216) == 0x0) ? 262144 : 65536;
			}
		} else {
			GameWorld.yOffset = 0;
			// Upright and pressing 0x20004 crouches, unless the cell below the feet is 255; then
			// the player is nudged 4 px toward a neighbouring 255 cell and starts the mode 15
			// descent.
			if ((GameWorld.keysPressed & 0x20004) != 0x0) {
				final int tileBelow = GameWorld.getCollisionTile(this.posX >> 11,
						(this.posY >> 11) + 1);
				if (tileBelow != 255) {
					this.setAction(3);
					this.status |= 1;
					return;
				}
				final int tileBelowLeft = GameWorld.getCollisionTile(
						(this.posX >> 11) - 1, (this.posY >> 11) + 1);
				final int tileBelowRight = GameWorld.getCollisionTile(
						(this.posX >> 11) + 1, (this.posY >> 11) + 1);
				if (tileBelowLeft == 255) {
					this.posX -= 1024;
				} else if (tileBelowRight == 255) {
					this.posX += 1024;
				}
				this.setAction(15);
				this.status &= -2;
				this.mode = 15;
				return;
			}
		}
		if (this.tryClimbOrJump()) {
			return;
		}
		// Fire needs the key pressed and held, except with slot 1, where a press is enough; mode 4
		// keeps calling fireShot on later ticks.
		if ((GameWorld.keysPressed & 0x4000) != 0x0 && this.mode != 14
				&& ((GameWorld.keysHeld & 0x4000) != 0x0 || GameWorld.selectedSlot == 1)) {
			this.mode = 4;
			this.frame = 0;
			this.frameTick = 0;
			this.fireShot();
			return;
		}
		// Left input: 0x10000 held enters low posture, and 0x2008 held stands up if there is
		// headroom. An actor not yet facing left turns first, with the action reset through -1 so
		// the animation replays in mode 11, and walks only on a later tick.
		if ((GameWorld.keysPressed & 0x12008) != 0x0) {
			if ((GameWorld.keysHeld & 0x10000) != 0x0) {
				this.status |= 1;
				this.flags |= 16777216;
			} else if ((GameWorld.keysHeld & 0x2008) != 0x0) {
				final int tileAbove = GameWorld.getCollisionTile(
						this.posX >> 11, (this.posY >> 11) - 2);
				if ((this.flags & 16777216) != 0x0 && tileAbove != -1
						&& !isSolidTile(tileAbove)) {
					this.status &= -2;
				}
			}
			if ((this.flags & 16777216) == 0x0) {
				this.flags |= 16777216;
				this.action = -1;
				this.setAction(((this.status & 1) != 0x0) ? 3 : 0);
				this.mode = 11;
				if ((this.status & 1) == 0x0) {
					this.frame = 1;
				}
				return;
			}
			this.startWalk(true);
		} else if ((GameWorld.keysPressed & 0x48010) != 0x0) {
			// Right input mirrors the left branch with 0x40000 and 0x8010.
			if ((GameWorld.keysHeld & 0x40000) != 0x0) {
				this.status |= 1;
				this.flags &= -16777217;
			} else if ((GameWorld.keysHeld & 0x8010) != 0x0) {
				final int tileAbove2 = GameWorld.getCollisionTile(
						this.posX >> 11, (this.posY >> 11) - 2);
				if ((this.flags & 16777216) == 0x0 && tileAbove2 != -1
						&& !isSolidTile(tileAbove2)) {
					this.status &= -2;
				}
			}
			if ((this.flags & 16777216) != 0x0) {
				this.flags &= -16777217;
				this.action = -1;
				this.setAction(((this.status & 1) != 0x0) ? 3 : 0);
				this.mode = 11;
				if ((this.status & 1) == 0x0) {
					this.frame = 1;
				}
				return;
			}
			this.startWalk(false);
		} else if ((this.status & 0x1) != 0x0) {
			this.setAction(3);
		} else {
			this.setAction(0);
		}
	}

	/**
	 * Returns the x distance in fixed point to the first on-screen, living 0x10000 actor within 48
	 * px vertically and 96 px horizontally, optionally only ahead of the facing. 0 means none, so
	 * a target at exactly the same x also reads as none.
	 */
	private int findTargetOffset(boolean anyDirection) {
		for (int i = 0; i < 512; ++i) {
			final Actor other = GameWorld.actors[i];
			if (other != null && (other.type & 65536) != 0 && other.hasFlag(0) && other.timer > 0
					&& Math.abs(other.posY - this.posY) <= 12288) {
				final int offset = other.posX - this.posX;
				if ((anyDirection || ((this.flags & 16777216) != 0 ? offset <= 0 : offset >= 0))
						&& Math.abs(offset) <= 24576) {
					return offset;
				}
			}
		}
		return 0;
	}

	/**
	 * Ground behaviour for a partner, selected by params[5]: code 774 (ignoring bit 0x400) holds
	 * the teleport pose, 261 follows the fire and crouch keys, bit 0x200 clear lets it shoot
	 * nearby targets, and bit 0x100 clear lets it walk after the player.
	 */
	private void updateApproach() {
		if ((this.params[5] & ~0x400) == 774) {
			this.setAction(16);
			this.speedX = 0;
			this.speedY = 0;
			if (!this.isFrameEnd()) {
				// With bit 0x400 it rises 2 px per tick while the animation runs; afterwards an
				// on-screen player2 sheds a particle every 4th tick.
				if ((this.params[5] & 0x400) != 0) {
					this.posY -= 512;
				}
			} else if (this == GameWorld.player2 && this.hasFlag(0) && (++this.params[4] & 3) == 0) {
				final int[] args = {2, 6, 0, -512};
				new Actor(22, 8, this.parent, (this.posX >> 8) - (GameWorld.random.nextInt() & 7),
						(this.posY >> 8) - 24, 30, 3, args);
			}
			return;
		}
		if ((this.status & 16) != 0) {
			this.setAction(0);
		}
		// Code 261 acts only while no letterbox is showing.
		if (this.params[5] == 261 && GameWorld.letterboxHeight + GameWorld.letterboxSpeed <= 0) {
			if ((GameWorld.keysPressed & 0x20004) != 0) {
				this.status |= 1;
			}
			if ((GameWorld.keysPressed & 0x4000) != 0) {
				if ((GameWorld.keysHeld & 0x4000) != 0) {
					this.mode = 4;
					this.frame = 0;
					this.frameTick = 0;
					this.fireShot();
					return;
				}
				if (this.action == 16) {
					this.mode = 11;
					return;
				}
			}
			if ((this.status & 1) != 0) {
				this.setAction(3);
			} else {
				this.setAction(0);
			}
			return;
		}
		// Shooting needs bit 0x200 clear, and with bit 0x800 the active player shoots only at a
		// target ahead. Code 2049 fires only while bit 16 of the clock is set, 16 ms in every 32.
		// The shot uses slot 0, and the selected slot is restored afterwards.
		if ((this.params[5] & 0x200) == 0 && ((this.params[5] & 0x800) == 0
				|| this != GameWorld.activePlayer || this.findTargetOffset(false) != 0)) {
			final int offset = this.findTargetOffset(true);
			if (offset != 0 && (this.params[5] != 2049 || (System.currentTimeMillis() & 16) != 0)) {
				if (offset > 0) {
					this.flags &= -16777217;
				} else {
					this.flags |= 16777216;
				}
				this.mode = 4;
				this.frame = 0;
				this.frameTick = 0;
				final int savedSlot = GameWorld.selectedSlot;
				GameWorld.selectedSlot = 0;
				this.fireShot();
				GameWorld.selectedSlot = savedSlot;
				return;
			}
		}
		// With bit 0x100 clear the partner walks toward the player when more than 24 px away;
		// codes 2051 and 2052 always walk right and left.
		if ((this.params[5] & 0x100) == 0) {
			int distance;
			if (this.params[5] == 2051) {
				distance = 65536;
			} else if (this.params[5] == 2052) {
				distance = -65536;
			} else {
				distance = GameWorld.activePlayer.posX - this.posX;
			}
			if (Math.abs(distance) > 6144) {
				if (distance > 0) {
					this.flags &= -16777217;
				} else {
					this.flags |= 16777216;
				}
				this.startWalk(distance < 0);
				return;
			}
		}
		if ((this.status & 1) != 0) {
			this.setAction(3);
		} else {
			this.setAction(0);
		}
	}

	/**
	 * Checks the cell ahead (5 px left or 4 px right) before moving: 4 px above the feet in low
	 * posture, or 8 and 16 px above when upright, with -1 counted as blocked. Low posture moves 6
	 * px per tick and upright 4 px per tick, and the first step happens this tick.
	 */
	private void startWalk(boolean left) {
		final int probe = left ? -5 : 4;
		if ((this.status & 1) != 0) {
			final int tile = GameWorld.getTile((this.posX >> 8) + probe, (this.posY >> 8) - 4);
			if (isBlocking(tile) || tile == -1) {
				this.setAction(3);
				return;
			}
		} else {
			final int tileLow = GameWorld.getTile((this.posX >> 8) + probe, (this.posY >> 8) - 8);
			final int tileHigh = GameWorld.getTile((this.posX >> 8) + probe, (this.posY >> 8) - 16);
			if (isBlocking(tileLow) || isBlocking(tileHigh) || tileLow == -1) {
				this.setAction(0);
				return;
			}
		}
		if ((this.status & 1) != 0) {
			this.speedX = left ? -1536 : 1536;
			this.mode = 2;
			this.moveWalking();
		} else {
			this.speedX = left ? -1024 : 1024;
			this.mode = 2;
			this.moveWalking();
		}
	}

	/**
	 * The step is applied here, then moveAndFall runs with speedX zeroed so its grounded branch
	 * does not move again; walking off an edge ends the walk and carries half the speed into the
	 * fall.
	 */
	private void moveWalking() {
		final int savedSpeed = this.speedX;
		this.posX += this.speedX;
		this.speedX = 0;
		if (this.moveAndFall()) {
			this.mode = 0;
			this.speedX = savedSpeed / 2;
			return;
		}
		this.speedX = savedSpeed;
		// Low posture slides with action 11 and dust behind, until a blocking or off-map cell 9 px
		// (left) or 8 px (right) ahead, 4 px up, stands the actor up and stops it.
		if ((this.status & 1) != 0) {
			final int probe = (this.flags & 16777216) != 0 ? -9 : 8;
			final int tile = GameWorld.getTile((this.posX >> 8) + probe, (this.posY >> 8) - 4);
			if (isBlocking(tile) || tile == -1) {
				this.speedX = 0;
				this.status &= -2;
				this.setAction(0);
				this.mode = 0;
				return;
			}
			this.setAction(11);
			if (this.frameTick != 0) {
				final int[] args = {3, 6, 0, -1 - ((GameWorld.random.nextInt() & 3) << 7)};
				new Actor(22, 8, this.parent,
						(this.posX >> 8) + ((this.flags & 16777216) != 0 ? 16 : -16),
						(this.posY >> 8) - (GameWorld.random.nextInt() & 3), 30, 3, args);
			}
		} else {
			final int probe = (this.flags & 16777216) != 0 ? -5 : 4;
			final int tileLow = GameWorld.getTile((this.posX >> 8) + probe, (this.posY >> 8) - 8);
			final int tileHigh = GameWorld.getTile((this.posX >> 8) + probe, (this.posY >> 8) - 16);
			if (isBlocking(tileLow) || isBlocking(tileHigh) || tileLow == -1) {
				this.speedX = 0;
				this.setAction(0);
				this.mode = 0;
				return;
			}
			this.setAction(1);
		}
		// At each frame event the walk may stop: always in low posture, for a direct player once
		// the direction key is no longer pressed, and for a partner that is not active when it
		// lacks bit 0x800, sees a target, or is code 2049 within 24 px of the player. Stopping
		// undoes this tick's step, and a direct player pressing 0x802 with status 0 jumps straight
		// out of it.
		if (this.getFrameEvent() != 255 && ((this.status & 1) != 0
				|| this.params[5] == 0 && ((GameWorld.keysPressed & 0x2008) == 0 && (this.flags & 16777216) != 0
						|| (GameWorld.keysPressed & 0x8010) == 0 && (this.flags & 16777216) == 0)
				|| GameWorld.activePlayer != this && this.params[5] != 0
						&& ((this.params[5] & 0x800) == 0 || this.findTargetOffset(true) != 0
								|| this.params[5] == 2049 && Math.abs(GameWorld.activePlayer.posX - this.posX) < 6144))) {
			this.posX -= this.speedX;
			this.speedX = 0;
			this.mode = 0;
			if (!isSolidTile(GameWorld.getCollisionTile(this.posX >> 11, (this.posY >> 11) - 2))) {
				this.status &= -2;
			}
			if (this.params[5] == 0 && (GameWorld.keysPressed & 0x802) != 0 && this.status == 0) {
				this.mode = 10;
				this.setAction(5);
				this.frame = 1;
				return;
			}
		}
	}

	/**
	 * With no ammo in the slot it steps back to the previous usable slot and does not fire. Slots
	 * 2 and 3 allow only one shot of their kind in the world at a time. A shot spawns on the first
	 * tick of the fire animation, spending ammo only when it is positive, and firing ends with the
	 * animation.
	 */
	private void fireShot() {
		if (GameWorld.slotAmmo[GameWorld.selectedSlot] == 0) {
			this.cycleWeapon(-1);
			return;
		}
		if (GameWorld.selectedSlot == 3 || GameWorld.selectedSlot == 2) {
			for (int i = 0; i < 512; ++i) {
				final Actor actor = GameWorld.actors[i];
				if (actor != null) {
					if (actor.type == 15) {
						if (actor.params[0] == GameWorld.selectedSlot) {
							this.mode = 0;
							return;
						}
					}
				}
			}
		}
		if ((this.status & 0x1) != 0x0) {
			this.setAction(4);
		} else {
			this.setAction(2);
		}
		if (this.frame == 0 && this.frameTick == 0) {
			if (GameWorld.slotAmmo[GameWorld.selectedSlot] > 0) {
				GameWorld.slotAmmo[GameWorld.selectedSlot]--;
			}
			this.spawnShell(GameWorld.selectedSlot, 0, 2048,
					(this.status & 0x1) != 0x0);
			// Only the active player's shots count in scores[0].
			if (GameWorld.activePlayer == this) {
				++GameWorld.scores[0];
			}
		}
		if (!this.isFrameEnd()) {
			return;
		}
		this.mode = 0;
	}

	/**
	 * Spawns a type 15 shot at a muzzle offset of 18 px forward and 19 px up (16 and 13 in low
	 * posture); facing left mirrors it as 5 - offset, e.g. 18 becomes -13. Kind 0 flies straight,
	 * kind 1 at twice the speed with up to 15 px of random spread back and 2 px up or down, and
	 * kind 3 is lobbed with 1.5 px per tick of gravity each tick.
	 */
	void spawnShell(int kind, int hostile, int speed, boolean crouching) {
		int offsetX;
		int offsetY;
		if (crouching) {
			offsetX = 16;
			offsetY = 13;
		} else {
			offsetX = 18;
			offsetY = 19;
		}
		if ((this.flags & 16777216) != 0) {
			offsetX = 5 - offsetX;
		}
		final int[] args = new int[6];
		args[0] = hostile;
		args[1] = kind;
		args[5] = this.flags & 16777216;
		switch (kind) {
		case 0:
			args[2] = (this.flags & 16777216) != 0 ? -speed : speed;
			break;
		case 1:
			args[2] = ((this.flags & 16777216) != 0 ? -speed : speed) << 1;
			offsetX -= GameWorld.random.nextInt() >> 4 & 0xf;
			offsetY += (GameWorld.random.nextInt() >> 4) % 3;
			break;
		// Kind 2 spawns one shot at once and a second with the vertical mirror bit below; neither
		// gets a speed, and as kind 2 both live 6 ticks.
		case 2:
			new Actor(15, 6, this.parent, (this.posX >> 8) + offsetX, (this.posY >> 8) - offsetY, 31, 3, args);
			args[5] |= 0x2000000;
			break;
		case 3:
			// Upright, kind 3 throws at full speed forward and a third of it up; in low posture,
			// two thirds forward and full speed up, e.g. speed 2048 gives 2048 and -682, or 1365
			// and -2048.
			if (crouching) {
				args[2] = (((this.flags & 16777216) != 0 ? -speed : speed) << 1) / 3;
				args[3] = -speed;
				args[4] = 384;
				break;
			}
			args[2] = (this.flags & 16777216) != 0 ? -speed : speed;
			args[3] = -speed / 3;
			args[4] = 384;
			break;
		default:
			break;
		}
		new Actor(15, 6, this.parent, (this.posX >> 8) + offsetX, (this.posY >> 8) - offsetY, 31, 3, args);
	}

	/**
	 * Jump step driven by frame events rather than speedY: event 1 lifts 3 px, events 2 and 3 sink
	 * 1 px and land on solid ground, event 10 ends the arc, and every other event sets 8 px per
	 * tick forward.
	 */
	private void updateJump() {
		int snappedX = (this.posX & -2048) + 1024;
		// Reaching a 254 cell grabs it and turns the jump into a climb.
		if (GameWorld.getCollisionTile(snappedX >> 11, this.posY >> 11) == 254) {
			final int tileLeft = GameWorld.getCollisionTile((snappedX >> 11) - 1, this.posY >> 11);
			final int tileRight = GameWorld.getCollisionTile((snappedX >> 11) + 1, this.posY >> 11);
			if (tileLeft == 254) {
				snappedX -= 1024;
			} else if (tileRight == 254) {
				snappedX += 1024;
			}
			this.posX = snappedX;
			this.setAction(13);
			this.flags |= 134217728;
			this.mode = 14;
			this.status &= -17;
			return;
		}
		// At an event the jumper moves forward, and edges are tried two, one and zero rows above
		// the feet. The first found stops it; it mounts when a wall stands beside the edge before
		// frame 6 or the edge is at row 0, and shifts onto the edge 24 - 8 * row px lower. Row 1
		// without that wall keeps jumping from the snapped spot.
		if (this.getFrameEvent() != 255) {
			this.posX += this.speedX;
			final int savedX = this.posX;
			final int savedY = this.posY;
			this.posX += (this.flags & 16777216) != 0 ? 0 : 768;
			this.posX &= -2048;
			this.posY &= -2048;
			this.posY -= 256;
			int row;
			for (row = 2; row >= 0 && !this.checkWallAt(this.posX >> 11, (this.posY >> 11) - row); row--) {
			}
			if (row >= 0) {
				this.speedX = 0;
				final int side = (this.flags & 16777216) != 0 ? 1 : -1;
				if (isBlocking(GameWorld.getCollisionTile((this.posX >> 11) + side, (this.posY >> 11) - row + 2))
						&& this.frame < 6) {
					this.setAction(6);
					this.mode = 9;
				} else if (row == 0) {
					this.setAction(6);
					this.mode = 9;
				}
				if (row >= 0) {
					this.posX &= -2048;
					this.posX += (this.flags & 16777216) != 0 ? 3328 : -256;
					this.posY += 6144 - (8 * row << 8);
					return;
				}
			} else {
				this.posX = savedX;
				this.posY = savedY;
			}
		}
		int pixelX = this.posX >> 8;
		final int pixelY = this.posY >> 8;
		final int probe = (this.flags & 16777216) != 0 ? -8 : 8;
		final int tileHigh = GameWorld.getTile(pixelX + probe, pixelY - 16);
		int tileMid = GameWorld.getTile(pixelX + probe, pixelY - 8);
		// The feet probe counts only while the jumper is above its take-off height; at or below it
		// the head probe is used again.
		final int tileLow = this.params[3] <= this.posY ? tileHigh : GameWorld.getTile(pixelX + probe, pixelY);
		if (!isBlocking(tileHigh) && !isBlocking(tileMid) && !isBlocking(tileLow)) {
			// Event 10 lands if there is ground 1 px below, lifting out of it first; otherwise it
			// starts an 8 px per tick fall in mode 0 at half speed, 5 px lower.
			if (this.getFrameEvent() == 10) {
				final int column = this.posX >> 11;
				if (isSolidTile(GameWorld.getCollisionTile(column, (this.posY >> 8) + 1 >> 3))) {
					for (int tile = GameWorld.getCollisionTile(column, this.posY >> 11); isSolidTile(tile); tile = GameWorld
							.getCollisionTile(column, this.posY >> 11)) {
						this.posY -= 256;
					}
					this.speedX = 0;
					return;
				}
				this.speedX /= 2;
				this.posY += 1280;
				GameWorld.yOffset = 2048;
				this.speedY = 2048;
				this.setAction(8);
				this.mode = 0;
			} else if (this.getFrameEvent() != 255) {
				this.speedX = (this.flags & 16777216) != 0 ? -2048 : 2048;
				switch (this.getFrameEvent()) {
				case 1:
					this.posY -= 768;
					break;
				case 2:
				case 3: {
					this.posY += 256;
					final int column = this.posX >> 11;
					int tile = GameWorld.getCollisionTile(column, this.posY >> 11);
					if (isSolidTile(tile)) {
						for (; isSolidTile(tile); tile = GameWorld.getCollisionTile(column, this.posY >> 11)) {
							this.posY -= 256;
						}
						this.speedX = 0;
						this.mode = 0;
						this.updateGround();
						return;
					}
					break;
				}
				default:
					break;
				}
			}
			if (this.isFrameEnd() && this.action != 8) {
				this.speedX = 0;
				this.mode = 0;
				this.setAction(0);
			}
			return;
		}
		// A blocked path backs the jumper off pixel by pixel against its travel until all three
		// probes clear, then it snaps to the cell centre and falls.
		if (this.speedX != 0) {
			int nextHigh;
			int nextLow;
			do {
				if (this.speedX > 0) {
					pixelX--;
				} else {
					pixelX++;
				}
				nextHigh = GameWorld.getTile(pixelX + probe, pixelY - 16);
				tileMid = GameWorld.getTile(pixelX + probe, pixelY - 8);
				nextLow = this.params[3] <= this.posY ? nextHigh : GameWorld.getTile(pixelX + probe, pixelY);
			} while (isBlocking(nextHigh) || isBlocking(tileMid) || isBlocking(nextLow));
			this.posX = pixelX << 8;
		}
		this.posX &= -2048;
		this.posX += 1024;
		this.speedX = 0;
		this.mode = 0;
		this.status |= 16;
		this.setAction(8);
	}

	/**
	 * Climbing moves by input, not velocity, and steps frames by hand because the animation is
	 * frozen: each tick, 0x802 climbs 4 px and 0x20004 descends 4 px.
	 */
	private void updateClimb() {
		this.speedY = (this.speedX = 0);
		if ((GameWorld.keysPressed & 0x802) != 0x0) {
			// At the top, where the column 7 px to the left has 255 two rows up, the climber steps
			// off 20 px higher into mode 11, unless the cell three rows up is solid or off the
			// map.
			if (GameWorld.getCollisionTile(this.posX - 1792 >> 11,
					(this.posY >> 11) - 2) == 255) {
				final int tileA = GameWorld.getCollisionTile(
						this.posX - 1792 >> 11, (this.posY >> 11) - 3);
				if (tileA == -1 || isSolidTile(tileA)) {
					return;
				}
				if ((this.flags & 16777216) == 0x0) {
					this.posX -= 512;
				}
				this.posY -= 5120;
				this.setAction(14);
				this.flags &= -134217729;
				this.mode = 11;
			}
			++this.frame;
			if (this.frame >= this.sprite.animTable[this.action * 2]) {
				this.frame = 0;
			}
			this.posY -= 1024;
		} else if ((GameWorld.keysPressed & 0x20004) != 0x0) {
			// Going down leaves the climb on any cell other than 254, 14 or 15, since 255 counts
			// as solid.
			final int tileA = GameWorld.getCollisionTile(
					this.posX - 1792 >> 11, this.posY >> 11);
			if (isSolidTile(tileA) || tileA != 254 && tileA != 255 && tileA != 14
					&& tileA != 15) {
				if ((this.flags & 16777216) == 0x0) {
					this.posX -= 512;
				}
				this.flags &= -134217729;
				this.mode = 0;
			}
			--this.frame;
			if (this.frame < 0) {
				this.frame = this.sprite.animTable[this.action * 2] - 1;
			}
			this.posY += 1024;
		} else if ((GameWorld.keysPressed & 0x12408) != 0x0) {
			if ((this.flags & 16777216) == 0x0) {
				this.flags |= 16777216;
			} else {
				for (int i = 2; i >= 0; --i) {
					if (isBlocking(GameWorld.getCollisionTile(
							this.posX - 2048 >> 11, (this.posY >> 11) - i))) {
						return;
					}
				}
				this.posX -= 1536;
				this.speedX = -512;
				this.flags &= -134217729;
				this.mode = 0;
			}
		} else if ((GameWorld.keysPressed & 0x49010) != 0x0) {
			if ((this.flags & 16777216) != 0x0) {
				this.flags &= -16777217;
			} else {
				for (int i = 2; i >= 0; --i) {
					if (isBlocking(GameWorld.getCollisionTile(
							this.posX + 2048 >> 11, (this.posY >> 11) - i))) {
						return;
					}
				}
				this.posX += 1536;
				this.speedX = 512;
				this.flags &= -134217729;
				this.mode = 0;
			}
		}
	}

	/**
	 * Each tick starts with gravity through tryMoveVertical, then runs the mode: 1 stationary
	 * shooter, 20 firing, 11 hit reaction, 26 knocked back, 30 dying, 19 alert, 18 patrol.
	 */
	private void updateSoldier() {
		if (this.tryMoveVertical()
				&& (this.params[11] == 0 || this.params[8] == 256)
				&& this.mode == 18) {
			// While airborne in mode 18 the step updatePatrolWalk adds is taken back and the bound is
			// pinned to the current pixel, so that walk phase ends where the enemy lands.
			if (this.params[6] == 1) {
				this.posX -= this.params[8];
				this.params[1] = this.posX >> 8;
			} else if (this.params[6] == 3) {
				this.posX += this.params[8];
				this.params[0] = this.posX >> 8;
			}
		}
		// A runner with params[11] set gets bounds 256 px either side of where it stands every
		// tick, so its patrol never reaches them.
		if (this.params[8] == 768 && this.params[11] != 0) {
			this.params[0] = (this.posX >> 8) - 256;
			this.params[1] = (this.posX >> 8) + 256;
		}
		switch (this.mode) {
		case 1: {
			if (this.action == 5) {
				this.setAction(0);
			}
			// In mode 1 a standing shooter (action 3) crouches into action 10 after params[2]
			// ticks; a crouching one stands and fires once it has waited params[3] ticks and sees
			// the player 16 px above its feet.
			if (this.action == 3) {
				if (++this.params[5] > this.params[2]) {
					this.status |= 1;
					this.setAction(10);
					this.params[5] = 0;
				}
				return;
			}
			if (++this.params[5] > this.params[3]
					&& this.canSeePlayer(this.posY - 4096)) {
				this.params[5] = 0;
				this.setAction(3);
				this.status &= -2;
				this.fireAtPlayer();
			}
			break;
		}
		case 20: {
			this.fireAtPlayer();
			break;
		}
		// Once the reaction animation ends, an enemy with step 0 stays; others lose the forced
		// collision bit and startJump picks the next firing state.
		case 11: {
			if (!this.isFrameEnd()) {
				break;
			}
			if (this.params[8] == 0) {
				return;
			}
			this.flags &= -536870913;
			this.startJump();
			break;
		}
		// Knock-back: speed decays to 3/4 each tick and gravity adds 2 px per tick up to 8.
		// bounceOffWall bit 8 means it met ground, which kills it at zero health or sends it back
		// to firing, and bits 1 and 2 turn it away from the wall it struck.
		case 26: {
			this.setAction(5);
			this.posX += this.speedX;
			this.speedX = this.speedX * 3 / 4;
			this.posY += this.speedY;
			this.speedY += 512;
			if (this.speedY > 2048) {
				this.speedY = 2048;
			}
			final int bounce = this.bounceOffWall();
			if ((bounce & 0x8) != 0x0) {
				if (this.timer <= 0) {
					this.flags &= -134217729;
					this.setAction(6);
					this.mode = 30;
				} else {
					this.startJump();
				}
			} else if ((bounce & 0x1) != 0x0) {
				this.flags &= -16777217;
			} else if ((bounce & 0x2) != 0x0) {
				this.flags |= 16777216;
			}
			return;
		}
		// When the dying animation ends the forced collision bit clears; paint removes the actor
		// at the end of action 6.
		case 30: {
			if (this.isFrameEnd()) {
				this.flags &= -536870913;
			}
			return;
		}
		// Alert: the counter rises by 1 each tick the player is seen 16 or 8 px above the feet and
		// falls by 2 otherwise. At 15 it starts firing, crouched one time in four, and at 0 or
		// less it returns to patrol.
		case 19: {
			if ((this.status & 0x1) != 0x0) {
				this.setAction(10);
			} else {
				this.setAction(0);
			}
			if (this.canSeePlayer(this.posY - 4096)
					|| this.canSeePlayer(this.posY - 2048)) {
				++this.params[5];
			} else {
				this.params[5] -= 2;
			}
			if (this.params[5] >= 15) {
				if ((GameWorld.random.nextInt() & 3) > 2) {
					this.status |= 5;
				} else {
					this.status &= -6;
				}
				this.startJump();
				break;
			}
			if (this.params[5] <= 0) {
				this.status &= -6;
				this.mode = 18;
			}
			break;
		}
		case 18: {
			this.updatePatrolWalk();
			break;
		}
		}
		// Airborne enemies show action 7 whatever the mode chose.
		if ((this.status & 0x10) != 0x0) {
			this.setAction(7);
		}
	}

	/**
	 * Enemy gravity step: a grounded actor starts falling unless both foot pixels are solid, then
	 * falls 0.5 px per tick faster each tick, up to 15 px per tick. Returns true while airborne,
	 * false on the ground or on landing.
	 */
	private boolean tryMoveVertical() {
		if ((this.status & 16) == 0x0) {
			final int tileA = GameWorld.getTile((this.posX >> 8) - 1,
					(this.posY >> 8) + 1);
			final int tileB = GameWorld.getTile(this.posX >> 8,
					(this.posY >> 8) + 1);
			if (isSolidTile(tileA) && isSolidTile(tileB)) {
				return false;
			}
			this.status |= 16;
		} else {
			this.speedY += 128;
			if (this.speedY > 3840) {
				this.speedY = 3840;
			}
			this.posY += this.speedY;
			// Above 8 px per tick a fall could skip a thin floor, so the point 8 px up is probed
			// and the actor pulled back 7 px for liftOutOfGround to settle.
			if (this.speedY > 2048) {
				final int tileA = GameWorld.getTile((this.posX >> 8) - 1,
						(this.posY >> 8) - 8);
				final int tileB = GameWorld.getTile(this.posX >> 8,
						(this.posY >> 8) - 8);
				if (isSolidTile(tileA) || isSolidTile(tileB)) {
					this.posY -= 1792;
				}
			}
			if (this.liftOutOfGround() > 0) {
				this.status &= -17;
				return false;
			}
		}
		return true;
	}

	/**
	 * Four patrol phases: 0 waits params[3] ticks facing left, then 2 neutral ticks and 2 facing
	 * right; 1 walks right by the params[8] step until a wall 8 px ahead or the right bound
	 * params[1]; 2 and 3 mirror this with params[2] and params[0]. With params[3] = 30, phase 0
	 * faces left while the counter is 1 to 29 and moves on at 34.
	 */
	private void updatePatrolWalk() {
		switch (this.params[6]) {
		case 0: {
			this.setAction(0);
			this.params[5]++;
			int wait = this.params[5] - this.params[3];
			if (wait < 0) {
				this.flags |= 0x1000000;
				break;
			}
			if (wait < 2) {
				this.setAction(0);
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
			// A step of 0 cannot walk, so the enemy switches to mode 30.
			if (this.params[8] == 0) {
				this.setAction(0);
				this.mode = 30;
				return;
			}
			this.params[5] = 0;
			int tileLow = GameWorld.getTile((this.posX >> 8) + 8,
					(this.posY >> 8) - 8);
			int tileHigh = GameWorld.getTile((this.posX >> 8) + 8,
					(this.posY >> 8) - 16);
			if (isBlocking(tileLow) || isBlocking(tileHigh)
					|| this.posX >= this.params[1] << 8) {
				this.params[6] = 2;
				break;
			}
			if (this.params[8] == 256) {
				this.setAction(1);
			} else {
				this.setAction(2);
			}
			this.flags &= 0xFEFFFFFF;
			this.posX += this.params[8];
			break;
		}
		case 2: {
			this.setAction(0);
			this.params[5]++;
			int wait = this.params[5] - this.params[2];
			if (wait < 0) {
				this.flags &= 0xFEFFFFFF;
				break;
			}
			if (wait < 2) {
				this.setAction(0);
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
				this.setAction(0);
				this.mode = 30;
				return;
			}
			this.params[5] = 0;
			int tileLow = GameWorld.getTile((this.posX >> 8) - 8,
					(this.posY >> 8) - 8);
			int tileHigh = GameWorld.getTile((this.posX >> 8) - 8,
					(this.posY >> 8) - 16);
			if (isBlocking(tileLow) || isBlocking(tileHigh)
					|| this.posX <= this.params[0] << 8) {
				this.params[6] = 0;
				break;
			}
			if (this.params[8] == 256) {
				this.setAction(1);
			} else {
				this.setAction(2);
			}
			this.flags |= 0x1000000;
			this.posX -= this.params[8];
			break;
		}
		}
		// A walker at 1 px per tick that sees the player becomes a runner at 3 px per tick, with a
		// particle 32 px above it.
		if (this.params[8] == 256 && this.canSeePlayer(this.posY)) {
			this.params[8] = 768;
			int[] args = { 6, 7, 0, -64 };
			new Actor(22, 8, this.parent, this.posX >> 8,
					(this.posY >> 8) - 32, 31, 3, args);
		}
		if ((this.status & 16) != 0) {
			return;
		}
		// The alert check needs the enemy grounded and the player within 24 px vertically and
		// within 56 to 80 px horizontally, the limit drawn at random for each side on each tick.
		if (GameWorld.activePlayer.posY < this.posY - 6144
				|| GameWorld.activePlayer.posY > this.posY + 6144) {
			return;
		}
		if (GameWorld.activePlayer.posX < this.posX - (7 + (GameWorld.random.nextInt() & 0x3) << 11)
				|| GameWorld.activePlayer.posX > this.posX + (7 + (GameWorld.random.nextInt() & 0x3) << 11)) {
			return;
		}
		this.flags &= 0xF7FFFFFF;
		if (!this.canSeePlayer(this.posY - 4096)
				&& !this.canSeePlayer(this.posY - 2048)) {
			return;
		}
		// Seeds the alert counter with twice the chapter, so later chapters reach 15 sooner.
		this.params[5] = GameWorld.chapter << 1;
		this.mode = 19;
	}

	/**
	 * Needs collision bit 2 and health. Action 5 recovers into mode 19. Otherwise a standing enemy
	 * jumps, unless it is crouched or, above chapter 3, has status bit 4.
	 */
	private void startJump() {
		if (!this.hasFlag(2)) {
			return;
		}
		if (this.timer <= 0) {
			return;
		}
		if (this.posX > GameWorld.activePlayer.posX) {
			this.flags |= 0x1000000;
		} else {
			this.flags &= 0xFEFFFFFF;
		}
		// Mode 20 runs fireAtPlayer on the following ticks; the branches below may send it back to
		// alert mode 19.
		this.mode = 20;
		this.flags &= 0xF7FFFFFF;
		if (this.action == 5) {
			this.setAction(0);
			// Recovery starts on a random frame 0 to 15 in upright posture.
			this.frame = (GameWorld.random.nextInt() & 0xF);
			this.mode = 19;
			this.status &= -2;
		} else if (this.action != 3) {
			// Upright enemies, and those with status bit 4 up to chapter 3, take action 3 in mode
			// 20; the rest crouch (action 10) back into alert with the counter cleared. Both start
			// at frame 1.
			if ((this.status & 1) == 0
					&& (GameWorld.chapter <= 3 || (this.status & 4) == 0)) {
				this.setAction(3);
			} else {
				this.status |= 1;
				this.setAction(10);
				this.mode = 19;
				this.params[5] = 0;
			}
			this.frame = 1;
			this.frameTick = 0;
		}
	}

	/**
	 * Each frame event spawns a hostile kind 5 shot moving 4 px per tick, 18 px ahead and 20 px
	 * up, while the enemy is well inside the screen (collision bit 2).
	 */
	private void fireAtPlayer() {
		if (this.getFrameEvent() != 255 && this.hasFlag(2)) {
			int[] args = {
					1,
					5,
					(this.flags & 0x1000000) != 0 ? -1024 : 1024,
					0,
					0,
					this.flags & 0x1000000 };
			new Actor(15, 6, this.parent,
					(this.posX >> 8) + ((this.flags & 0x1000000) != 0 ? -18 : 18),
					(this.posY >> 8) - 20, 31, 3, args);
		}
		if (!this.isFrameEnd()) {
			return;
		}
		// At the animation's end the enemy looks for the player at two heights, turning around up
		// to twice. If the player is seen with the top of its box at least 18 px above the enemy's
		// feet, the firing animation restarts; otherwise the volley ends.
		if (this.hasFlag(2)) {
			int[] playerBox = GameWorld.activePlayer.getBoxes();
			int turns = 0;
			while (turns < 2) {
				if (!GameWorld.activePlayer.isInRange(this.posX,
						this.posY - 4096, (this.flags & 0x1000000) != 0)
						&& !GameWorld.activePlayer.isInRange(this.posX,
								this.posY - 2048, (this.flags & 0x1000000) != 0)) {
					this.flags ^= 0x1000000;
					++turns;
					continue;
				}
				if (playerBox[1] > this.posY - 4608) {
					break;
				}
				this.setAction(3);
				this.frame = 0;
				this.frameTick = 0;
				return;
			}
		}
		// Outside mode 1 the enemy returns to alert with the chapter-based counter and will walk
		// on in the direction it now faces (phase 3 left, 1 right).
		if (this.mode != 1) {
			this.params[5] = GameWorld.chapter << 1;
			this.mode = 19;
			this.params[6] = ((this.flags & 0x1000000) != 0 ? 3 : 1);
		}
	}

	/**
	 * The trigger box is narrowed to 2 px either side of the mine and to its bottom pixel row; the
	 * player is tested with a box 4 px either side of its x.
	 */
	private void updateMine() {
		switch (this.mode) {
		case 0: {
			final int[] boxes = this.getBoxes();
			final int[] playerBox = GameWorld.activePlayer.getBoxes();
			boxes[0] = this.posX - 512;
			boxes[1] = boxes[3] - 256;
			boxes[2] = this.posX + 512;
			playerBox[0] = GameWorld.activePlayer.posX - 1024;
			playerBox[2] = GameWorld.activePlayer.posX + 1024;
			final boolean playerHit = intersects(boxes, playerBox);
			// timer is a fuse: once above 0 it rises every tick and also with each overlap, and
			// the mine goes off when it passes the speedX threshold. With threshold 20, one touch
			// sets it to 1 and the blast follows within 20 ticks; with threshold 0 any touch sets
			// it off.
			if (this.timer > 0) {
				this.flags |= 536870912;
				this.flags &= -134217729;
				this.active = true;
				++this.timer;
			}
			if (playerHit) {
				++this.timer;
			}
			if (this.timer > this.speedX) {
				this.sprite = SpriteSheet.load(0);
				this.setAction(0);
				this.mode = 11;
				GameWorld.playSound(1);
				int[] args = {
						1,
						5,
						GameWorld.random.nextInt() % 8 << 8,
						-1536 };
				new Actor(22, 8, this.parent, this.posX >> 8,
						(this.posY >> 8) - 4, 30, 3, args);
				// A player caught in the blast, unless already in action 10, is thrown 6 px per
				// tick away and 8 px per tick up, takes 1000 damage, which passes any
				// invulnerability, and falls for 100 ticks in mode 17.
				if (playerHit && GameWorld.activePlayer.action != 10) {
					GameWorld.activePlayer.speedX =
							GameWorld.activePlayer.posX > this.posX ? 1536 : -1536;
					GameWorld.activePlayer.speedY = -2048;
					GameWorld.activePlayer.params[2] = 100;
					GameWorld.activePlayer.receiveHit(1000);
					GameWorld.activePlayer.setAction(10);
					GameWorld.activePlayer.mode = 17;
				}
			}
			// Each overlapping 0x10000 actor also feeds the fuse, and once the fuse has passed the
			// threshold every overlapping one is killed into knock-back mode 26.
			for (int i = 0; i < 512; ++i) {
				final Actor actor = GameWorld.actors[i];
				if (actor != null && (actor.type & 65536) != 0) {
					boolean hit = intersects(boxes, actor.getBoxes());
					if (hit) {
						++this.timer;
					}
					if (this.timer > this.speedX && hit) {
						actor.timer = 0;
						actor.mode = 26;
					}
				}
			}
			break;
		}
		// Mode 11 shows the explosion and removes the mine when it ends.
		case 11: {
			this.flags |= 536870912;
			if (this.isFrameEnd()) {
				GameWorld.removeActor(this);
			}
			break;
		}
		}
	}

	/**
	 * Pushes the player and on-screen 0x10000 actors out by 4 px per tick: left when their x is
	 * left of the box's left edge, otherwise right, so anything inside moves right.
	 */
	private void pushBoxes() {
		final int[] boxes = this.getBoxes();
		if (intersects(boxes, GameWorld.activePlayer.getBoxes())) {
			GameWorld.activePlayer.posX += ((boxes[0] > GameWorld.activePlayer.posX) ? -1024 : 1024);
			GameWorld.activePlayer.speedX = 0;
		}
		for (int i = 0; i < 512; ++i) {
			final Actor actor = GameWorld.actors[i];
			if (actor != null && (actor.type & 65536) != 0) {
				if (actor.hasFlag(0)) {
					if (intersects(boxes, actor.getBoxes())) {
						actor.posX += ((boxes[0] > actor.posX) ? -1024 : 1024);
						actor.speedX = 0;
					}
				}
			}
		}
	}

	/**
	 * Steps the frozen animation by hand through frames 0 to 3: frame 0 holds params[0] + 1 ticks,
	 * frame 2 params[2] + 1, and frames 1 and 3 params[1] + 1. With params 10, 5, 20 a cycle lasts
	 * 11 + 6 + 21 + 6 = 44 ticks. While inactive it rests on frame 1.
	 */
	private void advanceAnim() {
		if (!this.active) {
			this.frame = 1;
			return;
		}
		++this.params[3];
		final int limit = (this.frame == 0) ? this.params[0] :
				(this.frame == 2 ? this.params[2] : this.params[1]);
		if (this.params[3] <= limit) {
			return;
		}
		this.params[3] = 0;
		++this.frame;
		if (this.frame <= 3) {
			return;
		}
		this.frame = 0;
	}

	/**
	 * Fires once when the chosen player box enters the rectangle from (posX, posY) to (params[0],
	 * params[1]), then stays latched in params[5] until that box leaves the rectangle grown by 16
	 * px on every side; inactivity, game state 18 or a dead player also clear the latch.
	 */
	private void checkActivate() {
		if (!this.active || GameWorld.gameState == 18
				|| GameWorld.activePlayer.timer <= 0) {
			this.params[5] = 0;
			return;
		}
		int[] playerBox;
		// With partner bit 0x100 on the active player, the other player's box is used.
		if ((GameWorld.activePlayer.params[5] & 256) != 0x0) {
			if (GameWorld.activePlayer == GameWorld.player1) {
				playerBox = GameWorld.player2.getBoxes();
			} else {
				playerBox = GameWorld.player1.getBoxes();
			}
		} else {
			playerBox = GameWorld.activePlayer.getBoxes();
		}
		final int endX = this.params[0];
		final int endY = this.params[1];
		if (this.params[5] != 0) {
			if (playerBox[0] > endX + 4096
					|| playerBox[2] < this.posX - 4096
					|| playerBox[1] > endY + 4096
					|| playerBox[3] < this.posY - 4096) {
				this.params[5] = 0;
				return;
			}
		} else if (playerBox[0] > endX
				|| playerBox[2] < this.posX
				|| playerBox[1] > endY
				|| playerBox[3] < this.posY) {
			return;
		}
		if (this.params[5] != 0) {
			return;
		}
		this.params[5] = 1;
		// Mode 1 fires event params[2] and message params[3] - 1; mode 2 sets a checkpoint at
		// params[2], params[3] with the player's facing and whether the partner's code is 2049.
		switch (this.mode) {
		case 1: {
			GameWorld.triggerEvent(this.params[2]);
			if (this.params[3] > 0) {
				GameWorld.startMessage(this.params[3] - 1);
			}
			break;
		}
		case 2: {
			GameWorld.setCheckpoint(
					this.params[2], this.params[3],
					(GameWorld.activePlayer.flags & 0x1000000) != 0x0,
					(GameWorld.activePlayer ==
							GameWorld.player1 ? GameWorld.player2.params[5] :
							GameWorld.player1.params[5]) == 2049);
			break;
		}
		}
		// A nonzero params[4] makes the trigger one-shot.
		if (this.params[4] != 0) {
			GameWorld.removeActor(this);
		}
	}

	/**
	 * With params[1] set the hazard alternates active and inactive, each state lasting 31 ticks,
	 * showing action 0 when active and 1 when not; otherwise the action just follows active.
	 */
	private void updateSwing() {
		if (this.params[1] != 0) {
			++this.timer;
			if (!this.active) {
				if (this.timer > 30) {
					this.active = true;
					this.timer = 0;
					this.setAction(0);
				}
			} else if (this.timer > 30) {
				this.active = false;
				this.timer = 0;
				this.setAction(1);
			}
		} else if (!this.active) {
			this.setAction(1);
		} else {
			this.setAction(0);
		}
		if (!this.hasFlag(0)) {
			return;
		}
		if (!this.active || GameWorld.gameState == 18
				|| GameWorld.activePlayer.timer <= 0) {
			return;
		}
		// The striking zone is 4 px wide, starting 8 px right of the box's left edge, with its top
		// 4 px lower; the player is tested 4 px either side of its x.
		final int[] boxes = this.getBoxes();
		final int[] playerBox = GameWorld.activePlayer.getBoxes();
		boxes[0] += 2048;
		boxes[2] = boxes[0] + 1024;
		boxes[1] += 1024;
		playerBox[0] = GameWorld.activePlayer.posX - 1024;
		playerBox[2] = GameWorld.activePlayer.posX + 1024;
		// A struck player takes 1 damage and is thrown airborne 4 px per tick away and 6 px per
		// tick up.
		if (intersects(boxes, playerBox)) {
			GameWorld.activePlayer.receiveHit(1);
			GameWorld.activePlayer.status |= 16;
			GameWorld.activePlayer.status &= -2;
			GameWorld.activePlayer.setAction(9);
			GameWorld.activePlayer.mode = 0;
			GameWorld.activePlayer.speedX = ((boxes[0] > GameWorld.activePlayer.posX) ? -4 : 4) << 8;
			GameWorld.activePlayer.speedY = -1536;
		}
		// Living, on-screen 0x10000 actors are tested with boxes 4 px narrower on each side and
		// knocked 6 px per tick away into mode 26.
		for (int i = 0; i < 512; ++i) {
			final Actor actor = GameWorld.actors[i];
			if (actor != null && (actor.type & 65536) != 0) {
				if (actor.timer > 0) {
					if (actor.hasFlag(0)) {
						final int[] actorBox = actor.getBoxes();
						actorBox[0] += 1024;
						actorBox[2] -= 1024;
						if (intersects(boxes, actorBox)) {
							actor.status |= 16;
							actor.setAction(5);
							actor.mode = 26;
							actor.speedX = ((boxes[0] > actor.posX) ? -6 : 6) << 8;
							actor.speedY = -1024;
						}
					}
				}
			}
		}
	}

	/**
	 * Shows action 0 while inactive and 1 while active; the entry zone is the box narrowed by 7 px
	 * on each side.
	 */
	private void updateTeleport() {
		this.setAction(0);
		if (!this.active) {
			return;
		}
		this.setAction(1);
		final int[] playerBox = GameWorld.activePlayer.getBoxes();
		final int[] box = this.getBoxes();
		box[0] += 1792;
		box[2] -= 1792;
		if (!intersects(playerBox, box)) {
			return;
		}
		// After more than 4 charge ticks in action 16, the player moves to params[0], params[1]
		// and the camera is set so that point shows 64 px across and 80 px down; in co-op a
		// partner with code 2049 comes along.
		if (GameWorld.activePlayer.action == 16
			&& GameWorld.activePlayer.params[4] > 4) {
			Actor other = GameWorld.activePlayer == GameWorld.player1
				? GameWorld.player2 : GameWorld.player1;
			GameWorld.activePlayer.posX = this.params[0];
			GameWorld.activePlayer.posY = this.params[1];
			GameWorld.camera.posX = -this.params[0] + 16384;
			GameWorld.camera.posY = -this.params[1] + 20480;
			if (GameWorld.isCoop
				&& other.params[5] == 2049) {
				other.posX = this.params[0];
				other.posY = this.params[1];
			}
			GameWorld.activePlayer.setAction(0);
			GameWorld.activePlayer.mode = 0;
		} else if (GameWorld.activePlayer.timer <= 0
			|| (GameWorld.keysHeld & 0x802) == 0x0
			|| GameWorld.activePlayer.action == 16) {
			return;
		} else {
			// A living player holding 0x802 and not yet charging is pulled onto the pad if more
			// than 8 px off, stood up, and starts the charge pose 16 in mode 11.
			if (Math.abs(GameWorld.activePlayer.posX - this.posX) >> 8 > 8) {
				GameWorld.activePlayer.posX = this.posX;
			}
			GameWorld.activePlayer.status &= -2;
			GameWorld.activePlayer.params[4] = 0;
			GameWorld.activePlayer.setAction(16);
			GameWorld.activePlayer.mode = 11;
		}
	}

	/**
	 * Shots fly in mode 31 and resolve in mode 32, which removes them on the next tick after
	 * spawning their effects.
	 */
	private void updateShell() {
		switch (this.mode) {
		case 31: {
			// Kind 3 trails a particle every tick.
			if (this.params[0] == 3) {
				final int[] args = {
						3,
						4,
						0,
						-256 };
				new Actor(22, 8, this.parent, this.posX >> 8,
						(this.posY >> 8) + 4, 30, 3, args);
			}
			// timer is the lifetime, and the gravity in params[1] is added to speedY after each
			// move.
			if (--this.timer <= 0) {
				GameWorld.removeActor(this);
				return;
			}
			this.posX += this.speedX;
			this.posY += this.speedY;
			this.speedY += this.params[1];
			// No hit tests until the shot has left its spawn x; because the constructor backed it
			// off one step, the first tick is always skipped, while a shot with speedX 0 tests
			// from its first tick.
			if (this.speedX < 0) {
				if (this.posX >= this.params[5]) {
					return;
				}
			} else if (this.speedX > 0 && this.posX <= this.params[5]) {
				return;
			}
			final int[] box = this.getBoxes();
			// Hostile shots hit the player unless it is in slide action 11, using a box 4 px
			// either side and 8 px lower on top. Kind 2 passes through after hitting; other kinds
			// stop at the player's centre and set params[4] for the hit effect.
			if ((this.flags & 0x40000000) != 0x0
				&& GameWorld.activePlayer.action != 11) {
				final int[] playerBox = GameWorld.activePlayer.getBoxes();
				playerBox[0] = GameWorld.activePlayer.posX - 1024;
				playerBox[1] += 2048;
				playerBox[2] = GameWorld.activePlayer.posX + 1024;
				if (intersects(box, playerBox)) {
					GameWorld.activePlayer.receiveHit(1);
					if (this.params[0] != 2) {
						this.posX = playerBox[0] + playerBox[2] >> 1;
						this.mode = 32;
						this.params[4] = 1;
						return;
					}
				}
			}
			// Then each on-screen, living target with bit 0x20000 is tested, with hostile shots
			// skipping 0x10000 targets. The loop does not stop at a hit, so every target
			// overlapped on this tick is struck.
			Actor target;
			for (int i = 0; i < 512; ++i) {
				target = GameWorld.actors[i];
				if (target != null && target.hasFlag(0)
					&& (target.type & 131072) != 0x0
					&& target.timer > 0
					&& ((target.type & 65536) == 0x0 || (this.flags & 0x40000000) == 0x0)) {
					final int[] targetBox = target.getBoxes();
					// Crouched (action 10) targets with both 0x10000 and 0x40000 are 8 px shorter,
					// and type 1179653 is hit over 16 px from its x.
					if ((target.type & 327680) == 0x50000
						&& target.action == 10) {
						targetBox[1] += 2048;
					}
					if (target.type == 1179653) {
						targetBox[0] = target.posX;
						targetBox[2] = target.posX + 4096;
					}
					if (intersects(box, targetBox)) {
						// Such 0x50000 targets turn toward where the shot came from and set
						// params[4] for the hit effect.
						if ((target.type & 0x50000) == 0x50000) {
							this.params[4] = 1;
							if ((this.flags & 0x1000000) == 0x0) {
								target.flags |= 0x1000000;
							} else {
								target.flags &= -16777217;
							}
						}
						// Non-piercing shots deal 1 and stop at the target's centre; kind 2 deals
						// 3 and knocks 0x50000 targets without bit 0x200000 8 px per tick the way
						// the shot faces, into mode 26, unless they are already in action 5.
						if (this.params[0] != 2) {
							target.receiveHit(1);
							this.posX = targetBox[0] + targetBox[2] >> 1;
							this.mode = 32;
						} else if ((target.type & 0x250000) ==
								0x50000) {
							if (target.action != 5) {
								target.receiveHit(3);
								target.speedX = (((this.flags & 0x1000000) == 0x0) ? 8
										: -8) << 8;
								target.speedY = -1024;
								target.flags |= 16;
								if (this.timer > 0) {
									target.setAction(5);
									target.mode = 26;
								}
							}
						} else {
							target.receiveHit(3);
						}
					}
				}
			}
			// Kind 2 ignores terrain. Other shots that enter a cell of tile 8, 248, 255 or 241
			// back out by quarter steps until clear, then resolve.
			if (this.mode != 32) {
				if (this.params[0] == 2) {
					return;
				}
				final int tile = GameWorld.getCollisionTile(this.posX >> 11,
						this.posY >> 11);
				if (tile != 8 && tile != 248 && tile != 255 && tile != 241) {
					return;
				}
				int stepTile;
				do {
					this.posX -= this.speedX >> 2;
					this.posY -= this.speedY >> 2;
					stepTile = GameWorld.getCollisionTile(this.posX >> 11,
							this.posY >> 11);
				} while (stepTile == 8 || stepTile == 248 || stepTile == 255 || stepTile == 241);
				this.mode = 32;
				return;
			}
			break;
		}
		case 32: {
			// Removal comes first; the effects below still read this actor's fields.
			GameWorld.removeActor(this);
			// Kind 3 explodes: three flashes within 15 px, their starts delayed 0, 2 and 4 ticks
			// by negative frameTick, a particle, and 5 damage to each 0x20000 actor within 32 px
			// of the shell box, with hostile shells sparing 0x10000 actors. The blast checks
			// neither on-screen bits nor health.
			if (this.params[0] == 3) {
				GameWorld.playSound(1);
				final int[] args = {0, 0, 0, 0};
				for (int i = 0; i < 3; ++i) {
					final Actor flash = new Actor(11, 0, this.parent,
							(this.posX >> 8) + GameWorld.random.nextInt() % 16,
							(this.posY >> 8) + GameWorld.random.nextInt() % 16,
							30, 3, args);
					flash.flags |= 0x20000000;
					flash.frameTick -= (i << 1);
				}
				final int[] args2 = {
						1,
						5,
						GameWorld.random.nextInt() % 8 << 8,
						-1536 };
				new Actor(22, 8, this.parent, this.posX >> 8,
						(this.posY >> 8) - 4, 30, 3, args2);
				final int[] blastBox = this.getBoxes();
				blastBox[0] -= 8192;
				blastBox[1] -= 8192;
				blastBox[2] += 8192;
				blastBox[3] += 8192;
				for (int i = 0; i < 512; ++i) {
					final Actor target = GameWorld.actors[i];
					if (target != null && (target.type & 0x20000) != 0x0 && ((target.type & 0x10000) == 0x0 || (this.flags & 0x40000000) == 0x0) && intersects(blastBox, target.getBoxes())) {
						if ((target.type & 0x50000) == 0x50000) {
							this.params[4] = 1;
							if ((this.flags & 0x1000000) == 0x0) {
								target.flags |= 0x1000000;
							} else {
								target.flags &= -16777217;
							}
						}
						target.receiveHit(5);
					}
				}
			} else {
				// Other kinds leave a type 11 flash parented to the camera, mirrored like the shot
				// and forced on screen, with variant 1 when the shot struck something.
				final int[] args3 = {
						0,
						this.flags & 0x1000000 |
								0x20000000,
						(this.params[4] != 0) ? 1 : 0};
				new Actor(11, 2, GameWorld.camera, this.posX >> 8,
						this.posY >> 8, 30, 3, args3);
			}
			break;
		}
		}
	}

	/**
	 * Sets per-type drawing state, then draws through paintSprite at the end unless a case
	 * returns; the flyer and type 1048595 also draw extra images before that final call.
	 */
	void paint(Graphics graphics) {
		switch (this.type) {
		case 1: {
			// From frame 4 of climb action 13 the player is drawn mirrored by flipping the facing
			// bit around one paintSprite call.
			if (this.action == 13 && this.frame >= 4) {
				this.flags ^= 0x1000000;
			}
			if (this.action == 13 && this.frame >= 4) {
				this.paintSprite(graphics);
				this.flags ^= 0x1000000;
				return;
			}
			// carnageFlags[0] switches the player to sprite variant 1.
			if (GameWorld.carnageFlags[0]) {
				this.sprite.variant = 1;
			}
			break;
		}
		case 6: {
			if (this.active) {
				this.sprite.variant = 0;
				break;
			}
			this.sprite.variant = 1;
			break;
		}
		// Drawn mirrored here, then again unmirrored after the switch; the facing bit is left
		// cleared.
		case 1048595: {
			this.flags |= 0x1000000;
			this.paintSprite(graphics);
			this.flags &= -16777217;
			break;
		}
		// Flyer: a 2-paint blink after a hit (params[8] counts down here), a flicker between
		// variants 0 and 2 at health 3 or less, and three extra images drawn at its position plus
		// the direct parent's offset only, the middle one chosen by the firing bit.
		case 2293785: {
			if (this.params[8] > 0) {
				--this.params[8];
				this.sprite.variant = 1;
			} else if (this.timer <= 3) {
				this.sprite.variant = ((this.sprite.variant != 0) ? 0 : 2);
			} else {
				this.sprite.variant = 0;
			}
			final int x = (this.posX >> 8) + (this.parent.posX >> 8);
			final int y = (this.posY >> 8) + (this.parent.posY >> 8) + GameWorld.screenOffsetY;
			this.sprite.draw(graphics, 8, x, y, this.flags);
			this.sprite.draw(graphics, (((this.flags & 1073741824) == 0x0) ? 3 : 4) << 2, x, y, this.flags);
			this.sprite.draw(graphics, 20, x, y, this.flags);
			break;
		}
		// The patrol blinks with variant 9 for 2 paints after a hit and otherwise uses variant 8.
		case 2555908: {
			if (this.params[8] > 0) {
				--this.params[8];
				this.sprite.variant = 9;
				break;
			}
			this.sprite.variant = 8;
			break;
		}
		case 12: {
			if (this.frame == 1) {
				this.flags |= 0x4000000;
				break;
			}
			this.flags &= -67108865;
			break;
		}
		// Kinds 0 and 1 stay hidden for their first two paints (params[2] counts them); hostile
		// shots show variant 2 on even timer ticks.
		case 15: {
			if ((this.params[0] == 1 || this.params[0] == 0)
					&& this.params[2]++ < 2) {
				this.flags |= 0x4000000;
			} else {
				this.flags &= -67108865;
			}
			if ((this.flags & 0x40000000) != 0x0 && (this.timer & 0x1) == 0x0) {
				this.sprite.variant = 2;
				break;
			}
			if (this.params[0] == 1) {
				this.sprite.variant = 1;
				break;
			}
			this.sprite.variant = 0;
			break;
		}
		// Pickups blink in mode 33 from timer 4 on event ticks, draw themselves, and reset to
		// variant 0.
		case 18: {
			if (this.getFrameEvent() != 255) {
				if (this.mode == 33 && this.timer >= 4) {
					this.flags |= 0x4000000;
				} else {
					this.flags &= -67108865;
				}
			} else {
				this.flags &= -67108865;
			}
			this.paintSprite(graphics);
			this.sprite.variant = 0;
			return;
		}
		case 458754: {
			// A hit shows variant 9 for a single paint; otherwise params[10] selects the variant.
			if ((this.status & 0x2) != 0x0) {
				this.status &= -3;
				this.sprite.variant = 9;
			} else {
				this.sprite.variant = this.params[10];
			}
			if (this.params[6] >= 4) {
				this.params[6] -= 3;
			}
			// The dying action 6 adds a particle on its first tick and hides on event ticks;
			// removal happens here in paint when the animation ends, and nothing is drawn after
			// it.
			if (this.action == 6) {
				if (this.frame == 0 && this.frameTick == 0) {
					final int[] args = {
							0,
							10,
							GameWorld.random.nextInt() % 2 << 8,
							-512 };
					new Actor(22, 8, this.parent, this.posX >> 8,
							(this.posY >> 8) - 20, 31, 3, args);
				}
				if (this.getFrameEvent() != 255) {
					this.flags |= 0x4000000;
				} else {
					this.flags &= -67108865;
				}
				if (this.isFrameEnd()) {
					GameWorld.removeActor(this);
					return;
				}
			}
			break;
		}
		// Particles in action 7 first draw image 40 unless hidden.
		case 22: {
			if (this.action == 7 && (this.flags & 0x4000000) == 0x0) {
				this.sprite.draw(graphics, 40, this.posX >> 8, this.posY >> 8, this.flags);
			}
			break;
		}
		}
		this.paintSprite(graphics);
	}

	/**
	 * Draws the current frame at its position plus every ancestor's, shifted by screenOffsetY,
	 * unless the hide bit 0x4000000 is set; hiding does not stop the animation.
	 */
	void paintSprite(Graphics graphics) {
		if (this.sprite == null) {
			return;
		}
		if ((this.flags & 0x4000000) == 0x0) {
			int x = this.posX >> 8;
			int y = this.posY >> 8;
			for (Actor ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
				x += ancestor.posX >> 8;
				y += ancestor.posY >> 8;
			}
			final int frameIndex = (this.sprite.frameData[(this.sprite.animTable[this.action * 2 + 1] + this.frame) * 4] & 255) * 4 & 4095;
			this.sprite.draw(graphics, frameIndex, x, y + GameWorld.screenOffsetY, this.flags);
		}
		// Frames advance only when the game is neither paused nor hidden or the actor has bit
		// 0x10000000, and never with the freeze bit 0x8000000. A frame lasts its duration in
		// ticks, e.g. 3 paints each, and wraps to frame 0 after the last; duration 0 holds the
		// frame.
		if ((!GameWorld.paused && !GameWorld.hidden) || (this.flags & 0x10000000) != 0x0) {
			if ((this.flags & 0x8000000) != 0x0) {
				return;
			}
			final byte duration = this.sprite.frameData[(this.sprite.animTable[this.action * 2 + 1] + this.frame) * 4 + 1];
			if (duration == 0) {
				return;
			}
			++this.frameTick;
			if (duration > this.frameTick) {
				return;
			}
			this.frameTick = 0;
			++this.frame;
			if (this.sprite.animTable[this.action * 2] > this.frame) {
				return;
			}
			this.frame = 0;
		}
	}

	/**
	 * Scans from pixel (x, y) against the velocity, 1 to 15 px, for the nearest point outside wall
	 * tiles 8, 248, 241, 255 and -1, where 0 or any other value counts as open. When moving
	 * diagonally, a purely vertical opening at that distance is taken first, then a horizontal
	 * one, and the other axis is dropped. Leaves the distance in scanStep, or 0 when nothing opens
	 * within 15 px.
	 */
	private void findEscapeDir(final int x, final int y) {
		if (this.speedX > 0) {
			Actor.dirX = -1;
		} else if (this.speedX < 0) {
			Actor.dirX = 1;
		} else {
			Actor.dirX = 0;
		}
		if (this.speedY > 0) {
			Actor.dirY = -1;
		} else if (this.speedY < 0) {
			Actor.dirY = 1;
		} else {
			Actor.dirY = 0;
		}
		Actor.scanStep = 1;
		while (Actor.scanStep < 16) {
			if (Actor.dirX != 0 && Actor.dirY != 0) {
				final int verticalTile = GameWorld.getTile(x, y + Actor.scanStep * Actor.dirY);
				if (verticalTile == 0 || (verticalTile != 8 && verticalTile != 248 && verticalTile != 241 && verticalTile != -1 && verticalTile != 255)) {
					Actor.dirX = 0;
					return;
				}
				final int horizontalTile = GameWorld.getTile(x + Actor.scanStep * Actor.dirX, y);
				if (horizontalTile == 0 || (horizontalTile != 8 && horizontalTile != 248 && horizontalTile != 241 && horizontalTile != -1 && horizontalTile != 255)) {
					Actor.dirY = 0;
					return;
				}
			}
			final int probeTile = GameWorld.getTile(x + Actor.scanStep * Actor.dirX, y + Actor.scanStep * Actor.dirY);
			if (probeTile == 0) {
				return;
			}
			if (probeTile != 8 && probeTile != 248 && probeTile != 241 && probeTile != -1 && probeTile != 255) {
				return;
			}
			++Actor.scanStep;
		}
		Actor.scanStep = 0;
	}

	/**
	 * Probes 4 px ahead of the actor at its feet; inside a wall tile it moves the actor by the
	 * escape distance and returns bits: 1 pushed right and 2 pushed left (speedX reversed), 4
	 * pushed down (speedY reversed at half), and 8 pushed up with speedY zeroed, which callers
	 * treat as landing. Returns 0 when the probe is open or no escape was found.
	 */
	protected int bounceOffWall() {
		final int x = (this.posX >> 8) + ((this.speedX < 0) ? -4 : 4);
		final int y = this.posY >> 8;
		final int tile = GameWorld.getTile(x, y);
		if (tile == 0) {
			return 0;
		}
		if (tile != 8 && tile != 248 && tile != 241 && tile != -1 && tile != 255) {
			return 0;
		}
		this.findEscapeDir(x, y);
		if (Actor.scanStep == 0) {
			return 0;
		}
		int result = 0;
		if (Actor.dirX == 1) {
			this.speedX = -this.speedX;
			this.posX += Actor.scanStep << 8;
			result |= 1;
		} else if (Actor.dirX == -1) {
			this.speedX = -this.speedX;
			this.posX -= Actor.scanStep << 8;
			result |= 2;
		}
		if (Actor.dirY == 1) {
			this.speedY = -this.speedY / 2;
			this.posY += Actor.scanStep << 8;
			result |= 4;
		} else if (Actor.dirY == -1) {
			this.speedY = 0;
			this.posY -= Actor.scanStep << 8;
			result |= 8;
		}
		return result;
	}

	/**
	 * Solid for standing: 241, 255, 248, and any value whose bits outside 0xF0 equal 8, such as 8,
	 * 24 or 0xF8. -1 is not solid, and neither is 254, which masks to 14.
	 */
	static boolean isSolidTile(final int tile) {
		if (tile == 241) {
			return true;
		}
		if (tile == 255) {
			return true;
		}
		if (tile == 248) {
			return true;
		}
		final int masked = tile & ~0xF0;
		if (masked == 0) {
			return false;
		}
		if (masked == 8) {
			return true;
		}
		return false;
	}

	/**
	 * Blocks sideways movement: 241, 248 and values masking to 8, as in isSolidTile, but not 255,
	 * which holds up a standing actor while letting walkers pass. -1 is not blocking here, so
	 * callers such as startWalk test it separately.
	 */
	static boolean isBlocking(final int tile) {
		if (tile == 241) {
			return true;
		}
		if (tile == 248) {
			return true;
		}
		final int masked = tile & ~0xF0;
		if (masked == 0) {
			return false;
		}
		if (masked == 8) {
			return true;
		}
		if (masked == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Raises the actor 1 px at a time while either foot pixel (x-1 or x, at y) is solid, up to 128
	 * px, and returns the pixels moved; callers treat a positive count as landing.
	 */
	private int liftOutOfGround() {
		final int x = this.posX >> 8;
		int y = this.posY >> 8;
		int steps = 0;
		int tileA = GameWorld.getTile(x - 1, y);
		int tileB = GameWorld.getTile(x, y);
		if (isSolidTile(tileA) || isSolidTile(tileB)) {
			do {
				++steps;
				this.posY -= 256;
				--y;
				tileA = GameWorld.getTile(x - 1, y);
				tileB = GameWorld.getTile(x, y);
			} while ((isSolidTile(tileA) || isSolidTile(tileB)) && steps < 128);
		}
		return steps;
	}
}
