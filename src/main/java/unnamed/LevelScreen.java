/*
 * Runs the board screen of one chapter. Eight initStage calls build the board and its sprites,
 * then each update frame turns buffered keys into moves on a numbered state machine and scores
 * unit placements, moves and swaps on shared Session arrays. paint draws the board, cursor,
 * markers and HUD from that same state. Board data lives in Session arrays indexed first by
 * Constants.chapter and then by cell, where cell is row * mapCols + col: terrain, cellUnits,
 * cellFlags and cellScores; this object keeps per-screen caches such as sprite slots, packed cell
 * positions and preview markers. onKeyPressed either forwards a key to an open widget or records
 * it as key bits and a pending soft-key action, and update consumes those on its next call.
 * Setting leaving makes update run a reset of the chapter over several frames that ends by calling
 * initStage 0 to 7 again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An instance becomes usable only after initStage has run stages 0 to 7 in order. initialized is
 * set at the end of stage 7, and until then update, paint and onKeyPressed do nothing.
 */
public final class LevelScreen {
    /**
     * The layout values are computed once, when the class loads, so MainCanvas must already report
     * the screen size before LevelScreen is first used. On a 240 by 320 screen panelLeft is 30,
     * panelTop is 45, and the action panel is 180 by 240 pixels.
     */
    private static int panelLeft = MainCanvas.screenWidth() >> 3;
    public static final int panelTop = MainCanvas.screenHeight() / 7;
    public static final int panelWidth = MainCanvas.screenWidth() * 75 / 100;
    public static final int panelHeight = MainCanvas.screenHeight() * 75 / 100;
    /**
     * The list starts a third of the way down the panel, less 4 pixels. On the 240 by 320 example
     * listTop is 45 + 80 - 4 = 121, listHeight is 132 and listBottom is 253; the action
     * description and its rule line are drawn at listBottom.
     */
    private static final int listTop = LevelScreen.panelTop + LevelScreen.panelHeight / 3 - 4;
    private static final int listHeight = LevelScreen.panelHeight * 55 / 100;
    private static final int listBottom = LevelScreen.listTop + LevelScreen.listHeight;
    private static final int drawerTop = MainCanvas.screenHeight() * 7 / 10;
    /**
     * Shift binds looser than minus, so this is (screenHeight - drawerTop) * 2. On a 320 pixel
     * screen drawerTop is 224 and drawerSlideMax is 192, which puts a drawer starting at this
     * offset at y 416, fully below the screen.
     */
    private static final int drawerSlideMax = MainCanvas.screenHeight() - LevelScreen.drawerTop << 1;
    private static final int marginSmall = MainCanvas.screenWidth() >> 4;
    private static final int titleY = MainCanvas.screenHeight() >> 7;
    /**
     * hudY is the screen height less a sixteenth, which is 300 on a 320 pixel screen; the main HUD
     * icons and the level counter are centred on it.
     */
    private static final int hudY = MainCanvas.screenHeight() - (MainCanvas.screenHeight() >> 4);
    private static final int footerY = MainCanvas.screenHeight() * 31 / 100;
    /**
     * EXIT_STEPS is the number of update calls the leaving sequence takes. Steps 0 to 4 clear the
     * chapter, steps 5 to 12 rerun initStage 0 to 7, and step 13 only moves the counter up to this
     * value.
     */
    public static final int EXIT_STEPS;
    /**
     * cellWidth is the width of hudSprites[5], the box drawn behind each unit in the drawer.
     * Drawer columns are spaced by this width.
     */
    public int cellWidth;
    public byte exitStep;
    /**
     * When finishRequested is set, the next update adds GameState value 3 to the score as a 1500
     * ms animated change after a 750 ms pause, clears the flag and returns 2.
     */
    public boolean finishRequested;
    /**
     * leaving is set by action 23 in state 20. While it is true, keys and painting are ignored and
     * update steps through the reset one exitStep per call.
     */
    public boolean leaving;
    /**
     * threatened is indexed by cell. A true entry makes drawMarkers draw a -10 number below that
     * cell; updatePreview and sumNeighbourScores set the entries.
     */
    public boolean[] threatened;
    public String[] labels;
    /**
     * effectSprites[2] and [4] time and draw the per-cell effects, [3] and [4] also play the
     * placement effect, [1] sits beside the delta text, and [0] supplies the sign, slot and digit
     * frames that drawNumber uses.
     */
    public Scenery[] effectSprites;
    public Scenery[] hudSprites;
    /**
     * selectedUnit is the unit type, 0 to 3, chosen in the drawer. It is static, so the choice
     * survives a rebuild; stage 0 resets it to 0 if the chapter no longer allows that type.
     */
    public static int selectedUnit;
    /**
     * leftFlashTimer and rightFlashTimer are the milliseconds left on the flash of the left and
     * right arrows beside the drawer label. A unit change sets one of them to 100, and update
     * counts it down.
     */
    public static int leftFlashTimer;
    public static int rightFlashTimer;
    private boolean initialized = false;
    private static LevelLoader levelData;
    private SoundPlayer sound;
    private Counters stats;
    /**
     * unitSprites holds six frames per unit type, read by drawUnit as index unit * 6 + part. Entry
     * 24 is drawn under a lifted unit in place of part 5.
     */
    private static Scenery[] unitSprites;
    /**
     * tileIds gives, per map cell, the spriteBank slot of the tile drawn in the board pass, or -1
     * for none. overlayIds does the same for the overlay pass and decorIndexes for the decor grid.
     */
    private int[] tileIds;
    private int[] overlayIds;
    private int[] decorIndexes;
    /**
     * cellPos holds, per map cell, its board pixel position packed as x << 10 plus y; stage 4
     * fills it. decorPos holds the same packing for the decor grid.
     */
    private int[] cellPos;
    private int[] decorPos;
    /**
     * spriteIds maps each slot to a sprite id. tileIndex adds new ids to the first free slot, and
     * stage 6 loads one sprite per filled slot into spriteBank at the same index, so a slot number
     * indexes both arrays.
     */
    private int[] spriteIds;
    private Scenery[] spriteBank;
    /**
     * mapCols and mapRows are the map size read in stage 4, and every per-cell array has mapCols *
     * mapRows entries. decorCols and decorRows size the separate decor grid.
     */
    private int mapCols;
    private int mapRows;
    private int decorCols;
    private int decorRows;
    /**
     * rightmostCell and leftmostCell are found in stage 5 among the cells that have a slot tile.
     */
    private int rightmostCell;
    private int leftmostCell;
    /**
     * unitFlags holds the bits given to a unit placed in state 3. Bits 1 and 2 come from GameState
     * value 9, and bits 4 and 8 are copied from that unit type's upgrades; drawUnit chooses extra
     * frames from these bits.
     */
    private byte unitFlags;
    /**
     * selectedCell is the cursor cell. targetCell is the cell the camera currently shows; update
     * slides the camera toward selectedCell and then sets targetCell equal to it.
     */
    private int selectedCell;
    private int targetCell;
    /**
     * moveTimer and moveDuration time the camera slide between cells. moveCooldown is a 200 ms
     * pause, started with each slide, during which moveCursor ignores input.
     */
    private int moveTimer;
    private int moveDuration;
    private int moveCooldown;
    /**
     * animX and animY are the board pixel position the camera centres on. paint offsets everything
     * it draws by this position.
     */
    private int animX;
    private int animY;
    /**
     * markers holds a preview marker per cell. 0 means none, 1, 2 and 3 draw fixed numbers, and 4
     * or more draws the stored value less 4; see drawMarkers.
     */
    private byte[] markers;
    private Scenery[] cursorSprites;
    /**
     * noFactoryLand is true when no cell has terrain 5. The drawer then shows unit 3 as blocked,
     * and state 2 refuses to confirm it.
     */
    private boolean noFactoryLand;
    /**
     * hasSelection lets the first slot cell found in stage 5 become selectedCell, unless stage 0
     * already chose one. Stage 7 clears it.
     */
    private boolean hasSelection;
    /**
     * floodVisited and floodCount are the result of the last floodFill: the cells reached and how
     * many of them there are.
     */
    private boolean[] floodVisited;
    private int floodCount;
    /**
     * state is the current screen state. nextState is the one requested and is adopted by update
     * after any transition hold; prevState is the state just left.
     */
    private int state;
    private int nextState;
    private int prevState;
    private int requestedState;
    /**
     * starTimers holds the animation time of the three star markers. 0 means unlit, a value below
     * the sprite duration means the star is still animating, and the full duration means it shows
     * lit.
     */
    private int[] starTimers;
    /**
     * pickedCell is, in state 10, the cell whose unit has been picked up to move, or -1 before a
     * unit is picked.
     */
    private int pickedCell;
    private String categoryTitle;
    /**
     * transitionTimer counts a 1000 ms slide-in after entering a drawer state. It becomes -1 when
     * it runs out, so 0 means no transition has started since the last hold ended.
     */
    private int transitionTimer;
    /**
     * While delayTimer is above 0, update holds back the switch to nextState and ignores cursor
     * input. Placements and moves also set it to time their effect.
     */
    private int delayTimer;
    private int introTimer;
    /**
     * scorePercent is the width of the filled score bar as a percentage of the three-star score.
     * updateDeltaDisplay clamps it to 100.
     */
    private int scorePercent;
    /**
     * deltaValue is the score change being previewed or shown. pendingDelta sums changes still
     * animating. deltaDuration and deltaRemaining are the total and remaining animation time in
     * ms, each capped at 1500, and deltaPause delays the start.
     */
    private int deltaValue;
    private int pendingDelta;
    private int deltaDuration;
    private int deltaRemaining;
    private int deltaPause;
    private MiniGame miniGame;
    private String scoreText;
    private String deltaText;
    private String levelText;
    private int lastLevel;
    /**
     * shuffleCount is the number of levels still to advance in state 23. rewindCount and
     * discardCount are the steps back still to take in states 24 and 25.
     */
    private int shuffleCount;
    private int rewindCount;
    private int discardCount;
    /**
     * slideTimer counts down from 2000. update derives slideOffset, the drawer's downward shift in
     * pixels, from it.
     */
    private int slideTimer;
    private int slideOffset;
    private int animTimer;
    private int highlightTimer;
    /**
     * bobTimer loops over 1000 ms. bobOffset is the vertical bob it gives to the unit shown at the
     * cursor in states 3 and 10.
     */
    private int bobTimer;
    private int bobOffset;
    private Scenery[] introSprites;
    /**
     * tutorialTimerA and tutorialTimerB time the flash drawn over the left and right HUD icons
     * once tutorials 18 and 10 start them. Each is 0 when its flash is not playing.
     */
    private int tutorialTimerA;
    private int tutorialTimerB;
    /**
     * effectTimers holds two entries per cell: the elapsed effect time, with 0 meaning idle, and
     * the effect id given to addEffect.
     */
    private short[] effectTimers;
    private Dialog dialog;
    private int fadeTimer;
    /**
     * helpTimer is 0 until the low-score warning fires. It then runs 3000 ms down while no message
     * shows and stops at -1, so the warning fires once per build.
     */
    private int helpTimer;
    private MessageBox messageBox;
    private Tooltip tooltip;
    /**
     * needsRefresh makes the next update redraw the soft keys. needsRedraw forces the board pass
     * in paint.
     */
    private boolean needsRefresh;
    private boolean needsRedraw;
    /**
     * pendingAction is the soft-key or action code that update takes on its next call, or -1 for
     * none. Its values match the codes updateSoftKeys hands to MainCanvas.setSoftKey.
     */
    private int pendingAction;
    /**
     * The key fields use the bits 1 left, 2 right, 4 up, 8 down and 16 fire. pressedKeys holds the
     * keys now down, heldKeys latches each press until update uses it so that a tap between frames
     * still counts, and releasedKeys records releases.
     */
    private int pressedKeys;
    private int heldKeys;
    private int releasedKeys;
    /**
     * digitKeys holds one bit per digit key 0 to 9 while that key is down.
     */
    private int digitKeys;
    /**
     * canAdvance and canRetry are set in state 20 when a new best star count is reached.
     * offerPromotion reads them to choose its dialogs.
     */
    private boolean canAdvance;
    private boolean canRetry;
    /**
     * placementCancelled is set by action 25 in state 3 and stops the fire branch from placing a
     * unit afterwards. Entering state 3 clears it.
     */
    private boolean placementCancelled;
    private Menu actionList;
    private Menu actionMenu;
    /**
     * menuIndex is the choice, 0 to 2, among the three main HUD icons. 1 is the default; choice 0
     * needs tutorial 18 seen and choice 2 needs tutorial 10 seen.
     */
    private int menuIndex;
    /**
     * menuConfirming is set by fire in state 0. update then lets the chosen icon's animation
     * finish before it changes state.
     */
    private boolean menuConfirming;
    private String headerText;
    private Scenery iconImage;
    private String actionDescription;
    private boolean descriptionScrolls;
    /**
     * promotePending is set when a first promotion dialog opens while canAdvance is also true. The
     * second dialog then follows when the first one closes.
     */
    private boolean promotePending;
    /**
     * actionAvailable holds one flag per action in the current level's action menu.
     */
    private boolean[] actionAvailable;
    private boolean backRequested;
    /**
     * tutorialId is the index of the last tutorial started. cancelTutorial and action 5 mark it
     * unseen again when its tooltip is closed early.
     */
    private int tutorialId;
    /**
     * When deferredState is not -1, it replaces nextState at the end of an update frame and is
     * then reset to -1.
     */
    private int deferredState;
    /**
     * barWidth and barX give the width and left edge, in pixels, of the score bar fill area; stage
     * 1 computes them.
     */
    private int barWidth;
    private int barX;
    /**
     * titleWidth and titleX hold the pixel width of the chapter name and the x where it starts
     * when centred. drawTitle frames its tiles with them.
     */
    private int titleWidth;
    private int titleX;
    /**
     * queuedSubState is a mini-game sub-state to apply the next time a mini-game state is entered,
     * or -1 for none.
     */
    private byte queuedSubState;

    /**
     * -1 means "none" for both pendingAction and deferredState. Every other field keeps its Java
     * default until initStage stage 0.
     */
    public LevelScreen() {
        this.pendingAction = -1;
        this.deferredState = -1;
    }

