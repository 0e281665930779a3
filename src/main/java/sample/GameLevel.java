/*
 * Runs the playing part of the game. A caller passes key bit masks and the current screen state to
 * update and to paintScreen, and both branch on that state: 27 is live play, 30 is the scene with
 * a text box, 31 the level name, 32 the stats, 33 the pickup banner, 34 the wipe and 35 the
 * credits. During play, tick advances a per-level script held in stage, updates up to four Fighter
 * objects and the pickup table, reads input and moves the camera. The counter frame serves all of
 * these as a timer, and many script steps reset it, so changing one step's timing can shift any
 * drawing that keys off it. setup and loadSettingsAndTexts must run, and loadOrUnloadResources
 * must load the images, before startLevel or any drawing, because they create the arrays, the
 * Random and the texts that the rest reads. Progress goes to the record store fc.sav and settings
 * to the store s, each written and read back in the same field order.
 */
package sample;

import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implementing GameData gives access to its static tables, such as pickupSpots, colors,
 * dialogSpeakers and the per-character action tables, which the level code indexes by level,
 * character, direction or style.
 */
public class GameLevel implements GameData {
    /**
     * Set by a 0x20000 press in handleInput. While it is set, updateActors stops switching
     * autoPilot on and off by distance, so the player's manual choice holds until enterLevel
     * clears it.
     */
    boolean toggled;
    /**
     * Index into pickups of the active pickup under the player, or -1. findPickupUnderPlayer
     * recomputes it on odd frames, drawScene shows takeLabel while it is set, and a 0x10 press in
     * handleInput collects it.
     */
    public byte pendingPickup;
    /**
     * While set, handleInput is skipped, the HUD and pickups are hidden, drawBackground draws the
     * letterbox bars and saveGame refuses to save. On level 4 it also switches updateState from
     * updateLevel4 to updateEnding.
     */
    public boolean inCutscene;
    /**
     * Decides what a 0x20 press does in update (tutorial skip on level 0 instead of a pause
     * request) and which label drawScene shows at the bottom right.
     */
    public boolean canInteract;
    /**
     * 0 is free movement and 1 is fight mode. In fight mode the up and down bits in handleInput
     * become guard directions, and tick takes defaultAction from the direction and combo tables.
     * updateActors switches it by distance unless toggled is set.
     */
    public byte autoPilot;
    public byte transitionStyle;
    /**
     * Set to 3 by startLevel for a new game and lowered by tick each time a knockout with lives
     * left runs out its 36-frame delay. With zero lives, a knockout ends the game instead.
     */
    public byte lives;
    /**
     * Set by updateActors when the player is knocked out with lives to spare. tick then waits
     * until frame passes 36, takes a life and restarts the level. The HUD blinks the last life
     * icon meanwhile.
     */
    public boolean finishing;
    /**
     * Stored with the settings. updateLevel4 sets it once the last fight is won. Until then,
     * updateLevel1 first runs its extra lesson stages 50 to 54.
     */
    public boolean tutorialSeen;
    public boolean skipUnlocked;
    /**
     * nextLabel and takeLabel share the bottom-left slot in drawScene, skipLabel and pauseLabel
     * the bottom-right one.
     */
    String nextLabel;
    String takeLabel;
    String skipLabel;
    String pauseLabel;
    static byte pendingSlot;
    /**
     * Level 0 to 4, which picks the script in updateState. Levels below 4 also use their own
     * background and pickup layout, while level 4 reuses set 0.
     */
    byte levelIndex;
    /**
     * Counts every update outside screens 30 and 33. The scripts copy it into roundTicks when a
     * level's fighting ends, and drawStats shows roundTicks / 12 with an s suffix as the time.
     */
    int ticks;
    int roundTicks;
    /**
     * Pickups collected in the current level only. enterLevel resets it, and drawStats shows it.
     */
    byte levelPickups;
    /**
     * Position in the current level's script. Each update method switches on it, and most steps
     * wait for a key or a fighter state before moving on by one. Some jump, as tutorial stage 9
     * does to 60 and back to 10.
     */
    private int stage;
    /**
     * General timer. It rises once per update outside screens 30 and 33, and many steps reset it
     * to 0 to measure a delay, such as the 24-frame pauses after a knockout or the 12-frame wipe.
     */
    private int frame;
    /**
     * Written as 100 by the tutorial skip in update and read by tutorial stage 16 as a go-ahead in
     * place of a key press.
     */
    private int bonusTimer;
    private int lastFrame;
    /**
     * The portraits sheet is loaded with 5 frames. drawDialog picks a frame by the speaker of the
     * current dialog.
     */
    private SpriteSheet portraits;
    /**
     * The poster sheets are loaded on the first update of screen 35. drawCredits draws nothing
     * while they are null.
     */
    private SpriteSheet posterLeft;
    private SpriteSheet posterRight;
    private Image heroImage;
    /**
     * One six-short row per pickup position of the level's tile set. makePickup gives the layout,
     * and drawScene, drawActors, kickPickups and findPickupUnderPlayer all read it.
     */
    short[][] pickups;
    /**
     * The screen state that update switches to once the wipe on screen 34 has run 13 frames.
     */
    private byte nextScene;
    /**
     * Set when the player is knocked out with no lives or when a level's script finishes.
     * updateState then waits a few frames and ends the round.
     */
    public boolean roundEnding;
    /**
     * Guard direction in fight mode: 0 and 1 come from the two vertical key groups, and 2 is
     * neutral. tick puts it back to 2 once dirCooldown runs out, and it selects the row in
     * GameData.directionActions.
     */
    public byte moveDir;
    /**
     * Set to 6 when the guard direction changes and counted down once per tick. At zero, moveDir
     * falls back to neutral.
     */
    private byte dirCooldown;
    /**
     * Combo meter from 0 to 14. Landing hits add the player's comboIndex, and tick takes one away
     * every 40 frames. Reaching 14 switches the player to character 1 with power 8 for comboTimer
     * ticks.
     */
    private byte comboMeter;
    /**
     * Ticks left in the powered form. It starts at 48, gains 6 for each further landing hit, and
     * at zero tick puts the player back to character 0 with power 4.
     */
    private short comboTimer;
    /**
     * Counts ticks spent in the powered form. drawStats shows it divided by 12 as seconds and adds
     * that to the grade score, except on level 0.
     */
    private short comboTicks;
    /**
     * Pickups taken over the whole game. startLevel resets it only for a new game. It indexes
     * pickupBanners, and it caps how many active pickups enterLevel and drawPickup place.
     */
    public byte pickupsTaken;
    /**
     * Camera offset in pixels, kept within 0 to 126 by scrollCamera. Fighters and pickups are
     * drawn at world x minus this, and the ending script places fighters relative to it.
     */
    private short scrollX;
    private short scrollY;
    /**
     * One slot per tile set. enterLevel clears all four and loads only the one the level uses.
     */
    private Image[] backgrounds;
    /**
     * Up to four fighters. Null slots are skipped everywhere, and slots are reused when a script
     * swaps one opponent for the next. Drawing order comes from actorOrder, not from the slot
     * index.
     */
    private Fighter[] actors;
    /**
     * Slot indices of actors sorted by y, with -1 filling the unused tail. sortActors rebuilds it
     * before each drawActors call.
     */
    private byte[] actorOrder;
    /**
     * The fighter named P1. loadGame finds it by that name after rebuilding actors.
     */
    public Fighter player;
    /**
     * The level's friendly or sparring fighter. Several scripts set it to null when it leaves and
     * look it up again by name, which also repairs it after loadGame clears it.
     */
    public Fighter partner;
    /**
     * Has two uses. In a dialog it is the text's scroll offset, grown by drawDialog. On the banner
     * screen it is the text's y, starting at -12 and raised to 5 by update.
     */
    private int textScroll;
    /**
     * The frame at which the current dialog was set, so drawDialog can wait 12 frames before
     * scrolling.
     */
    private int scrollBase;
    /**
     * Indexed by loadOrUnloadResources: 0 and 1 health bar full and empty, 4 and 5 combo stars
     * empty and full, 6 the meter icon, 7 a life.
     */
    private SpriteSheet[] hudIcons;
    private SpriteSheet[] speechBalloons;
    private SpriteSheet pickupImage;
    private SpriteSheet progressArrow;
    private int fontHeight;
    /**
     * When set, drawScene blinks progressArrow at the right edge. Tutorial stage 0 and level 2
     * stage 4 turn it on.
     */
    private boolean showArrow;
    /**
     * Stored with the settings. setActorStyle adds twice this value to the style index, so each
     * slot selects its own pair of rows in the GameData style tables.
     */
    public byte selectedSlot;
    /**
     * Static request flag, raised by a 0x20 press outside the tutorial skip. The next update
     * handles it, saving when in play, and clears it.
     */
    public static boolean pauseRequested;
    public static boolean wasPaused;
    /**
     * Stored with the settings. A successful saveGame sets it, and deleteSave, game over and a
     * failed load path clear it.
     */
    public boolean continueAvailable;
    /**
     * One bit per resource id, flipped each time loadOrUnloadResources runs for that id.
     */
    public byte resourceMask;
    /**
     * Nesting depth of long loads. paintScreen shows the loading text instead of the scene while
     * it is above zero.
     */
    private int busyDepth = 0;
    /**
     * Filled from string ids 40 to 91, so setDialog's index 0 to 51 maps to id 40 plus the index.
     */
    TextBlock[] dialogTexts;
    TextBlock[] pickupBanners;
    TextBlock[] levelNames;
    TextBlock[] statLabels;
    TextBlock gameNameText;
    TextBlock subtitleText;
    /**
     * Shared by screens 30, 31 and 33. paintScreen sets it to the level name on 31, and
     * collectPickup and loadGame set it to a banner.
     */
    TextBlock currentText;
    TextBlock exclaimText;
    TextBlock cutsceneText;
    TextBlock loadingText;
    TextBlock thanksText;
    TextBlock wellDoneText;
    TextBlock gameOverText;
    TextBlock dialogText;
    /**
     * Index of the shown dialog. Most scripts advance by calling setDialog with ++dialogIndex, so
     * its value carries from one step to the next, and it is saved with the game.
     */
    byte dialogIndex;
    static boolean soundOn = true;
    private Random random;
    private Font font;
    /**
     * Two double-tap trackers: index 0 for the 0x2008 bits and index 1 for the 0x804 bits. -1 is
     * idle, 0 pressed once, 1 released and 2 fired.
     */
    private byte[] touchState;
    /**
     * Ticks left for a double tap. It is set to 6 on the first press and counted down only during
     * play, and at zero both trackers go back to idle.
     */
    private byte touchHoldTimer;
    
    /**
     * Both double-tap trackers start idle.
     */
    GameLevel()
    {
        // MainCanvas.font must already exist here, because setup later reads its height.
        this.font = MainCanvas.font;
        this.busyDepth = 0;
        this.touchState = new byte[] { -1, -1 };
        this.touchHoldTimer = 0;
    }
    
    public void setup() {
        // These arrays must exist before enterLevel and the draw code run. setup does not load any
        // level.
        this.actorOrder = new byte[4];
        this.skipUnlocked = true;
        // enterLevel and the unload branch of loadOrUnloadResources both write into this array, so
        // it must be created first.
        this.backgrounds = new Image[4];
        this.fontHeight = this.font.getHeight();
    }
    
    void loadSettingsAndTexts() {
        this.loadSettings();
        this.frame = 0;
        // enterLevel and startTransition both draw from this Random, so this method has to run
        // before any level starts.
        this.random = new Random();
        // Every makeText result is 90 pixels wide with the given alignment. The boolean argument
        // does not affect the result.
        this.gameNameText = this.makeText(24, false, Graphics.HCENTER);
        this.subtitleText = this.makeText(25, false, Graphics.HCENTER);
        this.loadingText = this.makeText(31, false, Graphics.HCENTER);
        this.cutsceneText = this.makeText(119, false, Graphics.HCENTER);
        this.exclaimText = this.makeText(21, false, Graphics.HCENTER);
        this.thanksText = this.makeText(23, false, Graphics.HCENTER);
        this.wellDoneText = this.makeText(32, false, Graphics.HCENTER);
        this.gameOverText = this.makeText(33, false, Graphics.HCENTER);
        // 52 dialogs 72 pixels wide, one for each setDialog index.
        this.dialogTexts = new TextBlock[52];
        for (int i = 0; i < this.dialogTexts.length; ++i) {
            this.dialogTexts[i] = this.makeDialogText(40 + i);
        }
        this.statLabels = new TextBlock[5];
        for (int i = 0; i < 5; ++i) {
            this.statLabels[i] = this.makeText(92 + i, false, Graphics.LEFT);
        }
        // The four key labels are plain strings drawn with drawString, not TextBlocks.
        this.nextLabel = StringTable.strings[117];
        this.takeLabel = StringTable.strings[118];
        this.skipLabel = StringTable.strings[120];
        this.pauseLabel = StringTable.strings[121];
        this.pickupBanners = new TextBlock[12];
        this.levelNames = new TextBlock[5];
        // One loop fills both arrays: 12 banners 108 pixels wide from ids 102 to 113, and for the
        // first five passes the level names from ids 97 to 101.
        for (byte b = 0; b < 12; ++b) {
            this.pickupBanners[b] = this.makeTextOfWidth(102 + b, 108, false);
            if (b < 5) {
                this.levelNames[b] = this.makeLevelNameText(97 + b, false);
            }
        }
    }
    
