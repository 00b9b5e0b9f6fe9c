final class Cleanup implements Config
{
    private static int[] transitions = new int[] 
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
    	41, 102,
    };
    private int cooldown2;
    private int state;
    public int[] data;
    private static boolean paused;
    private static boolean frozen;
    private static boolean hidden;
    private static boolean locked;
    private int facing;
    public static long lastActionTime;
    private static int[][] spawnTable = new int[100][5];
    static int cameraX;
    static int cameraY;
    static Cleanup firstUnit;
    /**
     * sideA, killCount, guardCountA, guardCountB, tileUpNext, tileDownFar, coinCount, ammoCount,
     * rightStatus, reloadTime and repairTime are static. Every tile probe by any unit overwrites
     * them, so read them before another unit's tile pass runs.
     */
    private static int sideA;
    private static int tileUpNext;
    private static int tileDownFar;
    private static int killCount;
    private static int coinCount;
    private static int guardCountA;
    private static int guardCountB;
    private static int ammoCount;
    private static int rightStatus;
    private static int reloadTime;
    private static int repairTime;
    private static boolean adjusted;
    private static boolean blockedLeft;
    private static boolean blockedRight;
    private static boolean isTurning;
    private static boolean isScaled;
    public static Cleanup focusSprite;
    static Cleanup player;
    Cleanup nextUnit;
    static Cleanup lastUnit;
    public Cleanup linkedUnit;
    private Cleanup capturedBy;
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
    private Sprite sprite;
    private int attachOffset = 0;
    public int[] bounds;
    private int[] hitBox;
    private int[] attackBox;
    private int[] boundsTemp;
    private static int mapParamA;
    private static int mapParamB;
    private static int gridRadius;
    private static int gridSize;
    private static int lastDirection;
    private static Cleanup attackTarget;
    private boolean active = true;
    public static short[] buffer2 = new short[400];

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
                    timer = MathUtil.randomRange(500, 1000);
                }
                tryPush(player);
                break;

            case 1004:
                applyMove(Config.MOVE_SPEED, facing);
                if(isAnimationDone())
                {
                	setStateKey(393216, 1000);
                    sendCommand(0, facing, 0);
                    timer = MathUtil.randomRange(500, 1000);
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
            if(pointInRect(player.posX2, player.posY2, boundsTemp) && !hasExtraFlag(512))
                setExtraFlag(512);
            else if(!pointInRect(player.posX2, player.posY2, boundsTemp) && hasExtraFlag(512))
                clearExtraFlag(512);
        
        // Attack and push run only in states up to 1003, not during 1004 or 1005.
        if(state <= 1003)
        {
            tryAttack(player);
            pushOther(player);
        }
    }
    
    /**
     * The box starts at posX2/posY2 and measures params[7] by params[8]. Flag 0x80 remembers being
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
        targetRect[0] = posX2;
        targetRect[1] = posY2;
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
            	Game.triggerEvent(params[10]);
            else if(params[11] >= 0)
            	Game.triggerScript(params[11]);
            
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
        if(tx < 0 || tx >= Game.mapWidth)
            return -2;
        if(tz < 0 || tz >= Game.mapHeight)
            return -2;
        int pid = AnimationPlayer.pixelAt(0, tx, tz);
        if(pid == 255)
        	return 0;
        else
        	return Game.tileTypes[pid];
       
    }

    /**
     * These are tile codes that computeTurn treats as sloped floor.
     */
    private static boolean isTypeA(int code)
    {
        return code == 6 || code == 14 || code == 13;
    }

    private static boolean isTypeB(int code)
    {
        return code == 5 || code == 11 || code == 12;
    }

    private static boolean isAnyType(int code)
    {
        return isTypeA(code) || isTypeB(code);
    }

    private static int[] animCodes = {
        -1, 1, 7, 12, 
        0, 14, 0, 15, 
        0, 41
    };
    private static int[] classRemap = {
        -1, 2, 8, 13, 
        0, 31, 32, 16, 
        0, 42
    };

    /**
     * Returns true only for an uncaptured unit while the player lacks extra flag 0x10000. It also
     * needs tile 9 on both sides while facing 2 or 3, or above and below while facing 0 or 1. It
     * reads the static probes, so call it right after this unit's tile pass.
     */
    private boolean canEnterGoal()
    {
        if(capturedBy != null || player.hasExtraFlag(0x10000))
        	return false;
        
        if((guardCountA == 9 && guardCountB == 9 && (facing == 2 || facing == 3)) || (sideA == 9 && killCount == 9 && (facing == 0 || facing == 1)))            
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
        int tileTA = -1;
        int tileTB = -1;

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
        if(isFlying() && state == 101 && (facing == 0 || facing == 1))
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
                guardCountA = scanTiles(true, leftTile, topTile, bottomTile);
            else if(velX > 0)
                guardCountB = scanTiles(true, rightTile, topTile, bottomTile);
            else if(velY < 0)
                sideA = scanTiles(false, topTile, leftTile, rightTile);
            else if(velY > 0)
                killCount = scanTiles(false, bottomTile, leftTile, rightTile);
            else
                return;
        } else
        {
            // minZ + maxZ >> 1 is (minZ + maxZ) / 2, because + binds tighter than >>. With minZ =
            // 10 and maxZ = 34, tile row 22 / 12 = 1 is probed.
            guardCountA = tileAt(minX / 12, (minZ + maxZ >> 1) / 12);
            guardCountB = tileAt(maxX / 12, (minZ + maxZ >> 1) / 12);
            sideA = tileAt((minX + maxX >> 1) / 12, minZ / 12);
            tileTA = tileAt((minX + 6) / 12, minZ / 12);
            tileTB = tileAt((maxX - 6) / 12, minZ / 12);
            killCount = tileAt((minX + maxX >> 1) / 12, maxZ / 12);
            tileBL = tileAt((minX + 6) / 12, maxZ / 12);
            tileBR = tileAt((maxX - 6) / 12, maxZ / 12);
            tileDownFar = tileAt((minX + maxX >> 1) / 12, maxZ / 12 - 1);
            // Reset each pass so only the probes of the current vertical direction hold a tile
            // code. -1 means not probed.
            repairTime = -1;
            reloadTime = -1;
            rightStatus = -1;
            ammoCount = -1;
            if(isFlying())
            {
                if(velY > 0)
                {
                    ammoCount = tileAt(posX2, maxZ / 12);
                    rightStatus = tileAt(posX2, maxZ / 12);
                } else
                if(velY < 0)
                {
                    reloadTime = tileAt(posX2, minZ / 12);
                    repairTime = tileAt(posX2, minZ / 12);
                }
            }
        }
        
        /* Captured units are only checked in state 101 */
        if(capturedBy != null && state != 101)
            return;
        
        /* Handle horizontal tile checks */
        if(velX != 0)
        {
            if(isFlying() || isStructure())
            {
                if(state != 101)
                {
                    if(((guardCountA == 2 || guardCountA == 9)) && velX < 0 || (guardCountB == 2 || guardCountB == 9) && velX > 0)
                    {
                        if(velX < 0)
                        	posX += MathUtil.toFixed(12 - minX % 12 - 1);
                        else
                        	posX -= MathUtil.toFixed(maxX % 12);
                        velX = 0;
                    }
                } else
                if(guardCountA == 2 && animator.getFrame() > -1)
                {
                    // In state 101 the left snap adds 5 extra pixels. Both sides act only once the
                    // animator reports a frame above -1.
                    posX += MathUtil.toFixed(12 - minX % 12 + 5);
                    velX = 0;
                } else
                if(guardCountB == 2 && animator.getFrame() > -1)
                {
                    posX -= MathUtil.toFixed(maxX % 12);
                    velX = 0;
                }
            } else
            {
                if(velX < 0)
                {
                    if(guardCountA == 2)
                    {
                        posX += MathUtil.toFixed(12 - minX % 12 - 1);
                        velX = 0;
                    }
                } else
                {
                    if(guardCountB == 2)
                    {
                        posX -= MathUtil.toFixed(maxX % 12);
                        velX = 0;
                    }
                }
            }
        }
        /* Handle vertical tile checks */
        if(velY != 0)
        {
            if(isFlying() || isStructure())
            {
                if(state != 101)
                {
                    if(((killCount == 2 || killCount == 9) || (tileBL == 2 || tileBL == 9) || (tileBR == 2 || tileBR == 9)) && velY > 0)
                    {
                    	posY -= MathUtil.toFixed(maxZ % 12);
                        velY = 0;
                    } else if((sideA == 2 || sideA == 9 || sideA == 5) || (tileTA == 2 || tileTA == 9) || (tileTB == 2 || tileTB == 9))
                    {
                        if(velY < 0)
                        {
                            // Tile 9 above snaps one pixel less than other ceiling codes.
                            if(sideA == 9 || reloadTime == 9 || repairTime == 9)
                            	posY += MathUtil.toFixed(12 - minZ % 12 - 1);
                            else
                            	posY += MathUtil.toFixed(12 - minZ % 12);
                            velY = 0;
                        }
                    }
                } else
                if(sideA == 2 && animator.getFrame() > -1)
                {
                    posY += MathUtil.toFixed(12 - minZ % 12);
                    velY = 0;
                } else
                if(killCount == 2 && animator.getFrame() > -1)
                {
                    posY -= MathUtil.toFixed(maxZ % 12);
                    velY = 0;
                }
            } else
            {
                if(velY < 0)
                {
                    if(sideA == 2)
                    {
                        posY += MathUtil.toFixed(12 - minZ % 12 - 1);
                        velY = 0;
                    }
                } else
                {
                    if(killCount == 2)
                    {
                        posY -= MathUtil.toFixed(maxZ % 12);
                        velY = 0;
                    }
                }
            }
        }
        
        /* Enter the goal once it has been reached */
        if(canEnterGoal() && state != 21 && (isAnimationDone() && kind == player.kind || hasExtraFlag(0x2000) || state == 0))
        {
            lastActionTime = System.currentTimeMillis();
            clearExtraFlag(0x2000);
            setStateKey(393216, 21);
            sendCommand(58, facing, 2);
            stop();
        }
    }

    /**
     * Returns 2 at the first blocking tile along the edge, else -1. Kind 57 moving up is also
     * stopped by tile 5. An empty range, where iter > iterTo, gives -1.
     */
    private final int scanTiles(boolean checkX, int staticVal, int iter, int iterTo)
    {
        for(int pos = iter; pos <= iterTo; pos++)
        {
            int tile;
            if(checkX)
                tile = tileAt(staticVal, pos);
            else
                tile = tileAt(pos, staticVal);
            if(tile == 2 || tile == 9 || kind == 57 && tile == 5 && velY < 0)
                return 2;
        }

        return -1;
    }

    private void snapToRoad()
    {
        int tileX = MathUtil.fromFixed(posX) / 12;
        int minX = bounds[0];
        // The side probes sit a quarter of the box height down. With bounds[1] = 0 and bounds[3] =
        // 48, minZ is 12.
        int minZ = bounds[1] + (bounds[3] - bounds[1] >> 2);
        int maxX = bounds[2];
        int maxZ = bounds[3];
        guardCountA = tileAt(minX / 12, minZ / 12);
        guardCountB = tileAt(maxX / 12, minZ / 12);
        sideA = tileAt(tileX, minZ / 12);
        killCount = tileAt(tileX, maxZ / 12);
        int tileL = tileAt(bounds[0] / 12 + 1, minZ / 12);
        int tileR = tileAt(bounds[2] / 12 - 1, minZ / 12);
        // When kind 36 sees the same tile on both sides, only one side is kept, chosen by facing,
        // so it is never pushed both ways.
        if(kind == 36 && guardCountA == guardCountB && guardCountA != -1)
            if(facing != 2 && facing != 4 && facing != 6)
                guardCountA = -1;
            else
                guardCountB = -1;
        // If the next tile inward is also solid, the unit moves a whole tile. Otherwise it moves
        // just past the edge.
        if(guardCountA == 2)
            if(tileL == 2)
                posX += MathUtil.toFixed(12);
            else
                posX += MathUtil.toFixed(12 - minX % 12);
        else
        if(guardCountB == 2)
            if(tileR == 2)
                posX -= MathUtil.toFixed(12);
            else
                posX -= MathUtil.toFixed(maxX % 12);
        // Keeps the box within the screen's vertical span. The top check wins, because it returns
        // before the bottom check.
        if(bounds[1] < cameraY)
        {
            posY += MathUtil.toFixed(cameraY - bounds[1]);
            return;
        }
        if(bounds[3] > Config.SCREEN_HEIGHT + cameraY)
            posY -= MathUtil.toFixed(bounds[3] - (Config.SCREEN_HEIGHT + cameraY));
    }

    private static byte[] buffer;
    private static int[] lockedX;
    private static int[] lockedY;
    private static int[] dirCounts = new int[60];
    private static Registry registry;

    private int computeTurn()
    {
        updateBounds();
        int yOffs = 0;
        int minZ = bounds[1];
        // The box bottom plus one pixel, so the probe reads the tile being stood on.
        int maxZ = bounds[3] + 1;
        adjusted = false;
        isScaled = false;
        if(velY != 0)
            isScaled = true;

        sideA = tileAt(MathUtil.fromFixed(posX) / 12, minZ / 12);
        tileUpNext = tileAt(MathUtil.fromFixed(posX) / 12, minZ / 12 + 1);
        killCount = tileAt(MathUtil.fromFixed(posX) / 12, maxZ / 12);
        tileDownFar = tileAt(MathUtil.fromFixed(posX) / 12, maxZ / 12 - 1);
        coinCount = tileAt(MathUtil.fromFixed(posX) / 12, maxZ / 12 + 1);
        ammoCount = tileAt(MathUtil.fromFixed(posX) / 12 - 1, maxZ / 12);
        rightStatus = tileAt(MathUtil.fromFixed(posX) / 12 + 1, maxZ / 12);
        // The player with cooldown2 at 0x20000 gets no floor following unless moving down. The
        // probes above are still refreshed.
        if(this == Cleanup.player && cooldown2 == 0x20000 && velY <= 0)
            return 0;
        // Codes 4, 8 and 9 under the feet are not followed here. If the tiles above are also solid
        // the unit is not lifted. Otherwise a solid tile one row up becomes the floor and yOffs
        // grows by 12.
        if(killCount >= 1 && killCount != 8 && killCount != 4 && killCount != 9)
        {
            yOffs = maxZ % 12;
            if(sideA >= 1 && tileUpNext >= 1 && sideA != 8)
            {
                isScaled = false;
            } else
            if(tileDownFar >= 1 && sideA != 8)
            {
                yOffs += 12;
                coinCount = killCount;
                killCount = tileDownFar;
                isTurning = false;
            }
            adjusted = true;
            int ccMod = posX2 % 12;
            if(killCount >= 11 && killCount <= 14)
            {
                // hCC is half the pixel column within the tile, from 0 to 5. With posX2 = 30,
                // ccMod is 6 and hCC is 3. Tile 11 then gives yOffs -= 3, tile 12 -= 9, tile 13 -=
                // 9 and tile 14 -= 3.
                int hCC = posX2 % 12 >> 1;
                if(killCount == 11)
                    yOffs -= hCC;
                else
                if(killCount == 12)
                    yOffs -= hCC + 6;
                else
                if(killCount == 13)
                    yOffs -= (6 - hCC) + 6;
                else
                if(killCount == 14)
                    yOffs -= 6 - hCC;
                isTurning = false;
                isScaled = true;
            } else
            if(killCount == 5 && velY >= 0)
            {
                // This equals yOffs -= ccMod. Tile 5 follows the column and tile 6 the mirrored 12
                // - ccMod, but only while not moving up.
                yOffs -= 12 - (12 - ccMod);
                isScaled = true;
                isTurning = false;
            } else
            if(killCount == 6 && velY >= 0)
            {
                yOffs -= 12 - ccMod;
                isScaled = true;
                isTurning = false;
            }
        }
        // With no tile under the feet, a neighbouring slope moves the unit at once by adding to
        // posY here. The branches above only return yOffs for moveStep to apply. For example, maxZ
        // = 47 and posX2 = 30 beside tile 5 give 12 - 11 + 6 = 7.
        if(killCount == -1 && cooldown2 != 0x20000)
            /* Step onto adjacent slope tiles */
            if(ammoCount == 5)
            {
                adjusted = true;
                yOffs = 12 - maxZ % 12 + posX2 % 12;
                posY += MathUtil.toFixed(yOffs);
            } else
            if(rightStatus == 6)
            {
                adjusted = true;
                yOffs = 12 - maxZ % 12 + (12 - posX2 % 12);
                posY += MathUtil.toFixed(yOffs);
            } else
            if(rightStatus == 13)
            {
                adjusted = true;
                yOffs = 12 - maxZ % 12 + (12 - posX2 % 12 >> 1);
                posY += MathUtil.toFixed(yOffs);
            } else
            if(ammoCount == 12)
            {
                adjusted = true;
                yOffs = 12 - maxZ % 12;
                posY += MathUtil.toFixed(yOffs);
            }
        return yOffs;
    }

    private void moveStep(boolean doTurn)
    {
        // computeTurn may clear this, which skips the push-out below for this step.
        isTurning = true;
        int yOffs = computeTurn();
        int maxZ = 0;
        int maxX = 0;
        int minZ = bounds[1];
        int minX = 0;
        blockedLeft = false;
        blockedRight = false;
        // Reset to 0 so the loop keeps the highest tile code on each side. The loop stops at the
        // first row that blocks.
        guardCountA = 0;
        guardCountB = 0;
        if(isScaled)
        {
            // A solid floor lifts the unit by the offset unless cooldown2 is 0x30000. Otherwise a
            // ceiling tile other than 1 and 3 pushes it down below that tile.
            if(killCount >= 1 && cooldown2 != 0x30000)
                posY -= MathUtil.toFixed(yOffs);
            else
            if(sideA >= 1 && sideA != 1 && sideA != 3)
                posY += MathUtil.toFixed(12 - minZ % 12 + 1);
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
            if((tileL = tileAt(minX / 12, tz)) > guardCountA)
            {
                guardCountA = tileL;
                // Tile 1, tile 8 and the codes accepted by isAnyType never block sideways.
                if(guardCountA >= 1 && !isAnyType(guardCountA) && guardCountA != 1 && guardCountA != 8)
                    blockedLeft = true;
            }
            if(kind == 2 && tileL == 2)
                blockedLeft = true;
            int tileR;
            if((tileR = tileAt(maxX / 12, tz)) > guardCountB)
            {
                guardCountB = tileR;
                if(guardCountB >= 1 && !isAnyType(guardCountB) && guardCountB != 1 && guardCountB != 8)
                    blockedRight = true;
            }
            if(kind == 2 && tileR == 2)
                blockedRight = true;
            if(blockedLeft || blockedRight)
                break;
        }
        
        if(isTurning)
        {
            // When both sides or neither side are blocked, both flags end cleared. A unit wedged
            // between walls is then pushed neither way, and canMoveAlong returns false.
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
                    posX += MathUtil.toFixed(12 - (minX + 12) % 12 - 1);
                    computeTurn();
                    // A linked kind 8 unit is shifted by the same amount.
                    if(linkedUnit != null && linkedUnit.kind == 8)
                        linkedUnit.posX += MathUtil.toFixed(12 - (minX + 12) % 12 - 1);
                } else
                {
                    posX -= MathUtil.toFixed(maxX % 12);
                    computeTurn();
                    if(linkedUnit != null && linkedUnit.kind == 8)
                        linkedUnit.posX -= MathUtil.toFixed(maxX % 12);
                }
            } else
            if(blockedRight)
            {
                posX -= MathUtil.toFixed(maxX % 12);
                computeTurn();
                if(linkedUnit != null && linkedUnit.kind == 8)
                    linkedUnit.posX -= MathUtil.toFixed(maxX % 12);
            } else
            {
                posX += MathUtil.toFixed(12 - (minX + 12) % 12 - 1);
                computeTurn();
                if(linkedUnit != null && linkedUnit.kind == 8)
                    linkedUnit.posX += MathUtil.toFixed(12 - (minX + 12) % 12 - 1);
            }
        }
        updateBounds();
    }

    /**
     * Returns true when the side the unit moves toward is blocked. When still, flag 0x1 selects
     * the left side.
     */
    private boolean canMoveAlong()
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
        // lockedX holds the start tile and lockedY the goal tile, both relative to the camera's
        // tile.
        lockedX[0] = src.posX2 / 12 - cameraX / 12;
        lockedX[1] = src.posY2 / 12 - cameraY / 12;
        lockedY[0] = dstX / 12 - cameraX / 12;
        lockedY[1] = dstY / 12 - cameraY / 12;
        // Facings 4 to 7 are caught by the first two branches, so only facings 2 and 3 reach the
        // horizontal nudges.
        if(hint != null)
            if(hint.facing == 0 || hint.facing == 4 || hint.facing == 5)
            {
                lockedY[1]++;
                if(lockedY[1] > 19)
                    lockedY[1] = 19;
            } else
            if(hint.facing == 1 || hint.facing == 6 || hint.facing == 7)
            {
                lockedY[1]-= 2;
                if(lockedY[1] < 0)
                    lockedY[1] = 0;
            } else
            if(hint.facing == 2 || hint.facing == 4 || hint.facing == 6)
            {
                lockedY[0]++;
                if(lockedY[0] > 14)
                    lockedY[0] = 14;
            } else
            if(hint.facing == 3 || hint.facing == 5 || hint.facing == 7)
            {
                lockedY[0]--;
                if(lockedY[0] < 0)
                    lockedY[0] = 0;
            }
        // The goal is clamped to the 15 by 20 grid whether or not a hint moved it.
        if(lockedY[0] >= 15)
            lockedY[0] = 14;
        else
        if(lockedY[0] < 0)
            lockedY[0] = 0;
        if(lockedY[1] >= 20)
            lockedY[1] = 19;
        else
        if(lockedY[1] < 0)
            lockedY[1] = 0;
        // When start and goal share a tile, lastDirection becomes -1 and no search runs.
        if(lockedX[0] == lockedY[0] && lockedX[1] == lockedY[1])
        {
            lastDirection = -1;
            return;
        }

        registry.setGrid(15, 20, buffer, mapParamA, mapParamB, gridRadius, gridSize);
        registry.findPath(lockedX[0], lockedX[1], src.facing, lockedY[0], lockedY[1]);
        lastDirection = registry.getPathLength();
        if(lastDirection != -1)
        {
            // Steps are stored as absolute tile pairs in dirCounts, which has room for 30 steps.
            for(int node = 0; node < lastDirection; node++)
            {
                dirCounts[node << 1] = registry.getStepX(node) + cameraX / 12;
                dirCounts[(node << 1) + 1] = registry.getStepY(node) + cameraY / 12;
            }

        }
    }

    /**
     * lastDirection indexes the current waypoint and counts down. Returns true once the last
     * waypoint is reached or the unit has stopped. Steering aims at the next tile's centre, tile *
     * 12 + 6.
     */
    private boolean followPath()
    {
        boolean hasArrived = false;
        int curX = posX2;
        int curY = posY2;
        int dsX = lastDirection;
        int dsY = curY;
        int dsZ = curX;
        if(dsX >= 0)
        {
            int sX = dsZ / 12;
            int sY = dsY / 12;
            if(sX == dirCounts[dsX << 1] && sY == dirCounts[dsX << 1 | 1])
                hasArrived = true;
        }
        if(hasArrived)
        {
            if(--lastDirection == -1)
                return true;
            int dx = MathUtil.toFixed(dirCounts[lastDirection << 1] * 12 + 6 - posX2);
            int dy = MathUtil.toFixed(dirCounts[(lastDirection << 1) + 1] * 12 + 6 - posY2);
            int dist = combineHeights(dx, dy);
            // Scales the offset to WALK_SPEED using the distance from combineHeights.
            velX = Config.WALK_SPEED * dx / dist;
            velY = Config.WALK_SPEED * dy / dist;
            facing = compareDirection(velX, velY);
            sendCommand(8, facing, 0);
            if(isStructure())
                counters[3] = facing;
        } else
        if(velX == 0 && velY == 0)
            return true;
        return false;
    }

    private void moveTo(Cleanup anotherCleanup, int animIndex)
    {
        moveTo(anotherCleanup, animIndex, 0, 0);
    }

    /**
     * attackTarget is one static marker shared by all units, and its facing holds the owner's
     * frame. A marker already attached (facing >= 0) is not moved when animIndex is non-negative;
     * only its params change.
     */
    private void moveTo(Cleanup anotherCleanup, int animIndex, int yOffset, int extraFlags)
    {
        if(attackTarget != null && attackTarget.posY2 != anotherCleanup.bounds[1])
        {
            // The cast to short keeps only the low 16 bits of each coordinate.
            attackTarget.params[2] = (short)anotherCleanup.posX2;
            attackTarget.params[3] = (short)anotherCleanup.posY2;
        }
        if(attackTarget != null && attackTarget.facing >= 0 && animIndex >= 0)
            return;            
        else
        {
            if(attackTarget == null)
                attackTarget = makeUnit(15, animIndex, anotherCleanup.posX2, anotherCleanup.bounds[1], 0, 0, 0);
            // 0x800 marks a detached marker, so its animation restarts only when it is reattached.
            if(attackTarget.hasFlag(0x800))
                attackTarget.playAnimation(animIndex, 0);
            attackTarget.setPosition(anotherCleanup.posX, MathUtil.toFixed(anotherCleanup.bounds[1] + yOffset));
            attackTarget.setExtraFlag(extraFlags);
            attackTarget.linkedUnit = anotherCleanup;
            attackTarget.facing = frame;
            attackTarget.attachOffset = yOffset;
            attackTarget.clearFlag(0x800);
            return;
        }
    }

    /**
     * Detaches only when the stored frame matches this unit's, leaving another unit's marker in
     * place.
     */
    private void clearTarget()
    {
        if(attackTarget != null && attackTarget.facing == frame)
        {
            attackTarget.linkedUnit = null;
            attackTarget.facing = -1;
            attackTarget.setFlag(0x800);
            attackTarget.clearExtraFlag(-1);
        }
    }
}