    /**
     * Each call does one stage, so loading can be spread over frames, as the leaving sequence in
     * update does. Stages must run 0 to 7 in order because later stages read what earlier ones
     * set: stage 3 uses stats, sound and starTimers from stages 0 and 1, stage 4 uses levelData
     * from stage 3, stage 5 uses the arrays stage 4 sized, and stage 6 loads the slots stage 5
     * filled.
     */
    public final void initStage(int stageIndex) {
        if (stageIndex == 0) {
            this.queuedSubState = -1;
            LevelScreen.rightFlashTimer = 0;
            LevelScreen.leftFlashTimer = 0;
            // Stage 0 resets per-visit screen state while keeping the Session data.
            this.needsRefresh = true;
            this.targetCell = 0;
            this.fadeTimer = 0;
            this.unitFlags = 0;
            this.stats = new Counters();
            this.state = 0;
            // requestedState is left at -1 by the end of stage 0 each time, so a request made
            // through requestPlacement only survives until the next rebuild.
            if (this.requestedState != -1) {
                this.nextState = this.requestedState;
                // When placement was requested, the cursor starts on the first cell with terrain
                // above 0. hasSelection then stops stage 5 from replacing that choice.
                if (this.requestedState == 3) {
                    if (Session.terrain[Constants.chapter] != null) {
                        for (int i = 0; i < Session.terrain[Constants.chapter].length; ++i) {
                            if (Session.terrain[Constants.chapter][i] <= 0) continue;
                            this.selectedCell = i;
                            this.hasSelection = true;
                            break;
                        }
                    }
                }
            } else {
                this.nextState = this.state;
            }
            this.prevState = -1;
            this.requestedState = -1;
            this.pickedCell = -1;
            this.menuIndex = 1;
            this.menuConfirming = false;
            this.noFactoryLand = false;
            this.lastLevel = -1;
            // labels is indexed by unit type 0 to 3 and supplies the drawer label and the text put
            // into messages.
            this.labels = new String[4];
            this.labels[0] = MainCanvas.getText(179);
            this.labels[1] = MainCanvas.getText(180);
            this.labels[3] = MainCanvas.getText(182);
            this.labels[2] = MainCanvas.getText(181);
            // The static selectedUnit can outlive a rebuild, so it falls back to unit 0 if the
            // chapter no longer allows the stored type.
            if (!GameState.getInstance().isUnitSelectable(Constants.chapter, LevelScreen.selectedUnit)) {
                LevelScreen.selectedUnit = 0;
            }
            this.starTimers = new int[3];
            this.messageBox = new MessageBox();
            this.messageBox.reset();
            this.messageBox.clear();
            this.tooltip = new Tooltip(MainCanvas.screenHeight() * 80 / 100);
            this.helpTimer = 0;
            // The dialog object is kept, since dispose is what drops it; here it is only reset.
            if (this.dialog != null) {
                this.dialog.reset();
            }
            this.canAdvance = false;
            this.canRetry = false;
            return;
        }
        if (stageIndex == 1) {
            try {
                // Any exception from SoundPlayer is ignored, and stage 3 passes whatever sound
                // holds on to LevelLoader.
                this.sound = new SoundPlayer(12058630, this.stats);
            }
            catch (Exception e) {
            }
            // Entries 0 to 23 are six frames per unit type in the part order drawUnit reads; entry
            // 24 is the lifted-unit frame.
            LevelScreen.unitSprites = new Scenery[25];
            LevelScreen.unitSprites[0] = LayerFactory.loadSprite(393282);
            LevelScreen.unitSprites[1] = LayerFactory.loadSprite(393278);
            LevelScreen.unitSprites[2] = LayerFactory.loadSprite(393277);
            LevelScreen.unitSprites[3] = LayerFactory.loadSprite(393281);
            LevelScreen.unitSprites[4] = LayerFactory.loadSprite(393283);
            LevelScreen.unitSprites[6] = LayerFactory.loadSprite(393274);
            LevelScreen.unitSprites[7] = LayerFactory.loadSprite(393275);
            LevelScreen.unitSprites[8] = LayerFactory.loadSprite(393284);
            LevelScreen.unitSprites[9] = LayerFactory.loadSprite(393273);
            LevelScreen.unitSprites[10] = LayerFactory.loadSprite(393276);
            LevelScreen.unitSprites[12] = LayerFactory.loadSprite(458790);
            LevelScreen.unitSprites[13] = LayerFactory.loadSprite(458785);
            LevelScreen.unitSprites[14] = LayerFactory.loadSprite(458782);
            LevelScreen.unitSprites[15] = LayerFactory.loadSprite(458781);
            LevelScreen.unitSprites[16] = LayerFactory.loadSprite(458779);
            LevelScreen.unitSprites[18] = LayerFactory.loadSprite(458778);
            LevelScreen.unitSprites[19] = LayerFactory.loadSprite(458786);
            LevelScreen.unitSprites[20] = LayerFactory.loadSprite(458780);
            LevelScreen.unitSprites[21] = LayerFactory.loadSprite(458776);
            LevelScreen.unitSprites[22] = LayerFactory.loadSprite(458775);
            LevelScreen.unitSprites[5] = LayerFactory.loadSprite(393351);
            LevelScreen.unitSprites[11] = LayerFactory.loadSprite(393353);
            LevelScreen.unitSprites[17] = LayerFactory.loadSprite(458784);
            LevelScreen.unitSprites[23] = LayerFactory.loadSprite(458777);
            LevelScreen.unitSprites[24] = LayerFactory.loadSprite(393354);
            // Slots 14 to 16, 43 and 44 of hudSprites are left null, and this class never reads
            // them.
            this.hudSprites = new Scenery[45];
            this.hudSprites[0] = LayerFactory.loadSprite(393285);
            this.hudSprites[1] = LayerFactory.loadSprite(393286);
            this.hudSprites[42] = LayerFactory.loadSprite(524333);
            this.hudSprites[2] = LayerFactory.loadSprite(393287);
            this.hudSprites[3] = LayerFactory.loadSprite(458847);
            this.hudSprites[4] = LayerFactory.loadSprite(458842);
            this.hudSprites[5] = LayerFactory.loadSprite(458802);
            this.hudSprites[6] = LayerFactory.loadSprite(458801);
            this.hudSprites[7] = LayerFactory.loadSprite(458803);
            this.hudSprites[8] = LayerFactory.loadSprite(458800);
            this.hudSprites[9] = LayerFactory.loadSprite(393330);
            this.hudSprites[10] = LayerFactory.loadSprite(393332);
            this.hudSprites[11] = LayerFactory.loadSprite(458798);
            this.hudSprites[12] = LayerFactory.loadSprite(458799);
            this.hudSprites[13] = LayerFactory.loadSprite(589852);
            this.hudSprites[18] = LayerFactory.loadSprite(393289);
            this.hudSprites[17] = LayerFactory.loadSprite(524336);
            this.hudSprites[19] = LayerFactory.loadSprite(393288);
            this.hudSprites[20] = LayerFactory.loadSprite(393329);
            this.hudSprites[21] = LayerFactory.loadSprite(458829);
            this.hudSprites[22] = LayerFactory.loadSprite(458830);
            this.hudSprites[23] = LayerFactory.loadSprite(524295);
            this.hudSprites[24] = LayerFactory.loadSprite(524296);
            this.hudSprites[25] = LayerFactory.loadSprite(589849);
            this.hudSprites[26] = LayerFactory.loadSprite(589850);
            this.hudSprites[27] = LayerFactory.loadSprite(589851);
            this.hudSprites[28] = LayerFactory.loadSprite(393314);
            this.hudSprites[29] = LayerFactory.loadSprite(589862);
            this.hudSprites[39] = LayerFactory.loadSprite(458846);
            this.hudSprites[30] = LayerFactory.loadSprite(589858);
            this.hudSprites[31] = LayerFactory.loadSprite(589859);
            this.hudSprites[32] = LayerFactory.loadSprite(589857);
            this.hudSprites[33] = LayerFactory.loadSprite(589860);
            this.hudSprites[34] = LayerFactory.loadSprite(589856);
            this.hudSprites[35] = LayerFactory.loadSprite(589854);
            this.hudSprites[36] = LayerFactory.loadSprite(589861);
            this.hudSprites[37] = LayerFactory.loadSprite(589855);
            this.hudSprites[38] = LayerFactory.loadSprite(458845);
            this.hudSprites[40] = LayerFactory.loadSprite(524302);
            this.hudSprites[41] = LayerFactory.loadSprite(524304);
            this.cursorSprites = new Scenery[7];
            this.cursorSprites[0] = LayerFactory.loadSprite(393352);
            this.cursorSprites[2] = LayerFactory.loadSprite(458820);
            this.cursorSprites[1] = LayerFactory.loadSprite(458821);
            this.cursorSprites[3] = LayerFactory.loadSprite(393356);
            this.cursorSprites[4] = LayerFactory.loadSprite(393355);
            this.cursorSprites[5] = LayerFactory.loadSprite(393358);
            this.cursorSprites[6] = LayerFactory.loadSprite(393357);
            this.effectSprites = new Scenery[5];
            this.effectSprites[0] = LayerFactory.loadSprite(458838);
            this.effectSprites[1] = LayerFactory.loadSprite(458833);
            this.effectSprites[2] = LayerFactory.loadSprite(458823);
            this.effectSprites[3] = LayerFactory.loadSprite(458822);
            this.effectSprites[4] = LayerFactory.loadSprite(458831);
            this.introSprites = new Scenery[1];
            this.introSprites[0] = LayerFactory.loadSprite(524303);
            // On a chapter's first visit the HUD intro animation is rewound and introTimer set to
            // its length, so state 0 plays it before choosing the level frame.
            if (Session.progress[Constants.chapter] == 0) {
                this.hudSprites[3].setTime(0);
                this.introTimer = this.hudSprites[3].getDuration();
            }
            // cellWidth must be known before the drawer is drawn in states 2, 7, 11 and 14.
            this.cellWidth = this.hudSprites[5].getWidth();
            // The bar takes 80% of the screen width, centred, then is shifted right and narrowed
            // by half the width of hudSprites[13]. With a 240 pixel screen and a 20 pixel sprite,
            // 192 wide at x 24 becomes 182 wide at x 34.
            this.barWidth = MainCanvas.screenWidth() * 8 / 10;
            this.barX = MainCanvas.screenWidth() - this.barWidth >> 1;
            this.barWidth -= this.hudSprites[13].getWidth() >> 1;
            this.barX += this.hudSprites[13].getWidth() >> 1;
            return;
        }
        if (stageIndex == 2) {
            // The mini-game gets this screen as its host. actionList and iconImage are cleared so
            // state 20 builds fresh ones.
            this.miniGame = new MiniGame(this);
            this.actionList = null;
            this.iconImage = null;
            return;
        }
        if (stageIndex == 3) {
            try {
                LevelScreen.levelData = new LevelLoader(Config.levelFiles[Constants.chapter], this.stats, this.sound);
            }
            catch (Exception e) {}
            // titleX centres the chapter name; drawScoreBar and state 20 frame the title from
            // titleX and titleWidth.
            this.titleWidth = Sound.titleFont.stringWidth(Constants.chapterName);
            this.titleX = (MainCanvas.screenWidth() >> 1) - (this.titleWidth >> 1);
            // Passing a zero duration refreshes the score text and clears the pending delta. It
            // must run before scorePercent is set so the bar starts without any animation.
            this.changeScore(0, 0, 0);
            // scorePercent can pass 100 here; updateDeltaDisplay clamps it, and drawScoreBar also
            // clamps the drawn width.
            this.scorePercent = Session.scores[Constants.chapter] * 100 / this.threeStarScore();
            // starTimers holds the star animation time. Starting a reached star at its full
            // duration shows it already lit, with no pop-in.
            if (Session.scores[Constants.chapter] >= this.oneStarScore()) {
                this.starTimers[0] = Constants.sprites[10].getDuration();
            }
            if (Session.scores[Constants.chapter] >= this.twoStarScore()) {
                this.starTimers[1] = Constants.sprites[11].getDuration();
            }
            if (Session.scores[Constants.chapter] >= this.threeStarScore()) {
                this.starTimers[2] = Constants.sprites[12].getDuration();
            }
        } else {
            if (stageIndex == 4) {
                // The grid sizes come from the layers: type 0 gives the map grid and type 1 the
                // decor grid. If several layers share a type, the last one wins.
                Layer[] layers = LevelScreen.levelData.getLayers();
                this.mapCols = 0;
                this.mapRows = 0;
                this.decorCols = 0;
                this.decorRows = 0;
                for (int li = 0; li < layers.length; ++li) {
                    Layer layer;
                    if ((layer = layers[li]).getType() == 0) {
                        this.mapCols = layer.getTileMap().getColumns();
                        this.mapRows = layer.getTileMap().getRows();
                        continue;
                    }
                    if (layer.getType() != 1) continue;
                    this.decorCols = layer.getDecorMap().getColumns();
                    this.decorRows = layer.getDecorMap().getRows();
                }
                // The chapter's map size is stored in Session at index chapter * 2 for columns and
                // chapter * 2 + 1 for rows.
                Session.mapSizes[Constants.chapter << 1] = (short)this.mapCols;
                Session.mapSizes[(Constants.chapter << 1) + 1] = (short)this.mapRows;
                // The level list is built the first time a chapter is opened and is kept in
                // Session after that.
                if (Session.levels[Constants.chapter] == null) {
                    Session.levels[Constants.chapter] = UnitInfo.createLevels(Constants.chapter);
                }
                // These caches are rebuilt on each load. effectTimers has two entries per cell.
                this.decorIndexes = new int[this.decorCols * this.decorRows];
                this.decorPos = new int[this.decorCols * this.decorRows];
                this.tileIds = new int[this.mapCols * this.mapRows];
                this.overlayIds = new int[this.mapCols * this.mapRows];
                this.cellPos = new int[this.mapCols * this.mapRows];
                this.effectTimers = new short[(this.mapCols * this.mapRows << 1)];
                // Session board arrays survive across visits; they are only created, with -1
                // marking empty, when the chapter has none yet. Creating terrain also resets each
                // unit type's upgrades to exactly bit 1.
                if (Session.terrain[Constants.chapter] == null) {
                    Session.terrain[Constants.chapter] = new byte[this.mapCols * this.mapRows];
                    for (int i = 0; i < Session.terrain[Constants.chapter].length; ++i) {
                        Session.terrain[Constants.chapter][i] = -1;
                    }
                    for (int i = 0; i < Session.unitUpgrades[Constants.chapter].length; ++i) {
                        Session.unitUpgrades[Constants.chapter][i] = 0;
                        Session.unitUpgrades[Constants.chapter][i] |= 1;
                    }
                }
                // Each Session board array is checked on its own, so after the leaving sequence
                // nulls all of them, all are recreated.
                if (Session.cellUnits[Constants.chapter] == null) {
                    Session.cellUnits[Constants.chapter] = new byte[this.mapCols * this.mapRows];
                    for (int i = 0; i < Session.cellUnits[Constants.chapter].length; ++i) {
                        Session.cellUnits[Constants.chapter][i] = -1;
                    }
                }
                if (Session.cellScores[Constants.chapter] == null) {
                    Session.cellScores[Constants.chapter] = new short[this.mapCols * this.mapRows];
                }
                if (Session.cellFlags[Constants.chapter] == null) {
                    Session.cellFlags[Constants.chapter] = new byte[this.mapCols * this.mapRows];
                }
                // screen position of each cell, packed as x << 10 plus y
                int pos = 0;
                for (int row = 0; row < this.mapRows; ++row) {
                    for (int col = 0; col < this.mapCols; ++col) {
                        // One column step moves 36 right and 9 down, and one row step moves 16
                        // left and 32 down. Row 2, column 3 gives x 76 and y 91, packed as 76 *
                        // 1024 + 91. As long as y is from 0 to 1023, >> 10 also recovers a
                        // negative x: row 3, column 0 packs x -48 and y 96, and >> 10 floors back
                        // to -48.
                        this.cellPos[pos] = (-(row << 4) + col * 36 << 10) + ((row << 5) + col * 9);
                        ++pos;
                    }
                }
                pos = 0;
                for (int row = 0; row < this.decorRows; ++row) {
                    for (int col = 0; col < this.decorCols; ++col) {
                        // Decor cells use twice the map spacing: 72 right and 18 down per column,
                        // and 32 left and 64 down per row.
                        this.decorPos[pos] = (-(row << 5) + col * 72 << 10) + ((row << 6) + col * 18);
                        ++pos;
                    }
                }
            } else if (stageIndex == 5) {
                // Slots 0 to 5 are preset to the six sprite ids that terrain values 0 to 5 are
                // redrawn with, so those sprites always get fixed slots. The other 70 slots start
                // free at -1.
                this.spriteIds = new int[76];
                this.spriteIds[0] = 393252;
                this.spriteIds[1] = 393258;
                this.spriteIds[2] = 393251;
                this.spriteIds[3] = 393250;
                this.spriteIds[4] = 393257;
                this.spriteIds[5] = 393253;
                for (int si = 6; si < this.spriteIds.length; ++si) {
                    this.spriteIds[si] = -1;
                }
                // Only the first type 0 layer fills tileIds.
                Layer[] layers = LevelScreen.levelData.getLayers();
                for (int li = 0; li < layers.length; ++li) {
                    if (layers[li].getType() != 0) continue;
                    Tile[] tiles = layers[li].getTileMap().getTiles();
                    for (int ti = 0; ti < tiles.length; ++ti) {
                        this.tileIds[ti] = this.tileIndex(tiles[ti]);
                    }
                    break;
                }
                // Each layer type fills its own array: 1 the decor indexes, 3 the overlay ids, and
                // 2 the slot cells, which also decide terrain.
                for (int li = 0; li < layers.length; ++li) {
                    Layer layer = layers[li];
                    switch (layer.getType()) {
                        case 1: {
                            Tile[] tiles = layer.getDecorMap().getTiles();
                            for (int ti = 0; ti < tiles.length; ++ti) {
                                this.decorIndexes[ti] = this.tileIndex(tiles[ti]);
                            }
                            break;
                        }
                        case 3: {
                            Tile[] tiles = layer.getOverlayMap().getTiles();
                            for (int ti = 0; ti < tiles.length; ++ti) {
                                this.overlayIds[ti] = this.tileIndex(tiles[ti]);
                            }
                            break;
                        }
                        case 2: {
                            Tile[] tiles = layer.getSlotMap().getTiles();
                            // leftmostCell and rightmostCell end up at slot cells in the leftmost and
                            // rightmost occupied columns.
                            this.leftmostCell = this.mapCols * this.mapRows - 1;
                            this.rightmostCell = 0;
                            for (int ti = 0; ti < tiles.length; ++ti) {
                                int spriteIndex;
                                // A cell with no slot tile gets terrain -1, which moveCursor skips
                                // and the scoring treats as no land.
                                if ((spriteIndex = this.tileIndex(tiles[ti])) == -1) {
                                    Session.terrain[Constants.chapter][ti] = -1;
                                    continue;
                                }
                                // With >=, a later cell in the same column replaces an earlier
                                // one, so leftmostCell ends on the last such cell, while
                                // rightmostCell keeps the first cell found in its column.
                                if (this.leftmostCell % this.mapCols >= ti % this.mapCols) {
                                    this.leftmostCell = ti;
                                }
                                if (this.rightmostCell % this.mapCols < ti % this.mapCols) {
                                    this.rightmostCell = ti;
                                }
                                // On a first load terrain is still -1 and takes the tile's kind.
                                // On later loads the saved terrain value, 0 to 5, picks one of the
                                // preset tiles instead, so terrain changed during play is shown
                                // again.
                                if (Session.terrain[Constants.chapter][ti] == -1) {
                                    this.tileIds[ti] = spriteIndex;
                                    Session.terrain[Constants.chapter][ti] = (byte)tiles[ti].getKind();
                                } else if (Session.terrain[Constants.chapter][ti] == 0) {
                                    this.tileIds[ti] = this.spriteIndexOf(393258);
                                } else if (Session.terrain[Constants.chapter][ti] == 1) {
                                    this.tileIds[ti] = this.spriteIndexOf(393252);
                                } else if (Session.terrain[Constants.chapter][ti] == 2) {
                                    this.tileIds[ti] = this.spriteIndexOf(393251);
                                } else if (Session.terrain[Constants.chapter][ti] == 3) {
                                    this.tileIds[ti] = this.spriteIndexOf(393250);
                                } else if (Session.terrain[Constants.chapter][ti] == 4) {
                                    this.tileIds[ti] = this.spriteIndexOf(393257);
                                } else if (Session.terrain[Constants.chapter][ti] == 5) {
                                    this.tileIds[ti] = this.spriteIndexOf(393253);
                                }
                                // Unless a cell was chosen earlier, the cursor starts on the first
                                // slot cell.
                                if (this.hasSelection) continue;
                                this.selectedCell = ti;
                                this.hasSelection = true;
                            }
                            break;
                        }
                    }
                }
            } else if (stageIndex == 6) {
                // This counts filled slots up to the first -1. tileIndex fills slots strictly in
                // order, so the count covers every used slot.
                int count = 0;
                for (int i = 0; i < this.spriteIds.length && this.spriteIds[i] != -1; ++i) {
                    ++count;
                }
                this.spriteBank = new Scenery[count];
                for (int i = 0; i < this.spriteBank.length; ++i) {
                    this.spriteBank[i] = LayerFactory.loadSprite(this.spriteIds[i]);
                }
                // A chapter whose levels are all done opens straight into state 20, the results.
                if (Session.progress[Constants.chapter] >= Session.levels[Constants.chapter].length) {
                    this.nextState = 20;
                }
            } else if (stageIndex == 7) {
                this.hudSprites[13].setAnimation(0);
                this.deltaValue = 0;
                // markers and threatened are allocated now that mapCols and mapRows are known.
                // changeScore during stage 3 may have sized them before stage 4 ran.
                this.markers = new byte[this.mapCols * this.mapRows];
                this.threatened = new boolean[this.mapCols * this.mapRows];
                this.showTutorial(1);
                // A queued action is resumed when no other state is requested and one remains: the
                // count is at actionQueue[chapter * 2] and the action id at the next index.
                if (this.state == this.nextState && Session.actionQueue[Constants.chapter << 1] > 0) {
                    this.handleAction(Session.actionQueue[(Constants.chapter << 1) + 1]);
                }
                // initialized is set last, so no key, update or paint acts before every stage has
                // run.
                this.hasSelection = false;
                this.initialized = true;
            }
        }
    }

    /**
     * Makes the next initStage stage 0 open in state 3 with the cursor on the first cell with
     * terrain above 0.
     */
    public final void requestPlacement(int cell) {
        this.requestedState = 3;
    }

    /**
     * The next update starts state 23, whose animation advances one level.
     */
    public final void requestSlide(int cell) {
        this.nextState = 23;
    }

    /**
     * The timer starts at 1 because updateEffects skips entries at 0. Id 0 lasts as long as
     * effectSprites[2] runs; any other id lasts as long as [4] runs, and id 1 also draws [4] in
     * paint.
     */
    public final void addEffect(int cell, byte effectId) {
        this.effectTimers[cell << 1] = 1;
        this.effectTimers[(cell << 1) + 1] = effectId;
    }

    /**
     * Advances every running per-cell effect and stops each one when its sprite's duration is
     * passed.
     */
    private void updateEffects(int delta) {
        for (int i = 0; i < this.effectTimers.length; i += 2) {
            if (this.effectTimers[i] <= 0) continue;
            this.effectTimers[i] += delta;
            if (this.effectTimers[i + 1] == 0) {
                if (this.effectTimers[i] <= this.effectSprites[2].getDuration()) continue;
                this.effectTimers[i] = 0;
                continue;
            }
            if (this.effectTimers[i] <= this.effectSprites[4].getDuration()) continue;
            this.effectTimers[i] = 0;
        }
        // The two HUD flash timers only run while no message is showing, so a flash waits behind
        // its tutorial text.
        if (this.messageBox.isIdle()) {
            if (this.tutorialTimerA > 0) {
                this.tutorialTimerA += delta;
                if (this.tutorialTimerA > this.effectSprites[2].getDuration()) {
                    this.tutorialTimerA = 0;
                }
            }
            if (this.tutorialTimerB > 0) {
                this.tutorialTimerB += delta;
                if (this.tutorialTimerB > this.effectSprites[2].getDuration()) {
                    this.tutorialTimerB = 0;
                }
            }
        }
    }

    /**
     * Adds amount to the chapter score, never going below 0, and stores the star count in
     * Session.scores at the index five past the chapter. A duration above 0 queues the change for
     * animation. A duration of 0 snaps the display: it rebuilds the score text and clears any
     * pending animation and preview markers.
     */
    public final void changeScore(int amount, int duration, int pause) {
        Session.scores[Constants.chapter] += amount;
        if (Session.scores[Constants.chapter] < 0) {
            Session.scores[Constants.chapter] = 0;
        }
        // With star scores 500, 1000 and 1500, a score of 1200 stores 2 and a score of 1500 stores
        // 3.
        Session.scores[Constants.chapter + 5] = 0;
        if (Session.scores[Constants.chapter] >= this.threeStarScore()) {
            Session.scores[Constants.chapter + 5] = 3;
        } else if (Session.scores[Constants.chapter] >= this.twoStarScore()) {
            Session.scores[Constants.chapter + 5] = 2;
        } else if (Session.scores[Constants.chapter] >= this.oneStarScore()) {
            Session.scores[Constants.chapter + 5] = 1;
        }
        // Changes that arrive during an animation are merged: pendingDelta sums them and deltaText
        // shows the total with its sign.
        if (duration > 0) {
            this.pendingDelta += amount;
            this.deltaValue = this.pendingDelta;
            if (this.deltaDuration < 0) {
                this.deltaDuration = 0;
            }
            this.deltaDuration += duration;
            // Both timers stop at 1500 ms, so two quick +100 changes of 1500 ms each still play in
            // 1500 ms in total, showing +200.
            if (this.deltaDuration > 1500) {
                this.deltaDuration = 1500;
            }
            this.deltaRemaining += duration;
            if (this.deltaRemaining > 1500) {
                this.deltaRemaining = 1500;
            }
            this.deltaPause = pause;
            if (this.pendingDelta >= 0) {
                this.deltaText = " +" + this.pendingDelta;
            } else {
                this.deltaText = " -" + Math.abs(this.pendingDelta);
            }
        } else {
            // Past the three-star score the target is dropped from the text: 1600 shows "1600" and
            // 900 shows "900 / 1500".
            this.scoreText = Session.scores[Constants.chapter] + " / " + this.threeStarScore();
            if (Session.scores[Constants.chapter] > this.threeStarScore()) {
                this.scoreText = "" + Session.scores[Constants.chapter];
            }
            this.deltaText = "";
            this.deltaValue = 0;
            this.pendingDelta = 0;
            this.deltaDuration = 0;
            // Fresh arrays clear every preview marker and threatened flag.
            this.markers = new byte[this.mapCols * this.mapRows];
            this.threatened = new boolean[this.mapCols * this.mapRows];
        }
    }

    /**
     * Moves the score bar, the delta text, the warning look of hudSprites[13] and the three stars
     * toward the real score. Nothing moves while a message is open.
     */
    private void updateDeltaDisplay(int delta) {
        if (this.isMessageOpen()) {
            return;
        }
        // deltaPause must run out before the animation starts.
        if (this.deltaPause > 0) {
            this.deltaPause -= delta;
            if (this.deltaPause <= 0) {
                this.deltaPause = 0;
            }
        } else if (this.deltaDuration > 0) {
            this.deltaRemaining -= delta;
            // The shown score trails the real one by the share of time left. For pendingDelta 200
            // and deltaDuration 1000, after 400 ms deltaRemaining is 600, scaledDelta is 120, and
            // the bar shows the real score less 120.
            int scaledDelta = this.pendingDelta * this.deltaRemaining / this.deltaDuration;
            int shownScore;
            // If counting back would go below 0, the animation is ended at once at the real score.
            if ((shownScore = Session.scores[Constants.chapter] - scaledDelta) < 0) {
                this.deltaRemaining = -1;
                shownScore = Session.scores[Constants.chapter];
            }
            this.scorePercent = shownScore * 100 / this.threeStarScore();
            if (scaledDelta >= 0) {
                this.deltaText = " +" + scaledDelta;
            } else {
                this.deltaText = " -" + Math.abs(scaledDelta);
            }
            this.scoreText = shownScore + " / " + this.threeStarScore();
            if (shownScore > this.threeStarScore()) {
                this.scoreText = "" + shownScore;
            }
            // When time runs out, changeScore(0, 0, 0) snaps the display to the real score and
            // clears the pending animation.
            if (this.deltaRemaining < 0) {
                this.changeScore(0, 0, 0);
            }
        }
        // hudSprites[13] switches to animation 1 while the previewed or shown change is negative.
        if (this.deltaValue < 0) {
            if (this.hudSprites[13].getAnimation() != 1) {
                this.hudSprites[13].setAnimation(1);
            }
        } else if (this.hudSprites[13].getAnimation() != 0) {
            this.hudSprites[13].setAnimation(0);
        }
        if (this.scorePercent > 100) {
            this.scorePercent = 100;
        }
        // A star goes dark only once the real score is below its threshold and the animated bar
        // has dropped below the star's place; it lights, with timer 1, once both have reached it.
        // With thresholds 500 of 1500, the first star sits at 500 * 100 / 1500 = 33 percent.
        if (this.starTimers[0] > 0 && Session.scores[Constants.chapter] < this.oneStarScore()) {
            if (this.scorePercent < this.oneStarScore() * 100 / this.threeStarScore()) {
                this.starTimers[0] = 0;
            }
        } else if (this.starTimers[0] == 0 && Session.scores[Constants.chapter] >= this.oneStarScore()) {
            if (this.scorePercent >= this.oneStarScore() * 100 / this.threeStarScore()) {
                this.starTimers[0] = 1;
            }
        }
        if (this.starTimers[1] > 0 && Session.scores[Constants.chapter] < this.twoStarScore()) {
            if (this.scorePercent < this.twoStarScore() * 100 / this.threeStarScore()) {
                this.starTimers[1] = 0;
            }
        } else if (this.starTimers[1] == 0 && Session.scores[Constants.chapter] >= this.twoStarScore()) {
            if (this.scorePercent >= this.twoStarScore() * 100 / this.threeStarScore()) {
                this.starTimers[1] = 1;
            }
        }
        if (this.starTimers[2] > 0 && Session.scores[Constants.chapter] < this.threeStarScore()) {
            if (this.scorePercent < 100) {
                this.starTimers[2] = 0;
            }
        } else if (this.starTimers[2] == 0 && Session.scores[Constants.chapter] >= this.threeStarScore()) {
            if (this.scorePercent >= 100) {
                this.starTimers[2] = 1;
            }
        }
        // Timers between 1 and the duration advance by delta. All three stop at the duration of
        // sprites[10].
        for (int i = 0; i < this.starTimers.length; ++i) {
            if (this.starTimers[i] <= 0 || this.starTimers[i] >= Constants.sprites[10].getDuration()) continue;
            this.starTimers[i] = this.starTimers[i] + delta;
        }
        // The timer is only applied while a star is lit; an unlit star shows animation 0.
        if (this.starTimers[0] > 0) {
            Constants.sprites[10].setAnimation(1);
            Constants.sprites[10].setTime(this.starTimers[0]);
        } else {
            Constants.sprites[10].setAnimation(0);
        }
        if (this.starTimers[1] > 0) {
            Constants.sprites[11].setAnimation(1);
            Constants.sprites[11].setTime(this.starTimers[1]);
        } else {
            Constants.sprites[11].setAnimation(0);
        }
        if (this.starTimers[2] > 0) {
            Constants.sprites[12].setAnimation(1);
            Constants.sprites[12].setTime(this.starTimers[2]);
        } else {
            Constants.sprites[12].setAnimation(0);
        }
    }

