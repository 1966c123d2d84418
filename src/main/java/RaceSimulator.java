/** Moves the ball: gravity, collisions with the table and its flippers, nudges and rails */
public class RaceSimulator {

   // Ball constants
   public static final int collisionRadius = GameUtil.toFixed(25);
   public static final int stepSize = GameUtil.toFixed(3);

   // Table and flippers
   public static LevelManager table;
   public static GameUtil events;
   public static int[] pathCache;
   public static FlipFrame[] flippers;
   public int maxStepX, maxStepY, lastHitType, steerLimit;
   public int frameCount, tickCount;
   public static int score, bonus, lives, batStagesWon;
   public static int holeTablesWon, batHits, holesHit;

   // Game flow
   public static int bonusMultiplier, holeStartScore = 0;
   public static int stage, plungerFrames, plungerPull;
   public static boolean plungerFired;

   // Physics params
   public int initialSpeed = 26000, dragFactor;
   public int grip, friction;
   public int edgeNormalX, edgeNormalY;
   public int velocityX, velocityY;
   public int offsetX, offsetY;

   // State flags
   public static boolean paused = false;
   public static boolean flippersEnabled = true;
   public static boolean ballHidden, pathRunning;

   // --- State ---
   private static boolean pathSegmentStart;
   private static int pathIndex, pathSegment;
   private int segmentDeltaX, segmentDeltaY;

   // --- Motion ---
   public static int speedX, speedY, lastSpeedX, lastSpeedY;
   public static int posX, posY, nextX, nextY, gravityMode, holdBall;

   public static int smoothDivX, smoothDivY, smoothTargetX, smoothTargetY;
   public static int smoothX, smoothY;
   public static boolean ballInPlay, smoothingOn;

   // --- Mechanics ---
   public int frameAngle;

   public static PinballCanvas canvas;

   public boolean collided;
   public int subStep, speedMagnitude, closingSpeed;
   public int impactSpeed, planeConstant, dotTerm, normalSquared;
   public int bounceScale, speedScalar;

   public static long lastTickMillis;
   public boolean nudgeHeld;


   public static int nudgeDirection;

   public void reset() {
      flippers = null;
      pathCache = null;
      table = null;
      // events is released before its reference is dropped.
      if (events != null)
         events.clearArrays();

      events = null;
      System.gc();
   }

   /** Initialize the ball, configure the hit events and starting state */
   public void start(int level, PinballCanvas menu, boolean init) {
      // Create the hit event queue if missing
      if (events == null)
         events = new GameUtil();

      // Load level and reset lives if requested
      if (level >= 0) {
         // A negative level keeps the loaded level and lives.
         events.initGame(level, init);
         table.resetLives(init);
      }

      // Default table start position (first level)
      if (level == 0) {
         posX = GameUtil.toFixed(910);
         posY = GameUtil.toFixed(1500);
         smoothX = smoothY = 0;
      } else { // Start position for the other levels
         posX = GameUtil.toFixed(800);
         posY = GameUtil.toFixed(100);
         smoothX = GameUtil.toFixed(10);
         smoothY = GameUtil.toFixed(1200);
      }

      // Reset motion/state flags
      speedX = speedY = 0;
      ballInPlay = false;
      gravityMode = 1;
      smoothDivX = smoothDivY = 30;
      smoothingOn = true;
      smoothTargetX = posX;
      smoothTargetY = posY;
      batStagesWon = 0;
      holeTablesWon = 0;
      pathRunning = false;
      // 0xFF means no hit, matching findCollision.
      lastHitType = 0xFF;
      maxStepY = 60000;
      maxStepX = 30000;
      dragFactor = 48366;
      grip = 63570;
      frameCount = 12;
      friction = 10000;
      frameCount = 12;
      friction = 6500;
      steerLimit = 11;

      if (init) {
         tickCount = 0;
         score = bonus = 0;
         stage = 0;
         plungerFrames = 0;
         plungerFired = false;
      }

      // Put the ball in play if allowed
      updateBallInPlay();
      // This is set after updateBallInPlay on purpose. While holdBall is 1, manual control zeroes
      // the speed every sub-step, until a later updateBallInPlay call with lives above zero clears
      // it.
      holdBall = 1;
   }

