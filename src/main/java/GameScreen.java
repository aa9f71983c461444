/*
 * Runs a puzzle game on an 8x8 board of swappable tiles on a 176x220 canvas: update, render and
 * keyPressed each branch on screenState to the handlers for loading, main menu, text pages, ranks,
 * level list, pause and play. During play a second state, gamePhase, routes both updateLogic and
 * drawGame. The two share the board, the MatchBoard in menu and many inherited flags, so drawing
 * also moves falling cells and advances phases. New game, resume, next level and game over are
 * queued in queuedAction and run by handleStateChange while screen 17 is shown. init must run
 * first: it loads sounds, preferences, animation data, level geometry, the font and text layouts,
 * then opens the menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import cylalio.mobile.PrefStore;
import cylalio.mobile.Util;
import cylalio.mobile.sony.k700.BaseCanvas;

/**
 * Menu, list, transition and game screens built on GameBase.
 */
public final class GameScreen extends GameBase {
    /**
     * Set by code 1476 typed on the main menu; checkWin then sends every finished turn straight to
     * phase 98, whatever the level's targets.
     */
    boolean skipLevelCheat = false;
    /**
     * True from a phase-99 update until the next drawGame frame in phase 0, 1, 2 or 96 clears it.
     * While it is true onKeyGame ignores cursor moves and select, but the retry and overlay keys
     * still work.
     */
    boolean inputBlocked = false;
    /**
     * Passed to midiPlayer.loadSounds at the 10% loading step, in this order.
     */
    public static final String[] SOUNDS = {
        "/snd/banana1", "/snd/fall", "/snd/pass", "/snd/banana2", "/snd/end", "/snd/del"
    };
    /**
     * Read by update, render and keyPressed: 0 loading, 1 main menu, 2, 3 and 16 text pages, 5
     * game, 6 ranks, 8 level intro, 9 transition, 13 pause, 14 level list, 15 HUD, 17 idle screen
     * that runs the action queued in queuedAction.
     */
    int screenState = 0;
    /**
     * Number of leading characters drawTypewriter has dropped from the banner title; updateLogic
     * sets it back to 0 when the banner ends.
     */
    int scrollIndex = 0;
    /**
     * Frames left before drawTypewriter drops the next character; it counts down to 0 and is then
     * set to 3, so after the first drop one character goes every fourth frame.
     */
    int typewriterDelay = 1;
    Animation animation;
    PrefStore prefs;
    Font font;
    /**
     * Labels of the list on screen, either the main menu or the level list. Key handlers find the
     * chosen action by comparing the label under the cursor with entries of animation.texts, so
     * labels must equal those strings exactly.
     */
    Vector menuItems;
    /**
     * Index into menuItems of the shown or highlighted item, kept in 0..itemCount-1 by the key
     * handlers.
     */
    int cursor;
    /**
     * Rows of the current font that fit in 220 px, used with scrollTop to keep the cursor in view.
     */
    int visibleRows;
    /**
     * First visible item; moved by one when the cursor reaches the edge of the visible rows.
     */
    int scrollTop;
    int itemCount;
    /**
     * Title art drawn once by drawLoading and then dropped, so later loading frames repaint only
     * the bar.
     */
    Image titleImage;
    /**
     * Loading percentage 0..100 that drawLoading turns into bar width.
     */
    int loadProgress;
    /**
     * Layout arrays from layoutText for page A (texts[1]), page D (texts[20]), page B (texts[2])
     * and the ranks list. Slot 11 is the first shown line, which scrollUp and scrollDown keep
     * between slots 1 and 2.
     */
    int menuALayout[];
    int menuDLayout[];
    int menuBLayout[];
    int rankLayout[];
    /**
     * Five rank lines built by buildScores, each a label from texts[21] with the stored score
     * appended when it is above 0.
     */
    String rankLines[];

    public GameScreen(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Called between loading steps of init so the bar repaints at each 10% step.
     */
    public final void setLoadProgress(int i) {
        loadProgress = i;
        refresh();
    }

    /**
     * Paints the loading screen. The title art is drawn once, centred by anchor 3
     * (HCENTER|VCENTER). Then a 5 px black strip at the bottom gets a red fill of
     * 176*loadProgress/100-2 px. For example, 50% gives 86 px and 100% gives 174 px, leaving a 1
     * px black border. At 0% the width is -2 and fillRect draws nothing.
     */
    public final void drawLoading(Graphics graphics) {
        if (titleImage != null) {
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
            graphics.drawImage(titleImage, 88, 110, 3);
            titleImage = null;
        }
        int i = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 215, 176, 5);
        graphics.setColor(0xff0000);
        graphics.fillRect(1, 216, (176 * loadProgress) / 100 - 2, 3);
    }

    /**
     * Rebuilds the main menu and switches to screen 1. It clears the clip flags, lists the labels
     * in display order and computes the arrow positions around the first label. When a game is
     * paused it also puts the cursor on the resume item.
     */
    public final void buildMenu() {
        resetState(0);
        screenState = 1;
        // The list is always replaced, so each call starts from an empty Vector rather than adding
        // to the old one.
        menuItems = null;
        if (menuItems == null)
            menuItems = new Vector();
        // A paused game puts the resume label texts[0][15] second, after the new-game label
        // texts[0][0]; onKeyAction maps it to queuedAction 2.
        if (GameBase.paused) {
            menuItems.addElement(new String(animation.texts[0][0]));
            menuItems.addElement(new String(animation.texts[0][15]));
        } else {
            menuItems.addElement(new String(animation.texts[0][0]));
        }
        // The sound item carries the suffix appendFlag picks from the current sound setting, so
        // onKeyAction matches it by prefix rather than by equality.
        menuItems.addElement(new String(appendFlag(animation.texts[0][1], GameBase.midiPlayer.isSoundOn())));
        menuItems.addElement(new String(animation.texts[0][13]));
        menuItems.addElement(new String(animation.texts[0][3]));
        menuItems.addElement(new String(animation.texts[0][4]));
        menuItems.addElement(new String(animation.texts[0][5]));
        // With a 15 px font this gives 14 rows; the value bounds scrolling in onKeyAction and
        // onKeyList.
        visibleRows = 220 / font.getHeight();
        itemCount = menuItems.size();
        cursor = 0;
        scrollTop = 0;
        // arrowLeftX and arrowRightX are the x positions of the two arrow frames drawMenuText puts around the
        // label, taken from the widths of its first chars around centre 88 with a 3 px margin.
        short layer[] = animation.getLayer(9, 0, 0, 0);
        String s;
        // Labels shorter than 4 chars leave the previous arrow positions; e.g. widths 7 and 7 with
        // layer[6] of 10 give arrowLeftX 88-24-3 = 61.
        if ((s = (String) menuItems.elementAt(0)).length() >= 4) {
            char ac[] = s.toCharArray();
            super.arrowLeftX = 88 - (font.charWidth(ac[0]) + font.charWidth(ac[1]) + layer[6]);
            super.arrowLeftX -= 3;
            super.arrowRightX = 88 + (font.charWidth(ac[2]) + font.charWidth(ac[3]));
            super.arrowRightX += 3;
        }
        // Index 1 is the resume label added above, so a paused game reopens the menu on resume.
        if (GameBase.paused)
            cursor = 1;
    }

    /**
     * Called every tick on the main menu, so track 0 starts again whenever it is not playing; the
     * repaint keeps the menu frame current.
     */
    public final void applySound() {
        if (!GameBase.midiPlayer.isPlaying())
            GameBase.midiPlayer.play(0);
        refresh();
    }

    /**
     * Main menu keys. Digits feed the code recorder, and 4/LEFT and 6/RIGHT step through the items
     * one at a time between the arrows. Select (5, FIRE or the left soft key) runs the item under
     * the cursor.
     */
    public final void onKeyAction(int i, int j) {
        // Digits are recorded only until one of the three codes is active. indexOf finds a code
        // anywhere in message, so earlier stray digits do not prevent a match.
        if (!super.lowTargetsCheat && !super.noTimerCheat && !skipLevelCheat) {
            recordDigit(i);
            if (super.message.indexOf("1478") != -1)
                super.lowTargetsCheat = true;
            else if (super.message.indexOf("1479") != -1)
                super.noTimerCheat = true;
            else if (super.message.indexOf("1476") != -1)
                skipLevelCheat = true;
        }
        try {
            if (i == KEY_NUM4 || j == LEFT) {
                if (cursor > 0)
                    cursor--;
                if (cursor <= scrollTop - 1 && scrollTop > 0)
                    scrollTop--;
                return;
            }
            if (i == KEY_NUM6 || j == RIGHT) {
                if (cursor < itemCount - 1)
                    cursor++;
                // The list scrolls one row once the cursor reaches the last visible row, and never
                // past itemCount-visibleRows. For example, 6 items with 14 rows never scroll.
                if (cursor >= (scrollTop + visibleRows) - 1 && scrollTop < itemCount - visibleRows)
                    scrollTop++;
                return;
            }
            // Any other key ends here. The checks below compare the label under the cursor in
            // turn, and the first matching branch wins.
            if (i != KEY_NUM5 && j != FIRE && i != super.leftKey)
                return;
            String s;
            if ((s = (String) menuItems.elementAt(cursor)).equals(animation.texts[0][5])) {
                exit();
                return;
            }
            if (s.equals(animation.texts[0][4])) {
                openMenuB();
                return;
            }
            if (s.equals(animation.texts[0][3])) {
                openMenuA();
                return;
            }
            // New game and resume are queued in queuedAction (1 or 2) and run by handleStateChange on
            // the next tick of screen 17.
            if (s.equals(animation.texts[0][0])) {
                super.queuedAction = 1;
                screenState = 17;
                return;
            }
            if (s.equals(animation.texts[0][17])) {
                super.queuedAction = 1;
                screenState = 17;
                return;
            }
            if (s.equals(animation.texts[0][15])) {
                super.queuedAction = 2;
                screenState = 17;
                return;
            }
            if (s.equals(animation.texts[0][20])) {
                screenState = 15;
                return;
            }
            // Sound toggle: the new setting is stored under key "snd" and the label is rebuilt in
            // place with the new suffix. Turning sound on restarts track 0 at once.
            if (s.substring(0, animation.texts[0][1].length()).equals(animation.texts[0][1])) {
                GameBase.midiPlayer.setSoundOn(!GameBase.midiPlayer.isSoundOn());
                prefs.setBoolean("snd", GameBase.midiPlayer.isSoundOn());
                menuItems.setElementAt(new String(appendFlag(animation.texts[0][1], GameBase.midiPlayer.isSoundOn())), cursor);
                if (GameBase.midiPlayer.isSoundOn())
                    GameBase.midiPlayer.play(0);
                return;
            }
            // Same pattern for BaseCanvas.enabled, stored under key "vab".
            if (s.substring(0, animation.texts[0][2].length()).equals(animation.texts[0][2])) {
                BaseCanvas.enabled = !BaseCanvas.enabled;
                prefs.setBoolean("vab", BaseCanvas.enabled);
                menuItems.setElementAt(new String(appendFlag(animation.texts[0][2], BaseCanvas.enabled)), cursor);
                return;
            }
            if (s.equals(animation.texts[7][0])) {
                screenState = 8;
                return;
            }
            if (!s.equals(animation.texts[0][13]))
                return;
            openScoreScreen();
            return;
        } catch (Throwable throwable) {
            // Any Throwable ends handling of this key without a message. This includes the
            // StringIndexOutOfBoundsException that substring throws for a label shorter than the
            // prefix.
            return;
        }
    }

