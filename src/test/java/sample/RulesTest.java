/*
 * Checks the game's rules one at a time from a fixed start: before each test, level 3 runs on slot
 * 2 in live play with the player set to state 0. Most tests build free-standing fighters with
 * fighter and call receiveAttack, setActorStyle or the pickup methods directly, then read fields.
 * The rest run frames and read the screen, the lines printed by the stub Sound, or private engine
 * fields through Game.field and Game.set.
 */
package sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sample.Game.LEFT_SOFT;
import static sample.Game.frames;
import static sample.Game.tap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: keys, hits, sounds, pickups, records, styles, grades and the camera. */
public class RulesTest {
    GameLevel engine;

    @Before
    public void toLevel() throws Exception {
        Game.menu();
        engine = Game.engine();
        engine.startLevel(3, 2);
        Game.toPlay();
        engine.player.setState(0);
    }

    /** A fighter at x, row 60; left of 55 it faces right, else left. */
    Fighter fighter(int x, int slot, int characterId) {
        // Fighters at 50 and 60 get facings 0 and 1, so they face each other. The fixed 160 shows
        // up as each fighter's starting health in the guard test.
        return new Fighter(engine, (short) x, (short) 60, (byte) (x < 55 ? 0 : 1), "F" + x, (byte) slot,
                (byte) characterId, (byte) 6, (short) 160, (byte) 0);
    }

    @Test
    public void aQuickTapIsOnePressAndOneReleaseEachTime() throws Exception {
        // Back to the menu, because this check reads the main menu's index.
        Game.menu();
        for (int i = 1; i <= 2; i++) {
            // Pressed and released before any paint sees it.
            Game.canvas.keyPressed(56);
            Game.canvas.keyReleased(56);
            // Four frames later the index has moved once per loop, first to 1 and then to 2, so
            // neither edge of the tap was lost.
            frames(4);
            assertEquals(i, MainCanvas.selectedIndex);
        }
    }

    @Test
    public void guardsBlockOnlyTheirMovesAndKnockDownsFloor() {
        Fighter attacker = fighter(50, 1, 0);
        Fighter defender = fighter(60, 1, 0);
        attacker.opponent = defender;
        defender.opponent = attacker;
        defender.startGuard(true);
        // Action 2 against startGuard(true) is blocked with no damage. Action 6 gets through,
        // taking 6 health (160 to 154) and leaving state 9.
        attacker.action = 2;
        assertFalse(defender.receiveAttack(attacker));
        assertEquals(160, defender.health);
        attacker.action = 6;
        assertTrue(defender.receiveAttack(attacker));
        assertEquals(154, defender.health);
        assertEquals(9, defender.state);

        // startGuard(false) blocks action 6. Action 10 on an unguarded defender gives state 12
        // with no damage.
        defender.startGuard(false);
        assertFalse(defender.receiveAttack(attacker));
        defender.setState(0);
        attacker.action = 10;
        assertTrue(defender.receiveAttack(attacker));
        assertEquals(12, defender.state);
        assertEquals(154, defender.health);

        // A charged hit floors through a guard and takes double power.
        defender.setState(0);
        defender.startGuard(true);
        attacker.action = 2;
        // idleTimer 11 makes action 2 the charged hit. The loss is 154 minus 142, which is 12,
        // twice the 6 a plain hit took.
        attacker.idleTimer = 11;
        assertTrue(defender.receiveAttack(attacker));
        assertEquals(12, defender.state);
        assertEquals(142, defender.health);
    }

