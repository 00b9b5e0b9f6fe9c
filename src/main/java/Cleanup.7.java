/**
 * A game unit. Instances chain through next starting at head. The static fields hold input flags
 * and cross-unit links shared by every unit.
 */
final class Cleanup implements Config
{
    private static int[] animPairs = {1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52,
            41, 43, 98, 33, 102};
    private static int[] animPairsAlt = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    private int flags2;
    private int state;
    private int actionFlags;
    private int moveSpeedY;
    public int[] stats;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean actionHeld;
    private static boolean boostDown;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean jumpPressed;
    private static boolean jumpHeld;
    private static boolean climbLeft;
    private static boolean climbRight;
    private static boolean turnLeftHeld;
    private static boolean turnRightHeld;
    private static boolean blockedA;
    private static boolean blockedB;
    private static boolean canInteract;
    private static boolean isDead;
    private int facing;
    public static long lastActionTime;
    private int prevDx = 0;
    private int attackDelay = 0;
    private static int[][] positionHistory = new int[100][5];
    /**
     * Can go negative, and readers then add 100 to wrap it into positionHistory's 100 rows.
     */
    private static int historyIndex;
    // Animation to play once the current one ends, -1 when none is queued.
    private static int queuedAnimation = -1;
    private static int[] defaultPair = {10, 10};
    private static Cleanup activeUnit2;
    private boolean toggled = false;
    private static int[] stepSizes = {4};
    static int cameraY;
    static Cleanup focusSprite;
    private static Cleanup currentTemplate;
    static int waveCount;
    static int waveTimer;
    private static int[] workBuffer = new int[32];
    private static Cleanup allyUnit;
    private static int sideA;
    private static int killCount;
    private static int coinCount;
    private static int guardCountA;
    private static int guardCountB;
    private static boolean adjusted;
    private static boolean blockedLeft;
    private static boolean blockedRight;
    private static boolean holdFlag;
    private static boolean lockFlag;
    private static int[] rowBuffer;
    private static int[] columnBuffer;
    private static int retryCount;
    Cleanup next;
    static Cleanup head;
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
    private long timer;
    private int attackCharge;
    Animator animator;
    public static Cleanup focusCreature;
    public static Cleanup altTemplate;
    static Cleanup player;
    public Cleanup linkedUnit;
    private Cleanup capturedBy;
    private static Cleanup controlledUnit;
    private static Cleanup flagUnit;
    private static int[] levelOffsets = {-1, 2, 8, 13, 0, 31, 32, 16, 0, 42};
    public int[] bounds;
    private int[] hitBox;
    private int[] attackBox;
    private int[] extraBox;
    private boolean visible = true;
    private static int[] tempRect = new int[4];
    public static short[] sharedParams = new short[400];
    public static short[] smallParams = new short[10];
    