    /**
     * Recomputes deltaValue, deltaText, markers and threatened for the cursor cell. State 3 scores
     * the unit being placed, state 4 the unit on the cell, and state 10 the unit on the cursor or
     * picked cell. The starting value is that unit's stored cell score, or GameState value 3 for a
     * new unit.
     */
    private void updatePreview() {
        this.markers = new byte[this.mapCols * this.mapRows];
        this.threatened = new boolean[this.mapCols * this.mapRows];
        int unit = LevelScreen.selectedUnit;
        if (this.state == 4) {
            unit = Session.cellUnits[Constants.chapter][this.selectedCell];
        } else if (this.state == 10) {
            if (this.pickedCell == -1) {
                unit = Session.cellUnits[Constants.chapter][this.selectedCell];
            } else {
                unit = Session.cellUnits[Constants.chapter][this.pickedCell];
            }
        }
        if (this.state == 4) {
            this.deltaValue = Session.cellScores[Constants.chapter][this.selectedCell];
        } else if (this.state == 10) {
            if (this.pickedCell == -1) {
                this.deltaValue = Session.cellScores[Constants.chapter][this.selectedCell];
            } else {
                this.deltaValue = Session.cellScores[Constants.chapter][this.pickedCell];
            }
        } else {
            this.deltaValue = GameState.getInstance().get(3);
        }
        // Each unit type gains on one terrain kind and loses 10 elsewhere; terrain 1 adds nothing
        // and takes nothing. Unit 0 gains 100 on terrain 2, unit 1 gains 100 on terrain 3, unit 2
        // gains 5 on terrain 4, and unit 3 gains 100 on terrain 5 or is worth 0 anywhere else.
        // Terrain 0 or -1 makes the preview 0.
        if (Session.terrain[Constants.chapter][this.selectedCell] > 0) {
            if (unit == 0) {
                if (Session.terrain[Constants.chapter][this.selectedCell] != 1) {
                    if (Session.terrain[Constants.chapter][this.selectedCell] == 2) {
                        this.deltaValue += 100;
                    } else {
                        this.deltaValue -= 10;
                        this.threatened[this.selectedCell] = true;
                    }
                }
                // A unit 3 beside a unit 0 cancels the unit 0's value and marks the cell 2,
                // leaving at most the -10 terrain penalty. Failing that, a unit 1 beside it
                // doubles the value and marks that neighbour 1: a base of 50 on terrain 2 becomes
                // 150, then 300.
                if (this.findAdjacent(this.selectedCell, 3, -1) != -1) {
                    this.markers[this.selectedCell] = 2;
                    this.deltaValue = 0;
                    if (Session.terrain[Constants.chapter][this.selectedCell] != 1 && Session.terrain[Constants.chapter][this.selectedCell] != 2) {
                        this.deltaValue -= 10;
                        this.threatened[this.selectedCell] = true;
                    }
                } else if (this.findAdjacent(this.selectedCell, 1, -1) != -1) {
                    // Direction codes from findAdjacent are 0 up, 1 right, 2 down and 3 left, so
                    // each branch marks the neighbour on that side.
                    byte dir = this.findAdjacent(this.selectedCell, 1, -1);
                    if (dir == 0) {
                        this.markers[this.selectedCell - this.mapCols] = 1;
                    }
                    if (dir == 1) {
                        this.markers[this.selectedCell + 1] = 1;
                    }
                    if (dir == 2) {
                        this.markers[this.selectedCell + this.mapCols] = 1;
                    }
                    if (dir == 3) {
                        this.markers[this.selectedCell - 1] = 1;
                    }
                    this.deltaValue <<= 1;
                }
            } else if (unit == 1) {
                if (Session.terrain[Constants.chapter][this.selectedCell] != 1) {
                    if (Session.terrain[Constants.chapter][this.selectedCell] == 3) {
                        this.deltaValue += 100;
                    } else {
                        this.deltaValue -= 10;
                        this.threatened[this.selectedCell] = true;
                    }
                }
                // A unit 1 also collects the value of the neighbouring unit 0s it would double;
                // see sumNeighbourScores.
                this.deltaValue += this.sumNeighbourScores(this.selectedCell, true);
            } else if (unit == 2) {
                if (Session.terrain[Constants.chapter][this.selectedCell] != 1) {
                    if (Session.terrain[Constants.chapter][this.selectedCell] == 4) {
                        this.deltaValue += 5;
                    } else {
                        this.deltaValue -= 10;
                        this.threatened[this.selectedCell] = true;
                    }
                }
            } else if (unit == 3) {
                if (Session.terrain[Constants.chapter][this.selectedCell] == 5) {
                    this.deltaValue += 100;
                    this.deltaValue += this.scoreGroup(this.selectedCell, true);
                } else {
                    this.deltaValue = 0;
                }
            }
        } else {
            this.deltaValue = 0;
        }
        // State 4 only inspects a unit, so its number is shown without a sign.
        if (this.state == 4) {
            this.deltaText = "" + this.deltaValue;
            return;
        }
        if (this.state == 10) {
            if (this.pickedCell == -1) {
                this.deltaText = "" + this.deltaValue;
            } else {
                // Once a unit is picked up, the value shown becomes the net change of swapping the
                // picked cell and the cursor cell.
                this.deltaValue = this.scoreSwap(this.pickedCell, this.selectedCell);
                if (this.deltaValue >= 0) {
                    this.deltaText = " +" + this.deltaValue;
                } else {
                    if (this.deltaValue < 0) {
                        this.deltaText = " -" + Math.abs(this.deltaValue);
                    }
                }
            }
            return;
        }
        // For a new placement, scoreCell adds what is lost by replacing the unit already on the
        // cell, so the preview is the net change.
        this.deltaValue += this.scoreCell(this.selectedCell, LevelScreen.selectedUnit);
        if (this.deltaValue >= 0) {
            this.deltaText = " +" + this.deltaValue;
        } else if (this.deltaValue < 0) {
            this.deltaText = " -" + Math.abs(this.deltaValue);
        }
    }

    /**
     * Returns the score change from taking the current unit off cell, in the signs updatePreview
     * uses: what it earned is subtracted and penalties it took are added back, including its
     * effects on neighbours. It returns 0 when the stored score is negative or when unitType is 3
     * and the cell is not terrain 5.
     */
    private int scoreCell(int cell, int unitType) {
        int score = 0;
        if (Session.cellScores[Constants.chapter][cell] < 0) {
            return 0;
        }
        // A unit 3 cannot be placed off terrain 5, so nothing is replaced there.
        if (unitType == 3 && Session.terrain[Constants.chapter][cell] != 5) {
            return 0;
        }
        if (Session.cellUnits[Constants.chapter][cell] == 0) {
            if (this.findAdjacent(cell, 3, -1) == -1) {
                score -= Session.cellScores[Constants.chapter][cell];
                if (Session.terrain[Constants.chapter][cell] != 1) {
                    if (Session.terrain[Constants.chapter][cell] == 2) {
                        score -= 100;
                    } else {
                        score += 10;
                    }
                }
                if (this.findAdjacent(cell, 1, -1) != -1) {
                    score -= Session.cellScores[Constants.chapter][cell];
                }
            }
        } else if (Session.cellUnits[Constants.chapter][cell] == 1) {
            score -= Session.cellScores[Constants.chapter][cell];
            if (Session.terrain[Constants.chapter][cell] != 1) {
                if (Session.terrain[Constants.chapter][cell] == 3) {
                    score -= 100;
                } else {
                    score += 10;
                }
            }
            // Removing a unit 1 also takes back the doubled value of each neighbouring unit 0 that
            // has no other unit 1 or unit 3 beside it: its score, plus 100 on terrain 2. This is
            // skipped when the new unit is a 1 or a 3 itself.
            if (unitType != 1 && unitType != 3) {
                for (byte dir = 0; dir < 4; ++dir) {
                    if (this.findAdjacent(cell, 0, dir) == -1) continue;
                    int adjacentCell = 0;
                    int backDir = 0;
                    if (dir == 0) {
                        adjacentCell = cell - this.mapCols;
                        backDir = 2;
                    } else if (dir == 2) {
                        adjacentCell = cell + this.mapCols;
                        backDir = 0;
                    } else if (dir == 1) {
                        adjacentCell = cell + 1;
                        backDir = 3;
                    } else {
                        adjacentCell = cell - 1;
                        backDir = 1;
                    }
                    // The back direction is skipped because it points at cell, the unit being
                    // removed.
                    if (this.findOtherAdjacent(adjacentCell, 1, backDir) != -1 || this.findOtherAdjacent(adjacentCell, 3, backDir) != -1) continue;
                    score -= Session.cellScores[Constants.chapter][adjacentCell];
                    if (Session.terrain[Constants.chapter][adjacentCell] != 2) continue;
                    score -= 100;
                }
            }
        } else if (Session.cellUnits[Constants.chapter][cell] == 2) {
            score -= Session.cellScores[Constants.chapter][cell];
            if (Session.terrain[Constants.chapter][cell] != 1) {
                if (Session.terrain[Constants.chapter][cell] == 4) {
                    score -= 5;
                } else {
                    score += 10;
                }
            }
        } else if (Session.cellUnits[Constants.chapter][cell] == 3) {
            score -= Session.cellScores[Constants.chapter][cell];
            if (unitType != 3) {
                for (byte dir = 0; dir < 4; ++dir) {
                    // Removing a unit 3 gives back the value of each neighbouring unit 0 not held
                    // down by another unit 3, with its terrain term. A second copy is added when a
                    // unit 1 also touches that unit 0, or when the new unit is a unit 1.
                    if (this.findAdjacent(cell, 0, dir) != dir) continue;
                    int adjacentCell = 0;
                    int backDir = 0;
                    if (dir == 0) {
                        adjacentCell = cell - this.mapCols;
                        backDir = 2;
                    } else if (dir == 2) {
                        adjacentCell = cell + this.mapCols;
                        backDir = 0;
                    } else if (dir == 1) {
                        adjacentCell = cell + 1;
                        backDir = 3;
                    } else {
                        adjacentCell = cell - 1;
                        backDir = 1;
                    }
                    if (this.findOtherAdjacent(adjacentCell, 3, backDir) != -1) continue;
                    score += Session.cellScores[Constants.chapter][adjacentCell];
                    if (Session.terrain[Constants.chapter][adjacentCell] != 1) {
                        if (Session.terrain[Constants.chapter][adjacentCell] == 2) {
                            score += 100;
                        } else {
                            score -= 10;
                        }
                    }
                    if (this.findAdjacent(adjacentCell, 1, -1) != -1) {
                        score += Session.cellScores[Constants.chapter][adjacentCell];
                        if (Session.terrain[Constants.chapter][adjacentCell] == 1 || Session.terrain[Constants.chapter][adjacentCell] == 2) continue;
                        score -= 10;
                        continue;
                    }
                    if (unitType != 1) continue;
                    score += Session.cellScores[Constants.chapter][adjacentCell];
                    if (Session.terrain[Constants.chapter][adjacentCell] == 1 || Session.terrain[Constants.chapter][adjacentCell] == 2) continue;
                    score -= 10;
                }
            }
        }
        // When the new unit has the same type as the old one on terrain above 1, that type's
        // terrain term is applied again.
        if (Session.terrain[Constants.chapter][cell] > 1) {
            if (Session.cellUnits[Constants.chapter][cell] == unitType) {
                if (unitType == 0) {
                    if (Session.terrain[Constants.chapter][cell] == 2) {
                        score -= 100;
                    } else {
                        score += 10;
                    }
                } else if (unitType == 1) {
                    if (Session.terrain[Constants.chapter][cell] == 3) {
                        score -= 100;
                    } else {
                        score += 10;
                    }
                } else if (unitType == 2) {
                    if (Session.terrain[Constants.chapter][cell] == 4) {
                        score -= 5;
                    } else {
                        score += 10;
                    }
                } else if (unitType == 3) {
                    if (Session.terrain[Constants.chapter][cell] == 5) {
                        score -= 100;
                    } else {
                        score += 10;
                    }
                }
            }
        }
        return score;
    }

    /**
     * Returns what a unitType unit worth score would earn on cell, judged as if the cell were
     * empty. The cell's unit, flags and score are stashed, cleared for the neighbour checks and
     * then restored, so the Session arrays are left as they were. Terrain 0 or -1 gives 0.
     */
    private int simulateMove(int cell, int unitType, int score) {
        int s = 0;
        if (Session.terrain[Constants.chapter][cell] <= 0) {
            s = 0;
        } else {
            s = score;
            byte storedUnit = Session.cellUnits[Constants.chapter][cell];
            byte storedFlags = Session.cellFlags[Constants.chapter][cell];
            short storedScore = Session.cellScores[Constants.chapter][cell];
            Session.cellUnits[Constants.chapter][cell] = -1;
            Session.cellFlags[Constants.chapter][cell] = 0;
            Session.cellScores[Constants.chapter][cell] = 0;
            if (unitType == 0) {
                if (Session.terrain[Constants.chapter][cell] != 1) {
                    if (Session.terrain[Constants.chapter][cell] == 2) {
                        s += 100;
                    } else {
                        s -= 10;
                    }
                }
                // Unlike updatePreview, a unit 0 beside a unit 1 here is doubled and then loses 10
                // again off terrain 1 and 2.
                if (this.findAdjacent(cell, 3, -1) != -1) {
                    s = 0;
                    if (Session.terrain[Constants.chapter][cell] != 1 && Session.terrain[Constants.chapter][cell] != 2) {
                        s -= 10;
                    }
                } else if (this.findAdjacent(cell, 1, -1) != -1) {
                    s <<= 1;
                    if (Session.terrain[Constants.chapter][cell] != 1 && Session.terrain[Constants.chapter][cell] != 2) {
                        s -= 10;
                    }
                }
            } else if (unitType == 1) {
                if (Session.terrain[Constants.chapter][cell] != 1) {
                    if (Session.terrain[Constants.chapter][cell] == 3) {
                        s += 100;
                    } else {
                        s -= 10;
                    }
                }
                // Neighbour values are summed without marking, since this runs for every swap
                // preview.
                s += this.sumNeighbourScores(cell, false);
            } else if (unitType == 2) {
                if (Session.terrain[Constants.chapter][cell] != 1) {
                    if (Session.terrain[Constants.chapter][cell] == 4) {
                        s += 5;
                    } else {
                        s -= 10;
                    }
                }
            } else if (unitType == 3) {
                if (Session.terrain[Constants.chapter][cell] != 1) {
                    if (Session.terrain[Constants.chapter][cell] == 5) {
                        s += 100;
                    } else {
                        s -= 10;
                    }
                }
                s += this.scoreGroup(cell, false);
            }
            Session.cellUnits[Constants.chapter][cell] = storedUnit;
            Session.cellFlags[Constants.chapter][cell] = storedFlags;
            Session.cellScores[Constants.chapter][cell] = storedScore;
        }
        return s;
    }

    /**
     * Returns the total value of both cells after a swap minus the total before. It works by
     * swapping in Session, scoring, and swapping back. Cells worth 120 and 30 before and 80 and
     * 100 after give +30. The result is 0 if either cell lacks land or if a unit 3 on cellA would
     * land off terrain 5.
     */
    private int scoreSwap(int cellA, int cellB) {
        if (Session.terrain[Constants.chapter][cellA] > 0 && Session.terrain[Constants.chapter][cellB] > 0) {
            if (Session.cellUnits[Constants.chapter][cellA] == 3 && Session.terrain[Constants.chapter][cellB] != 5) {
                return 0;
            }
            int totalBefore = 0;
            int currentCell = 0;
            for (int i = 0; i < 2; ++i) {
                if (i == 0) {
                    currentCell = cellA;
                }
                if (i == 1) {
                    currentCell = cellB;
                }
                totalBefore += this.simulateMove(currentCell, Session.cellUnits[Constants.chapter][currentCell], Session.cellScores[Constants.chapter][currentCell]);
            }
            // The second swapCells undoes the first; the pair must stay together or the board is
            // left swapped.
            LevelScreen.swapCells(cellA, cellB);
            int totalAfter = 0;
            for (int i = 0; i < 2; ++i) {
                if (i == 0) {
                    currentCell = cellA;
                }
                if (i == 1) {
                    currentCell = cellB;
                }
                totalAfter += this.simulateMove(currentCell, Session.cellUnits[Constants.chapter][currentCell], Session.cellScores[Constants.chapter][currentCell]);
            }
            LevelScreen.swapCells(cellA, cellB);
            return totalAfter - totalBefore;
        }
        return 0;
    }

    /**
     * Exchanges the unit, flags and score of two cells in the current chapter; terrain stays where
     * it is. Calling it twice restores the board.
     */
    private static void swapCells(int a, int b) {
        byte unitTemp = Session.cellUnits[Constants.chapter][a];
        Session.cellUnits[Constants.chapter][a] = Session.cellUnits[Constants.chapter][b];
        Session.cellUnits[Constants.chapter][b] = unitTemp;
        byte flagTemp = Session.cellFlags[Constants.chapter][a];
        Session.cellFlags[Constants.chapter][a] = Session.cellFlags[Constants.chapter][b];
        Session.cellFlags[Constants.chapter][b] = flagTemp;
        short scoreTemp = Session.cellScores[Constants.chapter][a];
        Session.cellScores[Constants.chapter][a] = Session.cellScores[Constants.chapter][b];
        Session.cellScores[Constants.chapter][b] = scoreTemp;
    }

    /**
     * Returns the first direction (in order up, down, left, right) whose neighbour holds unitType,
     * or -1. onlyDir -1 checks all sides, and any other value checks only that one side. The
     * row checks on left and right stop matches from wrapping to the next row.
     */
    private byte findAdjacent(int cell, int unitType, int onlyDir) {
        int adjCell;
        if ((onlyDir == 0 || onlyDir == -1) && (adjCell = cell - this.mapCols) >= 0 && Session.cellUnits[Constants.chapter][adjCell] == unitType) {
            return 0;
        }
        if ((onlyDir == 2 || onlyDir == -1) && (adjCell = cell + this.mapCols) < this.mapCols * this.mapRows && Session.cellUnits[Constants.chapter][adjCell] == unitType) {
            return 2;
        }
        if ((onlyDir == 3 || onlyDir == -1) && (adjCell = cell - 1) >= 0 && adjCell / this.mapCols == cell / this.mapCols && Session.cellUnits[Constants.chapter][adjCell] == unitType) {
            return 3;
        }
        // For the last cell, cell + 1 has the next row number, so the row check also keeps the
        // index inside the array.
        if ((onlyDir == 1 || onlyDir == -1) && (adjCell = cell + 1) / this.mapCols == cell / this.mapCols && Session.cellUnits[Constants.chapter][adjCell] == unitType) {
            return 1;
        }
        return -1;
    }

    /**
     * Works like findAdjacent with onlyDir -1, but skips skipDir, the side that leads back to the
     * caller's cell. Sides are tried up, right, down, left, returning 0, 1, 2 or 3, or -1 if none
     * matches.
     */
    private byte findOtherAdjacent(int cell, int unitType, int skipDir) {
        for (byte dir = 0; dir < 4; ++dir) {
            if (dir == skipDir) continue;
            if (dir == 0) {
                int adjCell;
                if ((adjCell = cell - this.mapCols) < 0 || Session.cellUnits[Constants.chapter][adjCell] != unitType) continue;
                return 0;
            }
            if (dir == 2) {
                int adjCell;
                if ((adjCell = cell + this.mapCols) >= this.mapCols * this.mapRows || Session.cellUnits[Constants.chapter][adjCell] != unitType) continue;
                return 2;
            }
            if (dir == 3) {
                int adjCell;
                if ((adjCell = cell - 1) < 0 || adjCell / this.mapCols != cell / this.mapCols || Session.cellUnits[Constants.chapter][adjCell] != unitType) continue;
                return 3;
            }
            if (dir != 1) continue;
            int adjCell;
            if ((adjCell = cell + 1) / this.mapCols != cell / this.mapCols || Session.cellUnits[Constants.chapter][adjCell] != unitType) continue;
            return 1;
        }
        return -1;
    }

    /**
     * Sums what the unit 0s beside cell are worth to a unit 1 there. A neighbour counts only if no
     * unit 1 or unit 3 already touches it, and it is worth its stored score, plus 100 on terrain 2
     * or minus 10 off terrain 1 and 2. A unit 0 with score 40 on terrain 2 and one with 20 on
     * terrain 4 sum to 140 + 10 = 150.
     */
    private int sumNeighbourScores(int cell, boolean markAdjacency) {
        int sum = 0;
        int adjCell;
        if ((adjCell = cell - this.mapCols) >= 0 && Session.cellUnits[Constants.chapter][adjCell] == 0 && this.findAdjacent(adjCell, 1, -1) == -1 && this.findAdjacent(adjCell, 3, -1) == -1) {
            int val = Session.cellScores[Constants.chapter][adjCell];
            if (Session.terrain[Constants.chapter][adjCell] != 1) {
                if (Session.terrain[Constants.chapter][adjCell] == 2) {
                    val += 100;
                } else {
                    val -= 10;
                    if (markAdjacency) {
                        this.threatened[this.selectedCell] = true;
                    }
                }
            }
            sum += val;
            if (markAdjacency) {
                this.markers[adjCell] = 1;
            }
        }
        if ((adjCell = cell + this.mapCols) < this.mapCols * this.mapRows && Session.cellUnits[Constants.chapter][adjCell] == 0 && this.findAdjacent(adjCell, 1, -1) == -1 && this.findAdjacent(adjCell, 3, -1) == -1) {
            int val = Session.cellScores[Constants.chapter][adjCell];
            if (Session.terrain[Constants.chapter][adjCell] != 1) {
                if (Session.terrain[Constants.chapter][adjCell] == 2) {
                    val += 100;
                } else {
                    val -= 10;
                    if (markAdjacency) {
                        this.threatened[this.selectedCell] = true;
                    }
                }
            }
            sum += val;
            if (markAdjacency) {
                this.markers[adjCell] = 1;
            }
        }
        if ((adjCell = cell - 1) >= 0 && adjCell / this.mapCols == cell / this.mapCols && Session.cellUnits[Constants.chapter][adjCell] == 0 && this.findAdjacent(adjCell, 1, -1) == -1 && this.findAdjacent(adjCell, 3, -1) == -1) {
            int val = Session.cellScores[Constants.chapter][adjCell];
            if (Session.terrain[Constants.chapter][adjCell] != 1) {
                if (Session.terrain[Constants.chapter][adjCell] == 2) {
                    val += 100;
                } else {
                    val -= 10;
                    if (markAdjacency) {
                        this.threatened[this.selectedCell] = true;
                    }
                }
            }
            sum += val;
            if (markAdjacency) {
                this.markers[adjCell] = 1;
            }
        }
        if ((adjCell = cell + 1) / this.mapCols == cell / this.mapCols && Session.cellUnits[Constants.chapter][adjCell] == 0 && this.findAdjacent(adjCell, 1, -1) == -1 && this.findAdjacent(adjCell, 3, -1) == -1) {
            int val = Session.cellScores[Constants.chapter][adjCell];
            if (Session.terrain[Constants.chapter][adjCell] != 1) {
                if (Session.terrain[Constants.chapter][adjCell] == 2) {
                    val += 100;
                } else {
                    val -= 10;
                    if (markAdjacency) {
                        this.threatened[this.selectedCell] = true;
                    }
                }
            }
            sum += val;
            if (markAdjacency) {
                this.markers[adjCell] = 1;
            }
        }
        return sum;
    }

    /**
     * Recursively marks every cell reached from cell through orthogonal neighbours holding
     * unitType and counts them in floodCount. fromDir -1 starts a fresh search; any other value is
     * the side back toward the caller, which is skipped. The first call does not mark the start
     * cell itself, and recursion can go as deep as the group is large.
     */
    private void floodFill(int cell, int fromDir, byte unitType) {
        int adjCell;
        if (fromDir == -1) {
            this.floodVisited = new boolean[this.mapCols * this.mapRows];
            this.floodCount = 0;
        }
        if (fromDir != 0 && (adjCell = cell - this.mapCols) >= 0 && Session.cellUnits[Constants.chapter][adjCell] == unitType && !this.floodVisited[adjCell]) {
            this.floodVisited[adjCell] = true;
            ++this.floodCount;
            this.floodFill(adjCell, 2, unitType);
        }
        if (fromDir != 1 && (adjCell = cell + 1) < this.mapCols * this.mapRows && !this.floodVisited[adjCell] && adjCell / this.mapCols == cell / this.mapCols && Session.cellUnits[Constants.chapter][adjCell] == unitType) {
            this.floodVisited[adjCell] = true;
            ++this.floodCount;
            this.floodFill(adjCell, 3, unitType);
        }
        if (fromDir != 2 && (adjCell = cell + this.mapCols) < this.mapCols * this.mapRows && Session.cellUnits[Constants.chapter][adjCell] == unitType && !this.floodVisited[adjCell]) {
            this.floodVisited[adjCell] = true;
            ++this.floodCount;
            this.floodFill(adjCell, 0, unitType);
        }
        if (fromDir != 3 && (adjCell = cell - 1) >= 0 && !this.floodVisited[adjCell] && adjCell / this.mapCols == cell / this.mapCols && Session.cellUnits[Constants.chapter][adjCell] == unitType) {
            this.floodVisited[adjCell] = true;
            ++this.floodCount;
            this.floodFill(adjCell, 1, unitType);
        }
    }