    /** Draw the selected main menu option between its arrows */
    public final void drawMenuText(Graphics graphics) {
        int i = 0;
        Object obj = null;
        int j = 0;
        // The backdrop is drawn first; the two arrow frames follow at arrowLeftX and arrowRightX
        // as computed in buildMenu.
        animation.drawNodeChild(graphics, null, 0, 0, 0, 0, 0);
        // Device names containing "G7" draw the arrows and label 15 px lower, at y 125 instead of
        // 110.
        if (deviceName.indexOf("G7") == -1) {
            animation.drawNodeFrame(graphics, null, super.arrowLeftX, 110, 9, 0, 0, 0);
            animation.drawNodeFrame(graphics, null, super.arrowRightX, 110, 9, 0, 0, 1);
        } else {
            animation.drawNodeFrame(graphics, null, super.arrowLeftX, 125, 9, 0, 0, 0);
            animation.drawNodeFrame(graphics, null, super.arrowRightX, 125, 9, 0, 0, 1);
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(255, 255, 0);
        String s;
        char ac[] = (s = (String) menuItems.elementAt(cursor)).toCharArray();
        // x is chosen from the widths of the first characters so a short label sits near centre
        // 88. For example, a 4-character label without a space and widths 7 and 7 starts at 88-13
        // = 75. Labels of other lengths stay at x 0.
        if (s.length() == 4) {
            if (s.indexOf(" ") != -1)
                j = 88 - (font.charWidth(ac[0]) + font.charWidth(ac[1]) / 2 + 2);
            else
                j = 88 - (font.charWidth(ac[0]) + font.charWidth(ac[1]) - 1);
        } else
        if (s.length() == 3)
            j = 88 - (font.charWidth(ac[0]) + font.charWidth(ac[1]) / 2);
        else
        if (s.length() == 2)
            j = 88 - font.charWidth(ac[0]);
        s.length();
        if (deviceName.indexOf("G7") == -1)
            graphics.drawString(s, j, 110, 20);
        else
            graphics.drawString(s, j, 125, 20);
    }

    /**
     * Alternative main menu drawing: two backdrop children, then an icon chosen from the number
     * formed by the first two characters of the selected label.
     */
    public final void drawDigitIcon(Graphics graphics) {
        int i = 0;
        Object obj = null;
        Object obj1 = null;
        int j = 0;
        animation.drawNodeChild(graphics, null, 0, 0, 0, 0, 0);
        animation.drawNodeChild(graphics, null, 0, 0, 0, 1, 0);
        String s;
        // Subtracting 48 turns digit bytes into values; for example, a label starting "14" gives
        // 1*10+4 = 14 and draws child frame 8. Both array names refer to the same array.
        byte abyte0[] = (s = (String) menuItems.elementAt(cursor)).getBytes();
        byte abyte1[] = abyte0;
        abyte0[0] -= 48;
        abyte1[1] -= 48;
        // Values with no case draw only the two backdrop children.
        switch (j = abyte1[0] * 10 + abyte1[1]) {
            default:
                break;

            case 1: // '\001'
                animation.drawNodeChild(graphics, null, 0, 0, 0, 1, 1);
                break;

            case 2: // '\002'
                // Case 2 picks frame 7 when the label contains texts[0][7], the suffix appendFlag
                // adds for a false flag, and frame 6 otherwise.
                if (s.indexOf(animation.texts[0][7]) != -1)
                    animation.drawNodeChild(graphics, null, 0, 0, 0, 1, 7);
                else
                    animation.drawNodeChild(graphics, null, 0, 0, 0, 1, 6);
                break;

            case 4: // '\004'
                animation.drawNodeChild(graphics, null, 0, 0, 0, 1, 4);
                break;

            case 5: // '\005'
                animation.drawNodeChild(graphics, null, 0, 0, 0, 1, 5);
                break;

            case 6: // '\006'
                animation.drawNodeChild(graphics, null, 0, 0, 0, 1, 3);
                break;

            case 14: // '\016'
                animation.drawNodeChild(graphics, null, 0, 0, 0, 1, 8);
                break;

            case 16: // '\020'
                animation.drawNodeChild(graphics, null, 0, 0, 0, 1, 2);
                break;
        }
    }

    /**
     * Shows text page A (screen 2). Only slot 0 of its layout is reset; slot 11 keeps its value,
     * so the page opens at the line it was last scrolled to.
     */
    public final void openMenuA() {
        screenState = 2;
        menuALayout[0] = 0;
    }

    /**
     * Screens 2 and 3 are static: update only repaints, and scrolling happens in the key handlers.
     */
    public final void updateFrame() {
        refresh();
    }

    /** Scroll the level story text; select starts the level intro */
    public final void onKeyStory(int i, int j) {
        // Here scores is the story layout nextLevel built from the wrapped level text. Select sets
        // gamePhase 97 (0x61), whose frames play lookupTable before the board drops in.
        if (i == KEY_NUM2 || j == UP)
            scrollUp(super.scores);
        else
        if (i == KEY_NUM8 || j == DOWN)
            scrollDown(super.scores);
        else
        if (i == KEY_NUM5 || j == FIRE)
            super.gamePhase = 0x61;
    }

    /** Scroll the in-game info list with the 2/8 keys */
    private void onKeyInfoList(int i, int j) {
        // redrawMode 2 makes the next phase-0 frame redraw the overlay once. lineCount is the
        // first line drawScrollList shows.
        if (i == KEY_NUM2 || j == UP) {
            super.redrawMode = 2;
            if (super.lineCount > 0)
                super.lineCount--;
        } else
        if (i == KEY_NUM8 || j == DOWN) {
            super.redrawMode = 2;
            // Down stops once the last line is visible; with 12 labels and totalLines 4, lineCount
            // goes no higher than 8.
            if (super.lineCount + super.totalLines < super.labels.length)
                super.lineCount++;
        }
    }

    /**
     * Page D (screen 16) returns to screen 15 on either soft key or on select; 2/UP and 8/DOWN
     * scroll it.
     */
    public final void onKeyMenuD(int i, int j) {
        if (i == super.leftKey) {
            screenState = 15;
            return;
        }
        if (i == super.rightKey) {
            screenState = 15;
            return;
        }
        if (i == KEY_NUM2 || j == UP)
            scrollUp(menuDLayout);
        else
        if (i == KEY_NUM8 || j == DOWN)
            scrollDown(menuDLayout);
        else
        if (i == KEY_NUM5 || j == FIRE)
            screenState = 15;
    }

    /**
     * Page A returns to the main menu on either soft key or on select; 2/UP and 8/DOWN scroll it
     * one line at a time within its layout's slot 1 and slot 2.
     */
    public final void onKeyMenuA(int i, int j) {
        if (i == super.leftKey) {
            buildMenu();
            return;
        }
        if (i == super.rightKey) {
            buildMenu();
            return;
        }
        if (i == KEY_NUM2 || j == UP)
            scrollUp(menuALayout);
        else
        if (i == KEY_NUM8 || j == DOWN)
            scrollDown(menuALayout);
        else
        if (i == KEY_NUM5 || j == FIRE)
            buildMenu();
    }

    /**
     * texts[1] was wrapped to 176 px in init; flag false means no line is highlighted.
     */
    public final void drawMenuA(Graphics graphics) {
        drawTextListRight(graphics, animation.texts[1], menuALayout, false);
    }

    public final void openMenuB() {
        screenState = 3;
        menuALayout[0] = 0;
    }

    public final void updateFrameB() {
        refresh();
    }

    public final void onKeyMenuB(int i, int j) {
        if (i == super.leftKey) {
            buildMenu();
            return;
        }
        if (i == super.rightKey) {
            buildMenu();
            return;
        }
        if (i == KEY_NUM2 || j == UP)
            scrollUp(menuBLayout);
        else
        if (i == KEY_NUM8 || j == DOWN)
            scrollDown(menuBLayout);
        else
        if (i == KEY_NUM5 || j == FIRE)
            buildMenu();
    }

    public final void drawMenuB(Graphics graphics) {
        drawTextListRight(graphics, animation.texts[2], menuBLayout, false);
    }

    /**
     * Shows the ranks (screen 6). drawScores builds rankLayout on first use, or again after
     * saveRanks clears it.
     */
    public final void openScoreScreen() {
        screenState = 6;
    }

    /**
     * Ranks keys follow the same scheme as page A: soft keys or select return to the menu, and 2/8
     * scroll.
     */
    public final void onKeyRanks(int i, int j) {
        if (i == super.leftKey) {
            buildMenu();
            return;
        }
        if (i == super.rightKey) {
            buildMenu();
            return;
        }
        if (i == KEY_NUM2 || j == UP)
            scrollUp(rankLayout);
        else
        if (i == KEY_NUM8 || j == DOWN)
            scrollDown(rankLayout);
        else
        if (i == KEY_NUM5 || j == FIRE)
            buildMenu();
    }

    /**
     * Builds the five rank lines and their layout. The first call reads stored scores from keys
     * "bbrank0".."bbrank4", using 0 when a key is absent. Later calls use counts as saveRanks left
     * them.
     */
    public final void buildScores() {
        rankLines = new String[5];
        for(int ix = 0; ix < 5; ix++)
        {
            // active is set at the end, so the preferences are read only on the first call.
            if(!super.active)
            {
                super.counts[ix] = prefs.getInt("bbrank" + String.valueOf(ix), 0);
                // A score of 1200 under label L gives "L 1200"; a score of 0 shows the label
                // alone.
                if(super.counts[ix] > 0)
                    rankLines[ix] = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(animation.texts[21][ix])))).append(" ").append(super.counts[ix])));
                else
                    rankLines[ix] = animation.texts[21][ix];
            } else
            if(super.counts[ix] > 0)
                rankLines[ix] = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(animation.texts[21][ix])))).append(" ").append(super.counts[ix])));
            else
                rankLines[ix] = animation.texts[21][ix];
        }

        // The layout spans the full 176x220 screen; drawTextList reads its slots 5, 7, 10 and 11.
        rankLayout = layoutText(font, rankLines, 176, 220);
        super.active = true;
    }

    /** 5-stage transition animation: build the menu when the last stage leaves the screen */
    public final void updateSlide() {
        int i = 0;
        int j = 0;
        // Each tick moves the slide position by transitionSteps[stage-1] px in the stage's
        // direction. When it leaves 0..176 by 0..220 it snaps back to slideStart and the next
        // stage begins. For example, in stage 1 from (80, 60) with step 4, y leaves after 16 ticks
        // (60-64 = -4).
        switch (super.transitionStage) {
        default:
            break;

        case 1: // '\001'
            super.offsetXs -= super.transitionSteps[0];
            super.offsetYs -= super.transitionSteps[0];
            if (super.offsetXs < 0 || super.offsetYs < 0) {
                super.offsetXs = super.levelData.slideStartX;
                super.offsetYs = super.levelData.slideStartY;
                super.transitionStage++;
            }
            break;

        case 2: // '\002'
            super.offsetXs += super.transitionSteps[1];
            super.offsetYs += super.transitionSteps[1];
            if (super.offsetXs > 176 || super.offsetYs > 220) {
                super.offsetXs = super.levelData.slideStartX;
                super.offsetYs = super.levelData.slideStartY;
                super.transitionStage++;
            }
            break;

        case 3: // '\003'
            super.offsetXs += super.transitionSteps[2];
            super.offsetYs -= super.transitionSteps[2];
            if (super.offsetXs > 176 || super.offsetYs < 0) {
                super.offsetXs = super.levelData.slideStartX;
                super.offsetYs = super.levelData.slideStartY;
                super.transitionStage++;
            }
            break;

        case 4: // '\004'
            // In stage 4 x moves at twice the step of y.
            super.offsetXs -= super.transitionSteps[3] * 2;
            super.offsetYs += super.transitionSteps[3];
            if (super.offsetXs < 0 || super.offsetYs > 220) {
                super.offsetXs = super.levelData.slideStartX;
                super.offsetYs = super.levelData.slideStartY;
                super.transitionStage++;
            }
            break;

        case 5: // '\005'
            super.offsetXs -= super.transitionSteps[4];
            super.offsetYs += super.transitionSteps[4];
            if (super.offsetXs < 0 || super.offsetYs > 220) {
                super.offsetXs = super.levelData.slideStartX;
                super.offsetYs = super.levelData.slideStartY;
                super.transitionStage++;
                // After stage 5 transitionStage is 6, which no case handles, so the slide stops and
                // buildMenu switches to screen 1.
                buildMenu();
            }
            break;
        }
    }

    /**
     * Toggles finished every tick while mode is 0 or 1. drawHud hides hits (mode 0) or misses
     * (mode 1) on frames where finished is true, so the chosen value blinks.
     */
    public final void blinkCursor() {
        if (super.mode < 2)
            if (!super.finished)
                super.finished = true;
            else
                super.finished = false;
    }

    /** Run the action queued in queuedAction while the idle screen is shown */
    private void handleStateChange() {
        // Runs after refresh in update, so screen 17's frame is already on screen while images are
        // freed and the queued work runs.
        maybeGc();
        // queuedAction is not cleared here. Every handled case moves screenState away from 17,
        // directly or through buildMenu, so each action runs once.
        switch (super.queuedAction) {
            default:
                break;

            case 0: // '\0'
                // Back to the menu from a game paused with the left soft key. The menu frame delay
                // and music return, and buildMenu lists resume because paused is set.
                setFrameDelay(GameBase.stepSize);
                GameBase.midiPlayer.play(0);
                buildMenu();
                break;

            case 1: // '\001'
                // New game: the per-type counters start at zero, and currentLevel -1 makes
                // nextLevel advance to level 0.
                for (int j = 0; j < super.typeCounts.length; j++)
                    super.typeCounts[j] = 0;

                GameBase.currentLevel = -1;
                // Except on "S670" devices, a higher menu frame rate (menuFps) lengthens the
                // frame delay; e.g. 35 fps gives 100 ms and 25 fps gives 50 ms.
                if (deviceName.indexOf("S670") == -1)
                    if (super.menuFps > 30)
                        setFrameDelay(100);
                    else
                    if (super.menuFps > 20)
                        setFrameDelay(50);
                screenState = 5;
                super.score = 0;
                GameBase.midiPlayer.stop();
                // 0x5e is phase 94, the level story screen driven by onKeyStory.
                super.gamePhase = 0x5e;
                nextLevel();
                break;

            case 2: // '\002'
                // Resume restarts the timer clock, so the time spent paused is not charged.
                super.startMillis = System.currentTimeMillis();
                GameBase.midiPlayer.stop();
                if (deviceName.indexOf("S670") == -1)
                    if (super.menuFps > 30)
                        setFrameDelay(100);
                    else
                    if (super.menuFps > 20)
                        setFrameDelay(50);
                // GameBase.resumeScreen holds the screen that was left when the game paused.
                screenState = GameBase.resumeScreen;
                break;

            case 3: // '\003'
                // Level banner for levels 2, 3, 7 and 9: music track 3, phase 2, and an empty
                // title that tells updateLogic to choose and measure the text.
                GameBase.midiPlayer.play(3);
                super.gamePhase = 2;
                super.title = "";
                screenState = 5;
                break;

            case 4: // '\004'
                // currentLevel 9 is the last level: finishing it saves the score and returns to the
                // menu.
                if (GameBase.currentLevel == 9) {
                    GameBase.paused = false;
                    saveRanks(super.score);
                    buildMenu();
                } else {
                    nextLevel();
                    screenState = 5;
                }
                break;

            case 6: // '\006'
                // Game over after time ran out (phase 96). The score is saved, paused is cleared
                // so the menu has no resume item, and menu timing and music are restored.
                super.tickCount = 0;
                GameBase.paused = false;
                saveRanks(super.score);
                setFrameDelay(GameBase.stepSize);
                GameBase.midiPlayer.play(0);
                buildMenu();
                break;

            case 7: // '\007'
                // Returns to play after an overlay key found needsSave set; the only work done is
                // the image release at the top.
                screenState = 5;
                break;
        }
    }

    /** Game update dispatch, routed by the game phase in gamePhase */
    public final void updateLogic() {
        // Phase 0 is play and 2 scrolls a banner. Phases 1 and 96 wait after a cleared level or a
        // time out. 94 waits on the story, 98 picks a cell to hide, and 99 blocks input while the
        // board drops in. Other phases need no update.
        switch (super.gamePhase) {
            case 0: // '\0'
                // Runs only with no pick in progress and no overlay open. loaded flips every tick,
                // which makes drawGame blink the tile under the cursor, and the timer runs.
                if (super.pickState == 0 && !super.countsShown && super.infoPanel == 0) {
                    if (!super.loaded)
                        super.loaded = true;
                    else
                        super.loaded = false;
                    // Once per second the timer loses timerDrain, unless code 1478 or 1479 is active;
                    // e.g. timeLimit 600 with timerDrain 10 gives 60 seconds. Below zero it goes to
                    // time out (phase 96) and plays sound 4.
                    if (!super.noTimerCheat && !super.lowTargetsCheat && System.currentTimeMillis() - super.startMillis >= 1000L) {
                        super.timeLeft -= super.timerDrain;
                        if (super.timeLeft < 0) {
                            super.gamePhase = 96;
                            GameBase.midiPlayer.play(4);
                        }
                        super.startMillis = System.currentTimeMillis();
                        return;
                    }
                }
                // showHelp is set when the swap animation ends. The tick after only clears it,
                // giving drawGame one phase-0 frame before the board steps run.
                if (!super.showHelp) {
                    // A swap direction was chosen: the origin row, column and direction are kept
                    // in slideRow, slideColumn and slideDirection for drawSlideBoard.
                    if (super.pickState == 2) {
                        super.slideRow = super.cursorRow;
                        super.slideColumn = super.cursorColumn;
                        super.slideDirection = super.swapDirection;
                        super.menu.multiplier = 1;
                        super.menu.swapTiles(super.cursorColumn, super.cursorRow, super.swapDirection);
                        // pickState 99 keeps both this branch and the key handler's pick code idle
                        // until the turn ends and resets it to 0.
                        super.pickState = 99;
                        // A swap that changed nothing drops the pick with no animation. The clip
                        // flags clear so the board is fully redrawn, and the cursor is free again.
                        if (!super.menu.changed) {
                            animation.clipRegions[2][0] = 0;
                            animation.clipRegions[0][0] = 0;
                            super.pickState = 0;
                            return;
                        }
                        // lastKey tracks the slow timer started by a type-13 score event. It is 1
                        // after the event and 2 once that turn settles. It becomes 3 after the
                        // next changing swap, then returns to 0 with setSpeed(0) when that turn
                        // settles.
                        if (super.lastKey == 2)
                            super.lastKey = 3;
                        super.showHelp = false;
                        super.gamePhase = 95;
                        super.phase = 1;
                        return;
                    }
                    // Phase 2 waits for the newest score popup to finish (ttl 0) and for reveals
                    // to stop (isMuted false). It then steps the board and returns to phase 1.
                    // With no events k is 0 and the ttl check is skipped.
                    if (super.phase == 2 && !super.isMuted) {
                        int k;
                        if (super.menu.eventCount > 0)
                            k = super.menu.eventCount - 1;
                        else
                            k = super.menu.eventCount;
                        if (super.menu.scoreEvents[k].ttl != 0 && super.menu.eventCount != 0)
                            break;
                        super.menu.update();
                        super.isLoaded = false;
                        super.phase = 1;
                        return;
                    }
                    // Phase 1 with no pending change: once no column is flagged dirty the turn is
                    // over. The timer refills to timeLimit, the pick clears, the slow-timer state
                    // advances, and checkWin may end the level.
                    if (super.phase == 1 && !super.menu.changed && !super.isMuted) {
                        int i1;
                        for (i1 = 0; i1 < super.menu.dirtyColumns.length && !super.menu.dirtyColumns[i1]; i1++)
                            ;
                        if (i1 >= super.menu.dirtyColumns.length) {
                            super.startMillis = System.currentTimeMillis();
                            super.timeLeft = super.timeLimit;
                            animation.clipRegions[2][0] = 0;
                            animation.clipRegions[0][0] = 0;
                            super.pickState = 0;
                            super.loaded = false;
                            super.phase = 0;
                            super.interrupted = false;
                            if (super.lastKey == 1)
                                super.lastKey = 2;
                            else
                            if (super.lastKey == 3) {
                                super.lastKey = 0;
                                setSpeed(0);
                            }
                            checkWin();
                            return;
                        }
                        break;
                    }
                    // While the board still reports a change, it is stepped again each tick.
                    if (super.phase == 1 && super.menu.changed) {
                        super.menu.update();
                        return;
                    }
                    break;
                }
                super.showHelp = false;
                return;

            case 1: // '\001'
                // A key press in this phase sets needsLayout, which skips waiting for the music
                // but not the tick count. For example, maxTicks 20 holds the screen for 21 more
                // ticks.
                if (GameBase.midiPlayer.isPlaying() && !super.needsLayout)
                    break;
                if (super.tickCount >= super.maxTicks) {
                    super.needsLayout = false;
                    // Levels 2, 3, 7 and 9 show a banner first (queuedAction 3); other levels go
                    // straight on.
                    if (GameBase.currentLevel != 2 && GameBase.currentLevel != 3 && GameBase.currentLevel != 7 && GameBase.currentLevel != 9) {
                        nextLevel();
                    } else {
                        super.queuedAction = 3;
                        screenState = 17;
                    }
                    super.tickCount = 0;
                    return;
                }
                super.tickCount++;
                return;

            case 2: // '\002'
                if (!GameBase.midiPlayer.isPlaying())
                    GameBase.midiPlayer.play(3);
                // The empty literal set by handleStateChange marks a banner not yet prepared. The
                // level picks the title and measureText sets its start position, and scrolling
                // starts on the next tick.
                if (super.title == "") {
                    if (GameBase.currentLevel == 2)
                        super.title = animation.texts[3][0];
                    else
                    if (GameBase.currentLevel == 3)
                        super.title = animation.texts[4][0];
                    else
                    if (GameBase.currentLevel == 7)
                        super.title = animation.texts[5][0];
                    else
                    if (GameBase.currentLevel == 9)
                        super.title = animation.texts[6][0];
                    measureText();
                    return;
                }
                // The scroll ends once x (bannerX) has moved past -textWidth or select set dirty; on
                // "S670" devices it ends when every character has been dropped.
                if (deviceName.indexOf("S670") == -1) {
                    if (super.bannerX >= super.textWidth && !super.dirty)
                        break;
                    scrollIndex = 0;
                    super.queuedAction = 4;
                    screenState = 17;
                    return;
                }
                if (scrollIndex < super.title.length() && !super.dirty)
                    break;
                scrollIndex = 0;
                super.queuedAction = 4;
                screenState = 17;
                return;

            case 94: // '^'
                return;

            case 96: // '`'
                // Time out uses the same wait as phase 1, then leads to game over through
                // queuedAction 6.
                if (GameBase.midiPlayer.isPlaying() && !super.needsLayout)
                    break;
                if (super.tickCount >= super.maxTicks) {
                    super.needsLayout = false;
                    super.queuedAction = 6;
                    screenState = 17;
                    return;
                }
                super.tickCount++;
                return;

            case 98: // 'b'
                {
                    // pick random cells until a visible one is found
                    int searching = 1;
                    while (searching != 0) {
                        // elapsed and remaining are the row and column drawGrid highlights next.
                        // They index board, so Util.nextRandom(n) must return 0..n-1. The loop
                        // keeps drawing until it hits a visible cell.
                        super.elapsed = Util.nextRandom(super.board.length);
                        super.remaining = Util.nextRandom(super.board[0].length);
                        if (super.board[super.elapsed][super.remaining].visible)
                            searching = 0;
                    }
                    break;
                }

            case 99: // 'c'
                // Set on every tick while the board drops in; drawGame clears it once play
                // resumes.
                inputBlocked = true;
                break;

            default:
                break;
        }
    }

    /** Start the chosen level once the select key was pressed on this screen */
    public final void updateLevelIntro() {
        // The level intro (screen 8) plays menu music until select sets vibrate. It then starts a
        // new game at level 0 as queuedAction 1 does, except that typeCounts and the frame delay
        // are left as they are.
        if (!GameBase.midiPlayer.isPlaying())
            GameBase.midiPlayer.play(0);
        if (super.vibrate) {
            GameBase.currentLevel = -1;
            maybeGc();
            screenState = 5;
            super.score = 0;
            GameBase.midiPlayer.stop();
            nextLevel();
        }
    }

    public final void onSelectPress(int i, int j) {
        // Only 5 or FIRE starts the level; updateLevelIntro reads the flag on the next tick.
        if (j == FIRE || i == KEY_NUM5)
            super.vibrate = true;
    }

    /** draw background node frames 0, 2 and 3 */
    public final void drawBackground(Graphics graphics) {
        animation.drawNodeFrame(graphics, null, 0, 0, 0, 0, 0, 0);
        animation.drawNodeFrame(graphics, null, 0, 0, 0, 0, 0, 2);
        animation.drawNodeFrame(graphics, null, 0, 0, 0, 0, 0, 3);
        graphics.setClip(0, 0, 176, 220);
    }

    /** draw the transition animation (stages 1-5) */
    public final void drawTransition(Graphics graphics) {
        // The clip and fill reach 280 px, past the 220 px screen height.
        graphics.setClip(0, 0, 176, 280);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 280);
        animation.drawNodeChild(graphics, null, 0, 0, 0, 0, 0);
        // The moving frame is drawn offset by how far the slide has travelled from slideStart.
        int i = super.offsetXs - super.levelData.slideStartX;
        int j = super.offsetYs - super.levelData.slideStartY;
        // Stages at or after the current one are drawn, from 5 down, so lower-numbered frames
        // cover higher ones. The current stage moves, later stages stay at (0, 0), and finished
        // stages are no longer drawn. For example, stage 3 draws frames 5 and 4 still and frame 3
        // moved.
        for (int k = 5; k >= 1; k--)
            if (k >= super.transitionStage)
                if (k == super.transitionStage)
                    animation.drawNodeFrame(graphics, null, i, j, 11, 0, k, 0);
                else
                    animation.drawNodeFrame(graphics, null, 0, 0, 11, 0, k, 0);

    }

    /**
     * Advances currentLevel unless hasSaved is set by the '0' key; then the same level is rebuilt and
     * phase 99 drops the new board in.
     */
    public final void nextLevel() {
        GameBase.midiPlayer.stop();
        // A retry skips this block, keeping the level, story, timer speed and retry count. A new
        // level resets them and advances currentLevel.
        if (!super.hasSaved) {
            super.startMillis = System.currentTimeMillis();
            super.maxRetries = 5;
            super.lastKey = 0;
            // currentLevel indexes texts[17], texts[level+7], fastDelays and slowDelays for each
            // level.
            GameBase.currentLevel++;
            setSpeed(0);
            super.labels = null;
            super.scores = null;
            String s;
            char ac[] = (s = animation.texts[17][GameBase.currentLevel]).toCharArray();
            // Heading x is the midpoint of storyRect[1] and storyRect[3] minus the first
            // character's width; for example, 10 and 150 with a 7 px character give 73.
            super.labelCount = ((super.levelData.storyRect[1] + super.levelData.storyRect[3]) / 2) - font.charWidth(ac[0]);
            // The story is wrapped to storyRect[3] px and laid out in storyRect[3] by
            // storyRect[4]. drawStory and onKeyStory use these arrays until phase 97 rewraps them.
            super.labels = wrapText(font, animation.texts[GameBase.currentLevel + 7], super.levelData.storyRect[3]);
            super.scores = layoutText(font, super.labels, super.levelData.storyRect[3], super.levelData.storyRect[4]);
            super.gamePhase = 0x5e;
            super.lookupTable = null;
            // A fresh draw descriptor for the animation phase 97 plays before the board drops in.
            super.lookupTable = animation.newDrawDesc(0, 0, 6, 0, 1, 0, -1, 0);
        } else {
            // A retry (key 0) keeps the level and goes straight to the drop-in of a new board.
            super.gamePhase = 99;
        }
        // Levels run 0..9; advancing past 9 ends the game with a rank save and the menu.
        if (GameBase.currentLevel <= 9) {
            super.pickState = 0;
            super.cursorRow = 0;
            super.cursorColumn = 0;
            super.board = null;
            super.board = new BoardCell[8][8];
            for (int k = 0; k < super.board.length; k++) {
                for (int l = 0; l < super.board[0].length; l++) {
                    super.board[k][l] = new BoardCell();
                    // Every cell starts col px up, the top of the grid plus seven row pitches.
                    // Phase 99 draws it that far above its slot and lowers it by pieceCode px a
                    // frame. For example, gridRect[2] 20, cell height 18 and gap 2 give 160.
                    super.board[k][l].col = super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * 7;
                }

            }

            super.phase = 0;
            super.menu = null;
            // The MatchBoard works on this board array and the shared typeCounts; fillBoard then
            // fills it for the level.
            super.menu = new MatchBoard(super.board, null, GameBase.currentLevel, super.levelData, super.cellGap, super.typeCounts);
            super.menu.fillBoard(GameBase.currentLevel);
            super.isReady = false;
            super.isLoaded = false;
            super.hasSaved = false;
            super.tickCount = 0;
        } else {
            GameBase.paused = false;
            saveRanks(super.score);
            buildMenu();
        }
        // The banner skip, counts overlay and info panel are cleared for the new board.
        super.dirty = false;
        super.infoPanel = 0;
        super.countsShown = false;
    }

    /** Right soft key on the pause screen resumes the game */
    public final void onKeyPause(int i, int j) {
        // Only the right soft key leaves the pause screen. The timer clock restarts so the pause
        // is not charged, and isLooping stops drawCover from clearing the screen.
        if (i == super.rightKey) {
            resetState(0);
            super.isLooping = false;
            super.startMillis = System.currentTimeMillis();
            screenState = GameBase.resumeScreen;
        }
    }

    /** Level choice list: scroll, go back, or start from the chosen level */
    public final void onKeyList(int i, int j) {
        // Level list (screen 14): 2/UP and 8/DOWN move the cursor with the same scrolling rule as
        // the main menu, and the right soft key goes back.
        if (i == KEY_NUM2 || j == UP) {
            if (cursor > 0)
                cursor--;
            if (cursor <= scrollTop - 1 && scrollTop > 0)
                scrollTop--;
        } else
        if (i == KEY_NUM8 || j == DOWN) {
            if (cursor < itemCount - 1)
                cursor++;
            if (cursor >= (scrollTop + visibleRows) - 1 && scrollTop < itemCount - visibleRows)
                scrollTop++;
        } else
        if (i == super.rightKey) {
            buildMenu();
        } else {
            if (i == KEY_NUM5 || j == FIRE || i == super.leftKey) {
                String s;
                // currentLevel is set one below the wanted level because nextLevel advances it:
                // texts[7][2] starts level 0, [7][3] level 1, [7][4] level 2 and [7][5] level 3.
                // Any other label starts the level after the current one.
                if ((s = (String) menuItems.elementAt(cursor)).equals(animation.texts[7][2]))
                    GameBase.currentLevel = -1;
                else
                if (s.equals(animation.texts[7][3]))
                    GameBase.currentLevel = 0;
                if (s.equals(animation.texts[7][4]))
                    GameBase.currentLevel = 1;
                else
                if (s.equals(animation.texts[7][5]))
                    GameBase.currentLevel = 2;
                nextLevel();
                screenState = 5;
            }
        }
    }

    /**
     * Board keys: '2'/UP and '8'/DOWN move the cursor row,
     * '4'/LEFT and '6'/RIGHT move the column, both within 0..7.
     */
    public final void onKeyGame(int i, int j) {
        // Keys depend on the game phase. Phase 0 moves the cursor and picks swaps, and phases 1, 2
        // and 96 shorten waits. Phase 94 scrolls the story, and the listed phases ignore keys.
        switch (super.gamePhase) {
            case 0: // '\0'
                // Both soft keys store the current screen in GameBase.resumeScreen so resume can return
                // to it.
                if (i == super.leftKey) {
                    GameBase.resumeScreen = screenState;
                    GameBase.paused = true;
                    GameBase.midiPlayer.stop();
                    super.queuedAction = 0;
                    screenState = 17;
                } else
                if (i == super.rightKey) {
                    GameBase.resumeScreen = screenState;
                    screenState = 13;
                    GameBase.midiPlayer.stop();
                }
                if (super.pickState == 0) {
                    if (!super.countsShown && super.infoPanel == 0) {
                        // Key 0 restarts the board while a retry remains. It costs one retry
                        // unless code 1478 or 1479 is active, and phase 98 hides the board before
                        // nextLevel rebuilds it.
                        if (i == KEY_NUM0 && super.maxRetries >= 1) {
                            resetState(0);
                            animation.useCustomClip = false;
                            super.hasSaved = true;
                            if (!super.lowTargetsCheat && !super.noTimerCheat)
                                super.maxRetries--;
                            super.gamePhase = 98;
                        } else if (j != RIGHT && i != KEY_NUM6 || inputBlocked) {
                            if (j != LEFT && i != KEY_NUM4 || inputBlocked) {
                                if (j != UP && i != KEY_NUM2 || inputBlocked) {
                                    if (j != DOWN && i != KEY_NUM8 || inputBlocked) {
                                        // Select picks the tile under the cursor (pickState 1);
                                        // the next direction key chooses the neighbour to swap
                                        // with.
                                        if ((j == FIRE || i == KEY_NUM5) && !inputBlocked) {
                                            super.loaded = false;
                                            super.pickState = 1;
                                            super.swapDirection = -1;
                                        }
                                    } else if (super.cursorRow < 7) {
                                        super.cursorRow++;
                                    }
                                } else if (super.cursorRow > 0) {
                                    super.cursorRow--;
                                }
                            } else if (super.cursorColumn > 0) {
                                super.cursorColumn--;
                            }
                        } else if (super.cursorColumn < 7) {
                            super.cursorColumn++;
                        }
                    }
                    // Key 9 toggles the type-count overlay while the info panel is closed. The
                    // timer does not drain while the overlay is open, and closing it restarts the
                    // one-second clock.
                    if (i == KEY_NUM9 && super.infoPanel == 0) {
                        // With needsSave set, the key first passes through screen 17 (queuedAction
                        // 7), which frees images and returns to play.
                        if (super.needsSave) {
                            screenState = 17;
                            super.queuedAction = 7;
                        }
                        resetState(0);
                        if (super.countsShown) {
                            super.startMillis = System.currentTimeMillis();
                            super.loaded = false;
                            super.countsShown = false;
                            super.redrawMode = 0;
                        } else {
                            super.countsShown = true;
                            super.redrawMode = 2;
                        }
                    } else if (i == KEY_NUM7 && !super.countsShown) {
                        if (super.needsSave) {
                            screenState = 17;
                            super.queuedAction = 7;
                        }
                        resetState(0);
                        // Key 7 cycles the info panel from 0 to 1 (story list) to 2 and back to 0
                        // while counts are hidden; closing it restarts the timer clock.
                        if (super.infoPanel == 0) {
                            super.lineCount = 0;
                            super.infoPanel = 1;
                            super.redrawMode = 2;
                        } else if (super.infoPanel == 1) {
                            super.infoPanel = 2;
                            super.redrawMode = 2;
                        } else if (super.infoPanel == 2) {
                            super.startMillis = System.currentTimeMillis();
                            super.infoPanel = 0;
                            super.redrawMode = 0;
                        }
                    }
                    // With the list panel open, 2/8 scroll its lines. The cursor keys above stay
                    // inactive because infoPanel is not 0.
                    if (super.infoPanel == 1) {
                        onKeyInfoList(i, j);
                        return;
                    }
                    break;
                }
                // Any key after a pick moves to pickState 2; direction keys set swapDirection: RIGHT
                // directionRight, LEFT directionLeft, UP directionUp, DOWN directionDown.
                if (super.pickState == 1) {
                    super.pickState = 2;
                    if (j != RIGHT && i != KEY_NUM6) {
                        if (j != LEFT && i != KEY_NUM4) {
                            if (j != UP && i != KEY_NUM2) {
                                // Any other key still leaves pickState at 2 with swapDirection at
                                // -1, as set by the select press.
                                if (j != DOWN && i != KEY_NUM8)
                                    break;
                                animation.clipRegions[2][0] = 1;
                                super.swapDirection = super.directionDown;
                                return;
                            }
                            animation.clipRegions[2][0] = 1;
                            super.swapDirection = super.directionUp;
                            return;
                        }
                        animation.clipRegions[2][0] = 1;
                        super.swapDirection = super.directionLeft;
                        return;
                    }
                    animation.clipRegions[2][0] = 1;
                    super.swapDirection = super.directionRight;
                    return;
                }
                break;

            case 1: // '\001'
                // Any key ends the wait for the music in this phase.
                super.needsLayout = true;
                return;

            case 2: // '\002'
                if (j != FIRE && i != KEY_NUM5)
                    break;
                // Select skips the rest of the banner scroll.
                super.dirty = true;
                return;

            case 3:
                return;

            case 4:
                return;

            case 5:
                return;

            case 6:
                return;

            case 7:
                return;

            case 8:
                return;

            case 9:
                return;

            case 10:
                return;

            case 11:
                return;

            case 12:
                return;

            case 13:
                return;

            case 19:
                return;

            case 20:
                return;

            case 21:
                return;

            case 30:
                return;

            case 94: // '^'
                onKeyStory(i, j);
                return;

            case 96: // '`'
                super.needsLayout = true;
                break;

            default:
                break;
        }
    }

    public final void drawScores(Graphics graphics) {
        // Built lazily, whenever saveRanks has cleared it.
        if (rankLayout == null)
            buildScores();
        drawTextList(graphics, rankLines, rankLayout, false);
    }

    public final void drawHud(Graphics graphics) {
        // The HUD (screen 15) draws on a checkerboard. playerName and hits go on the top line, and
        // lastName and misses at y attempts. Four texts[19] lines are stacked above the bottom
        // edge at x totalTime.
        drawCheckerboard(graphics);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0, 0, 0);
        graphics.drawString(super.playerName, 0, 0, 20);
        // In mode 0, hits is hidden on frames where finished is true (blinkCursor toggles it); in
        // other modes it is always shown. misses follows the same rule for mode 1.
        if (super.mode == 0 && !super.finished)
            graphics.drawString("".concat(String.valueOf(String.valueOf(super.hits))), super.streak, 0, 20);
        else if (super.mode != 0)
            graphics.drawString("".concat(String.valueOf(String.valueOf(super.hits))), super.streak, 0, 20);
        graphics.drawString(super.lastName, 0, super.attempts, 20);
        if (super.mode == 1 && !super.finished)
            graphics.drawString("".concat(String.valueOf(String.valueOf(super.misses))), super.best, super.attempts, 20);
        else if (super.mode != 1)
            graphics.drawString("".concat(String.valueOf(String.valueOf(super.misses))), super.best, super.attempts, 20);
        // Modes 2..5 draw the matching line, texts[19][3]..[6], in yellow; for example, mode 3
        // colours texts[19][4] at y 220-attempts*3.
        if (super.mode == 2)
            graphics.setColor(255, 255, 0);
        graphics.drawString(animation.texts[19][3], super.totalTime, 220 - super.attempts * 4, 20);
        if (super.mode != 3)
            graphics.setColor(0, 0, 0);
        else
            graphics.setColor(255, 255, 0);
        graphics.drawString(animation.texts[19][4], super.totalTime, 220 - super.attempts * 3, 20);
        if (super.mode != 4)
            graphics.setColor(0, 0, 0);
        else
            graphics.setColor(255, 255, 0);
        graphics.drawString(animation.texts[19][5], super.totalTime, 220 - super.attempts * 2, 20);
        if (super.mode != 5)
            graphics.setColor(0, 0, 0);
        else
            graphics.setColor(255, 255, 0);
        graphics.drawString(animation.texts[19][6], super.totalTime, 220 - super.attempts, 20);
    }

    public final void drawMenuD(Graphics graphics) {
        drawTextListRight(graphics, animation.texts[20], menuDLayout, false);
    }

    /** Draw the screen shown while a queued state change runs */
    private void drawIdle(Graphics graphics) {
        animation.drawNodeChild(graphics, null, 0, 0, 19, 0, 0);
    }

    /** Game render dispatch, routed by the game phase in gamePhase */
    public final void drawGame(Graphics graphics) {
        int revealed = 0;
        int landed = 0;
        int revealedAny = 0;
        int falling = 0;
        // Rendering by phase. drawGame also moves cells and sets isReady, phase and pickState, so
        // it must run every frame for play to advance.
        switch (super.gamePhase) {
            case 0:
                if (super.redrawMode == 0) {
                    // Pixel origin of the cursor cell and of the previous cursor cell (frameIndex
                    // column, frameLimit row). gridRect[1] and [2] are the grid origin, [3] and
                    // [4] the cell size, and cellGap lies between cells. For example, origin 8,
                    // width 18, gap 2 and column 3 give 68.
                    int cursorPx = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * super.cursorColumn;
                    int py = super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * super.cursorRow;
                    int prevPx = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * super.frameIndex;
                    int prevPy = super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * super.frameLimit;
                    // With no swap chosen and clip region 0 active, only the cursor area is
                    // redrawn. If the cursor moved, the old tile is redrawn at its old place. The
                    // tile at the new place is then drawn, skipped on frames where loaded is true
                    // so it blinks.
                    if (animation.clipRegions[2][0] == 0) {
                        if (animation.clipRegions[0][0] == 1) {
                            animation.clipRegions[0][1] = prevPx;
                            animation.clipRegions[0][2] = prevPy;
                            if (super.frameIndex != super.cursorColumn || super.cursorRow != super.frameLimit) {
                                drawBlank(graphics);
                                animation.drawNodeChild(graphics, null, prevPx, prevPy, 2, super.board[super.frameLimit][super.frameIndex].emptyMarker, 0);
                            }
                            super.frameIndex = super.cursorColumn;
                            super.frameLimit = super.cursorRow;
                            animation.clipRegions[0][1] = cursorPx;
                            animation.clipRegions[0][2] = py;
                            drawBlank(graphics);
                            if (!super.loaded)
                                animation.drawNodeChild(graphics, null, cursorPx, py, 2, super.board[super.cursorRow][super.cursorColumn].emptyMarker, 0);
                        } else {
                            drawBlank(graphics);
                        }
                    }
                    // Full board pass, column by column: row offsets reset, falling cells move and
                    // land, finished columns collapse, and hidden cells reveal over two frames.
                    if (animation.clipRegions[0][0] != 1) {
                        animation.useCustomClip = true;
                        super.isMuted = false;
                        for (int i = 0; i < super.board[0].length; i++) {
                            for (int j = 0; j < super.board.length; j++) {
                                super.board[j][i].row = 0;
                                int px = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * i;
                                // A visible cell with ownerId > 0 falls once isReady is set. col
                                // grows by pieceCode px a frame, while pickState 99 and phase 1
                                // keep the turn running.
                                if (super.board[j][i].visible && super.board[j][i].ownerId > 0 && super.isReady && !super.board[j][i].occupied) {
                                    super.pickState = 99;
                                    super.phase = 1;
                                    super.board[j][i].col += super.board[j][i].pieceCode;
                                    falling = 1;
                                    // With bestCost 999 the cell lands after ownerId cell heights
                                    // (ownerId 2 with height 18 stops it at 36 px); otherwise it
                                    // lands after columnCounts[i] heights.
                                    if (super.board[j][i].bestCost == 999) {
                                        if (super.board[j][i].col >= super.levelData.gridRect[4] * super.board[j][i].ownerId) {
                                            super.board[j][i].occupied = true;
                                            landed = 1;
                                        }
                                    } else {
                                        py = super.levelData.gridRect[2] + super.levelData.gridRect[4] * j + super.board[j][i].col;
                                        if (super.board[j][i].col >= super.levelData.gridRect[4] * super.menu.columnCounts[i]) {
                                            super.board[j][i].occupied = true;
                                            landed = 1;
                                        }
                                    }
                                }
                                // When a landed cell's ownerId equals the column's count,
                                // collapseColumn writes the column's final markers, and isLoaded
                                // lets phase 2 begin.
                                if (super.isReady && landed == 1 && super.board[j][i].ownerId != 0 && super.board[j][i].occupied && super.board[j][i].ownerId == super.menu.columnCounts[i]) {
                                    collapseColumn(i);
                                    super.isLoaded = true;
                                }
                                // Visible cells whose bestCost is not 999 use bestCost as base y
                                // with col added; the rest use their slot y plus col.
                                if (super.board[j][i].bestCost != 999 && super.board[j][i].visible) {
                                    if (super.board[j][i].bestCost != 999)
                                        py = super.board[j][i].bestCost + super.board[j][i].col;
                                } else {
                                    py = super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * j + super.board[j][i].col;
                                }
                                // emptyMarker 99 is an empty slot, the fill value of
                                // collapseColumn, and is not drawn. Outside the cursor blink every
                                // other tile is drawn at its current y.
                                if (super.board[j][i].emptyMarker != 99) {
                                    if (super.board[j][i].bestCost == 999) {
                                        if (super.pickState == 0) {
                                            if (super.loaded) {
                                                if (i != super.cursorColumn || j != super.cursorRow)
                                                    animation.drawNodeChild(graphics, null, px, py, 2, super.board[j][i].emptyMarker, 0);
                                            } else {
                                                animation.drawNodeChild(graphics, null, px, py, 2, super.board[j][i].emptyMarker, 0);
                                            }
                                        } else {
                                            animation.drawNodeChild(graphics, null, px, py, 2, super.board[j][i].emptyMarker, 0);
                                        }
                                    } else if (super.board[j][i].visible) {
                                        animation.drawNodeChild(graphics, null, px, py, 2, super.board[j][i].emptyMarker, 0);
                                    }
                                    // A hidden cell reveals over two frames. The first draws frame
                                    // 15,0 and marks it selected. The second draws 15,1, makes it
                                    // visible and gives it a random tile through setRandomTile.
                                    // isMuted holds updateLogic's board steps meanwhile.
                                    if (!super.board[j][i].visible) {
                                        animation.useCustomClip = false;
                                        if (!super.board[j][i].selected) {
                                            animation.drawNodeChild(graphics, null, px, py, 2, 15, 0);
                                            super.board[j][i].selected = true;
                                            super.isMuted = true;
                                        } else {
                                            super.isMuted = true;
                                            animation.drawNodeChild(graphics, null, px, py, 2, 15, 1);
                                            super.board[j][i].selected = false;
                                            revealed = 1;
                                            revealedAny = 1;
                                            super.board[j][i].visible = true;
                                            super.menu.setRandomTile(i, j);
                                        }
                                    }
                                }
                            }

                        }

                        animation.useCustomClip = false;
                    }
                    // The cursor marker (node 7) is drawn over the tiles every frame, followed by
                    // the score popups and the board chrome.
                    int markX = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * super.cursorColumn;
                    int markY = super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * super.cursorRow;
                    animation.drawNodeChild(graphics, null, markX, markY, 7, 0, 0);
                    drawScorePopups(graphics);
                    drawBoard(graphics);
                    // A reveal sets isReady, so cells with ownerId start falling on the following
                    // frames.
                    if (revealed == 1)
                        super.isReady = true;
                    // Once nothing fell or was revealed this frame and a column has collapsed,
                    // phase 2 waits for the popups before the next board step.
                    if (super.isReady && falling == 0 && revealedAny == 0 && super.phase == 1 && super.isLoaded) {
                        super.phase = 2;
                        super.isReady = false;
                    }
                    // After a full pass with no pick, later frames redraw only the cursor area.
                    if (super.pickState == 0 && animation.clipRegions[0][0] != 1)
                        animation.clipRegions[0][0] = 1;
                    // An open overlay stops board drawing (redrawMode 1) until it closes.
                    if (super.countsShown || super.infoPanel > 0)
                        super.redrawMode = 1;
                } else
                if (super.redrawMode == 2) {
                    // redrawMode 2 draws the overlay once; 99 then leaves the screen untouched
                    // until a key changes redrawMode.
                    drawOverlay(graphics);
                    super.redrawMode = 99;
                }
                // Each frame in phases 0, 1, 2 and 96 clears the input block set during the
                // drop-in.
                inputBlocked = false;
                break;

            case 1: // '\001'
                // Phase 1 frame: backdrop, nodes 1 and 10, then the board chrome, held while
                // updateLogic waits.
                drawBlank(graphics);
                animation.drawNodeChild(graphics, null, 0, 0, 1, 0, 0);
                animation.drawNodeChild(graphics, null, 0, 0, 10, 0, 0);
                drawBoard(graphics);
                inputBlocked = false;
                break;

            case 2: // '\002'
                drawBanner(graphics);
                inputBlocked = false;
                break;

            case 94: // '^'
                // The story screen draws only once nextLevel has wrapped labels.
                if (super.labels != null) {
                    animation.useCustomClip = false;
                    drawBlank(graphics);
                    animation.drawNodeChild(graphics, null, 0, 0, 1, 0, 1);
                    drawStory(graphics, super.labels, super.scores, false);
                    drawBoard(graphics);
                }
                break;

            case 95: // '_'
                drawSlideBoard(graphics);
                break;

            case 96: // '`'
                // Time-out frame: the grid is drawn without a highlight, with node 8 on top.
                animation.clipRegions[5][0] = 0;
                drawGrid(graphics, true);
                drawBoard(graphics);
                animation.drawNodeChild(graphics, null, 0, 0, 8, 0, 0);
                inputBlocked = false;
                break;

            case 97: // 'a'
                drawBlank(graphics);
                // drawAndAdvance steps the descriptor each frame; once Animation.isFinished
                // reports it done, the board drops in (phase 99).
                animation.drawAndAdvance(graphics, super.lookupTable);
                drawBoard(graphics);
                if (Animation.isFinished(super.lookupTable)) {
                    super.gamePhase = 99;
                    // The story is wrapped again to the info area width for the in-game list
                    // (infoPanel 1).
                    super.labels = wrapText(font, animation.texts[GameBase.currentLevel + 7], super.levelData.infoRect[3]);
                    super.scores = layoutText(font, super.labels, super.levelData.infoRect[3], super.levelData.infoRect[4]);
                }
                break;

            case 98: // 'b'
                // Each frame hides the cell chosen on the last tick and highlights the newly
                // chosen one. startLevel counts frames up to startTime, for example 30 frames.
                // After that a retry rebuilds the board, while a cleared level plays track 2 and
                // waits in phase 1.
                drawGrid(graphics, false);
                if (animation.clipRegions[5][0] == 0)
                    drawBoard(graphics);
                else
                    drawRetries(graphics);
                // Once enabled2 is set, later frames draw only the retry icons instead of the
                // whole board chrome.
                if (super.enabled2)
                    animation.clipRegions[5][0] = 1;
                if (super.startLevel == super.startTime) {
                    super.startLevel = 0;
                    if (super.hasSaved) {
                        nextLevel();
                    } else {
                        GameBase.midiPlayer.play(2);
                        super.gamePhase = 1;
                    }
                    animation.clipRegions[5][0] = 0;
                    break;
                }
                super.startLevel++;
                break;

            case 99: // 'c'
                {
                    int settled = 0;
                    drawBlank(graphics);
                    animation.useCustomClip = true;
                    for (int k1 = 0; k1 < super.board.length; k1++) {
                        for (int l = 0; l < super.board[0].length; l++) {
                            int k = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * l;
                            // Each cell is drawn col px above its slot and lower every frame as
                            // col shrinks by pieceCode. The first cell to pass below 0 is clamped
                            // to 0 and ends the drop.
                            int i1 = (super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * k1) - super.board[k1][l].col;
                            animation.drawNodeChild(graphics, null, k, i1, 2, super.board[k1][l].emptyMarker, 0);
                            if (super.board[k1][l].col > 0) {
                                super.board[k1][l].col -= super.board[k1][l].pieceCode;
                                if (super.board[k1][l].col < 0) {
                                    super.board[k1][l].col = 0;
                                    settled = 1;
                                }
                            }
                        }
                    }

                    animation.useCustomClip = false;
                    if (animation.clipRegions[5][0] == 0)
                        drawBoard(graphics);
                    else
                        drawRetries(graphics);
                    if (super.enabled2)
                        animation.clipRegions[5][0] = 1;
                    // Play begins with the timer clock restarted.
                    if (settled == 1) {
                        super.gamePhase = 0;
                        animation.clipRegions[5][0] = 0;
                        super.startMillis = System.currentTimeMillis();
                    }
                    break;
                }

            default:
                break;
        }
        // Leaves the full-screen clip and red colour for any later drawing in the frame.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(255, 0, 0);
    }

    public final void drawScorePopups(Graphics graphics) {
        int i = 0;
        int j = 0;
        int k = 0;
        Object obj = null;
        // Each live popup is drawn at its cell and rises by riseSpeed px per frame. Node 13 frame
        // 10 goes one digit width left of the cell, then the point digits follow; for example, 150
        // draws 1, 5 and 0 at x, x+w and x+2w.
        for (int l = 0; l < super.menu.eventCount; l++)
            if (super.menu.scoreEvents[l].ttl > 0) {
                int k1 = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * super.menu.scoreEvents[l].col;
                int baseY;
                int l1 = (baseY = super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * super.menu.scoreEvents[l].row) + super.menu.scoreEvents[l].offsetY;
                animation.drawNodeChild(graphics, null, k1 - super.levelData.digitWidth, l1, 13, 0, 10);
                String s;
                byte abyte0[] = (s = "".concat(String.valueOf(String.valueOf(super.menu.scoreEvents[l].points)))).getBytes();
                for (int j1 = 0; j1 < abyte0.length; j1++) {
                    abyte0[j1] -= 48;
                    int x = k1 + super.levelData.digitWidth * j1;
                    animation.drawNodeChild(graphics, null, x, l1, 13, 0, abyte0[j1]);
                }

                // Each frame moves and ages the popup; the award happens when ttl counts down to
                // 4.
                super.menu.scoreEvents[l].offsetY -= super.menu.scoreEvents[l].riseSpeed;
                super.menu.scoreEvents[l].ttl--;
                // Points are added exactly once, when ttl reaches 4, and only while score is
                // below 99999.
                if (super.menu.scoreEvents[l].ttl == 4) {
                    if (super.score < 99999)
                        super.score += super.menu.scoreEvents[l].points;
                    // Type 14 returns a retry, up to 5. Type 13 switches the timer to the level's
                    // slow rate with setSpeed(1) and starts the lastKey sequence.
                    if (super.menu.scoreEvents[l].type == 14 && super.maxRetries < 5)
                        super.maxRetries++;
                    if (super.menu.scoreEvents[l].type == 13) {
                        setSpeed(1);
                        super.lastKey = 1;
                    }
                    // Sound 5 plays only when nothing else is playing and needsRedraw is false.
                    if (!GameBase.midiPlayer.isPlaying() && !super.needsRedraw)
                        GameBase.midiPlayer.play(5);
                }
            }

    }

    public final void drawScore(Graphics graphics) {
        String s = "".concat(String.valueOf(String.valueOf(super.score)));
        int i = 0;
        byte abyte0[];
        // Draws the score as five digits, right-aligned into slots 4 down to 0 of scoreDigitX/Y,
        // padded with 0: 1234 shows 01234. Only the last five digits appear, so 100040 shows
        // 00040.
        i = (abyte0 = s.getBytes()).length - 1;
        for (int j = 4; j >= 0; j--) {
            if (i >= 0) {
                abyte0[i] -= 48;
                animation.drawNodeChild(graphics, null, super.levelData.scoreDigitX[j], super.levelData.scoreDigitY[j], 3, abyte0[i], 0);
            } else {
                animation.drawNodeChild(graphics, null, super.levelData.scoreDigitX[j], super.levelData.scoreDigitY[j], 3, 0, 0);
            }
            i--;
        }
    }

    public final void drawBoard(Graphics graphics) {
        drawScore(graphics);
        drawTimer(graphics);
        // Level shown as two digits: currentLevel 0..8 gives 01..09, and 9 gives 10.
        if (GameBase.currentLevel < 9) {
            animation.drawNodeChild(graphics, null, super.levelData.levelTensX, super.levelData.levelTensY, 3, 0, 0);
            animation.drawNodeChild(graphics, null, super.levelData.levelUnitsX, super.levelData.levelUnitsY, 3, 0, GameBase.currentLevel + 1);
        } else {
            animation.drawNodeChild(graphics, null, super.levelData.levelTensX, super.levelData.levelTensY, 3, 0, 1);
            animation.drawNodeChild(graphics, null, super.levelData.levelUnitsX, super.levelData.levelUnitsY, 3, 0, 0);
        }
        drawOverlay(graphics);
        drawRetries(graphics);
    }

    public final void drawRetries(Graphics graphics) {
        // One icon per remaining retry, so lifeX and lifeY need 5 entries for the maximum.
        for (int i = 0; i < super.maxRetries; i++)
            animation.drawNodeChild(graphics, null, super.levelData.lifeX[i], super.levelData.lifeY[i], 17, 0, 0);

    }

    private void drawOverlay(Graphics graphics) {
        int i = 0;
        int j = 0;
        // No overlay draws the closed panel frame. The counts overlay draws frame 1, then an icon
        // and two digits for each of 15 types. Info panel 1 draws frame 3 and the story list;
        // panel 2 draws frame 2.
        if (!super.countsShown && super.infoPanel == 0) {
            animation.drawNodeChild(graphics, null, 0, 0, 15, 0, 0);
            return;
        }
        if (super.countsShown) {
            animation.drawNodeChild(graphics, null, 0, 0, 15, 0, 1);
            for (int k = 0; k < 15; k++) {
                animation.drawNodeChild(graphics, null, 0, 0, 15, 1, k);
                String s;
                byte abyte0[] = (s = "".concat(String.valueOf(String.valueOf(super.menu.typeCounts[k])))).getBytes();
                j = abyte0.length - 1;
                // Two digits are drawn right to left as frames 10+digit, and missing tens draw
                // frame 10, the zero. For example, 7 shows 07 and 123 shows 23.
                for (int l = 1; l >= 0; l--) {
                    if (j < 0)
                        animation.drawNodeChild(graphics, null, super.levelData.countDigitX[k][l], super.levelData.countDigitY[k][l], 3, 10, 0);
                    else {
                        abyte0[j] -= 48;
                        animation.drawNodeChild(graphics, null, super.levelData.countDigitX[k][l], super.levelData.countDigitY[k][l], 3, 10 + abyte0[j], 0);
                    }
                    j--;
                }
            }

            return;
        }
        if (super.infoPanel == 1) {
            animation.drawNodeChild(graphics, null, 0, 0, 15, 0, 3);
            drawScrollList(graphics, super.labels, super.scores, false);
            return;
        }
        if (super.infoPanel == 2)
            animation.drawNodeChild(graphics, null, 0, 0, 15, 0, 2);
    }

    /**
     * The bar is capped at timerMax and split at timerWarning (three seconds' worth): e.g. timerWarning
     * 30 and 45 left draw 30 with frame 1 and 15 with frame 0.
     */
    private void drawTimer(Graphics graphics) {
        int i = 0;
        int j = 0;
        int k = 0;
        if (super.timeLeft <= super.levelData.timerMax)
            k = super.timeLeft;
        else
            k = super.levelData.timerMax;
        // At or below timerWarning, interrupted flips each frame and the bar is drawn only when it
        // is false, so the bar blinks.
        if (super.timeLeft <= super.timerWarning)
            if (!super.interrupted)
                super.interrupted = true;
            else
                super.interrupted = false;
        // hasOffsets is set only around the two bar draws below and cleared after them.
        if (!super.interrupted) {
            animation.hasOffsets = true;
            animation.offsets[0] = 0;
            animation.offsets[1] = 0;
            animation.offsets[2] = 0;
            if (k >= super.timerWarning)
                animation.offsets[3] = super.timerWarning;
            else
                animation.offsets[3] = k;
            // When verticalTimer is false the lengths go into offsets[0] and [2] instead of [1] and
            // [3].
            if (!super.verticalTimer) {
                animation.offsets[2] = animation.offsets[3];
                animation.offsets[3] = 0;
            }
            animation.drawNodeChild(graphics, null, 0, 0, 16, 2, 1);
            if (k > super.timerWarning) {
                animation.offsets[0] = 0;
                animation.offsets[1] = super.timerWarning;
                animation.offsets[2] = 0;
                animation.offsets[3] = k - super.timerWarning;
                if (!super.verticalTimer) {
                    animation.offsets[0] = animation.offsets[1];
                    animation.offsets[2] = animation.offsets[3];
                    animation.offsets[1] = 0;
                    animation.offsets[3] = 0;
                }
                animation.drawNodeChild(graphics, null, 0, 0, 16, 2, 0);
            }
            animation.hasOffsets = false;
        }
    }

    public final void drawGrid(Graphics graphics, boolean flag) {
        int i = 0;
        int j = 0;
        // Called in phases 96 and 98. Each call finishes hiding any cell highlighted the frame
        // before (frame 15,1, then invisible) and draws the visible tiles. With flag false it then
        // highlights the cell at row elapsed, column remaining for the next call.
        drawBlank(graphics);
        for (int k = 0; k < super.board.length; k++) {
            for (int l = 0; l < super.board[0].length; l++) {
                i = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * l;
                j = super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * k;
                if (super.board[k][l].selected) {
                    animation.drawNodeChild(graphics, null, i, j, 2, 15, 1);
                    super.board[k][l].selected = false;
                    super.board[k][l].visible = false;
                }
                if (super.board[k][l].visible)
                    animation.drawNodeChild(graphics, null, i, j, 2, super.board[k][l].emptyMarker, 0);
                if (!flag && super.remaining == l && super.elapsed == k) {
                    super.board[k][l].selected = true;
                    animation.drawNodeChild(graphics, null, i, j, 2, 15, 0);
                }
            }

        }

    }

    /** draw the pause screen, clearing it first while isLooping is set */
    public final void drawCover(Graphics graphics) {
        // isLooping is set when resume pauses a game, so the screen is cleared before node 5 is
        // drawn.
        if (super.isLooping) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 220);
        }
        animation.drawNodeChild(graphics, null, 0, 0, 5, 0, 0);
    }

    /** render the board while two tiles swap (phase 95) in one of 4 directions */
    private void drawSlideBoard(Graphics graphics) {
        int j = 0;
        int k = 0;
        boolean flag = false;
        boolean flag1 = false;
        // With a direction chosen, clipRegions[2] covers both tiles of the swap, so the rectangle
        // is two cells tall or wide. Direction 0 pairs the slot with the one above, 1 with the one
        // below, 2 with the one to the left and 3 with the one to the right.
        if (animation.clipRegions[2][0] == 0)
            drawBlank(graphics);
        else {
            j = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * super.slideColumn;
            k = super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * super.slideRow;
            if (super.slideDirection == 0) {
                animation.clipRegions[2][1] = j;
                animation.clipRegions[2][2] = k - super.levelData.tileHeight;
                animation.clipRegions[2][3] = super.levelData.tileWidth;
                animation.clipRegions[2][4] = super.levelData.tileHeight * 2;
            } else
            if (super.slideDirection == 1) {
                animation.clipRegions[2][1] = j;
                animation.clipRegions[2][2] = k;
                animation.clipRegions[2][3] = super.levelData.tileWidth;
                animation.clipRegions[2][4] = super.levelData.tileHeight * 2;
            } else
            if (super.slideDirection == 2) {
                animation.clipRegions[2][1] = j - super.levelData.tileWidth;
                animation.clipRegions[2][2] = k;
                animation.clipRegions[2][3] = super.levelData.tileWidth * 2;
                animation.clipRegions[2][4] = super.levelData.tileHeight;
            } else
            if (super.slideDirection == 3) {
                animation.clipRegions[2][1] = j;
                animation.clipRegions[2][2] = k;
                animation.clipRegions[2][3] = super.levelData.tileWidth * 2;
                animation.clipRegions[2][4] = super.levelData.tileHeight;
            }
            drawBlank(graphics);
        }
        for (int l = 0; l < super.board.length; l++) {
            for (int i1 = 0; i1 < super.board[0].length; i1++) {
                // Each frame the two slots draw each other's marker, shifted by their row fields,
                // which move startLives px in opposite directions; drawGame's full pass resets row
                // to 0. For example, startLives 3 and 18 px cells finish in 6 frames.
                switch (super.slideDirection) {
                default:
                    break;

                case 0: // '\0'
                    if (l == super.slideRow && i1 == super.slideColumn) {
                        flag = true;
                        int j1 = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * i1;
                        int l1 = (super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * l) + super.board[l][i1].row;
                        animation.drawNodeChild(graphics, null, j1, l1, 2, super.board[l - 1][i1].emptyMarker, 0);
                        super.board[l][i1].row -= super.startLives;
                    } else
                    if (l == super.slideRow - 1 && i1 == super.slideColumn) {
                        flag = true;
                        int k1 = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * i1;
                        int i2 = (super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * l) + super.board[l][i1].row;
                        animation.drawNodeChild(graphics, null, k1, i2, 2, super.board[l + 1][i1].emptyMarker, 0);
                        super.board[l][i1].row += super.startLives;
                        if (super.board[l][i1].row >= super.levelData.gridRect[4])
                            flag1 = true;
                    }
                    break;

                case 1: // '\001'
                    if (l == super.slideRow && i1 == super.slideColumn) {
                        flag = true;
                        int l1 = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * i1;
                        int j2 = (super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * l) + super.board[l][i1].row;
                        animation.drawNodeChild(graphics, null, l1, j2, 2, super.board[l + 1][i1].emptyMarker, 0);
                        super.board[l][i1].row += super.startLives;
                        if (super.board[l][i1].row >= super.levelData.gridRect[4])
                            flag1 = true;
                    } else
                    if (l == super.slideRow + 1 && i1 == super.slideColumn) {
                        flag = true;
                        int i2 = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * i1;
                        int k2 = (super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * l) + super.board[l][i1].row;
                        animation.drawNodeChild(graphics, null, i2, k2, 2, super.board[l - 1][i1].emptyMarker, 0);
                        super.board[l][i1].row -= super.startLives;
                    }
                    break;

                case 2: // '\002'
                    if (l == super.slideRow && i1 == super.slideColumn) {
                        flag = true;
                        int j3 = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * i1 + super.board[l][i1].row;
                        int l2 = super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * l;
                        animation.drawNodeChild(graphics, null, j3, l2, 2, super.board[l][i1 - 1].emptyMarker, 0);
                        super.board[l][i1].row -= super.startLives;
                    } else
                    if (l == super.slideRow && i1 == super.slideColumn - 1) {
                        flag = true;
                        int k3 = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * i1 + super.board[l][i1].row;
                        int i4 = super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * l;
                        animation.drawNodeChild(graphics, null, k3, i4, 2, super.board[l][i1 + 1].emptyMarker, 0);
                        super.board[l][i1].row += super.startLives;
                        if (super.board[l][i1].row >= super.levelData.gridRect[3])
                            flag1 = true;
                    }
                    break;

                case 3: // '\003'
                    if (l == super.slideRow && i1 == super.slideColumn) {
                        flag = true;
                        int i3 = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * i1 + super.board[l][i1].row;
                        int j4 = super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * l;
                        animation.drawNodeChild(graphics, null, i3, j4, 2, super.board[l][i1 + 1].emptyMarker, 0);
                        super.board[l][i1].row += super.startLives;
                        if (super.board[l][i1].row >= super.levelData.gridRect[3])
                            flag1 = true;
                    } else
                    if (l == super.slideRow && i1 == super.slideColumn + 1) {
                        flag = true;
                        int l3 = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * i1 + super.board[l][i1].row;
                        int k4 = super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * l;
                        animation.drawNodeChild(graphics, null, l3, k4, 2, super.board[l][i1 - 1].emptyMarker, 0);
                        super.board[l][i1].row -= super.startLives;
                    }
                    break;
                }
                // Every other cell is drawn in its slot; flag marks the cells the swap case
                // already drew.
                if (!flag) {
                    int k5 = super.levelData.gridRect[1] + (super.levelData.gridRect[3] + super.cellGap) * i1;
                    int j5 = super.levelData.gridRect[2] + (super.levelData.gridRect[4] + super.cellGap) * l;
                    animation.drawNodeChild(graphics, null, k5, j5, 2, super.board[l][i1].emptyMarker, 0);
                }
                flag = false;
            }
        }
        // Board chrome is drawn only when the swap is not clipped.
        if (animation.clipRegions[2][0] == 0)
            drawBoard(graphics);
        // Once the moving tile has travelled a full cell, the clip flags clear and play returns to
        // phase 0. showHelp then makes updateLogic skip one tick.
        if (flag1) {
            animation.clipRegions[2][0] = 0;
            animation.clipRegions[0][0] = 0;
            animation.clipRegions[3][0] = 0;
            animation.useCustomClip = true;
            super.gamePhase = 0;
            super.showHelp = true;
        }
    }

    /** draw blank board background */
    public final void drawBlank(Graphics graphics) {
        animation.drawNodeChild(graphics, null, 0, 0, 1, 0, 0);
    }

    public final void init() {
        screenState = 0;
        // The title art shows during loading. The loop steps 0..100 by 10, repainting the bar
        // before each step's work.
        titleImage = Util.loadImage("/png/title.png");
        long l = System.currentTimeMillis() + 3000L;
        for (int i = 0; i <= 100; i += 10) {
            setLoadProgress(i);
            // Work is spread over the steps in a fixed order: sounds, preferences, animation and
            // level data, the font and wrapped pages, then their layouts. Each later step uses the
            // earlier ones.
            if(i == 10)
            {
                GameBase.midiPlayer.loadSounds(SOUNDS);
            } else
            if(i == 20)
            {
                prefs = getPrefs();
                GameBase.midiPlayer.configure(GameBase.maxValue);
                // Sound and the BaseCanvas flag both default to true when nothing is stored.
                GameBase.midiPlayer.setSoundOn(prefs.getBoolean("snd", true));
                BaseCanvas.enabled = prefs.getBoolean("vab", true);
            } else
            if (i == 40) {
                animation = new Animation(this);
                animation.loadAnimation("/png/176x220.jAni");
                // LevelData is built from the loaded animation, so it must follow loadAnimation.
                super.levelData = new LevelData(animation, super.verticalTimer);
                super.levelData.load();
            } else
            if (i == 80) {
                // The default font, which the first render also takes from its Graphics: the
                // host may not have painted yet.
                font = Font.getDefaultFont();
                animation.texts[20] = wrapText(font, animation.texts[20], 176);
                animation.texts[1] = wrapText(font, animation.texts[1], 176);
                animation.texts[2] = wrapText(font, animation.texts[2], 176);
            } else
            if (i == 90) {
                // The layouts use the already wrapped pages, sized for the full 176x220 screen.
                menuDLayout = layoutText(font, animation.texts[20], 176, 220);
                menuALayout = layoutText(font, animation.texts[1], 176, 220);
                menuBLayout = layoutText(font, animation.texts[2], 176, 220);
            }
        }
        // keep the title on screen for at least three seconds
        while (l > System.currentTimeMillis()) ;
        setFrameDelay(GameBase.stepSize);
        super.offsetXs = super.levelData.slideStartX;
        super.offsetYs = super.levelData.slideStartY;
        // buildScores needs prefs and the font, both set above.
        buildScores();
        // Lines the info panel shows; for example, infoRect[4] 60 with a 15 px font gives 4.
        super.totalLines = super.levelData.infoRect[4] / font.getHeight();
        // clipRegions[0] gets one tile's size for cursor redraws, and regions 1 and 3 take their
        // rectangles from level data.
        animation.clipRegions[0][3] = super.levelData.tileWidth;
        animation.clipRegions[0][4] = super.levelData.tileHeight;
        animation.clipRegions[1][1] = super.levelData.clipRegion1Rect[1];
        animation.clipRegions[1][2] = super.levelData.clipRegion1Rect[2];
        animation.clipRegions[1][3] = super.levelData.clipRegion1Rect[3];
        animation.clipRegions[1][4] = super.levelData.clipRegion1Rect[4];
        animation.clipRegions[3][1] = super.levelData.clipRegion3Rect[1];
        animation.clipRegions[3][2] = super.levelData.clipRegion3Rect[2];
        animation.clipRegions[3][3] = super.levelData.clipRegion3Rect[3];
        animation.clipRegions[3][4] = super.levelData.clipRegion3Rect[4];
        // On devices with "SERIES60" in the name all images load up front, and maybeGc never frees
        // them.
        if (deviceName.indexOf("SERIES60") != -1)
            animation.loadAllImages();
        buildMenu();
        titleImage = null;
    }

    /** switch a running game to the pause screen */
    public final void resume() {
        // Only a running game is paused; other screens ignore the call.
        if (screenState == 5) {
            GameBase.resumeScreen = screenState;
            screenState = 13;
            super.isLooping = true;
            GameBase.midiPlayer.stop();
        }
    }

    /** main update dispatch, routed by screenState */
    public final void update() {
        // One tick runs each screen's update, then a repaint; screen 17 repaints before running
        // the queued action.
        try {
            if (screenState == 1) {
                applySound();
                // menuFps keeps the highest frame rate seen on the menu; handleStateChange uses
                // it to set the frame delay.
                if (fps > super.menuFps)
                    super.menuFps = fps;
            } else if (screenState == 5) {
                updateLogic();
                refresh();
            } else if (screenState == 2) {
                updateFrame();
            } else if (screenState == 3) {
                updateFrameB();
            } else if (screenState == 6) {
                refresh();
            } else if (screenState == 8) {
                updateLevelIntro();
                refresh();
            } else if (screenState == 13) {
                refresh();
            } else if (screenState == 9) {
                updateSlide();
                refresh();
            } else if (screenState == 15) {
                blinkCursor();
                refresh();
            } else if (screenState == 16) {
                refresh();
            } else if (screenState == 17) {
                refresh();
                handleStateChange();
            } else {
                refresh();
            }
        } catch (Exception exception) {
            // An exception during a tick resets the timer and the current pick, so play continues
            // from a fresh turn.
            super.startMillis = System.currentTimeMillis();
            super.timeLeft = super.timeLimit;
            super.pickState = 0;
            super.loaded = false;
            super.phase = 0;
            super.interrupted = false;
        }
    }

    /** screenState-based render dispatch */
    public final void render(Graphics graphics) {
        try {
            // The font comes from the first Graphics only if init has not set it yet.
            if (font == null) {
                font = graphics.getFont();
            }
            if (screenState == 0) {
                drawLoading(graphics);
            } else if (screenState == 1) {
                if (!super.needsSound) {
                    drawDigitIcon(graphics);
                } else {
                    drawMenuText(graphics);
                }
            } else if (screenState == 5) {
                drawGame(graphics);
            } else if (screenState == 2) {
                drawMenuA(graphics);
            } else if (screenState == 6) {
                drawScores(graphics);
            } else if (screenState == 3) {
                drawMenuB(graphics);
            } else if (screenState == 13) {
                drawCover(graphics);
            } else if (screenState == 8) {
                drawBackground(graphics);
            } else if (screenState == 14) {
                // The level list draws like the main menu, with the two drawers chosen by whether
                // the device name contains "SERIES40".
                if (deviceName.indexOf("SERIES40") == -1) {
                    drawDigitIcon(graphics);
                } else {
                    drawMenuText(graphics);
                }
            } else if (screenState == 9) {
                drawTransition(graphics);
            } else if (screenState == 15) {
                drawHud(graphics);
            } else if (screenState == 16) {
                drawMenuD(graphics);
            } else if (screenState == 17) {
                drawIdle(graphics);
            }
        } catch (Exception exception) {
            // A failed frame frees cached images and requests garbage collection, and the next
            // frame redraws.
            animation.freeImages();
            System.gc();
        }
    }

    public final void keyPressed(int i) {
        int j = 0;
        // getGameAction can throw IllegalArgumentException for an unknown key code; j then stays 0
        // and only the raw code is used.
        try { j = getGameAction(i); } catch (Exception ignored) {}
        try {
            if (screenState == 1)
                onKeyAction(i, j);
            else if (screenState == 2)
                onKeyMenuA(i, j);
            else if (screenState == 3)
                onKeyMenuB(i, j);
            else if (screenState == 6)
                onKeyRanks(i, j);
            else if (screenState == 8) {
                // gameOver blocks keys on the level intro and game screens.
                if (!super.gameOver)
                    onSelectPress(i, j);
            } else if (screenState == 5) {
                if (!super.gameOver)
                    onKeyGame(i, j);
            } else if (screenState == 13)
                onKeyPause(i, j);
            else if (screenState == 14)
                onKeyList(i, j);
            else if (screenState == 16)
                onKeyMenuD(i, j);
        }
        catch (Exception exception)
        {
            super.startMillis = System.currentTimeMillis();
            super.timeLeft = super.timeLimit;
            super.pickState = 0;
            super.loaded = false;
            super.phase = 0;
            super.interrupted = false;
        }
    }

    public final void keyReleased(int i) {
        int j = 0;
        try {
            getGameAction(i);
        } catch (Exception e) {}
    }

    /** draw a scrollable text list with optional cursor highlight (gray bg) */
    public final void drawTextList(Graphics graphics, String as[], int ai[], boolean flag) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(0, 0, 0);
        // Layout slots used: 7 is the top y, 10 the visible lines, 11 the first line, 5 the line
        // height, and 0 the highlighted line when flag is set. Lines are drawn at x 0.
        int j = ai[7];
        for (int k = 0; k < ai[10] && k + ai[11] < as.length; k++) {
            if (flag && k + ai[11] == ai[0]) {
                graphics.setColor(128, 128, 128);
                graphics.fillRect(0, j, 176, font.getHeight());
                graphics.setColor(0, 0, 0);
            }
            graphics.drawString(as[k + ai[11]], 0, j, 20);
            j += ai[5];
        }
    }

    public final void drawTextListRight(Graphics graphics, String as[], int ai[], boolean flag) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(0, 0, 0);
        int j = ai[7];
        for (int k = 0; k < ai[10] && k + ai[11] < as.length; k++) {
            if (flag && k + ai[11] == ai[0]) {
                graphics.setColor(128, 128, 128);
                graphics.fillRect(0, j, 176, font.getHeight());
                graphics.setColor(0, 0, 0);
            }
            // Same as drawTextList, but each line starts at slot 6, the x that centres the widest
            // line.
            graphics.drawString(as[k + ai[11]], ai[6], j, 20);
            j += ai[5];
        }
    }

    /** draw the level story text and its heading */
    public final void drawStory(Graphics graphics, String as[], int ai[], boolean flag) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(255, 255, 255);
        // Story lines are drawn in white inside storyRect. The heading texts[17][level] goes at x
        // labelCount, one font height plus maxItems above the first line.
        int j = super.levelData.storyRect[2];
        for (int k = 0; k < ai[10] && k + ai[11] < as.length; k++) {
            graphics.drawString(as[k + ai[11]], super.levelData.storyRect[1], j, 20);
            j += ai[5];
        }
        graphics.drawString(animation.texts[17][GameBase.currentLevel], super.labelCount, super.levelData.storyRect[2] - (font.getHeight() + super.maxItems), 20);
    }

    /** render the scrolled info list inside the in-game info area */
    public final void drawScrollList(Graphics graphics, String as[], int ai[], boolean flag) {
        // Clipped to infoRect, it shows at most totalLines labels from lineCount, spaced by the
        // layout's line height.
        graphics.setClip(super.levelData.infoRect[1], super.levelData.infoRect[2], super.levelData.infoRect[3], super.levelData.infoRect[4]);
        graphics.setColor(255, 255, 255);
        int j = super.levelData.infoRect[2];
        for (int k = super.lineCount; k < super.lineCount + super.totalLines && k < as.length; k++) {
            graphics.drawString(as[k], super.levelData.infoRect[1], j, 20);
            j += ai[5];
        }
    }

    /** append a key to the cheat code buffer (codes 1476, 1478, 1479) */
    public final void recordDigit(int i) {
        int j = 0;
        String s = "1476";
        String s1 = "1478";
        String s2 = "1479";
        // Key codes 49..57 are the characters '1'..'9'. Keys 1, 4, 6, 7, 8 and 9 append their
        // digit, and any other key appends character 0, which breaks a partial code.
        switch (i) {
            case 49:   j = 49; break;
            case 52:   j = 52; break;
            case 54:   j = 54; break;
            case 55:   j = 55; break;
            case 56:   j = 56; break;
            case 57:   j = 57; break;
            default:   break;
        }
        // Once all three codes are present, nothing more is recorded.
        if (super.message.indexOf("1478") != -1 && super.message.indexOf("1479") != -1 && super.message.indexOf("1476") != -1)
            return;
        super.message += String.valueOf(String.valueOf((char) j));
        if (s1.indexOf(super.message) == 1 && s2.indexOf(super.message) == 1 && s.indexOf(super.message) == 1)
            super.message = "";
    }

    /** sort scores, persist the top 5 */
    public final void saveRanks(int i) {
        // counts[5] receives the new score before the six entries go to Util.sortDescending. The
        // first five are then stored as "bbrank0".."bbrank4".
        super.counts[5] = i;
        Util.sortDescending(super.counts);
        byte byte0 = 5;
        for(int ix = 0; ix < byte0; ix++)
            prefs.setInt("bbrank" + String.valueOf(ix), super.counts[ix]);

        try
        {
            prefs.save(true);
            // rankLayout is cleared only after a successful save, so drawScores rebuilds the lines
            // then; a failed save is ignored.
            rankLayout = null;
        } catch (Exception exception) { }
    }

    /** split text lines character by character to fit maxWidth */
    public final String[] wrapText(Font font, String as[], int i) {
        Vector vector = new Vector();
        // Greedy wrap by character width, with no word breaks. With 8 px characters and width 176,
        // a 30-character line becomes lines of 22 and 8 characters. An empty source line yields no
        // output line.
        for(int j = 0; j < as.length; j++)
        {
            String s = as[j];
            int k = 0;
            while(k < s.length())
            {
                int l = 0;
                String s1 = "";
                for(; k < s.length(); k += 1)
                {
                    char c = s.charAt(k);
                    int i1 = font.charWidth(c);
                    if(l + i1 > i)
                        break;
                    l += i1;
                    s1 = String.valueOf(String.valueOf(s1)) + String.valueOf(String.valueOf(c));
                }

                vector.addElement(new String(s1));
            }
        }

        as = new String[vector.size()];
        for(int k1 = 0; k1 < as.length; k1++)
            as[k1] = new String((String)vector.elementAt(k1));

        return as;
    }

    /** compute layout dims from font + width + height */
    public final int[] layoutText(Font font, String as[], int i, int j) {
        int k = 0;
        for(int i1 = 0; i1 < as.length; i1++)
        {
            int k1;
            if((k1 = font.stringWidth(as[i1])) > k)
                k = k1;
        }

        int j1 = as.length;
        int l = 0;
        l = k;
        int k1;
        // k1 is the number of whole lines that fit the height, and i2 their pixel height. For
        // example, 220 px with a 15 px font gives 14 lines, 210 px, and a top margin of 5.
        int i2 = ((k1 = j / font.getHeight()) * font.getHeight());
        int ai[];
        (ai = new int[12])[0] = 0;
        ai[11] = 0;
        ai[1] = 0;
        // Slot 2, the highest first line scrollDown allows, is total lines minus visible lines: 20
        // lines in 14 give 6. With fewer lines it is negative and scrolling never starts.
        ai[2] = j1 - k1;
        ai[8] = j1;
        ai[3] = l;
        ai[4] = i2;
        // Slot 6 centres the widest line horizontally, and slot 9 counts pages, for example
        // (20-1)/14+1 = 2.
        ai[6] = (i - l) / 2;
        ai[7] = (j - i2) / 2;
        ai[9] = (j1 - 1) / k1 + 1;
        ai[10] = k1;
        ai[5] = font.getHeight();
        return ai;
    }

    /** scroll a list layout up by one line */
    public final void scrollUp(int ai[]) {
        // Slot 1, set to 0 by layoutText, is the lowest first line.
        if(ai[11] > ai[1])
            ai[11]--;
    }

    public final void scrollDown(int ai[]) {
        if(ai[11] < ai[2])
            ai[11]++;
    }

    public final String appendFlag(String s, boolean flag) {
        // Builds the label, a space, then texts[0][6] when the flag is true or texts[0][7] when it
        // is false.
        return String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(s)))).append(" ").append(flag ? animation.texts[0][6] : animation.texts[0][7])));
    }

    /** move the cells of a finished column to their final rows and reset its fall state */
    private void collapseColumn(int i) {
        int j = 0;
        // Rebuilds one column in a temporary 8-row array that starts filled with 99, the empty
        // marker.
        byte abyte0[] = new byte[8];
        for (j = 0; j < abyte0.length; j++)
            abyte0[j] = 99;

        for (j = 0; j < 8; j++)
            if (super.board[j][i].ownerId != 0) {
                // With bestCost 999 the marker moves down ownerId rows, so row 3 with ownerId 2
                // lands on row 5; otherwise it goes to row columnCounts[i]-ownerId.
                if (super.board[j][i].bestCost == 999)
                    abyte0[j + super.board[j][i].ownerId] = super.board[j][i].emptyMarker;
                else
                    abyte0[super.menu.columnCounts[i] - super.board[j][i].ownerId] = super.board[j][i].emptyMarker;
            }
        // Rows that received a marker take it, and rows left at 99 keep theirs. Every cell's fall
        // state and the column count are reset.
        for (j = 0; j < 8; j++) {
            if (abyte0[j] != 99)
                super.board[j][i].emptyMarker = abyte0[j];
            super.board[j][i].bestCost = 999;
            super.board[j][i].ownerId = 0;
            super.board[j][i].col = 0;
            super.board[j][i].occupied = false;
            super.menu.columnCounts[i] = 0;
        }

        // While any column is flagged dirty, updateLogic's phase 1 does not end the turn.
        super.menu.dirtyColumns[i] = true;
    }

    /** level-specific clear check: enough tiles of each type ends the level (phase 98) */
    private void checkWin() {
        int count = 0;
        // Code 1476 sends the check to phase 98 regardless of counts.
        if (skipLevelCheat)
            super.gamePhase = 98;
        switch (GameBase.currentLevel) {
        case 0: // '\0'
            // Levels 0 and 1 clear once 2 (level 0) or 4 (level 1) types each reach 30, or 5 with
            // code 1478.
            for (int i = 0; i < super.menu.typeCounts.length; i++) {
                int need;
                if (super.lowTargetsCheat)
                    need = 5;
                else
                    need = 30;
                if (super.menu.typeCounts[i] >= need && ++count >= 2)
                    super.gamePhase = 98;
            }

            break;

        case 1: // '\001'
            for (int i = 0; i < super.menu.typeCounts.length; i++) {
                int need;
                if (super.lowTargetsCheat)
                    need = 5;
                else
                    need = 30;
                if (super.menu.typeCounts[i] >= need && ++count >= 4)
                    super.gamePhase = 98;
            }

            break;

        case 2: // '\002'
            for (int i = 0; i < super.menu.typeCounts.length; i++) {
                int need;
                int need12;
                if (super.lowTargetsCheat) {
                    need = 5;
                    need12 = 5;
                } else {
                    need = 30;
                    need12 = 10;
                }
                // From level 2 on, types 12, 13 and 14 do not count toward the type total and must
                // instead exceed their own targets. For example, level 3 needs 10 other types at
                // 30, type 12 above 15, and types 13 and 14 above 10.
                if (super.menu.typeCounts[i] >= need) {
                    if (i != 12 && i != 13 && i != 14)
                        count++;
                    if (count >= 6 && super.menu.typeCounts[12] > need12)
                        super.gamePhase = 98;
                }
            }

            break;

        case 3: // '\003'
            {
                int need;
                int need12;
                int need13;
                int need14;
                if (super.lowTargetsCheat) {
                    need = 5;
                    need12 = 5;
                    need13 = 5;
                    need14 = 5;
                } else {
                    need = 30;
                    need12 = 15;
                    need13 = 10;
                    need14 = 10;
                }
                for (int i = 0; i < super.menu.typeCounts.length; i++) {
                    if (super.menu.typeCounts[i] >= need) {
                        if (i != 12 && i != 13 && i != 14)
                            count++;
                        if (count >= 10 && super.menu.typeCounts[12] > need12 && super.menu.typeCounts[13] > need13 && super.menu.typeCounts[14] > need14)
                            super.gamePhase = 98;
                    }
                }
                break;
            }

        case 4: // '\004'
            {
                int need;
                int need12;
                int need13;
                int need14;
                if (super.lowTargetsCheat) {
                    need = 5;
                    need12 = 5;
                    need13 = 5;
                    need14 = 5;
                } else {
                    need = 30;
                    need12 = 30;
                    need13 = 20;
                    need14 = 20;
                }
                for (int i = 0; i < super.menu.typeCounts.length; i++) {
                    if (super.menu.typeCounts[i] >= need) {
                        if (i != 12 && i != 13 && i != 14)
                            count++;
                        if (count >= 12 && super.menu.typeCounts[12] > need12 && super.menu.typeCounts[13] > need13 && super.menu.typeCounts[14] > need14)
                            super.gamePhase = 98;
                    }
                }
                break;
            }

        case 5: // '\005'
            {
                int need;
                int need12;
                int need13;
                int need14;
                if (super.lowTargetsCheat) {
                    need = 5;
                    need12 = 5;
                    need13 = 5;
                    need14 = 5;
                } else {
                    need = 60;
                    need12 = 40;
                    need13 = 30;
                    need14 = 30;
                }
                for (int i = 0; i < super.menu.typeCounts.length; i++) {
                    if (super.menu.typeCounts[i] >= need) {
                        if (i != 12 && i != 13 && i != 14)
                            count++;
                        if (count >= 2 && super.menu.typeCounts[12] > need12 && super.menu.typeCounts[13] > need13 && super.menu.typeCounts[14] > need14)
                            super.gamePhase = 98;
                    }
                }
                break;
            }

        case 6: // '\006'
            {
                int need;
                int need12;
                int need13;
                int need14;
                if (super.lowTargetsCheat) {
                    need = 5;
                    need12 = 5;
                    need13 = 5;
                    need14 = 5;
                } else {
                    need = 60;
                    need12 = 50;
                    need13 = 40;
                    need14 = 40;
                }
                for (int i = 0; i < super.menu.typeCounts.length; i++) {
                    if (super.menu.typeCounts[i] >= need) {
                        if (i != 12 && i != 13 && i != 14)
                            count++;
                        if (count >= 4 && super.menu.typeCounts[12] > need12 && super.menu.typeCounts[13] > need13 && super.menu.typeCounts[14] > need14)
                            super.gamePhase = 98;
                    }
                }
                break;
            }

        case 7: // '\007'
            {
                int need;
                int need12;
                int need13;
                int need14;
                if (super.lowTargetsCheat) {
                    need = 5;
                    need12 = 5;
                    need13 = 5;
                    need14 = 5;
                } else {
                    need = 60;
                    need12 = 60;
                    need13 = 60;
                    need14 = 60;
                }
                for (int i = 0; i < super.menu.typeCounts.length; i++) {
                    if (super.menu.typeCounts[i] >= need) {
                        if (i != 12 && i != 13 && i != 14)
                            count++;
                        if (count >= 6 && super.menu.typeCounts[12] > need12 && super.menu.typeCounts[13] > need13 && super.menu.typeCounts[14] > need14)
                            super.gamePhase = 98;
                    }
                }
                break;
            }

        case 8: // '\b'
            {
                int need;
                int need12;
                int need13;
                int need14;
                if (super.lowTargetsCheat) {
                    need = 5;
                    need12 = 5;
                    need13 = 5;
                    need14 = 5;
                } else {
                    need = 60;
                    need12 = 80;
                    need13 = 80;
                    need14 = 80;
                }
                for (int i = 0; i < super.menu.typeCounts.length; i++) {
                    if (super.menu.typeCounts[i] >= need) {
                        if (i != 12 && i != 13 && i != 14)
                            count++;
                        if (count >= 12 && super.menu.typeCounts[12] > need12 && super.menu.typeCounts[13] > need13 && super.menu.typeCounts[14] > need14)
                            super.gamePhase = 98;
                    }
                }
                break;
            }

        case 9: // '\t'
            {
                int need;
                if (super.lowTargetsCheat)
                    need = 5;
                else
                    need = 99;
                for (int i = 0; i < super.menu.typeCounts.length; i++) {
                    // Level 9 needs 15 types at 99 each, or 5 with code 1478.
                    if (super.menu.typeCounts[i] >= need && ++count >= 15)
                        super.gamePhase = 98;
                }
                break;
            }

        default:
            break;
        }
    }

    private void drawBanner(Graphics graphics) {
        // The banner backdrop is chosen by level: child 1 of node 1 for level 2, 2 for level 3, 3
        // for level 7 and 4 for level 9.
        if (GameBase.currentLevel == 2)
            animation.drawNodeChild(graphics, null, 0, 0, 1, 1, 0);
        else
            if (GameBase.currentLevel == 3)
                animation.drawNodeChild(graphics, null, 0, 0, 1, 2, 0);
        if (GameBase.currentLevel == 7)
            animation.drawNodeChild(graphics, null, 0, 0, 1, 3, 0);
        if (GameBase.currentLevel == 9)
            animation.drawNodeChild(graphics, null, 0, 0, 1, 4, 0);
        // Devices with "S670" in the name use the typewriter; others scroll the text.
        if (deviceName.indexOf("S670") == -1)
            drawTextScroll(graphics);
        else
            drawTypewriter(graphics);
    }

    /** draw the banner text scrolling to the left */
    private void drawTextScroll(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        if (deviceName.indexOf("G7") == -1)
            graphics.setClip(super.levelData.bannerRect[1], super.levelData.bannerRect[2], super.levelData.bannerRect[3], super.levelData.bannerRect[4]);
        else
            graphics.setClip(0, 0, 174, 220);
        // bannerX is the text x and drops bannerStep px per frame; "G7" devices clip to the full
        // width minus 2 px.
        graphics.drawString(super.title, super.bannerX, super.bannerY, 20);
        super.bannerX -= super.bannerStep;
    }

    private void drawTypewriter(Graphics graphics) {
        Object obj = null;
        String s = super.title;
        // The text slides in from x 176 by bannerStep a frame. Once x reaches 0, one leading
        // character is dropped every fourth frame, so a 20-character title takes about 80 more
        // frames.
        if (scrollIndex != 0)
            s = super.title.substring(scrollIndex, super.title.length());
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(255, 255, 255);
        graphics.drawString(s, super.bannerX, super.bannerY, 20);
        if (super.bannerX > 0)
            super.bannerX -= super.bannerStep;
        if (super.bannerX <= 0 && scrollIndex < super.title.length())
            if (typewriterDelay == 0) {
                typewriterDelay = 3;
                scrollIndex++;
            } else {
                typewriterDelay--;
            }
    }

    /** measure text width + compute scroll position */
    private void measureText() {
        super.textWidth = 0;
        int i = 0;
        char ac[] = super.title.toCharArray();
        // textWidth is stored negative, the x at which the text has fully left the left edge;
        // bannerX starts at 176, off the right edge.
        super.textWidth = 0 - font.charsWidth(ac, 0, ac.length);
        super.bannerX = 176;
        int j;
        // If two thirds of the banner height exceed the font height, the text sits a third of the
        // way down; otherwise it sits 3 px below the top. For example, height 30 with a 15 px font
        // gives top+10.
        if ((j = super.levelData.bannerRect[4] - super.levelData.bannerRect[4] / 3) > font.getHeight())
            super.bannerY = super.levelData.bannerRect[2] + super.levelData.bannerRect[4] / 3;
        else
            super.bannerY = super.levelData.bannerRect[2] + 3;
    }

    /**
     * timerDrain is the per-second loss, timeLimit divided by the level's delay, e.g. 600/60 = 10;
     * timerWarning is three of those. Both delay arrays need a nonzero entry for each level 0..9.
     */
    private void setSpeed(int i) {
        if (i == 0)
            super.timerDrain = super.timeLimit / super.fastDelays[GameBase.currentLevel];
        else
            super.timerDrain = super.timeLimit / super.slowDelays[GameBase.currentLevel];
        super.interrupted = false;
        super.timeLeft = super.timeLimit;
        super.timerWarning = super.timerDrain * 3;
    }

    private void maybeGc() {
        // Except on devices with "SERIES60" in the name, cached images are freed and garbage
        // collection requested before each queued state change.
        if (deviceName.indexOf("SERIES60") == -1) {
            animation.freeImages();
            System.gc();
        }
    }

    private void resetState(int i) {
        switch (i) {
        // Mode 0 clears clip flags 0, 2, 3 and 5, sets flag 4 and asks for a full redraw; other
        // values do nothing.
        case 0: // '\0'
            animation.clipRegions[0][0] = 0;
            animation.clipRegions[2][0] = 0;
            animation.clipRegions[3][0] = 0;
            animation.clipRegions[4][0] = 1;
            animation.clipRegions[5][0] = 0;
            super.redrawMode = 0;
            break;
        default:
            break;
        }
    }

    /** draw checkerboard pattern background */
    private void drawCheckerboard(Graphics graphics) {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(220, 220, 200);
        // 10 by 13 squares of 20 px cover 200x260, beyond the 176x220 screen. Squares whose column
        // and row have the same parity are filled, for example (0,0) and (20,20).
        for (i = 0; i < 10; i++) {
            for (j = 0; j < 13; j++)
                if (j % 2 == 0 && i % 2 == 0 || j % 2 == 1 && i % 2 == 1) {
                    k = 20 * i;
                    l = 20 * j;
                    graphics.fillRect(k - 0, l - 0, 20, 20);
                }

        }

    }
}
