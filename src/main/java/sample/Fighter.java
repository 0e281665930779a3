/*
 * Simulates and draws one fighter in a two-fighter brawl, where a numeric state plus an action
 * code select the animation, damage and movement rules. tick runs once per frame: it applies
 * knockback, clamps position, advances the animation, runs the AI for playerSlot 1 and leaves
 * finished timed states. stepMovement applies walking separately, and paint draws a body strip and
 * a limb sprite, mirrored by facing. Two instances point at each other through opponent and change
 * each other's fields directly; receiveAttack, for example, updates the attacker's combo and
 * counters. loadSprites must run before any Fighter is built, because the constructor takes its
 * sprite sheets from the static fields.
 */
package sample;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds per-fighter state, with static sprite and frame tables shared by all fighters.
 */
public class Fighter implements GameData {
	// =========================================================================
	// Palettes for body recoloring
	// (only applies to the character whose characterId == 0)
	// =========================================================================

	private static final short paletteA[] = {
		(short)0x0F0F,
		(short)0xF000,
		(short)0xF964,
		(short)0xFB85,
		(short)0xF423,
		(short)0xF644,
		(short)0xF743,
	};

	private static final short paletteB[] = {
		(short)0x0F0F,
		(short)0xF000,
		(short)0xF965,
		(short)0xFB87,
		(short)0xF557,
		(short)0xF669,
		(short)0xF744,
	};

	private static final short paletteC[] = {
		(short)0x0F0F,
		(short)0xF000,
		(short)0xF742,
		(short)0xF853,
		(short)0xF020,
		(short)0xF333,
		(short)0xF432,
	};

	private static final short paletteD[] = {
		(short)0x0F0F,
		(short)0xF000,
		(short)0xF964,
		(short)0xFB85,
		(short)0xFC90,
		(short)0xFEB0,
		(short)0xF743,
	};

	// Palettes indexed by style
	protected static final short palettes[][] = {
		paletteA,
		paletteD,
		paletteC,
		paletteB
	};


	// =========================================================================
	// Effect offsets
	// =========================================================================
	private static final short effectStarts[] = { 0, 4, 9, 14, 24 };
	/**
	 * effectStarts has five boundaries, so the power-punch sheet has four effect spans. These
	 * offsets have one entry per span and are indexed by fx in drawLimbs.
	 */
	private static final byte effectOffsetX[] = { 9, 9, 15, 0 };
	private static final byte effectOffsetY[] = { 15, 14, 7, 8 };


	// =========================================================================
	// Frame locations for sprite animation
	// =========================================================================
	private static final short bobFrameStarts[] = { 0, 18, 36, 61, 83, 97, 121, 143, 165, 185, 203, 223, 244, 262, 281, 296, 311, 325, 349 };
	/**
	 * There is one anchor offset per limb frame, and frame j spans bobFrameStarts[j] to
	 * bobFrameStarts[j + 1]. Frame 0 is therefore 18 - 0 = 18 pixels wide.
	 */
	private static final byte  bobOffsetX[] = { 13, 13, 18, 11, 12, 17, 11, 17, 14, 8, 16, 10, 10, 17, 15, 14, 12, 21 };
	private static final byte  bobOffsetY[] = { 6, 6, 6, 6, 7, 6, 6, 7, 7, 8, 6, 7, 6, 7, 8, 7, 9, 0 };
	private static final short tylerFrameStarts[] = { 0, 18, 36, 60, 83, 96, 109, 132, 151, 172, 194, 208, 226, 246, 266, 286, 303, 319, 331, 346, 369 };
	private static final byte  tylerOffsetX[] = { 12, 12, 17, 9, 11, 11, 17, 7, 17, 17, 11, 14, 14, 12, 10, 17, 15, 11, 12, 21 };
	private static final byte  tylerOffsetY[] = { 6, 7, 5, 5, 6, 6, 6, 6, 6, 6, 6, 11, 8, 4, 4, 6, 6, 6, 7, 0 };
	private static final short jackFrameStarts[] = { 0, 18, 36, 59, 81, 94, 107, 127, 148, 169, 189, 212, 230, 251, 265, 285, 305, 320, 335, 348, 363, 385 };
	private static final byte  jackOffsetX[] = { 10, 10, 15, 7, 10, 10, 14, 14, 16, 12, 16, 8, 16, 9, 10, 12, 15, 15, 12, 12, 22 };
	private static final byte  jackOffsetY[] = { 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 1, 1, 7, 7, 2, 2, 6, 6, 6, 8, 0 };


	// =========================================================================
	// Sprite sequencing tables for animation
	// =========================================================================
	private static final byte frameCounts[] = { 3, 3, 3, 1, 2, 3, 3, 3, 5, 2, 3, 2, 0, 3, 1 };
	/**
	 * There are seventeen boundaries, which gives sixteen body frames in the leg strip, each with
	 * one bodyOffsetX/Y entry. Frame 9, for example, spans 165 to 195, so it is 30 pixels wide.
	 */
	private static final short bodyStarts[] = { 0, 22, 35, 56, 77, 98, 119, 133, 147, 165, 195, 213, 234, 252, 271, 286, 303 };
	private static final byte bodyOffsetX[] = { 15, 11, 15, 14, 14, 15, 14, 13, 12, 8, 16, 12, 9, 11, 9, 3 };
	private static final byte bodyOffsetY[] = { 2, 2, 2, 2, 2, 2, 10, 10, 10, 13, 2, 3, 5, 9, 12, 24 };
	/**
	 * There is one row per action code. Each entry is a body frame index into bodyStarts, and
	 * drawBody picks entry animFrame modulo the row length.
	 */
	private static final byte bodyFrames[][] = {
		{3, 4, 5},
		{0, 1, 2},
		{3, 4, 5},
		{3, 4, 5},
		{3, 4, 5},
		{3, 4, 5},
		{3, 4, 5},
		{3, 4, 5},
		{11,12, 13, 14, 15},
		{6, 7},
		{},
		{8, 9},
		{},
		{3, 4, 5},
		{10}
	};
	/**
	 * Each row holds limb frame indices for one action code, pointing into the character's
	 * FrameStarts table. drawLimbs picks entry animFrame2 modulo the row length.
	 */
	private static final byte bobLimbFrames[][] = {
		{0, 1},
		{0, 1},
		{2, 3},
		{4},
		{7},
		{},
		{5, 6},
		{},
		{13, 14, 15, 16, 17},
		{8, 9},
		{0, 1},
		{0, 1},
		{0, 1},
		{10, 11, 12},
		{}
	};
	private static final byte jackLimbFrames[][] = {
		{0, 1},
		{0, 1},
		{2, 3},
		{4, 5},
		{8, 8},
		{6, 7},
		{10,11},
		{8, 9},
		{16, 17, 18, 19, 20},
		{12, 13},
		{},
		{},
		{},
		{},
		{14, 15}
	};
	private static byte tylerLimbFrames[][] = {
		{0, 1},
		{0, 1},
		{2, 3},
		{4, 5},
		{8},
		{},
		{6, 7},
		{},
		{15, 16, 17, 18, 19},
		{9, 10},
		{},
		{11, 12},
		{},
		{},
		{13, 14}
	};


