/**
 * Game unit whose instances sit on two singly linked lists, firstUnit/nextUnit and
 * firstAgent/nextAgent. The static fields are shared by every instance, so one unit's update can
 * change what another sees.
 */
final class Cleanup implements Config {

    private static int[] statePairs = { 1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102 };
    private int flags2;
    private int state;
    public int[] extraValues;
    private boolean paused;
    private boolean muted;
    private boolean active2;
    private boolean debugView;
    private boolean active3;
    private boolean flagL;
    private boolean isPaused;
    private boolean flagP;
    private boolean blockedA;
    private boolean flagU;
    private int facing;
    public static long clock;
    private static int[][] history = new int[100][5];
    /**
     * Indexed by Game.difficulty, so only difficulty 0 and 1 are valid here.
     */
    private static int[] speedTable = { 10, 10 };
    private static Cleanup activeUnit2;
    private static int[] defaultFrames = { 4 };
    private static int[] buffer3 = new int[32];
    private static int sideA;
    private static int killCount;
    private static int coinCount;
    private static int guardCountA;
    private static int guardCountB;
    private static boolean adjusted;
    private static int[] lockedX;
    private static int[] lockedY;
    private static int[] dirCounts = new int[60];
    Cleanup nextUnit;
    static Cleanup firstUnit;
    Cleanup nextAgent;
    static Cleanup firstAgent;
    int kind;
    int posX;
    int posY;
    int posX2;
    int posY2;
    private int velX;
    private int velY;
    short[] params;
    int[] counters;
    int frame;
    private long timer;
    AnimationPlayer animator;
    private int cooldown2 = 0;
    static Cleanup player;
    public static int ammo2;
    private Cleanup capturedBy;
    private static int[] animCodes = { -1, 1, 7, 12, 0, 14, 0, 15, 0, 41 };
    public int[] bounds;
    private int[] hitBox;
    private int[] boundsTemp;
    private boolean active = true;
    public static short lastKey;

    /**
     * Picks the next waypoint into counters[8..9] and sets facing and timer. With extra flag 512
     * the whole boundsTemp is allowed; without it only the inner area is.
     */
    private void planMove() {
        // inner area: the bounds shrunk by a sixth on every side
        int[] inner = new int[4];
        // Integer division: bounds 0..120 by 0..60 give dx=20, dy=10 and inner 20..100 by 10..50.
        // Sides under 6 units shrink by 0, so inner equals the bounds.
        int dx = (boundsTemp[2] - boundsTemp[0]) / 6;
        int dy = (boundsTemp[3] - boundsTemp[1]) / 6;
        inner[0] = boundsTemp[0] + dx;
        inner[1] = boundsTemp[1] + dy;
        inner[2] = boundsTemp[2] - dx;
        inner[3] = boundsTemp[3] - dy;
        // Outside the allowed area no waypoint is chosen. Only the timer (kinds 6, 61, 26, 55) and
        // flag 16 change, and planAttack then walks the unit back to the centre.
        if ((!pointInRect(posX2, posY2, boundsTemp) && ((hasExtraFlag(512)))
                || (!pointInRect(posX2, posY2, inner)) && (!hasExtraFlag(512)))) {
            if (kind == 6) {
                timer = Util.randomBetween(500, 1000);
            } else if (kind == 61) {
                timer = Util.randomBetween(500, 1000);
            } else if (kind == 26) {
                timer = Util.randomBetween(500, 1000);
            } else if (kind == 55) {
                timer = Util.randomBetween(500, 1000);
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
            if ((cooldown2 <= speedTable[Game.difficulty]) && kind != 26 && kind != 55 || hasExtraFlag(16)) {
                if (dir == 0)
                    facing = 1;
                else if (dir == 1)
                    facing = 0;
                else if (dir == 2)
                    facing = 3;
                else
                    facing = 2;

                if (facing == 0) {
                    counters[8] = Util.randomBetween(boundsTemp[0], boundsTemp[2] + 1);
                    counters[9] = boundsTemp[1];
                } else if (facing == 1) {
                    counters[8] = Util.randomBetween(boundsTemp[0], boundsTemp[2] + 1);
                    counters[9] = boundsTemp[3];
                } else if (facing == 2) {
                    counters[8] = boundsTemp[0];
                    counters[9] = Util.randomBetween(boundsTemp[1], boundsTemp[3] + 1);
                } else {
                    counters[8] = boundsTemp[2];
                    counters[9] = Util.randomBetween(boundsTemp[1], boundsTemp[3] + 1);
                }
            } else {
                int xx, yy;
                xx = posX2 - player.posX2;
                yy = posY2 - player.posY2;
                // Re-rolls until the one excluded offset for the unit's quadrant around the player
                // is not drawn. A zero xx or yy falls into the last branch, which excludes roll 1.
                int roll = Util.randomBetween(0, 4);
                if (xx > 0 && yy < 0) {
                    while (roll == 2)
                        roll = Util.randomBetween(0, 4);
                } else if (xx < 0 && yy < 0) {
                    while (roll == 3)
                        roll = Util.randomBetween(0, 4);
                } else if (xx < 0 && yy > 0) {
                    while (roll == 0)
                        roll = Util.randomBetween(0, 4);
                } else {
                    while (roll == 1)
                        roll = Util.randomBetween(0, 4);
                }
                // These are offsets of 35 from the player, not absolute points. planAttack adds
                // them to player.posX2/posY2.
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
                        Util.gridOf(player.posX2 + counters[8]) - posX,
                        Util.gridOf(player.posY2 + counters[9]) - posY);
            }
            if (kind == 6)
                timer = Util.randomBetween(1000, 1500);
            else if (kind == 61)
                timer = Util.randomBetween(1000, 1500);
            else if (kind == 26)
                timer = Util.randomBetween(1000, 1500);
            else if (kind == 55)
                timer = Util.randomBetween(1000, 1500);
        } else {
            facing = Util.randomBetween(0, 4);
            if (kind == 6)
                timer = Util.randomBetween(500, 1000);
            else if (kind == 61)
                timer = Util.randomBetween(500, 1000);
            else if (kind == 26)
                timer = Util.randomBetween(500, 1000);
            else if (kind == 55)
                timer = Util.randomBetween(500, 1000);

            if (facing == 0) {
                counters[8] = Util.randomBetween(inner[0], inner[2] + 1);
                counters[9] = inner[1];
            } else if (facing == 1) {
                counters[8] = Util.randomBetween(inner[0], inner[2] + 1);
                counters[9] = inner[3];
            } else if (facing == 2) {
                counters[8] = inner[0];
                counters[9] = Util.randomBetween(inner[1], inner[3] + 1);
            } else {
                counters[8] = inner[2];
                counters[9] = Util.randomBetween(inner[1], inner[3] + 1);
            }
        }
    }

