/*
 * Runs a bat-swatting stage on top of LevelManager, in which up to eight bats, stored as 16.16
 * fixed-point board positions, drift around the board until the ball swats them. Each frame,
 * paintTargets calls tryAdvanceRound to spawn a larger wave once every bat is gone, then moves and
 * draws the bats and passes fast hits to splatTarget for scoring. onBounce charges a progress
 * meter from board events. When the meter reaches 100, updateInputState freezes the ball for a
 * short intro while paintEffects flashes sparks, and then splats every live bat at the higher
 * value. Event type 2 either grants one early retry or sets RaceSimulator.stage to 5, where
 * updateInputState shows a result message every 1.5 seconds until levelDone is set.
 */
import javax.microedition.lcdui.Image;

public class BatSwatStage extends LevelManager {

	/**
	 * Bat positions in 16.16 fixed point, spawned at 800<<16, 100<<16. A slot is live while either
	 * coordinate is positive; splatted or cleared slots get negative or zero values.
	 */
	private int[] targetX = new int[8];
	private int[] targetY = new int[8];
	/**
	 * Frames left before bat i can be hit again. Odd values also skip its sprite, so the bat
	 * blinks.
	 */
	private int[] hitCooldown = new int[8];
	/**
	 * Splat countdown, set to 39 by splatTarget and lowered by 3 per paint. splatTimer/10
	 * therefore picks frames 3 down to 0 over 13 paints.
	 */
	private int[] splatTimer = new int[8];

	private int targetCount;       // number of bats in the current wave
	private int pendingTargetCount; // stashed count during wave transitions

	/**
	 * Meter from 0 to 100, charged by onBounce. Reaching 100 schedules the intro, and the meter is
	 * zeroed when the intro ends.
	 */
	private int progress;
	/**
	 * Result step in stage 5: steps 0-1 show the hit count, 2-3 the score gained, and 4 or more
	 * end the level.
	 */
	private int stageStep;

	/**
	 * The intro window opens 3000 ms after the meter fills and lasts 500 ms.
	 */
	private long bannerStartTime;
	private long bannerEndTime;

	private Image[] batFrames;       // 4 frames of bat sprite
	private Image[] lightningFrames; // 4 frames of lightning progress bar
	private Image[] splatFrames;     // 4 frames of splat/death animation

	private boolean timerRunning = false;
	private long timerDeadline;
	/**
	 * Allows a single early retry in onBounce; nothing in this class sets it back to true.
	 */
	private boolean firstHit = true;

	public boolean inIntro;

	private int batWidth;
	private int batHeight;

	public int startScore;

	/**
	 * Intro animation step, reset to 0 when the intro starts and capped at 8 by paintEffects. At 8
	 * the frozen bats switch to frame 2.
	 */
	private int flashFrame;


	public BatSwatStage(int levelNum, PinballCanvas canvas) {
		super(levelNum, canvas);
		// Starting at 2 means the first tryAdvanceRound raises the wave to 3 bats and pays
		// 10000*(2-2) = 0 bonus.
		targetCount = 2;
		
		batFrames = new Image[4];
		lightningFrames = new Image[4];
		splatFrames = new Image[4];
		for (int i = 0; i < 4; i++) {
			batFrames[i] = PinballCanvas.loadImage("bat" + i + ".pim", (char)0);
			lightningFrames[i] = PinballCanvas.loadImage("lightning" + (i + 1) + ".pim", (char)0);
			// Loaded in reverse: index 0 holds splat4 and index 3 holds splat1, so the falling
			// countdown plays splat1 first.
			splatFrames[i] = PinballCanvas.loadImage("splat" + (4 - i) + ".pim", (char)0);
		}
		// Baseline for the score-gained message shown in stage 5.
		startScore = RaceSimulator.score;
		batWidth = batFrames[0].getWidth();
		batHeight = batFrames[0].getHeight();
		RaceSimulator.batHits = 0;
	}

