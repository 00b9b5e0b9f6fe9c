// Per-state update logic for a unit: carrying and releasing the player, rope and ledge catching,
// linked warps, triggers, drops and platform bounds checks.
final class Cleanup implements Config {
    private static int[] transitions = new int[]{
        1, 0x65, 2, 0x64, 8, 0x66, 11, 0x66,
        3, 0x96, 29, 0x32, 27, 0x66, 35, 0x96,
        38, 0x96, 41, 0x66
    };

    private int flags2;
    private int state;
    public int[] stats;
    private static boolean paused;
    private static boolean muted;
    private static boolean active;
    private static boolean debugView;
    private static boolean active3;
    private int facing;
    public static long lastActionTime = 0L;
    private static int[][] history = new int[100][5];
    static int cameraY = 0;
    static Cleanup prevUnit = null;
    static Cleanup focusCreature = null;
    static int fireworkX = 0;
    static int fireworkFrames = 0;
    private static Cleanup allyUnit = null;
    private static int countdown = 0;
    private static int scoreMode = 0;
    private static int tickTimer = 0;
    private static int tickCount = 0;
    private static boolean sideA;
    private static int[] lockedY = null;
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
    int animFrame;
    short[] params;
    int[] counters;
    int frame;
    private int maxSpeedX;
    private long timer;
    AnimationPlayer animator;
    private SpriteFrame actionState;
    public static Cleanup focusSprite = null;
    public static Cleanup altTemplate;
    private static Cleanup bossSprite = null;
    static Cleanup player = null;
    public Cleanup linkedUnit;
    private Cleanup capturedBy;
    private static Cleanup controlledUnit = null;
    private static int[] animCodes = {-1, 1, 7, 12, 0, 14, 0, 15, 0, 41};
    public int[] bounds;
    private int[] hitBox;
    private int[] attackBox;
    public static short[] buffer2 = new short[400];

