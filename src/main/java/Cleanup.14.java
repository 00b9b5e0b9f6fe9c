final class Cleanup implements Config {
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
  private int state;
  public int[] stats;
  private static boolean paused;
  private static boolean debugView;
  private static boolean muted;
  private static boolean active2;
  private static boolean active3;
  private static boolean blockedB;
  private int facing;
  public static long lastActionTime;
  private static int[][] history = new int[100][5];
  private static int[] armorTable = {37, 40, 43, 5, 5};
  private static int[] pauseTimes = {30, 40};
  private static int[] speedTable = {10, 10};
  private static Cleanup activeUnit2;
  private boolean isDead = false;
  static Cleanup focusSprite;
  static Cleanup tempSprite;
  private static Cleanup currentTemplate;
  static int spawnX;
  static int spawnFrames;
  private static Cleanup allyUnit;
  private static byte[] buffer;
  private static int[] lockedX;
  private static int[] lockedY;
  private static int mapParamA;
  private static int mapParamB;
  private static int gridRadius;
  private static int gridSize;
  private static int lastDirection;
  private static Registry currentTrack;
  Cleanup nextUnit;
  private Cleanup prevDrawn;
  static Cleanup firstUnit;
  int kind;
  int posX;
  int posY;
  int goalX;
  int goalY;
  int posX2;
  int posY2;
  private int velX;
  private int velY;
  int animFrame;
  private int priority;
  int flags;
  short[] params;
  int[] counters;
  int frame;
  private long timer;
  AnimationPlayer animator;
  private SpriteFrame actionState;
  private int cooldown2 = 0;
  public static Cleanup focusCreature;
  public static Cleanup altTemplate;
  static Cleanup player;
  private static Cleanup targetSprite;
  public static int ammoLeft;
  public static int keysFound;
  public static int bonusA;
  public static int exitX;
  public static int exitY;
  public Cleanup linkedUnit;
  private static Cleanup controlledUnit;
  private static Cleanup attackTarget;
  private static Cleanup flagUnit;
  private static int[] animCodes = {-1, 1, 7, 12, 0, 14, 0, 15, 0, 41};
  public int[] bounds;
  private int[] hitBox;
  private int[] attackBox;
  private int[] collisionBox;
  private boolean active = true;
  public static short lastKey;
  public static short[] buffer2 = new short[400];

  /**
   * Drives the push-block behaviour by state. 1000 waits for the player to touch it, 1003 moves
   * with the player, 1004 falls, 1005 plays a one-shot animation and then moves to 1002. 1001 runs
   * the latch check against the unit named by params[8]. Any other state does nothing here.
   */
  private void runStateMachine() {
    switch (state) {
      case 1000:
        if (!rectsOverlap(bounds, player.hitBox)) {
          clearTarget();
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
          if (facing >= 0 && player.isStructure()) {
            player.linkedUnit = this;
            player.setExtraFlag(1 << 29);
            transitionUnit(player, 1, -17, 1);
          } else {
            clearTarget();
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
            && ((posX2 < player.posX2 && player.velX < 0)
            || (posX2 > player.posX2 && player.velX > 0)
            || (posY2 < player.posY2 && player.velY < 0)
            || (posY2 > player.posY2 && player.velY > 0))) {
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
        if (target == focusCreature) {
          tx = target.posX2;
          ty = target.posY2;
        } else {
          tx = target.hitBox[0] + target.hitBox[2] >> 1;
          ty = target.hitBox[1] + target.hitBox[3] >> 1;
        }
        int dist = combineHeights(ex - tx, ey - ty);
        // Out of reach means 7 px or more, or 28 px or more for a structure. Out of reach undoes
        // an engaged latch and releases a structure it had claimed.
        if (dist >= 7 && (!target.isStructure() || dist >= 28)) {
          if (obj.hasExtraFlag(1 << 10)) {
            if (obj.animator.getSequence() != 1) {
              obj.playAnimation(obj.animator.getSequence() - 1, 0);
            }
            obj.clearExtraFlag(1 << 10);
            if (target.isStructure() && target.hasExtraFlag(1 << 17)) {
              target.clearExtraFlag(1 << 17);
              obj.clearTarget();
            }
          }
          break;
        }
        // Distance to where the target will be once it reaches its goal. The handover below
        // happens only when the target is nearer now than at that goal and the player is carrying
        // it.
        int altDist = combineHeights(
            ex - (tx + Engine.toScreen(target.goalX - target.posX)),
            ey - (ty + Engine.toScreen(target.goalY - target.posY)));
        if (dist < altDist && target == player.linkedUnit) {
          // hand the carried unit over: the player steps off to the side it was pushing from
          if (player.facing == 0) {
            player.posY2 = obj.bounds[3] + (player.hitBox[3] - player.hitBox[1]);
          } else if (player.facing == 1) {
            player.posY2 = obj.bounds[1];
          } else if (player.facing == 2) {
            player.posX2
                = obj.bounds[2] + (player.bounds[2] - player.bounds[0]) / 2;
          } else {
            player.posX2
                = obj.bounds[0] - (player.bounds[2] - player.bounds[0]) / 2;
          }
          player.linkedUnit = null;
          // World coordinates are rebuilt from the adjusted screen position so both stay in step.
          player.posX = Engine.toWorld(player.posX2);
          player.posY = Engine.toWorld(player.posY2);
          player.stop();
          player.clearExtraFlag(1 << 29);
          target.posX2 = obj.posX2;
          target.posY2 = obj.posY2;
          target.posX = Engine.toWorld(target.posX2);
          target.posY = Engine.toWorld(target.posY2);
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
        if (target.isStructure()) target.setExtraFlag(1 << 17);
        break;
      case 1002:
        clampOthers(player);
        break;
      case 1003:
        if (velX != 0 || velY != 0) {
          // Movement is scaled by frame time. params[2]/[3] take posX2/posY2 before updateBounds
          // recomputes them, so they hold the previous screen position.
          posX += Engine.scaleStep(velX, Game.frameTimeMs);
          posY += Engine.scaleStep(velY, Game.frameTimeMs);
          params[2] = (short) posX2;
          params[3] = (short) posY2;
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
          if ((velX < 0 && player.posX2 < posX2)
              || (velX > 0 && player.posX2 > posX2)
              || (velY > 0 && player.posY2 > posY2)
              || (velY < 0 && player.posY2 < posY2)) {
            player.clampOthers(this);
          } else {
            clampOthers(player);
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
          clearTarget();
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
   * Restores all per-game statics before initLevel runs. The locked coordinates start at -1.
   */
  public static void resetGame() {
    ammoLeft = 5;
    bonusA = 0;
    keysFound = 0;
    exitY = 0;
    exitX = 0;
    focusSprite = getTemplate();
    focusSprite.setFlag(16777216);
    spawnFrames = 0;
    spawnX = 0;
    targetSprite = null;
    buffer = new byte[300];
    lockedX = new int[2];
    lockedY = new int[2];
    lockedX[0] = -1;
    lockedX[1] = -1;
    lockedY[0] = -1;
    lockedY[1] = -1;
    mapParamA = 10;
    mapParamB = 10;
    gridRadius = 5;
    gridSize = 8;
    lastDirection = -1;
    currentTrack = new Registry();
    activeUnit2 = null;
    allyUnit = null;
    flagUnit = null;
    attackTarget = null;
    initLevel();
    lastKey = 0;
    controlledUnit = null;
  }

  public static boolean isSimpleMode() {
    return Game.gameMode == 1;
  }

  private boolean isFlying() {
    return kind == 1;
  }

  private boolean isStructure() {
    return kind == 2;
  }

  public static void updateBases() {
    if (!isSimpleMode()) {
      altTemplate.animFrame = 101;
      resortList(altTemplate);
      focusCreature.animFrame = 100;
      resortList(focusCreature);
      altTemplate.clearFlag(4);
      focusCreature.clearFlag(4);
      return;
    }
    altTemplate.animFrame = 101;
    resortList(altTemplate);
    focusCreature.animFrame = 101;
    resortList(focusCreature);
    altTemplate.setFlag(4);
    focusCreature.setFlag(4);
    player.setStateKey(393216, 0);
  }

  public static void startGame() {
    // The template takes the old player's position before player is reassigned, because the call
    // still reads the previous player.
    altTemplate.setPosition(player.posX, player.posY);
    player = altTemplate;
    currentTemplate = altTemplate;
    player.priority = 100;
    Cleanup cur = player;
    // The draw list is kept ordered by priority, then frame. The unit is relinked only if priority
    // 100 breaks that order with a neighbour.
    if ((cur.nextUnit != null
        && (cur.priority > cur.nextUnit.priority
        || (cur.priority == cur.nextUnit.priority
        && cur.frame > cur.nextUnit.frame)))
        || (cur.prevDrawn != null
        && (cur.priority < cur.prevDrawn.priority
        || (cur.priority == cur.prevDrawn.priority
        && cur.frame < cur.prevDrawn.frame)))) {
      cur.unlinkDraw();
      insertDrawList(cur);
    }
    player.stop();
    if (isSimpleMode()) {
      player.setStateKey(393216, 0);
      player.setFlag(4);
    } else {
      player.transitionState(65536, 0, 0);
      player.clearFlag(4);
      player.animFrame = 101;
      resortList(player);
    }
    // Created once and kept until resetGame clears flagUnit.
    if (flagUnit == null) {
      flagUnit = makeUnit(15, 6, player.posX2,
          player.bounds[1], 0, 0, 0);
      flagUnit.setFlag(2048);
      flagUnit.timer = 5000;
    }
  }

  public static Cleanup create(short[] record) {
    Cleanup unit = new Cleanup();
    unit.initFromData(record);
    return unit;
  }

  private static Cleanup createAndAdd(short[] record) {
    Cleanup unit = new Cleanup();
    unit.initFromData(record);
    addToWorld(unit);
    return unit;
  }

  /**
   * Record layout: [0] kind, [1] id, [2]/[3] x/y, [4] flags with 0x4000 and 0x1000 always set, [6]
   * action. The template must have at least 7 slots. Id, x and y are cast to short and wrap
   * outside -32768..32767. The record is registered in objectData and objectMap before the unit is
   * built.
   */
  public static Cleanup spawn(short[] template, int kind, int action, int x, int y, int flags) {
    // the copy gets one extra slot at the end holding its index in the object table
    short[] record = new short[template.length + 1];
    System.arraycopy(template, 0, record, 0, template.length);
    record[0] = (short) kind;
    record[1] = Game.nextObjectId++;
    record[6] = (short) action;
    record[2] = (short) x;
    record[3] = (short) y;
    record[4] = (short) (flags | 0x4000 | 0x1000);
    record[record.length - 1] = (short) Game.objectCount;
    Game.objectData[Game.objectCount++] = record;
    Game.objectMap.put(new Integer(record[1]), record);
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
   * Any other type returns null. animCodes is indexed by type, so type must be 0..9.
   */
  private Cleanup spawnEffect(int type) {
    int x = this.posX2;
    // Effects appear 12 px above the unit except type 5. For kind 10 in simple mode, y is reset to
    // one px below posY2.
    int y = posY2 - 12;
    if (type == 5) {
      y = posY2;
    }
    if (type != 1 && type != 2 && type != 3 && type != 6 && type != 9 && type != 5 && type != 7) {
      if (type == 4) {
        Cleanup unit = makeUnit(16, animCodes[type], x, y, 0, 0, 0);
        unit.setStateKey(0, 1002);
        unit.counters[2] = posY;
        if (isSimpleMode()) {
          unit.setFlag(4);
          unit.animFrame = 101;
        }
        return unit;
      }
      if (type == 8) {
        Cleanup unit = makeUnit(55, animCodes[type], x, y, 0, 0, 0);
        unit.setStateKey(0, 1000);
        unit.setFlag(4);
        unit.cooldown2 = 20;
        unit.facing = 3;
        unit.animFrame = 101;
        return unit;
      }
      return null;
    }
    if (isSimpleMode()) {
      y = posY2 + 1;
    }
    Cleanup unit = makeUnit(10, animCodes[type], x, y, 0, 0, 0);
    if (type == 6) {
      unit.transitionState(0, 1007, 0);
    } else {
      unit.setAction(ActionTable.ids[3], 0);
    }
    unit.counters[3] = type;
    if (isSimpleMode()) {
      unit.setFlag(4);
      unit.animFrame = 101;
    }
    return unit;
  }

  /**
   * Fixed-box kinds compute bounds once from params and then set active to false, so later calls
   * return at once. Animated kinds recompute every call.
   */
  private void updateBounds() {
    if (!active) {
      return;
    }
    if (bounds == null) {
      bounds = new int[4];
    }
    if (hitBox == null) {
      hitBox = new int[4];
    }
    if (kind == 15 && !hasFlag(16384)) {
      bounds[0] = posX2 + params[8];
      bounds[1] = posY2 + params[9];
      bounds[2] = bounds[0] + params[10];
      bounds[3] = bounds[1] + params[11];
      active = false;
      return;
    }
    if (kind == 4) {
      bounds[0] = params[2];
      bounds[1] = params[3];
      bounds[2] = bounds[0] + params[6];
      bounds[3] = bounds[1] + params[7];
      active = false;
      return;
    }
    if (kind == 9) {
      bounds[0] = params[2];
      bounds[1] = params[3];
      bounds[2] = bounds[0] + params[6];
      bounds[3] = bounds[1] + params[7];
      active = false;
      return;
    }
    if (kind != 18 && kind != 35) {
      if (kind == 44) {
        bounds[0] = posX2 + params[7];
        bounds[1] = posY2 + params[8];
        bounds[2] = bounds[0] + params[9];
        bounds[3] = bounds[1] + params[10];
        active = false;
        return;
      }
      if (kind == 3) {
        bounds[0] = params[2];
        bounds[1] = params[3];
        bounds[2] = bounds[0] + params[6];
        bounds[3] = bounds[1] + params[7];
        active = false;
        return;
      }
      if (actionState != null) {
        if (animator == null || animator.getSequence() == -1) {
          return;
        }
        if (attackBox == null) {
          attackBox = new int[4];
        }
        int sequence = animator.getSequence();
        int frameIndex = animator.getFrame();
        if ((actionState.flags & 0x8000) != 0) {
          actionState.getBox(sequence, frameIndex, 0, bounds, flags);
          actionState.getBox(sequence, frameIndex, 1, attackBox, flags);
        }
        int index = actionState.sequenceStart[sequence] + frameIndex;
        int dx;
        // mirrored sprites take the horizontal offset the other way
        if (hasFlag(1)) {
          dx = -actionState.offsetX(index);
        } else {
          dx = actionState.offsetX(index);
        }
        int dy = actionState.offsetY(index);
        // Until here, [2] and [3] hold width and height. The adds below turn them into right and
        // bottom edges.
        bounds[0] += dx;
        bounds[1] += dy;
        posX2 = Engine.toScreen(posX);
        posY2 = Engine.toScreen(posY);
        bounds[0] += posX2;
        bounds[1] += posY2;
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
        attackBox[0] += posX2;
        attackBox[1] += posY2;
        attackBox[2] += attackBox[0];
        attackBox[3] += attackBox[1];
      }
      return;
    }
    bounds[0] = posX2 + params[6];
    bounds[1] = posY2 + params[7];
    bounds[2] = bounds[0] + params[8];
    bounds[3] = bounds[1] + params[9];
    active = false;
  }

  /**
   * Each kind keeps its box index in a different params slot. boxTable holds four ints per box,
   * starting at index * 4.
   */
  private void updateCollisionBox() {
    int boxIndex = -1;
    switch (kind) {
      case 0:
        boxIndex = Game.boxIndex(params[15]);
        break;
      case 6:
        boxIndex = Game.boxIndex(params[15]);
        break;
      case 18:
        boxIndex = Game.boxIndex(params[16]);
        break;
      case 20:
        boxIndex = Game.boxIndex(params[10]);
        break;
      case 26:
        boxIndex = Game.boxIndex(params[9]);
        break;
      case 27:
        boxIndex = Game.boxIndex(params[16]);
        break;
      case 29:
        boxIndex = Game.boxIndex(params[8]);
        break;
      case 33:
        boxIndex = Game.boxIndex(params[8]);
        break;
      case 41:
        boxIndex = Game.boxIndex(params[12]);
        break;
      case 42:
        boxIndex = Game.boxIndex(params[16]);
        break;
      case 49:
        boxIndex = Game.boxIndex(params[10]);
        break;
      case 51:
        boxIndex = Game.boxIndex(params[8]);
        break;
      case 53:
        boxIndex = Game.boxIndex(params[7]);
        break;
      case 55:
        boxIndex = Game.boxIndex(params[7]);
        break;
      case 57:
        boxIndex = Game.boxIndex(params[9]);
        break;
      case 58:
        boxIndex = Game.boxIndex(params[7]);
        break;
      case 59:
        boxIndex = Game.boxIndex(params[7]);
        break;
      case 61:
        boxIndex = Game.boxIndex(params[7]);
        break;
      default:
        break;
    }
    if (boxIndex >= 0) {
      if (collisionBox == null) {
        collisionBox = new int[4];
      }
      collisionBox[0] = Game.boxTable[boxIndex << 2];
      collisionBox[1] = Game.boxTable[(boxIndex << 2) + 1];
      collisionBox[2] = Game.boxTable[(boxIndex << 2) + 2];
      collisionBox[3] = Game.boxTable[(boxIndex << 2) + 3];
      return;
    }
    // Without a table box, the listed kinds with flag 4, and kind 55, get a 120 px square centred
    // on their screen position. Other kinds leave collisionBox unchanged.
    if ((kind == 6 && params[11] == 0 || kind == 61 && params[12] == 2 || kind == 26) && hasFlag(4)) {
      if (collisionBox == null) {
        collisionBox = new int[4];
      }
      collisionBox[0] = posX2 - 60;
      collisionBox[1] = posY2 - 60;
      collisionBox[2] = posX2 + 60;
      collisionBox[3] = posY2 + 60;
      return;
    }
    if (kind == 55) {
      if (collisionBox == null) {
        collisionBox = new int[4];
      }
      collisionBox[0] = posX2 - 60;
      collisionBox[1] = posY2 - 60;
      collisionBox[2] = posX2 + 60;
      collisionBox[3] = posY2 + 60;
    }
  }

  /**
   * True from the first time any box is assigned. It is never reset here.
   */
  private boolean hasCollisionBox() {
    return collisionBox != null;
  }
}