	public void updateInputState(boolean leftHeld, boolean rightHeld) {
		long gameTime = GameUtil.getElapsedTime();
		super.updateInputState(leftHeld, rightHeld);
		
		// trigger intro if near banner time
		if (gameTime > bannerStartTime && gameTime < bannerEndTime && !inIntro && RaceSimulator.stage != 5) {
			flashFrame = 0;
			inIntro = true;
			Ticker.showMessage(GameUtil.getLine(64), 11, 0, 1099, 0);
			// Stops the ball and flippers for the intro; the end branch below restores both.
			RaceSimulator.ballInPlay = false;
			RaceSimulator.speedX = RaceSimulator.speedY = 0;
			RaceSimulator.flippersEnabled = false;
			GameUtil.vibrate(100);
		}
		
		// intro explosion, end it
		if (gameTime > bannerEndTime && inIntro && RaceSimulator.stage != 5) {
			inIntro = false;
			for (int i = 0; i < targetCount; i++) {
				if (targetX[i] > 0) {
					splatTarget(i + 10); // offset selects the higher point value
				}
			}
			// Zeroing the meter lets onBounce charge it again; while it sits at 100, the progress
			// < 100 guard ignores events.
			progress = 0;
			RaceSimulator.ballInPlay = true;
			Ticker.priority = -1;
			RaceSimulator.flippersEnabled = true;
		}
		
		// stage done animation/state
		if (RaceSimulator.stage == 5) {
			boolean nextStep = false;
			// Bit 1 of the key state skips ahead: stageStep 5 reaches the levelDone branch on this
			// same pass.
			if ((PinballCanvas.keyState & 1) > 0) {
				nextStep = true;
				stageStep = 5;
			}
			
			// lastHitTime holds the stage-5 start time. Adding 1500 per step below paces one
			// message every 1.5 s.
			if (GameUtil.getElapsedTime() > lastHitTime + 1500L || nextStep) {
				RaceSimulator.speedX = 0;
				RaceSimulator.ballInPlay = false;
				RaceSimulator.ballHidden = true;
				if (stageStep == 0 && gameState == 2) {
					SoundManager.forwardEffect(2, 1, true);
				}
				
				//show hits/complete message
				if (stageStep < 2) {
					Ticker.showMessage(RaceSimulator.batHits + " " + GameUtil.getLine(74), 11, 0, 500, 0);
				} else if (stageStep < 4 && gameState != 2) {
					Ticker.showMessage(Ticker.formatNumber(RaceSimulator.score - startScore) + GameUtil.getLine(121), 12, 0, 500, 0);
				} else {
					// When gameState is 2 the score message is skipped, so stageStep 2 already
					// ends the level.
					levelDone = true;
				}
				stageStep++;
				lastHitTime += 1500L;
			}
			return;
		}
		
		// Outside stage 5 the game clock is paused whenever the ball is out of play, for example
		// during the intro or the first-wave glide.
		if (RaceSimulator.ballInPlay) {
			GameUtil.setPaused(false);
		} else {
			GameUtil.setPaused(true);
		}
	}

	public void resetLives(boolean newClear) {
		super.resetLives(newClear);
		Ticker.showMessage(GameUtil.getLine(59), 9, 1, 0, 1);
		Ticker.showInfo(16);
		// Clears the hit count, meter and result step so a new run starts from zero before the
		// ball is repositioned.
		RaceSimulator.batHits = 0;
		progress = 0;
		stageStep = 0;
		reset();
	}
	
	public void reset() {
		// The same 800,100 point where waves spawn and where the first-wave glide ends.
		resetPosition(800, 100);
	}

	public void onPass(GameEvent event) {
		
		switch (RaceSimulator.stage) {
		default:
			return;
		}
	}

	public void onBounce(GameEvent event) {
		
		eventType = event.type;
		
		// Type 8 adds 60 and types 100-105 add 30. For example, two 30-point events then a type 8
		// give 30, 60, 120, which is clipped to 100.
		if (progress < 100 && ((eventType == 8) || (event.type >= 100 && event.type <= 105))) {
			if (eventType == 8) {
				progress += 60;
			} else {
				progress += 30;
			}
			if (progress >= 100) {
				Ticker.showMessage(GameUtil.getLine(62), 7, 0, 1025, 0);
				progress = 100;
				// The intro itself starts later, when updateInputState sees the clock inside this
				// window.
				bannerStartTime = GameUtil.getElapsedTime() + 3000;
				bannerEndTime   = bannerStartTime + 500;
			} else {
				Ticker.showMessage((progress + GameUtil.getLine(61)), 6, 0, 1015, 3);
			}
		}
		
		if (eventType == 2) {
			// An early loss (fewer than 3 hits, outside stage 4) resets the bats and wave size and
			// puts the ball back, but only the first time.
			if (RaceSimulator.batHits < 3 && firstHit && RaceSimulator.stage != 4) {
				firstHit = false;
				progress = 0;
				Ticker.showInfo(12);
				Ticker.showMessage(GameUtil.getLine(46), 8, 0, 1025, 0);
				for (int i = 0; i < 8; i++) {
					// Any non-positive X marks the slot as empty for tryAdvanceRound and
					// paintTargets.
					targetX[i] = -1000000;
					
					targetY[i] = 0;
				}
				targetCount = 2;
				reset();
			} else {
				Ticker.priority = -1;
				RaceSimulator.paused = true;
				SoundManager.forwardEffect(11, 1, true);
				// Twenty hits wins the stage: the win is counted and the player's flag 8 is set.
				if (RaceSimulator.batHits >= 20) {
					if (gameState == 1) {
						Ticker.showInfo(18);
					}
					RaceSimulator.batStagesWon++;
					GameUtil.flagGrid[currentPlayer][8] = true;
				} else
					if (gameState == 1) {
						Ticker.showInfo(19);
					}
				for (int i = 0; i < 8; i++) {
					targetX[i] = -1000000;
					targetY[i] = 0;
				}
				progress = 0;
				targetCount = 2;
				// Stage 5 hands control to the result sequence in updateInputState, timed from
				// lastHitTime.
				RaceSimulator.stage = 5;
				lastHitTime = GameUtil.getElapsedTime();
				
				// Keeps the best hit count per player.
				if (RaceSimulator.batHits > savedBatHits[currentPlayer]) {
					savedBatHits[currentPlayer] = RaceSimulator.batHits;
				}
			}
		}
	}