   /** Put the ball in play when triggered */
   public void updateBallInPlay() {
      // The ball is put in play only once lives is positive. Clearing holdBall here stops the
      // per-sub-step speed zeroing.
      if (lives > 0 && (!ballInPlay || holdBall == 1)) {
         ballInPlay = true;
         holdBall = 0;
         return;
      }
   }


   /**
    * Apply flipper-specific physics interaction (force, push, animation)
    * @param flipperIndex = flipper index offset by 1000
    * @return true if the flipper gave a push force, false if the flipper is inactive
    */
   public boolean pushFromFlipper(int flipperIndex) {
      int forceMag, partOffset, pathOffsetX;

      partOffset = 327680;
      // findCollision reports flipper hits as 1000 plus the flipper index.
      flipperIndex -= 1000;
      // moving is true only on a sub-step in which update advanced this flipper's frame, so a
      // resting or retracting flipper gives no push.
      if (!flippers[flipperIndex].moving) {
         if (flippers[flipperIndex].frame == 0)
            flippers[flipperIndex].paletteIndex = 20;

         return false;
      }

      if (flippers[flipperIndex].type < 2) {
         if (speedY > 0)
            speedY = GameUtil.fixedMul(speedY, -45875);
      } else if (speedX < 0)
         speedX = GameUtil.fixedMul(speedX, -65536);

      speedY = GameUtil.fixedMul(speedY, dragFactor);

      // Compute movement direction based on flipper type
      if (flippers[flipperIndex].type == 0) {
         partOffset += offsetX - flippers[flipperIndex].offsetX;
         // The offset difference is 16.16 fixed point, so shifting by 19 changes one frame per 8
         // units of offset.
         frameAngle = flippers[flipperIndex].frame + 18 - (offsetX - flippers[flipperIndex].offsetX >> 19);
      } else if (flippers[flipperIndex].type == 1) {
         partOffset += flippers[flipperIndex].offsetX - offsetX;
         frameAngle = flippers[flipperIndex].frame + 18 - (flippers[flipperIndex].offsetX - offsetX >> 19);
      } else if (flippers[flipperIndex].type == 2) {
         partOffset += offsetY - flippers[flipperIndex].offsetY;
         frameAngle = flippers[0].frame + 20;
      }

      // Adjust push based on ball offset + flipper speed
      partOffset = GameUtil.fixedMul(partOffset, initialSpeed);

      if (frameAngle > 19)
         frameAngle = 19;
      if (frameAngle < 0)
         frameAngle = 0;

      // Apply push force to the ball based on flipper type
      GameEvent event = flippers[flipperIndex].parts[(frameAngle * 3)];
      if (flippers[flipperIndex].type < 2) {
         forceMag = GameUtil.fixedMul(event.normalX, partOffset);
         // 85197 is about 1.3; types 2 and above use 1.5 for x and about 1.2 for y.
         forceMag = GameUtil.fixedMul(forceMag, 85197);
         speedX += forceMag;

         forceMag = GameUtil.fixedMul(event.normalY, partOffset);
         forceMag = GameUtil.fixedMul(forceMag, 85197);
         speedY += forceMag;
      } else {
         forceMag = GameUtil.fixedMul(event.normalX, partOffset);
         forceMag = GameUtil.fixedMul(forceMag, 98304);
         speedX += forceMag;

         forceMag = GameUtil.fixedMul(event.normalY, partOffset);
         forceMag = GameUtil.fixedMul(forceMag, 78643);
         speedY += forceMag;
      }

      // Snap ball position against flipper boundary
      event = flippers[flipperIndex].parts[(flippers[flipperIndex].frame * 3)];
      // Snaps the ball one radius (25 units) from the contact point along the current frame's
      // normal.
      pathOffsetX = GameUtil.fixedMul(event.normalX, collisionRadius);
      posX = pathOffsetX + offsetX;
      pathOffsetX = GameUtil.fixedMul(event.normalY, collisionRadius);
      posY = (pathOffsetX + offsetY);

      flippers[flipperIndex].paletteIndex = 0;

      // Return true if flipper gave a push force
      return true;
   }

