/*
 * Runs a falling-tile puzzle screen: update() advances the clock, the pregame fly-away and, while
 * in GAME mode, the rising rows and the falling piece, and draw() paints the background effect,
 * frame bands, tiles, side panels, piece and score line. touch() maps each tap to a menu cell that
 * changes level, grid, language, speed, colors, sound, tile set or background, or starts, resumes
 * or returns to the menu. layout() derives every pixel position from the static screen size and
 * the loaded board's rows and columns, so it has to run again after each board.load. The static
 * gameState, screen sizes and paints are shared by every instance and read throughout.
 */
package peltatec.colorfall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

class GameView {
    /**
     * Read only once, when layout() first builds buttonSet; it is passed to the Scene constructor
     * together with cellStates.
     */
    private static final int[][] LEVEL_LAYOUTS = {
        {19, 16, 18},
        {24},
        {1},
        {29},
        {33},
        {14},
        {11},
        {25},
        {20},
        {26},
        {27},
        {30}
    };
    /**
     * Thirty ints, all zero at start, handed to the Scene constructor on the first layout().
     */
    private static final int[] cellStates = new int[3 * 10];
    static final int[] menuIndexes = {
            8
    };
    static final int[] buttonStarts = {
            4, 4, 4
    };
    static final float[] fadeSpeeds = {
            0.9f, 0.9f, 0.9f
    };
    static final float[] fadeLimits = {
            0.07f, 0.07f, 0.07f
    };
    static final float[] fadeTargets = {
            0.17f, 0.17f, 0.17f
    };
    static final float[] fadeSteps = {
            0.06f, 0.06f, 0.06f
    };

    // colors and paints shared by the whole view
    private static final Color skyColor = new Color(176, 208, 224);
    /**
     * Both record paints get a text size of 3% of the screen width in layout() and are passed to
     * scoreBoard.setStyle.
     */
    private static final ColorSet shadowPaint = new ColorSet(128, 0, 0);
    private static final ColorSet borderPaint = new ColorSet(96, 96, 96);
    /**
     * Fills the whole screen before the first frame is ready and when background 0 is chosen; it
     * is also the clear color of the back buffer and the base color of every background effect.
     */
    private static final Color menuBackground = new Color(40, 176, 224);
    private static final Color highlightColor = new Color(40, 160, 224);
    /**
     * Reset to one- or two-pixel unfilled strokes without anti-aliasing on every drawGrid call, so
     * any other use of this paint would see those settings.
     */
    private static final Color accentColor = new Color(0, 160, 224);
    /**
     * Passed to the frame painter and the button scene; the grid lines themselves use accentColor.
     */
    static final Color gridColor = new Color(0xE0, 0xE0, 0xE0);
    static final ColorSet gridPaint = new ColorSet(96, 96, 96);
    /**
     * The text, grid and tile paints all get 9% of the board width as text size; only the two tile
     * paints follow the bold setting.
     */
    private static final ColorSet textPaint = new ColorSet(96, 96, 96);
    private static final ColorSet tilePaint = new ColorSet(96, 96, 96);
    private static final ColorSet tileShadowPaint = new ColorSet(128, 0, 0);
    /**
     * Fourteen colors; the constructor registers only the first eleven with tileRenderer, while
     * animator.paint indexes this array directly by board.info.nextColor.
     */
    static final Color[] TILE_COLORS = {
            new Color(64, 224, 64),
            new Color(224, 224, 0),
            new Color(0, 96, 240),
            new Color(224, 32, 32),
            new Color(0, 224, 224),
            new Color(240, 128, 0),
            new Color(144, 80, 0),
            new Color(224, 0, 224),
            new Color(160, 160, 0),
            new Color(200, 200, 200),
            new Color(120, 120, 120),
            new Color(0, 160, 160),
            new Color(160, 0, 160),
            new Color(96, 0, 224),
    };
    /**
     * The first number of each pair is used as the row count and the second as the column count
     * when the largest board is created; the pair of the chosen level is also shown on menu part
     * 1.
     */
    static final int[][] LEVEL_SIZES = { {4, 6}, {5, 7}, {6, 9}, {7, 10}, {8, 12}, {9, 14}, {10, 15} };
    static final int LEVEL_COUNT = LEVEL_SIZES.length;
    static final boolean[] firstFlag = new boolean[] { true, false };
    static final boolean[] secondFlag = new boolean[] { false, true };

    /**
     * Upper bound for the level chosen on menu part 1, which is clamped to 0..6.
     */
    private static final int LAST_LEVEL_INDEX = LEVEL_COUNT - 1;
    private static final int LAST_LEVEL_ROWS = LEVEL_SIZES[LAST_LEVEL_INDEX][0];
    private static final int LAST_LEVEL_COLS = LEVEL_SIZES[LAST_LEVEL_INDEX][1];

    /**
     * Set by layout() to 2 * boardPixelWidth / 300; a 430 px wide board gives about 2.87.
     */
    static float strokeScale;
    static Context appContext;
    static final LevelTable tileSets = new LevelTable();
    /**
     * Defaults until other code assigns the real size; layout() and prepareFireworks() read these.
     */
    static int screenWidth = 100;
    static int screenHeight = 100;
    /**
     * Subtracted from screenHeight before any layout size is derived.
     */
    static int bottomBarHeight = 50;
    /**
     * Replaced by a fresh GameState in the constructor, before anything reads it.
     */
    static GameState gameState = null;

