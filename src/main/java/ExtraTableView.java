/*
 * Runs a bonus table of sixteen holes on top of LevelManager. While active, a meter rises on each
 * updateInputState tick, and at 100 percent it sets simulator stage 4. onBounce handles the ball
 * events: it marks and scores hit holes, drains the meter, starts a shake/blink window, queues a
 * relaunch, and on event 2 either warns and resets or sets stage 5. updateInputState animates this
 * shared state, and in stage 5 it shows one end message every 1500 ms until levelDone. isBlocked
 * lets through only the pending send hole, holes already hit and event 2.
 */
import javax.microedition.lcdui.Image;

public class ExtraTableView extends LevelManager
{
	/**
	 * Indexed as row * 4 + column, matching event types 30 to 45 and the loops in onBounce.
	 */
	private boolean holeHit[] = new boolean[16];
	private int meter;
	private boolean active;
	private boolean canWarn = true;
	private int stage;
	private long startTime;
	private int lastX;
	private int lastY;
	/**
	 * Rod image row, moved one pixel per tick toward the target; 164 is its rest position.
	 */
	private int imageY = 164;
	private boolean returning;
	private int flashTicks;
	private int resetHole = -1;
	private int sendHole = -1;
	private Image rod, tubeLow[] = new Image[5];
	private int frame = 0;
	private long flashStart;
	private int blinkPhase;

	/**
	 * Relaunch coordinates, indexed by resetHole, which onBounce sets to a column from 0 to 3.
	 */
	private int holeX[] = {
	48627712, 47710208, 46530560,
			45350912
	};
	private int holeY[] = {
	12058624, 16515072, 20840448,
			25296896
	};

	public ExtraTableView(int tableIndex, PinballCanvas inputCanvas)
	{
		super(tableIndex, inputCanvas);
		rod = PinballCanvas.loadImage("temp.pim", '\0');
		// Set only while zero, so the entry score survives until the end sequence clears it.
		if(RaceSimulator.holeStartScore == 0)
			RaceSimulator.holeStartScore = RaceSimulator.score;
		for(int index = 0; index < 5; index++)
			tubeLow[index] = PinballCanvas.loadImage("tubeanim_" + (1 + index) + ".pim", '\0');
	}

	public void resetLives(boolean newGame)
	{
		super.resetLives(newGame);
		reset();

		for(int index = 0; index < 16; index++)
			holeHit[index] = false;
		meter = 0;
		stage = 0;
		active = true;

		if(RaceSimulator.holesHit == 0)
			Ticker.showMessage(GameUtil.getLine(70), 9, 1, 0, 1);
		else
			Ticker.showMessage(GameUtil.getLine(76), 9, 1, 0, 1);
		Ticker.showInfo(24);
	}

	/**
	 * Returns the ball to its start point and cancels any pending relaunch and trail; event 2 also
	 * calls this for its one-time warning.
	 */
	public void reset()
	{
		// Puts the shake window below well in the past, and the negative value keeps the later
		// branch from clearing ballHidden.
		flashStart = -10000;
		resetPosition(0x3c, 0x320);
		RaceSimulator.startPath(0);
		RaceSimulator.ballInPlay = false;
		resetHole = -1;
		flashTicks = 0;
	}