	// =========================================================================
	// Variables
	// =========================================================================

	// AI
	public byte preferredMove;
	/**
	 * style indexes palettes, so it must be 0 to 3. It is only read when characterId is 0.
	 */
	public byte style;
	/**
	 * This is a percent chance, compared in updateAI with a roll in 0..99; at the initial 50,
	 * roughly half of the eligible ticks attack.
	 */
	public byte aggression;
	/**
	 * Ring buffer of the opponent's recent action codes, written by recordMove and searched by
	 * canCounter.
	 */
	private byte recentMoves[];
	private byte historyIndex;
  
	// References
	public Fighter opponent;
	/**
	 * The constructor stores the arena; it is used here for sounds.
	 */
	private GameLevel arena;

	// AI
	private Random rng;

	// Settings
	public byte level;

	// Character state
	public byte characterId, power, movePrimary[], moveSecondary[];
	/**
	 * phase is the AI phase (0 to 4) switched by updateAI. animFrame and animFrame2 are the
	 * current body and limb frame numbers.
	 */
	public byte phase, animFrame, animFrame2;
	/**
	 * When a state 3, 4 or 9 action finishes, tick returns to subState. comboTimer counts the
	 * ticks left in which another hit still extends comboIndex.
	 */
	public byte action, state, subState, comboTimer, comboIndex;
	public byte sequenceIndex, sequenceIndex2;
	public byte defaultAction, playerSlot;
	public byte facing, moveSpeed;
	public byte stunTimer, knockbackTimer;
	/**
	 * frameEnded turns true when the secondary sequence wraps, and tick uses it to end the timed
	 * states.
	 */
	public boolean invulnerable, frameEnded, loopWrapped;
	/**
	 * canThrow gates the charge move in updateAI. holdFlag must be set for tick to run the AI.
	 * needsRefresh makes tick call decideAction once at its end.
	 */
	public boolean canThrow, holdFlag, needsRefresh;
	public short health, maxHealth, x, y;
	/**
	 * targetX and targetY are the destination of the state-6 walk stepped by stepMovement.
	 */
	public int targetX, targetY;
	/**
	 * idleTimer doubles as a charge counter. Above 10, an action-2 attack knocks down for double
	 * power and drawLimbs shows the effect; setState resets it to 0.
	 */
	public short idleTimer, hitCount;
	public String name;

	// Heuristic counters
	public byte lastStun, attackCounter, guardCounter;

	// Assets
	private static SpriteSheet bobSprite, jackSprite, tylerSprite, powerPunchSprite;
	/**
	 * bodyImage is one horizontal strip, and each body frame is a column span of it given by
	 * bodyStarts.
	 */
	private static Image bodyImage;

	// Additional sprite sequencing information
	private SpriteSheet sprite;
	/**
	 * These per-instance references are chosen from characterId by loadCharacterSprites.
	 */
	private short spriteFrameStarts[];
	private byte spriteOffsetX[], spriteOffsetY[];
	private byte spriteFrameSeq[][];

	// =========================================================================
	// Public Static Functions
	// =========================================================================

	public static void loadSprites() {
		// Only powerPunchSprite is checked, so a second call skips every load.
		if (powerPunchSprite == null) {
			// Collection and a yield run before and after each large load, and free memory is
			// logged each time.
			System.gc();
			Thread.yield();
			System.out.println("Free mem = " + Runtime.getRuntime().freeMemory());

			powerPunchSprite = new SpriteSheet("power_punch", null);
			System.gc();
			Thread.yield();
			System.out.println("Free mem = " + Runtime.getRuntime().freeMemory());

			bodyImage = GameLevel.loadImage("leg");
			System.gc();
			Thread.yield();
			System.out.println("Free mem = " + Runtime.getRuntime().freeMemory());

			jackSprite = new SpriteSheet("jack", null);
			System.gc();
			Thread.yield();
			System.out.println("Free mem = " + Runtime.getRuntime().freeMemory());

			tylerSprite = new SpriteSheet("tyler", null);
			System.gc();
			Thread.yield();
			System.out.println("Free mem = " + Runtime.getRuntime().freeMemory());

			bobSprite = new SpriteSheet("bob", null);
			System.gc();
			Thread.yield();
			System.out.println("Free mem = " + Runtime.getRuntime().freeMemory());
		}
	}

	// =========================================================================
	// Constructor
	// =========================================================================

