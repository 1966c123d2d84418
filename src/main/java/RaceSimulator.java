/** Handles race simulation, collision physics */
public class RaceSimulator {

   // Car constants
   public static final int collisionRadius = GameUtil.toFixed(25);
   public static final int stepSize = GameUtil.toFixed(3);

   // Race engine
   public static LevelManager track;
   public static GameUtil physics;
   public static int[] pathCache;
   public static FlipFrame[] vehicles;
   public int maxStepX, maxStepY, lastHitType, steerLimit;
   public int frameCount, tickCount;
   public static int startX, startY, targetX, targetY;
   public static int pathStepX, pathStepY, turnRate;

   // Race flow
   public static int raceTimer, penaltyTicks = 0;
   public static int raceState, lapCount, checkpointIndex;
   public static boolean finished;

   // Physics params
   public int initialSpeed = 26000, dragFactor;
   public int grip, friction;
   public int edgeNormalX, edgeNormalY;
   public int velocityX, velocityY;
   public int offsetX, offsetY;

   // State flags
   public static boolean paused = false;
   public static boolean vehiclesEnabled = true;
   public static boolean wallActive, pathRunning;

   // --- State ---
   private static boolean pathSegmentStart;
   private static int pathIndex, pathSegment;
   private int segmentDeltaX, segmentDeltaY;

   // --- Motion ---
   public static int speedX, speedY, lastSpeedX, lastSpeedY;
   public static int posX, posY, nextX, nextY, driftMode, resetFlag;

   public static int smoothDivX, smoothDivY, smoothTargetX, smoothTargetY;
   public static int smoothX, smoothY;
   public static boolean raceStarted, smoothingOn;

   // --- Mechanics ---
   public int frameAngle;

   public static PinballCanvas settings;

   public boolean collided;
   public int subStep, speedMagnitude, closingSpeed;
   public int impactSpeed, planeConstant, dotTerm, normalSquared;
   public int bounceScale, speedScalar;

   public static long lastTickMillis;
   public boolean steeringActive;


   public static int lastBranch;

   public void reset() {
      vehicles = null;
      pathCache = null;
      track = null;
      // physics is released before its reference is dropped.
      if (physics != null)
         physics.clearArrays();

      physics = null;
      System.gc();
   }

   /** Initialize the race simulator, configure physics and starting state */
   public void start(int level, PinballCanvas menu, boolean init) {
      // Create physics engine if missing
      if (physics == null)
         physics = new GameUtil();

      // Load level and reset lives if requested
      if (level >= 0) {
         // A negative level keeps the loaded level and lives.
         physics.initGame(level, init);
         track.resetLives(init);
      }

      // Default track start position (first level)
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
      raceStarted = false;
      driftMode = 1;
      smoothDivX = smoothDivY = 30;
      smoothingOn = true;
      smoothTargetX = posX;
      smoothTargetY = posY;
      targetY = 0;
      pathStepX = 0;
      pathRunning = false;
      // 0xFF means no hit, matching pickEdge.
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
         startX = startY = 0;
         raceState = 0;
         lapCount = 0;
         finished = false;
      }

