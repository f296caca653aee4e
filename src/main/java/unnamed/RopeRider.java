/*
 * Drives one player actor each frame. On foot it walks, jumps and falls, using ray casts for
 * ground, ceiling and wall checks. While aiming it casts a ray from the hand to find a hook point,
 * and once hooked it swings as a pendulum along a chain of rope segments. onInput turns keys into
 * speed changes, aim angle, hooking or release; onFrame applies physics, collision and camera;
 * paintSprite draws from the same fields. Hooking fills segment rows 0 and 1 together with setting
 * hooked, because the swing code reads segments[segmentCount - 1].
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameHost;
import game.LevelScreen;

/**
 * Player actor that aims a rope, hooks it to level geometry and swings on it. In extraData, [0] is
 * vertical speed (added to y), [1] is 1 while standing on ground or hanging on the rope, and [2]
 * is horizontal speed on foot or angular speed while swinging.
 */
public final class RopeRider extends SpriteAnimator {
   /**
    * True while aiming or swinging; hooked tells the two apart.
    */
   public boolean ropeActive = false;
   /**
    * Frame time at which the idle animation 6 started; it is pushed 2000 ms ahead after each
    * fidget check.
    */
   private long idleTimer = 0L;
   /**
    * Aim elevation in degrees, from 0 (level) to 90 (straight up), mirrored by facing.
    */
   private int angle = 0;
   /**
    * Distance from the hand to the aim ray's hit, used as the first segment length when hooking.
    */
   private int ropeLength = 0;
   /**
    * True when the aim ray hits something more than 60 and less than maxLength away.
    */
   private boolean hasTarget = false;
   private boolean hooked = false;
   /**
    * Rope start point: 25 pixels from the point 22 above the feet, along the aim angle.
    */
   private int handX;
   private int handY;
   /**
    * Hit point of the aim ray, where the rope hooks and where the target marker is drawn.
    */
   private int tipX;
   private int tipY;
   // per rope segment: end x, end y, angle in tenths of a degree, length, swing direction
   private int[][] segments = new int[20][5];
   /**
    * Index of the moving end row; the rows below it are fixed bend points back to the hook at row
    * 0. A split is allowed only while this is below segments.length - 1, which keeps it within the
    * 20 rows.
    */
   private int segmentCount = 0;
   /**
    * Result of the most recent ray cast, reused by every check; [0] is the hit distance and [2],
    * [3] are the offset from the ray start to the hit, as tipX and tipY use them.
    */
   private int[] probeResult;
   private int maxLength = 300;
   /**
    * Number of hooks made; each hook pushes the new total to the level's rope text.
    */
   public int ropeCount = 0;
   /**
    * Last swing angle and last position with no collision, restored when a probe finds a wall or
    * ceiling.
    */
   private int lastAngle;
   private int lastX;
   private int lastY;

   public RopeRider(GameScreen screen, String name, String spriteName, int mode, int extraLength) {
      super(screen, name, null, 1, 3);
   }

