/**
 * Units form a singly linked list from firstUnit through nextUnit. Behaviour is chosen by
 * isSimpleMode() and params[11].
 */
final class Cleanup implements Config
{
    private static int[] valuePairs = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};

    private int        flags2;

    private int        state;

    public int[]       stats;

    private static boolean   paused;

    private static boolean   muted;

    private static boolean   active2;

    private static boolean   debugView;

    private static boolean   active3;

    private int        facing;

    public static long actionTime = 0L;

    private static int[][] entryTable = new int[100][5];

    private static int[] speedTable = {10, 10};

    private boolean    isDead        = false;

    private static int[] typeList = {4};

    static int         viewX;

    static Cleanup     spareAgent;

    static Cleanup     cachedAgent;

    private static int groupA;

    private static int groupB;

    private static boolean blockedLeft;

    private static boolean blockedRight;

    Cleanup            nextUnit;

    static Cleanup     firstUnit;

    Cleanup            linkedAgent;

    int                kind;

    int                posX;

    int                posY;

    int                posX2;

    int                posY2;

    private int        velX;

    private int        velY;

    int                animFrame;

    short[]            params;

    int[]              counters;

    private int        attackCharge;

    int                tag;

    private long       timer;

    private int        actionTimer;

    Animator           animator;

    private SpriteData spriteData;

    private int        cooldown2     = 0;

    static Cleanup     player;

    public Cleanup     linkedUnit;

    private static int[] idPairs = {-1, 1, 7, 12, 0, 14, 0, 15, 0, 41};

    /**
     * The code reads bounds as left, top, right, bottom, so bounds[2] - bounds[0] is the width and
     * bounds[3] - bounds[1] is the height.
     */
    public int[]       bounds;

    private int[]      hitBox;

    private int[]      boundZero;

    private int        speedFactor   = 1;

    public static short[] paramPool = new short[400];

    /**
     * This is one tick of unit behaviour. It moves between the numbered states and may spawn
     * linked units, attack or push the player.
     */
    private void decideAction()
    {
        // The unit acts only when flag 4 matches isSimpleMode(). On a mismatch it just stops,
        // except in 1022, where stopping would cancel the spear's flight.
        if (hasFlag(4) != isSimpleMode())
        {
            if (state != 1022)
                stop();
            return;
        }

        // Simple AI mode
        if (isSimpleMode() && flags2 == 393216)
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
                            if (this.boundZero[0] != this.boundZero[2] && linkedUnit == null)
                            {
                                Cleanup summon = makeUnit(21, 74, this.boundZero[0], this.boundZero[1], 0, 0, 0);
                                summon.setRunning(hasFlag(1));
                                summon.facing = this.facing;
                                summon.setStateKey(393216, 1000);
                                summon.sendCommand(74, summon.facing, 0);
                                summon.applyMove(Config.SUMMON_EFFECT, this.facing);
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

                        // While latched, the wait is cut to zero when cooldown2 is at most
                        // speedTable[GameState.modeIndex]. speedTable has two entries, so
                        // modeIndex must be 0 or 1.
                        if (hasExtraFlag(512) && (cooldown2 <= speedTable[GameState.modeIndex]))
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

                                timer = MathUtil.randomRange(500, 1000);
                            }
                            else
                            {
                                sendCommand(3, facing, 0);

                                timer = MathUtil.randomRange(500, 1000);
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
                                    timer = MathUtil.randomRange(500, 1000);
                                else
                                    timer = MathUtil.randomRange(1000, 1500);
                            }
                            else if (kind == 6)
                            {
                                sendCommand(0, facing, 0);

                                if (hasExtraFlag(512))
                                    timer = MathUtil.randomRange(500, 1000);
                                else
                                    timer = MathUtil.randomRange(1000, 1500);
                            }
                            else if (kind == 26)
                            {
                                sendCommand(2, facing, 0);

                                if (hasExtraFlag(512))
                                    timer = MathUtil.randomRange(500, 1000);
                                else
                                    timer = MathUtil.randomRange(1000, 1500);
                            }
                            setExtraFlag(16);
                        }
                        break;

                    case 1028:
                        if (isAnimationDone())
                        {
                            // A roll under 50 gives 1029, otherwise 1030. Each plays its own
                            // animation, 114 or 115.
                            int newState = MathUtil.randomRange(0, 100) < 50 ? 1029 : 1030;

                            setStateKey(393216, newState);
                            playAnimation(newState == 1029 ? 114 : 115, 2);
                            // resortList follows each animFrame change, so the unit's place in the
                            // list is recomputed with the new value.
                            animFrame = 98;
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
                            facing = compareDirection(MathUtil.toFixed(params[2]) - posX, MathUtil.toFixed(params[3]) - posY);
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
                                    timer = MathUtil.randomRange(500, 1000);
                                else
                                    timer = MathUtil.randomRange(1000, 1500);
                            }
                            else if (kind == 6)
                            {
                                sendCommand(0, facing, 0);

                                if (hasExtraFlag(512))
                                    timer = MathUtil.randomRange(500, 1000);
                                else
                                    timer = MathUtil.randomRange(1000, 1500);
                            }
                            else if (kind == 26)
                            {
                                sendCommand(2, facing, 0);

                                if (hasExtraFlag(512))
                                    timer = MathUtil.randomRange(500, 1000);
                                else
                                    timer = MathUtil.randomRange(1000, 1500);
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
                    if (inAttackRange(player) && !hasExtraFlag(512))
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
                    else if (!inAttackRange(player) && hasExtraFlag(512))
                    {
                        setStateKey(393216, 1000);
                        clearExtraFlag(512);
                        if (kind == 61)
                        {
                            sendCommand(0, facing, 0);
                            timer = MathUtil.randomRange(1000, 1500);
                        }
                        else if (kind == 6)
                        {
                            sendCommand(0, facing, 0);
                            timer = MathUtil.randomRange(1000, 1500);
                        }
                        else if (kind == 26)
                        {
                            sendCommand(2, facing, 0);
                            timer = MathUtil.randomRange(1000, 1500);
                        }
                    }
                }
            }

            switch (state)
            {
                case 1005:
                    applyMove(Config.CHARGE_EFFECT, facing);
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

                        // animFrame is set to 98 on every tick the charge sits at or below 100 in
                        // the falling phase, not only once.
                        if (attackCharge <= 100)
                        {
                            animFrame = 98;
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
                        animFrame = 98;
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

            // Kind 26 never attacks or pushes in simple mode. Pushing is also held off during
            // states 1005 to 1008, 1016 and 1017.
            if (kind != 26)
            {
                this.tryAttack(player);
                if ((state != 1007) && (state != 1008) && (state != 1016) && (state != 1017) && (state != 1005) && (state != 1006))
                    pushOther(player);
            }
            // Returning here keeps simple-mode units out of the shared push at the end.
            return;
        }

        if (params[11] != 0 && params[11] != 1 && params[11] != 7 && params[11] != 8)
        {
            if (params[11] == 2)
            {
                int dX = Math.abs(player.posX2 - posX2);
                int dY = Math.abs(player.posY2 - posY2);

                switch (state)
                {
                    case 1011:
                        if (player.posX2 > posX2)
                            this.setRunning(false);
                        else if (player.posX2 < posX2)
                            this.setRunning(true);

                        // The player is close if within 110 horizontally and either within 12
                        // vertically or above this unit.
                        if ((dX <= 110) && (((dY < 12) || (player.posY2 < posY2))))
                        {
                            transitionState(0, 1014, 0);
                            return;
                        }

                        // A new pike attack needs the timer expired, the player below, and no pike
                        // still linked.
                        if (countDownTimer() && (player.posY2 > posY2) && linkedUnit == null)
                        {
                            transitionState(0, 1012, 0);
                        }
                        break;

                    case 1012: // Horizontal pike
                    case 1013: // Vertical pike
                        // A non-empty span in boundZero (x0 != x2) marks the spawn point.
                        // linkedUnit stays set until the animation ends, so one pike is made per
                        // attack.
                        if (this.boundZero[0] != this.boundZero[2] && linkedUnit == null)
                        {
                            linkedUnit = makeUnit(6, 84, this.boundZero[0], this.boundZero[1], 0, 0, 15);
                            linkedUnit.params[11] = 2;
                            linkedUnit.transitionState(0, 1016, 0);
                            linkedUnit.setRunning(hasFlag(1));
                            if (state == 1013)
                            {
                                int l = MathUtil.randomRange(Config.PIKE_SPEED_MIN, Config.PIKE_SPEED_MAX);
                                // Flag 1 set gives the pike a negative x speed.
                                linkedUnit.setVelocityX(hasFlag(1) ? -l : l);
                                linkedUnit.animator.setSequence(99, 1);
                            }
                        }

                        if (isAnimationDone())
                            linkedUnit = null;
                        break;

                    case 1014:
                        if (player.posX2 > posX2)
                            this.setRunning(false);
                        else if (player.posX2 < posX2)
                            this.setRunning(true);

                        // The unit stays in 1014 while the player is close. That test uses <= 12
                        // where entry used < 12, so the boundary case keeps it in. It leaves only
                        // on the last animation frame.
                        if ((dX <= 110) && (((dY <= 12) || (player.posY2 <= posY2))))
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
                            int v00 = velX;
                            int v01 = Config.FRICTION;

                            velX = stepAwayZero(v00, v01, 0, hasFlag(1));
                        }

                        // Stays while airborne; ends on a push or on landing
                        if (!tryPush(player)
                            && ((getTileAt(posX2 / 12, ((posY2 + MathUtil.fromFixed(MathUtil.mulFixed(velY, GameState.npcSpeedDivisor) >> 1)) / 12)) < 1)
                                || (getTileAt(posX2 / 12, ((posY2 + MathUtil.fromFixed(MathUtil.mulFixed(velY, GameState.npcSpeedDivisor) >> 1)) / 12)) == 1)))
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

                        if (this.boundZero[0] != this.boundZero[2] && linkedUnit == null)
                        {
                            // Summon spear
                            linkedUnit = makeUnit(6, 95, this.boundZero[0], this.boundZero[1], 0, 0, 15);
                            linkedUnit.params[11] = 4;
                            linkedUnit.setRunning(hasFlag(1));
                            linkedUnit.transitionState(0, 1022, 0);
                            linkedUnit.speedFactor = 2;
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

                        if (reachedLimit())
                        {
                            transitionByKey(-1, 0);
                            return;
                        }

                        if (!hasFlag(4096))
                            release(true);

                        if (!tryRelease())
                            transitionState(0, 1026, 0);
                        break;

                    case 1026:
                        if (tryPush(player))
                            return;

                        // The spear waits in 1026 until the tile at its own position is 1 or more.
                        if (getTileAt(posX2 / 12, posY2 / 12) >= 1)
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
                                    setRunning(true);
                                else
                                    setRunning(false);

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
                                if ((MathUtil.abs(player.posY2 - posY2) > 12) && (MathUtil.abs(player.posX2 - posX2) < range))
                                    break;

                                // Type 7 moves against its usual direction while the player is
                                // within 60 horizontally, so it backs away instead of closing in.
                                if ((params[11] == 7) && (MathUtil.abs(player.posX2 - posX2) < 60))
                                    this.setVelocityX(hasFlag(1) ? Config.WALK_SPEED : -Config.WALK_SPEED);
                                else
                                    this.setVelocityX(hasFlag(1) ? -Config.WALK_SPEED : Config.WALK_SPEED);

                                // posX is fixed-point, while posX2, posY2 and bounds use the plain
                                // scale. Tiles are 12 units wide. ty is the row just under the
                                // bottom edge, bounds[3] + 1.
                                int tx = MathUtil.fromFixed(posX) / 12;
                                int ty = (bounds[3] + 1) / 12;

                                // Don't walk off a ledge
                                int tx2 = (velX > 0 ? tx + 2 : tx - 2);
                                if ((getTileAt(tx, ty) == 2) && (getTileAt(tx2, ty) == -1))
                                {
                                    stop();
                                    break;
                                }

                                transitionState(0, 1001, 0);
                                break;
                            }

                            // Wander inside the patrol range
                            if (params[7] == params[8] && MathUtil.abs(posX2 - params[2]) < MathUtil.fromFixed(MathUtil.mulFixed(Config.WALK_SPEED, GameState.npcSpeedDivisor)))
                            {
                                if (player.posX <= posX)
                                    setRunning(true);
                                else
                                    setRunning(false);
                                break;
                            }

                            // The checks run in this order: left patrol end, blocked while facing
                            // flag 1, right patrol end, blocked while not facing flag 1. The first
                            // match decides the new direction.
                            if (posX2 <= params[7])
                                setRunning(false);
                            else if (hasFlag(1) && blockedLeft)
                                setRunning(false);
                            else if (posX2 >= params[8])
                                setRunning(true);
                            else if (!hasFlag(1) && blockedRight)
                                setRunning(true);

                            transitionState(0, 1001, 0);
                        }
                        break;
                    }

                    if (hasExtraFlag(512))
                    {
                        if (player.posX <= posX)
                            setRunning(true);
                        else
                            setRunning(false);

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
                                setRunning(true);
                            else
                                setRunning(false);

                            if ((params[11] == 7) && MathUtil.abs(player.posX2 - posX2) < 60)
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
                            if ((MathUtil.abs(player.posY2 - posY2) > 12) && (MathUtil.abs(player.posX2 - posX2) < range))
                                transitionState(0, 1000, 0);
                        }
                    }
                    else
                    {
                        if (this.isInsideBounds(params[7], params[8]))
                        {
                            // The pause length comes from params[9] or params[10], chosen by flag
                            // 1.
                            timer = hasFlag(1) ? (long) params[9] : params[10];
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
                        int nX = posX2;
                        // The spawn point is one body width ahead on the side given by flag 1, and
                        // three quarters of the body height up, plus 10. For bounds 20 wide and 40
                        // tall, that is posX2 ± 20 and posY2 - 30 + 10.
                        Cleanup nUnit = makeUnit(21, 74, nX + (hasFlag(1) ? (this.bounds[0] - this.bounds[2]) : (this.bounds[2] - this.bounds[0])),
                            posY2 - (this.bounds[3] - this.bounds[1]) * 3 / 4 + 10, 0, 0, 0);
                        nUnit.setRunning(hasFlag(1));

                        if (state == 1042)
                            nUnit.transitionState(0, 1001, 0);
                        else
                            nUnit.transitionState(0, 1000, 0);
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
                        Cleanup unit = makeUnit(16, 0, posX2, posY2 - 80, 0, 0, 0);
                        unit.animFrame = 100;
                        resortList(unit);
                        // The projectile's horizontal sign follows the player's flag 1, not this
                        // unit's.
                        int rv = player.hasFlag(1) ? -1 : 1;
                        unit.velX = rv * MathUtil.randomRange(Config.THROW_SPEED_X_MIN, Config.THROW_SPEED_X_MAX);
                        unit.velY = -MathUtil.randomRange(Config.THROW_SPEED_Y_MIN, Config.THROW_SPEED_Y_MAX);

                        unit.setFlag(524288);
                        unit.setStateKey(0, 1002);

                        // counters[4] makes makeOrder run once per unit, even though a projectile
                        // is made on each tick of frames 10 and 11.
                        if (counters[4] == 0)
                        {
                            makeOrder(params[13]);
                            counters[4] = 1;
                        }
                    }

                    // From frame 16 the unit moves at twice walking speed.
                    if (animator.getFrame() >= 16)
                        setVelocityX(hasFlag(1) ? -Config.WALK_SPEED << 1 : Config.WALK_SPEED << 1);

                    // Check if it's out of the screen
                    if (posX2 >= viewX && posX2 <= viewX + Config.SCREEN_WIDTH)
                        break;

                    // resetFocus runs before release, so focus is reset before the unit is
                    // released.
                    GameState.resetFocus();
                    release(true);
                    break;

                case 1027:
                {
                    boolean enem = false;
                    Cleanup tu = firstUnit;
                    while (tu != null)
                    {
                        // State 1027 holds as long as any active kind-0 unit with params[13] == 2
                        // overlaps this unit. It ends on the first tick with none.
                        if (tu.hasFlag(4096) && tu.kind == 0 && tu.params[13] == 2 && rectsOverlap(tu.bounds, this.bounds))
                        {
                            enem = true;
                        }
                        tu = tu.nextUnit;
                    }
                    if (!enem)
                        transitionByKey(-1, 0);
                    break;
                }

                case 1028:
                case 1034:
                    if (isAnimationDone())
                    {
                        int newState = MathUtil.randomRange(0, 100) < 50 ? 1029 : 1030;
                        if (state == 1034)
                            newState = MathUtil.randomRange(0, 100) < 50 ? 1035 : 1036;

                        transitionState(0, newState, 0);
                        animFrame = 98;
                        resortList(this);
                    }
                    break;

                case 1038:
                {
                    // The acceleration sign here is the opposite of walking: flag 1 adds to velX.
                    int accel = hasFlag(1) ? Config.RUN_ACCEL : -Config.RUN_ACCEL;
                    velX += accel;

                    this.tryPush(player);

                    int tx = MathUtil.fromFixed(posX) / 12;
                    int ty = (bounds[3] + 1) / 12;

                    int tx2 = (velX > 0 ? tx + 2 : tx - 2);
                    // Tile 2 underfoot with a tile value below 1 two columns ahead counts as a
                    // ledge here, which is wider than the == -1 test used for walking.
                    if ((getTileAt(tx, ty) == 2) && (getTileAt(tx2, ty) < 1))
                    {
                        stop();
                        this.transitionState(0, 1039, 0);
                        timer = 1000L;
                        break;
                    }

                    // With tile 0 underfoot, vertical speed grows by RUN_ACCEL each tick.
                    if (getTileAt(tx, ty) == 0)
                        velY += Config.RUN_ACCEL;

                    // The run ends when speed drops below one acceleration step, or when the unit
                    // is inside params[2] ± counters[2]. It then goes to 1000 or 1039 based on a
                    // roll under 50.
                    if ((MathUtil.abs(velX) < Config.RUN_ACCEL) || isInsideBounds(params[2] - counters[2], params[2] + counters[2]) ||
                        (getTileAt(tx, ty) == 2) && getTileAt(tx2, ty) == -1)
                    {
                        setVelocityX(0);
                        if (MathUtil.randomRange(0, 100) < 50)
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
                        // groupA and groupB are static, so they hold the last value stored for any
                        // unit, not necessarily this one.
                        if ((velX > 0 && groupB == 2) || (velX < 0 && groupA == 2))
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

            if (!isSimpleMode())
            {
                int tX = posX2 / 12;
                int tY = posY2 / 12;

                int tx2 = (velX > 0 ? tX + 2 : tX - 2);
                // This ledge check uses the row of posY2 itself, and it only fires when the tile
                // two columns ahead is 0.
                if ((getTileAt(tX, tY) == 2) && (getTileAt(tx2, tY) == 0))
                {
                    stop();
                }
                // Fall while there is no ground below
                else if (params[11] == 7 || params[11] == 0)
                {
                    // isDead is set when the next row down is also empty. While it is set, the
                    // unit drops at DESCENT_SPEED with no horizontal speed. It is cleared once the
                    // row below is tile 2.
                    if ((getTileAt(tX, tY) == 0) || isDead)
                    {
                        this.setVelocityY(Config.DESCENT_SPEED);

                        if (!isDead && getTileAt(tX, tY + 1) == 0)
                            isDead = true;
                        if (isDead)
                            this.setVelocityX(0);
                    }
                }

                if (isDead && getTileAt(tX, tY + 1) == 2)
                {
                    isDead = false;
                }

                int dist = MathUtil.abs(player.posX2 - posX2);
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
}