	Fighter(GameLevel arena, short x, short y, byte facing, String name, byte playerSlot, byte characterId, byte power, short maxHealth, byte style) {
		this.arena = arena;
		preferredMove = -1;
		aggression = 50;
		// level still holds its default 0 at this point, so the history always gets five slots (5
		// + 0 / 2).
		recentMoves = new byte[5 + level / 2];
		this.style = style;
		this.maxHealth = maxHealth;
		health = maxHealth;
		this.power = power;
		defaultAction = 2;
		rng = new Random();
		this.playerSlot = playerSlot;
		this.characterId = characterId;
		this.x = x;
		this.y = y;
		this.name = name;

		// playerSlot 1 moves at 6 and the other slot at 7; resetMoveSpeed restores the same pair.
		if (this.playerSlot == 1) {
			moveSpeed = 6;
			phase = 0;	
		} else {
			moveSpeed = 7;
		}

		this.facing = facing;
		// setState(0) starts the idle animation. Because the static sprites must already exist for
		// loadCharacterSprites, the order relative to loadSprites matters.
		setState(0);
		loadCharacterSprites();
	}

	// =========================================================================
	// Public Functions
	// =========================================================================

	public void decideAction() {
		// Only states 0, 2, 4 and 5 may start an action. Any other state, including 3 (an action
		// already playing), is ignored.
		if (state != 0 &&
			state != 5 &&
			state != 2 &&
			state != 4)
		{
			return;
		}

		// In state 5 each call strikes a floored opponent (state 11) for power damage. subState 5
		// brings the fighter back to state 5 when the strike ends.
		if (state == 5) {
			if (opponent != null) {
				if (opponent.state == 11) {
					if (opponent.health > 0 && !opponent.invulnerable)
						opponent.health -= power;

					subState = 5;
					action = 9;
					setAnimation(new byte[] { 0, 0, 0 }, new byte[] { 0, 1, 0 });
					// Masking to 24 bits makes the value non-negative, so the modulo gives 0 to 2
					// and the sound is 4, 5 or 6. The same mask is used before every modulo in
					// this file whose result must not be negative.
					arena.playSound(4 + (rng.nextInt() & 0xFFFFFF) % 3, false);
					if (opponent.knockbackTimer == 0)
						opponent.knockbackTimer = 3;
				} else {
					System.out.println("Opponent state no longer floored, so switching " + name + "'s state to IDLE");
					setState(0);
				}
			}
		} else {
			// An idle fighter within 14 x and 5 y of a floored opponent pins instead of attacking.
			// It returns early so that it stays in state 5.
			if (state == 0 && opponent != null &&
				opponent.state == 11 &&
				Math.abs(x - opponent.x) < 14 && Math.abs(y - opponent.y) < 5)
			{
				startPin();
				return;
			}

			// subState 0 makes tick return to idle once this action's secondary sequence wraps.
			subState = 0;
			if (state == 2) {
				resetMoveSpeed();
				action = 14;
			} else {
				action = defaultAction;
			}

			animFrame = 0;
			animFrame2 = 0;

			comboTimer = 3;

			// setAnimation shows entry 0 at once, so an n-entry sequence ends after n - 1
			// advances; pA, for example, plays for three ticks.
			byte pA[] = { 0, 0, 2, 2 };
			byte fA[] = { 0, 0, 1, 1 };
			byte pB[] = { 0, 0, 2, 2 };
			byte fB[] = { 0, 0, 1, 1 };
			byte pC[] = { 0, 2, 2 };
			byte fC[] = { 0, 1, 1 };
			byte fD[] = { 0, 1, 2, 1, 2, 1, 2, 1, 2, 1 };
			byte pD[] = { 0, 2, 0, 2, 0, 2, 0, 2, 0, 2 };

			switch (action) {
				case 13: {
					setAnimation(pD, fD);
				} break;

				case 14: {
					setAnimation(new byte[] { 0, 0, 0, 0, 0 }, new byte[] { 0, 1, 1, 1, 1 });
				} break;

				case 11: {
					clearAnimation();
				} break;

				default: {
					if (playerSlot == 0) {
						if (comboIndex > 0)
							setAnimation(pC, fC);
						else
							setAnimation(pA, fA);
					} else {
						setAnimation(pB, fB);
					}
				} break;
			}
		}

		// Every path that gets here leaves the fighter in state 3 until frameEnded.
		state = 3;
	}

	private void knockDown(byte facing) {
		// Only fighters in a state below 10 can be knocked down. The steps sequence drives both
		// frames, and tick's state 12 case slides x along offsetSets.
		if (state < 10) {
			this.facing = facing;
			state = 12;
			action = 8;
			setAnimation(steps, steps);
			arena.playSound(3, false);
			stunTimer = 12;
		}
	}

	public void startGuard(boolean high) {
		// playerSlot 0 can guard only from idle or while already guarding, but the other slot can
		// guard from any state.
		if (playerSlot != 0 || state == 0 || state == 4) {
			if (opponent != null) {
				if (opponent.x > x && facing == 1) {
					facing = 0;
				}
				else if (opponent.x < x && facing == 0) {
					facing = 1;
				}
			}

			state = 4;
			subState = 0;
			action = 3;
			// Guard height is recorded only as which array object moveSecondary holds. isSafeMove
			// compares by reference, so the same arrays must be passed here.
			setAnimation(null, high ? highGuardFrames : lowGuardFrames);
		}
	}