   /**
    * Advances the actor by one frame. Nothing happens without a layout, and once the level has
    * ended the update runs only for 2000 ms after the end time.
    */
   protected final void onFrame(GameScreen screen, int tick, int index, int frame, boolean stepped) {
      if(screen.layout != null && (!((LevelScreen)((GameHost)screen).screen).ended || screen.frameTime - ((LevelScreen)((GameHost)screen).screen).endTime < 2000L)) {
         int facing;
         // A transforms value of 0 means facing right (+1); any other value means facing left
         // (-1).
         if(this.transforms[index] == 0) {
            facing = 1;
         } else {
            facing = -1;
         }

         // Rope mode applies only while extraData[1] is 1. An airborne actor with ropeActive set
         // takes the other branch instead, which hooks as soon as a target is in range.
         if(this.ropeActive && this.extraData[index][1] == 1) {
            if(this.hooked) {
               this.setAnimation(index, 3);
               int swingDir;
               // The sign of the angular speed picks the swing side and mirrors the sprite to
               // match.
               if(this.extraData[index][2] > 0) {
                  swingDir = 1;
                  this.transforms[index] = 0;
               } else {
                  swingDir = -1;
                  this.transforms[index] = 2;
               }

               // Recomputes the end from the pivot, length and angle. The angle is in tenths of a
               // degree, so /10 gives degrees, and y subtracts the sine because screen y grows
               // downward. For example, length 200 at angle 2700 puts the end 200 below the pivot.
               this.segments[this.segmentCount][0] = this.segments[this.segmentCount - 1][0] + this.segments[this.segmentCount][3] * MathUtil.cos(this.segments[this.segmentCount][2] / 10) / 100;
               this.segments[this.segmentCount][1] = this.segments[this.segmentCount - 1][1] - this.segments[this.segmentCount][3] * MathUtil.sin(this.segments[this.segmentCount][2] / 10) / 100;
               // merge the last two segments again once the bend point is no longer needed
               if(this.segmentCount > 1) {
                  // The angle points from the current end back toward the bend before the pivot.
                  // If the ray that way is clear for more than 20 beyond this segment's length,
                  // the pivot is dropped.
                  int ropeAngle = MathUtil.atan2(this.segments[this.segmentCount][1] - this.segments[this.segmentCount - 2][1], this.segments[this.segmentCount - 2][0] - this.segments[this.segmentCount][0]);
                  this.probeResult = screen.layout.castRay(this.segments[this.segmentCount][0], this.segments[this.segmentCount][1], ropeAngle, 0, this.segments[this.segmentCount][3] + this.segments[this.segmentCount - 1][3]);
                  if(this.probeResult[0] > this.segments[this.segmentCount][3] + 20) {
                     // Merging adds the two lengths, keeps the end's angle, and scales the speed
                     // by old length over new length. For example, speed 400 on a 100-long segment
                     // merged into 300 becomes 400*100/300 = 133.
                     this.segments[this.segmentCount - 1][3] += this.segments[this.segmentCount][3];
                     this.segments[this.segmentCount - 1][2] = this.segments[this.segmentCount][2];
                     this.extraData[index][2] = this.extraData[index][2] * this.segments[this.segmentCount][3] / Math.max(1, this.segments[this.segmentCount - 1][3]);
                     --this.segmentCount;
                  }
               }

               // Pendulum gravity: the angular speed loses cos(angle), so the actor speeds toward
               // the bottom at 270 degrees from either side. The angle then advances by speed/100
               // tenths.
               this.extraData[index][2] -= MathUtil.cos(this.segments[this.segmentCount][2] / 10);
               this.segments[this.segmentCount][2] += this.extraData[index][2] / 100;
               this.segments[this.segmentCount][0] = this.segments[this.segmentCount - 1][0] + this.segments[this.segmentCount][3] * MathUtil.cos(this.segments[this.segmentCount][2] / 10) / 100;
               this.segments[this.segmentCount][1] = this.segments[this.segmentCount - 1][1] - this.segments[this.segmentCount][3] * MathUtil.sin(this.segments[this.segmentCount][2] / 10) / 100;
               this.xs[index] = this.segments[this.segmentCount][0];
               // The sprite's feet sit 30 below the rope end.
               this.ys[index] = this.segments[this.segmentCount][1] + 30;
               // A short downward probe from 12 above the feet can end the swing: it drops the
               // rope, clears the swing speed and sets the standing animation.
               this.probeResult = screen.layout.castRay(this.xs[index], this.ys[index] - 12, 270, 0, 60);
               if(this.probeResult[3] <= 8) {
                  this.ys[index] += this.probeResult[0] - 32;
                  this.ropeActive = false;
                  this.hooked = false;
                  this.extraData[index][2] = 0;
                  this.setAnimation(index, 0);
               }

               // Two probes look for a ceiling within 10 above the head and a wall within 20 on
               // the swing side. 90 - swingDir*90 gives 0 (right) for swingDir 1 and 180 (left)
               // for -1.
               int blocked = 0;
               this.probeResult = screen.layout.castRay(this.xs[index], this.ys[index] - 40, 90, 0, 40);
               if(this.probeResult[0] <= 10) {
                  blocked = 1;
               }

               this.probeResult = screen.layout.castRay(this.xs[index] + swingDir * 0, this.ys[index] - 34, 90 - swingDir * 90, 0, 40);
               if(this.probeResult[0] <= 20) {
                  blocked = 1;
               }

               // A blocked step restores the last clear angle and bounces back at a quarter of the
               // speed, e.g. 80 becomes -20.
               if(blocked != 0) {
                  this.segments[this.segmentCount][2] = this.lastAngle;
                  this.extraData[index][2] = -this.extraData[index][2] / 4;
               } else {
                  this.lastAngle = this.segments[this.segmentCount][2];
               }

               // split the rope where it wraps around an obstacle
               this.probeResult = screen.layout.castRay(this.segments[this.segmentCount][0], this.segments[this.segmentCount][1], this.segments[this.segmentCount][2] / 10 + 180, 0, this.segments[this.segmentCount][3] - 10);
               // The ray runs from the end back toward the pivot (angle + 180), and a hit at least
               // 30 short of the length means an obstacle lies across the rope. The hit point
               // becomes a fixed bend, and the old row keeps the part from the pivot to that bend.
               // A new end row takes the hit distance and the same angle. The speed is scaled by
               // length over new length, e.g. 100 on a 200-long segment with a hit at 50 becomes
               // 400.
               if(this.probeResult[0] <= this.segments[this.segmentCount][3] - 30 && this.segmentCount < this.segments.length - 1) {
                  this.extraData[index][2] = this.extraData[index][2] * this.segments[this.segmentCount][3] / Math.max(1, this.probeResult[0]);
                  this.segments[this.segmentCount][0] = this.segments[this.segmentCount][0] + this.probeResult[2];
                  this.segments[this.segmentCount][1] = this.segments[this.segmentCount][1] + this.probeResult[3];
                  this.segments[this.segmentCount][4] = MathUtil.sign(this.extraData[index][2]);
                  this.segments[this.segmentCount][3] = this.segments[this.segmentCount][3] - this.probeResult[0];
                  ++this.segmentCount;
                  this.segments[this.segmentCount][2] = this.segments[this.segmentCount - 1][2];
                  this.segments[this.segmentCount][3] = this.probeResult[0];
               }
            } else {
               // Aiming on ground: the aim frame follows the angle in 15-degree steps, e.g. angle
               // 60 shows frame 2. The ray from the hand then refreshes the target and tip each
               // frame.
               this.animIndex[index] = 1;
               this.frameCounter[index] = (90 - this.angle) / 15;
               // The aim is measured from horizontal toward the facing side: facing right at 60
               // gives 60, and facing left gives 180 - 60 = 120.
               int aimAngle = 90 - facing * 90;
               aimAngle += this.angle * facing;
               this.handX = this.xs[index] + 25 * MathUtil.cos(aimAngle) / 100;
               this.handY = this.ys[index] - 22 - 25 * MathUtil.sin(aimAngle) / 100;
               this.probeResult = screen.layout.castRay(this.handX, this.handY, aimAngle, 0, this.maxLength);
               this.hasTarget = this.probeResult[0] > 60 && this.probeResult[0] < this.maxLength;
               this.ropeLength = this.probeResult[0];
               this.tipX = this.handX + this.probeResult[2];
               this.tipY = this.handY + this.probeResult[3];
            }
         } else {
            // Standing still on animation 0 switches to the idle animation 6 and starts the idle
            // timer.
            if(this.extraData[index][1] == 1 && this.extraData[index][2] == 0 && this.animIndex[index] == 0) {
               this.setAnimation(index, 6);
               this.idleTimer = screen.frameTime;
            }

            // After 4000 ms on animation 6, the timer moves 2000 ms into the future, so the next
            // check comes 6000 ms later. The random pick may start animation 5, which returns to 6
            // when it ends.
            if(this.animIndex[index] == 6 && screen.frameTime - this.idleTimer > 4000L) {
               this.idleTimer = screen.frameTime + 2000L;
               if(MathUtil.randomBetween(0, 2) < 2) {
                  this.setAnimation(index, 5);
               }
            }

            switch(this.animIndex[index]) {
            case 0:
               if(this.extraData[index][2] == 0) {
                  this.resetSprite(index);
               }
               break;
            case 2:
               // Once playState is 0 the turn completes: the sprite flips, and a grounded actor
               // gets speed 1 in the new direction. The animation then becomes 0 on ground or 4 in
               // the air.
               if(this.playState[index] == 0) {
                  if(this.transforms[index] == 0) {
                     this.transforms[index] = 2;
                     if(this.extraData[index][1] == 1) {
                        this.extraData[index][2] = -1;
                     }
                  } else {
                     this.transforms[index] = 0;
                     if(this.extraData[index][1] == 1) {
                        this.extraData[index][2] = 1;
                     }
                  }

                  if(this.extraData[index][1] == 1) {
                     this.setAnimation(index, 0);
                  } else {
                     this.setAnimation(index, 4);
                  }
               }
               break;
            case 4:
               if(this.extraData[index][1] == 1) {
                  this.setAnimation(index, 0);
               }
               break;
            case 5:
               if(this.playState[index] == 0) {
                  this.setAnimation(index, 6);
               }
            }

            // Ground check from 10 above the feet. A hit within 8 shifts ys by the distance minus
            // 8 (a hit at 5 moves the actor up by 3) and stops downward speed. Landing from the
            // air also cancels a rope that was armed.
            this.probeResult = screen.layout.castRay(this.xs[index], this.ys[index] - 10, 270, 0, 40);
            boolean collided = false;
            if(this.probeResult[0] <= 8) {
               this.ys[index] += this.probeResult[0] - 8;
               if(this.extraData[index][0] > 0) {
                  this.extraData[index][0] = 0;
               }

               if(this.extraData[index][1] == 0) {
                  this.extraData[index][1] = 1;
                  this.ropeActive = false;
               }
            } else {
               // Gravity is applied only on ticks divisible by tickStep*6. Fall speed grows by 1
               // and is capped at 8 and at the ground distance, so it cannot step past the ground.
               if(isDivisible(tick, screen.tickStep * 6)) {
                  this.extraData[index][0] = Math.min(Math.min(this.probeResult[0], 8), this.extraData[index][0] + 1);
               }

               // Ground more than 16 below counts as airborne; between 9 and 16 away, the grounded
               // flag keeps its value.
               if(this.probeResult[0] > 16) {
                  this.extraData[index][1] = 0;
               }
            }

            // Rising: a ceiling within |speed|+10 above the head stops the rise and restores
            // lastY.
            if(this.extraData[index][0] < 0) {
               this.probeResult = screen.layout.castRay(this.xs[index], this.ys[index] - 40, 90, 0, 50);
               if(this.probeResult[0] <= Math.abs(this.extraData[index][0]) + 10 && this.extraData[index][0] < 0) {
                  this.extraData[index][0] = 0;
                  collided = true;
                  this.ys[index] = this.lastY;
               }
            }

            // Moving sideways: a wall within 14 on the facing side stops the move and restores
            // lastX.
            if(this.extraData[index][2] != 0) {
               this.probeResult = screen.layout.castRay(this.xs[index] + facing * 0, this.ys[index] - 24, 90 - facing * 90, 0, 50);
               if(this.probeResult[0] <= 14) {
                  this.extraData[index][2] = 0;
                  collided = true;
                  this.xs[index] = this.lastX;
               }
            }

            // lastX and lastY are updated only on frames with no collision, so they hold the last
            // clear position.
            if(!collided) {
               this.lastX = this.xs[index];
               this.lastY = this.ys[index];
            }

            // In the air, the move is the speed plus facing times its size. Speed 2 moves 4 when
            // facing right and 0 when facing left. Drift stops once fall speed reaches 6. On
            // ground the speed applies once and is cleared, so walking needs input every frame.
            if(this.extraData[index][1] == 0) {
               this.xs[index] += this.extraData[index][2] + facing * Math.abs(this.extraData[index][2]);
               if(this.extraData[index][0] >= 6) {
                  this.extraData[index][2] = 0;
               }
            } else {
               this.xs[index] += this.extraData[index][2];
               this.extraData[index][2] = 0;
            }

            this.ys[index] += this.extraData[index][0];
            // While airborne the aim is fixed at 60 degrees and cast again every frame, so a rope
            // armed in the air hooks once a target is in range.
            if(this.extraData[index][1] == 0) {
               this.angle = 60;
               int aimAngle = 90 - facing * 90;
               aimAngle += this.angle * facing;
               this.handX = this.xs[index] + 25 * MathUtil.cos(aimAngle) / 100;
               this.handY = this.ys[index] - 22 - 25 * MathUtil.sin(aimAngle) / 100;
               this.probeResult = screen.layout.castRay(this.handX, this.handY, aimAngle, 0, this.maxLength);
               this.hasTarget = this.probeResult[0] > 60 && this.probeResult[0] < this.maxLength;
               this.ropeLength = this.probeResult[0];
               this.tipX = this.handX + this.probeResult[2];
               this.tipY = this.handY + this.probeResult[3];
               if(this.ropeActive && this.hasTarget) {
                  this.hooked = true;
                  this.segmentCount = 0;
                  this.segments[this.segmentCount][0] = this.tipX;
                  this.segments[this.segmentCount][1] = this.tipY;
                  this.segments[this.segmentCount][2] = 0;
                  this.segments[this.segmentCount][3] = 0;
                  this.segments[this.segmentCount][4] = 0;
                  this.segmentCount = 1;
                  this.segments[this.segmentCount][0] = this.handX;
                  this.segments[this.segmentCount][1] = this.handY;
                  // The start angle points from the hook back to the hand: the aim angle plus 180,
                  // in tenths, wrapped to 0..3599. Facing right at 60 gives 2400.
                  this.segments[this.segmentCount][2] = (90 - facing * 90 + this.angle * facing + 180) * 10 % 3600;
                  this.segments[this.segmentCount][3] = this.ropeLength;
                  this.segments[this.segmentCount][4] = 0;
                  // Setting the grounded flag to 1 lets the next frame take the swing branch.
                  this.extraData[index][1] = 1;
                  ++this.ropeCount;
                  ((LevelScreen)((GameHost)screen).screen).updateRopeText(this.ropeCount);
               }
            }
         }

         // Camera target: the aim tip (100 higher) while aiming at a target, the actor while
         // standing, 100 above the actor while swinging, and otherwise ahead of the motion by 20
         // times each speed.
         if(this.ropeActive && this.hasTarget && !this.hooked) {
            screen.layout.moveCamera(this.tipX, this.tipY - 100, screen.frameTime);
         } else if(this.extraData[index][1] == 1 && !this.hooked) {
            screen.layout.moveCamera(this.xs[index], this.ys[index], screen.frameTime);
         } else if(this.hooked) {
            screen.layout.moveCamera(this.xs[index], this.ys[index] - 100, screen.frameTime);
         } else {
            screen.layout.moveCamera(this.xs[index] + 20 * this.extraData[index][2], this.ys[index] + 20 * this.extraData[index][0], screen.frameTime);
         }

         ((LevelScreen)((GameHost)screen).screen).objects.maxCollision(screen, this, 0);
         // Falling 200 px below the map sets state 8 once and vibrates.
         if(this.ys[index] > screen.layout.mapHeight + 200 && screen.gameState != 8) {
            screen.gameState = 8;
            screen.vibrate(1000);
         }

      }
   }

