/*
 * Runs a 128 by 128 phone front end as a state machine. The constructor starts a thread whose
 * roughly 75 ms frame loop calls updateState and then repaints synchronously. The loop stops when
 * screenState becomes -1, and then settings are saved and the MIDlet destroyed. screenState picks
 * the screen (intro text, logo, menus, sound setting, scrolling texts, exit prompt), and states 27
 * and up are handed to the GameLevel engine for both update and paint. stateTime is shared: zero
 * means the current screen still needs its first-frame setup; afterwards it holds elapsed
 * milliseconds in states 0 and 1, or the one-based menuItems row in menu states 2, 3, 4 and 15.
 * Key callbacks only record bit masks, which paint turns into pressed and released edges for the
 * next update.
 */
package sample;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas implements Runnable, GameData {
    /**
     * Created by updateSplash when the logo screen ends; menu actions, states 27 and up, and the
     * exit path in run all call it, so they rely on that having happened.
     */
    public GameLevel engine;

    /**
     * Rows are indexed by stateTime - 1: main menu (five items, in the order of the cases in
     * updateMainMenu), continue, new game, and level choice. loadLanguage fills the texts.
     */
    private String[][] menuItems = {
        {null, null, null, null, null},
        {null, null},
        {null, null, null},
        {null, null, null, null}
    };

    /**
     * Wrapped intro text drawn in state 0; updateSplash clears it on its first frame.
     */
    private String[] introLines;
    private Image logoImage;
    /**
     * Background drawn behind every menu; loaded during the logo screen.
     */
    private Image splashImage;
    /**
     * Sheet holding the scroll arrows, which paintList cuts out by clipping.
     */
    private Image arrowImage;

    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static byte screenState = 0;
    /**
     * Target of the back soft key: each menu selection stores the current state here before
     * switching, and each back resets it to 2.
     */
    private static byte lastScreenState = -1;
    private static int stateTime = 0;
    private static boolean paused = false;
    /**
     * Highlighted row in menus, top visible line in the scrolling texts, and 0 for on or 1 for off
     * in the sound setting.
     */
    static int selectedIndex = 0;

    /**
     * Number of text lines that fit above the soft-key band; set by updateTextScreen.
     */
    int visibleRows = 0;
    /**
     * Frames since the current menu was entered; drives the slide-in in paintMenu.
     */
    int menuTick = 0;

    /**
     * Wrapped lines for states 7, 8 and 9; released when those screens are left.
     */
    String[] listItems = null;
    String leftLabel = "";
    String rightLabel = "";

    /**
     * pressedKeys and releasedKeys are edge masks computed in paint. heldKeys is written by the
     * key callbacks, and prevHeldKeys is the snapshot taken at the previous paint.
     */
    private static int pressedKeys = 0;
    private static int heldKeys = 0;
    private static int prevHeldKeys = 0;
    private static int latchedKeys = 0;
    private static int releasedKeys = 0;
    /**
     * While positive, keyPressed and keyRepeated ignore keys; run lowers it by one each frame.
     */
    private static int keyLockTicks = 0;

    /**
     * loadLanguage runs first so menuItems hold their texts before the thread's first paint.
     */
    public MainCanvas() {
        loadLanguage();
        Display.getDisplay(SampleMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    public static void setScreenState(byte key) {
        // Only the main menu (2) also clears stateTime and selectedIndex so updateMainMenu reruns
        // its setup; other states keep the current stateTime.
        screenState = key;
        if (key != 2)
            return;
        stateTime = 0;
        selectedIndex = 0;
    }

    public static byte getScreenState() {
        return screenState;
    }

    protected final void keyPressed(int key) {
        if (keyLockTicks > 0)
            return;
        // Replaces rather than adds bits, so only the latest key counts as held; an unmapped code
        // maps to 0 and clears every held key.
        heldKeys = keyCodeToMask(key);
    }

    protected final void keyRepeated(int key) {
        if (keyLockTicks > 0)
            return;
        heldKeys = keyCodeToMask(key);
    }

    /**
     * A key released before any paint saw it keeps its bit in heldKeys, so a quick tap still
     * yields one pressedKeys edge. The bit is also recorded in latchedKeys, and that paint drops
     * it from heldKeys.
     */
    protected final void keyReleased(int key) {
        // If the last paint already saw the key, clearing its bit lets the next paint report a
        // release.
        if ((prevHeldKeys & keyCodeToMask(key)) != 0) {
            heldKeys &= ~keyCodeToMask(key);
        } else {
            latchedKeys |= keyCodeToMask(key);
        }
    }

    // Maps a device key code to a single bit of the key mask.
    private final int keyCodeToMask(int key) {
        // Codes follow the FullCanvas constants: -1 to -4 are the arrows, -5 to -7 the soft keys
        // and -10 send. The update methods combine the bits: 0x201 is up or '2', 0x8002 is down or
        // '8', 0x1090 is '5', -5 or -6, and 0x20 is -7.
        switch (key) {
        case -10:
            return 0x40;
        case -7:
            return 0x20;
        case -6:
            return 0x10;
        case -5:
            return 0x80;
        case -4:
            return 8;
        case -3:
            return 4;
        case -2:
            return 2;
        case -1:
            return 1;
        case KEY_POUND:
            return 0x80000;
        case KEY_STAR:
            return 0x40000;
        case KEY_NUM0:
            return 0x20000;
        case KEY_NUM1:
            return 0x100;
        case KEY_NUM2:
            return 0x200;
        case KEY_NUM3:
            return 0x400;
        case KEY_NUM4:
            return 0x800;
        case KEY_NUM5:
            return 0x1000;
        case KEY_NUM6:
            return 0x2000;
        case KEY_NUM7:
            return 0x4000;
        case KEY_NUM8:
            return 0x8000;
        case KEY_NUM9:
            return 0x10000;
        }
        // Any other code, including the numeric ones not listed, has no bit.
        return 0;
    }

    public final void run() {
        long startTime = System.currentTimeMillis();
        // Restarting at state 0 with stateTime 0 makes the intro run its setup frame first.
        screenState = 0;
        stateTime = 0;
        while (screenState != -1) {
            if (keyLockTicks > 0) {
                keyLockTicks--;
            }
            // Measured from the previous frame start, so it includes the wait below and is about
            // 75 ms or more; it feeds the stateTime timers.
            long elapsed = System.currentTimeMillis() - startTime;
            startTime = System.currentTimeMillis();
            // While hidden, no update or paint happens, but the loop keeps timing and keyLockTicks
            // keeps counting down.
            if (!paused) {
                updateState((int) elapsed);
                repaint();
                serviceRepaints();
            }
            // Busy-waits with yield until 75 ms after this frame's start.
            while (System.currentTimeMillis() - startTime < 75L) {
                Thread.yield();
            }
        }
        // Reached only after some screen sets screenState to -1, such as confirming the exit
        // prompt.
        engine.saveSettings();
        SampleMIDlet.instance.destroyApp(true);
    }

    public void paint(Graphics g) {
        // Since run updates before it repaints, updateState acts on edges from the previous
        // frame's paint. Example: prev 0 and held 0x200 give pressed 0x200; a later paint with the
        // key still held gives pressed 0, so holding a key never repeats the action.
        pressedKeys = ~prevHeldKeys & heldKeys;
        releasedKeys = prevHeldKeys & (~heldKeys);
        prevHeldKeys = heldKeys;
        // A key released before this paint saw it is reported pressed now and released next time.
        heldKeys &= ~latchedKeys;
        latchedKeys = 0;
        // A screen whose setup frame has not run yet is not drawn, because its texts, images or
        // row index are not ready.
        if (stateTime <= 0)
            return;
        switch (screenState) {
        case 0: {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.setColor(16776960);
            // Bottom-aligns the intro text so the last line ends at y 126.
            int curY = 126 - introLines.length * font.getHeight();
            g.setFont(font);
            for (int i = 0; i < introLines.length; i++) {
                g.drawString(introLines[i], 2, curY, Graphics.TOP | Graphics.LEFT);
                curY += font.getHeight();
            }
            break;
        }
        case 1:
            g.setColor(21186);
            g.fillRect(0, 0, 128, 128);
            // The shift binds after the subtraction, so this is (128 - width) / 2, centring the
            // logo.
            g.drawImage(logoImage, 128 - logoImage.getWidth() >> 1, 128 - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            break;
        case 2:
            paintMenu(g);
            break;
        case 3:
            paintMenu(g);
            break;
        case 4:
            paintMenu(g);
            break;
        case 6:
            paintSoundSetting(g);
            break;
        case 7:
            paintList(g);
            break;
        case 8:
            paintList(g);
            break;
        case 9:
            paintText(g);
            break;
        case 15: {
            paintMenu(g);
            break;
        }
        default:
            break;
        }
        // Engine screens are painted after the switch, which draws nothing for them.
        if (screenState >= 27) {
            engine.paintScreen(g, screenState);
        }
    }

    private void updateSplash(int ms) {
        if (stateTime <= 0) {
            // The intro lines are dropped on entering the logo screen, before the menu images
            // load.
            for (int i = 0; i < introLines.length; i++) {
                introLines[i] = null;
            }
            introLines = null;
            stateTime = 1;
        } else {
            stateTime += ms;
            // Images load lazily on timed frames, so a slow load only lengthens this screen.
            if (splashImage == null) {
                splashImage = GameLevel.loadImage("splash");
            }
            if (arrowImage == null) {
                arrowImage = GameLevel.loadImage("menu_arrows");
            }
            // After one second the logo is freed and the engine built. stateTime 0 makes the main
            // menu run its setup and keeps paint from touching the freed logo.
            if (stateTime >= 1000) {
                logoImage = null;
                System.gc();
                stateTime = 0;
                screenState = 2;
                engine = new GameLevel();
                engine.loadSettingsAndTexts();
                engine.setup();
            }
        }
    }

    public void updateState(int ms) {
        switch (screenState) {
        case 0:
            if (stateTime <= 0) {
                // Setup frame: wraps the intro text to 124 pixels, leaving a 2 pixel margin on
                // each side.
                introLines = wrapText(StringTable.strings[122], 124);
                stateTime = 1;
            } else {
                stateTime += ms;
                if (logoImage == null) {
                    logoImage = GameLevel.loadImage("iomo_logo");
                }
                // After more than 2000 ms of accumulated frame time, the logo screen starts with
                // its own setup frame.
                if (stateTime > 2000) {
                    screenState = 1;
                    stateTime = 0;
                }
            }
            break;
        case 1:
            updateSplash(ms);
            break;
        case 2:
            updateMainMenu();
            break;
        case 3:
            updateContinueMenu();
            break;
        case 4:
            updateNewGameMenu();
            break;
        case 6:
            updateSoundSetting();
            break;
        case 7:
            updateTextScreen(17);
            break;
        case 8:
            updateTextScreen(29);
            break;
        case 9:
            updateExitScreen();
            break;
        case 15:
            updateLevelMenu();
            break;
        default:
            break;
        }
        if (screenState >= 27) {
            // Forcing stateTime to 1 keeps paint's stateTime check from skipping engine screens.
            stateTime = 1;
            engine.update(heldKeys, pressedKeys, releasedKeys, screenState);
        }
    }

    protected void hideNotify() {
        paused = true;
    }

    protected void showNotify() {
        paused = false;
    }

    protected void paintList(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(16776960);
        g.setFont(font);
        int itemHeight = font.getHeight() + 1;
        int curY = 7;
        // Draws at most visibleRows lines, starting at the scroll position selectedIndex.
        for (int i = selectedIndex; i < selectedIndex + visibleRows && i < listItems.length; i++) {
            String label = listItems[i];
            // In state 8 the marker line "<V>" is replaced by a label string followed by the
            // application version.
            if (screenState == 8 && label.compareTo("<V>") == 0) {
                label = new StringBuffer().append(StringTable.strings[128]).append(SampleMIDlet.appVersion).toString();
            }
            g.drawString(label, 64, curY, Graphics.TOP | Graphics.HCENTER);
            curY += itemHeight;
        }
        if (selectedIndex > 0) {
            // The clip exposes a 5 by 3 piece of the arrow sheet at its top-left corner.
            g.setClip(62, 1, 5, 3);
            g.drawImage(arrowImage, 62, 1, Graphics.TOP | Graphics.LEFT);
        }
        if (selectedIndex < listItems.length - visibleRows) {
            // Drawing the sheet at x 56 under a clip at x 62 exposes its columns 6 to 10, a
            // different arrow from the up one.
            g.setClip(62, 128 - itemHeight - 5, 5, 3);
            g.drawImage(arrowImage, 56, 128 - itemHeight - 5, Graphics.TOP | Graphics.LEFT);
        }
        paintSoftKeys(g);
    }

    protected void paintMenu(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(splashImage, 128 - splashImage.getWidth() >> 1, 128 - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        g.setFont(font);
        int itemHeight = font.getHeight() + 1;
        // Centres the block vertically; with itemHeight 13 and five items, curY starts at (128 -
        // 65) / 2 = 31.
        int curY = (128 - itemHeight * menuItems[stateTime - 1].length) / 2;
        int xPos = -64;
        for (int i = 0; i < menuItems[stateTime - 1].length; i++) {
            // slide-in offset for each item, staggered by three ticks
            int itemTick = menuTick - i * 3;
            int slide = 0;
            int maxTick = 16;
            if (itemTick >= 0) {
                if (itemTick > maxTick) {
                    slide = 128;
                } else {
                    // Ease-out from 0 to 128 over 16 ticks. With itemTick 8 it gives (2048 - 128 *
                    // 64 / 16) / 16 = 96, and with 16 it gives 128, so x moves from -64 to the
                    // centre 64. An item whose tick has not started stays at -64, off screen.
                    slide = (256 * itemTick - 128 * itemTick * itemTick / maxTick) / maxTick;
                }
            }
            xPos = slide - 64;
            if (i != selectedIndex) {
                g.setColor(16776960);
            } else {
                // The selected row is drawn in white, the others in yellow.
                g.setColor(16777215);
            }
            g.drawString(menuItems[stateTime - 1][i], xPos, curY, Graphics.TOP | Graphics.HCENTER);
            curY += itemHeight;
        }
        paintSoftKeys(g);
    }

    protected void paintText(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setFont(font);
        int itemHeight = font.getHeight() + 1;
        // Centres all lines vertically; this screen does not scroll.
        int curY = (128 - itemHeight * listItems.length) / 2;
        g.setColor(16776960);
        for (int i = 0; i < listItems.length; i++) {
            g.drawString(listItems[i], 64, curY, Graphics.TOP | Graphics.HCENTER);
            curY += itemHeight;
        }
        paintSoftKeys(g);
    }

    protected void paintSoundSetting(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(16776960);
        g.setFont(font);
        // One row above the vertical middle.
        int curY = 64 - (font.getHeight() + 1);
        if (selectedIndex != 0) {
            g.drawString(StringTable.strings[6], 64, curY, Graphics.TOP | Graphics.HCENTER);
        } else {
            // selectedIndex 0 means sound on and shows text 5; 1 shows text 6.
            g.drawString(StringTable.strings[5], 64, curY, Graphics.TOP | Graphics.HCENTER);
        }
        paintSoftKeys(g);
    }

    private void paintSoftKeys(Graphics g) {
        g.setClip(0, 0, 128, 128);
        // Grey band one font height plus 2 pixels tall along the bottom edge.
        int bandHeight = font.getHeight() + 2;
        g.setColor(7434609);
        g.fillRect(0, 128 - bandHeight, 128, bandHeight);
        // Labels start 2 pixels below the band's top.
        bandHeight -= 2;
        g.setFont(font);
        g.setColor(16776960);
        if (rightLabel != null && rightLabel != "") {
            g.drawString(rightLabel, 126, 128 - bandHeight, Graphics.TOP | Graphics.RIGHT);
        }
        if (leftLabel != null && leftLabel != "") {
            g.drawString(leftLabel, 2, 128 - bandHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void updateMainMenu() {
        if (stateTime <= 0) {
            leftLabel = StringTable.strings[124];
            rightLabel = "";
            stateTime = 1;
            menuTick = 0;
        } else {
            menuTick++;
            // Up on the first row wraps to the last row of the current menu; down on the last row
            // wraps to 0.
            if ((pressedKeys & 0x201) != 0 && --selectedIndex < 0) {
                selectedIndex = (menuItems[stateTime - 1].length - 1);
            }
            if ((pressedKeys & 0x8002) != 0 && ++selectedIndex >= menuItems[stateTime - 1].length) {
                selectedIndex = 0;
            }
            // Select is '5' or either of the -5 and -6 soft keys.
            if ((pressedKeys & 0x1090) != 0) {
                stateTime = 0;
                lastScreenState = screenState;
                switch (selectedIndex) {
                case 0:
                    // Row 0 opens the continue menu only when the engine reports a game to
                    // continue; otherwise it opens the new game menu directly.
                    if (engine.continueAvailable) {
                        screenState = 3;
                    } else {
                        screenState = 4;
                    }
                    break;
                case 1:
                    screenState = 6;
                    break;
                case 2:
                    screenState = 7;
                    break;
                case 3:
                    screenState = 8;
                    break;
                case 4:
                    screenState = 9;
                    break;
                }
                selectedIndex = 0;
            }
        }
    }

    private void updateContinueMenu() {
        if (stateTime <= 0) {
            leftLabel = StringTable.strings[124];
            rightLabel = StringTable.strings[14];
            stateTime = 2;
            menuTick = 0;
        } else {
            menuTick++;
            if ((pressedKeys & 0x201) != 0 && --selectedIndex < 0) {
                selectedIndex = (menuItems[stateTime - 1].length - 1);
            }
            if ((pressedKeys & 0x8002) != 0 && ++selectedIndex >= menuItems[stateTime - 1].length) {
                selectedIndex = 0;
            }
            if ((pressedKeys & 0x1090) != 0) {
                stateTime = 0;
                lastScreenState = screenState;
                switch (selectedIndex) {
                case 0:
                    // This screen's state is not changed here, only stateTime and selectedIndex
                    // are cleared.
                    engine.startLevel(-1, 0);
                    break;
                case 1:
                    screenState = 4;
                    break;
                }
                selectedIndex = 0;
            }
            // Back returns to the stored state and makes the main menu the next back target.
            // Example: main, continue, new game, levels; back goes to new game, and back again
            // goes to the main menu, not to continue.
            if ((pressedKeys & 0x20) != 0) {
                stateTime = 0;
                selectedIndex = 0;
                screenState = lastScreenState;
                lastScreenState = 2;
            }
        }
    }

    private void updateNewGameMenu() {
        if (stateTime <= 0) {
            leftLabel = StringTable.strings[124];
            rightLabel = StringTable.strings[14];
            stateTime = 3;
            menuTick = 0;
        } else {
            menuTick++;
            if ((pressedKeys & 0x201) != 0) {
                if (--selectedIndex < 0) {
                    selectedIndex = (menuItems[stateTime - 1].length - 1);
                }
                // While tutorialSeen is false, row 2 (the level menu) can't be reached. Up from 0
                // wraps to 2 and then moves to 1, and down from 1 reaches 2 and then wraps to 0.
                if (selectedIndex == 2 && engine.tutorialSeen == false) {
                    selectedIndex = 1;
                }
            }
            if ((pressedKeys & 0x8002) != 0) {
                if (++selectedIndex >= menuItems[stateTime - 1].length) {
                    selectedIndex = 0;
                }
                if (selectedIndex == 2 && engine.tutorialSeen == false) {
                    selectedIndex = 0;
                }
            }
            if ((pressedKeys & 0x1090) != 0) {
                stateTime = 0;
                lastScreenState = screenState;
                switch (selectedIndex) {
                case 0:
                    engine.startLevel(0, 0);
                    break;
                case 1:
                    engine.startLevel(0, 1);
                    break;
                case 2:
                    screenState = 15;
                    break;
                }
                selectedIndex = 0;
            }
            if ((pressedKeys & 0x20) != 0) {
                stateTime = 0;
                selectedIndex = 0;
                screenState = lastScreenState;
                lastScreenState = 2;
            }
        }
    }

    private void updateLevelMenu() {
        if (stateTime <= 0) {
            leftLabel = StringTable.strings[124];
            rightLabel = StringTable.strings[14];
            stateTime = 4;
            menuTick = 0;
        } else {
            menuTick++;
            if ((pressedKeys & 0x201) != 0 && --selectedIndex < 0) {
                selectedIndex = (menuItems[stateTime - 1].length - 1);
            }
            if ((pressedKeys & 0x8002) != 0 && ++selectedIndex >= menuItems[stateTime - 1].length) {
                selectedIndex = 0;
            }
            if ((pressedKeys & 0x1090) != 0) {
                stateTime = 0;
                lastScreenState = screenState;
                switch (selectedIndex) {
                case 0:
                    // Row i starts level i with the same second argument 2.
                    engine.startLevel(0, 2);
                    break;
                case 1:
                    engine.startLevel(1, 2);
                    break;
                case 2:
                    engine.startLevel(2, 2);
                    break;
                case 3:
                    engine.startLevel(3, 2);
                    break;
                }
                selectedIndex = 0;
            }
            if ((pressedKeys & 0x20) != 0) {
                stateTime = 0;
                selectedIndex = 0;
                screenState = lastScreenState;
                lastScreenState = 2;
            }
        }
    }

    private void updateSoundSetting() {
        if (stateTime <= 0) {
            leftLabel = StringTable.strings[129];
            rightLabel = StringTable.strings[14];
            stateTime = 1;
            // Setup shows the engine's current sound flag.
            selectedIndex = GameLevel.soundOn ? 0 : 1;
        } else {
            if ((pressedKeys & 0x1090) != 0) {
                // Select flips between 0 and 1 and writes the result straight to
                // GameLevel.soundOn.
                selectedIndex++;
                if (selectedIndex > 1) {
                    selectedIndex = 0;
                }
                GameLevel.soundOn = selectedIndex == 0;
            }
            if ((pressedKeys & 0x20) != 0) {
                stateTime = 0;
                selectedIndex = 0;
                screenState = lastScreenState;
                lastScreenState = 2;
            }
        }
    }

    private void updateExitScreen() {
        if (stateTime <= 0) {
            leftLabel = StringTable.strings[125];
            rightLabel = StringTable.strings[126];
            listItems = wrapText(StringTable.strings[127], 124);
            stateTime = 1;
        } else {
            if ((pressedKeys & 0x1090) != 0) {
                // -1 ends the loop in run, which then saves settings and destroys the MIDlet.
                screenState = -1;
            }
            if ((pressedKeys & 0x20) != 0) {
                stateTime = 0;
                selectedIndex = 0;
                screenState = lastScreenState;
                listItems = null;
                System.gc();
                lastScreenState = 2;
            }
        }
    }

    private void updateTextScreen(int textId) {
        if (stateTime <= 0) {
            leftLabel = "";
            rightLabel = StringTable.strings[14];
            // Lines fitting in 118 pixels, minus one. Example: a 12 pixel font gives 118 / 13 - 1
            // = 8.
            visibleRows = 118 / (font.getHeight() + 1) - 1;
            listItems = wrapText(StringTable.strings[textId], 124);
            selectedIndex = 0;
            stateTime = 1;
        } else {
            if ((pressedKeys & 0x201) != 0 && --selectedIndex < 0) {
                selectedIndex = 0;
            }
            // The top line is clamped to length - visibleRows, or 0 when the text is shorter.
            // Example: 20 lines and 8 rows allow tops 0 to 12.
            if ((pressedKeys & 0x8002) != 0 && ++selectedIndex > listItems.length - visibleRows) {
                selectedIndex = listItems.length - visibleRows < 0 ? 0 : listItems.length - visibleRows;
            }
            if ((pressedKeys & 0x20) != 0) {
                stateTime = 0;
                selectedIndex = 0;
                listItems = null;
                System.gc();
                screenState = lastScreenState;
                lastScreenState = 2;
            }
        }
    }

    private void loadLanguage() {
        try {
            StringTable.loadStrings("/en.lng");
        } catch (IOException e) {
            System.out.println("Err: Lang.load");
        }
        menuItems[0][0] = StringTable.strings[0];
        menuItems[0][1] = StringTable.strings[1];
        // Main menu order must match the cases in updateMainMenu: continue or new game, sound, the
        // two texts, then exit.
        menuItems[0][2] = StringTable.strings[3];
        menuItems[0][3] = StringTable.strings[9];
        menuItems[0][4] = StringTable.strings[4];
        menuItems[1][0] = StringTable.strings[19];
        menuItems[1][1] = StringTable.strings[34];
        menuItems[2][0] = StringTable.strings[11];
        menuItems[2][1] = StringTable.strings[12];
        menuItems[2][2] = StringTable.strings[13];
        menuItems[3][0] = StringTable.strings[35];
        menuItems[3][1] = StringTable.strings[36];
        menuItems[3][2] = StringTable.strings[37];
        menuItems[3][3] = StringTable.strings[38];
    }

    public static String[] wrapText(String txt, int lineW) {
        // Wraps with the shared small font used for every screen.
        return wrapText(txt, lineW, font);
    }

    /**
     * Greedy word wrap by pixel width. Null input gives null, and an empty string gives an empty
     * array. Example, with 6 pixel characters and lineW 30: "ab cdef" overflows at 'd', breaks at
     * the space, and gives {"ab", "cdef"}.
     */
    public static String[] wrapText(String txt, int lineW, Font f) {
        if (txt == null)
            return null;
        Vector lines = new Vector(30, 10);
        int lineWidth = 0;
        int lineStart = 0;
        int lastBreak = 0;
        int i = 0;
        while (i < txt.length()) {
            char c = txt.charAt(i);
            if (c == '\n') {
                // An explicit newline always ends a line and is left out of both lines.
                lines.addElement(txt.substring(lineStart, i));
                lineStart = (lastBreak = ++i);
                lineWidth = 0;
                continue;
            }
            if (c == ' ') {
                // Remembers the last space as the preferred break point.
                lastBreak = i;
            }
            lineWidth += f.charWidth(c);
            // Once the width reaches lineW, the line breaks at the last space, which is dropped.
            // With no space since lineStart, it breaks hard before the current character.
            if (lineWidth >= lineW) {
                if (lastBreak != lineStart) {
                    lines.addElement(txt.substring(lineStart, lastBreak));
                    lineStart = lastBreak + 1;
                    lastBreak = lineStart;
                } else {
                    lines.addElement(txt.substring(lineStart, i));
                    lineStart = (lastBreak = i);
                }
                // The new line's width is recomputed from its text up to and including the current
                // character.
                lineWidth = f.stringWidth(txt.substring(lineStart, i + 1));
                i++;
            } else {
                i++;
            }
        }
        // Whatever follows the last break becomes the final line.
        if (lineStart < txt.length()) {
            lines.addElement(txt.substring(lineStart, txt.length()));
        }
        String[] result = new String[lines.size()];
        for (int j = 0; j < result.length; j++) {
            result[j] = (String) lines.elementAt(j);
        }
        lines.removeAllElements();
        lines = null;
        return result;
    }
}