   /** Check collision and edge interaction */
   public int findCollision() {
      int randomValueX, randomValueY, cellIndex;

      // A paused state reports no hit, so update moves the ball freely.
      if (paused)
         return 255;

      int flipperIndex = 0xFF, closestDistance = 100 << 16;
      // 1311 is about 0.02 in 16.16, mapping the ball's left/top edge to a grid cell. For example,
      // nextX of 1000 units gives (1000 - 25) * 0.02, about cell 19.
      randomValueX = GameUtil.fixedMul(nextX - collisionRadius, 1311);
      randomValueY = GameUtil.fixedMul(nextY - collisionRadius, 1311);
      randomValueX = GameUtil.fixedToInt(randomValueX);
      randomValueY = GameUtil.fixedToInt(randomValueY);
      // Only columns 0..21 exist. Off the grid the table is reset and 0xFF is returned, which
      // update handles as no collision.
      if (randomValueY < 0 || randomValueX < 0 || randomValueX > 21) {
         table.reset();
         return flipperIndex;
      }
      cellIndex = randomValueY * table.gridOriginX + randomValueX;
      // Each cell lists its tile codes, ended by 0xFF.
      for (int slot = 0; table.getTileValue(cellIndex, slot) != 0xFF; slot++) {
         int tile = table.getTileValue(cellIndex, slot);

         GameEvent event;
         int hitId = 0xFF, part = 0xFF;
         boolean adjust = false;

         if (tile >= 200) {
            // Codes from 200 up pack 200 + flipper*10 + part, so 237 is flipper 3, part 7. Parts 0
            // and 3 return 1000 + flipper so update treats them as flipper hits; other parts
            // return 0.
            hitId = tile - 200;
            int flipper = hitId / 10;
            part = hitId - (flipper * 10);

            if (part == 0)
               adjust = true;

            if (part == 3 && flippers[flipper].frame > 6) {
               event = flippers[flipper].parts[((flippers[flipper].frame - 6) * 3)];
            } else {
               event = flippers[flipper].parts[(flippers[flipper].frame * 3) + part];
            }
            if (part != 0 && part != 3)
               hitId = 0;

            else
               hitId = 1000 + flipper;

         } else {
            hitId = tile;
            event = table.tiles[hitId];
         }
         // Bounding-box rejection with a margin of radius plus one unit (65536).
         if (event.x1 > (nextX + collisionRadius + 65536) && event.x2 > (nextX + collisionRadius + 65536))
            continue;

         if (event.x1 < (nextX - collisionRadius - 65536) && event.x2 < (nextX - collisionRadius - 65536))
            continue;

         if (event.y1 > (nextY + collisionRadius + 65536) && event.y2 > (nextY + collisionRadius + 65536))
            continue;

         if (event.y1 < (nextY - collisionRadius - 65536) && event.y2 < (nextY - collisionRadius - 65536))
            continue;

         // Surfaces the ball moves away from are skipped, except part 0 of a flipper.
         if ((GameUtil.fixedMul(velocityX, event.normalX) + GameUtil.fixedMul(velocityY, event.normalY)) > 0 && !adjust)
            continue;

         int distanceToEventSurface = (GameUtil.fixedMul(nextX, event.normalX)) + (GameUtil.fixedMul(nextY, event.normalY)) - event.planeOffset;

         // Only the front side within one radius counts.
         if (distanceToEventSurface < 0 || distanceToEventSurface > collisionRadius)
            continue;

         randomValueX = GameUtil.fixedMul(distanceToEventSurface, event.normalX);
         int closestPointX = nextX - randomValueX;
         randomValueY = GameUtil.fixedMul(distanceToEventSurface, event.normalY);
         int closestPointY = nextY - randomValueY;

         if (!inRange(closestPointX, event.x1, event.x2))
            continue;

         if (!inRange(closestPointY, event.y1, event.y2))
            continue;

         if (event.type > 0) {
            if (event.type == 6 || event.type == 7) {
               lastSpeedY = speedY;
               lastSpeedX = speedX;
            }
            // Every surface touched fires its event, even when it does not block or a nearer
            // blocking surface wins.
            events.addObject(event);
         }

         if (table.isBlocked(event)) {
            // Keeps the nearest blocking surface. Its contact point and normal stay in offsetX/Y
            // and edgeNormalX/Y for pushFromFlipper and the wall response.
            if (flipperIndex == 0xFF || distanceToEventSurface < closestDistance) {
               closestDistance = distanceToEventSurface;

               flipperIndex = hitId;
               offsetX = closestPointX;
               offsetY = closestPointY;
               edgeNormalX = event.normalX;
               edgeNormalY = event.normalY;
            }
         }
      }

      return flipperIndex;
   }

