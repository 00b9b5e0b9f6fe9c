final class Cleanup implements Config {
    private static int attackCooldown = 0;
    public static boolean cameraLocked = false;
    public static int gameMode = 0;
    public static int delay = 0;
    private static int attackOffset = 0;
    private static int lastSlot = 0;
    private int flags2;
    private int state;
    private int actionFlags;
    private int moveSpeedY;
    public int[] stateTable;
    private int offsetX;
    private int offsetY;
    private int frameCounter;
    private static int scratchX = 0;
    private static int scratchY = 0;
    private static boolean paused = false;
    private static boolean muted = false;
    private static boolean active2 = false;
    private static boolean debugView = false;
    private static boolean active3 = false;
    private int facing;
    public static long lastActionTime = 0;
    private static int[][] history = new int[100][5];
    private static int pendingCounter = 0;
    static int cameraX = 0;
    static int cameraY = 0;
    static Cleanup focusSprite;
    static Cleanup activeUnit;
    private static boolean adjusted = false;
    private static boolean blockedLeft = false;
    Cleanup nextUnit;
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
    int[] stats;
    private int actionTimer;
    int frame;
    private int maxSpeedX;
    private int maxSpeedY;
    private long timer;
    int ammo;
    AnimationPlayer animator;
    public static Cleanup altTemplate;
    static Cleanup player;
    public Cleanup linkedUnit;
    private Cleanup capturedBy;
    private static Cleanup controlledUnit;
    private static int[] classRemap = {-1, 2, 8, 13, 0, 31, 32, 16, 0, 42};
    public int[] bounds = null;
    private int[] hitBox;
    private int[] attackBox;
    private int[] boundsTemp;

    private static int scaleByLevel(int level) {
        return Engine.scaleTime(level, GameScreen.frameTimeMs);
    }

    /**
     * Kinds 61 and 6 clear actionTimer each time they are drawn.
     */
    private void finishAnimation() {
        if (kind == 61 || kind == 6) {
            actionTimer = 0;
        }
        animator.draw();
    }

    public static void resetPickup() {
        gameMode = 0;
        delay = 0;
        cameraLocked = false;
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
            // With no controlled unit, both offsets fall back by 5 per frame. While one is
            // controlled they grow by 5 up to 20, so a full swing takes four frames.
            if (controlledUnit == null) {
                if (attackOffset > 0) {
                    attackOffset -= 5;
                }
                if (lastSlot > 0) {
                    lastSlot -= 5;
                }
            }
            if (linkedUnit != null) {
                if (params[7] == 1) {
                    if (controlledUnit == this && !hasExtraFlag(1)) {
                        int ownX = posX2;
                        int ownY = posY2;
                        int tgtX = linkedUnit.posX2;
                        int tgtY = linkedUnit.posY2;
                        int color1 = 1708814;
                        int color2 = 7030815;
                        int color3 = 10649655;
                        int color4 = 14993258;
                        int yTmp = tgtY;
                        int xTmp = tgtX;
                        int yOwn = ownY;
                        int[][] edges;
                        (edges = new int[2][4])[0][0] = ownX;
                        edges[1][0] = yOwn;
                        edges[0][1] = xTmp;
                        edges[1][1] = yTmp;
                        int lineEnd = Engine.lineLength(edges[1][0], edges[1][1]);
                        if (attackOffset < 20) {
                            attackOffset += 5;
                        }
                        if (lastSlot < 20) {
                            lastSlot += 5;
                        }
                        if (altTemplate.animator.getSequence() == 71) {
                            edges[0][2] = Engine.worldToScreen(altTemplate.posX);
                            // This keeps altTemplate's screen y plus the offset from passing
                            // lineEnd. With y 100, lineEnd 110 and offset 20, the offset becomes
                            // 10.
                            if (Engine.worldToScreen(altTemplate.posY) + attackOffset > lineEnd) {
                                attackOffset = lineEnd - Engine.worldToScreen(altTemplate.posY);
                            }
                            edges[1][2] = Engine.worldToScreen(altTemplate.posY) + attackOffset + 24;
                        }
                        int[] order = Engine.sortIndices(edges[0]);

                        for (int k1 = 0; k1 < 3; k1++) {
                            if (edges[0][order[k1]] != 0) {
                                drawOutlinedLine(edges[0][order[k1]], edges[1][order[k1]],
                                        edges[0][order[k1 + 1]], edges[1][order[k1 + 1]], color4, color3, color2);
                            }
                        }
                    } else {
                        drawOutlinedLine(posX2, posY2, linkedUnit.posX2, linkedUnit.posY2, 14993258, 10649655, 7030815);
                    }
                }

                if (linkedUnit.kind == 54) {
                    drawOutlinedLine(posX2, posY2, linkedUnit.posX2, linkedUnit.posY2 + 10, 16777215, 13158600, 8224125);
                }
            }
        } else {
            Cleanup other;
            if (kind == 20 && params[6] > 0 && params[9] == 1 && (other = findSprite(params[6], false)) != null) {
                drawOutlinedLine(posX2, posY2, other.posX2, other.posY2, 16777215, 16777215, 16777215);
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
        // also mirrors velX in setState.
        animator.frame &= ~3;
        animator.frame |= flags & 3;
        animator.setPosition(posX2 - cameraX, posY2 - cameraY + 24);
        // Each case starts from palette 0, so no tint is carried over from the previous frame.
        animator.getSprite().setPalette(0);
        switch (kind) {
            case 0:
                // stats[0] tints the shared UI sprite only for this draw. The palette is reset so
                // other users of that sprite are not tinted.
                if (stats[0] > 0) {
                    GameScreen.uiSprites[params[7]].setPalette(stats[0]);
                    finishAnimation();
                    GameScreen.uiSprites[params[7]].setPalette(0);
                    break;
                }

                if (params[7] == 4 && GameScreen.eventCode == 15) {
                    GameScreen.uiSprites[4].setMode(0);
                    GameScreen.uiSprites[4].setPalette(1);
                } else if (params[7] == 16 && GameScreen.eventCode > 2) {
                    actionTimer = 60;
                }

                finishAnimation();
                break;
            case 1:
                // Flag 128 flashes the palette each frame while ammo counts down, then clears
                // itself at 0. While frozen, the count does not drop.
                if (hasExtraFlag(128)) {
                    if (ammo > 0) {
                        if (!GameScreen.frozen) {
                            --ammo;
                        }

                        animator.getSprite().setPalette(ammo % 2);
                    } else {
                        clearExtraFlag(128);
                        animator.getSprite().setPalette(0);
                    }
                } else if (hasExtraFlag(256) && state != 54) {
                    if (ammo > 0) {
                        if (!GameScreen.frozen) {
                            --ammo;
                        }
                    } else {
                        clearExtraFlag(256);
                    }

                    // blink: skip drawing on some frames
                    if (ammo >= 0 && ammo % 5 > 3) {
                        break;
                    }
                } else {
                    animator.getSprite().setPalette(0);
                }
                if (animator.getSequence() == 71) {
                    // The vertical shift is undone after drawing, so animator.y does not drift
                    // across frames.
                    animator.y += lastSlot;
                    finishAnimation();
                    animator.y -= lastSlot;
                    break;
                }
                finishAnimation();
                break;
            case 2:
                if (hasExtraFlag(128)) {
                    if (ammo > 0) {
                        if (!GameScreen.frozen) {
                            --ammo;
                        }

                        animator.getSprite().setPalette(ammo % 3);
                    } else {
                        clearExtraFlag(128);
                        animator.getSprite().setPalette(0);
                    }
                } else if (hasExtraFlag(256) && state != 54) {
                    if (ammo > 0) {
                        if (!GameScreen.frozen) {
                            --ammo;
                        }
                    } else {
                        clearExtraFlag(256);
                    }

                    // blink: skip drawing on some frames
                    if (ammo >= 0 && ammo % 5 > 3) {
                        break;
                    }
                }
                if (animator.getSequence() == 71) {
                    animator.y += attackOffset;
                    finishAnimation();
                    animator.y -= attackOffset;
                } else {
                    finishAnimation();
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

                finishAnimation();
                break;
            case 10:
                finishAnimation();
                break;
            case 15:
                if (hasExtraFlag(6)) {
                    int sx = player.posX2 - cameraX;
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
                    finishAnimation();
                }
                break;
            case 23:
                finishAnimation();
                break;
            case 28:
                finishAnimation();
                drawHealthBar();
                break;
            case 33:
                if (state == 1006 || state == 1007 || state == 1008) {
                    finishAnimation();
                    break;
                }

                if (state == 1011 || state == 1000 || state == 1004 || state == 1010) {
                    finishAnimation();
                    break;
                }

                if (params[9] == 2) {
                }
                break;
            case 36:
                if (hasExtraFlag(256)) {
                    if (!GameScreen.frozen) {
                        --ammo;
                    }

                    // ammo may pass below zero before the flag clears. Java's % keeps the sign, so
                    // the frame at -1 is not drawn.
                    if (ammo % 5 > 1) {
                        finishAnimation();
                    }

                    if (ammo < 0) {
                        clearExtraFlag(256);
                    }
                } else {
                    if (ammo > 0) {
                        if (!GameScreen.frozen) {
                            --ammo;
                        }
                    } else {
                        clearExtraFlag(128);
                    }

                    finishAnimation();
                }
                break;
            case 39:
                if (state != 1002) {
                    finishAnimation();
                }
                break;
            case 41:
                finishAnimation();
                // The clip is reset to the full screen for whatever is drawn next.
                Engine.graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                Cleanup lg;
                if (hasExtraFlag(2) && (lg = findSprite(params[7], false)) != null) {
                    // The timer is truncated to int. When it is 0 in state 1002 or 1016, params[8]
                    // is used instead.
                    int timerVal = (int) lg.timer;
                    gameMode = timerVal;
                    if (timerVal == 0 && (lg.state == 1002 || lg.state == 1016)) {
                        gameMode = lg.params[8];
                    }

                    delay = lg.params[8];
                }

                if (state == 1011 && player.state == 47) {
                    drawHealthBar();
                }
                break;
            case 50:
                if (state == 1001 && stats[4] > 0) {
                    stats[4] -= 5;
                    if (stats[4] < 0) {
                        stats[4] = 0;
                    }

                    animator.setPosition(posX2 - cameraX, posY2 - cameraY - stats[4]);
                }

                finishAnimation();
                break;
            default:
                finishAnimation();
        }

        // The player's animation advances only when the decremented cooldown is a multiple of 4.
        // From a cooldown of 8 it advances at 4 and 0, so it plays at quarter speed. Other units
        // never touch attackCooldown.
        if (animator != null && !GameScreen.frozen && (attackCooldown <= 0 || player != this || --attackCooldown % 4 == 0)) {
            animator.advance(Engine.timeStep);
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

            if (isSimpleMode() && boundsTemp != null) {
                Engine.graphics.setColor(65535);
                Engine.graphics.drawRect(boundsTemp[0] - cameraX, boundsTemp[1] - cameraY, boundsTemp[2] - boundsTemp[0], boundsTemp[3] - boundsTemp[1]);
                inner = new int[4];
                // The inner rectangle is inset by a sixth on each side, so a width of 60 leaves
                // 40.
                int dx = (boundsTemp[2] - boundsTemp[0]) / 6;
                int dy = (boundsTemp[3] - boundsTemp[1]) / 6;
                inner[0] = boundsTemp[0] + dx;
                inner[1] = boundsTemp[1] + dy;
                inner[2] = boundsTemp[2] - dx;
                inner[3] = boundsTemp[3] - dy;
                Engine.graphics.drawRect(inner[0] - cameraX, inner[1] - cameraY, inner[2] - inner[0], inner[3] - inner[1]);
            }

            Engine.graphics.setColor(16711680);
            if (attackBox != null) {
                Engine.graphics.drawRect(attackBox[0] - cameraX, attackBox[1] - cameraY, attackBox[2] - attackBox[0], attackBox[3] - attackBox[1]);
            }

            if (maxSpeedX != 0 && maxSpeedY != 0) {
                Engine.graphics.setColor(-1);
                Engine.graphics.drawArc(posX2 - cameraX - maxSpeedX, posY2 - (bounds[3] - bounds[1]) / 2 - cameraY - maxSpeedX, maxSpeedY, maxSpeedY, 0, 360);
            }

            if (kind == 6) {
                Engine.graphics.setColor(0);
                Engine.graphics.drawRect(params[2] - cameraX - stats[2], posY2 - cameraY - 30, stats[2] << 1, 30);
                Engine.graphics.setColor(65535);
                Engine.graphics.drawRect(params[7] - cameraX, posY2 - cameraY - 30, params[8] - params[7], 30);
                Engine.graphics.setColor(16711680);
                Cleanup self = this;
                if (hasFlag(1)) {
                    Engine.graphics.drawRect(posX2 - cameraX - 60, posY2 - cameraY - 12, 60, 12);
                } else {
                    Engine.graphics.drawRect(posX2 - cameraX, posY2 - cameraY - 12, 60, 12);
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
        Engine.fillInner(barX + 1, barY + 1, 47, 6);
        Engine.setDrawColor(16273920);
        Engine.fillInner(barX + 1, barY + 1, (filled * 48 / 10000) - 1, 6);

    }

    /**
     * The line is drawn three times, offset by one pixel up-left and down-right, with c1 on top
     * and c3 below. Coordinates are world positions, so the camera is subtracted here.
     */
    private static void drawOutlinedLine(int x1, int y1, int x2, int y2, int c1, int c2, int c3) {
        Engine.graphics.setColor(c1);
        Engine.graphics.drawLine(x1 - cameraX - 1, y1 - cameraY - 1, x2 - cameraX - 1, y2 - cameraY - 1);
        Engine.graphics.setColor(c2);
        Engine.graphics.drawLine(x1 - cameraX, y1 - cameraY, x2 - cameraX, y2 - cameraY);
        Engine.graphics.setColor(c3);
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
        if (flags2 == 43646976) {
            playAnimation(0, 2);
            return;
        }
        int anim;
        // The top bit of options requests an explicit animation held in the low 31 bits. Entry
        // option bit 2 turns off the per-class variants.
        if ((options & 0x80000000) != 0) {
            anim = options & 0x7fffffff;
        } else if ((stateTable[offsetX + 6] & 2) == 0) {
            int mapped = stateTable[offsetX + 2];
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
                    mapped = remapAnimation(mapped, facing);
                } else if (kind == 10 && state == 1001) {
                    // stats[3] must be 0 to 9 to index classRemap.
                    mapped = classRemap[stats[3]];
                }
            }
            anim = mapped;
        } else {
            anim = stateTable[offsetX + 2];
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
     * velocity and option bits. The length must be a multiple of 7. offsetX is reset first, so the
     * old table's state gets no exit hook.
     */
    public final boolean setStateTable(int[] table, int mode) {
        offsetX = -1;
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
                    setPackedState(stateTable[entry], 0);
                    return true;
                }
            }
            return false;
        }
        return setPackedState(stateTable[0], 0);
    }

    /**
     * forceState runs both hooks without the re-entry guard and without a table lookup. Here
     * flags2 holds the state id and state holds the sub.
     */
    public final void forceState(int newState, int newSub) {
        onStateExit(newState, newSub);
        onStateEnter(newState, newSub);
        // actionFlags keeps the previous id plus sub, which equals the previous packed value while
        // the sub fits in the low half.
        actionFlags = this.flags2 + this.state;
        this.flags2 = newState;
        this.state = newSub;
        offsetX = -1;
    }

    public final boolean setState(int stateId, int subState, int options) {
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
        int prevState = this.flags2;
        int prevSub = this.state;
        // -65536 means keep the current state id and change only the sub.
        if (newState == -65536) {
            newState = this.flags2;
        }
        if (newState + newSub == 43778048) {
            endState(true);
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
            // It leaves no current entry (offsetX -1) and no next state (moveSpeedY -1). The
            // result is false either way.
            if ((options & 0x8000000) == 0) {
                new StringBuffer().append("WARNING: Can't find state ").append(stateId).append(" sub ").append(subState)
                        .append(" ClassID ").append(kind).append("\n");
                actionFlags = this.flags2 + this.state;
                this.flags2 = newState;
                this.state = newSub;
                moveSpeedY = -1;
                offsetX = -1;
            }
            return false;
        }
        // For this state id, the entry's animation slot is read as end flags. When they remove or
        // hide the object, no hooks run and nothing else changes.
        if (newState == 43646976 && !applyEndState(stateTable[index + 2])) {
            return true;
        }
        // Flag 262144 guards against re-entry. If an exit or enter hook calls setState again, the
        // nested call skips both hooks. The exit hook runs only when a table entry was current
        // (offsetX >= 0).
        if (!hasFlag(262144)) {
            setFlag(262144);
            if (offsetX >= 0) {
                onStateExit(newState, newSub);
            }
            clearFlag(262144);
        }
        if (!hasFlag(262144)) {
            setFlag(262144);
            onStateEnter(newState, newSub);
            clearFlag(262144);
        }
        actionFlags = this.flags2 + this.state;
        this.flags2 = newState;
        this.state = newSub;
        moveSpeedY = stateTable[index + 1];
        offsetX = index;
        offsetY = stateTable[offsetX + 3];
        // A duration of -10008 sets the loop bit 0x800 in the table entry itself. The table array
        // is shared by reference, so every later use of this entry loops, and the duration becomes
        // Engine.loopDuration.
        if (offsetY == -10008) {
            stateTable[index + 6] |= 0x800;
        }
        if ((stateTable[index + 6] & 0x800) != 0) {
            offsetY = Engine.loopDuration;
        }
        applyStateAnimation(options, true);
        int stateOptions = stateTable[offsetX + 6];
        if ((stateOptions & 0x40000) == 0) {
            frameCounter = 0;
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
            setVelY(stateTable[index + 5]);
            if ((stateOptions & 0x10000) != 0) {
                this.velY += prevVelY;
            }
        }
        // An end state with zero duration moves straight on to the entry's next state.
        if (this.flags2 == 43646976 && offsetY == 0) {
            setPackedState(-1, 0);
            return true;
        }
        // Option 0x100 treats the duration as a range. For example, 0x0014001E becomes a random
        // value between 20 and 30.
        if ((stateOptions & 0x100) != 0) {
            // duration packed as a range: high half and low half
            offsetY = Engine.randomInRange(offsetY >> 16, offsetY & 0xffff);
        }
        if ((options & 0x40000000) != 0) {
            setFacingLeft(!hasFlag(1));
        }
        switch (kind) {
            case 2:
                // Only a previous sub of 109 in the same state, or extra flag 8, turns this entry
                // into a jump that uses pendingCounter as X speed. The counter is cleared on every
                // entry.
                if (this.flags2 == 131072 && this.state == 101) {
                    if (prevState == 131072 && prevSub == 109 || hasExtraFlag(8)) {
                        setVelY(Config.jumpVelocity);
                        setVelX(pendingCounter);
                    }
                    pendingCounter = 0;
                    break;
                }
                if (this.flags2 == 131072 && this.state == 105 && capturedBy != null && capturedBy.kind == 27 && capturedBy.state == 1029) {
                    // This re-enters setState. Afterwards the unit moves by one frame of its
                    // captor's velocity.
                    setState(65536, 0, 0);
                    posX += Engine.scaleTime(capturedBy.velX, GameScreen.frameTimeMs);
                    posY += Engine.scaleTime(capturedBy.velY, GameScreen.frameTimeMs);
                }
                break;
            case 41:
                if (this.state == 1051) {
                    setVelX(Engine.toFixed(params[7]));
                    setVelY(Engine.toFixed(params[8]));
                }
                break;
            default:
                break;
        }
        // A duration of -10007 also chains immediately to the next state, after velocities and
        // class handling have run.
        if (offsetY == -10007) {
            setPackedState(-1, 0);
            return true;
        }
        return true;
    }

    // packed is state id in the high half and sub state in the low half; -1 means the next state
    private boolean setPackedState(int packed, int options) {
        // -1 takes the next state stored in slot 1 of the current entry. If that is also -1,
        // nothing changes and the result is false.
        if (packed == -1) {
            packed = moveSpeedY;
        }
        if (packed != -1) {
            return setState(packed & ~0xffff, packed & 0xffff, options);
        }
        return false;
    }
}
