final class Cleanup implements Config {
   private static int[] transitions = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
   private int flags2;
   private int state;
   public int[] stats;
   private static boolean ready;
   private static boolean busy;
   private static boolean dirty;
   private static boolean locked;
   private static boolean visible;
   private static boolean enabled;
   private static boolean blinkPhase;
   private int facing;
   public static long lastActionTime;
   private static int[][] records = new int[100][5];
   static int cameraX;
   static int cameraY;
   static Cleanup activeUnit;
   static Cleanup defaultUnit;
   private static Cleanup currentTemplate;
   private static byte[] buffer;
   private static Registry currentTrack;
   Cleanup nextUnit;
   static Cleanup firstUnit;
   Cleanup nextAgent;
   static Cleanup firstAgent;
   int kind;
   int posX;
   int posY;
   int goalX;
   int goalY;
   int posX2;
   int posY2;
   private int velX;
   private int velY;
   int animFrame;
   short[] params;
   int[] counters;
   int frame;
   private long timer;
   private int attackCharge;
   AnimationPlayer animator;
   private Controller controller;
   private int extraFlags;
   private int cooldown2 = 0;
   public static Cleanup altTemplate;
   static Cleanup player;
   public static int ammo2;
   public static int coins;
   public static int bonusA;
   public static int bonusB;
   public Cleanup linkedUnit;
   private Cleanup capturedBy;
   private static Cleanup flagUnit;
   private static int[] animCodes = new int[] {-1, 1, 7, 12, 0, 14, 0, 15, 0, 41};
   public int[] bounds;
   private int[] hitBox;
   private int[] attackBox;
   private boolean active = true;
   private static int[] tempRect = new int[4];
   private int speedFactor = 1;
   public static short lastKey;
   public static short[] buffer2 = new short[400];
   public static short[] codeBuffer = new short[10];

