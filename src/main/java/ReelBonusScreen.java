/**
 * Level logic for the bonus table. race.stage picks the mode: 0 is normal play, 1 to 3 are
 * timed stages, 4 is skipped by the stage timer and by onPass, and 5 is the end-of-ball tally.
 * race.score collects the awarded amounts.
 */
public class ReelBonusScreen extends LevelManager {

    /**
     * Holds one row per slot index which, 0 to 3, shared by every instance because it is static.
     * The columns are 0 comboCount, 1 leftCounter, 2 rightCounter, 3 pendingAction, 4 wagerAmount
     * and 5 bonusReady stored as 1 or 0. An index outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[][] savedStates = new int[4][6];

    /** Reach the static members of the simulator, the ticker and the sound player. */
    private static RaceSimulator race;
    private static Ticker ticker;
    private static SoundManager sound;

    private final int phaseIdle = 0;
    private final int phaseSpin = 1;
    private final int phaseHold = 2;
    private final int phaseBonus = 3;
    private final int phaseCollect = 4;
    private final int phaseEnd = 5;
    private final int tableRows = 4;
    private final int tableCols = 4;

    /**
     * Set when flag 43 is lit as stage 0 returns or play starts, and by applyStageReward. A type
     * 28 event in stage 0 uses it up and sets LevelManager.currentLevel to 1.
     */
    public boolean bonusReady;

    /**
     * Set to 240 by a plunger launch in onBounce and lowered once per updateInputState call. While
     * it is above zero, a type 2 bounce outside stage 4 sends the ball back instead of starting
     * the end-of-ball tally.
     */
    private int cooldownTicks;
    /**
     * Index of the next tally step in stage 5. onBounce sets it to 0 when the tally starts, and
     * each 1500 ms step or key skip raises it.
     */
    private int bonusStep;
    /**
     * 0 means nothing is armed, 1 is armed when the row of flags 9 to 12 fills, and 3 is armed by
     * flags 7 and 8. The next type 16 event in stage 0 uses it up.
     */
    private int pendingAction;
    /**
     * Progress of the type 6 ramp sequence, from 1 to 4. Reaching 4 pays the combo award and
     * resets it to 0.
     */
    private int comboCount;
    /**
     * Counts type 7 ramp hits. The fourth hit starts stage 1 and sets it back to 0.
     */
    private int leftCounter;
    /**
     * Counts type 100 to 104 events in stage 0. Every tenth one pays 50000 instead of 3590.
     */
    private int rightCounter;
    /**
     * Starts at 20000 and grows by 20 percent on each type 12 to 14 event. A type 16 award that
     * pays it out puts it back to 20000.
     */
    private int wagerAmount;
    private int spinsLeft;
    /**
     * Wager as it stood after the last type 16 award. If the wager still equals it, the wager has
     * not grown since, and onPlayerEvent takes the low award branch.
     */
    private int lastWager;

    private long stageStartTime;
    /**
     * Set 2000 ms after the four flags 13 to 16 are all lit. Until it passes, waitingForHit makes
     * types 20 to 23 ignored.
     */
    private long waitDeadline;
    /**
     * Base time for the rotating ticker message, which appears once elapsed time is more than 4000
     * ms past this value.
     */
    private long nextCheckTime;
    /**
     * Time a type 16 hold began. hitPending releases the ball 1000 ms after it.
     */
    private long lastHitTime2;

    /**
     * The last flipper states, used to act only on the press edge of each button.
     */
    private boolean prevLeftHeld;
    private boolean prevRightHeld;
    private boolean waitingForHit;
    /**
     * True while a rotating ticker message is up. It is cleared, along with the ticker priority,
     * once the ball leaves play or moves fast.
     */
    private boolean alertShown;
    private boolean hitPending;
    private int messageIndex;
    /**
     * Number of updateInputState calls to wait after resetLives before flags are restored.
     */
    private int delayTicks;
    private boolean startPending;

    /**
     * Set to 20 by a type 1 bounce and lowered on every updateInputState call, including below
     * zero.
     */
    private int timerTicks;

    /**
     * Lengths in milliseconds of stages 1, 2 and 3, indexed by stage - 1.
     */
    private int[] stageDurations = new int[]{33000, 20000, 30000};

    /**
     * Passes the level number and canvas to LevelManager and sets up no state of its own.
     */
    public ReelBonusScreen(int levelNum, PinballCanvas canvas) {
        super(levelNum, canvas);
    }

    /**
     * Copies the six per-player fields into row which of savedStates. loadState reads them back in
     * the same column order.
     */
    public void saveState(int which) {
        savedStates[which][0] = comboCount;
        savedStates[which][5] = bonusReady ? 1 : 0;
        savedStates[which][1] = leftCounter;
        savedStates[which][2] = rightCounter;
        savedStates[which][3] = pendingAction;
        savedStates[which][4] = wagerAmount;
    }