	public void updateInputState(boolean leftHeld, boolean rightHeld)
	{
		long time = GameUtil.getElapsedTime();

		// Draws a trail dot that shrinks and darkens per tick: at flashTicks 10 it is 6 px with
		// green 225. Six in-between dots join it to the previous position unless onBounce set
		// lastX to -1 for a fresh trail.
		if(flashTicks > 0)
		{
			display.bufferGraphics.setClip(0, 0, display.boardWidth, display.boardHeight);
			display.bufferGraphics.setColor(0, 125 + flashTicks * 10, 0);
			int screenX = GameUtil.fixedToInt(GameUtil.fixedDiv(RaceSimulator.posX,
					RaceSimulator.canvas.tiltX));
			int screenY = GameUtil.fixedToInt(GameUtil.fixedDiv(RaceSimulator.posY,
					RaceSimulator.canvas.tiltY));
			int dotSize = 1 + flashTicks / 2;
			screenX -= dotSize / 2;
			screenY -= dotSize / 2;

			if(lastX != -1)
			{
				for(int step = 1; step < 7; step++)
				{
					display.bufferGraphics.fillRect(screenX + step * (lastX - screenX) / 7,
							screenY + step * (lastY - screenY) / 7, dotSize, dotSize);
				}
			}
			display.bufferGraphics.fillRect(screenX, screenY, dotSize, dotSize);
			flashTicks--;
			lastX = screenX;
			lastY = screenY;
		}

		// End sequence: key bit 1 forces the local stage to 5 so the levelDone branch runs at
		// once. Otherwise lastHitTime advances 1500 ms per message, which paces the steps.
		if(RaceSimulator.stage == 5)
		{
			int buttonFlags = 0;
			if((PinballCanvas.keyState & 1) > 0)
			{
				buttonFlags = 1;
				stage = 5;
			}
			if(GameUtil.getElapsedTime() > lastHitTime + 1500 || buttonFlags != 0)
			{
				RaceSimulator.speedX = 0;
				RaceSimulator.ballInPlay = false;
				RaceSimulator.ballHidden = true;
				if(stage == 0 && gameState == 2)
					SoundManager.forwardEffect(2, 1, true);
				if(stage < 2)
					Ticker.showMessage(RaceSimulator.holesHit + " " + GameUtil.getLine(75), 11, 0, 500, 0);
				else if(stage < 4 && gameState != 2)
					Ticker.showMessage(Ticker.formatNumber(RaceSimulator.score - RaceSimulator.holeStartScore).concat(
							GameUtil.getLine(121)), 12, 0, 500, 0);
				else
				{
					levelDone = true;
					RaceSimulator.holesHit = 0;
					RaceSimulator.holeStartScore = 0;
				}
				stage++;
				lastHitTime += 1500;
			}
			return;
		}

		int targetY = 164;
		if(active)
		{
			// Meter grows 30 per tick, so percent rises by one every 25 ticks and hits 100 at
			// meter 75000. The multiple-of-5 message repeats on each of those 25 ticks.
			int percent = meter / 750;
			if(percent < 0)
				percent = 0;

			if(percent >= 100)
			{
				percent = 100;
				Ticker.showMessage(GameUtil.getLine(69), 20, 0, 1999, 0);
				Ticker.showInfo(23);
				active = false;
				RaceSimulator.stage = 4;
			}

			if(percent > 0 && percent % 5 == 0)
				Ticker.showMessage(GameUtil.getLine(68) + percent, 6, 0, 1020, 0);

			// Percent 0 gives 164, 50 gives 144 and 100 gives 124.
			targetY = 124 + ((100 - percent) * 40) / 100;
			meter += 30;
		}

		if(targetY != imageY)
		{
			// After a hit, the rod goes back to 164 before it follows the meter again.
			if(returning)
			{
				if(imageY == 164)
					returning = false;
				targetY = 164;
			}
			if(targetY > imageY)
				imageY++;
			if(targetY < imageY)
				imageY--;
			display.bufferGraphics.drawImage(rod, 1 + 200 + 1, imageY, 0);
		}

		// For 2000 ms after a scored hole, each tick adds a random kick to speedX and toggles ball
		// visibility.
		if(time - flashStart < 2000)
		{
			RaceSimulator.speedX += 15000 * GameUtil.nextRandom() - 120000;
			if(blinkPhase == 0)
				RaceSimulator.ballHidden = true;
			else
				RaceSimulator.ballHidden = false;
			blinkPhase ^= 1;
		}
		else
		{
			if(RaceSimulator.ballInPlay && flashStart >= 0)
				RaceSimulator.ballHidden = false;
		}

		// For 1000 ms the ball stays hidden and climbs 500000 per tick, then it relaunches
		// leftward from the chosen column's coordinates.
		if(resetHole >= 0)
		{
			if(GameUtil.getElapsedTime() > startTime + 1000)
			{
				RaceSimulator.speedY = 0;
				RaceSimulator.speedX = -1850000 - 50000 * GameUtil.nextRandom();
				RaceSimulator.posX = holeX[resetHole];
				RaceSimulator.posY = holeY[resetHole];
				resetHole = -1;
				RaceSimulator.ballHidden = false;
				RaceSimulator.ballInPlay = true;
				RaceSimulator.holdBall = 0;
			}
			else
			{
				RaceSimulator.ballHidden = true;
				RaceSimulator.ballInPlay = false;
				RaceSimulator.posY -= 500000;
			}
		}
	}

	public void drawTubeAnimations()
	{
		// 80 ms per frame; each tube uses a different offset so the four loops run out of phase. A
		// tube stays drawn while column 0 of its row is unhit.
		long frame = System.currentTimeMillis() / 80;
		if(!holeHit[0])
		{
			display.screenGraphics.drawImage(tubeLow[(int) (frame % 5)], 68 + display.boardX,
					40 + display.boardY, 0);
		}
		if(!holeHit[4])
		{
			display.screenGraphics.drawImage(tubeLow[(int) ((frame + 3) % 5)], 88
					+ display.boardX, 41 + display.boardY, 0);
		}
		if(!holeHit[8])
		{
			display.screenGraphics.drawImage(tubeLow[(int) ((frame + 1) % 5)], 108
					+ display.boardX, 56 + display.boardY, 0);
		}
		if(!holeHit[12])
		{
			display.screenGraphics.drawImage(tubeLow[(int) ((frame + 4) % 5)], 128
					+ display.boardX, 32 + display.boardY, 0);
		}
		this.frame++;
	}

	public void onPass(GameEvent rule)
	{
		switch(RaceSimulator.stage)
		{
		default:
			return;
		}
	}