    /**
     * Tests the player against this unit's bounds moved by this frame's vertical step and lands
     * the player on top. Returns true when the player was placed on the top this frame. Mode 1
     * also sets extra flag 2 and a timer of 300.
     */
    private boolean tryLand(int mode) {
        int[] box = new int[4];
        // distance this unit moves vertically during the current frame
        int step = FixedMath.toInt(FixedMath.mul(velY, FrameTimer.dt));
        // The box is tested where the unit will be after this frame, so a moving unit neither
        // drops nor overlaps the player.
        box[0] = bounds[0];
        box[1] = bounds[1] + step;
        box[2] = bounds[2];
        box[3] = bounds[3] + step;

        if (player.capturedBy == null && player.bounds[3] <= box[3] && rectsOverlap(player.bounds, box)) {
            // In player states 100 to 105, with the player's centre outside the box, the player is
            // pushed to the side instead of landing. This unit's states 1022 to 1026 never push.
            if (player.state >= 100 && player.state <= 105 && (player.posX2 < box[0] || player.posX2 > box[2]) && (state < 1022 || state > 1026)) {
                if (player.posX2 <= posX2 && player.velX > 0) {
                    // The centres end up one half-width apart on each side. A unit at 100 that is
                    // 20 wide and a player 10 wide give 100 - 5 - 10 = 85.
                    player.posX2 = posX2 - (player.bounds[2] - player.bounds[0]) / 2 - (box[2] - box[0]) / 2;
                    if (player.velY > 0) {
                        // Horizontal speed is zeroed only while the player falls.
                        player.setVelocityX(0);
                    }
                } else if (player.posX2 > posX2 && player.velX < 0) {
                    player.posX2 = posX2 + (player.bounds[2] - player.bounds[0]) / 2 + (box[2] - box[0]) / 2;
                    if (player.velY > 0) {
                        player.setVelocityX(0);
                    }
                }
                player.posX = FixedMath.toFixed(player.posX2);
            } else if (player.velY >= 0 && FixedMath.toInt(player.goalY) <= bounds[1]) {
                player.capturedBy = this;
                player.posY2 = box[1];
                player.setVelocityY(0);
                player.posY = FixedMath.toFixed(player.posY2);
                if (mode == 1) {
                    setExtraFlag(2);
                    timer = 300L;
                }
                return true;
            }
        } else if (player.capturedBy == this && state == 1029) {
            player.posX += FixedMath.mul(velX, FrameTimer.dt);
            player.posY += FixedMath.mul(velY, FrameTimer.dt);
            player.posY2 = FixedMath.toInt(player.posY2);
        } else if (player.capturedBy == this && state >= 1016) {
            if (player.flags2 != 131072 || (player.state != 100 && player.state != 101)) {
                player.posY2 = box[1];
                player.posY = FixedMath.toFixed(player.posY2);
                player.posX += FixedMath.mul(velX, FrameTimer.dt);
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
                // Nothing runs while this unit holds the player, unless the player's flags2 is
                // 393216.
                if (player.capturedBy == this && player.flags2 != 393216) break;
                if (state == 1005) {
                    // Both params[9] and params[7] must resolve, or the rest of this frame is
                    // skipped.
                    Cleanup parent = findSprite(params[9], false);
                    if (parent == null) break;
                    Cleanup target = findSprite(params[7], false);
                    if (target == null) break;
                    if (parent.hasExtraFlag(1024)) {
                        Cleanup targetTarget = findSprite(target.params[6], false);
                        int speed = FixedMath.toFixed(targetTarget.params[8]);
                        // A speed of zero or less falls back to DEFAULT_CHASE_SPEED.
                        if (speed <= 0) speed = Config.DEFAULT_CHASE_SPEED;
                        chaseTarget(targetTarget.posX, targetTarget.posY, speed, FixedMath.mul(speed, FrameTimer.dt), animator.getSequence(), targetTarget);
                    } else {
                        int speed = FixedMath.toFixed(target.params[8]);
                        if (speed <= 0) speed = Config.DEFAULT_CHASE_SPEED;
                        chaseTarget(target.posX, target.posY, speed, FixedMath.mul(speed, FrameTimer.dt), animator.getSequence(), target);
                    }
                } else {
                    updateHolding();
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
                            if (player.posY2 > bottom + 3) {
                                player.posY2 = bottom + 3;
                                reset = true;
                            } else if (player.posY2 < top + 6) {
                                player.posY2 = top + 6;
                                reset = true;
                            }
                        }
                    } else if (player.velX != 0) {
                        // Sideways the player may hang up to 6 past either edge.
                        if (player.posX2 > right + 6) {
                            player.posX2 = right + 6;
                            reset = true;
                        } else if (player.posX2 < left - 6) {
                            player.posX2 = left - 6;
                            reset = true;
                        }
                    }
                    // After a clamp the fixed-point position is rebuilt from the clamped integers.
                    if (reset) {
                        player.reset();
                        player.posY = FixedMath.toFixed(player.posY2);
                        player.posX = FixedMath.toFixed(player.posX2);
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
                            tickTimer = 4;
                            tickCount = 4;
                            countdown = 4;
                            scoreMode = 4;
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
        int combined = combineHeights(posX - targetX, posY - targetY);
        if (combined < speed / 12 / 2) {
            int dx = targetX - posX;
            int dy = targetY - posY;
            velX = FixedMath.div(dx, FrameTimer.dt);
            setVelocityY(FixedMath.div(dy, FrameTimer.dt));
            return true;
        }
        if (combined < speed / 12) {
            setVelocityPolar(speed / 2, targetX - posX, targetY - posY);
        } else {
            setVelocityPolar(speed, targetX - posX, targetY - posY);
        }
        return false;
    }

    private void setVelocityPolar(int speed, int dx, int dy) {
        int angle = FixedMath.angle(dx, dy);
        int speedPerSecond = speed;
        velX = FixedMath.mul(speedPerSecond, FixedMath.cos(angle));
        setVelocityY(FixedMath.mul(speedPerSecond, FixedMath.sin(angle)));
    }

    /**
     * Unless params[7] is 1, the unit stops whenever counters[1] is zero or more.
     */
    private void updateIdle2() {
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
    private void updateFollow() {
        if (params[6] == -1) return;
        if (linkedUnit == null) {
            linkedUnit = findSprite(params[6], false);
        }
        if (linkedUnit == null) return;
        if (player.flags2 != 196608 && controlledUnit == this) {
            controlledUnit = null;
        }
        // True when the player's x is outside the span between the two units, whichever of them is
        // on the left.
        boolean disabled = posX < linkedUnit.posX && (player.posX < posX || player.posX > linkedUnit.posX)
                || posX > linkedUnit.posX && (player.posX > posX || player.posX < linkedUnit.posX);

        if (controlledUnit == this) {
            if (disabled) {
                // Leaving the span while held moves the player down by its own height and drops it
                // into state 101.
                player.posY += FixedMath.toFixed(player.bounds[3] - player.bounds[1]);
                player.transitionState(131072, 101, 0);
                controlledUnit = null;
            }
            return;
        }
        int[] box = new int[4];
        box[0] = posX2;
        box[1] = posY2;
        box[2] = linkedUnit.posX2;
        box[3] = linkedUnit.posY2;
        // A level line gets a height of 3 so the overlap test has area.
        if (box[1] == box[3]) box[3] += 3;

        // A grab needs a player in flags2 131072 and state 102 or 103, with a tile value below 1
        // under its feet. Tiles are 12 wide.
        if (!isReady() && !disabled && crossesEdge(box, player.bounds) && player.flags2 == 131072 && (tileAt(player.posX2 / 12, player.posY2 / 12 + 1) < 1) && (player.state == 102 || player.state == 103)) {
            int fraction = posY;
            int offset = linkedUnit.posY;
            int start = posY;
            int end = posX;
            int dx = linkedUnit.posX;
            int dy = linkedUnit.posY;
            int startX = player.posX;
            // height of the line between both units at the player's x
            int centerX = offset == fraction ? offset : start + FixedMath.div(FixedMath.mul(startX - end, dy - fraction), dx - end);

            // The player snaps onto the line only when it lies within twice the player's vertical
            // move for this frame below the player's top.
            if (centerX - FixedMath.toFixed(player.bounds[1]) < (FixedMath.mul(player.velY, FrameTimer.dt) << 1)) {
                player.posY = centerX;
                // A params[7] of 0 hangs the player in state 0. Any other value starts a slide in
                // state 26.
                if (params[7] == 0) {
                    player.transitionState(196608, 0, 0);
                } else {
                    player.transitionState(196608, 26, 0);
                    // The slide keeps the line's slope: a rise of 60 over a run of 120 gives a
                    // vertical speed of half SLIDE_SPEED.
                    int avgX = FixedMath.mul(FixedMath.abs(posY - linkedUnit.posY), Config.SLIDE_SPEED);
                    int avgY = FixedMath.abs(posX - linkedUnit.posX);
                    player.velY = FixedMath.div(avgX, avgY);
                    // The sign of the product of both deltas decides which way the slide runs, and
                    // setRunning is set to match.
                    if (FixedMath.mul(posX - linkedUnit.posX, posY - linkedUnit.posY) < 0) {
                        player.setRunning(true);
                        player.velX = -Config.SLIDE_SPEED;
                    } else {
                        player.setRunning(false);
                        player.velX = Config.SLIDE_SPEED;
                    }
                }
                controlledUnit = this;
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
        box[0] = posX2;
        box[1] = posY2;
        box[2] = linkedUnit.posX2;
        box[3] = linkedUnit.posY2;
        if (!isReady() && crossesEdge(box, player.bounds) && tileAt(player.posX2 / 12, (player.bounds[3] + 1) / 12) <= 1) {
            // A standing player, or one moving on the same side, grabs when its top is below the
            // line: state 27 for params[7] 2, else 32.
            if (player.flags2 == 131072 && (player.isSameSide(this) && player.velX != 0 || player.velX == 0) && player.bounds[1] > box[1]) {
                player.stop();
                player.posX = posX;
                if (params[7] == 2) {
                    player.transitionState(196608, 27, 0);
                } else {
                    player.transitionState(196608, 32, 0);
                }
                controlledUnit = this;
            } else if (player.state == 34) {
                if (player.bounds[1] <= box[1]) {
                    player.stop();
                    player.posY2 = posY2 + (player.bounds[3] - player.bounds[1]);
                    player.posY = FixedMath.toFixed(player.posY2);
                    player.transitionState(196608, 36, 0);
                }
            } else if (player.bounds[1] < box[1] && hasActiveFlags() && player.flags2 == 65536) {
                player.transitionState(196608, 37, 0);
                if (player.posX2 > posX2) {
                    // The player is kept one pixel to the side it came from.
                    player.posX2 = posX2 + 1;
                } else {
                    player.posX2 = posX2 - 1;
                }
                controlledUnit = this;
                player.posX = FixedMath.toFixed(player.posX2);
                player.setRunning(player.posX2 > posX2);
            }
        } else if (controlledUnit == this) {
            player.transitionState(131072, 103, 0);
            controlledUnit = null;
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
    private void updateLink() {
        if (params[10] == -1) return;
        Cleanup target = findSprite(params[10], false);
        if (target == null) return;
        if (rectsOverlap(bounds, player.bounds)) {
            if (!isSimpleMode()) {
                player.velX = 0;
            }
            player.setExtraFlag(2);
            if (player.flags2 == 65536 || player.flags2 == 393216) {
                // Flag 128 starts the fade once per overlap. It is cleared when the player leaves.
                if (!hasFlag(128)) {
                    setFlag(128);
                    FrameTimer.beginFade(0);
                    FrameTimer.fadeTicks = 0;
                }
                player.stop();
                if (player.flags2 == 393216) {
                    player.setStateKey(393216, 0);
                    player.sendCommand(2, player.facing, 0);
                } else {
                    player.transitionState(65536, 0, 0);
                }
                if (FrameTimer.fadeState == 1) {
                    player.setPosition(target.posX, target.posY);
                    if (isSimpleMode()) {
                        // In simple mode the warp swaps player for altTemplate.
                        player = altTemplate;
                        player.setStateKey(393216, 0);
                        altTemplate.clearExtraFlag(131072);
                        altTemplate.clearExtraFlag(1073741824);
                    }
                    player.setRunning(target.hasFlag(1));
                    player.setExtraFlag(16384);
                    player.updateBounds();
                    FrameTimer.endFade(10);
                    FrameTimer.fadeTicks = 0;
                }
            }
        } else {
            clearFlag(128);
        }
    }

    /**
     * Treats maxSpeedX as a radius around each unit's mid-height centre. Deltas of 3 and 4 give 5.
     */
    private static boolean collidesWith(Cleanup a, Cleanup b) {
        int[] aBox = a.bounds;
        int ax = a.posX2;
        int ay = a.posY2 - ((aBox[3] - aBox[1]) >> 1);
        int[] bBox = b.bounds;
        int bx = b.posX2;
        int by = b.posY2 - ((bBox[3] - bBox[1]) >> 1);
        int dx = FixedMath.abs(ax - bx);
        int dy = FixedMath.abs(ay - by);
        return FixedMath.sqrt(dx * dx + dy * dy) < a.maxSpeedX + b.maxSpeedX;
    }

    /**
     * True when flag 1 is set exactly when the other unit lies to the right.
     */
    private boolean isFacing(Cleanup other) {
        return (other.posX2 > posX2) == hasFlag(1);
    }

    private void updateApproach() {
        switch (state) {
            case 1003:
            case 1004:
                if (params[9] != 0) {
                    // A fixed speed from params[9] is reversed while the player has extra flag
                    // 128.
                    velY = -Config.SPEED_UNIT * FixedMath.toFixed(params[9]);
                    if (player.hasExtraFlag(128)) {
                        velY = -velY;
                    }
                } else {
                    velY = stepToward(velY, Config.VERTICAL_ACCEL, Config.VERTICAL_MAX_SPEED, params[8] == 1);
                }
                if (rectsOverlap(bounds, player.bounds)) {
                    tryPush(bossSprite);
                }
                // The unit is released once it is 70 beyond the screen above or below.
                if (bounds[1] < cameraY - 70 || bounds[3] > cameraY + Config.SCREEN_HEIGHT + 70) {
                    release(true);
                }
                break;
            case 1002:
                if (linkedUnit == null) {
                    // A kind 15 marker is placed at the screen bottom for params[8] 1, else 100
                    // below cameraY. The unit jumps to it when the countdown ends, and the marker
                    // is removed.
                    linkedUnit = makeUnit(15, 7, posX2, params[8] == 1 ? cameraY + Config.SCREEN_HEIGHT : cameraY + 100, 0, 0, 0);
                    linkedUnit.animFrame = 150;
                    resortList(linkedUnit);
                }
                if (countDownTimer()) {
                    transitionState(0, params[8] == 1 ? 1004 : 1003, 0);
                    setPosition(linkedUnit.posX, linkedUnit.posY - (params[8] == 0 ? FixedMath.toFixed(70) : 0));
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
                    if (addTimer(FixedMath.elapsed) >= params[15]) {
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
                    if (addTimer(FixedMath.elapsed) >= delay) {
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
                        int koopaKind = u.kind;
                        if (koopaKind == 57 && rectsOverlap(bounds, u.bounds)) {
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
        if (rectsOverlap(bounds, player.bounds) && player.posX2 > bounds[0] && player.posX2 < bounds[2]) {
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
            if (rectsOverlap(bounds, player.bounds) && player.posX2 > bounds[0] && player.posX2 < bounds[2]) {
                if (player.capturedBy != this) {
                    // A newly caught free player above the top is put on it. This runs only in
                    // sequence 1.
                    if (player.capturedBy == null && player.posY < FixedMath.toFixed(bounds[1])) {
                        player.posY = FixedMath.toFixed(bounds[1]);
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
                if (posY2 >= moveBox[3]) {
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
                } else if (posY2 <= moveBox[1]) {
                    transitionState(0, 1000, 0);
                    posY = FixedMath.toFixed(moveBox[1]);
                }
                break;
            case 1004:
                int halfY = FixedMath.toInt(FixedMath.mul(player.velY, FrameTimer.dt)) >> 1;
                moveBox[0] = player.bounds[0];
                moveBox[1] = player.bounds[1] + halfY;
                moveBox[2] = player.bounds[2];
                moveBox[3] = player.bounds[3] + halfY;
                // Landing needs a falling player, centred strictly inside, with goalY at or above
                // the top. The player is then centred one pixel below the top.
                if (rectsOverlap(bounds, moveBox) && player.velY > 0 && player.posX2 > bounds[0] && player.posX2 < bounds[2] && FixedMath.toInt(player.goalY) <= bounds[1]) {
                    transitionByKey(-1, 0);
                    player.posX2 = (bounds[0] + bounds[2]) >> 1;
                    player.posY2 = bounds[1] + 1;
                    player.setPosition(FixedMath.toFixed(player.posX2), FixedMath.toFixed(player.posY2));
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
            if (allyUnit.facing == compareDirection(posX - player.posX, posY - player.posY) && allyUnit.posX2 >= hitBox[0] && allyUnit.posX2 <= hitBox[2]) {
                allyUnit.transitionState(0, 1002, 0);
            }
        }
    }
}