	public void tryAdvanceRound() {
		
		if (RaceSimulator.stage == 5 || inIntro || RaceSimulator.stage == 4) {
			return;
		}
		
		// only continue with waves when there are no bats to hit
		for (int i = 0; i < targetCount; i++) {
			// Splatted bats sit at -1000 and cleared ones at -1000000, 0, so neither blocks a new
			// wave.
			if (targetX[i] > 0 || targetY[i] > 0) {
				return;
			}
		}
		
		//  start the release timer 
		if (!timerRunning) {
			// timerRunning keeps the deadline fixed across calls. The wave then waits for both the
			// 2000 ms deadline and ball Y of at least 36384000.
			if (RaceSimulator.posY < 55875200) {
				return;
			} else {
				timerRunning = true;
				timerDeadline = GameUtil.getElapsedTime() + 2000;
			}
		}
		
		// wait until the ball comes down again and the timer has expired
		if (timerDeadline > GameUtil.getElapsedTime() || RaceSimulator.posY < 36384000) {
			return;
		}
		
		timerRunning = false;
		
		// on the first wave, glide the ball to a fixed point
		if (targetCount == 2) {
			RaceSimulator.ballInPlay = false;
			GameUtil.setPaused(true);
			RaceSimulator.smoothTargetX = 800 << 16;
			RaceSimulator.smoothTargetY = 100 << 16;
			// Smoothing starts from the ball's current position and heads for the spawn point.
			RaceSimulator.smoothX = RaceSimulator.posX;
			RaceSimulator.smoothY = RaceSimulator.posY;
			RaceSimulator.smoothDivX = 30;
			RaceSimulator.smoothDivY = 30;
			RaceSimulator.smoothingOn = true;
			RaceSimulator.flippersEnabled = false;
		}
		Ticker.showMessage(GameUtil.getLine(63), 8, 3, 25, 4);
		// The bonus grows by 10000 per wave: going from 3 to 4 bats pays 10000, and at the cap of
		// 8 each further wave pays 60000.
		RaceSimulator.score += 10000 * (targetCount - 2);
		pendingTargetCount = targetCount + 1;
		if (targetCount < 8) {
			targetCount++;
		}
		
		// place all the bats back in the middle again
		for (int i = 0; i < targetCount; i++) {
			targetX[i] = 800 << 16;
			targetY[i] = 100 << 16;
			// A leftover nonzero splatTimer would send the new bat down the splat branch and then
			// park it at -1000.
			splatTimer[i] = 0;
		}
	}
	
