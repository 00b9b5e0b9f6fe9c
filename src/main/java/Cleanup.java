/**
 * A game unit. Instances chain through nextUnit starting at firstUnit. The static fields hold input flags
 * and cross-unit links shared by every unit.
 *
 * Units form a singly linked list from firstUnit through nextUnit. Behaviour is chosen by
 * isTopDownMode() and params[11].
 *
 * Game unit whose instances sit on two singly linked lists, firstUnit/nextUnit and
 * firstAgent/nextAgent. The static fields are shared by every instance, so one unit's update can
 * change what another sees.
 *
 * A unit of the level (player, enemies, projectiles) together with the
 * level state the units share.
 */
// Per-state update logic for a unit: carrying and releasing the player, rope and ledge catching,
// linked warps, triggers, drops and platform bounds checks.
final class Cleanup implements Config {

    private static int[] pairTableA = { 1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99,
            39, 40, 52, 41, 43, 98, 33, 102 };
    private static int[] transitions = {
      1,
      101,
      2,
      100,
      8,
      102,
      11,
      102,
      3,
      150,
      29,
      50,
      27,
      102,
      35,
      150,
      38,
      150,
      41,
      102
  };
    private static int spawnTimer;
    public static boolean switchPressed;
    public static int partnerTimer;
    public static int awakening;
    private static int scratchX;
    private static int scratchY;
    private int prevState;
    /** Current state of the unit */
    private int state;
    private int stateTimer;
    private int stateCounter;
    public int[] stats;
    private int attackTimer;
    private int lastVelY;
    private int attackRange;
    private static int healTimer;
    private static int poisonTimer;
    private static int velXCap = 7;
    private static int velYCap = 13;
    private static int acceleration = 15;
    private static int gravity = 9;
    private static int releasing = 1;
    private static int powerCharge = 2;
    private static int spawnCount = 6;
    private static boolean zeroHeld;
    private static boolean zeroPressed;
    private static boolean frozen;
    private static boolean upLeftHeld;
    private static boolean upRightHeld;
    private static boolean atkMelee;
    private static boolean leftHeld;

    // -- Input flags --
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean warpLeft;
    private static boolean warpRight;
    private static boolean blockedLeft;
    private static boolean climbing;
    private static boolean warpUp;
    private static boolean warpDown;
    private static boolean runRight;
    private static boolean runLeft;
    private static boolean chargeReady;
    private static boolean canFall;
    private static boolean stealthActive;
    private int attackState;
    public static long lastTickTime;
    private int cooldown = 0;
    private int interval = 0;
    private static int[][] history = new int[100][5];
    /**
     * Can go negative, and readers then add 100 to wrap it into positionHistory's 100 rows.
     */
    private static int historyIndex;
    private static int[] animTable = { 37, 40, 43, 5, 5 };
    private static int[] heroBComboPattern = { 37, 40, 43, 5, 5 };
    private static int pathStep = -1;
    private static int[] startHealth = { 30, 40 };
    private static int[] delayTable = { 10, 10 };
    /** Direction the unit faces */
    private int facing;
    private static int[] offsetTable = { 0, 0, 78, 78, 94, 0, 0, 0, 0 };
    private static Cleanup cachedCreature;
    private static boolean onFloor = false;
    private static int frameTimer;
    private static int[] animationTable = { 0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75, 71, 71 };
    private static int[] baseOffsets = { 4 };
    /** Viewport position */
    static int cameraX;
    static int cameraY;
    public static Cleanup cameraZone;
    static Cleanup defaultZone;
    private static Cleanup playerMarker;
    static int shootCounter;
    static int spawnLimit;
    private static int targetX;
    private static int targetY;
    private static int[] buffer3 = new int[32];
    private static Cleanup recentCreature;
    private static int burnTimer;
    private static int masteryBonus;
    private static int leftStatus;
    private static int accuracy;
    private static int resistance;
    private static int gridRadius;
    private static int gridSize;
    private static int runTimer;
    private static int motionFlags;
    private static int healAmount;
    private static int moonPhase;
    private static boolean jumpHeld;
    private static boolean attackHeld;
    private static boolean dashHeld;
    private static boolean menuOpen;
    private static boolean inputLocked;
    private static byte[] pathGrid;
    private static int[] attackFrames;
    private static int[] statusFrames;
    private static int destructionMode;
    private static int reclaimMode;
    private static int comboSpecial;
    private static int bannerTimer;
    private static int progressXP;
    private static int[] valueHistory = new int[60];
    private static Registry sharedData;
    /* next unit in the list */
    Cleanup nextUnit;
    private Cleanup previousUnit;
    static Cleanup firstUnit;
    Cleanup nextAgent;
    private Cleanup prevAgent;
    static Cleanup firstAgent;
    int kind;
    int posX;
    int posY;
    int destX;
    int destY;
    /** position of the sprite in pixels */
    int pixelX;
    int pixelY;
    private int velX;
    private int velY;
    private int collisionRadius;
    private int collisionDiameter;
    int drawLayer;
    private int priority;
    int flags;
    short[] params;
    int[] counters;
    private int lastDx;
    int unitId;
    // index of the current script step in stateTable
    private int stateEntry;
    // wait value of the current script step
    private int stateDuration;
    private long lastUpdateTime;
    // time spent in the current script step
    private int stateElapsed;
    int flashTimer;
    AnimationPlayer animator;
    private SpriteFrame spriteSheet;
    private int extraFlags;
    private int pickupCooldown = 0;
    public static Cleanup heroB;
    public static Cleanup heroA;
    private static Cleanup bossSprite;
    static Cleanup player;
    private static Cleanup targetSprite;
    public static int coins;
    public static int bombs;
    public static int coinsTotal;
    public static int bombsTotal;
    public static int exitCount;
    public static int usedCheckpointCount;
    public static int ammoTotal;
    public static int killTotal;
    /** Unit spawned by this one (may be null) */
    public Cleanup linkedUnit;
    private Cleanup capturedBy;
    private static Cleanup breathEffect;
    private static Cleanup cachedTarget;
    private static Cleanup lastSpawned;
    private static int[] dropSequences = {
        -1, 1, 7, 12, 
        0, 14, 0, 15, 
        0, 41
    };
    private static int[] collectSequences = {
        -1, 2, 8, 13, 
        0, 31, 32, 16, 
        0, 42
    };

    // rectangles stored as {x1, y1, x2, y2}
    public int[] bounds;
    private int[] hitBox;
    private int[] attackBox;
    private int[] zoneBox;
    private boolean recomputeBounds = true;
    private static int[] areaBuffer = new int[4];
    private int direction = 1;
    public static short removedCount;
    public static short[] removedIds = new short[400];
    public static int itemCount;
    public static short[] usedCheckpoints = new short[10];
    private boolean dropping = false;
    private int prevStateKey;
    private int stateGroup;
    private int activeRange = 1;
    private static int[] damageTable = { 0, 0, 78, 78, 94, 0, 0, 0, 0 };
    private static int[] animFrames = {
        0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75, 71, 71
    };
    private static int[] defaultFrames = { 4 };
    public static long globalTime;
    public static int focusMode;
    public int[] stateTable;
    private static Cleanup attacker;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean rightHeld;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upLeftPressed;
    private static boolean upRightPressed;
    private static boolean downLeftHeld;
    private static boolean downRightHeld;
    private static boolean downLeftPressed;
    private static boolean downRightPressed;
    private static boolean firePressed;
    private static boolean fireHeld;
    /** Offset box used to build the facing-dependent test box */
    private static int[] scratch = new int[4];
    private static Cleanup heldLine;
    private int health = 0;
    private long timer;
    private static int upLeftKey = 7;
    private static int downLeftKey = 13;
    private static int downRightKey = 15;
    private static int upRightKey = 9;
    private static int upKey = 1;
    private static int downKey = 2;
    private static int zeroKey = 6;
    int prevPosX;
    int prevPosY;
    private static int hitSlowdown = 0;
    public static int partnerHoldTime = 0;
    private static int attackOffset = 0;
    private static int lastSlot = 0;
    private int nextStateKey;
    public static long levelEndTime = 0;
    private static int savedJumpVelX = 0;
    private int actionTimer;
    private static Cleanup allyUnit;
    private static int tileBottom;
    private static boolean blockedRight;
    private static int[] pathGoal;
    private int attackCharge;
    public static int playerHealth;
    public static int bonusCount;
    public static int bonusTotal;
    private static boolean ready;
    private static boolean busy;
    private static boolean dirty;
    private static boolean locked;
    private static int[][] records = new int[100][5];
    static Cleanup cameraTarget;
    private static Registry pathFinder;
    private static int[] tempRect = new int[4];
    public static short[] codeBuffer = new short[10];
    private static int[] primaryTimings = {1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52,
            41, 43, 98, 33, 102};
    private static int[] secondaryTimings = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    /**
     * tileTop, tileBottom, tileLeft, tileRight, tileBelowTop, tileAboveBottom, tileBelowBottom,
     * tileLeftOfBottom, tileRightOfBottom, tileLeftOfTop and tileRightOfTop are static. Every tile
     * probe by any unit overwrites them, so read them before another unit's tile pass runs.
     */
    private static int tileTop;
    private static int tileLeft;
    private static int tileRight;
    private static boolean pushOutOfWalls;
    private static boolean snapVertical;
    private int slideX;
    private int slideY;
    private static int[] animPairs = {1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52,
            41, 43, 98, 33, 102};
    private static int[] animPairsAlt = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    private int lastVelX = 0;
    private static int[][] positionHistory = new int[100][5];
    // Animation to play once the current one ends, -1 when none is queued.
    private static int queuedAnimation = -1;
    private static int[] defaultPair = {10, 10};
    private boolean toggled = false;
    private static int[] stepSizes = {4};
    static int waveCount;
    static int waveTimer;
    private static int[] workBuffer = new int[32];
    private static int tileBelowBottom;
    private static boolean holdFlag;
    private static boolean lockFlag;
    private static int[] rowBuffer;
    private static int[] columnBuffer;
    Cleanup next;
    static Cleanup head;
    private static int[] levelOffsets = {-1, 2, 8, 13, 0, 31, 32, 16, 0, 42};
    private int[] extraBox;
    public static short[] sharedParams = new short[400];
    public static short[] smallParams = new short[10];
    private static int[] heroAComboPattern = {37, 40, 43, 5, 5};
    /**
     * Indexed by GameScreen.difficulty, so only difficulty 0 and 1 are valid here.
     */
    private static int[] hitDamage = {10, 10};
    private static int tileLeftOfBottom;
    private static int tileRightOfBottom;
    private static int[] valuePairs = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    public static long actionTime = 0L;
    private static int[][] entryTable = new int[100][5];
    private static int[] typeList = {4};
    static Cleanup     spareAgent;
    static Cleanup     cachedAgent;
    Cleanup            linkedAgent;
    int                tag;
    private static int[] idPairs = {-1, 1, 7, 12, 0, 14, 0, 15, 0, 41};
    public static short[] paramPool = new short[400];
    private static int[] statePairs = { 1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102 };
    public int[] extraValues;
    public static long clock;
    private static int[] pathStart;
    private static int[] pathTiles = new int[60];
    private static int cameraVelX;
    private static int cameraVelY;
    static Cleanup prevUnit = null;
    static int fireworkX = 0;
    static int fireworkFrames = 0;
    public int[] data;
    private static boolean hidden;
    private static int[][] spawnTable = new int[100][5];
    private static int tileBelowTop;
    private static int tileAboveBottom;
    private static int tileLeftOfTop;
    private static int tileRightOfTop;
    static Cleanup lastUnit;
    private static int mapParamA;
    private static int mapParamB;
    private static Cleanup sharedMarker;
    static Cleanup tempSprite;
    static int spawnX;
    static int spawnFrames;


	private static boolean isInView(int x, int y) {

		// Edges are inclusive: a point exactly on the screen border counts as in view.
		if (x < cameraX)
			return false;

		if (x > cameraX + screenWidth)
			return false;

		if (y < cameraY)
			return false;

        return y <= cameraY + screenHeight;
    }

	static void updateSprites() {

		if (isTopDownMode()) {
			Cleanup sprite = firstAgent;
			int index = 0;
			while (sprite != null) {
				Cleanup partner = sprite.prevAgent;
				int newIndex;
				// resortList returns the sprite's new index only when it moved, and -1 when it
				// stayed. partner was read before the move, so its next is the node that now sits
				// in the old place. When the index is unchanged, the same sprite is checked again
				// and the next call returns -1.
				if ((newIndex = resortList(sprite)) >= 0) {
					// Moved later: the loop restarts from the old place so the node that moved up
					// into it is not skipped.
					if (newIndex > index) {
						if (partner != null)
							sprite = partner.nextAgent;
						else
							sprite = firstAgent;
						continue;
					}
					if (newIndex < index) {
						sprite = sprite.nextAgent;
						// Moved earlier: the nodes between are already in order, so the walk goes
						// on from the sprite's new place.
						index = newIndex + 1;
						continue;
					}
				} else {
					sprite = sprite.nextAgent;
					index++;
					continue;
				}
			}
		}

		for (Cleanup sprite = firstUnit; sprite != null; sprite = sprite.nextUnit) {
			if (!sprite.hasFlag(0x400000))
				continue;
			Cleanup s = sprite;
			if (sprite.kind == 52) {
				// steer the linked sprites toward points on a circle around this one
				s.counters[0] += s.counters[1];
				// Radius example: params[12] = 10 and params[17] = 6 give 10 + 2 * 30 = 70 before
				// conversion to pixels.
				int scale = Engine.toFixed(s.params[12] + (s.params[17] - 4) * 30);
				int angle = s.counters[0];
				for (int i = 0; i < 4; i++) {
					Cleanup linked;
					if ((linked = findSprite(s.params[i + 8], false)) != null) {
						buffer3[2] = s.posX + Engine.mul(scale, Engine.cos(Engine.toAngle(Engine.toInt(angle))));
						buffer3[3] = s.posY + Engine.mul(scale, Engine.sin(Engine.toAngle(Engine.toInt(angle))));
						int dx = buffer3[2] - linked.posX;
						// The target is the linked sprite's vertical centre, the mean of bounds[1]
						// and bounds[3], not its origin.
						int dy = buffer3[3] - linked.posY - (linked.bounds[1] + linked.bounds[3] >> 1);
						// counters[2] spaces the linked sprites around the circle. counters[1]
						// turns the whole ring each frame.
						angle += s.counters[2];
						// Dividing by the frame time gives the velocity that covers the whole gap
						// in one frame.
						linked.velX = Engine.div(dx, GameScreen.frameTimeMs);
						linked.velY = Engine.div(dy, GameScreen.frameTimeMs);
					}
				}
			}
		}

		Cleanup sprite = firstUnit;
		Cleanup next;
		for (; sprite != null; sprite = next) {
			// next is read before updateActor because an update may unlink or release this sprite.
			next = sprite.nextUnit;

			// Kinds in this list update only while their tile position is on screen. Every other
			// kind updates wherever it is.
			if (sprite.kind != 8 && sprite.kind != 16
					&& (sprite.kind != 0 || sprite.params[8] == 151)
					&& (sprite.kind != 20 || GameScreen.sceneMode != 1 && GameScreen.sceneMode != 2)
					&& sprite.kind != 6 && sprite.kind != 44
					&& (sprite.kind != 41
							|| sprite.params[10] == 4
							|| sprite.params[10] == 3
							|| sprite.params[10] == 14
							|| sprite.params[10] == 7
							|| sprite.params[10] == 13)
					&& sprite.kind != 50 && sprite.kind != 42 && sprite.kind != 24 && sprite.kind != 55
					|| isInView(sprite.pixelX, sprite.pixelY))
				sprite.updateActor();
		}

	}

	static void drawSprites() {
		if (GameScreen.state == 12)
			return;
		Cleanup sprite = firstAgent;
		for (; sprite != null; sprite = sprite.nextAgent) {
			// Hidden-state sprites are drawn only by drawHidden.
			if (sprite.isHiddenState())
				continue;

			// The clip is reset before every sprite. It leaves 24-pixel bands at the top and
			// bottom.
			Engine.graphics.setClip(0, 24, screenWidth, screenHeight - 48);

			// While a script runs, every sprite draws whether or not it is in view.
			if (GameScreen.scriptRunning
					|| sprite.kind != 8 && sprite.kind != 16
					&& (sprite.kind != 0 || sprite.params[8] == 151)
					&& (sprite.kind != 20 || GameScreen.sceneMode != 1 && GameScreen.sceneMode != 2)
					&& sprite.kind != 6 && sprite.kind != 44
					&& (sprite.kind != 41
							|| sprite.params[10] == 4
							|| sprite.params[10] == 3
							|| sprite.params[10] == 14
							|| sprite.params[10] == 7
							|| sprite.params[10] == 13)
					&& sprite.kind != 50 && sprite.kind != 42 && sprite.kind != 24 && sprite.kind != 55
					|| isInView(sprite.pixelX, sprite.pixelY))
				sprite.render();
		}
	}

    private boolean isHiddenState() {

		if (this.kind == 57 && this.state == 1001) {
			return true;
		}

        return false;
    }

	static void drawHidden() {
		if (GameScreen.sceneMode == 1 || GameScreen.sceneMode == 2)
			return;
		Cleanup sprite = firstAgent;
		for (; sprite != null; sprite = sprite.nextAgent) {
			if (!sprite.isHiddenState())
				continue;
            sprite.render();
		}
	}

	static void releaseAll() {

		// release always unlinks the head, so each loop ends once its list is empty.
		while (firstUnit != null) {
			firstUnit.release(false);
		}

		while (firstAgent != null) {
			firstAgent.release(false);
		}
	}

	static void register(Cleanup sprite) {
		insertUpdateList(sprite);
        insertDrawList(sprite);
	}

	private static void insertUpdateList(Cleanup sprite) {
		Cleanup prev = null;
		Cleanup next;
		// Sorted by priority, then unitId. The >= places a new sprite after existing equals.
		for (next = firstUnit; (next != null)
				&& ((sprite.priority > next.priority)
						|| (sprite.priority == next.priority && sprite.unitId >= next.unitId)); next = next.nextUnit)
			prev = next;

		sprite.previousUnit = prev;
		sprite.nextUnit = next;

		if (prev == null) {
			firstUnit = sprite;
		} else {
			prev.nextUnit = sprite;
		}

		if (next != null)
			next.previousUnit = sprite;
	}

	// returns the position in the list; only counted in top-down mode
	static int insertDrawList(Cleanup sprite) {
		Cleanup prev = null;
		Cleanup next = firstAgent;
		int index = 0;
		// Top-down mode sorts by posY inside each drawLayer group so lower sprites come later. Only
		// this branch counts the index.
		if (isTopDownMode()) {
			for (; next != null && (sprite.drawLayer > next.drawLayer
					|| (sprite.drawLayer == next.drawLayer && sprite.posY >= next.posY)); next = next.nextAgent) {
				prev = next;
				index++;
			}
		} else {
			for (; next != null && (sprite.drawLayer > next.drawLayer
					|| (sprite.drawLayer == next.drawLayer && sprite.unitId >= next.unitId)); next = next.nextAgent)
				prev = next;
		}
		sprite.prevAgent = prev;
		sprite.nextAgent = next;

		if (prev == null) {
			firstAgent = sprite;
		} else {
			prev.nextAgent = sprite;
		}

		if (next != null)
			next.prevAgent = sprite;

		return index;
	}

	static int resortList(Cleanup sprite) {
		if (isTopDownMode()) {
			if ((sprite.nextAgent != null
					&& (sprite.drawLayer > sprite.nextAgent.drawLayer
							|| (sprite.drawLayer == sprite.nextAgent.drawLayer
									&& sprite.posY > sprite.nextAgent.posY)))
					|| (sprite.prevAgent != null
							&& (sprite.drawLayer < sprite.prevAgent.drawLayer
									|| (sprite.drawLayer == sprite.prevAgent.drawLayer
											&& sprite.posY < sprite.prevAgent.posY)))) {

				sprite.unlinkDraw();

				return insertDrawList(sprite);
			}
		} else {
			if ((sprite.nextAgent != null
					&& (sprite.drawLayer > sprite.nextAgent.drawLayer
							|| (sprite.drawLayer == sprite.nextAgent.drawLayer
									&& sprite.unitId > sprite.nextAgent.unitId)))
					|| (sprite.prevAgent != null
							&& (sprite.drawLayer < sprite.prevAgent.drawLayer
									|| (sprite.drawLayer == sprite.prevAgent.drawLayer
											&& sprite.unitId < sprite.prevAgent.unitId)))) {

				sprite.unlinkDraw();

				// Outside top-down mode the sprite is reinserted but -1 is still returned.
				insertDrawList(sprite);

			}
		}

		return -1;
	}

	private void release(boolean ref) {
		unlinkUpdate();
		unlinkDraw();
		setFlag(8192);
		linkedUnit = null;
		// A template-backed unit also frees its unitTable slot. The slot index is stored in the
		// last element of params.
		if (hasFlag(16384)) {

			GameScreen.templates.remove(new Integer(unitId));

			GameScreen.unitTable[params[params.length - 1]] = null;

		} else if (ref) {
			// Ids are recorded only for destroy(). removedIds holds 400 entries, so a 401st record
			// without a reset of removedCount throws.
			removedIds[removedCount++] = (short) unitId;
		}
		GameScreen.unitById.remove(new Integer(unitId));
	}

	final void destroy() {
		release(true);
	}

	private void unlinkUpdate() {

		if (this.previousUnit != null)
			this.previousUnit.nextUnit = this.nextUnit;
		else if (firstUnit == this)
			firstUnit = this.nextUnit;

		if (this.nextUnit != null)
			this.nextUnit.previousUnit = this.previousUnit;

		this.nextUnit = null;
		this.previousUnit = null;
	}

	private void unlinkDraw() {
		if (this.prevAgent != null)
			this.prevAgent.nextAgent = this.nextAgent;
		else if (firstAgent == this)
			firstAgent = this.nextAgent;

		if (this.nextAgent != null)
			this.nextAgent.prevAgent = this.prevAgent;

		this.nextAgent = null;
		this.prevAgent = null;
	}

	public static Cleanup findSprite(int id, boolean create) {
		Cleanup sprite = null;
		short[] data;
		boolean isActive = false;
		// Ids of zero or below always give null.
		if (id > 0) {

			sprite = (Cleanup) GameScreen.unitById.get(new Integer(id));

			if (sprite == null && create) {

				if ((data = (short[]) GameScreen.templates.get(new Integer(id))) != null) {

					// A template with both 0x8000 and 0x2000 set in data[4] is never instantiated
					// here.
					isActive = ((data[4] & 0x8000) != 0 && (data[4] & 0x2000) != 0) ? true : false;

					if (!isActive) {
						sprite = createAndAdd(data);
					}
				}
			}
		}
		return sprite;
	}

	public static short[] loadSpriteData(int id) {
		if (id > 0) {
			return (short[]) GameScreen.templates.get(new Integer(id));
		}
		return null;
	}

	static void updateActiveUnits(boolean update) {

		if (GameScreen.scriptRunning)
			return;

		int c = Engine.tickCount % 4;

		// This runs before the early return, so cameraZone is reset to the default zone on every call while no
		// defaultZone exists.
		if (Cleanup.defaultZone == null) {
			Cleanup.cameraZone = getDefaultZone();
		}

		// Culling runs on ticks where tickCount % 4 == 2 and spawning on ticks where it is 0.
		// update forces the spawn pass and skips culling.
		if (c != 2 && c != 0 && !update)
			return;

		Cleanup sprite = firstUnit;
		if (c == 2 && !update) {

			for (; sprite != null; sprite = sprite.nextUnit) {
				int checkRangeOnly = 1;
				boolean playerInZone = true;
				int w = 12;
				int h = 12;
				switch (sprite.kind) {
					case 0:
						if (sprite.params[8] == 151) {
							w = Config.screenWidth;
							h = Config.screenHeight;
						}
						break;
					case 18:
					case 27:
					case 29:
						// Units with a trigger area stay active only while the player's tile
						// position is inside it. The range check is skipped for them.
						if (sprite.zoneBox != null) {
							playerInZone = pointInRect(player.pixelX, player.pixelY, sprite.zoneBox);
							checkRangeOnly = 0;
						}
						break;
					case 20:
						if (sprite.zoneBox != null) {
							playerInZone = pointInRect(player.pixelX, player.pixelY, sprite.zoneBox);
							checkRangeOnly = 0;
						}
						w = Config.rangeMarginX;
						h = 48;
						break;
					case 30:
						w = Config.screenWidth << 1;
						h = Config.screenHeight;
						break;
					case 47:
						w = Config.screenWidth;
						break;
					case 54:
						h = Config.rangeMarginY;
						break;
					default:
						break;
				}
				// Kinds 1 and 2 are never culled here.
				if (checkRangeOnly != 0 && sprite.kind != 2 && sprite.kind != 1) {
					boolean res = inRange(sprite.pixelX, sprite.pixelY, w, h);
					if (Cleanup.switchPressed && sprite.kind == 41
							&& (sprite.params[10] == 4 || sprite.params[10] == 3 || sprite.params[10] == 14)) {
						res = true;
					}

					if (!res) {
						sprite.deactivate();
					}

				} else if (!playerInZone && sprite.kind != 2 && sprite.kind != 1) {
					sprite.deactivate();
				}
			}
		}

		short lock = -1;

		if (c == 0 || update) {
			for (int i = 0; i < GameScreen.unitCount; i++) {
				short[] d;
				if ((d = GameScreen.unitTable[i]) == null)
					continue;

				boolean enableFlag = false;
				int xpos = d[2];
				int ypos = d[3];
				boolean show;

				boolean specialSpawn = d[0] == 2 || d[0] == 1 || d[1] == getDefaultZone().unitId;

				if (specialSpawn) {
					show = true;
				} else {
					int w = -48;
					int h = -60;
					Cleanup list;
					switch (d[0]) {
						case 0:
							w = -48;
							h = Config.screenHeight;
							if (d[8] == 151)
								w = Config.screenWidth;
							show = inRange(xpos, ypos, w, h);
							break;
						case 18:
						case 27:
						case 29:
							list = (Cleanup) GameScreen.unitById.get(new Integer(d[1]));
							if (list != null && list.zoneBox != null) {
								show = pointInRect(player.pixelX, player.pixelY, list.zoneBox);
								break;
							}
							show = inRange(xpos, ypos, w, h);
							break;
						case 20:
							if (d[10] > -1) {
								list = (Cleanup) GameScreen.unitById.get(new Integer(d[1]));
								if (list != null && list.zoneBox != null) {
									show = pointInRect(player.pixelX, player.pixelY, list.zoneBox);
									break;
								}
							}
							w = Config.rangeMarginX;
							h = 48;
							show = inRange(xpos, ypos, w, h);
							break;
						case 47:
							w = Config.screenWidth;
							show = inRange(xpos, ypos, w, h);
							break;
						case 48:
							w = Config.rangeMarginX;
							show = inRange(xpos, ypos, w, h);
							break;
						case 54:
							h = Config.rangeMarginY;
							show = inRange(xpos, ypos, w, h);
							break;
						default:
							show = inRange(xpos, ypos, w, h);
							break;
					}
				}
				if (Cleanup.switchPressed) {
					if (d[0] == 41 && (d[10] == 3 || d[10] == 14)) {
						show = true;
					}
				}

				// a shown unit keeps the unit it links to active as well
				if (((d[4] & 0x3140) == 0) && (show || lock == d[1])) {
					enableFlag = true;
					if (d[0] == 30 || d[0] == 20) {
						lock = d[6];
					} else if (d[0] == 41 && d[10] == 4) {
						lock = d[7];
					}
				}

				if (enableFlag) {
					d[4] |= 0x1000;
					// Only an existing object is relinked. Without one, only the active bit is
					// set.
					Cleanup list = (Cleanup) GameScreen.unitById.get(new Integer(d[1]));
					if (list != null) {
						register(list);
					}

					if (lock == d[1])
						lock = -1;
				}
			}
		}

	}

	/**
	 * The window reaches rangeMarginX + w beyond each screen edge. A negative w narrows it: w = -48
	 * leaves rangeMarginX - 48.
	 */
	private static boolean inRange(int xpos, int ypos, int w, int h) {
		if (xpos < cameraX - (Config.rangeMarginX + w))
			return false;
		if (xpos > cameraX + (Config.screenWidth + Config.rangeMarginX + w))
			return false;
		if (ypos < cameraY - (Config.rangeMarginY + h))
			return false;
		if (ypos > cameraY + (Config.screenHeight + Config.rangeMarginY + h))
			return false;

		return true;

	}

	final void deactivate() {
		// Kinds 1, 2 and 44, and the active kind-3 unit, are never deactivated.
		if ((this.kind == 3 && this == defaultZone) || this.kind == 2 || this.kind == 1 || this.kind == 44)
			return;

		// Clearing 0x1000 lets the spawn pass in updateActiveUnits register this unit again.
		this.params[4] &= ~0x1000;
		unlinkUpdate();
		unlinkDraw();
	}

	private void init(short[] data) {
		GameScreen.unitById.put(new Integer(data[1]), this);
		this.kind = data[0];
		this.unitId = data[1];
		this.flags = data[4];
		this.extraFlags = data[5];
		// params shares this array with the unit table, so flag changes made through params are
		// seen by the spawn pass.
		data[4] |= 0x1000;

		this.params = data;
		this.pixelX = data[2];
		this.pixelY = data[3];
		// The animator is still null here. It is built below from data[2] and data[3] directly.
		setPosition(Engine.toFixed(this.pixelX), Engine.toFixed(this.pixelY));
		this.counters = new int[10];
		this.spriteSheet = null;
		int i;
		if (this.kind == 0) {
			i = data[7];
		} else if (this.kind == 21) {
			// The top four bits of data[6] select a base offset and are then masked off.
			// baseOffsets has only index 0.
			int idx = ((data[6] >> 12) & 0x00f);
			i = Cleanup.baseOffsets[idx];
			data[6] &= 4095;
		} else {
			i = GameScreen.sheetOf(data);
		}

		if (i != -1) {
			this.spriteSheet = GameScreen.uiSprites[i];
		}

		if (this.spriteSheet != null)
			this.animator = new AnimationPlayer(this.spriteSheet, data[2], data[3]);

		// Both orders default to 80 unless the kind appears in its pair table. The first matching
		// pair wins.
		this.drawLayer = 80;

		this.priority = 80;

		for (int j = 0; j < transitions.length; j += 2) {
			if (this.kind == transitions[j]) {
				this.priority = transitions[j + 1];
				break;
			}
		}

		for (int j = 0; j < pairTableA.length; j += 2) {
			if (this.kind == pairTableA[j]) {
				this.drawLayer = pairTableA[j + 1];
				break;
			}
		}

		initByKind();
	}

	private void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.pixelX = Engine.toInt(this.posX);
        this.pixelY = Engine.toInt(this.posY);
		if (this.animator != null)
			this.animator.setPosition(this.pixelX - cameraX, this.pixelY - cameraY);
	}

  /**
   * Sets up per-kind state from params. Every kind ends with a bounds and tile refresh except kind
   * 59 with params[11] other than 1, which returns early.
   */
  private void initByKind() {
      // startHealth has two entries, so GameScreen.difficulty must be 0 or 1.
      this.health = startHealth[GameScreen.difficulty];
      this.setCollisionSize(0, 0);
      // Default draw layer for flag 4 units. Later cases may overwrite it.
      if (this.hasFlag(4)) {
         this.drawLayer = 101;
      }

      switch(this.kind) {
         case 0 :
            this.playAnimation(this.params[6], 0);
            // params[8] sets the draw layer when it is positive, and always when flag 4 is clear.
            if (this.params[8] > 0 || !this.hasFlag(4)) {
               this.drawLayer = this.params[8];
            }

            this.activeRange = 2;
            if (this.hasExtraFlag(1)) {
               this.counters[0] = 1;
            }
            break;
         case 1:
            this.setFlag(256);
            this.playAnimation(this.params[6], 2);
            if (this.params[6] == 0) {
               this.setStateKey(393216, 38);
            } else {
               heroB = this;
               focusMode = 5;
               this.transitionState(AnimIds.stateTables[1], 0);
               if (this.hasFlag(4)) {
                  this.setStateKey(393216, 0);
                  this.facing = 0;
                  player = this;
               } else {
                  this.transitionState(327680, 200, 0);
               }
            }
            break;
         case 2:
            heroA = this;
            this.setFlag(256);
            boolean flipped = this.hasFlag(1);
            this.setFacingLeft(false);
            this.animator.setSequence(37, 1);
            int frameCount = this.animator.getFrameCount();

            // Sequence 37 is scanned facing right, and the facing is restored
            // afterward from flag 1.
            for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
               this.spriteSheet.getBox(37, frameIndex, 1, scratch, this.flags);
               if (scratch[0] != scratch[2]) {
                  // The box comes relative to the frame's offset; resolveCollisions places it
                  // from the origin.
                  scratch[0] += this.spriteSheet.offsetX(this.spriteSheet.sequenceStart[37] + frameIndex);
                  scratch[1] += this.spriteSheet.offsetY(this.spriteSheet.sequenceStart[37] + frameIndex);
                  break;
               }
            }

            this.setFacingLeft(flipped);
            this.playAnimation(this.params[6], 2);
            this.transitionState(AnimIds.stateTables[1], 0);
            if (this.hasFlag(4)) {
               this.setStateKey(524288, 15);
               player = this;
               this.facing = 0;
            } else {
               player = this;
               this.transitionState(65536, 0, 0);
            }

            this.setCollisionSize(48, 96);
            break;
         case 3:
            this.setFlag(256);
            break;
         case 4:
            this.setFlag(64);
            break;
         case 5:
         case 12:
         case 14:
         case 17:
         case 19:
         case 22:
         case 25:
         case 32:
         case 34:
         case 35:
         case 37:
         case 43:
         case 45:
         case 46:
         case 51:
         case 56:
         case 60:
         case 62:
         case 63:
         default:
            if (this.spriteSheet != null) {
               this.playAnimation(this.params[6], 0);
            }
            break;
         case 6:
            if (!this.hasFlag(4)) {
               // damageTable has nine entries, so params[11] must be between 0 and 8.
               this.playAnimation(damageTable[this.params[11]], 2);
               this.transitionState(AnimIds.stateTables[2], 1);
            } else {
               this.transitionState(AnimIds.stateTables[2], 0);
               this.facing = this.params[14];
               this.playAnimation(this.params[6], 0);
               this.setStateKey(393216, 0x3e8);
            }

            // The range is 180 with extra flag 1 or type 8, 150 for type 7 and 110 otherwise. It
            // is then raised to the pixel length of params[7] or params[8] if either is larger.
            if (!this.hasExtraFlag(1) && this.params[11] != 8) {
               if (this.params[11] == 7) {
                  this.counters[2] = 150;
               } else {
                  this.counters[2] = 110;
               }
            } else {
               this.counters[2] = 180;
            }

            if (Engine.abs(this.params[7]) > this.counters[2]) {
               this.counters[2] = Engine.abs(this.params[7]);
            }

            if (Engine.abs(this.params[8]) > this.counters[2]) {
               this.counters[2] = Engine.abs(this.params[8]);
            }

            // params[7] and params[8] are stored relative to pixelX and made absolute here. Adding
            // again would shift them again.
            this.params[7] += this.pixelX;
            this.params[8] += this.pixelX;
            this.timer = 1000L;
            if (this.params[11] == 4) {
               this.activeRange = 2;
            } else if (this.params[11] == 0 && this.hasFlag(4)) {
               this.health = 60;
            }
            break;
         case 7:
            this.playAnimation(this.params[6], 2);
            this.transitionState(AnimIds.stateTables[5], 0);
            break;
         case 8:
            this.playAnimation(this.params[6], 2);
            this.transitionState(AnimIds.stateTables[11], 1);
            this.health = 1;
            break;
         case 9:
            this.transitionState(AnimIds.stateTables[4], 0);
            break;
         case 10:
            this.transitionState(AnimIds.stateTables[3], 0);
            if (this.params[6] == 0) {
               this.transitionState(0, 1007, 0);
            }

            this.playAnimation(this.params[6], 0);
            break;
         case 15:
            this.drawLayer = 150;
            this.playAnimation(this.params[6], 0);
            break;
         case 16:
            this.playAnimation(this.params[6], 2);
            this.transitionState(AnimIds.stateTables[8], 1);
            break;
         case 20:
            if (this.spriteSheet != null) {
               this.playAnimation(this.params[6], 0);
            }
            break;
         case 21:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.stateTables[13], 1);
            break;
         case 23:
            this.playAnimation(this.params[6], 2);
            this.counters[0] = 255;
            break;
         case 24:
            this.transitionState(AnimIds.stateTables[16], 0);
            break;
         case 26:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.stateTables[18], 1);
            this.params[7] += this.pixelX;
            this.params[8] += this.pixelX;
            if (this.hasFlag(4)) {
               this.setStateKey(393216, 0x3e8);
               this.health = 60;
            }
            break;
         case 27:
            this.playAnimation(this.params[6], 2);
            this.transitionState(AnimIds.stateTables[19], 1);
            this.updateBounds();
            // Both counters start at the leading edge: the left bound normally, the right bound
            // with flag 1.
            this.counters[4] = !this.hasFlag(1) ? this.bounds[0] : this.bounds[2];
            this.counters[5] = !this.hasFlag(1) ? this.bounds[0] : this.bounds[2];
            if (this.state == 1022) {
               this.timer = this.params[12];
            } else if (this.state == 1027) {
               // State 1027 sets its start point params[15] above the unit, with counters 8 and 9
               // at 0 and -90.
               this.timer = 30L;
               this.counters[6] = this.pixelX;
               this.counters[7] = this.pixelY - this.params[15];
               this.counters[8] = 0;
               this.counters[9] = -90;
            }
            break;
         case 28:
            this.playAnimation(this.params[6], 0);
            this.state = 1003;
            break;
         case 29:
            this.playAnimation(this.params[6], 2);
            this.transitionState(AnimIds.stateTables[21], 1);
            this.drawLayer = 82;
            if (this.params[9] != -1) {
               this.transitionState(0, 1005, 0);
            }
            break;
         case 30:
            this.setFlag(256);
            break;
         case 31:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.stateTables[22], 1);
            break;
         case 33:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.stateTables[24], 1);
            this.timer = this.params[7];
            break;
         case 36:
            bossSprite = this;
            player = this;
            this.setFlag(256);
            this.transitionState(AnimIds.stateTables[27], 0);
            this.setCollisionSize(48, 96);
            if (playerMarker == null) {
               // The player marker is created only while none exists.
               playerMarker = makeUnit(15, 25, player.pixelX, player.pixelY, 0, 0, 0);
               playerMarker.setFlag(this.flags);
               playerMarker.timer = 3000L;
            }
            break;
         case 38:
            this.transitionState(AnimIds.stateTables[28], 0);
            this.setFlag(64);
            break;
         case 39:
            this.transitionState(AnimIds.stateTables[29], 0);
            this.setCollisionSize(48, 96);
            this.timer = 5000L;
            break;
         case 40:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.stateTables[30], 1);
            this.setCollisionSize(36, 72);
            this.setFlag(1048640);
            this.setVelocityX(Engine.toFixed(this.params[7]));
            this.setVelocityY(Engine.toFixed(this.params[8]));
            break;
         case 41:
            if (!this.hasFlag(16384)) {
               if (this.params[10] == 11) {
                  this.playAnimation(this.params[6], 0);
               } else {
                  // animFrames has 16 entries. Type 11 takes its animation from params[6] instead.
                  this.playAnimation(animFrames[this.params[10]], 0);
               }

               this.transitionState(AnimIds.stateTables[31], 1);
               if (this.hasFlag(4)) {
                  this.facing = this.params[11];
                  if (this.params[10] == 11) {
                     this.priority = 102;
                  }
               } else if (this.state == 1004) {
                  this.drawLayer = 79;
               }

               if (this.state == 1009 || this.state == 1010) {
                  this.timer = this.params[8];
                  this.counters[4] = this.posX;
                  this.counters[5] = this.posY;
               }
            }
            break;
         case 42:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.stateTables[32], 1);
            this.timer = 0L;
            this.drawLayer = 80;
            break;
         case 44:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.stateTables[34], 0);

            // One event is queued for each matching usedCheckpoints entry, so duplicate entries queue it
            // more than once.
            for(int i = 0; i < 10; ++i) {
               if (this.unitId == usedCheckpoints[i]) {
                  this.transitionState(0, 0x3ea, 0);
               }
            }
            break;
         case 47:
            this.playAnimation(this.params[6], 0);
            this.setFlag(64);
            break;
         case 48:
            this.playAnimation(this.params[6], 0);
            this.setFlag(64);
            if (this.animator.getSequence() == 1) {
               this.drawLayer = 150;
            }
            break;
         case 49:
            if (this.params[6] == 55) {
               this.playAnimation(this.params[6], 0);
            } else {
               this.health = this.params[9];
               if (this.hasFlag(4)) {
                  this.counters[0] = 58;
                  this.counters[1] = 53;
               } else {
                  this.counters[0] = 59;
                  this.counters[1] = 67;
               }
            }

            this.drawLayer = 100;
            break;
         case 50:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.stateTables[38], 1);
            break;
         case 52:
            this.setFlag(4194304);
            if (this.params[7] == 0) {
               this.hasFlag(1);
               this.counters[1] = Engine.toFixed(this.params[14]) / 10;
            }

            int usedSlots = 0;

            // Count the positive slots in params[8] to params[11]. The shift applies after the
            // division: ringSpan 90 over 3 slots gives 30, shifted to 60.
            for(int slot = 0; slot < 4; ++slot) {
               if (this.params[slot + 8] > 0) {
                  ++usedSlots;
               }
            }

            if (usedSlots > 0)
               this.counters[2] = Engine.toFixed(Engine.ringSpan / usedSlots << 1);
            break;
         case 53:
            if (!this.hasFlag(16384)) {
               this.state = 1000;
               this.health = 0;
               this.facing = 0;
               this.setFlag(32);
               this.updateZoneBox();
               // zoneBox is valid only after updateZoneBox. A width of 80 gives 20.
               this.counters[0] = (this.zoneBox[2] - this.zoneBox[0]) / 4;
               this.counters[1] = (this.zoneBox[3] - this.zoneBox[1]) / 5;

               // Each child links back to this unit and draws one priority above it. Each child
               // also gets its own marker linked to it, so 2 × params[9] units are made.
               for(int i = 0; i < this.params[9]; ++i) {
                  Cleanup child;
                  (child = makeUnit(53, 166, this.pixelX, this.pixelY, 0, 0, 0)).setFlag(292);
                  child.state = 1005;
                  child.priority = this.priority + 1;
                  child.drawLayer = 101;
                  child.linkedUnit = this;
                  Cleanup marker;
                  (marker = makeUnit(15, 23, 0, 0, 0, 0, 0)).linkedUnit = child;
                  marker.setFlag(288);
                  marker.state = 1000;
               }
            }
            break;
         case 54:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.stateTables[39], 1);
            break;
         case 55:
            if (this.hasFlag(4)) {
               this.setStateKey(393216, 0x3e8);
               this.sendCommand(0, this.facing, 0);
               this.health = 20;
            }
            break;
         case 57:
            this.playAnimation(this.params[6], 0);
            if (this.hasExtraFlag(1)) {
               this.state = 1001;
               this.priority = 101;
               if (this.params[6] == 1) {
                  this.setFlag(32);
               }
            } else if (this.hasExtraFlag(4)) {
               this.state = 1002;
            } else {
               this.state = 1000;
               this.priority = 102;
            }

            this.activeRange = 2;
            break;
         case 58:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.stateTables[42], 1);
            this.setFlag(1048576);
            // Flag 1 makes x velocity positive and flag 2 makes y velocity negative.
            this.setVelocityX((this.hasFlag(1) ? 1 : -1) * Engine.toFixed(this.params[8]));
            this.setVelocityY((this.hasFlag(2) ? -1 : 1) * Engine.toFixed(this.params[9]));
            break;
         case 59:
            if (this.params[11] != 1) {
               return;
            }

            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.stateTables[43], 1);
            this.timer = this.params[8];
            this.health = 30;
            this.counters[4] = this.posX;
            this.counters[5] = this.posY;
            break;
         case 61:
            // Types 2 and 3 leave before transitionState and take their timer from params[8].
            // Other types use 1000.
            if (this.params[12] == 2 || this.params[12] == 3) {
               this.playAnimation(this.params[6], 0);
               this.setStateKey(393216, 0x3e8);
               this.health = 60;
               this.timer = this.params[8];
               this.facing = this.params[13];
               break;
            }

            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.stateTables[44], 1);
            this.timer = 1000L;
      }

      this.updateBounds();
      this.updateZoneBox();
  }

  private void setCollisionSize(int radius, int diameter) {
      this.collisionRadius = radius;
      this.collisionDiameter = diameter;
   }

   private void updateActor() {
      if (this.hasFlag(2048)) {
         return;
      }

      // Units with flag 256 are always active.
      if (this.hasFlag(256)) {
         this.setFlag(4096);
      } else {
         // The distance is measured from the camera point offset by half a view. It is compared in
         // whole half-views per axis against activeRange: 3 half-views across plus 1 down gives 4,
         // which is more than 2 and so not visible.
         int dx = this.pixelX - (cameraX + Config.halfViewWidth);
         int dy = this.pixelY - (cameraY + Config.halfViewHeight);
         if (dx < 0) {
            dx = -dx;
         }

         if (dy < 0) {
            dy = -dy;
         }

         boolean visible = false;
         if (this.hasFlag(64)) {
            if (this.bounds != null) {
               // Widen a zero-size side to one unit so the rectangle is never empty.
               if (this.bounds[0] == this.bounds[2]) {
                  this.bounds[2] = this.bounds[0] + 1;
               }

               if (this.bounds[3] == this.bounds[1]) {
                  this.bounds[3] = this.bounds[1] + 1;
               }

               visible = overlapsCamera(this.bounds);
            }
         } else if (this.hasFlag(8)) {
            visible = overlapsCamera(this.zoneBox);
         } else if (this.hasFlag(512)) {
            visible = rectsOverlap(this.zoneBox, player.bounds);
         } else {
            if (dx / Config.halfViewWidth + dy / Config.halfViewHeight <= this.activeRange) {
               visible = true;
            }

            // Kinds 27 and 29 with zoneBox are always visible, whatever their distance.
            if ((this.kind == 27 || this.kind == 29) && this.zoneBox != null) {
               visible = true;
            }
         }

         if (visible) {
            // Only when first becoming active does kind 42 restart its sequence and kind 18 reset
            // its state and timer.
            if (!this.hasFlag(4096)) {
               if (this.kind == 42) {
                  this.playAnimation(this.params[6], 0);
                  this.transitionState(AnimIds.stateTables[32], 1);
                  this.timer = 0L;
               } else if (this.kind == 18) {
                  this.state = 0;
                  this.timer = this.params[19];
               }
            }

            this.setFlag(4096);
         } else if (!this.hasFlag(256)) {
            // When a unit leaves the active set, kind 42 switches to mode 2 and the unit stops
            // being attacker.
            if (this.hasFlag(4096)) {
               if (this.kind == 42) {
                  this.applyEndState(2);
               }

               if (attacker == this) {
                  attacker = null;
               }
            }

            this.clearFlag(4096);
         }
      }

      // Only active units without flag 16 run the script and movement below.
      if (!this.hasFlag(4096)) {
         return;
      }

      if (this.hasFlag(16)) {
         return;
      }

      // Save the position before any movement this frame.
      this.prevPosX = this.posX;
      this.prevPosY = this.posY;
      upLeftKey = 7;
      downLeftKey = 13;
      downRightKey = 15;
      upRightKey = 9;
      upKey = 1;
      downKey = 2;

      upPressed = Engine.wasKeyPressed(upKey);
      downPressed = Engine.wasKeyPressed(downKey);
      upHeld = Engine.isKeyDown(upKey);
      downHeld = Engine.isKeyDown(downKey);
      zeroHeld = Engine.isKeyDown(zeroKey);
      zeroPressed = Engine.wasKeyPressed(zeroKey);
      upLeftPressed = Engine.wasKeyPressed(upLeftKey);
      upRightPressed = Engine.wasKeyPressed(upRightKey);
      // Chords count too: upLeftHeld is set by key 7, or by keys 3 and 1 pressed in the same frame.
      upLeftHeld = Engine.isKeyDown(upLeftKey) || Engine.isKeyDown(3) && Engine.isKeyDown(1);
      upRightHeld = Engine.isKeyDown(upRightKey) || Engine.isKeyDown(4) && Engine.isKeyDown(1);
      leftHeld = Engine.isKeyDown(3);
      rightHeld = Engine.isKeyDown(4);
      leftPressed = Engine.wasKeyPressed(3);
      rightPressed = Engine.wasKeyPressed(4);
      firePressed = Engine.wasKeyPressed(5);
      fireHeld = Engine.isKeyDown(5);
      downLeftHeld = Engine.isKeyDown(downLeftKey) || Engine.isKeyDown(3) && Engine.isKeyDown(2);
      downRightHeld = Engine.isKeyDown(downRightKey) || Engine.isKeyDown(4) && Engine.isKeyDown(2);
      downLeftPressed = Engine.wasKeyPressed(downLeftKey);
      downRightPressed = Engine.wasKeyPressed(downRightKey);

      // advance the current script step and fire its transition once its wait condition holds
      boolean animDone = this.isAnimationDone();
      int waitTime = this.stateDuration;
      boolean trigger = false;
      script: {
         if (this.stateEntry >= 0 && this.stateTable != null) {
            // A negative wait above -9999 counts finished animations: stateElapsed drops by one
            // each time the animation completes. Any other wait adds Engine.elapsed. Counting
            // from 0, a wait of -2 fires after the animation has finished twice.
            if (waitTime < 0 && this.stateDuration > -9999 && this.stateDuration != -10001) {
               if (animDone && this.stateDuration > -9999) {
                  this.stateElapsed--;
               }
            } else {
               this.stateElapsed += Engine.elapsed;
            }

            // Bit 512 of the step flags keeps the last frame when the animation ends instead of
            // choosing frame 0 again.
            if (animDone && (this.stateTable[this.stateEntry + 6] & 512) == 0) {
               this.applyStateAnimation(0, false);
            }

            // Bit 2048 of the step flags fires whenever the wait value differs from
            // Engine.loopDuration, ignoring the usual wait rules.
            if ((this.stateTable[this.stateEntry + 6] & 2048) != 0) {
               trigger = this.stateDuration != Engine.loopDuration;
            } else if (waitTime == -10000) {
               trigger = animDone;
            } else if (waitTime != -10001 && this.stateDuration > -9999) {
               // A non-negative wait fires once the elapsed time reaches it. With bit 16384 set,
               // the animation must also have finished.
               if (waitTime >= 0) {
                  if (this.stateElapsed >= waitTime) {
                     trigger = true;
                     if ((this.stateTable[this.stateEntry + 6] & 16384) != 0) {
                        trigger = animDone;
                     }
                  }
               } else if (this.stateElapsed <= waitTime) {
                  trigger = true;
               }
            } else if (this.stateDuration == -10003) {
               if (isTopDownMode()) {
                  if (rectsOverlap(this.bounds, player.hitBox)) {
                     trigger = true;
                  }
               } else if (rectsOverlap(this.bounds, player.bounds)) {
                  trigger = true;
               }
            } else if (this.stateDuration == -10004) {
               if (isTopDownMode()) {
                  if (!rectsOverlap(this.bounds, player.hitBox)) {
                     trigger = true;
                  }
               } else if (!rectsOverlap(this.bounds, player.bounds)) {
                  trigger = true;
               }
            } else if (this.stateDuration == -10017) {
               // -10017 fires when the player's attackBox overlaps, or when the bodies touch while
               // the attackBox is not empty, meaning x1 differs from x2.
               if (rectsOverlap(this.bounds, player.attackBox) || rectsOverlap(this.bounds, player.bounds) && player.attackBox[0] != player.attackBox[2]) {
                  trigger = true;
               }
            } else if (this.stateDuration == -10009) {
               // -10009 fires once velY is zero or positive.
               if (this.velY >= 0) {
                  trigger = true;
               }
            } else if (this.stateDuration == -10006) {
               // -10006 fires when the unit is at least Config.boxHeight below cameraY or 48 or
               // more above it.
               if (this.pixelY - cameraY >= Config.boxHeight || this.pixelY - cameraY <= -48) {
                  trigger = true;
               }
            } else if (this.stateDuration == -10018) {
               if (this.countDownTimer()) {
                  trigger = true;
               }
            } else if (this.stateDuration == -10002) {
               // -10002 keeps moving every frame and fires when tryLandOnGround returns true.
               this.moveStep(true);
               if (this.tryLandOnGround()) {
                  trigger = true;
               }
            } else if (this.stateDuration == -10019 && this.linkedUnit != null && this.linkedUnit.kind == 64 && this.linkedUnit.state != 1000) {
               trigger = true;
            }

            // Remember the step index: tick() may advance the script, and when it does, the
            // trigger computed for the old step is dropped by leaving the block.
            int stepBefore = this.stateEntry;
            int stepFlags;
            // Bit 1 of the step flags skips tick() for this step.
            if (((stepFlags = this.stateTable[this.stateEntry + 6]) & 1) == 0) {
               this.tick();
               if (stepBefore != this.stateEntry) {
                  break script;
               }
            }

            if (trigger) {
               // Bit 4 flips the facing before the transition.
               if ((stepFlags & 4) != 0) {
                  this.setFacingLeft(!this.hasFlag(1));
               }

               int nextFlags = this.stateTable[this.stateEntry + 2];
               // Read before transitionByKey, so the 43646976 check uses the value from before the
               // transition.
               int stateKey = this.stateGroup;
               int key = -1;
               int keyMask = 0;
               // Bit 8 makes the transition use prevStateKey under mask 0x30000000. Otherwise the
               // key is -1 with no mask.
               if ((stepFlags & 8) != 0) {
                  key = this.prevStateKey;
                  keyMask = 0x30000000;
               }

               if (this.transitionByKey(key, keyMask) && stateKey == 43646976 && (nextFlags & 1) != 0) {
                  this.applyEndState(0);
               }
            }
         } else {
            // With no script or a negative step index, the unit only ticks.
            this.tick();
         }
      }

      // move by velocity
      if ((this.isHeroB() || this.isHeroA()) && this.hasExtraFlag(16777216) && !player.hasExtraFlag(128)) {
         this.posX += Engine.mul(this.velX, GameScreen.frameTimeMs) / 2;
      } else {
         this.posX += Engine.mul(this.velX, GameScreen.frameTimeMs);
      }

      if ((this.isHeroB() || this.isHeroA()) && this.hasExtraFlag(16777216) && !player.hasExtraFlag(128)) {
         this.posY += Engine.mul(this.velY, GameScreen.frameTimeMs) / 2;
      } else {
         this.posY += Engine.mul(this.velY, GameScreen.frameTimeMs);
      }

      // Input control applies to the player (except in state 6) or to kind 11, and never in editor
      // mode.
      if (!GameScreen.editorMode && this.hasFlag(4) && (this == player && this.state != 6 || this.kind == 11)) {
         this.updateTiles();
      }

      // An uncontrolled kind 2 unit moves on its own unless heldLine has extra flag 2.
      if (!GameScreen.editorMode && this.kind == 2 && !this.hasFlag(4) && (heldLine == null || !heldLine.hasExtraFlag(2))) {
         this.moveStep(true);
      }

      // Keep both heroes within 0 to the scaled map size on each axis, except
      // while the player is in state 55.
      if ((this.isHeroA() || this.isHeroB()) && player.state != 55) {
         if (this.posX < 0) {
            this.posX = 0;
         } else if (this.posX > Engine.toFixed(GameScreen.mapWidth)) {
            this.posX = Engine.toFixed(GameScreen.mapWidth);
         }

         if (this.posY < 0) {
            this.posY = 0;
         } else if (this.posY > Engine.toFixed(GameScreen.mapHeight)) {
            this.posY = Engine.toFixed(GameScreen.mapHeight);
         }
      }

      // Tile coordinates are derived after moving and clamping, so updateBounds sees the final
      // position.
      this.pixelX = Engine.toInt(this.posX);
      this.pixelY = Engine.toInt(this.posY);
      this.updateBounds();
      // The cooldown stops at 0 and never goes negative.
      if (this.cooldown > 0) {
         --this.cooldown;
      }

   }

    private static int scaleByFrameTime(int speed) {
        return Engine.mul(speed, GameScreen.frameTimeMs);
    }

    /**
     * Kinds 61 and 6 clear actionTimer each time they are drawn.
     */
    private void drawAnimation() {
        if (kind == 61 || kind == 6) {
            actionTimer = 0;
        }
        animator.draw();
    }

    public static void resetSwitchState() {
        partnerTimer = 0;
        partnerHoldTime = 0;
        switchPressed = false;
    }

    /**
     * Flag 2048 skips everything. The link lines are drawn before the animator checks, so they
     * appear even for units that are not drawn. Flag 4096 is required and flag 32 hides.
     */
    public final void render() {
        if (hasFlag(2048)) {
            return;
        }
        if (kind == 30) {
            // With no heldLine, both offsets fall back by 5 per frame. While a line is
            // held they grow by 5 up to 20, so a full swing takes four frames.
            if (heldLine == null) {
                if (attackOffset > 0) {
                    attackOffset -= 5;
                }
                if (lastSlot > 0) {
                    lastSlot -= 5;
                }
            }
            if (linkedUnit != null) {
                if (params[7] == 1) {
                    if (heldLine == this && !hasExtraFlag(1)) {
                        int darkColor = 7030815;
                        int midColor = 10649655;
                        int lightColor = 14993258;
                        int[][] edges;
                        (edges = new int[2][4])[0][0] = pixelX;
                        edges[1][0] = pixelY;
                        edges[0][1] = linkedUnit.pixelX;
                        edges[1][1] = linkedUnit.pixelY;
                        int lineEnd = Engine.max(edges[1][0], edges[1][1]);
                        if (attackOffset < 20) {
                            attackOffset += 5;
                        }
                        if (lastSlot < 20) {
                            lastSlot += 5;
                        }
                        if (heroA.animator.getSequence() == 71) {
                            edges[0][2] = Engine.toInt(heroA.posX);
                            // This keeps heroA's screen y plus the offset from passing
                            // lineEnd. With y 100, lineEnd 110 and offset 20, the offset becomes
                            // 10.
                            if (Engine.toInt(heroA.posY) + attackOffset > lineEnd) {
                                attackOffset = lineEnd - Engine.toInt(heroA.posY);
                            }
                            edges[1][2] = Engine.toInt(heroA.posY) + attackOffset + 24;
                        }
                        int[] order = Engine.sortIndices(edges[0]);

                        for (int k1 = 0; k1 < 3; k1++) {
                            if (edges[0][order[k1]] != 0) {
                                drawOutlinedLine(edges[0][order[k1]], edges[1][order[k1]],
                                        edges[0][order[k1 + 1]], edges[1][order[k1 + 1]], lightColor, midColor, darkColor);
                            }
                        }
                    } else {
                        drawOutlinedLine(pixelX, pixelY, linkedUnit.pixelX, linkedUnit.pixelY, 14993258, 10649655, 7030815);
                    }
                }

                if (linkedUnit.kind == 54) {
                    drawOutlinedLine(pixelX, pixelY, linkedUnit.pixelX, linkedUnit.pixelY + 10, 16777215, 13158600, 8224125);
                }
            }
        } else {
            Cleanup other;
            if (kind == 20 && params[6] > 0 && params[9] == 1 && (other = findSprite(params[6], false)) != null) {
                drawOutlinedLine(pixelX, pixelY, other.pixelX, other.pixelY, 16777215, 16777215, 16777215);
            }
        }

        if (animator == null) {
            return;
        }
        if (!hasFlag(4096)) {
            return;
        }
        if (hasFlag(32)) {
            return;
        }
        updateBounds();
        // The low two bits of flags replace the frame's low two bits. Bit 1 is the facing bit that
        // also mirrors velX in transitionState.
        animator.drawFlags &= ~3;
        animator.drawFlags |= flags & 3;
        animator.setPosition(pixelX - cameraX, pixelY - cameraY + 24);
        // Each case starts from palette 0, so no tint is carried over from the previous frame.
        animator.getSprite().setPalette(0);
        switch (kind) {
            case 0:
                // counters[0] tints the shared UI sprite only for this draw. The palette is reset so
                // other users of that sprite are not tinted.
                if (counters[0] > 0) {
                    GameScreen.uiSprites[params[7]].setPalette(counters[0]);
                    drawAnimation();
                    GameScreen.uiSprites[params[7]].setPalette(0);
                    break;
                }

                if (params[7] == 4 && GameScreen.eventCode == 15) {
                    GameScreen.uiSprites[4].setMode(0);
                    GameScreen.uiSprites[4].setPalette(1);
                } else if (params[7] == 16 && GameScreen.eventCode > 2) {
                    actionTimer = 60;
                }

                drawAnimation();
                break;
            case 1:
                // Flag 128 flashes the palette each frame while flashTimer counts down, then clears
                // itself at 0. While frozen, the count does not drop.
                if (hasExtraFlag(128)) {
                    if (flashTimer > 0) {
                        if (!GameScreen.frozen) {
                            --flashTimer;
                        }

                        animator.getSprite().setPalette(flashTimer % 2);
                    } else {
                        clearExtraFlag(128);
                        animator.getSprite().setPalette(0);
                    }
                } else if (hasExtraFlag(256) && state != 54) {
                    if (flashTimer > 0) {
                        if (!GameScreen.frozen) {
                            --flashTimer;
                        }
                    } else {
                        clearExtraFlag(256);
                    }

                    // blink: skip drawing on some frames
                    if (flashTimer >= 0 && flashTimer % 5 > 3) {
                        break;
                    }
                } else {
                    animator.getSprite().setPalette(0);
                }
                if (animator.getSequence() == 71) {
                    // The vertical shift is undone after drawing, so animator.y does not drift
                    // across frames.
                    animator.y += lastSlot;
                    drawAnimation();
                    animator.y -= lastSlot;
                    break;
                }
                drawAnimation();
                break;
            case 2:
                if (hasExtraFlag(128)) {
                    if (flashTimer > 0) {
                        if (!GameScreen.frozen) {
                            --flashTimer;
                        }

                        animator.getSprite().setPalette(flashTimer % 3);
                    } else {
                        clearExtraFlag(128);
                        animator.getSprite().setPalette(0);
                    }
                } else if (hasExtraFlag(256) && state != 54) {
                    if (flashTimer > 0) {
                        if (!GameScreen.frozen) {
                            --flashTimer;
                        }
                    } else {
                        clearExtraFlag(256);
                    }

                    // blink: skip drawing on some frames
                    if (flashTimer >= 0 && flashTimer % 5 > 3) {
                        break;
                    }
                }
                if (animator.getSequence() == 71) {
                    animator.y += attackOffset;
                    drawAnimation();
                    animator.y -= attackOffset;
                } else {
                    drawAnimation();
                }

                animator.getSprite().setPalette(0);
                break;
            case 6:
                if (params[11] != 7 && params[11] != 8) {
                    GameScreen.uiSprites[4].setMode(-1);
                    GameScreen.uiSprites[4].setPalette(0);
                } else {
                    GameScreen.uiSprites[4].setMode(0);
                    GameScreen.uiSprites[4].setPalette(1);
                }

                drawAnimation();
                break;
            case 10:
                drawAnimation();
                break;
            case 15:
                if (hasExtraFlag(6)) {
                    int sx = player.pixelX - cameraX;
                    int sy = player.bounds[1] - cameraY;
                    Engine.graphics.setColor(14540253);
                    Engine.graphics.fillArc(sx, sy - 10, 20, 14, 0, 360);
                    Engine.graphics.fillArc(sx, sy - 40, 46, 30, 0, 360);
                    if (hasExtraFlag(2)) {
                        GameScreen.uiSprites[12].drawFrame(Engine.graphics, 10, 0, sx + 26, sy - 49, 0);
                    } else {
                        GameScreen.uiSprites[12].drawFrame(Engine.graphics, 33, sx + 43, sy - 9, 0);
                    }
                } else {
                    drawAnimation();
                }
                break;
            case 23:
                drawAnimation();
                break;
            case 28:
                drawAnimation();
                drawHealthBar();
                break;
            case 33:
                if (state == 1006 || state == 1007 || state == 1008) {
                    drawAnimation();
                    break;
                }

                if (state == 1011 || state == 1000 || state == 1004 || state == 1010) {
                    drawAnimation();
                    break;
                }

                if (params[9] == 2) {
                }
                break;
            case 36:
                if (hasExtraFlag(256)) {
                    if (!GameScreen.frozen) {
                        --flashTimer;
                    }

                    // flashTimer may pass below zero before the flag clears. Java's % keeps the sign,
                    // so the frame at -1 is not drawn.
                    if (flashTimer % 5 > 1) {
                        drawAnimation();
                    }

                    if (flashTimer < 0) {
                        clearExtraFlag(256);
                    }
                } else {
                    if (flashTimer > 0) {
                        if (!GameScreen.frozen) {
                            --flashTimer;
                        }
                    } else {
                        clearExtraFlag(128);
                    }

                    drawAnimation();
                }
                break;
            case 39:
                if (state != 1002) {
                    drawAnimation();
                }
                break;
            case 41:
                drawAnimation();
                // The clip is reset to the full screen for whatever is drawn next.
                Engine.graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                Cleanup partner;
                if (hasExtraFlag(2) && (partner = findSprite(params[7], false)) != null) {
                    // The timer is truncated to int. When it is 0 in state 1002 or 1016, params[8]
                    // is used instead.
                    int timerVal = (int) partner.timer;
                    partnerTimer = timerVal;
                    if (timerVal == 0 && (partner.state == 1002 || partner.state == 1016)) {
                        partnerTimer = partner.params[8];
                    }

                    partnerHoldTime = partner.params[8];
                }

                if (state == 1011 && player.state == 47) {
                    drawHealthBar();
                }
                break;
            case 50:
                if (state == 1001 && counters[4] > 0) {
                    counters[4] -= 5;
                    if (counters[4] < 0) {
                        counters[4] = 0;
                    }

                    animator.setPosition(pixelX - cameraX, pixelY - cameraY - counters[4]);
                }

                drawAnimation();
                break;
            default:
                drawAnimation();
        }

        // The player's animation advances only when the decremented hitSlowdown is a multiple of 4.
        // From a cooldown of 8 it advances at 4 and 0, so it plays at quarter speed. Other units
        // never touch hitSlowdown.
        if (animator != null && !GameScreen.frozen && (hitSlowdown <= 0 || player != this || --hitSlowdown % 4 == 0)) {
            animator.advance(Engine.elapsed);
        }

        if (GameScreen.debugDraw) {
            int[] inner;
            Engine.graphics.setColor(16777215);
            if (bounds != null) {
                Engine.graphics.drawRect(bounds[0] - cameraX, bounds[1] - cameraY, bounds[2] - bounds[0], bounds[3] - bounds[1]);
            }

            Engine.graphics.setColor(65280);
            if (hitBox != null) {
                Engine.graphics.drawRect(hitBox[0] - cameraX, hitBox[1] - cameraY, hitBox[2] - hitBox[0], hitBox[3] - hitBox[1]);
            }

            if (isTopDownMode() && zoneBox != null) {
                Engine.graphics.setColor(65535);
                Engine.graphics.drawRect(zoneBox[0] - cameraX, zoneBox[1] - cameraY, zoneBox[2] - zoneBox[0], zoneBox[3] - zoneBox[1]);
                inner = new int[4];
                // The inner rectangle is inset by a sixth on each side, so a width of 60 leaves
                // 40.
                int dx = (zoneBox[2] - zoneBox[0]) / 6;
                int dy = (zoneBox[3] - zoneBox[1]) / 6;
                inner[0] = zoneBox[0] + dx;
                inner[1] = zoneBox[1] + dy;
                inner[2] = zoneBox[2] - dx;
                inner[3] = zoneBox[3] - dy;
                Engine.graphics.drawRect(inner[0] - cameraX, inner[1] - cameraY, inner[2] - inner[0], inner[3] - inner[1]);
            }

            Engine.graphics.setColor(16711680);
            if (attackBox != null) {
                Engine.graphics.drawRect(attackBox[0] - cameraX, attackBox[1] - cameraY, attackBox[2] - attackBox[0], attackBox[3] - attackBox[1]);
            }

            if (collisionRadius != 0 && collisionDiameter != 0) {
                Engine.graphics.setColor(-1);
                Engine.graphics.drawArc(pixelX - cameraX - collisionRadius, pixelY - (bounds[3] - bounds[1]) / 2 - cameraY - collisionRadius, collisionDiameter, collisionDiameter, 0, 360);
            }

            if (kind == 6) {
                Engine.graphics.setColor(0);
                Engine.graphics.drawRect(params[2] - cameraX - counters[2], pixelY - cameraY - 30, counters[2] << 1, 30);
                Engine.graphics.setColor(65535);
                Engine.graphics.drawRect(params[7] - cameraX, pixelY - cameraY - 30, params[8] - params[7], 30);
                Engine.graphics.setColor(16711680);
                if (hasFlag(1)) {
                    Engine.graphics.drawRect(pixelX - cameraX - 60, pixelY - cameraY - 12, 60, 12);
                } else {
                    Engine.graphics.drawRect(pixelX - cameraX, pixelY - cameraY - 12, 60, 12);
                }
            }
        }
    }

    private void drawHealthBar() {
        if (timer <= 0) {
            return;
        }
        // The timer is capped at 10000 for a 48-pixel bar. A timer of 5000 fills 24 - 1 = 23
        // pixels.
        int filled = timer > 10000L ? 10000 : (int) timer;

        // The bar is centred on the bounds, 24 being half its width. A bar that would start within
        // 24 pixels of the top is moved down to 26.
        int barX = (bounds[2] + bounds[0] >> 1) - cameraX - 24;
        int barY;
        if ((barY = bounds[1] - cameraY) < 24) {
            barY = 26;
        }
        if (kind == 28) {
            barY -= 35;
        }
        Engine.setDrawColor(605560);
        Engine.fillBar(barX - 1, barY - 1, 50, 9);
        Engine.setDrawColor(16777215);
        Engine.fillBar(barX, barY, 48, 7);
        Engine.setDrawColor(10986682);
        Engine.fillBar(barX + 1, barY + 1, 47, 6);
        Engine.setDrawColor(16273920);
        Engine.fillBar(barX + 1, barY + 1, (filled * 48 / 10000) - 1, 6);

    }

    /**
     * The line is drawn three times, offset by one pixel up-left and down-right, with upLeftColor on top
     * and downRightColor below. Coordinates are world positions, so the camera is subtracted here.
     */
    private static void drawOutlinedLine(int x1, int y1, int x2, int y2, int upLeftColor, int midColor, int downRightColor) {
        Engine.graphics.setColor(upLeftColor);
        Engine.graphics.drawLine(x1 - cameraX - 1, y1 - cameraY - 1, x2 - cameraX - 1, y2 - cameraY - 1);
        Engine.graphics.setColor(midColor);
        Engine.graphics.drawLine(x1 - cameraX, y1 - cameraY, x2 - cameraX, y2 - cameraY);
        Engine.graphics.setColor(downRightColor);
        Engine.graphics.drawLine(x1 - cameraX + 1, y1 - cameraY + 1, x2 - cameraX + 1, y2 - cameraY + 1);
    }

    // Returns false when the end flags remove or hide the object instead of toggling visibility.
    private boolean applyEndState(int endFlags) {
        if ((endFlags & 2) != 0) {
            deactivate();
            return false;
        }
        if ((endFlags & 4) != 0) {
            deactivate();
            return false;
        }
        if ((endFlags & 0x10) != 0) {
            setFlag(16);
            return false;
        }
        // This is reached only when no removal bit is set. Each end state sets or clears the
        // hidden flag 32 that render checks.
        if ((endFlags & 8) != 0) {
            setFlag(32);
        } else {
            clearFlag(32);
        }
        return true;
    }

    private void applyStateAnimation(int options, boolean immediate) {
        if (stateGroup == 43646976) {
            playAnimation(0, 2);
            return;
        }
        int anim;
        // The top bit of options requests an explicit animation held in the low 31 bits. Entry
        // option bit 2 turns off the per-class variants.
        if ((options & 0x80000000) != 0) {
            anim = options & 0x7fffffff;
        } else if ((stateTable[stateEntry + 6] & 2) == 0) {
            int mapped = stateTable[stateEntry + 2];
            if (mapped != -86065491) {
                // some classes pick a variant of the table's animation
                if (kind == 6 && state != 1018) {
                    if (hasExtraFlag(1)) {
                        // Extra flag 1 shifts the animation by 37. The five ids listed below also
                        // map to id+37 (9 to 46). Once shifted they no longer match those ids, so
                        // the shift is never applied twice.
                        mapped += 37;
                    }
                    if (params[11] >= 2 && params[11] <= 4) {
                        if (mapped == 9) {
                            mapped = 46;
                        } else if (mapped == 12) {
                            mapped = 49;
                        } else if (mapped == 23) {
                            mapped = 60;
                        } else if (mapped == 15) {
                            mapped = 52;
                        } else if (mapped == 18) {
                            mapped = 55;
                        }
                    }
                } else if (kind == 41 && params[10] == 7) {
                    mapped += facing;
                } else if (kind == 26) {
                    mapped = adjustForMode(mapped, facing);
                } else if (kind == 10 && state == 1001) {
                    // counters[3] must be 0 to 9 to index collectSequences.
                    mapped = collectSequences[counters[3]];
                }
            }
            anim = mapped;
        } else {
            anim = stateTable[stateEntry + 2];
        }
        if (anim == -86065491) {
            return;
        }
        // The low 12 bits select the animation; the higher bits pass through as play flags with
        // bits 1 and 2 forced on.
        playAnimation(anim & 0xfff, anim & ~0xfff | 2 | 1);
    }

    /**
     * Entries are seven ints: packed state, next packed state, animation, duration, X velocity, Y
     * velocity and option bits. The length must be a multiple of 7. stateEntry is reset first, so the
     * old table's state gets no exit hook.
     */
    public final boolean transitionState(int[] table, int mode) {
        stateEntry = -1;
        stateTable = table;
        if (stateTable == null) {
            return false;
        }
        int length = stateTable.length;
        for (int entry = 0; entry < length; entry += 7) {
            if (stateTable[entry + 3] == 0) {
                new StringBuffer().append("Invalid state duration 0 classID: ").append(kind).append(" index: ")
                        .append(entry / 7);
            }
            if (stateTable[entry + 3] == -1) {
                new StringBuffer().append("Invalid state duration -1 classID: ").append(kind).append(" index: ")
                        .append(entry / 7);
            }
        }
        // Mode bit 1 needs a non-null animator. When no entry uses the current sequence, the
        // result is false and the state is left as it was.
        if ((mode & 1) != 0) {
            // start from the entry matching the animation already playing
            int sequence = animator.getSequence();
            for (int entry = 0; entry < length; entry += 7) {
                if (stateTable[entry + 2] == sequence) {
                    transitionByKey(stateTable[entry], 0);
                    return true;
                }
            }
            return false;
        }
        return transitionByKey(stateTable[0], 0);
    }

    /**
     * setStateKey runs both hooks without the re-entry guard and without a table lookup. Here
     * stateGroup holds the state id and state holds the sub.
     */
    public final void setStateKey(int newState, int newSub) {
        onStateExit(newState, newSub);
        onStateEnter(newState, newSub);
        // prevStateKey keeps the previous id plus sub, which equals the previous packed value while
        // the sub fits in the low half.
        prevStateKey = this.stateGroup + this.state;
        this.stateGroup = newState;
        this.state = newSub;
        stateEntry = -1;
    }

    public final boolean transitionState(int stateId, int subState, int options) {
        int requestedSub = subState;
        int requestedState = stateId;
        scratchX = stateId;
        scratchY = requestedSub;
        if (scratchX != requestedState || scratchY != requestedSub) {
            stateId = scratchX;
            subState = scratchY;
        }
        int newState = stateId;
        int newSub = subState;
        int prevState = this.stateGroup;
        int prevSub = this.state;
        // -65536 means keep the current state id and change only the sub.
        if (newState == -65536) {
            newState = this.stateGroup;
        }
        if (newState + newSub == 43778048) {
            release(true);
            return true;
        }
        // each entry of the state table spans seven ints
        int index = -1;
        if (stateTable != null) {
            int sub = newSub & 0xfff;
            int length = stateTable.length;
            for (int entry = 0; entry < length; entry += 7) {
                // Entries match on the high half of their first int, so newState must have a zero
                // low half. A sub of 65535 takes the first entry of that state; any other sub must
                // equal the entry's low 12 bits.
                if ((stateTable[entry] & ~0xffff) == newState) {
                    if (newSub == 65535) {
                        index = entry;
                    } else if ((stateTable[entry] & 0xfff) == sub) {
                        index = entry;
                    }
                }
                if (index >= 0) {
                    break;
                }
            }
        }
        if (index < 0) {
            // Unless option bit 0x8000000 is set, a missing entry still switches the state fields.
            // It leaves no current entry (stateEntry -1) and no next state (nextStateKey -1). The
            // result is false either way.
            if ((options & 0x8000000) == 0) {
                new StringBuffer().append("WARNING: Can't find state ").append(stateId).append(" sub ").append(subState)
                        .append(" ClassID ").append(kind).append("\n");
                prevStateKey = this.stateGroup + this.state;
                this.stateGroup = newState;
                this.state = newSub;
                nextStateKey = -1;
                stateEntry = -1;
            }
            return false;
        }
        // For this state id, the entry's animation slot is read as end flags. When they remove or
        // hide the object, no hooks run and nothing else changes.
        if (newState == 43646976 && !applyEndState(stateTable[index + 2])) {
            return true;
        }
        // Flag 262144 guards against re-entry. If an exit or enter hook calls transitionState again, the
        // nested call skips both hooks. The exit hook runs only when a table entry was current
        // (stateEntry >= 0).
        if (!hasFlag(262144)) {
            setFlag(262144);
            if (stateEntry >= 0) {
                onStateExit(newState, newSub);
            }
            clearFlag(262144);
        }
        if (!hasFlag(262144)) {
            setFlag(262144);
            onStateEnter(newState, newSub);
            clearFlag(262144);
        }
        prevStateKey = this.stateGroup + this.state;
        this.stateGroup = newState;
        this.state = newSub;
        nextStateKey = stateTable[index + 1];
        stateEntry = index;
        stateDuration = stateTable[stateEntry + 3];
        // A duration of -10008 sets the loop bit 0x800 in the table entry itself. The table array
        // is shared by reference, so every later use of this entry loops, and the duration becomes
        // Engine.loopDuration.
        if (stateDuration == -10008) {
            stateTable[index + 6] |= 0x800;
        }
        if ((stateTable[index + 6] & 0x800) != 0) {
            stateDuration = Engine.loopDuration;
        }
        applyStateAnimation(options, true);
        int stateOptions = stateTable[stateEntry + 6];
        if ((stateOptions & 0x40000) == 0) {
            stateElapsed = 0;
        }
        int prevVelX = this.velX;
        int prevVelY = this.velY;
        // The velocity slots are optional. Option bits 0x20000000 and 0x10000000 keep the current
        // X and Y velocity. X is negated when flag 1 is set, before 0x8000 adds the previous X
        // velocity.
        if (stateTable[index + 4] != -86065491 && (options & 0x20000000) == 0) {
            this.velX = stateTable[index + 4];
            if (hasFlag(1)) {
                this.velX = -this.velX;
            }
            if ((stateOptions & 0x8000) != 0) {
                this.velX += prevVelX;
            }
        }
        if (stateTable[index + 5] != -86065491 && (options & 0x10000000) == 0) {
            setVelocityY(stateTable[index + 5]);
            if ((stateOptions & 0x10000) != 0) {
                this.velY += prevVelY;
            }
        }
        // An end state with zero duration moves straight on to the entry's next state.
        if (this.stateGroup == 43646976 && stateDuration == 0) {
            transitionByKey(-1, 0);
            return true;
        }
        // Option 0x100 treats the duration as a range. For example, 0x0014001E becomes a random
        // value between 20 and 30.
        if ((stateOptions & 0x100) != 0) {
            // duration packed as a range: high half and low half
            stateDuration = Engine.random(stateDuration >> 16, stateDuration & 0xffff);
        }
        if ((options & 0x40000000) != 0) {
            setFacingLeft(!hasFlag(1));
        }
        switch (kind) {
            case 2:
                // Only a previous sub of 109 in the same state, or extra flag 8, turns this entry
                // into a jump that uses savedJumpVelX as X speed. It is cleared on every
                // entry.
                if (this.stateGroup == 131072 && this.state == 101) {
                    if (prevState == 131072 && prevSub == 109 || hasExtraFlag(8)) {
                        setVelocityY(Config.jumpVelocity);
                        setVelocityX(savedJumpVelX);
                    }
                    savedJumpVelX = 0;
                    break;
                }
                if (this.stateGroup == 131072 && this.state == 105 && capturedBy != null && capturedBy.kind == 27 && capturedBy.state == 1029) {
                    // This re-enters transitionState. Afterwards the unit moves by one frame of its
                    // captor's velocity.
                    transitionState(65536, 0, 0);
                    posX += Engine.mul(capturedBy.velX, GameScreen.frameTimeMs);
                    posY += Engine.mul(capturedBy.velY, GameScreen.frameTimeMs);
                }
                break;
            case 41:
                if (this.state == 1051) {
                    setVelocityX(Engine.toFixed(params[7]));
                    setVelocityY(Engine.toFixed(params[8]));
                }
                break;
            default:
                break;
        }
        // A duration of -10007 also chains immediately to the next state, after velocities and
        // class handling have run.
        if (stateDuration == -10007) {
            transitionByKey(-1, 0);
            return true;
        }
        return true;
    }

    // packed is state id in the high half and sub state in the low half; -1 means the next state
    private boolean transitionByKey(int packed, int options) {
        // -1 takes the next state stored in slot 1 of the current entry. If that is also -1,
        // nothing changes and the result is false.
        if (packed == -1) {
            packed = nextStateKey;
        }
        if (packed != -1) {
            return transitionState(packed & ~0xffff, packed & 0xffff, options);
        }
        return false;
    }

    private boolean onStateEnter(int eventType, int eventId) {
        // For the player on event type 131072, extra flag 33554432 mirrors whether stateGroup equals
        // 262144. It is set on a match and cleared otherwise.
        if (player == this && !isTopDownMode() && eventType == 131072) {
            if (stateGroup == 262144) {
                setExtraFlag(33554432);
            } else {
                clearExtraFlag(33554432);
            }
        }

        switch (kind) {
            case 2:
                // Only event type 131072 with id 109 gets past this test to copy velX into
                // savedJumpVelX.
                if (eventType == 262144 && eventId == 20 && !isTopDownMode() || eventType != 131072 || eventId != 109) {
                    break;
                }
                savedJumpVelX = velX;
                break;
            case 6:
                if (eventId == 1008) {
                    spawnDrop(params[13]);
                    break;
                }

                if (eventId == 1018) {
                    release(true);
                } else if (eventId == 1017) {
                    health = 0;
                    // A unit that holds nothing has nothing to let go.
                    if (linkedUnit != null)
                        linkedUnit.release(true);
                    linkedUnit = null;
                } else if (eventType == 393216 && eventId == 1003) {
                    attacker = this;
                }
                break;
            case 8: {
                if (eventId != 1007 && eventId != 1010) {
                    break;
                }

                Cleanup target;
                // When no sprite matches params[7], activation is skipped but spawnDrop(params[8])
                // still runs.
                if ((target = findSprite(params[7], false)) != null) {
                    target.activate();
                    target.drawLayer = 100;
                    resortList(target);
                    if (target.kind == 6) {
                        // A kind-6 target records the unitId of the unit that woke it.
                        target.counters[7] = unitId;
                    }

                }

                spawnDrop(params[8]);
                break;
            }
            case 10:
                if (eventType == 0 && eventId == 1001) {
                    attackCharge = 0;
                    if (animator.getSequence() == 7) {
                        if (playerHealth < 5) {
                            if (GameScreen.popup == null) {
                                (GameScreen.popup = new AnimationPlayer()).setSprite(GameScreen.uiSprites[12]);
                                GameScreen.popup.setSequence(6, 1);
                            }

                            // The popup appears even when isPlayerDead() is true; only the health gain is
                            // skipped.
                            if (!isPlayerDead()) {
                                ++playerHealth;
                            }
                        }
                    } else if (animator.getSequence() == 12) {
                        if (GameScreen.popup == null && playerHealth < 5) {
                            (GameScreen.popup = new AnimationPlayer()).setSprite(GameScreen.uiSprites[12]);
                            GameScreen.popup.setSequence(6, 1);
                        }

                        if (!isPlayerDead()) {
                            playerHealth = 5;
                        }
                    } else if (animator.getSequence() == 14) {
                        timer = 50L;
                        ++exitCount;
                    } else if (animator.getSequence() == 41) {
                        ++bombs;
                        ++bombsTotal;
                        for (int index = 0; index < 3; ++index) {
                            if (GameScreen.popups[index] == null) {
                                GameScreen.popups[index] = new AnimationPlayer();
                                GameScreen.popups[index].setSprite(GameScreen.uiSprites[12]);
                            }

                            // The three popups sit 30 pixels apart at y 60: centerX - 30, centerX
                            // and centerX + 30.
                            int targetX = Config.centerX;
                            if (index == 0) {
                                targetX -= 30;
                            } else if (index == 2) {
                                targetX += 30;
                            }

                            GameScreen.popups[index].setPosition(targetX, 60);
                            // Popups before the newest bomb loop sequence 32, the newest plays 34
                            // once, and later ones loop 33. With bombs at 2, popups 0, 1 and 2 get
                            // 32, 34 and 33.
                            if (index < bombs - 1) {
                                GameScreen.popups[index].setSequence(32, -1);
                            } else if (index == bombs - 1) {
                                GameScreen.popups[index].setSequence(34, 1);
                            } else {
                                GameScreen.popups[index].setSequence(33, -1);
                            }
                        }

                        GameScreen.messageDelay = 60;
                    } else if (animator.getSequence() == 15) {
                        // coins is raised first and then capped, so it never stays above 99.
                        if (++coins > 99) {
                            coins = 99;
                        }

                        ++coinsTotal;
                    }

                    drawLayer = 150;
                    resortList(this);
                    // Only an unset counters[3] is filled, so the first recorded index is kept.
                    if (counters[3] <= 0) {
                        int idx;
                        // The scan starts at index 1, so the leading -1 never matches. The first
                        // equal entry wins: sequence 14 gives 5, and sequence 0 gives 4 rather
                        // than 6 or 8. If nothing matches, idx ends at 10 and counters[3] is left
                        // alone.
                        for (idx = 1; idx < dropSequences.length && dropSequences[idx] != animator.getSequence(); ++idx) {
                        }

                        if (idx < dropSequences.length) {
                            counters[3] = idx;
                        }
                    }
                    break;
                }

                if (eventType == 0 && eventId == 1008) {
                    attackCharge = 0;
                    player.applyEffect(4, this);
                    player.setFacingLeft(hasFlag(1));
                } else if (eventType == 0 && eventId == 1007) {
                    clearFlag(32);
                } else if (eventType == 0 && eventId == 1009) {
                    setFlag(32);
                }
                break;
            case 24:
                if (eventId == 1001) {
                    spawnDrop(params[7]);
                    // removedIds holds 400 entries, so removedCount must stay below 400 when this runs.
                    removedIds[removedCount++] = (short) unitId;
                }
                break;
            case 26:
                if (eventId == 1000) {
                    timer = 3000L;
                } else if (eventId == 1008) {
                    spawnDrop(params[10]);
                } else if (eventType == 393216 && eventId == 1003) {
                    attacker = this;
                }
                break;
            case 27:
                if (eventId == 1006) {
                    timer = 1000L;
                } else if (eventId == 1004) {
                    timer = 1000L;
                } else if (eventId == 1003) {
                    clearExtraFlag(2);
                } else if (eventId == 1022 || eventId == 1026) {
                    timer = params[13];
                }
                break;
            case 33:
                if (eventId == 1008) {
                    setFlag(2);
                } else if (eventId == 1001 || eventId == 1009) {
                    int timeout = 60;
                    counters[0] = timeout;
                } else if (eventId == 1007 || eventId == 1011) {
                    clearFlag(2);
                }
                break;
            case 36:
                if (eventId == 202) {
                    timer = 500L;
                } else if (eventId == 0) {
                    if (hasFlag(1)) {
                        clearFlag(1);
                    }
                } else if (eventId != 54 && eventId == 204) {
                    actionTimer = 0;
                }
                break;
            case 38:
                if (eventId == 1001) {
                    // posY is derived from the new pixelY so the two stay in step.
                    pixelY = cameraY;
                    posY = Engine.toFixed(pixelY);
                    drawLayer = 150;
                    resortList(this);
                }
                break;
            case 39:
                if (eventType == 0 && eventId == 1001) {
                    release(true);
                }
                break;
            case 40: {
                Cleanup target;
                if (eventId == 1002 && (target = findSprite(this.params[9], false)) != null) {
                    target.activate();
                    target.drawLayer = 100;
                    target.posX = this.posX;
                    target.posY = this.posY;
                    target.velX = this.velX;
                    target.velY = this.velY;
                    resortList(target);
                }
                break;
            }
            case 41:
                if (eventId == 1001 || eventId == 1015) {
                    // The mask reads params[8] as unsigned, so a stored -1 gives a timer of 65535.
                    this.timer = this.params[8] & '\uffff';
                }

                if (this.hasFlag(4)) {
                    // While flag 4 is set, events 1015, 1013, 1007 and 1001 give drawLayer 100 and
                    // any other event gives 101. The list is resorted either way.
                    if (eventId != 1015 && eventId != 1013 && eventId != 1007 && eventId != 1001) {
                        this.drawLayer = 101;
                        resortList(this);
                    } else {
                        this.drawLayer = 100;
                        resortList(this);
                    }
                }
                break;
            case 44:
                if (eventId == 1001) {
                    int tx = this.pixelX;
                    int ty = this.pixelY;
                    // A nonzero params[11] or params[12] replaces the unit's own pixelX/pixelY as
                    // the saved position. Because both must be zero to fall back, an override of
                    // exactly (0, 0) cannot be expressed.
                    if (this.params[11] != 0 || this.params[12] != 0) {
                        tx = this.params[11];
                        ty = this.params[12];
                    }

                    // usedCheckpoints holds 10 entries and usedCheckpointCount only grows here, so at most ten
                    // kind-44 units can record their unitId.
                    usedCheckpoints[usedCheckpointCount++] = (short) this.unitId;
                    // Stores the checkpoint state in the save record
                    Engine.writeByte(GameScreen.saveData, 9, (byte) player.kind);
                    GameScreen.writeInt(GameScreen.saveData, 10, player.flags);
                    GameScreen.writeInt(GameScreen.saveData, 14, player.extraFlags);
                    Engine.writeByte(GameScreen.saveData, 18, (byte) playerHealth);
                    GameScreen.writeShort(GameScreen.saveData, 21, (short) bonusCount);
                    GameScreen.writeShort(GameScreen.saveData, 23, (short) bonusTotal);
                    GameScreen.writeShort(GameScreen.saveData, 25, (short) exitCount);
                    GameScreen.writeByte(GameScreen.saveData, 27, GameScreen.checkpointLevel);
                    GameScreen.writeByte(GameScreen.saveData, 28, coinsTotal);
                    GameScreen.writeByte(GameScreen.saveData, 29, bombs);
                    GameScreen.writeByte(GameScreen.saveData, 30, bombsTotal);
                    // The saved coordinates go through Engine.toFixed, like posY from pixelY.
                    GameScreen.writeInt(GameScreen.saveData, 32, Engine.toFixed(tx));
                    GameScreen.writeInt(GameScreen.saveData, 36, Engine.toFixed(ty));
                    Engine.writeByte(GameScreen.saveData, 40, (byte) player.facing);
                    GameScreen.writeShort(GameScreen.saveData, 41, removedCount);

                    // removedIds is written in full, two bytes per slot starting at offset 43,
                    // whatever removedCount is: slot 0 lands at 43, slot 1 at 45 and slot 399 at 841.
                    for (int slot = 0; slot < 400; ++slot) {
                        GameScreen.writeShort(GameScreen.saveData, 43 + (slot << 1), removedIds[slot]);
                    }

                    // Engine.save runs only after every field of saveData has been written.
                    Engine.save("Asterix", GameScreen.saveData);
                }
                break;
            case 50:
                if (eventId == 3002) {
                    spawnDrop(params[7]);
                    allyUnit = null;
                }
                break;
            case 55:
                if (eventType == 393216 && eventId == 1003) {
                    attacker = this;
                }
                break;
            case 58:
                if (eventId == 1001 || eventId == 1004) {
                    player.applyEffect(1, this);
                    break;
                }

                if (eventId == 1008 || eventId == 1009) {
                    // A chase starts only when the unit is standing still, so one already moving
                    // keeps its course.
                    if (velX == 0 && velY == 0) {
                        chaseTarget(player.posX, player.posY, Config.moveSpeed, Engine.mul(Config.moveSpeed, GameScreen.frameTimeMs), -1, null);
                    }
                    break;
                }
                break;
            case 61:
                if (eventId == 1037) {
                    player.applyEffect(1, this);
                    break;
                }

                if (eventId == 1008) {
                    spawnDrop(params[14]);
                    break;
                }

                if (eventType == 393216 && eventId == 1003) {
                    attacker = this;
                    break;
                }
                break;
            default:
                break;
        }

        // Event 3002 releases any kind after its own case has run, so kind 50's spawnDrop comes
        // first. linkedUnit is dropped here without being released.
        if (eventId == 3002) {
            linkedUnit = null;
            release(true);
        }

        return true;
    }

    private boolean onStateExit(int eventType, int eventId) {
        switch (kind) {
            case 6:
            case 26:
            case 61:
                // attacker is cleared only while it still points here, so a unit that took it
                // over since is kept.
                if (stateGroup == 393216 && state == 1003) {
                    if (attacker == this) {
                        attacker = null;
                    }
                }
                break;
            case 8:
                if (state == 1007) {
                    release(true);
                }
                break;
            case 55:
                // Kind 55 tests only state, not stateGroup.
                if (state == 1003) {
                    if (attacker == this) {
                        attacker = null;
                    }
                }
            default:
        }

        return true;
    }

    /**
     * This and activate() swap flags 4096 and 2048. The 0x1000 bit that activate() sets in
     * params[4] stays set here.
     */
    final void resetFlags() {
        clearFlag(4096);
        setFlag(2048);
    }

    final void activate() {
        // A unit culled far from the camera is off the lists (its record lost 0x1000): waking it
        // links it again, as the spawn pass skips a record marked active.
        if ((params[4] & 0x1000) == 0) {
            register(this);
        }
        clearFlag(2048);
        setFlag(4096);
        params[4] |= 0x1000;
    }

    final boolean hasFlag(int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    final boolean hasExtraFlag(int mask) {
        if ((extraFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    final void setFlag(int mask) {
        flags |= mask;
    }

    final void setExtraFlag(int mask) {
        extraFlags |= mask;
    }

    final void clearFlag(int mask) {
        flags &= ~mask;
    }

    final void clearExtraFlag(int mask) {
        extraFlags &= ~mask;
    }

    private boolean isFacingLeft() {
        return hasFlag(1);
    }

    private static boolean isZero(int value) {
        if (value == 0) {
            return true;
        }
        return false;
    }

    private void setFacingLeft(boolean left) {
        // Asking for the current facing does nothing.
        if (left == hasFlag(1)) {
            return;
        }

        if (left) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    /**
     * Option bit 1 restarts a sequence that is already playing, bit 2 plays with direction 1
     * instead of -1, and bit 16 jumps to the last frame.
     */
    public final void playAnimation(int sequence, int options) {
        if (animator == null) {
            new StringBuffer().append("_animationPlayer is NNNNNUUUUULLLLLLLLLL!!!!!!!!!!!!!!!!   ").append(kind);
        }

        int dir = -1;
        if ((options & 2) != 0) {
            dir = 1;
        }

        // Setting -1 first means the next call does not repeat the sequence that is already
        // current.
        if ((options & 1) != 0 && animator.getSequence() == sequence) {
            animator.setSequence(-1, dir);
        }

        animator.setSequence(sequence, dir);
        if ((options & 16) != 0) {
            animator.setFrame(animator.getFrameCount() - 1);
        }
    }

    /**
     * A unit with no animator counts as finished.
     */
    private boolean isAnimationDone() {
        if (animator != null && !animator.isFinished()) {
            return false;
        }
        return true;
    }

    private void setVelocityX(int velocity) {
        if (velX != velocity) {
            velX = velocity;
        }

        // Kinds 1 and 2 carried by a kind-29 unit, outside states 100 and 101, get the carrier's
        // velocity added. This happens on every call, even when the velocity itself is unchanged.
        if ((kind == 1 || kind == 2) && state != 100 && state != 101 && capturedBy != null && capturedBy.kind == 29) {
            velX += capturedBy.velX;
        }
    }

    private void setVelocityY(int velocity) {
        if (velY != velocity) {
            velY = velocity;
        }

        if ((kind == 1 || kind == 2) && state != 100 && state != 101 && capturedBy != null && capturedBy.kind == 29) {
            velY += capturedBy.velY;
        }
    }

    /**
     * Moves by step in the given direction, clamped to the range -limit..limit. With current 5,
     * step 3 and limit 6 the result is 6.
     */
    private static int stepToward(int current, int step, int limit, boolean negative) {
        int result;
        if (negative) {
            if ((result = current - step) < -limit) {
                result = -limit;
            }
        } else if ((result = current + step) > limit) {
            result = limit;
        }
        return result;
    }

    /**
     * Moves toward zero by step without crossing it; limit plays no part. With step 3, 5 gives 2
     * and 2 gives 0.
     */
    private static int stepTowardZero(int current, int step, int limit, boolean negative) {
        int result;
        if (negative) {
            if ((result = current + step) > 0) {
                result = 0;
            }
        } else if ((result = current - step) < 0) {
            result = 0;
        }
        return result;
    }

    /**
     * Moves by step in the given direction, clamped to the range -limit..limit. With current -4,
     * step 3 and limit 6 the result is -6.
     */
    private static int stepAway(int current, int step, int limit, boolean negative) {
        int result;
        if (negative) {
            if ((result = current - step) < -limit) {
                result = -limit;
            }
        } else if ((result = current + step) > limit) {
            result = limit;
        }
        return result;
    }

    /**
     * Moves toward zero by step without crossing it; limit plays no part. With step 3, -5 gives -2
     * and -2 gives 0.
     */
    private static int stepAwayZero(int current, int step, int limit, boolean negative) {
        int result;
        if (negative) {
            if ((result = current + step) > 0) {
                result = 0;
            }
        } else if ((result = current - step) < 0) {
            result = 0;
        }
        return result;
    }

    /**
     * tileBottom picks the vertical slope: 5 gives velX, 6 gives -velX, 11 or 12 give velX >> 1,
     * and 13 or 14 give -(velX >> 1). The shift rounds down, so 7 gives 3 and -7 gives -4.
     * Negative results are cut to 0, so the slope only ever adds downward speed. Any other value
     * gives no vertical speed.
     */
    private void updateVelocity() {
        if (tileBottom == 5) {
            setVelocityX(velX);
            setVelocityY(velX);
            if (velY < 0) {
                velY = 0;
            }
        } else if (tileBottom == 6) {
            setVelocityX(velX);
            setVelocityY(-velX);
            if (velY < 0) {
                velY = 0;
            }
        } else if (tileBottom == 11 || tileBottom == 12) {
            setVelocityX(velX);
            setVelocityY(velX >> 1);
            if (velY < 0) {
                velY = 0;
            }
        } else if (tileBottom == 14 || tileBottom == 13) {
            setVelocityX(velX);
            setVelocityY(-(velX >> 1));
            if (velY < 0) {
                velY = 0;
            }
        } else {
            setVelocityX(velX);
            setVelocityY(0);
        }
    }

   // Per-frame update, dispatched on the unit kind; always returns -99.
   private int tick() {
      // Flag 32768 skips every per-kind update.
      if(this.hasFlag(32768)) {
         return -99;
      }

      switch(this.kind) {
      case 0:
         if(this.params[13] == 1) {
            int[] area;
            (area = new int[4])[0] = this.params[9] + this.pixelX;
            area[1] = this.params[10] + this.pixelY;
            area[2] = area[0] + this.params[11];
            area[3] = area[1] + this.params[12];
            if(rectsOverlap(area, player.bounds)) {
               if(!this.hasFlag(128)) {
                  this.setFlag(128);
                  this.playAnimation(this.params[14], 2);
               }
            } else {
               this.clearFlag(128);
            }

            // When the entry animation params[14] has finished, the unit returns to its base
            // animation params[6].
            if(this.isAnimationDone() && this.animator.getSequence() == this.params[14]) {
               this.playAnimation(this.params[6], 0);
            }
         } else if(this.params[13] == 2) {
            this.tryPush(player);

            for(Cleanup unit = firstUnit; unit != null; unit = unit.nextUnit) {
               // Only the first kind 6 unit carrying flag 4096 that overlaps is switched per tick.
               // Skipping units already in 1027 keeps one from being restarted.
               if(unit.hasFlag(4096) && unit.kind == 6 && unit.state != 1027 && rectsOverlap(unit.bounds, this.bounds)) {
                  unit.transitionState(0, 1027, 0);
                  break;
               }
            }
         }
         break;
      case 1:
      case 2:
         this.updateBehavior();
         break;
      case 3: {
         Cleanup self = this;
         switch(this.params[8]) {
         case 0:
         default:
            break;
         case 1: {
            Cleanup target = findSprite(self.params[11], false);
            boolean targetIsHeroB = false;
            if(target != null && target.isHeroB()) {
               targetIsHeroB = true;
            }

            if(target == null) {
               target = player;
            }

            // Flag 128 latches "currently overlapping", so entry and exit actions run once per
            // contact rather than on every tick.
            if(rectsOverlap(self.bounds, target.bounds)) {
               if(targetIsHeroB && target == player) {
                  // Only hero B as the target gets this extra flag. It is cleared again on exit only
                  // when flag 128 had been set.
                  target.setExtraFlag(1073741824);
               }

               if(!self.hasFlag(128)) {
                  self.setFlag(128);
               }

               // Bits of params[12] select which edges block crossing: 1 is the left edge, 4 the
               // right, 2 the top and 8 the bottom. The target is snapped onto the edge only when
               // it is on the outside now and its previous position lies at or beyond the edge. For
               // example, with bounds[0] = 100, posX at pixel 98 and prevPosX at 102, posX becomes 100.
               if((self.params[12] & 1) != 0 && Engine.toInt(target.posX) < self.bounds[0] && Engine.toInt(target.prevPosX) >= self.bounds[0]) {
                  target.posX = Engine.toFixed(self.bounds[0]);
               }

               if((self.params[12] & 4) != 0 && Engine.toInt(target.posX) > self.bounds[2] && Engine.toInt(target.prevPosX) <= self.bounds[2]) {
                  target.posX = Engine.toFixed(self.bounds[2]);
               }

               if((self.params[12] & 2) != 0) {
                  // In top-down mode the target's hitBox is measured instead of its bounds.
                  int[] box = this.isTopDownMode() ? target.hitBox : target.bounds;
                  // box[1] - box[3] is minus the box height, so this tests the top of the target's
                  // box against this unit's top edge. posY is then set so that box top sits
                  // exactly on bounds[1].
                  if(Engine.toInt(target.posY) + box[1] - box[3] < self.bounds[1] && Engine.toInt(target.prevPosY) + box[1] - box[3] >= self.bounds[1]) {
                     target.posY = Engine.toFixed(self.bounds[1] - (box[1] - box[3]));
                  }
               }

               if((self.params[12] & 8) != 0 && Engine.toInt(target.posY) > self.bounds[3] && Engine.toInt(target.prevPosY) <= self.bounds[3]) {
                  target.posY = Engine.toFixed(self.bounds[3]);
               }
            } else if(self.hasFlag(128)) {
               self.clearFlag(128);
               if(target.hasExtraFlag(1073741824)) {
                  target.clearExtraFlag(1073741824);
               }
            }
            break;
         }
         case 2:
         case 3:
            if(rectsOverlap(self.bounds, cameraTarget.bounds)) {
               if(!self.hasFlag(128)) {
                  cameraZone = self;
                  self.setFlag(128);
                  if(player.hasExtraFlag(16384)) {
                     self.setFlag(16777216);
                  }
               }
            } else if(self.hasFlag(128)) {
               // cameraZone goes back to defaultZone only if this unit still holds it, so a unit that took over
               // in the meantime keeps it.
               if(cameraZone == self) {
                  cameraZone = defaultZone;
               }

               self.clearFlag(128);
            }
         }

         // A params entry of -1 names no sprite. The unit removes itself, and hands cameraZone
         // back to defaultZone, once every named sprite is gone. With both entries -1 this check
         // never runs.
         if((self.params[8] == 3 || self.params[8] == 1) && (self.params[13] != -1 || self.params[14] != -1)) {
            boolean firstGone = true;
            boolean secondGone = true;
            if(self.params[13] != -1) {
               firstGone = false;
               if(findSprite(self.params[13], false) == null) {
                  firstGone = true;
               }
            }

            if(self.params[14] != -1) {
               secondGone = false;
               if(findSprite(self.params[14], false) == null) {
                  secondGone = true;
               }
            }

            if(firstGone && secondGone) {
               cameraZone = defaultZone;
               self.destroy();
            }
         }
         break;
      }
      case 4: {
         Cleanup self = this;
         boolean triggered = false;
         short condition = self.params[8];
         short action = self.params[9];
         switch(condition) {
         case 0:
            if(action == 5) {
               // Action 5 always tests the player. Any other action tests the sprite named in
               // params[11], and if that sprite is absent nothing triggers.
               triggered = rectsOverlap(self.bounds, player.bounds);
            } else {
               Cleanup target = findSprite(self.params[11], false);
               if(target == null) {
                  break;
               }

               triggered = rectsOverlap(self.bounds, target.bounds);
            }

            if(!this.isTopDownMode() && triggered && action == 5) {
               player.setExtraFlag(2);
            }
            break;
         case 1:
            if(findSprite(self.params[11], false) == null) {
               triggered = true;
            }
            break;
         case 2:
            // Conditions 2 and 4 only keep player extra flags in step with overlap. They never set
            // triggered, so these units are never consumed.
            if(rectsOverlap(player.bounds, self.bounds)) {
               player.setExtraFlag(64);
            } else {
               player.clearExtraFlag(64);
            }
            break;
         case 3:
            // The overlap test runs only while the player carries extra flag 16, and the flag is
            // consumed on the triggering tick.
            if(player.hasExtraFlag(16) && (triggered = rectsOverlap(self.bounds, player.bounds))) {
               player.clearExtraFlag(16);
            }
            break;
         case 4:
            if(rectsOverlap(player.bounds, self.bounds)) {
               if(!self.hasFlag(128)) {
                  self.setFlag(128);
                  player.setExtraFlag(4);
               }
            } else if(self.hasFlag(128)) {
               self.clearFlag(128);
               player.clearExtraFlag(4);
               player.hideMarker();
            }
         }

         // Every triggered action ends with destroy, so a trigger fires at most once.
         if(triggered) {
            switch(action) {
            case 0: {
               short scriptId;
               int slot;
               // A script already known is started if its position is negative, otherwise it is
               // marked with flag 2. An unknown id is added instead.
               if((slot = GameScreen.findScript(scriptId = self.params[13])) >= 0) {
                  if(GameScreen.scriptPositions[slot] < 0) {
                     GameScreen.runScript(slot);
                  } else {
                     GameScreen.scriptFlags[slot] |= 2;
                  }
               } else {
                  GameScreen.addScript(scriptId);
               }
               break;
            }
            case 1:
               if(self.params[13] != -1) {
                  Cleanup target = findSprite(self.params[13], false);
                  if(target != null) {
                     target.activate();
                  }

                  if(target == null) {
                     break;
                  }

                  // Only a target that was found gets activeRange 2. Kind 39 targets are also
                  // moved to the player's y and restarted from params[7].
                  target.activeRange = 2;
                  if(target.kind == 39) {
                     target.setPosition(target.posX, player.posY);
                     target.setTimer(target.params[7]);
                     if(target.params[8] == 2) {
                        target.transitionState(0, 1005, 0);
                     } else {
                        target.transitionState(0, 1002, 0);
                     }
                  }
               }

               if(self.params[14] != -1) {
                  Cleanup target = findSprite(self.params[14], false);
                  if(target != null) {
                     target.activate();
                  }

                  if(target != null) {
                     target.activeRange = 2;
                  }
               }
               break;
            case 2: {
               Cleanup target;
               if(self.params[13] != -1 && (target = findSprite(self.params[13], false)) != null) {
                  if(target.kind == 39) {
                     target.setExtraFlag(1);
                  } else {
                     target.resetFlags();
                  }
               }

               Cleanup second;
               if(self.params[14] != -1 && (second = findSprite(self.params[14], false)) != null) {
                  second.resetFlags();
               }
               break;
            }
            case 5:
               player.linkedUnit = findSprite(self.params[13], false);
               GameScreen.screenMode = 3;
               break;
            case 7:
               if(playerHealth > 0) {
                  player.applyEffect(4, self);
                  player.setFacingLeft(self.isFacingLeft());
               }
               break;
            default:
               break;
            }

            self.destroy();
         }
         break;
      }
      case 6:
         this.decideAction();
         break;
      case 7: {
         Cleanup self = this;
         switch(this.state) {
         case 1000:
            if(rectsOverlap(player.bounds, self.bounds) && player.hasExtraFlag(16) && player.stateGroup != 131072) {
               self.transitionByKey(-1, 0);
            }

            self.pushOther(heroA);
            if(cameraTarget == self && player.linkedUnit != null && player.linkedUnit.state == 1005) {
               self.transitionState(0, 1001, 0);
            }
            break;
         case 1001:
            if(self.hasFlag(4096)) {
               if(self.isAnimationDone()) {
                  self.transitionState(0, 1006, 0);
               } else {
                  self.pushOther(heroA);
               }
            }
            break;
         case 1006:
            if(cameraTarget != player) {
               cameraTarget = player;
               cameraZone.setFlag(67108864);
               player.clearExtraFlag(2);
            }
            break;
         default:
            break;
         }
         break;
      }
      case 8: {
         Cleanup self = this;
         switch(this.state) {
         case 1004:
         case 1009:
            if(player.state == 48 && player.linkedUnit != null) {
               if(rectsOverlap(self.bounds, player.linkedUnit.bounds)) {
                  self.transitionState(0, self.state == 1009 ? 1010 : 1007, 0);
               }
            } else {
               self.tryAttack(player);
            }

            // Subtraction binds before the shift, so this is three quarters of the unit's height.
            // A height of 40 gives (40 >> 2) * 3 = 30. The player is pushed only when their y lies
            // within that distance.
            if(!player.hasExtraFlag(128) && Math.abs(player.pixelY - self.pixelY) <= (self.bounds[3] - self.bounds[1] >> 2) * 3) {
               self.pushOther(player);
            }

            self.carryOther(player);
            break;
         default:
            break;
         }
         break;
      }
      case 10: {
         Cleanup self = this;
         switch(this.state) {
         case 1000:
            if(rectsOverlap(self.bounds, player.bounds)) {
               if(self.animator.getSequence() == 11) {
                  self.transitionState(0, 1004, 0);
               } else if(self.animator.getSequence() == 10) {
                  self.transitionState(0, 1003, 0);
               } else if(self.animator.getSequence() == 1) {
                  self.transitionState(0, 1002, 0);
               } else {
                  self.transitionState(0, 1001, 0);
               }
            }
            break;
         case 1001:
         case 1008:
            if(self.counters[3] != 5) {
               self.setVelocityY(Config.FLOAT_SPEED);
            }

            ++self.attackCharge;
            // While counters[3] is 5, a unit is spawned each time the timer expires, 50 apart, up
            // to 10 in all, as counted by counters[2].
            if(self.counters[3] == 5 && self.countDownTimer() && self.counters[2] < 10) {
               self.timer = 50L;
               makeUnit(16, dropSequences[4], self.pixelX, self.bounds[1], 0, 0, 0).transitionState(0, 1003, 0);
               ++self.counters[2];
            }

            // Once attackCharge passes 10 ticks, state 1008 jumps back to (params[2], params[3])
            // and continues as 1009. State 1001 disappears unless it is still spawning.
            if(self.attackCharge > 10) {
               if(self.state == 1008) {
                  self.posX = Engine.toFixed(self.params[2]);
                  self.posY = Engine.toFixed(self.params[3]);
                  self.transitionState(0, 1009, 0);
               } else if(self.counters[3] != 5 || self.counters[2] >= 10) {
                  self.destroy();
               }
            }
            break;
         case 1002: {
            // The target is a fixed offset from the camera, so it moves with scrolling.
            int dx = Engine.toFixed(cameraX + Config.COLLECT_TARGET_X) - self.posX;
            int dy = Engine.toFixed(cameraY + 75) - self.posY;
            int distance;
            // Closer than one scaled step counts as arrival. Otherwise distance is at least that
            // step, and the velocity has length HOMING_SPEED in the direction of (dx, dy).
            if((distance = this.approxDistance(dx, dy)) < scaleByFrameTime(Config.HOMING_SPEED)) {
               player.setExtraFlag(16);
               self.destroy();
            } else {
               self.velX = Engine.div(Engine.mul(Config.HOMING_SPEED, dx), distance);
               self.velY = Engine.div(Engine.mul(Config.HOMING_SPEED, dy), distance);
            }
            break;
         }
         default:
            break;
         }
         break;
      }
      case 15: {
         Cleanup self = this;
         if(this.hasFlag(16384)) {
            if(self.animator.getSequence() != 6 && self.animator.getSequence() != 25) {
               if(self.state == 1000) {
                  if(!self.hasFlag(32)) {
                     if(self.linkedUnit.state != 1004 || player.hasExtraFlag(65536)) {
                        self.setFlag(32);
                     }
                  } else if(self.linkedUnit.state == 1004 && !player.hasExtraFlag(65536)) {
                     self.posX = self.linkedUnit.posX;
                     self.posY = Engine.toFixed(self.linkedUnit.bounds[1] - 15);
                     self.clearFlag(32);
                  }
               } else if(self.hasExtraFlag(1)) {
                  self.setPosition(self.linkedUnit.posX, Engine.toFixed(self.linkedUnit.bounds[1] + self.health));
               }
            } else {
               // During sequences 6 and 25 the unit rides on the player, at their top edge or, for
               // 25, at their position. When the timer runs out, playerMarker is cleared along with
               // the unit.
               self.posX = player.posX;
               self.posY = Engine.toFixed(player.bounds[1]);
               if(self.animator.getSequence() == 25) {
                  self.posY = player.posY;
               }

               if(self.countDownTimer()) {
                  self.destroy();
                  playerMarker = null;
               }
            }
         } else if(self.params[7] == 0) {
            if(rectsOverlap(self.bounds, player.bounds)) {
               self.clearFlag(32);
            } else {
               self.setFlag(32);
            }

            if(self.params[12] != -1 && findSprite(self.params[12], false) == null) {
               self.destroy();
            }
         } else if(self.params[7] == 1 && rectsOverlap(self.bounds, player.bounds)) {
            self.destroy();
         }
         break;
      }
      case 16: {
         Cleanup self = this;
         switch(this.state) {
         case 1000:
            // Addition binds before >>, so this compares against the vertical midpoint of the
            // player's bounds. The radius is 45 pixels, converted with toFixed to match posX and
            // posY.
            if(this.approxDistance(self.posX - player.posX, self.posY - Engine.toFixed(player.bounds[1] + player.bounds[3] >> 1)) < Engine.toFixed(45)) {
               self.transitionState(0, 1004, 0);
            }
            break;
         case 1001:
            ++bonusCount;
            ++bonusTotal;
            // bonusCount rolls over every 100 pickups into one coin, and coins never exceed 99. bonusTotal
            // keeps counting without limit.
            if(bonusCount >= 100) {
               bonusCount = 0;
               ++coins;
               if(coins > 99) {
                  coins = 99;
               }
            }

            self.destroy();
            break;
         case 1002:
            self.velY += Config.GRAVITY;
            if(self.velY > Config.MAX_FALL_SPEED) {
               self.velY = Config.MAX_FALL_SPEED;
            }

            // While falling below the floor y in counters[2], a drop faster than three times
            // GRAVITY bounces back at half speed with half the horizontal speed. A slower drop
            // settles on the floor. counters[1] counts the bounces.
            if(self.velY >= 0) {
               if(self.posY > self.counters[2]) {
                  if(self.velY > Config.GRAVITY * 3) {
                     self.velY = -self.velY / 2;
                     self.velX /= 2;
                     ++self.counters[1];
                  } else {
                     self.velY = 0;
                     self.velX = 0;
                     self.posY = self.counters[2];
                     self.transitionState(0, 1000, 0);
                     if(this.isTopDownMode()) {
                        self.setFlag(4);
                     }
                  }
               }

               // Only after two bounces can the pickup be drawn in by player proximity.
               if(self.counters[1] >= 2 && this.approxDistance(self.posX - player.posX, self.posY - Engine.toFixed(player.bounds[1] + player.bounds[3] >> 1)) < Engine.toFixed(45)) {
                  self.transitionState(0, 1004, 0);
               }
            }
            break;
         case 1003: {
            int dx = player.posX - self.posX;
            int dy = Engine.toFixed(player.bounds[1] + player.bounds[3] >> 1) - self.posY;
            int distance = this.approxDistance(dx, dy);
            self.velX = Engine.div(Engine.mul(Config.PICKUP_SPEED, dx), distance);
            self.velY = Engine.div(Engine.mul(Config.PICKUP_SPEED, dy), distance);
            if(distance < scaleByFrameTime(Config.PICKUP_SPEED)) {
               self.stop();
               self.transitionState(0, 1001, 0);
               // removedCount indexes the 400-slot removedIds and is advanced here, so it must be below
               // 400 when a pickup arrives.
               removedIds[removedCount++] = (short)self.unitId;
            } else {
               self.velX = Engine.div(Engine.mul(Config.PICKUP_SPEED, dx), distance);
               self.velY = Engine.div(Engine.mul(Config.PICKUP_SPEED, dy), distance);
            }
            break;
         }
         case 1004:
            if(GameScreen.frozen) {
               self.release(false);
            } else {
               int dx = player.posX - self.posX;
               int dy = Engine.toFixed(player.bounds[1] + player.bounds[3] >> 1) - self.posY;
               int distance = this.approxDistance(dx, dy);
               self.velX = Engine.div(Engine.mul(Config.PICKUP_SPEED, dx), distance);
               self.velY = Engine.div(Engine.mul(Config.PICKUP_SPEED, dy), distance);
               if(rectsOverlap(self.bounds, player.bounds)) {
                  self.transitionState(0, 1001, 0);
               }
            }
            break;
         default:
            break;
         }
         break;
      }
      case 18: {
         Cleanup self = this;
         // Extra flag 4 stops the spawner entirely. It is set only when the spawner runs out while
         // holding extra flag 2.
         if(!this.hasExtraFlag(4)) {
            // State 0 is a start delay that counts down by the frame time. params[12] then becomes
            // the interval between spawns.
            if(self.state == 0) {
               self.timer -= Engine.elapsed;
               if(self.timer < 0L) {
                  self.timer = self.params[12];
                  self.state = 1;
               }
            } else if(self.state == 1) {
               // A child that has gained flag 8192 no longer counts as linked, which allows the
               // next spawn.
               if(self.linkedUnit != null && self.linkedUnit.hasFlag(8192)) {
                  self.linkedUnit = null;
               }

               // Flag 16777216 marks the spawn count as reached. The spawner waits until its last
               // linked child is gone before going dormant or removing itself.
               if(self.hasFlag(16777216) && self.linkedUnit == null) {
                  if(self.hasExtraFlag(2)) {
                     self.setExtraFlag(4);
                     self.clearFlag(16777216);
                     self.counters[0] = 0;
                  } else {
                     self.destroy();
                  }
               } else {
                  boolean spawn = false;
                  // params[11] chooses the pacing. 0 spawns on a timer. 2 spawns on a timer that
                  // only runs while no child is linked. Any other value spawns as soon as no child
                  // is linked.
                  if(self.params[11] == 0) {
                     self.timer += Engine.elapsed;
                     if(self.timer > self.params[12]) {
                        spawn = true;
                        self.timer = 0L;
                        ++self.counters[0];
                        // params[13] is the spawn limit, and -1 means unlimited.
                        if(self.counters[0] >= self.params[13] && self.params[13] != -1) {
                           self.setFlag(16777216);
                        }
                     }
                  } else if(self.params[11] == 2) {
                     if(self.linkedUnit == null) {
                        self.timer += Engine.elapsed;
                        if(self.timer > self.params[12]) {
                           spawn = true;
                           self.timer = 0L;
                           ++self.counters[0];
                           if(self.counters[0] >= self.params[13] && self.params[13] != -1) {
                              self.setFlag(16777216);
                           }
                        }
                     } else {
                        self.timer = 0L;
                     }
                  } else if(self.linkedUnit == null) {
                     spawn = true;
                     ++self.counters[0];
                     if(self.counters[0] >= self.params[13] && self.params[13] != -1) {
                        self.setFlag(16777216);
                     }
                  }

                  if(spawn) {
                     Cleanup spawned;
                     if(self.params[10] == 1) {
                        // The spawned units are stacked 15 pixels apart above each other from the
                        // player's top edge.
                        int count = Engine.random(0, 5);
                        int spawnX = cameraX + Config.SPAWN_OFFSET_X;
                        int spawnY = player.bounds[1];

                        for(int index = 0; index < count; ++index) {
                           (spawned = makeUnit(21, 74, spawnX, spawnY + index * 15, 0, 0, 0)).setFacingLeft(true);
                           spawned.transitionState(0, 1000, 0);
                        }
                     } else if(self.params[10] == 6) {
                        (spawned = makeUnit(50, 170, self.pixelX, self.pixelY, 0, 0, 17)).playAnimation(170, 0);
                        spawned.setFlag(256);
                        spawned.transitionState(rowOf(38), 1);
                        self.linkedUnit = spawned;
                     } else if(self.params[10] == 0) {
                        (spawned = makeUnit(6, 0, self.pixelX, self.pixelY, 0, 0, 15)).params[7] = (short)(self.pixelX - 100);
                        spawned.params[8] = (short)(self.pixelX + 100);
                        spawned.params[9] = 2000;
                        spawned.params[10] = 2000;
                        spawned.setFacingLeft(spawned.posX > player.posX);
                        spawned.setExtraFlag(512);
                        spawned.counters[2] = Config.SPAWN_OFFSET_X;
                        self.linkedUnit = spawned;
                        spawned.params[11] = self.params[21];
                     } else if(self.params[10] == 2) {
                        (spawned = makeUnit(29, 0, self.pixelX, self.pixelY, 0, 0, 9)).transitionState(rowOf(21), 0);
                        spawned.setVelocityX(Engine.toFixed(self.params[14]));
                        spawned.setVelocityY(Engine.toFixed(self.params[15]));
                        spawned.setFlag(256);
                     } else if(self.params[10] == 3) {
                        (spawned = makeUnit(41, 45, self.pixelX, self.pixelY, 0, 0, 13)).drawLayer = 101;
                        spawned.facing = self.hasExtraFlag(1) ? 4 : 0;
                        spawned.setFlag(256);
                        spawned.params[7] = self.params[14];
                        spawned.params[8] = self.params[15];
                        // Values 7 and 9 in params[10] route these kind 41 units to updateDrop and
                        // updateState in this method.
                        spawned.params[10] = 7;
                        spawned.playAnimation(45, 0);
                        spawned.transitionState(rowOf(31), 1);
                        // Its first updateDrop tests the tile at its centre, so it gets its bounds
                        // now.
                        spawned.updateBounds();
                        // With extra flag 2 the child is not linked, so pacing modes that wait for
                        // the linked child do not wait for it.
                        if(!self.hasExtraFlag(2)) {
                           self.linkedUnit = spawned;
                        }
                     } else if(self.params[10] == 4) {
                        (spawned = makeUnit(27, self.params[17], self.pixelX, self.pixelY, 0, 0, 17)).setFlag(256);
                        spawned.setExtraFlag(4096);
                        spawned.transitionState(rowOf(19), 1);
                        spawned.params[10] = self.params[20];
                     } else if(self.params[10] == 5) {
                        (spawned = makeUnit(41, 65, self.pixelX, self.pixelY, 0, 0, 17)).playAnimation(65, 0);
                        spawned.setFlag(256);
                        spawned.setExtraFlag(4096);
                        spawned.transitionState(rowOf(31), 1);
                        spawned.params[13] = self.params[20];
                        // The mover follows its waypoints: no target unit.
                        spawned.params[7] = -1;
                        spawned.playAnimation(self.params[17], 0);
                        spawned.params[10] = 9;
                     }
                  }
               }
            } else {
               self.clearFlag(128);
            }
         }
         break;
      }
      case 21: {
         Cleanup self = this;
         switch(this.state) {
         case 1000:
         case 1001:
            if(rectsOverlap(self.attackBox, player.bounds)) {
               // The effect is skipped while the player has extra flag 128 or 256, but the
               // projectile ends its state either way.
               if(!player.hasExtraFlag(128) && !player.hasExtraFlag(256)) {
                  player.applyEffect(1, self);
               }

               self.transitionByKey(-1, 0);
               break;
            }

            if(player.linkedUnit != null && rectsOverlap(self.attackBox, player.linkedUnit.bounds)) {
               self.transitionByKey(-1, 0);
               break;
            }

            if(this.isTopDownMode() && self.stateGroup == 393216) {
               // Tile coordinates are positions divided by 12. In top-down mode with stateGroup 393216
               // only tile 2 stops the projectile. Otherwise any nonzero tile except 4 and 8 stops
               // it.
               if(tileAt(self.pixelX / 12, self.pixelY / 12) == 2) {
                  self.transitionByKey(-1, 0);
               }
            } else if(tileAt(self.pixelX / 12, self.pixelY / 12) >= 1 && tileAt(self.pixelX / 12, self.pixelY / 12) != 8 && tileAt(self.pixelX / 12, self.pixelY / 12) != 4) {
               self.transitionByKey(-1, 0);
            }

            if(self.state == 1001) {
               self.setVelocityY(self.velY + Config.PROJECTILE_GRAVITY);
            }
            break;
         default:
            break;
         }
         break;
      }
      case 24:
         if(this.state == 1000) {
            this.pushOther(player);
         }
         break;
      case 34:
      case 43:
      case 46:
      case 62:
      case 64:
         this.tryAttack(player);
         break;
      case 23:
      case 37:
      case 63:
         this.tryPush(player);
         break;
      case 26: {
         Cleanup self = this;
         if(this.isTopDownMode()) {
            self.stateGroup = 393216;
            self.updateTiles();
            if(self.state != 1000 && self.state != 1001 && self.state != 1003 && self.state != 1007 && self.state != 1008 && self.state != 1032) {
               if(self.state == 1031) {
                  self.dodgeIncoming();
               } else if(self.state == 1005 && self.countDownTimer()) {
                  self.transitionState(0, 1032, 0);
               }
            } else {
               self.decideAction();
            }

            if(self.state == 1000 || self.state == 1001 || self.state == 1005) {
               self.tryAttack(player);
            }

            if(self.state != 1007 && self.state != 1008) {
               self.pushOther(player);
            }

            if(self.state == 1002 || self.state == 1006) {
               self.applyMove(Config.WALK_SPEED, self.facing);
               self.dodgeIncoming();
            }
         } else {
            switch(self.state) {
            case 1008:
            case 1011: {
               int[] area = new int[4];
               // The player's box is tested half a frame's fall lower, so a fast fall cannot pass
               // through. Landing also needs downward motion and the player's x strictly inside
               // this unit's span.
               int drop = Engine.toInt(scaleByFrameTime(player.velY)) >> 1;
               area[0] = player.bounds[0];
               area[1] = player.bounds[1] + drop;
               area[2] = player.bounds[2];
               area[3] = player.bounds[3] + drop;
               if(rectsOverlap(self.bounds, area) && player.velY > 0 && player.pixelX > self.bounds[0] && player.pixelX < self.bounds[2]) {
                  self.transitionByKey(-1, 0);
                  // The player is snapped to the horizontal centre, one pixel below this unit's
                  // top edge.
                  player.pixelX = self.bounds[0] + self.bounds[2] >> 1;
                  player.pixelY = self.bounds[1] + 1;
                  player.setPosition(Engine.toFixed(player.pixelX), Engine.toFixed(player.pixelY));
                  player.transitionState(131072, 109, 0);
               }
               break;
            }
            default:
               break;
            }
         }
         break;
      }
      case 27: {
         Cleanup self = this;
         switch(this.state) {
         case 1000:
         case 1003:
            if((self.extraFlags & 2) == 0) {
               self.tryLand(1);
            } else if(self.countDownTimer()) {
               self.timer = 1000L;
               self.transitionByKey(-1, 0);
            }
            break;
         case 1001:
         case 1004:
            self.tryLand(0);
            if(self.countDownTimer()) {
               self.transitionByKey(-1, 0);
            }
            break;
         case 1002:
            if(self.isAnimationDone()) {
               if(player.capturedBy == self) {
                  player.capturedBy = null;
               }

               self.destroy();
            }
            break;
         case 1006:
            if(self.countDownTimer()) {
               self.transitionByKey(-1, 0);
            }
            break;
         case 1016:
         case 1017:
         case 1018:
         case 1019:
         case 1021:
            if(self.params[11] >= 0) {
               self.followWaypoints();
            }

            self.updateBounds();
            if(self.tryLand(0) && self.countDownTimer() && self.params[11] == -1) {
               self.params[11] = 0;
            }

            if(self.hasExtraFlag(4096) && self.params[10] <= 0) {
               self.transitionState(0, 1028, 0);
            }

            if(self.state == 1021 && player.capturedBy != self && player.pixelY > self.bounds[1]) {
               self.pushOther(player);
            }
            break;
         case 1020: {
            if(self.params[11] == 0) {
               self.transitionState(0, 1021, 0);
            } else if(self.tryLand(0) && self.params[11] == -1) {
               self.params[11] = 0;
               self.transitionState(0, 1021, 0);
            }

            Cleanup trigger;
            if((trigger = findSprite(self.params[17], false)) != null && trigger.state == 1005) {
               self.params[11] = 0;
            }
            break;
         }
         case 1022:
         case 1026:
            self.tryLand(0);
            if(self.countDownTimer()) {
               self.transitionByKey(-1, 0);
            }
            // falls through
         case 1023:
         case 1024:
         case 1025:
            // The capture ends only once the player no longer overlaps. The player must also be at
            // or below this unit, outside its x span, or in stateGroup other than 65536.
            if(player.capturedBy != null && player.capturedBy == self && !rectsOverlap(player.bounds, self.bounds)
                  && (player.pixelY >= self.pixelY || player.pixelX < self.bounds[0] || player.pixelX > self.bounds[2] || player.stateGroup != 65536)) {
               player.capturedBy = null;
            }
            break;
         case 1027: {
            int cosValue = Engine.cos(Engine.toAngle(self.counters[9]));
            int sinValue = Engine.sin(Engine.toAngle(self.counters[9]));
            // The position lies on a circle around (counters[6], counters[7]) with radius
            // params[15]. The trig results are divided by 256 via the shift. Because y is
            // subtracted, an angle of -90 puts the unit below the pivot, as velY grows positive
            // while falling.
            self.pixelX = self.counters[6] + (self.params[15] * cosValue >> 8);
            self.pixelY = self.counters[7] - (self.params[15] * sinValue >> 8);
            // These velocities are derived from this tick's displacement only so that tryLand sees
            // motion. They are zeroed right after, so the position assignments drive the movement.
            self.setVelocityX(Config.VELOCITY_SCALE * (Engine.toFixed(self.pixelX) - self.posX));
            self.setVelocityY(Config.VELOCITY_SCALE * (Engine.toFixed(self.pixelY) - self.posY));
            self.posX = Engine.toFixed(self.pixelX);
            self.posY = Engine.toFixed(self.pixelY);
            if(self.countDownTimer()) {
               if(self.counters[8] == 0) {
                  self.counters[9] -= 5;
                  // The angle swings between -90 - params[14] and -90 + params[14] in 5-degree
                  // steps, one step each time the timer runs out. With params[14] = 30 it falls to
                  // -120, is clamped there and counters[8] flips to 1. It then rises until above
                  // -60, is clamped to -60 and flips back to 0.
                  if(Engine.abs(self.counters[9] + 90) > self.params[14]) {
                     self.counters[9] = -self.params[14] - 90;
                     self.counters[8] = 1;
                  }
               } else if(self.counters[8] == 1) {
                  self.counters[9] += 5;
                  if(90 - Engine.abs(self.counters[9]) > self.params[14]) {
                     self.counters[9] = self.params[14] - 90;
                     self.counters[8] = 0;
                  }
               }

               self.timer = 30L;
            }

            self.tryLand(0);
            self.setVelocityX(0);
            self.setVelocityY(0);
            break;
         }
         case 1028:
            if(self.isAnimationDone() && player.capturedBy == self) {
               player.capturedBy = null;
            }
            break;
         case 1029:
            self.tryLand(0);
            break;
         case 1030: {
            Cleanup trigger;
            if((trigger = findSprite(self.params[17], false)) != null && trigger.state == 1005) {
               self.transitionState(0, 1031, 0);
            }
            break;
         }
         case 1031:
         case 1032:
         case 1033:
            self.tryLand(0);
            break;
         default:
            break;
         }
         break;
      }
      case 28: {
         Cleanup self = this;
         switch(this.state) {
         case 1003:
            if(rectsOverlap(player.bounds, self.bounds)) {
               self.showMarker(self, 1);
               player.linkedUnit = self;
            } else {
               self.hideMarker();
               if(player.linkedUnit == self) {
                  player.linkedUnit = null;
               }
            }
            break;
         case 1004:
            self.timer -= Engine.elapsed;
            if(self.timer < 0L) {
               self.timer = 0L;
            }

            // Above 10000 the hold completes: the timer restarts, and cameraTarget passes to the
            // unit named in params[7]. At 0 the unit reverts to 1003.
            if(self.timer > 10000L) {
               self.setExtraFlag(2);
               self.state = 1005;
               self.playAnimation(5, 0);
               self.timer = 0L;
               self.hideMarker();
               cameraTarget = findSprite(self.params[7], false);
               cameraZone.setFlag(67108864);
               player.setExtraFlag(2);
               player.playAnimation(49, -10001);
               player.setStateKey(65536, 0);
            } else if(self.timer == 0L) {
               self.playAnimation(5, 0);
               self.state = 1003;
               player.playAnimation(49, -10001);
               player.setStateKey(65536, 0);
            } else if(self.isAnimationDone()) {
               self.playAnimation(firePressed ? 6 : 7, 0);
            }
            break;
         default:
            break;
         }
         break;
      }
      case 29:
         this.handleAction();
         break;
      case 30:
         if(this.params[7] != 2 && this.params[7] != 3) {
            this.updateHangLine();
         } else {
            this.updateCatch();
         }
         break;
      case 31: {
         Cleanup self = this;
         // A unit with flag 4 updates only in top-down mode, and one without it only outside top-down
         // mode.
         if(this.hasFlag(4) == this.isTopDownMode()) {
            if(self.state == 1001) {
               if(!player.hasExtraFlag(128) && player.pixelY >= self.bounds[1] + self.bounds[3] >> 1) {
                  self.pushOther(player);
               }

               self.carryOther(player);
               self.tryPush(player);
               if(player.hasExtraFlag(128) && self.tryAttack(player)) {
                  break;
               }

               for(Cleanup agent = firstAgent; agent != null; agent = agent.nextAgent) {
               }
            } else if(self.state == 1002 && self.isAnimationDone()) {
               self.destroy();
            }
         }
         break;
      }
      case 35:
         this.updateWarp();
         break;
      case 39:
         this.updateApproach();
         break;
      case 40: {
         Cleanup self = this;
         // State 1003 is the only one that skips keepInPlayArea.
         if(this.state != 1003) {
            self.keepInPlayArea();
         }

         switch(self.state) {
         case 1000:
            if(collidesWith(self, player)) {
               self.transitionState(0, 1001, 0);
            }
            break;
         case 1003:
            if(rectsOverlap(self.bounds, player.bounds)) {
               self.transitionState(0, 1002, 0);
            }
            break;
         default:
            break;
         }
         break;
      }
      case 41:
         if(this.params[10] == 7) {
            this.updateDrop();
         } else if(this.params[10] == 11) {
            this.updateGroup();
         } else {
            this.updateState();
         }
         break;
      case 42:
         this.updateTrigger();
         break;
      case 47:
         this.updateHoldZone();
         break;
      case 48:
         this.updateZone();
         break;
      case 49:
         if(this.params[6] == 53) {
            this.health += this.params[7];
            // Adding 360 before the modulo keeps a negative step from leaving a negative angle.
            // For example, 5 plus a step of -10 gives -5, which wraps to 355. This only works
            // while the per-tick step in params[7] is no smaller than -360.
            this.health = (this.health + 360) % 360;
            int cosValue = Engine.cos(Engine.toAngle(this.health));
            int sinValue = Engine.sin(Engine.toAngle(this.health));
            // both direction components packed into one int
            this.facing = (cosValue & 0xffff) << 16 | sinValue & 0xffff;
            int startX = this.pixelX;
            int startY = this.pixelY;
            // The shifts by 8 treat the sine and cosine values as scaled by 256. Each of the
            // params[8] segments then adds 12 pixels along the direction, and a fixed 28 is added
            // on top. With cosValue 256 and params[8] = 3, endX = pixelX + 36 + 28 = pixelX + 64.
            int endX = this.pixelX + this.params[8] * (cosValue * 12 >> 8) + (cosValue * 28 >> 8);
            int endY = this.pixelY + this.params[8] * (sinValue * 12 >> 8) + (sinValue * 28 >> 8);
            if(this.attackBox == null) {
               this.attackBox = new int[4];
            }

            // With flag 4 the box spans the whole segment from start to end, and line 1093 refines
            // it with an exact line test. Without flag 4 only an 18 by 18 box centred on the tip
            // can hit.
            if(this.hasFlag(4)) {
               this.attackBox[0] = startX < endX ? startX : endX;
               this.attackBox[1] = startY < endY ? startY : endY;
               this.attackBox[2] = startX > endX ? startX : endX;
               this.attackBox[3] = startY > endY ? startY : endY;
            } else {
               this.attackBox[0] = endX - 9;
               this.attackBox[1] = endY - 9;
               this.attackBox[2] = endX + 9;
               this.attackBox[3] = endY + 9;
            }

            // lineIntersectsRect takes the rectangle as x, y, width, height, not as two corners.
            // That is why width and height are derived from player.bounds here.
            if(rectsOverlap(this.attackBox, player.hitBox) && (!this.hasFlag(4) || Engine.lineIntersectsRect(startX, startY, endX, endY, player.bounds[0], player.bounds[1], player.bounds[2] - player.bounds[0], player.bounds[3] - player.bounds[1]) != 0)) {
               this.tryPush(player);
            }
         } else {
            int currentFrame;
            int layer;
            // Frames 5 to 15 use layer 150 and all other frames use 80. resortList runs only when
            // the value stored in drawLayer changes, not on every tick.
            if((layer = (currentFrame = this.animator.getFrame()) >= 5 && currentFrame <= 15 ? 150 : 80) != this.drawLayer) {
               this.drawLayer = layer;
               resortList(this);
            }

            this.tryPush(player);
         }
         break;
      case 50:
         this.updateCarry();
         break;
      case 51: {
         this.followWaypoints();
         this.tryPush(player);
         break;
      }
      case 52:
         this.updateOrbit();
         break;
      case 54:
         this.updateMoving();
         break;
      case 55:
         this.think();
         break;
      case 57:
         this.updatePushBlock();
         break;
      case 61:
         this.updateKind61();
         break;
      case 91:
         this.checkTrigger();
         break;
      default:
         break;
      }

      return -99;
   }

    private static int[] rowOf(int row) {
        return AnimIds.stateTables[row];
    }

    // Clears all input flags
    public static void clearInputFlags() {
        upPressed = false;
        downPressed = false;
        upHeld = false;
        downHeld = false;
        zeroHeld = false;
        zeroPressed = false;
        upLeftPressed = false;
        upRightPressed = false;
        upLeftHeld = false;
        upRightHeld = false;
        leftHeld = false;
        rightHeld = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        fireHeld = false;
        downLeftHeld = false;
        downRightHeld = false;
        downLeftPressed = false;
        downRightPressed = false;
        Engine.resetInput();
    }

    // True while a horizontal key points the way the sprite faces
    private boolean isForwardHeld() {
        if (!isIdle())
            return false;
        boolean flipped = hasFlag(1);
        if ((leftHeld && flipped) || (rightHeld && !flipped))
            return true;
        return false;
    }

    // True while a horizontal key points away from the way the sprite faces
    private boolean isBackHeld() {
        if (!isIdle())
            return false;
        boolean flipped = hasFlag(1);
        if ((leftHeld && !flipped) || (rightHeld && flipped))
            return true;
        return false;
    }

    private static boolean isDownHeld() {
        return downPressed || downHeld || downLeftPressed || downLeftHeld || downRightPressed || downRightHeld;
    }

    private boolean isOnSlipperyTile() {
        if (capturedBy != null)
            return false;
        return tileLeft == 10 || tileRight == 10 || tileTop == 10 || tileBottom == 10;
    }

    /**
     * 7 << 16 is one above the 6 << 16 key used by clearMask and the idle branch.
     */
    private void reset() {
        setStateKey(458752, 100);
        sendCommand(67, facing, 32);
        stop();
        attackCharge = 0;
    }

    // Directions: 0 up, 1 down, 2 left, 3 right, 4..7 diagonals
    private boolean handleMovementInput() {
        // The nesting sets priority when several inputs are held: 5, then 7, 4, 6, then down (1),
        // up (0), left (2), right (3); -1 means nothing is held.
        int target = -1;
        if (!upRightPressed && !upRightHeld) {
            if (!downRightPressed && !downRightHeld) {
                if (!upLeftPressed && !upLeftHeld) {
                    if (!downLeftPressed && !downLeftHeld) {
                        if (!downPressed && !downHeld) {
                            if (!upPressed && !upHeld) {
                                if (!leftPressed && !leftHeld) {
                                    if (!rightPressed && !rightHeld) {
                                        target = -1;
                                    } else {
                                        target = 3;
                                    }
                                } else {
                                    target = 2;
                                }
                            } else {
                                target = 0;
                            }
                        } else {
                            target = 1;
                        }
                    } else {
                        target = 6;
                    }
                } else {
                    target = 4;
                }
            } else {
                target = 7;
            }
        } else {
            target = 5;
        }
        // While the player is held by a kind-29 agent, diagonal input is dropped and treated as no
        // input.
        if (player.capturedBy != null && player.capturedBy.kind == 29 &&
            (target == 5 || target == 4 ||
             target == 7 || target == 6)) {
            target = -1;
        }
        // Counts one step short of the isOnSlipperyTile value 10. Pressing into that side stops the
        // move via reset.
        boolean nearTarget = capturedBy == null && !player.hasExtraFlag(65536) &&
            ((tileLeft == 9 && facing == 2) ||
             (tileRight == 9 && facing == 3) ||
             (tileTop == 9 && facing == 0) ||
             (tileBottom == 9 && facing == 1));
        if (nearTarget && facing == target) {
            reset();
            return false;
        }
        if (hasCommandIn(24)) {
            // Halves speed each frame, rounding toward negative infinity: 7 becomes 4, -7 becomes
            // -3. A speed of 1 stays 1 because 1 >> 1 is 0, so both axes are zeroed only when the
            // animation finishes.
            if (Engine.abs(velX) > 0) velX -= (velX >> 1);
            if (Engine.abs(velY) > 0) velY -= (velY >> 1);
            if (isAnimationDone()) {
                sendCommand(2, facing, 0);
                velY = 0;
                velX = 0;
            }
            return false;
        }
        if (target == -1) {
            boolean adjustDir = false;
            if (capturedBy == null) {
                if (velX < 0 && (tileLeft == 10 || tileLeft == 9)) {
                    facing = 2;
                    adjustDir = true;
                } else if (velX > 0 && (tileRight == 10 || tileRight == 9)) {
                    facing = 3;
                    adjustDir = true;
                } else if (velY < 0 && (tileTop == 10 || tileTop == 9)) {
                    facing = 0;
                    adjustDir = true;
                } else if (velY > 0 && (tileBottom == 10 || tileBottom == 9)) {
                    facing = 1;
                    adjustDir = true;
                }
            }
            // With no input near a blocked side, the sprite turns to face it and coasts down.
            // Command 24 starts only once both axes reach zero.
            if (adjustDir) {
                if (!hasCommandIn(2)) {
                    sendCommand(2, facing, 2);
                    setExtraFlag(1 << 20);
                }
                velX = stepAwayZero(velX, Config.FRICTION, 0, hasFlag(1));
                velY = stepAwayZero(velY, Config.FRICTION, 0, isZero(facing));
                if (velX == 0 && velY == 0) {
                    if (!hasCommandIn(24)) {
                        sendCommand(24, facing, 2);
                        attackCharge = 0;
                    }
                    resetSlide(facing, facing);
                }
                return true;
            }
            stop();
            if (isFidgeting()) {
                stop();
                return true;
            }
            // attackCharge counts frames of held movement. Releasing after more than 10 frames
            // plays command 24, and a shorter hold drops straight to idle.
            if (attackCharge > 10 && !hasExtraFlag(65536)) {
                if (!hasCommandIn(2) && !hasCommandIn(24)) {
                    sendCommand(24, facing, 2);
                    attackCharge = 0;
                }
            } else {
                sendCommand(2, facing, 0);
                setStateKey(6 << 16, 0);
                setVelocityX(0);
                setVelocityY(0);
                resetSlide(facing, facing);
                attackCharge = 0;
            }
        } else {
            int slide = 0;
            timer = 0;
            attackCharge++;
            boolean allowed = false;
            if (target <= 3) {
                // For heroB, counters[3] keeps the last cardinal direction. Diagonals never
                // overwrite it.
                if (isHeroB())
                    counters[3] = target;
                allowed = true;
            } else if ((target == 4 && (facing == 0 || facing == 2)) ||
                       (target == 5 && (facing == 0 || facing == 3)) ||
                       (target == 6 && (facing == 1 || facing == 2)) ||
                       (target == 7 && (facing == 1 || facing == 3))) {
                allowed = false;
            } else {
                allowed = true;
            }
            if (allowed) {
                sendCommand(8, target, 0);
                if (target != facing) {
                    resetSlide(target, facing);
                    // A reversal keeps half the old speed as slide, so velX 8 leaves 4, pushing
                    // against the new direction. Any other turn keeps none.
                    boolean turning180 = (target == 2 && facing == 3) ||
                                         (target == 3 && facing == 2) ||
                                         (target == 0 && facing == 1) ||
                                         (target == 1 && facing == 0);
                    int keptVelX = turning180 ? (Math.abs(velX) >> 1) : 0;
                    int keptVelY = turning180 ? (Math.abs(velY) >> 1) : 0;
                    slideX += hasFlag(1) ? -keptVelX : keptVelX;
                    slideY += isZero(target) ? -keptVelY : keptVelY;
                }
                facing = target;
                if (isOnSlipperyTile()) {
                    if (facing != 2 && facing != 3) {
                        slideY = stepTowardZero(slideY, Config.FRICTION, 0, isZero(facing));
                        slide = slideY;
                    } else {
                        slideX = stepAwayZero(slideX, Config.FRICTION, 0, hasFlag(1));
                        slide = slideX;
                    }
                    // Slide is forced to be zero or negative, so the speed below never exceeds
                    // SLIDE_SPEED.
                    if (slide > 0) slide = -slide;
                }
            } else {
                sendCommand(8, facing, 0);
            }
            if (isOnSlipperyTile()) {
                velX = stepAwayZero(velX, Config.FRICTION, 0, hasFlag(1));
                if (velY != 0)
                    velY = stepTowardZero(velY, Config.FRICTION, 0, velY < 0);
            }
            if (!isOnSlipperyTile()) {
                applyMove(Config.WALK_SPEED, target);
            } else {
                applyMove(Config.SLIDE_SPEED + slide, target);
            }
        }
        return true;
    }

    /**
     * Ties go to the vertical axis: dx 3, dy -3 gives 0.
     */
    private static int compareDirection(int dx, int dy) {
        if (Engine.abs(dx) > Engine.abs(dy)) {
            return dx < 0 ? 2 : 3;
        }
        return dy < 0 ? 0 : 1;
    }

    /**
     * The offset applies only with flag 4. Mode 1 adds 1 and mode 0 adds 2.
     */
    private int adjustForMode(int base, int mode) {
        if (hasFlag(4)) {
            if (mode == 1)
                return base + 1;
            if (mode == 0)
                return base + 2;
        }
        return base;
    }

    /**
     * Directions 2, 4 and 6 set flag 1 and 3, 5 and 7 clear it, so flag 1 means facing left.
     * Vertical moves keep flag 1 and set the facing only from a nonzero velX sign. Any other dir,
     * such as -1, plays nothing.
     */
    private void sendCommand(int cmd, int dir, int arg) {
        if (hasExtraFlag(1 << 16)) {
            if (cmd == 2)
                cmd = hasExtraFlag(1 << 18) ? 150 : 85;
            else if (cmd == 8)
                cmd = hasExtraFlag(1 << 18) ? 153 : 88;
            else if (cmd == 46)
                cmd = hasExtraFlag(1 << 18) ? 159 : 94;
        }
        if (dir == 2 || dir == 4 || dir == 6) {
            playAnimation(cmd, arg);
            setFlag(1);
        } else if (dir == 3 || dir == 5 || dir == 7) {
            playAnimation(cmd, arg);
            clearFlag(1);
        } else if (dir == 1) {
            playAnimation(cmd + 1, arg);
            if (velX < 0)
                setFacingLeft(true);
            else if (velX > 0)
                setFacingLeft(false);
        } else if (dir == 0) {
            playAnimation(cmd + 2, arg);
            if (velX < 0)
                setFacingLeft(true);
            else if (velX > 0)
                setFacingLeft(false);
        }
    }

    private boolean hasCommandIn(int cmd) {
        int seq;
        // Matches the three sequences sendCommand can produce from one base: cmd for sideways and
        // diagonal, cmd + 1 for down and cmd + 2 for up.
        if ((seq = animator.getSequence()) < cmd || seq > cmd + 2)
            return false;
        return true;
    }

    /**
     * Diagonals scale X by 7/10 as a cheap 1/sqrt(2): amount 10 gives 7. Y is read from velX, so
     * it follows whatever the X call just above leaves there; 5 is up-right, 4 up-left, 6
     * down-left, 7 down-right.
     */
    private void applyMove(int amount, int dir) {
        if (dir == 5) {
            setVelocityX(amount * 7 / 10);
            setVelocityY(-velX);
        } else if (dir == 4) {
            setVelocityX(-amount * 7 / 10);
            setVelocityY(velX);
        } else if (dir == 6) {
            setVelocityX(-amount * 7 / 10);
            setVelocityY(-velX);
        } else if (dir == 7) {
            setVelocityX(amount * 7 / 10);
            setVelocityY(velX);
        } else if (dir == 0) {
            if (!isOnSlipperyTile())
                setVelocityX(0);
            setVelocityY(-amount);
        } else if (dir == 1) {
            if (!isOnSlipperyTile())
                setVelocityX(0);
            setVelocityY(amount);
        } else if (dir == 2) {
            setVelocityX(-amount);
            if (!isOnSlipperyTile())
                setVelocityY(0);
        } else if (dir == 3) {
            setVelocityX(amount);
            if (!isOnSlipperyTile())
                setVelocityY(0);
        }
    }

    private boolean isSpecial() {
        return kind == 29;
    }

    // Moves toward (targetX, targetY); returns true once closer than threshold
    private boolean chaseTarget(int targetX, int targetY, int speed, int threshold, int animCode, Cleanup other) {
        int dx = targetX - posX;
        int dy = targetY - posY;
        int diff = approxDistance(dx, dy);
        // The check is strict here, while moveWithin stops on equality too.
        if (diff < threshold) {
            stop();
            return true;
        }

        if (hasFlag(4) && !isSpecial()) {
            int dirToTarget = facing;
            if (other != null)
                dirToTarget = compareDirection(other.posX - posX, other.posY - posY);
            if (dirToTarget != facing)
                facing = dirToTarget;
        }

        if (animCode != -1) {
            if (hasFlag(4) && !isSpecial())
                sendCommand(animCode, facing, 0);
            else
                playAnimation(animCode, 0);
        }

        // Each axis gets speed weighted by its share of diff, so the result points at the target.
        setVelocityX(Engine.div(Engine.mul(speed, dx), diff));
        setVelocityY(Engine.div(Engine.mul(speed, dy), diff));
        return false;
    }

    // Moves toward (targetX, targetY); returns true once within threshold
    private boolean moveWithin(int targetX, int targetY, int speed, int threshold) {
        int dx = targetX - posX;
        int dy = targetY - posY;
        int dist = approxDistance(dx, dy);
        // Reaching the threshold also ends the move.
        if (dist <= threshold) {
            stop();
            return true;
        }
        setFacingLeft(dx < 0);
        if (dx != 0)
            setVelocityX(Engine.div(Engine.mul(speed, dx), dist));
        if (dy != 0)
            setVelocityY(Engine.div(Engine.mul(speed, dy), dist));
        return false;
    }

    // Stop moving
    public final void stop() {
        setVelocityX(0);
        setVelocityY(0);
    }

    /**
     * slideX and slideY are always cleared. Only a real turn on a slippery tile seeds them with
     * plus or minus WALK_SPEED.
     */
    private void resetSlide(int newDir, int oldDir) {
        slideX = 0;
        slideY = 0;
        if (newDir == oldDir)
            return;
        if (isOnSlipperyTile()) {
            slideX = !hasFlag(1) ? Config.WALK_SPEED : -Config.WALK_SPEED;
            slideY = !isZero(newDir) ? Config.WALK_SPEED : -Config.WALK_SPEED;
        }
    }

    private boolean isFidgeting() {
        if (animator.getSequence() == 49 || animator.getSequence() == 50 || animator.getSequence() == 110)
            return true;
        return false;
    }

    private void updateIdle() {
        // The idle timer runs only while the plain idle sequence plays. The fidget sequences 49,
        // 50 and 110 set here are the ones isFidgeting recognizes, which returns the sprite
        // to idle when they end.
        if ((isTopDownMode() && hasCommandIn(2)) || (!isTopDownMode() && animator.getSequence() == 2)) {
            // After more than 4000 accumulated Engine.elapsed, one fidget plays and the count restarts.
            // 49 and 50 are picked roughly half and half.
            if (timer > 4000) {
                if (isThreatened() && player == this && !isTopDownMode())
                    playAnimation(110, 2);
                else if (Engine.random(0, 100) < 50)
                    playAnimation(49, 2);
                else
                    playAnimation(50, 2);
                timer = 0;
            } else {
                timer += Engine.elapsed;
            }
        }
        if (isAnimationDone() && isFidgeting()) {
            if (isTopDownMode())
                sendCommand(2, facing, 0);
            else
                playAnimation(2, 0);
        }
    }

    private void clearMask() {
        setStateKey(6 << 16, 0);
    }

    // Smallest distance ahead of the player to another active kind-29 agent, or -1
    private int findNearestThreat() {
        int minDist = -1;
        int distance = -1;
        for (Cleanup other = firstAgent; other != null; other = other.nextAgent) {
            // Only agents of kind 29 with flag 1 << 12 are counted. The sprite itself, the
            // player's captor and agents in state 1003 are skipped.
            if (other.hasFlag(1 << 12) && other != this && other != player.capturedBy &&
                    other.kind == 29 && other.state != 1003) {
                if ((player.facing == 2 && other.pixelX < player.pixelX) ||
                        (player.facing == 3 && other.pixelX > player.pixelX))
                    distance = Engine.abs(player.pixelX - other.pixelX);
                else if ((player.facing == 0 && other.pixelY < player.pixelY) ||
                        (player.facing == 1 && other.pixelY > player.pixelY))
                    distance = Engine.abs(player.pixelY - other.pixelY);
                if (minDist == -1 || minDist > distance)
                    minDist = distance;
            }
        }
        // A distance of 90 or more counts as no threat and returns -1.
        if (minDist >= 90)
            minDist = -1;
        return minDist;
    }
    
    /**
     * Per-tick state machine. stateGroup selects a group (393216, 524288, 458752, 65536, 131072,
     * 196608, 262144, 327680), and state selects the step within it. setStateKey and
     * transitionState take the group first, then the state.
     */
    private void updateBehavior() {
        // Free movement driven directly by the direction keys.
        if (GameScreen.freeMove) {
            this.velY = 0;
            this.velX = 0;
            // Each direction accepts two key codes. The else chain moves on one axis per tick,
            // with priority left, right, up, down.
            if (Engine.isKeyDown(3) || Engine.isKeyDown(10)) {
                this.posX -= Engine.toFixed(20);
            }
            else if (Engine.isKeyDown(4) || Engine.isKeyDown(12)) {
                this.posX += Engine.toFixed(20);
            }
            else if (Engine.isKeyDown(1) || Engine.isKeyDown(8)) {
                this.posY -= Engine.toFixed(20);
            }
            else if (Engine.isKeyDown(2) || Engine.isKeyDown(14)) {
                this.posY += Engine.toFixed(20);
            }
            // Free-move mode returns here, skipping blocking, state logic and capture release.
            cameraZone.setFlag(16777216);
            return;
        }
        int blocked = 0;
        // Tiles are 12 units wide and high. For example, pixelX = 30 gives tile column 2. Integer
        // division rounds toward zero, so -5 also maps to column 0.
        final int tileX = Cleanup.player.pixelX / 12;
        final int tileY = Cleanup.player.pixelY / 12;
        // Top-down mode blocks on a single tile of value 2 next to the player in the direction of
        // either velocity component. The other mode only checks horizontal motion and needs three
        // stacked tiles (tileY, tileY-1, tileY-2) all equal to 2.
        if (this.isTopDownMode()) {
            if ((Cleanup.player.velX < 0 && tileAt(tileX - 1, tileY) == 2) || (Cleanup.player.velX > 0 && tileAt(tileX + 1, tileY) == 2) || (Cleanup.player.velY < 0 && tileAt(tileX, tileY - 1) == 2) || (Cleanup.player.velY > 0 && tileAt(tileX, tileY + 1) == 2)) {
                blocked = 1;
            }
        }
        else if ((Cleanup.player.velX < 0 && tileAt(tileX - 1, tileY) == 2 && tileAt(tileX - 1, tileY - 1) == 2 && tileAt(tileX - 1, tileY - 2) == 2) || (Cleanup.player.velX > 0 && tileAt(tileX + 1, tileY) == 2 && tileAt(tileX + 1, tileY - 1) == 2 && tileAt(tileX + 1, tileY - 2) == 2)) {
            blocked = 1;
        }
        // The probe is the player's: a partner following its path is not sent back by the player's
        // wall.
        if (Cleanup.player != this) {
            blocked = 0;
        }
        // When blocked, horizontal speed is zeroed. In top-down mode the unit is sent back along the
        // negated velocity of the previous tick. lastVelX and lastVelY hold that previous velX
        // and velY.
        if (blocked != 0) {
            this.setVelocityX(0);
            if (this.isTopDownMode()) {
                this.setVelocityX(-this.lastVelX);
                this.setVelocityY(-this.lastVelY);
            }
        }
        // Saved after the block handling, so the next tick's reversal uses the velocity actually
        // applied this tick.
        this.lastVelX = this.velX;
        this.lastVelY = this.velY;
        // In screen mode 3 the player is steered to linkedUnit and all state handling is skipped.
        if (GameScreen.screenMode == 3 && Cleanup.player == this) {
            if (!this.isTopDownMode()) {
                if (this.stateGroup == 65536 && this.linkedUnit != null) {
                    this.setFacingLeft(this.linkedUnit.posX < this.posX);
                    this.playAnimation(8, 0);
                    this.steerToward(Config.WALK_SPEED, this.linkedUnit.posX, this.linkedUnit.posY);
                    this.dispatchIdle();
                    return;
                }
            }
            else if (this.linkedUnit != null && this.linkedUnit.kind == 20) {
                this.steerToward(Config.WALK_SPEED, this.linkedUnit.posX, this.linkedUnit.posY);
                this.facing = this.compareDirection(this.linkedUnit.posX - this.posX, this.linkedUnit.posY - this.posY);
                this.sendCommand(8, this.facing, 0);
                this.dispatchIdle();
                return;
            }
        }
        // Extra flag 16384 marks cameraZone after tick 15 each tick. It clears itself and extra
        // flag 2 when the countdown reaches 0.
        if (this.hasExtraFlag(16384)) {
            if (GameScreen.tick > 15) {
                Cleanup.cameraZone.setFlag(16777216);
            }
            if (GameScreen.countdown == 0) {
                this.clearExtraFlag(16384);
                this.clearExtraFlag(2);
            }
        }
        // Cases that leave with "break dispatch" skip the shared tail below the switch
        // (tryQueueCombo and the queued-animation handling). Only cases 2, 3 and 4 use a plain
        // break, so only they reach that tail. Changing a break here changes whether a state's
        // animation end is ever processed.
        dispatch: {
            if (this.stateGroup == 393216) {
                // Tile updates run only for the player, and not in state 6.
                if (Cleanup.player == this && this.state != 6) {
                    this.updateTiles();
                }
                switch (this.state) {
                    case 8: {
                        if (this.isAnimationDone()) {
                            this.setStateKey(393216, 0);
                        }
                        break dispatch;
                    }
                    case 52: {
                        if (!Cleanup.fireHeld) {
                            this.setStateKey(393216, 53);
                            this.sendCommand(143, this.facing, 2);
                            this.applyMove(Config.FOLLOW_SPEED, this.facing);
                        }
                        break dispatch;
                    }
                    case 53: {
                        if (this.isAnimationDone()) {
                            this.setStateKey(393216, 0);
                        }
                        break dispatch;
                    }
                    // isPlayerDead pre-empts everything else, and a unit that is not idle does nothing
                    // further this tick.
                    case 0: {
                        Cleanup.player.clearExtraFlag(2);
                        if (this.isPlayerDead()) {
                            Cleanup.levelEndTime = System.currentTimeMillis();
                            this.stop();
                            this.setStateKey(393216, 54);
                            this.playAnimation(136, 2);
                            return;
                        }
                        if (!this.isIdle()) {
                            return;
                        }
                        if (this.tryTimedAction()) {
                            return;
                        }
                        this.updateIdle();
                        // While tileBottom is 5, moving down enters state 19. State 19 returns to 0
                        // once tileBottom changes.
                        if (Cleanup.tileBottom == 5 && this.velY > 0) {
                            this.transitionState(393216, 19, 0);
                            return;
                        }
                        if (this.handleMovementInput()) {
                            if (this.hasExtraFlag(65536)) {
                                if (Cleanup.firePressed && this.state != 40) {
                                    this.clearExtraFlag(65536);
                                    this.stop();
                                    this.setStateKey(393216, 40);
                                    this.sendCommand((!this.hasExtraFlag(262144)) ? 91 : 156, this.facing, 2);
                                }
                            }
                            else {
                                if (Cleanup.firePressed && this.state != 2) {
                                    if (Cleanup.attacker != null) {
                                        this.facing = this.compareDirection(Cleanup.attacker.posX - this.posX, Cleanup.attacker.posY - this.posY);
                                    }
                                    this.stop();
                                    this.setStateKey(393216, 2);
                                    this.sendCommand(37, this.facing, 2);
                                }
                                // These checks are separate ifs, not an else chain, so several can
                                // fire in one tick. A later setStateKey overrides an earlier one,
                                // e.g. state 2 set just above can be replaced by 47 or 48 in the
                                // same tick.
                                if (Cleanup.firePressed && this.hasExtraFlag(268435456) && this.linkedUnit != null) {
                                    this.playAnimation(57, -10000);
                                    this.setStateKey(393216, 47);
                                    // The linked unit's timer starts at 2000, and state 47 adds
                                    // 1000 per tick while firePressed holds.
                                    this.linkedUnit.timer = 2000L;
                                }
                                if (Cleanup.firePressed && this.hasExtraFlag(536870912) && this.linkedUnit != null) {
                                    this.linkedUnit.hideMarker();
                                    this.facing = this.linkedUnit.facing;
                                    this.sendCommand(55, this.facing, 0);
                                    this.setStateKey(393216, 48);
                                    // State 1003 on the linked unit is what the walking group
                                    // checks for kind 28, where it advances the link to 1004.
                                    this.linkedUnit.state = 1003;
                                }
                                if ((this.isDownHeld() || Cleanup.firePressed) && this.hasExtraFlag(64) && this.isTopDownMode()) {
                                    GameScreen.setGameMode(0);
                                    this.stop();
                                    // bounds are in plain units, so the height is converted with
                                    // toFixed before it is added to the fixed-point posY. This
                                    // lowers the unit by its own height before it switches into
                                    // group 131072 state 103.
                                    this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                                    this.transitionState(131072, 103, 0);
                                    this.setExtraFlag(512);
                                }
                                if (Cleanup.playerMarker == null && this.isHeroB() && Cleanup.tileBottom == 4) {
                                    if (!this.hasExtraFlag(131072) && !this.hasExtraFlag(1073741824)) {
                                        this.hideMarker();
                                    }
                                    else if (this.hasExtraFlag(131072)) {
                                        // heroB's top edge relative to cameraY picks
                                        // animation 20 when it is in the top quarter of the
                                        // screen, and 19 otherwise.
                                        if (Cleanup.heroB.bounds[1] - Cleanup.cameraY < Config.screenHeight / 4) {
                                            this.showMarker(Cleanup.heroB, 20, 0, 1);
                                        }
                                        else {
                                            this.showMarker(Cleanup.heroB, 19, 0, 1);
                                        }
                                    }
                                    else {
                                        this.showMarker(Cleanup.heroB, 21, 0, 1);
                                    }
                                    // Swapping makes heroA the player. The spawned playerMarker
                                    // (timer 5000) is non-null afterwards, which blocks this
                                    // branch and case 50 from swapping again.
                                    if (Cleanup.zeroPressed && GameScreen.stage > 2 && (this.hasExtraFlag(131072) || this.hasExtraFlag(1073741824))) {
                                        this.hideMarker();
                                        Cleanup.heroA.setStateKey(393216, 0);
                                        Cleanup.heroA.sendCommand(2, this.facing, 0);
                                        Cleanup.player = Cleanup.heroA;
                                        Cleanup.cameraTarget = Cleanup.heroA;
                                        (Cleanup.playerMarker = makeUnit(15, 6, Cleanup.player.pixelX, Cleanup.player.bounds[1], 0, 0, 0)).setTimer(5000);
                                        // The hero who handed over control follows the new player
                                        // instead of walking on with the keys.
                                        this.stop();
                                        this.setStateKey(524288, 15);
                                    }
                                }
                            }
                        }
                        break dispatch;
                    }
                    case 5: {
                        Cleanup.player.setExtraFlag(2);
                        Cleanup.player.stop();
                        if (!this.hasCommandIn(46)) {
                            this.sendCommand(46, this.facing, 2);
                        }
                        if (this.isAnimationDone()) {
                            this.setStateKey(393216, 0);
                        }
                        break dispatch;
                    }
                    case 40: {
                        // Case 40 has no break, so after this block it always runs case 39's code
                        // as well: it stops, and when the animation is done it returns the player
                        // to state 0 and drops linkedUnit. The allyUnit null check and the
                        // non-zero attackBox width make the spawn happen at most once while
                        // allyUnit stays set.
                        if (this.attackBox[0] != this.attackBox[2] && Cleanup.allyUnit == null) {
                            (Cleanup.allyUnit = makeUnit(50, (!this.hasExtraFlag(262144)) ? 146 : 162, this.attackBox[0], this.bounds[3], 0, 0, 0)).stop();
                            Cleanup.allyUnit.setStateKey(0, (!this.hasExtraFlag(262144)) ? 1001 : 1004);
                            Cleanup.allyUnit.counters[3] = this.bounds[3];
                            // Facings 2, 4 and 6 map to facing 2 with flag 1 set, and facings 3, 5
                            // and 7 map to facing 3 with flag 1 cleared. Both store the distance
                            // from the bottom edge to attackBox's top in counters[4]. Facings 0
                            // and 1 instead take attackBox's top as pixelY.
                            if (this.facing == 2 || this.facing == 4 || this.facing == 6) {
                                Cleanup.allyUnit.facing = 2;
                                Cleanup.allyUnit.setFlag(1);
                                Cleanup.allyUnit.counters[4] = this.bounds[3] - this.attackBox[1];
                            }
                            else if (this.facing == 3 || this.facing == 5 || this.facing == 7) {
                                Cleanup.allyUnit.facing = 3;
                                Cleanup.allyUnit.clearFlag(1);
                                Cleanup.allyUnit.counters[4] = this.bounds[3] - this.attackBox[1];
                            }
                            else if (this.facing == 1) {
                                Cleanup.allyUnit.facing = 1;
                                Cleanup.allyUnit.pixelY = this.attackBox[1];
                                Cleanup.allyUnit.counters[2] = this.bounds[0];
                            }
                            else if (this.facing == 0) {
                                Cleanup.allyUnit.facing = 0;
                                Cleanup.allyUnit.pixelY = this.attackBox[1];
                                Cleanup.allyUnit.counters[2] = this.bounds[0];
                            }
                            // posX and posY are fixed-point copies of pixelX and pixelY, so they are
                            // rebuilt after pixelY was changed for facings 0 and 1.
                            Cleanup.allyUnit.posX = Engine.toFixed(Cleanup.allyUnit.pixelX);
                            Cleanup.allyUnit.posY = Engine.toFixed(Cleanup.allyUnit.pixelY);
                            Cleanup.allyUnit.playAnimation((!this.hasExtraFlag(262144)) ? 146 : 162, 0);
                            Cleanup.allyUnit.setFlag(4);
                            Cleanup.allyUnit.drawLayer = 101;
                            // The player's params[7] value moves to the ally, and the player keeps
                            // -1.
                            Cleanup.allyUnit.params[7] = Cleanup.player.params[7];
                            Cleanup.player.params[7] = -1;
                            Cleanup.allyUnit.updateBounds();
                            this.clearExtraFlag(262144);
                        }
                    }
                    case 39: {
                        this.stop();
                        if (this.isAnimationDone()) {
                            Cleanup.player.setStateKey(393216, 0);
                            this.linkedUnit = null;
                        }
                        break dispatch;
                    }
                    case 51: {
                        if (this.isAnimationDone()) {
                            this.setStateKey(393216, 52);
                            this.sendCommand(140, this.facing, 0);
                        }
                        break dispatch;
                    }
                    case 2: {
                        // Quarter push speed. For example, PUSH_SPEED 40 gives 10.
                        this.applyMove(Config.PUSH_SPEED >> 2, this.facing);
                        break;
                    }
                    case 3:
                    case 4: {
                        break;
                    }
                    case 47: {
                        if (this.isHeroA() && Cleanup.firePressed) {
                            this.linkedUnit.timer += 1000L;
                        }
                        break dispatch;
                    }
                    case 48: {
                        if (!Cleanup.firePressed && this.linkedUnit != null) {
                            if (!this.hasExtraFlag(32)) {
                                if (Cleanup.tileBottom == 5 && this.velY > 0) {
                                    this.facing = 1;
                                    this.transitionState(393216, 19, 0);
                                    return;
                                }
                                final int dir = this.facing;
                                // Stop unless a held key lies on the facing's axis: left or right
                                // for facings 2 and 3, up or down for facings 0 and 1.
                                if (((dir != 3 && dir != 2) || (!Cleanup.leftHeld && !Cleanup.rightHeld)) && ((dir != 0 && dir != 1) || (!Cleanup.upHeld && !Cleanup.downHeld))) {
                                    this.sendCommand(120, this.facing, 0);
                                    this.setVelocityX(0);
                                    this.setVelocityY(0);
                                }
                                else {
                                    if (Cleanup.leftHeld && (dir == 2 || dir == 3)) {
                                        this.setVelocityX(-Config.CARRY_SPEED);
                                        this.setVelocityY(0);
                                    }
                                    else if (Cleanup.rightHeld && (dir == 2 || dir == 3)) {
                                        this.setVelocityX(Config.CARRY_SPEED);
                                        this.setVelocityY(0);
                                    }
                                    else if (Cleanup.upHeld && (dir == 0 || dir == 1)) {
                                        this.setVelocityX(0);
                                        this.setVelocityY(-Config.CARRY_SPEED);
                                    }
                                    else if (Cleanup.downHeld && (dir == 0 || dir == 1)) {
                                        this.setVelocityX(0);
                                        this.setVelocityY(Config.CARRY_SPEED);
                                    }
                                    int anim;
                                    // Animation 20 is used when moving toward the facing (2 with
                                    // +X, 3 with -X, 0 with +Y, 1 with -Y). Any other motion uses
                                    // 55.
                                    if ((dir == 2 && this.velX > 0) || (dir == 3 && this.velX < 0) || (dir == 0 && this.velY > 0) || (dir == 1 && this.velY < 0)) {
                                        anim = 20;
                                    }
                                    else {
                                        anim = 55;
                                    }
                                    // Resend only when the sequence differs, so a running
                                    // animation is not restarted every tick.
                                    if (adjustForMode(anim, dir) != this.animator.getSequence()) {
                                        this.sendCommand(anim, dir, 0);
                                    }
                                }
                                // The linked unit copies this velocity so both move together.
                                this.linkedUnit.velX = this.velX;
                                this.linkedUnit.velY = this.velY;
                            }
                        }
                        else {
                            this.sendCommand(2, this.facing, 0);
                            this.setStateKey(393216, 0);
                            if (this.linkedUnit != null) {
                                this.linkedUnit.state = 1000;
                            }
                            this.linkedUnit = null;
                        }
                        // Extra flag 32 is cleared every tick, so it suppresses carrying for at
                        // most one tick.
                        this.clearExtraFlag(32);
                        break dispatch;
                    }
                    case 19: {
                        if (Cleanup.tileBottom != 5) {
                            this.setStateKey(393216, 0);
                            this.sendCommand(2, this.facing, 0);
                        }
                        break dispatch;
                    }
                    case 54: {
                        this.updateLevelEnd();
                        break dispatch;
                    }
                    case 21: {
                        this.updateLevelEnd();
                        break dispatch;
                    }
                    case 29: {
                        if (!this.hasCommandIn(94) && !this.hasCommandIn(159)) {
                            if (!this.hasExtraFlag(262144)) {
                                this.sendCommand(94, this.facing, 2);
                            }
                            else {
                                this.sendCommand(159, this.facing, 2);
                            }
                        }
                        if (this.isAnimationDone()) {
                            this.setStateKey(393216, 0);
                        }
                        break dispatch;
                    }
                    default: {
                        break dispatch;
                    }
                }
                this.tryQueueCombo();
                if (this.isAnimationDone()) {
                    // A queued animation is consumed only by a unit carrying extra flag 32768.
                    // Resetting it to -1 keeps it from replaying. Flag 32768 is cleared whether or
                    // not an animation was queued.
                    if (Cleanup.queuedAnimation != -1 && this.hasExtraFlag(32768)) {
                        this.sendCommand(Cleanup.queuedAnimation, this.facing, 2);
                        Cleanup.queuedAnimation = -1;
                    }
                    else {
                        this.setStateKey(393216, 0);
                    }
                    this.clearExtraFlag(32768);
                }
            }
            else if (this.stateGroup == 524288) {
                switch (this.state) {
                    case 14: {
                        if (this.followPath()) {
                            this.stop();
                            if (!Cleanup.player.hasFlag(4)) {
                                this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                                this.transitionState(131072, 103, 0);
                                break;
                            }
                            this.setStateKey(524288, 15);
                            break;
                        }
                        break;
                    }
                    case 15: {
                        this.updateIdle();
                        if (Cleanup.player.hasFlag(4) && Config.SWAP_MODE < 0) {
                            computePath(this, Cleanup.player.pixelX, Cleanup.player.pixelY, Cleanup.player);
                            // Only a found path (pathStep 0 or more) is followed, and pathStep is first
                            // moved back by one.
                            if (Cleanup.pathStep >= 0) {
                                --Cleanup.pathStep;
                                this.followPath();
                                this.setStateKey(524288, 14);
                                break;
                            }
                            break;
                        }
                        else {
                            if (!this.isFidgeting()) {
                                this.sendCommand(2, this.facing, 0);
                            }
                            break;
                        }
                    }
                    case 50: {
                        if (Config.SWAP_MODE >= 0 && Cleanup.playerMarker == null) {
                            this.showMarker(Cleanup.heroA, 0, 0, 1);
                            if (Cleanup.zeroPressed) {
                                this.hideMarker();
                                Cleanup.heroA.stop();
                                Cleanup.heroA.setStateKey(393216, 0);
                                Cleanup.player = Cleanup.heroA;
                                Cleanup.cameraTarget = Cleanup.heroA;
                                (Cleanup.playerMarker = makeUnit(15, 6, Cleanup.player.pixelX, Cleanup.player.bounds[1], 0, 0, 0)).setTimer(5000);
                            }
                        }
                        if (Config.SWAP_MODE < 0) {
                            this.hideMarker();
                            break;
                        }
                        break;
                    }
                    case 16: {
                        // Mirrors the player's animation. If the player's frame index is beyond
                        // this sequence's frame count, frame 0 is used instead.
                        this.animator.setSequence(Cleanup.player.animator.getSequence(), 1);
                        if (Cleanup.player.animator.getFrame() >= this.animator.getFrameCount()) {
                            this.animator.setFrame(0);
                        }
                        else {
                            this.animator.setFrame(Cleanup.player.animator.getFrame());
                        }
                        this.setFacingLeft(Cleanup.player.isFacingLeft());
                        // Once stepTowardZero reports true, state 17 pins this unit to the player
                        // every tick.
                        if (this.moveWithin(Cleanup.player.posX, Cleanup.player.posY, Config.CATCH_UP_SPEED, this.scaleByFrameTime(Config.CATCH_UP_SPEED))) {
                            this.setStateKey(524288, 17);
                            break;
                        }
                        break;
                    }
                    case 17: {
                        this.animator.setSequence(Cleanup.player.animator.getSequence(), 1);
                        if (Cleanup.player.animator.getFrame() >= this.animator.getFrameCount()) {
                            this.animator.setFrame(0);
                        }
                        else {
                            this.animator.setFrame(Cleanup.player.animator.getFrame());
                        }
                        this.posX = Cleanup.player.posX;
                        // Kept one scaled FOLLOW_SPEED below the player.
                        this.posY = Cleanup.player.posY + this.scaleByFrameTime(Config.FOLLOW_SPEED);
                        this.setFacingLeft(Cleanup.player.isFacingLeft());
                        break;
                    }
                    case 49: {
                        if (Cleanup.player.state != 48) {
                            this.sendCommand(2, this.facing, 0);
                            this.setStateKey(524288, 15);
                            break;
                        }
                        if (this.animator.getSequence() != Cleanup.player.animator.getSequence()) {
                            this.playAnimation(Cleanup.player.animator.getSequence(), 0);
                        }
                        // Facings 0 and 1 lock only Y to the player, and other facings lock only
                        // X.
                        if (this.facing == 0 || this.facing == 1) {
                            this.posY = Cleanup.player.posY;
                            break;
                        }
                        this.posX = Cleanup.player.posX;
                        break;
                    }
                }
            }
            else if (this.stateGroup == 458752) {
                switch (this.state) {
                    case 101: {
                        goalCheck: {
                            // Goal entry needs the unit's own frame past 1 and a marker (value 0
                            // or more) on the player's current sprite frame.
                            if (this.animator.getFrame() > 1) {
                                if (Cleanup.player.animator.getSprite().findMarker(Cleanup.player.animator.getSequence(), Cleanup.player.animator.getFrame()) >= 0) {
                                    this.stop();
                                    // Besides canEnterGoal, tile 2 in tileLeft or tileRight,
                                    // on the side matching facing 2 or 3, also admits entry.
                                    if (this.canEnterGoal() || (Cleanup.tileLeft == 2 && this.facing == 2) || (Cleanup.tileRight == 2 && this.facing == 3)) {
                                        Cleanup.levelEndTime = System.currentTimeMillis();
                                        this.setStateKey(393216, 21);
                                        this.sendCommand(58, this.facing, 2);
                                        break goalCheck;
                                    }
                                }
                            }
                            // A plain break inside the labelled block leaves the whole switch, so
                            // while the animation runs the stop() below is skipped. Only a goal
                            // entry or a finished animation reaches it.
                            if (!this.isAnimationDone()) {
                                break;
                            }
                            if (!this.canEnterGoal()) {
                                this.setStateKey(393216, 0);
                            }
                        }
                        this.stop();
                        break;
                    }
                    case 100: {
                        this.attackCharge = 6;
                        if (this.attackCharge > 5 && this.attackCharge <= 20) {
                            this.setStateKey(458752, 101);
                            this.sendCommand(64, this.facing, 2);
                            final int threat = this.findNearestThreat();
                            int throwSpeed;
                            if (GameScreen.stage == 2) {
                                throwSpeed = Config.THROW_SPEED_HARD;
                            }
                            else {
                                throwSpeed = Config.THROW_SPEED;
                            }
                            if (threat != -1) {
                                // A found threat overrides the stage speed, using integer division
                                // before toFixed. For example, threat 36 gives (36+24)/10 = 6, so
                                // the speed is THROW_SPEED_STEP times toFixed(6).
                                throwSpeed = Config.THROW_SPEED_STEP * Engine.toFixed((threat + 24) / 10);
                            }
                            if (this.facing == 2 || this.facing == 3) {
                                // Throughout this method, isFacingLeft selects the negative X
                                // direction for velocity.
                                this.setVelocityX(this.isFacingLeft() ? (-throwSpeed) : throwSpeed);
                            }
                            else {
                                this.setVelocityY(isZero(this.facing) ? (-throwSpeed) : throwSpeed);
                            }
                        }
                        else {
                            this.clearMask();
                        }
                        this.attackCharge = 0;
                        break;
                    }
                }
            }
        }
        // Units with flag 4 return here without moving. They only drop their captor when it stops
        // overlapping or they leave group 393216.
        if (this.hasFlag(4)) {
            if (this.capturedBy != null && (!rectsOverlap(this.hitBox, this.capturedBy.bounds) || this.stateGroup != 393216)) {
                this.capturedBy = null;
            }
            return;
        }
        if (this.isPlayerDead()) {
            this.setExtraFlag(2);
        }
        // Movement is skipped in state 107, and while heldLine carries extra flag 2.
        if (this.state != 107 && (Cleanup.heldLine == null || !Cleanup.heldLine.hasExtraFlag(2))) {
            this.moveStep(true);
        }
        if (this.stateGroup == 65536) {
            switch (this.state) {
                case 9: {
                    // With no tile under the feet (value 0 or less), this tick's X step is undone
                    // and both this unit and its linked unit stop. This needs linkedUnit set.
                    if (tileAt(this.pixelX / 12, (this.pixelY + 1) / 12) <= 0) {
                        this.posX -= this.scaleByFrameTime(this.velX);
                        this.setVelocityX(0);
                        this.linkedUnit.setVelocityX(0);
                        break;
                    }
                    break;
                }
                case 24: {
                    if (this.isPlayerDead()) {
                        this.transitionState(65536, 0, 0);
                        return;
                    }
                    if (Cleanup.downLeftPressed || Cleanup.downLeftHeld) {
                        this.setFacingLeft(true);
                    }
                    else if (Cleanup.downRightPressed || Cleanup.downRightHeld) {
                        this.setFacingLeft(false);
                    }
                    if (!this.isDownHeld()) {
                        this.transitionState(65536, 25, 0);
                    }
                    this.tryFall();
                    break;
                }
                case 47: {
                    if (Cleanup.firePressed) {
                        this.linkedUnit.timer += 1000L;
                        break;
                    }
                    break;
                }
                case 54:
                case 55: {
                    this.updateLevelEnd();
                    // State 55 falls back to 54 when tileBelowBottom is 2.
                    if (this.state == 55 && Cleanup.tileBelowBottom == 2) {
                        this.stop();
                        this.setStateKey(65536, 54);
                        this.playAnimation(136, 2);
                        break;
                    }
                    break;
                }
                case 42: {
                    if (!Cleanup.fireHeld) {
                        this.transitionState(65536, 43, 0);
                        break;
                    }
                    break;
                }
                case 0: {
                    if (this.isPlayerDead()) {
                        Cleanup.levelEndTime = System.currentTimeMillis();
                        this.stop();
                        this.setStateKey(65536, 54);
                        this.playAnimation(136, 2);
                        return;
                    }
                    // Idle updates are skipped while tileBottom is 5 or 6.
                    if (Cleanup.tileBottom != 5 && Cleanup.tileBottom != 6) {
                        this.updateIdle();
                    }
                    if (!this.isIdle()) {
                        return;
                    }
                    if (this.tryCounterStrike()) {
                        return;
                    }
                    if (this.tryJump()) {
                        return;
                    }
                    if (this.isDownHeld() && (this.capturedBy == null || this.capturedBy.kind != 11)) {
                        if (Cleanup.downLeftPressed || Cleanup.downLeftHeld) {
                            this.setFacingLeft(true);
                        }
                        else if (Cleanup.downRightPressed || Cleanup.downRightHeld) {
                            this.setFacingLeft(false);
                        }
                        this.transitionState(65536, 23, 0);
                        return;
                    }
                    this.tryFall();
                    if (this.isForwardHeld()) {
                        this.transitionState(65536, 1, 0);
                    }
                    else if (this.isBackHeld()) {
                        this.setFacingLeft(!this.isFacingLeft());
                    }
                    if (this.state == 0) {
                        this.setVelocityX(0);
                        this.setVelocityY(0);
                        break;
                    }
                    break;
                }
                case 1:
                case 12:
                case 13: {
                    if (this.tryCounterStrike()) {
                        return;
                    }
                    if (this.tryJump()) {
                        return;
                    }
                    // State 13 with non-zero speed only decelerates toward 0. Every other case
                    // runs the accelerate, turn or settle logic.
                    if (this.state != 13 || this.velX == 0) {
                        int maxSpeed = Config.WALK_SPEED;
                        if (this.hasExtraFlag(128)) {
                            maxSpeed = Config.FAST_WALK_SPEED;
                        }
                        // tileBottom 5 while facing left, or 6 while not, caps speed at SLOPE_SPEED and
                        // clamps any faster current velX.
                        if ((Cleanup.tileBottom == 5 && this.isFacingLeft()) || (Cleanup.tileBottom == 6 && !this.isFacingLeft())) {
                            maxSpeed = Config.SLOPE_SPEED;
                            if (Math.abs(this.velX) > maxSpeed) {
                                this.setVelocityX(this.isFacingLeft() ? (-maxSpeed) : maxSpeed);
                            }
                        }
                        if (this.isForwardHeld()) {
                            int accel = Config.WALK_ACCEL;
                            if (this.hasExtraFlag(128)) {
                                accel = Config.FAST_WALK_ACCEL;
                            }
                            this.velX = this.stepAway(this.velX, accel, maxSpeed, this.isFacingLeft());
                            if (this.hasExtraFlag(128)) {
                                this.playAnimation(105, 0);
                            }
                            else {
                                this.playAnimation(8, 0);
                            }
                        }
                        else if (this.isBackHeld()) {
                            // Turning keeps the speed but reverses its sign along with the facing
                            // flag.
                            this.velX = -this.velX;
                            this.setFacingLeft(!this.isFacingLeft());
                        }
                        else if (Engine.abs(this.velX) >= maxSpeed) {
                            this.transitionState(65536, 13, 0);
                        }
                        else {
                            this.transitionState(65536, 0, 0);
                        }
                    }
                    else {
                        this.velX = this.stepAwayZero(this.velX, Config.WALK_DECEL, 0, this.isFacingLeft());
                    }
                    this.tryFall();
                    this.updateVelocity();
                    break;
                }
                case 2: {
                    this.setVelocityX(this.isFacingLeft() ? (-Config.PUSH_SPEED) : Config.PUSH_SPEED);
                    this.tryQueueCombo();
                    if (this.isAnimationDone()) {
                        // The queue is emptied, but the animation played is nextStateKey, not the
                        // queued id.
                        if (Cleanup.queuedAnimation != -1 && this.hasExtraFlag(32768)) {
                            Cleanup.queuedAnimation = -1;
                            this.playAnimation(this.nextStateKey, 0);
                        }
                        else {
                            this.transitionState(65536, 0, 0);
                        }
                        this.clearExtraFlag(32768);
                    }
                    this.tryFall();
                    break;
                }
                case 3:
                case 4: {
                    this.tryQueueCombo();
                    if (this.isAnimationDone()) {
                        if (Cleanup.queuedAnimation != -1 && this.hasExtraFlag(32768)) {
                            Cleanup.queuedAnimation = -1;
                            this.playAnimation(this.nextStateKey, 0);
                        }
                        else {
                            this.transitionState(65536, 0, 0);
                        }
                        this.clearExtraFlag(32768);
                    }
                    this.tryFall();
                    break;
                }
                case 43: {
                    if (this.tryJump()) {
                        this.setExtraFlag(524288);
                        return;
                    }
                    if (this.isBlockedAhead() && !this.hasExtraFlag(128)) {
                        this.transitionState(65536, 46, 0);
                        return;
                    }
                    if (this.isBackHeld()) {
                        this.transitionState(65536, 44, 0);
                    }
                    else {
                        this.velX = this.stepAway(this.velX, Config.FAST_WALK_ACCEL, Config.FAST_WALK_SPEED, this.isFacingLeft());
                    }
                    if (this.tryFall()) {
                        this.setExtraFlag(524288);
                        break;
                    }
                    break;
                }
            }
            // Interaction is refused in the listed states so it cannot interrupt them. Kind 28
            // links in state 1003 are carried; anything else resolves collisions and pushes.
            if (Cleanup.firePressed && this.state != 18 && this.state != 2 && this.state != 3 && this.state != 4 && this.state != 43 && this.state != 41 && this.state != 46 && this.state != 44 && this.state != 20 && this.state != 47 && this.state != 55 && this.state != 54) {
                if (this.linkedUnit != null && this.linkedUnit.kind == 28 && this.linkedUnit.state == 1003) {
                    this.setFacingLeft(this.linkedUnit.isFacingLeft());
                    this.posX = Engine.toFixed(this.linkedUnit.bounds[0]);
                    this.transitionState(65536, 47, 0);
                    this.linkedUnit.playAnimation(6, 0);
                    this.linkedUnit.state = 1004;
                    this.linkedUnit.timer = 2000L;
                }
                else {
                    this.resolveCollisions();
                    this.transitionState(65536, 2, 0);
                }
            }
            // Extra flag 8388608 forces the lift speed. Flag 16777216 forces sinking unless flag
            // 128 is set, and is cleared for good at tileBottom 9.
            if (this.hasExtraFlag(8388608)) {
                this.velY = Config.LIFT_SPEED;
            }
            if (this.hasExtraFlag(16777216)) {
                if (Cleanup.tileBottom == 9) {
                    this.clearExtraFlag(16777216);
                }
                else if (!this.hasExtraFlag(128)) {
                    this.velY = Config.SINK_SPEED;
                }
            }
        }
        else if (this.stateGroup == 131072) {
            if (this.tryCounterStrike()) {
                return;
            }
            switch (this.state) {
                case 45:
                case 101:
                case 102:
                case 103:
                case 110: {
                    int gravity;
                    if (this.kind == 2) {
                        gravity = Config.GRAVITY_LIGHT;
                    }
                    else {
                        gravity = Config.GRAVITY;
                    }
                    // Strong gravity applies when the low 16 bits of prevStateKey equal 0x6D, or
                    // when extra flag 8 is set. Held climb or action keys also select it below.
                    if ((this.prevStateKey & 0xFFFF) == 0x6D || this.hasExtraFlag(8)) {
                        gravity = Config.GRAVITY_STRONG;
                    }
                    // States 110 and 45 only accumulate gravity, with no air steering or drag.
                    if (this.isIdle() && this.state != 110 && this.state != 45) {
                        if (Cleanup.upHeld || Cleanup.upLeftHeld || Cleanup.upRightHeld || Cleanup.zeroHeld) {
                            gravity = Config.GRAVITY_STRONG;
                        }
                        this.velY += gravity;
                        int airAccel;
                        if (this.isFacingLeft()) {
                            airAccel = Config.AIR_DRAG;
                        }
                        else {
                            airAccel = -Config.AIR_DRAG;
                        }
                        if (this.isIdle() && !this.hasExtraFlag(4096)) {
                            if (this.isForwardHeld() || (Cleanup.upLeftHeld && this.isFacingLeft()) || (Cleanup.upRightHeld && !this.isFacingLeft())) {
                                if (Engine.abs(this.velX) < Config.AIR_MIN_SPEED) {
                                    this.velX = (this.isFacingLeft() ? (-Config.AIR_MIN_SPEED) : Config.AIR_MIN_SPEED);
                                }
                                if (this.isFacingLeft()) {
                                    airAccel = Config.AIR_ACCEL;
                                }
                                else {
                                    airAccel = -Config.AIR_ACCEL;
                                }
                            }
                            else if (this.isBackHeld() || (Cleanup.upLeftHeld && !this.isFacingLeft()) || (Cleanup.upRightHeld && this.isFacingLeft())) {
                                this.setFacingLeft(!this.isFacingLeft());
                                this.setVelocityX(0);
                            }
                        }
                        // Drag acts only in states 102 and 103. The clamp zeroes velX as soon as
                        // drag would push it past zero against the current direction, so drag
                        // never reverses travel.
                        if (this.state == 102 || this.state == 103) {
                            this.setVelocityX(this.velX + airAccel);
                            if ((this.isFacingLeft() && this.velX > 0) || (!this.isFacingLeft() && this.velX < 0)) {
                                this.setVelocityX(0);
                            }
                        }
                    }
                    else {
                        this.velY += gravity;
                    }
                    // Falls are clamped after gravity is added, so velY never exceeds
                    // MAX_FALL_SPEED on leaving this block.
                    if (this.velY > Config.MAX_FALL_SPEED) {
                        this.velY = Config.MAX_FALL_SPEED;
                    }
                    // Landing order matters. Extra flag 512 starts the game first, then flag
                    // 524288 goes to state 43 and breaks, skipping the player-only transitions
                    // below.
                    if (this.tryLandOnGround()) {
                        if (this.hasExtraFlag(512)) {
                            this.clearExtraFlag(512);
                            this.startGame();
                            // The kind-1 hero goes on beside the new player as the platform
                            // companion, as its set-up without flag 4 makes it.
                            Cleanup.heroB.setPosition(Cleanup.player.posX, Cleanup.player.posY);
                            Cleanup.heroB.stop();
                            Cleanup.heroB.transitionState(327680, 200, 0);
                        }
                        if (this.hasExtraFlag(524288)) {
                            this.clearExtraFlag(524288);
                            this.transitionState(65536, 43, 536870912);
                            break;
                        }
                        if (this.hasExtraFlag(8)) {
                            this.clearExtraFlag(8);
                        }
                        // Landing ends the climb off a ladder's top.
                        this.clearExtraFlag(Integer.MIN_VALUE);
                        if (Cleanup.player == this) {
                            if (this.isForwardHeld()) {
                                this.transitionState(65536, 1, 536870912);
                                break;
                            }
                            this.transitionState(131072, 105, 0);
                        }
                    }
                    break;
                }
                case 105: {
                    if (this.tryJump()) {
                        return;
                    }
                    if (Cleanup.leftPressed || Cleanup.rightPressed || this.isForwardHeld()) {
                        this.transitionState(65536, 1, 0);
                        break;
                    }
                    if (Cleanup.firePressed) {
                        this.transitionState(65536, 2, 0);
                        this.resolveCollisions();
                        break;
                    }
                    break;
                }
                case 106: {
                    if (this.isAnimationDone()) {
                        // The + binds tighter than >>, so this is the bounds midpoint. For
                        // example, bounds 10 and 30 give 20.
                        this.pixelX = this.bounds[0] + this.bounds[2] >> 1;
                        this.pixelY = this.bounds[3];
                        this.setPosition(Engine.toFixed(this.pixelX), Engine.toFixed(this.pixelY));
                        break;
                    }
                    break;
                }
                case 109: {
                    if (this.isPlayerDead()) {
                        Cleanup.levelEndTime = System.currentTimeMillis();
                        this.stop();
                        this.setStateKey(65536, 54);
                        this.playAnimation(136, 2);
                        return;
                    }
                    break;
                }
            }
        }
        else if (this.stateGroup == 196608) {
            switch (this.state) {
                case 0: {
                    if (this.tryJump()) {
                        this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                        return;
                    }
                    if (this.isDownHeld()) {
                        this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                        this.transitionState(131072, 102, 0);
                        return;
                    }
                    if (this.isForwardHeld()) {
                        this.transitionState(196608, 1, 0);
                        break;
                    }
                    if (this.isBackHeld()) {
                        this.setFacingLeft(!this.isFacingLeft());
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.tryJump()) {
                        this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                        return;
                    }
                    if (this.isForwardHeld()) {
                        this.velX = (this.isFacingLeft() ? (-Config.CRAWL_SPEED) : Config.CRAWL_SPEED);
                        break;
                    }
                    this.transitionState(196608, 0, 0);
                    break;
                }
                case 26: {
                    if (this.tryJump()) {
                        this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                        return;
                    }
                    if (this.tryLandOnGround() && (Cleanup.heldLine == null || !Cleanup.heldLine.hasExtraFlag(2))) {
                        this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                        this.transitionState(65536, 0, 0);
                        return;
                    }
                    break;
                }
                case 32: {
                    if (this.tryJump()) {
                        return;
                    }
                    break;
                }
                case 27:
                case 33: {
                    if (this.tryJump()) {
                        return;
                    }
                    if (Cleanup.leftPressed || Cleanup.leftHeld) {
                        this.setFacingLeft(false);
                    }
                    else if (Cleanup.rightPressed || Cleanup.rightHeld) {
                        this.setFacingLeft(true);
                    }
                    if (this.state == 33) {
                        if (Cleanup.upPressed || Cleanup.upHeld) {
                            this.transitionState(196608, 34, 0);
                        }
                        else if (Cleanup.downPressed || Cleanup.downHeld) {
                            this.transitionState(196608, 35, 0);
                        }
                    }
                    if (this.state != 33) {
                        this.velY += Config.HANG_GRAVITY;
                        if (this.velY > Config.MAX_FALL_SPEED) {
                            this.velY = Config.MAX_FALL_SPEED;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 34:
                case 35: {
                    if (!Cleanup.upPressed && !Cleanup.upHeld && !Cleanup.downPressed && !Cleanup.downHeld) {
                        this.transitionState(196608, 33, 0);
                        break;
                    }
                    break;
                }
            }
        }
        else if (this.stateGroup == 262144) {
            switch (this.state) {
                case 20: {
                    // Jumping off is disabled when tileTop is 4 or 2.
                    if (Cleanup.tileTop != 4 && Cleanup.tileTop != 2 && (Cleanup.upLeftPressed || Cleanup.upRightPressed) && this.tryJump()) {
                        return;
                    }
                    if (Cleanup.upPressed || Cleanup.upHeld) {
                        this.playAnimation(54, 0);
                        if (Cleanup.tileTop == 8) {
                            this.setVelocityY(-Config.LADDER_SPEED);
                        }
                        else if (Cleanup.tileTop == 4 || Cleanup.tileTop == 2) {
                            this.transitionState(262144, 36, 0);
                            this.setExtraFlag(Integer.MIN_VALUE);
                        }
                        else {
                            // Where the ladder ends without a top the climb stops.
                            this.setVelocityY(0);
                        }
                    }
                    else if (Cleanup.downPressed || Cleanup.downHeld) {
                        this.playAnimation(54, 0);
                        // Pressing down falls off when tileBottom is at least 1 and
                        // tileBelowBottom is not 8. Otherwise the unit climbs down.
                        if (Cleanup.tileBottom >= 1 && Cleanup.tileBelowBottom != 8) {
                            this.transitionState(131072, 103, 0);
                        }
                        else {
                            this.setVelocityY(Config.LADDER_SPEED);
                        }
                    }
                    else {
                        this.playAnimation(53, 0);
                        this.stop();
                    }
                    break;
                }
            }
        }
        else if (this.stateGroup == 327680) {
            // While extra flag 67108864 is set, the unit plays 134 then 2 and skips its state
            // logic. The flag clears on overlap with a player who is walking, or in group 131072
            // state 105, and lacks extra flag 8.
            if (this.hasExtraFlag(67108864)) {
                if (this.animator.getSequence() == 134) {
                    if (this.isAnimationDone()) {
                        this.playAnimation(2, 0);
                    }
                    return;
                }
                else {
                    this.stop();
                    if (this.animator.getSequence() != 2) {
                        this.playAnimation(2, 0);
                    }
                    if (rectsOverlap(this.bounds, Cleanup.player.bounds) && (Cleanup.player.stateGroup == 65536 || (Cleanup.player.stateGroup == 131072 && Cleanup.player.state == 105)) && !Cleanup.player.hasExtraFlag(8)) {
                        this.clearExtraFlag(67108864);
                    }
                }
                return;
            }
            switch (this.state) {
                case 200: {
                    this.updateIdle();
                    if (Cleanup.player.animator.getSequence() == 62) {
                        this.playAnimation(62, 0);
                    }
                    else if (Cleanup.player.animator.getSequence() == 73 || Cleanup.player.animator.getSequence() == 75) {
                        this.playAnimation(73, 0);
                    }
                    else {
                        this.playAnimation(2, 0);
                    }
                    // Walking (201) starts only when the X gap to projectedX exceeds one scaled
                    // follow step and none of the three blocking checks hold.
                    if (Engine.abs(this.posX - this.projectedX()) > this.scaleByFrameTime(Config.FOLLOW_SPEED) && !this.isThreatened() && !this.isBlockedAhead() && !this.isPastHeldLine()) {
                        this.setStateKey(327680, 201);
                        if (this.animator.getSequence() == 73) {
                            this.playAnimation(75, 0);
                        }
                        else {
                            this.playAnimation(5, 0);
                        }
                    }
                    else {
                        this.setFacingLeft(!Cleanup.player.isFacingLeft());
                    }
                    if (Cleanup.player.hasExtraFlag(8388608)) {
                        this.velY = Config.LIFT_SPEED;
                    }
                    if (this.hasExtraFlag(16777216)) {
                        if (Cleanup.tileBottom == 9) {
                            this.clearExtraFlag(16777216);
                        }
                        else if (!Cleanup.player.hasExtraFlag(128)) {
                            this.velY = Config.SINK_SPEED;
                        }
                    }
                    // A player with extra flag 4 is detached. With boost held, the player is
                    // relaunched and this unit is parked on the player's position, playing 134.
                    if (Cleanup.player.hasExtraFlag(4)) {
                        Cleanup.player.showMarker(Cleanup.player, 0);
                        if (Cleanup.zeroPressed && this.animator.getSequence() != 134) {
                            Cleanup.player.hideMarker();
                            Cleanup.player.transitionState(131072, 100, 0);
                            Cleanup.player.setExtraFlag(8);
                            this.setFacingLeft(Cleanup.player.isFacingLeft());
                            this.setPosition(Cleanup.player.posX, Cleanup.player.posY);
                            this.playAnimation(134, 2);
                            this.setExtraFlag(67108864);
                        }
                    }
                    break;
                }
                case 203: {
                    this.animator.setSequence(Cleanup.player.animator.getSequence(), 1);
                    if (Cleanup.player.animator.getFrame() >= this.animator.getFrameCount()) {
                        this.animator.setFrame(0);
                    }
                    else {
                        this.animator.setFrame(Cleanup.player.animator.getFrame());
                    }
                    this.posX = Cleanup.player.posX;
                    this.posY = Cleanup.player.posY;
                    this.setFacingLeft(Cleanup.player.isFacingLeft());
                    if (Cleanup.player.stateGroup == 131072) {}
                    break;
                }
                case 201: {
                    this.setFacingLeft(this.projectedX() < this.posX);
                    boolean arrived;
                    if (this.isThreatened() || this.isBlockedAhead() || this.isPastHeldLine()) {
                        arrived = true;
                    }
                    else {
                        arrived = this.moveWithin(this.projectedX(), this.posY, Config.FOLLOW_SPEED, this.scaleByFrameTime(Config.FOLLOW_SPEED));
                    }
                    if (arrived) {
                        this.stop();
                        this.setStateKey(327680, 200);
                        if (this.animator.getSequence() == 75) {
                            this.playAnimation(73, 0);
                        }
                        else {
                            this.playAnimation(2, 0);
                        }
                    }
                    if (0 > Config.OFFSET_LIMIT + Engine.toFixed(10)) {}
                    break;
                }
                case 202: {
                    this.playAnimation(12, 2);
                    this.setFacingLeft(Cleanup.player.posX < this.posX);
                    if (this.moveWithin(Cleanup.player.posX, Cleanup.player.posY, Config.CATCH_UP_SPEED, this.scaleByFrameTime(Config.CATCH_UP_SPEED))) {}
                    break;
                }
                case 204: {
                    if (Cleanup.player.capturedBy != null) {
                        // The target X sits half this unit's width past the captor's right edge
                        // when the player faces left, and past its left edge otherwise. For
                        // example, width 16 and a captor right edge of 100 give 108.
                        final int halfWidth = this.bounds[2] - this.bounds[0] >> 1;
                        int targetX;
                        if (Cleanup.player.isFacingLeft()) {
                            targetX = Engine.toFixed(Cleanup.player.capturedBy.bounds[2] + halfWidth);
                        }
                        else {
                            targetX = Engine.toFixed(Cleanup.player.capturedBy.bounds[0] - halfWidth);
                        }
                        if (!Cleanup.onFloor) {
                            this.posY = Cleanup.player.capturedBy.posY;
                        }
                        // Snap when closer than twice the scaled follow step, so the unit cannot
                        // step past the target.
                        if (Engine.abs(targetX - this.posX) < this.scaleByFrameTime(Config.FOLLOW_SPEED) << 1) {
                            this.posX = targetX;
                            this.stop();
                            this.setFacingLeft(Cleanup.player.isFacingLeft());
                            if (Cleanup.player.capturedBy.state == 1000) {
                                this.playAnimation(2, 2);
                            }
                            else {
                                this.posX = targetX;
                                this.setFacingLeft(Cleanup.player.isFacingLeft());
                                if (isSlopeUpRight(Cleanup.tileBottom) && this.isFacingLeft()) {
                                    this.playAnimation(5, 0);
                                }
                                else if (isSlopeDownRight(Cleanup.tileBottom) && !this.isFacingLeft()) {
                                    this.playAnimation(5, 0);
                                }
                                else if (Cleanup.tileBottom >= 1) {
                                    this.playAnimation(55, 0);
                                }
                                else {
                                    this.playAnimation(5, 0);
                                }
                            }
                        }
                        else {
                            this.moveWithin(targetX, Cleanup.player.capturedBy.posY, Config.FOLLOW_SPEED, this.scaleByFrameTime(Config.FOLLOW_SPEED));
                            this.playAnimation(5, 0);
                        }
                    }
                    else {
                        this.stop();
                        this.playAnimation(2, 0);
                    }
                    break;
                }
                case 209: {
                    if (this.moveWithin(this.historyX(0), this.historyY(0), Config.FOLLOW_SPEED, this.scaleByFrameTime(Config.FOLLOW_SPEED))) {
                        this.setPosition(this.historyX(0), this.historyY(0));
                        if (this.animator.getSequence() == 75 || this.animator.getSequence() == 73) {
                            this.playAnimation(73, 0);
                        }
                        else {
                            this.playAnimation(2, 0);
                        }
                        // historyIndex can be negative, and then counts back from the 100-entry
                        // ring end. For example, -97 is treated as 3 and stays in 209, while -90
                        // (treated as 10) moves on to 208.
                        if (Cleanup.historyIndex < 0) {
                            if (Cleanup.historyIndex + 100 > 5) {
                                this.setStateKey(327680, 208);
                            }
                        }
                        else if (Cleanup.historyIndex > 5) {
                            this.setStateKey(327680, 208);
                        }
                    }
                    if (this.canUseAbility()) {
                        if (Cleanup.player.stateGroup == 196608) {
                            this.playAnimation(73, 0);
                            break;
                        }
                        this.playAnimation(2, 0);
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 208: {
                    if (this.canUseAbility()) {
                        if (Cleanup.player.stateGroup == 196608) {
                            this.playAnimation(73, 0);
                            break;
                        }
                        this.playAnimation(2, 0);
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
        }
        // For units of the player's kind: tileBottom 9 forces state 55 and resets endTimer.
        // Otherwise effect 1 applies when tileTop is 3 or a blocked side has tile 3 beyond either
        // corner, unless extra flag 128 or 256 is set. Effect 5 applies on tileBottom 3.
        if (this.kind == Cleanup.player.kind) {
            if (Cleanup.tileBottom == 9 && this.state != 55 && this.state != 54) {
                Cleanup.levelEndTime = System.currentTimeMillis();
                this.setStateKey(65536, 55);
                GameScreen.endTimer = 0;
            }
            else if ((Cleanup.tileTop != 3 && ((!Cleanup.blockedLeft || (tileAt(this.bounds[0] / 12 - 1, this.bounds[1] / 12) != 3 && tileAt(this.bounds[0] / 12 - 1, this.bounds[3] / 12) != 3)) && (!Cleanup.blockedRight || (tileAt(this.bounds[2] / 12 + 1, this.bounds[1] / 12) != 3 && tileAt(this.bounds[2] / 12 + 1, this.bounds[3] / 12) != 3)))) || this.hasExtraFlag(128) || this.hasExtraFlag(256)) {
                if (Cleanup.tileBottom == 3) {
                    this.applyEffect(5, this);
                }
            }
            else {
                this.applyEffect(1, this);
            }
        }
        // Release the captor once the bounds no longer overlap and the unit is at or below its
        // pixelY, outside its X span, or in neither walking nor group 131072 state 105. Captors of
        // kind 27 in states 1022 to 1025 are kept.
        if (this.capturedBy != null && !rectsOverlap(this.bounds, this.capturedBy.bounds) && ((this.pixelY >= this.capturedBy.pixelY || this.pixelX < this.capturedBy.bounds[0] || this.pixelX > this.capturedBy.bounds[2] || (this.stateGroup != 65536 && (this.stateGroup != 131072 || this.state != 105))) && (this.capturedBy.kind != 27 || this.capturedBy.state < 1022 || this.capturedBy.state > 1025))) {
            this.capturedBy = null;
        }
        // Even while the bounds still overlap, a centre X outside the captor's X span always ends
        // the capture.
        if (this.capturedBy != null && (this.pixelX < this.capturedBy.bounds[0] || this.pixelX > this.capturedBy.bounds[2])) {
            this.capturedBy = null;
        }
    }

private static void updateLevelEnd()
{
    // The 3 second check must come first: any gap over 3000 also exceeds 2000, so swapping the two
    // would make the screen change unreachable.
    if (System.currentTimeMillis() - levelEndTime > 3000L)
    {
        GameScreen.nextScreen = 2;
    }
    else if (System.currentTimeMillis() - levelEndTime > 2000L)
    {
        GameScreen.setPanel(0);
    }

    // Update screen
    GameScreen.needsRedraw = true;
}

/**
 * Fails and zeroes vertical speed while onFloor is set or a captor holds this unit; otherwise it
 * moves to state 102 in group 131072.
 */
private boolean tryFall()
{

    if (onFloor || capturedBy != null)
    {
        setVelocityY(0);

        return false;
    }

    transitionState(131072, 102, 0);

    return true;
}




static void recordHistory()
{

    // Each slot holds x, y, animation timing, frame, and 1 when flag 1 is set.
    history[historyIndex][0] = player.posX;
    history[historyIndex][1] = player.posY;
    history[historyIndex][2] = player.animator.getSequence();
    history[historyIndex][3] = player.animator.getFrame();
    history[historyIndex][4] = player.hasFlag(1) ? 1 : 0;

    // Ring buffer of the last 100 player positions
    if (++historyIndex >= 100)
    {
        historyIndex = 0;
    }
}

/**
 * index must be 0 to 99; this reader does no wrapping.
 */
private static int historyX(int index)
{
    return history[index][0];
}

private static int historyY(int index)
{
    return history[index][1];
}

private static int projectedX()
{
    // halfWidth is added when flag 1 is set and subtracted otherwise.
    return player.posX + (player.hasFlag(1) ? halfWidth : -halfWidth);
}

/**
 * Timing is read from this unit's animator, while the other checks read the player. Both paths
 * also need halfWidth of zero or more and a player with no velocity.
 */
private boolean canUseAbility()
{
    boolean safeState = false;

    if (player.stateGroup == 65536 && player.state != 8)
    {
        int timing = animator.getSequence();
        if (timing != 71 && timing != 12 && timing != 13 && timing != 14)
        {
            // A held player also counts while this unit's x lies strictly inside the captor's
            // bounds, converted to pixels.
            if ((tileBottom == 2 || tileBottom == 1 || isSlope(tileBottom)) ||
                (player.capturedBy != null &&
                 posX > Engine.toFixed(player.capturedBy.bounds[0]) &&
                 posX < Engine.toFixed(player.capturedBy.bounds[2])))
            {
                safeState = true;
            }
        }
    }

    boolean capturedSafe = (player.stateGroup == 196608 &&
                            (player.state == 0 || player.state == 1));

    // Player must also be standing still
    if ((safeState || (capturedSafe && posY == player.posY)) &&
        halfWidth >= 0 &&
        player.velX == 0 &&
        player.velY == 0)
    {
        return true;
    }

    return false;
}

private boolean isThreatened()
{
    // Captors of kind 48 fall through to the tileBottom check below.
    if (player.capturedBy != null && player.capturedBy.kind != 48)
    {
        if (
            (hasFlag(1) && posX < Engine.toFixed(player.capturedBy.bounds[0]) + Engine.mul(reach, GameScreen.frameTimeMs))
            ||
            (
                !(hasFlag(1)) &&
                posX > Engine.toFixed(player.capturedBy.bounds[2]) - Engine.mul(reach, GameScreen.frameTimeMs)
            )
        )
        {
            return true;
        }
    }
    else
    {
        if ((tileBottom == 2 || tileBottom == 1) &&
            (
                (
                    hasFlag(1) &&
                    tileLeftOfBottom != 2 &&
                    tileLeftOfBottom != 1
                ) ||
                (
                    !(hasFlag(1)) &&
                    tileRightOfBottom != 2 &&
                    tileRightOfBottom != 1
                )
            )
           )
        {
            return true;
        }
    }

    return false;
}

private boolean isPastHeldLine()
{
    if (heldLine == null || heldLine.linkedUnit == null)
    {
        return false;
    }

    // A nonzero params[7] on heldLine, any line but a rope to hang from, makes this false.
    if (heldLine.params[7] != 0)
    {
        return false;
    }

    int lowerLimit = Engine.min(heldLine.posX, heldLine.linkedUnit.posX);
    int upperLimit = Engine.max(heldLine.posX, heldLine.linkedUnit.posX);

    if ((hasFlag(1) && posX < lowerLimit) ||
        (!hasFlag(1) && posX > upperLimit))
    {
        return true;
    }

    return false;
}

private boolean isIdle()
{
    // 0x80000000 is the sign bit. Idle means neither extra flag is set.
    return !hasExtraFlag(2) && !hasExtraFlag(0x80000000);
}

private void tryQueueCombo()
{
    // queuedAnimation is static and shared by every unit. After one match, no unit tries again until
    // something sets it back to -1.
    if (queuedAnimation != -1)
    {
        return;
    }

    if (kind == 2)
    {
        tryPattern(heroAComboPattern);
    }
    else if (kind == 1)
    {
        tryPattern(heroBComboPattern);
    }
}

/**
 * A pattern has two halves. Entries before halfLength are timings, and entries from halfLength on
 * are passed to Engine.wasKeyPressed. For {37, 40, 43, 5, 5}, halfLength is 3, so i runs 0 and 1,
 * pairing 37 with pattern[3] and 40 with pattern[4].
 */
private boolean tryPattern(int[] pattern)
{
    int halfLength = (pattern.length + 1) / 2;

    for (int i = 0; i < halfLength - 1; ++i)
    {
        if (animator.getSequence() == adjustForMode(pattern[i], facing) &&
            Engine.wasKeyPressed(pattern[i + halfLength]))
        {
            // Stores the entry after the matched timing, so 37 stores 40 and 40 stores 43. The
            // first match wins.
            queuedAnimation = pattern[i + 1];
            return true;
        }
    }

    return false;
}

/**
 * A hit lands only when cooldown has run out and health is still positive. Returns true
 * whenever a hit registered, whatever reaction follows.
 */
private boolean tryAttack(Cleanup target)
{
    if (target == null || cooldown > 0 || health <= 0)
    {
        return false;
    }

    if (kind == 6)
    {
        Cleanup pursuer = findSprite(counters[7], false);
        if (pursuer != null && pursuer.state == 1007)
        {
            return false;
        }
    }

    boolean valid = false;

    if (
        (
            target.isHeroA() ||
            target.isHeroB()
        ) &&
        (
            (
                target.animator.getSequence() == 37 ||
                target.animator.getSequence() == 38 ||
                target.animator.getSequence() == 39 ||
                target.animator.getSequence() == 40 ||
                target.animator.getSequence() == 41 ||
                target.animator.getSequence() == 42 ||
                target.animator.getSequence() == 43 ||
                target.animator.getSequence() == 44 ||
                target.animator.getSequence() == 45 ||
                target.animator.getSequence() == 143 ||
                target.animator.getSequence() == 144 ||
                target.animator.getSequence() == 145
            ) ||
            (
                target.hasExtraFlag(128)
            )
        )
    )
    {
        valid = true;
    }

    if (!valid)
    {
        return false;
    }

    boolean attack = false;
    boolean sky = false;
    boolean ice = false;

    // Hit kinds are tried in priority order: body overlap with a flagged target of kind 1, 2 or
    // 36, then an overlapping ally, then the target's attack box. Only one applies per call.
    if (
        (
            target.kind == 2 ||
            target.kind == 1 ||
            target.kind == 36
        ) &&
        (
            target.hasExtraFlag(128) &&
            target.bounds[0] != target.bounds[2] &&
            rectsOverlap(bounds, target.bounds)
        )
    )
    {
        attack = true;
        setFlag(524288);
        drawLayer = 150;
        resortList(this);
    }
    else if (
        (
            allyUnit != null &&
            rectsOverlap(bounds, allyUnit.bounds) &&
            (
                (
                    allyUnit.facing != 2 &&
                    allyUnit.facing != 3
                ) ||
                (
                    allyUnit.hitBox[3] >= hitBox[1] &&
                    allyUnit.hitBox[1] <= hitBox[3]
                )
            ) &&
            (
                (
                    allyUnit.facing != 0 &&
                    allyUnit.facing != 1
                ) ||
                (
                    allyUnit.pixelX >= hitBox[0] &&
                    allyUnit.pixelX <= hitBox[2]
                )
            )
        )
    )
    {
        sky = true;

        allyUnit.transitionState(0, allyUnit.state == 1001 ? 1002 : 1005, 0);
    }
    else if (
        target.attackBox[0] != target.attackBox[2] &&
        rectsOverlap(bounds, target.attackBox))
    {
        // Boxes one pixel wide or less are ignored even when they overlap.
        if (target.attackBox[2] - target.attackBox[0] <= 1)
        {
            return false;
        }

        if (kind == 6 &&
            (state == 1038 && isSameSide(player)))
        {
            return false;
        }

        if (target.kind == 1 && target.animator.getSequence() == adjustForMode(143, target.facing))
        {
            ice = true;
        }
        else
        {
            // Kind 26 in state 1000 or 1001 switches to 1002 instead of taking the hit.
            if (kind == 26 &&
                (state >= 1000 && state <= 1001))
            {
                transitionState(0, 1002, 0);

                return false;
            }

            attack = true;
        }

        // The target keeps flag 32768 from here; only the defeat path below clears it.
        if (target.kind != 36 &&
            (target.state == 2 || target.state == 3))
        {
            target.setExtraFlag(32768);
        }

        // hitSlowdown is static, so the last unit to land an attack box hit sets it for all: 6
        // against kind 36, 4 otherwise.
        if (kind == 6 ||
            kind == 34 ||
            kind == 43 ||
            kind == 46 ||
            kind == 55 ||
            kind == 61 ||
            kind == 26 ||
            kind == 64)
        {
            if (target.kind == 36)
            {
                hitSlowdown = 6;
            }
            else
            {
                hitSlowdown = 4;
            }
        }
    }

    if (!(attack || sky || ice))
    {
        return false;
    }

    // Movement stops only after the hit is classified, so a rejected hit leaves it untouched.
    stop();

    // These cases drop health straight to zero and always take the defeat branch below.
    if (target.hasExtraFlag(128) ||
        (kind == 6 && params[11] == 2) ||
        kind == 43 ||
        kind == 41 ||
        kind == 50)
    {
        health = 0;
    }
    else
    {
        // hitDamage is indexed by difficulty and has two entries, so difficulty must be 0 or 1.
        // With 10, ice costs 30, sky 20 and a plain hit 10.
        if (ice)
        {
            health -= hitDamage[GameScreen.difficulty] * 3;
        }
        else if (sky)
        {
            health -= hitDamage[GameScreen.difficulty] << 1;
        }
        else
        {
            health -= hitDamage[GameScreen.difficulty];
        }
    }

    boolean airborne = ice || sky;

    // Still alive: cooldown 6 must pass before the next hit can land.
    if (health > 0)
    {
        cooldown = 6;

        if (kind == 6)
        {
            if (isTopDownMode())
            {
                if (target.animator.getSequence() != target.adjustForMode(43, target.facing) &&
                    !airborne)
                {
                    setStateKey(393216, 1005);
                    sendCommand(9, facing, 2);
                }
                else
                {
                    if (params[11] != -1)
                    {
                        setStateKey(393216, 1033);

                        facing = compareDirection(player.posX - posX, player.posY - posY);

                        sendCommand(23, facing, 2);
                        applyMove(moveRate, facing);
                    }
                    else
                    {
                        // Gives back twice the damage value, 20 with the current table.
                        health += hitDamage[GameScreen.difficulty] << 1;
                    }
                }
            }
            else
            {
                if (target.animator.getSequence() == 40)
                {
                    transitionState(0, 1006, 0);
                }
                else
                {
                    transitionState(0, 1005, 0);
                }
            }
        }
        else if (kind == 61)
        {
            if (target.animator.getSequence() != target.adjustForMode(43, target.facing) &&
                !airborne)
            {
                setStateKey(393216, 1005);
                sendCommand(9, facing, 2);
            }
            else
            {
                setStateKey(393216, 1033);

                facing = compareDirection(player.posX - posX, player.posY - posY);

                sendCommand(40, facing, 2);
                applyMove(moveRate, facing);
            }
        }
        else if (kind == 34)
        {
            transitionState(0, 1020, 0);
        }
        else if (kind == 55)
        {
            setStateKey(393216, 1004);
            sendCommand(9, facing, 2);
        }
        else if (kind == 26)
        {
            if (airborne)
            {
                facing = compareDirection(player.posX - posX, player.posY - posY);

                transitionState(0, 1031, 0);

                timer = 3000;

                applyMove(moveRate, facing);
            }
            else
            {
                transitionState(0, 1006, 0);
            }
        }
        else
        {
            transitionState(0, 3000, 0);
        }
    }
    else
    {
        // health is zero or below, so these are defeat reactions.
        if (kind == 6)
        {
            if (isTopDownMode())
            {
                if (state == 1016)
                {
                    setStateKey(393216, 1017);
                    playAnimation(85, 2);
                }
                else
                {
                    actionTimer = 100;
                    drawLayer = 102;
                    attackCharge = 0;

                    setStateKey(393216, 1007);

                    facing = compareDirection(player.posX - posX, player.posY - posY);

                    sendCommand(23, facing, 2);
                    applyMove(moveRate, facing);
                }
            }
            else
            {
                if (state == 1016)
                {
                    transitionState(0, 1017, 0);
                }
                else
                {
                    transitionState(0, 1007, 0);
                }
            }
        }
        else if (kind == 61)
        {
            actionTimer = 100;
            drawLayer = 102;
            attackCharge = 0;

            setStateKey(393216, 1007);

            facing = compareDirection(player.posX - posX, player.posY - posY);

            sendCommand(40, facing, 2);
            applyMove(moveRate, facing);
        }
        else if (kind == 8)
        {
            if ((isTopDownMode() && target.facing != 0 && target.facing != 1) ||
                !isTopDownMode())
            {
                setFacingLeft(player.hasFlag(1));
            }

            if (state == 1009)
            {
                transitionState(0, 1010, 0);
            }
            else
            {
                transitionState(0, 1007, 0);
            }
        }
        else if (kind == 34)
        {
            transitionState(0, 1022, 0);
        }
        else if (kind == 31 && state == 1001)
        {
            transitionState(0, 1002, 0);
        }
        else if (kind == 50)
        {
            if (state != 1004 &&
                state != 1003)
            {
                transitionState(0, 1002, 0);
            }
            else
            {
                transitionState(0, 1005, 0);
            }
        }
        else if (kind == 55)
        {
            setStateKey(393216, 1005);
            sendCommand(12, facing, 2);
        }
        else if (kind == 26)
        {
            if (hasFlag(4))
            {
                actionTimer = 100;
                drawLayer = 102;
                attackCharge = 0;

                setStateKey(393216, 1007);

                facing = compareDirection(player.posX - posX, player.posY - posY);

                sendCommand(23, facing, 2);
                applyMove(moveRate, facing);
            }
            else
            {
                transitionState(0, 1007, 0);
            }
        }
        else if (kind == 59)
        {
            transitionState(0, 1005, 0);
        }
        else if (kind == 62)
        {
            transitionState(0, 1007, 0);
        }
        else if (kind == 64)
        {
            transitionState(0, 1006, 0);
        }
        else
        {
            transitionState(0, 3001, 0);
        }

        target.clearExtraFlag(32768);
    }

    return true;
}

/**
 * Contact damage from this unit to target. Extra flags 128 and 256 on the target block every path.
 * applyEffect sets 256, so a unit just hit is not hit again until that flag is cleared.
 */
private boolean tryPush(Cleanup target)
{
    if (target == null || GameScreen.inputLocked)
    {
        return false;
    }

    if (target.state == 54)
    {
        return false;
    }

    // Kind 0 always takes the last branch, which applies effect 5. Kind 31 takes it only when the
    // target's point lies strictly between this unit's left and right edges and its y is under the
    // vertical midpoint (top 40 and bottom 80 give 60). The target must also be in group 65536, or
    // in 131072 with state 102 or more.
    if (kind != 0 &&
        (kind != 31 ||
        target.pixelX <= bounds[0] ||
        target.pixelX >= bounds[2] ||
        target.pixelY >= ((bounds[1] + bounds[3]) >> 1) ||
        (target.stateGroup != 65536 && (
        target.stateGroup != 131072 ||
        target.state < 102))))
    {
        // Kinds 23, 37 and 39 hurt on plain body overlap rather than through an attack box.
        if (kind != 23 && kind != 37 && kind != 39)
        {
            if (kind == 53)
            {
                if (rectsOverlap(target.hitBox, bounds) &&
                    !target.hasExtraFlag(128) &&
                    !target.hasExtraFlag(256))
                {
                    target.applyEffect(1, this);
                    return true;
                }
            }
            else if (attackBox[0] != attackBox[2] && rectsOverlap(target.bounds, attackBox))
            {
                if (kind == 6 && (state == 1022 || state == 1026))
                {
                    transitionByKey(-1, 0);
                }

                if (!target.hasExtraFlag(128) && !target.hasExtraFlag(256))
                {
                    // In top-down mode, kinds 42 and 51 also need the target's hitBox inside the
                    // attack box.
                    if ((kind != 42 && kind != 51) ||
                        rectsOverlap(target.hitBox, attackBox) ||
                        !isTopDownMode())
                    {
                        target.applyEffect(1, this);
                        return true;
                    }

                    return false;
                }
            }
        }
        else if (rectsOverlap(target.bounds, bounds) &&
                 !target.hasExtraFlag(128) &&
                 !target.hasExtraFlag(256))
        {
            target.applyEffect(1, this);
            return true;
        }
    }
    else if (rectsOverlap(target.bounds, bounds) &&
             !target.hasExtraFlag(128) &&
             !target.hasExtraFlag(256))
    {
        target.applyEffect(5, this);
        return true;
    }

    return false;
}

/**
 * Effect 1 is a side hit, 4 loads flashTimer from other's params, 5 is a hit with vertical knock, and
 * 0 flags the shared heroA.
 */
private void applyEffect(int effect, Cleanup other)
{
    switch (effect)
    {
        case 0:

            heroA.setExtraFlag(2);
            return;

        case 1:

            if (canAct())
            {
                // playerHealth is static and shared. Each hit takes difficulty + 1, plus one more from a
                // kind 63 with extra flag 4, and it never goes below zero. Difficulty 1 against
                // such a kind 63 costs 3.
                playerHealth -= GameScreen.difficulty + 1;

                if (other.kind == 63 && other.hasExtraFlag(4))
                {
                    --playerHealth;
                }

                if (playerHealth < 0)
                {
                    playerHealth = 0;
                }

                int timing = 5;

                if (hasExtraFlag(65536))
                {
                    timing = 29;
                }

                if (hasFlag(4))
                {
                    setStateKey(393216, timing);
                    facing = compareDirection(other.posX - player.posX, other.posY - player.posY);
                }
                else
                {
                    if (stateGroup == 196608)
                    {
                        transitionState(196608, timing, 0);
                    }
                    else
                    {
                        if (stateGroup == 131072)
                        {
                            transitionState(131072, timing, 0);
                        }
                        else
                        {
                            transitionState(65536, timing, 0);
                        }

                        // Face away from the other unit
                        if (other.pixelX > pixelX)
                        {
                            setFacingLeft(false);
                        }
                        else if (other.pixelX < pixelX)
                        {
                            setFacingLeft(true);
                        }

                        // The sign of the new x speed depends on flag 1: negated when it is clear.
                        if (!hasFlag(1))
                        {
                        setVelocityX(-Engine.abs(velX));
                        }
                        else
                        {
                            setVelocityX(Engine.abs(velX));
                        }
                    }
                }

                // Flag 256 makes canAct refuse further hits on kinds 1, 2 and 36 and blocks
                // tryPush while it is set.
                setExtraFlag(256);
                flashTimer = hitBlinkFrames;

                if (kind == 2)
                {
                    return;
                }
            }

            break;

        case 4:

            if (hasFlag(4))
            {
                stop();
                setStateKey(393216, 8);
                playAnimation(35, 2);
            }
            else
            {
                transitionState(65536, 8, 0);
            }

            // flashTimer is other's params[7] times powerUpFramesPerUnit. A zero result falls back to
            // defaultPowerUpFrames for both the unit and the health bar.
            flashTimer = other.params[7] * powerUpFramesPerUnit;
            GameScreen.healthBar =
            (
                flashTimer
            );

            if (GameScreen.healthBar == 0)
            {
                GameScreen.healthBar =
                (
                    flashTimer =
                    defaultPowerUpFrames
                );
            }

            // Flag 128 now blocks further pushes instead of 256.
            setExtraFlag(128);
            clearExtraFlag(256);

            attackCharge = 0;

            break;

        case 5:

            if (canAct())
            {
                playerHealth -= GameScreen.difficulty + 1;

                if (playerHealth < 0)
                {
                    playerHealth = 0;
                }

                transitionState(131072, 110, 0);

                if (other.kind == 0)
                {
                    setVelocityY(upVelocity);
                }
                else
                {
                    setVelocityY(downVelocity);
                }

                setExtraFlag(256);
                flashTimer = hitBlinkFrames;

                if (kind == 2)
                {
                    return;
                }
            }

            break;

        default:
            break;
    }
}

/**
 * Only kinds 1, 2 and 36 can be blocked; every other kind can always act.
 */
private boolean canAct()
{
    switch (kind)
    {
        case 1:
        case 2:
        case 36:
            if (hasExtraFlag(128)
                  ||
                hasExtraFlag(256)
                  ||
                animator.getSequence() == 46
                  ||
                animator.getSequence() == 47
                  ||
                animator.getSequence() == 48
                  ||
                animator.getSequence() == 51
            )
            {
                return false;
            }

            break;

        default:
            break;
    }

    return true;
}

private void moveTowardTarget(boolean islandMode)
{
    // Only kind 41 names a target; other kinds search for id -1.
    short targetId = -1;
    int direction = -1;

    if (kind == 41)
    {
        targetId = params[13];
        direction = animator.getSequence();
    }

    Cleanup target = findSprite(targetId, false);

    if (target == null)
    {
        return;
    }

    int targetSize = Engine.toFixed(target.params[8]);

    if (targetSize <= 0)
    {
        targetSize = DEFAULT_CHASE_SPEED;
    }

    // islandMode chases the target's live position; otherwise it chases the point held in
    // counters[4] and counters[5].
    if (islandMode)
    {
        chaseTarget(target.posX, target.posY, targetSize, Engine.mul(targetSize, GameScreen.frameTimeMs), direction, target);
    }
    else
    {
        chaseTarget(counters[4], counters[5], targetSize, Engine.mul(targetSize, GameScreen.frameTimeMs), direction, target);
    }
}

/**
 * counters[3] steps through two phases. At 0 the unit moves toward the target; at 1 it waits the
 * target's params[7] time, then advances to the id in the target's params[6].
 */
private void followWaypoints()
{
    short targetId = -1;
    int activation = 3;
    int timing = 0;

    if (kind == 6)
    {
        targetId = params[12];
    }
    else if (kind == 27)
    {
        targetId = params[10];

        // The timing is offset by state, so state 1018 gives 13.
        timing = activation = 11 + (state - 1016);
    }
    else if (kind == 51)
    {
        targetId = params[7];

        timing = activation = animator.getSequence();
    }
    else if (kind == 56)
    {
        targetId = params[10];
    }
    else if (kind == 41)
    {
        targetId = params[13];

        timing = activation = animator.getSequence();
    }
    else if (kind == 29)
    {
        targetId = params[7];

        timing = activation = animator.getSequence();
    }
    else if (kind == 61)
    {
        targetId = params[15];

        timing = activation = animator.getSequence();
    }

    // Zero or negative ids mean there is no target.
    if (targetId <= 0)
    {
        return;
    }

    Cleanup target = findSprite(targetId, false);

    if (target == null)
    {
        return;
    }

    int targetSize = Engine.toFixed(target.params[8]);

    if (targetSize <= 0)
    {
        targetSize = DEFAULT_CHASE_SPEED;
    }

    if (counters[3] == 0)
    {
        if (chaseTarget(target.posX, target.posY, targetSize, Engine.mul(targetSize, GameScreen.frameTimeMs), activation, target))
        {
            playAnimation(timing, 0);
            timer = target.params[7];
            counters[3] = 1;
        }
    }
    else if (counters[3] == 1)
    {
        timer -= Engine.elapsed;

        if (timer <= 0)
        {
            // Move on to the next target in the chain
            short newTargetId = target.params[6];

            // counters[3] returns to 0 only if the next target exists. The id is stored either
            // way, so a missing next target stops the chain at the null check on the next call.
            if (findSprite(newTargetId, false) != null)
            {
                counters[3] = 0;
            }

            if (kind == 6)
            {
                params[12] = newTargetId;
            }
            else if (kind == 27)
            {
                params[10] = newTargetId;
            }
            else if (kind == 51)
            {
                params[7] = newTargetId;
            }
            else if (kind == 56)
            {
                params[10] = newTargetId;
            }
            else if (kind == 41)
            {
                params[13] = newTargetId;
            }
            else if (kind == 29)
            {
                params[7] = newTargetId;
            }
            else if (kind == 61)
            {
                params[15] = newTargetId;
            }
        }
    }
}

    /**
     * This is one tick of unit behaviour. It moves between the numbered states and may spawn
     * linked units, attack or push the player.
     */
    private void decideAction()
    {
        // The unit acts only when flag 4 matches isTopDownMode(). On a mismatch it just stops,
        // except in 1022, where stopping would cancel the spear's flight.
        if (hasFlag(4) != isTopDownMode())
        {
            if (state != 1022)
                stop();
            return;
        }

        // Top-down AI mode
        if (isTopDownMode() && stateGroup == 393216)
        {
            // Kind 26 and units with params[11] == 0 run the tile-aware state machine. Units with
            // params[11] == 1 only run the summon loop. Any other value reaches just the shared
            // switch below.
            if (kind != 26 && params[11] != 0)
            {
                if (params[11] == 1)
                {
                    switch (state)
                    {
                        case 1000:
                            if (countDownTimer())
                            {
                                timer = 0L;
                                setStateKey(393216, 1004);

                                this.sendCommand(35, facing, 2);
                            }
                            break;

                        case 1004:
                            if (this.attackBox[0] != this.attackBox[2] && linkedUnit == null)
                            {
                                Cleanup summon = linkedUnit = makeUnit(21, 74, this.attackBox[0], this.attackBox[1], 0, 0, 0);
                                summon.setFacingLeft(hasFlag(1));
                                summon.facing = this.facing;
                                summon.setStateKey(393216, 1000);
                                summon.sendCommand(74, summon.facing, 0);
                                summon.applyMove(Config.SUMMON_SPEED, this.facing);
                            }

                            if (isAnimationDone())
                            {
                                // The link is cleared at the end of the summon animation, and then
                                // a wait of 2000 runs before the next summon.
                                linkedUnit = null;
                                setStateKey(393216, 1000);
                                this.sendCommand(0, facing, 2);
                                timer = 2000L;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
            else
            {
                this.updateTiles();

                switch (state)
                {
                    case 1000:
                        stop();

                        facing = compareDirection(player.posX - posX, player.posY - posY);

                        // While latched, the wait is cut to zero when health is at most
                        // hitDamage[GameScreen.difficulty]. hitDamage has two entries, so
                        // difficulty must be 0 or 1.
                        if (hasExtraFlag(512) && (health <= hitDamage[GameScreen.difficulty]))
                            timer = 0L;

                        if (countDownTimer())
                        {
                            setStateKey(393216, 1001);
                            planMove();
                        }
                        break;

                    case 1001:
                        planAttack();
                        break;

                    case 1002:
                        stop();

                        if (isAnimationDone())
                        {
                            setStateKey(393216, 1000);

                            facing = compareDirection(player.posX - posX, player.posY - posY);
                            if (kind == 61)
                            {
                                sendCommand(3, facing, 0);

                                timer = Engine.random(500, 1000);
                            }
                            else
                            {
                                sendCommand(3, facing, 0);

                                timer = Engine.random(500, 1000);
                            }
                        }
                        break;

                    case 1003:
                        stop();
                        tryPush(player);

                        if (isAnimationDone())
                        {
                            setStateKey(393216, 1000);

                            facing = compareDirection(player.posX - posX, player.posY - posY);
                            if (kind == 61)
                            {
                                sendCommand(0, facing, 0);

                                // Latched units get a shorter pause of 500 to 1000, instead of
                                // 1000 to 1500.
                                if (hasExtraFlag(512))
                                    timer = Engine.random(500, 1000);
                                else
                                    timer = Engine.random(1000, 1500);
                            }
                            else if (kind == 6)
                            {
                                sendCommand(0, facing, 0);

                                if (hasExtraFlag(512))
                                    timer = Engine.random(500, 1000);
                                else
                                    timer = Engine.random(1000, 1500);
                            }
                            else if (kind == 26)
                            {
                                sendCommand(2, facing, 0);

                                if (hasExtraFlag(512))
                                    timer = Engine.random(500, 1000);
                                else
                                    timer = Engine.random(1000, 1500);
                            }
                            setExtraFlag(16);
                        }
                        break;

                    case 1028:
                        if (isAnimationDone())
                        {
                            // A roll under 50 gives 1029, otherwise 1030. Each plays its own
                            // animation, 114 or 115.
                            int newState = Engine.random(0, 100) < 50 ? 1029 : 1030;

                            setStateKey(393216, newState);
                            playAnimation(newState == 1029 ? 114 : 115, 2);
                            // resortList follows each drawLayer change, so the unit's place in the
                            // list is recomputed with the new value.
                            drawLayer = 98;
                            resortList(this);
                        }
                        break;

                    case 1029:
                    case 1030:
                        if (isAnimationDone())
                        {
                            setStateKey(393216, 1002);
                            // params[2] and params[3] are plain coordinates. toFixed brings them
                            // to the same scale as posX and posY before taking the direction.
                            facing = compareDirection(Engine.toFixed(params[2]) - posX, Engine.toFixed(params[3]) - posY);
                            sendCommand(32, facing, 0);
                            setExtraFlag(512);
                        }
                        break;

                    case 1031:
                        stop();
                        if (isAnimationDone())
                        {
                            setStateKey(393216, 1032);
                            // Kinds other than 61, 6 and 26 enter 1032 without a new command.
                            if (kind == 61)
                                sendCommand(26, facing, 2);
                            else if (kind == 6)
                                sendCommand(120, facing, 2);
                            else if (kind == 26)
                                sendCommand(32, facing, 2);
                        }
                        break;

                    case 1032:
                        stop();
                        if (isAnimationDone())
                        {
                            setStateKey(393216, 1000);
                            if (kind == 61)
                            {
                                sendCommand(0, facing, 0);

                                if (hasExtraFlag(512))
                                    timer = Engine.random(500, 1000);
                                else
                                    timer = Engine.random(1000, 1500);
                            }
                            else if (kind == 6)
                            {
                                sendCommand(0, facing, 0);

                                if (hasExtraFlag(512))
                                    timer = Engine.random(500, 1000);
                                else
                                    timer = Engine.random(1000, 1500);
                            }
                            else if (kind == 26)
                            {
                                sendCommand(2, facing, 0);

                                if (hasExtraFlag(512))
                                    timer = Engine.random(500, 1000);
                                else
                                    timer = Engine.random(1000, 1500);
                            }
                        }
                        break;

                    case 1033:
                        updateAim();
                        if (isAnimationDone())
                        {
                            setStateKey(393216, 1031);
                            if (kind == 61)
                                sendCommand(43, facing, 2);
                            else
                                sendCommand(117, facing, 2);
                        }
                        break;

                    default:
                        break;
                }

                // Enter or leave combat depending on whether the player is in range
                if (state == 1000 || state == 1001)
                {
                    // Entering range latches extra flag 512. Kind 26 latches without starting an
                    // attack.
                    if (inRangeOf(player) && !hasExtraFlag(512))
                    {
                        if (kind != 26)
                        {
                            setStateKey(393216, 1002);
                            facing = compareDirection(player.posX - posX, player.posY - posY);
                            if (kind == 61)
                                sendCommand(37, facing, 2);
                            else
                                sendCommand(32, facing, 2);
                        }
                        setExtraFlag(512);
                    }
                    else if (!inRangeOf(player) && hasExtraFlag(512))
                    {
                        setStateKey(393216, 1000);
                        clearExtraFlag(512);
                        if (kind == 61)
                        {
                            sendCommand(0, facing, 0);
                            timer = Engine.random(1000, 1500);
                        }
                        else if (kind == 6)
                        {
                            sendCommand(0, facing, 0);
                            timer = Engine.random(1000, 1500);
                        }
                        else if (kind == 26)
                        {
                            sendCommand(2, facing, 0);
                            timer = Engine.random(1000, 1500);
                        }
                    }
                }
            }

            switch (state)
            {
                case 1005:
                    applyMove(Config.CHARGE_SPEED, facing);
                    if (isAnimationDone())
                    {
                        setStateKey(393216, 1000);
                        this.sendCommand(0, facing, 2);
                        timer = 2000L;

                        this.stop();
                    }
                    break;

                case 1007:
                    // With actionTimer and attackCharge both starting at 0, the first tick gives
                    // 25, which the clamp below lifts to 100. Ticks 2 to 8 add 25 each, reaching
                    // 275. From tick 9 it drops by 25, reaching 100 at tick 15, and stays clamped
                    // at 100 after that.
                    if (actionTimer++ < 8)
                        attackCharge += 25;
                    else
                    {
                        attackCharge -= 25;

                        // drawLayer is set to 98 on every tick the charge sits at or below 100 in
                        // the falling phase, not only once.
                        if (attackCharge <= 100)
                        {
                            drawLayer = 98;
                            resortList(this);
                        }
                    }

                    if (attackCharge < 100)
                        attackCharge = 100;

                    // While moving vertically, the unit stops on the first overlapping active
                    // kind-41 unit with params[10] of 3, 8, 11, 14 or 15. It only stops if that
                    // unit's direction is 0 while moving up, or 1 while moving down.
                    if (velY != 0)
                    {
                        for (Cleanup other = firstUnit; other != null; other = other.nextUnit)
                        {
                            if (!other.hasFlag(4096))
                                continue;
                            if (other.kind != 41)
                                continue;
                            if ((other.params[10] != 3) && (other.params[10] != 8) && (other.params[10] != 11) && (other.params[10] != 14) && (other.params[10] != 15))
                                continue;

                            if (rectsOverlap(other.bounds, hitBox))
                            {
                                if (((compareDirection(other.posX - posX, other.posY - posY) == 0) && (velY < 0))
                                    || ((compareDirection(other.posX - posX, other.posY - posY) == 1) && (velY > 0)))
                                {
                                    stop();
                                    break;
                                }
                            }
                        }
                    }

                    if (isAnimationDone())
                    {
                        stop();

                        attackCharge = 0;
                        drawLayer = 98;
                        if (kind == 61)
                        {
                            setStateKey(393216, 1008);
                            sendCommand(15, facing, 2);
                        }
                        else if (kind == 6)
                        {
                            setStateKey(393216, 1008);
                            sendCommand(18, facing, 2);
                        }
                        else if (kind == 26)
                        {
                            setStateKey(393216, 1008);
                            sendCommand(26, facing, 2);
                        }
                    }
                    break;

                case 1008:
                    if (isAnimationDone())
                        release(true);
                    break;

                default:
                    break;
            }

            // Kind 26 never attacks or pushes in top-down mode. Pushing is also held off during
            // states 1005 to 1008, 1016 and 1017.
            if (kind != 26)
            {
                this.tryAttack(player);
                if ((state != 1007) && (state != 1008) && (state != 1016) && (state != 1017) && (state != 1005) && (state != 1006))
                    pushOther(player);
            }
            // Returning here keeps top-down units out of the shared push at the end.
            return;
        }

        if (params[11] != 0 && params[11] != 1 && params[11] != 7 && params[11] != 8)
        {
            if (params[11] == 2)
            {
                int dX = Math.abs(player.pixelX - pixelX);
                int dY = Math.abs(player.pixelY - pixelY);

                switch (state)
                {
                    case 1011:
                        if (player.pixelX > pixelX)
                            this.setFacingLeft(false);
                        else if (player.pixelX < pixelX)
                            this.setFacingLeft(true);

                        // The player is close if within 110 horizontally and either within 12
                        // vertically or above this unit.
                        if ((dX <= 110) && (((dY < 12) || (player.pixelY < pixelY))))
                        {
                            transitionState(0, 1014, 0);
                            return;
                        }

                        // A new pike attack needs the timer expired, the player below, and no pike
                        // still linked.
                        if (countDownTimer() && (player.pixelY > pixelY) && linkedUnit == null)
                        {
                            transitionState(0, 1012, 0);
                        }
                        break;

                    case 1012: // Horizontal pike
                    case 1013: // Vertical pike
                        // A non-empty span in attackBox (x0 != x2) marks the spawn point.
                        // linkedUnit stays set until the animation ends, so one pike is made per
                        // attack.
                        if (this.attackBox[0] != this.attackBox[2] && linkedUnit == null)
                        {
                            linkedUnit = makeUnit(6, 84, this.attackBox[0], this.attackBox[1], 0, 0, 15);
                            linkedUnit.params[11] = 2;
                            linkedUnit.transitionState(0, 1016, 0);
                            linkedUnit.setFacingLeft(hasFlag(1));
                            if (state == 1013)
                            {
                                int pikeSpeed = Engine.random(Config.PIKE_SPEED_MIN, Config.PIKE_SPEED_MAX);
                                // Flag 1 set gives the pike a negative x speed.
                                linkedUnit.setVelocityX(hasFlag(1) ? -pikeSpeed : pikeSpeed);
                                linkedUnit.animator.setSequence(99, 1);
                            }
                        }

                        if (isAnimationDone())
                            linkedUnit = null;
                        break;

                    case 1014:
                        if (player.pixelX > pixelX)
                            this.setFacingLeft(false);
                        else if (player.pixelX < pixelX)
                            this.setFacingLeft(true);

                        // The unit stays in 1014 while the player is close. That test uses <= 12
                        // where entry used < 12, so the boundary case keeps it in. It leaves only
                        // on the last animation frame.
                        if ((dX <= 110) && (((dY <= 12) || (player.pixelY <= pixelY))))
                            break;
                        if (animator.getFrame() < animator.getFrameCount() - 1)
                            break;

                        transitionByKey(-1, 0);
                        break;

                    case 1016:
                    {
                        int v0 = velY;
                        int v1 = Config.FALL_ACCEL;
                        int mc = Config.FALL_SPEED_MAX;

                        // A vertical speed already beyond FALL_SPEED_MAX is kept as is. Otherwise
                        // it steps toward the maximum by FALL_ACCEL.
                        if (Math.abs(v0) > mc)
                            velY = v0;
                        else
                            velY = stepToward(v0, v1, mc, false);

                        if (velX != 0)
                        {
                            velX = stepAwayZero(velX, Config.FRICTION, 0, hasFlag(1));
                        }

                        // Stays while airborne; ends on a push or on landing
                        if (!tryPush(player)
                            && ((tileAt(pixelX / 12, ((pixelY + Engine.toInt(Engine.mul(velY, GameScreen.frameTimeMs) >> 1)) / 12)) < 1)
                                || (tileAt(pixelX / 12, ((pixelY + Engine.toInt(Engine.mul(velY, GameScreen.frameTimeMs) >> 1)) / 12)) == 1)))
                            break;

                        transitionByKey(-1, 0);
                        break;
                    }

                    case 1019:
                        this.tryPush(player);
                        if (countDownTimer())
                            this.transitionByKey(-1, 0);
                        break;

                    default:
                        break;
                }

                // The timer is held at 3000 in every state except 1011 and 1019. So the countdown
                // only runs in those two states, and each return to 1011 waits the full 3000
                // again.
                if ((state != 1011) && (state != 1019))
                    timer = 3000L;

                this.tryAttack(player);
            }
            else if (params[11] == 4)
            {
                switch (state)
                {
                    case 1005:
                    case 1006:
                        if (this.isAnimationDone())
                        {
                            transitionState(0, 1020, 0);
                        }

                        this.tryAttack(player);
                        break;

                    case 1020:
                        this.updateBounds();

                        if (this.attackBox[0] != this.attackBox[2] && linkedUnit == null)
                        {
                            // Summon spear
                            linkedUnit = makeUnit(6, 95, this.attackBox[0], this.attackBox[1], 0, 0, 15);
                            linkedUnit.params[11] = 4;
                            linkedUnit.setFacingLeft(hasFlag(1));
                            linkedUnit.transitionState(0, 1022, 0);
                            linkedUnit.activeRange = 2;
                        }

                        // linkedUnit is cleared when the animation wraps to frame 0, so at most
                        // one spear is made per loop.
                        if (animator.getFrame() == 0)
                        {
                            linkedUnit = null;
                        }

                        this.tryAttack(player);
                        break;

                    case 1022: // Thrown spear in flight
                        moveStep(true);
                        updateVelocity();

                        // The order here matters: a push ends the tick before the limit check, and
                        // the limit ends it before the release checks.
                        if (tryPush(player))
                            return;

                        if (isBlockedAhead())
                        {
                            transitionByKey(-1, 0);
                            return;
                        }

                        if (!hasFlag(4096))
                            release(true);

                        if (!tryLandOnGround())
                            transitionState(0, 1026, 0);
                        break;

                    case 1026:
                        if (tryPush(player))
                            return;

                        // The spear waits in 1026 until the tile at its own position is 1 or more.
                        if (tileAt(pixelX / 12, pixelY / 12) >= 1)
                            transitionByKey(-1, 0);
                        break;

                    default:
                        break;
                }
            }
        }
        else
        {
            moveStep(true);

            switch (state)
            {
                case 1000:
                    // Units with params[11] 1 or 8 never patrol. They act only while latched by
                    // extra flag 512.
                    if (params[11] != 1 && params[11] != 8)
                    {
                        if (countDownTimer())
                        {
                            if (hasExtraFlag(512))
                            {
                                // A scoreTarget of 4 goes straight to the close attack, with 1037
                                // for type 7 and 1003 otherwise.
                                if (scoreTarget(player) == 4)
                                {
                                    if (params[11] == 7)
                                        transitionState(0, 1037, 0);
                                    else
                                        transitionState(0, 1003, 0);
                                    break;
                                }

                                // Face where the player is
                                if (player.posX <= posX)
                                    setFacingLeft(true);
                                else
                                    setFacingLeft(false);

                                int range = 30;
                                if (params[11] == 7)
                                    range = 60;

                                if (hasExtraFlag(1))
                                {
                                    transitionState(0, 1004, 0);
                                    break;
                                }

                                // If the player is more than 12 units off vertically but within
                                // range horizontally, the unit stays idle instead of walking under
                                // or over them. The range is 30, or 60 for type 7.
                                if ((Engine.abs(player.pixelY - pixelY) > 12) && (Engine.abs(player.pixelX - pixelX) < range))
                                    break;

                                // Type 7 moves against its usual direction while the player is
                                // within 60 horizontally, so it backs away instead of closing in.
                                if ((params[11] == 7) && (Engine.abs(player.pixelX - pixelX) < 60))
                                    this.setVelocityX(hasFlag(1) ? Config.WALK_SPEED : -Config.WALK_SPEED);
                                else
                                    this.setVelocityX(hasFlag(1) ? -Config.WALK_SPEED : Config.WALK_SPEED);

                                // posX is fixed-point, while pixelX, pixelY and bounds use the plain
                                // scale. Tiles are 12 units wide. ty is the row just under the
                                // bottom edge, bounds[3] + 1.
                                int tx = Engine.toInt(posX) / 12;
                                int ty = (bounds[3] + 1) / 12;

                                // Don't walk off a ledge
                                int aheadX = (velX > 0 ? tx + 2 : tx - 2);
                                if ((tileAt(tx, ty) == 2) && (tileAt(aheadX, ty) == -1))
                                {
                                    stop();
                                    break;
                                }

                                transitionState(0, 1001, 0);
                                break;
                            }

                            // Wander inside the patrol range
                            if (params[7] == params[8] && Engine.abs(pixelX - params[2]) < Engine.toInt(Engine.mul(Config.WALK_SPEED, GameScreen.frameTimeMs)))
                            {
                                if (player.posX <= posX)
                                    setFacingLeft(true);
                                else
                                    setFacingLeft(false);
                                break;
                            }

                            // The checks run in this order: left patrol end, blocked while facing
                            // flag 1, right patrol end, blocked while not facing flag 1. The first
                            // match decides the new direction.
                            if (pixelX <= params[7])
                                setFacingLeft(false);
                            else if (hasFlag(1) && blockedLeft)
                                setFacingLeft(false);
                            else if (pixelX >= params[8])
                                setFacingLeft(true);
                            else if (!hasFlag(1) && blockedRight)
                                setFacingLeft(true);

                            transitionState(0, 1001, 0);
                        }
                        break;
                    }

                    if (hasExtraFlag(512))
                    {
                        if (player.posX <= posX)
                            setFacingLeft(true);
                        else
                            setFacingLeft(false);

                        if (countDownTimer())
                        {
                            if (params[11] == 8)
                                transitionState(0, 1042, 0);
                            else if (hasExtraFlag(1) && scoreTarget(player) != 4)
                                transitionState(0, 1004, 0);
                            else
                                transitionState(0, 1003, 0);
                        }
                    }
                    break;

                case 1001:
                    if (hasExtraFlag(512))
                    {
                        if (scoreTarget(player) == 4)
                        {
                            if (params[11] == 7)
                                transitionState(0, 1037, 0);
                            else
                                transitionState(0, 1003, 0);
                        }
                        else
                        {
                            if (player.posX <= posX)
                                setFacingLeft(true);
                            else
                                setFacingLeft(false);

                            if ((params[11] == 7) && Engine.abs(player.pixelX - pixelX) < 60)
                            {
                                if (!hasFlag(1))
                                    setVelocityX(-Math.abs(velX));
                                else
                                    setVelocityX(Math.abs(velX));
                            }
                            else if (hasFlag(1))
                                setVelocityX(-Math.abs(velX));
                            else
                                setVelocityX(Math.abs(velX));

                            int range = 30;
                            if (params[11] == 7)
                                range = 60;
                            if ((Engine.abs(player.pixelY - pixelY) > 12) && (Engine.abs(player.pixelX - pixelX) < range))
                                transitionState(0, 1000, 0);
                        }
                    }
                    else
                    {
                        if (this.isInsideBounds(params[7], params[8]))
                        {
                            // The pause length comes from params[9] or params[10], chosen by flag
                            // 1.
                            timer = hasFlag(1) ? params[9] : params[10];
                            transitionState(0, 1000, 0);
                        }
                    }
                    this.updateVelocity();
                    break;

                case 1003:
                    this.tryPush(player);
                    timer = 1000L;
                    break;

                case 1004:
                case 1042:
                    timer = 1000L;

                    if (isAnimationDone())
                    {
                        // The spawn point is one body width ahead on the side given by flag 1, and
                        // three quarters of the body height up, plus 10. For bounds 20 wide and 40
                        // tall, that is pixelX ± 20 and pixelY - 30 + 10.
                        Cleanup projectile = makeUnit(21, 74, pixelX + (hasFlag(1) ? (this.bounds[0] - this.bounds[2]) : (this.bounds[2] - this.bounds[0])),
                            pixelY - (this.bounds[3] - this.bounds[1]) * 3 / 4 + 10, 0, 0, 0);
                        projectile.setFacingLeft(hasFlag(1));

                        if (state == 1042)
                            projectile.transitionState(0, 1001, 0);
                        else
                            projectile.transitionState(0, 1000, 0);
                    }
                    break;

                case 1009:
                    // The charge only advances while attackCharge is nonzero, by 30 per tick.
                    if (attackCharge != 0)
                    {
                        attackCharge += 30;
                        if (isAnimationDone())
                            release(true);
                    }
                    break;

                case 1010:
                    // Throw a projectile on frames 10-11
                    if (animator.getFrame() >= 10 && animator.getFrame() <= 11)
                    {
                        Cleanup unit = makeUnit(16, 0, pixelX, pixelY - 80, 0, 0, 0);
                        unit.drawLayer = 100;
                        resortList(unit);
                        // The projectile's horizontal sign follows the player's flag 1, not this
                        // unit's.
                        int throwSign = player.hasFlag(1) ? -1 : 1;
                        unit.velX = throwSign * Engine.random(Config.THROW_SPEED_X_MIN, Config.THROW_SPEED_X_MAX);
                        unit.velY = -Engine.random(Config.THROW_SPEED_Y_MIN, Config.THROW_SPEED_Y_MAX);

                        unit.setFlag(524288);
                        unit.setStateKey(0, 1002);

                        // counters[4] makes spawnDrop run once per unit, even though a projectile
                        // is made on each tick of frames 10 and 11.
                        if (counters[4] == 0)
                        {
                            spawnDrop(params[13]);
                            counters[4] = 1;
                        }
                    }

                    // From frame 16 the unit moves at twice walking speed.
                    if (animator.getFrame() >= 16)
                        setVelocityX(hasFlag(1) ? -Config.WALK_SPEED << 1 : Config.WALK_SPEED << 1);

                    // Check if it's out of the screen
                    if (pixelX >= cameraX && pixelX <= cameraX + Config.screenWidth)
                        break;

                    // resetFocus runs before release, so focus is reset before the unit is
                    // released.
                    GameScreen.resetFocus();
                    release(true);
                    break;

                case 1027:
                {
                    boolean anyOverlap = false;
                    Cleanup tu = firstUnit;
                    while (tu != null)
                    {
                        // State 1027 holds as long as any active kind-0 unit with params[13] == 2
                        // overlaps this unit. It ends on the first tick with none.
                        if (tu.hasFlag(4096) && tu.kind == 0 && tu.params[13] == 2 && rectsOverlap(tu.bounds, this.bounds))
                        {
                            anyOverlap = true;
                        }
                        tu = tu.nextUnit;
                    }
                    if (!anyOverlap)
                        transitionByKey(-1, 0);
                    break;
                }

                case 1028:
                case 1034:
                    if (isAnimationDone())
                    {
                        int newState = Engine.random(0, 100) < 50 ? 1029 : 1030;
                        if (state == 1034)
                            newState = Engine.random(0, 100) < 50 ? 1035 : 1036;

                        transitionState(0, newState, 0);
                        drawLayer = 98;
                        resortList(this);
                    }
                    break;

                case 1038:
                {
                    // The acceleration sign here is the opposite of walking: flag 1 adds to velX.
                    int accel = hasFlag(1) ? Config.RUN_ACCEL : -Config.RUN_ACCEL;
                    velX += accel;

                    this.tryPush(player);

                    int tx = Engine.toInt(posX) / 12;
                    int ty = (bounds[3] + 1) / 12;

                    int aheadX = (velX > 0 ? tx + 2 : tx - 2);
                    // Tile 2 underfoot with a tile value below 1 two columns ahead counts as a
                    // ledge here, which is wider than the == -1 test used for walking.
                    if ((tileAt(tx, ty) == 2) && (tileAt(aheadX, ty) < 1))
                    {
                        stop();
                        this.transitionState(0, 1039, 0);
                        timer = 1000L;
                        break;
                    }

                    // With tile 0 underfoot, vertical speed grows by RUN_ACCEL each tick.
                    if (tileAt(tx, ty) == 0)
                        velY += Config.RUN_ACCEL;

                    // The run ends when speed drops below one acceleration step, or when the unit
                    // is inside params[2] ± counters[2]. It then goes to 1000 or 1039 based on a
                    // roll under 50.
                    if ((Engine.abs(velX) < Config.RUN_ACCEL) || isInsideBounds(params[2] - counters[2], params[2] + counters[2]) ||
                        (tileAt(tx, ty) == 2) && tileAt(aheadX, ty) == -1)
                    {
                        setVelocityX(0);
                        if (Engine.random(0, 100) < 50)
                            this.transitionState(0, 1000, 0);
                        else
                        {
                            this.transitionState(0, 1039, 0);
                            timer = 1000L;
                        }
                        updateVelocity();
                    }
                    // Turn if the way ahead is blocked
                    else
                    {
                        // tileLeft and tileRight are static, so they hold the last value stored for any
                        // unit, not necessarily this one.
                        if ((velX > 0 && tileRight == 2) || (velX < 0 && tileLeft == 2))
                        {
                            this.transitionState(0, 1040, 0);
                            timer = 1000L;
                            break;
                        }

                        Cleanup next = firstUnit;
                        while (next != null)
                        {
                            // This break only leaves the scan loop, and the switch's own break
                            // follows.
                            if (next.hasFlag(4096) && next.kind == 41 && next.state == 1009 && rectsOverlap(bounds, next.bounds))
                            {
                                this.transitionState(0, 1040, 0);
                                timer = 1000L;
                                this.setVelocityX(0);
                                break;
                            }
                            next = next.nextUnit;
                        }
                    }
                    break;
                }

                case 1039:
                case 1041:
                    if (countDownTimer())
                    {
                        this.transitionState(0, 1000, 0);
                        timer = 1000L;
                    }
                    break;

                default:
                    break;
            }

            // Only idle or walking units (state 1000 or 1001) latch or unlatch flag 512. Extra
            // flag 1024 latches without entering 1002.
            if (state <= 1001)
            {
                if (canPassBy(player) && !hasExtraFlag(512))
                {
                    setExtraFlag(512);
                    if (!hasExtraFlag(1024))
                        this.transitionState(0, 1002, 0);
                }
                else if (!canPassBy(player) && hasExtraFlag(512))
                {
                    this.transitionState(0, 1000, 0);
                    timer = 1000L;
                    clearExtraFlag(512);
                }
            }
            this.tryAttack(player);

            if (!isTopDownMode())
            {
                int tX = pixelX / 12;
                int tY = pixelY / 12;

                int aheadX = (velX > 0 ? tX + 2 : tX - 2);
                // This ledge check uses the row of pixelY itself, and it only fires when the tile
                // two columns ahead is 0.
                if ((tileAt(tX, tY) == 2) && (tileAt(aheadX, tY) == 0))
                {
                    stop();
                }
                // Fall while there is no ground below
                else if (params[11] == 7 || params[11] == 0)
                {
                    // dropping is set when the next row down is also empty. While it is set, the
                    // unit drops at DESCENT_SPEED with no horizontal speed. It is cleared once the
                    // row below is tile 2.
                    if ((tileAt(tX, tY) == 0) || dropping)
                    {
                        this.setVelocityY(Config.DESCENT_SPEED);

                        if (!dropping && tileAt(tX, tY + 1) == 0)
                            dropping = true;
                        if (dropping)
                            this.setVelocityX(0);
                    }
                }

                if (dropping && tileAt(tX, tY + 1) == 2)
                {
                    dropping = false;
                }

                int dist = Engine.abs(player.pixelX - pixelX);
                // Type 7 switches to 1037 whenever it is idle or walking within 150 of the player
                // horizontally.
                if ((state <= 1001) && (dist < 150) && (params[11] == 7))
                    this.transitionState(0, 1037, 0);
            }
        }

        // The final push is skipped in these states, and whenever the player has extra flag 128.
        if ((state != 1007) && (state != 1008) && (state != 1019) && (state != 1038) && !player.hasExtraFlag(128))
        {
            pushOther(player);
        }
    }

    /**
     * Picks the next waypoint into counters[8..9] and sets facing and timer. With extra flag 512
     * the whole zoneBox is allowed; without it only the inner area is.
     */
    private void planMove() {
        // inner area: the bounds shrunk by a sixth on every side
        int[] inner = new int[4];
        // Integer division: bounds 0..120 by 0..60 give dx=20, dy=10 and inner 20..100 by 10..50.
        // Sides under 6 units shrink by 0, so inner equals the bounds.
        int dx = (zoneBox[2] - zoneBox[0]) / 6;
        int dy = (zoneBox[3] - zoneBox[1]) / 6;
        inner[0] = zoneBox[0] + dx;
        inner[1] = zoneBox[1] + dy;
        inner[2] = zoneBox[2] - dx;
        inner[3] = zoneBox[3] - dy;
        // Outside the allowed area no waypoint is chosen. Only the timer (kinds 6, 61, 26, 55) and
        // flag 16 change, and planAttack then walks the unit back to the centre.
        if ((!pointInRect(pixelX, pixelY, zoneBox) && ((hasExtraFlag(512)))
                || (!pointInRect(pixelX, pixelY, inner)) && (!hasExtraFlag(512)))) {
            if (kind == 6) {
                timer = Engine.random(500, 1000);
            } else if (kind == 61) {
                timer = Engine.random(500, 1000);
            } else if (kind == 26) {
                timer = Engine.random(500, 1000);
            } else if (kind == 55) {
                timer = Engine.random(500, 1000);
            }
            clearExtraFlag(16);
            return;
        }
        if (hasExtraFlag(512)) {
            int dir = compareDirection(player.posX - posX, player.posY - posY);
            // && binds tighter than ||, so flag 16 alone forces the absolute edge-point branch.
            // For kinds 6, 61, 26 and 55 the negation of this test equals the test at the top of
            // planAttack that reads counters[8..9] as a player-relative offset. Keep the two in
            // step.
            if ((health <= hitDamage[GameScreen.difficulty]) && kind != 26 && kind != 55 || hasExtraFlag(16)) {
                if (dir == 0)
                    facing = 1;
                else if (dir == 1)
                    facing = 0;
                else if (dir == 2)
                    facing = 3;
                else
                    facing = 2;

                if (facing == 0) {
                    counters[8] = Engine.random(zoneBox[0], zoneBox[2] + 1);
                    counters[9] = zoneBox[1];
                } else if (facing == 1) {
                    counters[8] = Engine.random(zoneBox[0], zoneBox[2] + 1);
                    counters[9] = zoneBox[3];
                } else if (facing == 2) {
                    counters[8] = zoneBox[0];
                    counters[9] = Engine.random(zoneBox[1], zoneBox[3] + 1);
                } else {
                    counters[8] = zoneBox[2];
                    counters[9] = Engine.random(zoneBox[1], zoneBox[3] + 1);
                }
            } else {
                int xx, yy;
                xx = pixelX - player.pixelX;
                yy = pixelY - player.pixelY;
                // Re-rolls until the one excluded offset for the unit's quadrant around the player
                // is not drawn. A zero xx or yy falls into the last branch, which excludes roll 1.
                int roll = Engine.random(0, 4);
                if (xx > 0 && yy < 0) {
                    while (roll == 2)
                        roll = Engine.random(0, 4);
                } else if (xx < 0 && yy < 0) {
                    while (roll == 3)
                        roll = Engine.random(0, 4);
                } else if (xx < 0 && yy > 0) {
                    while (roll == 0)
                        roll = Engine.random(0, 4);
                } else {
                    while (roll == 1)
                        roll = Engine.random(0, 4);
                }
                // These are offsets of 35 from the player, not absolute points. planAttack adds
                // them to player.pixelX/pixelY.
                if (roll == 0) {
                    counters[8] = 0;
                    counters[9] = -35;
                } else if (roll == 1) {
                    counters[8] = -35;
                    counters[9] = 0;
                } else if (roll == 2) {
                    counters[8] = 0;
                    counters[9] = 35;
                } else {
                    counters[8] = 35;
                    counters[9] = 0;
                }
                facing = compareDirection(
                        Engine.toFixed(player.pixelX + counters[8]) - posX,
                        Engine.toFixed(player.pixelY + counters[9]) - posY);
            }
            if (kind == 6)
                timer = Engine.random(1000, 1500);
            else if (kind == 61)
                timer = Engine.random(1000, 1500);
            else if (kind == 26)
                timer = Engine.random(1000, 1500);
            else if (kind == 55)
                timer = Engine.random(1000, 1500);
        } else {
            facing = Engine.random(0, 4);
            if (kind == 6)
                timer = Engine.random(500, 1000);
            else if (kind == 61)
                timer = Engine.random(500, 1000);
            else if (kind == 26)
                timer = Engine.random(500, 1000);
            else if (kind == 55)
                timer = Engine.random(500, 1000);

            if (facing == 0) {
                counters[8] = Engine.random(inner[0], inner[2] + 1);
                counters[9] = inner[1];
            } else if (facing == 1) {
                counters[8] = Engine.random(inner[0], inner[2] + 1);
                counters[9] = inner[3];
            } else if (facing == 2) {
                counters[8] = inner[0];
                counters[9] = Engine.random(inner[1], inner[3] + 1);
            } else {
                counters[8] = inner[2];
                counters[9] = Engine.random(inner[1], inner[3] + 1);
            }
        }
    }

    /**
     * Moves toward the waypoint from planMove and switches state on arrival, when the timer runs
     * out or when blocked. Other kinds keep the defaults, which differ from kind 61 only in
     * runSpeed.
     */
    private void planAttack() {
        int idleAnim = 0, span = 3, runSpeed = Config.RUN_SPEED_DEFAULT, attackAnim = 6, arrivalAnim = 0;
        if (kind == 61) {
            idleAnim = 0;
            span = 3;
            runSpeed = Config.RUN_SPEED_61;
            attackAnim = 6;
            arrivalAnim = 0;
        } else if (kind == 26) {
            idleAnim = 2;
            span = 5;
            runSpeed = Config.RUN_SPEED_26;
            attackAnim = 11;
            arrivalAnim = -1;
        } else if (kind == 55) {
            idleAnim = 0;
            span = 3;
            runSpeed = Config.RUN_SPEED_55;
            attackAnim = 6;
            arrivalAnim = -1;
        }
        int midX, midY, tx, ty, goalX, goalY;
        int[] inner = new int[4];
        int insetX = (zoneBox[2] - zoneBox[0]) / 6;
        int insetY = (zoneBox[3] - zoneBox[1]) / 6;
        inner[0] = zoneBox[0] + insetX;
        inner[1] = zoneBox[1] + insetY;
        inner[2] = zoneBox[2] - insetX;
        inner[3] = zoneBox[3] - insetY;
        if ((!pointInRect(pixelX, pixelY, zoneBox) && (hasExtraFlag(512)))
                || (!pointInRect(pixelX, pixelY, inner) && (!hasExtraFlag(512)))) {
            // (a + b) >> 1 is the midpoint: bounds 0..120 give 60 before toFixed.
            midX = Engine.toFixed((zoneBox[0] + zoneBox[2]) >> 1);
            midY = Engine.toFixed((zoneBox[1] + zoneBox[3]) >> 1);
            facing = compareDirection(midX - posX, midY - posY);
            if (!countDownTimer()) {
                // Keeps walking back (returns) unless the centre is reached or the next step,
                // velocity scaled by frame time, lands inside the allowed area. Then it goes idle
                // in state 1000.
                if (!((chaseTarget(midX, midY, runSpeed, Engine.mul(runSpeed, GameScreen.frameTimeMs), span, null))
                        || (pointInRect(
                                Engine.toInt(posX
                                        + Engine.mul(velX, GameScreen.frameTimeMs)),
                                Engine.toInt(posY
                                        + Engine.mul(velY, GameScreen.frameTimeMs)),
                                zoneBox) && (hasExtraFlag(512)))
                        || (pointInRect(
                                Engine.toInt(posX
                                        + Engine.mul(velX, GameScreen.frameTimeMs)),
                                Engine.toInt(posY
                                        + Engine.mul(velY,
                                                GameScreen.frameTimeMs)),
                                inner) && (!hasExtraFlag(512))))) {
                    return;
                }
            }
            setStateKey(393216, 1000);
            sendCommand(idleAnim, facing, 0);
            timer = Engine.random(500, 1000);
            return;
        }
        // Offset branch: the goal is the player position plus the offset in counters[8..9].
        if (hasExtraFlag(512) && ((kind != 6 && kind != 61)
                || (health > hitDamage[GameScreen.difficulty]))
                && !hasExtraFlag(16)) {
            tx = player.pixelX + counters[8];
            ty = player.pixelY + counters[9];
            facing = compareDirection(Engine.toFixed(tx) - posX, Engine.toFixed(ty) - posY);
            if (!hasExtraFlag(512)) {
                setStateKey(393216, 1000);
                sendCommand(idleAnim, facing, 0);
                if ((hasExtraFlag(512))) {
                    timer = Engine.random(500, 1000);
                } else {
                    timer = Engine.random(1000, 1500);
                }
            } else if (!pointInRect(tx, ty, zoneBox)) {
                setStateKey(393216, 1000);
                sendCommand(idleAnim, facing, 0);
                timer = Engine.random(500, 1000);
            } else if (approxDistance(player.posX - posX,
                    player.posY - posY) >= Engine.toFixed(35)) {
                goalX = Engine.toFixed(tx);
                goalY = Engine.toFixed(ty);
                if ((chaseTarget(goalX, goalY, runSpeed,
                        Engine.mul(runSpeed, GameScreen.frameTimeMs), span, null))) {
                    facing = compareDirection(player.posX - posX,
                            player.posY - posY);
                    stop();
                    // State 1003 with attackAnim is entered only while attacker is null. Otherwise
                    // the unit idles with a fresh 500–1000 timer.
                    if (attacker == null) {
                        setStateKey(393216, 1003);
                        sendCommand(attackAnim, facing, 2);
                    } else {
                        setStateKey(393216, 1000);
                        sendCommand(idleAnim, facing, 0);
                        timer = Engine.random(500, 1000);
                    }
                }
            } else {
                facing = compareDirection(player.posX - posX,
                        player.posY - posY);
                stop();
                if (attacker == null) {
                    setStateKey(393216, 1003);
                    sendCommand(attackAnim, facing, 2);
                } else {
                    setStateKey(393216, 1000);
                    sendCommand(idleAnim, facing, 0);
                    timer = Engine.random(500, 1000);
                }
            }
        } else {
            if ((kind == 6 || kind == 61)
                    && (health <= hitDamage[GameScreen.difficulty])) {
                // Kinds 6 and 61 move at double speed toward an absolute waypoint while health
                // is within the difficulty limit.
                runSpeed <<= 1;
            }
            goalX = Engine.toFixed(counters[8]);
            goalY = Engine.toFixed(counters[9]);
            // With flag 16 the chase also gets player. Arrival or timer expiry ends the chase, and
            // flag 16 is cleared so planMove decides afresh.
            if (hasExtraFlag(16)) {
                if ((chaseTarget(goalX, goalY, runSpeed,
                        Engine.mul(runSpeed, GameScreen.frameTimeMs), span, player))
                        || countDownTimer()) {
                    setStateKey(393216, 1000);
                    sendCommand(idleAnim, facing, 0);
                    if ((hasExtraFlag(512))) {
                        timer = Engine.random(500, 1000);
                    } else {
                        timer = Engine.random(1000, 1500);
                    }
                    clearExtraFlag(16);
                    return;
                }
            }
            if ((chaseTarget(goalX, goalY, runSpeed,
                    Engine.mul(runSpeed, GameScreen.frameTimeMs), span, null))
                    && (hasExtraFlag(512))
                    && (health <= (hitDamage[GameScreen.difficulty]))
                    && (kind != 26) && (kind != 55)) {
                // The (short) casts keep only 16 bits, so coordinates outside −32768..32767 wrap
                // in params[2..3].
                setStateKey(393216, 1014);
                facing = compareDirection(player.posX - posX,
                        player.posY - posY);
                sendCommand(arrivalAnim, facing, 0);
                params[2] = (short) pixelX;
                params[3] = (short) pixelY;
            } else if (countDownTimer()) {
                setStateKey(393216, 1000);
                sendCommand(idleAnim, facing, 0);
                if ((hasExtraFlag(512))) {
                    timer = Engine.random(500, 1000);
                } else {
                    timer = Engine.random(1000, 1500);
                }
            } else if ((rectsOverlap(player.hitBox, hitBox))
                    && ((player.pixelX <= pixelX && velX < 0)
                            || (player.pixelX > pixelX && velX > 0)
                            || (player.pixelY <= pixelY && velY < 0)
                            || (player.pixelY > pixelY && velY > 0))) {
                stop();
                setStateKey(393216, 1000);
                sendCommand(idleAnim, facing, 0);
                timer = Engine.random(500, 1000);
            }
        }
    }

    /**
     * Only vertical movement is checked. The unit stops at the first kind-41 unit in states 1000,
     * 1006, 1011 or 1014 that overlaps its hit box in direction 0 while velY < 0, or in direction
     * 1 while velY > 0.
     */
    private void dodgeIncoming() {
        if (velY == 0)
            return;
        for (Cleanup u = firstUnit; u != null; u = u.nextUnit) {
            if (!(u.hasFlag(4096)))
                continue;
            if (u.kind != 41)
                continue;
            if (u.state != 1000 && u.state != 1006 && u.state != 1011
                    && u.state != 1014)
                continue;
            if ((rectsOverlap(u.bounds, hitBox))
                    && ((compareDirection(u.posX - posX, u.posY - posY) == 0
                            && velY < 0)
                            || (compareDirection(u.posX - posX,
                                    u.posY - posY) == 1 && velY > 0))) {
                stop();
                return;
            }
        }
    }

    /**
     * While a thrower aims (state 1033) it stands still and keeps turned toward the player, so the
     * throw that follows goes the player's way.
     */
    private void updateAim() {
        stop();
        facing = compareDirection(player.posX - posX, player.posY - posY);
    }

    /**
     * Returns false only when out of range and either the bounds don't overlap or kind 6 is in
     * params[11] mode 7. When the other unit is on the opposite side, flag 1 is inverted through
     * setFacingLeft as a side effect.
     */
    private boolean canPassBy(Cleanup other) {
        if (!(inRangeOf(other))) {
            if (!(rectsOverlap(other.bounds, bounds))
                    || (kind == 6 && params[11] == 7)) {
                return false;
            }
        }
        if (!(isSameSide(other))) {
            setFacingLeft(!(hasFlag(1)));
        }
        return true;
    }

    /**
     * Kind 26 outside top-down mode is never in range. Kinds other than 6, 61 and 26 keep all
     * offsets at 0, so their box shrinks to the single point (params[2], selfMidY).
     */
    private boolean inRangeOf(Cleanup other) {
        int offLeft = 0, offTop = 0, offRight = 0, offBottom = 0;
        switch (kind) {
        case 6:
        case 61:
            if ((isTopDownMode())) {
                if ((hasZoneBox()))
                    return pointInRect(
                                    other.hitBox[0] + other.hitBox[2] >> 1,
                                    other.hitBox[1] + other.hitBox[3] >> 1,
                                    zoneBox);
                return true;
            }
            offLeft = (-counters[2]);
            offRight = counters[2];
            // Vertical window: top is -360 with flag 512, else -36; bottom is 144 in params[11]
            // mode 8, else 36. The plain window is 72 high.
            if ((hasExtraFlag(512))) {
                offTop = (-360);
            } else {
                offTop = (-36);
            }
            if (params[11] == 8) {
                offBottom = 144;
            } else {
                offBottom = 36;
            }
            if ((Math.abs(pixelY - other.pixelY))
                    > (offBottom - offTop))
                return false;
            if ((hasZoneBox())) {
                int midX = other.bounds[0] + other.bounds[2] >> 1;
                int otherY = other.pixelY;
                int midY = bounds[1] + bounds[3] >> 1;
                int[] inner = new int[4];
                inner[0] = zoneBox[0];
                inner[2] = zoneBox[2];
                inner[1] = midY + offTop;
                inner[3] = midY + offBottom;
                return pointInRect(midX, otherY, inner);
            }
            break;
        case 26:
            if ((isTopDownMode())) {
                if ((hasZoneBox()))
                    return pointInRect(
                                    other.hitBox[0] + other.hitBox[2] >> 1,
                                    other.hitBox[1] + other.hitBox[3] >> 1,
                                    zoneBox);
                return true;
            }
            return false;
        }
        int otherMidX = other.bounds[0] + other.bounds[2] >> 1;
        int otherY = other.pixelY;
        // The horizontal window is centred on params[2], not on pixelX.
        short edgeX = params[2];
        int selfMidY = bounds[1] + bounds[3] >> 1;
        int lo, hi;
        // horizontal offsets are mirrored when flag 1 is set
        if (!hasFlag(1)) {
            // With counters[2]=50 the range is -50..50 either way. Unequal offsets swap sides when
            // flag 1 is set.
            lo = offLeft;
            hi = offRight;
        } else {
            lo = (-offRight);
            hi = (-offLeft);
        }
        int[] inner = new int[4];
        inner[0] = edgeX + lo;
        inner[1] = selfMidY + offTop;
        inner[2] = edgeX + hi;
        inner[3] = selfMidY + offBottom;
        return pointInRect(otherMidX, otherY, inner);
    }

    /**
     * Returns 4 for a strong match, 1 for a weak one and 0 for none.
     */
    private int scoreTarget(Cleanup other) {
        int dxOther = Engine.abs(other.pixelX - pixelX);
        int dyOther = Engine.abs(other.pixelY - pixelY);
        // Overlapping bounds score 4 regardless of side, except for kind 6 in params[11] mode 7.
        if ((rectsOverlap(other.bounds, bounds))
                && !(kind == 6 && params[11] == 7)) {
            return 4;
        }
        if (!(isSameSide(other)))
            return 0;
        if (kind == 6) {
            int minH = 0, maxH = 60;
            // Mode 7 widens the horizontal window to 75. The lower limit becomes 60 or 0 depending
            // on flag 1, velX sign, params[2]±counters[2] and the guard counts.
            if (params[11] == 7) {
                if (!hasFlag(1) || velX <= 0
                        || ((pixelX < params[2] + counters[2])
                                && tileRight != 2)) {
                    if (hasFlag(1) || velX >= 0
                            || ((pixelX > params[2] - counters[2])
                                    && tileLeft != 2)) {
                        minH = 60;
                    } else {
                        minH = 0;
                    }
                } else {
                    minH = 0;
                }
                maxH = 75;
            }
            if ((hasZoneBox())) {
                if (other.pixelX >= zoneBox[0]
                        && other.pixelX <= zoneBox[2]
                        && other.pixelY >= zoneBox[1]
                        && other.pixelY <= zoneBox[3]) {
                    if ((dxOther >= minH) && (dxOther <= maxH)
                            && (dyOther <= 12))
                        return 4;
                    else
                        return 1;
                }
            } else if (dyOther >= (-36) && dyOther <= 36) {
                if (dxOther >= minH && dxOther <= maxH
                        && (dyOther <= 12
                                || ((params[11] == 7) && isSlope(tileBottom))
                                || (isSlope(tileAt(player.pixelX / 12,
                                        (player.bounds[3] + 1) / 12))))) {
                    return 4;
                }
                if (dxOther <= counters[2]) {
                    return 1;
                }
            }
        } else if (kind == 26) {
            if (dyOther >= (-36) && dyOther <= 36) {
                if (dxOther <= 60) {
                    if (dyOther <= 10)
                        return 4;
                }
            }
        }
        return 0;
    }

    /**
     * True when the other unit is left of this one exactly when flag 1 is set. Equal x counts as
     * not left.
     */
    private boolean isSameSide(Cleanup other) {
        if ((other.pixelX < pixelX) == (hasFlag(1)))
            return true;
        return false;
    }

    /**
     * Uses the other unit's flag 1. Equal x always returns false.
     */
    private boolean isPastTarget(Cleanup other) {
        if ((other.hasFlag(1)) && (pixelX < other.pixelX))
            return true;
        if (!(other.hasFlag(1)) && (pixelX > other.pixelX))
            return true;
        return false;
    }

    private boolean isInsideBounds(int minX, int maxX) {
        if ((isBlockedAhead()))
            return true;
        if (pixelX <= minX && (hasFlag(1)))
            return true;
        if (pixelX >= maxX && !(hasFlag(1)))
            return true;
        return false;
    }

    /**
     * Acts only when idle. -65536 marks "no transition". upLeftPressed wins over upRightPressed, and upPressed
     * alone, outside states 32 and 33, transitions without calling setFacingLeft.
     */
    private boolean tryJump() {
        if (!(isIdle()))
            return false;
        int code = -65536;
        // velX is read before transitionState so the earlier horizontal speed can be restored
        // after it.
        int vx = velX;
        if (upLeftPressed || upRightPressed || (upPressed && state != 33 && state != 32)) {
            if (upLeftPressed) {
                setFacingLeft(true);
            } else {
                if (upRightPressed) {
                    setFacingLeft(false);
                }
            }
            code = 101;
        }
        if (code != -65536) {
            transitionState(131072, 101, 0);
            if (upPressed || Engine.abs(vx) > Config.SLIDE_THRESHOLD) {
                setVelocityX(vx);
            }
            return true;
        }
        return false;
    }

    private boolean tryLandOnGround() {
        // Does nothing while moving upward. It zeroes vertical velocity only when onFloor is set or
        // captured, and reports whether it did.
        if (velY < 0)
            return false;
        boolean moved = false;
        if (onFloor || capturedBy != null) {
            setVelocityY(0);
            moved = true;
        }
        return moved;
    }

    private boolean tryCounterStrike() {
        boolean hit = false;
        // The sign-bit extra flag blocks both triggers.
        if ((hasExtraFlag(Integer.MIN_VALUE)))
            return false;
        if (tileTop == 8 && stateGroup == 65536) {
            if (upPressed || upHeld)
                hit = true;
        } else if (tileBelowBottom == 8 && stateGroup == 131072) {
            if ((velY > 0 && (hasExtraFlag(33554432)))
                    || !(hasExtraFlag(33554432))) {
                if (!(hasExtraFlag(512)))
                    hit = true;
            }
        }
        if (hit)
            transitionState(262144, 20, 0);
        return hit;
    }

    private boolean tryTimedAction() {
        if ((GameScreen.isInputBlocked()))
            return false;
        if ((isHeroB()) && !(hasExtraFlag(65536))
                && (capturedBy == null || capturedBy.kind != 29)) {
            // timer is the same field the movement planners set, so these paths overwrite each
            // other's value.
            if (Engine.wasKeyPressed(5)) {
                timer = 0;
            }
            // Elapsed time accumulates only while fireHeld is set. Past 2000 it stops, enters state
            // 51 with command 137 and restarts the count.
            if (fireHeld) {
                timer += Engine.elapsed;
                if (timer > 2000) {
                    stop();
                    setStateKey(393216, 51);
                    sendCommand(137, facing, 2);
                    timer = 0;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static boolean isPlayerDead() {
        // Zero and negative health both count as dead.
        if (playerHealth <= 0)
            return true;
        return false;
    }

    private boolean isWaitingFor(boolean checkFlag) {
        // Kind 41 in state 1009. Flag 2 is required only when checkFlag is true.
        if (kind == 41 && (!checkFlag || (hasFlag(2))) && state == 1009)
            return true;
        return false;
    }

    private boolean hasSupportNearby() {
        // Walks the agent list, not the unit list, skipping itself. A match is another active
        // kind-41 agent in state 1009 or 1010 whose params[7] equals this unitId.
        for (Cleanup agent = firstAgent; agent != null; agent = agent.nextAgent) {
            if (!(agent.hasFlag(4096)))
                continue;
            if (agent == this)
                continue;
            if (agent.kind != 41)
                continue;
            if (agent.state != 1009 && agent.state != 1010)
                continue;
            if (agent.params[7] == unitId) {
                return true;
            }
        }
        return false;
    }

    /**
     * With record set, every matching agent's timer is loaded from its params[14] and the result
     * is always true. Otherwise it returns false as soon as a match still has time left. No
     * matches, or an empty list, give true.
     */
    private boolean updateSupport(boolean record) {
        for (Cleanup agent = firstAgent; agent != null; agent = agent.nextAgent) {
            if (!(agent.hasFlag(4096)))
                continue;
            if (agent == this)
                continue;
            if (agent.kind != 41)
                continue;
            if (agent.state != 1009 && agent.state != 1010)
                continue;
            if (agent.params[7] == unitId) {
                if (record) {
                    agent.timer = agent.params[14];
                } else {
                    if (agent.timer > 0)
                        return false;
                }
            }
        }
        return true;
    }

   private void updateState() {
      // Top-down mode with flag 4 uses the paired switch states. Everything else uses the support,
      // trigger and moving states.
      if (isTopDownMode() && this.hasFlag(4)) {
         switch(this.state) {
         case 1000:
            this.updateRelease();
            break;
         case 1001:
            if (this.countDownTimer() && this.params[10] == 3) {
               this.transitionState(0, 1003, 0);
            }
            break;
         case 1004:
            // Touching while firePressed presses this unit. The partner named by params[7] goes to
            // 1016 if its params[10] is 14, otherwise to 1002. Both get flag 256 and switchPressed
            // is set.
            if (Cleanup.rectsOverlap(this.bounds, player.bounds) && firePressed) {
               this.transitionState(0, 1005, 0);
               Cleanup partner;
               if ((partner = Cleanup.findSprite(this.params[7], false)) != null) {
                  if (partner.params[10] == 14) {
                     partner.transitionState(0, 1016, 0);
                  } else {
                     partner.transitionState(0, 1002, 0);
                  }

                  this.setExtraFlag(2);
                  switchPressed = true;
                  this.setFlag(256);
                  partner.setFlag(256);
               }
            }
            break;
         case 1005: {
            Cleanup partner;
            // Released only once the partner reaches 1003 or 1017.
            if ((partner = Cleanup.findSprite(this.params[7], false)) != null && (partner.state == 1003 || partner.state == 1017)) {
               this.transitionState(0, 1004, 0);
               this.clearExtraFlag(2);
               Cleanup.resetSwitchState();
               this.clearFlag(256);
               partner.clearFlag(256);
            }
            break;
         }
         case 1006:
            clampOthers(player);
            if (this.params[10] == 8) {
               if (rectsOverlap(player.hitBox, this.hitBox)) {
                  if (!player.hasExtraFlag(16)) {
                     this.showMarker(player, -1, -1, 4);
                     this.updateRelease();
                     // This break skips the updateRelease below, so it runs once per frame.
                     break;
                  }

                  // An extra flag 16 on the player is consumed here to move this unit to 1008.
                  this.transitionState(0, 1008, 0);
                  player.clearExtraFlag(16);
               }

               this.hideMarker();
            }

            this.updateRelease();
            break;
         case 1011:
            if (player.state == 47) {
               this.timer -= Engine.elapsed;
               if (this.timer < 0L) {
                  this.timer = 0L;
               } else if (this.timer > 10000L) {
                  this.playAnimation(77, 2);
                  this.setStateKey(0, 1012);
                  this.hideMarker();
                  this.timer = 0L;
                  player.linkedUnit = null;
                  player.setExtraFlag(2);
               }

               if (this.timer == 0L) {
                  player.playAnimation(49, -10001);
                  player.setStateKey(393216, 0);
                  player.clearExtraFlag(268435456);
               }
            } else if (clampOthers(player)) {
               if (Engine.abs(this.pixelX - player.pixelX) > 20) {
                  // Returning here skips updateRelease for this frame.
                  return;
               }

               if (player.isHeroA()) {
                  this.showMarker(this, 1, -6, 1);
                  player.linkedUnit = this;
                  player.setExtraFlag(268435456);
               }
            } else {
               this.hideMarker();
               player.clearExtraFlag(268435456);
               if (player.linkedUnit == this) {
                  player.linkedUnit = null;
               }
            }

            this.updateRelease();
            return;
         case 1012:
            if (isAnimationDone()) {
               player.clearExtraFlag(2);
            }
            break;
         default:
            break;
         case 1014:
            clampOthers(player);
            this.releaseCarried();
            this.updateRelease();
            if (this.params[10] == 15 && rectsOverlap(player.hitBox, this.hitBox) && player.hasExtraFlag(16)) {
               this.transitionState(0, 1016, 0);
               player.clearExtraFlag(16);
            }
            break;
         case 1015:
            if (this.countDownTimer() && this.params[10] == 14) {
               // The link is taken from the player while it is in state 48. Without a link or
               // without overlap with it, the state becomes 1017.
               if (player.state == 48 && player.linkedUnit != null) {
                  this.linkedUnit = player.linkedUnit;
               }

               if (this.linkedUnit == null || !rectsOverlap(this.bounds, this.linkedUnit.bounds)) {
                  this.transitionState(0, 1017, 0);
               }
            }
         }

         // States 1005 and below also keep the player out of this box after the switch.
         if (this.state <= 1005) {
            clampOthers(player);
         }

      } else {
         switch(this.state) {
         case 1004:
            if (rectsOverlap(this.bounds, player.bounds) && firePressed) {
               if (this.hasSupportNearby()) {
                  if (this.updateSupport(false)) {
                     this.transitionState(0, 1005, 0);
                     this.setExtraFlag(2);
                     // params[8] is the hold time counted down by state 1005.
                     short holdTime = this.params[8];
                     this.timer = holdTime;
                  }
               } else {
                  this.transitionState(0, 1005, 0);
               }
            }
            break;
         case 1005:
            if (this.hasSupportNearby() && this.countDownTimer()) {
               this.updateSupport(true);
               this.transitionState(0, 1004, 0);
               this.clearExtraFlag(2);
            }

            int trigger;
            // Runs every frame in 1005. It fires only when the trigger exists and has neither bit
            // 1 nor bit 4 set.
            if ((trigger = GameScreen.findTrigger(this.params[15])) >= 0 && (GameScreen.triggerFlags[trigger] & 4) == 0 && (GameScreen.triggerFlags[trigger] & 1) == 0) {
               GameScreen.fireTrigger(trigger);
            }
            break;
         case 1009:
         case 1010:
            // params[7] of -1 means there is no target unit.
            if (this.params[7] == -1) {
               if (this.countDownTimer()) {
                  this.followWaypoints();
               }
            } else {
               Cleanup target;
               if ((target = Cleanup.findSprite(this.params[7], false)) == null) {
                  return;
               }

               if (target.hasExtraFlag(2)) {
                  this.moveTowardTarget(true);
               } else if (this.countDownTimer()) {
                  if (this.params[16] == 0) {
                     this.moveTowardTarget(false);
                  } else {
                     this.stop();
                  }
               }
            }

            // Precedence reads as (!extra flag 256 && flag 2) || player below the top by half its
            // height.
            if (!player.hasExtraFlag(256) && this.hasFlag(2) || player.pixelY > this.bounds[1] + halfHeight(player.bounds)) {
               this.pushOther(player);
               Cleanup support;
               if (this.state == 1010 && rectsOverlap(player.bounds, this.bounds) && Math.abs(player.pixelY - this.pixelY) < this.bounds[3] - this.bounds[1] && (support = Cleanup.findSprite(this.params[15], false)) != null && rectsOverlap(player.bounds, support.bounds) && Math.abs(player.pixelY - support.pixelY) < support.bounds[3] - support.bounds[1]) {
                  player.applyEffect(1, this);
               }
            }

            this.carryOther(player);
            // a player standing on this unit moves along with it
            if (player.capturedBy == null || player.capturedBy != this) {
               break;
            }

            // The carried player moves by this unit's velocity times frame time in fixed point.
            // The pixel positions are then derived from those values, so fixed point leads here.
            player.posX += Engine.mul(this.velX, GameScreen.frameTimeMs);
            player.posY += Engine.mul(this.velY, GameScreen.frameTimeMs);
            player.pixelY = Engine.toInt(player.posY);
            player.pixelX = Engine.toInt(player.posX);
            break;
         case 1054:
            this.followWaypoints();
            if (rectsOverlap(this.bounds, player.bounds)) {
               player.applyEffect(1, this);
            }

            // Ends in 1055 once extra flag 4096 is set and params[13] has reached zero or below.
            if (this.hasExtraFlag(4096) && this.params[13] <= 0) {
               this.transitionState(0, 1055, 0);
            }
            break;
         default:
            return;
         }

      }
   }

   /**
    * The other is caught only while above a threshold. The threshold is this top plus half the
    * other's height when waiting, otherwise the box midpoint. For example, top 40 and bottom 60
    * give 50.
    */
   private void carryOther(Cleanup other) {
      if (other.capturedBy == null && other.pixelY < (this.isWaitingFor(false) ? this.bounds[1] + halfHeight(other.bounds) : this.bounds[1] + this.bounds[3] >> 1) && rectsOverlap(other.bounds, this.bounds) && other.pixelX > this.bounds[0] && other.pixelX < this.bounds[2]) {
         if (other.state >= 100 && other.state <= 105 && (other.pixelX < this.bounds[0] || other.pixelX > this.bounds[2])) {
            if (other.pixelX <= this.pixelX && other.velX > 0) {
               other.pixelX = this.pixelX - (other.bounds[2] - other.bounds[0]) / 2 - (this.bounds[2] - this.bounds[0]) / 2;
               if (other.velY > 0) {
                  other.setVelocityX(0);
               }
            } else if (other.pixelX > this.pixelX && other.velX < 0) {
               other.pixelX = this.pixelX + (other.bounds[2] - other.bounds[0]) / 2 + (this.bounds[2] - this.bounds[0]) / 2;
               if (other.velY > 0) {
                  other.setVelocityX(0);
               }
            }

            other.posX = Engine.toFixed(other.pixelX);
            return;
         }

         // Only stateGroup 65536 or 131072 can be captured. Their feet are set to this unit's top.
         if (other.stateGroup == 65536 || other.stateGroup == 131072) {
            other.capturedBy = this;
            other.pixelY = this.bounds[1];
            if (!this.isWaitingFor(false)) {
               other.stop();
            }

            other.posY = Engine.toFixed(other.pixelY);
         }
      }

   }

   /**
    * Reach is this unit's height, 12 in top-down mode, always full height for kind 7, and the
    * other's height for kind 27 in state 1021.
    */
   private void pushOther(Cleanup other) {
      if (other.state != 54) {
         int reach = this.bounds[3] - this.bounds[1];
         if (isTopDownMode()) {
            reach = 12;
         }

         if (this.kind == 7) {
            reach = this.bounds[3] - this.bounds[1];
         } else if (this.kind == 27 && this.state == 1021) {
            reach = other.bounds[3] - other.bounds[1];
         }

         if (rectsOverlap(other.bounds, this.bounds) && Math.abs((this.isWaitingFor(true) ? other.bounds[1] : other.pixelY) - this.pixelY) < reach) {
            // Kind 41 in state 1010 pins a rising unit below it.
            if (this.kind == 41 && this.state == 1010 && other.pixelY > this.pixelY && other.velY < 0) {
               other.pixelY = this.pixelY + reach;
               other.posX = Engine.toFixed(other.pixelX);
               other.posY = Engine.toFixed(other.pixelY);
               other.updateBounds();
               return;
            }

            // the tile under the pushed unit decides whether it is lifted onto a slope
            if (other.pixelX <= this.pixelX && (other.velX > 0 || this.velX < 0)) {
               // Tiles are 12 pixels wide and are sampled one pixel below the other's feet. For
               // example, bounds[3] of 47 gives row 4.
               int tile = tileAt(other.pixelX / 12, (other.bounds[3] + 1) / 12);
               int tileLeft = tileAt(other.pixelX / 12 - 1, (other.bounds[3] + 1) / 12);
               // On slope tiles the pushed unit is lowered by half the overlap, or by the full
               // overlap on tile 6, and given downward velocity.
               if (tile == 13 || tile == 14 || tile == 2 && tileLeft == 14) {
                  other.pixelY += Math.abs(this.bounds[0] - other.bounds[2] + 1) >> 1;
                  other.setVelocityY(1);
               } else if (tile == 6) {
                  other.pixelY += Math.abs(this.bounds[0] - other.bounds[2] + 1);
                  other.setVelocityY(1);
               }

               // Keeps the other's offset from its right edge and puts that edge at this.bounds[0]
               // + 1. For example, with left edge 100, other right edge 110 and pixelX 104, pixelX
               // becomes 95.
               other.pixelX = this.bounds[0] - (other.bounds[2] - other.pixelX) + 1;
               // Horizontal velocity is kept for kind 11, and for kind 8 when the other has stateGroup
               // 131072 and state 100 or 101.
               if ((this.kind != 8 || other.stateGroup != 131072 || other.state < 100 || other.state > 101) && this.kind != 11) {
                  other.setVelocityX(0);
               }
            } else if (other.pixelX > this.pixelX && (other.velX < 0 || this.velX > 0)) {
               int tile = tileAt(other.pixelX / 12, (other.bounds[3] + 1) / 12);
               int tileLeft = tileAt(other.pixelX / 12 - 1, (other.bounds[3] + 1) / 12);
               if (tile != 12 && tile != 11 && (tile != 2 || tileLeft != 11)) {
                  if (tile == 5) {
                     other.pixelY += Math.abs(this.bounds[2] - other.bounds[0] - 1);
                     other.setVelocityY(1);
                  }
               } else {
                  other.pixelY += Math.abs(this.bounds[2] - other.bounds[0] - 1) >> 1;
                  other.setVelocityY(1);
               }

               // Mirror of the left side: the other's left edge ends at this.bounds[2] - 1.
               other.pixelX = this.bounds[2] + (other.pixelX - other.bounds[0]) - 1;
               if ((this.kind != 8 || other.stateGroup != 131072 || other.state < 100 || other.state > 101) && this.kind != 11) {
                  other.setVelocityX(0);
               }
            } else if (this.isWaitingFor(true)) {
               if (other.pixelY > this.pixelY && other.velY < 0) {
                  other.pixelY = this.pixelY + (this.bounds[3] - this.bounds[1]) + (halfHeight(other.bounds) << 1);
                  other.setVelocityY(0);
               } else if (this.velY > 0 && other.pixelY > this.pixelY && other.velY == 0) {
                  other.applyEffect(1, this);
               }
            }

            // Fixed-point positions are rebuilt from the pixel values before updateBounds, so the
            // bounds match the corrected position.
            other.posX = Engine.toFixed(other.pixelX);
            other.posY = Engine.toFixed(other.pixelY);
            other.updateBounds();
            // A unit with stateGroup 65536 in state 43 switches to 131072/45 when pushed. A kind 26
            // pusher in states 1000–1003 then moves to 1031 for 3000 time units.
            if (other.stateGroup == 65536 && other.state == 43) {
               other.transitionState(131072, 45, 0);
               if (this.kind == 26 && this.state >= 1000 && this.state <= 1003) {
                  this.transitionState(0, 1031, 0);
                  this.timer = 3000L;
               }
            }

            // The final vertical snap to the reach distance applies only in top-down mode.
            if (!isTopDownMode()) {
               return;
            }

            if (other.pixelY <= this.pixelY && other.velY > 0) {
               other.pixelY = this.pixelY - reach;
            } else if (other.pixelY > this.pixelY && other.velY < 0) {
               other.pixelY = this.pixelY + reach;
            }

            other.posY = Engine.toFixed(other.pixelY);
         }

      }
   }

   /**
    * Returns true only when the other unit still overlaps after the horizontal push, so that its
    * vertical position is snapped. It returns false for state 54, for edge contact, and for no
    * overlap.
    */
   private boolean clampOthers(Cleanup other) {
      if (other.state == 54) {
         return false;
      } else {
         int otherHeight = other.hitBox[3] - other.hitBox[1];
         int left = this.hitBox[0];
         int top = this.hitBox[1];
         int right = this.hitBox[2];
         int bottom;
         // belowLimit is this box's bottom plus the other's height. For example, bottom 100 and
         // height 20 give 120.
         int belowLimit = (bottom = this.hitBox[3]) + otherHeight;
         if (rectsOverlap(other.hitBox, this.hitBox)) {
            if (isTouching(this.hitBox, other)) {
               return false;
            }

            boolean movedX = false;
            if (other.pixelX < left && other.pixelY < belowLimit && (other.velX > 0 || this.velX < 0)) {
               movedX = true;
               other.pixelX = left - (other.hitBox[2] - other.hitBox[0]) / 2;
            } else if (other.pixelX > right && other.pixelY < belowLimit && (other.velX < 0 || this.velX > 0)) {
               other.pixelX = right + (other.hitBox[2] - other.hitBox[0]) / 2;
               movedX = true;
            }

            if (movedX) {
               other.posX = Engine.toFixed(other.pixelX);
               other.updateBounds();
            }
         }

         // Overlap is tested again because updateBounds may have moved the other's hitBox clear.
         if (rectsOverlap(other.hitBox, this.hitBox)) {
            if (isTouching(this.hitBox, other)) {
               return false;
            } else {
               // Subtracting this frame's vertical movement estimates where the other's feet were
               // last frame. Falling in from above this unit's centre lands it on top, and rising
               // from below puts it under the bottom.
               if (other.pixelY > top && other.pixelY - Engine.mul(Engine.toInt(other.velY), GameScreen.frameTimeMs) < this.pixelY && other.pixelX < right && other.pixelX > left && (other.velY > 0 || this.velY < 0)) {
                  other.pixelY = top;
               } else if (other.pixelY < belowLimit && other.pixelY - Engine.mul(Engine.toInt(other.velY), GameScreen.frameTimeMs) > this.pixelY && other.hitBox[0] < right && other.hitBox[2] > left && (other.velY < 0 || this.velY > 0)) {
                  other.pixelY = bottom + otherHeight;
               }

               other.posY = Engine.toFixed(other.pixelY);
               return true;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Boxes that share an edge while the other moves along that edge count as touching, not
    * penetrating, so no correction is made.
    */
   private static boolean isTouching(int[] box, Cleanup other) {
      return box[0] == other.hitBox[2] && other.velY != 0 || box[2] == other.hitBox[0] && other.velY != 0 || box[1] == other.hitBox[3] && other.velX != 0 || box[3] == other.hitBox[1] && other.velX != 0;
   }

   /**
    * Creates defaultZone once and reuses it after that. Each creation takes one id from
    * GameScreen.nextObjectId.
    */
   static Cleanup getDefaultZone() {
      if (defaultZone == null) {
         short[] data = new short[15];
         data[0] = 3;
         data[1] = GameScreen.nextObjectId++;
         data[4] = 32;
         defaultZone = createAndAdd(data);
      }

      return defaultZone;
   }

   static void setCamera(int x, int y) {
      cameraX = x;
      cameraY = y;
      AnimationPlayer.setViewport(0, cameraX, cameraY);
   }

   // Moves the camera toward the followed unit with an accelerating, capped step.
   static void updateCamera() {
      if (GameScreen.isCameraFrozen()) {
         return;
      }

      // The camera holds still while the player is in state 54 or 55.
      if (player.state != 55 && player.state != 54) {
         int targetX = cameraX;
         int targetY = cameraX;
         int maxSpeedX = Engine.mul(Config.cameraSpeedX, GameScreen.frameTimeMs);
         int maxSpeedY = Engine.mul(Config.cameraSpeedY, GameScreen.frameTimeMs);
         if (isTopDownMode()) {
            maxSpeedX = Engine.mul(Config.simpleCameraSpeedX, GameScreen.frameTimeMs);
            maxSpeedY = Engine.mul(Config.simpleCameraSpeedY, GameScreen.frameTimeMs);
         }

         boolean fixedX = false;
         boolean fixedY = false;
         // With focus mode 2, a non-negative params[9] or params[10] fixes that axis at that
         // offset from the followed unit. A negative value leaves the axis following.
         if (cameraZone.params[8] == 2) {
            if (cameraZone.params[9] >= 0) {
               targetX = cameraTarget.pixelX - cameraZone.params[9];
               fixedX = true;
            }

            if (cameraZone.params[10] >= 0) {
               targetY = cameraTarget.pixelY - cameraZone.params[10];
               fixedY = true;
            }
         }

         if (!fixedX) {
            if (isTopDownMode()) {
               // Facings 2, 4 and 6 place the unit at two thirds of the screen, and 3, 5 and 7 at
               // one third. For example, width 240 gives offsets 160 and 80.
               int third = Config.screenWidth / 3;
               if (cameraTarget.facing != 2 && cameraTarget.facing != 4 && cameraTarget.facing != 6) {
                  if (cameraTarget.facing != 3 && cameraTarget.facing != 5 && cameraTarget.facing != 7) {
                     targetX = cameraTarget.pixelX - Config.cameraOffsetX;
                  } else {
                     targetX = cameraTarget.pixelX - third;
                  }
               } else {
                  targetX = cameraTarget.pixelX - (third << 1);
               }
            } else if (cameraTarget.stateGroup == 196608 && (cameraTarget.state == 27 || cameraTarget.state == 33 || cameraTarget.state == 34 || cameraTarget.state == 35 || cameraTarget.state == 32)) {
               targetX = cameraTarget.pixelX - Config.cameraOffsetX;
            } else {
               targetX = cameraTarget.pixelX - (cameraTarget.hasFlag(1) ? Config.cameraLeadX << 1 : Config.cameraLeadX);
            }
         }

         if (!fixedY) {
            if (isTopDownMode()) {
               if (cameraTarget.facing != 0 && cameraTarget.facing != 4 && cameraTarget.facing != 5) {
                  if (cameraTarget.facing != 1 && cameraTarget.facing != 6 && cameraTarget.facing != 7) {
                     targetY = cameraTarget.pixelY - Config.cameraOffsetY;
                  } else {
                     targetY = cameraTarget.pixelY - Config.cameraRaisedOffsetY;
                  }
               } else {
                  // Integer order matters: an offset of 50 gives 75, and an offset of 51 also
                  // gives 75.
                  targetY = cameraTarget.pixelY - Config.cameraOffsetY / 2 * 3;
               }
            } else if (cameraTarget.stateGroup == 131072) {
               // Vertical dead zone: the camera moves only when the unit leaves the band between
               // the minimum and maximum distance.
               if (cameraTarget.pixelY - cameraY < Config.cameraMinDistanceY) {
                  targetY = cameraTarget.pixelY - Config.cameraMinDistanceY;
               } else if (cameraTarget.pixelY - cameraY > Config.cameraMaxDistanceY) {
                  targetY = cameraTarget.pixelY - Config.cameraMaxDistanceY;
               } else {
                  targetY = cameraY;
               }
            } else {
               targetY = cameraTarget.bounds[3] - Config.cameraMaxDistanceY;
            }
         }

         // bit flags in params[12] keep the view inside the focus sprite's bounds
         if (cameraZone.params[8] == 3) {
            if ((cameraZone.params[12] & 1) != 0 && targetX < cameraZone.bounds[0]) {
               targetX = cameraZone.bounds[0];
            }

            if ((cameraZone.params[12] & 4) != 0 && targetX + Config.screenWidth > cameraZone.bounds[2]) {
               targetX = cameraZone.bounds[2] - Config.screenWidth;
            }

            if ((cameraZone.params[12] & 2) != 0 && targetY < cameraZone.bounds[1]) {
               targetY = cameraZone.bounds[1];
            }

            if ((cameraZone.params[12] & 8) != 0 && targetY + Config.screenHeight > cameraZone.bounds[3]) {
               targetY = cameraZone.bounds[3] - Config.screenHeight;
            }
         }

         if (targetX < 0) {
            targetX = 0;
         } else if (targetX > GameScreen.mapWidth - Config.screenWidth) {
            targetX = GameScreen.mapWidth - Config.screenWidth;
         }

         // The vertical target stays between 24 and mapHeight - (screenHeight - 48).
         if (targetY < 24) {
            targetY = 24;
         } else if (targetY > GameScreen.mapHeight - (Config.screenHeight - 48)) {
            targetY = GameScreen.mapHeight - (Config.screenHeight - 48);
         }

         // Flag 16777216 requests a single jump to the target without easing. It is cleared once
         // used.
         if (cameraZone.hasFlag(16777216)) {
            setCamera(targetX, targetY);
            cameraX = targetX;
            cameraY = targetY;
            cameraZone.clearFlag(16777216);
         } else {
            int accel = Engine.mul(Config.cameraAcceleration, GameScreen.frameTimeMs);
            int stepX;
            int stepY;
            if (isTopDownMode()) {
               // Speed resets when the unit has not moved this frame and is inside the band from half
               // to one and a half times the offset. For example, an offset of 80 gives 40 to 120. On an
               // axis where it has not moved, acceleration is an eighth.
               if (cameraTarget.posX == cameraTarget.prevPosX && cameraTarget.posY == cameraTarget.prevPosY && cameraTarget.pixelX - cameraX >= Config.cameraOffsetX / 2 && cameraTarget.pixelX - cameraX <= Config.cameraOffsetX / 2 * 3) {
                  cameraVelX = 0;
               } else if (cameraVelX < maxSpeedX) {
                  if (cameraTarget.posX == cameraTarget.prevPosX) {
                     cameraVelX += accel / 8;
                  } else {
                     cameraVelX += accel;
                  }
               }

               if (cameraTarget.posY == cameraTarget.prevPosY && cameraTarget.posX == cameraTarget.prevPosX && cameraTarget.pixelY - cameraY >= Config.cameraOffsetY / 2 && cameraTarget.pixelY - cameraY <= Config.cameraOffsetY / 2 * 3) {
                  cameraVelY = 0;
               } else if (cameraVelY < maxSpeedY) {
                  if (cameraTarget.posY == cameraTarget.prevPosY) {
                     cameraVelY += accel / 8;
                  } else {
                     cameraVelY += accel;
                  }
               }

               stepX = limitStep(targetX - cameraX, Engine.toInt(cameraVelX));
            } else {
               if (cameraTarget.posX == cameraTarget.prevPosX && cameraTarget.posY == cameraTarget.prevPosY && cameraTarget.stateGroup != 196608) {
                  cameraVelX = 0;
               } else if (cameraVelX < maxSpeedX) {
                  cameraVelX += accel;
               }

               stepX = limitStep(targetX - cameraX, Engine.toInt(cameraVelX));
               // In this mode, vertical speed grows only while the target differs, and it is never
               // reset here.
               if (targetY != cameraY && cameraVelY < maxSpeedY) {
                  cameraVelY += accel;
               }
            }

            stepY = limitStep(targetY - cameraY, Engine.toInt(cameraVelY));
            setCamera(cameraX + stepX, cameraY + stepY);
         }
      }
   }

   // Half of the distance, capped to +/- maxStep.
   private static int limitStep(int distance, int maxStep) {
      // Takes half the remaining distance, capped by maxStep in either direction. For example, a
      // distance of 30 with maxStep 4 gives 4, and -30 gives -4. Integer division truncates toward
      // zero, so a distance of 1 or -1 gives 0 and the camera can stop one pixel short of its
      // target.
      int step = distance / 2;
      if (step > maxStep) {
         step = maxStep;
      } else if (step < -maxStep) {
         step = -maxStep;
      }

      return step;
   }

   /**
    * Clamps at zero and returns true on every call while the timer is zero.
    */
   private boolean countDownTimer() {
      this.timer -= Engine.elapsed;
      if (this.timer < 0L) {
         this.timer = 0L;
      }

      if (this.timer == 0L) {
         return true;
      } else {
         return false;
      }
   }

   private void setTimer(int value) {
      this.timer = value;
   }

   /**
    * Returns the new timer value truncated to int.
    */
   private int addTimer(int amount) {
      return (int)(this.timer += amount);
   }

    /**
     * Tests the player against this unit's bounds moved by this frame's vertical step and lands
     * the player on top. Returns true when the player was placed on the top this frame. Mode 1
     * also sets extra flag 2 and a timer of 300.
     */
    private boolean tryLand(int mode) {
        int[] box = new int[4];
        // distance this unit moves vertically during the current frame
        int step = Engine.toInt(Engine.mul(velY, GameScreen.frameTimeMs));
        // The box is tested where the unit will be after this frame, so a moving unit neither
        // drops nor overlaps the player.
        box[0] = bounds[0];
        box[1] = bounds[1] + step;
        box[2] = bounds[2];
        box[3] = bounds[3] + step;

        if (player.capturedBy == null && player.bounds[3] <= box[3] && rectsOverlap(player.bounds, box)) {
            // In player states 100 to 105, with the player's centre outside the box, the player is
            // pushed to the side instead of landing. This unit's states 1022 to 1026 never push.
            if (player.state >= 100 && player.state <= 105 && (player.pixelX < box[0] || player.pixelX > box[2]) && (state < 1022 || state > 1026)) {
                if (player.pixelX <= pixelX && player.velX > 0) {
                    // The centres end up one half-width apart on each side. A unit at 100 that is
                    // 20 wide and a player 10 wide give 100 - 5 - 10 = 85.
                    player.pixelX = pixelX - (player.bounds[2] - player.bounds[0]) / 2 - (box[2] - box[0]) / 2;
                    if (player.velY > 0) {
                        // Horizontal speed is zeroed only while the player falls.
                        player.setVelocityX(0);
                    }
                } else if (player.pixelX > pixelX && player.velX < 0) {
                    player.pixelX = pixelX + (player.bounds[2] - player.bounds[0]) / 2 + (box[2] - box[0]) / 2;
                    if (player.velY > 0) {
                        player.setVelocityX(0);
                    }
                }
                player.posX = Engine.toFixed(player.pixelX);
            } else if (player.velY >= 0 && Engine.toInt(player.prevPosY) <= bounds[1]) {
                player.capturedBy = this;
                player.pixelY = box[1];
                player.setVelocityY(0);
                player.posY = Engine.toFixed(player.pixelY);
                if (mode == 1) {
                    setExtraFlag(2);
                    timer = 300L;
                }
                return true;
            }
        } else if (player.capturedBy == this && state == 1029) {
            player.posX += Engine.mul(velX, GameScreen.frameTimeMs);
            player.posY += Engine.mul(velY, GameScreen.frameTimeMs);
            player.pixelY = Engine.toInt(player.posY);
        } else if (player.capturedBy == this && state >= 1016) {
            if (player.stateGroup != 131072 || (player.state != 100 && player.state != 101)) {
                player.pixelY = box[1];
                player.posY = Engine.toFixed(player.pixelY);
                player.posX += Engine.mul(velX, GameScreen.frameTimeMs);
                return true;
            }
        }
        return false;
    }

    /**
     * States 1000, 1004 and 1005 move the unit, then either keep a held player in range or catch a
     * free one. State 1002 knocks an overlapping kind 29 agent into 1003, and state 1003 releases
     * itself when its animation ends.
     */
    private void handleAction() {
        switch (state) {
            case 1000:
            case 1005:
            case 1004:
                // Nothing runs while this unit holds the player, unless the player's stateGroup is
                // 393216.
                if (player.capturedBy == this && player.stateGroup != 393216) break;
                if (state == 1005) {
                    // Both params[9] and params[7] must resolve, or the rest of this frame is
                    // skipped.
                    Cleanup parent = findSprite(params[9], false);
                    if (parent == null) break;
                    Cleanup target = findSprite(params[7], false);
                    if (target == null) break;
                    if (parent.hasExtraFlag(1024)) {
                        Cleanup nextWaypoint = findSprite(target.params[6], false);
                        if (nextWaypoint == null) break;
                        int speed = Engine.toFixed(nextWaypoint.params[8]);
                        // A speed of zero or less falls back to DEFAULT_CHASE_SPEED.
                        if (speed <= 0) speed = Config.DEFAULT_CHASE_SPEED;
                        chaseTarget(nextWaypoint.posX, nextWaypoint.posY, speed, Engine.mul(speed, GameScreen.frameTimeMs), animator.getSequence(), nextWaypoint);
                    } else {
                        int speed = Engine.toFixed(target.params[8]);
                        if (speed <= 0) speed = Config.DEFAULT_CHASE_SPEED;
                        chaseTarget(target.posX, target.posY, speed, Engine.mul(speed, GameScreen.frameTimeMs), animator.getSequence(), target);
                    }
                } else {
                    followWaypoints();
                }
                if (player.capturedBy == this) {
                    boolean reset = false;
                    int left = bounds[0];
                    int top = bounds[1];
                    int right = bounds[2];
                    int bottom = bounds[3];
                    // facing 2 and 3 move along the unit horizontally, the others vertically
                    if (player.facing != 2 && player.facing != 3) {
                        if (player.velY != 0) {
                            // The player may range from top + 6 to bottom + 3, and is clamped only
                            // while moving vertically.
                            if (player.pixelY > bottom + 3) {
                                player.pixelY = bottom + 3;
                                reset = true;
                            } else if (player.pixelY < top + 6) {
                                player.pixelY = top + 6;
                                reset = true;
                            }
                        }
                    } else if (player.velX != 0) {
                        // Sideways the player may hang up to 6 past either edge.
                        if (player.pixelX > right + 6) {
                            player.pixelX = right + 6;
                            reset = true;
                        } else if (player.pixelX < left - 6) {
                            player.pixelX = left - 6;
                            reset = true;
                        }
                    }
                    // After a clamp the fixed-point position is rebuilt from the clamped integers.
                    if (reset) {
                        player.reset();
                        player.posY = Engine.toFixed(player.pixelY);
                        player.posX = Engine.toFixed(player.pixelX);
                    }
                } else if (player.capturedBy == null && (player.animator.getSequence() == 64 || player.animator.getSequence() == 65 || player.animator.getSequence() == 66)) {
                    if (player.animator.getSprite().findMarker(player.animator.getSequence(), player.animator.getFrame()) >= 0) {
                        player.updateBounds();
                        int[] playerBounds = new int[]{player.hitBox[0], player.hitBox[1] - 2, player.hitBox[2], player.hitBox[3]};
                        if (rectsOverlap(playerBounds, bounds)) {
                            // Only state 1000 advances to 1001 on a catch. States 1004 and 1005
                            // keep theirs.
                            if (state == 1000) {
                                transitionState(0, 1001, 0);
                            }
                            player.setStateKey(393216, 0);
                            player.capturedBy = this;
                            tileLeft = 4;
                            tileRight = 4;
                            tileTop = 4;
                            tileBottom = 4;
                            player.stop();
                        }
                    }
                }
                break;
            case 1002:
                Cleanup hit = null;
                Cleanup u = firstAgent;
                while (u != null) {
                    if (u.hasFlag(4096) && u != this && u.kind == 29 && u.state != 1003) {
                        u.updateBounds();
                        if (rectsOverlap(u.bounds, bounds)) {
                            hit = u;
                            break;
                        }
                    }
                    u = u.nextAgent;
                }
                if (hit != null) {
                    hit.transitionState(0, 1003, 0);
                    hit.stop();
                    // When the knocked agent held the player, the player is dropped and extra flag
                    // 8192 is set.
                    if (hit == player.capturedBy) {
                        player.capturedBy = null;
                        player.setExtraFlag(8192);
                    }
                }
                break;
            case 1003:
                if (isAnimationDone()) {
                    release(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The shift floors, so top 10 and bottom 31 give 10.
     */
    private static int halfHeight(int[] box) {
        return (box[3] - box[1]) >> 1;
    }

    /**
     * Returns true once within speed / 24 of the target. The velocity is then set to cover the
     * rest exactly in one frame. Inside speed / 12 the unit moves at half speed, so a speed of 240
     * snaps under 10 and halves under 20.
     */
    private boolean steerToward(int speed, int targetX, int targetY) {
        int combined = approxDistance(posX - targetX, posY - targetY);
        if (combined < speed / 12 / 2) {
            int dx = targetX - posX;
            int dy = targetY - posY;
            velX = Engine.div(dx, GameScreen.frameTimeMs);
            setVelocityY(Engine.div(dy, GameScreen.frameTimeMs));
            return true;
        }
        if (combined < speed / 12) {
            setVelocityPolar(speed / 2, targetX - posX, targetY - posY);
        } else {
            setVelocityPolar(speed, targetX - posX, targetY - posY);
        }
        return false;
    }

    /**
     * Ends the scripted walk of screen mode 3 once steerToward has brought the player onto
     * linkedUnit: the player stops, idles again and takes input.
     */
    private void dispatchIdle() {
        if (approxDistance(linkedUnit.posX - posX, linkedUnit.posY - posY) < Engine.toFixed(1)) {
            linkedUnit = null;
            GameScreen.screenMode = 0;
            // The trigger that started the walk held the player with extra flag 2.
            clearExtraFlag(2);
            stop();
            if (isTopDownMode()) {
                setStateKey(393216, 0);
                sendCommand(2, facing, 0);
            } else {
                transitionState(65536, 0, 0);
            }
        }
    }

    private void setVelocityPolar(int speed, int dx, int dy) {
        int angle = Engine.angle(dx, dy);
        int speedPerSecond = speed;
        velX = Engine.mul(speedPerSecond, Engine.cos(angle));
        setVelocityY(Engine.mul(speedPerSecond, Engine.sin(angle)));
    }

    /**
     * Unless params[7] is 1, the unit stops whenever counters[1] is zero or more.
     */
    private void updateOrbit() {
        if (params[7] != 1) {
            if (counters[1] > 0) {
                velX = 0;
                velY = 0;
            } else if (counters[1] >= 0) {
                velX = 0;
                setVelocityY(0);
            }
        }
    }

    /**
     * The line between this unit and the unit named by params[6] is resolved once and cached. The
     * player can grab it, hang on it or slide along it.
     */
    private void updateHangLine() {
        if (params[6] == -1) return;
        if (linkedUnit == null) {
            linkedUnit = findSprite(params[6], false);
        }
        if (linkedUnit == null) return;
        if (player.stateGroup != 196608 && heldLine == this) {
            heldLine = null;
        }
        // True when the player's x is outside the span between the two units, whichever of them is
        // on the left.
        boolean disabled = posX < linkedUnit.posX && (player.posX < posX || player.posX > linkedUnit.posX)
                || posX > linkedUnit.posX && (player.posX > posX || player.posX < linkedUnit.posX);

        if (heldLine == this) {
            if (disabled) {
                // Leaving the span while held moves the player down by its own height and drops it
                // into state 101.
                player.posY += Engine.toFixed(player.bounds[3] - player.bounds[1]);
                player.transitionState(131072, 101, 0);
                heldLine = null;
            }
            return;
        }
        int[] box = new int[4];
        box[0] = pixelX;
        box[1] = pixelY;
        box[2] = linkedUnit.pixelX;
        box[3] = linkedUnit.pixelY;
        // A level line gets a height of 3 so the overlap test has area.
        if (box[1] == box[3]) box[3] += 3;

        // A grab needs a player in stateGroup 131072 and state 102 or 103, with a tile value below 1
        // under its feet. Tiles are 12 wide.
        if (!isPlayerDead() && !disabled && crossesEdge(box, player.bounds) && player.stateGroup == 131072 && (tileAt(player.pixelX / 12, player.pixelY / 12 + 1) < 1) && (player.state == 102 || player.state == 103)) {
            int fraction = posY;
            int offset = linkedUnit.posY;
            int start = posY;
            int end = posX;
            int dx = linkedUnit.posX;
            int dy = linkedUnit.posY;
            int startX = player.posX;
            // height of the line between both units at the player's x
            int centerX = offset == fraction ? offset : start + Engine.div(Engine.mul(startX - end, dy - fraction), dx - end);

            // The player snaps onto the line only when it lies within twice the player's vertical
            // move for this frame below the player's top.
            // Only a line at or below the hero's top catches him, so a hero who lets go drops away.
            if (centerX - Engine.toFixed(player.bounds[1]) >= 0 && centerX - Engine.toFixed(player.bounds[1]) < (Engine.mul(player.velY, GameScreen.frameTimeMs) << 1)) {
                player.posY = centerX;
                // A params[7] of 0 hangs the player in state 0. Any other value starts a slide in
                // state 26.
                if (params[7] == 0) {
                    player.transitionState(196608, 0, 0);
                } else {
                    player.transitionState(196608, 26, 0);
                    // The slide keeps the line's slope: a rise of 60 over a run of 120 gives a
                    // vertical speed of half SLIDE_SPEED.
                    int avgX = Engine.mul(Engine.abs(posY - linkedUnit.posY), Config.SLIDE_SPEED);
                    int avgY = Engine.abs(posX - linkedUnit.posX);
                    player.velY = Engine.div(avgX, avgY);
                    // The sign of the product of both deltas decides which way the slide runs, and
                    // the player's facing is set to match.
                    if (Engine.mul(posX - linkedUnit.posX, posY - linkedUnit.posY) < 0) {
                        player.setFacingLeft(true);
                        player.velX = -Config.SLIDE_SPEED;
                    } else {
                        player.setFacingLeft(false);
                        player.velX = Config.SLIDE_SPEED;
                    }
                }
                heldLine = this;
            }
        }
    }

    /**
     * The line between this unit and the unit named by params[6] is resolved once and cached. The
     * player is caught on it in one of three ways, and dropped into state 103 when it no longer
     * crosses the line.
     */
    private void updateCatch() {
        if (params[6] == -1) return;
        if (linkedUnit == null) {
            linkedUnit = findSprite(params[6], false);
        }
        if (linkedUnit == null) return;
        int[] box = new int[4];
        box[0] = pixelX;
        box[1] = pixelY;
        box[2] = linkedUnit.pixelX;
        box[3] = linkedUnit.pixelY;
        if (!isPlayerDead() && crossesEdge(box, player.bounds) && tileAt(player.pixelX / 12, (player.bounds[3] + 1) / 12) <= 1) {
            // A standing player, or one moving on the same side, grabs when its top is below the
            // line: state 27 for params[7] 2, else 32.
            if (player.stateGroup == 131072 && (player.isSameSide(this) && player.velX != 0 || player.velX == 0) && player.bounds[1] > box[1]) {
                player.stop();
                player.posX = posX;
                if (params[7] == 2) {
                    player.transitionState(196608, 27, 0);
                } else {
                    player.transitionState(196608, 32, 0);
                }
                heldLine = this;
            } else if (player.state == 34) {
                if (player.bounds[1] <= box[1]) {
                    player.stop();
                    player.pixelY = pixelY + (player.bounds[3] - player.bounds[1]);
                    player.posY = Engine.toFixed(player.pixelY);
                    player.transitionState(196608, 36, 0);
                }
            } else if (player.bounds[1] < box[1] && isDownHeld() && player.stateGroup == 65536) {
                player.transitionState(196608, 37, 0);
                if (player.pixelX > pixelX) {
                    // The player is kept one pixel to the side it came from.
                    player.pixelX = pixelX + 1;
                } else {
                    player.pixelX = pixelX - 1;
                }
                heldLine = this;
                player.posX = Engine.toFixed(player.pixelX);
                player.setFacingLeft(player.pixelX > pixelX);
            }
        } else if (heldLine == this) {
            player.transitionState(131072, 103, 0);
            heldLine = null;
            // Only params[7] 2 resets this unit's flags on release.
            if (params[7] == 2) {
                resetFlags();
            }
        }
    }

    /**
     * Warps the player to the unit named by params[10] behind a fade. The player is held stopped
     * until fadeState reaches 1.
     */
    private void updateWarp() {
        if (params[10] == -1) return;
        Cleanup target = findSprite(params[10], false);
        if (target == null) return;
        if (rectsOverlap(bounds, player.bounds)) {
            if (!isTopDownMode()) {
                player.velX = 0;
            }
            player.setExtraFlag(2);
            if (player.stateGroup == 65536 || player.stateGroup == 393216) {
                // Flag 128 starts the fade once per overlap. It is cleared when the player leaves.
                if (!hasFlag(128)) {
                    setFlag(128);
                    GameScreen.beginFade(0);
                    GameScreen.tick = 0;
                }
                player.stop();
                if (player.stateGroup == 393216) {
                    player.setStateKey(393216, 0);
                    player.sendCommand(2, player.facing, 0);
                } else {
                    player.transitionState(65536, 0, 0);
                }
                if (GameScreen.fadeState == 1) {
                    if (isTopDownMode()) {
                        // In top-down mode the warp swaps player for heroA.
                        player = heroA;
                        player.setStateKey(393216, 0);
                        heroA.clearExtraFlag(131072);
                        heroA.clearExtraFlag(1073741824);
                    }
                    player.setPosition(target.posX, target.posY);
                    player.setFacingLeft(target.hasFlag(1));
                    player.setExtraFlag(16384);
                    player.updateBounds();
                    GameScreen.endFade(10);
                    GameScreen.tick = 0;
                }
            }
        } else {
            clearFlag(128);
        }
    }

    /**
     * Treats collisionRadius as a radius around each unit's mid-height centre. Deltas of 3 and 4 give 5.
     */
    private static boolean collidesWith(Cleanup a, Cleanup b) {
        int[] aBox = a.bounds;
        int ax = a.pixelX;
        int ay = a.pixelY - ((aBox[3] - aBox[1]) >> 1);
        int[] bBox = b.bounds;
        int bx = b.pixelX;
        int by = b.pixelY - ((bBox[3] - bBox[1]) >> 1);
        int dx = Engine.abs(ax - bx);
        int dy = Engine.abs(ay - by);
        return Engine.sqrt(dx * dx + dy * dy) < a.collisionRadius + b.collisionRadius;
    }

    /**
     * True when flag 1 (facing left) is set exactly when the other unit lies to the right.
     */
    private boolean isFacingAway(Cleanup other) {
        return (other.pixelX > pixelX) == hasFlag(1);
    }

    private void updateApproach() {
        switch (state) {
            case 1003:
            case 1004:
                if (params[9] != 0) {
                    // A fixed speed from params[9] is reversed while the player has extra flag
                    // 128.
                    velY = -Config.SPEED_UNIT * Engine.toFixed(params[9]);
                    if (player.hasExtraFlag(128)) {
                        velY = -velY;
                    }
                } else {
                    velY = stepToward(velY, Config.VERTICAL_ACCEL, Config.VERTICAL_MAX_SPEED, params[8] == 1);
                }
                if (rectsOverlap(bounds, player.bounds)) {
                    tryPush(player);
                }
                // The unit is released once it is 70 beyond the screen above or below.
                if (bounds[1] < cameraY - 70 || bounds[3] > cameraY + Config.screenHeight + 70) {
                    release(true);
                }
                break;
            case 1002:
                if (linkedUnit == null) {
                    // A kind 15 marker is placed at the screen bottom for params[8] 1, else 100
                    // below cameraY. The unit jumps to it when the countdown ends, and the marker
                    // is removed.
                    linkedUnit = makeUnit(15, 7, pixelX, params[8] == 1 ? cameraY + Config.screenHeight : cameraY + 100, 0, 0, 0);
                    linkedUnit.drawLayer = 150;
                    resortList(linkedUnit);
                }
                if (countDownTimer()) {
                    transitionState(0, params[8] == 1 ? 1004 : 1003, 0);
                    setPosition(linkedUnit.posX, linkedUnit.posY - (params[8] == 0 ? Engine.toFixed(70) : 0));
                    linkedUnit.release(true);
                    linkedUnit = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cycles 1001 → 1002 → 1003 → 1000, and is off when params[13] is negative or extra flag 4 is
     * set. The timer restarts at 0 on each timed step.
     */
    private void updateTrigger() {
        if (state != 1003) {
            tryPush(player);
        }
        if (params[13] >= 0 && !hasExtraFlag(4)) {
            switch (state) {
                case 1001:
                    if (addTimer(Engine.elapsed) >= params[15]) {
                        timer = 0L;
                        transitionState(0, 1002, 0);
                    }
                    break;
                case 1002:
                    if (isAnimationDone()) {
                        transitionState(0, 1003, 0);
                    }
                    break;
                case 1003:
                    short delay = params[14];
                    // The first wait in 1003 uses params[13]. Once extra flag 2 is set, params[14]
                    // is used.
                    if (!hasExtraFlag(2)) {
                        delay = params[13];
                    }
                    if (addTimer(Engine.elapsed) >= delay) {
                        timer = 0L;
                        setExtraFlag(2);
                        transitionState(0, 1000, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * State 1051 ends in 1052 on a tile of 2 at its centre, on hitting the player (which also
     * applies the effect), or on overlapping a kind 57 unit with flag 4096.
     */
    private void updateDrop() {
        if (state == 1051) {
            int cx = (bounds[0] + bounds[2]) >> 1;
            int cy = (bounds[1] + bounds[3]) >> 1;
            if (tileAt(cx / 12, cy / 12) == 2 || rectsOverlap(attackBox, player.hitBox)) {
                transitionState(0, 1052, 0);
                if (rectsOverlap(attackBox, player.hitBox)) {
                    player.applyEffect(1, this);
                }
            } else {
                Cleanup u = firstUnit;
                while (u != null) {
                    if (u.hasFlag(4096)) {
                        int unitKind = u.kind;
                        if (unitKind == 57 && rectsOverlap(bounds, u.bounds)) {
                            transitionState(0, 1052, 0);
                            return;
                        }
                    }
                    u = u.nextUnit;
                }
            }
        }
    }

    private void updateHoldZone() {
        // The player's centre must lie strictly inside. Flag 128 makes the capture run once per
        // entry.
        if (rectsOverlap(bounds, player.bounds) && player.pixelX > bounds[0] && player.pixelX < bounds[2]) {
            if (!hasFlag(128)) {
                player.capturedBy = this;
                player.setExtraFlag(8388608);
                setFlag(128);
            }
        } else {
            if (hasFlag(128)) {
                clearFlag(128);
                player.clearExtraFlag(8388608);
            }
            if (player.capturedBy == this) {
                player.capturedBy = null;
            }
        }
    }

    private void updateZone() {
        if (animator.getSequence() == 1) {
            if (rectsOverlap(bounds, player.bounds) && player.pixelX > bounds[0] && player.pixelX < bounds[2]) {
                if (player.capturedBy != this) {
                    // A newly caught free player above the top is put on it. This runs only in
                    // sequence 1.
                    if (player.capturedBy == null && player.posY < Engine.toFixed(bounds[1])) {
                        player.posY = Engine.toFixed(bounds[1]);
                    }
                    player.capturedBy = this;
                    player.setExtraFlag(16777216);
                }
            } else if (player.capturedBy == this) {
                player.capturedBy = null;
                player.clearExtraFlag(16777216);
            }
        }
    }

    private void updateMoving() {
        int[] moveBox = new int[4];
        // The box is offset from params[2] and params[3] by params[7] and params[8], and sized by
        // params[9] and params[10].
        moveBox[0] = params[2] + params[7];
        moveBox[1] = params[3] + params[8];
        moveBox[2] = moveBox[0] + params[9];
        moveBox[3] = moveBox[1] + params[10];

        switch (state) {
            case 1001:
                if (pixelY >= moveBox[3]) {
                    transitionState(0, 1002, 0);
                }
                break;
            case 1000:
                if (rectsOverlap(moveBox, player.bounds)) {
                    transitionState(0, 1001, 0);
                }
                break;
            case 1003:
                // params[11] 1 holds the unit still instead of returning it to the box top.
                if (params[11] == 1) {
                    velY = 0;
                } else if (pixelY <= moveBox[1]) {
                    transitionState(0, 1000, 0);
                    posY = Engine.toFixed(moveBox[1]);
                }
                break;
            case 1004:
                int halfY = Engine.toInt(Engine.mul(player.velY, GameScreen.frameTimeMs)) >> 1;
                moveBox[0] = player.bounds[0];
                moveBox[1] = player.bounds[1] + halfY;
                moveBox[2] = player.bounds[2];
                moveBox[3] = player.bounds[3] + halfY;
                // Landing needs a falling player, centred strictly inside, with prevPosY at or above
                // the top. The player is then centred one pixel below the top.
                if (rectsOverlap(bounds, moveBox) && player.velY > 0 && player.pixelX > bounds[0] && player.pixelX < bounds[2] && Engine.toInt(player.prevPosY) <= bounds[1]) {
                    transitionByKey(-1, 0);
                    player.pixelX = (bounds[0] + bounds[2]) >> 1;
                    player.pixelY = bounds[1] + 1;
                    player.setPosition(Engine.toFixed(player.pixelX), Engine.toFixed(player.pixelY));
                    player.transitionState(131072, 109, 0);
                }
                break;
        }
        tryPush(player);
    }

    private void updateCarry() {
        switch (state) {
            case 1000:
            case 1003:
                // A state 48 player whose linked unit overlaps this one moves it to 1002 or 1005,
                // skipping the push and attack this frame.
                if (player.state == 48) {
                    if (player.linkedUnit != null && rectsOverlap(bounds, player.linkedUnit.bounds)) {
                        transitionState(0, state == 1000 ? 1002 : 1005, 0);
                        break;
                    }
                }
                pushOther(player);
                tryAttack(player);
                break;
            default:
                break;
        }
    }

    private void updateRelease() {
        if (allyUnit != null && rectsOverlap(bounds, allyUnit.hitBox)) {
            // The ally switches only when it faces the direction from the player to this unit and
            // its centre x lies within this hitBox.
            if (allyUnit.facing == compareDirection(posX - player.posX, posY - player.posY) && allyUnit.pixelX >= hitBox[0] && allyUnit.pixelX <= hitBox[2]) {
                allyUnit.transitionState(0, 1002, 0);
            }
        }
    }

    private void think()
    {
    	/* Update tile map */
        updateTiles();

        /* Perform per-state logic. */
        switch(state)
        {
            case 1000:
                stop();
                // When the countdown ends, the unit moves to state 1001 and plans a move.
                if(countDownTimer())
                {
                    setStateKey(393216, 1001);
                    planMove();
                }
                break;

            case 1001:
                planAttack();
                break;

            case 1003:
                stop();
                if(isAnimationDone())
                {
                    setStateKey(393216, 1000);
                    // After the animation it turns toward the player and idles for a random 500 to
                    // 1000.
                    facing = compareDirection(player.posX - posX, player.posY - posY);
                    sendCommand(0, facing, 0);
                    timer = Engine.random(500, 1000);
                }
                tryPush(player);
                break;

            case 1004:
                applyMove(Config.MOVE_SPEED, facing);
                if(isAnimationDone())
                {
                	setStateKey(393216, 1000);
                    sendCommand(0, facing, 0);
                    timer = Engine.random(500, 1000);
                }
                break;

            case 1005:
                stop();
                if(isAnimationDone())
                    release(true);
                break;
        }

        /* Look for the player in notice range. */
        if(state == 1000 || state == 1001)
            if(pointInRect(player.pixelX, player.pixelY, zoneBox) && !hasExtraFlag(512))
                setExtraFlag(512);
            else if(!pointInRect(player.pixelX, player.pixelY, zoneBox) && hasExtraFlag(512))
                clearExtraFlag(512);
        
        // Attack and push run only in states up to 1003, not during 1004 or 1005.
        if(state <= 1003)
        {
            tryAttack(player);
            pushOther(player);
        }
    }
    
    /**
     * The box starts at pixelX/pixelY and measures params[7] by params[8]. Flag 0x80 remembers being
     * inside. params[6] = 0 fires on entry and 1 on exit. params[10] takes precedence over
     * params[11]. params[12] counts remaining firings, -1 is unlimited, and reaching 0 releases
     * this unit.
     */
    private void checkTrigger()
    {
    	int cmd;
    	Cleanup trigger;
			
		cmd = 0;
        // Nothing happens if the unit from params[9] is missing or has no bounds.
        if((trigger = findSprite(params[9], false)) == null || trigger.bounds == null)
            return;

        int[] targetRect = new int[4];
        targetRect[0] = pixelX;
        targetRect[1] = pixelY;
        targetRect[2] = targetRect[0] + params[7];
        targetRect[3] = targetRect[1] + params[8];
        if(rectsOverlap(targetRect, trigger.bounds))
        {
            if(!hasFlag(0x80))
            {
                setFlag(0x80);
                if(params[6] == 0)
                    cmd = 1;
            }
        } else if(hasFlag(0x80))
        {
            clearFlag(0x80);
            if(params[6] == 1)
                cmd = 1;
        }		
        if(cmd != 0)
        {
            if(params[10] >= 0)
            	GameScreen.triggerEvent(params[10]);
            else if(params[11] >= 0)
            	GameScreen.triggerScript(params[11]);
            
            if(params[12] != -1)
            {
            	params[12]--;
                if(params[12] == 0)
                    release(true);
            }
        }
    }

    /**
     * Returns -2 outside the map, 0 where the pixel is 255, and otherwise the tile type of that
     * pixel.
     */
    private static int tileAt(int tx, int tz)
    {
        if(tx < 0 || tx >= GameScreen.tilesWide)
            return -2;
        if(tz < 0 || tz >= GameScreen.tilesHigh)
            return -2;
        int pid = AnimationPlayer.cellAt(0, tx, tz);
        if(pid == 255)
        	return 0;
        else
        	return GameScreen.tileTypes[pid];
       
    }

    /**
     * These are tile codes that computeFloorOffset treats as sloped floor.
     */
    private static boolean isSlopeUpRight(int code)
    {
        return code == 6 || code == 14 || code == 13;
    }

    private static boolean isSlopeDownRight(int code)
    {
        return code == 5 || code == 11 || code == 12;
    }

    private static boolean isSlope(int code)
    {
        return isSlopeUpRight(code) || isSlopeDownRight(code);
    }

    /**
     * Returns true only for an uncaptured unit while the player lacks extra flag 0x10000. It also
     * needs tile 9 on both sides while facing 2 or 3, or above and below while facing 0 or 1. It
     * reads the static probes, so call it right after this unit's tile pass.
     */
    private boolean canEnterGoal()
    {
        if(capturedBy != null || player.hasExtraFlag(0x10000))
        	return false;
        
        if((tileLeft == 9 && tileRight == 9 && (facing == 2 || facing == 3)) || (tileTop == 9 && tileBottom == 9 && (facing == 0 || facing == 1)))            
        {
        	return true;
        }
        else
            return false;
    }

    private void updateTiles()
    {
        /* Cache bounding box */
        updateBounds();

        int tileBL = -1;
        int tileBR = -1;
        int tileTL = -1;
        int tileTR = -1;

        /* Get left, top, right, and bottom extents */
        int minX, minZ, maxX, maxZ;
        // These kinds collide with hitBox. Kinds 1 and 2 in state 101 take their horizontal extent
        // from bounds instead.
        if(kind == 1 || kind == 2 || kind == 6 || kind == 61 || kind == 26)
        {
            minX = hitBox[0];
            minZ = hitBox[1];
            maxX = hitBox[2];
            maxZ = hitBox[3];
            if((kind == 1 || kind == 2) && state == 101)
            {
                minX = bounds[0];
                maxX = bounds[2];
            }
        } else
        {
            minX = bounds[0];
            minZ = bounds[1];
            maxX = bounds[2];
            maxZ = bounds[3];
        }
        
        /* Extend the bottom edge by 24 pixels */
        if(isHeroB() && state == 101 && (facing == 0 || facing == 1))
            maxZ += 24;
     
        if(kind == 57)
        {
            int leftTile = (minX + 1) / 12;
            int rightTile = (maxX - 1) / 12;
            int topTile = (minZ + 1) / 12;
            int bottomTile = (maxZ - 1) / 12;
            // Kind 57 scans only the edge it moves toward and returns when not moving. The other
            // three values keep whatever an earlier pass left. scanTiles reduces each edge to 2
            // for blocked or -1.
            if(velX < 0)
                tileLeft = scanTiles(true, leftTile, topTile, bottomTile);
            else if(velX > 0)
                tileRight = scanTiles(true, rightTile, topTile, bottomTile);
            else if(velY < 0)
                tileTop = scanTiles(false, topTile, leftTile, rightTile);
            else if(velY > 0)
                tileBottom = scanTiles(false, bottomTile, leftTile, rightTile);
            else
                return;
        } else
        {
            // minZ + maxZ >> 1 is (minZ + maxZ) / 2, because + binds tighter than >>. With minZ =
            // 10 and maxZ = 34, tile row 22 / 12 = 1 is probed.
            tileLeft = tileAt(minX / 12, (minZ + maxZ >> 1) / 12);
            tileRight = tileAt(maxX / 12, (minZ + maxZ >> 1) / 12);
            tileTop = tileAt((minX + maxX >> 1) / 12, minZ / 12);
            tileTL = tileAt((minX + 6) / 12, minZ / 12);
            tileTR = tileAt((maxX - 6) / 12, minZ / 12);
            tileBottom = tileAt((minX + maxX >> 1) / 12, maxZ / 12);
            tileBL = tileAt((minX + 6) / 12, maxZ / 12);
            tileBR = tileAt((maxX - 6) / 12, maxZ / 12);
            tileAboveBottom = tileAt((minX + maxX >> 1) / 12, maxZ / 12 - 1);
            // Reset each pass so only the probes of the current vertical direction hold a tile
            // code. -1 means not probed.
            tileRightOfTop = -1;
            tileLeftOfTop = -1;
            tileRightOfBottom = -1;
            tileLeftOfBottom = -1;
            if(isHeroB())
            {
                if(velY > 0)
                {
                    tileLeftOfBottom = tileAt(pixelX / 12, maxZ / 12);
                    tileRightOfBottom = tileAt(pixelX / 12, maxZ / 12);
                } else
                if(velY < 0)
                {
                    tileLeftOfTop = tileAt(pixelX / 12, minZ / 12);
                    tileRightOfTop = tileAt(pixelX / 12, minZ / 12);
                }
            }
        }
        
        /* Captured units are only checked in state 101 */
        if(capturedBy != null && state != 101)
            return;
        
        /* Handle horizontal tile checks */
        if(velX != 0)
        {
            if(isHeroB() || isHeroA())
            {
                if(state != 101)
                {
                    if(((tileLeft == 2 || tileLeft == 9)) && velX < 0 || (tileRight == 2 || tileRight == 9) && velX > 0)
                    {
                        if(velX < 0)
                        	posX += Engine.toFixed(12 - minX % 12 - 1);
                        else
                        	posX -= Engine.toFixed(maxX % 12);
                        velX = 0;
                    }
                } else
                if(tileLeft == 2 && animator.getFrame() > -1)
                {
                    // In state 101 the left snap adds 5 extra pixels. Both sides act only once the
                    // animator reports a frame above -1.
                    posX += Engine.toFixed(12 - minX % 12 + 5);
                    velX = 0;
                } else
                if(tileRight == 2 && animator.getFrame() > -1)
                {
                    posX -= Engine.toFixed(maxX % 12);
                    velX = 0;
                }
            } else
            {
                if(velX < 0)
                {
                    if(tileLeft == 2)
                    {
                        posX += Engine.toFixed(12 - minX % 12 - 1);
                        velX = 0;
                    }
                } else
                {
                    if(tileRight == 2)
                    {
                        posX -= Engine.toFixed(maxX % 12);
                        velX = 0;
                    }
                }
            }
        }
        /* Handle vertical tile checks */
        if(velY != 0)
        {
            if(isHeroB() || isHeroA())
            {
                if(state != 101)
                {
                    if(((tileBottom == 2 || tileBottom == 9) || (tileBL == 2 || tileBL == 9) || (tileBR == 2 || tileBR == 9)) && velY > 0)
                    {
                    	posY -= Engine.toFixed(maxZ % 12);
                        velY = 0;
                    } else if((tileTop == 2 || tileTop == 9 || tileTop == 5) || (tileTL == 2 || tileTL == 9) || (tileTR == 2 || tileTR == 9))
                    {
                        if(velY < 0)
                        {
                            // Tile 9 above snaps one pixel less than other ceiling codes.
                            if(tileTop == 9 || tileLeftOfTop == 9 || tileRightOfTop == 9)
                            	posY += Engine.toFixed(12 - minZ % 12 - 1);
                            else
                            	posY += Engine.toFixed(12 - minZ % 12);
                            velY = 0;
                        }
                    }
                } else
                if(tileTop == 2 && animator.getFrame() > -1)
                {
                    posY += Engine.toFixed(12 - minZ % 12);
                    velY = 0;
                } else
                if(tileBottom == 2 && animator.getFrame() > -1)
                {
                    posY -= Engine.toFixed(maxZ % 12);
                    velY = 0;
                }
            } else
            {
                if(velY < 0)
                {
                    if(tileTop == 2)
                    {
                        posY += Engine.toFixed(12 - minZ % 12 - 1);
                        velY = 0;
                    }
                } else
                {
                    if(tileBottom == 2)
                    {
                        posY -= Engine.toFixed(maxZ % 12);
                        velY = 0;
                    }
                }
            }
        }
        
        /* Enter the goal once it has been reached */
        if(canEnterGoal() && state != 21 && (isAnimationDone() && kind == player.kind || hasExtraFlag(0x2000) || state == 0))
        {
            levelEndTime = System.currentTimeMillis();
            clearExtraFlag(0x2000);
            setStateKey(393216, 21);
            sendCommand(58, facing, 2);
            stop();
        }
    }

    /**
     * Returns 2 at the first blocking tile along the edge, else -1. Kind 57 moving up is also
     * stopped by tile 5. An empty range, where from > to, gives -1.
     */
    private final int scanTiles(boolean isColumn, int edge, int from, int to)
    {
        for(int pos = from; pos <= to; pos++)
        {
            int tile;
            if(isColumn)
                tile = tileAt(edge, pos);
            else
                tile = tileAt(pos, edge);
            if(tile == 2 || tile == 9 || kind == 57 && tile == 5 && velY < 0)
                return 2;
        }

        return -1;
    }

    private void keepInPlayArea()
    {
        int tileX = Engine.toInt(posX) / 12;
        int minX = bounds[0];
        // The side probes sit a quarter of the box height down. With bounds[1] = 0 and bounds[3] =
        // 48, minZ is 12.
        int minZ = bounds[1] + (bounds[3] - bounds[1] >> 2);
        int maxX = bounds[2];
        int maxZ = bounds[3];
        tileLeft = tileAt(minX / 12, minZ / 12);
        tileRight = tileAt(maxX / 12, minZ / 12);
        tileTop = tileAt(tileX, minZ / 12);
        tileBottom = tileAt(tileX, maxZ / 12);
        int tileL = tileAt(bounds[0] / 12 + 1, minZ / 12);
        int tileR = tileAt(bounds[2] / 12 - 1, minZ / 12);
        // When kind 36 sees the same tile on both sides, only one side is kept, chosen by facing,
        // so it is never pushed both ways.
        if(kind == 36 && tileLeft == tileRight && tileLeft != -1)
            if(facing != 2 && facing != 4 && facing != 6)
                tileLeft = -1;
            else
                tileRight = -1;
        // If the next tile inward is also solid, the unit moves a whole tile. Otherwise it moves
        // just past the edge.
        if(tileLeft == 2)
            if(tileL == 2)
                posX += Engine.toFixed(12);
            else
                posX += Engine.toFixed(12 - minX % 12);
        else
        if(tileRight == 2)
            if(tileR == 2)
                posX -= Engine.toFixed(12);
            else
                posX -= Engine.toFixed(maxX % 12);
        // Keeps the box within the screen's vertical span. The top check wins, because it returns
        // before the bottom check.
        if(bounds[1] < cameraY)
        {
            posY += Engine.toFixed(cameraY - bounds[1]);
            return;
        }
        if(bounds[3] > Config.screenHeight + cameraY)
            posY -= Engine.toFixed(bounds[3] - (Config.screenHeight + cameraY));
    }

    private int computeFloorOffset()
    {
        updateBounds();
        int yOffs = 0;
        int minZ = bounds[1];
        // The box bottom plus one pixel, so the probe reads the tile being stood on.
        int maxZ = bounds[3] + 1;
        onFloor = false;
        snapVertical = false;
        if(velY != 0)
            snapVertical = true;

        tileTop = tileAt(Engine.toInt(posX) / 12, minZ / 12);
        tileBelowTop = tileAt(Engine.toInt(posX) / 12, minZ / 12 + 1);
        tileBottom = tileAt(Engine.toInt(posX) / 12, maxZ / 12);
        tileAboveBottom = tileAt(Engine.toInt(posX) / 12, maxZ / 12 - 1);
        tileBelowBottom = tileAt(Engine.toInt(posX) / 12, maxZ / 12 + 1);
        tileLeftOfBottom = tileAt(Engine.toInt(posX) / 12 - 1, maxZ / 12);
        tileRightOfBottom = tileAt(Engine.toInt(posX) / 12 + 1, maxZ / 12);
        // The player with stateGroup 0x20000 gets no floor following unless moving down. The
        // probes above are still refreshed.
        if(this == Cleanup.player && stateGroup == 0x20000 && velY <= 0)
            return 0;
        // Codes 4, 8 and 9 under the feet are not followed here. If the tiles above are also solid
        // the unit is not lifted. Otherwise a solid tile one row up becomes the floor and yOffs
        // grows by 12.
        if(tileBottom >= 1 && tileBottom != 8 && tileBottom != 4 && tileBottom != 9)
        {
            yOffs = maxZ % 12;
            if(tileTop >= 1 && tileBelowTop >= 1 && tileTop != 8)
            {
                snapVertical = false;
            } else
            if(tileAboveBottom >= 1 && tileTop != 8)
            {
                yOffs += 12;
                tileBelowBottom = tileBottom;
                tileBottom = tileAboveBottom;
                pushOutOfWalls = false;
            }
            onFloor = true;
            int xInTile = pixelX % 12;
            if(tileBottom >= 11 && tileBottom <= 14)
            {
                // halfXInTile is half the pixel column within the tile, from 0 to 5. With pixelX =
                // 30, xInTile is 6 and halfXInTile is 3. Tile 11 then gives yOffs -= 3, tile 12 -=
                // 9, tile 13 -= 9 and tile 14 -= 3.
                int halfXInTile = pixelX % 12 >> 1;
                if(tileBottom == 11)
                    yOffs -= halfXInTile;
                else
                if(tileBottom == 12)
                    yOffs -= halfXInTile + 6;
                else
                if(tileBottom == 13)
                    yOffs -= (6 - halfXInTile) + 6;
                else
                if(tileBottom == 14)
                    yOffs -= 6 - halfXInTile;
                pushOutOfWalls = false;
                snapVertical = true;
            } else
            if(tileBottom == 5 && velY >= 0)
            {
                // This equals yOffs -= xInTile. Tile 5 follows the column and tile 6 the mirrored
                // 12 - xInTile, but only while not moving up.
                yOffs -= 12 - (12 - xInTile);
                snapVertical = true;
                pushOutOfWalls = false;
            } else
            if(tileBottom == 6 && velY >= 0)
            {
                yOffs -= 12 - xInTile;
                snapVertical = true;
                pushOutOfWalls = false;
            }
        }
        // With no tile under the feet, a neighbouring slope moves the unit at once by adding to
        // posY here. The branches above only return yOffs for moveStep to apply. For example, maxZ
        // = 47 and pixelX = 30 beside tile 5 give 12 - 11 + 6 = 7.
        if(tileBottom == -1 && stateGroup != 0x20000)
            /* Step onto adjacent slope tiles */
            if(tileLeftOfBottom == 5)
            {
                onFloor = true;
                yOffs = 12 - maxZ % 12 + pixelX % 12;
                posY += Engine.toFixed(yOffs);
            } else
            if(tileRightOfBottom == 6)
            {
                onFloor = true;
                yOffs = 12 - maxZ % 12 + (12 - pixelX % 12);
                posY += Engine.toFixed(yOffs);
            } else
            if(tileRightOfBottom == 13)
            {
                onFloor = true;
                yOffs = 12 - maxZ % 12 + (12 - pixelX % 12 >> 1);
                posY += Engine.toFixed(yOffs);
            } else
            if(tileLeftOfBottom == 12)
            {
                onFloor = true;
                yOffs = 12 - maxZ % 12;
                posY += Engine.toFixed(yOffs);
            }
        return yOffs;
    }

    private void moveStep(boolean doTurn)
    {
        // computeFloorOffset may clear this, which skips the push-out below for this step.
        pushOutOfWalls = true;
        int yOffs = computeFloorOffset();
        int maxZ = 0;
        int maxX = 0;
        int minZ = bounds[1];
        int minX = 0;
        blockedLeft = false;
        blockedRight = false;
        // Reset to 0 so the loop keeps the highest tile code on each side. The loop stops at the
        // first row that blocks.
        tileLeft = 0;
        tileRight = 0;
        if(snapVertical)
        {
            // A solid floor lifts the unit by the offset unless stateGroup is 0x30000. Otherwise a
            // ceiling tile other than 1 and 3 pushes it down below that tile.
            if(tileBottom >= 1 && stateGroup != 0x30000)
                posY -= Engine.toFixed(yOffs);
            else
            if(tileTop >= 1 && tileTop != 1 && tileTop != 3)
                posY += Engine.toFixed(12 - minZ % 12 + 1);
        }
        updateBounds();
        minX = bounds[0] - 1;
        maxX = bounds[2] + 1;
        minZ = bounds[1];
        // The probe column stops 6 pixels above the box bottom. With bounds[1] = 24 and bounds[3]
        // = 60, rows 2 through 4 are checked.
        maxZ = bounds[3] - 6;
        for(int tz = minZ / 12; tz <= maxZ / 12; tz++)
        {
            int tileL;
            if((tileL = tileAt(minX / 12, tz)) > tileLeft)
            {
                tileLeft = tileL;
                // Tile 1, tile 8 and the codes accepted by isSlope never block sideways.
                if(tileLeft >= 1 && !isSlope(tileLeft) && tileLeft != 1 && tileLeft != 8)
                    blockedLeft = true;
            }
            if(kind == 2 && tileL == 2)
                blockedLeft = true;
            int tileR;
            if((tileR = tileAt(maxX / 12, tz)) > tileRight)
            {
                tileRight = tileR;
                if(tileRight >= 1 && !isSlope(tileRight) && tileRight != 1 && tileRight != 8)
                    blockedRight = true;
            }
            if(kind == 2 && tileR == 2)
                blockedRight = true;
            if(blockedLeft || blockedRight)
                break;
        }
        
        if(pushOutOfWalls)
        {
            // When both sides or neither side are blocked, both flags end cleared. A unit wedged
            // between walls is then pushed neither way, and isBlockedAhead returns false.
            if(blockedLeft == blockedRight)
            {
                blockedRight = false;
                blockedLeft = false;
            } else
            if(!(velX > 0))
            {
                if(blockedLeft)
                {
                    // (minX + 12) % 12 keeps the remainder non-negative when bounds[0] is 0 and
                    // minX is -1. (-1 + 12) % 12 is 11, so the shift is 12 - 11 - 1 = 0. Java's
                    // plain -1 % 12 would give -1.
                    posX += Engine.toFixed(12 - (minX + 12) % 12 - 1);
                    computeFloorOffset();
                    // A linked kind 8 unit is shifted by the same amount.
                    if(linkedUnit != null && linkedUnit.kind == 8)
                        linkedUnit.posX += Engine.toFixed(12 - (minX + 12) % 12 - 1);
                } else
                {
                    posX -= Engine.toFixed(maxX % 12);
                    computeFloorOffset();
                    if(linkedUnit != null && linkedUnit.kind == 8)
                        linkedUnit.posX -= Engine.toFixed(maxX % 12);
                }
            } else
            if(blockedRight)
            {
                posX -= Engine.toFixed(maxX % 12);
                computeFloorOffset();
                if(linkedUnit != null && linkedUnit.kind == 8)
                    linkedUnit.posX -= Engine.toFixed(maxX % 12);
            } else
            {
                posX += Engine.toFixed(12 - (minX + 12) % 12 - 1);
                computeFloorOffset();
                if(linkedUnit != null && linkedUnit.kind == 8)
                    linkedUnit.posX += Engine.toFixed(12 - (minX + 12) % 12 - 1);
            }
        }
        updateBounds();
    }

    /**
     * Returns true when the side the unit moves toward is blocked. When still, flag 0x1 selects
     * the left side.
     */
    private boolean isBlockedAhead()
    {
        if(velX < 0)
            return blockedLeft;
        if(velX > 0)
            return blockedRight;
        if(hasFlag(0x1))
            return blockedLeft;
        else
            return blockedRight;
    }

    /* Builds a path on the 15x20 tile grid around the camera */
    private static void computePath(Cleanup src, int dstX, int dstY, Cleanup hint)
    {
        // pathStart holds the start tile and pathGoal the goal tile, both relative to the camera's
        // tile.
        pathStart[0] = src.pixelX / 12 - cameraX / 12;
        pathStart[1] = src.pixelY / 12 - cameraY / 12;
        pathGoal[0] = dstX / 12 - cameraX / 12;
        pathGoal[1] = dstY / 12 - cameraY / 12;
        // Facings 4 to 7 are caught by the first two branches, so only facings 2 and 3 reach the
        // horizontal nudges.
        if(hint != null)
            if(hint.facing == 0 || hint.facing == 4 || hint.facing == 5)
            {
                pathGoal[1]++;
                if(pathGoal[1] > 19)
                    pathGoal[1] = 19;
            } else
            if(hint.facing == 1 || hint.facing == 6 || hint.facing == 7)
            {
                pathGoal[1]-= 2;
                if(pathGoal[1] < 0)
                    pathGoal[1] = 0;
            } else
            if(hint.facing == 2 || hint.facing == 4 || hint.facing == 6)
            {
                pathGoal[0]++;
                if(pathGoal[0] > 14)
                    pathGoal[0] = 14;
            } else
            if(hint.facing == 3 || hint.facing == 5 || hint.facing == 7)
            {
                pathGoal[0]--;
                if(pathGoal[0] < 0)
                    pathGoal[0] = 0;
            }
        // The goal is clamped to the 15 by 20 grid whether or not a hint moved it.
        if(pathGoal[0] >= 15)
            pathGoal[0] = 14;
        else
        if(pathGoal[0] < 0)
            pathGoal[0] = 0;
        if(pathGoal[1] >= 20)
            pathGoal[1] = 19;
        else
        if(pathGoal[1] < 0)
            pathGoal[1] = 0;
        // When start and goal share a tile, pathStep becomes -1 and no search runs.
        if(pathStart[0] == pathGoal[0] && pathStart[1] == pathGoal[1])
        {
            pathStep = -1;
            return;
        }

        // The grid is the map around the camera, row by row: 1 where a solid tile or the map's edge
        // blocks the way.
        for(int cell = 0; cell < 300; cell++)
        {
            int tile = tileAt(cameraX / 12 + cell % 15, cameraY / 12 + cell / 15);
            pathGrid[cell] = (byte)(tile == 2 || tile == -2 ? 1 : 0);
        }
        pathFinder.setGrid(15, 20, pathGrid, mapParamA, mapParamB, gridRadius, gridSize);
        pathFinder.findPath(pathStart[0], pathStart[1], src.facing, pathGoal[0], pathGoal[1]);
        pathStep = pathFinder.getPathLength();
        if(pathStep != -1)
        {
            // Steps are stored as absolute tile pairs in pathTiles, which has room for 30 steps.
            for(int node = 0; node < pathStep; node++)
            {
                pathTiles[node << 1] = pathFinder.getStepX(node) + cameraX / 12;
                pathTiles[(node << 1) + 1] = pathFinder.getStepY(node) + cameraY / 12;
            }

        }
    }

    /**
     * pathStep indexes the current waypoint and counts down. Returns true once the last
     * waypoint is reached or the unit has stopped. Steering aims at the next tile's centre, tile *
     * 12 + 6.
     */
    private boolean followPath()
    {
        boolean hasArrived = false;
        int dsX = pathStep;
        if(dsX >= 0)
        {
            int sX = pixelX / 12;
            int sY = pixelY / 12;
            if(sX == pathTiles[dsX << 1] && sY == pathTiles[dsX << 1 | 1])
                hasArrived = true;
        }
        if(hasArrived)
        {
            if(--pathStep == -1)
                return true;
            int dx = Engine.toFixed(pathTiles[pathStep << 1] * 12 + 6 - pixelX);
            int dy = Engine.toFixed(pathTiles[(pathStep << 1) + 1] * 12 + 6 - pixelY);
            int dist = approxDistance(dx, dy);
            // Scales the offset to WALK_SPEED using the distance from approxDistance.
            velX = Config.WALK_SPEED * dx / dist;
            velY = Config.WALK_SPEED * dy / dist;
            facing = compareDirection(velX, velY);
            sendCommand(8, facing, 0);
            if(isHeroA())
                counters[3] = facing;
        } else
        if(velX == 0 && velY == 0)
            return true;
        return false;
    }

    private void showMarker(Cleanup markedUnit, int animIndex)
    {
        showMarker(markedUnit, animIndex, 0, 0);
    }

    /**
     * sharedMarker is one static marker shared by all units, and its facing holds the owner's
     * unitId. A marker already attached (facing >= 0) is not moved when animIndex is non-negative;
     * only its params change.
     */
    private void showMarker(Cleanup markedUnit, int animIndex, int yOffset, int extraFlags)
    {
        if(sharedMarker != null && sharedMarker.pixelY != markedUnit.bounds[1])
        {
            // The cast to short keeps only the low 16 bits of each coordinate.
            sharedMarker.params[2] = (short)markedUnit.pixelX;
            sharedMarker.params[3] = (short)markedUnit.pixelY;
        }
        if(sharedMarker != null && sharedMarker.facing >= 0 && animIndex >= 0)
            return;            
        else
        {
            if(sharedMarker == null)
                sharedMarker = makeUnit(15, animIndex, markedUnit.pixelX, markedUnit.bounds[1], 0, 0, 0);
            // 0x800 marks a detached marker, so its animation restarts only when it is reattached.
            if(sharedMarker.hasFlag(0x800))
                sharedMarker.playAnimation(animIndex, 0);
            sharedMarker.setPosition(markedUnit.posX, Engine.toFixed(markedUnit.bounds[1] + yOffset));
            sharedMarker.setExtraFlag(extraFlags);
            sharedMarker.linkedUnit = markedUnit;
            sharedMarker.facing = unitId;
            sharedMarker.health = yOffset;
            sharedMarker.clearFlag(0x800);
            return;
        }
    }

    /**
     * Detaches only when the stored unitId matches this unit's, leaving another unit's marker in
     * place.
     */
    private void hideMarker()
    {
        if(sharedMarker != null && sharedMarker.facing == unitId)
        {
            sharedMarker.linkedUnit = null;
            sharedMarker.facing = -1;
            sharedMarker.setFlag(0x800);
            sharedMarker.clearExtraFlag(-1);
        }
    }

  /**
   * Drives the push-block behaviour by state. 1000 waits for the player to touch it, 1003 moves
   * with the player, 1004 falls, 1005 plays a one-shot animation and then moves to 1002. 1001 runs
   * the latch check against the unit named by params[8]. Any other state does nothing here.
   */
  private void updatePushBlock() {
    switch (state) {
      case 1000:
        if (!rectsOverlap(bounds, player.hitBox)) {
          hideMarker();
          if (player.linkedUnit == this) {
            player.linkedUnit = null;
            player.clearExtraFlag(1 << 29);
          }
          break;
        }
        if (!player.hasExtraFlag(1 << 16)
            && (player.state == 0 || player.state == 19)) {
          if (player.state == 19) {
            velY = player.velY;
            state = 1004;
            break;
          }
          int scx = (bounds[0] + bounds[2]) >> 1;
          int scy = (bounds[1] + bounds[3]) >> 1;
          int spx = (player.bounds[0] + player.bounds[2]) >> 1;
          int spy = (player.hitBox[1] + player.hitBox[3]) >> 1;
          int facing = -1;
          // A side is picked only when the player's centre is within 15 px of this unit's centre
          // on one axis and beyond the box edge on the other. With scx = 20, spx must be 6..34 to
          // count as above or below. Diagonal or overlapping positions leave facing at -1, and no
          // link is made.
          if (spx > scx - 15 && spx < scx + 15) {
            if (spy > bounds[3]) facing = 0;
            else if (spy < bounds[1]) facing = 1;
          } else if (spy > scy - 15 && spy < scy + 15) {
            if (spx > bounds[2]) facing = 2;
            else if (spx < bounds[0]) facing = 3;
          }
          this.facing = facing;
          if (facing >= 0 && player.isHeroA()) {
            player.linkedUnit = this;
            player.setExtraFlag(1 << 29);
            showMarker(player, 1, -17, 1);
          } else {
            hideMarker();
            if (player.linkedUnit == this) {
              player.linkedUnit = null;
              player.clearExtraFlag(1 << 29);
            }
          }
        }
        clampOthers(player);
        // Flags the player when it is carrying another unit and is moving toward this one, on
        // either axis.
        if (player.linkedUnit != null
            && player.linkedUnit != this
            && ((pixelX < player.pixelX && player.velX < 0)
            || (pixelX > player.pixelX && player.velX > 0)
            || (pixelY < player.pixelY && player.velY < 0)
            || (pixelY > player.pixelY && player.velY > 0))) {
          player.setExtraFlag(1 << 5);
        }
        break;
      case 1001:
        if (hasFlag(32)) break;
        Cleanup obj = this;
        Cleanup target = findSprite(obj.params[8], false);
        if (target == null) break;
        // Shift binds looser than +, so this is the same midpoint as the parenthesised line below.
        int ex = obj.bounds[0] + obj.bounds[2] >> 1;
        int ey = (obj.bounds[1] + obj.bounds[3]) >> 1;
        int tx, ty;
        if (target == heroB) {
          tx = target.pixelX;
          ty = target.pixelY;
        } else {
          tx = target.hitBox[0] + target.hitBox[2] >> 1;
          ty = target.hitBox[1] + target.hitBox[3] >> 1;
        }
        int dist = approxDistance(ex - tx, ey - ty);
        // Out of reach means 7 px or more, or 28 px or more for heroA. Out of reach undoes
        // an engaged latch and releases heroA if it had claimed it.
        if (dist >= 7 && (!target.isHeroA() || dist >= 28)) {
          if (obj.hasExtraFlag(1 << 10)) {
            if (obj.animator.getSequence() != 1) {
              obj.playAnimation(obj.animator.getSequence() - 1, 0);
            }
            obj.clearExtraFlag(1 << 10);
            if (target.isHeroA() && target.hasExtraFlag(1 << 17)) {
              target.clearExtraFlag(1 << 17);
              obj.hideMarker();
            }
          }
          break;
        }
        // Distance to where the target was before this frame's move. The handover below
        // happens only when the target is nearer now than there and the player is carrying
        // it.
        int altDist = approxDistance(
            ex - (tx + Engine.toInt(target.prevPosX - target.posX)),
            ey - (ty + Engine.toInt(target.prevPosY - target.posY)));
        if (dist < altDist && target == player.linkedUnit) {
          // hand the carried unit over: the player steps off to the side it was pushing from
          if (player.facing == 0) {
            player.pixelY = obj.bounds[3] + (player.hitBox[3] - player.hitBox[1]);
          } else if (player.facing == 1) {
            player.pixelY = obj.bounds[1];
          } else if (player.facing == 2) {
            player.pixelX
                = obj.bounds[2] + (player.bounds[2] - player.bounds[0]) / 2;
          } else {
            player.pixelX
                = obj.bounds[0] - (player.bounds[2] - player.bounds[0]) / 2;
          }
          player.linkedUnit = null;
          // World coordinates are rebuilt from the adjusted screen position so both stay in step.
          player.posX = Engine.toFixed(player.pixelX);
          player.posY = Engine.toFixed(player.pixelY);
          player.stop();
          player.clearExtraFlag(1 << 29);
          target.pixelX = obj.pixelX;
          target.pixelY = obj.pixelY;
          target.posX = Engine.toFixed(target.pixelX);
          target.posY = Engine.toFixed(target.pixelY);
          target.stop();
          target.state = 1005;
          target.playAnimation(target.animator.getSequence() + 32 - 5, 2);
          obj.setFlag(1 << 5);
          Engine.syncView();
        }
        // Extra flag bit 10 marks the latch as engaged. The sequence step up here and the step
        // down above each run once per engage/release pair.
        if (obj.hasExtraFlag(1 << 10)) break;
        if (obj.animator.getSequence() != 1) {
          obj.playAnimation(obj.animator.getSequence() + 1, 0);
        }
        obj.setExtraFlag(1 << 10);
        if (target.isHeroA()) target.setExtraFlag(1 << 17);
        break;
      case 1002:
        clampOthers(player);
        break;
      case 1003:
        if (velX != 0 || velY != 0) {
          // Movement is scaled by frame time. params[2]/[3] take pixelX/pixelY before updateBounds
          // recomputes them, so they hold the previous screen position.
          posX += Engine.mul(velX, GameScreen.frameTimeMs);
          posY += Engine.mul(velY, GameScreen.frameTimeMs);
          params[2] = (short) pixelX;
          params[3] = (short) pixelY;
          updateBounds();
        }
        if (rectsOverlap(bounds, player.hitBox) && player.state == 48) {
          if (velX == 0 && velY == 0) break;
          // updateTiles may zero the velocity. In that case the push ends and the unit returns to
          // 1000.
          updateTiles();
          if (velX == 0 && velY == 0) {
            updateBounds();
            player.linkedUnit = null;
            state = 1000;
          }
          Cleanup self = this;
          // The first collidable kind 41 or 57 unit in one of the listed states that clampOthers
          // reports as blocking ends the push for this frame.
          for (Cleanup other = firstUnit; other != null; other = other.nextUnit) {
            if (other != self
                && other.hasFlag(1 << 12)
                && rectsOverlap(self.bounds, other.hitBox)
                && ((other.kind == 41
                && (other.state == 1000
                || other.state == 1006
                || other.state == 1011
                || other.state == 1014))
                || (other.kind == 57
                && (other.state == 1000 || other.state == 1002)))
                && other.clampOthers(self)) {
              player.linkedUnit = null;
              self.state = 1000;
              break;
            }
          }
          if (velX == 0 && velY == 0) {
            updateBounds();
          }
          // When the player lies on the side this unit is moving toward, the player clamps this
          // unit. Otherwise this unit clamps the player.
          if ((velX < 0 && player.pixelX < pixelX)
              || (velX > 0 && player.pixelX > pixelX)
              || (velY > 0 && player.pixelY > pixelY)
              || (velY < 0 && player.pixelY < pixelY)) {
            player.clampOthers(this);
          } else {
            // The hero keeps his sub-pixel fraction, as the block keeps its own, so they stay flush.
            int fracX = player.posX & 255, fracY = player.posY & 255;
            clampOthers(player);
            player.posX = player.posX & ~255 | fracX;
            player.posY = player.posY & ~255 | fracY;
          }
          // The sum of two edges shifted by 4 is the centre divided by 8. Bounds 16..48 give 64 >>
          // 4 = 4, which is 32 / 8. Tile value 5 under the centre starts the fall.
          if (tileAt(
              (bounds[0] + bounds[2]) >> 4,
              (bounds[1] + bounds[3]) >> 4)
              == 5) {
            velY = Config.fallSpeed;
            state = 1004;
            player.velY = 0;
            player.linkedUnit = null;
            player.setExtraFlag(1 << 1);
            break;
          }
          stop();
          break;
        }
        if (player.linkedUnit == this) {
          player.linkedUnit = null;
          state = 1000;
          stop();
          hideMarker();
        }
        break;
      case 1004:
        // The fall stops only when neither sample reads 5. The second sample uses a 12 px grid
        // offset from the top-left corner, not the 8 px centre grid.
        if (tileAt(
            (bounds[0] + bounds[2]) >> 4,
            (bounds[1] + bounds[3]) >> 4)
            != 5
            && tileAt(
            (bounds[0] + 12) / 12,
            (bounds[1] - 24) / 12)
            != 5) {
          velY = 0;
          state = 1000;
          player.clearExtraFlag(1 << 1);
        }
        break;
      case 1005:
        clampOthers(player);
        if (isAnimationDone()) {
          state = 1002;
          playAnimation(animator.getSequence() + 36 - 31, 0);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Walks the ring that starts at params[12] and follows params[7] until it returns to the first
   * unit or hits null. If the first lookup finds nothing, allDone stays 1 and the group counts as
   * complete.
   */
  private void updateGroup() {
    Cleanup first = findSprite(params[12], false);
    Cleanup cur = first;
    int allDone = 1;
    while (cur != null) {
      if (!cur.hasExtraFlag(1 << 10)) allDone = 0;
      cur = findSprite(cur.params[7], false);
      if (cur == first) cur = null;
    }
    if (state == 1000 || state == 1014) {
      if (allDone != 0) {
        // Complete groups move two states on: 1000 to 1002, 1014 to 1016.
        transitionState(0, state + 2, 0);
      } else {
        clampOthers(player);
      }
    }
    releaseCarried();
    if (state == 1000 || state == 1014) {
      updateRelease();
    }
  }

  private void releaseCarried() {
    // Only while the player is pushing and moving vertically: the carried unit and this one clamp
    // each other both ways.
    if (player.state == 48
        && player.velY != 0
        && player.linkedUnit != null
        && rectsOverlap(hitBox, player.linkedUnit.hitBox)) {
      clampOthers(player.linkedUnit);
      player.linkedUnit.clampOthers(player);
    }
  }

  /**
   * Restores all per-game statics before initLevel runs. The path start and goal tiles start at -1.
   */
  public static void resetGame() {
    playerHealth = 5;
    bonusCount = 0;
    coins = 0;
    exitCount = 0;
    bonusTotal = 0;
    cameraZone = getDefaultZone();
    cameraZone.setFlag(16777216);
    spawnFrames = 0;
    spawnX = 0;
    targetSprite = null;
    pathGrid = new byte[300];
    pathStart = new int[2];
    pathGoal = new int[2];
    pathStart[0] = -1;
    pathStart[1] = -1;
    pathGoal[0] = -1;
    pathGoal[1] = -1;
    mapParamA = 10;
    mapParamB = 10;
    gridRadius = 5;
    gridSize = 8;
    pathStep = -1;
    pathFinder = new Registry();
    attacker = null;
    allyUnit = null;
    playerMarker = null;
    sharedMarker = null;
    initLevel();
    removedCount = 0;
    heldLine = null;
  }

  /**
   * A level starts with no key held and no HUD timer running.
   */
  private static void initLevel() {
    clearInputFlags();
    resetSwitchState();
  }

  public static boolean isTopDownMode() {
    return GameScreen.gameMode == 1;
  }

  private boolean isHeroB() {
    return kind == 1;
  }

  private boolean isHeroA() {
    return kind == 2;
  }

  public static void updateHeroesForMode() {
    if (!isTopDownMode()) {
      heroA.drawLayer = 101;
      resortList(heroA);
      heroB.drawLayer = 100;
      resortList(heroB);
      heroA.clearFlag(4);
      heroB.clearFlag(4);
      return;
    }
    heroA.drawLayer = 101;
    resortList(heroA);
    heroB.drawLayer = 101;
    resortList(heroB);
    heroA.setFlag(4);
    heroB.setFlag(4);
    player.setStateKey(393216, 0);
  }

  public static void startGame() {
    // heroA takes the old player's position before player is reassigned, because the call
    // still reads the previous player.
    heroA.setPosition(player.posX, player.posY);
    player = heroA;
    cameraTarget = heroA;
    player.priority = 100;
    Cleanup cur = player;
    // The update list is kept ordered by priority, then unitId. The unit is relinked only if priority
    // 100 breaks that order with a neighbour.
    if ((cur.nextUnit != null
        && (cur.priority > cur.nextUnit.priority
        || (cur.priority == cur.nextUnit.priority
        && cur.unitId > cur.nextUnit.unitId)))
        || (cur.previousUnit != null
        && (cur.priority < cur.previousUnit.priority
        || (cur.priority == cur.previousUnit.priority
        && cur.unitId < cur.previousUnit.unitId)))) {
      cur.unlinkUpdate();
      insertUpdateList(cur);
    }
    player.stop();
    if (isTopDownMode()) {
      player.setStateKey(393216, 0);
      player.setFlag(4);
    } else {
      player.transitionState(65536, 0, 0);
      player.clearFlag(4);
      player.drawLayer = 101;
      resortList(player);
    }
    // Created once and kept until resetGame clears playerMarker.
    if (playerMarker == null) {
      playerMarker = makeUnit(15, 6, player.pixelX,
          player.bounds[1], 0, 0, 0);
      playerMarker.setFlag(2048);
      playerMarker.timer = 5000;
    }
  }

  public static Cleanup create(short[] record) {
    Cleanup unit = new Cleanup();
    unit.init(record);
    return unit;
  }

  private static Cleanup createAndAdd(short[] record) {
    Cleanup unit = new Cleanup();
    unit.init(record);
    register(unit);
    return unit;
  }

  /**
   * Record layout: [0] kind, [1] id, [2]/[3] x/y, [4] flags with 0x4000 and 0x1000 always set, [6]
   * action. The template must have at least 7 slots. Id, x and y are cast to short and wrap
   * outside -32768..32767. The record is registered in unitTable and templates before the unit is
   * built.
   */
  public static Cleanup spawn(short[] template, int kind, int action, int x, int y, int flags) {
    // the copy gets one extra slot at the end holding its index in the object table
    short[] record = new short[template.length + 1];
    System.arraycopy(template, 0, record, 0, template.length);
    record[0] = (short) kind;
    record[1] = GameScreen.nextObjectId++;
    record[6] = (short) action;
    record[2] = (short) x;
    record[3] = (short) y;
    record[4] = (short) (flags | 0x4000 | 0x1000);
    record[record.length - 1] = (short) GameScreen.unitCount;
    GameScreen.unitTable[GameScreen.unitCount++] = record;
    GameScreen.templates.put(new Integer(record[1]), record);
    return createAndAdd(record);
  }

  /**
   * Records shorter than 8 slots are padded to 8, plus the index slot that spawn appends. unused1
   * and unused2 are ignored.
   */
  private static Cleanup makeUnit(int kind, int action, int x, int y, int unused1, int unused2, int size) {
    short[] record = new short[Math.max(8, size)];
    record[5] = 0;
    return spawn(record, kind, action, x, y, 0);
  }

  /**
   * Types 1, 2, 3, 5, 6, 7 and 9 spawn kind 10, type 4 spawns kind 16, and type 8 spawns kind 55.
   * Any other type returns null. dropSequences is indexed by type, so type must be 0..9.
   */
  private Cleanup spawnDrop(int type) {
    int x = this.pixelX;
    // Effects appear 12 px above the unit except type 5. For kind 10 in top-down mode, y is reset to
    // one px below pixelY.
    int y = pixelY - 12;
    if (type == 5) {
      y = pixelY;
    }
    if (type != 1 && type != 2 && type != 3 && type != 6 && type != 9 && type != 5 && type != 7) {
      if (type == 4) {
        Cleanup unit = makeUnit(16, dropSequences[type], x, y, 0, 0, 0);
        unit.setStateKey(0, 1002);
        unit.counters[2] = posY;
        if (isTopDownMode()) {
          unit.setFlag(4);
          unit.drawLayer = 101;
        }
        return unit;
      }
      if (type == 8) {
        Cleanup unit = makeUnit(55, dropSequences[type], x, y, 0, 0, 0);
        unit.setStateKey(0, 1000);
        unit.setFlag(4);
        unit.health = 20;
        unit.facing = 3;
        unit.drawLayer = 101;
        return unit;
      }
      return null;
    }
    if (isTopDownMode()) {
      y = pixelY + 1;
    }
    Cleanup unit = makeUnit(10, dropSequences[type], x, y, 0, 0, 0);
    if (type == 6) {
      unit.transitionState(0, 1007, 0);
    } else {
      unit.transitionState(AnimIds.stateTables[3], 0);
    }
    unit.counters[3] = type;
    if (isTopDownMode()) {
      unit.setFlag(4);
      unit.drawLayer = 101;
    }
    return unit;
  }

  /**
   * Fixed-box kinds compute bounds once from params and then set recomputeBounds to false, so
   * later calls return at once. Animated kinds recompute every call.
   */
  private void updateBounds() {
    if (!recomputeBounds) {
      return;
    }
    if (bounds == null) {
      bounds = new int[4];
    }
    if (hitBox == null) {
      hitBox = new int[4];
    }
    if (kind == 15 && !hasFlag(16384)) {
      bounds[0] = pixelX + params[8];
      bounds[1] = pixelY + params[9];
      bounds[2] = bounds[0] + params[10];
      bounds[3] = bounds[1] + params[11];
      recomputeBounds = false;
      return;
    }
    if (kind == 4) {
      bounds[0] = params[2];
      bounds[1] = params[3];
      bounds[2] = bounds[0] + params[6];
      bounds[3] = bounds[1] + params[7];
      recomputeBounds = false;
      return;
    }
    if (kind == 9) {
      bounds[0] = params[2];
      bounds[1] = params[3];
      bounds[2] = bounds[0] + params[6];
      bounds[3] = bounds[1] + params[7];
      recomputeBounds = false;
      return;
    }
    if (kind != 18 && kind != 35) {
      if (kind == 44) {
        bounds[0] = pixelX + params[7];
        bounds[1] = pixelY + params[8];
        bounds[2] = bounds[0] + params[9];
        bounds[3] = bounds[1] + params[10];
        recomputeBounds = false;
        return;
      }
      if (kind == 3) {
        bounds[0] = params[2];
        bounds[1] = params[3];
        bounds[2] = bounds[0] + params[6];
        bounds[3] = bounds[1] + params[7];
        recomputeBounds = false;
        return;
      }
      if (spriteSheet != null) {
        if (animator == null || animator.getSequence() == -1) {
          return;
        }
        if (attackBox == null) {
          attackBox = new int[4];
        }
        int sequence = animator.getSequence();
        int frameIndex = animator.getFrame();
        if ((spriteSheet.flags & 0x8000) != 0) {
          spriteSheet.getBox(sequence, frameIndex, 0, bounds, flags);
          spriteSheet.getBox(sequence, frameIndex, 1, attackBox, flags);
        }
        int index = spriteSheet.sequenceStart[sequence] + frameIndex;
        int dx;
        // mirrored sprites take the horizontal offset the other way
        if (hasFlag(1)) {
          dx = -spriteSheet.offsetX(index);
        } else {
          dx = spriteSheet.offsetX(index);
        }
        int dy = spriteSheet.offsetY(index);
        // Until here, [2] and [3] hold width and height. The adds below turn them into right and
        // bottom edges.
        bounds[0] += dx;
        bounds[1] += dy;
        pixelX = Engine.toInt(posX);
        pixelY = Engine.toInt(posY);
        bounds[0] += pixelX;
        bounds[1] += pixelY;
        bounds[2] += bounds[0];
        bounds[3] += bounds[1];
        if (hitBox != null) {
          if (kind == 1) {
            hitBox[0] = bounds[0] - 5;
            // The hit box is the bottom quarter of the sprite. Bounds 0..40 give a top of 30. Kind
            // 1 is also widened by 5 px on each side.
            hitBox[1] = bounds[3] - (bounds[3] - bounds[1] >> 2);
            hitBox[2] = bounds[2] + 5;
            hitBox[3] = bounds[3];
          } else {
            hitBox[0] = bounds[0];
            if (kind == 41 && params[10] == 4) {
              hitBox[1] = bounds[1] + (bounds[3] - bounds[1] >> 1);
            } else if (kind == 57) {
              hitBox[1] = bounds[1];
            } else if (kind == 62) {
              hitBox[1] = bounds[3] - (bounds[3] - bounds[1] >> 1);
            } else {
              hitBox[1] = bounds[3] - (bounds[3] - bounds[1] >> 2);
            }
            hitBox[2] = bounds[2];
            hitBox[3] = bounds[3];
          }
        }
        attackBox[0] += dx;
        attackBox[1] += dy;
        attackBox[0] += pixelX;
        attackBox[1] += pixelY;
        attackBox[2] += attackBox[0];
        attackBox[3] += attackBox[1];
      }
      return;
    }
    bounds[0] = pixelX + params[6];
    bounds[1] = pixelY + params[7];
    bounds[2] = bounds[0] + params[8];
    bounds[3] = bounds[1] + params[9];
    recomputeBounds = false;
  }

  /**
   * Each kind keeps its box index in a different params slot. boxTable holds four ints per box,
   * starting at index * 4.
   */
  private void updateZoneBox() {
    int boxIndex = -1;
    switch (kind) {
      case 0:
        boxIndex = GameScreen.boxIndex(params[15]);
        break;
      case 6:
        boxIndex = GameScreen.boxIndex(params[15]);
        break;
      case 18:
        boxIndex = GameScreen.boxIndex(params[16]);
        break;
      case 20:
        boxIndex = GameScreen.boxIndex(params[10]);
        break;
      case 26:
        boxIndex = GameScreen.boxIndex(params[9]);
        break;
      case 27:
        boxIndex = GameScreen.boxIndex(params[16]);
        break;
      case 29:
        boxIndex = GameScreen.boxIndex(params[8]);
        break;
      case 33:
        boxIndex = GameScreen.boxIndex(params[8]);
        break;
      case 41:
        boxIndex = GameScreen.boxIndex(params[12]);
        break;
      case 42:
        boxIndex = GameScreen.boxIndex(params[16]);
        break;
      case 49:
        boxIndex = GameScreen.boxIndex(params[10]);
        break;
      case 51:
        boxIndex = GameScreen.boxIndex(params[8]);
        break;
      case 53:
        boxIndex = GameScreen.boxIndex(params[7]);
        break;
      case 55:
        boxIndex = GameScreen.boxIndex(params[7]);
        break;
      case 57:
        boxIndex = GameScreen.boxIndex(params[9]);
        break;
      case 58:
        boxIndex = GameScreen.boxIndex(params[7]);
        break;
      case 59:
        boxIndex = GameScreen.boxIndex(params[7]);
        break;
      case 61:
        boxIndex = GameScreen.boxIndex(params[7]);
        break;
      default:
        break;
    }
    if (boxIndex >= 0) {
      if (zoneBox == null) {
        zoneBox = new int[4];
      }
      zoneBox[0] = GameScreen.boxTable[boxIndex << 2];
      zoneBox[1] = GameScreen.boxTable[(boxIndex << 2) + 1];
      zoneBox[2] = GameScreen.boxTable[(boxIndex << 2) + 2];
      zoneBox[3] = GameScreen.boxTable[(boxIndex << 2) + 3];
      return;
    }
    // Without a table box, the listed kinds with flag 4, and kind 55, get a 120 px square centred
    // on their screen position. Other kinds leave zoneBox unchanged.
    if ((kind == 6 && params[11] == 0 || kind == 61 && params[12] == 2 || kind == 26) && hasFlag(4)) {
      if (zoneBox == null) {
        zoneBox = new int[4];
      }
      zoneBox[0] = pixelX - 60;
      zoneBox[1] = pixelY - 60;
      zoneBox[2] = pixelX + 60;
      zoneBox[3] = pixelY + 60;
      return;
    }
    if (kind == 55) {
      if (zoneBox == null) {
        zoneBox = new int[4];
      }
      zoneBox[0] = pixelX - 60;
      zoneBox[1] = pixelY - 60;
      zoneBox[2] = pixelX + 60;
      zoneBox[3] = pixelY + 60;
    }
  }

  /**
   * True from the first time any box is assigned. It is never reset here.
   */
  private boolean hasZoneBox() {
    return zoneBox != null;
  }
    
    private void resolveCollisions(){
        boolean wasHit = false;
        int testBox[] = new int[4];
        // test box placed according to the facing direction
        if(!hasFlag(1)){
            testBox[0] = scratch[0];
        }
        else {
            // Mirrors the offset box around pixelX. For example, scratch {4,0,10,8} gives -14 here,
            // so the box spans -14..-4 instead of 4..14.
            testBox[0] = -scratch[2]-scratch[0];
        }
        testBox[1] = scratch[1];
        testBox[2] = scratch[2];
        testBox[3] = scratch[3];
        testBox[0]+=pixelX;
        testBox[1]+=pixelY;
        testBox[2]+=testBox[0];
        testBox[3]+=testBox[1];
        for(Cleanup c = firstUnit; c!=null; c=c.nextUnit){
            if(c.hasFlag(4096) || c.hasFlag(256)){
                if (c.kind == 6 ||
                    c.kind == 34 && c.state != 1021
                ){
                    if (c.isPastTarget(player) || isFacingAway(player)){
                        // A box whose offset width is zero never tests against any unit.
                        if (testBox[0]==testBox[2])
                            continue;
                        if(rectsOverlap(testBox, c.bounds)){
                            wasHit = true;
                            break;
                        }
                    }
                }
            }
        }
        // The opposite side is checked only when the facing side hit nothing. A hit there flips
        // the facing and ends the method.
        if(!wasHit) {
            // same test with the box on the other side
            if(hasFlag(1)){
                testBox[0] = scratch[0];
            } else {
                testBox[0] = -scratch[2]-scratch[0];
            }
            testBox[1] = scratch[1];
            testBox[2] = scratch[2];
            testBox[3] = scratch[3];
            testBox[0]+=pixelX;
            testBox[1]+=pixelY;
            testBox[2]+=testBox[0];
            testBox[3]+=testBox[1];
            for(Cleanup c = firstUnit; c!=null; c=c.nextUnit){
                if (wasHit) break;
                if (c.hasFlag(4096) || c.hasFlag(256)){
                    if (c.kind == 6 ||
                        c.kind == 34 && c.state != 1021
                    ){
                        if ((!c.isPastTarget(player) ||
                             !isFacingAway(player))){
                            if (testBox[0]==testBox[2])
                                continue;
                            if (rectsOverlap(testBox, c.bounds)){
                                setFacingLeft(!hasFlag(1));
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Return whether overlapping regions exists.
     */
    private static boolean rectsOverlap(int[]a, int[]b){
        if (a==null || b == null) return false;
        boolean overlaps = false;
        try{
            // Boxes are {left, top, right, bottom}. The comparisons are strict, so boxes that only
            // share an edge still overlap.
            if(+a[0] > +b[2]) { overlaps = false; return overlaps; }
            if(+a[2] < +b[0]) { overlaps = false; return overlaps; }
            if(+a[1] > +b[3]) { overlaps = false; return overlaps; }
            if(+a[3] < +b[1]) { overlaps = false; return overlaps; }
            // Only a box that is a single point is rejected. A box with zero width but some height
            // can still overlap.
            if(a[0] == a[2] && a[1] == a[3]) { overlaps = false; return overlaps; } // area of A == 0
            if(b[0] == b[2] && b[1] == b[3]) { overlaps = false; return overlaps; } // area of B == 0
            overlaps = true;
        }
        catch(Exception e){
            e.printStackTrace();
            overlaps = false;
        }
        return overlaps;
    }
    
    /** Whether the point lies inside the rectangle, edges included */
    private static boolean pointInRect(int x, int y, int[] rect){
        // Edges count as inside, and a null rectangle contains no point.
        if (rect==null) return false;
        if (x<rect[0]) return false;
        if (x>rect[2]) return false;
        if (y<rect[1]) return false;
        if (y>rect[3]) return false;
        return true;
    }
    
    static boolean overlapsCamera(int[] bounds){
        if (bounds==null) return false;
        int[] camBounds = new int[4];
        camBounds[0]=cameraX;
        camBounds[1]=cameraY;
        // The viewport box starts at the camera position and extends boxWidth by boxHeight.
        camBounds[2]=camBounds[0]+boxWidth;
        camBounds[3]=camBounds[1]+boxHeight;
        return (rectsOverlap(camBounds, bounds));
    }
    
    /**
     * Whether the segment given by rect1 crosses one of the edges of rect2.
     */
    private static boolean crossesEdge(int[]rect1, int[]rect2){
        // Tests the segment (rect1[0],rect1[1])-(rect1[2],rect1[3]) against the left, right, top
        // and bottom edges in turn. A segment lying fully inside rect2 crosses none.
        if(Engine.segmentsCross(rect1[0], rect1[1], rect1[2], rect1[3], rect2[0], rect2[1], rect2[0], rect2[3]) == 1)
            return true;
        if(Engine.segmentsCross(rect1[0], rect1[1], rect1[2], rect1[3], rect2[2], rect2[1], rect2[2], rect2[3]) == 1)
            return true;
        if(Engine.segmentsCross(rect1[0], rect1[1], rect1[2], rect1[3], rect2[0], rect2[1], rect2[2], rect2[1]) == 1)
            return true;
        if(Engine.segmentsCross(rect1[0], rect1[1], rect1[2], rect1[3], rect2[0], rect2[3], rect2[2], rect2[3]) == 1)
            return true;
        return false;
    }
    
    /** Approximate length of the vector (dx, dy) without a square root */
    private static int approxDistance(int dx, int dy){
        int a = Engine.abs(dx);
        int b = Engine.abs(dy);
        int c = Math.min(a,b);
        // The result is max + min - min/2 - min/4 + min/16, about max + 5/16 of min, with each
        // shift truncating. For example, 10 and 4 give 14-2-1+0 = 11.
        return a+b-(c>>1)-(c>>2)+(c>>4);
    }
    
    public static int signum(int number){
        if(number==0) return 0;
        if(number<0) return -1;
        return 1;
    }
    
    /**
     * Marks the save data and starts the game with it.
     */
    public static void loadSaveData(){
        // Writes -1 at offset 27 of the save data before the game starts with it.
        GameScreen.writeValue(GameScreen.saveData, 27, -1);
        Engine.load("Asterix", GameScreen.saveData);
    }
    
    public static void restoreCheckpoint(){
        // restore the player and the shared values from the save data
        if(GameScreen.readByte(GameScreen.saveData, 9)==2){
            cameraTarget=heroA;
            player=heroA;
            player.kind = GameScreen.readByte(GameScreen.saveData, 9);
            player.flags = GameScreen.readInt(GameScreen.saveData, 10);
            player.extraFlags = GameScreen.readInt(GameScreen.saveData, 14);
            playerHealth = GameScreen.readByte(GameScreen.saveData, 18);
            bonusCount = GameScreen.readShort(GameScreen.saveData, 21);
            bonusTotal = GameScreen.readShort(GameScreen.saveData, 23);
            exitCount = GameScreen.readShort(GameScreen.saveData, 25);
            coinsTotal = GameScreen.readByte(GameScreen.saveData, 28);
            bombs = GameScreen.readByte(GameScreen.saveData, 29);
            bombsTotal = GameScreen.readByte(GameScreen.saveData, 30);
            player.posX = GameScreen.readInt(GameScreen.saveData, 32);
            player.posY = GameScreen.readInt(GameScreen.saveData, 36);
            player.facing = GameScreen.readByte(GameScreen.saveData, 40);
            removedCount = GameScreen.readShort(GameScreen.saveData, 41);
            for(int i=0; i<400; i++){
                    // Entries are spaced two apart from offset 43, so the 400 values start at
                    // offsets 43..841.
                    removedIds[i]=GameScreen.readShort(GameScreen.saveData, 43+(i<<1));
            }
        }
        else{
            cameraTarget=heroB;
            player=heroB;
            player.kind = GameScreen.readByte(GameScreen.saveData, 9);
            player.flags = GameScreen.readInt(GameScreen.saveData, 10);
            player.extraFlags = GameScreen.readInt(GameScreen.saveData, 14);
            playerHealth = GameScreen.readByte(GameScreen.saveData, 18);
            bonusCount = GameScreen.readShort(GameScreen.saveData, 21);
            bonusTotal = GameScreen.readShort(GameScreen.saveData, 23);
            exitCount = GameScreen.readShort(GameScreen.saveData, 25);
            coinsTotal = GameScreen.readByte(GameScreen.saveData, 28);
            bombs = GameScreen.readByte(GameScreen.saveData, 29);
            bombsTotal = GameScreen.readByte(GameScreen.saveData, 30);
            player.posX = GameScreen.readInt(GameScreen.saveData, 32);
            player.posY = GameScreen.readInt(GameScreen.saveData, 36);
            player.facing = GameScreen.readByte(GameScreen.saveData, 40);
            removedCount = GameScreen.readShort(GameScreen.saveData, 41);
            for(int i=0; i<400; i++){
                    removedIds[i]=GameScreen.readShort(GameScreen.saveData, 43+(i<<1));
            }
        }
        // Pixel position and bounds are derived after either branch, so collision tests use the
        // restored position.
        player.pixelX = Engine.toInt(player.posX);
        player.pixelY = Engine.toInt(player.posY);
        player.updateBounds();
    }
    
    private void updateKind61(){
        if((state==1036)
                || params[12]==0
                || params[12]==1
        ){
            if (state!=1036)
                followWaypoints();
            switch (state){
                case 1034:case 1041:
                    if (rectsOverlap(bounds, player.bounds) || rectsOverlap(bounds, player.attackBox)){
                        // In these states the unit reacts to the player's body or the player's
                        // attack box.
                        transitionState(0, (state==1035)?1043:1044, 0);
                        actionTimer=100;
                        return;
                    }
                break;
                case 1035:case 1042:
                    if(rectsOverlap(bounds, player.bounds)){
                        // State 1035 moves to 1043 and state 1042 moves to 1044.
                        transitionState(0, (state==1035)?1043:1044, 0);
                        actionTimer=100;
                        return;
                    }
                break;
                case 1036:
                    // released once it leaves the visible area
                    if (pixelY-cameraY<boxHeight && pixelY-cameraY>-48){
                        if (pixelX-cameraX<boxWidth && pixelX-cameraX>-12){
                        } else {
                            release(true);
                        }
                    } else {
                        release(true);
                    }
                break;
                case 1043:
                case 1044:
                    // For charge 5..9 the timer rises 25 per frame, then falls 25 per frame.
                    // Starting at 100 it peaks at 225 and is back to 100 at charge 14. From then
                    // on the floor keeps it at 100, so the draw layer is set and the list resorted on
                    // every later frame.
                    if (attackCharge>=5){
                        if (attackCharge<10){
                            actionTimer+=25;
                        }
                        else{
                            actionTimer-=25;
                            if (actionTimer<=100){
                                drawLayer=98;
                                resortList(this);
                            }
                        }
                    }
                    if(actionTimer<100){
                        actionTimer=100;
                    }
                    attackCharge++;
                break;
            }
            return;
        }
        if(params[12]==2){
            params[11]=0;
            decideAction();
            // Set again after decideAction, so the unit stays in mode 2 whatever decideAction
            // leaves in params[12].
            params[12]=2;
            return;
        }
        switch(state){
        case 1000:
            if (countDownTimer()){
                setStateKey(393216, 1038);
                sendCommand(18, facing, 2);
            }
        break;
        case 1038:
            // spawn the projectile once the attack box is set
            if (attackBox[0]!=attackBox[2] && linkedUnit==null){
                linkedUnit=makeUnit(61, 24, attackBox[0], attackBox[1], 0,0,13);
                linkedUnit.facing=this.facing;
                linkedUnit.state=1039;
                linkedUnit.params[12]=3;
            }
            if(isAnimationDone()){
                // Only the link is dropped; the projectile keeps running on its own. The countdown
                // restarts from params[8].
                linkedUnit=null;
                setStateKey(393216, 1000);
                sendCommand(0, facing, 2);
                timer = params[8];
            }
        break;
        case 1039:
            // move along the facing direction
            if (facing==0 || facing==1)
                setVelocityX(0);
            else
                setVelocityX(facing==2?-moveSpeed:moveSpeed);
            // Facing 0 moves up (negative Y), 1 down, 2 left, any other value right.
            if (facing==0 || facing==1)
                setVelocityY(facing==0?-moveSpeed:moveSpeed);
            else
                setVelocityY(0);
            if (tryPush(player)){
                setStateKey(393216, 1040);
                playAnimation(25, 2);
            }
        break;
        case 1040:
            stop();
            if (isAnimationDone()){
                this.release(true);
            }
        break;
        }
        // Operator precedence makes this (left+right)>>1, the centre of the player's hit box. The
        // test runs after the switch for every state, so reaching the centre switches the unit to
        // mode 2 and back to state 1000.
        if(pointInRect(player.hitBox[0]+player.hitBox[2]>>1,player.hitBox[1]+player.hitBox[3]>>1,zoneBox)){
            params[12]=2;
            setStateKey(393216, 1000);
            sendCommand(0, facing, 2);
        }
    }
}