   // Per-frame update, dispatched on the unit kind; always returns -99.
   private int tick() {
      // Flag 32768 skips every per-kind update.
      if(this.hasFlag(32768)) {
         return -99;
      }

      switch(this.kind) {
      case 0:
         if(this.params[13] == 1) {
            int[] area;
            (area = new int[4])[0] = this.params[9] + this.posX2;
            area[1] = this.params[10] + this.posY2;
            area[2] = area[0] + this.params[11];
            area[3] = area[1] + this.params[12];
            if(overlaps(area, player.bounds)) {
               if(!this.hasFlag(128)) {
                  this.setFlag(128);
                  this.playAnimation(this.params[14], 2);
               }
            } else {
               this.clearFlag(128);
            }

            // When the entry animation params[14] has finished, the unit returns to its base
            // animation params[6].
            if(this.isAnimationDone() && this.animator.getSequence() == this.params[14]) {
               this.playAnimation(this.params[6], 0);
            }
         } else if(this.params[13] == 2) {
            this.tryPush(player);

            for(Cleanup unit = firstUnit; unit != null; unit = unit.nextUnit) {
               // Only the first kind 6 unit carrying flag 4096 that overlaps is switched per tick.
               // Skipping units already in 1027 keeps one from being restarted.
               if(unit.hasFlag(4096) && unit.kind == 6 && unit.state != 1027 && overlaps(unit.bounds, this.bounds)) {
                  unit.transitionState(0, 1027, 0);
                  break;
               }
            }
         }
         break;
      case 1:
      case 2:
         this.updateBehavior();
         break;
      case 3: {
         Cleanup self = this;
         switch(this.params[8]) {
         case 0:
         default:
            break;
         case 1: {
            Cleanup target = findSprite(self.params[11], false);
            boolean flying = false;
            if(target != null && target.isFlying()) {
               flying = true;
            }

            if(target == null) {
               target = player;
            }

            // Flag 128 latches "currently overlapping", so entry and exit actions run once per
            // contact rather than on every tick.
            if(overlaps(self.bounds, target.bounds)) {
               if(flying && target == player) {
                  // Only a flying target gets this extra flag. It is cleared again on exit only
                  // when flag 128 had been set.
                  target.setExtraFlag(1073741824);
               }

               if(!self.hasFlag(128)) {
                  self.setFlag(128);
               }

               // Bits of params[12] select which edges block crossing: 1 is the left edge, 4 the
               // right, 2 the top and 8 the bottom. The target is snapped onto the edge only when
               // it is on the outside now and its goal lies at or beyond the edge. For example,
               // with bounds[0] = 100, posX at pixel 98 and goalX at 102, posX becomes 100.
               if((self.params[12] & 1) != 0 && Util.toInt(target.posX) < self.bounds[0] && Util.toInt(target.goalX) >= self.bounds[0]) {
                  target.posX = Util.toFixed(self.bounds[0]);
               }

               if((self.params[12] & 4) != 0 && Util.toInt(target.posX) > self.bounds[2] && Util.toInt(target.goalX) <= self.bounds[2]) {
                  target.posX = Util.toFixed(self.bounds[2]);
               }

               if((self.params[12] & 2) != 0) {
                  // In simple mode the target's hitBox is measured instead of its bounds.
                  int[] box = this.isSimpleMode() ? target.hitBox : target.bounds;
                  // box[1] - box[3] is minus the box height, so this tests the top of the target's
                  // box against this unit's top edge. posY is then set so that box top sits
                  // exactly on bounds[1].
                  if(Util.toInt(target.posY) + box[1] - box[3] < self.bounds[1] && Util.toInt(target.goalY) + box[1] - box[3] >= self.bounds[1]) {
                     target.posY = Util.toFixed(self.bounds[1] - (box[1] - box[3]));
                  }
               }

               if((self.params[12] & 8) != 0 && Util.toInt(target.posY) > self.bounds[3] && Util.toInt(target.goalY) <= self.bounds[3]) {
                  target.posY = Util.toFixed(self.bounds[3]);
               }
            } else if(self.hasFlag(128)) {
               self.clearFlag(128);
               if(target.hasExtraFlag(1073741824)) {
                  target.clearExtraFlag(1073741824);
               }
            }
            break;
         }
         case 2:
         case 3:
            if(overlaps(self.bounds, currentTemplate.bounds)) {
               if(!self.hasFlag(128)) {
                  activeUnit = self;
                  self.setFlag(128);
                  if(player.hasExtraFlag(16384)) {
                     self.setFlag(16777216);
                  }
               }
            } else if(self.hasFlag(128)) {
               // activeUnit is restored only if this unit still holds it, so a unit that took over
               // in the meantime keeps it.
               if(activeUnit == self) {
                  activeUnit = defaultUnit;
               }

               self.clearFlag(128);
            }
         }

         // A params entry of -1 names no sprite. The unit removes itself, and hands activeUnit
         // back to defaultUnit, once every named sprite is gone. With both entries -1 this check
         // never runs.
         if((self.params[8] == 3 || self.params[8] == 1) && (self.params[13] != -1 || self.params[14] != -1)) {
            boolean firstGone = true;
            boolean secondGone = true;
            if(self.params[13] != -1) {
               firstGone = false;
               if(findSprite(self.params[13], false) == null) {
                  firstGone = true;
               }
            }

            if(self.params[14] != -1) {
               secondGone = false;
               if(findSprite(self.params[14], false) == null) {
                  secondGone = true;
               }
            }

            if(firstGone && secondGone) {
               activeUnit = defaultUnit;
               self.destroy();
            }
         }
         break;
      }
      case 4: {
         Cleanup self = this;
         boolean triggered = false;
         short condition = self.params[8];
         short action = self.params[9];
         switch(condition) {
         case 0:
            if(action == 5) {
               // Action 5 always tests the player. Any other action tests the sprite named in
               // params[11], and if that sprite is absent nothing triggers.
               triggered = overlaps(self.bounds, player.bounds);
            } else {
               Cleanup target = findSprite(self.params[11], false);
               if(target == null) {
                  break;
               }

               triggered = overlaps(self.bounds, target.bounds);
            }

            if(!this.isSimpleMode() && triggered && action == 5) {
               player.setExtraFlag(2);
            }
            break;
         case 1:
            if(findSprite(self.params[11], false) == null) {
               triggered = true;
            }
            break;
         case 2:
            // Conditions 2 and 4 only keep player extra flags in step with overlap. They never set
            // triggered, so these units are never consumed.
            if(overlaps(player.bounds, self.bounds)) {
               player.setExtraFlag(64);
            } else {
               player.clearExtraFlag(64);
            }
            break;
         case 3:
            // The overlap test runs only while the player carries extra flag 16, and the flag is
            // consumed on the triggering tick.
            if(player.hasExtraFlag(16) && (triggered = overlaps(self.bounds, player.bounds))) {
               player.clearExtraFlag(16);
            }
            break;
         case 4:
            if(overlaps(player.bounds, self.bounds)) {
               if(!self.hasFlag(128)) {
                  self.setFlag(128);
                  player.setExtraFlag(4);
               }
            } else if(self.hasFlag(128)) {
               self.clearFlag(128);
               player.clearExtraFlag(4);
               player.clearTarget();
            }
         }

         // Every triggered action ends with destroy, so a trigger fires at most once.
         if(triggered) {
            switch(action) {
            case 0: {
               short scriptId;
               int slot;
               // A script already known is started if its position is negative, otherwise it is
               // marked with flag 2. An unknown id is added instead.
               if((slot = Game.findScript(scriptId = self.params[13])) >= 0) {
                  if(Game.scriptPositions[slot] < 0) {
                     Game.runScript(slot);
                  } else {
                     Game.scriptFlags[slot] |= 2;
                  }
               } else {
                  Game.addScript(scriptId);
               }
               break;
            }
            case 1:
               if(self.params[13] != -1) {
                  Cleanup target = findSprite(self.params[13], false);
                  if(target != null) {
                     target.activate();
                  }

                  if(target == null) {
                     break;
                  }

                  // Only a target that was found gets speedFactor 2. Kind 39 targets are also
                  // moved to the player's y and restarted from params[7].
                  target.speedFactor = 2;
                  if(target.kind == 39) {
                     target.setPosition(target.posX, player.posY);
                     target.setTimer(target.params[7]);
                     if(target.params[8] == 2) {
                        target.transitionState(0, 1005, 0);
                     } else {
                        target.transitionState(0, 1002, 0);
                     }
                  }
               }

               if(self.params[14] != -1) {
                  Cleanup target = findSprite(self.params[14], false);
                  if(target != null) {
                     target.activate();
                  }

                  if(target != null) {
                     target.speedFactor = 2;
                  }
               }
               break;
            case 2: {
               Cleanup target;
               if(self.params[13] != -1 && (target = findSprite(self.params[13], false)) != null) {
                  if(target.kind == 39) {
                     target.setExtraFlag(1);
                  } else {
                     target.resetFlags();
                  }
               }

               Cleanup second;
               if(self.params[14] != -1 && (second = findSprite(self.params[14], false)) != null) {
                  second.resetFlags();
               }
               break;
            }
            case 5:
               player.linkedUnit = findSprite(self.params[13], false);
               Game.mode = 3;
               break;
            case 7:
               if(ammo2 > 0) {
                  player.applyEffect(4, self);
                  player.applyFlags(self.isRunning());
               }
               break;
            default:
               break;
            }

            self.destroy();
         }
         break;
      }
      case 6:
         this.decideAction();
         break;
      case 7: {
         Cleanup self = this;
         switch(this.state) {
         case 1000:
            if(overlaps(player.bounds, self.bounds) && player.hasExtraFlag(16) && player.flags2 != 131072) {
               self.transitionByKey(-1, 0);
            }

            self.pushOther(altTemplate);
            if(currentTemplate == self && player.linkedUnit != null && player.linkedUnit.state == 1005) {
               self.transitionState(0, 1001, 0);
            }
            break;
         case 1001:
            if(self.hasFlag(4096)) {
               if(self.isAnimationDone()) {
                  self.transitionState(0, 1006, 0);
               } else {
                  self.pushOther(altTemplate);
               }
            }
            break;
         case 1006:
            if(currentTemplate != player) {
               currentTemplate = player;
               activeUnit.setFlag(67108864);
               player.clearExtraFlag(2);
            }
            break;
         default:
            break;
         }
         break;
      }
      case 8: {
         Cleanup self = this;
         switch(this.state) {
         case 1004:
         case 1009:
            if(player.state == 48 && player.linkedUnit != null) {
               if(overlaps(self.bounds, player.linkedUnit.bounds)) {
                  self.transitionState(0, self.state == 1009 ? 1010 : 1007, 0);
               }
            } else {
               self.tryAttack(player);
            }

            // Subtraction binds before the shift, so this is three quarters of the unit's height.
            // A height of 40 gives (40 >> 2) * 3 = 30. The player is pushed only when their y lies
            // within that distance.
            if(!player.hasExtraFlag(128) && Math.abs(player.posY2 - self.posY2) <= (self.bounds[3] - self.bounds[1] >> 2) * 3) {
               self.pushOther(player);
            }

            self.carryOther(player);
            break;
         default:
            break;
         }
         break;
      }
      case 10: {
         Cleanup self = this;
         switch(this.state) {
         case 1000:
            if(overlaps(self.bounds, player.bounds)) {
               if(self.animator.getSequence() == 11) {
                  self.transitionState(0, 1004, 0);
               } else if(self.animator.getSequence() == 10) {
                  self.transitionState(0, 1003, 0);
               } else if(self.animator.getSequence() == 1) {
                  self.transitionState(0, 1002, 0);
               } else {
                  self.transitionState(0, 1001, 0);
               }
            }
            break;
         case 1001:
         case 1008:
            if(self.counters[3] != 5) {
               self.setVelocityY(Config.FLOAT_SPEED);
            }

            self.setVelocityY(Config.FLOAT_SPEED);
            ++self.attackCharge;
            // While counters[3] is 5, a unit is spawned each time the timer expires, 50 apart, up
            // to 10 in all, as counted by counters[2].
            if(self.counters[3] == 5 && self.countDownTimer() && self.counters[2] < 10) {
               self.timer = 50L;
               Cleanup spawned;
               (spawned = makeUnit(16, animCodes[4], self.posX2, self.bounds[1], 0, 0, 0)).transitionState(0, 1003, 0);
               ++self.counters[2];
            }

            // Once attackCharge passes 10 ticks, state 1008 jumps back to (params[2], params[3])
            // and continues as 1009. State 1001 disappears unless it is still spawning.
            if(self.attackCharge > 10) {
               if(self.state == 1008) {
                  self.posX = Util.toFixed(self.params[2]);
                  self.posY = Util.toFixed(self.params[3]);
                  self.transitionState(0, 1009, 0);
               } else if(self.counters[3] != 5 || self.counters[2] >= 10) {
                  self.destroy();
               }
            }
            break;
         case 1002: {
            // The target is a fixed offset from the camera, so it moves with scrolling.
            int dx = Util.toFixed(cameraX + Config.COLLECT_TARGET_X) - self.posX;
            int dy = Util.toFixed(cameraY + 75) - self.posY;
            int distance;
            // Closer than one scaled step counts as arrival. Otherwise distance is at least that
            // step, and the velocity has length HOMING_SPEED in the direction of (dx, dy).
            if((distance = this.combineHeights(dx, dy)) < scaleByLevel(Config.HOMING_SPEED)) {
               player.setExtraFlag(16);
               self.destroy();
            } else {
               self.velX = Util.div(Util.mul(Config.HOMING_SPEED, dx), distance);
               self.velY = Util.div(Util.mul(Config.HOMING_SPEED, dy), distance);
            }
            break;
         }
         default:
            break;
         }
         break;
      }
      case 15: {
         Cleanup self = this;
         if(this.hasFlag(16384)) {
            if(self.animator.getSequence() != 6 && self.animator.getSequence() != 25) {
               if(self.state == 1000) {
                  if(!self.hasFlag(32)) {
                     if(self.linkedUnit.state != 1004 || player.hasExtraFlag(65536)) {
                        self.setFlag(32);
                     }
                  } else if(self.linkedUnit.state == 1004 && !player.hasExtraFlag(65536)) {
                     self.posX = self.linkedUnit.posX;
                     self.posY = Util.toFixed(self.linkedUnit.bounds[1] - 15);
                     self.clearFlag(32);
                  }
               } else if(self.hasExtraFlag(1)) {
                  self.setPosition(self.linkedUnit.posX, Util.toFixed(self.linkedUnit.bounds[1] + self.cooldown2));
               }
            } else {
               // During sequences 6 and 25 the unit rides on the player, at their top edge or, for
               // 25, at their position. When the timer runs out, flagUnit is cleared along with
               // the unit.
               self.posX = player.posX;
               self.posY = Util.toFixed(player.bounds[1]);
               if(self.animator.getSequence() == 25) {
                  self.posY = player.posY;
               }

               if(self.countDownTimer()) {
                  self.destroy();
                  flagUnit = null;
               }
            }
         } else if(self.params[7] == 0) {
            if(overlaps(self.bounds, player.bounds)) {
               self.clearFlag(32);
            } else {
               self.setFlag(32);
            }

            if(self.params[12] != -1 && findSprite(self.params[12], false) == null) {
               self.destroy();
            }
         } else if(self.params[7] == 1 && overlaps(self.bounds, player.bounds)) {
            self.destroy();
         }
         break;
      }
      case 16: {
         Cleanup self = this;
         switch(this.state) {
         case 1000:
            // Addition binds before >>, so this compares against the vertical midpoint of the
            // player's bounds. The radius is 45 pixels, converted with toFixed to match posX and
            // posY.
            if(this.combineHeights(self.posX - player.posX, self.posY - Util.toFixed(player.bounds[1] + player.bounds[3] >> 1)) < Util.toFixed(45)) {
               self.transitionState(0, 1004, 0);
            }
            break;
         case 1001:
            ++bonusA;
            ++bonusB;
            // bonusA rolls over every 100 pickups into one coin, and coins never exceed 99. bonusB
            // keeps counting without limit.
            if(bonusA >= 100) {
               bonusA = 0;
               ++coins;
               if(coins > 99) {
                  coins = 99;
               }
            }

            self.destroy();
            break;
         case 1002:
            self.velY += Config.GRAVITY;
            if(self.velY > Config.MAX_FALL_SPEED) {
               self.velY = Config.MAX_FALL_SPEED;
            }

            // While falling below the floor y in counters[2], a drop faster than three times
            // GRAVITY bounces back at half speed with half the horizontal speed. A slower drop
            // settles on the floor. counters[1] counts the bounces.
            if(self.velY >= 0) {
               if(self.posY > self.counters[2]) {
                  if(self.velY > Config.GRAVITY * 3) {
                     self.velY = -self.velY / 2;
                     self.velX /= 2;
                     ++self.counters[1];
                  } else {
                     self.velY = 0;
                     self.velX = 0;
                     self.posY = self.counters[2];
                     self.transitionState(0, 1000, 0);
                     if(this.isSimpleMode()) {
                        self.setFlag(4);
                     }
                  }
               }

               // Only after two bounces can the pickup be drawn in by player proximity.
               if(self.counters[1] >= 2 && this.combineHeights(self.posX - player.posX, self.posY - Util.toFixed(player.bounds[1] + player.bounds[3] >> 1)) < Util.toFixed(45)) {
                  self.transitionState(0, 1004, 0);
               }
            }
            break;
         case 1003: {
            int dx = player.posX - self.posX;
            int dy = Util.toFixed(player.bounds[1] + player.bounds[3] >> 1) - self.posY;
            int distance = this.combineHeights(dx, dy);
            self.velX = Util.div(Util.mul(Config.PICKUP_SPEED, dx), distance);
            self.velY = Util.div(Util.mul(Config.PICKUP_SPEED, dy), distance);
            if(distance < scaleByLevel(Config.PICKUP_SPEED)) {
               self.halt();
               self.transitionState(0, 1001, 0);
               // lastKey indexes the 400-slot buffer2 and is advanced here, so it must be below
               // 400 when a pickup arrives.
               buffer2[lastKey++] = (short)self.frame;
            } else {
               self.velX = Util.div(Util.mul(Config.PICKUP_SPEED, dx), distance);
               self.velY = Util.div(Util.mul(Config.PICKUP_SPEED, dy), distance);
            }
            break;
         }
         case 1004:
            if(Game.frozen) {
               self.release(false);
            } else {
               int dx = player.posX - self.posX;
               int dy = Util.toFixed(player.bounds[1] + player.bounds[3] >> 1) - self.posY;
               int distance = this.combineHeights(dx, dy);
               self.velX = Util.div(Util.mul(Config.PICKUP_SPEED, dx), distance);
               self.velY = Util.div(Util.mul(Config.PICKUP_SPEED, dy), distance);
               if(overlaps(self.bounds, player.bounds)) {
                  self.transitionState(0, 1001, 0);
               }
            }
            break;
         default:
            break;
         }
         break;
      }
      case 18: {
         Cleanup self = this;
         // Extra flag 4 stops the spawner entirely. It is set only when the spawner runs out while
         // holding extra flag 2.
         if(!this.hasExtraFlag(4)) {
            // State 0 is a start delay that counts down by the frame time. params[12] then becomes
            // the interval between spawns.
            if(self.state == 0) {
               self.timer -= (long)Util.frameTime;
               if(self.timer < 0L) {
                  self.timer = (long)self.params[12];
                  self.state = 1;
               }
            } else if(self.state == 1) {
               // A child that has gained flag 8192 no longer counts as linked, which allows the
               // next spawn.
               if(self.linkedUnit != null && self.linkedUnit.hasFlag(8192)) {
                  self.linkedUnit = null;
               }

               // Flag 16777216 marks the spawn count as reached. The spawner waits until its last
               // linked child is gone before going dormant or removing itself.
               if(self.hasFlag(16777216) && self.linkedUnit == null) {
                  if(self.hasExtraFlag(2)) {
                     self.setExtraFlag(4);
                     self.clearFlag(16777216);
                     self.counters[0] = 0;
                  } else {
                     self.destroy();
                  }
               } else {
                  boolean spawn = false;
                  // params[11] chooses the pacing. 0 spawns on a timer. 2 spawns on a timer that
                  // only runs while no child is linked. Any other value spawns as soon as no child
                  // is linked.
                  if(self.params[11] == 0) {
                     self.timer += (long)Util.frameTime;
                     if(self.timer > (long)self.params[12]) {
                        spawn = true;
                        self.timer = 0L;
                        ++self.counters[0];
                        // params[13] is the spawn limit, and -1 means unlimited.
                        if(self.counters[0] >= self.params[13] && self.params[13] != -1) {
                           self.setFlag(16777216);
                        }
                     }
                  } else if(self.params[11] == 2) {
                     if(self.linkedUnit == null) {
                        self.timer += (long)Util.frameTime;
                        if(self.timer > (long)self.params[12]) {
                           spawn = true;
                           self.timer = 0L;
                           ++self.counters[0];
                           if(self.counters[0] >= self.params[13] && self.params[13] != -1) {
                              self.setFlag(16777216);
                           }
                        }
                     } else {
                        self.timer = 0L;
                     }
                  } else if(self.linkedUnit == null) {
                     spawn = true;
                     ++self.counters[0];
                     if(self.counters[0] >= self.params[13] && self.params[13] != -1) {
                        self.setFlag(16777216);
                     }
                  }

                  if(spawn) {
                     Cleanup spawned;
                     if(self.params[10] == 1) {
                        // The spawned units are stacked 15 pixels apart above each other from the
                        // player's top edge.
                        int count = Util.random(0, 5);
                        int spawnX = cameraX + Config.SPAWN_OFFSET_X;
                        int spawnY = player.bounds[1];

                        for(int index = 0; index < count; ++index) {
                           (spawned = makeUnit(21, 74, spawnX, spawnY + index * 15, 0, 0, 0)).setRunning(true);
                           spawned.transitionState(0, 1000, 0);
                        }
                     } else if(self.params[10] == 6) {
                        (spawned = makeUnit(50, 170, self.posX2, self.posY2, 0, 0, 17)).playAnimation(170, 0);
                        spawned.setFlag(256);
                        spawned.isInView(rowOf(38), 1);
                        self.linkedUnit = spawned;
                     } else if(self.params[10] == 0) {
                        (spawned = makeUnit(6, 0, self.posX2, self.posY2, 0, 0, 15)).params[7] = (short)(self.posX2 - 100);
                        spawned.params[8] = (short)(self.posX2 + 100);
                        spawned.params[9] = 2000;
                        spawned.params[10] = 2000;
                        spawned.setRunning(spawned.posX > player.posX);
                        spawned.setExtraFlag(512);
                        spawned.counters[2] = Config.SPAWN_OFFSET_X;
                        self.linkedUnit = spawned;
                        spawned.params[11] = self.params[21];
                     } else if(self.params[10] == 2) {
                        (spawned = makeUnit(29, 0, self.posX2, self.posY2, 0, 0, 9)).isInView(rowOf(21), 0);
                        spawned.setVelocityX(Util.toFixed(self.params[14]));
                        spawned.setVelocityY(Util.toFixed(self.params[15]));
                        spawned.setFlag(256);
                     } else if(self.params[10] == 3) {
                        (spawned = makeUnit(41, 45, self.posX2, self.posY2, 0, 0, 13)).animFrame = 101;
                        spawned.facing = self.hasExtraFlag(1) ? 4 : 0;
                        spawned.setFlag(256);
                        spawned.params[7] = self.params[14];
                        spawned.params[8] = self.params[15];
                        // Values 7 and 9 in params[10] route these kind 41 units to updateDrop and
                        // updateState in this method.
                        spawned.params[10] = 7;
                        spawned.playAnimation(45, 0);
                        spawned.isInView(rowOf(31), 1);
                        // With extra flag 2 the child is not linked, so pacing modes that wait for
                        // the linked child do not wait for it.
                        if(!self.hasExtraFlag(2)) {
                           self.linkedUnit = spawned;
                        }
                     } else if(self.params[10] == 4) {
                        (spawned = makeUnit(27, self.params[17], self.posX2, self.posY2, 0, 0, 17)).setFlag(256);
                        spawned.setExtraFlag(4096);
                        spawned.isInView(rowOf(19), 1);
                        spawned.params[10] = self.params[20];
                     } else if(self.params[10] == 5) {
                        (spawned = makeUnit(41, 65, self.posX2, self.posY2, 0, 0, 17)).playAnimation(65, 0);
                        spawned.setFlag(256);
                        spawned.setExtraFlag(4096);
                        spawned.isInView(rowOf(31), 1);
                        spawned.params[13] = self.params[20];
                        spawned.playAnimation(self.params[17], 0);
                        spawned.params[10] = 9;
                     }
                  }
               }
            } else {
               self.clearFlag(128);
            }
         }
         break;
      }
      case 21: {
         Cleanup self = this;
         switch(this.state) {
         case 1000:
         case 1001:
            if(overlaps(self.attackBox, player.bounds)) {
               // The effect is skipped while the player has extra flag 128 or 256, but the
               // projectile ends its state either way.
               if(!player.hasExtraFlag(128) && !player.hasExtraFlag(256)) {
                  player.applyEffect(1, self);
               }

               self.transitionByKey(-1, 0);
               break;
            }

            if(player.linkedUnit != null && overlaps(self.attackBox, player.linkedUnit.bounds)) {
               self.transitionByKey(-1, 0);
               break;
            }

            if(this.isSimpleMode() && self.flags2 == 393216) {
               // Tile coordinates are positions divided by 12. In simple mode with flags2 393216
               // only tile 2 stops the projectile. Otherwise any nonzero tile except 4 and 8 stops
               // it.
               if(tileAt(self.posX2 / 12, self.posY2 / 12) == 2) {
                  self.transitionByKey(-1, 0);
               }
            } else if(tileAt(self.posX2 / 12, self.posY2 / 12) >= 1 && tileAt(self.posX2 / 12, self.posY2 / 12) != 8 && tileAt(self.posX2 / 12, self.posY2 / 12) != 4) {
               self.transitionByKey(-1, 0);
            }

            if(self.state == 1001) {
               self.setVelocityY(self.velY + Config.PROJECTILE_GRAVITY);
            }
            break;
         default:
            break;
         }
         break;
      }
      case 24:
         if(this.state == 1000) {
            this.pushOther(player);
         }
         break;
      case 26: {
         Cleanup self = this;
         if(this.isSimpleMode()) {
            self.flags2 = 393216;
            self.updateSimple();
            if(self.state != 1000 && self.state != 1001 && self.state != 1003 && self.state != 1007 && self.state != 1008 && self.state != 1032) {
               if(self.state == 1031) {
                  self.dodgeIncoming();
               } else if(self.state == 1005 && self.countDownTimer()) {
                  self.transitionState(0, 1032, 0);
               }
            } else {
               self.decideAction();
            }

            if(self.state == 1000 || self.state == 1001 || self.state == 1005) {
               self.tryAttack(player);
            }

            if(self.state != 1007 && self.state != 1008) {
               self.pushOther(player);
            }

            if(self.state == 1002 || self.state == 1006) {
               self.moveInDirection(Config.WALK_SPEED, self.facing);
               self.dodgeIncoming();
            }
         } else {
            switch(self.state) {
            case 1008:
            case 1011: {
               int[] area = new int[4];
               // The player's box is tested half a frame's fall lower, so a fast fall cannot pass
               // through. Landing also needs downward motion and the player's x strictly inside
               // this unit's span.
               int drop = Util.toInt(scaleByLevel(player.velY)) >> 1;
               area[0] = player.bounds[0];
               area[1] = player.bounds[1] + drop;
               area[2] = player.bounds[2];
               area[3] = player.bounds[3] + drop;
               if(overlaps(self.bounds, area) && player.velY > 0 && player.posX2 > self.bounds[0] && player.posX2 < self.bounds[2]) {
                  self.transitionByKey(-1, 0);
                  // The player is snapped to the horizontal centre, one pixel below this unit's
                  // top edge.
                  player.posX2 = self.bounds[0] + self.bounds[2] >> 1;
                  player.posY2 = self.bounds[1] + 1;
                  player.setPosition(Util.toFixed(player.posX2), Util.toFixed(player.posY2));
                  player.transitionState(131072, 109, 0);
               }
               break;
            }
            default:
               break;
            }
         }
         break;
      }
      case 27: {
         Cleanup self = this;
         switch(this.state) {
         case 1000:
         case 1003:
            if((self.extraFlags & 2) == 0) {
               self.tryLand(1);
            } else if(self.countDownTimer()) {
               self.timer = 1000L;
               self.transitionByKey(-1, 0);
            }
            break;
         case 1001:
         case 1004:
            self.tryLand(0);
            if(self.countDownTimer()) {
               self.transitionByKey(-1, 0);
            }
            break;
         case 1002:
            if(self.isAnimationDone()) {
               if(player.capturedBy == self) {
                  player.capturedBy = null;
               }

               self.destroy();
            }
            break;
         case 1006:
            if(self.countDownTimer()) {
               self.transitionByKey(-1, 0);
            }
            break;
         case 1016:
         case 1017:
         case 1018:
         case 1019:
         case 1021:
            if(self.params[11] >= 0) {
               self.updateHolding();
            }

            self.updateBounds();
            if(self.tryLand(0) && self.countDownTimer() && self.params[11] == -1) {
               self.params[11] = 0;
            }

            if(self.hasExtraFlag(4096) && self.params[10] <= 0) {
               self.transitionState(0, 1028, 0);
            }

            if(self.state == 1021 && player.capturedBy != self && player.posY2 > self.bounds[1]) {
               self.pushOther(player);
            }
            break;
         case 1020: {
            if(self.params[11] == 0) {
               self.transitionState(0, 1021, 0);
            } else if(self.tryLand(0) && self.params[11] == -1) {
               self.params[11] = 0;
               self.transitionState(0, 1021, 0);
            }

            Cleanup trigger;
            if((trigger = findSprite(self.params[17], false)) != null && trigger.state == 1005) {
               self.params[11] = 0;
            }
            break;
         }
         case 1022:
         case 1026:
            self.tryLand(0);
            if(self.countDownTimer()) {
               self.transitionByKey(-1, 0);
            }
            // falls through
         case 1023:
         case 1024:
         case 1025:
            // The capture ends only once the player no longer overlaps. The player must also be at
            // or below this unit, outside its x span, or in flags2 other than 65536.
            if(player.capturedBy != null && player.capturedBy == self && !overlaps(player.bounds, self.bounds)
                  && (player.posY2 >= self.posY2 || player.posX2 < self.bounds[0] || player.posX2 > self.bounds[2] || player.flags2 != 65536)) {
               player.capturedBy = null;
            }
            break;
         case 1027: {
            int cosValue = Util.cos(Util.toAngle(self.counters[9]));
            int sinValue = Util.sin(Util.toAngle(self.counters[9]));
            // The position lies on a circle around (counters[6], counters[7]) with radius
            // params[15]. The trig results are divided by 256 via the shift. Because y is
            // subtracted, an angle of -90 puts the unit below the pivot, as velY grows positive
            // while falling.
            self.posX2 = self.counters[6] + (self.params[15] * cosValue >> 8);
            self.posY2 = self.counters[7] - (self.params[15] * sinValue >> 8);
            // These velocities are derived from this tick's displacement only so that tryLand sees
            // motion. They are zeroed right after, so the position assignments drive the movement.
            self.setVelocityX(Config.VELOCITY_SCALE * (Util.toFixed(self.posX2) - self.posX));
            self.setVelocityY(Config.VELOCITY_SCALE * (Util.toFixed(self.posY2) - self.posY));
            self.posX = Util.toFixed(self.posX2);
            self.posY = Util.toFixed(self.posY2);
            if(self.countDownTimer()) {
               if(self.counters[8] == 0) {
                  self.counters[9] -= 5;
                  // The angle swings between -90 - params[14] and -90 + params[14] in 5-degree
                  // steps, one step each time the timer runs out. With params[14] = 30 it falls to
                  // -120, is clamped there and counters[8] flips to 1. It then rises until above
                  // -60, is clamped to -60 and flips back to 0.
                  if(Util.abs(self.counters[9] + 90) > self.params[14]) {
                     self.counters[9] = -self.params[14] - 90;
                     self.counters[8] = 1;
                  }
               } else if(self.counters[8] == 1) {
                  self.counters[9] += 5;
                  if(90 - Util.abs(self.counters[9]) > self.params[14]) {
                     self.counters[9] = self.params[14] - 90;
                     self.counters[8] = 0;
                  }
               }

               self.timer = 30L;
            }

            self.tryLand(0);
            self.setVelocityX(0);
            self.setVelocityY(0);
            break;
         }
         case 1028:
            if(self.isAnimationDone() && player.capturedBy == self) {
               player.capturedBy = null;
            }
            break;
         case 1029:
            self.tryLand(0);
            break;
         case 1030: {
            Cleanup trigger;
            if((trigger = findSprite(self.params[17], false)) != null && trigger.state == 1005) {
               self.transitionState(0, 1031, 0);
            }
            break;
         }
         case 1031:
         case 1032:
         case 1033:
            self.tryLand(0);
            break;
         default:
            break;
         }
         break;
      }
      case 28: {
         Cleanup self = this;
         switch(this.state) {
         case 1003:
            if(overlaps(player.bounds, self.bounds)) {
               self.bindUnit(self, 1);
               player.linkedUnit = self;
            } else {
               self.clearTarget();
               if(player.linkedUnit == self) {
                  player.linkedUnit = null;
               }
            }
            break;
         case 1004:
            self.timer -= (long)Util.frameTime;
            if(self.timer < 0L) {
               self.timer = 0L;
            }

            // Above 10000 the hold completes: the timer restarts, and control passes to the
            // template named in params[7]. At 0 the unit reverts to 1003.
            if(self.timer > 10000L) {
               self.setExtraFlag(2);
               self.state = 1005;
               self.playAnimation(5, 0);
               self.timer = 0L;
               self.clearTarget();
               currentTemplate = findSprite(self.params[7], false);
               activeUnit.setFlag(67108864);
               player.setExtraFlag(2);
               player.playAnimation(49, -10001);
               player.setStateKey(65536, 0);
            } else if(self.timer == 0L) {
               self.playAnimation(5, 0);
               self.state = 1003;
               player.playAnimation(49, -10001);
               player.setStateKey(65536, 0);
            } else if(self.isAnimationDone()) {
               self.playAnimation(blinkPhase ? 6 : 7, 0);
            }
            break;
         default:
            break;
         }
         break;
      }
      case 29:
         this.handleAction();
         break;
      case 30:
         if(this.params[7] != 2 && this.params[7] != 3) {
            this.updateFollow();
         } else {
            this.updateCatch();
         }
         break;
      case 31: {
         Cleanup self = this;
         // A unit with flag 4 updates only in simple mode, and one without it only outside simple
         // mode.
         if(this.hasFlag(4) == this.isSimpleMode()) {
            if(self.state == 1001) {
               if(!player.hasExtraFlag(128) && player.posY2 >= self.bounds[1] + self.bounds[3] >> 1) {
                  self.pushOther(player);
               }

               self.carryOther(player);
               self.tryPush(player);
               if(player.hasExtraFlag(128) && self.tryAttack(player)) {
                  break;
               }

               for(Cleanup agent = firstAgent; agent != null; agent = agent.nextAgent) {
               }
            } else if(self.state == 1002 && self.isAnimationDone()) {
               self.destroy();
            }
         }
         break;
      }
      case 35:
         this.updateLink();
         break;
      case 39:
         this.updateMover();
         break;
      case 40: {
         Cleanup self = this;
         // State 1003 is the only one that skips snapToRoad.
         if(this.state != 1003) {
            self.snapToRoad();
         }

         switch(self.state) {
         case 1000:
            if(collidesWith(self, player)) {
               self.transitionState(0, 1001, 0);
            }
            break;
         case 1003:
            if(overlaps(self.bounds, player.bounds)) {
               self.transitionState(0, 1002, 0);
            }
            break;
         default:
            break;
         }
         break;
      }
      case 41:
         if(this.params[10] == 7) {
            this.updateDrop();
         } else if(this.params[10] == 11) {
            this.updateGroup();
         } else {
            this.updateState();
         }
         break;
      case 42:
         this.updateTrigger();
         break;
      case 47:
         this.updateHoldZone();
         break;
      case 48:
         this.updateZone();
         break;
      case 49:
         if(this.params[6] == 53) {
            this.cooldown2 += this.params[7];
            // Adding 360 before the modulo keeps a negative step from leaving a negative angle.
            // For example, 5 plus a step of -10 gives -5, which wraps to 355. This only works
            // while the per-tick step in params[7] is no smaller than -360.
            this.cooldown2 = (this.cooldown2 + 360) % 360;
            int cosValue = Util.cos(Util.toAngle(this.cooldown2));
            int sinValue = Util.sin(Util.toAngle(this.cooldown2));
            // both direction components packed into one int
            this.facing = (cosValue & 0xffff) << 16 | sinValue & 0xffff;
            int startX = this.posX2;
            int startY = this.posY2;
            // The shifts by 8 treat the sine and cosine values as scaled by 256. Each of the
            // params[8] segments then adds 12 pixels along the direction, and a fixed 28 is added
            // on top. With cosValue 256 and params[8] = 3, endX = posX2 + 36 + 28 = posX2 + 64.
            int endX = this.posX2 + this.params[8] * (cosValue * 12 >> 8) + (cosValue * 28 >> 8);
            int endY = this.posY2 + this.params[8] * (sinValue * 12 >> 8) + (sinValue * 28 >> 8);
            if(this.attackBox == null) {
               this.attackBox = new int[4];
            }

            // With flag 4 the box spans the whole segment from start to end, and line 1093 refines
            // it with an exact line test. Without flag 4 only an 18 by 18 box centred on the tip
            // can hit.
            if(this.hasFlag(4)) {
               this.attackBox[0] = startX < endX ? startX : endX;
               this.attackBox[1] = startY < endY ? startY : endY;
               this.attackBox[2] = startX > endX ? startX : endX;
               this.attackBox[3] = startY > endY ? startY : endY;
            } else {
               this.attackBox[0] = endX - 9;
               this.attackBox[1] = endY - 9;
               this.attackBox[2] = endX + 9;
               this.attackBox[3] = endY + 9;
            }

            // lineIntersectsRect takes the rectangle as x, y, width, height, not as two corners.
            // That is why width and height are derived from player.bounds here.
            if(overlaps(this.attackBox, player.hitBox) && (!this.hasFlag(4) || Util.lineIntersectsRect(startX, startY, endX, endY, player.bounds[0], player.bounds[1], player.bounds[2] - player.bounds[0], player.bounds[3] - player.bounds[1]) != 0)) {
               this.tryPush(player);
            }
         } else {
            int currentFrame;
            int layer;
            // Frames 5 to 15 use layer 150 and all other frames use 80. resortList runs only when
            // the value stored in animFrame changes, not on every tick.
            if((layer = (currentFrame = this.animator.getFrame()) >= 5 && currentFrame <= 15 ? 150 : 80) != this.animFrame) {
               this.animFrame = layer;
               resortList(this);
            }

            this.tryPush(player);
         }
         break;
      case 50:
         this.updateCarry();
         break;
      case 51: {
         Cleanup self = this;
         this.updateHolding();
         self.tryPush(player);
         break;
      }
      case 52:
         this.updateIdle2();
         break;
      case 54:
         this.updateMoving();
         break;
      case 55:
         this.think();
         break;
      case 57:
         this.updateState2();
         break;
      case 61:
         this.updateState3();
         break;
      case 91:
         this.checkTrigger();
         break;
      default:
         break;
      }

      return -99;
   }
}
