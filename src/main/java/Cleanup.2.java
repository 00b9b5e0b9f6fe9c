final class Cleanup implements Config {

    private boolean isDead = false;

    private int actionFlags;
    private int flags2;
    private int cooldown;
    int posY;
    int posX;
    private int facing;
    private boolean active = true;
    private int speedFactor = 1;

    private static int[] damageTable = { 0, 0, 78, 78, 94, 0, 0, 0, 0 };

    // rectangles stored as {x1, y1, x2, y2}
    public int[] bounds;
    private int[] hitBox;
    private int[] attackBox;
    private int[] boundsTemp;

    private static int[] animCodes = {
            -1, 1, 7, 12, 0, 14, 0, 15, 0, 41
        };
    private int state;

    private static int[] animFrames = {
        0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75, 71, 71
    };
    private static int[] defaultFrames = { 4 };
    short[] params;

    int[] counters;
    private int maxSpeedX;
    private int maxSpeedY;
    public static boolean cameraLocked;
    public static long globalTime;
    public static int focusMode;

    public Cleanup linkedUnit;
    Cleanup nextUnit;

    Animation animator;
    private FrameTable actionState;
    public int[] stats;
    int kind;
    private int priority;
    // wait value of the current script step
    private int offsetY;
    // index of the current script step in stats
    private int offsetX;
    // time spent in the current script step
    private int lastSpriteId;

    static Cleanup focusSprite;
    static Cleanup activeUnit;
    static Cleanup player;
    private static Cleanup activeUnit2;

    // -- Input flags --
    private static boolean paused, muted, active2, canFallB, debugView, active3;
    private static boolean boostUp, boostDown, flagJ, flagK, flagL;
    private static boolean isPaused, climbLeft, climbRight, flagP, flagQ;
    private static boolean blockedA, blockedB, canInteract, flagU;

    private static byte[] buffer;
    private static int[][] history = new int[100][5];
    private static int[] scratch = new int[4];
    private static int[] pauseTimes = { 30, 40 };
    private static Cleanup controlledUnit;
    private static Cleanup bossSprite;
    public static Cleanup altTemplate;
    public static Cleanup focusCreature;
    private static Cleanup flagUnit;
    public static short[] itemData = new short[10];
    static int cameraX;
    static int cameraY;

    int frame;
    int animFrame;
    private int velX;
    private int velY;
    int flags;
    private int cooldown2 = 0;
    private long timer;
   private static int frameSpan = 7;
   private static int frameLimit = 13;
   private static int kindC = 15;
   private static int coolDown = 9;
   private static int stepOne = 1;
   private static int stepTwo = 2;
   private static int stepSix = 6;
   int prevPosX;
   int prevPosY;

   int posX3;
   int posY3;

  /**
   * Sets up per-kind state from params. Every kind ends with a bounds and tile refresh except kind
   * 59 with params[11] other than 1, which returns early.
   */
  private void updateBehavior2() {
      // pauseTimes has two entries, so GameScreen.difficulty must be 0 or 1.
      this.cooldown2 = pauseTimes[GameScreen.difficulty];
      this.setMaxSpeed(0, 0);
      // Default frame for flag 4 units. Later cases may overwrite it.
      if (this.hasFlag(4)) {
         this.animFrame = 101;
      }

      switch(this.kind) {
         case 0 :
            this.playAnimation(this.params[6], 0);
            // params[8] sets the frame when it is positive, and always when flag 4 is clear.
            if (this.params[8] > 0 || !this.hasFlag(4)) {
               this.animFrame = this.params[8];
            }

            this.speedFactor = 2;
            if (this.hasExtraFlag(1)) {
               this.counters[0] = 1;
            }
            break;
         case 1:
            this.setFlag(256);
            this.playAnimation(this.params[6], 2);
            if (this.params[6] == 0) {
               this.setStateKey(393216, 38);
            } else {
               focusCreature = this;
               focusMode = 5;
               this.transitionState(AnimIds.sequences[1], 0);
               if (this.hasFlag(4)) {
                  this.setStateKey(393216, 0);
                  this.facing = 0;
                  player = this;
               } else {
                  this.queueEvent(327680, 200, 0);
               }
            }
            break;
         case 2:
            altTemplate = this;
            this.setFlag(256);
            boolean flipped = this.hasFlag(1);
            this.setRunning(false);
            this.animator.setSequence(37, 1);
            int frameCount = this.animator.getFrameCount();

            // Sequence 37 is scanned with running switched off, and the running state is restored
            // afterward from flag 1.
            for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
               this.actionState.fillFrame(37, frameIndex, 1, scratch, this.flags);
               if (scratch[0] != scratch[2]) {
                  break;
               }
            }

            this.setRunning(flipped);
            this.playAnimation(this.params[6], 2);
            this.transitionState(AnimIds.sequences[1], 0);
            if (this.hasFlag(4)) {
               this.setStateKey(524288, 15);
               player = this;
               this.facing = 0;
            } else {
               player = this;
               this.queueEvent(65536, 0, 0);
            }

            this.setMaxSpeed(48, 96);
            break;
         case 3:
            this.setFlag(256);
            break;
         case 4:
            this.setFlag(64);
            break;
         case 5:
         case 12:
         case 14:
         case 17:
         case 19:
         case 22:
         case 25:
         case 32:
         case 34:
         case 35:
         case 37:
         case 43:
         case 45:
         case 46:
         case 51:
         case 56:
         case 60:
         case 62:
         case 63:
         default:
            if (this.actionState != null) {
               this.playAnimation(this.params[6], 0);
            }
            break;
         case 6:
            if (!this.hasFlag(4)) {
               // damageTable has nine entries, so params[11] must be between 0 and 8.
               this.playAnimation(damageTable[this.params[11]], 2);
               this.transitionState(AnimIds.sequences[2], 1);
            } else {
               this.transitionState(AnimIds.sequences[2], 0);
               this.facing = this.params[14];
               this.playAnimation(this.params[6], 0);
               this.setStateKey(393216, 0x3e8);
            }

            // The range is 180 with extra flag 1 or type 8, 150 for type 7 and 110 otherwise. It
            // is then raised to the pixel length of params[7] or params[8] if either is larger.
            if (!this.hasExtraFlag(1) && this.params[11] != 8) {
               if (this.params[11] == 7) {
                  this.counters[2] = 150;
               } else {
                  this.counters[2] = 110;
               }
            } else {
               this.counters[2] = 180;
            }

            if (Engine.toPixels(this.params[7]) > this.counters[2]) {
               this.counters[2] = Engine.toPixels(this.params[7]);
            }

            if (Engine.toPixels(this.params[8]) > this.counters[2]) {
               this.counters[2] = Engine.toPixels(this.params[8]);
            }

            // params[7] and params[8] are stored relative to posX3 and made absolute here. Adding
            // again would shift them again.
            this.params[7] += this.posX3;
            this.params[8] += this.posX3;
            this.timer = 1000L;
            if (this.params[11] == 4) {
               this.speedFactor = 2;
            } else if (this.params[11] == 0 && this.hasFlag(4)) {
               this.cooldown2 = 60;
            }
            break;
         case 7:
            this.playAnimation(this.params[6], 2);
            this.transitionState(AnimIds.sequences[5], 0);
            break;
         case 8:
            this.playAnimation(this.params[6], 2);
            this.transitionState(AnimIds.sequences[11], 1);
            this.cooldown2 = 1;
            break;
         case 9:
            this.transitionState(AnimIds.sequences[4], 0);
            break;
         case 10:
            this.transitionState(AnimIds.sequences[3], 0);
            if (this.params[6] == 0) {
               this.queueEvent(0, 1007, 0);
            }

            this.playAnimation(this.params[6], 0);
            break;
         case 15:
            this.animFrame = 150;
            this.playAnimation(this.params[6], 0);
            break;
         case 16:
            this.playAnimation(this.params[6], 2);
            this.transitionState(AnimIds.sequences[8], 1);
            break;
         case 20:
            if (this.actionState != null) {
               this.playAnimation(this.params[6], 0);
            }
            break;
         case 21:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.sequences[13], 1);
            break;
         case 23:
            this.playAnimation(this.params[6], 2);
            this.counters[0] = 255;
            break;
         case 24:
            this.transitionState(AnimIds.sequences[16], 0);
            break;
         case 26:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.sequences[18], 1);
            this.params[7] += this.posX3;
            this.params[8] += this.posX3;
            if (this.hasFlag(4)) {
               this.setStateKey(393216, 0x3e8);
               this.cooldown2 = 60;
            }
            break;
         case 27:
            this.playAnimation(this.params[6], 2);
            this.transitionState(AnimIds.sequences[19], 1);
            this.updateBounds();
            // Both counters start at the leading edge: the left bound normally, the right bound
            // with flag 1.
            this.counters[4] = !this.hasFlag(1) ? this.bounds[0] : this.bounds[2];
            this.counters[5] = !this.hasFlag(1) ? this.bounds[0] : this.bounds[2];
            if (this.state == 1022) {
               this.timer = (long)this.params[12];
            } else if (this.state == 1027) {
               // State 1027 sets its start point params[15] above the unit, with counters 8 and 9
               // at 0 and -90.
               this.timer = 30L;
               this.counters[6] = this.posX3;
               this.counters[7] = this.posY3 - this.params[15];
               this.counters[8] = 0;
               this.counters[9] = -90;
            }
            break;
         case 28:
            this.playAnimation(this.params[6], 0);
            this.state = 1003;
            break;
         case 29:
            this.playAnimation(this.params[6], 2);
            this.transitionState(AnimIds.sequences[21], 1);
            this.animFrame = 82;
            if (this.params[9] != -1) {
               this.queueEvent(0, 1005, 0);
            }
            break;
         case 30:
            this.setFlag(256);
            break;
         case 31:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.sequences[22], 1);
            break;
         case 33:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.sequences[24], 1);
            this.timer = (long)this.params[7];
            break;
         case 36:
            bossSprite = this;
            player = this;
            this.setFlag(256);
            this.transitionState(AnimIds.sequences[27], 0);
            this.setMaxSpeed(48, 96);
            if (flagUnit == null) {
               // The flag unit is created only while none exists.
               flagUnit = makeUnit(15, 25, player.posX3, player.posX3, 0, 0, 0);
               flagUnit.setFlag(this.flags);
               flagUnit.timer = 3000L;
            }
            break;
         case 38:
            this.transitionState(AnimIds.sequences[28], 0);
            this.setFlag(64);
            break;
         case 39:
            this.transitionState(AnimIds.sequences[29], 0);
            this.setMaxSpeed(48, 96);
            this.timer = 5000L;
            break;
         case 40:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.sequences[30], 1);
            this.setMaxSpeed(36, 72);
            this.setFlag(1048640);
            this.setVelocityX(Engine.scaleOf(this.params[7]));
            this.setVelocityY(Engine.scaleOf(this.params[8]));
            break;
         case 41:
            if (!this.hasFlag(16384)) {
               if (this.params[10] == 11) {
                  this.playAnimation(this.params[6], 0);
               } else {
                  // animFrames has 16 entries. Type 11 takes its animation from params[6] instead.
                  this.playAnimation(animFrames[this.params[10]], 0);
               }

               this.transitionState(AnimIds.sequences[31], 1);
               if (this.hasFlag(4)) {
                  this.facing = this.params[11];
                  if (this.params[10] == 11) {
                     this.priority = 102;
                  }
               } else if (this.state == 1004) {
                  this.animFrame = 79;
               }

               if (this.state == 1009 || this.state == 1010) {
                  this.timer = (long)this.params[8];
                  this.counters[4] = this.posX;
                  this.counters[5] = this.posY;
               }
            }
            break;
         case 42:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.sequences[32], 1);
            this.timer = 0L;
            this.animFrame = 80;
            break;
         case 44:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.sequences[34], 0);

            // One event is queued for each matching itemData entry, so duplicate entries queue it
            // more than once.
            for(int i = 0; i < 10; ++i) {
               if (this.frame == itemData[i]) {
                  this.queueEvent(0, 0x3ea, 0);
               }
            }
            break;
         case 47:
            this.playAnimation(this.params[6], 0);
            this.setFlag(64);
            break;
         case 48:
            this.playAnimation(this.params[6], 0);
            this.setFlag(64);
            if (this.animator.getSequence() == 1) {
               this.animFrame = 150;
            }
            break;
         case 49:
            if (this.params[6] == 55) {
               this.playAnimation(this.params[6], 0);
            } else {
               this.cooldown2 = this.params[9];
               if (this.hasFlag(4)) {
                  this.counters[0] = 58;
                  this.counters[1] = 53;
               } else {
                  this.counters[0] = 59;
                  this.counters[1] = 67;
               }
            }

            this.animFrame = 100;
            break;
         case 50:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.sequences[38], 1);
            break;
         case 52:
            this.setFlag(4194304);
            if (this.params[7] == 0) {
               this.hasFlag(1);
               this.counters[1] = Engine.levelValue(this.params[14]) / 10;
            }

            int usedSlots = 0;

            // Count the positive slots in params[8] to params[11]. The shift applies after the
            // division: sharedTotal 90 over 3 slots gives 30, shifted to 60.
            for(int slot = 0; slot < 4; ++slot) {
               short value;
               if ((value = this.params[slot + 8]) > 0) {
                  ++usedSlots;
               }
            }

            this.counters[2] = Engine.roundValue(Engine.sharedTotal / usedSlots << 1);
            break;
         case 53:
            if (!this.hasFlag(16384)) {
               this.state = 1000;
               this.cooldown2 = 0;
               this.facing = 0;
               this.setFlag(32);
               this.updateTile();
               // boundsTemp is valid only after updateTile. A width of 80 gives 20.
               this.counters[0] = (this.boundsTemp[2] - this.boundsTemp[0]) / 4;
               this.counters[1] = (this.boundsTemp[3] - this.boundsTemp[1]) / 5;

               // Each child links back to this unit and draws one priority above it. Each child
               // also gets its own marker linked to it, so 2 × params[9] units are made.
               for(int i = 0; i < this.params[9]; ++i) {
                  Cleanup child;
                  (child = makeUnit(53, 166, this.posX3, this.posY3, 0, 0, 0)).setFlag(292);
                  child.state = 1005;
                  child.priority = this.priority + 1;
                  child.animFrame = 101;
                  child.linkedUnit = this;
                  Cleanup marker;
                  (marker = makeUnit(15, 23, 0, 0, 0, 0, 0)).linkedUnit = child;
                  marker.setFlag(288);
                  marker.state = 1000;
               }
            }
            break;
         case 54:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.sequences[39], 1);
            break;
         case 55:
            if (this.hasFlag(4)) {
               this.setStateKey(393216, 0x3e8);
               this.sendCommand(0, this.facing, 0);
               this.cooldown2 = 20;
            }
            break;
         case 57:
            this.playAnimation(this.params[6], 0);
            if (this.hasExtraFlag(1)) {
               this.state = 1001;
               this.priority = 101;
               if (this.params[6] == 1) {
                  this.setFlag(32);
               }
            } else if (this.hasExtraFlag(4)) {
               this.state = 1002;
            } else {
               this.state = 1000;
               this.priority = 102;
            }

            this.speedFactor = 2;
            break;
         case 58:
            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.sequences[42], 1);
            this.setFlag(1048576);
            // Flag 1 makes x velocity positive and flag 2 makes y velocity negative.
            this.setVelocityX((this.hasFlag(1) ? 1 : -1) * Engine.scaleOf(this.params[8]));
            this.setVelocityY((this.hasFlag(2) ? -1 : 1) * Engine.scaleOf(this.params[9]));
            break;
         case 59:
            if (this.params[11] != 1) {
               return;
            }

            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.sequences[43], 1);
            this.timer = (long)this.params[8];
            this.cooldown2 = 30;
            this.counters[4] = this.posX;
            this.counters[5] = this.posY;
            break;
         case 61:
            // Types 2 and 3 leave before transitionState and take their timer from params[8].
            // Other types use 1000.
            if (this.params[12] == 2 || this.params[12] == 3) {
               this.playAnimation(this.params[6], 0);
               this.setStateKey(393216, 0x3e8);
               this.cooldown2 = 60;
               this.timer = (long)this.params[8];
               this.facing = this.params[13];
               break;
            }

            this.playAnimation(this.params[6], 0);
            this.transitionState(AnimIds.sequences[44], 1);
            this.timer = 1000L;
      }

      this.updateBounds();
      this.updateTile();
  }

  private void setMaxSpeed(int maxSpeedX, int maxSpeedY) {
      this.maxSpeedX = maxSpeedX;
      this.maxSpeedY = maxSpeedY;
   }

   private void updateActor() {
      if (this.hasFlag(2048)) {
         return;
      }

      // Units with flag 256 are always active.
      if (this.hasFlag(256)) {
         this.setFlag(4096);
      } else {
         // The distance is measured from the camera point offset by one tile. It is compared in
         // whole tiles per axis against speedFactor: 3 tiles across plus 1 down gives 4, which is
         // more than 2 and so not visible.
         int dx = this.posX3 - (cameraX + Config.tileWidth);
         int dy = this.posY3 - (cameraY + Config.tileHeight);
         if (dx < 0) {
            dx = -dx;
         }

         if (dy < 0) {
            dy = -dy;
         }

         boolean visible = false;
         if (this.hasFlag(64)) {
            if (this.bounds != null) {
               // Widen a zero-size side to one unit so the rectangle is never empty.
               if (this.bounds[0] == this.bounds[2]) {
                  this.bounds[2] = this.bounds[0] + 1;
               }

               if (this.bounds[3] == this.bounds[1]) {
                  this.bounds[3] = this.bounds[1] + 1;
               }

               visible = overlapsCamera(this.bounds);
            }
         } else if (this.hasFlag(8)) {
            visible = overlapsCamera(this.boundsTemp);
         } else if (this.hasFlag(512)) {
            visible = rectsOverlap(this.boundsTemp, player.bounds);
         } else {
            if (dx / Config.tileWidth + dy / Config.tileHeight <= this.speedFactor) {
               visible = true;
            }

            // Kinds 27 and 29 with boundsTemp are always visible, whatever their distance.
            if ((this.kind == 27 || this.kind == 29) && this.boundsTemp != null) {
               visible = true;
            }
         }

         if (visible) {
            // Only when first becoming active does kind 42 restart its sequence and kind 18 reset
            // its state and timer.
            if (!this.hasFlag(4096)) {
               if (this.kind == 42) {
                  this.playAnimation(this.params[6], 0);
                  this.transitionState(AnimIds.sequences[32], 1);
                  this.timer = 0L;
               } else if (this.kind == 18) {
                  this.state = 0;
                  this.timer = (long)this.params[19];
               }
            }

            this.setFlag(4096);
         } else if (!this.hasFlag(256)) {
            // When a unit leaves the active set, kind 42 switches to mode 2 and the unit stops
            // being activeUnit2.
            if (this.hasFlag(4096)) {
               if (this.kind == 42) {
                  this.applyMode(2);
               }

               if (activeUnit2 == this) {
                  activeUnit2 = null;
               }
            }

            this.clearFlag(4096);
         }
      }

      // Only active units without flag 16 run the script and movement below.
      if (!this.hasFlag(4096)) {
         return;
      }

      if (this.hasFlag(16)) {
         return;
      }

      // Save the position before any movement this frame.
      this.prevPosX = this.posX;
      this.prevPosY = this.posY;
      frameSpan = 7;
      frameLimit = 13;
      kindC = 15;
      coolDown = 9;
      stepOne = 1;
      stepTwo = 2;

      paused = Engine.isHeld(stepOne);
      muted = Engine.isHeld(stepTwo);
      active2 = Engine.isPressed(stepOne);
      canFallB = Engine.isPressed(stepTwo);
      boostUp = Engine.isPressed(stepSix);
      boostDown = Engine.isHeld(stepSix);
      flagL = Engine.isHeld(frameSpan);
      isPaused = Engine.isHeld(coolDown);
      // Chords count too: climbLeft is set by key 7, or by keys 3 and 1 pressed in the same frame.
      climbLeft = Engine.isPressed(frameSpan) || Engine.isPressed(3) && Engine.isPressed(1);
      climbRight = Engine.isPressed(coolDown) || Engine.isPressed(4) && Engine.isPressed(1);
      debugView = Engine.isPressed(3);
      active3 = Engine.isPressed(4);
      flagJ = Engine.isHeld(3);
      flagK = Engine.isHeld(4);
      canInteract = Engine.isLatched(5);
      flagU = Engine.isPressed(5);
      flagP = Engine.isPressed(frameLimit) || Engine.isPressed(3) && Engine.isPressed(2);
      flagQ = Engine.isPressed(kindC) || Engine.isPressed(4) && Engine.isPressed(2);
      blockedA = Engine.isHeld(frameLimit);
      blockedB = Engine.isHeld(kindC);

      // advance the current script step and fire its transition once its wait condition holds
      boolean animDone = this.isAnimationDone();
      int waitTime = this.offsetY;
      boolean trigger = false;
      script: {
         if (this.offsetX >= 0 && this.stats != null) {
            // A negative wait above -9999 counts finished animations: lastSpriteId drops by one
            // each time the animation completes. Any other wait adds Engine.stepTicks. Counting
            // from 0, a wait of -2 fires after the animation has finished twice.
            if (waitTime < 0 && this.offsetY > -9999 && this.offsetY != -10001) {
               if (animDone && this.offsetY > -9999) {
                  this.lastSpriteId--;
               }
            } else {
               this.lastSpriteId += Engine.stepTicks;
            }

            // Bit 512 of the step flags keeps the last frame when the animation ends instead of
            // choosing frame 0 again.
            if (animDone && (this.stats[this.offsetX + 6] & 512) == 0) {
               this.chooseFrame(0, false);
            }

            // Bit 2048 of the step flags fires whenever the wait value differs from
            // Engine.targetValue, ignoring the usual wait rules.
            if ((this.stats[this.offsetX + 6] & 2048) != 0) {
               trigger = this.offsetY != Engine.targetValue;
            } else if (waitTime == -10000) {
               trigger = animDone;
            } else if (waitTime != -10001 && this.offsetY > -9999) {
               // A non-negative wait fires once the elapsed time reaches it. With bit 16384 set,
               // the animation must also have finished.
               if (waitTime >= 0) {
                  if (this.lastSpriteId >= waitTime) {
                     trigger = true;
                     if ((this.stats[this.offsetX + 6] & 16384) != 0) {
                        trigger = animDone;
                     }
                  }
               } else if (this.lastSpriteId <= waitTime) {
                  trigger = true;
               }
            } else if (this.offsetY == -10003) {
               if (isSimpleMode()) {
                  if (rectsOverlap(this.bounds, player.hitBox)) {
                     trigger = true;
                  }
               } else if (rectsOverlap(this.bounds, player.bounds)) {
                  trigger = true;
               }
            } else if (this.offsetY == -10004) {
               if (isSimpleMode()) {
                  if (!rectsOverlap(this.bounds, player.hitBox)) {
                     trigger = true;
                  }
               } else if (!rectsOverlap(this.bounds, player.bounds)) {
                  trigger = true;
               }
            } else if (this.offsetY == -10017) {
               // -10017 fires when the player's attackBox overlaps, or when the bodies touch while
               // the attackBox is not empty, meaning x1 differs from x2.
               if (rectsOverlap(this.bounds, player.attackBox) || rectsOverlap(this.bounds, player.bounds) && player.attackBox[0] != player.attackBox[2]) {
                  trigger = true;
               }
            } else if (this.offsetY == -10009) {
               // -10009 fires once velY is zero or positive.
               if (this.velY >= 0) {
                  trigger = true;
               }
            } else if (this.offsetY == -10006) {
               // -10006 fires when the unit is at least Config.tilePitch below cameraY or 48 or
               // more above it.
               if (this.posY3 - cameraY >= Config.tilePitch || this.posY3 - cameraY <= -48) {
                  trigger = true;
               }
            } else if (this.offsetY == -10018) {
               if (this.countDownTimer()) {
                  trigger = true;
               }
            } else if (this.offsetY == -10002) {
               // -10002 keeps moving every frame and fires when tryRelease returns true.
               this.moveStep(true);
               if (this.tryRelease()) {
                  trigger = true;
               }
            } else if (this.offsetY == -10019 && this.linkedUnit != null && this.linkedUnit.kind == 64 && this.linkedUnit.state != 1000) {
               trigger = true;
            }

            // Remember the step index: tick() may advance the script, and when it does, the
            // trigger computed for the old step is dropped by leaving the block.
            int stepBefore = this.offsetX;
            int stepFlags;
            // Bit 1 of the step flags skips tick() for this step.
            if (((stepFlags = this.stats[this.offsetX + 6]) & 1) == 0) {
               this.tick();
               if (stepBefore != this.offsetX) {
                  break script;
               }
            }

            if (trigger) {
               // Bit 4 flips the running direction before the transition.
               if ((stepFlags & 4) != 0) {
                  this.setRunning(!this.hasFlag(1));
               }

               int nextFlags = this.stats[this.offsetX + 2];
               // Read before transitionByKey, so the 43646976 check uses the value from before the
               // transition.
               int stateKey = this.flags2;
               int key = -1;
               int keyMask = 0;
               // Bit 8 makes the transition use actionFlags under mask 0x30000000. Otherwise the
               // key is -1 with no mask.
               if ((stepFlags & 8) != 0) {
                  key = this.actionFlags;
                  keyMask = 0x30000000;
               }

               if (this.transitionByKey(key, keyMask) && stateKey == 43646976 && (nextFlags & 1) != 0) {
                  this.applyFlags(0);
               }
            }
         } else {
            // With no script or a negative step index, the unit only ticks.
            this.tick();
         }
      }

      // move by velocity
      if ((this.isFlying() || this.isStructure()) && this.hasExtraFlag(16777216) && !player.hasExtraFlag(128)) {
         this.posX += Engine.scaleMove(this.velX, GameScreen.frameTimeMs) / 2;
      } else {
         this.posX += Engine.scaleMove(this.velX, GameScreen.frameTimeMs);
      }

      if ((this.isFlying() || this.isStructure()) && this.hasExtraFlag(16777216) && !player.hasExtraFlag(128)) {
         this.posY += Engine.scaleMove(this.velY, GameScreen.frameTimeMs) / 2;
      } else {
         this.posY += Engine.scaleMove(this.velY, GameScreen.frameTimeMs);
      }

      // Input control applies to the player (except in state 6) or to kind 11, and never in editor
      // mode.
      if (!GameScreen.editorMode && this.hasFlag(4) && (this == player && this.state != 6 || this.kind == 11)) {
         this.updateControl();
      }

      // An uncontrolled kind 2 unit moves on its own unless the controlled unit has extra flag 2.
      if (!GameScreen.editorMode && this.kind == 2 && !this.hasFlag(4) && (controlledUnit == null || !controlledUnit.hasExtraFlag(2))) {
         this.moveStep(true);
      }

      // Keep flying units and structures within 0 to the scaled map size on each axis, except
      // while the player is in state 55.
      if ((this.isStructure() || this.isFlying()) && player.state != 55) {
         if (this.posX < 0) {
            this.posX = 0;
         } else if (this.posX > Engine.scaleOf(GameScreen.mapWidth)) {
            this.posX = Engine.scaleOf(GameScreen.mapWidth);
         }

         if (this.posY < 0) {
            this.posY = 0;
         } else if (this.posY > Engine.scaleOf(GameScreen.mapHeight)) {
            this.posY = Engine.scaleOf(GameScreen.mapHeight);
         }
      }

      // Tile coordinates are derived after moving and clamping, so updateBounds sees the final
      // position.
      this.posX3 = Engine.toTile(this.posX);
      this.posY3 = Engine.toTile(this.posY);
      this.updateBounds();
      // The cooldown stops at 0 and never goes negative.
      if (this.cooldown > 0) {
         --this.cooldown;
      }

   }

}
