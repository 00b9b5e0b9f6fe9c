final class Cleanup implements Config {

    private static int[] transitions = 
    {
        1, 101,
        2, 100,
        8, 102,
        11, 102,
        3, 150,
        29, 50,
        27, 102,
        35, 150,
        38, 150,
        41, 102
    };
   
    private static int attackCooldown;
    private int flags2;
    private int state;
    public  int[] stats;
    
    private static boolean paused,muted,active2,debugView;
    
    private static boolean active3;
    private static boolean flagL,isPaused;
    
    private static boolean climbLeft,climbRight;
    private static boolean flagP,flagQ;

    private int facing;
    public static long lastActionTime;
    
    private static int[][] history = new int[100][5];
    private static int historyIndex;

    private static int[] attackPattern = {37, 40, 43, 5, 5};
    private static int[] armorTable = {37, 40, 43, 5, 5};

    private static int noTarget = -1;

    private static int[] speedTable = {10, 10};
    
    private int cooldown;
    private boolean isDead = false;
    
    static int cameraX;
    static Cleanup focusSprite;
    static Cleanup activeUnit;
    
    private static Cleanup allyUnit;
    private static int killCount, ammoCount, rightStatus;
    private static boolean adjusted;
    
    int kind;
    int posX;
    int posY;
    int posX2;
    int posY2;
    private int velX;

    
    int animFrame;
    short[] params;

    int[] counters;
    
    private int actionTimer;
    int frame;
    private long timer;
    private int attackCharge;
    
    int ammo;
    
    private int cooldown2 = 0;
    

    AnimationPlayer animator;
    
    private SpriteFrame actionState;
    
    public static Cleanup altTemplate;
    static Cleanup player;
    public static int ammo2;
    public Cleanup linkedUnit;
    
    private Cleanup capturedBy;
    private static Cleanup controlledUnit;
    
    public int[] bounds;
    private int[]
        hitBox,
        attackBox;
    private boolean active = true;
    
    
    public static short[] buffer2 = new short[400];

private static void updateTimer()
{
    // The 3 second check must come first: any gap over 3000 also exceeds 2000, so swapping the two
    // would make the screen change unreachable.
    if (System.currentTimeMillis() - lastActionTime > 3000L)
    {
        GameScreen.nextScreen = 2;
    }
    else if (System.currentTimeMillis() - lastActionTime > 2000L)
    {
        GameScreen.setPanel(0);
    }

    // Update screen
    GameScreen.needsRedraw = true;
}

/**
 * Fails and zeroes vertical speed while adjusted is set or a captor holds this unit; otherwise it
 * moves to state 102 in group 131072.
 */
private boolean tryRetreat()
{

    if (adjusted || capturedBy != null)
    {
        setVelocityY(0);

        return false;
    }

    transitionState(131072, 102, 0);

    return true;
}




private static void recordHistory()
{

    // Each slot holds x, y, animation timing, frame, and 1 when flag 1 is set.
    history[historyIndex][0] = player.posX;
    history[historyIndex][1] = player.posY;
    history[historyIndex][2] = player.animator.getTiming();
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

    if (player.flags2 == 65536 && player.state != 8)
    {
        int timing = animator.getTiming();
        if (timing != 71 && timing != 12 && timing != 13 && timing != 14)
        {
            // A held player also counts while this unit's x lies strictly inside the captor's
            // bounds, converted to pixels.
            if ((killCount == 2 || killCount == 1 || isAnyType(killCount)) ||
                (player.capturedBy != null &&
                 posX > Engine.toPixels(player.capturedBy.bounds[0]) &&
                 posX < Engine.toPixels(player.capturedBy.bounds[2])))
            {
                safeState = true;
            }
        }
    }

    boolean capturedSafe = (player.flags2 == 196608 &&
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
    // Captors of kind 48 fall through to the kill count check below.
    if (player.capturedBy != null && player.capturedBy.kind != 48)
    {
        if (
            (hasFlag(1) && posX < Engine.toPixels(player.capturedBy.bounds[0]) + Engine.scale(reach, GameScreen.frameTimeMs))
            ||
            (
                !(hasFlag(1)) &&
                posX > Engine.toPixels(player.capturedBy.bounds[2]) - Engine.scale(reach, GameScreen.frameTimeMs)
            )
        )
        {
            return true;
        }
    }
    else
    {
        if ((killCount == 2 || killCount == 1) &&
            (
                (
                    hasFlag(1) &&
                    ammoCount != 2 &&
                    ammoCount != 1
                ) ||
                (
                    !(hasFlag(1)) &&
                    rightStatus != 2 &&
                    rightStatus != 1
                )
            )
           )
        {
            return true;
        }
    }

    return false;
}

private boolean isFollowing()
{
    if (controlledUnit == null || controlledUnit.linkedUnit == null)
    {
        return false;
    }

    // A nonzero params[7] on the controlled unit turns following off.
    if (controlledUnit.params[7] != 0)
    {
        return false;
    }

    int lowerLimit = Engine.lowerBound(controlledUnit.posX, controlledUnit.linkedUnit.posX);
    int upperLimit = Engine.upperBound(controlledUnit.posX, controlledUnit.linkedUnit.posX);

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

private void tryAutoAction()
{
    // noTarget is static and shared by every unit. After one match, no unit tries again until
    // something sets it back to -1.
    if (noTarget != -1)
    {
        return;
    }

    if (kind == 2)
    {
        tryPattern(attackPattern);
    }
    else if (kind == 1)
    {
        tryPattern(armorTable);
    }
}

/**
 * A pattern has two halves. Entries before halfLength are timings, and entries from halfLength on
 * are passed to Engine.isValid. For {37, 40, 43, 5, 5}, halfLength is 3, so i runs 0 and 1,
 * pairing 37 with pattern[3] and 40 with pattern[4].
 */
private boolean tryPattern(int[] pattern)
{
    int halfLength = (pattern.length + 1) / 2;

    for (int i = 0; i < halfLength - 1; ++i)
    {
        if (animator.getTiming() == adjustForMode(pattern[i], facing) &&
            Engine.isValid(pattern[i + halfLength]))
        {
            // Stores the entry after the matched timing, so 37 stores 40 and 40 stores 43. The
            // first match wins.
            noTarget = pattern[i + 1];
            return true;
        }
    }

    return false;
}

/**
 * A hit lands only when cooldown has run out and cooldown2 is still positive. Returns true
 * whenever a hit registered, whatever reaction follows.
 */
private boolean tryAttack(Cleanup target)
{
    if (target == null || cooldown > 0 || cooldown2 <= 0)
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
            target.isStructure() ||
            target.isFlying()
        ) &&
        (
            (
                target.animator.getTiming() == 37 ||
                target.animator.getTiming() == 38 ||
                target.animator.getTiming() == 39 ||
                target.animator.getTiming() == 40 ||
                target.animator.getTiming() == 41 ||
                target.animator.getTiming() == 42 ||
                target.animator.getTiming() == 43 ||
                target.animator.getTiming() == 44 ||
                target.animator.getTiming() == 45 ||
                target.animator.getTiming() == 143 ||
                target.animator.getTiming() == 144 ||
                target.animator.getTiming() == 145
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
        animFrame = 150;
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
                    allyUnit.posX2 >= hitBox[0] &&
                    allyUnit.posX2 <= hitBox[2]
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

        if (target.kind == 1 && target.animator.getTiming() == adjustForMode(143, target.facing))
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

        // attackCooldown is static, so the last unit to land an attack box hit sets it for all: 6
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
                attackCooldown = 6;
            }
            else
            {
                attackCooldown = 4;
            }
        }
    }

    if (!(attack || sky || ice))
    {
        return false;
    }

    // Movement stops only after the hit is classified, so a rejected hit leaves it untouched.
    stop();

    // These cases drop cooldown2 straight to zero and always take the defeat branch below.
    if (target.hasExtraFlag(128) ||
        (kind == 6 && params[11] == 2) ||
        kind == 43 ||
        kind == 41 ||
        kind == 50)
    {
        cooldown2 = 0;
    }
    else
    {
        // speedTable is indexed by difficulty and has two entries, so difficulty must be 0 or 1.
        // With 10, ice costs 30, sky 20 and a plain hit 10.
        if (ice)
        {
            cooldown2 -= speedTable[GameScreen.difficulty] * 3;
        }
        else if (sky)
        {
            cooldown2 -= speedTable[GameScreen.difficulty] << 1;
        }
        else
        {
            cooldown2 -= speedTable[GameScreen.difficulty];
        }
    }

    boolean airborne = ice || sky;

    // Still alive: cooldown 6 must pass before the next hit can land.
    if (cooldown2 > 0)
    {
        cooldown = 6;

        if (kind == 6)
        {
            if (isSimpleMode())
            {
                if (target.animator.getTiming() != target.adjustForMode(43, target.facing) &&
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
                        // Gives back twice the speed value, 20 with the current table.
                        cooldown2 += speedTable[GameScreen.difficulty] << 1;
                    }
                }
            }
            else
            {
                if (target.animator.getTiming() == 40)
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
            if (target.animator.getTiming() != target.adjustForMode(43, target.facing) &&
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
        // cooldown2 is zero or below, so these are defeat reactions.
        if (kind == 6)
        {
            if (isSimpleMode())
            {
                if (state == 1016)
                {
                    setStateKey(393216, 1017);
                    playAnimation(85, 2);
                }
                else
                {
                    actionTimer = 100;
                    animFrame = 102;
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
            animFrame = 102;
            attackCharge = 0;

            setStateKey(393216, 1007);

            facing = compareDirection(player.posX - posX, player.posY - posY);

            sendCommand(40, facing, 2);
            applyMove(moveRate, facing);
        }
        else if (kind == 8)
        {
            if ((isSimpleMode() && target.facing != 0 && target.facing != 1) ||
                !isSimpleMode())
            {
                setRunning(player.hasFlag(1));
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
                animFrame = 102;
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
        target.posX2 <= bounds[0] ||
        target.posX2 >= bounds[2] ||
        target.posY2 >= ((bounds[1] + bounds[3]) >> 1) ||
        (target.flags2 != 65536 && (
        target.flags2 != 131072 ||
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
                    // In simple mode, kinds 42 and 51 also need the target's hitBox inside the
                    // attack box.
                    if ((kind != 42 && kind != 51) ||
                        rectsOverlap(target.hitBox, attackBox) ||
                        !isSimpleMode())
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
 * Effect 1 is a side hit, 4 loads health from other's params, 5 is a hit with vertical knock, and
 * 0 flags the shared altTemplate.
 */
private void applyEffect(int effect, Cleanup other)
{
    switch (effect)
    {
        case 0:

            altTemplate.setExtraFlag(2);
            return;

        case 1:

            if (canAct())
            {
                // ammo2 is static and shared. Each hit takes difficulty + 1, plus one more from a
                // kind 63 with extra flag 4, and it never goes below zero. Difficulty 1 against
                // such a kind 63 costs 3.
                ammo2 -= GameScreen.difficulty + 1;

                if (other.kind == 63 && other.hasExtraFlag(4))
                {
                    --ammo2;
                }

                if (ammo2 < 0)
                {
                    ammo2 = 0;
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
                    if (flags2 == 196608)
                    {
                        transitionState(196608, timing, 0);
                    }
                    else
                    {
                        if (flags2 == 131072)
                        {
                            transitionState(131072, timing, 0);
                        }
                        else
                        {
                            transitionState(65536, timing, 0);
                        }

                        // Face away from the other unit
                        if (other.posX2 > posX2)
                        {
                            setRunning(false);
                        }
                        else if (other.posX2 < posX2)
                        {
                            setRunning(true);
                        }

                        // The sign of the new x speed depends on flag 1: negated when it is clear.
                        if (!hasFlag(1))
                        {
                        setVelocityX(-Engine.direction(velX));
                        }
                        else
                        {
                            setVelocityX(Engine.direction(velX));
                        }
                    }
                }

                // Flag 256 makes canAct refuse further hits on kinds 1, 2 and 36 and blocks
                // tryPush while it is set.
                setExtraFlag(256);
                ammo = ammoMax;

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

            // Health is other's params[7] times scaleFactor. A zero result falls back to
            // defaultHealth for both the unit and the health bar.
            ammo = other.params[7] * scaleFactor;
            GameScreen.healthBar =
            (
                ammo
            );

            if (GameScreen.healthBar == 0)
            {
                GameScreen.healthBar =
                (
                    ammo =
                    defaultHealth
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
                ammo2 -= GameScreen.difficulty + 1;

                if (ammo2 < 0)
                {
                    ammo2 = 0;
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
                ammo = ammoMax;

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
                animator.getTiming() == 46
                  ||
                animator.getTiming() == 47
                  ||
                animator.getTiming() == 48
                  ||
                animator.getTiming() == 51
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

private void aimAtTarget(boolean islandMode)
{
    // Only kind 41 names a target; other kinds search for id -1.
    short targetId = -1;
    int direction = -1;

    if (kind == 41)
    {
        targetId = params[13];
        direction = animator.getTiming();
    }

    Cleanup target = findSprite(targetId, false);

    if (target == null)
    {
        return;
    }

    int targetSize = Engine.toPixels(target.params[8]);

    if (targetSize <= 0)
    {
        targetSize = defaultSize;
    }

    // islandMode chases the target's live position; otherwise it chases the point held in
    // counters[4] and counters[5].
    if (islandMode)
    {
        chaseTarget(target.posX, target.posY, targetSize, Engine.scale(targetSize, GameScreen.frameTimeMs), direction, target);
    }
    else
    {
        chaseTarget(counters[4], counters[5], targetSize, Engine.scale(targetSize, GameScreen.frameTimeMs), direction, target);
    }
}

/**
 * counters[3] steps through two phases. At 0 the unit moves toward the target; at 1 it waits the
 * target's params[7] time, then advances to the id in the target's params[6].
 */
private void updateHolding()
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

        timing = activation = animator.getTiming();
    }
    else if (kind == 41)
    {
        targetId = params[13];

        timing = activation = animator.getTiming();
    }
    else if (kind == 29)
    {
        targetId = params[7];

        timing = activation = animator.getTiming();
    }
    else if (kind == 61)
    {
        targetId = params[15];

        timing = activation = animator.getTiming();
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

    int targetSize = Engine.toPixels(target.params[8]);

    if (targetSize <= 0)
    {
        targetSize = defaultSize;
    }

    if (counters[3] == 0)
    {
        if (chaseTarget(target.posX, target.posY, targetSize, Engine.scale(targetSize, GameScreen.frameTimeMs), activation, target))
        {
            playAnimation(timing, 0);
            timer = target.params[7];
            counters[3] = 1;
        }
    }
    else if (counters[3] == 1)
    {
        timer -= Engine.frameStep;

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

}