    /**
     * Set to 12% of the board height; initTiles uses it as the per-row speed step of falling
     * tiles.
     */
    private float dropOffset;
    /**
     * Six board heights per second squared, used by both tile animations.
     */
    private float fallAcceleration;
    /**
     * Reference time for board.info.time = clock.time - lastTick; prepareLevelStart and startGame
     * shift it so restored play time continues and menu time is left out.
     */
    private float lastTick;
    /**
     * Clock time when the menu was last shown; startGame adds the menu stay to lastTick.
     */
    private float menuEntryTime;
    int cellWidth;
    int cellHeight;
    /**
     * Row counts for board.fill at the start of a round, 60% and 20% of the rows, rounded.
     */
    private int fillMaxRows;
    private int fillMinRows;
    private int boardPixelWidth;
    int boardPixelHeight;
    private int contentHeight;
    int boardLeft;
    int boardTop;
    int boardRight;
    int boardBottom;
    int halfPadding;
    int rowPadding;
    int frameWidth;
    private int availableHeight;
    int topY;
    private int gameBottomY;
    int headerBottomY;
    private int footerTopY;
    int frameLeft;
    private int frameRight;
    int textLeft;
    int textRight;
    int textWidth;
    int textHeight;
    int tileScale;
    /**
     * Rows per second at rise speed 0; layout() sets it to 4 for 12 rows and scales it with the
     * row count.
     */
    private float baseRiseRate;
    float menuStartTime;
    private float pregameStartTime;
    /**
     * 1.3 board heights; scales the upward launch speed of tiles that fly away.
     */
    private float dropRange;
    /**
     * Two board widths; scales the sideways launch speed of tiles that fly away.
     */
    private float horizontalSpread;
    /**
     * When true, draw() paints only the background.
     */
    private boolean hideBoard = false;
    /**
     * Toggled between 0 and 1 by menu part 10; at 0 the background effects are not advanced.
     */
    private int animationOn = 1;
    /**
     * Set when the background changes; the effect branch of drawBackground that matches the
     * current background clears it and restarts or recolors its effect.
     */
    private boolean needsRedraw = false;
    private boolean showFps = false;
    /**
     * While true, update() stops the game logic and draw() runs the tile animations; draw() clears
     * it once transitionDuration has passed since menuStartTime.
     */
    boolean transitioning = false;
    /**
     * 0.5 s normally, raised to 0.8 s for the pregame fly-away.
     */
    private float transitionDuration = 0.5F;
    private FramePainter frameDrawer = new FramePainter(gridColor, 1);
    Clock clock = new Clock();
    private SpriteRenderer titleText = null;
    private StringBuilder stringBuffer = new StringBuilder(60);
    Scene buttonSet = null;
    /**
     * Width of the next panel; widens the tile clip and the wrap copies past both board edges and
     * narrows the side panels by the same amount.
     */
    int bonusOffset = 0;
    GameMode screenState = GameMode.MENU;
    TileRenderer tileRenderer = new TileRenderer();
    ScoreBoard scoreBoard = null;
    Board board = null;
    /**
     * Counts 0, 1, 2 across the first calls of startFirstFrame; the state is restored only when it
     * is 1.
     */
    private int pregameTicks = 0;
    /**
     * Stays false until startFirstFrame has finished its second call; until then update() resets
     * the clock every frame.
     */
    boolean started = false;
    private BackBuffer backBuffer = new BackBuffer();
    private Canvas backCanvas = new Canvas();
    private Fireworks fireworks = null;
    private SparkEffect sparkEffect = null;
    private ConfettiEffect confettiEffect = null;
    SoundPlayer soundPlayer = null;
    private GameLogic gameLogic = new GameLogic(this);
    GameTimer timer = new GameTimer(this);
    private int frameCount = 0;
    private int fps = 0;
    private float fpsTimer = 0.0F;
    FallingPiece animator;

    /**
     * The order matters: gameState must exist before the board loads its level data, and layout()
     * comes last because it reads the board size, the tile set and the bold setting.
     */
    GameView() {
        soundPlayer = new SoundPlayer();
        gameState = new GameState();
        // Only the first eleven of the fourteen tile colors are registered with the renderer.
        for (int i = 0; i < 11; i++) {
            tileRenderer.addColor(TILE_COLORS[i]);
        }
        animator = new FallingPiece(this);
        // the board is created with the largest size so every level fits
        board = new Board(LAST_LEVEL_ROWS, LAST_LEVEL_COLS);
        // The board was built at the largest size, so a false result means the stored level data
        // does not fit; this is only logged.
        if (!board.load(gameState.boards[gameState.level])) {
            MathUtil.logError("Logic Error in GameBoard size!");
        }
        scoreBoard = new ScoreBoard();
        scoreBoard.setRecords(gameState.records[gameState.level]);
        layout();
        pregameTicks = 0;
        started = false;
    }

    /**
     * Called once per frame. It ticks the clock, runs the pregame steps and the timer, and in GAME
     * mode raises the board by a fraction of a row and moves the falling piece down.
     */
    void update() {
        if (!started) {
            startFirstFrame();
        }
        if (!started) {
            // the clock keeps restarting until the first frame is ready
            clock.reset();
        }
        clock.tick();

        if (showFps) {
            updateFps();
        }
        updatePregame();
        // Pausing and transitions stop the game logic, but the clock keeps ticking and the pregame
        // still advances.
        if (board.info.paused || transitioning) {
            return;
        }
        timer.update();
        if (screenState != GameMode.GAME) {
            return;
        }
        // A landed piece is settled first; settling can start a transition, and then this frame
        // does no more work.
        if (animator.landed) {
            animator.landed = false;
            animator.settle();
            if (transitioning) {
                return;
            }
        }
        // Play time is wall time since lastTick, so time spent in the menu is excluded only
        // through the lastTick shift in startGame.
        board.info.time = clock.time - lastTick;

        // the rising speed depends on the number of free cells
        int freeCount = board.freeCount();
        // Example: 30 free cells on a board of 10 columns and 12 rows give 30 / 10 * (12 / 12) =
        // 3, which the rise-rate comment below turns into about 0.69 rows per second.
        float speed = (float)freeCount / board.info.columns * (12f / board.info.rows);
        speed = (speed > 7f) ? 7f : speed;
        
        // advance the rising rows
        // Rows rise per second at baseRiseRate * 1.8^-speed. With baseRiseRate 4 (12 rows), a
        // speed of 0 gives 4, a speed of 3 gives about 0.69, and the cap of 7 gives about 0.065. A
        // higher speed value therefore means a slower rise.
        float riseRate = -speed;
        riseRate = MathUtil.pow(1.8f, riseRate);
        riseRate *= baseRiseRate;
        // rise counts fractions of a row; the clamp keeps it below 2, so at most one row is added
        // per frame and the leftover after subtracting 1 stays under 1.
        board.info.rise += riseRate * clock.delta;
        board.info.rise = MathUtil.clampValue(0.0f, board.info.rise, 1.99f);

        int boardSectors = board.info.columns * board.info.rows;
        int freeRows = board.freeRows();
        // Example for 10 columns and 12 rows: the row is forced when at most 6 rows are not
        // counted by freeRows() and freeCount() is at most 30.
        if (board.info.rows - freeRows <= board.info.rows * 0.50f && freeCount <= boardSectors / 4) {
            if (board.info.rise < 1f) {
                // few tiles are left, so the next row comes at once
                board.info.rise += 1;
            }
        }
        // If addRow() fails, rise stays at 1 or more and the level ends through finishLevel().
        if (board.info.rise >= 1f) {
            if (board.addRow()) {
                board.info.rise -= 1;
            } else {
                // no room for another row
                finishLevel();
            }
        }
        board.info.updateOffset(cellHeight);

        float dt = clock.delta;
        // A blocked piece gets a zero time step for this frame, so it does not move, and the flag
        // is cleared for the next frame.
        if (animator.blocked) {
            animator.blocked = false;
            dt = 0f;
        }
        animator.moveDown(dt);
    }

