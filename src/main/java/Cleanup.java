final class Cleanup implements Config {

    private static int[] pairTableA = { 1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99,
            39, 40, 52, 41, 43, 98, 33, 102 };

    private static int[] transitions = { 1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150,
            41, 102 };

    private static int spawnTimer;
    public static boolean cameraLocked;
    public static int gameMode;
    public static int awakening;
    private static int scratchX;
    private static int scratchY;
    private int prevState;
    private int state;
    private int stateTimer;
    private int stateCounter;
    public int[] stats;
    private int attackTimer;
    private int attackDelay;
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
    private static boolean boostUp;
    private static boolean boostDown;
    private static boolean frozen;
    private static boolean climbLeft;
    private static boolean climbRight;
    private static boolean atkMelee;
    private static boolean debugView;
    private static boolean paused;
    private static boolean muted;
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
    private static int historyIndex;
    private static int[] animTable = { 37, 40, 43, 5, 5 };
    private static int[] armorTable = { 37, 40, 43, 5, 5 };
    private static int lastDirection = -1;
    private static int[] speedTable = { 30, 40 };
    private static int[] delayTable = { 10, 10 };
    private int facing;
    private static int[] offsetTable = { 0, 0, 78, 78, 94, 0, 0, 0, 0 };
    private static Cleanup cachedCreature;
    private boolean adjusted = false;
    private static int frameTimer;
    private static int[] animationTable = { 0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75, 71, 71 };
    private static int[] baseOffsets = { 4 };
    static int cameraX;
    static int cameraY;
    static Cleanup templateUnit;
    static Cleanup activeUnit;
    private static Cleanup flagUnit;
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
    private static byte[] buffer;
    private static int[] attackFrames;
    private static int[] statusFrames;
    private static int destructionMode;
    private static int reclaimMode;
    private static int comboSpecial;
    private static int bannerTimer;
    private static int progressXP;
    private static int[] valueHistory = new int[60];
    private static SharedData sharedData;
    Cleanup nextUnit;
    private Cleanup prevDrawn;
    static Cleanup firstUnit;
    Cleanup nextAgent;
    private Cleanup prevUpdate;
    static Cleanup firstAgent;
    int kind;
    int posX;
    int posY;
    int destX;
    int destY;
    int posX2;
    int posY2;
    private int velX;
    private int velY;
    private int maxSpeedX;
    private int maxSpeedY;
    int animFrame;
    private int priority;
    int flags;
    short[] params;
    int[] counters;
    private int lastDx;
    int frame;
    private int offsetX;
    private int offsetY;
    private long lastUpdateTime;
    private int frameCounter;
    int ammo;
    Animator animator;
    private AnimationData actionState;
    private int extraFlags;
    private int pickupCooldown = 0;
    public static Cleanup focusCreature;
    public static Cleanup altTemplate;
    private static Cleanup bossSprite;
    static Cleanup player;
    private static Cleanup targetSprite;
    public static int coins;
    public static int bombs;
    public static int keysFound;
    public static int ammoLeft;
    public static int exitX;
    public static int removedTotal;
    public static int ammoTotal;
    public static int killTotal;
    public Cleanup linkedUnit;
    private Cleanup capturedBy;
    private static Cleanup breathEffect;
    private static Cleanup cachedTarget;
    private static Cleanup lastSpawned;
    private static int[] animCodes = { -1, 1, 7, 12, 0, 14, 0, 15, 0, 41 };
    private static int[] classRemap = { -1, 2, 8, 13, 0, 31, 32, 16, 0, 42 };
    public int[] bounds;
    private int[] hitBox;
    private int[] attackBox;
    private int[] triggerArea;
    private boolean active = true;
    private static int[] areaBuffer = new int[4];
    private int direction = 1;
    public static short count;
    public static short[] buffer2 = new short[400];
    public static int itemCount;
    public static short[] itemData = new short[10];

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

		if (isSimpleMode()) {
			Cleanup sprite = firstAgent;
			int index = 0;
			while (sprite != null) {
				Cleanup partner = sprite.prevUpdate;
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
				int scale = Engine.toPixels(s.params[12] + (s.params[17] - 4) * 30);
				int angle = s.counters[0];
				for (int i = 0; i < 4; i++) {
					Cleanup linked;
					if ((linked = findSprite(s.params[i + 8], false)) != null) {
						int x = s.posX;
						int y = s.posY;
						buffer3[2] = x + Engine.multiply(scale, Engine.cosValue(Engine.angleOf(angle)));
						buffer3[3] = y + Engine.multiply(scale, Engine.sinValue(Engine.angleOf(angle)));
						int dx = buffer3[2] - linked.posX;
						// The target is the linked sprite's vertical centre, the mean of bounds[1]
						// and bounds[3], not its origin.
						int dy = buffer3[3] - linked.posY - (linked.bounds[1] + linked.bounds[3] >> 1);
						// counters[2] spaces the linked sprites around the circle. counters[1]
						// turns the whole ring each frame.
						angle += s.counters[2];
						// Dividing by the frame time gives the velocity that covers the whole gap
						// in one frame.
						linked.velX = Engine.divide(dx, GameScreen.frameTimeMs);
						linked.velY = Engine.divide(dy, GameScreen.frameTimeMs);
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
					|| isInView(sprite.posX2, sprite.posY2))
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

			// With scripts loaded, every sprite draws whether or not it is in view.
			if (GameScreen.scriptsLoaded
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
					|| isInView(sprite.posX2, sprite.posY2))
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

	static void clearAll() {

		// release always unlinks the head, so each loop ends once its list is empty.
		while (firstUnit != null) {
			firstUnit.release(false);
		}

		while (firstAgent != null) {
			firstAgent.release(false);
		}
	}

	static void register(Cleanup sprite) {
		insertDrawList(sprite);
        insertUpdateList(sprite);
	}

	private static void insertDrawList(Cleanup sprite) {
		Cleanup prev = null;
		Cleanup next;
		// Sorted by priority, then frame. The >= places a new sprite after existing equals.
		for (next = firstUnit; (next != null)
				&& ((sprite.priority > next.priority)
						|| (sprite.priority == next.priority && sprite.frame >= next.frame)); next = next.nextUnit)
			prev = next;

		sprite.prevDrawn = prev;
		sprite.nextUnit = next;

		if (prev == null) {
			firstUnit = sprite;
		} else {
			prev.nextUnit = sprite;
		}

		if (next != null)
			next.prevDrawn = sprite;
	}

	// returns the position in the list; only counted in simple mode
	static int insertUpdateList(Cleanup sprite) {
		Cleanup prev = null;
		Cleanup next = firstAgent;
		int index = 0;
		// Simple mode sorts by posY inside each animFrame group so lower sprites come later. Only
		// this branch counts the index.
		if (isSimpleMode()) {
			for (; next != null && (sprite.animFrame > next.animFrame
					|| (sprite.animFrame == next.animFrame && sprite.posY >= next.posY)); next = next.nextAgent) {
				prev = next;
				index++;
			}
		} else {
			for (; next != null && (sprite.animFrame > next.animFrame
					|| (sprite.animFrame == next.animFrame && sprite.frame >= next.frame)); next = next.nextAgent)
				prev = next;
		}
		sprite.prevUpdate = prev;
		sprite.nextAgent = next;

		if (prev == null) {
			firstAgent = sprite;
		} else {
			prev.nextAgent = sprite;
		}

		if (next != null)
			next.prevUpdate = sprite;

		return index;
	}

	static int resortList(Cleanup sprite) {
		if (isSimpleMode()) {
			if ((sprite.nextAgent != null
					&& (sprite.animFrame > sprite.nextAgent.animFrame
							|| (sprite.animFrame == sprite.nextAgent.animFrame
									&& sprite.posY > sprite.nextAgent.posY)))
					|| (sprite.prevUpdate != null
							&& (sprite.animFrame < sprite.prevUpdate.animFrame
									|| (sprite.animFrame == sprite.prevUpdate.animFrame
											&& sprite.posY < sprite.prevUpdate.posY)))) {

				sprite.unlinkUpdate();

				return insertUpdateList(sprite);
			}
		} else {
			if ((sprite.nextAgent != null
					&& (sprite.animFrame > sprite.nextAgent.animFrame
							|| (sprite.animFrame == sprite.nextAgent.animFrame
									&& sprite.frame > sprite.nextAgent.frame)))
					|| (sprite.prevUpdate != null
							&& (sprite.animFrame < sprite.prevUpdate.animFrame
									|| (sprite.animFrame == sprite.prevUpdate.animFrame
											&& sprite.frame < sprite.prevUpdate.frame)))) {

				sprite.unlinkUpdate();

				// Outside simple mode the sprite is reinserted but -1 is still returned.
				insertUpdateList(sprite);

			}
		}

		return -1;
	}

	private void release(boolean ref) {
		unlinkDraw();
		unlinkUpdate();
		setFlag(8192);
		linkedUnit = null;
		// A template-backed unit also frees its unitTable slot. The slot index is stored in the
		// last element of params.
		if (hasFlag(16384)) {

			GameScreen.templates.remove(new Integer(frame));

			GameScreen.unitTable[params[params.length - 1]] = null;

		} else if (ref) {
			// Ids are recorded only for destroy(). buffer2 holds 400 entries, so a 401st record
			// without a reset of count throws.
			buffer2[count++] = (short) frame;
		}
		GameScreen.unitById.remove(new Integer(frame));
	}

	final void destroy() {
		release(true);
	}

	private void unlinkDraw() {

		if (this.prevDrawn != null)
			this.prevDrawn.nextUnit = this.nextUnit;
		else
			firstUnit = this.nextUnit;

		if (this.nextUnit != null)
			this.nextUnit.prevDrawn = this.prevDrawn;

		this.nextUnit = null;
		this.prevDrawn = null;
	}

	private void unlinkUpdate() {
		if (this.prevUpdate != null)
			this.prevUpdate.nextAgent = this.nextAgent;
		else
			firstAgent = this.nextAgent;

		if (this.nextAgent != null)
			this.nextAgent.prevUpdate = this.prevUpdate;

		this.nextAgent = null;
		this.prevUpdate = null;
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
						sprite = createFromData(data);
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

	static void updateStates(boolean update) {

		if (GameScreen.scriptsLoaded)
			return;

		int c = Engine.tickCount % 4;

		// This runs before the early return, so the template is refreshed on every call while no
		// unit is active.
		if (Cleanup.activeUnit == null) {
			Cleanup.templateUnit = getTemplate();
		}

		// Culling runs on ticks where tickCount % 4 == 2 and spawning on ticks where it is 0.
		// update forces the spawn pass and skips culling.
		if (c != 2 && c != 0 && !update)
			return;

		Cleanup sprite = firstUnit;
		if (c == 2 && !update) {

			for (; sprite != null; sprite = sprite.nextUnit) {
				int checkRangeOnly = 1;
				boolean checkRangeOnly2 = true;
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
						if (sprite.triggerArea != null) {
							checkRangeOnly2 = inArea(player.posX2, player.posY2, sprite.triggerArea);
							checkRangeOnly = 0;
						}
						break;
					case 20:
						if (sprite.triggerArea != null) {
							checkRangeOnly2 = inArea(player.posX2, player.posY2, sprite.triggerArea);
							checkRangeOnly = 0;
						}
						w = Config.pickWidth;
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
						h = Config.pickHeight;
						break;
					default:
						break;
				}
				// Kinds 1 and 2 are never culled here.
				if (checkRangeOnly != 0 && sprite.kind != 2 && sprite.kind != 1) {
					boolean res = inRange(sprite.posX2, sprite.posY2, w, h);
					if (Cleanup.cameraLocked && sprite.kind == 41
							&& (sprite.params[10] == 4 || sprite.params[10] == 3 || sprite.params[10] == 14)) {
						res = true;
					}

					if (!res) {
						sprite.deactivate();
					}

				} else if (!checkRangeOnly2 && sprite.kind != 2 && sprite.kind != 1) {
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

				boolean specialSpawn = d[0] == 2 || d[0] == 1 || d[1] == getTemplate().frame;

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
							if (list != null && list.triggerArea != null) {
								show = inArea(player.posX2, player.posY2, list.triggerArea);
								break;
							}
							show = inRange(xpos, ypos, w, h);
							break;
						case 20:
							if (d[10] > -1) {
								list = (Cleanup) GameScreen.unitById.get(new Integer(d[1]));
								if (list != null && list.triggerArea != null) {
									show = inArea(player.posX2, player.posY2, list.triggerArea);
									break;
								}
							}
							w = Config.pickWidth;
							h = 48;
							show = inRange(xpos, ypos, w, h);
							break;
						case 47:
							w = Config.screenWidth;
							show = inRange(xpos, ypos, w, h);
							break;
						case 48:
							w = Config.pickWidth;
							show = inRange(xpos, ypos, w, h);
							break;
						case 54:
							h = Config.pickHeight;
							show = inRange(xpos, ypos, w, h);
							break;
						default:
							show = inRange(xpos, ypos, w, h);
							break;
					}
				}
				if (Cleanup.cameraLocked) {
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
	 * The window reaches pickWidth + w beyond each screen edge. A negative w narrows it: w = -48
	 * leaves pickWidth - 48.
	 */
	private static boolean inRange(int xpos, int ypos, int w, int h) {
		if (xpos < cameraX - (Config.pickWidth + w))
			return false;
		if (xpos > cameraX + (Config.screenWidth + Config.pickWidth + w))
			return false;
		if (ypos < cameraY - (Config.pickHeight + h))
			return false;
		if (ypos > cameraY + (Config.screenHeight + Config.pickHeight + h))
			return false;

		return true;

	}

	final void deactivate() {
		// Kinds 1, 2 and 44, and the active kind-3 unit, are never deactivated.
		if ((this.kind == 3 && this == activeUnit) || this.kind == 2 || this.kind == 1 || this.kind == 44)
			return;

		// Clearing 0x1000 lets the spawn pass in updateStates register this unit again.
		this.params[4] &= ~0x1000;
		unlinkDraw();
		unlinkUpdate();
	}

	private void init(short[] data) {
		GameScreen.unitById.put(new Integer(data[1]), this);
		this.kind = data[0];
		this.frame = data[1];
		this.flags = data[4];
		this.extraFlags = data[5];
		// params shares this array with the unit table, so flag changes made through params are
		// seen by the spawn pass.
		data[4] |= 0x1000;

		this.params = data;
		this.posX2 = data[2];
		this.posY2 = data[3];
		// The animator is still null here. It is built below from data[2] and data[3] directly.
		setPosition(Engine.toPixels(this.posX2), Engine.toPixels(this.posY2));
		this.counters = new int[10];
		this.actionState = null;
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
			i = GameScreen.makeUnit(data);
		}

		if (i != -1) {
			this.actionState = GameScreen.uiSprites[i];
		}

		if (this.actionState != null)
			this.animator = new Animator(this.actionState, data[2], data[3]);

		// Both orders default to 80 unless the kind appears in its pair table. The first matching
		// pair wins.
		this.animFrame = 80;

		this.priority = 80;

		for (int j = 0; j < transitions.length; j += 2) {
			if (this.kind == transitions[j]) {
				this.priority = transitions[j + 1];
				break;
			}
		}

		for (int j = 0; j < pairTableA.length; j += 2) {
			if (this.kind == pairTableA[j]) {
				this.animFrame = pairTableA[j + 1];
				break;
			}
		}

		updateBehavior2();
	}

	private void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.posX2 = Engine.toTile(this.posX);
        this.posY2 = Engine.toTile(this.posY);
		if (this.animator != null)
			this.animator.setPosition(this.posX2 - cameraX, this.posY2 - cameraY);
	}

}