    /**
     * Values a unit 3 on cell. Each cell in the connected unit 3 group adds 25 less 10 for each
     * step of distance beyond one, where distance is the larger of the row and column gaps: 25 at
     * distance 1, 15 at 2, 5 at 3 and nothing further out.
     */
    private int scoreGroup(int cell, boolean markAdjacency) {
        int score = 0;
        this.floodFill(cell, -1, (byte)3);
        if (this.floodCount > 0) {
            int col = cell % this.mapCols;
            int row = cell / this.mapCols;
            for (int i = 0; i < this.floodVisited.length; ++i) {
                byte worth;
                if (!this.floodVisited[i]) continue;
                int rdiff = Math.abs(row - i / this.mapCols);
                int cdiff = Math.abs(col - i % this.mapCols);
                if (rdiff > cdiff) {
                    worth = (byte)(25 - (rdiff - 1) * 10);
                } else {
                    worth = (byte)(25 - (cdiff - 1) * 10);
                }
                if (worth <= 0) continue;
                score += worth;
                if (!markAdjacency) continue;
                // Storing worth+4 keeps marker values 1-3 free for other uses. drawMarkers
                // subtracts 4 to recover the number.
                this.markers[i] = (byte)(worth + 4);
            }
        }
        int adjCell;
        // Each neighbouring unit 0 not already beside a unit 3 then costs its score, plus 100 on
        // terrain 2, and double that if a unit 1 also touches it. The cell is marked 2.
        if ((adjCell = cell - this.mapCols) >= 0 && Session.cellUnits[Constants.chapter][adjCell] == 0 && this.findAdjacent(adjCell, 3, -1) == -1) {
            int penalty = 1;
            if (this.findAdjacent(adjCell, 1, -1) != -1) {
                penalty = 2;
            }
            score -= Session.cellScores[Constants.chapter][adjCell] * penalty;
            if (Session.terrain[Constants.chapter][adjCell] == 2) {
                score -= penalty * 100;
            }
            if (markAdjacency) {
                this.markers[adjCell] = 2;
            }
        }
        if ((adjCell = cell + this.mapCols) < this.mapCols * this.mapRows && Session.cellUnits[Constants.chapter][adjCell] == 0 && this.findAdjacent(adjCell, 3, -1) == -1) {
            int penalty = 1;
            if (this.findAdjacent(adjCell, 1, -1) != -1) {
                penalty = 2;
            }
            score -= Session.cellScores[Constants.chapter][adjCell] * penalty;
            if (Session.terrain[Constants.chapter][adjCell] == 2) {
                score -= penalty * 100;
            }
            if (markAdjacency) {
                this.markers[adjCell] = 2;
            }
        }
        if ((adjCell = cell - 1) >= 0 && adjCell / this.mapCols == cell / this.mapCols && Session.cellUnits[Constants.chapter][adjCell] == 0 && this.findAdjacent(adjCell, 3, -1) == -1) {
            int penalty = 1;
            if (this.findAdjacent(adjCell, 1, -1) != -1) {
                penalty = 2;
            }
            score -= Session.cellScores[Constants.chapter][adjCell] * penalty;
            if (Session.terrain[Constants.chapter][adjCell] == 2) {
                score -= penalty * 100;
            }
            if (markAdjacency) {
                this.markers[adjCell] = 2;
            }
        }
        if ((adjCell = cell + 1) / this.mapCols == cell / this.mapCols && Session.cellUnits[Constants.chapter][adjCell] == 0 && this.findAdjacent(adjCell, 3, -1) == -1) {
            int penalty = 1;
            if (this.findAdjacent(adjCell, 1, -1) != -1) {
                penalty = 2;
            }
            score -= Session.cellScores[Constants.chapter][adjCell] * penalty;
            if (Session.terrain[Constants.chapter][adjCell] == 2) {
                score -= penalty * 100;
            }
            if (markAdjacency) {
                this.markers[adjCell] = 2;
            }
        }
        return score;
    }

    /**
     * Returns the slot of the tile's sprite id in spriteIds and claims the first free slot for a
     * new id. It returns -1 for a null tile, a negative id, or a full table. Slots fill strictly
     * in order, which stage 6 depends on.
     */
    private int tileIndex(Tile tile) {
        if (tile == null) {
            return -1;
        }
        if (tile.getSpriteId() < 0) {
            return -1;
        }
        for (int i = 0; i < this.spriteIds.length; ++i) {
            if (tile.getSpriteId() == this.spriteIds[i]) {
                return i;
            }
            if (this.spriteIds[i] != -1) continue;
            this.spriteIds[i] = tile.getSpriteId();
            return i;
        }
        return -1;
    }

    /**
     * Looks up a sprite id without adding it and returns -1 if the id has no slot. The six preset
     * terrain ids keep slots 0 to 5.
     */
    private int spriteIndexOf(int spriteId) {
        for (int i = 0; i < this.spriteIds.length; ++i) {
            if (spriteId != this.spriteIds[i]) continue;
            return i;
        }
        return -1;
    }

    /**
     * Releases both menus and drops the references this instance holds, then asks for garbage
     * collection. initialized is cleared first, so update, paint and keys do nothing until the
     * stages are run again. The static unitSprites and levelData are left in place.
     */
    public final void dispose() {
        this.initialized = false;
        if (this.actionMenu != null) {
            this.actionMenu.release();
            this.actionMenu = null;
        }
        if (this.actionList != null) {
            this.actionList.release();
            this.actionList = null;
            this.iconImage = null;
        }
        this.dialog = null;
        this.tooltip = null;
        this.messageBox = null;
        this.labels = null;
        this.headerText = null;
        this.iconImage = null;
        this.actionDescription = null;
        this.categoryTitle = null;
        this.sound = null;
        this.stats = null;
        this.decorIndexes = null;
        this.decorPos = null;
        this.tileIds = null;
        this.overlayIds = null;
        this.cellPos = null;
        this.spriteBank = null;
        this.spriteIds = null;
        this.hudSprites = null;
        this.cursorSprites = null;
        this.markers = null;
        this.threatened = null;
        this.effectSprites = null;
        this.miniGame = null;
        this.scoreText = null;
        this.deltaText = null;
        this.levelText = null;
        this.starTimers = null;
        this.effectTimers = null;
        this.introSprites = null;
        System.gc();
    }

    /**
     * Handles one key event: type 0 is a press, 1 a release, and 3 also stores the key as
     * pendingAction. An open message box gets the key first, then a dialog, then the action menu,
     * mini-game or results list. Otherwise the key becomes direction and fire bits for update.
     */
    public final void onKeyPressed(int key, int type) {
        if (!this.initialized) {
            return;
        }
        if (this.leaving) {
            return;
        }
        if (type == 3) {
            this.pendingAction = key;
        }
        // In state 18, fire on tooltip page 1 closes the tooltip.
        if (this.tooltip.getState() >= 0 && this.tooltip.getPage() == 1 && MainCanvas.gameAction(key) == 53) {
            if (this.state == 18) {
                this.tooltip.close();
            }
        }
        if (this.messageBox.isActive()) {
            // When GameState.fullVersion is false, confirming a message in chapter 0 at progress 9
            // moves to screen 1 and saves instead of closing the message.
            if (!GameState.fullVersion && Constants.chapter == 0 && Session.progress[Constants.chapter] == 9 && (type == 0 || type == 3) && (MainCanvas.gameAction(key) == 53 || key == -6 || key == 15)) {
                GameState.nextScreen = 1;
                GameState.setScreen(1);
                GameState.screenChanged = true;
                GameState.save();
                return;
            }
            this.messageBox.keyEvent(key, type);
            // Fire over a message box becomes the first soft-key action that exists, and update
            // passes that action to the box with the key bits.
            if (MainCanvas.gameAction(key) == 53 && type == 0) {
                this.pressedKeys |= 16;
                this.heldKeys |= 16;
                if (MainCanvas.getSoftKey(1) != -1) {
                    this.pendingAction = MainCanvas.getSoftKey(1);
                    return;
                }
                this.pendingAction = MainCanvas.getSoftKey(3);
                return;
            }
            // Any other event over the box clears the fire bit and records a release.
            this.pressedKeys &= -17;
            this.releasedKeys |= 16;
            return;
        }
        if (this.dialog != null) {
            this.dialog.keyEvent(key, type);
            return;
        }
        if (this.state == 1) {
            // Moving in the action menu refreshes the description. It is switched to wrapped
            // drawing when wider than the panel, and the menu text takes the category colour for
            // an available action or a fixed colour for a locked one.
            this.actionMenu.keyEvent(key, type);
            if (this.messageBox.isIdle()) {
                byte levelKind = Session.levels[Constants.chapter][Session.progress[Constants.chapter]];
                this.actionDescription = this.actionAvailable[this.actionMenu.getSelected()] ? UnitInfo.actionDescription(Config.levelActions[levelKind][this.actionMenu.getSelected()]) : UnitInfo.lockedDescription(Config.levelActions[levelKind][this.actionMenu.getSelected()]);
                if (Sound.textFont.stringWidth(this.actionDescription) > LevelScreen.panelWidth) {
                    this.descriptionScrolls = true;
                    Animator.reset();
                } else {
                    this.descriptionScrolls = false;
                }
                if (this.actionAvailable[this.actionMenu.getSelected()]) {
                    this.actionMenu.setTextColor(Config.categoryColors[UnitInfo.categoryOf(levelKind)]);
                } else {
                    this.actionMenu.setTextColor(10921638);
                }
                this.updateSoftKeys();
            }
        } else if (this.state == 8 || this.state == 9 || this.state == 15 || this.state == 22 ? !this.isMessageOpen() : this.state == 20 && this.actionList != null) {
            if (this.state == 20) {
                this.actionList.keyEvent(key, type);
            } else {
                this.miniGame.keyEvent(key, type);
                return;
            }
        }
        if (type == 0 || type == 1) {
            int val = 0;
            // MainCanvas.gameAction codes map to bits: 52 to left (1), 54 to right (2), 50 to up
            // (4), 56 to down (8), and 53 to fire (16). These are the same bits update reads.
            switch (MainCanvas.gameAction(key)) {
                case 52: {
                    val = 1;
                    break;
                }
                case 54: {
                    val = 2;
                    break;
                }
                case 50: {
                    val = 4;
                    break;
                }
                case 56: {
                    val = 8;
                    break;
                }
                case 53: {
                    // Fire on the results screen queues action 23 below one star and action 15
                    // otherwise, the codes updateSoftKeys offers there.
                    if (this.state == 20) {
                        if (Session.scores[Constants.chapter] < this.oneStarScore()) {
                            this.pendingAction = 23;
                        } else {
                            this.pendingAction = 15;
                        }
                    }
                    val = 16;
                }
            }
            if (type == 0) {
                this.pressedKeys |= val;
                this.heldKeys |= val;
                // Key codes 48 to 57 are kept as digit bits 0 to 9.
                if (key >= 48 && key <= 57) {
                    this.digitKeys |= 1 << key - 48;
                }
                // With Session.cheatsEnabled, digit 1 adds 100 points, digit 9 takes 200, digit 0
                // makes update return 2, and digit 7 runs action 1.
                switch (key) {
                    case 49: {
                        if (!Session.cheatsEnabled) break;
                        this.changeScore(100, 1500, 0);
                        break;
                    }
                    case 57: {
                        if (!Session.cheatsEnabled) break;
                        this.changeScore(-200, 1500, 0);
                        break;
                    }
                    case 48: {
                        if (!Session.cheatsEnabled) break;
                        this.backRequested = true;
                        break;
                    }
                    case 55: {
                        if (!Session.cheatsEnabled) break;
                        this.handleAction(1);
                    }
                }
            } else {
                // A release clears the direction bit and zeroes moveCooldown, so the next tap
                // moves the cursor at once.
                this.pressedKeys &= ~val;
                this.releasedKeys |= val;
                if (key >= 48 && key <= 57) {
                    this.digitKeys &= ~(1 << key - 48);
                }
                this.moveCooldown = 0;
            }
        }
    }