    /**
     * Ends the round. saveProgress() runs before addScore() so the record added to the table holds
     * the final score and time; showMenu() then saves again and puts the view in MENU mode.
     */
    void finishLevel() {
        board.info.gameOver = true;

        soundPlayer.play(2);
        saveProgress();
        addScore();
        showMenu();
        buttonSet.select(0);
        buttonSet.setArrowState(true);
    }

    /**
     * Called by update() until started is true. The first call only counts the frame. The second
     * restores the saved state, starts the sound and background, resets the clock and opens the
     * menu, and then started is set.
     */
    void startFirstFrame() {
        if (pregameTicks == 0) {
            // skip the very first frame
            pregameTicks++;
        } else {
            if (pregameTicks == 1) {
                pregameTicks++;
                // On success the restored level may differ from the one the constructor loaded, so
                // the board, records and layout are reloaded.
                boolean restored = gameState.load();
                if (restored) {
                    // use the restored level data
                    board.load(gameState.boards[gameState.level]);
                    scoreBoard.setRecords(gameState.records[gameState.level]);
                    layout();
                }
                soundPlayer.playWithVolume(1, 0.8f);

                if (gameState.background != 0) {
                    prepareFireworks();
                }

                // restart clock
                clock.reset();

                // prepare level
                prepareLevelStart();

                // show the menu
                showMenu();
                if (restored) {
                    buttonSet.select(0);
                }
            }
            started = true;
        }
    }

    /**
     * PREGAME1 waits 0.5 s, then launches the tiles and switches to PREGAME2 with an 0.8 s
     * transition; once draw() clears transitioning, startPlay() begins a fresh round.
     */
    void updatePregame() {
        if (screenState == GameMode.PREGAME1) {
            // short pause before the tiles fly away
            if (clock.time - pregameStartTime > 0.5f) {
                transitioning = true;
                soundPlayer.play(4);
                spawnTiles();
                menuStartTime = clock.time;
                transitionDuration = 0.8f;
                screenState = GameMode.PREGAME2;
            }
        }
        if (screenState == GameMode.PREGAME2 && !transitioning) {
            startPlay();
        }
    }

    /**
     * Copies every filled cell into its animation cell at its screen spot and gives it a launch
     * speed. The sideways sign flips for each filled cell in column order, so neighbours fly
     * apart. With a 516 px high board, dropRange is 670.8, so speedY lies from about -503 down
     * toward -1509 px/s, which is upward.
     */
    void spawnTiles() {
        int direction = 1;
        for (int ix = 0; ix < board.info.columns; ix++) {
            for (int iy = 0; iy < board.info.rows; iy++) {
                if (!board.isFilled(ix, iy)) {
                    board.animCells[iy][ix].visible = false;
                } else {
                    board.animCells[iy][ix].visible = true;
                    board.animCells[iy][ix].color = board.cells[iy][ix].color;
                    board.animCells[iy][ix].x = cellX(ix, true);
                    board.animCells[iy][ix].y = cellY(iy, true);
                    board.animCells[iy][ix].falling = false;
                    board.animCells[iy][ix].moving = true;
                    direction = -direction;
                    board.animCells[iy][ix].speedX = direction * horizontalSpread *
                        (board.random.nextFloat() + 0.5f);
                    board.animCells[iy][ix].speedY = -1.5f * dropRange *
                        (board.random.nextFloat() + 0.5f);
                }
            }
        }
    }

    /**
     * Example: 58 frames counted over 1.02 s give round(56.86) = 57, and both counters start
     * again.
     */
    void updateFps() {
        frameCount++;
        fpsTimer += clock.delta;
        if (fpsTimer >= 1.0f) {
            fps = MathUtil.round(frameCount / fpsTimer);
            frameCount = 0;
            fpsTimer = 0f;
        }
    }

    /**
     * Returns false without drawing when the back buffer or the chosen effect was not built for
     * the current screen size. Background 0 is a plain fill, 1 to 4 use fireworks, 5 and 6
     * confetti, and 7 and 8 sparks. Each effect draws into the back buffer, which is then copied
     * to the screen.
     */
    boolean drawBackground(Canvas canvas, float dt) {
        boolean backgroundHandled;
        if (!started) {
            canvas.drawPaint(menuBackground.getPaint());
            return true;
        }
        final int background = gameState.background;
        if (background == 0) {
            canvas.drawPaint(menuBackground.getPaint());
            backgroundHandled = true;
        } else {
            // limit the animation step
            float step = MathUtil.minFloat(dt, 0.1f);
            final int screenW = screenWidth;
            final int screenH = screenHeight;
            if (!backBuffer.matches(screenW, screenH)) {
                backgroundHandled = false;
            } else {
                backCanvas.setBitmap(backBuffer.bitmap);
                if (1 <= background && background <= 4) {
                    // Odd values (1 and 3) use half intensity, and even values (2 and 4) full
                    // intensity.
                    float intensity = (background % 2 == 1) ? 0.5f : 1.0f;
                    if (fireworks == null || !fireworks.matches(screenW, screenH)) {
                        // This return skips the copy below, so nothing is painted on the screen
                        // this frame.
                        return false;
                    }
                    if (needsRedraw) {
                        needsRedraw = false;
                        fireworks.palette.setColors(intensity, highlightColor, menuBackground);
                        fireworks.restart();
                    }
                    // With animationOn at 0 the effect is not advanced, and the buffer's last
                    // frame is drawn again.
                    if (animationOn != 0) {
                        backBuffer.fill(menuBackground);
                        fireworks.update(step);
                        fireworks.draw(backCanvas);
                    }
                }
                if (background == 5 || background == 6) {
                    Color color = menuBackground;
                    int paintLevel = (background == 5) ? 20 : 40;
                    if (confettiEffect == null || !confettiEffect.matches(screenW, screenH)) {
                        return false;
                    }
                    if (needsRedraw) {
                        needsRedraw = false;
                        backBuffer.fill(menuBackground);
                        confettiEffect.setColor(color, paintLevel, paintLevel, paintLevel);
                    }
                    if (animationOn != 0) {
                        confettiEffect.draw(backCanvas, step);
                    }
                }
                if (background == 7 || background == 8) {
                    Color color = menuBackground;
                    int paintLevel = (background == 7) ? 20 : 40;
                    if (sparkEffect == null || !sparkEffect.matches(screenW, screenH)) {
                        return false;
                    }
                    if (needsRedraw) {
                        needsRedraw = false;
                        backBuffer.fill(menuBackground);
                        sparkEffect.setColor(color, paintLevel, paintLevel, paintLevel);
                    }
                    if (animationOn != 0) {
                        sparkEffect.draw(backCanvas, step);
                    }
                }
                // The buffer is copied even when the animation is off, so its last frame stays
                // visible.
                canvas.drawBitmap(backBuffer.bitmap, 0, 0, null);
                backgroundHandled = true;
            }
        }
        return backgroundHandled;
    }