    /**
     * Moves toward the waypoint from planMove and switches state on arrival, when the timer runs
     * out or when blocked. Other kinds keep the defaults, which differ from kind 61 only in
     * sprite.
     */
    private void planAttack() {
        int code1 = 0, span = 3, sprite = Config.RUN_SPEED_DEFAULT, code3 = 6, flag4 = 0;
        if (kind == 61) {
            code1 = 0;
            span = 3;
            sprite = Config.RUN_SPEED_61;
            code3 = 6;
            flag4 = 0;
        } else if (kind == 26) {
            code1 = 2;
            span = 5;
            sprite = Config.RUN_SPEED_26;
            code3 = 11;
            flag4 = -1;
        } else if (kind == 55) {
            code1 = 0;
            span = 3;
            sprite = Config.RUN_SPEED_55;
            code3 = 6;
            flag4 = -1;
        }
        int midX, midY, tx, ty, midX2, midY2;
        int vx, vy, vx2, vy2;
        int[] inner = new int[4];
        int i2 = (boundsTemp[2] - boundsTemp[0]) / 6;
        int i3 = (boundsTemp[3] - boundsTemp[1]) / 6;
        inner[0] = boundsTemp[0] + i2;
        inner[1] = boundsTemp[1] + i3;
        inner[2] = boundsTemp[2] - i2;
        inner[3] = boundsTemp[3] - i3;
        if ((!pointInRect(posX2, posY2, boundsTemp) && (hasExtraFlag(512)))
                || (!pointInRect(posX2, posY2, inner) && (!hasExtraFlag(512)))) {
            // (a + b) >> 1 is the midpoint: bounds 0..120 give 60 before gridOf.
            midX = Util.gridOf((boundsTemp[0] + boundsTemp[2]) >> 1);
            midY = Util.gridOf((boundsTemp[1] + boundsTemp[3]) >> 1);
            facing = compareDirection(midX - posX, midY - posY);
            if (!countDownTimer()) {
                int spriteCopy = sprite;
                // Keeps walking back (returns) unless the centre is reached or the next step,
                // velocity scaled by frame time, lands inside the allowed area. Then it goes idle
                // in state 1000.
                if (!((chaseTarget(midX, midY, sprite, Util.scaleBy(spriteCopy, Game.frameTimeMs), span, null))
                        || (pointInRect(
                                Util.toWorld(posX
                                        + Util.scaleBy(vx = velX, Game.frameTimeMs)),
                                Util.toWorld(posY
                                        + Util.scaleBy(vy = velY, Game.frameTimeMs)),
                                boundsTemp) && (hasExtraFlag(512)))
                        || (pointInRect(
                                Util.toWorld(posX
                                        + Util.scaleBy(vx2 = velX, Game.frameTimeMs)),
                                Util.toWorld(posY
                                        + Util.scaleBy(vy2 = velY,
                                                Game.frameTimeMs)),
                                inner) && (!hasExtraFlag(512))))) {
                    return;
                }
            }
            setStateKey(393216, 1000);
            sendCommand(code1, facing, 0);
            timer = Util.randomBetween(500, 1000);
            return;
        }
        // Offset branch: the goal is the player position plus the offset in counters[8..9].
        if (hasExtraFlag(512) && ((kind != 6 && kind != 61)
                || (cooldown2 > speedTable[Game.difficulty]))
                && !hasExtraFlag(16)) {
            tx = player.posX2 + counters[8];
            ty = player.posY2 + counters[9];
            facing = compareDirection(Util.gridOf(tx) - posX, Util.gridOf(ty) - posY);
            if (!hasExtraFlag(512)) {
                setStateKey(393216, 1000);
                sendCommand(code1, facing, 0);
                if ((hasExtraFlag(512))) {
                    timer = Util.randomBetween(500, 1000);
                } else {
                    timer = Util.randomBetween(1000, 1500);
                }
            } else if (!pointInRect(tx, ty, boundsTemp)) {
                setStateKey(393216, 1000);
                sendCommand(code1, facing, 0);
                timer = Util.randomBetween(500, 1000);
            } else if (combineHeights(player.posX - posX,
                    player.posY - posY) >= Util.gridOf(35)) {
                midX2 = Util.gridOf(tx);
                midY2 = Util.gridOf(ty);
                int spriteCopy = sprite;
                if ((chaseTarget(midX2, midY2, sprite,
                        Util.scaleBy(spriteCopy, Game.frameTimeMs), span, null))) {
                    facing = compareDirection(player.posX - posX,
                            player.posY - posY);
                    stop();
                    // State 1003 with code3 is entered only while activeUnit2 is null. Otherwise
                    // the unit idles with a fresh 500–1000 timer.
                    if (activeUnit2 == null) {
                        setStateKey(393216, 1003);
                        sendCommand(code3, facing, 2);
                    } else {
                        setStateKey(393216, 1000);
                        sendCommand(code1, facing, 0);
                        timer = Util.randomBetween(500, 1000);
                    }
                }
            } else {
                facing = compareDirection(player.posX - posX,
                        player.posY - posY);
                stop();
                if (activeUnit2 == null) {
                    setStateKey(393216, 1003);
                    sendCommand(code3, facing, 2);
                } else {
                    setStateKey(393216, 1000);
                    sendCommand(code1, facing, 0);
                    timer = Util.randomBetween(500, 1000);
                }
            }
        } else {
            if ((kind == 6 || kind == 61)
                    && (cooldown2 <= speedTable[Game.difficulty])) {
                // Kinds 6 and 61 move at double speed toward an absolute waypoint while cooldown2
                // is within the difficulty limit.
                sprite <<= 1;
            }
            midX2 = Util.gridOf(counters[8]);
            midY2 = Util.gridOf(counters[9]);
            // With flag 16 the chase also gets player. Arrival or timer expiry ends the chase, and
            // flag 16 is cleared so planMove decides afresh.
            if (hasExtraFlag(16)) {
                int spriteCopy = sprite;
                if ((chaseTarget(midX2, midY2, sprite,
                        Util.scaleBy(spriteCopy, Game.frameTimeMs), span, player))
                        || countDownTimer()) {
                    setStateKey(393216, 1000);
                    sendCommand(code1, facing, 0);
                    if ((hasExtraFlag(512))) {
                        timer = Util.randomBetween(500, 1000);
                    } else {
                        timer = Util.randomBetween(1000, 1500);
                    }
                    clearExtraFlag(16);
                    return;
                }
            }
            int spriteCopy = sprite;
            if ((chaseTarget(midX2, midY2, sprite,
                    Util.scaleBy(spriteCopy, Game.frameTimeMs), span, null))
                    && (hasExtraFlag(512))
                    && (cooldown2 <= (speedTable[Game.difficulty]))
                    && (kind != 26) && (kind != 55)) {
                // The (short) casts keep only 16 bits, so coordinates outside −32768..32767 wrap
                // in params[2..3].
                setStateKey(393216, 1014);
                facing = compareDirection(player.posX - posX,
                        player.posY - posY);
                sendCommand(flag4, facing, 0);
                params[2] = (short) posX2;
                params[3] = (short) posY2;
            } else if (countDownTimer()) {
                setStateKey(393216, 1000);
                sendCommand(code1, facing, 0);
                if ((hasExtraFlag(512))) {
                    timer = Util.randomBetween(500, 1000);
                } else {
                    timer = Util.randomBetween(1000, 1500);
                }
            } else if ((rectsOverlap(player.hitBox, hitBox))
                    && ((player.posX2 <= posX2 && velX < 0)
                            || (player.posX2 > posX2 && velX > 0)
                            || (player.posY2 <= posY2 && velY < 0)
                            || (player.posY2 > posY2 && velY > 0))) {
                stop();
                setStateKey(393216, 1000);
                sendCommand(code1, facing, 0);
                timer = Util.randomBetween(500, 1000);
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
     * Returns false only when out of range and either the bounds don't overlap or kind 6 is in
     * params[11] mode 7. When the other unit is on the opposite side, flag 1 is inverted through
     * setRunning as a side effect.
     */
    private boolean canPassBy(Cleanup other) {
        if (!(inRangeOf(other))) {
            if (!(rectsOverlap(other.bounds, bounds))
                    || (kind == 6 && params[11] == 7)) {
                return false;
            }
        }
        if (!(isSameSide(other))) {
            setRunning(!(hasFlag(1)));
        }
        return true;
    }

    /**
     * Kind 26 outside simple mode is never in range. Kinds other than 6, 61 and 26 keep all
     * offsets at 0, so their box shrinks to the single point (params[2], selfMidY).
     */
    private boolean inRangeOf(Cleanup other) {
        int offLeft = 0, offTop = 0, offRight = 0, offBottom = 0;
        switch (kind) {
        case 6:
        case 61:
            if ((isSimpleMode())) {
                if ((hasCollisionBox()))
                    return pointInRect(
                                    other.hitBox[0] + other.hitBox[2] >> 1,
                                    other.hitBox[1] + other.hitBox[3] >> 1,
                                    boundsTemp);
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
            if ((Math.abs(posY2 - other.posY2))
                    > (offBottom - offTop))
                return false;
            if ((hasCollisionBox())) {
                int midX = other.bounds[0] + other.bounds[2] >> 1;
                int otherY = other.posY2;
                int midY = bounds[1] + bounds[3] >> 1;
                int[] inner = new int[4];
                inner[0] = boundsTemp[0];
                inner[2] = boundsTemp[2];
                inner[1] = midY + offTop;
                inner[3] = midY + offBottom;
                return pointInRect(midX, otherY, inner);
            }
            break;
        case 26:
            if ((isSimpleMode())) {
                if ((hasCollisionBox()))
                    return pointInRect(
                                    other.hitBox[0] + other.hitBox[2] >> 1,
                                    other.hitBox[1] + other.hitBox[3] >> 1,
                                    boundsTemp);
                return true;
            }
            return false;
        }
        int bottom = offBottom, right = offRight, top = offTop;
        int left = offLeft;
        Cleanup otherRef = other;
        Cleanup selfRef = this;
        int otherMidX = otherRef.bounds[0] + otherRef.bounds[2] >> 1;
        int otherY = otherRef.posY2;
        // The horizontal window is centred on params[2], not on posX2.
        short edgeX = selfRef.params[2];
        int selfMidY = selfRef.bounds[1] + selfRef.bounds[3] >> 1;
        int lo, hi;
        int i2 = bottom;
        int i3 = right;
        int i4 = top;
        int i5 = left;
        Cleanup selfRef2 = selfRef;
        // horizontal offsets are mirrored when flag 1 is set
        if (!selfRef2.hasFlag(1)) {
            // With counters[2]=50 the range is -50..50 either way. Unequal offsets swap sides when
            // flag 1 is set.
            lo = i5;
            hi = i3;
        } else {
            lo = (-i3);
            hi = (-i5);
        }
        int[] inner = new int[4];
        inner[0] = edgeX + lo;
        inner[1] = selfMidY + i4;
        inner[2] = edgeX + hi;
        inner[3] = selfMidY + i2;
        return pointInRect(otherMidX, otherY, inner);
    }

    /**
     * Returns 4 for a strong match, 1 for a weak one and 0 for none.
     */
    private int scoreTarget(Cleanup other) {
        int dxOther = Util.absOf(other.posX2 - posX2);
        int dyOther = Util.absOf(other.posY2 - posY2);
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
                Cleanup self = this;
                if (!hasFlag(1) || velX <= 0
                        || ((posX2 < params[2] + counters[2])
                                && guardCountB != 2)) {
                    Cleanup self2 = this;
                    if (hasFlag(1) || velX >= 0
                            || ((posX2 < params[2] - counters[2])
                                    && guardCountA != 2)) {
                        minH = 60;
                    } else {
                        minH = 0;
                    }
                } else {
                    minH = 0;
                }
                maxH = 75;
            }
            if ((hasCollisionBox())) {
                if (other.posX2 >= boundsTemp[0]
                        && other.posX2 <= boundsTemp[2]
                        && other.posY2 >= boundsTemp[1]
                        && other.posY2 <= boundsTemp[3]) {
                    if ((dxOther >= minH) && (dxOther <= maxH)
                            && (dyOther <= 12))
                        return 4;
                    else
                        return 1;
                }
            } else if (dyOther >= (-36) && dyOther <= 36) {
                if (dxOther >= minH && dxOther <= maxH
                        && (dyOther <= 12
                                || ((params[11] == 7) && isAnyType(killCount))
                                || (isAnyType(tileAt(player.posX2 / 12,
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
        if ((other.posX2 < posX2) == (hasFlag(1)))
            return true;
        return false;
    }

    /**
     * Uses the other unit's flag 1. Equal x always returns false.
     */
    private boolean isPastTarget(Cleanup other) {
        Cleanup self = other;
        if ((other.hasFlag(1)) && (posX2 < other.posX2))
            return true;
        Cleanup self2 = other;
        if (!(other.hasFlag(1)) && (posX2 > other.posX2))
            return true;
        return false;
    }

    private boolean isInsideBounds(int minX, int maxX) {
        if ((canMoveAlong()))
            return true;
        if (posX2 <= minX && (hasFlag(1)))
            return true;
        if (posX2 >= maxX && !(hasFlag(1)))
            return true;
        return false;
    }

    /**
     * Acts only when idle. -65536 marks "no transition". flagL wins over isPaused, and paused
     * alone, outside states 32 and 33, transitions without calling setRunning.
     */
    private boolean tryRetreat2() {
        if (!(isIdle()))
            return false;
        int code = -65536;
        // velX is read before transitionState so the earlier horizontal speed can be restored
        // after it.
        int vx = velX;
        if (flagL || isPaused || (paused && state != 33 && state != 32)) {
            if (flagL) {
                setRunning(true);
            } else {
                if (isPaused) {
                    setRunning(false);
                }
            }
            code = 101;
        }
        if (code != -65536) {
            transitionState(131072, 101, 0);
            if (paused || Util.absOf(vx) > Config.SLIDE_THRESHOLD) {
                setVelocityX(vx);
            }
            return true;
        }
        return false;
    }

    private boolean tryRelease() {
        // Does nothing while moving upward. It zeroes vertical velocity only when adjusted or
        // captured, and reports whether it did.
        if (velY < 0)
            return false;
        boolean moved = false;
        if (adjusted || capturedBy != null) {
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
        if (sideA == 8 && flags2 == 65536) {
            if (paused || active2)
                hit = true;
        } else if (coinCount == 8 && flags2 == 131072) {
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
        if ((Game.isInputBlocked()))
            return false;
        if ((isFlying()) && !(hasExtraFlag(65536))
                && (capturedBy == null || capturedBy.kind != 29)) {
            // timer is the same field the movement planners set, so these paths overwrite each
            // other's value.
            if (Util.isTimerDue(5)) {
                timer = 0;
            }
            // Elapsed time accumulates only while flagU is set. Past 2000 it stops, enters state
            // 51 with command 137 and restarts the count.
            if (flagU) {
                timer += (long) Util.elapsed;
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

    private static boolean isReady() {
        // Zero and negative ammo2 both count as ready.
        if (ammo2 <= 0)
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
        // kind-41 agent in state 1009 or 1010 whose params[7] equals this frame.
        for (Cleanup agent = firstAgent; agent != null; agent = agent.nextAgent) {
            if (!(agent.hasFlag(4096)))
                continue;
            if (agent == this)
                continue;
            if (agent.kind != 41)
                continue;
            if (agent.state != 1009 && agent.state != 1010)
                continue;
            if (agent.params[7] == frame) {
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
            if (agent.params[7] == frame) {
                if (record) {
                    short value = agent.params[14];
                    Cleanup self = agent;
                    agent.timer = value;
                } else {
                    if (agent.timer > 0)
                        return false;
                }
            }
        }
        return true;
    }
}
