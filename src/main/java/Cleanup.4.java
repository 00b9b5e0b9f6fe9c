final class Cleanup implements Config {
    public static int delay;
    private int flags2;
    private int state;
    private static boolean paused;
    private static boolean muted;
    private static boolean active2;
    private static boolean debugView;
    private static boolean active3;
    private int facing;
    public static long lastActionTime;
    private static int[][] history = new int[100][5];
    private static Cleanup activeUnit2;
    private static int pendingCounter;
    static int cameraY;
    static Cleanup focusSprite;
    static Cleanup activeUnit;
    private static Cleanup allyUnit;
    private static int killCount;
    private static boolean blockedRight;
    private static int[] lockedY;
    Cleanup nextUnit;
    static Cleanup firstUnit;
    int kind;
    int posX;
    int posY;
    int posX2;
    int posY2;
    private int velX;
    private int velY;
    int animFrame;
    int flags;
    short[] params;
    int[] counters;
    private int actionTimer;
    int frame;
    private long timer;
    private int attackCharge;
    AnimationPlayer animator;
    private int extraFlags;
    private int cooldown2 = 0;
    static Cleanup player;
    public static int ammo2;
    public static int coins;
    public static int bonusA;
    public static int bonusB;
    public static int exitX;
    public static int bombs;
    public static int ammoLeft;
    public static int keysFound;
    public Cleanup linkedUnit;
    private Cleanup capturedBy;
    private static int[] animCodes = {-1, 1, 7, 12, 0, 14, 0, 15, 0, 41};
    public static short lastKey;
    public static short[] buffer2 = new short[400];
    public static int removedTotal;
    public static short[] itemData = new short[10];

    private boolean handleEvent(int eventType, int eventId) {
        // For the player on event type 131072, extra flag 33554432 mirrors whether flags2 equals
        // 262144. It is set on a match and cleared otherwise.
        if (player == this && !isSimpleMode() && eventType == 131072) {
            if (flags2 == 262144) {
                setExtraFlag(33554432);
            } else {
                clearExtraFlag(33554432);
            }
        }

        switch (kind) {
            case 2:
                // Only event type 131072 with id 109 gets past this test to copy velX into
                // pendingCounter.
                if (eventType == 262144 && eventId == 20 && !isSimpleMode() || eventType != 131072 || eventId != 109) {
                    break;
                }
                pendingCounter = velX;
                break;
            case 6:
                if (eventId == 1008) {
                    makeOrder(params[13]);
                    break;
                }

                if (eventId == 1018) {
                    Cleanup target = this;
                    target.release(true);
                } else if (eventId == 1017) {
                    cooldown2 = 0;
                    Cleanup linked;
                    (linked = linkedUnit).release(true);
                    linkedUnit = null;
                } else if (eventType == 393216 && eventId == 1003) {
                    activeUnit2 = this;
                }
                break;
            case 8: {
                if (eventId != 1007 && eventId != 1010) {
                    break;
                }

                Cleanup target;
                // When no sprite matches params[7], activation is skipped but makeOrder(params[8])
                // still runs.
                if ((target = findSprite(params[7], false)) != null) {
                    target.activate();
                    target.animFrame = 100;
                    resortList(target);
                    if (target.kind == 6) {
                        // A kind-6 target records the frame of the unit that woke it.
                        target.counters[7] = frame;
                    }

                }

                makeOrder(params[8]);
                break;
            }
            case 10:
                if (eventType == 0 && eventId == 1001) {
                    attackCharge = 0;
                    if (animator.getSequence() == 7) {
                        if (ammo2 < 5) {
                            if (GameScreen.popup == null) {
                                (GameScreen.popup = new AnimationPlayer()).setSprite(GameScreen.uiSprites[12]);
                                GameScreen.popup.setSequence(6, 1);
                            }

                            // The popup appears even when isReady() is true; only the ammo gain is
                            // skipped.
                            if (!isReady()) {
                                ++ammo2;
                            }
                        }
                    } else if (animator.getSequence() == 12) {
                        if (GameScreen.popup == null && ammo2 < 5) {
                            (GameScreen.popup = new AnimationPlayer()).setSprite(GameScreen.uiSprites[12]);
                            GameScreen.popup.setSequence(6, 1);
                        }

                        if (!isReady()) {
                            ammo2 = 5;
                        }
                    } else if (animator.getSequence() == 14) {
                        timer = 50L;
                        ++exitX;
                    } else if (animator.getSequence() == 41) {
                        ++bombs;
                        ++ammoLeft;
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

                        ++keysFound;
                    }

                    animFrame = 150;
                    resortList(this);
                    // Only an unset counters[3] is filled, so the first recorded index is kept.
                    if (counters[3] <= 0) {
                        int idx;
                        // The scan starts at index 1, so the leading -1 never matches. The first
                        // equal entry wins: sequence 14 gives 5, and sequence 0 gives 4 rather
                        // than 6 or 8. If nothing matches, idx ends at 10 and counters[3] is left
                        // alone.
                        for (idx = 1; idx < animCodes.length && animCodes[idx] != animator.getSequence(); ++idx) {
                        }

                        if (idx < animCodes.length) {
                            counters[3] = idx;
                        }
                    }
                    break;
                }

                if (eventType == 0 && eventId == 1008) {
                    attackCharge = 0;
                    player.applyEffect(4, this);
                    Cleanup target = player;
                    target.setRunning(hasFlag(1));
                } else if (eventType == 0 && eventId == 1007) {
                    clearFlag(32);
                } else if (eventType == 0 && eventId == 1009) {
                    setFlag(32);
                }
                break;
            case 24:
                if (eventId == 1001) {
                    makeOrder(params[7]);
                    // buffer2 holds 400 entries, so lastKey must stay below 400 when this runs.
                    buffer2[lastKey++] = (short) frame;
                }
                break;
            case 26:
                if (eventId == 1000) {
                    timer = 3000L;
                } else if (eventId == 1008) {
                    makeOrder(params[10]);
                } else if (eventType == 393216 && eventId == 1003) {
                    activeUnit2 = this;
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
                    Cleanup target = this;
                    target.counters[0] = timeout;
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
                    // posY is derived from the new posY2 so the two stay in step.
                    posY2 = cameraY;
                    posY = Engine.encode(posY2);
                    animFrame = 150;
                    resortList(this);
                }
                break;
            case 39:
                if (eventType == 0 && eventId == 1001) {
                    Cleanup target = this;
                    target.release(true);
                }
                break;
            case 40: {
                Cleanup target;
                if (eventId == 1002 && (target = findSprite(this.params[9], false)) != null) {
                    target.activate();
                    target.animFrame = 100;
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
                    // While flag 4 is set, events 1015, 1013, 1007 and 1001 give animFrame 100 and
                    // any other event gives 101. The list is resorted either way.
                    if (eventId != 1015 && eventId != 1013 && eventId != 1007 && eventId != 1001) {
                        this.animFrame = 101;
                        resortList(this);
                    } else {
                        this.animFrame = 100;
                        resortList(this);
                    }
                }
                break;
            case 44:
                if (eventId == 1001) {
                    int tx = this.posX2;
                    int ty = this.posY2;
                    // A nonzero params[11] or params[12] replaces the unit's own posX2/posY2 as
                    // the saved position. Because both must be zero to fall back, an override of
                    // exactly (0, 0) cannot be expressed.
                    if (this.params[11] != 0 || this.params[12] != 0) {
                        tx = this.params[11];
                        ty = this.params[12];
                    }

                    // itemData holds 10 entries and removedTotal only grows here, so at most ten
                    // kind-44 units can record their frame.
                    itemData[removedTotal++] = (short) this.frame;
                    int yPos = ty;
                    int xPos = tx;
                    // Stores the checkpoint state in the save record
                    Engine.writeByte(GameScreen.saveData, 9, (byte) player.kind);
                    GameScreen.writeWord(GameScreen.saveData, 10, player.flags);
                    GameScreen.writeWord(GameScreen.saveData, 14, player.extraFlags);
                    Engine.writeByte(GameScreen.saveData, 18, (byte) ammo2);
                    GameScreen.writeShort(GameScreen.saveData, 21, (short) bonusA);
                    GameScreen.writeShort(GameScreen.saveData, 23, (short) bonusB);
                    GameScreen.writeShort(GameScreen.saveData, 25, (short) exitX);
                    GameScreen.writeInt(GameScreen.saveData, 27, GameScreen.levelTime);
                    GameScreen.writeInt(GameScreen.saveData, 28, keysFound);
                    GameScreen.writeInt(GameScreen.saveData, 29, bombs);
                    GameScreen.writeInt(GameScreen.saveData, 30, ammoLeft);
                    // The saved coordinates go through Engine.encode, like posY from posY2.
                    GameScreen.writeWord(GameScreen.saveData, 32, Engine.encode(xPos));
                    GameScreen.writeWord(GameScreen.saveData, 36, Engine.encode(yPos));
                    Engine.writeByte(GameScreen.saveData, 40, (byte) player.facing);
                    GameScreen.writeShort(GameScreen.saveData, 41, lastKey);

                    // buffer2 is written in full, two bytes per slot starting at offset 43,
                    // whatever lastKey is: slot 0 lands at 43, slot 1 at 45 and slot 399 at 841.
                    for (int slot = 0; slot < 400; ++slot) {
                        GameScreen.writeShort(GameScreen.saveData, 43 + (slot << 1), buffer2[slot]);
                    }

                    // Engine.save runs only after every field of saveData has been written.
                    Engine.save("Asterix", GameScreen.saveData);
                }
                break;
            case 50:
                if (eventId == 3002) {
                    makeOrder(params[7]);
                    allyUnit = null;
                }
                break;
            case 55:
                if (eventType == 393216 && eventId == 1003) {
                    activeUnit2 = this;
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
                        int tile;
                        chaseTarget(player.posX, player.posY, Config.moveSpeed, Engine.mapIndex(tile = Config.moveSpeed, GameScreen.frameTimeMs), -1, null);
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
                    makeOrder(params[14]);
                    break;
                }

                if (eventType == 393216 && eventId == 1003) {
                    activeUnit2 = this;
                    break;
                }
                break;
            default:
                break;
        }

        // Event 3002 releases any kind after its own case has run, so kind 50's makeOrder comes
        // first. linkedUnit is dropped here without being released.
        if (eventId == 3002) {
            linkedUnit = null;
            Cleanup target = this;
            target.release(true);
        }

        return true;
    }

    private boolean handleRelease(int eventType, int eventId) {
        switch (kind) {
            case 6:
            case 26:
            case 61:
                // activeUnit2 is cleared only while it still points here, so a unit that took it
                // over since is kept.
                if (flags2 == 393216 && state == 1003) {
                    if (activeUnit2 == this) {
                        activeUnit2 = null;
                    }
                }
                break;
            case 8:
                if (state == 1007) {
                    Cleanup target = this;
                    target.release(true);
                }
                break;
            case 55:
                // Kind 55 tests only state, not flags2.
                if (state == 1003) {
                    if (activeUnit2 == this) {
                        activeUnit2 = null;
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

    private boolean isRunning() {
        return hasFlag(1);
    }

    private static boolean isZero(int value) {
        if (value == 0) {
            return true;
        }
        return false;
    }

    private void setRunning(boolean running) {
        // Asking for the current running state does nothing.
        if (running == hasFlag(1)) {
            return;
        }

        if (running) {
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
     * killCount picks the vertical slope: 5 gives velX, 6 gives -velX, 11 or 12 give velX >> 1,
     * and 13 or 14 give -(velX >> 1). The shift rounds down, so 7 gives 3 and -7 gives -4.
     * Negative results are cut to 0, so the slope only ever adds downward speed. Any other value
     * gives no vertical speed.
     */
    private void updateVelocity() {
        if (killCount == 5) {
            setVelocityX(velX);
            setVelocityY(velX);
            if (velY < 0) {
                velY = 0;
            }
        } else if (killCount == 6) {
            setVelocityX(velX);
            setVelocityY(-velX);
            if (velY < 0) {
                velY = 0;
            }
        } else if (killCount == 11 || killCount == 12) {
            setVelocityX(velX);
            setVelocityY(velX >> 1);
            if (velY < 0) {
                velY = 0;
            }
        } else if (killCount == 14 || killCount == 13) {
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
}