    /**
     * Restores the fields stored by saveState. bonusReady comes back true only when column 5 holds
     * exactly 1.
     */
    public void loadState(int which) {
        comboCount = savedStates[which][0];
        leftCounter = savedStates[which][1];
        rightCounter = savedStates[which][2];
        pendingAction = savedStates[which][3];
        wagerAmount = savedStates[which][4];
        bonusReady = false;
        if (savedStates[which][5] == 1) {
            bonusReady = true;
        }
    }

    /**
     * Puts every slot back to its starting values, with counters and pending action at 0, wager at
     * 20000 and bonusReady off. It does the same for the live wager and bonusReady, and sets the
     * multiplier to 1.
     */
    private void resetState() {
        for (int i = 0; i < 4; i++) {
            savedStates[i][0] = 0;
            savedStates[i][1] = 0;
            savedStates[i][2] = 0;
            savedStates[i][4] = 20000;
            savedStates[i][3] = 0;
            savedStates[i][5] = 0;
        }
        bonusReady = false;
        race.bonusMultiplier = 1;
        wagerAmount = 20000;
    }

    /**
     * Sets race.stage to 0 directly, without setStage, so no flags are saved or restored here. The
     * first rotating message can appear no earlier than 9000 ms later, which is 5000 plus the 4000
     * ms check. Flag restore waits for delayTicks to run out: 10 counts down over ten calls, and
     * the eleventh call restores the flags.
     */
    public void resetLives(boolean fullReset) {
        super.resetLives(fullReset);
        if (fullReset) {
            resetState();
        }
        race.stage = 0;
        nextCheckTime = GameUtil.getElapsedTime() + 5000L;
        startPending = true;
        delayTicks = 10;
    }

    /**
     * Puts the ball at 960, 1500 and in play. setStage(0) does nothing if the stage is already 0.
     */
    public void reset() {
        resetPosition(960, 1500);
        race.ballInPlay = true;
        setStage(0);
    }

