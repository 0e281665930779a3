/*
 * Walks the menus as a player would through Game.tap, asserting the screen state and the selected
 * index after each step. Each test starts from a fresh main menu. The states seen here are 2 for
 * the main menu, 4 for new game, 6 for sound, 7 for help, 8 for about, 15 for level select and 34
 * once a level is chosen.
 */
package sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sample.Game.DOWN;
import static sample.Game.RIGHT_SOFT;
import static sample.Game.SELECT;
import static sample.Game.UP;
import static sample.Game.tap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the menus: start, main menu, sound, help, about, new game and level select. */
public class MenuTest {

    @Before
    public void toMenu() throws Exception {
        Game.menu();
    }

    @Test
    public void startShowsIntroThenLogoThenTheMainMenu() {
        // The start passed through states 0, 1 and 2, each once and in that order.
        assertEquals("012", Game.startStates);
        for (int i = 0; i < StringTable.strings.length; i++) {
            assertNotNull("text " + i, StringTable.strings[i]);
        }
        assertNotNull(Game.engine());
        // The soft key band of a painted menu.
        assertEquals(7434609, Game.pixel(0, 127));
    }

    @Test
    public void mainMenuWrapsAndOpensItsItems() {
        // UP from the top wraps to the last item, index 4, so the main menu has five items.
        tap(UP);
        assertEquals(4, MainCanvas.selectedIndex);
        // The '8' key moves down, wrapping from 4 back to 0.
        tap(56); // '8'
        assertEquals(0, MainCanvas.selectedIndex);
        // Two DOWNs land on index 2, Help, so '5' acts as select here.
        tap(DOWN);
        tap(DOWN);
        tap(53); // '5' opens Help
        assertEquals(7, MainCanvas.getScreenState());
        tap(RIGHT_SOFT);
        assertEquals(2, MainCanvas.getScreenState());
        tap(SELECT); // Play, with no save to continue
        assertEquals(4, MainCanvas.getScreenState());
    }

    @Test
    public void soundSettingFlipsAndIsReadAtTheNextStart() throws Exception {
        tap(DOWN);
        tap(SELECT);
        assertEquals(6, MainCanvas.getScreenState());
        // Sound starts on, and one SELECT on the sound screen turns it off.
        assertTrue(GameLevel.soundOn);
        tap(SELECT);
        assertFalse(GameLevel.soundOn);
        // Game sounds play only while it is on.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to count the stub Sound's "sound:" lines. The call made
        // while sound is off must print none, and the call made while it is on must print one.
        System.setOut(new PrintStream(printed));
        try {
            Game.engine().playSound(9, false);
            GameLevel.soundOn = true;
            Game.engine().playSound(10, false);
            // Turned off again so the setting saved below is still off.
            GameLevel.soundOn = false;
        } finally {
            System.setOut(out);
        }
        // split with limit -1 keeps trailing empty pieces, so one occurrence gives two pieces and
        // the count is the number of pieces minus one.
        assertEquals(1, printed.toString().split("sound:", -1).length - 1);
        tap(RIGHT_SOFT);
        assertEquals(2, MainCanvas.getScreenState());
        // Starting a new game saves the settings.
        tap(SELECT);
        // Play, then SELECT on the new game screen, starts a game and reaches state 34.
        tap(SELECT);
        assertEquals(34, MainCanvas.getScreenState());
        // The next start reads them, as the logo screen builds the engine.
        GameLevel.soundOn = true;
        // soundOn is static, so it was set true first to prove that the read sets it back to
        // false.
        GameLevel next = new GameLevel();
        next.loadSettingsAndTexts();
        assertFalse(GameLevel.soundOn);
    }

    @Test
    public void helpScrollsWithinItsLines() {
        tap(DOWN);
        tap(DOWN);
        tap(SELECT);
        assertEquals(7, MainCanvas.getScreenState());
        // The highest index help can scroll to, one screenful from the end.
        int last = Game.canvas.listItems.length - Game.canvas.visibleRows;
        assertTrue("help longer than the screen", last > 0);
        // UP at the top stays at 0 instead of wrapping as the main menu does.
        tap(UP);
        assertEquals(0, MainCanvas.selectedIndex);
        // Three presses more than needed check that the index stops at last.
        for (int i = 0; i < last + 3; i++) {
            tap(DOWN);
        }
        assertEquals(last, MainCanvas.selectedIndex);
        tap(RIGHT_SOFT);
        assertEquals(2, MainCanvas.getScreenState());
    }

    @Test
    public void aboutShowsTheDescriptorsVersion() {
        tap(UP);
        tap(UP);
        tap(SELECT);
        assertEquals(8, MainCanvas.getScreenState());
        assertTrue(Arrays.asList(Game.canvas.listItems).contains("<V>"));
        assertEquals("1.0.0", SampleMIDlet.appVersion);
    }

    @Test
    public void levelSelectOpensOnlyOnceTheTutorialIsSeen() throws Exception {
        GameLevel engine = Game.engine();
        // With the tutorial unseen, the new game list skips the level select item in both
        // directions, so UP from 0 lands on 1 and DOWN from 1 lands on 0.
        engine.tutorialSeen = false;
        tap(SELECT);
        assertEquals(4, MainCanvas.getScreenState());
        tap(UP); // skips level select
        assertEquals(1, MainCanvas.selectedIndex);
        tap(DOWN); // skips it again, round to the top
        assertEquals(0, MainCanvas.selectedIndex);
        // Index 1 starts level 0 and sets slot 1.
        tap(DOWN);
        tap(SELECT);
        assertEquals(0, engine.levelIndex);
        assertEquals(1, engine.selectedSlot);

        engine.tutorialSeen = true;
        Game.menu();
        tap(SELECT);
        // With the tutorial seen, UP from the top reaches level select, state 15.
        tap(UP);
        tap(SELECT);
        assertEquals(15, MainCanvas.getScreenState());
        // Two DOWNs and SELECT in level select give level 2 with slot 2 and start it.
        tap(DOWN);
        tap(DOWN);
        tap(SELECT);
        assertEquals(2, engine.levelIndex);
        assertEquals(2, engine.selectedSlot);
        assertEquals(34, MainCanvas.getScreenState());
    }
}