   /**
    * Handles named events by launching the actor, dropping any rope first. "up" jumps straight
    * with speed -12; "leftup" and "rightup" jump at -11 with horizontal speed 2 and matching
    * facing. Other events change nothing.
    */
   protected final void onEvent(String event, int index) {
      if(event.equals("up")) {
         this.ropeActive = false;
         this.hooked = false;
         this.extraData[index][0] = -12;
         this.extraData[index][2] = 0;
         this.extraData[index][1] = 0;
         this.setAnimation(index, 4);
      }

      if(event.equals("leftup")) {
         this.ropeActive = false;
         this.hooked = false;
         this.transforms[index] = 2;
         this.extraData[index][0] = -11;
         this.extraData[index][2] = -2;
         this.extraData[index][1] = 0;
         this.setAnimation(index, 4);
      }

      if(event.equals("rightup")) {
         this.ropeActive = false;
         this.hooked = false;
         this.transforms[index] = 0;
         this.extraData[index][0] = -11;
         this.extraData[index][2] = 2;
         this.extraData[index][1] = 0;
         this.setAnimation(index, 4);
      }

   }

   /**
    * Reads the keys once per frame. The swinging branch steers, climbs or releases; the aiming
    * branch turns the aim or hooks; the on-foot branch walks, jumps or toggles aiming.
    */
   protected final void onInput(GameScreen screen, KeyState input, int index) {
      int facing;
      if(this.transforms[index] == 0) {
         facing = 1;
      } else {
         facing = -1;
      }

      if(this.ropeActive) {
         if(this.hooked) {
            // Left subtracts 8 only while the angle is above 1800; right adds 8 only while it is
            // below 3600.
            if(input.left && this.segments[this.segmentCount][2] > 1800) {
               this.extraData[index][2] -= 8;
            }

            if(input.right && this.segments[this.segmentCount][2] < 3600) {
               this.extraData[index][2] += 8;
            }

            // Up shortens the rope by 3 while it is longer than 50 and nudges the angle 4 tenths
            // toward facing. Down lengthens it by 3 while it is shorter than maxLength.
            if(input.up && this.segments[this.segmentCount][3] > 50) {
               this.segments[this.segmentCount][3] -= 3;
               this.segments[this.segmentCount][2] += facing * 4;
            }

            if(input.down && this.segments[this.segmentCount][3] < this.maxLength) {
               this.segments[this.segmentCount][3] += 3;
            }

            if(input.fire && input.pressed) {
               this.hooked = false;
               this.ropeActive = false;
               // Upward launch speed is length*|cos|/700, capped at 7; for example, 300 long at
               // 180 degrees gives 42, which is capped to 7. Sideways speed takes the swing's
               // sign, where speeds under 100 in size count as 0, times length*|sin|/8000, and is
               // clamped to ±2.
               this.extraData[index][0] = -Math.min(7, this.segments[this.segmentCount][3] * Math.abs(MathUtil.cos(this.segments[this.segmentCount][2] / 10)) / 700);
               this.extraData[index][2] = MathUtil.clamp(MathUtil.sign(this.extraData[index][2] / 100 * 100) * this.segments[this.segmentCount][3] * Math.abs(MathUtil.sin(this.segments[this.segmentCount][2] / 10)) / 8000, -2, 2);
               this.extraData[index][1] = 0;
               // These give the first airborne collision check a position to restore.
               this.lastX = this.xs[index];
               this.lastY = this.ys[index];
               this.setAnimation(index, 4);
            }
         } else {
            // Pressing toward the facing side lowers the aim to 0. Pressing away raises it to 90,
            // and at 90 flips the facing, which mirrors the aim to the other side.
            if((input.right && facing == 1 || input.left && facing == -1) && this.angle > 0) {
               --this.angle;
            }

            if(input.left && facing == 1 || input.right && facing == -1) {
               if(this.angle < 90) {
                  ++this.angle;
               } else if(facing == 1) {
                  this.transforms[index] = 2;
               } else {
                  this.transforms[index] = 0;
               }
            }

            if(input.down) {
               this.ropeActive = false;
               this.setAnimation(index, 0);
            }

            if(input.fire && input.pressed) {
               // Firing with no target drops the rope and shows animation 4.
               if(!this.hasTarget) {
                  this.hooked = false;
                  this.ropeActive = false;
                  this.setAnimation(index, 4);
                  return;
               }

               this.hooked = true;
               this.segmentCount = 0;
               this.segments[this.segmentCount][0] = this.tipX;
               this.segments[this.segmentCount][1] = this.tipY;
               this.segments[this.segmentCount][2] = 0;
               this.segments[this.segmentCount][3] = 0;
               this.segments[this.segmentCount][4] = 0;
               this.segmentCount = 1;
               this.segments[this.segmentCount][0] = this.handX;
               this.segments[this.segmentCount][1] = this.handY;
               this.segments[this.segmentCount][2] = (90 - facing * 90 + this.angle * facing + 180) * 10 % 3600;
               // Unlike the airborne hook, the length here adds 30*sin/100 of the start angle to
               // the ray distance, so a start angle below horizontal shortens it.
               this.segments[this.segmentCount][3] = this.ropeLength + 30 * MathUtil.sin(this.segments[this.segmentCount][2] / 10) / 100;
               this.segments[this.segmentCount][4] = 0;
               ++this.ropeCount;
               ((LevelScreen)((GameHost)screen).screen).updateRopeText(this.ropeCount);
            }
         }
      } else {
         // Facing right keeps animation 0, while facing left starts turn animation 2. The speed
         // becomes at least 1, so a larger existing speed is kept.
         if(input.right) {
            if(this.transforms[index] == 0) {
               this.setAnimation(index, 0);
            } else if(this.transforms[index] != 0) {
               this.setAnimation(index, 2);
            }

            this.extraData[index][2] = Math.max(1, this.extraData[index][2]);
         }

         if(input.left) {
            if(this.transforms[index] == 2) {
               this.setAnimation(index, 0);
            } else if(this.transforms[index] != 2) {
               this.setAnimation(index, 2);
            }

            // The mirror of the right key: the speed becomes at most -1.
            this.extraData[index][2] = Math.min(-1, this.extraData[index][2]);
         }

         // A jump needs ground and sets upward speed 5.
         if(input.up && this.extraData[index][1] == 1) {
            this.extraData[index][0] = -5;
            this.extraData[index][1] = 0;
            this.setAnimation(index, 4);
         }

         // In the air, fire or jumpTap arms the rope for the airborne hook check. On ground it
         // toggles aiming and resets the aim to 60 degrees.
         if((input.fire || input.jumpTap) && input.pressed) {
            if(this.extraData[index][1] != 1) {
               this.ropeActive = true;
            } else {
               this.ropeActive = !this.ropeActive;
               this.hooked = false;
               this.angle = 60;
               if(this.ropeActive) {
                  this.setAnimation(index, 1);
                  this.resetSprite(index);
               } else {
                  this.setAnimation(index, 0);
               }
            }
         }
      }

   }