	public void onBounce(GameEvent rule)
	{
		eventType = rule.type;
		if(eventType == 8)
		{
			// Scans from column 3 and row 3 downward and takes the first unhit hole. If every hole
			// is hit, holeIndex stays 3 and sendHole keeps its old value.
			int holeIndex = 3;
			for(int column = 3; column >= 0; column--)
			{
				for(int row = 3; row >= 0; row--)
				{
					if(!holeHit[row * 4 + column])
					{
						holeIndex = column;
						sendHole = 1 * 30 + row * 4 + column;
						// ends both loops at the first open hole
						column = row = -10;
					}
				}
			}

			resetHole = holeIndex;
			startTime = GameUtil.getElapsedTime();
			RaceSimulator.ballHidden = true;
			RaceSimulator.ballInPlay = false;
			RaceSimulator.holdBall = 1;
			return;
		}

		if(eventType == 6)
		{
			returning = true;
			meter -= 10000;
			if(meter < 0)
				meter = 0;
			flashTicks = 0;
			RaceSimulator.ballHidden = true;
			if(!active)
				restartRequested = true;
			flashStart = -100;
		}

		// With fewer than three holes down, outside stage 4, and only once per table, this warns
		// and resets; otherwise it starts the stage 5 end sequence.
		if(eventType == 2)
		{
			int holesDown = 0;
			for(int index = 0; index < 16; index++)
				if(holeHit[index])
					holesDown++;
			if(holesDown < 3 && canWarn && RaceSimulator.stage != 4)
			{
				canWarn = false;
				Ticker.showInfo(12);
				Ticker.showMessage(GameUtil.getLine(46), 8, 0, 1025, 0);
				reset();
			}
			else
			{
				Ticker.priority = -1;
				RaceSimulator.paused = true;
				SoundManager.forwardEffect(11, 1, true);
				RaceSimulator.stage = 5;
				lastHitTime = GameUtil.getElapsedTime();
				// Keeps the highest holesHit reached per player.
				if(RaceSimulator.holesHit > savedHolesHit[currentPlayer])
					savedHolesHit[currentPlayer] = RaceSimulator.holesHit;
			}
			return;
		}

		if(eventType >= 30 && eventType <= 45)
		{
			if(holeHit[eventType - 30])
			{
				flashTicks = 10;
				lastX = -1;
				return;
			}

			// Hitting any other hole drops the send-hole exemption in isBlocked.
			if(eventType != sendHole)
				sendHole = -1;

			// A hole counts only when either speed component exceeds 500000 in magnitude.
			if(RaceSimulator.speedX > 500000 || RaceSimulator.speedX < -500000 || RaceSimulator.speedY > 500000
					|| RaceSimulator.speedY < -500000)
			{
				int holeIndex0 = eventType - 30;

				// Mirrors the column within its row: index 5 (row 1, column 1) maps to 6, which
				// sets flags 12 and 13.
				int holeIndex1 = 4 * (holeIndex0 / 4) + (3 - holeIndex0 % 4);
				// A hole is refused until the next hole in its row is down, so rows fall from
				// column 3 toward column 0; column 3 (for example index 7) has no such check.
				if(holeIndex0 / 4 == (holeIndex0 + 1) / 4 && !holeHit[holeIndex0 + 1])
					return;

				holeHit[holeIndex0] = true;
				SoundManager.forwardEffect(6, 1, true);

				GameUtil.vibrate(100);

				int flagIndex = 2 * holeIndex1;
				setFlag(flagIndex, true);
				setFlag(flagIndex + 1, true);

				flashTicks = 10;
				lastX = -1;
				RaceSimulator.holesHit++;
				// Integer division, so holesHit 3 adds 9170 and holesHit 4 adds 18340.
				RaceSimulator.score += 9170 * (RaceSimulator.holesHit / 2);
				returning = true;
				meter -= 5000;
				if(meter < 0)
					meter = 0;
				flashStart = GameUtil.getElapsedTime();

				int holesLeft = 0;
				for(int index = 0; index < 16; index++)
					if(!holeHit[index])
						holesLeft++;

				// When all sixteen holes are down, gameState 2 gets only the message; otherwise
				// the player gets the grid flag, a tables-won count and 2000000 points.
				if(holesLeft > 0)
				{
					Ticker.showMessage(holesLeft + GameUtil.getLine(66), 6, 0, 1015, 0);
				}
				else
				{
					if(gameState == 2)
					{
						Ticker.showMessage(GameUtil.getLine(37), 10, 1, 0, 1);
					}
					else
					{
						GameUtil.flagGrid[currentPlayer][7] = true;
						RaceSimulator.holeTablesWon++;
						Ticker.showMessage(GameUtil.getLine(37).concat(GameUtil.getLine(60)), 10, 1, 0, 1);
						RaceSimulator.score += 2000000;
					}

					Ticker.showInfo(22);

					active = false;
				}
			}
		}
	}

	/**
	 * Unhit holes and all other events are blocked; hit holes, the send hole and event 2 pass.
	 */
	public boolean isBlocked(GameEvent rule)
	{
		if(rule.type == sendHole)
			return false;
		if(rule.type >= 30 && rule.type <= 45)
			return !holeHit[rule.type - 30];
		if(rule.type == 2)
			return false;
		return true;
	}
}