    @Test
    public void eachEventPlaysTheTuneItsNameSays() throws Exception {
        Fighter attacker = fighter(50, 1, 0);
        Fighter defender = fighter(60, 1, 0);
        attacker.opponent = defender;
        defender.opponent = attacker;
        // actors[1] is the level's own enemy. It is beaten during live frames so that the engine
        // plays its tune.
        Fighter enemy = ((Fighter[]) Game.field(engine, "actors"))[1];
        GameLevel.soundOn = true;
        SoundPlayer.instance.stopSound();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            defender.startGuard(true);
            attacker.action = 2;
            defender.receiveAttack(attacker); // blocked
            defender.setState(0);
            attacker.action = 10;
            defender.receiveAttack(attacker); // knocked down
            enemy.health = 0;
            enemy.setState(10);
            for (int i = 0; i < 30 && enemy.state != 11; i++) {
                frames(1);
            }
            // With no lives left and the player in state 11, the engine plays the losing tune
            // within two frames.
            engine.lives = 0;
            engine.player.health = 0;
            engine.player.setState(11);
            frames(2);
        } finally {
            System.setOut(out);
        }
        String tunes = "";
        // Each stub line is "sound:" followed by the tune's bytes in hex. After splitting on
        // spaces, index 4 is the fourth byte.
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("sound:")) {
                tunes += line.split(" ")[4] + " ";
            }
        }
        // The tunes' fourth bytes: 40 block1_1, 42 fall1_1, 4a win1_1 (a beaten enemy), 49 lose1_1.
        assertEquals("40 42 4a 49 ", tunes);
    }

    @Test
    public void combosCountUpAndTheirLastStepKnocksOut() {
        Fighter attacker = fighter(50, 0, 0);
        Fighter defender = fighter(60, 1, 0);
        // Action 7 with comboTimer 3 chains hits. Each hit raises comboIndex by one and does one
        // more damage, 6, 7, 8 and then 9, and the fourth hit leaves state 10.
        attacker.action = 7;
        attacker.comboTimer = 3;
        for (int hit = 1; hit <= 4; hit++) {
            defender.setState(0);
            int before = defender.health;
            assertTrue(defender.receiveAttack(attacker));
            assertEquals(hit, attacker.comboIndex);
            assertEquals(before - 6 - (hit - 1), defender.health);
        }
        assertEquals(10, defender.state);
    }

    @Test
    public void aFullComboMeterGivesThePoweredFormForAWhile() throws Exception {
        Fighter player = engine.player;
        Fighter opponent = ((Fighter[]) Game.field(engine, "actors"))[1];
        player.x = 40;
        player.y = opponent.y = 64;
        player.facing = 0;
        opponent.x = 50;
        opponent.setState(0);
        player.opponent = opponent;
        // Meter at 13 with a combo running. The hit that lands must switch the player to
        // characterId 1 with power 8. Within 60 frames the player must be back to 0 with power 4.
        Game.set(engine, "comboMeter", (byte) 13);
        player.comboIndex = 1;
        player.comboTimer = 3;
        player.startAttack();
        for (int i = 0; i < 6 && player.hitCount == 0; i++) {
            frames(1);
        }
        assertEquals(1, player.characterId);
        assertEquals(8, player.power);
        for (int i = 0; i < 60 && player.characterId == 1; i++) {
            frames(1);
        }
        assertEquals(0, player.characterId);
        assertEquals(4, player.power);
    }

    @Test
    public void pickupsHealAQuarterUpToTheMaximumAndKickedOnesMoveOrGo() {
        Fighter player = engine.player;
        // Standing on column 4, row 5 for taking, row 6 for kicking, away from the others.
        player.x = 60;
        player.y = 79;
        // In a pickup, index 0 is its column, index 2 is 1 on the ground, 2 kicked and 3 taken,
        // and index 3 is the kick direction.
        engine.pickups[0] = engine.makePickup((byte) 1, (byte) 4, (byte) 5);
        // Two rounds. From 100, a quarter of 160 (40) gives 140. From 150, the same 40 would give
        // 190, which is capped at 160.
        for (int health = 100, expected = 140; health <= 150; health += 50, expected = 160) {
            player.health = (short) health;
            engine.pickups[0][2] = 1;
            frames(2);
            // The left soft key takes the pickup and shows screen 33 until SELECT returns to play.
            tap(LEFT_SOFT);
            assertEquals(33, MainCanvas.getScreenState());
            assertEquals(expected, player.health);
            assertEquals(3, engine.pickups[0][2]);
            tap(Game.SELECT);
            assertEquals(27, MainCanvas.getScreenState());
        }
        // A pickup on row 6 is kicked on contact: its state becomes 2 and its direction becomes
        // facing plus 1.
        engine.pickups[1] = engine.makePickup((byte) 1, (byte) 4, (byte) 6);
        frames(2);
        short[] kicked = engine.pickups[1];
        assertEquals(2, kicked[2]);
        assertEquals(player.facing + 1, kicked[3]);
        // Facing 0 kicks it right, 1 left.
        int column = kicked[3] == 1 ? 6 : 2;
        // With the player moved away to x 160, after 12 frames the pickup is either taken or back
        // on the ground two columns from column 4.
        player.x = 160;
        frames(12);
        assertTrue(kicked[2] == 3 || kicked[2] == 1 && kicked[0] == column);
    }

    @Test
    public void aTakenPickupIsNotKickedBackIntoPlay() {
        engine.player.x = 60;
        engine.player.y = 79; // on column 4, row 6 for kicking
        engine.pickups[0] = engine.makePickup((byte) 1, (byte) 4, (byte) 6);
        // Taking the pickup first sets state 3. The kicking checks in the frames that follow must
        // leave state 3 and direction 0 alone.
        engine.collectPickup(0);
        tap(Game.SELECT);
        frames(2);
        assertEquals(3, engine.pickups[0][2]);
        assertEquals(0, engine.pickups[0][3]);
    }

    @Test
    public void settingsReadBackFieldForFieldAndAnEmptyStoreGivesNoContinue() throws Exception {
        GameLevel.soundOn = false;
        engine.continueAvailable = true;
        engine.selectedSlot = 1;
        engine.tutorialSeen = true;
        // Each field goes through saveSettings and comes back through a fresh GameLevel. soundOn
        // is flipped in between to show that the read sets it.
        engine.saveSettings();
        GameLevel.soundOn = true;
        GameLevel next = new GameLevel();
        next.loadSettingsAndTexts();
        assertFalse(GameLevel.soundOn);
        assertTrue(next.continueAvailable);
        assertEquals(1, next.selectedSlot);
        assertTrue(next.tutorialSeen);

        // With the store deleted, the defaults load: sound on and no Continue.
        RecordStore.deleteRecordStore("s");
        next = new GameLevel();
        next.loadSettingsAndTexts();
        assertTrue(GameLevel.soundOn);
        assertFalse(next.continueAvailable);
        // Continue with no save goes back to the menu.
        engine.deleteSave();
        engine.startLevel(-1, 0);
        assertEquals(2, MainCanvas.getScreenState());
    }

    @Test
    public void actorStylesReadTheRowOfTheDifficultySlot() {
        Fighter thug = fighter(60, 1, 0);
        Fighter bob = fighter(60, 1, 2);
        engine.selectedSlot = 1;
        // With slot 1, style 3 gives the fighter with character 0 320 health, throwing, speed 14,
        // level 5 and aggression 70. The same row gives character 2 no throw.
        engine.setActorStyle(thug, 3);
        engine.setActorStyle(bob, 3);
        assertEquals(320, thug.maxHealth);
        assertEquals(320, thug.health);
        assertTrue(thug.canThrow);
        assertEquals(14, thug.moveSpeed);
        assertEquals(5, thug.level);
        assertEquals(70, thug.aggression);
        assertFalse(bob.canThrow);
    }

    /** The grade letter on the stats screen for a round time and combo time in seconds. */
    char grade(int level, int seconds, int comboSeconds) throws Exception {
        engine.levelIndex = (byte) level;
        // 12 ticks make a second, so 89 seconds is 1068 ticks.
        engine.roundTicks = seconds * 12;
        Game.set(engine, "comboTicks", (short) (comboSeconds * 12));
        Game.set(engine, "frame", 0);
        engine.paintScreen(Game.g, (byte) 32);
        // A new mutable image starts white, so white marks where the yellow letter was not drawn.
        // A letter matches when exactly those pixels are black on screen in the 28x16 box at (100,
        // 80).
        for (char letter = 'A'; letter <= 'E'; letter++) {
            Image reference = Image.createImage(28, 16);
            Graphics g = reference.getGraphics();
            g.setFont(MainCanvas.font);
            g.setColor(0xffff00);
            // 0x10 | 0x4 is TOP | LEFT.
            g.drawString(String.valueOf(letter), 0, 0, 0x10 | 0x4);
            boolean same = true;
            for (int x = 0; x < 28; x++) {
                for (int y = 0; y < 16; y++) {
                    int[] rgb = new int[1];
                    reference.getRGB(rgb, 0, 1, x, y, 1, 1);
                    same &= ((rgb[0] & 0xffffff) == 0xffffff) == (Game.pixel(100 + x, 80 + y) == 0);
                }
            }
            if (same) {
                return letter;
            }
        }
        // Returns '?' when no letter from A to E matches.
        return '?';
    }

    @Test
    public void gradesFollowTheScoreThresholds() throws Exception {
        // On level 1, 89 seconds gives A and 90 gives B, and 11 seconds of combo time lifts 100
        // seconds to A. 149 seconds gives D and 150 gives E.
        assertEquals('A', grade(1, 89, 0));
        assertEquals('B', grade(1, 90, 0));
        assertEquals('A', grade(1, 100, 11));
        assertEquals('D', grade(1, 149, 0));
        assertEquals('E', grade(1, 150, 0));
        // Far over par is still the lowest grade.
        assertEquals('E', grade(1, 220, 0));
        // Combo time is not counted on level 0.
        assertEquals('B', grade(0, 75, 30));
    }

    @Test
    public void theCameraStaysWithinItsBounds() throws Exception {
        // After 60 frames at either end of the level, scrollX rests at 126 and at 0.
        engine.player.x = 238;
        frames(60);
        assertEquals((short) 126, Game.field(engine, "scrollX"));
        engine.player.x = 0;
        frames(60);
        assertEquals((short) 0, Game.field(engine, "scrollX"));
    }
}
