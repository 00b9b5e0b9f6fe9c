final class Cleanup implements Config {
   private static int[] transitions = new int[]{1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
   public static boolean cameraLocked;
   private int flags2;
   private int state;
   public int[] stats;
   private static boolean paused;
   private static boolean muted;
   private static boolean active2;
   private static boolean debugView;
   private static boolean active3;
   private static boolean boostDown;
   private static boolean canInteract;
   public static long lastActionTime;
   private static int[][] history = new int[100][5];
   private static int[] attackPattern = new int[]{37, 40, 43, 5, 5};
   static int cameraX;
   static int cameraY;
   static Cleanup focusSprite;
   static Cleanup activeUnit;
   private static Cleanup currentTemplate;
   private static int cameraVelX;
   private static int cameraVelY;
   private static int[] dirCounts = new int[60];
   Cleanup nextUnit;
   int kind;
   int posX;
   int posY;
   int posX2;
   int posY2;
   private int velX;
   private int velY;
   short[] params;
   int frame;
   private long timer;
   static Cleanup player;
   public Cleanup linkedUnit;
   private Cleanup capturedBy;
   private static int[] animCodes = new int[]{-1, 1, 7, 12, 0, 14, 0, 15, 0, 41};
   public int[] bounds;
   private int[] hitBox;
   public static short lastKey;
   public static short[] buffer2 = new short[400];

   private void updateState() {
      // Simple mode with flag 4 uses the paired switch states. Everything else uses the support,
      // trigger and moving states.
      if (isSimpleMode() && this.hasFlag(4)) {
         switch(this.state) {
         case 1000:
            this.updateRelease();
            break;
         case 1001:
            if (this.countDownTimer() && this.params[10] == 3) {
               this.transitionState(0, 1003, 0);
            }
            break;
         case 1004:
            // Touching while canInteract presses this unit. The partner named by params[7] goes to
            // 1016 if its params[10] is 14, otherwise to 1002. Both get flag 256 and the camera is
            // locked.
            if (Cleanup.rectsOverlap(this.bounds, player.bounds) && canInteract) {
               this.transitionState(0, 1005, 0);
               Cleanup partner;
               if ((partner = Cleanup.findSprite(this.params[7], false)) != null) {
                  if (partner.params[10] == 14) {
                     partner.transitionState(0, 1016, 0);
                  } else {
                     partner.transitionState(0, 1002, 0);
                  }

                  this.setExtraFlag(2);
                  cameraLocked = true;
                  this.setFlag(256);
                  partner.setFlag(256);
               }
            }
            break;
         case 1005: {
            Cleanup partner;
            // Released only once the partner reaches 1003 or 1017.
            if ((partner = Cleanup.findSprite(this.params[7], false)) != null && (partner.state == 1003 || partner.state == 1017)) {
               this.transitionState(0, 1004, 0);
               this.clearExtraFlag(2);
               Cleanup.resetPickup();
               this.clearFlag(256);
               partner.clearFlag(256);
            }
            break;
         }
         case 1006:
            clampOthers(player);
            if (this.params[10] == 8) {
               if (rectsOverlap(player.hitBox, this.hitBox)) {
                  if (!player.hasExtraFlag(16)) {
                     this.moveTo(player, -1, -1, 4);
                     this.updateRelease();
                     // This break skips the updateRelease below, so it runs once per frame.
                     break;
                  }

                  // An extra flag 16 on the player is consumed here to move this unit to 1008.
                  this.transitionState(0, 1008, 0);
                  player.clearExtraFlag(16);
               }

               this.clearTarget();
            }

            this.updateRelease();
            break;
         case 1011:
            if (player.state == 47) {
               this.timer -= (long)MathUtil.elapsed;
               if (this.timer < 0L) {
                  this.timer = 0L;
               } else if (this.timer > 10000L) {
                  this.playAnimation(77, 2);
                  this.setStateKey(0, 1012);
                  this.clearTarget();
                  this.timer = 0L;
                  player.linkedUnit = null;
                  player.setExtraFlag(2);
               }

               if (this.timer == 0L) {
                  player.playAnimation(49, -10001);
                  player.setStateKey(393216, 0);
                  player.clearExtraFlag(268435456);
               }
            } else if (clampOthers(player)) {
               if (MathUtil.abs(this.posX2 - player.posX2) > 20) {
                  // Returning here skips updateRelease for this frame.
                  return;
               }

               if (player.isStructure()) {
                  this.moveTo(this, 1, -6, 1);
                  player.linkedUnit = this;
                  player.setExtraFlag(268435456);
               }
            } else {
               this.clearTarget();
               player.clearExtraFlag(268435456);
               if (player.linkedUnit == this) {
                  player.linkedUnit = null;
               }
            }

            this.updateRelease();
            return;
         case 1012:
            if (isAnimationDone()) {
               player.clearExtraFlag(2);
            }
            break;
         default:
            break;
         case 1014:
            clampOthers(player);
            this.releaseCarried();
            this.updateRelease();
            if (this.params[10] == 15 && rectsOverlap(player.hitBox, this.hitBox) && player.hasExtraFlag(16)) {
               this.transitionState(0, 1016, 0);
               player.clearExtraFlag(16);
            }
            break;
         case 1015:
            if (this.countDownTimer() && this.params[10] == 14) {
               // The link is taken from the player while it is in state 48. Without a link or
               // without overlap with it, the state becomes 1017.
               if (player.state == 48 && player.linkedUnit != null) {
                  this.linkedUnit = player.linkedUnit;
               }

               if (this.linkedUnit == null || !rectsOverlap(this.bounds, this.linkedUnit.bounds)) {
                  this.transitionState(0, 1017, 0);
               }
            }
         }

         // States 1005 and below also keep the player out of this box after the switch.
         if (this.state <= 1005) {
            clampOthers(player);
         }

      } else {
         switch(this.state) {
         case 1004:
            if (rectsOverlap(this.bounds, player.bounds) && canInteract) {
               if (this.hasSupportNearby()) {
                  if (this.updateSupport(false)) {
                     this.transitionState(0, 1005, 0);
                     this.setExtraFlag(2);
                     // params[8] is the hold time counted down by state 1005.
                     short holdTime = this.params[8];
                     Cleanup self = this;
                     this.timer = (long)holdTime;
                  }
               } else {
                  this.transitionState(0, 1005, 0);
               }
            }
            break;
         case 1005:
            if (this.hasSupportNearby() && this.countDownTimer()) {
               this.updateSupport(true);
               this.transitionState(0, 1004, 0);
               this.clearExtraFlag(2);
            }

            int trigger;
            // Runs every frame in 1005. It fires only when the trigger exists and has neither bit
            // 1 nor bit 4 set.
            if ((trigger = Game.findTrigger(this.params[15])) >= 0 && (Game.triggerFlags[trigger] & 4) == 0 && (Game.triggerFlags[trigger] & 1) == 0) {
               Game.fireTrigger(trigger);
            }
            break;
         case 1009:
         case 1010:
            // params[7] of -1 means there is no target unit.
            if (this.params[7] == -1) {
               if (this.countDownTimer()) {
                  this.updateHolding();
               }
            } else {
               Cleanup target;
               if ((target = Cleanup.findSprite(this.params[7], false)) == null) {
                  return;
               }

               if (target.hasExtraFlag(2)) {
                  this.aimAtTarget(true);
               } else if (this.countDownTimer()) {
                  if (this.params[16] == 0) {
                     this.aimAtTarget(false);
                  } else {
                     this.stop();
                  }
               }
            }

            // Precedence reads as (!extra flag 256 && flag 2) || player below the top by half its
            // height.
            if (!player.hasExtraFlag(256) && this.hasFlag(2) || player.posY2 > this.bounds[1] + halfHeight(player.bounds)) {
               this.pushOther(player);
               Cleanup support;
               if (this.state == 1010 && rectsOverlap(player.bounds, this.bounds) && Math.abs(player.posY2 - this.posY2) < this.bounds[3] - this.bounds[1] && (support = Cleanup.findSprite(this.params[15], false)) != null && rectsOverlap(player.bounds, support.bounds) && Math.abs(player.posY2 - support.posY2) < support.bounds[3] - support.bounds[1]) {
                  player.applyEffect(1, this);
               }
            }

            this.carryOther(player);
            // a player standing on this unit moves along with it
            if (player.capturedBy == null || player.capturedBy != this) {
               break;
            }

            // The carried player moves by this unit's velocity times frame time in fixed point.
            // The pixel positions are then derived from those values, so fixed point leads here.
            player.posX += MathUtil.mul(this.velX, Game.frameTimeMs);
            player.posY += MathUtil.mul(this.velY, Game.frameTimeMs);
            player.posY2 = MathUtil.fromFixed(player.posY);
            player.posX2 = MathUtil.fromFixed(player.posX);
            break;
         case 1054:
            this.updateHolding();
            if (rectsOverlap(this.bounds, player.bounds)) {
               player.applyEffect(1, this);
            }

            // Ends in 1055 once extra flag 4096 is set and params[13] has reached zero or below.
            if (this.hasExtraFlag(4096) && this.params[13] <= 0) {
               this.transitionState(0, 1055, 0);
            }
            break;
         default:
            return;
         }

      }
   }

   /**
    * The other is caught only while above a threshold. The threshold is this top plus half the
    * other's height when waiting, otherwise the box midpoint. For example, top 40 and bottom 60
    * give 50.
    */
   private void carryOther(Cleanup other) {
      if (other.capturedBy == null && other.posY2 < (this.isWaitingFor(false) ? this.bounds[1] + halfHeight(other.bounds) : this.bounds[1] + this.bounds[3] >> 1) && rectsOverlap(other.bounds, this.bounds) && other.posX2 > this.bounds[0] && other.posX2 < this.bounds[2]) {
         if (other.state >= 100 && other.state <= 105 && (other.posX2 < this.bounds[0] || other.posX2 > this.bounds[2])) {
            if (other.posX2 <= this.posX2 && other.velX > 0) {
               other.posX2 = this.posX2 - (other.bounds[2] - other.bounds[0]) / 2 - (this.bounds[2] - this.bounds[0]) / 2;
               if (other.velY > 0) {
                  other.setVelocityX(0);
               }
            } else if (other.posX2 > this.posX2 && other.velX < 0) {
               other.posX2 = this.posX2 + (other.bounds[2] - other.bounds[0]) / 2 + (this.bounds[2] - this.bounds[0]) / 2;
               if (other.velY > 0) {
                  other.setVelocityX(0);
               }
            }

            other.posX = MathUtil.toFixed(other.posX2);
            return;
         }

         // Only flags2 65536 or 131072 can be captured. Their feet are set to this unit's top.
         if (other.flags2 == 65536 || other.flags2 == 131072) {
            other.capturedBy = this;
            other.posY2 = this.bounds[1];
            if (!this.isWaitingFor(false)) {
               other.stop();
            }

            other.posY = MathUtil.toFixed(other.posY2);
         }
      }

   }

   /**
    * Reach is this unit's height, 12 in simple mode, always full height for kind 7, and the
    * other's height for kind 27 in state 1021.
    */
   private void pushOther(Cleanup other) {
      if (other.state != 54) {
         int reach = this.bounds[3] - this.bounds[1];
         if (isSimpleMode()) {
            reach = 12;
         }

         if (this.kind == 7) {
            reach = this.bounds[3] - this.bounds[1];
         } else if (this.kind == 27 && this.state == 1021) {
            reach = other.bounds[3] - other.bounds[1];
         }

         if (rectsOverlap(other.bounds, this.bounds) && Math.abs(this.isWaitingFor(true) ? other.bounds[1] : other.posY2 - this.posY2) < reach) {
            // Kind 41 in state 1010 pins a rising unit below it.
            if (this.kind == 41 && this.state == 1010 && other.posY2 > this.posY2 && other.velY < 0) {
               other.posY2 = this.posY2 + reach;
               other.posX = MathUtil.toFixed(other.posX2);
               other.posY = MathUtil.toFixed(other.posY2);
               other.updateBounds();
               return;
            }

            // the tile under the pushed unit decides whether it is lifted onto a slope
            if (other.posX2 <= this.posX2 && (other.velX > 0 || this.velX < 0)) {
               // Tiles are 12 pixels wide and are sampled one pixel below the other's feet. For
               // example, bounds[3] of 47 gives row 4.
               int tile = tileAt(other.posX2 / 12, (other.bounds[3] + 1) / 12);
               int tileLeft = tileAt(other.posX2 / 12 - 1, (other.bounds[3] + 1) / 12);
               // On slope tiles the pushed unit is lowered by half the overlap, or by the full
               // overlap on tile 6, and given downward velocity.
               if (tile == 13 || tile == 14 || tile == 2 && tileLeft == 14) {
                  other.posY2 += Math.abs(this.bounds[0] - other.bounds[2] + 1) >> 1;
                  other.setVelocityY(1);
               } else if (tile == 6) {
                  other.posY2 += Math.abs(this.bounds[0] - other.bounds[2] + 1);
                  other.setVelocityY(1);
               }

               // Keeps the other's offset from its right edge and puts that edge at this.bounds[0]
               // + 1. For example, with left edge 100, other right edge 110 and posX2 104, posX2
               // becomes 95.
               other.posX2 = this.bounds[0] - (other.bounds[2] - other.posX2) + 1;
               // Horizontal velocity is kept for kind 11, and for kind 8 when the other has flags2
               // 131072 and state 100 or 101.
               if ((this.kind != 8 || other.flags2 != 131072 || other.state < 100 || other.state > 101) && this.kind != 11) {
                  other.setVelocityX(0);
               }
            } else if (other.posX2 > this.posX2 && (other.velX < 0 || this.velX > 0)) {
               int tile = tileAt(other.posX2 / 12, (other.bounds[3] + 1) / 12);
               int tileLeft = tileAt(other.posX2 / 12 - 1, (other.bounds[3] + 1) / 12);
               if (tile != 12 && tile != 11 && (tile != 2 || tileLeft != 11)) {
                  if (tile == 5) {
                     other.posY2 += Math.abs(this.bounds[2] - other.bounds[0] - 1);
                     other.setVelocityY(1);
                  }
               } else {
                  other.posY2 += Math.abs(this.bounds[2] - other.bounds[0] - 1) >> 1;
                  other.setVelocityY(1);
               }

               // Mirror of the left side: the other's left edge ends at this.bounds[2] - 1.
               other.posX2 = this.bounds[2] + (other.posX2 - other.bounds[0]) - 1;
               if ((this.kind != 8 || other.flags2 != 131072 || other.state < 100 || other.state > 101) && this.kind != 11) {
                  other.setVelocityX(0);
               }
            } else if (this.isWaitingFor(true)) {
               if (other.posY2 > this.posY2 && other.velY < 0) {
                  other.posY2 = this.posY2 + (this.bounds[3] - this.bounds[1]) + (halfHeight(other.bounds) << 1);
                  other.setVelocityY(0);
               } else if (this.velY > 0 && other.posY2 > this.posY2 && other.velY == 0) {
                  other.applyEffect(1, this);
               }
            }

            // Fixed-point positions are rebuilt from the pixel values before updateBounds, so the
            // bounds match the corrected position.
            other.posX = MathUtil.toFixed(other.posX2);
            other.posY = MathUtil.toFixed(other.posY2);
            other.updateBounds();
            // A unit with flags2 65536 in state 43 switches to 131072/45 when pushed. A kind 26
            // pusher in states 1000–1003 then moves to 1031 for 3000 time units.
            if (other.flags2 == 65536 && other.state == 43) {
               other.transitionState(131072, 45, 0);
               if (this.kind == 26 && this.state >= 1000 && this.state <= 1003) {
                  this.transitionState(0, 1031, 0);
                  this.timer = 3000L;
               }
            }

            // The final vertical snap to the reach distance applies only in simple mode.
            if (!isSimpleMode()) {
               return;
            }

            if (other.posY2 <= this.posY2 && other.velY > 0) {
               other.posY2 = this.posY2 - reach;
            } else if (other.posY2 > this.posY2 && other.velY < 0) {
               other.posY2 = this.posY2 + reach;
            }

            other.posY = MathUtil.toFixed(other.posY2);
         }

      }
   }

   /**
    * Returns true only when the other unit still overlaps after the horizontal push, so that its
    * vertical position is snapped. It returns false for state 54, for edge contact, and for no
    * overlap.
    */
   private boolean clampOthers(Cleanup other) {
      if (other.state == 54) {
         return false;
      } else {
         int otherHeight = other.hitBox[3] - other.hitBox[1];
         int left = this.hitBox[0];
         int top = this.hitBox[1];
         int right = this.hitBox[2];
         int bottom;
         // belowLimit is this box's bottom plus the other's height. For example, bottom 100 and
         // height 20 give 120.
         int belowLimit = (bottom = this.hitBox[3]) + otherHeight;
         if (rectsOverlap(other.hitBox, this.hitBox)) {
            if (isTouching(this.hitBox, other)) {
               return false;
            }

            boolean movedX = false;
            if (other.posX2 < left && other.posY2 < belowLimit && (other.velX > 0 || this.velX < 0)) {
               movedX = true;
               other.posX2 = left - (other.hitBox[2] - other.hitBox[0]) / 2;
            } else if (other.posX2 > right && other.posY2 < belowLimit && (other.velX < 0 || this.velX > 0)) {
               other.posX2 = right + (other.hitBox[2] - other.hitBox[0]) / 2;
               movedX = true;
            }

            if (movedX) {
               other.posX = MathUtil.toFixed(other.posX2);
               other.updateBounds();
            }
         }

         // Overlap is tested again because updateBounds may have moved the other's hitBox clear.
         if (rectsOverlap(other.hitBox, this.hitBox)) {
            if (isTouching(this.hitBox, other)) {
               return false;
            } else {
               // Subtracting this frame's vertical movement estimates where the other's feet were
               // last frame. Falling in from above this unit's centre lands it on top, and rising
               // from below puts it under the bottom.
               if (other.posY2 > top && other.posY2 - MathUtil.mul(MathUtil.fromFixed(other.velY), Game.frameTimeMs) < this.posY2 && other.posX2 < right && other.posX2 > left && (other.velY > 0 || this.velY < 0)) {
                  other.posY2 = top;
               } else if (other.posY2 < belowLimit && other.posY2 - MathUtil.mul(MathUtil.fromFixed(other.velY), Game.frameTimeMs) > this.posY2 && other.hitBox[0] < right && other.hitBox[2] > left && (other.velY < 0 || this.velY > 0)) {
                  other.posY2 = bottom + otherHeight;
               }

               other.posY = MathUtil.toFixed(other.posY2);
               return true;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Boxes that share an edge while the other moves along that edge count as touching, not
    * penetrating, so no correction is made.
    */
   private static boolean isTouching(int[] box, Cleanup other) {
      return box[0] == other.hitBox[2] && other.velY != 0 || box[2] == other.hitBox[0] && other.velY != 0 || box[1] == other.hitBox[3] && other.velX != 0 || box[3] == other.hitBox[1] && other.velX != 0;
   }

   /**
    * Creates activeUnit once and reuses it after that. Each creation takes one id from
    * Game.nextObjectId.
    */
   static Cleanup getTemplate() {
      if (activeUnit == null) {
         short[] data = new short[15];
         data[0] = 3;
         data[1] = Game.nextObjectId++;
         data[4] = 32;
         activeUnit = createFromData(data);
      }

      return activeUnit;
   }

   static void setCamera(int x, int y) {
      cameraX = x;
      cameraY = y;
      AnimationPlayer.setViewport(0, cameraX, cameraY);
   }

   // Moves the camera toward the followed unit with an accelerating, capped step.
   static void updateCamera() {
      if (Game.isCameraFrozen()) {
         return;
      }

      // The camera holds still while the player is in state 54 or 55.
      if (player.state != 55 && player.state != 54) {
         int targetX = cameraX;
         int targetY = cameraX;
         int maxSpeedX = MathUtil.mul(Config.cameraSpeedX, Game.frameTimeMs);
         int maxSpeedY = MathUtil.mul(Config.cameraSpeedY, Game.frameTimeMs);
         if (isSimpleMode()) {
            maxSpeedX = MathUtil.mul(Config.simpleCameraSpeedX, Game.frameTimeMs);
            maxSpeedY = MathUtil.mul(Config.simpleCameraSpeedY, Game.frameTimeMs);
         }

         boolean fixedX = false;
         boolean fixedY = false;
         // With focus mode 2, a non-negative params[9] or params[10] fixes that axis at that
         // offset from the followed unit. A negative value leaves the axis following.
         if (focusSprite.params[8] == 2) {
            if (focusSprite.params[9] >= 0) {
               targetX = currentTemplate.posX2 - focusSprite.params[9];
               fixedX = true;
            }

            if (focusSprite.params[10] >= 0) {
               targetY = currentTemplate.posY2 - focusSprite.params[10];
               fixedY = true;
            }
         }

         if (!fixedX) {
            if (isSimpleMode()) {
               // Facings 2, 4 and 6 place the unit at two thirds of the screen, and 3, 5 and 7 at
               // one third. For example, width 240 gives offsets 160 and 80.
               int third = Config.screenWidth / 3;
               if (currentTemplate.facing != 2 && currentTemplate.facing != 4 && currentTemplate.facing != 6) {
                  if (currentTemplate.facing != 3 && currentTemplate.facing != 5 && currentTemplate.facing != 7) {
                     targetX = currentTemplate.posX2 - Config.cameraOffsetX;
                  } else {
                     targetX = currentTemplate.posX2 - third;
                  }
               } else {
                  targetX = currentTemplate.posX2 - (third << 1);
               }
            } else if (currentTemplate.flags2 == 196608 && (currentTemplate.state == 27 || currentTemplate.state == 33 || currentTemplate.state == 34 || currentTemplate.state == 35 || currentTemplate.state == 32)) {
               targetX = currentTemplate.posX2 - Config.cameraOffsetX;
            } else {
               targetX = currentTemplate.posX2 - (currentTemplate.hasFlag(1) ? Config.cameraLeadX << 1 : Config.cameraLeadX);
            }
         }

         if (!fixedY) {
            if (isSimpleMode()) {
               if (currentTemplate.facing != 0 && currentTemplate.facing != 4 && currentTemplate.facing != 5) {
                  if (currentTemplate.facing != 1 && currentTemplate.facing != 6 && currentTemplate.facing != 7) {
                     targetY = currentTemplate.posY2 - Config.cameraOffsetY;
                  } else {
                     targetY = currentTemplate.posY2 - Config.cameraRaisedOffsetY;
                  }
               } else {
                  // Integer order matters: an offset of 50 gives 75, and an offset of 51 also
                  // gives 75.
                  targetY = currentTemplate.posY2 - Config.cameraOffsetY / 2 * 3;
               }
            } else if (currentTemplate.flags2 == 131072) {
               // Vertical dead zone: the camera moves only when the unit leaves the band between
               // the minimum and maximum distance.
               if (currentTemplate.posY2 - cameraY < Config.cameraMinDistanceY) {
                  targetY = currentTemplate.posY2 - Config.cameraMinDistanceY;
               } else if (currentTemplate.posY2 - cameraY > Config.cameraMaxDistanceY) {
                  targetY = currentTemplate.posY2 - Config.cameraMaxDistanceY;
               } else {
                  targetY = cameraY;
               }
            } else {
               targetY = currentTemplate.bounds[3] - Config.cameraMaxDistanceY;
            }
         }

         // bit flags in params[12] keep the view inside the focus sprite's bounds
         if (focusSprite.params[8] == 3) {
            if ((focusSprite.params[12] & 1) != 0 && targetX < focusSprite.bounds[0]) {
               targetX = focusSprite.bounds[0];
            }

            if ((focusSprite.params[12] & 4) != 0 && targetX + Config.screenWidth > focusSprite.bounds[2]) {
               targetX = focusSprite.bounds[2] - Config.screenWidth;
            }

            if ((focusSprite.params[12] & 2) != 0 && targetY < focusSprite.bounds[1]) {
               targetY = focusSprite.bounds[1];
            }

            if ((focusSprite.params[12] & 8) != 0 && targetY + Config.screenHeight > focusSprite.bounds[3]) {
               targetY = focusSprite.bounds[3] - Config.screenHeight;
            }
         }

         if (targetX < 0) {
            targetX = 0;
         } else if (targetX > Game.levelWidth - Config.screenWidth) {
            targetX = Game.levelWidth - Config.screenWidth;
         }

         // The vertical target stays between 24 and levelHeight - (screenHeight - 48).
         if (targetY < 24) {
            targetY = 24;
         } else if (targetY > Game.levelHeight - (Config.screenHeight - 48)) {
            targetY = Game.levelHeight - (Config.screenHeight - 48);
         }

         // Flag 16777216 requests a single jump to the target without easing. It is cleared once
         // used.
         if (focusSprite.hasFlag(16777216)) {
            setCamera(targetX, targetY);
            cameraX = targetX;
            cameraY = targetY;
            focusSprite.clearFlag(16777216);
         } else {
            int accel = MathUtil.mul(Config.cameraAcceleration, Game.frameTimeMs);
            int stepX;
            int stepY;
            if (isSimpleMode()) {
               // Speed resets when the unit is at its goal and inside the band from half to one
               // and a half times the offset. For example, an offset of 80 gives 40 to 120. On an
               // axis already at its goal, acceleration is an eighth.
               if (currentTemplate.posX == currentTemplate.goalX && currentTemplate.posY == currentTemplate.goalY && currentTemplate.posX2 - cameraX >= Config.cameraOffsetX / 2 && currentTemplate.posX2 - cameraX <= Config.cameraOffsetX / 2 * 3) {
                  cameraVelX = 0;
               } else if (cameraVelX < maxSpeedX) {
                  if (currentTemplate.posX == currentTemplate.goalX) {
                     cameraVelX += accel / 8;
                  } else {
                     cameraVelX += accel;
                  }
               }

               if (currentTemplate.posY == currentTemplate.goalY && currentTemplate.posX == currentTemplate.goalX && currentTemplate.posY2 - cameraY >= Config.cameraOffsetY / 2 && currentTemplate.posY2 - cameraY <= Config.cameraOffsetY / 2 * 3) {
                  cameraVelY = 0;
               } else if (cameraVelY < maxSpeedY) {
                  if (currentTemplate.posY == currentTemplate.goalY) {
                     cameraVelY += accel / 8;
                  } else {
                     cameraVelY += accel;
                  }
               }

               stepX = limitStep(targetX - cameraX, MathUtil.fromFixed(cameraVelX));
            } else {
               if (currentTemplate.posX == currentTemplate.goalX && currentTemplate.posY == currentTemplate.goalY && currentTemplate.flags2 != 196608) {
                  cameraVelX = 0;
               } else if (cameraVelX < maxSpeedX) {
                  cameraVelX += accel;
               }

               stepX = limitStep(targetX - cameraX, MathUtil.fromFixed(cameraVelX));
               // In this mode, vertical speed grows only while the target differs, and it is never
               // reset here.
               if (targetY != cameraY && cameraVelY < maxSpeedY) {
                  cameraVelY += accel;
               }
            }

            stepY = limitStep(targetY - cameraY, MathUtil.fromFixed(cameraVelY));
            setCamera(cameraX + stepX, cameraY + stepY);
         }
      }
   }

   // Half of the distance, capped to +/- maxStep.
   private static int limitStep(int distance, int maxStep) {
      // Takes half the remaining distance, capped by maxStep in either direction. For example, a
      // distance of 30 with maxStep 4 gives 4, and -30 gives -4. Integer division truncates toward
      // zero, so a distance of 1 or -1 gives 0 and the camera can stop one pixel short of its
      // target.
      int step = distance / 2;
      if (step > maxStep) {
         step = maxStep;
      } else if (step < -maxStep) {
         step = -maxStep;
      }

      return step;
   }

   /**
    * Clamps at zero and returns true on every call while the timer is zero.
    */
   private boolean countDownTimer() {
      this.timer -= (long)MathUtil.elapsed;
      if (this.timer < 0L) {
         this.timer = 0L;
      }

      if (this.timer == 0L) {
         return true;
      } else {
         return false;
      }
   }

   private void setTimer(int value) {
      this.timer = (long)value;
   }

   /**
    * Returns the new timer value truncated to int.
    */
   private int addTimer(int amount) {
      return (int)(this.timer += (long)amount);
   }
}