    /**
     * Per-tick state machine. flags2 selects a group (393216, 524288, 458752, 65536, 131072,
     * 196608, 262144, 327680), and state selects the step within it. setStateKey and
     * transitionState take the group first, then the state.
     */
    private void updateBehavior() {
        // Free movement driven directly by the direction keys.
        if (GameScreen.freeMove) {
            this.velY = 0;
            this.velX = 0;
            // Each direction accepts two key codes. The else chain moves on one axis per tick,
            // with priority left, right, up, down.
            if (Engine.isKeyDown(3) || Engine.isKeyDown(10)) {
                this.posX -= Engine.toFixed(20);
            }
            else if (Engine.isKeyDown(4) || Engine.isKeyDown(12)) {
                this.posX += Engine.toFixed(20);
            }
            else if (Engine.isKeyDown(1) || Engine.isKeyDown(8)) {
                this.posY -= Engine.toFixed(20);
            }
            else if (Engine.isKeyDown(2) || Engine.isKeyDown(14)) {
                this.posY += Engine.toFixed(20);
            }
            // Free-move mode returns here, skipping blocking, state logic and capture release.
            focusSprite.setFlag(16777216);
            return;
        }
        int blocked = 0;
        // Tiles are 12 units wide and high. For example, posX2 = 30 gives tile column 2. Integer
        // division rounds toward zero, so -5 also maps to column 0.
        final int tileX = Cleanup.player.posX2 / 12;
        final int tileY = Cleanup.player.posY2 / 12;
        // Simple mode blocks on a single tile of value 2 next to the player in the direction of
        // either velocity component. The other mode only checks horizontal motion and needs three
        // stacked tiles (tileY, tileY-1, tileY-2) all equal to 2.
        if (this.isSimpleMode()) {
            if ((Cleanup.player.velX < 0 && tileAt(tileX - 1, tileY) == 2) || (Cleanup.player.velX > 0 && tileAt(tileX + 1, tileY) == 2) || (Cleanup.player.velY < 0 && tileAt(tileX, tileY - 1) == 2) || (Cleanup.player.velY > 0 && tileAt(tileX, tileY + 1) == 2)) {
                blocked = 1;
            }
        }
        else if ((Cleanup.player.velX < 0 && tileAt(tileX - 1, tileY) == 2 && tileAt(tileX - 1, tileY - 1) == 2 && tileAt(tileX - 1, tileY - 2) == 2) || (Cleanup.player.velX > 0 && tileAt(tileX + 1, tileY) == 2 && tileAt(tileX + 1, tileY - 1) == 2 && tileAt(tileX + 1, tileY - 2) == 2)) {
            blocked = 1;
        }
        // When blocked, horizontal speed is zeroed. In simple mode the unit is sent back along the
        // negated velocity of the previous tick. prevDx and attackDelay hold that previous velX
        // and velY.
        if (blocked != 0) {
            this.setVelocityX(0);
            if (this.isSimpleMode()) {
                this.setVelocityX(-this.prevDx);
                this.setVelocityY(-this.attackDelay);
            }
        }
        // Saved after the block handling, so the next tick's reversal uses the velocity actually
        // applied this tick.
        this.prevDx = this.velX;
        this.attackDelay = this.velY;
        // In screen mode 3 the player is steered to linkedUnit and all state handling is skipped.
        if (GameScreen.screenMode == 3 && Cleanup.player == this) {
            if (!this.isSimpleMode()) {
                if (this.flags2 == 65536 && this.linkedUnit != null) {
                    this.setRunning(this.linkedUnit.posX < this.posX);
                    this.playAnimation(8, 0);
                    this.steerToward(Config.WALK_SPEED, this.linkedUnit.posX, this.linkedUnit.posY);
                    this.dispatchIdle();
                    return;
                }
            }
            else if (this.linkedUnit != null && this.linkedUnit.kind == 20) {
                this.steerToward(Config.WALK_SPEED, this.linkedUnit.posX, this.linkedUnit.posY);
                this.facing = this.compareDirection(this.linkedUnit.posX - this.posX, this.linkedUnit.posY - this.posY);
                this.sendCommand(8, this.facing, 0);
                return;
            }
        }
        // Extra flag 16384 marks focusSprite after tick 15 each tick. It clears itself and extra
        // flag 2 when the countdown reaches 0.
        if (this.hasExtraFlag(16384)) {
            if (GameScreen.tick > 15) {
                Cleanup.focusSprite.setFlag(16777216);
            }
            if (GameScreen.countdown == 0) {
                this.clearExtraFlag(16384);
                this.clearExtraFlag(2);
            }
        }
        // Cases that leave with "break dispatch" skip the shared tail below the switch
        // (tryAutoAction and the queued-animation handling). Only cases 2, 3 and 4 use a plain
        // break, so only they reach that tail. Changing a break here changes whether a state's
        // animation end is ever processed.
        dispatch: {
            if (this.flags2 == 393216) {
                // Tile updates run only for the player, and not in state 6.
                if (Cleanup.player == this && this.state != 6) {
                    this.updateTiles();
                }
                switch (this.state) {
                    case 8: {
                        if (this.isAnimationDone()) {
                            this.setStateKey(393216, 0);
                        }
                        break dispatch;
                    }
                    case 52: {
                        if (!Cleanup.isDead) {
                            this.setStateKey(393216, 53);
                            this.sendCommand(143, this.facing, 2);
                            this.applyMove(Config.FOLLOW_SPEED, this.facing);
                        }
                        break dispatch;
                    }
                    case 53: {
                        if (this.isAnimationDone()) {
                            this.setStateKey(393216, 0);
                        }
                        break dispatch;
                    }
                    // isReady pre-empts everything else, and a unit that is not idle does nothing
                    // further this tick.
                    case 0: {
                        Cleanup.player.clearExtraFlag(2);
                        if (this.isReady()) {
                            Cleanup.lastActionTime = System.currentTimeMillis();
                            this.stop();
                            this.setStateKey(393216, 54);
                            this.playAnimation(136, 2);
                            return;
                        }
                        if (!this.isIdle()) {
                            return;
                        }
                        if (this.tryTimedAction()) {
                            return;
                        }
                        this.updateIdle();
                        // While killCount is 5, moving down enters state 19. State 19 returns to 0
                        // once killCount changes.
                        if (Cleanup.killCount == 5 && this.velY > 0) {
                            this.transitionState(393216, 19, 0);
                            return;
                        }
                        if (this.updateState3()) {
                            if (this.hasExtraFlag(65536)) {
                                if (Cleanup.canInteract && this.state != 40) {
                                    this.clearExtraFlag(65536);
                                    this.stop();
                                    this.setStateKey(393216, 40);
                                    this.sendCommand((!this.hasExtraFlag(262144)) ? 91 : 156, this.facing, 2);
                                }
                            }
                            else {
                                if (Cleanup.canInteract && this.state != 2) {
                                    if (Cleanup.activeUnit2 != null) {
                                        this.facing = this.compareDirection(Cleanup.activeUnit2.posX - this.posX, Cleanup.activeUnit2.posY - this.posY);
                                    }
                                    this.stop();
                                    this.setStateKey(393216, 2);
                                    this.sendCommand(37, this.facing, 2);
                                }
                                // These checks are separate ifs, not an else chain, so several can
                                // fire in one tick. A later setStateKey overrides an earlier one,
                                // e.g. state 2 set just above can be replaced by 47 or 48 in the
                                // same tick.
                                if (Cleanup.canInteract && this.hasExtraFlag(268435456) && this.linkedUnit != null) {
                                    this.playAnimation(57, -10000);
                                    this.setStateKey(393216, 47);
                                    // The linked unit's timer starts at 2000, and state 47 adds
                                    // 1000 per tick while canInteract holds.
                                    this.linkedUnit.timer = 2000L;
                                }
                                if (Cleanup.canInteract && this.hasExtraFlag(536870912) && this.linkedUnit != null) {
                                    this.linkedUnit.clearTarget();
                                    this.facing = this.linkedUnit.facing;
                                    this.sendCommand(55, this.facing, 0);
                                    this.setStateKey(393216, 48);
                                    // State 1003 on the linked unit is what the walking group
                                    // checks for kind 28, where it advances the link to 1004.
                                    this.linkedUnit.state = 1003;
                                }
                                if ((this.hasActiveFlags() || Cleanup.canInteract) && this.hasExtraFlag(64) && this.isSimpleMode()) {
                                    GameScreen.setSubMode(0);
                                    this.stop();
                                    // bounds are in plain units, so the height is converted with
                                    // toFixed before it is added to the fixed-point posY. This
                                    // lowers the unit by its own height before it switches into
                                    // group 131072 state 103.
                                    this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                                    this.transitionState(131072, 103, 0);
                                    this.setExtraFlag(512);
                                }
                                if (Cleanup.flagUnit == null && this.isFlying() && Cleanup.killCount == 4) {
                                    if (!this.hasExtraFlag(131072) && !this.hasExtraFlag(1073741824)) {
                                        this.clearTarget();
                                    }
                                    else if (this.hasExtraFlag(131072)) {
                                        // The focus creature's top edge relative to cameraY picks
                                        // animation 20 when it is in the top quarter of the
                                        // screen, and 19 otherwise.
                                        if (Cleanup.focusCreature.bounds[1] - Cleanup.cameraY < Config.SCREEN_HEIGHT / 4) {
                                            this.moveTo(Cleanup.focusCreature, 20, 0, 1);
                                        }
                                        else {
                                            this.moveTo(Cleanup.focusCreature, 19, 0, 1);
                                        }
                                    }
                                    else {
                                        this.moveTo(Cleanup.focusCreature, 21, 0, 1);
                                    }
                                    // Swapping makes altTemplate the player. The spawned flagUnit
                                    // (timer 5000) is non-null afterwards, which blocks this
                                    // branch and case 50 from swapping again.
                                    if (Cleanup.boostDown && GameScreen.stage > 2 && (this.hasExtraFlag(131072) || this.hasExtraFlag(1073741824))) {
                                        this.clearTarget();
                                        Cleanup.altTemplate.setStateKey(393216, 0);
                                        Cleanup.altTemplate.sendCommand(2, this.facing, 0);
                                        Cleanup.player = Cleanup.altTemplate;
                                        Cleanup.currentTemplate = Cleanup.altTemplate;
                                        (Cleanup.flagUnit = spawn(15, 6, Cleanup.player.posX2, Cleanup.player.bounds[1], 0, 0, 0)).setTimer(5000);
                                    }
                                }
                            }
                        }
                        break dispatch;
                    }
                    case 5: {
                        Cleanup.player.setExtraFlag(2);
                        Cleanup.player.stop();
                        if (!this.hasCommandIn(46)) {
                            this.sendCommand(46, this.facing, 2);
                        }
                        if (this.isAnimationDone()) {
                            this.setStateKey(393216, 0);
                        }
                        break dispatch;
                    }
                    case 40: {
                        // Case 40 has no break, so after this block it always runs case 39's code
                        // as well: it stops, and when the animation is done it returns the player
                        // to state 0 and drops linkedUnit. The allyUnit null check and the
                        // non-zero attackBox width make the spawn happen at most once while
                        // allyUnit stays set.
                        if (this.attackBox[0] != this.attackBox[2] && Cleanup.allyUnit == null) {
                            (Cleanup.allyUnit = spawn(50, (!this.hasExtraFlag(262144)) ? 146 : 162, this.attackBox[0], this.bounds[3], 0, 0, 0)).stop();
                            Cleanup.allyUnit.setStateKey(0, (!this.hasExtraFlag(262144)) ? 1001 : 1004);
                            Cleanup.allyUnit.counters[3] = this.bounds[3];
                            // Facings 2, 4 and 6 map to facing 2 with flag 1 set, and facings 3, 5
                            // and 7 map to facing 3 with flag 1 cleared. Both store the distance
                            // from the bottom edge to attackBox's top in counters[4]. Facings 0
                            // and 1 instead take attackBox's top as posY2.
                            if (this.facing == 2 || this.facing == 4 || this.facing == 6) {
                                Cleanup.allyUnit.facing = 2;
                                Cleanup.allyUnit.setFlag(1);
                                Cleanup.allyUnit.counters[4] = this.bounds[3] - this.attackBox[1];
                            }
                            else if (this.facing == 3 || this.facing == 5 || this.facing == 7) {
                                Cleanup.allyUnit.facing = 3;
                                Cleanup.allyUnit.clearFlag(1);
                                Cleanup.allyUnit.counters[4] = this.bounds[3] - this.attackBox[1];
                            }
                            else if (this.facing == 1) {
                                Cleanup.allyUnit.facing = 1;
                                Cleanup.allyUnit.posY2 = this.attackBox[1];
                                Cleanup.allyUnit.counters[2] = this.bounds[0];
                            }
                            else if (this.facing == 0) {
                                Cleanup.allyUnit.facing = 0;
                                Cleanup.allyUnit.posY2 = this.attackBox[1];
                                Cleanup.allyUnit.counters[2] = this.bounds[0];
                            }
                            // posX and posY are fixed-point copies of posX2 and posY2, so they are
                            // rebuilt after posY2 was changed for facings 0 and 1.
                            Cleanup.allyUnit.posX = Engine.toFixed(Cleanup.allyUnit.posX2);
                            Cleanup.allyUnit.posY = Engine.toFixed(Cleanup.allyUnit.posY2);
                            Cleanup.allyUnit.playAnimation((!this.hasExtraFlag(262144)) ? 146 : 162, 0);
                            Cleanup.allyUnit.setFlag(4);
                            Cleanup.allyUnit.animFrame = 101;
                            // The player's params[7] value moves to the ally, and the player keeps
                            // -1.
                            Cleanup.allyUnit.params[7] = Cleanup.player.params[7];
                            Cleanup.player.params[7] = -1;
                            Cleanup.allyUnit.updateBounds();
                            this.clearExtraFlag(262144);
                        }
                    }
                    case 39: {
                        this.stop();
                        if (this.isAnimationDone()) {
                            Cleanup.player.setStateKey(393216, 0);
                            this.linkedUnit = null;
                        }
                        break dispatch;
                    }
                    case 51: {
                        if (this.isAnimationDone()) {
                            this.setStateKey(393216, 52);
                            this.sendCommand(140, this.facing, 0);
                        }
                        break dispatch;
                    }
                    case 2: {
                        // Quarter push speed. For example, PUSH_SPEED 40 gives 10.
                        this.applyMove(Config.PUSH_SPEED >> 2, this.facing);
                        break;
                    }
                    case 3:
                    case 4: {
                        break;
                    }
                    case 47: {
                        if (this.isStructure() && Cleanup.canInteract) {
                            this.linkedUnit.timer += 1000L;
                        }
                        break dispatch;
                    }
                    case 48: {
                        if (!Cleanup.canInteract && this.linkedUnit != null) {
                            if (!this.hasExtraFlag(32)) {
                                if (Cleanup.killCount == 5 && this.velY > 0) {
                                    this.facing = 1;
                                    this.transitionState(393216, 19, 0);
                                    return;
                                }
                                final int dir = this.facing;
                                // Stop unless a held key lies on the facing's axis: left or right
                                // for facings 2 and 3, up or down for facings 0 and 1.
                                if (((dir != 3 && dir != 2) || (!Cleanup.leftHeld && !Cleanup.rightHeld)) && ((dir != 0 && dir != 1) || (!Cleanup.upHeld && !Cleanup.downHeld))) {
                                    this.sendCommand(120, this.facing, 0);
                                    this.setVelocityX(0);
                                    this.setVelocityY(0);
                                }
                                else {
                                    if (Cleanup.leftHeld && (dir == 2 || dir == 3)) {
                                        this.setVelocityX(-Config.CARRY_SPEED);
                                        this.setVelocityY(0);
                                    }
                                    else if (Cleanup.rightHeld && (dir == 2 || dir == 3)) {
                                        this.setVelocityX(Config.CARRY_SPEED);
                                        this.setVelocityY(0);
                                    }
                                    else if (Cleanup.upHeld && (dir == 0 || dir == 1)) {
                                        this.setVelocityX(0);
                                        this.setVelocityY(-Config.CARRY_SPEED);
                                    }
                                    else if (Cleanup.downHeld && (dir == 0 || dir == 1)) {
                                        this.setVelocityX(0);
                                        this.setVelocityY(Config.CARRY_SPEED);
                                    }
                                    int anim;
                                    // Animation 20 is used when moving toward the facing (2 with
                                    // +X, 3 with -X, 0 with +Y, 1 with -Y). Any other motion uses
                                    // 55.
                                    if ((dir == 2 && this.velX > 0) || (dir == 3 && this.velX < 0) || (dir == 0 && this.velY > 0) || (dir == 1 && this.velY < 0)) {
                                        anim = 20;
                                    }
                                    else {
                                        anim = 55;
                                    }
                                    // Resend only when the sequence differs, so a running
                                    // animation is not restarted every tick.
                                    if (animationFor(anim, dir) != this.animator.getSequence()) {
                                        this.sendCommand(anim, dir, 0);
                                    }
                                }
                                // The linked unit copies this velocity so both move together.
                                this.linkedUnit.velX = this.velX;
                                this.linkedUnit.velY = this.velY;
                            }
                        }
                        else {
                            this.sendCommand(2, this.facing, 0);
                            this.setStateKey(393216, 0);
                            if (this.linkedUnit != null) {
                                this.linkedUnit.state = 1000;
                            }
                            this.linkedUnit = null;
                        }
                        // Extra flag 32 is cleared every tick, so it suppresses carrying for at
                        // most one tick.
                        this.clearExtraFlag(32);
                        break dispatch;
                    }
                    case 19: {
                        if (Cleanup.killCount != 5) {
                            this.setStateKey(393216, 0);
                            this.sendCommand(2, this.facing, 0);
                        }
                        break dispatch;
                    }
                    case 54: {
                        this.updateTimer();
                        break dispatch;
                    }
                    case 21: {
                        this.updateTimer();
                        break dispatch;
                    }
                    case 29: {
                        if (!this.hasCommandIn(94) && !this.hasCommandIn(159)) {
                            if (!this.hasExtraFlag(262144)) {
                                this.sendCommand(94, this.facing, 2);
                            }
                            else {
                                this.sendCommand(159, this.facing, 2);
                            }
                        }
                        if (this.isAnimationDone()) {
                            this.setStateKey(393216, 0);
                        }
                        break dispatch;
                    }
                    default: {
                        break dispatch;
                    }
                }
                this.tryAutoAction();
                if (this.isAnimationDone()) {
                    // A queued animation is consumed only by a unit carrying extra flag 32768.
                    // Resetting it to -1 keeps it from replaying. Flag 32768 is cleared whether or
                    // not an animation was queued.
                    if (Cleanup.queuedAnimation != -1 && this.hasExtraFlag(32768)) {
                        this.sendCommand(Cleanup.queuedAnimation, this.facing, 2);
                        Cleanup.queuedAnimation = -1;
                    }
                    else {
                        this.setStateKey(393216, 0);
                    }
                    this.clearExtraFlag(32768);
                }
            }
            else if (this.flags2 == 524288) {
                switch (this.state) {
                    case 14: {
                        if (this.followPath()) {
                            this.stop();
                            if (!Cleanup.player.hasFlag(4)) {
                                this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                                this.transitionState(131072, 103, 0);
                                break;
                            }
                            this.setStateKey(524288, 15);
                            break;
                        }
                        break;
                    }
                    case 15: {
                        this.updateIdle();
                        if (Cleanup.player.hasFlag(4) && Config.SWAP_MODE < 0) {
                            catchEnemy(this, Cleanup.player.posX2, Cleanup.player.posY2, Cleanup.player);
                            // Each retry decrements retryCount, and retries continue while it is 0
                            // or more. For example, a count of 2 allows three retries (at 2, 1 and
                            // 0) before it reaches -1 and stops.
                            if (Cleanup.retryCount >= 0) {
                                --Cleanup.retryCount;
                                this.followPath();
                                this.setStateKey(524288, 14);
                                break;
                            }
                            break;
                        }
                        else {
                            if (!this.isPendingCommand()) {
                                this.sendCommand(2, this.facing, 0);
                            }
                            break;
                        }
                    }
                    case 50: {
                        if (Config.SWAP_MODE >= 0 && Cleanup.flagUnit == null) {
                            this.moveTo(Cleanup.altTemplate, 0, 0, 1);
                            if (Cleanup.boostDown) {
                                this.clearTarget();
                                Cleanup.altTemplate.stop();
                                Cleanup.altTemplate.setStateKey(393216, 0);
                                Cleanup.player = Cleanup.altTemplate;
                                Cleanup.currentTemplate = Cleanup.altTemplate;
                                (Cleanup.flagUnit = spawn(15, 6, Cleanup.player.posX2, Cleanup.player.bounds[1], 0, 0, 0)).setTimer(5000);
                            }
                        }
                        if (Config.SWAP_MODE < 0) {
                            this.clearTarget();
                            break;
                        }
                        break;
                    }
                    case 16: {
                        // Mirrors the player's animation. If the player's frame index is beyond
                        // this sequence's frame count, frame 0 is used instead.
                        this.animator.setSequence(Cleanup.player.animator.getSequence(), 1);
                        if (Cleanup.player.animator.getFrame() >= this.animator.getFrameCount()) {
                            this.animator.setFrame(0);
                        }
                        else {
                            this.animator.setFrame(Cleanup.player.animator.getFrame());
                        }
                        this.setRunning(Cleanup.player.isRunning());
                        // Once stepTowardZero reports true, state 17 pins this unit to the player
                        // every tick.
                        if (this.stepTowardZero(Cleanup.player.posX, Cleanup.player.posY, Config.CATCH_UP_SPEED, this.scaleByLevel(Config.CATCH_UP_SPEED))) {
                            this.setStateKey(524288, 17);
                            break;
                        }
                        break;
                    }
                    case 17: {
                        this.animator.setSequence(Cleanup.player.animator.getSequence(), 1);
                        if (Cleanup.player.animator.getFrame() >= this.animator.getFrameCount()) {
                            this.animator.setFrame(0);
                        }
                        else {
                            this.animator.setFrame(Cleanup.player.animator.getFrame());
                        }
                        this.posX = Cleanup.player.posX;
                        // Kept one scaled FOLLOW_SPEED below the player.
                        this.posY = Cleanup.player.posY + this.scaleByLevel(Config.FOLLOW_SPEED);
                        this.setRunning(Cleanup.player.isRunning());
                        break;
                    }
                    case 49: {
                        if (Cleanup.player.state != 48) {
                            this.sendCommand(2, this.facing, 0);
                            this.setStateKey(524288, 15);
                            break;
                        }
                        if (this.animator.getSequence() != Cleanup.player.animator.getSequence()) {
                            this.playAnimation(Cleanup.player.animator.getSequence(), 0);
                        }
                        // Facings 0 and 1 lock only Y to the player, and other facings lock only
                        // X.
                        if (this.facing == 0 || this.facing == 1) {
                            this.posY = Cleanup.player.posY;
                            break;
                        }
                        this.posX = Cleanup.player.posX;
                        break;
                    }
                }
            }
            else if (this.flags2 == 458752) {
                switch (this.state) {
                    case 101: {
                        goalCheck: {
                            // Goal entry needs the unit's own frame past 1 and a marker (value 0
                            // or more) on the player's current sprite frame.
                            if (this.animator.getFrame() > 1) {
                                if (Cleanup.player.animator.getSprite().markerAt(Cleanup.player.animator.getSequence(), Cleanup.player.animator.getFrame()) >= 0) {
                                    this.stop();
                                    // Besides canEnterGoal, a guard count of 2 on the side
                                    // matching facing 2 or 3 also admits entry.
                                    if (this.canEnterGoal() || (Cleanup.guardCountA == 2 && this.facing == 2) || (Cleanup.guardCountB == 2 && this.facing == 3)) {
                                        Cleanup.lastActionTime = System.currentTimeMillis();
                                        this.setStateKey(393216, 21);
                                        this.sendCommand(58, this.facing, 2);
                                        break goalCheck;
                                    }
                                }
                            }
                            // A plain break inside the labelled block leaves the whole switch, so
                            // while the animation runs the stop() below is skipped. Only a goal
                            // entry or a finished animation reaches it.
                            if (!this.isAnimationDone()) {
                                break;
                            }
                            if (!this.canEnterGoal()) {
                                this.setStateKey(393216, 0);
                            }
                        }
                        this.stop();
                        break;
                    }
                    case 100: {
                        this.attackCharge = 6;
                        if (this.attackCharge > 5 && this.attackCharge <= 20) {
                            this.setStateKey(458752, 101);
                            this.sendCommand(64, this.facing, 2);
                            final int threat = this.findNearestThreat();
                            int throwSpeed;
                            if (GameScreen.stage == 2) {
                                throwSpeed = Config.THROW_SPEED_HARD;
                            }
                            else {
                                throwSpeed = Config.THROW_SPEED;
                            }
                            if (threat != -1) {
                                // A found threat overrides the stage speed, using integer division
                                // before toFixed. For example, threat 36 gives (36+24)/10 = 6, so
                                // the speed is THROW_SPEED_STEP times toFixed(6).
                                throwSpeed = Config.THROW_SPEED_STEP * Engine.toFixed((threat + 24) / 10);
                            }
                            if (this.facing == 2 || this.facing == 3) {
                                // Throughout this method, isRunning selects the negative X
                                // direction for velocity.
                                this.setVelocityX(this.isRunning() ? (-throwSpeed) : throwSpeed);
                            }
                            else {
                                this.setVelocityY(isZero(this.facing) ? (-throwSpeed) : throwSpeed);
                            }
                        }
                        else {
                            this.clearMask();
                        }
                        this.attackCharge = 0;
                        break;
                    }
                }
            }
        }
        // Units with flag 4 return here without moving. They only drop their captor when it stops
        // overlapping or they leave group 393216.
        if (this.hasFlag(4)) {
            if (this.capturedBy != null && (!rectsOverlap(this.hitBox, this.capturedBy.bounds) || this.flags2 != 393216)) {
                this.capturedBy = null;
            }
            return;
        }
        if (this.isReady()) {
            this.setExtraFlag(2);
        }
        // Movement is skipped in state 107, and while controlledUnit carries extra flag 2.
        if (this.state != 107 && (Cleanup.controlledUnit == null || !Cleanup.controlledUnit.hasExtraFlag(2))) {
            this.moveStep(true);
        }
        if (this.flags2 == 65536) {
            switch (this.state) {
                case 9: {
                    // With no tile under the feet (value 0 or less), this tick's X step is undone
                    // and both this unit and its linked unit stop. This needs linkedUnit set.
                    if (tileAt(this.posX2 / 12, (this.posY2 + 1) / 12) <= 0) {
                        this.posX -= this.scaleByLevel(this.velX);
                        this.setVelocityX(0);
                        this.linkedUnit.setVelocityX(0);
                        break;
                    }
                    break;
                }
                case 24: {
                    if (this.isReady()) {
                        this.transitionState(65536, 0, 0);
                        return;
                    }
                    if (Cleanup.blockedA || Cleanup.turnLeftHeld) {
                        this.setRunning(true);
                    }
                    else if (Cleanup.blockedB || Cleanup.turnRightHeld) {
                        this.setRunning(false);
                    }
                    if (!this.hasActiveFlags()) {
                        this.transitionState(65536, 25, 0);
                    }
                    this.tryRetreat();
                    break;
                }
                case 47: {
                    if (Cleanup.canInteract) {
                        this.linkedUnit.timer += 1000L;
                        break;
                    }
                    break;
                }
                case 54:
                case 55: {
                    this.updateTimer();
                    // State 55 falls back to 54 when coinCount is 2.
                    if (this.state == 55 && Cleanup.coinCount == 2) {
                        this.stop();
                        this.setStateKey(65536, 54);
                        this.playAnimation(136, 2);
                        break;
                    }
                    break;
                }
                case 42: {
                    if (!Cleanup.isDead) {
                        this.transitionState(65536, 43, 0);
                        break;
                    }
                    break;
                }
                case 0: {
                    if (this.isReady()) {
                        Cleanup.lastActionTime = System.currentTimeMillis();
                        this.stop();
                        this.setStateKey(65536, 54);
                        this.playAnimation(136, 2);
                        return;
                    }
                    // Idle updates are skipped while killCount is 5 or 6.
                    if (Cleanup.killCount != 5 && Cleanup.killCount != 6) {
                        this.updateIdle();
                    }
                    if (!this.isIdle()) {
                        return;
                    }
                    if (this.tryCounterStrike()) {
                        return;
                    }
                    if (this.tryRetreat2()) {
                        return;
                    }
                    if (this.hasActiveFlags() && (this.capturedBy == null || this.capturedBy.kind != 11)) {
                        if (Cleanup.blockedA || Cleanup.turnLeftHeld) {
                            this.setRunning(true);
                        }
                        else if (Cleanup.blockedB || Cleanup.turnRightHeld) {
                            this.setRunning(false);
                        }
                        this.transitionState(65536, 23, 0);
                        return;
                    }
                    this.tryRetreat();
                    if (this.canTurnLeft()) {
                        this.transitionState(65536, 1, 0);
                    }
                    else if (this.canTurnRight()) {
                        this.setRunning(!this.isRunning());
                    }
                    if (this.state == 0) {
                        this.setVelocityX(0);
                        this.setVelocityY(0);
                        break;
                    }
                    break;
                }
                case 1:
                case 12:
                case 13: {
                    if (this.tryCounterStrike()) {
                        return;
                    }
                    if (this.tryRetreat2()) {
                        return;
                    }
                    // State 13 with non-zero speed only decelerates toward 0. Every other case
                    // runs the accelerate, turn or settle logic.
                    if (this.state != 13 || this.velX == 0) {
                        int maxSpeed = Config.WALK_SPEED;
                        if (this.hasExtraFlag(128)) {
                            maxSpeed = Config.FAST_WALK_SPEED;
                        }
                        // killCount 5 while running, or 6 while not, caps speed at SLOPE_SPEED and
                        // clamps any faster current velX.
                        if ((Cleanup.killCount == 5 && this.isRunning()) || (Cleanup.killCount == 6 && !this.isRunning())) {
                            maxSpeed = Config.SLOPE_SPEED;
                            if (Math.abs(this.velX) > maxSpeed) {
                                this.setVelocityX(this.isRunning() ? (-maxSpeed) : maxSpeed);
                            }
                        }
                        if (this.canTurnLeft()) {
                            int accel = Config.WALK_ACCEL;
                            if (this.hasExtraFlag(128)) {
                                accel = Config.FAST_WALK_ACCEL;
                            }
                            this.velX = this.stepAway(this.velX, accel, maxSpeed, this.isRunning());
                            if (this.hasExtraFlag(128)) {
                                this.playAnimation(105, 0);
                            }
                            else {
                                this.playAnimation(8, 0);
                            }
                        }
                        else if (this.canTurnRight()) {
                            // Turning keeps the speed but reverses its sign along with the running
                            // flag.
                            this.velX = -this.velX;
                            this.setRunning(!this.isRunning());
                        }
                        else if (Engine.abs(this.velX) >= maxSpeed) {
                            this.transitionState(65536, 13, 0);
                        }
                        else {
                            this.transitionState(65536, 0, 0);
                        }
                    }
                    else {
                        this.velX = this.stepAwayZero(this.velX, Config.WALK_DECEL, 0, this.isRunning());
                    }
                    this.tryRetreat();
                    this.updateVelocity();
                    break;
                }
                case 2: {
                    this.setVelocityX(this.isRunning() ? (-Config.PUSH_SPEED) : Config.PUSH_SPEED);
                    this.tryAutoAction();
                    if (this.isAnimationDone()) {
                        // The queue is emptied, but the animation played is moveSpeedY, not the
                        // queued id.
                        if (Cleanup.queuedAnimation != -1 && this.hasExtraFlag(32768)) {
                            Cleanup.queuedAnimation = -1;
                            this.playAnimation(this.moveSpeedY, 0);
                        }
                        else {
                            this.transitionState(65536, 0, 0);
                        }
                        this.clearExtraFlag(32768);
                    }
                    this.tryRetreat();
                    break;
                }
                case 3:
                case 4: {
                    this.tryAutoAction();
                    if (this.isAnimationDone()) {
                        if (Cleanup.queuedAnimation != -1 && this.hasExtraFlag(32768)) {
                            Cleanup.queuedAnimation = -1;
                            this.playAnimation(this.moveSpeedY, 0);
                        }
                        else {
                            this.transitionState(65536, 0, 0);
                        }
                        this.clearExtraFlag(32768);
                    }
                    this.tryRetreat();
                    break;
                }
                case 43: {
                    if (this.tryRetreat2()) {
                        this.setExtraFlag(524288);
                        return;
                    }
                    if (this.canMoveAlong() && !this.hasExtraFlag(128)) {
                        this.transitionState(65536, 46, 0);
                        return;
                    }
                    if (this.canTurnRight()) {
                        this.transitionState(65536, 44, 0);
                    }
                    else {
                        this.velX = this.stepAway(this.velX, Config.FAST_WALK_ACCEL, Config.FAST_WALK_SPEED, this.isRunning());
                    }
                    if (this.tryRetreat()) {
                        this.setExtraFlag(524288);
                        break;
                    }
                    break;
                }
            }
            // Interaction is refused in the listed states so it cannot interrupt them. Kind 28
            // links in state 1003 are carried; anything else resolves collisions and pushes.
            if (Cleanup.canInteract && this.state != 18 && this.state != 2 && this.state != 3 && this.state != 4 && this.state != 43 && this.state != 41 && this.state != 46 && this.state != 44 && this.state != 20 && this.state != 47 && this.state != 55 && this.state != 54) {
                if (this.linkedUnit != null && this.linkedUnit.kind == 28 && this.linkedUnit.state == 1003) {
                    this.setRunning(this.linkedUnit.isRunning());
                    this.posX = Engine.toFixed(this.linkedUnit.bounds[0]);
                    this.transitionState(65536, 47, 0);
                    this.linkedUnit.playAnimation(6, 0);
                    this.linkedUnit.state = 1004;
                    this.linkedUnit.timer = 2000L;
                }
                else {
                    this.resolveCollisions();
                    this.transitionState(65536, 2, 0);
                }
            }
            // Extra flag 8388608 forces the lift speed. Flag 16777216 forces sinking unless flag
            // 128 is set, and is cleared for good at killCount 9.
            if (this.hasExtraFlag(8388608)) {
                this.velY = Config.LIFT_SPEED;
            }
            if (this.hasExtraFlag(16777216)) {
                if (Cleanup.killCount == 9) {
                    this.clearExtraFlag(16777216);
                }
                else if (!this.hasExtraFlag(128)) {
                    this.velY = Config.SINK_SPEED;
                }
            }
        }
        else if (this.flags2 == 131072) {
            if (this.tryCounterStrike()) {
                return;
            }
            switch (this.state) {
                case 45:
                case 101:
                case 102:
                case 103:
                case 110: {
                    int gravity;
                    if (this.kind == 2) {
                        gravity = Config.GRAVITY_LIGHT;
                    }
                    else {
                        gravity = Config.GRAVITY;
                    }
                    // Strong gravity applies when the low 16 bits of actionFlags equal 0x6D, or
                    // when extra flag 8 is set. Held climb or action keys also select it below.
                    if ((this.actionFlags & 0xFFFF) == 0x6D || this.hasExtraFlag(8)) {
                        gravity = Config.GRAVITY_STRONG;
                    }
                    // States 110 and 45 only accumulate gravity, with no air steering or drag.
                    if (this.isIdle() && this.state != 110 && this.state != 45) {
                        if (Cleanup.upHeld || Cleanup.climbLeft || Cleanup.climbRight || Cleanup.actionHeld) {
                            gravity = Config.GRAVITY_STRONG;
                        }
                        this.velY += gravity;
                        int airAccel;
                        if (this.isRunning()) {
                            airAccel = Config.AIR_DRAG;
                        }
                        else {
                            airAccel = -Config.AIR_DRAG;
                        }
                        if (this.isIdle() && !this.hasExtraFlag(4096)) {
                            if (this.canTurnLeft() || (Cleanup.climbLeft && this.isRunning()) || (Cleanup.climbRight && !this.isRunning())) {
                                if (Engine.abs(this.velX) < Config.AIR_MIN_SPEED) {
                                    this.velX = (this.isRunning() ? (-Config.AIR_MIN_SPEED) : Config.AIR_MIN_SPEED);
                                }
                                if (this.isRunning()) {
                                    airAccel = Config.AIR_ACCEL;
                                }
                                else {
                                    airAccel = -Config.AIR_ACCEL;
                                }
                            }
                            else if (this.canTurnRight() || (Cleanup.climbLeft && !this.isRunning()) || (Cleanup.climbRight && this.isRunning())) {
                                this.setRunning(!this.isRunning());
                                this.setVelocityX(0);
                            }
                        }
                        // Drag acts only in states 102 and 103. The clamp zeroes velX as soon as
                        // drag would push it past zero against the current direction, so drag
                        // never reverses travel.
                        if (this.state == 102 || this.state == 103) {
                            this.setVelocityX(this.velX + airAccel);
                            if ((this.isRunning() && this.velX > 0) || (!this.isRunning() && this.velX < 0)) {
                                this.setVelocityX(0);
                            }
                        }
                    }
                    else {
                        this.velY += gravity;
                    }
                    // Falls are clamped after gravity is added, so velY never exceeds
                    // MAX_FALL_SPEED on leaving this block.
                    if (this.velY > Config.MAX_FALL_SPEED) {
                        this.velY = Config.MAX_FALL_SPEED;
                    }
                    // Landing order matters. Extra flag 512 starts the game first, then flag
                    // 524288 goes to state 43 and breaks, skipping the player-only transitions
                    // below.
                    if (this.tryRelease()) {
                        if (this.hasExtraFlag(512)) {
                            this.clearExtraFlag(512);
                            this.startGame();
                        }
                        if (this.hasExtraFlag(524288)) {
                            this.clearExtraFlag(524288);
                            this.transitionState(65536, 43, 536870912);
                            break;
                        }
                        if (this.hasExtraFlag(8)) {
                            this.clearExtraFlag(8);
                        }
                        if (Cleanup.player == this) {
                            if (this.canTurnLeft()) {
                                this.transitionState(65536, 1, 536870912);
                                break;
                            }
                            this.transitionState(131072, 105, 0);
                        }
                    }
                    break;
                }
                case 105: {
                    if (this.tryRetreat2()) {
                        return;
                    }
                    if (Cleanup.leftPressed || Cleanup.rightPressed || this.canTurnLeft()) {
                        this.transitionState(65536, 1, 0);
                        break;
                    }
                    if (Cleanup.canInteract) {
                        this.transitionState(65536, 2, 0);
                        this.resolveCollisions();
                        break;
                    }
                    break;
                }
                case 106: {
                    if (this.isAnimationDone()) {
                        // The + binds tighter than >>, so this is the bounds midpoint. For
                        // example, bounds 10 and 30 give 20.
                        this.posX2 = this.bounds[0] + this.bounds[2] >> 1;
                        this.posY2 = this.bounds[3];
                        this.setPosition(Engine.toFixed(this.posX2), Engine.toFixed(this.posY2));
                        break;
                    }
                    break;
                }
                case 109: {
                    if (this.isReady()) {
                        Cleanup.lastActionTime = System.currentTimeMillis();
                        this.stop();
                        this.setStateKey(65536, 54);
                        this.playAnimation(136, 2);
                        return;
                    }
                    break;
                }
            }
        }
        else if (this.flags2 == 196608) {
            switch (this.state) {
                case 0: {
                    if (this.tryRetreat2()) {
                        this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                        return;
                    }
                    if (this.hasActiveFlags()) {
                        this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                        this.transitionState(131072, 102, 0);
                        return;
                    }
                    if (this.canTurnLeft()) {
                        this.transitionState(196608, 1, 0);
                        break;
                    }
                    if (this.canTurnRight()) {
                        this.setRunning(!this.isRunning());
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.tryRetreat2()) {
                        this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                        return;
                    }
                    if (this.canTurnLeft()) {
                        this.velX = (this.isRunning() ? (-Config.CRAWL_SPEED) : Config.CRAWL_SPEED);
                        break;
                    }
                    this.transitionState(196608, 0, 0);
                    break;
                }
                case 26: {
                    if (this.tryRetreat2()) {
                        this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                        return;
                    }
                    if (this.tryRelease() && (Cleanup.controlledUnit == null || !Cleanup.controlledUnit.hasExtraFlag(2))) {
                        this.posY += Engine.toFixed(this.bounds[3] - this.bounds[1]);
                        this.transitionState(65536, 0, 0);
                        return;
                    }
                    break;
                }
                case 32: {
                    if (this.tryRetreat2()) {
                        return;
                    }
                    break;
                }
                case 27:
                case 33: {
                    if (this.tryRetreat2()) {
                        return;
                    }
                    if (Cleanup.leftPressed || Cleanup.leftHeld) {
                        this.setRunning(false);
                    }
                    else if (Cleanup.rightPressed || Cleanup.rightHeld) {
                        this.setRunning(true);
                    }
                    if (this.state == 33) {
                        if (Cleanup.upPressed || Cleanup.upHeld) {
                            this.transitionState(196608, 34, 0);
                        }
                        else if (Cleanup.downPressed || Cleanup.downHeld) {
                            this.transitionState(196608, 35, 0);
                        }
                    }
                    if (this.state != 33) {
                        this.velY += Config.HANG_GRAVITY;
                        if (this.velY > Config.MAX_FALL_SPEED) {
                            this.velY = Config.MAX_FALL_SPEED;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 34:
                case 35: {
                    if (!Cleanup.upPressed && !Cleanup.upHeld && !Cleanup.downPressed && !Cleanup.downHeld) {
                        this.transitionState(196608, 33, 0);
                        break;
                    }
                    break;
                }
            }
        }
        else if (this.flags2 == 262144) {
            switch (this.state) {
                case 20: {
                    // Jumping off is disabled when sideA is 4 or 2.
                    if (Cleanup.sideA != 4 && Cleanup.sideA != 2 && (Cleanup.jumpPressed || Cleanup.jumpHeld) && this.tryRetreat2()) {
                        return;
                    }
                    if (Cleanup.upPressed || Cleanup.upHeld) {
                        this.playAnimation(54, 0);
                        if (Cleanup.sideA == 8) {
                            this.setVelocityY(-Config.LADDER_SPEED);
                        }
                        else if (Cleanup.sideA == 4 || Cleanup.sideA == 2) {
                            this.transitionState(262144, 36, 0);
                            this.setExtraFlag(Integer.MIN_VALUE);
                        }
                    }
                    else if (Cleanup.downPressed || Cleanup.downHeld) {
                        this.playAnimation(54, 0);
                        // Pressing down falls off when killCount is at least 1 and coinCount is
                        // not 8. Otherwise the unit climbs down.
                        if (Cleanup.killCount >= 1 && Cleanup.coinCount != 8) {
                            this.transitionState(131072, 103, 0);
                        }
                        else {
                            this.setVelocityY(Config.LADDER_SPEED);
                        }
                    }
                    else {
                        this.playAnimation(53, 0);
                        this.stop();
                    }
                    break;
                }
            }
        }
        else if (this.flags2 == 327680) {
            // While extra flag 67108864 is set, the unit plays 134 then 2 and skips its state
            // logic. The flag clears on overlap with a player who is walking, or in group 131072
            // state 105, and lacks extra flag 8.
            if (this.hasExtraFlag(67108864)) {
                if (this.animator.getSequence() == 134) {
                    if (this.isAnimationDone()) {
                        this.playAnimation(2, 0);
                    }
                    return;
                }
                else {
                    this.stop();
                    if (this.animator.getSequence() != 2) {
                        this.playAnimation(2, 0);
                    }
                    if (rectsOverlap(this.bounds, Cleanup.player.bounds) && (Cleanup.player.flags2 == 65536 || (Cleanup.player.flags2 == 131072 && Cleanup.player.state == 105)) && !Cleanup.player.hasExtraFlag(8)) {
                        this.clearExtraFlag(67108864);
                    }
                }
                return;
            }
            switch (this.state) {
                case 200: {
                    this.updateIdle();
                    if (Cleanup.player.animator.getSequence() == 62) {
                        this.playAnimation(62, 0);
                    }
                    else if (Cleanup.player.animator.getSequence() == 73 || Cleanup.player.animator.getSequence() == 75) {
                        this.playAnimation(73, 0);
                    }
                    else {
                        this.playAnimation(2, 0);
                    }
                    // Walking (201) starts only when the X gap to projectedX exceeds one scaled
                    // follow step and none of the three blocking checks hold.
                    if (Engine.abs(this.posX - this.projectedX()) > this.scaleByLevel(Config.FOLLOW_SPEED) && !this.isThreatened() && !this.canMoveAlong() && !this.isFollowing()) {
                        this.setStateKey(327680, 201);
                        if (this.animator.getSequence() == 73) {
                            this.playAnimation(75, 0);
                        }
                        else {
                            this.playAnimation(5, 0);
                        }
                    }
                    else {
                        this.setRunning(!Cleanup.player.isRunning());
                    }
                    if (Cleanup.player.hasExtraFlag(8388608)) {
                        this.velY = Config.LIFT_SPEED;
                    }
                    if (this.hasExtraFlag(16777216)) {
                        if (Cleanup.killCount >= 0) {
                            this.clearExtraFlag(16777216);
                        }
                        else if (!Cleanup.player.hasExtraFlag(128)) {
                            this.velY = Config.SINK_SPEED;
                        }
                    }
                    // A player with extra flag 4 is detached. With boost held, the player is
                    // relaunched and this unit is parked on the player's position, playing 134.
                    if (Cleanup.player.hasExtraFlag(4)) {
                        Cleanup.player.detach(Cleanup.player, 0);
                        if (Cleanup.boostDown && this.animator.getSequence() != 134) {
                            Cleanup.player.clearTarget();
                            Cleanup.player.transitionState(131072, 100, 0);
                            Cleanup.player.setExtraFlag(8);
                            this.setRunning(Cleanup.player.isRunning());
                            this.setPosition(Cleanup.player.posX, Cleanup.player.posY);
                            this.playAnimation(134, 2);
                            this.setExtraFlag(67108864);
                        }
                    }
                    break;
                }
                case 203: {
                    this.animator.setSequence(Cleanup.player.animator.getSequence(), 1);
                    if (Cleanup.player.animator.getFrame() >= this.animator.getFrameCount()) {
                        this.animator.setFrame(0);
                    }
                    else {
                        this.animator.setFrame(Cleanup.player.animator.getFrame());
                    }
                    this.posX = Cleanup.player.posX;
                    this.posY = Cleanup.player.posY;
                    this.setRunning(Cleanup.player.isRunning());
                    if (Cleanup.player.flags2 == 131072) {}
                    break;
                }
                case 201: {
                    this.setRunning(this.projectedX() < this.posX);
                    boolean arrived;
                    if (this.isThreatened() || this.canMoveAlong() || this.isFollowing()) {
                        arrived = true;
                    }
                    else {
                        arrived = this.stepTowardZero(this.projectedX(), this.posY, Config.FOLLOW_SPEED, this.scaleByLevel(Config.FOLLOW_SPEED));
                    }
                    if (arrived) {
                        this.stop();
                        this.setStateKey(327680, 200);
                        if (this.animator.getSequence() == 75) {
                            this.playAnimation(73, 0);
                        }
                        else {
                            this.playAnimation(2, 0);
                        }
                    }
                    if (0 > Config.OFFSET_LIMIT + Engine.toFixed(10)) {}
                    break;
                }
                case 202: {
                    this.playAnimation(12, 2);
                    this.setRunning(Cleanup.player.posX < this.posX);
                    if (this.stepTowardZero(Cleanup.player.posX, Cleanup.player.posY, Config.CATCH_UP_SPEED, this.scaleByLevel(Config.CATCH_UP_SPEED))) {}
                    break;
                }
                case 204: {
                    if (Cleanup.player.capturedBy != null) {
                        // The target X sits half this unit's width past the captor's right edge
                        // when the player is running, and past its left edge otherwise. For
                        // example, width 16 and a captor right edge of 100 give 108.
                        final int halfWidth = this.bounds[2] - this.bounds[0] >> 1;
                        int targetX;
                        if (Cleanup.player.isRunning()) {
                            targetX = Engine.toFixed(Cleanup.player.capturedBy.bounds[2] + halfWidth);
                        }
                        else {
                            targetX = Engine.toFixed(Cleanup.player.capturedBy.bounds[0] - halfWidth);
                        }
                        if (!Cleanup.adjusted) {
                            this.posY = Cleanup.player.capturedBy.posY;
                        }
                        // Snap when closer than twice the scaled follow step, so the unit cannot
                        // step past the target.
                        if (Engine.abs(targetX - this.posX) < this.scaleByLevel(Config.FOLLOW_SPEED) << 1) {
                            this.posX = targetX;
                            this.stop();
                            this.setRunning(Cleanup.player.isRunning());
                            if (Cleanup.player.capturedBy.state == 1000) {
                                this.playAnimation(2, 2);
                            }
                            else {
                                this.posX = targetX;
                                this.setRunning(Cleanup.player.isRunning());
                                if (isTypeA(Cleanup.killCount) && this.isRunning()) {
                                    this.playAnimation(5, 0);
                                }
                                else if (isTypeB(Cleanup.killCount) && !this.isRunning()) {
                                    this.playAnimation(5, 0);
                                }
                                else if (Cleanup.killCount >= 1) {
                                    this.playAnimation(55, 0);
                                }
                                else {
                                    this.playAnimation(5, 0);
                                }
                            }
                        }
                        else {
                            this.stepTowardZero(targetX, Cleanup.player.capturedBy.posY, Config.FOLLOW_SPEED, this.scaleByLevel(Config.FOLLOW_SPEED));
                            this.playAnimation(5, 0);
                        }
                    }
                    else {
                        this.stop();
                        this.playAnimation(2, 0);
                    }
                    break;
                }
                case 209: {
                    if (this.stepTowardZero(this.historyX(0), this.historyY(0), Config.FOLLOW_SPEED, this.scaleByLevel(Config.FOLLOW_SPEED))) {
                        this.setPosition(this.historyX(0), this.historyY(0));
                        if (this.animator.getSequence() == 75 || this.animator.getSequence() == 73) {
                            this.playAnimation(73, 0);
                        }
                        else {
                            this.playAnimation(2, 0);
                        }
                        // historyIndex can be negative, and then counts back from the 100-entry
                        // ring end. For example, -97 is treated as 3 and stays in 209, while -90
                        // (treated as 10) moves on to 208.
                        if (Cleanup.historyIndex < 0) {
                            if (Cleanup.historyIndex + 100 > 5) {
                                this.setStateKey(327680, 208);
                            }
                        }
                        else if (Cleanup.historyIndex > 5) {
                            this.setStateKey(327680, 208);
                        }
                    }
                    if (this.canUseAbility()) {
                        if (Cleanup.player.flags2 == 196608) {
                            this.playAnimation(73, 0);
                            break;
                        }
                        this.playAnimation(2, 0);
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 208: {
                    if (this.canUseAbility()) {
                        if (Cleanup.player.flags2 == 196608) {
                            this.playAnimation(73, 0);
                            break;
                        }
                        this.playAnimation(2, 0);
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
        }
        // For units of the player's kind: killCount 9 forces state 55 and resets endTimer.
        // Otherwise effect 1 applies when sideA is 3 or a blocked side has tile 3 beyond either
        // corner, unless extra flag 128 or 256 is set. Effect 5 applies on killCount 3.
        if (this.kind == Cleanup.player.kind) {
            if (Cleanup.killCount == 9 && this.state != 55 && this.state != 54) {
                Cleanup.lastActionTime = System.currentTimeMillis();
                this.setStateKey(65536, 55);
                GameScreen.endTimer = 0;
            }
            else if ((Cleanup.sideA != 3 && ((!Cleanup.blockedLeft || (tileAt(this.bounds[0] / 12 - 1, this.bounds[1] / 12) != 3 && tileAt(this.bounds[0] / 12 - 1, this.bounds[3] / 12) != 3)) && (!Cleanup.blockedRight || (tileAt(this.bounds[2] / 12 + 1, this.bounds[1] / 12) != 3 && tileAt(this.bounds[2] / 12 + 1, this.bounds[3] / 12) != 3)))) || this.hasExtraFlag(128) || this.hasExtraFlag(256)) {
                if (Cleanup.killCount == 3) {
                    this.applyEffect(5, this);
                }
            }
            else {
                this.applyEffect(1, this);
            }
        }
        // Release the captor once the bounds no longer overlap and the unit is at or below its
        // posY2, outside its X span, or in neither walking nor group 131072 state 105. Captors of
        // kind 27 in states 1022 to 1025 are kept.
        if (this.capturedBy != null && !rectsOverlap(this.bounds, this.capturedBy.bounds) && ((this.posY2 >= this.capturedBy.posY2 || this.posX2 < this.capturedBy.bounds[0] || this.posX2 > this.capturedBy.bounds[2] || (this.flags2 != 65536 && (this.flags2 != 131072 || this.state != 105))) && (this.capturedBy.kind != 27 || this.capturedBy.state < 1022 || this.capturedBy.state > 1025))) {
            this.capturedBy = null;
        }
        // Even while the bounds still overlap, a centre X outside the captor's X span always ends
        // the capture.
        if (this.capturedBy != null && (this.posX2 < this.capturedBy.bounds[0] || this.posX2 > this.capturedBy.bounds[2])) {
            this.capturedBy = null;
        }
    }
}