    /**
     * Runs one frame of delta ms and returns -1, or a code for the caller such as 0, 1, 2 or 25.
     * The order is: the leaving sequence if active; then timers; then a pending state change with
     * its hold; then the pending action, or one direction step, or fire; then widgets, the camera
     * slide, effects and the score animation; and last the per-state logic, the HUD icons and the
     * tile animations.
     */
    public final int update(int delta, Ticker visibilityTicker) {
        // A negative delta is treated as 0 so timers never run backwards.
        if (delta < 0) {
            delta = 0;
        }
        if (!this.initialized) {
            return -1;
        }
        if (this.leaving) {
            // the board is reset and reloaded over several frames
            if (this.exitStep == 0) {
                if (this.dialog != null) {
                    this.dialog = null;
                }
                this.updateSoftKeys();
            } else if (this.exitStep == 1) {
                // Step 1 clears the chapter's level list, progress, score, queued action and unit
                // cooldowns.
                Session.levels[Constants.chapter] = null;
                Session.cellUnits[Constants.chapter] = null;
                Session.progress[Constants.chapter] = 0;
                Session.scores[Constants.chapter] = 0;
                Session.actionQueue[Constants.chapter << 1] = 0;
                for (byte i = 0; i < Session.unitCooldowns[Constants.chapter].length; ++i) {
                    Session.unitCooldowns[Constants.chapter][i] = 0;
                }
                this.levelText = "";
                this.lastLevel = -1;
            } else if (this.exitStep == 2) {
                // Step 2 snaps the score display to the zeroed score.
                this.changeScore(0, 0, 0);
            } else if (this.exitStep == 3) {
                Session.terrain[Constants.chapter] = null;
                Session.cellScores[Constants.chapter] = null;
                Session.cellUnits[Constants.chapter] = null;
                Session.cellFlags[Constants.chapter] = null;
                Session.chapterFlags[Constants.chapter] = 0;
            } else if (this.exitStep == 4) {
                GameState.getInstance().resetChapter(Constants.chapter);
            } else if (this.exitStep >= 5) {
                // Steps 5 to 12 run initStage 0 to 7, one per frame; step 13 maps to stage 8 and
                // does nothing.
                int stage = this.exitStep - 5;
                if (stage < 8) {
                    this.initStage(stage);
                }
            }
            ++this.exitStep;
            // When the sequence ends, saving and repainting are requested and the soft keys are
            // refreshed on the next frame.
            if (this.exitStep >= LevelScreen.EXIT_STEPS) {
                this.leaving = false;
                this.exitStep = 0;
                Session.saveNeeded = true;
                Session.repaintNeeded = true;
                this.needsRefresh = true;
            }
            return -1;
        }
        if (this.needsRefresh) {
            this.updateSoftKeys();
            this.needsRefresh = false;
        }
        Animator.update(delta);
        if (LevelScreen.leftFlashTimer > 0) {
            LevelScreen.leftFlashTimer = Math.max(LevelScreen.leftFlashTimer - delta, 0);
        }
        if (LevelScreen.rightFlashTimer > 0) {
            LevelScreen.rightFlashTimer = Math.max(LevelScreen.rightFlashTimer - delta, 0);
        }
        // backRequested is set by a debug key and turns into return code 2 once.
        if (this.backRequested) {
            this.backRequested = false;
            return 2;
        }
        // The message box receives the pending action and pressed bits, which are then cleared so
        // the board does not act on them as well.
        if (this.messageBox.isActive()) {
            this.messageBox.handleKeys(this.pendingAction, this.pressedKeys);
            this.clearKeys();
        }
        // A requested state change may be held. Going from state 0 to 2, the switch is immediate
        // and transitionTimer runs 1000 ms down to -1. A later request to leave state 2 then holds
        // for 1000 ms while the drawer slides out, after which transitionTimer is reset to 0 and
        // the switch happens.
        if (this.nextState != this.state) {
            Session.repaintNeeded = true;
            boolean advanceReady = true;
            if (this.transitionTimer == 0) {
                this.delayTimer = 0;
                // Entering a drawer state (2, 7, 11 or 14) starts a 1000 ms transition, during
                // which slideOffset shrinks and the drawer rises into view.
                if (this.nextState == 2 || this.nextState == 7 || this.nextState == 14 || this.nextState == 11) {
                    this.transitionTimer = 1000;
                }
            } else if (this.delayTimer == 0) {
                if (this.state == 2 || this.state == 7 || this.state == 14) {
                    this.delayTimer = 1000;
                    this.slideTimer = 2000;
                    this.slideOffset = LevelScreen.drawerSlideMax;
                }
            }
            if (this.delayTimer > 0) {
                this.delayTimer -= delta;
                if (this.delayTimer > 0) {
                    advanceReady = false;
                } else {
                    this.transitionTimer = 0;
                }
            }
            if (advanceReady) {
                // The action menu is rebuilt each time state 0 gives way to state 1. Its items are
                // the actions listed for the kind of the current level.
                if (this.state == 0 && this.nextState == 1) {
                    this.actionAvailable = new boolean[3];
                    if (Session.progress[Constants.chapter] < Session.levels[Constants.chapter].length) {
                        this.showTutorial(2);
                        this.actionMenu = new Menu();
                        byte levelKind = Session.levels[Constants.chapter][Session.progress[Constants.chapter]];
                        this.actionMenu.init(0, Config.levelActions[levelKind].length, 1);
                        this.actionMenu.setFonts(Session.mainFont, Sound.textFont, Session.mainFont);
                        for (byte i2 = 0; i2 < Config.levelActions[levelKind].length; ++i2) {
                            this.actionMenu.setItem(i2, 0, UnitInfo.actionName(Config.levelActions[levelKind][i2]), null, -1);
                            // Each action listed for the level gets an availability flag; actionAvailable
                            // has 3 entries, so levelActions rows must be no longer than that.
                            this.actionAvailable[i2] = LevelScreen.isActionAvailable(Config.levelActions[levelKind][i2]);
                            // Some actions in the menu each trigger their own tutorial the first
                            // time they appear.
                            if (Config.levelActions[levelKind][i2] == 3) {
                                this.showTutorial(6);
                            }
                            if (Config.levelActions[levelKind][i2] == 1) {
                                this.showTutorial(8);
                            }
                            if (Config.levelActions[levelKind][i2] == 9) {
                                this.showTutorial(14);
                            }
                            if (Config.levelActions[levelKind][i2] != 4) continue;
                            this.showTutorial(16);
                        }
                        this.actionMenu.setSpacing(0, 0);
                        this.actionMenu.setSpacing(5, 1);
                        this.actionMenu.setAlignment(2);
                        this.actionMenu.setBounds(LevelScreen.panelLeft, LevelScreen.listTop, LevelScreen.panelWidth, LevelScreen.listHeight);
                        // The level kind's category picks the panel title, the text colour and the
                        // animation of every panel piece drawn in state 1.
                        byte category = UnitInfo.categoryOf(levelKind);
                        this.categoryTitle = MainCanvas.getText(UnitInfo.categoryTitles[category]);
                        if (this.actionAvailable[0]) {
                            this.actionMenu.setTextColor(Config.categoryColors[category]);
                        } else {
                            this.actionMenu.setTextColor(10921638);
                        }
                        this.hudSprites[30].setAnimation(category);
                        this.hudSprites[31].setAnimation(category);
                        this.hudSprites[32].setAnimation(category);
                        this.hudSprites[33].setAnimation(category);
                        this.hudSprites[34].setAnimation(category);
                        this.hudSprites[35].setAnimation(category);
                        this.hudSprites[36].setAnimation(category);
                        this.hudSprites[37].setAnimation(category);
                        this.hudSprites[38].setAnimation(category);
                        this.hudSprites[29].setAnimation(category);
                        this.hudSprites[40].setAnimation(category);
                        if (this.actionAvailable[0]) {
                            this.actionDescription = UnitInfo.actionDescription(Config.levelActions[levelKind][0]);
                        } else {
                            this.actionDescription = UnitInfo.lockedDescription(Config.levelActions[levelKind][0]);
                        }
                        if (Sound.textFont.stringWidth(this.actionDescription) > LevelScreen.panelWidth) {
                            this.descriptionScrolls = true;
                        } else {
                            this.descriptionScrolls = false;
                        }
                    }
                }
                this.prevState = this.state;
                this.state = this.nextState;
                // Leaving the inspect state 4 clears its preview.
                switch (this.prevState) {
                    case 4: {
                        this.deltaValue = 0;
                        this.markers = new byte[this.mapCols * this.mapRows];
                        this.threatened = new boolean[this.mapCols * this.mapRows];
                    }
                }
                switch (this.state) {
                    case 2: 
                    case 7: 
                    case 11: 
                    case 14: {
                        // Each drawer state starts at full offset, below the screen.
                        this.slideTimer = 2000;
                        this.slideOffset = LevelScreen.drawerSlideMax;
                        break;
                    }
                    case 3: {
                        this.placementCancelled = false;
                        this.unitFlags = 0;
                        // A GameState value 9 of 2 gives bits 1 and 2, so drawUnit draws part 4 of
                        // the unit; a value of 1 gives bit 1 alone and part 3.
                        if (GameState.getInstance().get(9) == 1) {
                            this.unitFlags |= 1;
                        } else if (GameState.getInstance().get(9) == 2) {
                            this.unitFlags |= 1;
                            this.unitFlags |= 2;
                        }
                        if ((Session.unitUpgrades[Constants.chapter][LevelScreen.selectedUnit] & 8) != 0) {
                            this.unitFlags |= 8;
                        }
                        if ((Session.unitUpgrades[Constants.chapter][LevelScreen.selectedUnit] & 4) != 0) {
                            this.unitFlags |= 4;
                        }
                        this.showTutorial(4);
                        this.updatePreview();
                        break;
                    }
                    case 4: {
                        this.updatePreview();
                        break;
                    }
                    case 6: {
                        this.showTutorial(7);
                        break;
                    }
                    case 10: {
                        this.updatePreview();
                        break;
                    }
                    case 5: {
                        this.showTutorial(17);
                        break;
                    }
                    case 8: 
                    case 9: 
                    case 15: 
                    case 22: {
                        // The mini-game is told which state it serves. A queued sub-state is
                        // applied once, and an open message is paused while the mini-game goes to
                        // sub-state 3.
                        this.miniGame.setMode(this.state);
                        if (this.queuedSubState != -1) {
                            this.miniGame.setSubState(this.queuedSubState);
                            this.queuedSubState = -1;
                        }
                        if (this.isMessageOpen()) {
                            this.messageBox.pause();
                            this.miniGame.setSubState((byte)3);
                            break;
                        }
                        break;
                    }
                    case 20: {
                        // The results icon reflects the star count: one sprite each for three, two
                        // and one stars, and one for none.
                        if (Session.scores[Constants.chapter] >= this.threeStarScore()) {
                            this.iconImage = LayerFactory.loadSprite(524308);
                        } else if (Session.scores[Constants.chapter] >= this.twoStarScore()) {
                            this.iconImage = LayerFactory.loadSprite(524306);
                        } else if (Session.scores[Constants.chapter] >= this.oneStarScore()) {
                            this.iconImage = LayerFactory.loadSprite(524307);
                        } else {
                            this.iconImage = LayerFactory.loadSprite(524312);
                        }
                        this.iconImage.setAnimation(0);
                        this.animTimer = this.iconImage.getDuration();
                        this.showTutorial(19);
                        this.headerText = MainCanvas.getText(247);
                        this.actionList = new Menu();
                        this.actionList.init(1, 1, 1);
                        this.actionList.setFonts(Session.mainFont, Session.mainFont, Session.mainFont);
                        String actionText = "";
                        // Below one star only the fail text is shown. Reaching one star marks the
                        // chapter completed, saves, and raises the best star count.
                        if (Session.scores[Constants.chapter] < this.oneStarScore()) {
                            actionText = MainCanvas.getText(248);
                        } else {
                            GameState.chapterCompleted = true;
                            GameState.save();
                            if (Session.scores[Constants.chapter] >= this.threeStarScore()) {
                                actionText = MainCanvas.format(MainCanvas.getText(251), new String[]{"" + Session.scores[Constants.chapter]});
                                // A first three-star result sets canAdvance, and also canRetry if
                                // two stars had not been reached before; a first two-star result
                                // sets canRetry.
                                if (Session.bestStars[Constants.chapter] < 3) {
                                    this.canAdvance = true;
                                    if (Session.bestStars[Constants.chapter] < 2) {
                                        this.canRetry = true;
                                    }
                                    Session.bestStars[Constants.chapter] = 3;
                                }
                            } else if (Session.scores[Constants.chapter] >= this.twoStarScore()) {
                                actionText = MainCanvas.format(MainCanvas.getText(250), new String[]{"" + Session.scores[Constants.chapter]});
                                if (Session.bestStars[Constants.chapter] < 2) {
                                    Session.bestStars[Constants.chapter] = 2;
                                    this.canRetry = true;
                                }
                            } else {
                                actionText = MainCanvas.format(MainCanvas.getText(249), new String[]{"" + Session.scores[Constants.chapter]});
                                if (Session.bestStars[Constants.chapter] < 1) {
                                    Session.bestStars[Constants.chapter] = 1;
                                }
                            }
                            // If the next chapter already has levels started and not finished, no
                            // promotion is offered. A score of -1 in the next chapter's slot is
                            // raised to 0.
                            if (Constants.chapter + 1 < 5) {
                                if (Session.levels[Constants.chapter + 1] != null && Session.progress[Constants.chapter + 1] < Session.levels[Constants.chapter + 1].length) {
                                    this.canAdvance = false;
                                    this.canRetry = false;
                                }
                                if (Session.scores[Constants.chapter + 1] == -1) {
                                    Session.scores[Constants.chapter + 1] = 0;
                                }
                            }
                        }
                        this.actionList.setItem(0, 1, actionText, null, -1);
                        this.actionList.setAlignment(2);
                        // The results list fills the area below the icon, down to the bottom of
                        // the screen.
                        int iconHeight = this.iconImage.getHeight() - this.iconImage.getOffsetY();
                        this.actionList.setBounds(0, LevelScreen.footerY + iconHeight, MainCanvas.screenWidth(), MainCanvas.screenHeight() - LevelScreen.footerY - iconHeight);
                        this.updateSoftKeys();
                        this.markers = new byte[this.mapCols * this.mapRows];
                        // Each placed unit whose type is in the chapter's bonusUnits earns 10
                        // points, animated over 375 ms, and its cell gets marker 14, which
                        // drawMarkers shows as 10. A type listed twice pays twice.
                        for (int i2 = 0; i2 < Session.bonusUnits[Constants.chapter].length; ++i2) {
                            if (Session.bonusUnits[Constants.chapter][i2] == -1) continue;
                            for (int j2 = 0; j2 < Session.cellUnits[Constants.chapter].length; ++j2) {
                                if (Session.cellUnits[Constants.chapter][j2] != Session.bonusUnits[Constants.chapter][i2]) continue;
                                this.changeScore(10, 375, 0);
                                this.markers[j2] = 14;
                            }
                        }
                        break;
                    }
                    // Returning from states 24 or 25 starts the level animation at its end rather
                    // than its start.
                    case 23: {
                        if (this.prevState == 24 || this.prevState == 25) {
                            this.hudSprites[4].setTime(this.hudSprites[4].getDuration());
                            break;
                        }
                        this.hudSprites[4].setTime(0);
                        break;
                    }
                    case 24: {
                        this.animTimer = this.hudSprites[4].getDuration();
                        break;
                    }
                    case 25: {
                        this.animTimer = this.hudSprites[4].getDuration();
                    }
                }
                this.updateSoftKeys();
                this.needsRedraw = true;
            }
        }
        // When the transition runs out it becomes -1, not 0, so the next request can start the
        // hold.
        if (this.transitionTimer > 0) {
            this.transitionTimer -= delta;
            if (this.transitionTimer <= 0) {
                this.transitionTimer = -1;
            }
        }
        // levelText is rebuilt whenever progress changes; progress 4 of 12 levels shows "5/12".
        if (this.lastLevel != Session.progress[Constants.chapter]) {
            this.levelText = new StringBuffer().append(Session.progress[Constants.chapter] + 1).append("/").append(Session.levels[Constants.chapter].length).toString();
            this.lastLevel = Session.progress[Constants.chapter];
        }
        int actionOffsetX = 0;
        int actionOffsetY = 0;
        boolean doAction = false;
        // The pending code is taken once and all key bits are cleared. Each code acts only in the
        // states its branch checks.
        if (this.pendingAction != -1) {
            int action = this.pendingAction;
            this.clearKeys();
            // Action 5 closes an open tooltip and marks its tutorial unseen, then steps back: it
            // leaves the screen from states 0 and 20, returns to state 0 from state 4, and returns
            // to the action menu, or to state 0 if none was built, from the action states.
            if (action == 5) {
                if (this.tooltip.getState() != -3 && this.tooltip.getState() != -2) {
                    Session.tutorialsShown[this.tutorialId] = false;
                    this.tooltip.close();
                }
                if (this.state == 20) {
                    return 25;
                }
                if (this.state == 4) {
                    this.changeScore(0, 0, 0);
                    this.nextState = 0;
                    return -1;
                }
                if (this.state == 0) {
                    MainCanvas.clearSoftKeys();
                    return 25;
                }
                if (this.state == 2 || this.state == 11) {
                    this.markers = null;
                    if (this.actionMenu != null) {
                        this.nextState = 1;
                    } else {
                        this.nextState = 0;
                    }
                } else if (this.state == 1) {
                    this.nextState = 0;
                } else if (this.state == 6 || this.state == 5) {
                    if (this.actionMenu != null) {
                        this.nextState = 1;
                    } else {
                        this.nextState = 0;
                    }
                } else if (this.state == 10) {
                    this.changeScore(0, 0, 0);
                    this.pickedCell = -1;
                    if (this.actionMenu != null) {
                        this.nextState = 1;
                    } else {
                        this.nextState = 0;
                    }
                } else if (this.state == 7) {
                    // In states 7 and 14 the back step waits until the slide-in has finished.
                    if (this.transitionTimer <= 0) {
                        this.nextState = 5;
                    }
                } else if (this.state == 14) {
                    if (this.transitionTimer <= 0) {
                        this.nextState = 13;
                    }
                }
            } else if (action == 15) {
                if (this.state == 20) {
                    return 25;
                }
            } else if (action == 10) {
                // Action 10, offered while a queued action still has uses left, returns 2 from
                // states 12, 13 and 14.
                if (this.state == 12 || this.state == 13 || this.state == 14) {
                    return 2;
                }
            } else if (action == 11) {
                if (this.state == 10) {
                    this.nextState = 0;
                }
            } else if (action == 23) {
                if (this.state == 20) {
                    this.leaving = true;
                    Session.repaintNeeded = true;
                    return -1;
                }
            } else if (action == 0 || action == 40 || action == 39) {
                doAction = true;
            } else if (action == 25) {
                if (this.state == 1) {
                    return 2;
                }
                // Cancelling a placement uses up one queued action. With none left the screen
                // returns 2; otherwise it reopens the drawer, state 2, at once by zeroing both
                // timers.
                if (this.state == 3) {
                    this.placementCancelled = true;
                    this.changeScore(0, 0, 0);
                    if (Session.actionQueue[Constants.chapter << 1] > 0) {
                        --Session.actionQueue[Constants.chapter << 1];
                    }
                    if (Session.actionQueue[Constants.chapter << 1] <= 0) {
                        return 2;
                    }
                    this.transitionTimer = 0;
                    this.delayTimer = 0;
                    this.nextState = 2;
                }
            }
        } else if ((this.pressedKeys & 16) == 0 && (this.heldKeys & 16) == 0) {
            if ((this.pressedKeys & 4) != 0 || (this.heldKeys & 4) != 0) {
                actionOffsetY = -1;
                this.heldKeys &= -5;
            } else if ((this.pressedKeys & 8) != 0 || (this.heldKeys & 8) != 0) {
                actionOffsetY = 1;
                this.heldKeys &= -9;
            } else if ((this.pressedKeys & 2) != 0 || (this.heldKeys & 2) != 0) {
                actionOffsetX = 1;
                this.heldKeys &= -3;
            } else if ((this.pressedKeys & 1) != 0 || (this.heldKeys & 1) != 0) {
                actionOffsetX = -1;
                this.heldKeys &= -2;
            }
        } else {
            // Fire is acted on only when soft key 1 is defined.
            if (MainCanvas.getSoftKey(1) != -1) {
                doAction = true;
            }
            this.heldKeys &= -17;
        }
        // Fire closes a showing tooltip and then does what the current state needs.
        if (doAction) {
            this.clearKeys();
            if (this.tooltip != null && this.tooltip.getState() > -2) {
                this.tooltip.close();
            }
            switch (this.state) {
                case 12: {
                    // Turns a cell with terrain 0 or -1 into terrain 1 and uses one queued action,
                    // staying in state 12 until the queue is empty. If no terrain 0 cell remains,
                    // the screen returns 2 without using an action.
                    if (Session.terrain[Constants.chapter][this.selectedCell] <= 0) {
                        this.addEffect(this.selectedCell, (byte)0);
                        Session.terrain[Constants.chapter][this.selectedCell] = 1;
                        this.tileIds[this.selectedCell] = this.spriteIndexOf(393252);
                        if (this.state == 12 && LevelScreen.isActionAvailable((byte)12)) {
                            --Session.actionQueue[Constants.chapter << 1];
                            if (Session.actionQueue[Constants.chapter << 1] <= 0) {
                                return 2;
                            }
                            this.nextState = 12;
                            break;
                        }
                        return 2;
                    }
                    this.showMessage(MainCanvas.getText(211));
                    break;
                }
                case 6: {
                    if (Session.terrain[Constants.chapter][this.selectedCell] <= 0) {
                        this.addEffect(this.selectedCell, (byte)0);
                        Session.terrain[Constants.chapter][this.selectedCell] = 1;
                        this.tileIds[this.selectedCell] = this.spriteIndexOf(393252);
                        return 2;
                    }
                    this.showMessage(MainCanvas.getText(211));
                    break;
                }
                case 5: 
                case 13: {
                    // A cell with land and no unit moves on to the drawer, state 7 or 14; any
                    // other cell shows a message.
                    if (Session.terrain[Constants.chapter][this.selectedCell] > 0 && Session.cellUnits[Constants.chapter][this.selectedCell] == -1) {
                        if (this.state == 13) {
                            this.nextState = 14;
                            break;
                        }
                        this.nextState = 7;
                        break;
                    }
                    this.showMessage(MainCanvas.getText(212));
                    break;
                }
                case 7: 
                case 14: {
                    // Fire waits until the drawer slide has ended and no hold runs. The chosen
                    // type then sets the cell's terrain: unit 0 to 2, 1 to 3, 2 to 4 and 3 to 5,
                    // the kinds on which updatePreview gives each type its bonus.
                    if (this.transitionTimer > 0 || this.delayTimer > 0) break;
                    this.addEffect(this.selectedCell, (byte)0);
                    if (LevelScreen.selectedUnit == 0) {
                        Session.terrain[Constants.chapter][this.selectedCell] = 2;
                        this.tileIds[this.selectedCell] = this.spriteIndexOf(393251);
                    } else if (LevelScreen.selectedUnit == 1) {
                        Session.terrain[Constants.chapter][this.selectedCell] = 3;
                        this.tileIds[this.selectedCell] = this.spriteIndexOf(393250);
                    } else if (LevelScreen.selectedUnit == 3) {
                        Session.terrain[Constants.chapter][this.selectedCell] = 5;
                        this.tileIds[this.selectedCell] = this.spriteIndexOf(393253);
                    } else if (LevelScreen.selectedUnit == 2) {
                        Session.terrain[Constants.chapter][this.selectedCell] = 4;
                        this.tileIds[this.selectedCell] = this.spriteIndexOf(393257);
                    }
                    if (this.state == 14) {
                        --Session.actionQueue[Constants.chapter << 1];
                        if (Session.actionQueue[Constants.chapter << 1] <= 0) {
                            return 2;
                        }
                        this.nextState = 13;
                        break;
                    }
                    return 2;
                }
                case 3: {
                    if (Session.terrain[Constants.chapter][this.selectedCell] > 0) {
                        if (LevelScreen.selectedUnit == 3 && Session.terrain[Constants.chapter][this.selectedCell] != 5) {
                            this.showMessage(MainCanvas.getText(213));
                            break;
                        }
                        // Placing happens only when no cancel came in and no state change is
                        // pending. A positive preview also plays effect 1.
                        if (!this.placementCancelled && this.state == this.nextState) {
                            if (this.deltaValue > 0) {
                                this.addEffect(this.selectedCell, (byte)1);
                            }
                            // The preview is added as an animated change lasting 10 ms per point,
                            // up to 1500 ms: +90 lasts 900 ms and -200 lasts 1500 ms.
                            int delay = Math.abs(10 * this.deltaValue);
                            if (delay >= 1500) {
                                delay = 1500;
                            }
                            this.changeScore(this.deltaValue, delay, 0);
                            Session.cellUnits[Constants.chapter][this.selectedCell] = (byte)LevelScreen.selectedUnit;
                            Session.cellFlags[Constants.chapter][this.selectedCell] = this.unitFlags;
                            // The new cell keeps GameState value 3 as its stored score, and
                            // scoring reads this value back later.
                            Session.cellScores[Constants.chapter][this.selectedCell] = (short)GameState.getInstance().get(3);
                            GameState.getInstance().set(36 + Constants.chapter, Achievement.points);
                            this.effectSprites[3].setAnimation(0);
                            this.effectSprites[4].setAnimation(0);
                            // delayTimer is set to the effect length so states 3 and 10 draw the
                            // placement effect. It is zeroed again below when more placements
                            // remain.
                            this.transitionTimer = -1;
                            this.delayTimer = this.effectSprites[4].getDuration();
                            if (Session.actionQueue[Constants.chapter << 1] > 0) {
                                --Session.actionQueue[Constants.chapter << 1];
                            }
                            // When the queue is empty, chapters 0 and 1 show their follow-up
                            // tutorial and the screen returns 2.
                            if (Session.actionQueue[Constants.chapter << 1] <= 0) {
                                if (Constants.chapter == 0) {
                                    this.showTutorial(5);
                                } else if (Constants.chapter == 1) {
                                    this.showTutorial(18);
                                }
                                return 2;
                            }
                            Session.saveNeeded = true;
                            this.transitionTimer = 0;
                            this.delayTimer = 0;
                            this.nextState = 2;
                        }
                        break;
                    }
                    this.showMessage(MainCanvas.getText(210));
                    break;
                }
                case 10: {
                    // The first fire picks up the unit under the cursor; the second fire drops it.
                    // Onto an empty cell the unit, flags and score move over; onto an occupied
                    // cell the two cells swap.
                    if (this.pickedCell == -1) {
                        if (Session.cellUnits[Constants.chapter][this.selectedCell] != -1) {
                            this.pickedCell = this.selectedCell;
                            this.updateSoftKeys();
                            this.updatePreview();
                        }
                        break;
                    }
                    if (Session.cellUnits[Constants.chapter][this.pickedCell] == 3 && Session.terrain[Constants.chapter][this.selectedCell] != 5) {
                        this.showMessage(MainCanvas.getText(213));
                        break;
                    }
                    if (Session.terrain[Constants.chapter][this.selectedCell] <= 0) break;
                    // A drop needs land under the cursor and, for a unit 3, terrain 5.
                    if (Session.cellUnits[Constants.chapter][this.selectedCell] == -1) {
                        Session.cellUnits[Constants.chapter][this.selectedCell] = Session.cellUnits[Constants.chapter][this.pickedCell];
                        Session.cellFlags[Constants.chapter][this.selectedCell] = Session.cellFlags[Constants.chapter][this.pickedCell];
                        Session.cellScores[Constants.chapter][this.selectedCell] = Session.cellScores[Constants.chapter][this.pickedCell];
                        Session.cellUnits[Constants.chapter][this.pickedCell] = -1;
                        Session.cellFlags[Constants.chapter][this.pickedCell] = 0;
                        Session.cellScores[Constants.chapter][this.pickedCell] = 0;
                    } else {
                        LevelScreen.swapCells(this.selectedCell, this.pickedCell);
                    }
                    // The change scoreSwap previewed is then added as an animation of 10 ms per
                    // point, up to 1500 ms.
                    int delay = Math.abs(10 * this.deltaValue);
                    if (delay >= 1500) {
                        delay = 1500;
                    }
                    this.changeScore(this.deltaValue, delay, 0);
                    this.delayTimer = delay;
                    this.pickedCell = -1;
                    return 2;
                }
                case 11: {
                    // The chosen type goes into the first free (-1) slot of bonusUnits. With no
                    // free slot nothing is stored, but the message still shows.
                    for (int i = 0; i < Session.bonusUnits[Constants.chapter].length; ++i) {
                        if (Session.bonusUnits[Constants.chapter][i] != -1) continue;
                        Session.bonusUnits[Constants.chapter][i] = (byte)LevelScreen.selectedUnit;
                        break;
                    }
                    this.showMessage(MainCanvas.format(MainCanvas.getText(153), new String[]{this.labels[LevelScreen.selectedUnit]}));
                    return 2;
                }
                case 4: {
                    this.nextState = 0;
                    return -1;
                }
                case 1: {
                    if (Session.progress[Constants.chapter] < Session.levels[Constants.chapter].length && this.actionAvailable[this.actionMenu.getSelected()]) {
                        byte levelKind = Session.levels[Constants.chapter][Session.progress[Constants.chapter]];
                        int result = this.handleAction(Config.levelActions[levelKind][this.actionMenu.getSelected()]);
                        this.fadeTimer = 0;
                        if (result != -1) {
                            return result;
                        }
                        break;
                    }
                    break;
                }
                // Fire in state 0 starts confirming. The chosen HUD icon plays out before the
                // state changes.
                case 0: {
                    this.menuConfirming = true;
                    break;
                }
                case 2: {
                    // Fire moves to state 26, where the next update returns 0, only if the chosen
                    // unit has no cooldown and, for unit 3, some terrain 5 exists.
                    if (this.transitionTimer > 0 || this.delayTimer > 0) break;
                    if (Session.unitCooldowns[Constants.chapter][LevelScreen.selectedUnit] <= 0 && (!this.noFactoryLand || LevelScreen.selectedUnit != 3)) {
                        this.nextState = 26;
                        break;
                    }
                }
            }
        } else if ((actionOffsetX != 0 || actionOffsetY != 0) && this.delayTimer <= 0) {
            // Left and right move the HUD choice between 0 and 2 without wrapping. Choice 2 needs
            // tutorial 10 seen and choice 0 needs tutorial 18 seen; otherwise the choice stays on
            // 1.
            if (this.state == 0) {
                this.clearKeys();
                if (!this.menuConfirming) {
                    if (actionOffsetX == 1) {
                        int newIndex = this.menuIndex + 1;
                        if (newIndex < 3) {
                            if (newIndex == 2 && !Session.tutorialsShown[10]) {
                                newIndex = 1;
                            }
                            this.menuIndex = newIndex;
                        }
                    } else if (actionOffsetX == -1) {
                        int newIndex = this.menuIndex - 1;
                        if (newIndex >= 0) {
                            if (newIndex == 0 && !Session.tutorialsShown[18]) {
                                newIndex = 1;
                            }
                            this.menuIndex = newIndex;
                        }
                    }
                }
            } else if (this.state == 2 || this.state == 7 || this.state == 14 || this.state == 11) {
                this.clearKeys();
                if (actionOffsetX == 1) {
                    // Unit choice cycles through types 0 to 3 with wrap-around and skips types the
                    // chapter does not allow, so at least one type must be selectable.
                    LevelScreen.selectedUnit = LevelScreen.selectedUnit + 1 < 4 ? LevelScreen.selectedUnit + 1 : 0;
                    while (!GameState.getInstance().isUnitSelectable(Constants.chapter, LevelScreen.selectedUnit)) {
                        LevelScreen.selectedUnit = LevelScreen.selectedUnit + 1 < 4 ? LevelScreen.selectedUnit + 1 : 0;
                    }
                    LevelScreen.rightFlashTimer = 100;
                } else if (actionOffsetX == -1) {
                    LevelScreen.selectedUnit = LevelScreen.selectedUnit - 1 >= 0 ? LevelScreen.selectedUnit - 1 : 3;
                    while (!GameState.getInstance().isUnitSelectable(Constants.chapter, LevelScreen.selectedUnit)) {
                        LevelScreen.selectedUnit = LevelScreen.selectedUnit - 1 >= 0 ? LevelScreen.selectedUnit - 1 : 3;
                    }
                    LevelScreen.leftFlashTimer = 100;
                }
                this.updateSoftKeys();
            } else if (this.state == 6 || this.state == 5 || this.state == 13 || this.state == 12) {
                this.moveCursor(actionOffsetX, actionOffsetY);
            } else if (this.state == 3 || this.state == 4) {
                this.moveCursor(actionOffsetX, actionOffsetY);
                this.updatePreview();
                this.updateSoftKeys();
            } else if (this.state == 10) {
                this.moveCursor(actionOffsetX, actionOffsetY);
                this.updatePreview();
                this.updateSoftKeys();
            }
            // The arrow for the direction used plays animation 1; with no move, all four return to
            // 0.
            if (actionOffsetX < 0) {
                this.cursorSprites[4].setAnimation(1);
            }
            if (actionOffsetX > 0) {
                this.cursorSprites[5].setAnimation(1);
            }
            if (actionOffsetY < 0) {
                this.cursorSprites[6].setAnimation(1);
            }
            if (actionOffsetY > 0) {
                this.cursorSprites[3].setAnimation(1);
            }
        } else {
            this.cursorSprites[3].setAnimation(0);
            this.cursorSprites[4].setAnimation(0);
            this.cursorSprites[5].setAnimation(0);
            this.cursorSprites[6].setAnimation(0);
        }
        if (this.messageBox != null) {
            // An active message closes any showing tooltip, and the soft keys are refreshed when
            // the box reports 2.
            if (!this.messageBox.isIdle() && this.tooltip != null && this.tooltip.getState() >= 0) {
                this.tooltip.close();
            }
            if (this.messageBox.update(delta) == 2) {
                this.updateSoftKeys();
            }
        }
        // The tooltip runs while no message shows, or while its state is -2 or below.
        if (this.tooltip != null) {
            if (this.messageBox != null && this.messageBox.isIdle()) {
                this.tooltip.update(delta);
            } else if (this.tooltip.getState() <= -2) {
                this.tooltip.update(delta);
            }
        }
        // An open dialog stops the rest of the frame. When it closes, the soft keys return and a
        // pending promotion opens the next dialog.
        if (this.dialog != null) {
            if (this.dialog.update(delta)) {
                this.dialog = null;
                this.updateSoftKeys();
                if (this.promotePending) {
                    this.offerPromotion();
                }
            }
            return -1;
        }
        // The first frame with a new cursor cell sets the slide time to 60 ms per cell along the
        // longer axis, so wrapping from column 5 to 0 takes 300 ms. It also starts the 200 ms
        // input pause.
        if (this.targetCell != this.selectedCell) {
            if (this.moveDuration == 0) {
                int deltaX = Math.abs(this.targetCell % this.mapCols - this.selectedCell % this.mapCols);
                int deltaY = Math.abs(this.targetCell / this.mapCols - this.selectedCell / this.mapCols);
                if (deltaX > deltaY) {
                    this.moveDuration = deltaX * 60;
                } else {
                    this.moveDuration = deltaY * 60;
                }
                this.moveCooldown = 200;
            } else {
                // The camera moves in a straight line from targetCell's position, fromC, to the
                // cursor's, toC. Going from x 76 to x 148 over 120 ms, animX is 112 at 60 ms.
                int toCx = this.cellPos[this.selectedCell] >> 10;
                int toCy = this.cellPos[this.selectedCell] - (toCx << 10);
                int fromCx = this.cellPos[this.targetCell] >> 10;
                int fromCy = this.cellPos[this.targetCell] - (fromCx << 10);
                this.moveTimer += delta;
                if (this.moveTimer >= this.moveDuration) {
                    this.animY = fromCy - (fromCy - toCy);
                    this.animX = fromCx - (fromCx - toCx);
                    this.moveTimer = 0;
                    this.moveDuration = 0;
                    this.targetCell = this.selectedCell;
                } else {
                    this.animY = fromCy - (fromCy - toCy) * this.moveTimer / this.moveDuration;
                    this.animX = fromCx - (fromCx - toCx) * this.moveTimer / this.moveDuration;
                }
            }
        }
        // moveCooldown runs down whether or not the camera is moving.
        if (this.moveCooldown > 0) {
            this.moveCooldown -= delta;
        }
        this.updateEffects(delta);
        this.updateDeltaDisplay(delta);
        // finishRequested adds the pending placement value as a 1500 ms animation after a 750 ms
        // pause, then hands 2 to the caller.
        if (this.finishRequested) {
            this.changeScore(GameState.getInstance().get(3), 1500, 750);
            this.finishRequested = false;
            return 2;
        }
        // The slide speeds up early: each frame takes delta times (1 + slideTimer * 10 / 2000 / 2)
        // off slideTimer, which is 6 times delta at 2000 and 1 times below 400. A full 2000 ms
        // slide takes about 913 ms of real time.
        if (this.slideTimer > 0) {
            int step = delta + (this.slideTimer * 10 / 2000 >> 1) * delta;
            this.slideTimer -= step;
            if (this.slideTimer < 0) {
                this.slideTimer = 0;
            }
            if (this.transitionTimer > 0) {
                this.slideOffset = LevelScreen.drawerSlideMax * this.slideTimer / 2000;
            } else {
                this.slideOffset = LevelScreen.drawerSlideMax * (2000 - this.slideTimer) / 2000;
            }
        }
        stateSwitch:
        switch (this.state) {
            case 0: {
                // While the first-visit intro plays, its sprite is advanced; once introTimer
                // reaches 0 or below, the level frame is chosen instead.
                if (this.introTimer > 0) {
                    this.introTimer -= delta;
                    if (this.introTimer == 0) {
                        this.introTimer = -1;
                    }
                    this.hudSprites[3].update(delta);
                } else {
                    int frame;
                    // The HUD frame, 0 to 8, tracks the levels left: (levels - 1 - progress) * 9 /
                    // levels, so 20 levels with 5 done give 14 * 9 / 20 = 6. A result of 0 becomes
                    // 1 while any level remains, and goes back to 0 on the last level when choice
                    // 1 is active.
                    if ((frame = (Session.levels[Constants.chapter].length - 1 - Session.progress[Constants.chapter]) * 9 / Session.levels[Constants.chapter].length) == 0) {
                        if (Session.levels[Constants.chapter].length - Session.progress[Constants.chapter] >= 1) {
                            frame = 1;
                        }
                        if (this.menuIndex == 1 && Session.levels[Constants.chapter].length - Session.progress[Constants.chapter] == 1) {
                            frame = 0;
                        }
                    }
                    if (frame < 0 || frame >= 9) {
                        frame = 0;
                    }
                    this.hudSprites[3].setAnimation(frame);
                }
                // Within Config.warningLevels of the chapter's end and still below one star,
                // tutorial 24 is shown and helpTimer starts at 3000. The timer counts only while
                // no message shows and stops at -1, so the warning fires once per build.
                if (this.helpTimer == 0) {
                    if (Session.progress[Constants.chapter] >= Session.levels[Constants.chapter].length - Config.warningLevels[Constants.chapter] && Session.scores[Constants.chapter] < this.oneStarScore()) {
                        this.helpTimer = 3000;
                        this.showTutorial(24);
                        break;
                    }
                    break;
                }
                if (this.messageBox.isIdle()) {
                    this.helpTimer -= delta;
                    if (this.helpTimer <= 0) {
                        this.helpTimer = -1;
                    }
                }
                this.hudSprites[17].update(delta);
                break;
            }
            case 1: {
                // The dim behind the action panel fades in over 300 ms. The icon beside the
                // selected item animates for an available action and shows a still animation 1 for
                // a locked one.
                this.fadeTimer += delta;
                if (this.fadeTimer > 300) {
                    this.fadeTimer = 300;
                }
                this.actionMenu.update(delta);
                if (this.actionAvailable[this.actionMenu.getSelected()]) {
                    this.hudSprites[39].update(delta);
                    if (this.hudSprites[39].getAnimation() != 0) {
                        this.hudSprites[39].setAnimation(0);
                    }
                    break;
                }
                if (this.hudSprites[39].getAnimation() != 1) {
                    this.hudSprites[39].setAnimation(1);
                }
                break;
            }
            case 3: 
            case 10: {
                this.cursorSprites[1].update(delta);
                this.cursorSprites[2].update(delta);
                this.cursorSprites[0].update(delta);
                if (this.delayTimer > 0) {
                    this.effectSprites[3].update(delta);
                    this.bobOffset = 0;
                    break;
                }
                this.bobTimer += delta;
                if (this.bobTimer > 1000) {
                    this.bobTimer = 0;
                }
                // MathUtil.sin is 16.16 fixed point, 256 steps per full turn, so the unit bobs once
                // per second by a 64th of the screen height.
                this.bobOffset = (MathUtil.sin(256 * this.bobTimer / 1000) * MainCanvas.screenHeight() >> 22) - 9;
                break;
            }
            case 4: 
            case 5: 
            case 6: 
            case 12: 
            case 13: {
                this.cursorSprites[2].update(delta);
                this.cursorSprites[0].update(delta);
                break;
            }
            case 7: 
            case 14: {
                // In states 7 and 14 the chosen unit's drawer icon plays animation 1 and the other
                // allowed types play 0. This is reset only when the chosen icon is not already on
                // 1.
                if (this.hudSprites[9 + LevelScreen.selectedUnit].getAnimation() != 1) {
                    for (byte i2 = 0; i2 < 4; ++i2) {
                        if (!GameState.getInstance().isUnitSelectable(Constants.chapter, i2)) continue;
                        if (i2 == LevelScreen.selectedUnit) {
                            this.hudSprites[9 + LevelScreen.selectedUnit].setAnimation(1);
                        } else {
                            this.hudSprites[i2 + 9].setAnimation(0);
                        }
                    }
                }
                break;
            }
            case 8: 
            case 9: 
            case 15: 
            case 22: {
                // Mini-game code 2 is passed up. Code 3 returns to the action menu, unless choice
                // 2 was used or no menu was built, in which case it returns to state 0.
                int gResult = this.miniGame.update(delta);
                if (gResult == 2) {
                    return 2;
                }
                if (gResult == 3) {
                    if (this.menuIndex != 2 && this.actionMenu != null) {
                        byte type = UnitInfo.categoryOf(Session.levels[Constants.chapter][Session.progress[Constants.chapter]]);
                        this.hudSprites[29].setAnimation(type);
                        this.nextState = 1;
                        break;
                    }
                    this.nextState = 0;
                }
                break;
            }
            case 16: {
                // State 16 waits for the camera, moveDuration 0, between steps. For its first 2200
                // ms it jumps the cursor every 300 ms to a random empty cell with terrain other
                // than -1. After that it highlights for 1100 ms, flips the cell's terrain (1 to 0,
                // any other positive kind to 1) and returns 2.
                this.animTimer += delta;
                if (this.moveDuration == 0) {
                    if (this.animTimer >= 2200) {
                        this.highlightTimer += delta;
                        this.cursorSprites[2].update(delta);
                        this.effectSprites[3].update(delta);
                        if (this.highlightTimer > 1100) {
                            if (Session.terrain[Constants.chapter][this.selectedCell] > 0) {
                                if (Session.terrain[Constants.chapter][this.selectedCell] == 1) {
                                    Session.terrain[Constants.chapter][this.selectedCell] = 0;
                                    this.tileIds[this.selectedCell] = this.spriteIndexOf(393258);
                                } else {
                                    Session.terrain[Constants.chapter][this.selectedCell] = 1;
                                    this.tileIds[this.selectedCell] = this.spriteIndexOf(393252);
                                }
                            }
                            this.animTimer = 0;
                            this.highlightTimer = 0;
                            return 2;
                        }
                        break;
                    }
                    // The random search stops after as many tries as there are cells; if no try
                    // hits a usable cell, the state ends with 2.
                    this.highlightTimer += delta;
                    if (this.highlightTimer > 300) {
                        int tryCell = MathUtil.random() % (this.mapCols * this.mapRows);
                        for (int i = 0; i < this.mapCols * this.mapRows; ++i) {
                            if (Session.cellUnits[Constants.chapter][tryCell] == -1 && Session.terrain[Constants.chapter][tryCell] != -1) {
                                this.selectedCell = tryCell;
                                this.highlightTimer = 0;
                                break stateSwitch;
                            }
                            tryCell = MathUtil.random() % (this.mapCols * this.mapRows);
                        }
                        this.animTimer = 0;
                        this.highlightTimer = 0;
                        return 2;
                    }
                }
                break;
            }
            // State 17 shows the charge markers of action 18 for 2200 ms; drawNumber lifts
            // negative numbers over that time.
            case 17: {
                this.animTimer += delta;
                if (this.animTimer < 2200) break;
                this.animTimer = 0;
                return 2;
            }
            case 18: {
                // When the intro sprite of state 18 finishes, it is rewound for next time,
                // tutorial 15 is queued and GameState slot 36 plus the chapter is set to 3.
                this.introSprites[0].update(delta);
                if (this.introSprites[0].isFinished()) {
                    this.introSprites[0].setTime(0);
                    this.showTutorial(15);
                    GameState.getInstance().set(36 + Constants.chapter, 3);
                    return 2;
                }
                break;
            }
            case 20: {
                // The results screen waits until the score animation has ended and no message
                // shows. The icon then plays for animTimer, after which a promotion is offered at
                // two stars or more and the list takes over.
                if (this.deltaRemaining <= 0 && (this.actionList == null || this.messageBox.isIdle())) {
                    this.iconImage.update(delta);
                    if (this.animTimer > 0) {
                        this.animTimer -= delta;
                        if (this.animTimer <= 0) {
                            this.animTimer = 0;
                            if (Session.scores[Constants.chapter] >= this.threeStarScore()) {
                                this.offerPromotion();
                            } else if (Session.scores[Constants.chapter] >= this.twoStarScore()) {
                                this.offerPromotion();
                            }
                            this.updateSoftKeys();
                        }
                    } else {
                        this.actionList.update(delta);
                    }
                }
                break;
            }
            case 23: {
                // Each time the animation finishes, one level is completed and the score
                // submitted. shuffleCount 2, from action 17, replays the animation for a second
                // level; with 0 or 1 one level is done, after which shuffleCount is set back to 1.
                this.hudSprites[4].update(delta);
                if (this.hudSprites[4].isFinished()) {
                    if (Session.progress[Constants.chapter] < Session.levels[Constants.chapter].length) {
                        Session.saveNeeded = true;
                        --this.shuffleCount;
                        ++Session.progress[Constants.chapter];
                        Constants.submitScore(Session.scores[Constants.chapter]);
                    }
                    if (Session.progress[Constants.chapter] >= Session.levels[Constants.chapter].length) {
                        if (this.deltaRemaining <= 0) {
                            this.nextState = 20;
                        }
                        break;
                    }
                    // When all levels are done, the switch to results waits for the score
                    // animation to end.
                    if (this.shuffleCount <= 0) {
                        this.nextState = 0;
                        this.shuffleCount = 1;
                        break;
                    }
                    this.hudSprites[4].setTime(0);
                }
                break;
            }
            case 24: {
                // The animation plays backwards by setting its time from the shrinking animTimer.
                // Each run of it steps back one level, and the state stops when the count or
                // progress reaches 0.
                if (this.rewindCount > 0) {
                    this.animTimer -= delta;
                    if (this.animTimer < 0) {
                        this.hudSprites[4].setTime(0);
                        byte level;
                        if ((level = Session.progress[Constants.chapter]) <= 0) {
                            this.animTimer = 0;
                            this.rewindCount = 0;
                            return 2;
                        }
                        // The level at the current index is replaced by an earlier one, indexed by
                        // MathUtil.random() % progress, and progress drops by one.
                        Session.levels[Constants.chapter][level] = Session.levels[Constants.chapter][MathUtil.random() % level];
                        --Session.progress[Constants.chapter];
                        this.levelText = new StringBuffer().append(Session.progress[Constants.chapter] + 1).append("/").append(Session.levels[Constants.chapter].length).toString();
                        --this.rewindCount;
                        this.animTimer = this.hudSprites[4].getDuration();
                        break;
                    }
                    this.hudSprites[4].setTime(this.animTimer);
                    break;
                }
                this.animTimer = 0;
                this.rewindCount = 0;
                return 2;
            }
            case 25: {
                if (this.discardCount > 0) {
                    this.animTimer -= delta;
                    if (this.animTimer < 0) {
                        this.hudSprites[4].setTime(0);
                        byte level;
                        if ((level = Session.progress[Constants.chapter]) <= 0) {
                            this.animTimer = 0;
                            this.discardCount = 0;
                            return 2;
                        }
                        Session.levels[Constants.chapter][level] = Session.levels[Constants.chapter][MathUtil.random() % level];
                        --Session.progress[Constants.chapter];
                        this.levelText = new StringBuffer().append(Session.progress[Constants.chapter] + 1).append("/").append(Session.levels[Constants.chapter].length).toString();
                        --this.discardCount;
                        this.animTimer = this.hudSprites[4].getDuration();
                        break;
                    }
                    this.hudSprites[4].setTime(this.animTimer);
                    break;
                }
                this.animTimer = 0;
                this.discardCount = 0;
                return 2;
            }
            // State 26 only exists to return 0, one frame after the drawer confirmed a unit.
            case 26: {
                return 0;
            }
        }
        // The three HUD choices animate: the chosen one plays animation 1 and the others are set
        // to 0. While confirming, the chosen icon runs to its end and then opens state 1, 4 or 22
        // for choice 1, 0 or 2.
        if (!this.menuConfirming) {
            this.hudSprites[this.menuIndex].update(delta);
            for (byte i2 = 0; i2 < 3; ++i2) {
                if (i2 == this.menuIndex) {
                    if (this.hudSprites[i2].getAnimation() != 1) {
                        this.hudSprites[i2].setAnimation(1);
                    }
                    continue;
                }
                if (this.hudSprites[i2].getAnimation() == 0) continue;
                this.hudSprites[i2].setAnimation(0);
            }
        } else if (this.hudSprites[this.menuIndex].getTime() + delta >= this.hudSprites[this.menuIndex].getDuration()) {
            if (this.menuIndex == 1) {
                this.nextState = 1;
            } else if (this.menuIndex == 0) {
                this.nextState = 4;
            } else if (this.menuIndex == 2) {
                this.nextState = 22;
            }
            this.menuConfirming = false;
        } else {
            this.hudSprites[this.menuIndex].update(delta);
        }
        // Every loaded tile sprite advances, so animated tiles stay in step across the board.
        for (int i = 0; i < this.spriteBank.length; ++i) {
            if (this.spriteBank[i] == null) continue;
            this.spriteBank[i].update(delta);
        }
        if (this.deferredState != -1) {
            this.nextState = this.deferredState;
            this.deferredState = -1;
        }
        return -1;
    }