    /**
     * Called once per cycle with held, newly pressed and newly released key bits and the current
     * screen state. Touch tracking runs first, then the pause handling, which can end the call
     * early, then the timers and the handler for each screen state.
     */
    public void update(final int heldKeys, final int pressedKeys, final int releasedKeys, final byte state) {
        this.handleTouch(pressedKeys, releasedKeys, state);
        // During play, pressing bit 0x20 does one of two things. On level 0 while canInteract is
        // set, it skips ahead in the tutorial. Otherwise it raises the pause-and-save request
        // handled below.
        if ((pressedKeys & 0x20) != 0x0 && state >= 27) {
            if (this.canInteract) {
                if (this.levelIndex == 0) {
                    // Before stage 16, the skip jumps to stage 16 with bonusTimer 100, which
                    // tutorial stage 16 takes in place of a key press. dialogIndex is set to 10 so
                    // that stage 17's ++dialogIndex shows dialog 11.
                    if (this.stage < 16) {
                        this.bonusTimer = 100;
                        this.stage = 16;
                        this.canInteract = false;
                        this.dialogIndex = 10;
                        this.player.setState(14);
                    }
                    else {
                        this.setDialog(15);
                        this.player.setState(8);
                        this.stage = 33;
                        this.canInteract = false;
                    }
                }
            }
            else {
                pauseRequested = true;
            }
        }
        // A pause during play saves and returns to screen 2 through endCutscene. On the stats
        // screen with the player dead there is nothing to continue, so the save is skipped and the
        // continue option cleared. The early return keeps the rest of update from running this
        // cycle.
        if (pauseRequested) {
            if (state >= 27) {
                if (state == 32 && this.player.health <= 0) {
                    this.continueAvailable = false;
                }
                else {
                    this.saveGame();
                }
                this.endCutscene();
            }
            pauseRequested = false;
            return;
        }
        if (GameLevel.wasPaused) {
            GameLevel.wasPaused = false;
        }
        // Screens 30 and 33 freeze frame and ticks, so timers, blinking and the play time stand
        // still while a box or banner is shown.
        if (state != 30 && state != 33) {
            this.lastFrame = this.frame;
            ++this.frame;
            ++this.ticks;
        }
        // drawTransition adds one 10-pixel stripe per frame. At frame 13 there are 13 stripes, 130
        // pixels, enough to cover the 128-pixel screen, so the wipe then hands over to nextScene.
        if (state == 34 && this.frame > 12) {
            this.frame = 0;
            MainCanvas.setScreenState(this.nextScene);
        }
        if (state == 27) {
            this.tick(heldKeys, pressedKeys);
            // The double-tap window only runs out during play. When it does, both trackers are
            // reset, so the second press has to come within 6 ticks of the first.
            if (this.touchHoldTimer > 0 && --this.touchHoldTimer == 0) {
                this.touchState[1] = -1;
                this.touchState[0] = -1;
            }
        }
        // Screen 35 loads its posters on its first update, and any key ends it through
        // endCutscene.
        if (state == 35) {
            if (this.posterLeft == null) {
                this.posterRight = new SpriteSheet("posterR", 1);
                this.posterLeft = new SpriteSheet("posterL", 1);
            }
            if (pressedKeys != 0) {
                this.endCutscene();
            }
        }
        // After 24 frames on the stats screen, any key moves on. With the player dead it returns
        // to the menu. Otherwise it enters the next level.
        if (state == 32 && this.frame > 24 && pressedKeys != 0) {
            if (this.player.health <= 0) {
                this.continueAvailable = false;
                this.endCutscene();
            }
            else {
                this.enterLevel(this.levelIndex + 1);
            }
        }
        // Any key on screens 30 and 31 starts a wipe back to play.
        if ((state == 30 || state == 31) && pressedKeys != 0) {
            this.startTransition((byte)27);
        }
        if (state == 33) {
            // Leaving the banner counts the pickup in pickupsTaken, which picks the next banner
            // text. textScroll slides the banner from -12 (set in collectPickup) down to 5, one
            // pixel per update.
            if ((pressedKeys & 0x20) != 0x0 || (pressedKeys & 0x1080) != 0x0) {
                ++this.pickupsTaken;
                MainCanvas.setScreenState((byte)27);
            }
            // The banner slides down one pixel per update until it reaches y 5.
            if (this.textScroll < 5) {
                ++this.textScroll;
            }
        }
    }
    