    /**
     * The records screen replaces everything else. Otherwise the order is background, grid, top
     * band, tile clip, tiles, side panels, piece and score line, then the paused labels and the
     * menu on top.
     */
    void draw(Canvas canvas) {
        if (screenState == GameMode.RECORDS) {
            scoreBoard.draw(gameState.level, canvas, buttonSet.partAt(1).valueAt(0));
        } else {
            drawBackground(canvas, clock.delta);
            if (!hideBoard) {
                if (!board.info.paused) {
                    drawGrid(canvas);
                }
                drawButtons(canvas);
                // The tile clip has to be set before any tile is drawn.
                setTileClip();
                // During a transition the falling tiles are drawn under the panels and the score
                // line, and the removed tiles are drawn after them, so the fly-away passes over
                // the score line.
                if (transitioning) {
                    float elapsed = clock.time - menuStartTime;
                    drawTileFalling(canvas, clock.delta);
                    drawSidePanels(canvas);
                    animator.draw(canvas);
                    drawHud(canvas);
                    drawTileRemoval(canvas, clock.delta);
                    // This is the only place shown that ends a transition, so update() and
                    // updatePregame() wait on this draw path.
                    if (elapsed >= transitionDuration) {
                        transitioning = false;
                    }
                } else {
                    drawTiles(canvas);
                    drawSidePanels(canvas);
                    animator.draw(canvas);
                    drawHud(canvas);
                }
                if (board.info.paused) {
                    drawLabels(canvas);
                }
                if (screenState == GameMode.MENU && !board.info.paused) {
                    buttonSet.draw(canvas);
                }
            }
        }
    }

    /**
     * Builds the score line from the label text, the score and, when enabled, the frame rate;
     * while paused, the text is replaced by another label. The band below the board is filled
     * first so old text is covered.
     */
    void drawHud(Canvas canvas) {

        // draw score text
        stringBuffer.setLength(0);
        String msg = Strings.get(2);
        stringBuffer.append(msg);
        stringBuffer.append(board.info.score);
        if (showFps) {
            stringBuffer.append("  FPS ");
            stringBuffer.append(fps);
        }
        msg = stringBuffer.toString();
        frameDrawer.fill(canvas, frameLeft, gameBottomY, frameWidth,
                rowPadding);

        if (board.info.paused) {
            msg = Strings.get(7);
        }
        titleText.setText(msg);
        titleText.draw(canvas);
    }

    /**
     * Fills the band above the board and draws the scene, score bar and next panel over it.
     */
    void drawButtons(Canvas canvas) {
        frameDrawer.fill(canvas, frameLeft, topY,
                frameWidth, rowPadding);
        buttonSet.scene.draw(canvas);
        buttonSet.scoreBar.draw(canvas);
        buttonSet.nextPanel.draw(canvas);
    }

    /**
     * Draws the panels left and right of the board.
     */
    void drawSidePanels(Canvas canvas) {
        // Both panels lose bonusOffset in width, and the right one moves right by that amount,
        // which leaves room for the tiles drawn past the board edges.
        int paneWidth = halfPadding - bonusOffset;
        int paneHeight = textHeight;
        frameDrawer.fill(canvas, frameLeft, headerBottomY + 1,
                paneWidth, paneHeight);
        frameDrawer.fill(canvas, frameRight + bonusOffset, headerBottomY + 1,
                paneWidth, paneHeight);
    }