   /** Main update loop for simulation */
   public void update(boolean leftFlipper, boolean rightFlipper, boolean key) {
      int tmpInt, updateMode, index, result, sl;

      // Locked state 4 ignores all movement input.
      if (stage == 4)
         leftFlipper = rightFlipper = false;

      if (key && !nudgeHeld && ballInPlay && stage != 4 && stage != 5) {

         GameUtil.vibrate(100); // vibrate on a new key press

         long l = GameUtil.getElapsedTime();
         long tick = l - lastTickMillis;

         if (tick < 1000) {
            // Pressed again within 1s: lock the table (tilt) and show message
            stage = 4;
            lastTickMillis = 0;
            Ticker.showMessage(GameUtil.getLine(78), 20, 0, 1999, 0);
            bonusMultiplier = 0;
            Ticker.showInfo(27);
            table.saveFlags();
            table.clearFlags();
         } else if (tick < 5000) {
            // Pressed again within 5s: extend the wait and warn
            Ticker.deadline = l + 1000;
            // Moves the reference time ahead. For example, a press 3000 ms after the last sets it
            // 4000 ms ahead, so any press in the next 5 s measures under 1 s and tilts.
            lastTickMillis = l + 2 * (5000 - tick);
            Ticker.showInfo(26);
         } else {
            // Otherwise just remember the press time
            lastTickMillis = l;
         }

         int absX = speedX;
         if (absX < 0)
            absX = -absX;
         int absY = speedY;
         if (absY < 0)
            absY = -absY;

         // When vertical speed is under twice the horizontal speed, the ball is pushed up.
         // Otherwise it is pushed left when left of x 484 and right otherwise.
         if (absY < (absX << 1)) {
            speedY -= 700000;
            nudgeDirection = 1;
         } else {
            if (posX < 484 << 16) { // push direction depends on horizontal position
               speedX -= 300000;
               nudgeDirection = 2;
            } else {
               speedX += 300000;
               nudgeDirection = 3;
            }
         }
      }

      // Storing the key state makes the nudge fire only on a new press, not while the key is held.
      nudgeHeld = key;

      // Pass input state to the level
      table.updateInputState(leftFlipper, rightFlipper);

      // Perform multiple physics sub-steps per frame
      for (subStep = 0; subStep < frameCount; ++subStep) {

         // Advance or rewind flipper animations by input
         if (flippersEnabled) {
            for (index = 0; index < flippers.length; ++index) {
               // Horizontal flippers follow leftFlipper and the others rightFlipper, moving one frame
               // in 0..19 per sub-step.
               if (((leftFlipper && flippers[index].horizontal) || (rightFlipper && !flippers[index].horizontal))
                   && flippers[index].frame < 19) {
                  ++flippers[index].frame;
                  flippers[index].moving = true;
               } else {
                  flippers[index].moving = false;
               }

               if ((!leftFlipper && flippers[index].horizontal) || (!rightFlipper && !flippers[index].horizontal)) {
                  if (flippers[index].frame > 0)
                     --flippers[index].frame;
               }
            }
         }

         // Core physics update
         if (ballInPlay) {
            // Path movement mode update
            if (pathRunning) {
               stepPath();
               events.updateSlots();
            }

            // Manual control
            else {
               // Compute acceleration scaled by gravity mode
               tmpInt = GameUtil.fixedMul(maxStepX, friction);
               if (gravityMode == 1)
                  tmpInt = GameUtil.fixedMul(tmpInt, 78643);

               if (gravityMode > 1)
                  tmpInt = GameUtil.fixedMul(tmpInt, 39322);

               // Apply acceleration
               speedY += tmpInt;
               if (holdBall == 1) {
                  speedX = 0;
                  speedY = 0;
               }

               // Integrate movement
               nextX = GameUtil.fixedMul(speedX, friction);
               nextX += posX;
               nextY = GameUtil.fixedMul(speedY, friction);
               nextY += posY;

               // Compute speed magnitude
               tmpInt = (speedX >> 16);
               tmpInt *= tmpInt;
               updateMode = (speedY >> 16);
               updateMode = tmpInt + (updateMode * updateMode);
               speedMagnitude = GameUtil.isqrt(updateMode, false);
               speedMagnitude *= 65536;

               // This also keeps fixedDiv below from dividing by zero. The sub-step skips movement
               // and onStep while gravity keeps adding speed.
               if (speedMagnitude < 655)
                  continue;

               velocityX = GameUtil.fixedDiv(speedX, speedMagnitude);
               velocityY = GameUtil.fixedDiv(speedY, speedMagnitude);

               speedScalar = GameUtil.fixedMul(speedMagnitude, friction);
               collided = false;

               // Check for collisions and respond
               while (!collided) {
                  lastHitType = findCollision();

                  // No collision
                  if (lastHitType == 0xFF) {
                     // Apply movement
                     posX = nextX;
                     posY = nextY;
                     collided = true;
                  }

                  // Flipper collision
                  else if (lastHitType >= 1000 && pushFromFlipper(lastHitType)) {
                     // After a flipper push, each speed axis is clamped to plus or minus 250
                     // units.
                     if (speedX > 250 << 16) {
                        speedX = 250 << 16;
                     }
                     if (speedY > 250 << 16) {
                        speedY = 250 << 16;
                     }
                     if (speedX < -(250 << 16)) {
                        speedX = -(250 << 16);
                     }
                     if (speedY < -(250 << 16)) {
                        speedY = -(250 << 16);
                     }

                     collided = true;
                  }

                  // Wall collision
                  else {
                     closingSpeed = GameUtil.fixedMul(velocityX, edgeNormalX)
                                    + GameUtil.fixedMul(velocityY, edgeNormalY);

                     // Gentle impact
                     if (GameUtil.fixedMul(speedScalar, closingSpeed) > -maxStepY) {
                        // Project velocity onto the wall
                        sl = 65536 + collisionRadius;

                        nextX = GameUtil.fixedMul(edgeNormalX, sl);
                        nextX += offsetX;
                        nextY = GameUtil.fixedMul(edgeNormalY, sl);
                        nextY += offsetY;

                        // Compute projection coefficient
                        planeConstant = -(GameUtil.fixedMul(edgeNormalX, offsetX) + GameUtil.fixedMul(edgeNormalY,
                                                                                                      offsetY));
                        // planeConstant cancels the offset terms, leaving the normal part of the
                        // speed. Adding -dot/|n|^2 times the normal removes it, and grip (63570,
                        // about 0.97) then damps the sliding speed.
                        dotTerm = GameUtil.fixedMul(edgeNormalX, offsetX + speedX)
                                  + GameUtil.fixedMul(edgeNormalY, offsetY + speedY) + planeConstant;

                        normalSquared = GameUtil.fixedMul(edgeNormalX, edgeNormalX)
                                        + GameUtil.fixedMul(edgeNormalY, edgeNormalY);

                        bounceScale = GameUtil.fixedDiv(-dotTerm, normalSquared);

                        // Adjust velocity with grip
                        tmpInt = GameUtil.fixedMul(edgeNormalX, bounceScale);
                        speedX += tmpInt;
                        tmpInt = GameUtil.fixedMul(edgeNormalY, bounceScale);
                        speedY += tmpInt;

                        speedX = GameUtil.fixedMul(speedX, grip);
                        speedY = GameUtil.fixedMul(speedY, grip);

                        posX = nextX;
                        posY = nextY;
                        collided = true;
                    }

                    // Hard impact: collision with bounce
                   else {
                     sl = 65536 + collisionRadius;
                     tmpInt = GameUtil.fixedMul(edgeNormalX, sl);
                     offsetX += tmpInt;
                     tmpInt = GameUtil.fixedMul(edgeNormalY, sl);
                     offsetY += tmpInt;

                     impactSpeed = closingSpeed;

                     // Each normal component is scaled by 255 * (248 + nextRandom()). With a zero
                     // random value that is 63240, about 0.965.
                     result = 255 * (248 + GameUtil.nextRandom());

                     edgeNormalX = GameUtil.fixedMul(edgeNormalX, result);

                     result = 255 * (248 + GameUtil.nextRandom());
                     edgeNormalY = GameUtil.fixedMul(edgeNormalY, result);

                     // Bounce back
                     if (edgeNormalX >= 0) {
                        speedX = GameUtil.fixedMul(-GameUtil.fixedMul(GameUtil.fixedMul(edgeNormalX, impactSpeed) * 2
                                                                      - velocityX, speedMagnitude),
                                                   (65536 - GameUtil.fixedMul(edgeNormalX, dragFactor)));
                     } else {
                        speedX = GameUtil.fixedMul(-GameUtil.fixedMul(GameUtil.fixedMul(edgeNormalX, impactSpeed) * 2
                                                                      - velocityX, speedMagnitude),
                                                   (65536 + GameUtil.fixedMul(edgeNormalX, dragFactor)));
                     }

                     if (edgeNormalY >= 0) {
                        speedY = GameUtil.fixedMul(-GameUtil.fixedMul(GameUtil.fixedMul(edgeNormalY, impactSpeed) * 2
                                                                      - velocityY, speedMagnitude),
                                                   (65536 - GameUtil.fixedMul(edgeNormalY, dragFactor)));
                     } else {
                        speedY = GameUtil.fixedMul(-GameUtil.fixedMul(GameUtil.fixedMul(edgeNormalY, impactSpeed) * 2
                                                                      - velocityY, speedMagnitude),
                                                   (65536 + GameUtil.fixedMul(edgeNormalY, dragFactor)));
                     }

                     posX = offsetX;
                     posY = offsetY;
                     collided = true;
                    }
                  }
               }

               events.updateSlots();
            }
         }
      }

      ++tickCount;
   }

