/*
 * Plays levels through the harness, either keying the player directly or repeating step. step
 * clicks SELECT through any screen other than live play, leaves state 8 with the left soft key,
 * ends a fight at once and walks toward the opponent. Screen 27 is live play, 32 the round's
 * stats, 34 a level about to start and 2 the main menu. Saves are compared byte for byte in record
 * 1 of fc.sav.
 */
package sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sample.Game.LEFT;
import static sample.Game.LEFT_SOFT;
import static sample.Game.RIGHT;
import static sample.Game.RIGHT_SOFT;
import static sample.Game.SELECT;
import static sample.Game.frames;
import static sample.Game.tap;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The jobs in play: a level, the level scripts, and pause, save and continue. */
public class PlayTest {

    @Before
    public void toMenu() throws Exception {
        Game.menu();
    }

    /** One step of a player that reads on through dialogs and walks to whoever it faces. */
    static void step(GameLevel engine) {
        Fighter player = engine.player;
        Fighter opponent = player.opponent;
        // SELECT reads on through dialogs and the level-name screen.
        if (MainCanvas.getScreenState() != 27) {
            tap(SELECT);
        } else if (player.state == 8) {
            // State 8 is left with the left soft key, as the first test does once walking stops.
            tap(LEFT_SOFT);
        } else {
            if (opponent != null && opponent.holdFlag && opponent.health > 0 && opponent.state < 6) {
                // The fight itself is another test's: the opponent goes down as a final hit puts it.
                opponent.health = 0;
                opponent.setState(10);
            }
            // With no opponent, the target is 40 pixels to the right, so the player keeps walking
            // through the level.
            int target = opponent != null ? opponent.x : player.x + 40;
            // Within 20 pixels the player stands still. Otherwise, a one-frame press steps it
            // toward the target.
            if (Math.abs(target - player.x) > 20) {
                int key = target > player.x ? RIGHT : LEFT;
                Game.canvas.keyPressed(key);
                frames(1);
                Game.canvas.keyReleased(key);
            }
            frames(1);
        }
    }

    @Test
    public void aFighterWalksAndAnAttackLandsAndTakesHealth() {
        tap(SELECT);
        tap(SELECT); // the tutorial
        Game.toPlay();
        GameLevel engine = Game.engine();
        Fighter player = engine.player;
        int start = player.x;
        Game.canvas.keyPressed(RIGHT);
        // RIGHT is held until state 8, or for at most 60 frames, and by then the player must have
        // moved more than 90 pixels.
        for (int i = 0; i < 60 && player.state != 8; i++) {
            frames(1);
        }
        Game.canvas.keyReleased(RIGHT);
        assertTrue(player.x > start + 90);
        tap(LEFT_SOFT);
        Fighter tyler = engine.partner;
        Game.canvas.keyPressed(RIGHT);
        // The player walks right until it is within 16 pixels of the partner, or for at most 30
        // frames.
        for (int i = 0; i < 30 && tyler.x - player.x > 16; i++) {
            frames(1);
        }
        Game.canvas.keyReleased(RIGHT);
        // A one-frame SELECT attacks. Frames run until the hit is counted, and the partner must
        // then be in state 9 with less than full health.
        Game.canvas.keyPressed(SELECT);
        frames(1);
        Game.canvas.keyReleased(SELECT);
        for (int i = 0; i < 20 && player.hitCount == 0; i++) {
            frames(1);
        }
        assertEquals(9, tyler.state);
        assertTrue(tyler.health < tyler.maxHealth);
        assertEquals(1, player.hitCount);
    }

    @Test
    public void aLevelScriptRunsToItsRoundEndAndTheNextLevelStarts() throws Exception {
        GameLevel engine = Game.engine();
        engine.startLevel(2, 2);
        assertEquals(0, Game.field(engine, "busyDepth")); // each load raises it and lowers it again
        // Up to 2000 steps for the scripted level to reach its stats screen, state 32.
        for (int i = 0; i < 2000 && MainCanvas.getScreenState() != 32; i++) {
            step(engine);
        }
        assertEquals(32, MainCanvas.getScreenState());
        frames(25);
        tap(SELECT);
        // Leaving the stats moves on to level 3, in state 34.
        assertEquals(3, engine.levelIndex);
        assertEquals(34, MainCanvas.getScreenState());
    }

    @Test
    public void pauseSavesTheLevelAndContinueBringsItBackAsItWas() throws Exception {
        GameLevel engine = Game.engine();
        engine.startLevel(3, 2);
        for (int i = 0; i < 60; i++) {
            step(engine);
        }
        // The right soft key in play, held over two frames, returns to the main menu with a save
        // written and Continue offered.
        Game.canvas.keyPressed(RIGHT_SOFT);
        frames(2);
        Game.canvas.keyReleased(RIGHT_SOFT);
        assertEquals(2, MainCanvas.getScreenState());
        assertTrue(engine.continueAvailable);
        byte[] saved = RecordStore.openRecordStore("fc.sav", false).getRecord(1);

        frames(1);
        // SELECT on the menu, with a save present, opens state 3 instead of the new game screen.
        tap(SELECT);
        assertEquals(3, MainCanvas.getScreenState());
        engine.startLevel(-1, 0); // the Continue item
        assertEquals(27, MainCanvas.getScreenState());
        // Saving straight after continuing must write the same bytes, which shows the load
        // restored every saved field.
        engine.saveGame();
        assertArrayEquals(saved, RecordStore.openRecordStore("fc.sav", false).getRecord(1));

        // A dead player on the stats screen loses Continue.
        engine.player.health = 0;
        // The stats screen is set directly. RIGHT_SOFT there, with zero health, clears Continue.
        MainCanvas.setScreenState((byte) 32);
        tap(RIGHT_SOFT);
        assertFalse(engine.continueAvailable);
    }

    @Test
    public void aFighterSavedWhileGuardingContinuesWithNoPrimaryMoveList() {
        GameLevel engine = Game.engine();
        engine.startLevel(3, 2);
        Game.toPlay();
        // A guard is started from state 0 with a left-over sequenceIndex of 2, then saved and
        // continued. Ten frames must pass while play stays in state 27.
        engine.player.setState(0);
        engine.player.startGuard(true);
        engine.player.sequenceIndex = 2; // kept from the last sequence
        engine.saveGame();
        engine.startLevel(-1, 0);
        frames(10); // the ticks step the move lists that were saved
        assertEquals(27, MainCanvas.getScreenState());
    }
}