	public boolean receiveAttack(Fighter attacker) {
		boolean hit = false;

		// The AI records every incoming move, even one that misses, to feed canCounter.
		if (playerSlot == 1) {
			recordMove(attacker.action);
		}

		if (state == 10)
			return false;

		// Actions 10 and 14 knock down unless the target guards, and a charged action 2 (attacker
		// idleTimer > 10) knocks down even through a guard. Only the charged case costs health,
		// for example power 3 << 1 = 6.
		if ((attacker.action == 10 || attacker.action == 14) && state != 4 ||
			attacker.action == 2 && attacker.idleTimer > 10)
		{
			if (attacker.idleTimer > 10 && !invulnerable)
				health -= attacker.power << 1;

			idleTimer = 0;
			knockDown(attacker.facing == 1 ? (byte)0 : (byte)1);
			attacker.hitCount++;
			hit = true;
		} else {
			// Anything not blocked by the current guard lands while below state 10, and a charged
			// attack always lands.
			if (!isSafeMove(attacker.action) && state < 10 || attacker.idleTimer > 10) {
				idleTimer = 0;
				if (attacker.action == 13) {
					setState(15);
				}
				else if (health > 0) {
					if (attacker.playerSlot == 0 && attacker.comboIndex >= 1)
						arena.playSound(2, false);
					else
						arena.playSound(4 + (rng.nextInt() & 0xFFFFFF) % 3, false);

					// Damage grows with the combo, so power 3 at comboIndex 2 takes 5.
					if (!invulnerable)
						health -= attacker.power + attacker.comboIndex;

					setState(9);
					subState = 0;

					// A hit within the attacker's three-tick combo window advances the combo
					// index, which wraps at the row length. Reaching the last entry sends the
					// target to state 10.
					if (attacker.comboTimer > 0) {
						attacker.comboIndex = (byte)((attacker.comboIndex + 1) % GameData.comboActions[characterId].length);
						attacker.comboTimer = 3;

						if (attacker.comboIndex == GameData.comboActions[characterId].length - 1) {
							setState(10);
						}
					}

					attacker.hitCount++;
					hit = true;
				} else {
					hit = true;
					setState(10);
					arena.playSound(3, false);
				}
			} else if (state == 4) {
				attacker.comboIndex = 0;
				attacker.comboTimer = 0;
				arena.playSound(1, false);
				knockbackTimer = 2;
			}
		}

		// A miss clears the attacker's remembered preferredMove. A hit stores the move so the AI
		// repeats what worked, except for actions 13 and 14.
		if (!hit) {
			attacker.comboIndex = 0;
			attacker.comboTimer = 0;
			attacker.preferredMove = -1;
			if (state == 4)
				attacker.guardCounter++;
		} else {
			if (attacker.action != 14 && attacker.action != 13) {
				attacker.preferredMove = attacker.action;
			}
			attacker.guardCounter = 0;
		}

		return hit;
	}

	public void moveBy(int dx, int dy, int nstate) {
		// Movement is ignored during an attack (state 3) and in states 10 and above.
		if (state < 10 && state != 3) {
			// Don't walk into a nearby opponent
			if (opponent != null && opponent.state < 10 && Math.abs(opponent.y - y) < 7 && GameLevel.inRange(this, opponent, 0)
				&& (dx > 0 && opponent.x > x || dx < 0 && opponent.x < x)) {
				return;
			}

			x += dx;
			y += dy;

			if (state != nstate) {
				setState(nstate);
			}
		}
	}

	public void walkTo(int x, int y, boolean scripted) {
		// The target y is capped at 72 for scripted walks and 90 otherwise.
		int lim = (scripted ? 72 : 90);

		if (y > lim)
			y = lim;

		targetX = x;
		targetY = y;
		// state is set directly instead of through setState, so idleTimer is kept. The walk cycle
		// restarts only if the fighter was not already walking, which keeps a repeated walkTo
		// smooth.
		state = 6;
		if (action != 1) {
			action = 1;
			setAnimation(GameData.cycleIndices, GameData.zeroSteps);
		}
	}

	public void tick() {
		// The knockback timer pushes the fighter back when it is 2 and forward at other counts.
		// From 3 with facing 0 this is +1, -1, +1, a net one pixel; from 2 it is -1, +1, net zero.
		if (knockbackTimer > 0) {
			if (state != 11) {
				if (knockbackTimer == 2)
					x += (facing == 0 ? -1 : 1);
				else
					x += (facing == 0 ? 1 : -1);
			}
			knockbackTimer--;
		}

		// Walking in state 6 may leave the 0 to 319 and y of at least 43 bounds; they are enforced
		// again once the walk ends.
		if (state != 6) {
			if (x < 0) {
				x = 0;
			}
			else if (x > 319) {
				x = 319;
			}

			if (y < 43) {
				y = 43;
			}
		}

		// Each tick in state 15 drains half the opponent's power, for example power 5 >> 1 = 2.
		if (state == 15 && opponent != null) {
			health -= opponent.power >> 1;
		}

		// Idle and walking fighters turn toward the opponent when more than 10 pixels apart. A
		// moveSpeed of 12 disables this.
		if ((state == 1 || state == 0 || state == 6) && opponent != null && moveSpeed != 12
			&& opponent.state < 10 && Math.abs(x - opponent.x) > 10) {
			if (x < opponent.x) {
				facing = 0;
			} else {
				facing = 1;
			}
		}

		// comboIndex resets once three ticks pass without a new hit.
		if (comboTimer > 0) {
			if (--comboTimer == 0)
				comboIndex = 0;
		}

		// Only the AI fighter counts down stun here, and it gets up when the count reaches zero.
		if (playerSlot == 1) {
			if (stunTimer > 0 && health > 0) {
				if (--stunTimer == 0)
					getUp();
			}
		}

		if (state != 8 || action != 9) {
			advanceAnimation();
		}

		if (playerSlot == 1 && holdFlag) {
			updateAI();
		}

		// Entering state 10 switches to action 8 with counted frames, at once for characters 1 and
		// 2 or after the first limb frame for others.
		if (state == 10 && action != 8) {
			if (animFrame2 > 0 || characterId == 1 || characterId == 2) {
				action = 8;
				clearAnimation();
			}
		}

		switch (state) {
			case 3:
			case 4:
			case 9:
				// Timed states leave only when the secondary sequence wraps. They return to
				// subState, and the AI may then choose its next move in the same tick.
				if (frameEnded) {
					if (state == 3) {
						// A charged action 2 keeps idleTimer until the attack ends, so
						// receiveAttack still sees the charge.
						if (idleTimer > 10 || action != 2)
							idleTimer = 0;
						if (action == 13 && opponent != null && opponent.state == 15) {
							opponent.setState(10);
						}
					}
					setState(subState);
					if (playerSlot == 1 && holdFlag) {
						updateAI();
					}
				}
				break;

			case 12: {
				// advanceAnimation has already moved sequenceIndex past the frame on screen, so
				// one step back (wrapping to the last entry) is the current step. Even entries of
				// offsetSets are x shifts, and paint uses the odd ones as y offsets.
				int i = sequenceIndex == 0 ? GameData.steps.length - 1 : sequenceIndex - 1;
				x += GameData.offsetSets[facing][i * 2];
				if (x < 0) {
					x = 0;
				} else if (x > 220) {
					x = 220;
				}
			}
			// fall through

			case 10: {
				if (frameEnded) {
					if (health <= 0 && name.compareTo("P1") != 0)
						arena.playSound(11, false);
					setState(11);
				}
			} break;
		}

		if (needsRefresh)
			decideAction();

		needsRefresh = false;
	}