   /** Helper to check if a value is within a range with tolerance */
   public static boolean inRange(int value, int first, int second) {
      // In-range check for first<=second case
      if (second >= first && value >= (first - 131072)
                          && value <= (second + 131072))
         return true;
      // In-range check for first>second case
      if (second < first && value >= (second - 131072)
                         && value <= (first + 131072))
         return true;

      return false;
   }

   /** Start path mode on the fixed rail */
   public static void startPath(int branch) {

      // A start while a path runs is ignored; branch selects the rail.
      if (pathRunning)
         return;

      pathRunning = true;
      pathSegmentStart = true;
      pathIndex = branch;
      pathSegment = 0;
   }

   /** Perform one step of the path movement */
   private void stepPath() {
      // No update if not active
      if (!pathRunning)
         return;

      // Initial path setup
      if (pathSegmentStart) {
         // Set start position
         if (pathSegment > 0) {
            posX = table.railXs[pathIndex][pathSegment - 1];
            posY = table.railYs[pathIndex][pathSegment - 1];
         }

         // Wall disable
         if (pathSegment == 1)
            ballHidden = false;

         // Compute direction
         segmentDeltaX = table.railXs[pathIndex][pathSegment] - posX;
         segmentDeltaY = table.railYs[pathIndex][pathSegment] - posY;

         // Normalize
         int dx = segmentDeltaX >> 16;
         int dy = segmentDeltaY >> 16;
         int len = GameUtil.isqrt(dx * dx + dy * dy, false) * 65536;
         segmentDeltaX = GameUtil.fixedDiv(segmentDeltaX, len);
         segmentDeltaY = GameUtil.fixedDiv(segmentDeltaY, len);

         // Speed
         segmentDeltaX = GameUtil.fixedMul(segmentDeltaX, friction * 15);
         segmentDeltaY = GameUtil.fixedMul(segmentDeltaY, friction * 15);

         pathSegmentStart = false;
      }

      // Move position
      posX += segmentDeltaX;
      // Clamping to the end point makes the exact equality check below reachable.
      if ((segmentDeltaX > 0 && posX > table.railXs[pathIndex][pathSegment])
          || (segmentDeltaX < 0 && posX < table.railXs[pathIndex][pathSegment]))
         posX = table.railXs[pathIndex][pathSegment];

      posY += segmentDeltaY;
      if ((segmentDeltaY > 0 && posY > table.railYs[pathIndex][pathSegment])
          || (segmentDeltaY < 0 && posY < table.railYs[pathIndex][pathSegment]))
         posY = table.railYs[pathIndex][pathSegment];

      // Reached end point
      if (posX == table.railXs[pathIndex][pathSegment]
          && posY == table.railYs[pathIndex][pathSegment]) {
         pathSegmentStart = true;
         ++pathSegment;
         // At the end the ball rests on the last rail point with zero speed, and manual control
         // resumes.
         if (pathSegment >= table.railXs[pathIndex].length) {
            // Reset if finished
            pathSegment = 0;
            speedX = 0;
            speedY = 0;
            pathRunning = false;
            pathSegmentStart = false;
         }
      }
   }