    /**
     * One play step, called only on screen 27. The script runs first, then fighter logic on even
     * frames, input, movement for every fighter, and finally the camera and the player's bounds.
     */
    void tick(final int heldKeys, final int pressedKeys) {
        // idleTimer counts how long the 0x1080 bits are held. handleTouch sets it to 1 on the
        // press, and this keeps it rising until the release or a direction key clears it.
        if (this.player.idleTimer != 0) {
            ++this.player.idleTimer;
        }
        // The knockout delay: 36 frames after updateActors set finishing, a life is taken and
        // respawnPlayer rebuilds the level with full health.
        if (this.finishing && this.frame > 36) {
            --this.lives;
            this.respawnPlayer();
            this.finishing = false;
        }
        // The meter loses one point every 40 frames, but frame is reset often, so the drain
        // restarts with each reset.
        if (this.comboMeter > 0 && this.frame % 40 == 0) {
            --this.comboMeter;
        }
        if (this.comboTimer > 0) {
            ++this.comboTicks;
            // The powered form counts down every tick, except that it holds at 1 while the player
            // is in action 11 or state 15, so that move is not cut short. At zero the player goes
            // back to character 0, power 4 and an empty meter.
            if ((this.player.action != 11 && this.player.state != 15 || this.comboTimer > 1) && --this.comboTimer <= 0) {
                this.player.characterId = 0;
                this.player.power = 4;
                this.player.loadCharacterSprites();
                this.comboMeter = 0;
            }
        }
        this.updateState(heldKeys, pressedKeys);
        // Fighter logic, attack checks and pickup kicks run on even frames, and the
        // pickup-under-player test on odd ones, so each runs at half the update rate.
        if (this.frame % 2 == 0) {
            this.updateActors();
            // In fight mode the idle action comes from the tables: by guard direction when no
            // combo is running, otherwise by the combo step. Outside fight mode it is action 6.
            if (this.autoPilot == 1) {
                if (this.player.comboIndex == 0) {
                    this.player.defaultAction = GameData.directionActions[this.player.characterId][this.moveDir];
                }
                else {
                    this.player.defaultAction = GameData.comboActions[this.player.characterId][this.player.comboIndex];
                }
            }
            else {
                this.player.defaultAction = 6;
            }
            this.kickPickups();
        }
        else {
            this.findPickupUnderPlayer();
        }
        if (!this.inCutscene) {
            this.handleInput(heldKeys, pressedKeys);
        }
        // Movement runs every tick for every fighter, even though their decisions are made only on
        // even frames.
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null) {
                this.actors[i].stepMovement();
            }
        }
        // Once the 6-tick cooldown runs out, the guard direction drops back to neutral.
        // handleInput sets the cooldown again while a vertical key changes direction.
        if (this.dirCooldown > 0) {
            --this.dirCooldown;
        }
        else {
            this.moveDir = 2;
        }
        // The camera moves before the clamp. The player is then held to y 30 to 90 and x at most
        // 238, so a y of 95 becomes 90.
        this.scrollCamera();
        if (this.player.y < 30) {
            this.player.y = 30;
        }
        else if (this.player.y > 90) {
            this.player.y = 90;
        }
        if (this.player.x > 238) {
            this.player.x = 238;
        }
    }
    
    /**
     * Draws the screen for the given state. While busyDepth is above zero or on state 36, only the
     * loading text is drawn in white, which covers enterLevel and loadOrUnloadResources.
     */
    public void paintScreen(final Graphics g, final byte state) {
        g.setFont(this.font);
        if (this.busyDepth > 0 || state == 36) {
            this.loadingText.paint(g, 19, 98, 16777215);
        }
        else {
            switch (state) {
                case 27:
                case 30: {
                    this.drawScene(g);
                    break;
                }
                case 32: {
                    this.drawStats(g);
                    break;
                }
                case 33: {
                    this.drawTitleCard(g);
                    break;
                }
                case 34: {
                    this.drawTransition(g);
                    break;
                }
                case 35: {
                    this.drawCredits(g);
                    break;
                }
            }
            // The level-name screen: black, with the name's top at 74 minus 7 per line, so a
            // two-line name starts at y 60.
            if (state == 31) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(16776960);
                this.currentText = this.levelNames[this.levelIndex];
                this.currentText.paint(g, 2, 74 - this.currentText.lineCount * 7, 16776960);
            }
            // Screen 30 shows the scene drawn above with currentText in a bordered box on top.
            if (state == 30) {
                g.setColor(0);
                g.fillRect(19, 71, 90, 14);
                g.setColor(9013641);
                g.drawRect(19, 71, 90, 14);
                this.currentText.paint(g, 19, 74, 16776960);
            }
        }
    }
    
    /**
     * A levelId of 0 or more starts a new game at that level: the old save is deleted, the chosen
     * slot is stored and lives and pickupsTaken are reset. A negative levelId continues from
     * fc.sav, and if that fails the images are freed again and the menu returns.
     */
    public void startLevel(final int levelId, final int selectedControl) {
        // The shared images are loaded before either path, since both lead to screens that draw
        // them.
        this.loadOrUnloadResources((byte)0, true);
        if (levelId >= 0) {
            this.selectedSlot = (byte)selectedControl;
            this.deleteSave();
            this.saveSettings();
            this.lives = 3;
            this.pickupsTaken = 0;
            this.enterLevel(levelId);
        }
        else if (!this.loadGame()) {
            this.loadOrUnloadResources((byte)0, false);
            this.endCutscene();
        }
    }
    
    /**
     * Returns to screen 2 and stores the settings, so a change to continueAvailable made just
     * before is kept.
     */
    void endCutscene() {
        MainCanvas.setScreenState((byte)2);
        this.saveSettings();
        this.inCutscene = false;
    }
    
    private TextBlock makeText(final int id, final boolean b, final int alignment) {
        return new TextBlock(id, 90, alignment, false);
    }
    
    /**
     * 72 pixels wide so that, drawn at x 10, the text fits the 76-pixel balloon interior.
     */
    TextBlock makeDialogText(final int id) {
        return new TextBlock(id, 72, Graphics.LEFT, false);
    }
    
    /**
     * Loads or frees the shared GUI and sprite images for resource ids 0 and 4. Other ids only
     * flip their bit in resourceMask. speechBalloons doubles as the loaded flag, so unloading must
     * set it to null for a later load to run. busyDepth is raised meanwhile, and the finally block
     * lowers it again.
     */
    public void loadOrUnloadResources(final byte resourceId, final boolean load) {
        ++this.busyDepth;
        try {
            // The collections run before freeing and before loading so that the old images can be
            // reclaimed before new ones are allocated.
            System.gc();
            switch (resourceId) {
                case 0:
                case 4: {
                    if (!load) {
                        this.progressArrow = null;
                        this.speechBalloons = null;
                        this.hudIcons = null;
                        this.pickupImage = null;
                        this.portraits = null;
                        this.posterLeft = null;
                        this.posterRight = null;
                        for (int i = 0; i < 4; ++i) {
                            this.backgrounds[i] = null;
                        }
                        System.gc();
                        // The unload path flips the resource's bit and returns, and the finally
                        // block still lowers busyDepth.
                        this.resourceMask ^= (byte)(1 << resourceId);
                        return;
                    }
                    // A second load while the images are present does nothing but flip the bit.
                    if (this.speechBalloons == null) {
                        System.gc();
                        this.progressArrow = new SpriteSheet("progress_arrow", 1);
                        this.speechBalloons = new SpriteSheet[4];
                        this.speechBalloons[0] = new SpriteSheet("gui-layer1-speechballoon1", 1);
                        this.speechBalloons[1] = new SpriteSheet("gui-layer1-speechballoon2", 1);
                        this.speechBalloons[2] = new SpriteSheet("gui-layer1-speechballoon3", 1);
                        this.speechBalloons[3] = new SpriteSheet("gui-layer1-speechballoon4", 1);
                        this.hudIcons = new SpriteSheet[8];
                        this.hudIcons[0] = new SpriteSheet("health_full", 1);
                        this.hudIcons[1] = new SpriteSheet("health_empty", 1);
                        this.hudIcons[2] =  null;
                        this.hudIcons[3] =  null;
                        this.hudIcons[4] = new SpriteSheet("stars_empty", 1);
                        this.hudIcons[5] = new SpriteSheet("star_full", 1);
                        this.hudIcons[6] = new SpriteSheet("soap", 1);
                        this.hudIcons[7] = new SpriteSheet("lives_icon", 1);
                        this.heroImage = loadImage("hero");
                        this.pickupImage = new SpriteSheet("pickup", 1);
                        this.portraits = new SpriteSheet("character_portraits", 5);
                        Fighter.loadSprites();
                        pendingSlot = -1;
                        System.gc();
                    }
                    if (resourceId == 4) {
                        System.gc();
                        return;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            System.gc();
            this.resourceMask ^= (byte)(1 << resourceId);
        }
        finally {
            --this.busyDepth;
        }
    }
    
    /**
     * Writes the whole game to fc.sav. It does nothing before screen 27 or during a cutscene. The
     * field order here must stay exactly the same as loadGame's read order, since the record has
     * no tags.
     */
    public void saveGame() {
        if (MainCanvas.getScreenState() < 27 || this.inCutscene) {
            return;
        }
        boolean success = true;
        RecordStore rs = null;
        try {
            // The second argument creates the store if it does not exist.
            rs = RecordStore.openRecordStore("fc.sav", true);
            if (rs == null) {
                return;
            }
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(this.lives);
            dos.writeByte(this.autoPilot);
            dos.writeByte(this.levelIndex);
            dos.writeInt(this.ticks);
            dos.writeInt(this.roundTicks);
            dos.writeByte(this.levelPickups);
            dos.writeInt(this.stage);
            dos.writeInt(this.frame);
            dos.writeInt(this.bonusTimer);
            dos.writeInt(this.lastFrame);
            dos.writeByte(MainCanvas.getScreenState());
            dos.writeByte(this.nextScene);
            dos.writeByte(this.moveDir);
            dos.writeByte(this.dirCooldown);
            dos.writeByte(this.comboMeter);
            dos.writeShort(this.comboTimer);
            dos.writeShort(this.comboTicks);
            dos.writeShort(this.scrollX);
            dos.writeShort(this.scrollY);
            dos.writeByte(this.dialogIndex);
            dos.writeByte(this.pickupsTaken);
            dos.writeBoolean(this.showArrow);
            dos.writeBoolean(this.inCutscene);
            // The actor count is written first because loadGame reads the count and then exactly
            // that many fighters, with null slots left out.
            byte b2 = 0;
            for (int k = 0; k < this.actors.length; ++k) {
                if (this.actors[k] != null) {
                    ++b2;
                }
            }
            dos.writeByte(b2);
            for (int l = 0; l < this.actors.length; ++l) {
                if (this.actors[l] != null) {
                    final Fighter a = this.actors[l];
                    dos.writeShort(a.x);
                    dos.writeShort(a.y);
                    dos.writeByte(a.facing);
                    // Names identify fighters in the record. loadGame finds the player as P1 and
                    // relinks each opponent by name.
                    dos.writeUTF(a.name);
                    dos.writeByte(a.playerSlot);
                    dos.writeByte(a.characterId);
                    dos.writeByte(a.power);
                    dos.writeShort(a.maxHealth);
                    dos.writeByte(a.style);
                    dos.writeByte(a.lastStun);
                    dos.writeInt(a.targetX);
                    dos.writeInt(a.targetY);
                    dos.writeBoolean(a.canThrow);
                    dos.writeByte(a.level);
                    dos.writeShort(a.hitCount);
                    dos.writeShort(a.idleTimer);
                    dos.writeByte(a.stunTimer);
                    dos.writeBoolean(a.holdFlag);
                    dos.writeBoolean(a.invulnerable);
                    dos.writeByte(a.phase);
                    dos.writeByte(a.knockbackTimer);
                    dos.writeByte(a.animFrame);
                    dos.writeByte(a.animFrame2);
                    dos.writeByte(a.action);
                    dos.writeByte(a.state);
                    dos.writeByte(a.subState);
                    dos.writeByte(a.comboTimer);
                    dos.writeByte(a.comboIndex);
                    dos.writeByte(a.defaultAction);
                    dos.writeByte(a.moveSpeed);
                    dos.writeBoolean(a.frameEnded);
                    dos.writeBoolean(a.loopWrapped);
                    dos.writeShort(a.health);
                    dos.writeByte(a.sequenceIndex);
                    dos.writeByte(a.sequenceIndex2);
                    dos.writeByte(a.aggression);
                    // Each move array is written as a length byte and its bytes. A null array is
                    // written as length 0, and loadGame creates no array for a zero length.
                    if (a.movePrimary != null) {
                        dos.writeByte((byte)a.movePrimary.length);
                        for (int k2 = 0; k2 < a.movePrimary.length; ++k2) {
                            dos.writeByte(a.movePrimary[k2]);
                        }
                    }
                    else {
                        dos.writeByte(0);
                    }
                    if (a.moveSecondary != null) {
                        dos.writeByte((byte)a.moveSecondary.length);
                        for (int k2 = 0; k2 < a.moveSecondary.length; ++k2) {
                            dos.writeByte(a.moveSecondary[k2]);
                        }
                    }
                    else {
                        dos.writeByte(0);
                    }
                    // The opponent is stored by name, with the string null standing for no
                    // opponent.
                    if (a.opponent == null) {
                        dos.writeUTF("null");
                    } else {
                        dos.writeUTF(a.opponent.name);
                    }
                }
            }
            // One byte for the pickup count, then six shorts for each slot.
            dos.writeByte((byte)this.pickups.length);
            for (int k = 0; k < this.pickups.length; ++k) {
                for (int j2 = 0; j2 < 6; ++j2) {
                    dos.writeShort(this.pickups[k][j2]);
                }
            }
            final byte[] rssv = baos.toByteArray();
            // The game is kept in a single record. The first save adds it, and later saves
            // overwrite record 1.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, rssv, 0, rssv.length);
            }
            else {
                rs.addRecord(rssv, 0, rssv.length);
            }
            rs.closeRecordStore();
            // rs is set to null after closing, so the finally block does not close the store a
            // second time.
            rs = null;
            dos.close();
        }
        catch (Exception e3) {
            e3.printStackTrace();
            success = false;
        }
        finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch (Exception e) {
                    success = false;
                }
            }
        }
        // Only a save that fully succeeded turns on the continue option, and the settings are
        // written at once so the menu sees it.
        if (success) {
            this.continueAvailable = true;
            this.saveSettings();
        }
    }
    
    /**
     * Rebuilds a game from fc.sav and returns true only when the whole record was read. Any
     * exception is printed and leaves false, and startLevel then returns to the menu.
     */
    private boolean loadGame() {
        boolean success = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("fc.sav", true);
            if (rs != null && rs.getNumRecords() > 0) {
                // The store is closed as soon as the record is in memory, and the fields are then
                // read from the byte array.
                final byte[] rssv = rs.getRecord(1);
                rs.closeRecordStore();
                rs = null;
                if (rssv != null) {
                    final DataInputStream n = new DataInputStream(new ByteArrayInputStream(rssv));
                    this.lives = n.readByte();
                    this.autoPilot = n.readByte();
                    this.levelIndex = n.readByte();
                    // enterLevel runs before the rest of the record is read. It resets frame,
                    // stage, scroll, the counters, actors and pickups, and it sets the screen
                    // state to the wipe. Every field read after this call overwrites those
                    // defaults, so calling it later would wipe out the restored values.
                    this.enterLevel(this.levelIndex);
                    this.ticks = n.readInt();
                    this.roundTicks = n.readInt();
                    this.levelPickups = n.readByte();
                    this.stage = n.readInt();
                    this.frame = n.readInt();
                    this.bonusTimer = n.readInt();
                    this.lastFrame = n.readInt();
                    MainCanvas.setScreenState(n.readByte());
                    this.nextScene = n.readByte();
                    this.moveDir = n.readByte();
                    this.dirCooldown = n.readByte();
                    this.comboMeter = n.readByte();
                    this.comboTimer = n.readShort();
                    this.comboTicks = n.readShort();
                    this.scrollX = n.readShort();
                    this.scrollY = n.readShort();
                    this.dialogIndex = n.readByte();
                    // setDialog also puts this.player into state 8, but the player here is still
                    // the one enterLevel created. It is swapped for the saved fighter named "P1"
                    // further down. What this call really restores is dialogText, scrollBase and
                    // textScroll.
                    this.setDialog(this.dialogIndex);
                    this.pickupsTaken = n.readByte();
                    // pickupsTaken indexes the 12 pickupBanners. New pickups are only offered while
                    // pickupsTaken plus those already placed stays below 11.
                    this.currentText = this.pickupBanners[this.pickupsTaken];
                    this.showArrow = n.readBoolean();
                    this.inCutscene = n.readBoolean();
                    final byte actorCount = n.readByte();
                    // The fighters enterLevel created are dropped and replaced by the saved ones,
                    // slot by slot from 0. Gaps are not kept.
                    this.actors = null;
                    this.actors = new Fighter[4];
                    final String[] opponentNames = new String[4];
                    for (int slot = 0; slot < actorCount; ++slot) {
                        final short x = n.readShort();
                        final short y = n.readShort();
                        final byte facing = n.readByte();
                        final String name = n.readUTF();
                        final byte playerSlot = n.readByte();
                        final byte characterId = n.readByte();
                        final byte power = n.readByte();
                        final short maxHealth = n.readShort();
                        final byte style = n.readByte();
                        // The constructor takes the first group of saved fields, and the rest are
                        // assigned one by one in the order saveGame wrote them.
                        final Fighter newFighter = new Fighter(this, x, y, facing, name, playerSlot, characterId, power, maxHealth, style);
                        newFighter.lastStun = n.readByte();
                        newFighter.targetX = n.readInt();
                        newFighter.targetY = n.readInt();
                        newFighter.canThrow = n.readBoolean();
                        newFighter.level = n.readByte();
                        newFighter.hitCount = n.readShort();
                        newFighter.idleTimer = n.readShort();
                        newFighter.stunTimer = n.readByte();
                        newFighter.holdFlag = n.readBoolean();
                        newFighter.invulnerable = n.readBoolean();
                        newFighter.phase = n.readByte();
                        newFighter.knockbackTimer = n.readByte();
                        newFighter.animFrame = n.readByte();
                        newFighter.animFrame2 = n.readByte();
                        newFighter.action = n.readByte();
                        newFighter.state = n.readByte();
                        newFighter.subState = n.readByte();
                        newFighter.comboTimer = n.readByte();
                        newFighter.comboIndex = n.readByte();
                        newFighter.defaultAction = n.readByte();
                        newFighter.moveSpeed = n.readByte();
                        newFighter.frameEnded = n.readBoolean();
                        newFighter.loopWrapped = n.readBoolean();
                        newFighter.health = n.readShort();
                        newFighter.sequenceIndex = n.readByte();
                        newFighter.sequenceIndex2 = n.readByte();
                        newFighter.aggression = n.readByte();
                        final byte primaryLength = n.readByte();
                        newFighter.movePrimary = null;
                        if (primaryLength > 0) {
                            newFighter.movePrimary = new byte[primaryLength];
                            for (int i = 0; i < primaryLength; ++i) {
                                newFighter.movePrimary[i] = n.readByte();
                            }
                        }
                        final byte secondaryLength = n.readByte();
                        if (secondaryLength > 0) {
                            newFighter.moveSecondary = new byte[secondaryLength];
                            for (int j = 0; j < secondaryLength; ++j) {
                                newFighter.moveSecondary[j] = n.readByte();
                            }
                        }
                        opponentNames[slot] = n.readUTF();
                        // Each restored fighter loads the sprites for its character, since a
                        // fighter can be saved in the powered form.
                        newFighter.loadCharacterSprites();
                        this.actors[slot] = newFighter;
                    }
                    // partner is cleared, and the level scripts find it again by name when they
                    // see null.
                    this.partner = null;
                    // Opponents are relinked in a second pass because a fighter's opponent can sit
                    // in a later slot that did not exist yet during the first pass.
                    for (int k = 0; k < actorCount; ++k) {
                        try {
                            if (opponentNames[k].compareTo("null") != 0) {
                                final byte actorIndex = this.findActorIndex(opponentNames[k]);
                                if (actorIndex != -2) {
                                    this.actors[k].opponent = this.actors[actorIndex];
                                }
                                else {
                                    System.out.println(new StringBuffer().append("Can't find [").append(opponentNames[k]).append("] in drawlist!").toString());
                                }
                            }
                            if (this.actors[k].name.compareTo("P1") == 0) {
                                this.player = this.actors[k];
                            }
                        }
                        catch (Exception ee) {
                            System.out.println("error!");
                            ee.printStackTrace();
                        }
                    }
                    final byte pickupCount = n.readByte();
                    this.pickups = null;
                    // The slot count comes from the record, not from the level's pickup positions,
                    // so the saved pickup layout replaces the one enterLevel just rolled.
                    this.pickups = new short[pickupCount][6];
                    for (int l = 0; l < this.pickups.length; ++l) {
                        for (int k2 = 0; k2 < 6; ++k2) {
                            this.pickups[l][k2] = n.readShort();
                        }
                    }
                    // Screen 31 draws the level name through currentText, so it has to be set
                    // again when the save was taken on that screen.
                    if (MainCanvas.getScreenState() == 31) {
                        this.currentText = this.levelNames[this.levelIndex];
                    }
                    success = true;
                    n.close();
                }
            }
        }
        catch (Exception e3) {
            System.out.println("LOAD ERROR");
            e3.printStackTrace();
        }
        finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception ex) {  }
            }
        }
        return success;
    }
    
    /**
     * Writes four values to the store s: sound, continue option, selected slot and tutorialSeen,
     * in the order loadSettings reads them.
     */
    public void saveSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("s", true);
            if (rs == null) {
                return;
            }
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(GameLevel.soundOn);
            dos.writeBoolean(this.continueAvailable);
            dos.writeByte(this.selectedSlot);
            dos.writeBoolean(this.tutorialSeen);
            final byte[] rssv = baos.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, rssv, 0, rssv.length);
            }
            else {
                rs.addRecord(rssv, 0, rssv.length);
            }
            rs.closeRecordStore();
            rs = null;
            dos.close();
        }
        catch (Exception e5) {
            e5.printStackTrace();
        }
        finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception ex) {  }
            }
        }
    }
    
    /**
     * Reads the four settings. An empty store or a read error sets sound on and no continue, and
     * leaves selectedSlot and tutorialSeen as they were.
     */
    private void loadSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("s", true);
            if (rs == null || rs.getNumRecords() <= 0) {
                GameLevel.soundOn = true;
                this.continueAvailable = false;
                return;
            }
            final byte[] rssv = rs.getRecord(1);
            rs.closeRecordStore();
            rs = null;
            if (rssv == null) {
                return;
            }
            final DataInputStream n = new DataInputStream(new ByteArrayInputStream(rssv));
            GameLevel.soundOn = n.readBoolean();
            this.continueAvailable = n.readBoolean();
            this.selectedSlot = n.readByte();
            this.tutorialSeen = n.readBoolean();
            n.close();
        }
        catch (Exception e2) {
            GameLevel.soundOn = true;
            this.continueAvailable = false;
        }
        finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception ex) {  }
            }
        }
    }
    
    /**
     * Level names are 118 pixels wide and left aligned.
     */
    TextBlock makeLevelNameText(final int id, final boolean b) {
        return this.makeTextOfWidth(id, 118, b);
    }
    
    TextBlock makeTextOfWidth(final int id, final int width, final boolean b) {
        return new TextBlock(id, width, Graphics.LEFT, false);
    }
    
    /**
     * Draws play in layers: sky, background, fighters sorted by y with the pickups behind each,
     * any pickups left in front, then HUD, dialog, arrow, front layer, key labels, cutscene
     * caption and game-over text.
     */
    private void drawScene(final Graphics g) {
        this.drawSky(g);
        this.drawBackground(g);
        // The drawn flags are cleared so that drawActors and the loop below draw each pickup once.
        for (int i = 0; i < this.pickups.length; ++i) {
            this.pickups[i][5] = 0;
        }
        this.sortActors();
        this.drawActors(g);
        if (!this.inCutscene) {
            // Pickups not drawn behind any fighter lie in front of all of them and are drawn last.
            for (int i = 0; i < this.pickups.length; ++i) {
                if (this.pickups[i][2] != 3 && this.pickups[i][5] == 0) {
                    this.drawPickup(g, i);
                }
            }
        }
        g.setClip(0, 0, 128, 128);
        // The HUD is hidden during dialogs (state 8), while the player holds state 14 and in
        // cutscenes.
        if (this.player.state != 14 && this.player.state != 8 && !this.inCutscene) {
            this.drawHud(g);
        }
        if (this.player.state == 8) {
            this.drawDialog(g);
        }
        // The arrow blinks on two frames of every four, at the right edge and centred vertically.
        if (this.showArrow && this.frame % 4 > 1) {
            this.progressArrow.drawFrame(g, 128 - this.progressArrow.getFrameWidth(), 64 - this.progressArrow.getFrameHeight() / 2, 0, 0);
        }
        this.drawFront(g);
        // The colour of the key labels changes with frame and repeats every 12 frames.
        final byte shade = (byte)(this.frame % 12 * 21);
        g.setColor(shade << 8 | shade << 16);
        // The left label reads nextLabel during a dialog and takeLabel while the player stands on
        // an active pickup.
        if (this.player.state == 8 || this.pendingPickup != -1) {
            g.drawString((this.player.state == 8) ? this.nextLabel : this.takeLabel, 2, 118, Graphics.TOP | Graphics.LEFT);
        }
        if (!this.inCutscene) {
            // The right label shows skipLabel while the 0x20 key would act on the level.
            // Otherwise it shows pauseLabel in yellow.
            final String label = this.canInteract ? this.skipLabel : this.pauseLabel;
            if (!this.canInteract) { g.setColor(16776960); }
            g.drawString(label, 126, 118, Graphics.TOP | Graphics.RIGHT);
        }
        // The cutscene caption appears once the script passes stage 3.
        if (this.inCutscene && this.stage >= 3) {
            this.cutsceneText.paint(g, 20, 3, 16776960);
        }
        if (this.player.health <= 0 && this.lives == 0) {
            g.setClip(0, 0, 128, 128);
            this.gameOverText.paint(g, 19, 54, 16776960);
        }
    }
    
    /**
     * Draws the balloon with the current dialog text clipped to a 76x42 window, and the speaker's
     * portrait below it. Both the portrait frame and the text color come from
     * GameData.dialogSpeakers[dialogIndex].
     */
    private void drawDialog(final Graphics g) {
        g.setClip(0, 0, 128, 128);
        this.speechBalloons[2].drawFrame(g, 4, 5, 0, 0);
        this.speechBalloons[1].drawFrame(g, 8, 5, 0, 0);
        this.speechBalloons[0].drawFrame(g, 84, 5, 0, 0);
        this.speechBalloons[3].drawFrame(g, 4, 52, 0, 0);
        g.setColor(16777215);
        // The white panel is 47 high, but the text clip is only 42, which is the window that the
        // scroll limit below uses.
        g.fillRect(8, 10, 76, 47);
        g.setClip(8, 10, 76, 42);
        g.setColor(0);
        this.dialogText.paint(g, 10, 10 - this.textScroll, GameData.colors[GameData.dialogSpeakers[this.dialogIndex]]);
        // The text stays still for 12 frames after setDialog, then moves 2 pixels per frame until
        // its end reaches the window, and it never goes below 0. With text 60 high, the limit is
        // 18, reached 21 frames after the dialog was set, since (21 - 12) * 2 = 18.
        if (this.frame - this.scrollBase > 12) {
            this.textScroll = (this.frame - this.scrollBase - 12) * 2;
            if (this.textScroll >= this.dialogText.getTextHeight() - 42) {
                this.textScroll = this.dialogText.getTextHeight() - 42;
                if (this.textScroll < 0) {
                    this.textScroll = 0;
                }
            }
        }
        g.setClip(0, 0, 128, 128);
        this.portraits.drawFrame(g, 52, 67, 0, GameData.dialogSpeakers[this.dialogIndex]);
    }
    
    /**
     * Every fighter ticks first. Then each attacking fighter (state 3) hits every other fighter in
     * front of it that inRange accepts. autoPilot switching and the player's knockout are
     * handled last.
     */
    private void updateActors() {
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null) {
                this.actors[i].tick();
            }
        }
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null && this.actors[i].state == 3) {
                for (int j = 0; j < this.actors.length; ++j) {
                    // A target counts as in front when, facing 1, its x is below the attacker's x
                    // plus 21, or, facing 0, its x is at or above the attacker's x. inRange then
                    // decides the reach.
                    if (j != i && this.actors[j] != null && ((this.actors[i].facing == 1 && this.actors[j].x < this.actors[i].x + 21) || (this.actors[i].facing == 0 && this.actors[j].x >= this.actors[i].x)) && inRange(this.actors[i], this.actors[j], 0)) {
                        // For the player in the middle of a combo the hit lands on sequence step 2
                        // instead of 3. Actions 14 and 11 hit on any step.
                        final int n = (this.actors[i].playerSlot == 0 && this.actors[i].comboIndex > 0) ? -1 : 0;
                        if (this.actors[i].action == 14 || this.actors[i].sequenceIndex2 == 3 + n || this.actors[i].action == 11) {
                            final boolean receiveAttack = this.actors[j].receiveAttack(this.actors[i]);
                            // A hit the target does not take resets the attacker's combo and
                            // attack counter. A hit it takes raises the counter.
                            if (!receiveAttack) {
                                this.actors[i].comboIndex = 0;
                                this.actors[i].comboTimer = 0;
                                this.actors[i].attackCounter = 0;
                            }
                            else {
                                ++this.actors[i].attackCounter;
                            }
                            if (this.actors[i] == this.player && receiveAttack) {
                                // The meter only fills in the normal form, against an opponent
                                // that is not character 1, and never in the tutorial. With
                                // comboIndex 3 on each hit it goes 3, 6, 9, 12, then 15, which is
                                // capped to 14 and starts the 48-tick powered form.
                                if (this.player.characterId == 0 && this.player.opponent != null && this.player.opponent.characterId != 1 && this.levelIndex != 0) {
                                    this.comboMeter += this.player.comboIndex;
                                    if (this.comboMeter >= 14) {
                                        this.comboMeter = 14;
                                        this.player.characterId = 1;
                                        this.player.power = 8;
                                        this.player.loadCharacterSprites();
                                        this.player.setState(0);
                                        this.playSound(9, false);
                                        this.comboTimer = 48;
                                    }
                                }
                                else if (this.comboTimer > 0) {
                                    this.comboTimer += 6;
                                }
                                // With the meter between 6 and 13 and the player standing in state
                                // 0, the character id flips back and forth, so the two forms
                                // alternate on screen.
                                if (this.comboMeter >= 6 && this.comboMeter < 14 && this.player.state == 0 && this.frame % 4 < 2) {
                                    this.player.characterId = (this.player.characterId == 0) ? (byte)1 : (byte)0;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Unless the player toggled it, fight mode turns on when the opponent is within reach and
        // off when they are more than 40 pixels apart. The gap between the two tests stops it from
        // flickering.
        if (!this.toggled) {
            if (this.player.opponent != null) {
                if (this.autoPilot == 0) {
                    if (inRange(this.player, this.player.opponent, 0)) {
                        this.autoPilot = 1;
                    }
                }
                else if (Math.abs(this.player.x - this.player.opponent.x) > 40) {
                    this.autoPilot = 0;
                }
            }
            else {
                this.autoPilot = 0;
            }
        }
        // A knockout with lives left starts the finishing delay. With no lives it plays sound 10
        // and ends the round. frame is reset so both delays count from here.
        if (this.player.state == 11 && this.player.health <= 0) {
            if (this.lives > 0) {
                if (!this.finishing) {
                    this.finishing = true;
                    this.frame = 0;
                }
            }
            else if (!this.roundEnding) {
                this.playSound(10, false);
                this.roundEnding = true;
                this.frame = 0;
            }
        }
    }
    
    /**
     * Runs the script for levelIndex, then ends the round once roundEnding is set. Level 4 uses
     * updateLevel4 until that sets inCutscene, and updateEnding after.
     */
    private void updateState(final int heldKeys, final int pressedKeys) {
        switch (this.levelIndex) {
            case 0: {
                this.updateTutorial(heldKeys, pressedKeys);
                break;
            }
            case 1: {
                this.updateLevel1(heldKeys, pressedKeys);
                break;
            }
            case 2: {
                this.updateLevel2(heldKeys, pressedKeys);
                break;
            }
            case 3: {
                this.updateLevel3(heldKeys, pressedKeys);
                break;
            }
            case 4: {
                if (!this.inCutscene) {
                    this.updateLevel4(heldKeys, pressedKeys);
                    break;
                }
                this.updateEnding(heldKeys, pressedKeys);
                break;
            }
        }
        // Game over (no health and no lives) waits 120 frames, or 24 frames plus a 0x1080 press.
        // Any other round end goes to the stats screen after 12 frames.
        if (this.roundEnding && ((this.player.health <= 0 && this.lives == 0 && (this.frame > 120 || (this.frame > 24 && (pressedKeys & 0x1080) != 0x0))) || ((this.player.health > 0 || this.lives > 0) && this.frame > 12))) {
            this.roundEnding = false;
            if (this.player.health <= 0 && this.lives == 0) {
                this.continueAvailable = false;
                this.endCutscene();
            }
            else {
                MainCanvas.setScreenState((byte)32);
                // The stats screen starts from frame 0 and the player returns to the normal form.
                this.player.characterId = 0;
                this.frame = 0;
            }
        }
    }
    
    /**
     * Reach test from fighter to fighter2. They must be within 4 pixels vertically. A target in
     * state 10 or higher only has to be less than 21 pixels away on x.
     */
    static boolean inRange(final Fighter fighter, final Fighter fighter2, final int n) {
        if (fighter != null && fighter2 != null) {
            final short n2 = (short)(fighter.x + ((fighter.facing == 0) ? 18 : 0));
            if (Math.abs(fighter.y - fighter2.y) > 4) {
                return false;
            }
            if (fighter2.state >= 10) {
                if (Math.abs(fighter.x - fighter2.x) < 21) {
                    return true;
                }
                return false;
            }
            else {
                // Otherwise the reach point is x + 18 when facing 0 and x when facing 1, and it
                // has to be within 9 pixels of the target's near edge. Facing 0 from x 50, the
                // reach point is 68 and targets at x 59 to 68 are hit. Facing 1 from x 50, targets
                // at x 32 to 41 are hit.
                int abs = 0;
                if (fighter.facing == 0) {
                    if (n2 < fighter2.x) {
                        return false;
                    }
                    abs = Math.abs(n2 - fighter2.x);
                }
                else {
                    if (n2 > fighter2.x + 18) {
                        return false;
                    }
                    abs = Math.abs(n2 - (fighter2.x + 18));
                }
                if (abs < 10) {
                    return true;
                }
                return false;
            }
        }
        else {
            return false;
        }
    }
    
    /**
     * Returns the first slot whose fighter has that name, or -2. Callers that index actors with
     * the result without checking depend on the name being present.
     */
    byte findActorIndex(final String s) {
        for (byte b = 0; b < this.actors.length; ++b) {
            if (this.actors[b] != null && this.actors[b].name.compareTo(s) == 0) {
                return b;
            }
        }
        return -2;
    }
    
    /**
     * Draws the HUD at the top of the screen: combo stars and meter, then, shifted 6 pixels down,
     * the player's health bar and portrait, the opponent's bar in fight mode and the life icons.
     */
    void drawHud(final Graphics g) {
        g.setClip(0, 0, 128, 128);
        this.hudIcons[4].drawFrame(g, 53, 0, 0, 0);
        for (int i = 0; i < 4; ++i) {
            if (this.player.comboIndex > i) {
                this.hudIcons[5].drawFrame(g, 54 + i * 5, 0, 0, 0);
            }
        }
        // The meter fill is comboMeter out of 14 scaled to 18 pixels. 7 gives 100 * 7 / 14 = 50,
        // then 50 * 18 / 100 = 9 pixels. A full meter blinks.
        final int meterWidth = 100 * this.comboMeter / 14 * 18 / 100;
        g.setColor(13421772);
        g.drawRect(54, 7, 19, 4);
        g.setColor(13369344);
        if (this.comboMeter < 14 || this.frame % 4 > 1) {
            g.fillRect(55, 8, meterWidth, 3);
        }
        // The translate moves the lower row down 6 pixels and is undone at the end of the method.
        g.translate(0, 6);
        this.hudIcons[6].drawFrame(g, 52, 6, 0, 0);
        this.hudIcons[1].drawFrame(g, 32, 12, 0, 0);
        // Health is scaled to 20 pixels and clipped from the right end of the bar, so it empties
        // from the left. 120 of 160 gives 75 percent, 15 pixels, and the clip starts at x 37.
        int healthWidth = 100 * this.player.health / this.player.maxHealth * 20 / 100;
        g.setClip(32 + (20 - healthWidth), 13, healthWidth, 128);
        // While the player is in state 9, or state 11 with knockbackTimer 1, a white box replaces
        // the bar.
        if (this.player.state != 9 && (this.player.state != 11 || this.player.knockbackTimer != 1)) {
            this.hudIcons[0].drawUnclipped(g, 32, 13, 0, 0);
        }
        else {
            g.setColor(16777215);
            g.fillRect(32, 13, 20, 5);
        }
        g.setClip(0, 0, 128, 128);
        g.setClip(0, 0, 128, 128);
        g.drawImage(this.heroImage, 21, 5, Graphics.TOP | Graphics.LEFT);
        // The opponent's bar uses the same scale but is clipped from x 76, so it empties from the
        // right. The opponent is also drawn mirrored as a portrait.
        if (this.player.opponent != null && this.autoPilot == 1) {
            this.hudIcons[1].drawFrame(g, 76, 12, 0, 0);
            g.setClip(76, 13, 100 * this.player.opponent.health / this.player.opponent.maxHealth * 20 / 100, 128);
            if (this.player.opponent.state != 9 && (this.player.opponent.state != 11 || this.player.opponent.knockbackTimer != 1)) {
                this.hudIcons[0].drawUnclipped(g, 76, 13, 0, 0);
            }
            else {
                g.setColor(16777215);
                g.fillRect(76, 13, 20, 5);
            }
            g.setClip(0, 0, 128, 128);
            this.player.opponent.drawPart(g, 88, 1, DirectGraphics.FLIP_HORIZONTAL, 0);
            g.setClip(0, 0, 128, 128);
        }
        // One icon per life. While finishing, the last one shows on only two frames of every four.
        for (int i = 0; i < this.lives; ++i) {
            if (!this.finishing || i != this.lives - 1 || this.frame % 4 <= 1) {
                this.hudIcons[7].drawFrame(g, 36 + i * 6, 2, 0, 0);
            }
        }
        g.translate(0, -6);
    }
    
    /**
     * Draws the five stat lines and a grade. The time and the combo time are ticks divided by 12
     * with an s added, and the combo time counts as 0 on level 0.
     */
    void drawStats(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        final int[] values = new int[5];
        values[0] = this.roundTicks / 12;
        values[1] = this.player.hitCount;
        values[2] = this.levelPickups;
        values[3] = 0;
        values[4] = ((this.levelIndex == 0) ? 0 : (this.comboTicks / 12));
        for (int i = 0; i < 5; ++i) {
            this.statLabels[i].paint(g, 5, 20 + 20 * i, 16776960);
            String value = new StringBuffer().append("").append(values[i]).toString();
            if (i == 0 || i == 4) {
                value = new StringBuffer().append(value).append("s").toString();
            }
            if (i != 3) {
                g.drawString(value, 100, 20 + 20 * i, Graphics.TOP | Graphics.LEFT);
            }
        }
        final char[] grades = { 'A', 'B', 'C', 'D', 'E' };
        byte grade = 4;
        // Par time in the same units as values[0], one entry per level index.
        final byte[] parTimes = { 75, 100, 100, 100, 45 };
        final byte par = parTimes[this.levelIndex];
        int timeScore;
        // Both branches compute 70 + par - time, and the score then adds the combo seconds. The
        // grade is the first threshold the score exceeds: above 80 is A, above 60 B, above 40 C,
        // above 20 D, and any lower score E. Example: par 100 with 90 seconds taken and 12 combo
        // seconds gives 70 + 10 + 12 = 92, an A.
        if (values[0] < par) {
            timeScore = 70 + (par - values[0]);
        }
        else {
            timeScore = 70 - (values[0] - par);
        }
        final int score = timeScore + values[4];
        final byte[] thresholds = { 80, 60, 40, 20, -50 };
        for (byte i = 0; i < 5; ++i) {
            if (score > thresholds[i]) {
                grade = i;
                break;
            }
        }
        String gradeText = new StringBuffer().append("").append(grades[grade]).toString();
        // The grade letter blinks on two frames of every four.
        if (this.frame % 4 < 2) {
            g.drawString(gradeText, 100, 80, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Builds level levelId from scratch. It resets the per-level flags, loads one background, rolls
     * the pickups, creates the player and the level's starting cast, and starts a wipe to the
     * level-name screen (31). busyDepth is raised meanwhile so paintScreen shows the loading text.
     * The finally block lowers it again even if loading throws.
     */
    void enterLevel(final int levelId) {
        ++this.busyDepth;
        try {
            System.gc();
            this.levelPickups = 0;
            this.inCutscene = false;
            this.canInteract = false;
            this.pendingPickup = -1;
            this.showArrow = false;
            this.finishing = false;
            this.roundEnding = false;
            this.toggled = false;
            // Level 4 reuses tile set 0 for both the background and the pickup layout.
            final int tileSet = (levelId < 4) ? levelId : 0;
            // All background slots are freed before the new image loads, so only one is held at a
            // time.
            for (int i = 0; i < 4; ++i) {
                this.backgrounds[i] = null;
            }
            System.gc();
            this.backgrounds[tileSet] = loadImage((new StringBuffer().append("tiles").append(tileSet + 1).toString()));
            this.comboMeter = 0;
            this.comboTimer = 0;
            this.levelIndex = (byte)levelId;
            this.ticks = 0;
            this.moveDir = 2;
            this.partner = null;
            // GameData.pickupSpots lists pickup positions as column,row pairs, so there is one slot
            // for every two entries.
            this.pickups = new short[GameData.pickupSpots[tileSet].length >> 1][];
            byte slot = 0;
            byte placed = 0;
            for (byte i = 0; i < GameData.pickupSpots[tileSet].length; i += 2) {
                // Each position becomes an active pickup (kind 1) on a coin flip, but only while
                // pickupsTaken plus the pickups placed so far in this level is below 11. The others
                // are created as kind 3, which is never drawn or collected. Masking with 0xFFFFFF
                // keeps the random value non-negative before the modulo.
                if (this.pickupsTaken + placed < 11 && (this.random.nextInt() & 0xFFFFFF) % 2 == 0) {
                    this.pickups[slot++] = this.makePickup((byte)1, GameData.pickupSpots[tileSet][i], GameData.pickupSpots[tileSet][i + 1]);
                    ++placed;
                }
                else {
                    this.pickups[slot++] = this.makePickup((byte)3, GameData.pickupSpots[tileSet][i], GameData.pickupSpots[tileSet][i + 1]);
                }
            }
            System.gc();
            this.actors = new Fighter[4];
            // Health carries over between levels: a living player starts the next level with a
            // quarter more, up to 160. 100 becomes 125, and 140 becomes 160. Level 0 and a dead
            // player start at 160.
            short maxHealth = 160;
            if (levelId != 0 && this.player != null && this.player.health > 0) {
                maxHealth = (short)(this.player.health + this.player.health / 4);
                if (maxHealth > 160) {
                    maxHealth = 160;
                }
            }
            // A new player object is always created. The old one only supplies the carried health
            // above.
            this.player = new Fighter(this, (short)7, (short)46, (byte)0, "P1", (byte)0, (byte)0, (byte)4, (short)160, (byte)0);
            this.player.health = maxHealth;
            // Each level's opening cast. The tutorial and level 4 pair the player with TYLER as
            // opponent. Level 1 adds enemy #1 aimed at the player. Levels 2 and 3 walk the player
            // in from x -40, with BOB or enemy #5.
            switch (levelId) {
                case 0: {
                    this.partner = new Fighter(this, (short)145, (short)46, (byte)1, "TYLER", (byte)1, (byte)1, (byte)4, (short)160, (byte)0);
                    this.player.opponent = this.partner;
                    this.partner.opponent = this.player;
                    this.actors[0] = this.partner;
                    this.actors[1] = this.player;
                    break;
                }
                case 1: {
                    this.partner = new Fighter(this, (short)36, (short)68, (byte)1, "TYLER", (byte)1, (byte)1, (byte)8, (short)160, (byte)0);
                    final Fighter fighter = new Fighter(this, (short)127, (short)46, (byte)1, "#1", (byte)1, (byte)0, (byte)8, (short)160, (byte)2);
                    fighter.opponent = this.player;
                    this.actors[0] = fighter;
                    this.actors[1] = this.player;
                    this.actors[2] = this.partner;
                    break;
                }
                case 2: {
                    this.partner = new Fighter(this, (short)36, (short)68, (byte)1, "BOB", (byte)1, (byte)2, (byte)8, (short)160, (byte)0);
                    this.actors[0] = this.player;
                    this.actors[1] = this.partner;
                    this.player.x = -40;
                    this.player.walkTo(10, 64, true);
                    break;
                }
                case 3: {
                    final Fighter fighter2 = new Fighter(this, (short)36, (short)68, (byte)1, "#5", (byte)1, (byte)0, (byte)8, (short)160, (byte)3);
                    this.actors[0] = this.player;
                    this.actors[1] = fighter2;
                    this.player.opponent = fighter2;
                    fighter2.opponent = this.player;
                    this.player.x = -40;
                    this.player.walkTo(10, 64, true);
                    break;
                }
                case 4: {
                    this.partner = new Fighter(this, (short)(this.player.x + 36), (short)46, (byte)1, "TYLER", (byte)1, (byte)1, (byte)4, (short)160, (byte)0);
                    this.setActorStyle(this.partner, 5);
                    // setActorStyle sets health to the style's maximum, and the level 4 partner
                    // then gets 160 more on top of it.
                    this.partner.health += 160;
                    this.player.opponent = this.partner;
                    this.partner.opponent = this.player;
                    this.actors[0] = this.partner;
                    this.actors[1] = this.player;
                    break;
                }
            }
            // The wipe goes to the level-name screen. stage, frame and the counters are reset
            // after it, and loadGame overwrites them again after calling this method.
            this.startTransition((byte)31);
            this.stage = 0;
            this.frame = 0;
            this.scrollX = 0;
            this.scrollY = 0;
            this.roundTicks = 0;
            this.comboTicks = 0;
        }
        finally {
            --this.busyDepth;
        }
    }
    
    /**
     * Opening part of level 4. Dialogs from 45 on advance on a 0x10 press. Stage 5 starts a
     * fight with the partner, and stage 6 waits for the partner's knockout. Stage 8 deletes the
     * save, marks the tutorial as seen and hands over to updateEnding by setting inCutscene and
     * zeroing stage and frame.
     */
    void updateLevel4(final int heldKeys, final int pressedKeys) {
        // partner is null after a load, so it is found again by name.
        if (this.partner == null) {
            this.partner = this.actors[this.findActorIndex("TYLER")];
        }
        // Dialog 45 comes after 24 frames. Stages 1 to 4 step through 46 to 49. Stage 5 starts the
        // fight on a press, stage 6 shows 50 after the knockout, and stage 7 shows 51 on a press.
        switch (this.stage) {
            case 0: {
                if (this.frame > 24) {
                    this.setDialog(45);
                    ++this.stage;
                    break;
                }
                if (this.player.state != 14) {
                    this.player.setState(14);
                    break;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 7: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 5: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.partner.holdFlag = true;
                    this.player.setState(0);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 6: {
                if (this.partner.health <= 0 && this.partner.state == 11) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 8: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.deleteSave();
                    this.tutorialSeen = true;
                    this.saveSettings();
                    this.inCutscene = true;
                    this.partner.holdFlag = false;
                    this.player.setState(14);
                    // The partner walks to screen x 43, and updateEnding waits for that arrival.
                    this.partner.walkTo(43 + this.scrollX, 46, true);
                    this.frame = 0;
                    this.stage = 0;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * The closing cutscene. The scripts wait for state 7 after each walkTo, so each stage waits
     * for a walk to end before the next placement.
     */
    void updateEnding(final int heldKeys, final int pressedKeys) {
        if (this.partner == null) {
            this.partner = this.actors[this.findActorIndex("TYLER")];
        }
        switch (this.stage) {
            case 0: {
                // The partner is placed exactly at screen x 43, both opponent links are cut and
                // the player walks to screen x 64.
                if (this.partner.state == 7) {
                    this.partner.x = (short)(43 + this.scrollX);
                    this.partner.y = 46;
                    this.partner.setState(0);
                    this.player.opponent = null;
                    this.partner.opponent = null;
                    this.player.walkTo(64 + this.scrollX, 64, true);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 1: {
                // On arrival the two face each other and the player holds state 14 on the
                // partner's row.
                if (this.player.state == 7) {
                    this.player.facing = 1;
                    this.partner.facing = 0;
                    this.player.setState(14);
                    this.player.x = (short)(64 + this.scrollX);
                    this.player.y = this.partner.y;
                }
                else if (this.player.state != 6 && this.player.state != 14) {
                    this.player.walkTo(64 + this.scrollX, 46, true);
                }
                // Once both are settled and 75 frames have passed, the two start closing in.
                if (this.player.state == 14 && this.partner.state == 0 && this.frame > 75) {
                    ++this.stage;
                    break;
                }
                break;
            }
            case 2: {
                // Each tick moves them one pixel toward each other. From 21 pixels apart, after 11
                // ticks the player is one pixel left of the partner and this stage ends.
                if (this.player.x > this.partner.x) {
                    ++this.partner.x;
                    --this.player.x;
                    break;
                }
                this.player.facing = 0;
                this.partner.facing = 0;
                ++this.stage;
                break;
            }
            case 3: {
                // Both stand on the same row, and sortActors keeps array order for equal y, so
                // swapping the first two slots every tick alternates which of the two is drawn on
                // top.
                final Fighter fighter3 = this.actors[1];
                this.actors[1] = this.actors[0];
                this.actors[0] = fighter3;
                // A key or frame 192 ends the scene. frame jumps to 200, so stage 4 waits about 15
                // more frames before the credits.
                if (pressedKeys != 0 || this.frame > 192) {
                    this.frame = 200;
                    this.removeActor("TYLER");
                    ++this.stage;
                    break;
                }
                break;
            }
            case 4: {
                if (this.frame > 215) {
                    // Once the wipe starts the screen leaves state 27, so tick stops calling this
                    // and the transition starts only once.
                    this.startTransition((byte)35);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Level 3 script: an opening dialog, then three fights in a row against #5, #6 and #7, each
     * walking off after the knockout, then BARMAN's closing dialog, which leads into level 4.
     */
    void updateLevel3(final int heldKeys, final int pressedKeys) {
        Fighter opponent = this.player.opponent;
        switch (this.stage) {
            case 0: {
                // After a load the player's opponent can be missing, so #5 is looked up by name.
                if (opponent == null) {
                    final Fighter opponent2 = this.actors[this.findActorIndex("#5")];
                    this.player.opponent = opponent2;
                }
                // Waits for the walk-in started by enterLevel to end, then shows dialog 36.
                if (this.player.state == 7) {
                    this.setDialog(36);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 1:
            case 2: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 3: {
                if ((pressedKeys & 0x10) != 0x0) {
                    if (opponent == null) {
                        opponent = this.actors[this.findActorIndex("#5")];
                    }
                    this.player.setState(0);
                    opponent.holdFlag = true;
                    this.setActorStyle(opponent, 4);
                    this.player.opponent = opponent;
                    opponent.opponent = this.player;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 4:
            case 8:
            case 11: {
                // The same knockout check serves all three fights: the player holds state 14 and
                // the 24-frame wait begins.
                if (opponent.health <= 0 && opponent.state == 11) {
                    this.player.setState(14);
                    this.frame = 0;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 5:
            case 9:
            case 12: {
                // After the wait the loser walks off to the left and the links are cut.
                if (this.frame > 24) {
                    opponent.holdFlag = false;
                    opponent.walkTo(-29, 46, true);
                    opponent.opponent = null;
                    this.player.opponent = null;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 6: {
                // Once #5 has walked off, #6 takes its slot 128 pixels right of the player and
                // walks in. setActorStyle replaces the maxHealth passed to the constructor.
                byte b = this.findActorIndex("#5");
                if (this.actors[b].state == 7) {
                    this.actors[b] = null;
                    this.player.opponent = null;
                    System.gc();
                    final Fighter fighter4 = new Fighter(this, (short)(this.player.x + 128), this.player.y, (byte)1, "#6", (byte)1, (byte)0, (byte)8, (short)(-88), (byte)2);
                    this.setActorStyle(fighter4, 4);
                    this.actors[b] = fighter4;
                    fighter4.holdFlag = true;
                    fighter4.walkTo(this.player.x, this.player.y, true);
                    this.player.setState(0);
                    this.player.opponent = fighter4;
                    fighter4.opponent = this.player;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 7: {
                // #6's fight starts when it comes within 50 pixels of the player.
                if (Math.abs(this.player.x - opponent.x) < 50) {
                    opponent.holdFlag = true;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 10: {
                byte b = this.findActorIndex("#6");
                if (this.actors[b].state == 7) {
                    this.actors[b] = null;
                    System.gc();
                    // #7 comes from the left, stopping 29 pixels short of the player, and the
                    // fight is on at once.
                    final Fighter fighter4 = new Fighter(this, (short)(this.player.x - 128), this.player.y, (byte)0, "#7", (byte)1, (byte)0, (byte)8, (short)(-86), (byte)1);
                    this.setActorStyle(fighter4, 4);
                    this.actors[b] = fighter4;
                    fighter4.holdFlag = true;
                    this.player.opponent = fighter4;
                    fighter4.opponent = this.player;
                    fighter4.walkTo(this.player.x - 29, this.player.y, true);
                    this.player.setState(0);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 13: {
                byte b = this.findActorIndex("#7");
                if (this.actors[b].state == 7) {
                    this.actors[b] = null;
                    System.gc();
                    // BARMAN is not set to fight. The player holds state 14 while it walks in, and
                    // its arrival opens the last dialogs.
                    final Fighter fighter4 = new Fighter(this, (short)(this.player.x - 128), this.player.y, (byte)0, "BARMAN", (byte)1, (byte)0, (byte)8, (short)160, (byte)3);
                    this.actors[b] = fighter4;
                    fighter4.holdFlag = false;
                    this.player.opponent = fighter4;
                    fighter4.walkTo(this.player.x - 21, this.player.y, true);
                    this.player.setState(14);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 14: {
                if (opponent.state == 7) {
                    opponent.setState(0);
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 20: {
                if ((pressedKeys & 0x10) != 0x0) {
                    // The last press of the level goes straight to level 4, without a stats
                    // screen.
                    this.enterLevel(4);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Level 2 script: dialogs with BOB, who then leaves, two enemy fights with an arrow prompting
     * the player to scroll, BOB's return, a fight against him and the round end.
     */
    void updateLevel2(final int heldKeys, final int pressedKeys) {
        final Fighter opponent = this.player.opponent;
        switch (this.stage) {
            case 0: {
                // Until the walk ends, the player keeps being sent to (7, 46), then dialog 26
                // opens.
                if (this.player.state != 6 && this.player.state != 7) {
                    this.player.walkTo(7, 46, true);
                    break;
                }
                if (this.player.state == 7) {
                    this.partner = this.actors[this.findActorIndex("BOB")];
                    this.setDialog(26);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 1:
            case 2: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 3: {
                if ((pressedKeys & 0x10) != 0x0) {
                    if (this.partner == null) {
                        this.partner = this.actors[this.findActorIndex("BOB")];
                    }
                    this.partner.facing = 0;
                    // BOB walks 92 pixels past the player, and the next stage waits for that walk
                    // to end.
                    this.partner.walkTo(this.player.x + 92, this.partner.y, true);
                    this.player.setState(14);
                    this.partner.opponent = null;
                    this.player.opponent = null;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 4: {
                this.partner = this.actors[this.findActorIndex("BOB")];
                if (this.partner.state == 7) {
                    final byte b = this.findActorIndex("BOB");
                    this.actors[b] = null;
                    this.partner = null;
                    System.gc();
                    // BOB's slot is reused for enemy #3 far to the right. The arrow stays on until
                    // the camera moves.
                    final Fighter fighter = new Fighter(this, (short)174, (short)46, (byte)1, "#3", (byte)1, (byte)0, (byte)8, (short)160, (byte)3);
                    this.actors[b] = fighter;
                    fighter.opponent = this.player;
                    this.player.opponent = fighter;
                    fighter.holdFlag = false;
                    ++this.stage;
                    this.showArrow = true;
                    this.player.setState(0);
                    break;
                }
                break;
            }
            case 5: {
                if (this.scrollX > 0) {
                    this.showArrow = false;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 6: {
                // The fight starts when #3 comes within 114 pixels.
                if (Math.abs(this.player.x - this.player.opponent.x) < 114) {
                    this.player.opponent.holdFlag = true;
                    this.setActorStyle(opponent, 3);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 7:
            case 14:
            case 21: {
                if (opponent.health <= 0 && opponent.state == 11) {
                    this.player.setState(14);
                    this.frame = 0;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 8:
            case 15: {
                if (this.frame > 24) {
                    opponent.holdFlag = false;
                    opponent.walkTo(-29, 46, true);
                    this.player.opponent = null;
                    opponent.opponent = null;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 9: {
                final byte b = this.findActorIndex("#3");
                if (this.actors[b].state == 7) {
                    short n3;
                    if (this.scrollX < 46) {
                        n3 = (short)(this.scrollX + 128);
                    }
                    else {
                        n3 = 7;
                    }
                    final Fighter fighter2 = new Fighter(this, n3, (short)64, (byte)1, "#4", (byte)1, (byte)0, (byte)8, (short)160, (byte)3);
                    this.player.opponent = fighter2;
                    fighter2.opponent = this.player;
                    fighter2.holdFlag = false;
                    this.actors[b] = fighter2;
                    fighter2.health = 160;
                    // #4 is placed 92 pixels right of the player, which overrides the x passed to
                    // the constructor.
                    fighter2.x = (short)(this.player.x + 92);
                    fighter2.facing = (fighter2.x > this.player.x) ? (byte)1 : (byte)0;
                    fighter2.holdFlag = true;
                    this.player.setState(0);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 10: {
                // Within 36 pixels, a dialog opens before the fight.
                if (Math.abs(this.player.x - this.player.opponent.x) < 36) {
                    this.setDialog(++this.dialogIndex);
                    opponent.holdFlag = false;
                    opponent.setState(0);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 11:
            case 12: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 13: {
                if ((pressedKeys & 0x10) != 0x0) {
                    opponent.holdFlag = true;
                    this.setActorStyle(opponent, 3);
                    this.player.setState(0);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 16: {
                byte b = this.findActorIndex("#4");
                if (this.actors[b].state == 7) {
                    // BOB comes back in #4's slot from 128 pixels right of the player and stops 29
                    // pixels short of them.
                    final Fighter fighter3 = new Fighter(this, (short)(this.player.x + 128), (short)46, (byte)1, "BOB", (byte)1, (byte)2, (byte)8, (short)160, (byte)0);
                    this.player.opponent = fighter3;
                    fighter3.opponent = this.player;
                    fighter3.holdFlag = false;
                    this.actors[b] = fighter3;
                    fighter3.health = 160;
                    fighter3.facing = 1;
                    fighter3.walkTo(this.player.x + 29, this.player.y, true);
                    this.player.setState(14);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 17: {
                if (opponent.state == 7) {
                    this.setDialog(++this.dialogIndex);
                    opponent.setState(0);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 18:
            case 19: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 20: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.player.setState(0);
                    opponent.setState(0);
                    opponent.holdFlag = true;
                    // The final fight uses style 4 and turns off throwing for BOB.
                    this.setActorStyle(opponent, 4);
                    opponent.canThrow = false;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 22: {
                // The play time is taken at the knockout, so the closing dialog does not count
                // toward it.
                this.roundTicks = this.ticks;
                this.setDialog(++this.dialogIndex);
                ++this.stage;
                break;
            }
            case 23: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.frame = 0;
                    ++this.stage;
                    this.roundEnding = true;
                    System.out.println("setting end of round for level 3");
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Level 1 script: optional lessons with TYLER, then TYLER leaves, and three fights against #1,
     * #2 and ANGELFACE, the last framed by dialogs 22 to 25.
     */
    void updateLevel1(final int heldKeys, final int pressedKeys) {
        final Fighter opponent = this.player.opponent;
        if (this.partner == null) {
            final byte actorIndex = this.findActorIndex("TYLER");
            if (actorIndex != -2) {
                this.partner = this.actors[actorIndex];
            }
        }
        switch (this.stage) {
            case 0: {
                if (this.frame > 24) {
                    this.player.setState(8);
                    this.setDialog(18);
                    // Until the game has been finished once, the lessons at stages 50 to 54 run
                    // first and then return to stage 1.
                    this.stage = (this.tutorialSeen ? 1 : 50);
                    break;
                }
                this.player.setState(14);
                break;
            }
            case 1: {
                // The press counts only when the partner is not already walking (state 6).
                if ((pressedKeys & 0x10) != 0x0 && this.partner.state != 6) {
                    this.player.setState(14);
                    this.partner.walkTo(-29, 68, true);
                    this.partner.opponent = null;
                    this.player.opponent = null;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 2: {
                if (this.partner.state == 7) {
                    this.partner = null;
                    this.player.opponent = null;
                    this.removeActor("TYLER");
                    // #1, placed by enterLevel, walks to 40 pixels right of the player, and stage
                    // 3 waits for the arrival.
                    this.actors[this.findActorIndex("#1")].walkTo(this.player.x + 40, this.player.y, true);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 3: {
                final byte b = this.findActorIndex("#1");
                final Fighter opponent2 = this.actors[b];
                if (opponent2.state == 7) {
                    opponent2.setState(0);
                    this.player.opponent = opponent2;
                    this.player.setState(0);
                    opponent2.holdFlag = true;
                    this.setActorStyle(opponent2, 2);
                    opponent2.phase =  3;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 4: {
                if (opponent.health <= 0 && opponent.state == 11) {
                    this.player.setState(14);
                    this.frame = 0;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 5: {
                if (this.frame > 18) {
                    opponent.holdFlag = false;
                    opponent.walkTo(-29, 46, true);
                    this.player.opponent = null;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 6: {
                final byte b = this.findActorIndex("#1");
                if (this.actors[b].state == 7) {
                    final Fighter fighter = new Fighter(this, (short)128, (short)64, (byte)1, "#2", (byte)1, (byte)0, (byte)8, (short)160, (byte)3);
                    this.setActorStyle(fighter, 2);
                    this.player.opponent = fighter;
                    fighter.opponent = this.player;
                    fighter.holdFlag = true;
                    this.actors[b] = fighter;
                    fighter.x = (short)(this.player.x + 92);
                    fighter.facing = 1;
                    fighter.setState(0);
                    fighter.walkTo(this.player.x + 29, this.player.y, true);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 7: {
                if (opponent.state == 7) {
                    opponent.setState(0);
                    this.player.opponent = opponent;
                    this.player.setState(0);
                    opponent.holdFlag = true;
                    this.setActorStyle(opponent, 3);
                    opponent.phase =  0;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 8: {
                if (opponent.health <= 0 && opponent.state == 11) {
                    this.player.setState(14);
                    this.frame = 0;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 9: {
                if (this.frame > 24) {
                    opponent.holdFlag = false;
                    // #2 walks off down and to the left, 92 pixels behind the player and 14 pixels
                    // lower.
                    opponent.walkTo(this.player.x - 92, opponent.y + 14, true);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 10: {
                final byte b = this.findActorIndex("#2");
                if (this.actors[b].state == 7) {
                    this.player.opponent = null;
                    final Fighter fighter = new Fighter(this, (short)(this.player.x + 92), (short)46, (byte)1, "ANGELFACE", (byte)1, (byte)0, (byte)8, (short)160, (byte)1);
                    this.setActorStyle(fighter, 3);
                    this.player.opponent = fighter;
                    fighter.opponent = this.player;
                    fighter.holdFlag = false;
                    this.actors[b] = fighter;
                    fighter.x = (short)(this.player.x + 92);
                    fighter.facing = 1;
                    fighter.walkTo(this.player.x + 29, this.player.y, true);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 11: {
                if (opponent.state == 7) {
                    this.setDialog(22);
                    opponent.setState(0);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 12:
            case 15: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 13: {
                if ((pressedKeys & 0x10) != 0x0) {
                    opponent.holdFlag = true;
                    this.player.setState(0);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 14: {
                if (opponent.health <= 0 && opponent.state == 11) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                    break;
                }
                break;
            }
            case 16: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.frame = 0;
                    this.player.setState(14);
                    this.roundEnding = true;
                    this.roundTicks = this.ticks;
                    // Stage 20 has no case, so the script sits idle while updateState ends the
                    // round.
                    this.stage = 20;
                    break;
                }
                break;
            }
            case 50: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.setDialog(++this.dialogIndex);
                    this.player.opponent = this.partner;
                    this.partner.opponent = this.player;
                    ++this.stage;
                    break;
                }
                break;
            }
            case 51: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.player.setState(0);
                    ++this.stage;
                    this.frame = 0;
                    break;
                }
                break;
            }
            case 52: {
                // During a lesson both sparring fighters are kept at full health. A landed action
                // 7 (partner in state 9) passes, while 96 frames or a different attack repeats the
                // dialog and goes back to stage 51.
                this.partner.health = this.partner.maxHealth;
                final Fighter fighter2 = this.actors[this.findActorIndex("#1")];
                fighter2.health = fighter2.maxHealth;
                if (this.player.state == 3 && this.player.action == 7 && this.partner.state == 9) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                    break;
                }
                if (this.frame > 96 || (this.player.state == 3 && this.player.action != 7)) {
                    this.setDialog(this.dialogIndex);
                    this.stage = 51;
                    break;
                }
                break;
            }
            case 53: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.player.setState(0);
                    ++this.stage;
                    this.frame = 0;
                    break;
                }
                break;
            }
            case 54: {
                // The second lesson asks for action 5 within 192 frames. Passing shows the next
                // dialog and joins the main script at stage 1.
                this.partner.health = this.partner.maxHealth;
                final Fighter fighter2 = this.actors[this.findActorIndex("#1")];
                fighter2.health = fighter2.maxHealth;
                if (this.player.state == 3 && this.player.action == 5 && this.partner.state == 9) {
                    this.setDialog(++this.dialogIndex);
                    this.stage = 1;
                    break;
                }
                if (this.frame > 192 || (this.player.state == 3 && this.player.action != 5)) {
                    this.setDialog(this.dialogIndex);
                    this.stage = 53;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Level 0 script. Stages advance on 0x10 presses or when the player performs the move being
     * taught. A failed or timed-out attempt shows the current dialog again and repeats the stage.
     */
    void updateTutorial(final int heldKeys, final int pressedKeys) {
        if (this.partner == null) {
            final byte actorIndex = this.findActorIndex("TYLER");
            this.partner = (actorIndex >= 0) ? this.actors[actorIndex] : null;
        }
        // Nobody can be hurt during the first lessons
        if (this.stage < 13) {
            // Before stage 13 the skip is offered from stage 1 on, when the tutorial was seen or
            // skipUnlocked is set.
            this.canInteract = (this.tutorialSeen || this.skipUnlocked) && this.stage != 0;
            this.player.health = this.player.maxHealth;
            this.partner.health = this.partner.maxHealth;
        }
        else if (this.stage < 27) {
            this.canInteract = false;
        }
        switch (this.stage) {
            case 0: {
                // The arrow points right until x 100, and the first dialog opens at x 108.
                this.showArrow = this.player.x < 100;
                if (this.player.x >= 108) {
                    this.player.setState(8);
                    this.setDialog(0);
                    ++this.stage;
                }
                break;
            }
            case 1: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.player.setState(0);
                    ++this.stage;
                }
                break;
            }
            case 2: {
                // Waits until the partner is in state 9, 10 or 12, then shows dialog 1.
                if (this.partner.state != 9 && this.partner.state != 10 && this.partner.state != 12) {
                    break;
                }
                this.setDialog(1);
                ++this.stage;
                this.partner.setState(0);
                break;
            }
            case 3:
            case 4:
            case 5: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                }
                break;
            }
            // While the retry dialog is up the player is in state 8, and a 0x10 press restarts the
            // attempt with frame at 0. Otherwise an idle partner attacks with action 2. The player
            // passes by being in state 4 with knockbackTimer set, and after 60 frames the dialog
            // repeats.
            case 6: {
                if (this.player.state == 8) {
                    if ((pressedKeys & 0x10) != 0x0) {
                        this.frame = 0;
                        this.player.setState(0);
                    }
                    break;
                }
                if (this.partner.state == 0) {
                    this.partner.defaultAction = 2;
                    this.partner.decideAction();
                }
                if (this.player.state == 4 && this.player.knockbackTimer != 0) {
                    this.partner.setState(0);
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                    break;
                }
                if (this.frame > 60 && this.partner.state < 10) {
                    this.setDialog(this.dialogIndex);
                    this.partner.setState(0);
                }
                break;
            }
            case 7: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.player.setState(0);
                    ++this.stage;
                }
                break;
            }
            case 8: {
                if (this.partner.state == 0) {
                    // The same lesson against action 6, with no time limit.
                    this.partner.defaultAction = 6;
                    this.partner.decideAction();
                }
                if (this.player.state == 4 && this.player.knockbackTimer != 0) {
                    this.partner.setState(0);
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                }
                break;
            }
            case 9: {
                if ((pressedKeys & 0x10) != 0x0) {
                    // On a press, the partner steps 21 pixels away from the player if closer than
                    // 43 and not at the field's edge, and stage 60 waits for that step.
                    if (this.partner.x > this.player.x) {
                        if (this.partner.x < 239 && this.partner.x - this.player.x < 43) {
                            this.partner.walkTo(this.partner.x + 21, this.partner.y, true);
                        }
                    }
                    else if (this.partner.x > 21 && this.player.x - this.partner.x < 43) {
                        this.partner.walkTo(this.partner.x - 21, this.partner.y, true);
                    }
                    this.frame = 0;
                    this.stage = 60;
                }
                break;
            }
            case 10: {
                // Passes when the partner is in state 12 during the player's action 14. After 96
                // frames without it, the lesson goes back to stage 9.
                if (this.partner.state == 12 && this.player.action == 14) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                    break;
                }
                if (this.frame > 96 && this.player.action != 14) {
                    this.setDialog(this.dialogIndex);
                    this.frame = 0;
                    this.stage = 9;
                }
                break;
            }
            case 11: {
                // From stage 11 to 15 (and 50 to 52), the partner's stunTimer is set to 2 on every
                // tick.
                this.partner.stunTimer = 2;
                if ((pressedKeys & 0x10) != 0x0) {
                    this.player.setState(0);
                    ++this.stage;
                }
                break;
            }
            case 12: {
                this.partner.stunTimer = 2;
                if (this.player.state == 5) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                }
                break;
            }
            case 13: {
                this.partner.stunTimer = 2;
                if ((pressedKeys & 0x10) != 0x0) {
                    this.player.setState(5);
                    ++this.stage;
                }
                break;
            }
            case 14:
            case 50:
            case 51: {
                this.partner.stunTimer = 2;
                // Three successes are needed: stage 14 goes to 50, then 51, then 52, and stage 52
                // shows the next dialog and continues at 15.
                if (this.player.state == 3 && this.player.action == 9 && this.player.sequenceIndex2 > 1) {
                    this.stage = (this.stage == 14) ? 50 : this.stage + 1;
                }
                break;
            }
            case 15: {
                this.partner.stunTimer = 2;
                if ((pressedKeys & 0x10) != 0x0) {
                    this.partner.setState(0);
                    this.player.setState(0);
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                }
                break;
            }
            case 16: {
                // Goes on after a 0x10 press or when update's skip set bonusTimer to 100. The
                // timer is cleared so the skip counts only once.
                if ((pressedKeys & 0x10) == 0x0 && this.bonusTimer != 100) {
                    break;
                }
                this.bonusTimer = 0;
                // Enemy #1 appears 128 pixels left of the player and walks to 29 pixels short. The
                // partner steps 21 pixels down and turns.
                final Fighter fighter = new Fighter(this, (short)(this.player.x - 128), (short)46, (byte)0, "#1", (byte)1, (byte)0, (byte)8, (short)160, (byte)3);
                this.actors[2] = fighter;
                fighter.holdFlag = false;
                fighter.walkTo(this.player.x - 29, this.player.y, true);
                fighter.opponent = null;
                this.player.setState(14);
                this.partner.walkTo(this.partner.x, this.partner.y + 21, true);
                this.partner.opponent = null;
                this.partner.facing = 1;
                this.skipUnlocked = true;
                ++this.stage;
                break;
            }
            case 17: {
                // The partner's arrival and #1's arrival are checked separately, and the dialog
                // follows #1.
                if (this.partner.state == 7) {
                    this.player.facing = 1;
                    this.player.opponent = null;
                    this.partner.setState(0);
                }
                final byte b = this.findActorIndex("#1");
                final Fighter fighter = this.actors[b];
                if (fighter.state == 7) {
                    fighter.setState(0);
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                }
                break;
            }
            case 18: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.partner.facing = 0;
                    this.partner.opponent = null;
                    this.player.opponent = null;
                    // The partner walks 128 pixels off to the right, and stage 19 waits for that.
                    this.partner.walkTo(this.player.x + 128, this.partner.y, true);
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                }
                break;
            }
            case 19: {
                if (this.player.state == 8) {
                    if ((pressedKeys & 0x10) != 0x0) {
                        this.player.setState(14);
                    }
                    break;
                }
                if (this.partner.state == 7) {
                    this.partner = null;
                    // When TYLER has left, the first real fight starts against #1 with style 0.
                    this.removeActor("TYLER");
                    final byte b = this.findActorIndex("#1");
                    final Fighter fighter = this.actors[b];
                    fighter.opponent = this.player;
                    this.player.opponent = fighter;
                    this.player.setState(0);
                    fighter.holdFlag = true;
                    fighter.setState(0);
                    this.setActorStyle(fighter, 0);
                    ++this.stage;
                }
                break;
            }
            case 20: {
                // Knockout of #1: the player holds state 14 and the 24-frame wait starts. Stages
                // 24 and 25 do the same for #2.
                if (this.player.opponent.health <= 0 && this.player.opponent.state == 11) {
                    this.frame = 0;
                    ++this.stage;
                    this.player.opponent.holdFlag = false;
                    this.player.setState(14);
                }
                break;
            }
            case 21: {
                if (this.frame > 24) {
                    this.player.opponent.facing = 1;
                    this.player.opponent.walkTo(this.player.x - 128, this.player.y, true);
                    ++this.stage;
                }
                break;
            }
            case 22: {
                if (this.player.opponent.state == 7) {
                    // #1's slot is reused for #2, which comes from 128 pixels right with style 1
                    // and starts held.
                    final int slot = this.removeActor("#1");
                    final Fighter fighter = new Fighter(this, (short)(this.player.x + 128), this.player.y, (byte)1, "#2", (byte)1, (byte)0, (byte)8, (short)160, (byte)2);
                    this.setActorStyle(fighter, 1);
                    this.actors[slot] = fighter;
                    fighter.holdFlag = true;
                    this.player.setState(0);
                    this.player.opponent = fighter;
                    fighter.opponent = this.player;
                    ++this.stage;
                }
                break;
            }
            case 23: {
                if (this.player.opponent.state == 7) {
                    this.player.setState(0);
                    ++this.stage;
                }
                break;
            }
            case 24: {
                if (this.player.opponent.health <= 0 && this.player.opponent.state == 11) {
                    this.frame = 0;
                    this.player.opponent.holdFlag = false;
                    ++this.stage;
                    this.player.setState(14);
                }
                break;
            }
            case 25: {
                if (this.frame > 24) {
                    this.player.opponent.facing = 1;
                    this.player.opponent.walkTo(this.player.x - 128, this.player.y, true);
                    if (this.player.opponent != null) {
                        this.player.opponent.opponent = null;
                        this.player.opponent = null;
                    }
                    ++this.stage;
                }
                break;
            }
            case 26: {
                if (this.actors[this.findActorIndex("#2")].state == 7) {
                    final int slot = this.removeActor("#2");
                    // TYLER returns in #2's slot as the sparring opponent and walks to 40 pixels
                    // right of the player.
                    this.partner = new Fighter(this, (short)(this.player.x + 128), this.player.y, (byte)1, "TYLER", (byte)1, (byte)1, (byte)4, (short)160, (byte)0);
                    this.setActorStyle(this.partner, 1);
                    this.partner.holdFlag = false;
                    this.player.opponent = this.partner;
                    this.partner.opponent = this.player;
                    this.actors[slot] = this.partner;
                    this.partner.walkTo(this.player.x + 40, this.player.y, true);
                    ++this.stage;
                }
                break;
            }
            case 27: {
                if (this.partner.state == 7) {
                    this.partner.setState(0);
                    this.setDialog(++this.dialogIndex);
                    // From here the skip is offered again, when the tutorial was seen or
                    // skipUnlocked is set.
                    this.canInteract = this.tutorialSeen || this.skipUnlocked;
                    ++this.stage;
                }
                break;
            }
            case 28: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.frame = 0;
                    this.partner.holdFlag = true;
                    this.player.setState(0);
                    ++this.stage;
                }
                break;
            }
            case 29: {
                // A 192-frame free spar. The partner cannot lose health.
                this.partner.health = this.partner.maxHealth;
                if (this.frame > 192) {
                    this.player.setState(14);
                    this.partner.setState(0);
                    this.partner.holdFlag = false;
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                }
                break;
            }
            case 30: {
                this.partner.health = this.partner.maxHealth;
                if ((pressedKeys & 0x10) != 0x0) {
                    this.player.setState(0);
                    ++this.stage;
                    this.frame = 0;
                }
                break;
            }
            case 31: {
                this.partner.health = this.partner.maxHealth;
                // Passes when the partner is in state 12 during the player's action 2 while
                // idleTimer is counting. After 96 frames, the lesson goes back one stage to the
                // dialog.
                if (this.partner.state == 12 && this.player.action == 2 && this.player.idleTimer > 0) {
                    ++this.stage;
                    this.frame = 0;
                    break;
                }
                if (this.frame > 96) {
                    this.setDialog(this.dialogIndex);
                    --this.stage;
                }
                break;
            }
            case 32: {
                if (this.frame > 12) {
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                }
                break;
            }
            case 33: {
                // The final fight cannot be skipped.
                this.canInteract = false;
                if ((pressedKeys & 0x10) != 0x0) {
                    this.partner.setState(0);
                    this.partner.holdFlag = true;
                    this.player.setState(0);
                    ++this.stage;
                }
                break;
            }
            case 34: {
                if (this.partner.state == 11 && this.partner.health <= 0) {
                    // roundTicks is taken again on the next press, so the stats time includes the
                    // first closing dialog.
                    this.roundTicks = this.ticks;
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                }
                break;
            }
            case 35: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.roundTicks = this.ticks;
                    this.setDialog(++this.dialogIndex);
                    ++this.stage;
                }
                break;
            }
            case 36: {
                if ((pressedKeys & 0x10) != 0x0) {
                    this.roundEnding = true;
                    this.frame = 0;
                    ++this.stage;
                }
                break;
            }
            case 52: {
                this.partner.stunTimer = 2;
                this.setDialog(++this.dialogIndex);
                this.stage = 15;
                break;
            }
            case 60: {
                // Waits until the partner's step from stage 9 ends or it stands idle, then
                // restarts the attempt at stage 10 with frame 0.
                if (this.partner.state != 7 && this.partner.state != 0) {
                    break;
                }
                this.partner.setState(0);
                this.player.setState(0);
                this.frame = 0;
                this.stage = 10;
                break;
            }
        }
    }
    
    /**
     * Draws the background: a black strip from y 116, the level's sky colour under a short image,
     * and the image repeated across from -scrollX. With scrollX 40 and an image 64 wide, copies
     * land at -40, 24 and 88.
     */
    void drawBackground(final Graphics g) {
        final int[] skyColors = { 4342346, 2701642, 2697505, 7622218 };
        final byte tileSet = (this.levelIndex < 4) ? this.levelIndex : (byte)0;
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 116, 128, 12);
        g.setColor(skyColors[tileSet]);
        final int gap = 116 - this.backgrounds[tileSet].getHeight();
        if (gap > 0) {
            g.fillRect(0, this.backgrounds[tileSet].getHeight(), 128, gap);
        }
        for (int x = -this.scrollX; x < 128; x += this.backgrounds[tileSet].getWidth()) {
            g.drawImage(this.backgrounds[tileSet], x, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 128, 128);
        if (this.inCutscene) {
            // Letterbox bars grow during cutscenes
            final int barHeight = (this.frame < 51) ? this.frame : 51;
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            g.fillRect(0, 0, 128, barHeight);
            g.fillRect(0, 78 - barHeight, 128, 128);
        }
    }
    
    /**
     * id indexes dialogTexts, which has 52 entries. The player is always put into state 8, which
     * stops movement in handleInput and makes drawScene show the balloon. scrollBase records the
     * frame for the scroll delay in drawDialog.
     */
    void setDialog(final int id) {
        this.scrollBase = this.frame;
        this.textScroll = 0;
        this.dialogText = this.dialogTexts[id];
        this.dialogIndex = (byte)id;
        this.player.setState(8);
    }
    
    /**
     * Reads play input for the player. Nothing moves during a dialog or in states 6 and up. A 0x10
     * press also collects a pickup being stood on.
     */
    private void handleInput(final int heldKeys, final int pressedKeys) {
        // Each 0x1080 press while knocked down with health left shortens stunTimer. When it
        // reaches zero, the player gets up.
        if (this.player.state == 11 && this.player.health > 0 && this.player.stunTimer > 0 && (pressedKeys & 0x1080) != 0x0 && --this.player.stunTimer == 0) {
            this.player.getUp();
        }
        if (this.player.state != 8 && this.player.state < 6) {
            // The 0x804 bits move toward smaller x at half the move speed. In state 2 they only
            // turn the player to face 1 and reset the state.
            if ((heldKeys & 0x804) != 0x0) {
                this.player.idleTimer = 0;
                if (this.player.state == 2) {
                    if (this.player.facing != 1) {
                        this.player.turnAround();
                        this.player.setState(0);
                    }
                }
                else {
                    this.player.moveBy(-this.player.moveSpeed / 2, 0, 1);
                }
                // With the opponent down (state 10 or more), the player faces the walking
                // direction instead of the opponent.
                if (this.player.opponent != null && this.player.opponent.state >= 10) {
                    this.player.facing = 1;
                }
            }
            else if ((heldKeys & 0x2008) != 0x0) {
                this.player.idleTimer = 0;
                if (this.player.state == 2) {
                    if (this.player.facing != 0) {
                        this.player.turnAround();
                        this.player.setState(0);
                    }
                }
                else {
                    this.player.moveBy(this.player.moveSpeed / 2, 0, 1);
                }
                if (this.player.opponent != null && this.player.opponent.state >= 10) {
                    this.player.facing = 0;
                }
            }
            // The manual switch between free movement and fight mode. Setting toggled stops
            // automatic switching for the rest of the level.
            if ((pressedKeys & 0x20000) != 0x0) {
                this.toggled = true;
                this.autoPilot = (this.autoPilot == 0) ? (byte)1 : (byte)0;
                if (this.player.state != 8 && this.player.state < 9) {
                    this.player.setState(0);
                }
            }
            if (this.autoPilot == 0) {
                // In free movement the vertical keys move the player 2 pixels up or down.
                if ((heldKeys & 0x201) != 0x0) {
                    this.player.moveBy(0, -2, 1);
                }
                else if ((heldKeys & 0x8002) != 0x0) {
                    this.player.moveBy(0, 2, 1);
                }
                else if ((heldKeys & 0x804) == 0x0 && (heldKeys & 0x2008) == 0x0 && this.player.state == 1) {
                    this.player.setState(0);
                }
                // An attack press in free movement always selects action 6. From state 2,
                // decideAction starts it at once.
                if ((this.player.state == 0 || this.player.state == 1 || this.player.state == 2 || this.player.state == 4)
                        && ((pressedKeys & 0x1080) != 0x0 || (pressedKeys & 0x4000) != 0x0)) {
                    this.player.defaultAction = 6;
                    if (this.player.state == 2) {
                        this.player.decideAction();
                    }
                }
            }
            else {
                // In fight mode the vertical keys guard. A change of direction clears the combo
                // and starts the 6-tick cooldown.
                if ((heldKeys & 0x201) != 0x0) {
                    this.player.startGuard(true);
                    if (this.moveDir != 0) {
                        this.moveDir = 0;
                        this.player.comboIndex = 0;
                        this.dirCooldown = 6;
                    }
                }
                else if ((heldKeys & 0x8002) != 0x0) {
                    this.player.startGuard(false);
                    if (this.moveDir != 1) {
                        this.moveDir = 1;
                        this.player.comboIndex = 0;
                        this.dirCooldown = 6;
                    }
                }
                else if ((heldKeys & 0x804) == 0x0 && (heldKeys & 0x2008) == 0x0 && this.player.state == 1) {
                    this.player.setState(0);
                }
                if ((this.player.state == 0 || this.player.state == 1 || this.player.state == 5 || this.player.state == 2 || this.player.state == 4)
                        && ((pressedKeys & 0x1080) != 0x0 || (pressedKeys & 0x4000) != 0x0)) {
                    // Neutral: 0x1080 gives action 2 and 0x4000 action 6. Direction 0 with 0x1080
                    // gives 7, or 2 for character 1. Direction 1 with 0x4000 gives 5, or 11 for
                    // character 1. Other combinations leave defaultAction as tick set it.
                    if (this.moveDir == 2) {
                        this.player.defaultAction = ((pressedKeys & 0x1080) != 0x0) ? (byte)2 : (byte)6;
                    }
                    else if (this.moveDir == 0 && (pressedKeys & 0x1080) != 0x0) {
                        this.player.defaultAction = (this.player.characterId == 0) ? (byte)7 : (byte)2;
                    }
                    else if (this.moveDir == 1 && (pressedKeys & 0x4000) != 0x0) {
                        this.player.defaultAction = (this.player.characterId == 0) ? (byte)5 : (byte)11;
                    }
                    if ((pressedKeys & 0x4000) != 0x0) {
                        this.player.needsRefresh = true;
                    }
                }
            }
            // findPickupUnderPlayer sets pendingPickup while the player stands on an active pickup.
            if (this.pendingPickup != -1 && (pressedKeys & 0x10) != 0x0) {
                this.collectPickup(this.pendingPickup);
            }
        }
    }
    
    void drawFront(final Graphics g) {
    }
    
    /**
     * Lists the non-null slots in order, pads with -1 and bubble sorts by y so that lower fighters
     * come later and are drawn on top. The strict comparison keeps fighters with equal y in slot
     * order.
     */
    void sortActors() {
        byte count = 0;
        for (byte i = 0; i < 4; ++i) {
            this.actorOrder[i] = -1;
        }
        for (byte i = 0; i < 4; ++i) {
            if (this.actors[i] != null) {
                this.actorOrder[count++] = i;
            }
        }
        byte swapped;
        do {
            swapped = 0;
            for (byte i = 0; i < 3; ++i) {
                if (this.actorOrder[i] != -1 && this.actorOrder[i + 1] != -1 && this.actors[this.actorOrder[i]].y > this.actors[this.actorOrder[i + 1]].y) {
                    final byte swap = this.actorOrder[i];
                    this.actorOrder[i] = this.actorOrder[i + 1];
                    this.actorOrder[i + 1] = swap;
                    swapped = 1;
                }
            }
        } while (swapped != 0);
    }
    
    /**
     * Draws in actorOrder until the first -1. Before each fighter, every pickup whose row lies
     * above its feet (row * 17 - 30 < y) is drawn, so the fighter covers it. drawPickup then marks
     * it as drawn.
     */
    void drawActors(final Graphics g) {
        for (byte b = 0; this.actorOrder[b] != -1; ++b) {
            final Fighter fighter = this.actors[this.actorOrder[b]];
            if (fighter != null) {
                for (byte b2 = 0; b2 < this.pickups.length; ++b2) {
                    if (this.pickups[b2][2] != 3 && !this.inCutscene && this.pickups[b2][1] * 17 - 30 < fighter.y && this.pickups[b2][5] == 0) {
                        this.drawPickup(g, b2);
                    }
                }
                // Two cases blink on two frames of every four: an enemy (slot 1) knocked out with
                // no health, and the player during finishing. Everyone else is always drawn.
                final int alwaysShown = (fighter.health > 0 || fighter.playerSlot != 1 || fighter.state != 11) && (fighter.playerSlot != 0 || !this.finishing) ? 1 : 0;
                if (this.frame % 4 < 2 || alwaysShown != 0) {
                    fighter.paint(g, this.scrollX, this.scrollY);
                }
                // A knocked-down fighter with health left shows its stun bar. For the enemy this
                // happens only in fight mode.
                if (fighter.state == 11 && fighter.health > 0 && (fighter == this.player || this.autoPilot == 1)) {
                    this.drawHealthBar(g, fighter);
                }
            }
        }
    }
    
    /**
     * Kicks active, unkicked pickups that a fighter stands on. The fighter's tile is (x + 10) / 17
     * and (y + 23) / 17, so x 92 and y 45 give column 6, row 4.
     */
    private void kickPickups() {
        if (this.inCutscene) {
            return;
        }
        for (int i = 0; i < this.pickups.length; ++i) {
            for (int j = 0; j < this.actors.length; ++j) {
                if (this.actors[j] != null && this.pickups[i][3] == 0 && this.pickups[i][2] == 1) {
                    final int column = (this.actors[j].x + 10) / 17;
                    final int row = (this.actors[j].y + 23) / 17;
                    if (column == this.pickups[i][0] && row == this.pickups[i][1]) {
                        // Kicked: [3] is the kick direction plus one, and kind 2 is neither
                        // active nor gone until drawPickup settles it.
                        this.pickups[i][3] = (short)(this.actors[j].facing + 1);
                        this.pickups[i][2] = 2;
                    }
                }
            }
        }
    }
    
    /**
     * Takes pickup n. It is counted, its slot is hidden for good, and the banner screen (33) opens
     * with the text for pickupsTaken starting at y -12. The player also heals a quarter of
     * maxHealth up to the maximum, so 100 of 160 becomes 140.
     */
    void collectPickup(final int n) {
        ++this.levelPickups;
        this.pickups[n][2] = 3;
        this.currentText = this.pickupBanners[this.pickupsTaken];
        this.textScroll = -12;
        MainCanvas.setScreenState((byte)33);
        this.player.health += (short)(this.player.maxHealth / 4);
        if (this.player.health > this.player.maxHealth) {
            this.player.health = this.player.maxHealth;
        }
        this.pendingPickup = -1;
    }
    
    /**
     * The camera steps by half the move speed: right when the player's right edge (x + 21) is 96
     * or more on screen, left when x is under 25 on screen. With speed 4, scrollX 10 and x 85, 85
     * + 21 - 10 = 96, so scrollX becomes 12.
     */
    void scrollCamera() {
        final byte b = (byte)(this.player.moveSpeed / 2);
        if (this.player.x + 21 - this.scrollX >= 96 && this.scrollX < 127) {
            this.scrollX += b;
        }
        else if (this.player.x - this.scrollX < 25 && this.scrollX > 0) {
            this.scrollX -= b;
        }
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
        else if (this.scrollX >= 127) {
            this.scrollX = 126;
        }
    }
    
    /**
     * The store is opened, creating it if needed, and closed before deleting, so the delete has a
     * closed store to remove. The continue option is cleared even if the delete throws.
     */
    void deleteSave() {
        try {
            final RecordStore open = RecordStore.openRecordStore("fc.sav", true);
            if (open != null) {
                open.closeRecordStore();
                System.gc();
                RecordStore.deleteRecordStore("fc.sav");
            }
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
        this.continueAvailable = false;
    }
    
    /**
     * A pickup slot is six shorts. [0] is the column and [1] the row, in 17-pixel tiles. [2] is
     * the kind (1 active, 3 gone). [3] and [4] are counters read by drawPickup. [5] is the
     * drawn-this-frame flag.
     */
    short[] makePickup(final byte kind, final byte column, final byte row) {
        final short[] pickup = new short[6];
        pickup[2] = kind;
        pickup[0] = column;
        pickup[1] = row;
        pickup[3] = 0;
        pickup[4] = 0;
        return pickup;
    }
    
    public void playSound(final int n, final boolean b) {
        if (GameLevel.soundOn && SoundPlayer.instance != null) {
            // Callers number the tunes from 1; SoundPlayer's slots start at 0.
            SoundPlayer.instance.playSound(n - 1);
        }
    }
    
    void drawTitleCard(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(16776960);
        g.drawRect(0, 0, 127, 127);
        this.currentText.paint(g, 5, this.textScroll, 16776960);
    }
    
    void setActorStyle(final Fighter fighter, int n) {
        // The style index is shifted by two per selected slot, so style 3 with slot 1 reads row 5.
        // Health is filled to the new maximum, and character 2 never throws.
        n += (this.selectedSlot << 1);
        fighter.maxHealth = GameData.maxHealths[n];
        fighter.health = fighter.maxHealth;
        fighter.canThrow = GameData.throwFlags[n];
        fighter.moveSpeed = (byte)GameData.moveSpeeds[n];
        fighter.level = (byte)n;
        fighter.aggression = GameData.aggressions[n];
        if (fighter.characterId == 2) {
            fighter.canThrow = false;
        }
    }
    
    /**
     * Fills the screen and draws the poster sheets down both edges in eight rows 22 pixels apart,
     * with two centred lines of text.
     */
    void drawCredits(final Graphics g) {
        if (this.posterLeft != null) {
            g.setClip(0, 0, 128, 128);
            g.setColor(16777164);
            g.fillRect(0, 0, 128, 128);
            for (byte b = 0; b < 8; ++b) {
                this.posterLeft.drawFrame(g, 0, b * 22, 0, 0);
                this.posterRight.drawFrame(g, 121, b * 22, 0, 0);
            }
            g.setColor(0);
            g.drawString("Project Mayhem", 64, 10, Graphics.TOP | Graphics.HCENTER);
            g.drawString("coming '05", 64, 23, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Starts a wipe to nextSceneId on screen 34. The style is a random value from 0 to 3, and
     * masking keeps it non-negative before the modulo.
     */
    void startTransition(final byte nextSceneId) {
        this.frame = 0;
        this.nextScene = nextSceneId;
        MainCanvas.setScreenState((byte)34);
        this.transitionStyle = (byte)((this.random.nextInt() & 0xFFFFFF) % 4);
    }
    
    /**
     * Adds one black 10-pixel stripe per frame: style 0 from the left, 1 from the right, 2 from
     * the top and 3 from the bottom.
     */
    void drawTransition(final Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 128, 128);
        switch (this.transitionStyle) {
            case 0: {
                for (int i = 0, x = 0; i < this.frame; ++i, x += 10) {
                    g.fillRect(x, 0, 10, 128);
                }
                break;
            }
            case 1: {
                for (int i = 0, x = 118; i < this.frame; ++i, x -= 10) {
                    g.fillRect(x, 0, 10, 128);
                }
                break;
            }
            case 2: {
                for (int i = 0, y = 0; i < this.frame; ++i, y += 10) {
                    g.fillRect(0, y, 128, 10);
                }
                break;
            }
            case 3: {
                for (int i = 0, y = 118; i < this.frame; ++i, y -= 10) {
                    g.fillRect(0, y, 128, 10);
                }
                break;
            }
        }
    }
    
    /**
     * Draws pickup n at its tile position relative to the camera, blinking on three frames of
     * every six, and marks it as drawn. When counter [3] is set, [4] advances. Once [4] reaches 7
     * on even levels or 5 on odd ones, the pickup either comes back two columns away as active
     * (pickupsTaken below 11 and a coin flip) or is gone for good.
     */
    void drawPickup(final Graphics g, final int n) {
        // Screen position from the tile: x is column * 17 - scrollX plus 3, and y is row * 17 - 21
        // plus 29. Column 6, row 3 at scrollX 40 draws at (65, 59).
        final int x = this.pickups[n][0] * 17 - this.scrollX;
        // [3] holds the kicking fighter's facing plus one, so this gives 0 or 1. The clamp covers
        // an unkicked pickup. Facing 0 sends the pickup two columns up, facing 1 two columns down.
        byte kickDirection = (byte)(this.pickups[n][3] - 1);
        if (kickDirection < 0) {
            kickDirection = 0;
        }
        final int y = this.pickups[n][1] * 17 - 21 - this.scrollY;
        final short kickTicks = this.pickups[n][4];
        if (this.frame % 6 < 3) {
            this.pickupImage.drawFrame(g, x + 3, y + 29, 0, 0);
        }
        if (this.pickups[n][3] != 0) {
            if (kickTicks < ((this.levelIndex % 2 == 0) ? 7 : 5)) {
                ++this.pickups[n][4];
            }
            else if (this.pickupsTaken < 11 && (this.random.nextInt() & 0xFFFFFF) % 2 == 0) {
                this.pickups[n][2] = 1;
                this.pickups[n][3] = 0;
                this.pickups[n][4] = 0;
                if (kickDirection == 0) {
                    this.pickups[n][0] += 2;
                }
                else {
                    this.pickups[n][0] -= 2;
                }
            }
            else {
                this.pickups[n][2] = 3;
            }
        }
        this.pickups[n][5] = 1;
    }
    
    /**
     * Shows stun recovery as the fraction of stunTimer already gone: lastStun 8 with stunTimer 2
     * gives 75 percent, 20 of 27 pixels. A lastStun of 0 shows an empty bar. The frame blinks
     * white and black.
     */
    void drawHealthBar(final Graphics g, final Fighter fighter) {
        g.translate(0, 6);
        final int percent = 100 - ((fighter.lastStun == 0) ? 100 : (100 * fighter.stunTimer / fighter.lastStun));
        int x;
        if (fighter == this.player) {
            x = 22;
        }
        else {
            x = 77;
        }
        g.setClip(0, 0, 128, 128);
        g.setColor((this.frame % 4 < 2) ? 16777215 : 0);
        g.drawRect(x, 20, 29, 4);
        g.setColor(16776960);
        g.fillRect(x + 1, 21, 27 * percent / 100, 3);
        g.translate(0, -6);
    }
    
    /**
     * Turns the player's position into a tile: column (x + 8) / 17 and row (y + 13) / 17. x 100
     * and y 46 give column 6, row 3. Only active pickups (kind 1) match. pendingPickup is cleared
     * first, so it holds only while the player stands on one.
     */
    void findPickupUnderPlayer() {
        int column = (this.player.x + 8) / 17;
        final int row = (this.player.y + 13) / 17;
        this.pendingPickup = -1;
        for (byte b = 0; b < this.pickups.length; ++b) {
            if (this.pickups[b][2] == 1 && column == this.pickups[b][0] && row == this.pickups[b][1]) {
                this.pendingPickup = b;
                return;
            }
        }
    }
    
    /**
     * Health is set to the maximum first, so enterLevel's carry-over rule gives full health. lives
     * has already been lowered by tick.
     */
    void respawnPlayer() {
        System.out.println("Respawning Player");
        this.player.health = this.player.maxHealth;
        this.enterLevel(this.levelIndex);
    }
    
    /**
     * Frees the named fighter's slot and returns it, or -2 if there is none. Callers reuse the
     * slot for the next fighter, and the player's opponent link is cut if it pointed there.
     */
    int removeActor(final String s) {
        final byte actorIndex = this.findActorIndex(s);
        if (actorIndex == -2) {
            return actorIndex;
        }
        if (this.player.opponent == this.actors[actorIndex]) {
            this.player.opponent = null;
        }
        this.actors[actorIndex] = null;
        System.gc();
        return actorIndex;
    }
    
    void drawSky(final Graphics g) {
    }
    
    /**
     * Loads /name.png from the resources and returns null on any failure.
     */
    public static final Image loadImage(final String str) {
        try {
            System.out.println(str);
            return Image.createImage(new StringBuffer().append("/").append(str).append(".png").toString());
        }
        catch (Exception ee) {
            System.out.println(new StringBuffer().append("ERROR:").append(str).toString());
            return null;
        }
    }
    
    /**
     * Hold and double-tap tracking during play. A 0x1080 press starts idleTimer, which tick
     * raises. On release, more than 10 ticks of holding in state 0 starts an attack. Otherwise the
     * counter is cleared and the fighter is flagged for a refresh.
     */
    void handleTouch(final int pressedKeys, final int releasedKeys, final byte screenState) {
        if (screenState == 27 && !this.inCutscene) {
            if ((pressedKeys & 0x1080) != 0x0) {
                this.player.idleTimer = 1;
            }
            if ((releasedKeys & 0x1080) != 0x0) {
                if (this.player.idleTimer > 10 && this.player.state == 0) {
                    this.player.startAttack();
                }
                else {
                    this.player.idleTimer = 0;
                    this.player.needsRefresh = true;
                }
            }
            // Press, release and press again in one direction triggers a fast move that way
            if ((pressedKeys & 0x804) == 0x0 && (releasedKeys & 0x804) == 0x0) {
                // A press or release of the 0x2008 bits resets the other tracker, then steps
                // tracker 0 from idle to pressed to released to fired. Firing sets facing 0 with
                // speed 12. After firing, the tracker stays at 2 until the window ends.
                if ((pressedKeys & 0x2008) != 0x0 || (releasedKeys & 0x2008) != 0x0) {
                    final int n = 0;
                    this.touchState[1] = -1;
                    if (this.touchState[n] == -1 && (pressedKeys & 0x2008) != 0x0) {
                        ++this.touchState[n];
                        this.touchHoldTimer = 6;
                    }
                    else if (this.touchState[n] == 0 && (releasedKeys & 0x2008) != 0x0) {
                        ++this.touchState[n];
                    }
                    else if (this.touchState[n] == 1 && (pressedKeys & 0x2008) != 0x0) {
                        ++this.touchState[n];
                        this.player.setFacingAndSpeed((byte)n, (byte)12);
                    }
                }
            }
            else {
                // The same sequence for the 0x804 bits on tracker 1, firing facing 1 with speed
                // 12.
                final int n = 1;
                this.touchState[0] = -1;
                if (this.touchState[n] == -1 && (pressedKeys & 0x804) != 0x0) {
                    ++this.touchState[n];
                    this.touchHoldTimer = 6;
                }
                else if (this.touchState[n] == 0 && (releasedKeys & 0x804) != 0x0) {
                    ++this.touchState[n];
                }
                else if (this.touchState[n] == 1 && (pressedKeys & 0x804) != 0x0) {
                    ++this.touchState[n];
                    this.player.setFacingAndSpeed((byte)n, (byte)12);
                }
            }
        }
    }
}