   protected final int collisionValue(GameScreen screen, SpriteAnimator other, int tick, int index) {
      return 0;
   }

   /**
    * Draws the sprite, then the rope in black and two pixels wide by adding a second line offset 1
    * in x. All positions are shifted by the layout's scroll.
    */
   public final void paintSprite(GameScreen screen, Graphics graphics, int index) {
      super.paintSprite(screen, graphics, index);
      graphics.setColor(0, 0, 0);
      graphics.setStrokeStyle(Graphics.SOLID);
      int camX = screen.layout == null?0:screen.layout.scrollX;
      int camY = screen.layout == null?0:screen.layout.scrollY;
      if(this.ropeActive) {
         if(this.hooked) {
            // Fixed segments are drawn between stored points. The moving segment is drawn from the
            // last bend using its length and angle rather than its stored end.
            for(int i = 0; i < this.segmentCount - 1; ++i) {
               graphics.drawLine(-camX + this.segments[i][0], -camY + this.segments[i][1], -camX + this.segments[i + 1][0], -camY + this.segments[i + 1][1]);
               graphics.drawLine(-camX + this.segments[i][0] + 1, -camY + this.segments[i][1], -camX + this.segments[i + 1][0] + 1, -camY + this.segments[i + 1][1]);
            }

            graphics.drawLine(-camX + this.segments[this.segmentCount - 1][0], -camY + this.segments[this.segmentCount - 1][1], -camX + this.segments[this.segmentCount - 1][0] + this.segments[this.segmentCount][3] * MathUtil.cos(this.segments[this.segmentCount][2] / 10) / 100, -camY + this.segments[this.segmentCount - 1][1] - this.segments[this.segmentCount][3] * MathUtil.sin(this.segments[this.segmentCount][2] / 10) / 100);
            graphics.drawLine(-camX + this.segments[this.segmentCount - 1][0] + 1, -camY + this.segments[this.segmentCount - 1][1], -camX + this.segments[this.segmentCount - 1][0] + this.segments[this.segmentCount][3] * MathUtil.cos(this.segments[this.segmentCount][2] / 10) / 100 + 1, -camY + this.segments[this.segmentCount - 1][1] - this.segments[this.segmentCount][3] * MathUtil.sin(this.segments[this.segmentCount][2] / 10) / 100);
         } else {
            // With no target the aim line is red and dotted, and it is drawn only while grounded.
            if(!this.hasTarget) {
               graphics.setColor(255, 0, 0);
               graphics.setStrokeStyle(Graphics.DOTTED);
            }

            if(this.extraData[index][1] == 1) {
               graphics.drawLine(-camX + this.handX, -camY + this.handY, -camX + this.tipX, -camY + this.tipY);
               graphics.drawLine(-camX + this.handX + 1, -camY + this.handY, -camX + this.tipX + 1, -camY + this.tipY);
            }
         }
      }

      // The red target circle, 20 wide and centred on the tip, shows when an airborne aim has a
      // target, or at any time while aiming on ground.
      if(this.hasTarget && this.extraData[index][1] == 0 || this.ropeActive && this.extraData[index][1] == 1 && !this.hooked) {
         graphics.setColor(255, 0, 0);
         graphics.setStrokeStyle(Graphics.SOLID);
         graphics.fillArc(this.tipX - 10 - camX, this.tipY - 10 - camY, 20, 20, 0, 360);
      }

      // Restores a solid stroke so later drawing does not inherit the dotted style.
      graphics.setStrokeStyle(Graphics.SOLID);
   }

   public final void dispose() {
      super.dispose();
      this.segments = null;
   }
}