    /**
     * Starts an action by id. Most actions set nextState to the state that carries them out and
     * return -1; some finish at once and return 2, action 8 returns 1, and unknown ids return 2.
     * Actions 10, 12, 13 and 14 record themselves in actionQueue with a count of 3 if none is
     * queued, and stage 7 resumes them after a rebuild.
     */
    private int handleAction(int action) {
        switch (action) {
            case 2: {
                this.nextState = 9;
                break;
            }
            case 8: {
                return 1;
            }
            case 3: {
                // If the cursor stands on land, it jumps to the first terrain 0 cell before state
                // 6 starts.
                if (Session.terrain[Constants.chapter][this.selectedCell] > 0) {
                    for (int i = 0; i < Session.terrain[Constants.chapter].length; ++i) {
                        if (Session.terrain[Constants.chapter][i] != 0) continue;
                        this.selectedCell = i;
                        break;
                    }
                }
                this.nextState = 6;
                break;
            }
            case 14: {
                this.nextState = 15;
                Session.actionQueue[(Constants.chapter << 1) + 1] = 14;
                if (Session.actionQueue[Constants.chapter << 1] != 0) break;
                Session.actionQueue[Constants.chapter << 1] = 3;
                break;
            }
            case 15: {
                this.nextState = 16;
                break;
            }
            case 4: {
                if (Session.terrain[Constants.chapter][this.selectedCell] <= 0) {
                    for (int i = 0; i < Session.terrain[Constants.chapter].length; ++i) {
                        if (Session.terrain[Constants.chapter][i] <= 0) continue;
                        this.selectedCell = i;
                        break;
                    }
                }
                this.nextState = 5;
                break;
            }
            case 6: {
                // The cursor starts on the first cell with a unit, and the preview is built before
                // state 10 starts.
                for (int i = 0; i < Session.cellUnits[Constants.chapter].length; ++i) {
                    if (Session.cellUnits[Constants.chapter][i] == -1) continue;
                    this.selectedCell = i;
                    break;
                }
                this.updatePreview();
                this.nextState = 10;
                break;
            }
            case 16: {
                // A random allowed type is chosen: the search starts at a random type and steps
                // forward with wrap until it finds one the chapter allows.
                int givenUnitId = MathUtil.random() % 4;
                while (!GameState.getInstance().isUnitSelectable(Constants.chapter, givenUnitId)) {
                    if (++givenUnitId < 4) continue;
                    givenUnitId = 0;
                }
                // Set to 4: the end of this level takes one off, leaving the 3 levels the message says.
                Session.unitCooldowns[Constants.chapter][givenUnitId] = 4;
                this.showMessage(MainCanvas.format(MainCanvas.getText(152), new String[]{this.labels[givenUnitId], "3"}));
                return 2;
            }
            case 5: {
                // Action 5 grants 300 points as a 1500 ms animation and returns to state 0.
                this.changeScore(300, 1500, 0);
                this.nextState = 0;
                return 2;
            }
            case 7: {
                this.nextState = 11;
                break;
            }
            case 1: {
                this.nextState = 8;
                break;
            }
            case 10: {
                if (Session.actionQueue[Constants.chapter << 1] == 0) {
                    Session.actionQueue[Constants.chapter << 1] = 3;
                }
                Session.actionQueue[(Constants.chapter << 1) + 1] = 10;
                this.noFactoryLand = true;
                for (int i = 0; i < Session.terrain[Constants.chapter].length; ++i) {
                    if (Session.terrain[Constants.chapter][i] != 5) continue;
                    this.noFactoryLand = false;
                    break;
                }
                this.nextState = 2;
                break;
            }
            case 0: {
                this.noFactoryLand = true;
                for (int i = 0; i < Session.terrain[Constants.chapter].length; ++i) {
                    if (Session.terrain[Constants.chapter][i] != 5) continue;
                    this.noFactoryLand = false;
                    break;
                }
                this.nextState = 2;
                break;
            }
            case 17: {
                // Two levels are advanced in state 23; see the shuffleCount handling there.
                this.shuffleCount = 2;
                this.nextState = 23;
                return 2;
            }
            case 19: {
                // One level is discarded unless progress is 0.
                this.discardCount = Session.progress[Constants.chapter] - 1 < 0 ? 0 : 1;
                this.nextState = 25;
                break;
            }
            case 20: {
                // Up to 3 levels are discarded, or fewer when progress is lower: progress 2 gives
                // 2 and progress 7 gives 3. The cost is 300 points.
                this.discardCount = Session.progress[Constants.chapter] - 3 < 0 ? Session.progress[Constants.chapter] : 3;
                this.nextState = 25;
                this.changeScore(-300, 1500, 0);
                break;
            }
            case 21: {
                this.discardCount = Session.progress[Constants.chapter] - 5 < 0 ? Session.progress[Constants.chapter] : 5;
                this.nextState = 25;
                this.changeScore(-500, 1500, 0);
                break;
            }
            case 18: {
                // Each placed unit that is not a unit 2 and lacks flag 8 costs 20 points and is
                // marked 3, which draws -20; three such units cost 60. With none, a message shows
                // and 2 is returned.
                int charge = 0;
                this.markers = new byte[this.mapCols * this.mapRows];
                for (int i = 0; i < Session.cellUnits[Constants.chapter].length; ++i) {
                    if (Session.cellUnits[Constants.chapter][i] == -1 || Session.cellUnits[Constants.chapter][i] == 2 || (Session.cellFlags[Constants.chapter][i] & 8) != 0) continue;
                    charge += 20;
                    this.markers[i] = 3;
                }
                if (charge > 0) {
                    this.changeScore(-charge, 1500, 0);
                    this.nextState = 17;
                    break;
                }
                this.showMessage(MainCanvas.getText(145));
                return 2;
            }
            case 9: {
                this.nextState = 18;
                break;
            }
            case 12: {
                if (Session.terrain[Constants.chapter][this.selectedCell] > 0) {
                    for (int i = 0; i < Session.terrain[Constants.chapter].length; ++i) {
                        if (Session.terrain[Constants.chapter][i] != 0) continue;
                        this.selectedCell = i;
                        break;
                    }
                }
                this.nextState = 12;
                if (Session.actionQueue[Constants.chapter << 1] == 0) {
                    Session.actionQueue[Constants.chapter << 1] = 3;
                }
                Session.actionQueue[(Constants.chapter << 1) + 1] = 12;
                break;
            }
            case 13: {
                if (Session.terrain[Constants.chapter][this.selectedCell] <= 0) {
                    for (int i = 0; i < Session.terrain[Constants.chapter].length; ++i) {
                        if (Session.terrain[Constants.chapter][i] <= 0) continue;
                        this.selectedCell = i;
                        break;
                    }
                }
                this.nextState = 13;
                if (Session.actionQueue[Constants.chapter << 1] == 0) {
                    Session.actionQueue[Constants.chapter << 1] = 3;
                }
                Session.actionQueue[(Constants.chapter << 1) + 1] = 13;
                break;
            }
            case 11: {
                // Rewinds up to 3 levels, fewer when progress is lower.
                this.rewindCount = Session.progress[Constants.chapter] - 3 < 0 ? Session.progress[Constants.chapter] : 3;
                this.nextState = 24;
                break;
            }
            default: {
                return 2;
            }
        }
        return -1;
    }

    /**
     * Opens a one-button dialog 80% of the screen wide. While it exists, update returns early and
     * keys go only to it.
     */
    private void showMessage(String messageText) {
        this.dialog = new Dialog((MainCanvas.screenWidth() << 3) / 10, -1, 1, -1, messageText, 0);
        this.dialog.setButtons(1, 0);
    }

    /**
     * Offers the promotion dialog once per chapter at two stars or more. Setting progress to 127
     * marks the offer as made, and the first check then refuses further offers.
     */
    private void offerPromotion() {
        if (Session.progress[Constants.chapter] != 127 && Session.scores[Constants.chapter] >= this.twoStarScore() && (this.canAdvance || this.canRetry)) {
            // Chapter 4 promotes to itself, since there is no chapter after it.
            int nextChapter = Constants.chapter == 4 ? 4 : Constants.chapter + 1;
            this.dialog = new Dialog((MainCanvas.screenWidth() << 3) / 10, -1, 1);
            // With both flags set, the first dialog calls setPromotion with false and sets
            // promotePending; when it closes, update calls this method again and the second dialog
            // calls setPromotion with true. With one flag set, only one dialog shows.
            if (this.promotePending && this.canAdvance || this.canAdvance && !this.canRetry) {
                this.promotePending = false;
                this.dialog.setPromotion(nextChapter, true);
                Session.progress[Constants.chapter] = 127;
            } else if (this.canRetry) {
                this.dialog.setPromotion(nextChapter, false);
                this.promotePending = this.canAdvance;
                if (!this.promotePending) {
                    Session.progress[Constants.chapter] = 127;
                }
            }
            this.dialog.setButtons(1, 0);
        }
    }