   /** Return smoothed x-position for rendering */
   public static int smoothX() {
      // Smooth
      if (!ballInPlay && smoothingOn) {
         // Moves 1/smoothDivX of the remaining distance per call; from 10 toward 800 units with
         // divisor 30, that is about 26 units. Once a step drops under 170000 (about 2.6 units),
         // the divisor becomes 15 and the target follows posX.
         int delta = ((smoothTargetX - smoothX) / smoothDivX);
         smoothX = (smoothX + delta);
         if (delta < 170000 && delta > -170000) {
            smoothDivX = 15;
            smoothTargetX = posX;
         }
         return smoothX;
      }

      // Immediate update
      return (posX + speedX);
   }

   /** Return smoothed y-position for rendering */
   public static int smoothY() {
      // Smooth
      if (!ballInPlay && smoothingOn) {
         int delta = (smoothTargetY - smoothY) / smoothDivY;
         smoothY = (smoothY + delta);
         if (delta < 170000 && delta > -170000) {
            smoothDivY = 15;
            smoothTargetY = posY;
         }
         return smoothY;
      }

      // Immediate update
      smoothingOn = false;
      // Clearing smoothingOn just above also ends smoothing in smoothX, so both then return
      // position plus speed.
      return (posY + speedY);
   }

   /** Return screen x-position for rendering */
   public static int getScreenX() {
      if (ballHidden)
         return -100000000;

      return posX;
   }

   // Return screen y-position for renderer
   public static int getScreenY() {
      return posY;
   }

}