	private void advanceAnimation() {
		frameEnded = false;

		if (state == 15) {
			// State 15 ignores sequences and flips between actions 4 and 8 every tick.
			action = action == 4 ? (byte)8 : (byte)4;
			clearAnimation();
			return;
		}

		// A sequence array takes priority. Without one, the frame counts from 0 to the action's
		// frameCounts entry and wraps.
		if (movePrimary != null) {
			animFrame = movePrimary[sequenceIndex++];
			sequenceIndex %= movePrimary.length;
			if (sequenceIndex == 0)
				loopWrapped = true;
		} else {
			animFrame++;
			if (animFrame >= frameCounts[action]) {
				loopWrapped = true;
			}
			animFrame %= frameCounts[action];
		}

		// Secondary frames work the same way, but their wrap sets frameEnded, which is what ends
		// timed states.
		if (moveSecondary != null) {
			animFrame2 = moveSecondary[sequenceIndex2++];
			sequenceIndex2 %= moveSecondary.length;
			if (sequenceIndex2 == 0)
				frameEnded = true;
		} else {
			animFrame2++;
			if (animFrame2 >= secondaryFrameCounts[characterId][action]) {
				frameEnded = true;
			}
			animFrame2 %= secondaryFrameCounts[characterId][action];
		}
	}

	public void setState(int nstate) {
		// Every call resets idleTimer, which also discharges a built-up charge.
		idleTimer = 0;

		state = (byte)nstate;

		switch (state) {
			case 0: {
				resetMoveSpeed();
				action = 0;
				setAnimation(idleFrames, null);
			} break;

			// Case 2 does not reset moveSpeed, so the speed set by setFacingAndSpeed survives.
			case 1:
			case 2: {
				action = 1;
				setAnimation(cycleIndices, GameData.zeroSteps);
			} break;

			case 5: {
				resetMoveSpeed();
				action = 9;
				setAnimation(pinFrames, pinFrames);
			} break;

			case 8: {
				resetMoveSpeed();
				if (action != 9 && state != 11) {
					action = 0;
					setAnimation(idleFrames, null);
				}
			} break;

			case 9: {
				resetMoveSpeed();
				action = 4;
				byte P[] = { 0, 0 };
				byte Q[] = { 0, 0, 0 };
				// The AI's hit reaction gets three entries and the other slot two, which means two
				// advances against one before frameEnded.
				byte B[] = playerSlot == 1 ? Q : P;
				setAnimation(B, B);
			} break;

			case 10: {
				action = 4;
				clearAnimation();
			} break;

			case 11: {
				resetMoveSpeed();
				if (playerSlot == 1) {
					// The AI adds a level-based stun. The other fighter's stun grows with missing
					// health: at health 30 of 100 it is 5 + 2 * (70 / 10) = 19 ticks, and at full
					// health it is 5.
					stunTimer += stunIntervals[level];
				} else {
					stunTimer = (byte) (5 + 2 * ((100 - health * 100 / maxHealth) / 10));
				}
				lastStun = stunTimer;
				setAnimation(floorFrames, floorFrames);
			} break;

			case 15: {
				if (opponent != null) {
					// The fighter is placed 2 pixels above the opponent, on the side behind its
					// facing, and faces the same way as the opponent.
					y = (short)(opponent.y - 2);
					if (opponent.facing == 0) {
						facing = 1;
						x = (short) (opponent.x + 12);
					} else {
						facing = 0;
						x = (short) (opponent.x - 10);
					}
				}
				action = 4;
			} break;

			default: {
				action = 0;
				setAnimation(idleFrames, null);
			} break;
		}
	}

	private void setAnimation(byte p1[], byte f1[]) {
		movePrimary = p1;
		moveSecondary = f1;

		// The first entry shows immediately and indexing resumes at 1. A one-entry sequence stays
		// at 0 and wraps every advance.
		if (p1 != null) {
			animFrame = p1[0];
			sequenceIndex = (byte)(p1.length > 1 ? 1 : 0);
		} else {
			animFrame = 0;
		}

		if (f1 != null) {
			animFrame2 = f1[0];
			sequenceIndex2 = (byte)(f1.length > 1 ? 1 : 0);
		} else {
			animFrame2 = 0;
		}

		frameEnded = false;
	}

	private void clearAnimation() {
		animFrame = animFrame2 = 0;
		setAnimation(null, null);
	}