    /**
     * Checks whether an action can run now on the current chapter, without changing anything. Ids
     * not listed here are always available.
     */
    public static boolean isActionAvailable(byte action) {
        switch (action) {
            case 3: 
            case 12: {
                // Actions 3 and 12 need a cell with terrain 0.
                for (int i = 0; i < Session.terrain[Constants.chapter].length; ++i) {
                    if (Session.terrain[Constants.chapter][i] != 0) continue;
                    return true;
                }
                break;
            }
            case 4: 
            case 13: {
                // Actions 4 and 13 need a cell with land and no unit.
                for (int i = 0; i < Session.terrain[Constants.chapter].length; ++i) {
                    if (Session.terrain[Constants.chapter][i] <= 0 || Session.cellUnits[Constants.chapter][i] != -1) continue;
                    return true;
                }
                break;
            }
            case 6: {
                for (int i = 0; i < Session.cellUnits[Constants.chapter].length; ++i) {
                    if (Session.cellUnits[Constants.chapter][i] == -1) continue;
                    return true;
                }
                break;
            }
            case 2: 
            case 14: {
                for (byte i = 0; i < 4; ++i) {
                    // Actions 2 and 14 need an allowed type that lacks at least one of the upgrade
                    // bits 8, 4 and 2.
                    if (!GameState.getInstance().isUnitSelectable(Constants.chapter, i) || (Session.unitUpgrades[Constants.chapter][i] & 8) != 0 && (Session.unitUpgrades[Constants.chapter][i] & 4) != 0 && (Session.unitUpgrades[Constants.chapter][i] & 2) != 0) continue;
                    return true;
                }
                break;
            }
            case 0: {
                for (byte i = 0; i < 4; ++i) {
                    // Action 0 needs an owned, unlocked unit type with no cooldown, while action 1
                    // needs an owned type that is still locked.
                    if (!GameState.isUnitOwned(Constants.chapter, i) || !GameState.getInstance().isUnitUnlocked(Constants.chapter, i)) continue;
                    if (Session.unitCooldowns[Constants.chapter][i] <= 0) {
                        return true;
                    }
                }
                break;
            }
            case 1: {
                for (byte i = 0; i < 4; ++i) {
                    if (!GameState.isUnitOwned(Constants.chapter, i) || GameState.getInstance().isUnitUnlocked(Constants.chapter, i)) continue;
                    return true;
                }
                break;
            }
            case 20: {
                // Actions 20 and 21 need as many points as they cost in handleAction: 300 and 500.
                if (Session.scores[Constants.chapter] < 300) break;
                return true;
            }
            case 21: {
                if (Session.scores[Constants.chapter] < 500) break;
                return true;
            }
            default: {
                return true;
            }
        }
        return false;
    }

    /**
     * Steps the cursor one cell, horizontally or vertically, wrapping at the edges and skipping
     * cells with terrain -1. Nothing happens while the camera is still moving or during the 200 ms
     * pause after a move starts.
     */
    private void moveCursor(int horizontal, int vertical) {
        if (this.moveTimer > 0 || this.moveCooldown > 0) {
            return;
        }
        int cx = this.selectedCell % this.mapCols;
        int cy = this.selectedCell / this.mapCols;
        boolean movedH = false;
        boolean movedV = false;
        if (horizontal != 0) {
            int i = 0;
            int movingRight = horizontal > 0 ? 1 : 0;
            while (!movedH) {
                // Moving past the edge wraps to the opposite edge. Cells with terrain -1 are
                // skipped by carrying on in the same direction, for at most mapCols tries.
                if (cx + horizontal >= this.mapCols || cx + horizontal < 0) {
                    // With 6 columns and the cursor at column 5 moving right, horizontal becomes
                    // -5, so column 0 is tried; if that cell is -1, column 1 is tried next, and so
                    // on.
                    if (movingRight != 0) {
                        horizontal = -cx;
                    } else {
                        horizontal = this.mapCols - cx - 1;
                    }
                }
                if (Session.terrain[Constants.chapter][this.selectedCell + horizontal] != -1) {
                    cx += horizontal;
                    movedH = true;
                } else if (movingRight != 0) {
                    ++horizontal;
                } else {
                    --horizontal;
                }
                // After mapCols + 1 tries the search gives up and the column stays as it was.
                if (++i > this.mapCols) break;
            }
        }
        if (vertical != 0) {
            int i = 0;
            int movingDown = vertical > 0 ? 1 : 0;
            while (!movedV) {
                if (cy + vertical >= this.mapRows || cy + vertical < 0) {
                    if (movingDown != 0) {
                        vertical = -cy;
                    } else {
                        vertical = this.mapRows - cy - 1;
                    }
                }
                if (Session.terrain[Constants.chapter][this.selectedCell + vertical * this.mapCols] != -1) {
                    cy += vertical;
                    movedV = true;
                } else if (movingDown != 0) {
                    ++vertical;
                } else {
                    --vertical;
                }
                if (++i > this.mapRows) break;
            }
        }
        // selectedCell is only rebuilt from the final column and row, so a move that found nothing
        // leaves the cursor in place.
        this.selectedCell = cy * this.mapCols + cx;
    }

    /**
     * Drops the pending action and all direction and fire bits; digitKeys is kept.
     */
    private void clearKeys() {
        this.pendingAction = -1;
        this.pressedKeys = 0;
        this.heldKeys = 0;
        this.releasedKeys = 0;
    }

    /**
     * Sets the soft keys for the current state. The codes set here are what update later receives
     * as pendingAction. The keys are left alone while a dialog or message is open, and update
     * calls this again when those close.
     */
    private void updateSoftKeys() {
        if (this.dialog != null) {
            return;
        }
        if (this.isMessageOpen()) {
            return;
        }
        if (this.leaving) {
            MainCanvas.clearSoftKeys();
            return;
        }
        MainCanvas.clearSoftKeys();
        // In state 10, code 0 is offered only over a unit before picking, and code 39 after
        // picking when the cursor is on land; code 5 is always offered.
        if (this.state == 10) {
            if (Session.terrain[Constants.chapter][this.selectedCell] > 0) {
                if (this.pickedCell == -1) {
                    if (Session.cellUnits[Constants.chapter][this.selectedCell] != -1) {
                        MainCanvas.setSoftKey(0, 0);
                    }
                } else {
                    MainCanvas.setSoftKey(39, 0);
                }
            }
            MainCanvas.setSoftKey(5, 0);
        } else if (this.state == 3) {
            if (Session.terrain[Constants.chapter][this.selectedCell] > 0) {
                MainCanvas.setSoftKey(39, 0);
            }
            MainCanvas.setSoftKey(25, 0);
        } else if (this.state == 6) {
            MainCanvas.setSoftKey(40, 0);
            MainCanvas.setSoftKey(5, 0);
        } else if (this.state == 12) {
            MainCanvas.setSoftKey(40, 0);
            if (Session.actionQueue[Constants.chapter << 1] > 0) {
                MainCanvas.setSoftKey(10, 0);
            }
        } else if (this.state == 5 || this.state == 7 || this.state == 14) {
            MainCanvas.setSoftKey(0, 0);
            MainCanvas.setSoftKey(5, 0);
        } else if (this.state == 13) {
            MainCanvas.setSoftKey(0, 0);
            if (Session.actionQueue[Constants.chapter << 1] > 0) {
                MainCanvas.setSoftKey(10, 0);
            }
        } else if (this.state == 4 || this.state == 22) {
            MainCanvas.setSoftKey(5, 0);
        } else if (this.state == 2) {
            // The drawer offers code 0 only for a type that can be placed now. Code 5 is offered
            // only when no queued action is in progress.
            if (Session.actionQueue[Constants.chapter << 1] <= 0) {
                if ((LevelScreen.selectedUnit != 3 || !this.noFactoryLand) && Session.unitCooldowns[Constants.chapter][LevelScreen.selectedUnit] <= 0) {
                    MainCanvas.setSoftKey(0, 0);
                }
                MainCanvas.setSoftKey(5, 0);
            } else if ((LevelScreen.selectedUnit != 3 || !this.noFactoryLand) && Session.unitCooldowns[Constants.chapter][LevelScreen.selectedUnit] <= 0) {
                MainCanvas.setSoftKey(0, 0);
            }
        } else if (this.state == 20) {
            // The results keys appear only after the icon animation, with action 23 present in
            // both cases.
            if (this.animTimer <= 0) {
                if (Session.scores[Constants.chapter] < this.oneStarScore()) {
                    MainCanvas.setSoftKey(23, 0);
                    MainCanvas.setSoftKey(5, 0);
                } else {
                    MainCanvas.setSoftKey(15, 0);
                    MainCanvas.setSoftKey(23, 0);
                }
            }
        } else if (this.state == 1) {
            // If no action in the menu is available, only code 25 is offered.
            boolean unlocked = false;
            for (int i = 0; i < this.actionMenu.getItemCount(); ++i) {
                if (!this.actionAvailable[i]) continue;
                unlocked = true;
                break;
            }
            if (unlocked) {
                if (this.actionAvailable[this.actionMenu.getSelected()]) {
                    MainCanvas.setSoftKey(0, 0);
                }
                MainCanvas.setSoftKey(5, 0);
            } else {
                MainCanvas.setSoftKey(25, 0);
            }
        } else if (this.state != 16 && this.state != 17 && this.state != 18 && this.state != 23 && this.state != 24 && this.state != 25 && this.state != 26) {
            MainCanvas.setSoftKey(0, 0);
            MainCanvas.setSoftKey(5, 0);
        }
    }

    /**
     * Queues tutorial index unless Session.tutorialsShown already marks it. Config.tutorials holds
     * pairs of kind and text id; kind 2 goes to the tooltip and any other kind goes to the message
     * box with that kind. Tutorials 18 and 10 also start the flash over the left and right HUD
     * icons.
     */
    public final void showTutorial(int index) {
        if (!Session.tutorialsShown[index]) {
            this.tutorialId = index;
            for (int i = 0; i < Config.tutorials[index].length; i += 2) {
                if (Config.tutorials[index][i] == 2) {
                    this.tooltip.show(Config.tutorials[index][i + 1], 0);
                    continue;
                }
                this.messageBox.addMessage(MainCanvas.getText(Config.tutorials[index][i + 1]), Config.tutorials[index][i]);
            }
            Session.tutorialsShown[index] = true;
            if (index == 18) {
                this.tutorialTimerA = 1;
            } else if (index == 10) {
                this.tutorialTimerB = 1;
            }
        }
    }

    /**
     * If the tooltip is still showing, meaning its state is neither -2 nor -3, it is closed and
     * its tutorial is marked unseen so showTutorial can show it again.
     */
    public final void cancelTutorial() {
        if (this.tooltip != null && this.tooltip.getState() != -3 && this.tooltip.getState() != -2) {
            Session.tutorialsShown[this.tutorialId] = false;
            this.tooltip.close();
        }
    }

    /**
     * Closes any tooltip with a state above -2 and skips through the messages that remain.
     */
    public final void closeHints() {
        if (this.tooltip != null && this.tooltip.getState() > -2) {
            this.tooltip.close();
        }
        if (!this.messageBox.isIdle()) {
            this.messageBox.skip();
        }
    }

    /**
     * Returns true while the message box is not idle, and false before it exists or after dispose.
     */
    public final boolean isMessageOpen() {
        if (this.messageBox == null) {
            return false;
        }
        if (!this.messageBox.isIdle()) {
            return true;
        }
        return false;
    }

    /**
     * Only tooltip state -3 counts as closed.
     */
    public final boolean isTooltipOpen() {
        if (this.tooltip == null) {
            return false;
        }
        if (this.tooltip.getState() != -3) {
            return true;
        }
        return false;
    }