    /**
     * Runs each tick in this order: the plunger timeout, the flag 7 and 8 combination, the delayed
     * start, the rotating messages, the target wait, the hold release, the stage timer, the tally
     * and then the flipper rotation of flags 13 to 16.
     */
    public void updateInputState(boolean leftHeld, boolean rightHeld) {
        long elapsed = GameUtil.getElapsedTime();
        boolean rightHit = false;
        super.updateInputState(leftHeld, rightHeld);

        // race.plungerFired is dropped once timerTicks, set to 20 by a type 1 bounce and lowered on
        // each call, is below 10.
        if (race.plungerFired && timerTicks < 10) {
            race.plungerFired = false;
            race.plungerPull = 0;
            race.plungerFrames = 0;
        }
        // The decrement comes after the check. After a bounce sets 20, calls that see 20 down to
        // 10 keep the plunger state, so the twelfth call is the first to drop it.
        --timerTicks;

        // Lighting both flags 7 and 8 arms pendingAction 3, which the next type 16 event turns
        // into stage 3.
        if (race.events.flags[7] && race.events.flags[8]) {
            // This repeats on every call while both flags stay lit. onPlayerEvent turns flags 7
            // and 8 off when it uses up action 3.
            pendingAction = 3;
            setFlag(45, true);
        }

        if (race.stage == 4) {
            // Stage 4 forces the ball back into play on every call.
            race.ballInPlay = true;
        }

        int i;
        if (startPending) {
            // The restore runs only on the call that finds the counter already at 0, and
            // startPending then stops further counting.
            if (delayTicks == 0) {
                race.canvas.setSpriteState(51, 1);
                restoreFlags();
                if (GameUtil.flags[43]) {
                    bonusReady = true;
                }
                startPending = false;
            } else {
                delayTicks = delayTicks - 1;
            }
        }

        // A ball out of play, a horizontal speed beyond 70000 either way, or a vertical speed
        // below -70000 pushes the message schedule to now. The rotating message therefore needs
        // 4000 ms of calmer play before it shows.
        if (!race.ballInPlay || race.speedX > 70000 || race.speedX < -70000 || race.speedY < -70000) {
            nextCheckTime = elapsed;
            if (alertShown) {
                alertShown = false;
                ticker.priority = -1;
            }
        }

        // Stage 5 gets no rotating messages. A message is shown only when the ticker priority is
        // below 1, but the next check moves 5000 ms ahead either way.
        if (elapsed > nextCheckTime + 4000L && race.ballInPlay && race.stage != 5) {
            if (ticker.priority < 1) {
                if (messageIndex == 0) {
                    // Shows currentPlayer + 1 and 4 - race.lives. For player 0 with 3 lives, these
                    // are 1 and 1.
                    ticker.showMessage(GameUtil.getLine(30) +
                            (currentPlayer + 1) + " " + GameUtil.getLine(31) + (4 - race.lives),
                            1, 0, 100, 0);
                    ++messageIndex;
                } else if (messageIndex == 1) {
                    ticker.showMessage(GameUtil.getLine(38) + race.bonusMultiplier +
                            "X", 1, 0, 100, 0);
                    ++messageIndex;
                } else {
                    ticker.showMessage(GameUtil.getLine(74).substring(0, 5)
                            + savedBatHits[currentPlayer] + " " + GameUtil.getLine(75).substring(0, 6) + savedHolesHit[currentPlayer], 1, 0, 100, 0);
                    messageIndex = 0;
                }
                alertShown = true;
            }
            nextCheckTime = elapsed + 5000L;
        }

        --cooldownTicks;
        // Once the 2000 ms wait has passed, it clears flag 44 and flags 13 to 16, so types 20 to
        // 23 count again.
        if (waitDeadline < elapsed && waitingForHit) {
            waitingForHit = false;
            setFlag(44, false);
            for (i = 0; i < 4; ++i) {
                setFlag(13 + i, false);
            }
        }

        // Keeps the ball hidden and still on every call until 1000 ms after the hold began. It
        // then ejects the ball with speedY 500000 and speedX of -700000 minus 20000 times a random
        // value. A random 3 gives -760000.
        if (hitPending) {
            race.ballInPlay = false;
            race.ballHidden = true;
            race.speedX = 0;
            race.speedY = 0;
            if (elapsed > lastHitTime2 + 1000L) {
                race.speedY = 500000;
                race.speedX = -700000 - 20000 * GameUtil.nextRandom();
                hitPending = false;
                race.ballHidden = false;
                race.ballInPlay = true;
            }
        }

        // Only stages 1 to 3 have a length in stageDurations, so 4 and 5 are left out.
        if (race.stage > 0 && race.stage != 5 && race.stage != 4) {
            // Stage 0 resumes once more than the stage length has passed since setStage recorded
            // stageStartTime.
            if (elapsed - stageDurations[race.stage - 1] > stageStartTime) {
                setStage(0);
            } else {
                i = (int) ((stageDurations[race.stage - 1] - (elapsed - stageStartTime)) / 1000L);
                if (i == 0) {
                    ticker.showMessage(GameUtil.getLine(122), 2, 0, 12, 0);
                } else if ((i & 1) == 0) {
                    ticker.showMessage(i + GameUtil.getLine(32), 2, 0, 12, 0);
                } else {
                    ticker.showMessage(GameUtil.getLine(32 + race.stage), 2, 0, 12, 0);
                }
            }
        }

        if (race.stage == 5) {
            rightHit = false;
            // Bit 1 of the canvas key state skips the tally, letting one call run through every
            // remaining step.
            if (((race.canvas.keyState & 1) > 0)) {
                rightHit = true;
            }
            // Without a skip, one step runs each time 1500 ms pass, because lastHitTime moves
            // ahead 1500 ms after every step.
            if (elapsed > lastHitTime + 1500L || rightHit) {
                race.speedX = 0;
                race.ballInPlay = false;
                race.ballHidden = true;
                // Each tally step falls through to the next when the player skips with a key press.
                switch (bonusStep) {
                    case 0:
                        ticker.showMessage(GameUtil.getLine(38).substring(0, 6), 100, 0, 500, 0);
                        if (!rightHit) {
                            break;
                        }
                    case 1:
                        ticker.showMessage(ticker.formatNumber(race.bonus), 101, 0, 500, 0);
                        if (!rightHit) {
                            break;
                        }
                    case 2:
                        ticker.showMessage("X " + race.bonusMultiplier, 102, 0, 500, 0);
                        if (!rightHit) {
                            break;
                        }
                    case 3:
                        // bonus acts as the tally base and bonusMultiplier as its multiplier.
                        // With bonus 100000 and bonusMultiplier 4, 400000 is added to score.
                        ticker.showMessage(ticker.formatNumber(race.bonusMultiplier * race.bonus), 103, 0, 500, 0);
                        // race.bonus is not cleared here, only the lit multiplier flags 37 to 40.
                        race.score += race.bonusMultiplier * race.bonus;
                        for (i = 0; i < 4; ++i) {
                            setFlag(37 + i, false);
                        }
                        if (!rightHit) {
                            break;
                        }
                    case 4:
                        ticker.showMessage(GameUtil.getLine(109), 104, 0, 500, 0);
                        if (!rightHit) {
                            break;
                        }
                    case 5:
                        ticker.showMessage(ticker.formatNumber(race.score), 105, 0, 500, 0);
                        if (!rightHit) {
                            break;
                        }
                    case 6:
                        // The multiplier goes back to 1 before checkBonusThreshold runs.
                        race.bonusMultiplier = 1;
                        checkBonusThreshold();
                        // When flag 36 is held for this player, it is used up, and the ball goes
                        // back into play with no life taken and no levelDone.
                        if (GameUtil.flagGrid[currentPlayer][36]) {
                            ticker.showMessage(GameUtil.getLine(110), 106, 0, 1030, 0);
                            setFlag(36, false);
                            GameUtil.flagGrid[currentPlayer][36] = false;
                            // stage is set to 0 first, so the setStage(0) call inside reset()
                            // returns at its equality check and restores no flags.
                            race.stage = 0;
                            reset();
                            break;
                        }
                        // With race.lives above 1, bonusStep becomes 11 and then 12 after the
                        // increment below, so steps 7 to 11 and their pauses are skipped.
                        if (race.lives > 1) {
                            bonusStep = 11;
                        } else {
                            // Effect 2 is requested only on the path where race.lives is 1 or
                            // less.
                            sound.forwardEffect(2, 1, true);
                        }
                        if (!rightHit) {
                            break;
                        }
                    case 7:
                    case 8:
                    case 9:
                        if (!rightHit) {
                            break;
                        }
                    case 10:
                        if (!rightHit) {
                            ticker.showMessage(GameUtil.getLine(111), 107, 0, 900, 0);
                            break;
                        }
                    case 11:
                        if (!rightHit) {
                            break;
                        }
                    case 12:
                        // Ends the ball: flags are cleared, levelDone is set and one life is
                        // taken. Moving lastHitTime back 1600 ms, with the 1500 ms added below,
                        // leaves it 100 ms earlier. bonusStep then passes 12, so later calls reach
                        // only the default branch.
                        clearFlags();
                        LevelManager.levelDone = true;
                        race.lives = race.lives - 1;
                        ticker.priority = -1;
                        lastHitTime -= 1600L;
                        break;
                    default:
                        break;
                }

                ++bonusStep;
                lastHitTime += 1500L;
            }
        }

        // Returning here leaves prevLeftHeld and prevRightHeld unchanged. A button that went down
        // during a two-button hold is therefore seen as a new press once it is the only one held.
        if (leftHeld && rightHeld) {
            return;
        }
        if (leftHeld && !prevLeftHeld) {
            // Rotates flags 13 to 16 one place toward 13: 13 takes 14, 14 takes 15, 15 takes 16,
            // and 16 takes the old 13 saved first. The loop runs upward so each source is read
            // before its slot is written.
            int savedOut = race.events.flags[13] ? 1 : 0;

            for (i = 0; i < 3; ++i) {
                setFlag(13 + i, GameUtil.flags[14 + i]);
            }

            setFlag(16, savedOut == 1);
        }

        if (rightHeld && !prevRightHeld) {
            // Rotates the other way: 16 takes 15, 15 takes 14, 14 takes 13, and 13 takes the old
            // 16 saved first. The loop runs downward for the same reason.
            int savedJump = GameUtil.flags[16] ? 1 : 0;

            for (i = 2; i >= 0; --i) {
                setFlag(14 + i, GameUtil.flags[13 + i]);
            }

            setFlag(13, savedJump == 1);
        }

        prevLeftHeld = leftHeld;
        prevRightHeld = rightHeld;
    }