    /**
     * Draws every filled cell at its grid spot. With wrap on, a tile in the last column is also
     * drawn one board width to the left and a tile in the first column one board width to the
     * right; the tile clip then shows only a strip as wide as bonusOffset beyond each edge.
     */
    void drawTiles(Canvas canvas) {
        for (int iy = 0; iy < board.info.rows; iy++) {
            for (int ix = 0; ix < board.info.columns; ix++) {
                final int cx = cellX(ix, true);
                final int cy = cellY(iy, true);
                if (board.isFilled(ix, iy)) {
                    int col = board.colorAt(ix, iy);
                    tileRenderer.draw(canvas, col, cx, cy, cellWidth, cellHeight, tileScale, true);
                    if (board.info.wrap) {
                        if (bonusOffset > 0 && !board.info.paused) {
                            if (ix == board.info.columns - 1) {
                                tileRenderer.draw(canvas, col, cx - boardPixelWidth,
                                        cy, cellWidth, cellHeight, tileScale, true);
                            }
                            if (ix == 0) {
                                tileRenderer.draw(canvas, col, cx + boardPixelWidth,
                                        cy, cellWidth, cellHeight, tileScale, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * textLeft + 1 equals boardLeft and frameRight equals boardRight + 1, so the clip covers the
     * board plus bonusOffset on each side, from the screen top to gameBottomY.
     */
    void setTileClip() {
        int left = textLeft + 1;
        int bottom = gameBottomY;
        int clipLeft = left - bonusOffset;
        int clipRight = frameRight + bonusOffset;
        tileRenderer.setClip(clipLeft, 0, clipRight, bottom);
    }

    void drawGrid(Canvas canvas) {
        int lw;
        if (gameState.thickGrid == 0) {
            lw = 1;
        } else {
            lw = 2;
        }
        accentColor.setAntiAlias(false);
        accentColor.setStrokeWidth(lw);
        accentColor.setFill(false);
        Paint paint = accentColor.getPaint();
        int x1 = boardLeft;
        int x2 = boardRight;
        for (int iy = 0; iy <= board.info.rows; iy++) {
            int cy = boardTop + iy * cellHeight - board.info.offset;
            if (cy > boardTop) {
                canvas.drawLine(x1, cy, x2 + 1, cy, paint);
            }
        }
        int y1 = cellY(0, true);
        int y2 = boardBottom;
        for (int ix = 0; ix <= board.info.columns; ix++) {
            int cx = boardLeft + ix * cellWidth;
            canvas.drawLine(cx, y1, cx, y2 + 1, paint);
        }
    }

    void drawLabels(Canvas canvas) {
        // Both labels sit on the same baseline below the header band; the left one starts at
        // textLeft - 1 and the right one ends at frameRight + 1.
        int cy = textPaint.ascent() + headerBottomY;
        int x = textLeft - 1;
        String msg = Strings.get(4);
        if (msg != null) {
            canvas.drawText(msg, x, cy, textPaint.getPaint());
        }

        msg = Strings.get(6);
        x = frameRight + 1;
        int msgWidth = textPaint.measureText(msg);
        x -= msgWidth;

        if (msg != null) {
            canvas.drawText(msg, x, cy, textPaint.getPaint());
        }        
    }

    //==================  LOGIC PART  ==================

    void saveBoard() {
        // The score bar and next panel values are copied into board.info so they are kept together
        // with the board data.
        board.store();
        board.info.barValue = buttonSet.scoreBar.value();
        board.info.panelValue = buttonSet.nextPanel.value();
    }

    /**
     * saveBoard() runs first so the saved state holds the current board and panel values.
     */
    void saveState() {
        saveBoard();
        gameState.save();
    }

    /**
     * The stored index is read back from tileSets after select(), and the tile scale depends on
     * cellWidth, so layout() must already have set the cell size.
     */
    void setTileSet(int index) {
        tileSets.select(index);
        gameState.tileSet = tileSets.index();
        buttonSet.setTileSetDisplay(gameState.tileSet);
        tileScale = tileSets.scaleFor(cellWidth);
        tileRenderer.configure(cellWidth, cellHeight, tileScale, tileSets.style());
    }

    /**
     * Checks the menu cells in a fixed order and acts on the first that contains the point; cell
     * 11 is checked before 9 and 10. A tap that hits no cell but lies below the header band acts
     * like the back action.
     */
    void touch(int x, int y) {
        if (buttonSet.scene.contains(x, y)) {
            if (screenState != GameMode.MENU) {
                showMenu();
            } else {
                buttonSet.nextColumn();
            }
            int sound = 3;
            if (buttonSet.activeColumn() == 0) {
                sound = 2;
            }
            soundPlayer.play(sound);
        } else

        if (buttonSet.isCellAt(0, x, y)) {
            Direction dir = buttonSet.partAt(0).directionAt(x, y);
            int arrow = buttonSet.partAt(0).getArrow();
            if (dir == Direction.LEFT || dir == Direction.RIGHT) {
                soundPlayer.play(3);
                // When the selection cannot move, the frame rate display is toggled instead.
                if (!buttonSet.moveSelection(dir)) {
                    showFps = !showFps;
                }
            } else {
                // Arrow state 0 starts a new round, first adding the current score to the table if
                // the round is not over; state 1 resumes the paused round; any other state resets
                // the arrow to 0.
                switch (arrow) {
                    case 0:
                        soundPlayer.play(1);
                        if (!board.info.gameOver) {
                            addScore();
                        }
                        enterPregame();
                        break;
                    case 1:
                        soundPlayer.play(3);
                        startGame();
                        break;

                    default:
                        soundPlayer.play(3);
                        buttonSet.partAt(0).setArrow(0);
                        break;
                }
            }
        } else

        if (buttonSet.isCellAt(1, x, y)) {
            soundPlayer.play(3);
            Direction dir = buttonSet.partAt(1).directionAt(x, y);
            if (dir == Direction.LEFT || dir == Direction.RIGHT) {
                boolean changed;
                // Example: at level 0 a left tap clamps to 0, so nothing changes; at level 6 a
                // right tap stays at 6.
                int level = MathUtil.clamp(0, gameState.level
                        + (dir == Direction.LEFT ? -1 : 1),
                        LAST_LEVEL_INDEX);

                changed = gameState.level != level;
                if (changed) {
                    // The old level's board is stored before gameState.level changes, and the new
                    // level can have another size, so layout() runs again.
                    saveBoard();
                    gameState.level = level;

                    // update everything with new level data
                    board.load(gameState.boards[gameState.level]);
                    scoreBoard.setRecords(gameState.records[gameState.level]);
                    layout();

                    // update difficulty row
                    buttonSet.partAt(1).setValues(LEVEL_SIZES[gameState.level]);
                }

                // The speed is set for the current level on every left or right tap, even when the
                // level did not change.
                gameLogic.setSpeed(gameState.level, board.info.speed);
            } else {
                gameState.thickGrid = (gameState.thickGrid + 1) % 2;
                String msg = gameState.thickGrid == 0 ? null : "*";
                buttonSet.partAt(1).setMark(msg);
            }
        } else

        if (buttonSet.isCellAt(2, x, y)) {
            soundPlayer.play(3);
            Direction dir = buttonSet.partAt(2).directionAt(x, y);
            if (dir == Direction.LEFT || dir == Direction.RIGHT) {
                if (Strings.changeLanguage(buttonSet.partAt(2).deltaAt(x, y))) {
                    gameState.language = Strings.currentLanguage();
                    // Text in the new language can change widths, so the whole layout is rebuilt.
                    layout();
                }
            } else {
                gameState.boldText = (gameState.boldText + 1) % 2;
                String msg = gameState.boldText == 0 ? null : "*";
                buttonSet.partAt(2).setMark(msg);
                // The bold setting is applied to the tile paints only inside layout().
                layout();
            }
        } else

        if (buttonSet.isCellAt(3, x, y)) {
            soundPlayer.play(3);
            buttonSet.nextColumn();
        } else

        if (buttonSet.isCellAt(4, x, y)) {
            soundPlayer.play(3);
            int add = buttonSet.partAt(4).deltaAt(x, y);
            // The value returned from the display setter is stored, so board.info.speed follows
            // what the menu shows.
            board.info.speed = buttonSet.setSpeedDisplay(board.info.speed + add);
            gameLogic.setSpeed(gameState.level, board.info.speed);
        } else

        if (buttonSet.isCellAt(5, x, y)) {
            soundPlayer.play(3);
            int add = buttonSet.partAt(5).deltaAt(x, y);
            int oldColors = board.info.colors;
            int oldSpeed = board.info.speed;
            board.info.colors = buttonSet.setColorsDisplay(board.info.colors + add);
            // If the new color count is refused, both colors and speed are reset to their old
            // values and shown again.
            if (!gameLogic.setColors(gameState.level, board.info.colors)) {
                // revert changes and show old values
                board.info.colors = buttonSet.setColorsDisplay(oldColors);
                board.info.speed = buttonSet.setSpeedDisplay(oldSpeed);
            }
        } else

        if (buttonSet.isCellAt(6, x, y)) {
            soundPlayer.play(3);
            screenState = GameMode.RECORDS;
            scoreBoard.editing = false;
            scoreBoard.table.highlight(scoreBoard.table.current);
        } else

        if (buttonSet.isCellAt(7, x, y)) {
            Direction dir = buttonSet.partAt(7).directionAt(x, y);
            if (dir == Direction.LEFT || dir == Direction.RIGHT) {
                int delta = dir == Direction.LEFT ? -1 : 1;
                // Volume moves in steps of 0.1 within 0 to 1, and sound counts as on while the
                // volume is above 0; a center tap only toggles sound.
                gameState.volume += 0.1f * delta;
                gameState.volume = MathUtil.clampValue(0f, gameState.volume, 1f);
                gameState.soundOn = (gameState.volume > 0f) ? 1 : 0;
            } else {
                gameState.soundOn = (gameState.soundOn + 1) % 2;
            }
            buttonSet.partAt(7).setLabel(0, gameState.soundLabel());
            buttonSet.partAt(7).setValue(0, gameState.count());
            soundPlayer.play(2);
        } else

        if (buttonSet.isCellAt(8, x, y)) {
            soundPlayer.play(3);
            MathUtil.openUrl(appContext, 
                "market://search?q=pub:SamplePublisher");
        } else

        if (buttonSet.isCellAt(11, x, y)) {
            soundPlayer.play(3);
            MathUtil.openUrl(appContext, "http://www.games.example/android/?colorfall");
        } else

        if (buttonSet.isCellAt(9, x, y)) {
            soundPlayer.play(3);
            final int change = buttonSet.partAt(9).deltaAt(x, y);
            int tileSet = tileSets.index();
            tileSet += change;
            // Steps past either end wrap: past maxIndex gives 0, and below 0 gives maxIndex.
            if (tileSet > LevelTable.maxIndex) {
                tileSet = 0;
            }
            if (tileSet < 0) {
                tileSet = LevelTable.maxIndex;
            }
            setTileSet(tileSet);
        } else

        if (buttonSet.isCellAt(10, x, y)) {
            soundPlayer.play(3);
            Direction dir = buttonSet.partAt(10).directionAt(x, y);
            if (dir == Direction.LEFT || dir == Direction.RIGHT) {
                int delta = dir == Direction.LEFT ? -1 : 1;
                gameState.background += delta;
                // Backgrounds run from 0 to 8 and wrap at both ends. A change turns animation back
                // on and asks drawBackground to restart the effect; a center tap only toggles the
                // animation.
                if (gameState.background > 8) {
                    gameState.background = 0;
                }
                if (gameState.background < 0) {
                    gameState.background = 8;
                }
                buttonSet.setBackgroundDisplay(gameState.background);
                animationOn = 1;
                needsRedraw = true;
                if (gameState.background != 0) {
                    prepareFireworks();
                }
            } else {
                animationOn = (animationOn + 1) % 2;
            }
        } else if (y > headerBottomY) {
            onBack();
        }
    }

    /**
     * A finished or stopped round leads to a new round through the pregame; otherwise the paused
     * round resumes.
     */
    void onBack() {
        if (board.info.gameOver) {
            soundPlayer.play(1);
            enterPregame();
        } else
        if (board.info.stopped) {
            soundPlayer.play(1);
            enterPregame();
        } else {
            soundPlayer.play(3);
            startGame();
        }
    }

    /**
     * Switches to the menu and stores the current progress.
     */
    void showMenu() {
        // menuEntryTime lets startGame leave the menu stay out of the play time.
        screenState = GameMode.MENU;
        menuEntryTime = clock.time;
        saveProgress();
        animator.setRow(0);
    }

    void goMenu() {
        showMenu();
    }

    /**
     * Copies the round's values into the current record; play time is rounded to whole units.
     */
    void saveProgress() {
        Record current = scoreBoard.table.current;
        current.speed = board.info.speed;
        current.colors = board.info.colors;
        current.score = board.info.score;
        current.removed = board.info.removed;
        current.time = MathUtil.round(board.info.time);
        current.barValue = buttonSet.scoreBar.value();
    }

    void addScore() {
        // Rounds with a zero score are not added to the table or to the total time.
        if (scoreBoard.table.current.score != 0) {
            scoreBoard.table.add(scoreBoard.table.current);
            gameState.totalTime += scoreBoard.table.current.time;
        }
    }

    void prepareLevelStart() {
        // Sets lastTick so that the next update computes the same play time that was restored.
        lastTick = clock.time - board.info.time;
        transitioning = false;
        animator.landed = false;
        animator.paint = TILE_COLORS[board.info.nextColor];
        board.colorPicker.reset(board.info.colors, 0.2F);
        int occupied = board.occupiedColumns();
        // Example: 6 occupied columns out of 10 give a speedFloor of 0.6.
        animator.speedFloor = (float) occupied / board.info.columns;
    }

    /**
     * Resumes the current board without refilling it. Example: the menu opened at 100 s and play
     * resumes at 130 s, so lastTick moves 30 s later and the play time does not grow.
     */
    void startGame() {
        timer.reset();
        lastTick += clock.time - menuEntryTime;
        screenState = GameMode.GAME;
        transitioning = false;
        animator.landed = false;
        board.info.gameOver = false;
        board.info.stopped = false;
        transitionDuration = 0.5F;
        buttonSet.setArrowState(false);
        board.info.colors = buttonSet.partAt(5).valueAt(0);
        board.colorPicker.reset(board.info.colors, 0.2F);
        // A smaller color count can leave the next color out of range, so a new one is drawn.
        if (board.info.nextColor >= board.info.colors) {
            board.info.nextColor = board.colorPicker.next();
        }
        board.prepare();
    }

    /**
     * Starts a fresh round after the pregame: it clears rise, offset, score and removed count,
     * restarts play time, fills the board and spawns a new piece, whose paint is taken from the
     * next color after spawn().
     */
    void startPlay() {
        screenState = GameMode.GAME;
        transitioning = false;
        animator.landed = false;
        board.info.gameOver = false;
        board.info.stopped = false;
        transitionDuration = 0.5F;
        buttonSet.setArrowState(false);
        board.info.colors = buttonSet.partAt(5).valueAt(0);
        board.colorPicker.reset(board.info.colors, 0.2F);
        board.info.rise = 0.0F;
        board.info.offset = 0;
        board.info.score = board.info.removed = 0;
        lastTick = clock.time;
        board.fill(fillMaxRows, fillMinRows);
        animator.spawn();
        animator.paint = TILE_COLORS[board.info.nextColor];
    }

    /**
     * Example with a 480 x 800 screen, a 50 px bottom bar, 10 columns and 12 rows: height 750,
     * rowPadding 53, contentHeight 644, cell 43 px, halfPadding 21, board 430 x 516, frameLeft 4,
     * headerBottomY 52, gameBottomY 697, boardTop 181 and boardBottom 696.
     */
    synchronized void layout() {
        int width = screenWidth;
        int height = screenHeight - bottomBarHeight;
        int cellMaxWidth = width / (board.info.columns + 1);
        int cellMaxHeight = height / 14;
        halfPadding = cellMaxWidth / 2;
        rowPadding = cellMaxHeight;
        int innerWidth = width - 2 * halfPadding;
        contentHeight = height - 2 * rowPadding;
        // square cells that fit both directions
        cellWidth = cellHeight = MathUtil.min(innerWidth / board.info.columns,
                contentHeight / board.info.rows);
        // The padding is recomputed from the final cell size; the earlier value only served to
        // narrow innerWidth.
        this.halfPadding = cellWidth / 2;
        boardPixelWidth = board.info.columns * cellWidth;
        boardPixelHeight = board.info.rows * cellHeight;
        frameWidth = boardPixelWidth + 2 * halfPadding;
        availableHeight = height;
        frameLeft = (width - frameWidth) / 2;
        frameRight = frameLeft + halfPadding + boardPixelWidth;

        topY = 0;
        headerBottomY = topY + rowPadding - 1;
        gameBottomY = headerBottomY + 1 + contentHeight;
        footerTopY = gameBottomY + rowPadding - 1;
        textLeft = frameLeft + halfPadding - 1;
        textRight = frameRight + halfPadding - 1;
        textWidth = frameRight - textLeft - 1;
        textHeight = gameBottomY - headerBottomY - 1;
        
        this.boardLeft = frameLeft + halfPadding;
        this.boardRight = boardLeft + boardPixelWidth - 1;
        this.boardBottom = gameBottomY - 1;
        this.boardTop = boardBottom - boardPixelHeight + 1;

        this.animator.span = cellHeight;
        // For 12 rows this gives 7 and 2 (7.2 and 2.4, rounded).
        fillMaxRows = MathUtil.round(0.6f * board.info.rows);
        fillMinRows = MathUtil.round(0.2f * board.info.rows);

        float textSize = 0.09f*(boardPixelWidth);
        float recordTextSize = 0.03f*(width);
        tilePaint.setTextSize(textSize, gameState.boldText != 0);
        tileShadowPaint.setTextSize(textSize, gameState.boldText != 0);
        textPaint.setTextSize(textSize, false);
        gridPaint.setTextSize(textSize, false);
        shadowPaint.setTextSize(recordTextSize, false);
        borderPaint.setTextSize(recordTextSize, false);
        strokeScale = 2.0f * boardPixelWidth / 300f;

        // The scene is built once and later only given the new paints, then refreshed for the new
        // sizes.
        if (buttonSet == null) {
            buttonSet = new Scene(this, LEVEL_LAYOUTS, tilePaint,
                    gridColor, cellStates, tileShadowPaint);
        } else {
            buttonSet.resetColumns(tilePaint, gridColor, tileShadowPaint);
        }
        buttonSet.refresh();

        if (titleText == null) {
            this.titleText = new SpriteRenderer(0, tilePaint);
        } else {
            titleText.reset(0, tilePaint);
        }
        titleText.setBounds(this.frameLeft, this.gameBottomY,
                this.frameWidth, this.rowPadding);

        setTileSet(gameState.tileSet);

        // Both speeds scale with the row count: 12 rows give 3 and 4, and 10 rows give 2.5 and
        // about 3.33.
        this.animator.baseSpeed = 3.0f * (board.info.rows / 12f);
        this.baseRiseRate = 4f;
        this.baseRiseRate *= board.info.rows / 12f;

        // With a 516 px board: dropRange 670.8, horizontalSpread 860, dropOffset about 61.9, and
        // fallAcceleration 3096.
        dropRange = 1.3f * boardPixelHeight;
        horizontalSpread = boardPixelWidth / 0.5f;
        dropOffset = boardPixelHeight * 0.12f;

        this.fallAcceleration = 6f * boardPixelHeight;
        // Read after the scene refresh so it matches the panel's new width.
        bonusOffset = buttonSet.nextPanel.width();
        board.info.updateOffset(this.cellHeight);

        animator.setRow(0);
        scoreBoard.setStyle(shadowPaint, borderPaint, skyColor, screenWidth,
                screenHeight);
    }

    /**
     * Builds the back buffer and the effect for the current background at the current screen size.
     * An existing effect is reconfigured only when its size no longer matches. Sizes scale with
     * the square root of the screen area against 480 x 320; an 800 x 480 screen gives a scale of
     * about 1.58.
     */
    synchronized void prepareFireworks() {
        int effect = gameState.background;
        int width = screenWidth;
        int height = screenHeight;
        backCanvas.clipRect(0.0F, 0.0F, width, height, Region.Op.REPLACE);
        // sizes are relative to a 480 x 320 screen
        float baseSize = MathUtil.sqrt(153600.0F);
        float scale = MathUtil.sqrt((float) width * height) / baseSize;
        if (!backBuffer.matches(width, height)) {
            backBuffer.create(width, height, menuBackground);
        }
        if (effect == 1 || effect == 2) {
            if (fireworks == null) {
                fireworks = new Fireworks();
            }
            fireworks.setMode(0);
            float intensity = effect == 1 ? 0.5F : 1.0F;
            fireworks.palette.setColors(intensity, highlightColor, menuBackground);
            if (!fireworks.matches(width, height)) {
                // Vertical values scale with the board height against 360 px instead of with the
                // screen area.
                float heightScale = boardPixelHeight / 360.0F;
                fireworks.setup(30, width, height, 60.0F * heightScale, 3.0F * scale,
                        30.0F * heightScale, 60.0F * heightScale, 35.0F * scale, 50.0F * scale, 15.0F * scale);
            }
        }
        if (effect == 3 || effect == 4) {
            if (fireworks == null) {
                fireworks = new Fireworks();
            }
            fireworks.setMode(1);
            float intensity = effect == 3 ? 0.5F : 1.0F;
            fireworks.palette.setColors(intensity, highlightColor, menuBackground);
            if (!fireworks.matches(width, height)) {
                float heightScale = boardPixelHeight / 360.0F;
                fireworks.setupWithMode(30, width, height, 60.0F * heightScale, 3.0F * scale,
                        -20.0F * heightScale, -40.0F * heightScale, 20.0F * scale, 30.0F * scale, 10.0F * scale, 0);
            }
        }
        if (effect == 5 || effect == 6) {
            Color color = menuBackground;
            int paintLevel = (effect == 5) ? 20 : 40;
            if (confettiEffect == null || !confettiEffect.matches(width, height)) {
                float minSize = 25.0F * scale;
                float maxSize = 50.0F * scale;
                float speed = 4.0F * scale;
                if (confettiEffect == null) {
                    confettiEffect = new ConfettiEffect(width, height, minSize, maxSize, true, speed, 15.0F,
                            color, paintLevel, paintLevel, paintLevel, 48, 0.1F, 0.03F);
                } else {
                    confettiEffect.setup(width, height, minSize, maxSize, true, speed, 15.0F,
                            color, paintLevel, paintLevel, paintLevel, 48, 0.1F, 0.03F);
                }
            }
        }
        if (effect == 7 || effect == 8) {
            Color color = menuBackground;
            int paintLevel = (effect == 7) ? 20 : 40;
            if (sparkEffect == null || !sparkEffect.matches(width, height)) {
                float minSize = 15.0F * scale;
                float maxSize = 30.0F * scale;
                float speed = 4.0F * scale;
                if (sparkEffect == null) {
                    sparkEffect = new SparkEffect(width, height, minSize, maxSize, true, speed, 15.0F,
                            color, paintLevel, paintLevel, paintLevel, 48, 0.1F, 0.03F);
                } else {
                    sparkEffect.setup(width, height, minSize, maxSize, true, speed, 15.0F,
                            color, paintLevel, paintLevel, paintLevel, 48, 0.1F, 0.03F);
                }
            }
        }
    }

    /**
     * Places the animated tiles and sets their speeds after a layout change.
     */
    void initTiles() {
        // signX flips for each visible, moving, non-falling tile, as in spawnTiles.
        int signX = 1;
        for (int i1 = 0; i1 < board.info.columns; i1++) {
            for (int i2 = 0; i2 < board.info.rows; i2++) {
                if (!board.animCells[i2][i1].visible) {
                    continue;
                }
                board.animCells[i2][i1].x = cellX(i1, true);
                board.animCells[i2][i1].y = cellY(i2, true);
                if (board.animCells[i2][i1].moving) {
                    if (board.animCells[i2][i1].falling) {
                        int u = board.animCells[i2][i1].column;
                        int v = board.animCells[i2][i1].row;
                        board.animCells[i2][i1].targetX = cellX(u, true);
                        board.animCells[i2][i1].targetY = cellY(v, true);
                        board.animCells[i2][i1].speedX = 0f;
                        // The speed grows with distance from the middle row. For 12 rows, row 0
                        // gets -6 steps, which is upward, and row 11 gets 5 steps, which is
                        // downward.
                        board.animCells[i2][i1].speedY = dropOffset * (i2 - board.info.rows / 2);
                    } else {
                        signX = -signX;
                        board.animCells[i2][i1].speedX = signX * horizontalSpread * (board.random.nextFloat() + 0.5f);
                        board.animCells[i2][i1].speedY = -1.5f * dropRange * (board.random.nextFloat() + 0.5f);
                    }
                }
            }
        }
    }

    /**
     * With crop on, columns outside 0..columns-1 are clamped to the nearest edge column.
     */
    int cellX(int ix, boolean crop) {
        if (crop) {
            ix = MathUtil.clamp(0, ix, board.info.columns - 1);
        }
        return boardLeft + ix * cellWidth;
    }
    /**
     * Row 0 lies one cell below boardTop when the offset is 0 and moves up as the offset grows.
     * Example: cellHeight 43 and offset 0 give boardTop + 43; offset 43 gives boardTop.
     */
    int cellY(int iy, boolean crop) {
        if (crop) {
            iy = MathUtil.clamp(0, iy, board.info.rows - 1);
        }
        return boardTop + iy * cellHeight +
            (cellHeight - board.info.offset);
    }
    /**
     * Integer division truncates toward zero, so a point up to one cell left of boardLeft still
     * gives column 0 even without crop.
     */
    int columnAt(int x, boolean crop) {
        int col = (x - boardLeft) / cellWidth;
        if (crop) {
            col = MathUtil.clamp(0, col, board.info.columns - 1);
        }
        return col;
    }
    int rowAt(int y, boolean crop) {
        // Inverse of cellY. Example: boardTop 181, cellHeight 43, offset 0, y 250 gives (250 - 181
        // - 43) / 43 = 0.
        int row = (y - boardTop - (cellHeight - board.info.offset)) / cellHeight;
        if (crop) {
            row = MathUtil.clamp(0, row, board.info.rows - 1);
        }
        return row;
    }
    /**
     * Only records the start time; updatePregame() starts the fly-away 0.5 s later.
     */
    void enterPregame() {
        timer.reset();
        screenState = GameMode.PREGAME1;
        pregameStartTime = clock.time;
    }

    /**
     * Moves and draws the visible tiles that are not falling, that is the ones flying away.
     * Positions advance inside the draw call by the given frame time.
     */
    void drawTileRemoval(Canvas canvas, float dt) {
        for (int iy = 0; iy < board.info.rows; iy++) {
            for (int ix = 0; ix < board.info.columns; ix++) {
                if (!board.animCells[iy][ix].visible) {
                    continue;
                }
                if (board.animCells[iy][ix].falling) {
                    continue;
                }
                float x = board.animCells[iy][ix].x;
                float y = board.animCells[iy][ix].y;
                float dx = board.animCells[iy][ix].speedX;
                float dy = board.animCells[iy][ix].speedY;
                // An Euler step; fallAcceleration is six board heights per second squared. Removed
                // tiles are not stopped here and leave the screen.
                dy += fallAcceleration * dt;
                board.animCells[iy][ix].speedY = dy;
                x += dx * dt;
                y += dy * dt;
                board.animCells[iy][ix].x = x;
                board.animCells[iy][ix].y = y;
                int cx = MathUtil.round(x);
                int cy = MathUtil.round(y);
                int color = board.animCells[iy][ix].color;
                tileRenderer.draw(canvas, color, cx, cy, cellWidth, cellHeight,
                        tileScale, false);
            }
        }
    }

    /**
     * Moves and draws the visible falling tiles, with the same wrap copies as drawTiles. Only
     * moving tiles advance, and tiles that are not moving are drawn where they are.
     */
    void drawTileFalling(Canvas canvas, float dt) {
        for (int iy = 0; iy < board.info.rows; iy++) {
            for (int ix = 0; ix < board.info.columns; ix++) {
                if (!board.animCells[iy][ix].visible) {
                    continue;
                }
                if (!board.animCells[iy][ix].falling) {
                    continue;
                }
                float x = board.animCells[iy][ix].x;
                float y = board.animCells[iy][ix].y;
                if (board.animCells[iy][ix].moving) {
                    float dy = board.animCells[iy][ix].speedY;
                    dy += fallAcceleration * dt;
                    board.animCells[iy][ix].speedY = dy;
                    y += dy * dt;
                    board.animCells[iy][ix].y = y;
                    float fy = board.animCells[iy][ix].targetY;
                    // stop at the target row
                    if (dy >= 0f) {
                        y = MathUtil.minFloat(y, fy);
                    } else {
                        y = MathUtil.maxFloat(y, fy);
                    }
                }
                int cx = MathUtil.round(x);
                int cy = MathUtil.round(y);
                int col = board.animCells[iy][ix].color;
                tileRenderer.draw(canvas, col, cx, cy, cellWidth, cellHeight,
                        tileScale, true);
                if (board.info.wrap){
                    if (bonusOffset > 0 && !board.info.paused) {
                        if (ix == board.info.columns - 1) {
                            tileRenderer.draw(canvas, col, cx - boardPixelWidth,
                                    cy, cellWidth, cellHeight,
                                    tileScale, true);
                        }
                        if (ix == 0) {
                            tileRenderer.draw(canvas, col, cx + boardPixelWidth,
                                    cy, cellWidth, cellHeight,
                                    tileScale, true);
                        }
                    }
                }
            }
        }
    }

}