	private void steerTowardOpponent() {
		if (opponent == null)
			return;

		if (state == 6)
			return;

		// Both fighters are compared at a reference x that sits 18 pixels further right when
		// facing 0. The fighter turns only when these points are more than 21 apart.
		short cx = (short)(x + (facing == 0 ? 18 : 0));
		short ex = (short)(opponent.x + (opponent.facing == 0 ? 18 : 0));
		if (Math.abs(cx - ex) > 21) {
			if (cx < ex)
				facing = 0;
			else
				facing = 1;
		}

		int cm = 0;
		int xm = 0;

		// A fighter in state 10 or above is chased at full moveSpeed. Otherwise, out of range and
		// further than 7 + moveSpeed away means approach, and closer means reposition through
		// chooseRetreat.
		if (opponent.state >= 10) {
			if (opponent.x < x) {
				xm = -moveSpeed;
			} else if (opponent.x > x) {
				xm = moveSpeed;
			}
		} else if (!GameLevel.inRange(this, opponent, 0)) {
			if (Math.abs(opponent.x - x) > 7 + moveSpeed) {
				if (opponent.x < x) {
					xm = -moveSpeed;
				} else if (opponent.x > x) {
					xm = moveSpeed;
				}
			} else {
				chooseRetreat();
			}
		}

		if (opponent.y != y) {
			int vd = Math.abs(opponent.y - y);
			// Vertical gaps up to moveSpeed are closed by snapping y directly, not by walking.
			if (vd > moveSpeed) {
				if (opponent.y < y) {
					cm = -moveSpeed;
				} else if (opponent.y > y) {
					cm = moveSpeed;
				}
			} else {
				if (opponent.y > y)
					y += vd;
				else
					y -= vd;
			}
		}

		if (xm != 0 || cm != 0) {
			walkTo(x + xm, y + cm, false);
		}
	}

	public void getUp() {
		setState(0);
		knockbackTimer = 0;
		if (opponent != null) {
			// If the opponent was pinning this fighter, the opponent is returned to idle or to
			// state 8 and turned around. Both fighters then end up facing away from each other's
			// previous facing.
			if (opponent.state == 5 || opponent.action == 9) {
				byte ostate = opponent.state;
				opponent.setState(0);
				if (ostate == 8)
					opponent.setState(ostate);
				opponent.facing = opponent.facing == 0 ? (byte)1 : (byte)0;
			}
			facing = opponent.facing == 0 ? (byte)1 : (byte)0;
		}
	}

	public void setFacingAndSpeed(byte facing, byte speed) {
		// The speed and facing change only while idle or walking.
		if (state != 0 && state != 1)
			return;

		moveSpeed = speed;
		this.facing = facing;
		setState(2);
	}

	public void turnAround() {
		facing = facing == 0 ? (byte)1 : (byte)0;
	}

	public void resetMoveSpeed() {
		if (playerSlot == 1) {
			moveSpeed = 6;
		} else {
			moveSpeed = 7;
		}
	}

	public void startAttack() {
		defaultAction = 2;
		decideAction();
	}

	private boolean canCounter() {
		if (opponent != null) {
			// A counter is possible only when in range (or against action 14) and the opponent's
			// current action appears in recentMoves.
			if (GameLevel.inRange(this, opponent, 0) || opponent.action == 14) {
				for (int i = 0; i < recentMoves.length; i++) {
					if (recentMoves[i] == opponent.action)
						return true;
				}
			}
		}

		return false;
	}

	void stepMovement() {
		short am = 0;
		short bm = 0;

		// Steps use half of moveSpeed with integer division, so 7 gives 3 and -7 / 2 gives -3.
		// State 2 also advances its animation here, on top of tick's advance.
		if (state == 2) {
			if (facing == 0) {
				moveBy(moveSpeed / 2, 0, 2);
			} else {
				moveBy(-moveSpeed / 2, 0, 2);
			}

			advanceAnimation();
		} else if (state == 6) {
			if (Math.abs(x - targetX) > moveSpeed / 2) {
				if (x < targetX) {
					am = (short)(moveSpeed / 2);
				} else if (x > targetX) {
					am = (short)(-moveSpeed / 2);
				}
			}
			if (Math.abs(y - targetY) > moveSpeed / 2) {
				if (y < targetY) {
					bm = (short)(moveSpeed / 2);
				} else if (y > targetY) {
					bm = (short)(-moveSpeed / 2);
				}
			}

			moveBy(am, bm, 6);

			// Once within moveSpeed of the target on both axes, the walk ends in state 7, which
			// updateAI phase 2 waits for.
			if (Math.abs(targetX - x) < moveSpeed &&
				Math.abs(targetY - y) < moveSpeed)
			{
				state = 7;
			}
		} else if (state == 3 && action == 14) {
			if (facing == 0) {
				x += 2;
			} else {
				x -= 2;
			}
		}
	}

	private void recordMove(byte move) {
		recentMoves[historyIndex] = move;
		// The index wraps modulo the buffer length, so the oldest move is overwritten.
		historyIndex = (byte)((historyIndex + 1) % recentMoves.length);
	}