    public void setStage(int rank) {
        // Calling with the current stage changes nothing, including stageStartTime.
        if (race.stage == rank) {
            return;
        }
        // Flags are saved only when leaving stage 0, so the restoreFlags in case 0 brings back the
        // stage 0 layout.
        if (race.stage == 0) {
            saveFlags();
        }
        race.stage = rank;
        stageStartTime = GameUtil.getElapsedTime();
        race.ballInPlay = true;
        // Ranks 4 and 5 fall to default and change no flags. onBounce sets stage 5 directly rather
        // than through here.
        switch (rank) {
            default:
                break;
            case 0:
                setFlag(46, false);
                setFlag(41, false);
                setFlag(42, false);
                setFlag(43, false);
                setFlag(44, false);
                setFlag(45, false);
                restoreFlags();
                if (GameUtil.flags[43]) {
                    bonusReady = true;
                }
                break;
            case 1:
                // Stage 1 gives ten counted events for onCountEvent.
                clearFlags();
                setFlag(46, false);
                spinsLeft = 10;
                ticker.showMessage(GameUtil.getLine(33), 9, 1, 0, 1);
                ticker.showInfo(0);
                break;
            case 2:
                clearFlags();
                setFlag(46, false);
                setFlag(41, true);
                setFlag(42, true);
                ticker.showMessage(GameUtil.getLine(34), 9, 1, 0, 1);
                ticker.showInfo(1);
                break;
            case 3:
                clearFlags();
                setFlag(46, false);
                setFlag(41, true);
                setFlag(42, true);
                setFlag(43, true);
                setFlag(44, true);
                setFlag(45, true);
                ticker.showMessage(GameUtil.getLine(35), 9, 1, 0, 1);
                ticker.showInfo(2);
        }
    }

    /**
     * Only ranks 0 to 3 handle events, so stage 4 and 5 ignore them.
     */
    public void onPass(GameEvent event) {
        // Stages 4 and 5 match no case, so events are dropped there.
        switch (race.stage) {
            case 0:
                onPlayerEvent(event);
                break;
            case 1:
                onCountEvent(event);
                break;
            case 2:
                onBonusEvent(event);
                break;
            case 3:
                onGoodEvent(event);
        }

    }