	private void splatTarget(int target) {
		
		// Targets 10-17 come from the intro and pay 2120 instead of 1370; subtracting 10 gives the
		// bat index.
		int pointAdd = 1370;
		
		if (target > 9) {
			pointAdd = 2120;
			target -= 10;
		}
		
		// Intro splats also count toward the 20-hit goal.
		RaceSimulator.batHits++;
		SoundManager.forwardEffect(9, 1, true);
		
		// draw the hit frame into the buffer
		int drawX = GameUtil.fixedToInt(GameUtil.fixedDiv(targetX[target], RaceSimulator.canvas.tiltX)) - (batWidth / 2);
		int drawY = GameUtil.fixedToInt(GameUtil.fixedDiv(targetY[target], RaceSimulator.canvas.tiltY)) - (batHeight / 2);
		// The hit frame is drawn into display's buffer graphics, not into screenGraphics where the
		// live bats are painted.
		display.bufferGraphics.setClip(0, 0, 300, 500);
		display.bufferGraphics.drawImage(batFrames[3], drawX, drawY, 0);
		splatTimer[target] = 39;

		// setup message and points
		if (RaceSimulator.batHits < 20) {
			Ticker.showMessage((20 - RaceSimulator.batHits) + GameUtil.getLine(57), 5, 0, 15, 4);
			RaceSimulator.score += targetCount * pointAdd;
		} else if (RaceSimulator.batHits == 20) {
			RaceSimulator.score += 2000000;
			Ticker.showInfo(17);
			if (gameState == 2) {
				Ticker.showMessage(GameUtil.getLine(37), 10, 1, 0, 1);
			} else {
				Ticker.showMessage(GameUtil.getLine(37) + GameUtil.getLine(60), 10, 1, 0, 1);
			}
		} else {
			RaceSimulator.score += targetCount * 2 * pointAdd / 3;
			Ticker.showMessage(RaceSimulator.batHits + GameUtil.getLine(58), 6, 1, 0, 1);
		}
	}

	public void paintTargets(int ballX, int ballY, int ballWidth, int ballHeight) {  // draws the bats, moves them and checks them against the ball
		
		int animCounter = 0; // counts the active bats on screen
		
		// draw the lightning
		PinballCanvas.screenGraphics.drawImage(lightningFrames[(int)((GameUtil.getElapsedTime() & 0xc0) >> 6)], 207 + PinballCanvas.boardX, 210 + ((45 * (100 - progress)) / 100) + PinballCanvas.boardY, 0);
		
		// Runs before drawing, so a freshly spawned wave appears this same frame.
		tryAdvanceRound();
		
		int targetHit = 0;
		for (int i = 0; i < targetCount; i++) {
			if (targetX[i] > 0 || splatTimer[i] != 0) {
				
				if (splatTimer[i] > 0) {
						
						int drawX = GameUtil.fixedToInt(GameUtil.fixedDiv(targetX[i], RaceSimulator.canvas.tiltX)) - (splatFrames[0].getWidth() / 2);
						int drawY = GameUtil.fixedToInt(GameUtil.fixedDiv(targetY[i], RaceSimulator.canvas.tiltY)) - (splatFrames[0].getHeight() / 2);
						PinballCanvas.screenGraphics.drawImage(splatFrames[splatTimer[i] / 10], drawX + PinballCanvas.boardX, drawY + PinballCanvas.boardY, 0); // draw splat
						splatTimer[i] -= 3;
						// After the last frame the slot is parked at -1000 and is no longer live.
						if (splatTimer[i] < 1) {
							splatTimer[i] = 0; // done animating splats
							targetX[i] = targetY[i] = -1000;
						}
					
				} else if (inIntro) {
					
						int drawX = GameUtil.fixedToInt(GameUtil.fixedDiv(targetX[i], RaceSimulator.canvas.tiltX)) - (batWidth / 2);
						int drawY = GameUtil.fixedToInt(GameUtil.fixedDiv(targetY[i], RaceSimulator.canvas.tiltY)) - (batHeight / 2);
						// Frozen bats flap between frames 0 and 1, chosen by bit 1 of drawX, until
						// flashFrame reaches 8; then they show frame 2.
						if (flashFrame < 8) {
							PinballCanvas.screenGraphics.drawImage(batFrames[(drawX & 2) >> 1], drawX + PinballCanvas.boardX, drawY + PinballCanvas.boardY, 0);
						} else {
							PinballCanvas.screenGraphics.drawImage(batFrames[2], drawX + PinballCanvas.boardX, drawY + PinballCanvas.boardY, 0);
						}
					
				} else {
					
					animCounter += 1;
					
					if (hitCooldown[i] > 0) {
						hitCooldown[i]--;
					}
					if ((targetY[i] < 55050240) && ((GameUtil.nextRandom() & 8) == 8)) {  // drift vertically at random
						targetY[i] += (GameUtil.nextRandom() - 4) * 60 * 1000;
					} else { // otherwise drift horizontally towards this bat's own column
						// Columns split the 680<<16 width starting at 200<<16 into targetCount+1
						// gaps; with 3 bats they sit at 370, 540 and 710.
						int batPosX = 13107200 + ((i + 1) * (44564480 / (targetCount + 1)));
						targetX[i] += (GameUtil.nextRandom() * 80 * 1000) - (40 * 16000);
						// After the random jitter, this extra step pulls the bat toward its own
						// column.
						if (targetX[i] > batPosX) {
							targetX[i] -= GameUtil.nextRandom() * 20 * 1000;
						} else if (targetX[i] < batPosX) { 
							targetX[i] += GameUtil.nextRandom() * 20 * 1000; 
						}
					}
					
					// 57671680 and 13107200 are 880<<16 and 200<<16, the same range the columns
					// are spread across.
					if (targetX[i] > 57671680) { targetX[i] = 57671680; }
					if (targetX[i] < 13107200) { targetX[i] = 13107200; }
					
					// screen bat position coords we'll draw the sprite at....
					int drawX = (GameUtil.fixedToInt(GameUtil.fixedDiv(targetX[i], RaceSimulator.canvas.tiltX)) - (batWidth / 2));
					int drawY = (GameUtil.fixedToInt(GameUtil.fixedDiv(targetY[i], RaceSimulator.canvas.tiltY)) - (batHeight / 2));
					
					// collision detection - ball vs the first bat it overlaps
					if (targetHit == 0 && hitCooldown[i] == 0 && 
						(drawX + batWidth >= ballX && ballX + ballWidth >= drawX) && 
						(drawY + batHeight >= ballY && ballY + ballHeight >= drawY)) {
						
						// Only one bat can be hit per frame, and a bat in cooldown cannot be hit,
						// so a single contact does not bounce the ball again and again.
						targetHit++;
						
						int absSpeedX  = RaceSimulator.speedX;
						if (absSpeedX < 0) {
							absSpeedX = -absSpeedX;
						}
						int currSpeedY = RaceSimulator.speedY;
						if (currSpeedY < 0) {
							currSpeedY = -currSpeedY;
						}
						// bounce the ball off along its dominant axis
						if (absSpeedX  > currSpeedY) {
							RaceSimulator.speedX = -RaceSimulator.speedX;
						} else {
							RaceSimulator.speedY = -RaceSimulator.speedY;
						}
						
						// A hit counts as slow when both speed components are at most 1400000.
						if (absSpeedX <= 1400000 && currSpeedY <= 1400000) {
							hitCooldown[i] = 20; // slow hit: the bat only blinks
						} else {
							GameUtil.vibrate(100);
							splatTarget(i); // bat splats if hit at higher speed
						}
					}
					
					// draw bat sprite, but if it's in cooldown mode just skip every other frame
					if ((hitCooldown[i] & 1) == 0) {
						PinballCanvas.screenGraphics.drawImage(batFrames[(drawX & 2) >> 1], drawX + PinballCanvas.boardX, drawY + PinballCanvas.boardY, 0);
					}
				}
			}
		}
	}
	