	// Computer-controlled decision making, driven by the current AI phase
	private void updateAI() {
		if (opponent == null)
			return;

		// The AI acts only outside attacks and below state 10. Taking a hit (state 9) sends it
		// back to phase 1.
		if (state < 10 && state != 3) {
			if (state == 9)
				phase = 1;

			boolean changePhase = false;

			if (state == 5 && opponent.state == 11 && opponent.health > 0) {
				decideAction();
				return;
			}

			// While the opponent's attack is in its first secondary frames and countable, the AI
			// guards. It guards high for actions 2, 5, 7 and 14, the moves isSafeMove blocks with
			// the high guard, and low otherwise.
			if (opponent.state == 3 && (opponent.sequenceIndex2 < 2 || opponent.action == 14) && canCounter()) {
				switch (opponent.action) {
					case 2:
					case 5:
					case 7:
					case 14:
						startGuard(true);
						break;

					default:
						startGuard(false);
						break;
				}
				return;
			}

			switch (phase) {
				case 0:
					if (!GameLevel.inRange(this, opponent, 0)) {
						steerTowardOpponent();
						break;
					}
					phase = 1;
					setState(0);
					break;

				case 1:
					// Phase 1 is the close fight. Too many blocked attacks or attacks drop to
					// phase 2; at level 4 the limits are guardCounter 2 and attackCounter 4.
					if (guardCounter <= level / 2 && attackCounter <= (level + 4) / 2) {
						if (!GameLevel.inRange(this, opponent, 0)) {
							phase = 0;
						} else {
							if (characterId == 2 && state != 3 && Math.abs(x - opponent.x) < 18 && opponent.state < 10
								&& (rng.nextInt() & 0xFFFFFF) % 4 == 0) {
								defaultAction = 13;
								decideAction();
								return;
							}

							if (opponent.state < 10) {
								byte roll = (byte)((rng.nextInt() & 0xFFFFFF) % 100);
								if (state == 0 && canThrow && roll < chargeChances[level]) {
									state = 2;
									decideAction();
								} else if (rng.nextInt() % 20 == 0) {
									changePhase = true;
								} else if (opponent.state != 9 && (rng.nextInt() & 0xFFFFFF) % 100 < aggression) {
									if (preferredMove != -1) {
										defaultAction = preferredMove;
									} else {
										// The index is 0..3, so every comboActions row needs at
										// least four entries.
										defaultAction = GameData.comboActions[characterId][(rng.nextInt() & 0xFFFFFF) % 4];
									}
									if (state == 0 && opponent.state < 10 && opponent.state != 8) {
										decideAction();
									}
								}
							} else if (opponent.state == 11 && opponent.health > 0) {
								if (state != 5 && action != 9) {
									startPin();
								} else if (state != 3) {
									decideAction();
								}
							} else if (opponent.state != 11 && state == 5) {
								setState(0);
							}
						}
					} else {
						guardCounter = 0;
						attackCounter = 0;
						phase = 2;
					}

					if (changePhase) {
						if (rng.nextInt() % 3 == 0) {
							phase = 2;
							break;
						}
						phase = 3;
					}
					break;

				case 2:
					if (state != 7 && state != 6) {
						// The retreat target lies 43 to 85 pixels from the opponent on the
						// fighter's own side. dy may be negative here, and the result is clamped
						// so that y + dy stays within 43 to 79.
						int dx = 43 + (rng.nextInt() & 0xFFFFFF) % 43;
						if (opponent.x > x) {
							dx = -dx;
						}
						int dy = rng.nextInt() % 29;
						if (y + dy < 43) {
							dy = 43 - y;
						} else if (y + dy > 79) {
							dy = 79 - y;
						}
						walkTo(opponent.x + dx, y + dy, false);
						break;
					}
					// After the walk starts or ends, level 5 and above wait in phase 4 half the
					// time; otherwise the AI approaches again.
					if ((rng.nextInt() & 0xFFFFFF) % 10 >= 5 && level >= 5) {
						setState(0);
						phase = 4;
						break;
					}
					phase = 0;
					break;

				case 3:
					phase = 1;
					// A random sign picks a high or low guard with even odds.
					startGuard(rng.nextInt() < 0);
					break;

				case 4:
					if (opponent.state == 3 && GameLevel.inRange(this, opponent, 0) && opponent.action != 14
						&& (rng.nextInt() & 0xFFFFFF) % 100 < aggression) {
						startGuard(true);
						idleTimer = 0;
						break;
					}
					// Waiting adds 2 per call, so after 10 idle calls idleTimer reaches 20. The
					// attack that follows is then charged, because idleTimer > 10. setState is
					// skipped while already idle so the count is kept.
					if (idleTimer >= 20) {
						if (GameLevel.inRange(this, opponent, 0)) {
							startAttack();
							phase = 0;
							break;
						}
						if ((rng.nextInt() & 0xFFFFFF) % 25 == 0) {
							phase = 1;
							idleTimer = 0;
						}
						break;
					}
					if (state != 0) {
						setState(0);
					}
					idleTimer += 2;
					break;

				default:
					break;
			}
		}
	}

	private boolean isSafeMove(byte move) {
		// Only a guarding fighter blocks. Action 14 is always blocked, the high guard blocks 2, 5
		// and 7, and the low guard blocks 6 and 11.
		if (state != 4)
			return false;

		if (move == 14)
			return true;

		if (moveSecondary == highGuardFrames && (move == 2 || move == 7 || move == 5))
			return true;

		if (moveSecondary == lowGuardFrames && (move == 6 || move == 11))
			return true;

		return false;
	}

	private void startPin() {
		if (opponent != null) {
			// The pinner is placed 6 pixels right or 7 left of the opponent depending on the
			// opponent's facing, and 1 pixel lower.
			if (opponent.facing == 1) {
				x = (short)(opponent.x + 6);
				facing = 0;
			} else {
				x = (short)(opponent.x - 7);
				facing = 1;
			}

			y = (short)(opponent.y + 1);
		}

		setState(5);
	}

	private void chooseRetreat() {
		// The target y is 30 to 89. A jump of more than 21 is softened by halving a lower target
		// or adding 7 to a higher one; with y 40 and to 80, the target becomes 40.
		int to = 30 + (rng.nextInt() & 0xFFFFFF) % 60;

		if (Math.abs(y - to) > 21) {
			if (to > y)
				to /= 2;
			else
				to += 7;
		}

		// The fighter steps 14 pixels along its facing, except that facing 1 near the left edge (x
		// < 14) steps right instead.
		walkTo(facing == 0 || x < 14 ? x + 14 : x - 14, to, false);
	}

	// =========================================================================
	// Drawing
	// =========================================================================

	public void paint(Graphics g, short cx, short cy) {
		// The camera origin is shifted 10 pixels left before both draws.
		short mx = (short)(cx - 10);
		short p[] = sprite.getPalette();

		// Only character 0 is recolored. The shared sheet's palette is swapped per draw and
		// restored afterwards, because all fighters using that sheet share it.
		if (characterId == 0)
			sprite.setPalette(palettes[style]);

		try {
			if (state == 12) {
				int i = sequenceIndex == 0 ? GameData.steps.length - 1 : sequenceIndex - 1;
				short my = (short)(cy + GameData.offsetSets[facing][i * 2 + 1]);
				drawBody(g, mx, my);
				drawLimbs(g, mx, my);

				if (characterId == 0) {
					sprite.setPalette(p);
				}

				return;
			}

			// Character 1 draws its limbs over its body, and the others draw the body last so it
			// covers the limbs.
			if (characterId == 1) {
				drawBody(g, mx, cy);
				drawLimbs(g, mx, cy);

				if (characterId == 0) {
					sprite.setPalette(p);
				}
			} else {
				drawLimbs(g, mx, cy);
				drawBody(g, mx, cy);

				if (characterId == 0) {
					sprite.setPalette(p);
				}
			}
		} catch (RuntimeException re) {
		}
	}