    /**
     * Types 6 and 7 pay 10 times the wager only when a ramp was entered, while 16 always pays it and
     * then holds the ball. Other types up to 27 pay the wager once. With a wager of 20000,
     * type 16 adds 200000.
     */
    public void onGoodEvent(GameEvent event) {
        if (event.type == 6 || event.type == 7 || event.type == 16) {
            if (rampEntered || event.type == 16) {
                race.score += 10 * wagerAmount;
                // Type 16 always lands in this branch, so it both pays and holds the ball below.
                race.bonus += 29480;
                ticker.showMessage(GameUtil.getLine(50) + ticker.formatNumber(10 * wagerAmount), 8, 0, 1015, 0);
            }
        } else if (event.type <= 27) {
            race.score += wagerAmount;
            race.bonus += 9390;
            ticker.showMessage(GameUtil.getLine(50) + ticker.formatNumber(wagerAmount), 8, 0, 1015, 0);
        }

        if (event.type == 16) {
            lastHitTime2 = GameUtil.getElapsedTime();
            hitPending = true;
        }
    }

    /**
     * Stage 2 pays only ramp types 6 and 7, each 200000, when rampEntered is set. Type 16 only
     * holds the ball.
     */
    public void onBonusEvent(GameEvent event) {
        if ((event.type == 6 || event.type == 7) && rampEntered) {
            race.score += 200000;
            race.bonus += 7140;
            ticker.showMessage("200.000", 7, 0, 1015, 0);
        }

        if (event.type == 16) {
            lastHitTime2 = GameUtil.getElapsedTime();
            hitPending = true;
        }
    }

    /**
     * Stage 1 counts types 100 to 105 down from spinsLeft 10. The first nine events pay 3590 each.
     * The tenth reaches 0 and pays 500000 plus 50000. Every later event, with spinsLeft below 0,
     * pays 50000 and shows "50.000".
     */
    public void onCountEvent(GameEvent event) {
        if (event.type == 16) {
            lastHitTime2 = GameUtil.getElapsedTime();
            hitPending = true;
        }

        if (event.type >= 100 && event.type <= 105) {
            --spinsLeft;
            if (spinsLeft > 0) {
                ticker.showMessage(spinsLeft + GameUtil.getLine(36), 6, 0, 1015, 0);
                race.score += 3590;
                race.bonus += 3590;
            } else {
                if (spinsLeft == 0) {
                    ticker.showMessage(GameUtil.getLine(37), 7, 1, 0, 1);
                    race.score += 500000;
                } else {
                    ticker.showMessage("50.000", 6, 0, 1015, 0);
                }

                race.score += 50000;
                race.bonus += 4000;
            }
        }

    }

    /**
     * Pays 65820 to score and 6580 to bonus, and clears the refill row of flags 9 to 12. It also
     * lights flags 43 and 46 and sets bonusReady. The ball leaves play and is moved smoothly from
     * its current position toward a fixed target, with both divisors at 30. pendingAction 1 and
     * the random award in onPlayerEvent both call it.
     */
    private void applyStageReward() {
        race.score += 65820;
        race.bonus += 6580;
        setFlag(9, false);
        setFlag(10, false);
        setFlag(11, false);
        setFlag(12, false);
        setFlag(43, true);
        setFlag(46, true);
        setFlag(45, false);
        setFlag(6, false);
        bonusReady = true;
        race.ballInPlay = false;
        int savedX = race.posX;
        int savedY = race.posY;
        race.smoothTargetX = 14417920;
        race.smoothTargetY = 69468160;
        race.smoothX = savedX;
        race.smoothY = savedY;
        race.smoothDivX = 30;
        race.smoothDivY = 30;
        race.smoothingOn = true;
        ticker.showMessage(GameUtil.getLine(39), 8, 1, 0, 1);
        ticker.showInfo(6);
    }

