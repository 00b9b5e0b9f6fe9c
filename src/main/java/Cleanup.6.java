final class Cleanup implements Config {
    private static int[] primaryTimings = {1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52,
            41, 43, 98, 33, 102};
    private static int[] secondaryTimings = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    private int state;
    public int[] stats;

    // Directional input flags
    private static boolean paused, muted, active2, canFallB, debugView, active3;
    private static boolean boostUp, boostDown, leftHeld, rightHeld, upLeftHeld;
    private static boolean isPaused, climbLeft, climbRight, downLeftHeld, downRightHeld;
    private static boolean blockedA, blockedB, canInteract, extraHeld;

    private int facing;
    public static long lastActionTime;

    private static int[][] history = new int[100][5];
    private boolean isDead = false;
    static Cleanup focusSprite;

    private static int sideA, killCount, guardCountA, guardCountB;
    private static boolean adjusted, blockedLeft, isTurning, isScaled;
    private static Registry currentTrack;

    Cleanup nextUnit;
    static Cleanup firstUnit;
    Cleanup nextAgent;
    static Cleanup firstAgent;

    int kind;
    int posX, posY;
    int posX2, posY2;
    private int velX, velY;
    private int offsetX2, offsetY2;

    short[] params;
    int[] counters;

    private long timer;
    private int attackCharge;
    AnimationPlayer animator;

    static Cleanup player;
    private Cleanup capturedBy;
    private int[] boundsTemp;
    private boolean enabled = true;

    public static short[] buffer2 = new short[400];

    private static int[] rowOf(int row) {
        return NameField2.table[row];
    }

    // Clears all input flags
    public static void resetState() {
        paused = false;
        muted = false;
        active2 = false;
        canFallB = false;
        boostUp = false;
        boostDown = false;
        upLeftHeld = false;
        isPaused = false;
        climbLeft = false;
        climbRight = false;
        debugView = false;
        active3 = false;
        leftHeld = false;
        rightHeld = false;
        canInteract = false;
        extraHeld = false;
        downLeftHeld = false;
        downRightHeld = false;
        blockedA = false;
        blockedB = false;
        Engine.resetInput();
    }

    // True while a horizontal key points the way the sprite faces
    private boolean canTurnLeft() {
        if (!isIdle())
            return false;
        boolean flipped = hasFlag(1);
        if ((debugView && flipped) || (active3 && !flipped))
            return true;
        return false;
    }

    // True while a horizontal key points away from the way the sprite faces
    private boolean canTurnRight() {
        if (!isIdle())
            return false;
        boolean flipped = hasFlag(1);
        if ((debugView && !flipped) || (active3 && flipped))
            return true;
        return false;
    }

    private static boolean hasActiveFlags() {
        return muted || canFallB || blockedA || downLeftHeld || blockedB || downRightHeld;
    }

    private boolean isNearTarget() {
        if (capturedBy != null)
            return false;
        return guardCountA == 10 || guardCountB == 10 || sideA == 10 || killCount == 10;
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
        if (!isPaused && !climbRight) {
            if (!blockedB && !downRightHeld) {
                if (!upLeftHeld && !climbLeft) {
                    if (!blockedA && !downLeftHeld) {
                        if (!muted && !canFallB) {
                            if (!paused && !active2) {
                                if (!leftHeld && !debugView) {
                                    if (!rightHeld && !active3) {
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
        // Counts one step short of the isNearTarget value 10. Pressing into that side stops the
        // move via reset.
        boolean nearTarget = capturedBy == null && !player.hasExtraFlag(65536) &&
            ((guardCountA == 9 && facing == 2) ||
             (guardCountB == 9 && facing == 3) ||
             (sideA == 9 && facing == 0) ||
             (killCount == 9 && facing == 1));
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
                if (velX < 0 && (guardCountA == 10 || guardCountA == 9)) {
                    facing = 2;
                    adjustDir = true;
                } else if (velX > 0 && (guardCountB == 10 || guardCountB == 9)) {
                    facing = 3;
                    adjustDir = true;
                } else if (velY < 0 && (sideA == 10 || sideA == 9)) {
                    facing = 0;
                    adjustDir = true;
                } else if (velY > 0 && (killCount == 10 || killCount == 9)) {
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
                    resetOffsets(facing, facing);
                }
                return true;
            }
            stop();
            if (isPendingCommand()) {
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
                resetOffsets(facing, facing);
                attackCharge = 0;
            }
        } else {
            int slide = 0;
            timer = 0;
            attackCharge++;
            boolean allowed = false;
            if (target <= 3) {
                // While flying, counters[3] keeps the last cardinal direction. Diagonals never
                // overwrite it.
                if (isFlying())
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
                    resetOffsets(target, facing);
                    // A reversal keeps half the old speed as offset, so velX 8 leaves 4, pushing
                    // against the new direction. Any other turn keeps none.
                    boolean turning180 = (target == 2 && facing == 3) ||
                                         (target == 3 && facing == 2) ||
                                         (target == 0 && facing == 1) ||
                                         (target == 1 && facing == 0);
                    int velXTemp = turning180 ? (Math.abs(velX) >> 1) : 0;
                    int velYTemp = turning180 ? (Math.abs(velY) >> 1) : 0;
                    offsetX2 += hasFlag(1) ? -velXTemp : velXTemp;
                    offsetY2 += isZero(target) ? -velYTemp : velYTemp;
                }
                facing = target;
                if (isNearTarget()) {
                    if (facing != 2 && facing != 3) {
                        offsetY2 = stepTowardZero(offsetY2, Config.FRICTION, 0, isZero(facing));
                        slide = offsetY2;
                    } else {
                        offsetX2 = stepAwayZero(offsetX2, Config.FRICTION, 0, hasFlag(1));
                        slide = offsetX2;
                    }
                    // Slide is forced to be zero or negative, so the speed below never exceeds
                    // SLIDE_SPEED.
                    if (slide > 0) slide = -slide;
                }
            } else {
                sendCommand(8, facing, 0);
            }
            if (isNearTarget()) {
                velX = stepAwayZero(velX, Config.FRICTION, 0, hasFlag(1));
                if (velY != 0)
                    velY = stepTowardZero(velY, Config.FRICTION, 0, velY < 0);
            }
            if (!isNearTarget()) {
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
     * Vertical moves keep flag 1 and set running only from a nonzero velX sign. Any other dir,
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
                setRunning(true);
            else if (velX > 0)
                setRunning(false);
        } else if (dir == 0) {
            playAnimation(cmd + 2, arg);
            if (velX < 0)
                setRunning(true);
            else if (velX > 0)
                setRunning(false);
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
            if (!isNearTarget())
                setVelocityX(0);
            setVelocityY(-amount);
        } else if (dir == 1) {
            if (!isNearTarget())
                setVelocityX(0);
            setVelocityY(amount);
        } else if (dir == 2) {
            setVelocityX(-amount);
            if (!isNearTarget())
                setVelocityY(0);
        } else if (dir == 3) {
            setVelocityX(amount);
            if (!isNearTarget())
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
        int diff = combineHeights(dx, dy);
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
        int dist = combineHeights(dx, dy);
        // Reaching the threshold also ends the move.
        if (dist <= threshold) {
            stop();
            return true;
        }
        setRunning(dx < 0);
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
     * Offsets are always cleared. Only a real turn near a side seeds them with plus or minus
     * WALK_SPEED.
     */
    private void resetOffsets(int dir1, int dir2) {
        offsetX2 = 0;
        offsetY2 = 0;
        if (dir1 == dir2)
            return;
        if (isNearTarget()) {
            offsetX2 = !hasFlag(1) ? Config.WALK_SPEED : -Config.WALK_SPEED;
            offsetY2 = !isZero(dir1) ? Config.WALK_SPEED : -Config.WALK_SPEED;
        }
    }

    private boolean isPendingCommand() {
        if (animator.getSequence() == 49 || animator.getSequence() == 50 || animator.getSequence() == 110)
            return true;
        return false;
    }

    private void updateIdle() {
        // The idle timer runs only while the plain idle sequence plays. The fidget sequences 49,
        // 50 and 110 set here are the ones isPendingCommand recognizes, which returns the sprite
        // to idle when they end.
        if ((isSimpleMode() && hasCommandIn(2)) || (!isSimpleMode() && animator.getSequence() == 2)) {
            // After more than 4000 accumulated frameTime, one fidget plays and the count restarts.
            // 49 and 50 are picked roughly half and half.
            if (timer > 4000) {
                if (isThreatened() && player == this && !isSimpleMode())
                    playAnimation(110, 2);
                else if (Engine.random(0, 100) < 50)
                    playAnimation(49, 2);
                else
                    playAnimation(50, 2);
                timer = 0;
            } else {
                timer += Engine.frameTime;
            }
        }
        if (isAnimationDone() && isPendingCommand()) {
            if (isSimpleMode())
                sendCommand(2, facing, 0);
            else
                playAnimation(2, 0);
        }
    }

    private void clearMask() {
        setStateKey(6 << 16, 0);
    }

    // Largest distance ahead of the player to another active kind-29 agent, or -1
    private int findNearestThreat() {
        int minDist = -1;
        int distance = -1;
        for (Cleanup other = firstAgent; other != null; other = other.nextAgent) {
            // Only agents of kind 29 with flag 1 << 12 are counted. The sprite itself, the
            // player's captor and agents in state 1003 are skipped.
            if (other.hasFlag(1 << 12) && other != this && other != player.capturedBy &&
                    other.kind == 29 && other.state != 1003) {
                if ((player.facing == 2 && other.posX2 < player.posX2) ||
                        (player.facing == 3 && other.posX2 > player.posX2))
                    distance = Engine.abs(player.posX2 - other.posX2);
                else if ((player.facing == 0 && other.posY2 < player.posY2) ||
                        (player.facing == 1 && other.posY2 > player.posY2))
                    distance = Engine.abs(player.posY2 - other.posY2);
                if (minDist == -1 || minDist < distance)
                    minDist = distance;
            }
        }
        // A distance of 90 or more counts as no threat and returns -1.
        if (minDist >= 90)
            minDist = -1;
        return minDist;
    }
}
