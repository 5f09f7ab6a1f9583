/*
 * Runs one round of a tower-stacking game. A piece hangs from the scroller and is released to
 * fall. On landing it is scored by its horizontal offset from the block below, and a large offset
 * or a hit on a lower block knocks floors off. startGame resets all state for a game type and must
 * run before tick. tick advances physics, hit testing, camera and timers each frame and returns 0
 * once the round ends, otherwise -1, and paint draws the result. Floor history lives in 20-entry
 * ring buffers indexed by step modulo 20, and layoutBlocks places only the top five floors. World
 * units carry 8 fractional bits: (pixels << 8) / 15 converts screen pixels, and 887 is the height
 * of one floor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StackGame {
  /**
   * Computed once for the class; added to the camera height for the scroller base, and half of it
   * raises the starting camera.
   */
  private static int baseOffset = MathUtil.offset(0);
  
  /**
   * Round phase: 0 normal; 1 once the last target floor is due in game type 0; 2 after
   * finishRound. A placement in mode 4 returns it to 0.
   */
  private int mode;
  
  private int level;
  
  private int stepCount;
  
  private int score;
  
  /**
   * Current sway, swayRange * wind >> 16 while wind blows; in mode 2 it relaxes by one unit per
   * tick toward 0.
   */
  private int sway;
  
  /**
   * Recomputed by changeCount from the floor count and the absolute accumulated offset.
   */
  private int swayRange = 0;
  
  /**
   * Wind clock in ms, wrapped at 2560.
   */
  private int phase;
  
  /**
   * Power-up countdown in ms; while positive the wind values are frozen and visible blocks are
   * drawn without rotation.
   */
  private int powerTimer;
  
  /**
   * Step index of the lowest visible floor, max(0, stepCount - 5).
   */
  private int firstIndex;
  
  /**
   * Slot of the top visible block, min(4, stepCount - 1); -1 with an empty stack.
   */
  private int topIndex;
  
  /**
   * Summed offsets of floors that have scrolled below the visible five; layoutBlocks starts its x
   * sum here.
   */
  private int trailX = 0;
  
  /**
   * Block slot where the hit-test walk starts; the walk moves it downward and can leave it at -1.
   */
  private int focusIndex;
  
  /**
   * Ring buffer of each floor's landing offset; perfect landings store 0.
   */
  private int[] stepDeltas;
  
  private int[] stepTypes;
  
  private int[] stepPowerUps;
  
  private short[] recordX;
  
  /**
   * Horizontal shift applied to the whole visible stack, derived from wind and swayRange.
   */
  private int tilt;
  
  /**
   * Running sum of non-perfect landing offsets; removing a floor takes its offset back out. Feeds
   * swayRange.
   */
  private int accum = 0;
  
  private int targetCount;
  
  private int attempts;
  
  /**
   * Slot 0 is the player's piece; slots 1 to 4 carry floors knocked off the stack.
   */
  private Obstacle[] pieces;
  
  /**
   * Up to five visible floors, slot 0 lowest; positions are rebuilt every tick by layoutBlocks.
   */
  private Obstacle[] blocks;
  
  /**
   * Consecutive perfect landings; reset by any other landing and reported to Stats.
   */
  private int hits;
  
  /**
   * Set by the first release; the time limit only counts down after it.
   */
  private boolean released;
  
  private int centerX;
  
  private int baseY;
  
  private int reserved;
  
  private int cameraY;
  
  private int targetCameraY;
  
  /**
   * Time the camera's current move began; moveCamera interpolates from it.
   */
  private int lastMoveTick;
  
  /**
   * Screen-shake time in ms; tick jitters the drawing origin while it is positive.
   */
  private int shakeTime;
  
  private int gameType;
  
  private int lives;
  
  private Hud overlay;
  
  private int elapsed;
  
  /**
   * Landing time of the newest floor, which drives its wobble in layoutBlocks.
   */
  private int lastMarkTick;
  
  private int bonusScore;
  
  private boolean landed;
  
  /**
   * 0 to 100, grows with average visible offset and stack height; weights the wind drift.
   */
  private int pressure;
  
  private int lastWobble;
  
  /**
   * Start time of the current fall, flight or climb; the fall parabola and detach delays are
   * measured from it.
   */
  private int lastStartTick;
  
  private static boolean enabled = false;
  
  /**
   * Pending result for tick to return: -1 none, 0 round over.
   */
  private int outcome;
  
  private Backdrop camera;
  
  private Scroller scroller;
  
  private Effects effects;
  
  private ToonActor[] particles;
  
  /**
   * Remaining time in ms; 0 means no limit.
   */
  private int timeLimit;
  
  private BonusGame bonusGame;
  
  private Markers markers;
  
  private int coins;
  
  private int coinsSpent;
  
  private int wind;
  
  private static final int[] offsets = new int[] { 0, 150, 350, 550, 750 };
  
  /**
   * Per piece slot, ms after lastStartTick before a waiting piece (state 7) detaches from the
   * stack.
   */
  private int[] delays = new int[5];
  
  public static int sharedCoins;
  
  private int challengeIndex;
  
  private Scenery background;
  
  StackGame() {
    initObjects();
  }
  
  /**
   * Allocates fixed pools once: 50 particles, 5 flying pieces and 5 block slots, reused by every
   * game.
   */
  private void initObjects() {
    this.scroller = new Scroller();
    this.camera = new Backdrop();
    this.particles = new ToonActor[50];
    for (int i = 0; i < 50; i++)
      this.particles[i] = new ToonActor(); 
    this.pieces = new Obstacle[5];
    for (int i = 0; i < 5; i++)
      this.pieces[i] = new Obstacle(); 
    this.blocks = new Obstacle[5];
    for (int i = 0; i < 5; i++)
      this.blocks[i] = new Obstacle(); 
    this.recordX = new short[512];
    this.effects = new Effects();
    this.markers = new Markers();
    this.bonusGame = new BonusGame();
  }
  
  public final void paint(Graphics g) {
    this.camera.paint(g, this.centerX, this.baseY, this.cameraY);
    // Before the first floor, the background layer follows the piece's x and the camera height
    // through the first layer's parallax speed (per mille).
    if (this.stepCount == 0 && this.pieces[0] != null) {
      int px = this.centerX + (15 * this.pieces[0].getX() >> 8);
      int py = this.baseY - (15 * (-this.camera.getOriginY() + (this.camera.getOriginY() - this.cameraY) * Backdrop.layerSpeeds[0] / 1000) >> 8);
      this.background.setPosition(px, py - this.camera.getOffsetY());
    } 
    if (this.gameType == 2)
      this.bonusGame.paint(g, this.camera.getOffsetY(), this.centerX, this.baseY, this.cameraY); 
    if (this.overlay != null)
      this.overlay.paintBack(g, this.centerX, this.baseY, 0, this.cameraY, this.camera.getOffsetY()); 
    int i;
    // Only built floors are drawn, at most the five visible ones, each with its landing marker.
    for (i = 0; i < Math.min(this.stepCount, 5); i++) {
      this.blocks[i].paint(g, this.centerX, this.baseY, 0, this.cameraY, this.scroller);
      this.markers.paint(g, this.centerX, this.baseY, 0, this.cameraY, i);
    } 
    // The scroller is drawn in front of the pieces while the piece is held or going back up
    boolean holding = (this.pieces[0].getState() == 6 || this.pieces[0].getState() == 1 || this.pieces[0].getState() == 3);
    if (!holding)
      this.scroller.paint(g, this.centerX, this.baseY, 0, this.cameraY, holding, this.pieces[0]); 
    for (i = 0; i < 5; i++)
      this.pieces[i].paint(g, this.centerX, this.baseY, 0, this.cameraY, this.scroller); 
    this.markers.paintTop(g, this.centerX, 0);
    if (holding)
      this.scroller.paint(g, this.centerX, this.baseY, 0, this.cameraY, holding, this.pieces[0]); 
    for (i = 0; i < 50; i++)
      this.particles[i].render(g, this.centerX, this.baseY, 0, this.cameraY); 
    if (this.overlay != null)
      this.overlay.paintFront(g, this.centerX, this.baseY, 0, this.cameraY, this.camera.getOffsetY()); 
  }
  
  public final void paintEffects(Graphics g) {
    this.effects.paint(g);
  }
  
  public final int tick(int dt) {
    // Drawing origin is recomputed every tick, plus a small random jitter while the shake lasts.
    this.centerX = MainCanvas.screenWidth() >> 1;
    this.baseY = 17;
    if (this.shakeTime > 0) {
      this.centerX += MathUtil.random(4) - 2;
      this.baseY += MathUtil.random(4) - 2;
    } 
    this.elapsed += dt;
    moveCamera(dt);
    this.camera.update(dt);
    this.scroller.update(this.pieces[0], dt);
    int moving = 0;
    this.landed = false;
    // Piece states as used here: 1 hanging, 2 falling after release, 3 climbing back, 4 at rest, 5
    // flying off, 6 held at the top, 7 waiting to detach. Leaving the block skips the respawn
    // check at its end.
    scan: {
      for (int i = 0; i < 5; i++) {
        if (this.pieces[i] != null) {
          int ps = this.pieces[i].getState();
          // A hanging or held player piece freezes everything, including the respawn check.
          if (ps == 1 || ps == 6)
            break scan; 
          // Climbing speed grows with time since lastStartTick; within 512 of the scroller top the
          // piece is held again (state 6) unless the round is over.
          if (ps == 3) {
            this.pieces[i].setY(this.pieces[i].getY() + (15 * (this.elapsed - this.lastStartTick) >> 8));
            if (this.pieces[i].getY() >= this.scroller.getTopY() - 512 && this.mode != 2) {
              this.pieces[0].setState(6);
              this.scroller.setAngle(0);
              this.focusIndex = Math.min(4, this.stepCount - 1);
              this.scroller.setMode(1);
            } 
            this.scroller.setPosition(this.pieces[0].getX(), this.pieces[0].getY());
            break scan;
          } 
          if (ps == 7) {
            // After this slot's delay, the waiting piece copies the current top block's position
            // and pose, starts flying and removes that floor. topIndex drops, so the next waiting
            // slot takes the floor below; for example, slot 1 leaves at 150 ms and slot 2 at 350
            // ms.
            if (this.lastStartTick + this.delays[i] < this.elapsed) {
              this.pieces[i].setPosition(this.blocks[this.topIndex].getX(), this.blocks[this.topIndex].getY());
              this.pieces[i].setState(5);
              this.pieces[i].setPowerUp(this.blocks[this.topIndex].getPowerUp());
              this.pieces[i].setStartY(this.pieces[i].getY());
              this.pieces[i].setRotation(this.blocks[this.topIndex].getRotation());
              changeCount(-1);
            } 
            moving = 1;
          } else if (ps == 2 || ps == 5) {
            // k is the time since the fall or launch started; rotation eases toward its target in
            // steps of k/5000 of the gap, and 999 means rotation is left untouched.
            int k = this.elapsed - this.lastStartTick;
            int curRotation = this.pieces[i].getRotation();
            int goalRotation = this.pieces[i].getTargetRotation();
            if (curRotation < goalRotation && curRotation != 999) {
              this.pieces[i].setRotation(Math.min(goalRotation, curRotation + k * (goalRotation - curRotation) / 5000));
            } else if (curRotation > goalRotation && curRotation != 999) {
              this.pieces[i].setRotation(Math.max(goalRotation, curRotation - k * (curRotation - goalRotation) / 5000));
            } 
            int lastY = this.pieces[i].getY();
            // Height follows a parabola in time: startY + velY*k/887 - k²/100. For example, velY
            // 50 and k 100 give startY + 5 - 100, so startY - 95. The drop per tick is capped at
            // 665.
            this.pieces[i].setY(this.pieces[i].getStartY() + this.pieces[i].getVelY() * k / 887 - k * k / 100);
            if (this.pieces[i].getY() < lastY - 665)
              this.pieces[i].setY(lastY - 665); 
            this.pieces[i].setX(this.pieces[i].getX() + this.pieces[i].getVelX() * dt / 256);
            // More than 1.5 screen heights below the camera the piece stops; a released player
            // piece lost this way costs a life and marks the tick as landed.
            if (this.pieces[i].getY() < this.cameraY - ((MainCanvas.screenHeight() << 8) / 15) * 3 / 2) {
              this.pieces[i].setState(4);
              if (ps == 2) {
                this.effects.stop();
                loseLife(1);
                this.landed = true;
              } 
            } 
            if (ps == 2) {
              int placed = 0;
              hitTest: {
                int stackIndex = -1;
                if (this.stepCount != 0) {
                  // Walk down the visible stack to find the lowest block the piece overlaps
                  int dx = this.pieces[0].getX();
                  int dy = this.pieces[0].getY();
                  if (this.focusIndex == -1)
                    this.focusIndex = 0; 
                  do {
                    Obstacle block = this.blocks[this.focusIndex];
                    int top = block.getY() - 85;
                    if (dy < top) {
                      this.focusIndex = Math.max(0, this.focusIndex - 1);
                      block = this.blocks[this.focusIndex];
                      top = block.getY() - 85;
                    } 
                    // Overlap means the piece lies within 887 of the block's x and of its top (y -
                    // 85) on both axes; the first miss ends the walk, so stackIndex is the lowest
                    // block of the overlapping run.
                    if (dy >= top + 887 || dy <= top - 887 || dx >= block.getX() + 887 || dx <= block.getX() - 887)
                      break; 
                    stackIndex = this.focusIndex;
                    this.focusIndex--;
                  } while (this.focusIndex >= 0);
                } else {
                  // With no floors the piece lands once it is within 887 of the ground; slot 1 is
                  // then only a placeholder for the offset.
                  if (this.pieces[0].getY() - 887 >= this.camera.getGroundY())
                    break hitTest; 
                  stackIndex = 1;
                } 
                // In mode 1, unless the walk started at or found slot 4, the piece climbs back up
                // and a life is lost.
                if (this.mode == 1 && this.focusIndex != 4 && stackIndex != 4) {
                  this.pieces[0].setState(3);
                  loseLife(1);
                } else if (stackIndex != -1) {
                  this.lastStartTick = this.elapsed;
                  int offset = this.pieces[0].getX() - this.blocks[stackIndex].getX();
                  int delta = Math.abs(offset);
                  // First floor: no scoring; its x seeds trailX and accum and the screen shakes
                  // for 600 ms.
                  if (this.stepCount == 0) {
                    switch (this.pieces[0].getKind()) {
                      case 2:
                        this.effects.trigger(this.gameType, this.mode, this.stepCount);
                        break;
                    } 
                    this.lastMarkTick = this.elapsed;
                    this.shakeTime = 600;
                    int pieceX = this.pieces[0].getX();
                    this.pieces[0].setState(4);
                    this.pieces[0].setRotation(0);
                    this.trailX = pieceX;
                    this.accum = pieceX;
                    this.recordX[0] = (short)pieceX;
                    this.stepTypes[0] = this.pieces[0].getType();
                    this.stepPowerUps[0] = this.pieces[0].getPowerUp();
                    changeCount(1);
                    placed = 1;
                  } else if (stackIndex != Math.min(4, this.stepCount - 1)) {
                    this.hits = 0;
                    int side = offset / delta;
                    launchSprites(-side, Math.min(4, this.stepCount - 1) - stackIndex + 1);
                    this.effects.stop();
                    this.pieces[0].setState(5);
                    this.pieces[0].setVelocity(side * 250, 50);
                    this.pieces[0].setStartY(this.pieces[0].getY());
                    this.pieces[0].setTargetRotation(-side * 45);
                    this.lastStartTick = this.elapsed;
                    placed = 1;
                  } else {
                    // Within ±443 of the block the piece sticks; further out it falls.
                    if (offset <= 443 && offset >= -443) {
                      boolean canBePerfect = (delta < Config.perfectRange[this.level]);
                      if (this.pieces[0].hasPowerUp()) {
                        int type;
                        // Power-ups: 27 gives 50 points, 25 an extra life, 24 a 7000 ms timer, 26
                        // an effect trigger. Each is marked with kind type - 21, so 24 gives 3 and
                        // 27 gives 6.
                        if ((type = this.pieces[0].getPowerUp()) == 27) {
                          rewardStep(50, this.stepCount, false);
                        } else if (type == 25) {
                          this.lives++;
                        } else if (type == 24) {
                          this.powerTimer = 7000;
                        } else if (type == 26) {
                          this.effects.trigger(this.gameType, this.mode, this.stepCount);
                        } 
                        setPowerUpType(type);
                        this.markers.add(this.blocks[this.focusIndex + 1].getX(), this.blocks[this.focusIndex + 1].getY(), type + 3 - 24, this.focusIndex + 1, 0);
                      } 
                      switch (this.pieces[0].getKind()) {
                        case 2:
                          this.effects.trigger(this.gameType, this.mode, this.stepCount);
                          break;
                        case 7:
                          if (canBePerfect)
                            this.bonusScore++; 
                          break;
                        case 8:
                          if (canBePerfect)
                            this.bonusScore += 3; 
                          break;
                      } 
                      this.pieces[0].setState(4);
                      this.lastMarkTick = this.elapsed;
                      // A perfect landing is treated as exact: its offset leaves accum and the
                      // stored delta is 0, so the tower does not drift.
                      this.accum += offset;
                      if (canBePerfect) {
                        this.accum -= offset;
                        if (this.stepCount > 0)
                          this.markers.add(this.blocks[this.focusIndex + 1].getX(), this.blocks[this.focusIndex + 1].getY(), 1, this.focusIndex + 1, 0); 
                        this.hits++;
                        Stats.getInstance().report(1, this.hits);
                        // Game type 2 adds a second per perfect landing while a limit runs, with a
                        // +1 marker unless this floor reaches the next overlay milestone.
                        if (this.gameType == 2 && this.timeLimit >= 0) {
                          this.timeLimit += 1000;
                          if (this.overlay == null || this.stepCount + 1 < Config.milestones[1][this.overlay.getStage()])
                            this.markers.add(this.blocks[this.focusIndex + 1].getX(), this.blocks[this.focusIndex + 1].getY() + 443, 2, -1, 10001); 
                        } 
                        if (this.gameType != 2)
                          Sound.play(1); 
                        this.stepDeltas[this.stepCount % 20] = 0;
                        this.stepTypes[this.stepCount % 20] = this.pieces[0].getType();
                        this.stepPowerUps[this.stepCount % 20] = this.pieces[0].getPowerUp();
                        this.effects.trigger(this.gameType, this.mode, this.stepCount);
                        // On level 2, rewards go to bonusScore instead of score.
                        if (this.level == 2) {
                          this.bonusScore += Obstacle.typeData[this.pieces[0].getType()][4];
                        } else {
                          rewardStep(Obstacle.typeData[this.pieces[0].getType()][4], this.stepCount, false);
                        } 
                      } else {
                        this.markers.add(this.blocks[this.focusIndex + 1].getX(), this.blocks[this.focusIndex + 1].getY(), 0, this.focusIndex + 1, 0);
                        this.effects.onMiss();
                        this.hits = 0;
                        this.stepDeltas[this.stepCount % 20] = offset;
                        this.stepTypes[this.stepCount % 20] = this.pieces[0].getType();
                        this.stepPowerUps[this.stepCount % 20] = this.pieces[0].getPowerUp();
                        // Grade multiplier: 1 plain, 2 good, 3 great; the bonus is
                        // reward2*grade/6, e.g. reward2 12 at great gives 6.
                        int grade = 1;
                        if (delta < Config.greatRange[this.level]) {
                          grade = 3;
                        } else if (delta < Config.goodRange[this.level]) {
                          grade = 2;
                        } 
                        int reward1 = Obstacle.typeData[this.pieces[0].getType()][3];
                        int reward2 = Obstacle.typeData[this.pieces[0].getType()][4];
                        if (this.level == 2) {
                          this.bonusScore += reward1 + reward2 * grade / 6;
                        } else {
                          rewardStep(reward1 + reward2 * grade / 6, this.stepCount, false);
                        } 
                      } 
                      changeCount(1);
                      if (this.mode == 1)
                        this.effects.stop(); 
                      placed = 1;
                    } else {
                      this.effects.stop();
                      this.hits = 0;
                      if (this.mode == 1) {
                        this.pieces[0].setState(3);
                        loseLife(1);
                      } else {
                        this.pieces[0].setState(5);
                        int side = offset / Math.abs(offset);
                        launchSprites(side, -1);
                        this.pieces[0].setVelocity(side * 250, 50);
                        this.pieces[0].setStartY(this.pieces[0].getY());
                        this.pieces[0].setTargetRotation(side * 45);
                        this.lastStartTick = this.elapsed;
                      } 
                    } 
                  } 
                } 
              } 
              if (placed != 0) {
                // After a placement: mode 4 returns to normal. Reaching targetCount - 1 in game
                // type 0 switches to mode 1 and holds a fresh piece at the top. A placement in
                // mode 1 ends the round.
                if (this.mode == 4) {
                  this.mode = 0;
                } else if (this.stepCount == this.targetCount - 1 && this.gameType == 0 && this.mode != 1) {
                  this.mode = 1;
                  this.effects.stop();
                  this.pieces[0].setY(this.scroller.getTopY());
                  this.pieces[0].setState(6);
                  this.pieces[0].prepare(this.gameType, this.level, this.stepCount, this.score, this.effects.getPoints());
                  this.scroller.setAngle(0);
                  this.scroller.setMode(1);
                  this.scroller.update(this.pieces[0], 1);
                  this.focusIndex = Math.min(4, this.stepCount - 1);
                } else if (this.mode == 1) {
                  finishRound();
                } 
              } 
            } 
            moving = 1;
          } 
        } 
      } 
      // Once piece 0 has rested 400 ms (100 ms in game type 2) with nothing else moving, a new
      // piece hangs from the scroller. With no lives left the level ends instead of continuing
      // play.
      int restDelay = (this.gameType == 2) ? 100 : 400;
      if (this.pieces[0].getState() == 4 && this.lastStartTick < this.elapsed - restDelay && moving == 0) {
        this.scroller.setAngle(2464);
        if (this.mode != 2) {
          this.pieces[0].setState(1);
          this.pieces[0].setX(this.scroller.getX());
          this.pieces[0].setY(this.scroller.getY());
          this.pieces[0].setAngle(this.scroller.getAngle());
          this.pieces[0].setVelocity(0, 0);
          this.pieces[0].prepare(this.gameType, this.level, this.stepCount, this.score, this.effects.getPoints());
          this.attempts++;
          if (this.lives <= 0) {
            finishLevel(true);
            this.outcome = 0;
          } 
          this.focusIndex = Math.max(0, Math.min(4, this.stepCount - 1));
        } 
      } 
    } 
    // When the power timer runs out, the tower power-up is cleared; while it runs, wind, sway and
    // tilt keep their last values.
    if (this.powerTimer > 0) {
      this.powerTimer -= dt;
      if (this.powerTimer <= 0)
        setPowerUpType(-1); 
    } else {
      this.wind = 0;
      if (this.mode == 2) {
        if (this.sway > 0) {
          this.sway--;
        } else if (this.sway < 0) {
          this.sway++;
        } 
      } else {
        // Phase wraps at 2560, so phase/10 spans 0..255 as the sine angle; the wind is the sine
        // taken to 10 bits.
        this.phase = (this.phase + dt) % 2560;
        this.wind = MathUtil.sin(this.phase / 10) >> 6;
        this.sway = this.swayRange * this.wind >> 16;
      } 
      // The lowest four floors ignore the wind.
      if (this.stepCount <= 4)
        this.wind = 0; 
      // For example, wind 512 and swayRange 10 give tilt -51.
      this.tilt = -(this.wind * this.swayRange) / 100;
    } 
    layoutBlocks();
    if (this.stepCount == 0 && this.pieces[0] != null && this.pieces[0].getState() != 1)
      this.background.update(dt); 
    this.markers.update(dt);
    this.effects.update(dt);
    int pending;
    // Points released by effects are credited as a good step at the top floor.
    if ((pending = this.effects.pollCount()) > 0)
      rewardStep(pending, this.stepCount - 1, true); 
    if (this.overlay != null)
      this.overlay.update(dt); 
    for (int i = 0; i < 5; i++)
      this.pieces[i].update(dt); 
    for (int i = 0; i < Math.min(this.stepCount, 5); i++)
      this.blocks[i].update(dt); 
    for (int i = 0; i < 50; i++)
      this.particles[i].update(dt, this.stepCount, this.blocks); 
    // The clock starts only after the first release and pauses once the challenge goal is met;
    // reaching 0 ends the level.
    if (this.timeLimit > 0 && this.released) {
      if (!isGoalReached())
        this.timeLimit -= dt; 
      if (this.timeLimit <= 0) {
        finishLevel(true);
        this.outcome = 0;
      } 
    } 
    if (this.gameType == 2 && this.stepCount > 0)
      this.bonusGame.time += dt; 
    // The outcome is handed out once and cleared, so each end is reported by a single tick; on 0
    // the player piece goes idle.
    int result = this.outcome;
    this.outcome = -1;
    if (result == 0) {
      this.pieces[0].setState(0);
      this.effects.stop();
    } 
    return result;
  }
  
  /**
   * Resets every per-game field, then sets up the chosen game type (0 level, 1 continuing run, 2
   * timed bonus, 5 challenge), hangs the first piece and runs tick(0) so positions are laid out
   * before the first paint.
   */
  public final void startGame(int type, int selectedLevel, int goal) {
    this.centerX = MainCanvas.screenWidth() >> 1;
    this.baseY = 17;
    Stats.getInstance().reset();
    Session.started = true;
    Sound.play(3);
    if (this.background == null)
      this.background = LayerFactory.create(589890); 
    this.background.setFrame(0);
    int i;
    for (i = 0; i < 50; i++)
      this.particles[i].setState(0); 
    for (i = 0; i < 5; i++)
      this.pieces[i].setState(0); 
    for (i = 0; i < 5; i++) {
      this.blocks[i].setState(0);
      this.blocks[i].reset();
    } 
    this.camera.reset();
    this.gameType = type;
    this.lives = 3;
    this.released = false;
    this.elapsed = 0;
    this.lastMarkTick = this.elapsed - 100;
    this.pressure = 0;
    this.bonusScore = 0;
    this.outcome = -1;
    this.mode = 0;
    this.stepCount = 0;
    this.trailX = this.tilt = this.accum = 0;
    this.focusIndex = 1;
    this.attempts = 0;
    this.powerTimer = 0;
    this.score = 0;
    this.coinsSpent = 0;
    this.hits = 0;
    this.stepDeltas = new int[20];
    this.stepTypes = new int[20];
    this.stepPowerUps = new int[20];
    this.markers.reset();
    this.reserved = 0;
    // stepCount is 0 here, so the camera starts a screen height plus 443 plus half baseOffset up,
    // the same height changeCount uses for one floor or none.
    this.cameraY = ((MainCanvas.screenHeight() << 8) / 15);
    if (this.stepCount == 0) {
      this.cameraY += 443;
      this.cameraY += baseOffset / 2;
    } 
    this.targetCameraY = this.cameraY;
    this.shakeTime = 0;
    this.camera.setCameraY(this.cameraY);
    moveCamera(0);
    this.level = selectedLevel;
    this.scroller.init(this.cameraY + baseOffset, this.level);
    this.effects.reset();
    this.timeLimit = 0;
    switch (this.gameType) {
      case 0:
        GameState.getInstance().set(9, 0);
        this.targetCount = Config.levelTargets[this.level];
        this.coins = GameState.getInstance().get(36 + Constants.selection);
        this.overlay = null;
        break;
      case 1: {
        this.coins = 1;
        GameState state = GameState.getInstance();
        // A saved run (slot 1 > 0) restores deltas from slots 15 to 34 plus accum, trailX, wind,
        // lives, score and coins. Two changeCount calls lift the stack to the saved milestone: the
        // first resets the camera target, and the second adds 887 per remaining floor.
        if ((i = state.get(1)) > 0) {
          for (int k = 0; k < this.stepDeltas.length; k++)
            this.stepDeltas[k] = state.get(k + 15); 
          this.accum = state.get(13);
          this.trailX = state.get(14);
          this.wind = state.get(2);
          this.lives = state.get(10);
          this.score = state.get(11);
          this.coins = state.get(12);
          changeCount(1);
          changeCount(Config.milestones[0][i - 1] - 1);
          this.focusIndex = Math.max(0, Math.min(4, this.stepCount - 1));
        } 
        this.overlay = new Hud(0);
        this.overlay.advance(this.gameType, this.stepCount);
        this.overlay.setProgress(this.lives, this.score, this.coins, this.wind, this.trailX, this.accum, this.stepDeltas);
        break;
      }
      case 2:
        this.coins = 0;
        this.bonusGame.reset();
        this.timeLimit = 30000;
        this.overlay = new Hud(1);
        break;
      // A challenge prebuilds floors with offsets alternating ±443, and slot 0 is then zeroed. For
      // 3 floors, slots 0 to 2 end as 0, -443 and 0.
      case 5:
        this.challengeIndex = goal;
        this.coins = 0;
        this.timeLimit = Config.challenges[this.challengeIndex][1] * 1000;
        i = Config.challenges[this.challengeIndex][4];
        this.accum = 1500;
        if (i > 0) {
          changeCount(1);
          int side = 1;
          for (int k = 0; k < i - 1; k++) {
            this.stepDeltas[k % 20] = side * 443;
            changeCount(1);
            side = -side;
          } 
          this.stepDeltas[0] = 0;
          this.focusIndex = Math.max(0, Math.min(4, this.stepCount - 1));
        } 
        GameState.getInstance().set(3, getResult());
        this.overlay = null;
        break;
    } 
    sharedCoins = this.coins;
    this.pieces[0].setState(1);
    this.pieces[0].prepare(this.gameType, this.level, this.stepCount, this.score, this.effects.getPoints());
    this.scroller.configure(this.gameType, this.level, this.stepCount, this.targetCount);
    tick(0);
  }
  
  /**
   * Acts only on a hanging piece or a held one that is ready. The start height removes the hanging
   * arm: the sprite height projected by the scroller angle, converted from pixels to world units.
   */
  public final void release() {
    if (this.pieces[0] != null && (this.pieces[0].getState() == 1 || (this.pieces[0].getState() == 6 && this.pieces[0].isReady()))) {
      this.released = true;
      this.lastStartTick = this.elapsed;
      this.pieces[0].setState(2);
      int ox = -this.scroller.sprite.getFrame(0).getHeight() * MathUtil.sin(this.scroller.getAngle()) >> 10;
      this.pieces[0].setStartY(this.scroller.getY() - (ox << 8) / 15);
      this.pieces[0].setTargetRotation(0);
    } 
  }
  
  /**
   * Stores the piece's result in slot 9 and sets the outcome so the next tick returns 0.
   */
  private void finishRound() {
    GameState.getInstance().set(9, this.pieces[0].getResultValue());
    this.mode = 2;
    this.outcome = 0;
    this.lastStartTick = this.elapsed;
  }
  
  /**
   * Adds or removes floors and recomputes everything derived from the count. A removed floor costs
   * 4, 3, 2 or 1 points by how close its stored offset was to perfect.
   */
  private void changeCount(int delta) {
    if (delta < 0) {
      int d;
      if ((d = Math.abs(this.stepDeltas[(this.stepCount - 1) % 20])) < Config.perfectRange[this.level]) {
        rewardStep(-4, -1, false);
      } else if (d < Config.greatRange[this.level]) {
        rewardStep(-3, -1, false);
      } else if (d < Config.goodRange[this.level]) {
        rewardStep(-2, -1, false);
      } else {
        rewardStep(-1, -1, false);
      } 
    } 
    // A new floor past the fifth moves the lowest visible offset into trailX before firstIndex
    // advances. A removal takes the top offset out of accum, and afterwards the floor that returns
    // to view is taken back out of trailX.
    if (delta > 0 && this.stepCount > 4) {
      this.trailX += this.stepDeltas[this.firstIndex % 20];
    } else if (delta < 0) {
      this.accum -= this.stepDeltas[(this.stepCount - 1) % 20];
    } 
    this.stepCount += delta;
    if (this.gameType == 2)
      this.bonusGame.addSteps(delta); 
    if (this.gameType == 1) {
      Stats.getInstance().report(3, this.stepCount);
      if (this.coinsSpent == 0)
        Stats.getInstance().report(7, this.stepCount); 
    } 
    if (this.overlay != null && this.overlay.advance(this.gameType, this.stepCount)) {
      if (this.gameType == 1) {
        this.markers.add(this.blocks[this.focusIndex + 1].getX(), this.blocks[this.focusIndex + 1].getY() + 443, 2, -1, 20001);
        this.coins++;
        this.overlay.setProgress(this.lives, this.score, this.coins, this.wind, this.trailX, this.accum, this.stepDeltas);
      } else if (this.gameType == 2) {
        this.markers.add(this.blocks[this.focusIndex + 1].getX(), this.blocks[this.focusIndex + 1].getY() + 443, 2, -1, 10012);
        this.timeLimit += 12000;
      } 
    } 
    this.firstIndex = Math.max(0, this.stepCount - 5);
    this.topIndex = Math.min(4, this.stepCount - 1);
    if (delta < 0)
      this.trailX -= this.stepDeltas[this.firstIndex % 20]; 
    this.pressure = 0;
    // Pressure is the summed visible offsets divided by 5, scaled by stepCount/20 and capped at
    // 100. Five offsets of 100 with 10 floors give 100, then 10*100/20 = 50.
    for (int i = this.firstIndex; i < this.stepCount; i++)
      this.pressure += Math.abs(this.stepDeltas[i % 20]); 
    this.pressure /= 5;
    this.pressure = Math.min(this.stepCount * this.pressure / 20, 100);
    // With s = stepCount/2 + |accum|/20, swayRange = min(s, stepCount*s/6). For example, 4 floors
    // and accum 200 give s 12 and swayRange 8; from 6 floors on it equals s.
    this.swayRange = Math.min(this.stepCount / 2 + Math.abs(this.accum) / 20, this.stepCount * (this.stepCount / 2 + Math.abs(this.accum) / 20) / 6);
    this.scroller.configure(this.gameType, this.level, this.stepCount, this.targetCount);
    // Outside modes 1 and 4 the camera target moves 887 per floor, and with one floor or none it
    // returns to the start height.
    if (this.mode != 1 && this.mode != 4) {
      this.lastMoveTick = this.elapsed;
      if (this.stepCount > 1) {
        this.targetCameraY += delta * 887;
      } else {
        this.targetCameraY = ((MainCanvas.screenHeight() << 8) / 15);
        this.targetCameraY += 443;
        this.targetCameraY += baseOffset / 2;
      } 
    } 
    checkFinished();
  }
  
  /**
   * Rebuilds the visible floors from the ring buffers each tick. x sums trailX + tilt, each
   * floor's offset and 11 times its lean. y starts at the ground plus 887 per hidden floor, then
   * each floor sits 802 above the last plus its lean.
   */
  private void layoutBlocks() {
    int slot = 0;
    int totalPixels = this.trailX + this.tilt;
    int first = Math.max(0, this.stepCount - 5);
    int totalY = first * 887 + this.camera.getGroundY();
    int drift = 0;
    for (int k = first; k < this.stepCount; k++) {
      int v = this.stepDeltas[k % 20];
      this.blocks[slot].setType(this.stepTypes[k % 20]);
      this.blocks[slot].setPowerUp(this.stepPowerUps[k % 20]);
      // Drift adds each floor's term and then halves the total, so a lower floor's influence
      // halves per floor. Offsets leaning one way (v < 0 with positive wind, v > 0 otherwise)
      // count fully; the rest count half.
      drift = ((this.wind > 0) ? ((v < 0) ? (drift + this.pressure * v * this.wind) : (drift + -(this.pressure * v * this.wind) / 2)) : ((v > 0) ? (drift - this.pressure * v * this.wind) : (drift + this.pressure * v * this.wind / 2))) / 2;
      int driftY = drift / 30500;
      int wobble = 0;
      // The newest block wobbles briefly after it lands
      if (k == this.stepCount - 1 && k != this.targetCount - 1) {
        int t = this.elapsed - this.lastMarkTick;
        if (t < 100) {
          wobble = v / 36 + t * v / 3600;
        } else if (t < 500) {
          wobble = v / 36 + (400 - (t - 100)) * v / 14400;
          this.lastWobble = wobble;
        } else if (t < 800) {
          wobble = this.lastWobble - this.lastWobble * (t - 500) / 300;
        } 
      } 
      int rotation = (wobble << 8) + driftY;
      int px = rotation >> 8;
      // Lean raises or lowers the floor by three times its horizontal lean, with the sign set by
      // the wind direction.
      int py = (this.wind > 0) ? (px * 300 / 100) : (-px * 300 / 100);
      this.blocks[slot].setRotation(rotation);
      if (this.powerTimer > 0)
        this.blocks[slot].setRotation(0); 
      totalPixels += v + px * 1100 / 100;
      this.blocks[slot].setState(9);
      // Floors at or above the effect's start index are highlighted while the effect runs.
      this.blocks[slot].setHighlighted((this.effects.isActive() && k >= this.effects.getStartIndex()));
      this.blocks[slot].setX(totalPixels);
      this.blocks[slot].setY(totalY + py + 443 + 359);
      totalY = this.blocks[slot].getY();
      slot++;
    } 
  }
  
  /**
   * With cutIndexStack != -1 it knocks that many top floors (at most 4) off toward type; with -1
   * it drops floors that overhang too far.
   */
  private void launchSprites(int type, int cutIndexStack) {
    // Each knocked floor copies the current top block into a flying piece with no delay and
    // removes it. Lower slots get faster vertical and slower horizontal launches; for example, b 0
    // gives horizontal type*400 - 120 and vertical 170. With one floor left it costs a life and
    // stops.
    if (cutIndexStack != -1) {
      int i = this.topIndex;
      if (cutIndexStack > 4)
        cutIndexStack = 4; 
      for (byte b = 0; b < cutIndexStack; b++) {
        if (this.stepCount == 1) {
          loseLife(1);
          return;
        } 
        Obstacle sprite;
        (sprite = this.pieces[b + 1]).setTargetRotation(-type * 45);
        sprite.setVelocity(type * 400 - (4 - b) * 30, 50 + (4 - b) * 30);
        sprite.setState(5);
        Obstacle source = this.blocks[i];
        sprite.setPosition(source.getX(), source.getY());
        sprite.setType(source.getType());
        sprite.setStartY(source.getStartY());
        sprite.setRotation(source.getRotation());
        this.delays[b + 1] = 0;
        changeCount(-1);
        i--;
      } 
      // Unless the piece was already lost this tick, knocking floors off costs a life.
      if (!this.landed)
        loseLife(1); 
      return;
    } 
    int slot = 1;
    int k = Math.min(4, this.stepCount - 1);
    int delta;
    // Blocks that overhang the one below by more than a growing limit fall off
    for (int limit = 50; k > 0 && Math.abs(delta = this.blocks[k].getX() - this.blocks[k - 1].getX()) > limit; limit <<= 1, k--) {
      int side = delta / Math.abs(delta);
      Obstacle sprite;
      (sprite = this.pieces[slot]).setAngle(-side * 45);
      sprite.setVelocity(side * 400, 50);
      sprite.setState(7);
      sprite.setType(this.blocks[k].getType());
      this.delays[slot] = offsets[slot];
      if (this.level != 2 && this.gameType != 2)
        for (byte b = 0; b < 50; b++) {
          if (this.particles[b].getState() == 0) {
            this.particles[b].crashAt(0, this.blocks[k].getY());
            break;
          } 
        }  
      slot++;
    } 
    // Dropping overhangs costs a life unless the piece carries a power-up.
    if (this.pieces[0].getPowerUp() == -1)
      loseLife(1); 
  }
  
  /**
   * In mode 1 the delta is applied as is. Otherwise both gains and losses grow by stepCount/10:
   * with 25 floors, 6 gives +8 and -3 gives -5, and the score never goes below 0. Level 2 keeps no
   * score here.
   */
  private void rewardStep(int delta, int type, boolean lastGood) {
    if (this.level == 2)
      return; 
    this.effects.showScore(delta);
    if (this.mode == 1) {
      this.score += delta;
    } else if (delta > 0) {
      this.score += this.stepCount / 10 + delta;
    } else {
      this.score -= this.stepCount / 10 - delta;
      if (this.score < 0)
        this.score = 0; 
    } 
    if (this.gameType == 1) {
      if (this.stepCount < 50)
        Stats.getInstance().report(5, this.score); 
      if (this.stepCount < 100)
        Stats.getInstance().report(6, this.score); 
      Stats.getInstance().report(4, this.score);
    } 
    // A positive type spawns up to two particles (never more than delta) at block min(type - 1, 3
    // or 4).
    if (type > 0)
      for (int i = 0; i < Math.min(delta, 2); i++) {
        if (this.gameType != 2)
          for (int j = 0; j < 50; j++) {
            if (this.particles[j].getState() == 0) {
              this.particles[j].spawn(type, 0, this.blocks[Math.min((lastGood ? 3 : 4), type - 1)].getY());
              break;
            } 
          }  
      }  
    checkFinished();
  }
  
  /**
   * Also counts the shake timer down. The scroller base follows the camera except in modes 1 and
   * 4.
   */
  private void moveCamera(int dt) {
    this.shakeTime -= dt;
    if (this.cameraY < this.targetCameraY) {
      if (this.lastMoveTick == -1)
        this.lastMoveTick = this.elapsed; 
      // The camera stands one block height (887) short of the goal at lastMoveTick and reaches
      // it 500 ms later.
      this.cameraY = Math.min(this.targetCameraY, this.targetCameraY + (this.elapsed - this.lastMoveTick - 500) * 887 / 500);
      if (this.mode != 1 && this.mode != 4)
        this.scroller.setBaseY(this.cameraY + baseOffset); 
    } else if (this.cameraY > this.targetCameraY) {
      if (this.lastMoveTick == -1)
        this.lastMoveTick = this.elapsed; 
      this.cameraY = Math.max(this.targetCameraY, this.targetCameraY - (this.elapsed - this.lastMoveTick - 500) * 887 / 500);
      if (this.mode != 1 && this.mode != 4)
        this.scroller.setBaseY(this.cameraY + baseOffset); 
    } 
  }
  
  /**
   * A coin may be spent only while the piece hangs without a power-up, the stack is not empty, and
   * the stack is more than one floor short of any target.
   */
  public final boolean canDrop() {
    if (this.coins > 0 && this.stepCount != 0 && (this.targetCount <= 0 || this.stepCount < this.targetCount - 1) && !this.pieces[0].hasPowerUp() && this.pieces[0].getState() == 1)
      return true; 
    return false;
  }
  
  /**
   * The spent coin gives the hanging piece power-up 24, which also shields it from life loss.
   */
  public final void dropPiece() {
    if (canDrop()) {
      Sound.play(0);
      this.coinsSpent++;
      this.pieces[0].setPowerUp(24);
      this.coins--;
      Stats.getInstance().increment(2);
    } 
  }
  
  public final int getCoins() {
    return this.coins;
  }
  
  /**
   * Challenge and bonus games never lose lives, and neither does a piece carrying a power-up. In
   * mode 1 the last life ends the level at once.
   */
  private void loseLife(int x) {
    if (this.gameType == 5 || this.gameType == 2)
      return; 
    if (this.pieces[0].getPowerUp() != -1)
      return; 
    this.shakeTime = 900;
    if (this.gameType != 2)
      this.lives--; 
    if (this.mode == 1 && this.lives <= 0) {
      finishLevel(true);
      this.outcome = 0;
    } 
  }
  
  /**
   * Adds one perfect floor (offset 0); in game type 0, reaching the level target sets the score to
   * target × 6 and ends the round.
   */
  public final void fastForward(int dt) {
    if (this.stepCount == 0)
      return; 
    byte b = 0;
    while (b < 1) {
      this.stepDeltas[this.stepCount % 20] = 0;
      changeCount(1);
      b++;
    } 
    if (this.gameType == 0 && this.stepCount >= Config.levelTargets[this.level]) {
      this.score = Config.levelTargets[this.level] * 6;
      finishRound();
    } 
  }
  
  public final void startPowerTimer() {
    this.powerTimer = 7000;
  }
  
  /**
   * Game type 1 saves the overlay's run state to slots 10 to 12, and game type 2 saves the bonus
   * game.
   */
  public final void finishLevel(boolean check) {
    GameState gs = GameState.getInstance();
    if (this.gameType == 1) {
      gs.saveRun(this.overlay.getDeltas(), this.overlay.getBalance(), this.overlay.getStage(), this.overlay.getWind(), this.overlay.getTrail());
      gs.set(10, this.overlay.getLives());
      gs.set(11, this.overlay.getScore());
      gs.set(12, this.overlay.getCoins());
    } else if (this.gameType == 2) {
      this.bonusGame.save();
    } 
    if (check && this.gameType == 0)
      sharedCoins = this.coins; 
    Session.finished = true;
  }
  
  private void checkFinished() {
    if (isGoalReached())
      this.outcome = 0; 
  }
  
  /**
   * Only challenges have goals: column 2 a floor count, column 3 a score; zero or less means no
   * such goal.
   */
  private boolean isGoalReached() {
    int target;
    if (this.gameType == 5) {
      if ((target = getGoal(2)) > 0 && this.stepCount >= target)
        return true; 
      if ((target = getGoal(3)) > 0 && this.score >= target)
        return true; 
    } 
    return false;
  }
  
  public final int getGoal(int type) {
    if (this.gameType == 5)
      return Config.challenges[this.challengeIndex][type]; 
    return -1;
  }
  
  public final int getStepCount() {
    return this.stepCount;
  }
  
  public final int getScore() {
    return this.score;
  }
  
  /**
   * Level 2 of game type 0 reports effect points, other levels the score. Challenges report column
   * 8 when the goal is met, else column 9, for the selected challenge.
   */
  public final int getResult() {
    if (this.gameType == 0 && this.level == 2)
      return this.effects.getPoints(); 
    if (this.gameType == 0)
      return this.score; 
    if (this.gameType == 5) {
      if (isGoalReached())
        return Config.challenges[Session.challengeFor(Constants.selection)][8]; 
      return Config.challenges[Session.challengeFor(Constants.selection)][9];
    } 
    return -1;
  }
  
  public final int getBonusScore() {
    if (this.gameType == 0 && this.level == 2)
      return this.bonusScore; 
    return -1;
  }
  
  public final int getBonusType() {
    if (this.gameType == 1)
      return this.overlay.getStage(); 
    return -1;
  }
  
  public final int getGameType() {
    return this.gameType;
  }
  
  public final int getLevel() {
    return this.level;
  }
  
  public final int getLives() {
    return this.lives;
  }
  
  public final int getTimeLeft() {
    return this.timeLimit;
  }
  
  /**
   * Only clearing (-1) and power-up 24 change the visible blocks.
   */
  private void setPowerUpType(int powerUp) {
    if (powerUp == -1 || powerUp == 24) {
      for (int i = 0; i < Math.min(this.stepCount, 5); i++)
        this.blocks[i].setTowerPowerUp(powerUp); 
    } 
  }
  
  /**
   * Drops every reference, including the shared Obstacle cache; the instance cannot be used
   * afterwards.
   */
  public final void dispose() {
    Obstacle.cache = null;
    this.camera.dispose();
    this.camera = null;
    this.scroller = null;
    for (int i = 0; i < 50; i++)
      this.particles[i] = null; 
    this.particles = null;
    for (int i = 0; i < 5; i++)
      this.pieces[i] = null; 
    this.pieces = null;
    for (int i = 0; i < 5; i++)
      this.blocks[i] = null; 
    this.blocks = null;
    this.recordX = null;
    this.effects = null;
    this.markers = null;
    this.bonusGame = null;
    System.gc();
  }
  
  public final void addScore(int i) {
    this.score += 20;
  }
}