    /**
     * Draws in layers: background and board tiles, cursor and markers, units, score bar, per-cell
     * effects, the state's panel or HUD, then the tooltip, message box and dialog on top.
     */
    public final void paint(Graphics g) {
        if (this.leaving) {
            return;
        }
        if (!this.initialized) {
            return;
        }
        // offX and offY put the camera position animX, animY at the screen centre.
        int offX = -this.animX + (MainCanvas.screenWidth() >> 1);
        int offY = -this.animY + (MainCanvas.screenHeight() >> 1);
        int cellCx = this.cellPos[this.selectedCell] >> 10;
        int cellCy = this.cellPos[this.selectedCell] - (cellCx << 10);
        boolean redrawBg = this.needsBoardRedraw();
        if (redrawBg) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, MainCanvas.screenWidth(), MainCanvas.screenHeight());
            // Layer 0 draws the decor grid, layer 1 the map tiles and layer 3 the overlays; layer
            // 2 is skipped.
            for (int layer = 0; layer < 4; ++layer) {
                if (layer == 2) continue;
                if (layer == 0) {
                    for (int i = 0; i < this.decorPos.length; ++i) {
                        int px = this.decorPos[i] >> 10;
                        int py = this.decorPos[i] - (px << 10);
                        int tileIndex;
                        if ((tileIndex = this.decorIndexes[i]) == -1) continue;
                        this.spriteBank[tileIndex].draw(g, offX + px, offY + py);
                    }
                    continue;
                }
                for (int i = 0; i < this.cellPos.length; ++i) {
                    int px = this.cellPos[i] >> 10;
                    int py = this.cellPos[i] - (px << 10);
                    int tileIndex = -1;
                    if (layer == 1 || layer == 2) {
                        tileIndex = this.tileIds[i];
                    } else if (layer == 3) {
                        tileIndex = this.overlayIds[i];
                    }
                    if (tileIndex != -1) {
                        this.spriteBank[tileIndex].draw(g, offX + px, offY + py);
                    }
                    // The cursor is drawn during the overlay pass (layer 3) so that it sits above the
                    // board tiles.
                    if (i != this.selectedCell || layer != 3) continue;
                    // cursorSprites[0] marks a cell where fire would be accepted in this state,
                    // and [2] a cell where fire would show a message instead.
                    if (this.state == 4) {
                        this.cursorSprites[0].drawAt(offX + cellCx, offY + cellCy);
                        this.drawArrows(offX + cellCx, offY + cellCy, false);
                    } else if (this.state == 5 || this.state == 13) {
                        if (Session.terrain[Constants.chapter][this.selectedCell] > 0 && Session.cellUnits[Constants.chapter][this.selectedCell] == -1) {
                            this.cursorSprites[0].drawAt(offX + cellCx, offY + cellCy);
                        } else {
                            this.cursorSprites[2].drawAt(offX + cellCx, offY + cellCy);
                        }
                        this.drawArrows(offX + cellCx, offY + cellCy, false);
                    } else if (this.state == 12 || this.state == 6) {
                        if (Session.terrain[Constants.chapter][this.selectedCell] <= 0) {
                            this.cursorSprites[0].drawAt(offX + cellCx, offY + cellCy);
                        } else {
                            this.cursorSprites[2].drawAt(offX + cellCx, offY + cellCy);
                        }
                        this.drawArrows(offX + cellCx, offY + cellCy, false);
                    } else if (this.state == 3) {
                        if (Session.terrain[Constants.chapter][this.selectedCell] > 0) {
                            if (LevelScreen.selectedUnit == 3 && Session.terrain[Constants.chapter][this.selectedCell] != 5) {
                                this.cursorSprites[2].drawAt(offX + cellCx, offY + cellCy);
                            } else {
                                this.cursorSprites[0].drawAt(offX + cellCx, offY + cellCy);
                            }
                        } else {
                            this.cursorSprites[2].drawAt(offX + cellCx, offY + cellCy);
                        }
                        this.drawArrows(offX + cellCx, offY + cellCy, false);
                    } else if (this.state == 10) {
                        if (this.pickedCell != -1) {
                            int pickedX = this.cellPos[this.pickedCell] >> 10;
                            int pickedY = this.cellPos[this.pickedCell] - (pickedX << 10);
                            this.cursorSprites[0].drawAt(offX + pickedX, offY + pickedY);
                            if (Session.terrain[Constants.chapter][this.selectedCell] > 0) {
                                if (Session.cellUnits[Constants.chapter][this.pickedCell] == 3 && Session.terrain[Constants.chapter][this.selectedCell] != 5) {
                                    this.cursorSprites[2].drawAt(offX + cellCx, offY + cellCy);
                                } else {
                                    this.cursorSprites[0].drawAt(offX + cellCx, offY + cellCy);
                                }
                            } else {
                                this.cursorSprites[2].drawAt(offX + cellCx, offY + cellCy);
                            }
                        } else if (Session.cellUnits[Constants.chapter][this.selectedCell] != -1) {
                            this.cursorSprites[0].drawAt(offX + cellCx, offY + cellCy);
                        } else {
                            this.cursorSprites[2].drawAt(offX + cellCx, offY + cellCy);
                        }
                        this.drawArrows(offX + cellCx, offY + cellCy, false);
                    } else if (this.state == 16) {
                        this.cursorSprites[2].drawAt(offX + cellCx, offY + cellCy);
                    } else if (this.state == 7 || this.state == 14) {
                        this.cursorSprites[0].drawAt(offX + cellCx, offY + cellCy);
                    }
                    if (this.state != 3 && this.state != 4 && this.state != 17) continue;
                    // In states 3, 4 and 17 each marked cell is outlined: [1] for markers 1 and 4
                    // or more, [2] for markers 2 and 3.
                    for (int mi = 0; mi < this.markers.length; ++mi) {
                        int mx = this.cellPos[mi] >> 10;
                        int my = this.cellPos[mi] - (mx << 10);
                        if (this.markers[mi] == 1 || this.markers[mi] >= 4) {
                            this.cursorSprites[1].drawAt(offX + mx, offY + my);
                            continue;
                        }
                        if (this.markers[mi] != 2 && this.markers[mi] != 3) continue;
                        this.cursorSprites[2].drawAt(offX + mx, offY + my);
                    }
                }
            }
            // Units are drawn after every tile layer so they sit on top. The picked unit in state
            // 10 is left out because it is drawn at the cursor.
            for (int i = 0; i < Session.cellUnits[Constants.chapter].length; ++i) {
                int px = this.cellPos[i] >> 10;
                int py = this.cellPos[i] - (px << 10);
                if (Session.cellUnits[Constants.chapter][i] != -1) {
                    boolean canDraw = true;
                    if (this.state == 10 && this.pickedCell == i) {
                        canDraw = false;
                    }
                    if (canDraw) {
                        this.drawUnit(Session.cellUnits[Constants.chapter][i], Session.cellFlags[Constants.chapter][i], offX + px, offY + py, false, false, false);
                    }
                }
                // In state 4 the unit under the cursor is drawn again, raised by bobOffset.
                if (cellCx == px && cellCy == py && this.state != 3) {
                    if (this.state == 4 && Session.cellUnits[Constants.chapter][this.selectedCell] != -1) {
                        this.drawUnit(Session.cellUnits[Constants.chapter][this.selectedCell], Session.cellFlags[Constants.chapter][this.selectedCell], offX + cellCx, offY + cellCy + this.bobOffset, false, false, false);
                    }
                }
            }
            // In state 3 the score bar is drawn later, after the markers.
            if (this.state != 3) {
                this.drawScoreBar(g);
                this.needsRedraw = false;
            }
        }
        // Each running effect draws effectSprites[2] at its own time; effect id 1 also draws [4].
        for (int i = 0; i < this.effectTimers.length; i += 2) {
            if (this.effectTimers[i] <= 0) continue;
            int cx = this.cellPos[i / 2] >> 10;
            this.effectSprites[2].setTime(this.effectTimers[i]);
            this.effectSprites[2].drawAt(offX + cx, offY + this.cellPos[i / 2] - (cx << 10));
            if (this.effectTimers[i + 1] != 1) continue;
            this.effectSprites[4].setTime(this.effectTimers[i]);
            this.effectSprites[4].drawAt(offX + cx, offY + this.cellPos[i / 2] - (cx << 10));
        }
        switch (this.state) {
            case 0: {
                this.drawMainHud(g);
                break;
            }
            case 1: {
                int i;
                // The panel is framed by tiled edge sprites: the top edge [35] is clipped between
                // the corners [36] and [37], the bottom is [30], the sides are [33] and [34], and
                // the lower corners are [31] and [32].
                Session.dimScreen(0, this.fadeTimer, 900, g);
                this.drawPanel(g, LevelScreen.panelLeft, LevelScreen.panelTop, LevelScreen.panelWidth, LevelScreen.panelHeight, true, false);
                g.setClip(LevelScreen.panelLeft, 0, LevelScreen.panelWidth - this.hudSprites[37].getOffsetX(), MainCanvas.screenHeight());
                for (i = this.hudSprites[36].getWidth() - this.hudSprites[36].getOffsetX(); i < LevelScreen.panelWidth - this.hudSprites[37].getWidth() + this.hudSprites[36].getOffsetX(); i += this.hudSprites[35].getWidth()) {
                    this.hudSprites[35].drawAt(LevelScreen.panelLeft + i, LevelScreen.panelTop);
                }
                g.setClip(LevelScreen.panelLeft, 0, LevelScreen.panelWidth, MainCanvas.screenHeight());
                for (i = 0; i < LevelScreen.panelWidth; i += this.hudSprites[30].getWidth()) {
                    this.hudSprites[30].drawAt(LevelScreen.panelLeft + i, LevelScreen.panelTop + LevelScreen.panelHeight);
                }
                g.setClip(0, LevelScreen.panelTop, MainCanvas.screenWidth(), LevelScreen.panelHeight);
                for (i = 0; i < LevelScreen.panelHeight; i += this.hudSprites[33].getHeight()) {
                    this.hudSprites[33].drawAt(LevelScreen.panelLeft, LevelScreen.panelTop + i);
                    this.hudSprites[34].drawAt(LevelScreen.panelLeft + LevelScreen.panelWidth, LevelScreen.panelTop + i);
                }
                g.setClip(0, 0, MainCanvas.screenWidth(), MainCanvas.screenHeight());
                this.hudSprites[36].drawAt(LevelScreen.panelLeft, LevelScreen.panelTop);
                this.hudSprites[37].drawAt(LevelScreen.panelLeft + LevelScreen.panelWidth, LevelScreen.panelTop);
                this.hudSprites[31].drawAt(LevelScreen.panelLeft, LevelScreen.panelTop + LevelScreen.panelHeight);
                this.hudSprites[32].drawAt(LevelScreen.panelLeft + LevelScreen.panelWidth, LevelScreen.panelTop + LevelScreen.panelHeight);
                if (this.categoryTitle != null) {
                    Session.mainFont.drawWrapped(g, this.categoryTitle, LevelScreen.panelLeft + (LevelScreen.panelWidth >> 1), LevelScreen.panelTop + (Session.mainFont.getHeight() >> 4), 33, LevelScreen.panelWidth * 75 / 100);
                }
                this.hudSprites[38].drawAt(LevelScreen.panelLeft + (LevelScreen.panelWidth >> 1), LevelScreen.panelTop + (Session.mainFont.getHeight() >> 3));
                this.actionMenu.paint(g);
                i = this.actionMenu.getTop();
                int infoY = LevelScreen.listBottom;
                this.hudSprites[39].drawAt(LevelScreen.panelLeft, i + (this.actionMenu.getItemHeight() >> 1));
                // A description wider than the panel is wrapped from the left edge; a shorter one
                // is centred.
                if (this.descriptionScrolls) {
                    Sound.textFont.drawWrapped(g, this.actionDescription, LevelScreen.panelLeft, infoY + (Sound.textFont.getHeight() >> 1) - 2, 20, LevelScreen.panelWidth);
                } else {
                    Sound.textFont.drawString(g, this.actionDescription, LevelScreen.panelLeft + (LevelScreen.panelWidth >> 1), infoY + (Sound.textFont.getHeight() >> 1) - 2, 17);
                }
                g.setClip(LevelScreen.panelLeft, 0, LevelScreen.panelWidth, MainCanvas.screenHeight());
                for (i = 0; i < LevelScreen.panelWidth; i += this.hudSprites[40].getWidth()) {
                    this.hudSprites[40].drawAt(LevelScreen.panelLeft + i, infoY);
                }
                g.setClip(0, 0, MainCanvas.screenWidth(), MainCanvas.screenHeight());
                break;
            }
            case 3: {
                if (this.delayTimer > 0) {
                    this.effectSprites[3].drawAt(offX + cellCx, offY + cellCy);
                    this.effectSprites[4].drawAt(offX + cellCx, offY + cellCy);
                }
                this.drawUnit(LevelScreen.selectedUnit, this.unitFlags, offX + cellCx, offY + cellCy + this.bobOffset, true, false, false);
                break;
            }
            case 10: {
                if (this.pickedCell != -1) {
                    this.drawUnit(Session.cellUnits[Constants.chapter][this.pickedCell], Session.cellFlags[Constants.chapter][this.pickedCell], offX + cellCx, offY + cellCy + this.bobOffset, true, false, false);
                }
                break;
            }
            case 16: {
                if (this.animTimer >= 2200) {
                    this.effectSprites[3].drawAt(offX + cellCx, offY + cellCy);
                }
                break;
            }
            case 18: {
                this.introSprites[0].drawAt(MainCanvas.screenWidth() >> 1, MainCanvas.screenHeight() >> 1);
                break;
            }
            case 20: {
                // While the score is still animating, the results screen shows the bonus markers;
                // afterwards it shows the panel, title, list and icon.
                if (this.deltaRemaining <= 0) {
                    if (this.actionList != null) {
                        if (this.animTimer == 0) {
                            this.drawPanel(g, 0, 0, MainCanvas.screenWidth(), MainCanvas.screenHeight(), false, true);
                            if (this.dialog == null || this.dialog.getMode() != 2) {
                                this.drawTitle(g, LevelScreen.titleY, this.headerText);
                                this.actionList.paint(g);
                            }
                        }
                        if (this.dialog == null) {
                            this.iconImage.drawAt(MainCanvas.screenWidth() >> 1, LevelScreen.footerY);
                        }
                    }
                    break;
                }
                this.drawMarkers(g, offX, offY);
                break;
            }
            case 2: 
            case 7: 
            case 14: 
            case 11: {
                // Allowed types are drawn in columns cellWidth apart and centred: with 3 types and
                // cellWidth 40, ox is the screen centre minus 40, giving columns at -40, 0 and
                // +40.
                int unitCount = MiniGame.availableUnits();
                int ox = (MainCanvas.screenWidth() >> 1) - (this.cellWidth >> 1) * (unitCount - 1);
                int drawerY = LevelScreen.drawerTop + this.slideOffset;
                int drawerHeight = MainCanvas.screenHeight() - drawerY;
                this.drawPanel(g, 0, drawerY, MainCanvas.screenWidth(), drawerHeight, false, true);
                LevelScreen.drawLabel(g, this.labels[LevelScreen.selectedUnit], MainCanvas.screenWidth() >> 1, drawerY + drawerHeight * 6 / 10, 0, true, unitCount > 1, false);
                int column = 0;
                byte i = 0;
                while (column < unitCount) {
                    if (GameState.getInstance().isUnitSelectable(Constants.chapter, i)) {
                        // States 2 and 11 show each unit with its upgrades and a blocked overlay
                        // when it has a cooldown or is a unit 3 without terrain 5. States 7 and 14
                        // show hudSprites[9 + type].
                        if (this.state == 2 || this.state == 11) {
                            this.drawUnit(i, Session.unitUpgrades[Constants.chapter][i], ox + column * this.cellWidth, drawerY + (drawerHeight >> 2), false, true, i == LevelScreen.selectedUnit);
                            if (Session.unitCooldowns[Constants.chapter][i] > 0 || this.noFactoryLand && i == 3) {
                                this.hudSprites[41].drawAt(ox + column * this.cellWidth, drawerY + (drawerHeight >> 2));
                            }
                        } else {
                            this.hudSprites[i + 9].drawAt(ox + column * this.cellWidth, drawerY + (drawerHeight >> 2));
                        }
                        ++column;
                    }
                    ++i;
                }
                break;
            }
            case 23: 
            case 24: 
            case 25: {
                this.drawMainHud(g);
                this.hudSprites[4].drawAt(MainCanvas.screenWidth() >> 1, LevelScreen.hudY);
            }
        }
        // The cursor states finish with the arrows and the marker numbers over the board.
        if (this.state == 10 || this.state == 5 || this.state == 6 || this.state == 13 || this.state == 12 || this.state == 3 || this.state == 4) {
            this.drawArrows(offX + cellCx, offY + cellCy, true);
            this.drawMarkers(g, offX, offY);
        }
        // In state 3 the score bar comes last, so it stays above the lifted unit and the markers.
        if (this.needsBoardRedraw() && this.state == 3) {
            this.drawScoreBar(g);
            this.needsRedraw = false;
        }
        if (this.state == 8 || this.state == 9 || this.state == 15 || this.state == 22) {
            this.miniGame.paint(g);
        }
        this.tooltip.paint(g);
        this.messageBox.paint(g);
        if (this.dialog != null) {
            Session.dimScreen(0, this.dialog.getAlpha(), 900, g);
            this.dialog.paint(g);
        }
    }

    /**
     * Returns true in every case except the mini-game states 8, 9, 15 and 22 while needsRedraw is
     * false. In those states paint skips the board and the score bar.
     */
    private boolean needsBoardRedraw() {
        if (this.needsRedraw) {
            return true;
        }
        if (this.state == 22 || this.state == 9 || this.state == 15 || this.state == 8) {
            return false;
        }
        if (this.isMessageOpen() || this.isTooltipOpen()) {
            return true;
        }
        if (this.state == 1) {
            return true;
        }
        if (this.state == 20) {
            return true;
        }
        return true;
    }

    /**
     * Draws the four cursor arrows, each animated by update when its direction is used. Nothing is
     * drawn in state 20 or when shadowOnly is true.
     */
    private void drawArrows(int x, int y, boolean shadowOnly) {
        if (this.state == 20) {
            return;
        }
        if (!shadowOnly) {
            this.cursorSprites[3].drawAt(x, y);
            this.cursorSprites[4].drawAt(x, y);
            this.cursorSprites[5].drawAt(x, y);
            this.cursorSprites[6].drawAt(x, y);
        }
    }

    /**
     * Draws one unit from its six frames: part 5, or entry 24 when lifted, then the base part 0,
     * part 2 for flag 8, part 1 for flag 4, and part 4 for flags 1 and 2 together or part 3 for
     * flag 1 alone. boxMode first draws the drawer box, with animation 1 when selected.
     */
    public final void drawUnit(int unit, byte flags, int cx, int cy, boolean lifted, boolean boxMode, boolean selected) {
        if (boxMode) {
            if (selected) {
                this.hudSprites[5].setAnimation(1);
            } else {
                this.hudSprites[5].setAnimation(0);
            }
            this.hudSprites[5].drawAt(cx, cy);
        }
        // An unowned unit 2 or 3 is drawn as a single placeholder and nothing else.
        if (!GameState.isUnitOwned(Constants.chapter, unit)) {
            if (unit == 2) {
                this.hudSprites[7].drawAt(cx, cy);
                return;
            }
            if (unit == 3) {
                this.hudSprites[8].drawAt(cx, cy);
                return;
            }
        }
        // A lifted unit's part is shifted sideways by bobOffset.
        if (lifted) {
            LevelScreen.unitSprites[24].drawAt(cx - this.bobOffset, cy);
        } else {
            LevelScreen.unitSprites[5 + unit * 6].drawAt(cx, cy);
        }
        LevelScreen.unitSprites[unit * 6].drawAt(cx, cy);
        if ((flags & 8) != 0) {
            LevelScreen.unitSprites[2 + unit * 6].drawAt(cx, cy);
        }
        if ((flags & 4) != 0) {
            LevelScreen.unitSprites[1 + unit * 6].drawAt(cx, cy);
        }
        if ((flags & 1) != 0) {
            if ((flags & 2) != 0) {
                LevelScreen.unitSprites[4 + unit * 6].drawAt(cx, cy);
            } else {
                LevelScreen.unitSprites[3 + unit * 6].drawAt(cx, cy);
            }
        }
        // A unit type that is not unlocked gets hudSprites[6] drawn over it.
        if (!GameState.getInstance().isUnitUnlocked(Constants.chapter, unit)) {
            this.hudSprites[6].drawAt(cx, cy);
        }
    }

    /**
     * Draws each marker as a number above its cell: marker 1 shows 2 with slot frame 11, marker 2
     * shows 0 with frame 12, marker 3 shows -20 with frame 15, and 4 or more shows the value less
     * 4 with frame 10.
     */
    private void drawMarkers(Graphics g, int offX, int offY) {
        if (this.markers == null) {
            return;
        }
        for (int i = 0; i < this.markers.length; ++i) {
            int mx = this.cellPos[i] >> 10;
            int my = this.cellPos[i] - (mx << 10);
            if (this.markers[i] == 1) {
                this.drawNumber(offX + mx - 16, offY + my - 32, 2, (byte)11);
            } else if (this.markers[i] == 2) {
                this.drawNumber(offX + mx - 16, offY + my - 32, 0, (byte)12);
            } else if (this.markers[i] == 3) {
                this.drawNumber(offX + mx - 16, offY + my - 32, -20, (byte)15);
            } else if (this.markers[i] >= 4) {
                this.drawNumber(offX + mx - 16, offY + my - 32, this.markers[i] - 4, (byte)10);
            }
            // A threatened cell also gets -10 with frame 15 drawn at the cell itself, below the
            // marker number.
            if (!this.threatened[i]) continue;
            this.drawNumber(offX + mx - 16, offY + my, -10, (byte)15);
        }
    }

    /**
     * Draws a sign frame (13 for a positive value, 14 otherwise), the slot frame, then the digits
     * of the absolute value from animations 0 to 9, advancing by each frame's width.
     */
    private void drawNumber(int x, int y, int val, byte slotImg) {
        if (val > 0) {
            this.effectSprites[0].setAnimation(13);
        } else {
            this.effectSprites[0].setAnimation(14);
            // In state 17 negative numbers rise toward the top over 2200 ms: at 1100 ms y is
            // halved.
            if (this.state == 17) {
                y -= y * this.animTimer / 2200;
            }
        }
        this.effectSprites[0].drawAt(x, y);
        int drawX = x + this.effectSprites[0].getFrame(0).getWidth();
        this.effectSprites[0].setAnimation(slotImg);
        this.effectSprites[0].drawAt(drawX, y);
        drawX += this.effectSprites[0].getFrame(0).getWidth();
        // i starts at the largest power of ten not above val. For 125 it becomes 100 and the
        // digits 1, 2 and 5 are drawn; for 10 it stays 10 and 1 and 0 are drawn; 0 to 9 draw one
        // digit.
        int i = 10;
        if (val < 0) {
            val = Math.abs(val);
        }
        if (val < 10) {
            i = 1;
        } else {
            while (i <= val / 10) {
                i *= 10;
            }
        }
        while (i > 0) {
            int v = val / i;
            this.effectSprites[0].setAnimation(v);
            this.effectSprites[0].drawAt(drawX, y);
            drawX += this.effectSprites[0].getFrame(0).getWidth();
            val -= i * v;
            i /= 10;
        }
    }

    /**
     * Draws the chapter title, then the bar track, any green gain run, the fill, any red loss run,
     * the end cap, the stars and the score and delta texts. Each run is drawn by tiling its sprite
     * under a clip.
     */
    private void drawScoreBar(Graphics g) {
        int y = LevelScreen.titleY;
        this.drawTitle(g, y, Constants.chapterName);
        y += this.hudSprites[26].getHeight() + (this.hudSprites[26].getHeight() >> 3);
        g.setClip(this.barX, 0, this.barWidth, MainCanvas.screenHeight() >> 2);
        // The track is tiled across the whole bar width.
        for (int x = this.barX + this.hudSprites[18].getWidth(); x - this.hudSprites[18].getWidth() < this.barX + this.barWidth; x += this.hudSprites[18].getWidth()) {
            this.hudSprites[18].drawAt(x, y);
        }
        int yy = y;
        int showGreen = 0;
        if (this.deltaValue > 0 && (this.state == 3 || this.state == 10)) {
            if (this.state == 10 && this.pickedCell == -1) {
                showGreen = 0;
            } else {
                showGreen = 1;
            }
        }
        // A positive preview in state 3, or in state 10 once a unit is picked, draws a green run
        // to where the score would be. With 600 of 1500 and a preview of +150, it reaches 50
        // percent. The preview is added only while no animation is running, since a running one is
        // already counted in the score.
        if (showGreen != 0) {
            int gainPercent = 0;
            if (this.threeStarScore() > 0) {
                gainPercent = Session.scores[Constants.chapter];
                if (this.deltaDuration == 0) {
                    gainPercent += this.deltaValue;
                }
                gainPercent = gainPercent * 100 / this.threeStarScore();
            }
            int newDispWidth = this.barWidth * gainPercent / 100;
            if (newDispWidth > this.barWidth) {
                newDispWidth = this.barWidth;
            }
            g.setClip(this.barX, 0, newDispWidth, MainCanvas.screenHeight() >> 2);
            for (int x = this.barX + this.hudSprites[21].getWidth(); x - this.hudSprites[21].getWidth() < this.barX + newDispWidth; x += this.hudSprites[21].getWidth()) {
                this.hudSprites[21].drawAt(x, yy);
            }
            this.hudSprites[22].drawAt(this.barX, yy);
        }
        // The fill width follows scorePercent and is clamped between 0 and the full bar width.
        int dispWidth = this.barWidth * this.scorePercent / 100;
        if (dispWidth > this.barWidth) {
            dispWidth = this.barWidth;
        } else if (dispWidth < 0) {
            dispWidth = 0;
        }
        int startX = this.barX;
        g.setClip(startX, 0, dispWidth, MainCanvas.screenHeight() >> 2);
        for (int x = startX + this.hudSprites[19].getWidth(); x - this.hudSprites[19].getWidth() < startX + dispWidth; x += this.hudSprites[19].getWidth()) {
            this.hudSprites[19].drawAt(x, yy);
        }
        this.hudSprites[20].drawAt(startX, yy);
        int showRed = 0;
        if (this.deltaValue < 0 && (this.state == 3 || this.state == 10)) {
            if (this.state == 10 && this.pickedCell == -1) {
                showRed = 0;
            } else {
                showRed = 1;
            }
        }
        if (showRed != 0) {
            int lossPercent = 0;
            if (this.threeStarScore() > 0) {
                lossPercent = Session.scores[Constants.chapter];
                if (this.deltaDuration == 0) {
                    lossPercent += this.deltaValue;
                }
                // The red section runs from the shown score back to the score after the loss; for
                // example, a shown 60% and a result of 45% give a 15% wide red bar.
                lossPercent = this.scorePercent - lossPercent * 100 / this.threeStarScore();
            }
            int newDispWidth = this.barWidth * lossPercent / 100;
            if (newDispWidth > this.barWidth) {
                newDispWidth = this.barWidth;
            } else if (newDispWidth < 0) {
                newDispWidth = 0;
            }
            // The red run is clipped to end at the fill edge, so it covers the part of the fill
            // the loss would remove.
            int endX = this.barWidth * this.scorePercent / 100;
            g.setClip(this.barX + endX - newDispWidth, 0, newDispWidth, MainCanvas.screenHeight() >> 2);
            for (int x = this.barX + this.hudSprites[23].getWidth(); x - this.hudSprites[23].getWidth() < this.barX + endX; x += this.hudSprites[23].getWidth()) {
                this.hudSprites[23].drawAt(x, yy);
            }
            this.hudSprites[24].drawAt(this.barX, yy);
        }
        g.setClip(0, 0, MainCanvas.screenWidth(), MainCanvas.screenHeight());
        this.hudSprites[13].drawAt(this.barX, yy);
        // Star marks sit at their share of the three-star score: with 500 of 1500 on a 160 pixel
        // bar, the first star is 33 percent in, at 52 pixels. The third star sits at the right end
        // of the bar.
        int starPos = this.barWidth * (this.oneStarScore() * 100 / this.threeStarScore()) / 100;
        Constants.sprites[10].drawAt(this.barX + starPos, yy);
        if (this.helpTimer > 0) {
            this.hudSprites[17].drawAt(this.barX + starPos, yy);
        }
        starPos = this.barWidth * (this.twoStarScore() * 100 / this.threeStarScore()) / 100;
        Constants.sprites[11].drawAt(this.barX + starPos, yy);
        Constants.sprites[12].drawAt(this.barX + this.barWidth, yy);
        // The score text sits 5 percent of the screen height below the bar, and the delta text,
        // when there is a change, sits one effect sprite lower.
        yy += MainCanvas.screenHeight() * 5 / 100;
        int xx = LevelScreen.marginSmall;
        Session.numberFont.drawString(g, this.scoreText, xx, yy - 5, 20);
        yy += this.effectSprites[1].getHeight();
        if (this.deltaValue != 0) {
            this.effectSprites[1].drawAt(xx + this.effectSprites[1].getOffsetX(), yy);
            Session.mainFont.drawString(g, this.deltaText, xx + this.effectSprites[1].getOffsetX() - 5, yy - (Session.mainFont.getHeight() >> 1), 17);
        }
    }

    /**
     * Draws the main HUD: the level strip and icon, the level counter once the intro is over, and
     * the left and right icons once tutorials 18 and 10 have unlocked them, each with its flash
     * while running.
     */
    private void drawMainHud(Graphics g) {
        if (this.menuIndex == 1) {
            this.hudSprites[42].setAnimation(1);
        } else {
            this.hudSprites[42].setAnimation(0);
        }
        this.hudSprites[42].drawAt(MainCanvas.screenWidth() >> 1, LevelScreen.hudY);
        this.hudSprites[3].drawAt(MainCanvas.screenWidth() >> 1, LevelScreen.hudY);
        if (this.introTimer <= 0) {
            this.hudSprites[1].drawAt(MainCanvas.screenWidth() >> 1, LevelScreen.hudY);
            // The level counter is centred on frame 0 of hudSprites[1].
            int xx = (MainCanvas.screenWidth() >> 1) + this.hudSprites[1].getFrame(0).getX() + (this.hudSprites[1].getFrame(0).getWidth() >> 1);
            int yy = LevelScreen.hudY + this.hudSprites[1].getFrame(0).getY();
            if (Session.progress[Constants.chapter] < Session.levels[Constants.chapter].length && this.levelText != null) {
                Session.numberFont.drawString(g, this.levelText, xx, yy, 17);
            }
        }
        // hudSprites[0] and [2] appear only after their tutorials, matching the menu choices
        // update allows.
        if (Session.tutorialsShown[18]) {
            this.hudSprites[0].drawAt(MainCanvas.screenWidth() >> 2, LevelScreen.hudY);
            if (this.tutorialTimerA > 0) {
                this.effectSprites[2].setTime(this.tutorialTimerA);
                this.effectSprites[2].drawAt(MainCanvas.screenWidth() >> 2, LevelScreen.hudY - 2);
            }
        }
        if (Session.tutorialsShown[10]) {
            this.hudSprites[2].drawAt(MainCanvas.screenWidth() - (MainCanvas.screenWidth() >> 2), LevelScreen.hudY);
            if (this.tutorialTimerB > 0) {
                this.effectSprites[2].setTime(this.tutorialTimerB);
                this.effectSprites[2].drawAt(MainCanvas.screenWidth() - (MainCanvas.screenWidth() >> 2), LevelScreen.hudY - 2);
            }
        }
    }

    /**
     * Fills the area with tiled hudSprites[28] when menuIcons is set, or with white otherwise.
     * checked adds a top strip of hudSprites[29]. The clip is restored to the full screen
     * afterwards.
     */
    private void drawPanel(Graphics g, int x, int y, int width, int height, boolean checked, boolean menuIcons) {
        g.setClip(x, y, width, height);
        if (menuIcons) {
            for (int j = 0; j < height; j += this.hudSprites[28].getHeight()) {
                for (int i = 0; i < width; i += this.hudSprites[28].getWidth()) {
                    this.hudSprites[28].drawAt(x + i, y + j);
                }
            }
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, width, height);
        }
        if (checked) {
            for (int i = 0; i < width; i += this.hudSprites[29].getWidth()) {
                this.hudSprites[29].drawAt(x + i, y);
            }
        }
        g.setClip(0, 0, MainCanvas.screenWidth(), MainCanvas.screenHeight());
    }

    /**
     * Paints white below y 50 with a strip of hudSprites[29] at animation 2, then a solid band
     * over the top 50 pixels. The sprite's previous animation is restored afterwards, since state
     * 1 sets it per category.
     */
    public final void paintHeader(Graphics g) {
        int width = MainCanvas.screenWidth();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 50, width, MainCanvas.screenHeight());
        int savedAnimation = this.hudSprites[29].getAnimation();
        this.hudSprites[29].setAnimation(2);
        for (int i = 0; i < width; i += this.hudSprites[29].getWidth()) {
            this.hudSprites[29].drawAt(i, 50);
        }
        this.hudSprites[29].setAnimation(savedAnimation);
        g.setColor(184, 202, 255);
        g.fillRect(0, 0, width, 50);
    }

    /**
     * Tiles hudSprites[26] across the title width between the end caps [25] and [27], then draws
     * the name centred. Text may wrap to the title width plus one and a half cap widths.
     */
    public final void drawTitle(Graphics g, int y, String name) {
        g.setClip(this.titleX, 0, this.titleWidth, MainCanvas.screenHeight() >> 2);
        int tileWidth = this.hudSprites[26].getWidth();
        for (int x = 0; x < this.titleWidth; x += tileWidth) {
            this.hudSprites[26].drawAt(this.titleX + x, y);
        }
        g.setClip(0, 0, MainCanvas.screenWidth(), MainCanvas.screenHeight());
        this.hudSprites[25].drawAt(this.titleX, y);
        this.hudSprites[27].drawAt(this.titleX + this.titleWidth, y);
        Sound.titleFont.drawWrapped(g, name, MainCanvas.screenWidth() >> 1, y, 17, this.titleWidth + this.hudSprites[25].getWidth() * 3 / 2);
    }

    /**
     * Draws a framed label at x, or centred on x, sized to width or to the text width. The frame
     * is tiled from Constants.sprites 2 to 9, and the box is filled white, or with the highlight
     * colour when highlighted.
     */
    public static void drawLabel(Graphics g, String s, int x, int y, int width, boolean centered, boolean selected, boolean highlighted) {
        int dh = Session.mainFont.getHeight() >> 1;
        int dy = y;
        int dx = width > 0 ? width : Session.mainFont.stringWidth(s);
        int sx = x;
        if (centered) {
            sx -= dx >> 1;
        }
        // The top edge stops short of the right corner by that corner's x offset, so the two do
        // not overlap.
        g.setClip(sx, 0, dx - Constants.sprites[9].getOffsetX(), MainCanvas.screenHeight());
        for (int i = 0; i < dx - Constants.sprites[9].getOffsetX(); i += Constants.sprites[7].getWidth()) {
            Constants.sprites[7].drawAt(sx + i, dy);
        }
        g.setClip(sx, 0, dx, MainCanvas.screenHeight());
        for (int i = 0; i < dx; i += Constants.sprites[2].getWidth()) {
            Constants.sprites[2].drawAt(sx + i, dy + dh);
        }
        g.setClip(0, dy, MainCanvas.screenWidth(), dh);
        for (int j = 0; j < dh; j += Constants.sprites[5].getHeight()) {
            Constants.sprites[5].drawAt(sx, dy + j);
            Constants.sprites[6].drawAt(sx + dx, dy + j);
        }
        g.setClip(0, 0, MainCanvas.screenWidth(), MainCanvas.screenHeight());
        Constants.sprites[8].drawAt(sx, dy);
        Constants.sprites[9].drawAt(sx + dx, dy);
        Constants.sprites[3].drawAt(sx, dy + dh);
        Constants.sprites[4].drawAt(sx + dx, dy + dh);
        if (highlighted) {
            g.setColor(16776960);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.fillRect(sx - 1, dy - 1, dx + 2, dh + 2);
        Session.mainFont.drawWrapped(g, s, sx + (dx >> 1) - 1, dy - (dh >> 1) - 1, 17, dx - 2);
        // Selected labels get side arrows that show animation 1 while their flash timer runs, as
        // set when the unit choice changes.
        if (selected) {
            if (LevelScreen.leftFlashTimer > 0) {
                Constants.sprites[0].setAnimation(1);
            } else {
                Constants.sprites[0].setAnimation(0);
            }
            if (LevelScreen.rightFlashTimer > 0) {
                Constants.sprites[1].setAnimation(1);
            } else {
                Constants.sprites[1].setAnimation(0);
            }
            Constants.sprites[0].drawAt(sx, dy + (dh >> 1));
            Constants.sprites[1].drawAt(sx + dx, dy + (dh >> 1));
        }
    }

    /**
     * Returns true while a dialog exists or the message box is active.
     */
    public final boolean isBusy() {
        if (this.dialog != null || this.messageBox != null && this.messageBox.isActive()) {
            return true;
        }
        return false;
    }

    /**
     * The star thresholds come from Config.starScores for the current chapter: index 0 for one
     * star, 1 for two and 2 for three. threeStarScore is used as a divisor for every percentage,
     * so it must not be 0.
     */
    private static int oneStarScore() {
        return Config.starScores[Constants.chapter][0];
    }

    private static int twoStarScore() {
        return Config.starScores[Constants.chapter][1];
    }

    private static int threeStarScore() {
        return Config.starScores[Constants.chapter][2];
    }

    static {
        EXIT_STEPS = 14;
    }
}