	public void paintEffects() {
		
		if (!inIntro) {
			return;
		}
		
		// flashFrame climbs from 1 to 8 and then holds; updateInputState resets it when the intro
		// starts.
		flashFrame++;
		
		if (flashFrame > 8) {
			flashFrame = 8;
		}
		
		// The clip leaves out a top band one ticker character height plus 3 pixels tall.
		PinballCanvas.screenGraphics.setClip(0, Ticker.charHeight + 3, 500, 500);
		for (int i = 0; i < targetCount; i++) {
			if (targetX[i] > 0) {
				// Each bat's spark gets first argument 16+2i (16, 18, ... 30), and the ball's
				// spark below uses 21. Both are drawn without the board offset.
				GameUtil.drawSpark(16 + (i * 2), 143, GameUtil.fixedToInt(GameUtil.fixedDiv(targetX[i], RaceSimulator.canvas.tiltX)),
						                              GameUtil.fixedToInt(GameUtil.fixedDiv(targetY[i], RaceSimulator.canvas.tiltY)), flashFrame);
				
			}
		}
		GameUtil.drawSpark(21, 143, GameUtil.fixedToInt(GameUtil.fixedDiv(RaceSimulator.posX, RaceSimulator.canvas.tiltX)), GameUtil.fixedToInt(GameUtil.fixedDiv(RaceSimulator.posY, RaceSimulator.canvas.tiltY)), flashFrame);
	}
	
	/**
	 * Reports every event as blocked except type 2, the type onBounce uses to retry or end the
	 * stage.
	 */
	public boolean isBlocked(GameEvent event) {
		if (event.type == 2) {
			return false;
		}
		return true;
	}

}