    /**
     * A pending action of 1 or 3 is used up on the next type 16 event and replaces the random
     * award.
     */
    public void onPlayerEvent(GameEvent event) {
        // In stage 0, type 16 always hides the ball and gives it the same eject velocity as the
        // hold release before any award is picked.
        if (event.type == 16) {
            ticker.showInfo(15);
            race.ballInPlay = false;
            race.ballHidden = true;
            race.speedY = 500000;
            race.speedX = -700000 - 20000 * GameUtil.nextRandom();
            setFlag(45, false);
            setFlag(6, false);
            // Action 1 pays applyStageReward. Action 3 clears flags 7 and 8, starts stage 3 and
            // holds the ball. Both return before lastWager is updated.
            if (pendingAction > 0) {
                if (pendingAction == 1) {
                    pendingAction = 0;
                    applyStageReward();
                    return;
                }

                if (pendingAction == 3) {
                    pendingAction = 0;
                    setFlag(7, false);
                    setFlag(8, false);
                    setStage(3);
                    lastHitTime2 = GameUtil.getElapsedTime();
                    hitPending = true;
                    return;
                }
            }

            // If the wager has not grown since the last award, or is still the starting 20000, a
            // remainder above 2 gives no award and the others pay 13130.
            if (wagerAmount == 20000 || wagerAmount == lastWager) {
                if (GameUtil.nextRandom() % 6 > 2) {
                    ticker.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(97)), 9, 1, 0, 1);
                } else {
                    ticker.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(48)), 9, 1, 0, 1);
                    race.score += 13130;
                    race.bonus += 1310;
                }
            } else if (wagerAmount > 60000) {
                ticker.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(50)).concat(ticker.formatNumber(wagerAmount)), 9, 1, 0, 1);
                race.score += wagerAmount;
                wagerAmount = 20000;
            } else {
                // gate picks one of four awards, and del picks the reward within gate 3. When flag
                // 36 is already held for this player, del 5 becomes 4.
                int gate = GameUtil.nextRandom() % 4;
                int del = GameUtil.nextRandom() % 6;

                if (del == 5 && GameUtil.flagGrid[currentPlayer][36]) {
                    del = 4;
                }

                switch (gate) {
                    case 0:
                        if (del > 2) {
                            ticker.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(97)), 9, 1, 0, 1);
                        } else {
                            ticker.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(49)), 9, 1, 0, 1);
                            race.score += 50000;
                            race.bonus += 5000;
                        }
                        break;
                    case 1:
                        ticker.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(123)), 9, 1, 0, 1);
                        race.bonus += 40000;
                        break;
                    case 2:
                        ticker.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(50)).concat(ticker.formatNumber(wagerAmount)), 9, 1, 0, 1);
                        race.score += wagerAmount;
                        wagerAmount = 20000;
                        break;
                    case 3:
                        // Rewards fall through to the next one when already granted.
                        switch (del) {
                            case 0:
                            case 1:
                                if (!bonusReady) {
                                    ticker.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(124)), 9, 1, 0, 1);
                                    applyStageReward();
                                    bonusReady = true;
                                    break;
                                }
                            case 2:
                            case 3:
                                if (comboCount < 3) {
                                    setFlag(0, false);
                                    // Lighting flags 41 and 47 with flags 0 to 2 off leaves the
                                    // type 6 ramp one hit from its combo award.
                                    setFlag(1, false);
                                    setFlag(2, false);
                                    setFlag(41, true);
                                    setFlag(47, true);
                                    ticker.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(125)), 9, 1, 0, 1);
                                    break;
                                }
                            case 4:
                                // bonusMultiplier steps through 1, 2, 4, 6 and 8 and lights flag
                                // 36 + bonusMultiplier / 2, that is 37 to 40. At 8 the case falls
                                // through to case 5.
                                if (race.bonusMultiplier < 8) {
                                    if (race.bonusMultiplier == 1) {
                                        race.bonusMultiplier = 2;
                                    } else {
                                        race.bonusMultiplier += 2;
                                    }

                                    setFlag(36 + race.bonusMultiplier / 2, true);
                                    ticker.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(38)).concat(
                                            race.bonusMultiplier + "X"), 9, 1, 0, 1);
                                    break;
                                }
                            case 5:
                                if (!GameUtil.flagGrid[currentPlayer][36]) {
                                    setFlag(36, true);
                                    GameUtil.flagGrid[currentPlayer][36] = true;
                                    ticker.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(84)), 9, 1, 0, 1);
                                    break;
                                }
                                ticker.showMessage(GameUtil.getLine(47).concat(GameUtil.getLine(97)), 9, 1, 0, 1);
                                break;
                        }
                    // Breaks in the inner switch leave only that switch, and control then reaches
                    // this default, which ends the outer one.
                    default:
                        break;
                }
            }

            lastWager = wagerAmount;
        }

        // Types 20 to 23 light flags 13 to 16 respectively. They are ignored during the 2000 ms
        // wait after all four were lit.
        if (event.type >= 20 && event.type <= 23 && !waitingForHit) {
            race.score += 530;
            race.bonus += 50;
            int targetButton = 13 + event.type - 20;
            int btn;
            // The target message is shown only for a flag not yet lit and only when the ticker
            // priority is below 5.
            if (!race.events.flags[targetButton] && ticker.priority < 5) {
                ticker.showMessage(GameUtil.getLine(95), 5, 0, 30, 0);
                ticker.state = 1;
            }

            setFlag(targetButton, true);

            // Setting btn to 100 ends the loop at the first unlit flag, leaving btn at 101. If all
            // four are lit, btn ends at 4, which passes the check below.
            for (btn = 0; btn < 4; ++btn) {
                if (!race.events.flags[13 + btn]) {
                    btn = 100;
                }
            }

            if (btn < 100) {
                setFlag(44, true);
                race.score += 30000;
                race.bonus += 3000;
                waitingForHit = true;
                waitDeadline = GameUtil.getElapsedTime() + 2000L;
                // The multiplier goes 1 to 2, 4, 6 and 8, lighting flags 37, 38, 39 and 40. At 8
                // another 30000 score and 3000 bonus are paid instead.
                if (race.bonusMultiplier < 8) {
                    if (race.bonusMultiplier == 1) {
                        race.bonusMultiplier = 2;
                    } else {
                        race.bonusMultiplier += 2;
                    }

                    setFlag(36 + race.bonusMultiplier / 2, true);
                } else {
                    race.score += 30000;
                    race.bonus += 3000;
                }

                ticker.showInfo(3);
                ticker.showMessage(GameUtil.getLine(38) +
                        race.bonusMultiplier + "X", 6, 3, 10, 4);
            }
        }

        // Types 24 to 27 map to flags 32 to 35. cnt counts this flag plus the other lit ones. When
        // the other three are already lit, all four are cleared and stage 2 starts without
        // lighting the hit flag.
        if (event.type >= 24 && event.type <= 27) {
            race.score += 530;
            race.bonus += 50;
            int lampFlag = 32 + event.type - 24;
            int cnt = 1;

            int tmp;
            for (tmp = 0; tmp < 4; ++tmp) {
                if (32 + tmp != lampFlag && race.events.flags[32 + tmp]) {
                    ++cnt;
                }
            }

            if (cnt > 3) {
                if (tmp < 100) {
                    for (tmp = 0; tmp < 4; ++tmp) {
                        setFlag(32 + tmp, false);
                    }

                    setStage(2);
                }
            } else {
                setFlag(lampFlag, true);
            }
        }

        if (event.type >= 8 && event.type <= 11) {
            ticker.showInfo(5);
            race.score += 3590;
            race.bonus += 350;

            // The first unlit flag from 9 to 12 is lit, whatever the event type. Finding one in
            // slots 0 to 2 sets refillSlot to 100 and ends the loop. Lighting flag 12, or finding
            // all four lit, leaves refillSlot at 4. For example, with 9 to 11 lit, the event
            // lights 12 and arms pendingAction 1.
            int refillSlot;
            for (refillSlot = 0; refillSlot < 4; ++refillSlot) {
                if (!race.events.flags[9 + refillSlot]) {
                    setFlag(9 + refillSlot, true);
                    if (refillSlot < 3) {
                        refillSlot = 100;
                    }
                }
            }

            if (refillSlot < 100) {
                ticker.showMessage(GameUtil.getLine(65), 8, 1, 0, 1);
                ticker.showInfo(21);
                pendingAction = 1;
                setFlag(45, true);
            } else {
                ticker.showMessage(GameUtil.getLine(96), 5, 0, 30, 0);
            }

            sound.forwardEffect(10, 1, false);
        }

        if (event.type >= 12 && event.type <= 14) {
            sound.forwardEffect(10, 1, false);
            setFlag(6, true);
            race.score += 3590;
            race.bonus += 350;
            // The wager grows by 20 percent and is cut down to a multiple of 10. From 20000, it
            // goes 24000, 28800, 34560, then 41472, which becomes 41470.
            wagerAmount = 12 * wagerAmount / 10;
            wagerAmount -= wagerAmount % 10;
            ticker.showMessage(
                    GameUtil.getLine(40) + ticker.formatNumber(wagerAmount), 3, 0, 15, 0);
        }

        // Uses up bonusReady to switch LevelManager.currentLevel to 1 and hides the ball after
        // saving the flags.
        if (event.type == 28 && bonusReady) {
            sound.forwardEffect(10, 1, false);
            bonusReady = false;
            LevelManager.currentLevel = 1;
            race.ballInPlay = false;
            ticker.showMessage(GameUtil.getLine(41), 11, 1, 0, 1);
            setFlag(46, false);
            setFlag(43, false);
            race.ballHidden = true;
            saveFlags();
        }

        if (event.type >= 100 && event.type <= 104) {
            ++rightCounter;
            if (rightCounter % 10 == 0) {
                ticker.showMessage("50.000", 6, 0, 1015, 0);
                race.score += 50000;
                race.bonus += 5130;
            } else {
                ticker.showMessage(GameUtil.getLine(42), 4, 0, 1010, 3);
                race.score += 3590;
                race.bonus += 350;
            }
        }

        // The state of flags 0, 1 and 47 gives comboCount. On the first hit, with all off, the
        // count is 1 and flag 0 is lit. Flag 0 gives 2 and lights flag 1. Flag 1 gives 3, clears 0
        // to 2 and lights 41 and 47. Flag 47 alone then gives 4.
        if (event.type == 6 && rampEntered) {
            ticker.showInfo(10);
            int sphereCount;
            comboCount = 1;
            if (race.events.flags[47]) {
                comboCount = 4;
            }

            sphereCount = 0;
            if (race.events.flags[sphereCount]) {
                comboCount = 2;
                ++sphereCount;
            }

            if (race.events.flags[1]) {
                comboCount = 3;

                setFlag(0, false);
                setFlag(1, false);
                setFlag(2, false);
                setFlag(41, true);
                setFlag(47, true);
            } else if (!race.events.flags[41]) {
                setFlag(sphereCount, true);
            }

            if (comboCount < 4) {
                race.score += 5310;
                race.bonus += 530;
                if (-comboCount + 4 > 1) {
                    ticker.showMessage(
                            (4 - comboCount - 1) + GameUtil.getLine(43), 6, 1, 0, 1);
                } else {
                    ticker.showMessage(GameUtil.getLine(126), 7, 1, 0, 1);
                }
            } else {
                // The fourth step pays 73010, switches LevelManager.currentLevel to 2, clears the
                // combo flags and saves flags before hiding the ball.
                race.score += 73010;
                race.bonus += 7300;
                comboCount = 0;
                LevelManager.currentLevel = 2;

                setFlag(0, false);
                setFlag(1, false);
                setFlag(2, false);
                setFlag(41, false);
                setFlag(47, false);
                saveFlags();
                race.ballInPlay = false;
                race.ballHidden = true;
                ticker.showMessage(GameUtil.getLine(44), 11, 1, 0, 1);
            }
        }

        if (event.type != 7 || !rampEntered) {
            return;
        }

        // The type 7 ramp lights flag 3, then flag 4. A hit with flag 4 lit clears flags 3 to 5
        // and lights 42, which stops further lighting.
        int tmpX = 3;
        if (race.events.flags[tmpX]) {
            tmpX = 4;
        }

        if (race.events.flags[4]) {
            setFlag(3, false);
            setFlag(4, false);
            setFlag(5, false);
            setFlag(42, true);
        } else if (!race.events.flags[42]) {
            setFlag(tmpX, true);
        }

        ++leftCounter;
        // Hits one to three pay 4990 and show 3, 2 and 1 remaining. The fourth clears the ramp
        // flags, starts stage 1 and resets the count.
        if (leftCounter < 4) {
            race.score += 4990;
            race.bonus += 490;
            ticker.showMessage((4 - leftCounter) + GameUtil.getLine(45), 6, 1, 0, 1);
        } else {
            setFlag(42, false);
            setFlag(3, false);
            setFlag(4, false);
            setFlag(5, false);
            setStage(1);
            race.score += 4990;
            race.bonus += 490;
            leftCounter = 0;
        }
    }

    public void onBounce(GameEvent event) {
        eventType = event.type;
        // Type 2 ends the ball, except in stage 5, where the tally is already running.
        if (eventType == 2 && race.stage != 5) {
            if (cooldownTicks > 0 && race.stage != 4) {
                ticker.showInfo(12);
                ticker.showMessage(GameUtil.getLine(46), 8, 0, 1025, 0);
                cooldownTicks = 0;
                reset();
                race.ballInPlay = false;
                // reset() puts the ball in play, so it is taken out again and relaunched upward
                // with a speed of 120 plus a random value.
                race.speedY = -GameUtil.toFixed(120 + GameUtil.nextRandom());
            } else {
                ticker.priority = -1;
                GameUtil.vibrate(250);
                // Stage 0 flags are saved. In stages 1 to 3 the saved stage 0 flags are brought
                // back before the tally, while stage 4 does neither.
                if (race.stage == 0) {
                    saveFlags();
                } else if (race.stage != 4) {
                    restoreFlags();
                }

                // Clears this player's stored flags 6, 13 to 16, 32 to 35 and 37 to 40 so they are
                // not carried into the next ball.
                GameUtil.flagGrid[currentPlayer][13] = false;
                GameUtil.flagGrid[currentPlayer][14] = false;
                GameUtil.flagGrid[currentPlayer][15] = false;
                GameUtil.flagGrid[currentPlayer][16] = false;
                GameUtil.flagGrid[currentPlayer][6] = false;
                GameUtil.flagGrid[currentPlayer][32] = false;
                GameUtil.flagGrid[currentPlayer][33] = false;
                GameUtil.flagGrid[currentPlayer][34] = false;
                GameUtil.flagGrid[currentPlayer][35] = false;
                GameUtil.flagGrid[currentPlayer][37] = false;
                GameUtil.flagGrid[currentPlayer][38] = false;
                GameUtil.flagGrid[currentPlayer][39] = false;
                GameUtil.flagGrid[currentPlayer][40] = false;
                race.paused = true;
                sound.forwardEffect(11, 1, true);
                // Stage 5 is set directly, skipping setStage, so stageStartTime and the stage
                // flags stay as they are. The first tally step runs 1500 ms after lastHitTime.
                race.stage = 5;
                lastHitTime = GameUtil.getElapsedTime();
                bonusStep = 0;
            }

            return;
        }

        if (eventType >= 29 && eventType <= 36) {
            // Types 29 to 36 push the ball along twice the contact normal, and types 37 to 44 push
            // it against.
            race.speedX += 2 * event.normalX;
            race.speedY += 2 * event.normalY;
        }

        if (eventType >= 37 && eventType <= 44) {
            race.speedX -= 2 * event.normalX;
            race.speedY -= 2 * event.normalY;
        }

        if (eventType == 1) {
            ticker.showInfo(13);
            // Starts the plunger timeout counted down in updateInputState.
            timerTicks = 20;
            if (race.plungerFired) {
                race.plungerFired = false;
                // Launch strength grows with plungerPull, capped at 35. A value of 35 gives
                // toFixed(140 + random), directed upward.
                if (race.plungerPull > 35) {
                    race.plungerPull = 35;
                }

                race.speedY = -GameUtil.toFixed(4 * race.plungerPull + GameUtil.nextRandom());
                // Opens the window of 240 updateInputState calls during which a drain sends the
                // ball back.
                cooldownTicks = 240;
                race.plungerPull = 0;
                race.plungerFrames = 0;
            }
        }
    }

    /**
     * Only type 2 and types 20 to 44 pass, and everything else is blocked.
     */
    public boolean isBlocked(GameEvent event) {
        if ((event.type < 20 || event.type > 44) && event.type != 2) {
            return true;
        }
        return false;
    }
}