	public void drawPart(Graphics g, int x, int y, int transform, int t) {
		short p[] = sprite.getPalette();

		if (characterId == 0)
			sprite.setPalette(palettes[style]);

		// Draws only the first limb frame.
		sprite.drawSpan(g, x, y, spriteFrameStarts[0], spriteFrameStarts[1], transform);

		if (characterId == 0)
			sprite.setPalette(p);
	}

	private void drawBody(Graphics g, short cx, short cy) {
		short mx = (short)(x - cx);
		short my = (short)(y - cy);

		// The body frame is chosen from the action's row by animFrame. Its width is the gap
		// between consecutive bodyStarts boundaries.
		byte i = bodyFrames[action][animFrame % bodyFrames[action].length];
		int w = bodyStarts[i + 1] - bodyStarts[i];
		int h = bodyImage.getHeight();
		if (facing == 1) {
			// When mirrored, the anchor offset is measured from the right edge of the frame, and
			// the whole strip is positioned so the flipped span lands inside the clip.
			short ox = (short)(mx - (short)(w - bodyOffsetX[i]));

			g.setClip(ox, my, w, h);
			// Drawing is limited to the 128 by 128 area at the origin.
			g.clipRect(0, 0, 128, 128);

			DirectUtils.getDirectGraphics(g).drawImage(
				bodyImage,
				ox - (bodyImage.getWidth() - bodyStarts[i + 1]),
				my,
				Graphics.LEFT | Graphics.TOP,
				DirectGraphics.FLIP_HORIZONTAL
			);
		} else {
			short ox = (short)(mx - (short)bodyOffsetX[i]);

			g.setClip(ox, my, w, h);
			g.clipRect(0, 0, 128, 128);

			g.drawImage(bodyImage, ox - bodyStarts[i], my, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void drawLimbs(Graphics g, short cx, short cy) {
		short mx = (short)(x - cx);
		short my = (short)(y - cy);

		// The limb top is raised by the sheet height, then lowered by the current body frame's and
		// limb frame's y offsets, so the limb follows the body.
		my -= sprite.getFrameHeight();

		byte j = spriteFrameSeq[action][animFrame2 % spriteFrameSeq[action].length];
		byte i = bodyFrames[action][animFrame % bodyFrames[action].length];
		my += bodyOffsetY[i];
		my += spriteOffsetY[j];

		int w = spriteFrameStarts[j + 1] - spriteFrameStarts[j];
		int h = sprite.getFrameHeight();
		short ox;
		if (facing == 1) {
			ox = (short)(mx - (short)(w - spriteOffsetX[j]));

			g.setClip(ox, my, w, h);
			g.clipRect(0, 0, 128, 128);

			sprite.drawSpan(g, ox, my, spriteFrameStarts[j], spriteFrameStarts[j + 1], DirectGraphics.FLIP_HORIZONTAL);
		} else {
			ox = (short)(mx - (short)spriteOffsetX[j]);

			g.setClip(ox, my, w, h);
			g.clipRect(0, 0, 128, 128);

			sprite.drawSpan(g, ox, my, spriteFrameStarts[j], spriteFrameStarts[j + 1], 0);
		}

		// Charged punch effect
		byte fx;
		// The charge effect appears while charged and either attacking with action 2 or idle.
		// Action 2 shifts the effect frame by 2, and the result wraps to the four spans;
		// animFrame2 1 gives fx 3, a span of 14 to 24, 10 pixels wide.
		if (idleTimer > 10 && (action == 2 || action == 0 && state == 0)) {
			fx = animFrame2;
			if (action == 2)
				fx += 2;
			fx %= effectStarts.length - 1;
			short eh = (short)powerPunchSprite.getFrameHeight();
			short ew = (short)(effectStarts[fx + 1] - effectStarts[fx]);
			short my2 = (short)(my + effectOffsetY[fx]);

			if (facing == 1) {
				short ox2 = (short)(ox + effectOffsetX[fx]);
				g.setClip(ox2, my2, ew, eh);
				g.clipRect(0, 0, 128, 128);

				powerPunchSprite.drawSpan(
					g, ox2, my2,
					effectStarts[fx],
					effectStarts[fx + 1],
					DirectGraphics.FLIP_HORIZONTAL
				);
			} else {
				// When not mirrored, the effect is aligned from the limb's right edge, using the
				// difference between the limb and effect widths.
				short ox2 = (short)(ox - effectOffsetX[fx] + (w - ew));
				g.setClip(ox2, my2, ew, eh);
				g.clipRect(0, 0, 128, 128);

				powerPunchSprite.drawSpan(
					g, ox2, my2,
					effectStarts[fx],
					effectStarts[fx + 1],
					0
				);
			}
		}
	}

	/**
	 * Each frameStarts array is one longer than its offset arrays, so j + 1 stays in range.
	 */
	void loadCharacterSprites() {
		// characterId 0 and 1 get their own sheets, and every other id uses the bob tables.
		switch (characterId) {
			case 0: {
				sprite = jackSprite;
				spriteFrameSeq = jackLimbFrames;
				spriteFrameStarts = jackFrameStarts;
				spriteOffsetX = jackOffsetX;
				spriteOffsetY = jackOffsetY;
			} break;

			case 1: {
				sprite = tylerSprite;
				spriteFrameSeq = tylerLimbFrames;
				spriteFrameStarts = tylerFrameStarts;
				spriteOffsetX = tylerOffsetX;
				spriteOffsetY = tylerOffsetY;
			} break;

			default: {
				sprite = bobSprite;
				spriteFrameSeq = bobLimbFrames;
				spriteFrameStarts = bobFrameStarts;
				spriteOffsetX = bobOffsetX;
				spriteOffsetY = bobOffsetY;
			} break;
		}
	}
}