      // Start race if allowed
      updateRaceFlag();
      // This is set after updateRaceFlag on purpose. While resetFlag is 1, manual control zeroes
      // the speed every sub-step, until a later updateRaceFlag call with targetX above zero clears
      // it.
      resetFlag = 1;
   }

   /** Start race when triggered */
   public void updateRaceFlag() {
      // The race starts only once targetX is positive. Clearing resetFlag here stops the
      // per-sub-step speed zeroing.
      if (targetX > 0 && (!raceStarted || resetFlag == 1)) {
         raceStarted = true;
         resetFlag = 0;
         return;
      }
   }


   /**
    * Apply vehicle-specific physics interaction (force, push, animation)
    * @param vehicleIdx = vehicle index offset by 1000
    * @return true if the vehicle gave a push force, false if the vehicle is inactive
    */
   public boolean applyVehicleCommand(int vehicleIdx) {
      int forceMag, partOffset, pathOffsetX;

      partOffset = 327680;
      // pickEdge reports vehicle hits as 1000 plus the vehicle index.
      vehicleIdx -= 1000;
      // mirrored is true only on a sub-step in which update advanced this vehicle's frame, so a
      // resting or retracting vehicle gives no push.
      if (!vehicles[vehicleIdx].mirrored) {
         if (vehicles[vehicleIdx].sourceIndex == 0)
            vehicles[vehicleIdx].paletteIndex = 20;

         return false;
      }

      if (vehicles[vehicleIdx].type < 2) {
         if (speedY > 0)
            speedY = GameUtil.fixedMul(speedY, -45875);
      } else if (speedX < 0)
         speedX = GameUtil.fixedMul(speedX, -65536);

      speedY = GameUtil.fixedMul(speedY, dragFactor);

      // Compute movement direction based on vehicle type
      if (vehicles[vehicleIdx].type == 0) {
         partOffset += offsetX - vehicles[vehicleIdx].offsetX;
         // The offset difference is 16.16 fixed point, so shifting by 19 changes one frame per 8
         // units of offset.
         frameAngle = vehicles[vehicleIdx].sourceIndex + 18 - (offsetX - vehicles[vehicleIdx].offsetX >> 19);
      } else if (vehicles[vehicleIdx].type == 1) {
         partOffset += vehicles[vehicleIdx].offsetX - offsetX;
         frameAngle = vehicles[vehicleIdx].sourceIndex + 18 - (vehicles[vehicleIdx].offsetX - offsetX >> 19);
      } else if (vehicles[vehicleIdx].type == 2) {
         partOffset += offsetY - vehicles[vehicleIdx].offsetY;
         frameAngle = vehicles[0].sourceIndex + 20;
      }

      // Adjust push based on car offset + vehicle speed
      partOffset = GameUtil.fixedMul(partOffset, initialSpeed);

      if (frameAngle > 19)
         frameAngle = 19;
      if (frameAngle < 0)
         frameAngle = 0;

      // Apply push force to the car based on vehicle type
      GameEvent event = vehicles[vehicleIdx].parts[(frameAngle * 3)];
      if (vehicles[vehicleIdx].type < 2) {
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

      // Snap car position against vehicle boundary
      event = vehicles[vehicleIdx].parts[(vehicles[vehicleIdx].sourceIndex * 3)];
      // Snaps the car one radius (25 units) from the contact point along the current frame's
      // normal.
      pathOffsetX = GameUtil.fixedMul(event.normalX, collisionRadius);
      posX = pathOffsetX + offsetX;
      pathOffsetX = GameUtil.fixedMul(event.normalY, collisionRadius);
      posY = (pathOffsetX + offsetY);

      vehicles[vehicleIdx].paletteIndex = 0;

      // Return true if vehicle gave a push force
      return true;
   }

   /** Check collision and edge interaction */
   public int pickEdge() {
      int randomValueX, randomValueY, cellIndex;

      // A paused state reports no hit, so update moves the car freely.
      if (paused)
         return 255;

      int vehicleIdx = 0xFF, closestDistance = 100 << 16;
      // 1311 is about 0.02 in 16.16, mapping the car's left/top edge to a grid cell. For example,
      // nextX of 1000 units gives (1000 - 25) * 0.02, about cell 19.
      randomValueX = GameUtil.fixedMul(nextX - collisionRadius, 1311);
      randomValueY = GameUtil.fixedMul(nextY - collisionRadius, 1311);
      randomValueX = GameUtil.fixedToInt(randomValueX);
      randomValueY = GameUtil.fixedToInt(randomValueY);
      // Only columns 0..21 exist. Off the grid the track is reset and 0xFF is returned, which
      // update handles as no collision.
      if (randomValueY < 0 || randomValueX < 0 || randomValueX > 21) {
         track.reset();
         return vehicleIdx;
      }
      cellIndex = randomValueY * track.gridOriginX + randomValueX;
      // Each cell lists its tile codes, ended by 0xFF.
      for (int slot = 0; track.getTileValue(cellIndex, slot) != 0xFF; slot++) {
         int tile = track.getTileValue(cellIndex, slot);

         GameEvent event;
         int carId = 0xFF, partIdx = 0xFF;
         boolean adjust = false;

         if (tile >= 200) {
            // Codes from 200 up pack 200 + vehicle*10 + part, so 237 is vehicle 3, part 7. Parts 0
            // and 3 return 1000 + vehicle so update treats them as vehicle hits; other parts
            // return 0.
            carId = tile - 200;
            int quot = carId / 10;
            partIdx = carId - (quot * 10);

            if (partIdx == 0)
               adjust = true;

            if (partIdx == 3 && vehicles[quot].sourceIndex > 6) {
               event = vehicles[quot].parts[((vehicles[quot].sourceIndex - 6) * 3)];
            } else {
               event = vehicles[quot].parts[(vehicles[quot].sourceIndex * 3) + partIdx];
            }
            if (partIdx != 0 && partIdx != 3)
               carId = 0;

            else
               carId = 1000 + quot;

         } else {
            carId = tile;
            event = track.tiles[carId];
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

         // Surfaces the car moves away from are skipped, except part 0 of a vehicle.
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
            physics.addObject(event);
         }

         if (track.isBlocked(event)) {
            // Keeps the nearest blocking surface. Its contact point and normal stay in offsetX/Y
            // and edgeNormalX/Y for applyVehicleCommand and the wall response.
            if (vehicleIdx == 0xFF || distanceToEventSurface < closestDistance) {
               closestDistance = distanceToEventSurface;

               vehicleIdx = carId;
               offsetX = closestPointX;
               offsetY = closestPointY;
               edgeNormalX = event.normalX;
               edgeNormalY = event.normalY;
            }
         }
      }

      return vehicleIdx;
   }

   /** Main update loop for simulation */
   public void update(boolean useMotion, boolean usePath, boolean key) {
      int tmpInt, updateMode, index, result, sl;

      // Locked state 4 ignores all movement input.
      if (raceState == 4)
         useMotion = usePath = false;

      if (key && !steeringActive && raceStarted && raceState != 4 && raceState != 5) {

         GameUtil.vibrate(100); // vibrate on a new key press

         long l = GameUtil.getElapsedTime();
         long tick = l - lastTickMillis;

         if (tick < 1000) {
            // Pressed again within 1s: lock race state and show message
            raceState = 4;
            lastTickMillis = 0;
            Ticker.showMessage(GameUtil.getLine(78), 20, 0, 1999, 0);
            raceTimer = 0;
            Ticker.showInfo(27);
            track.saveFlags();
            track.clearFlags();
         } else if (tick < 5000) {
            // Pressed again within 5s: extend the wait and warn
            Ticker.deadline = l + 1000;
            // Moves the reference time ahead. For example, a press 3000 ms after the last sets it
            // 4000 ms ahead, so any press in the next 5 s measures under 1 s and locks the race.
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

         // When vertical speed is under twice the horizontal speed, the car is pushed up.
         // Otherwise it is pushed left when left of x 484 and right otherwise.
         if (absY < (absX << 1)) {
            speedY -= 700000;
            lastBranch = 1;
         } else {
            if (posX < 484 << 16) { // push direction depends on horizontal position
               speedX -= 300000;
               lastBranch = 2;
            } else {
               speedX += 300000;
               lastBranch = 3;
            }
         }
      }

      // Storing the key state makes the nudge fire only on a new press, not while the key is held.
      steeringActive = key;

      // Pass input state to the level
      track.updateInputState(useMotion, usePath);

      // Perform multiple physics sub-steps per frame
      for (subStep = 0; subStep < frameCount; ++subStep) {

         // Advance or rewind vehicle animations by input
         if (vehiclesEnabled) {
            for (index = 0; index < vehicles.length; ++index) {
               // Horizontal vehicles follow useMotion and the others usePath, moving one frame in
               // 0..19 per sub-step.
               if (((useMotion && vehicles[index].horizontal) || (usePath && !vehicles[index].horizontal))
                   && vehicles[index].sourceIndex < 19) {
                  ++vehicles[index].sourceIndex;
                  vehicles[index].mirrored = true;
               } else {
                  vehicles[index].mirrored = false;
               }

               if ((!useMotion && vehicles[index].horizontal) || (!usePath && !vehicles[index].horizontal)) {
                  if (vehicles[index].sourceIndex > 0)
                     --vehicles[index].sourceIndex;
               }
            }
         }

         // Core physics update
         if (raceStarted) {
            // Path movement mode update
            if (pathRunning) {
               stepPath();
               physics.updateSlots();
            }

            // Manual control
            else {
               // Compute acceleration scaled by drift mode
               tmpInt = GameUtil.fixedMul(maxStepX, friction);
               if (driftMode == 1)
                  tmpInt = GameUtil.fixedMul(tmpInt, 78643);

               if (driftMode > 1)
                  tmpInt = GameUtil.fixedMul(tmpInt, 39322);

               // Apply acceleration
               speedY += tmpInt;
               if (resetFlag == 1) {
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
                  lastHitType = pickEdge();

                  // No collision
                  if (lastHitType == 0xFF) {
                     // Apply movement
                     posX = nextX;
                     posY = nextY;
                     collided = true;
                  }

                  // Vehicle collision
                  else if (lastHitType >= 1000 && applyVehicleCommand(lastHitType)) {
                     // After a vehicle push, each speed axis is clamped to plus or minus 250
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

               physics.updateSlots();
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

   /** Start path mode on the fixed track */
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
            posX = track.railXs[pathIndex][pathSegment - 1];
            posY = track.railYs[pathIndex][pathSegment - 1];
         }

         // Wall disable
         if (pathSegment == 1)
            wallActive = false;

         // Compute direction
         segmentDeltaX = track.railXs[pathIndex][pathSegment] - posX;
         segmentDeltaY = track.railYs[pathIndex][pathSegment] - posY;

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
      if ((segmentDeltaX > 0 && posX > track.railXs[pathIndex][pathSegment])
          || (segmentDeltaX < 0 && posX < track.railXs[pathIndex][pathSegment]))
         posX = track.railXs[pathIndex][pathSegment];

      posY += segmentDeltaY;
      if ((segmentDeltaY > 0 && posY > track.railYs[pathIndex][pathSegment])
          || (segmentDeltaY < 0 && posY < track.railYs[pathIndex][pathSegment]))
         posY = track.railYs[pathIndex][pathSegment];

      // Reached end point
      if (posX == track.railXs[pathIndex][pathSegment]
          && posY == track.railYs[pathIndex][pathSegment]) {
         pathSegmentStart = true;
         ++pathSegment;
         // At the end the car rests on the last rail point with zero speed, and manual control
         // resumes.
         if (pathSegment >= track.railXs[pathIndex].length) {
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
      if (!raceStarted && smoothingOn) {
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
      if (!raceStarted && smoothingOn) {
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
      if (wallActive)
         return -100000000;

      return posX;
   }

   // Return screen y-position for renderer
   public static int getScreenY() {
      return posY;
   }

}
