/*
 * Moves one falling tile down the board, draws it together with the board, and hands it to the
 * board when it comes to rest. Its position is held in pixels in posX and posY, and updateCells
 * derives column, row and height from them, so every position change is followed by updateCells
 * before other methods read those fields. moveDown sets landed when the next row is outside the
 * board or is supported and blocked, and tryMove handles steering. settle writes the piece into
 * the board, scores it and calls spawn, and a failed spawn ends the level through finishLevel.
 */
package peltatec.colorfall;

import android.graphics.Canvas;

class FallingPiece {

    /**
     * Height of the piece in the same units as posY; updateCells and the snapping in moveDown and
     * tryMove place its bottom at posY and its top span - 1 above it.
     */
    int span;
    /**
     * Paint for the board cells drawn in draw; draw replaces it at its end with the
     * GameView.TILE_COLORS entry for the next color, so the loop uses the paint set by the
     * previous call.
     */
    Color paint;

    float baseSpeed;
    /**
     * Minimum fall speed, set by spawn from how full the board is.
     */
    float speedFloor;
    /**
     * Set to true by spawn when the spawn cell is not blocked; after construction nothing in this
     * class sets it back to false.
     */
    boolean blocked;
    /**
     * Set by moveDown once the piece rests; only the constructor sets it to false.
     */
    boolean landed;

    final GameView game;
    private float posY;
    private float posX;
    /**
     * row and column are the truncated pixel coordinates of posY and posX, not grid indices; rowAt
     * and columnAt turn them into cells.
     */
    private int row;
    private int column;
    /**
     * Top edge of the piece, derived by updateCells; draw passes it to the tile renderer.
     */
    private int height;
    /**
     * Grid cell last computed for the piece; several methods overwrite it as scratch before using
     * it.
     */
    private int cellX;
    private int cellY;
    /**
     * Filled by board.hasMatch in draw with the cell to outline.
     */
    private CellPoint cell;

    FallingPiece(GameView game) {
        this.game = game;
        cellX = 0;
        cellY = 0;
        cell = new CellPoint(0, 0);
        landed = false;
        blocked = false;
    }

    /**
     * For example, posY 119.7 with span 40 gives row 119 and height 80.
     */
    void updateCells() {
        column = (int)posX;
        row = (int)posY;
        height = row - span + 1;
    }

    /**
     * The speed is the larger of baseSpeed and speedFloor. For example, speed 1, 10 rows,
     * boardPixelHeight 500, delta 0.1 and scale 1 move the piece 5 pixels.
     */
    void moveDown(float delta) {
        float speed = MathUtil.max(baseSpeed, speedFloor);
        posY += (speed / game.board.info.rows) * game.boardPixelHeight * delta * game.buttonSet.scoreBar.scale();
        updateCells();
        cellX = game.columnAt(column, false);
        cellY = game.rowAt(row, false);
        // The piece lands when the cell under its bottom edge is past the last row, or is both
        // supported and blocked. It is then snapped so its bottom sits in the row above, which
        // keeps it from overlapping the cell it hit.
        if (cellY >= game.board.info.rows || (game.board.isSupported(cellX, cellY) && game.board.isBlocked(cellX, cellY))) {
            posY = game.cellY(cellY - 1, true) + span - 1;
            updateCells();
            landed = true;
        }
    }

    /**
     * Moves the piece to the given row while keeping the current cellX, then rederives the cell
     * fields.
     */
    void setRow(int row) {
        cellY = row;
        posX = game.cellX(cellX, true);
        posY = game.cellY(cellY, true);
        updateCells();
    }

    /**
     * Same as setRow but also sets the column; spawn uses it to place a new piece.
     */
    void setCell(int x, int y) {
        cellX = x;
        cellY = y;
        posX = game.cellX(cellX, true);
        posY = game.cellY(cellY, true);
        updateCells();
    }

    /**
     * Nothing is drawn while the round is paused or outside GAME mode.
     */
    void draw(Canvas canvas) {
        if (game.board.info.paused || game.screenState != GameMode.GAME) {
            return;
        }

        // The piece's own cell is recomputed here so the loop below can skip it.
        cellX = game.columnAt(column, true);
        cellY = game.rowAt(row, true);
        for (int j = 0; j < game.board.info.rows; ++j) {
            for (int i = 0; i < game.board.info.columns; ++i) {
                // Only non-empty, unblocked cells are painted, leaving out the cell the piece
                // occupies.
                if (game.board.valueAt(i, j) != 0 && !game.board.isBlocked(i, j) && (cellX != i || cellY != j)) {
                    int cx = game.cellX(i, true);
                    int cy = game.cellY(j, true);
                    canvas.drawRect(cx, cy, cx + game.cellWidth, cy + game.cellHeight, paint.asPaint());
                }
            }
        }

        int colorIndex = game.board.info.nextColor;
        game.tileRenderer.draw(canvas, colorIndex, column, height, game.cellWidth, game.cellHeight, game.tileScale, false);
        if (GameView.gameState.thickGrid != 0 && game.board.hasMatch(cellX, cellY, colorIndex, cell)) {
            // The outline is 5% of the cell width but at least 1 pixel; for cellWidth 60 that
            // gives 3, so the stroke is 6 and the inset is 4 on each side.
            int lineWidth = MathUtil.max(1, MathUtil.round(0.05f * game.cellWidth));
            // The paint is switched to an outline style for this one rectangle and put back by
            // restore.
            paint.reset();
            paint.setFill(false);
            paint.setStrokeWidth(2 * lineWidth);
            paint.setAntiAlias(false);
            int cellPixelX = game.cellX(cell.x, true);
            int cellPixelY = game.cellY(cell.y, true);
            int inset = lineWidth + 1;
            canvas.drawRect(cellPixelX + inset, cellPixelY + inset, cellPixelX + game.cellWidth - inset, cellPixelY + game.cellHeight - inset, paint.asPaint());
            paint.restore();
        }
        // board.resolve runs on every drawn frame, after the piece and the highlight are drawn.
        game.board.resolve();

        paint = GameView.TILE_COLORS[game.board.info.nextColor];
    }

    /**
     * Returns false when the piece has come to rest after the move and true otherwise, including
     * when the target cannot be used and the position is left unchanged. The piece never moves up,
     * since newRow is raised to the current row.
     */
    boolean tryMove(int newColumn, int newRow, boolean horizontal, boolean snapDown) {
        boolean moved = true;
        if (newRow < row) {
            newRow = row;
        }

        int gridX = game.columnAt(column, true);
        int gridY = game.rowAt(row, true);
        int cellTop = game.cellY(gridY, true);
        // depth is how far the piece still has to travel to reach the bottom of its current cell,
        // capped at 0.999 of a cell, reduced by 1 and never below 0. For example, cellHeight 40
        // with the piece 10 pixels below cellTop gives min(30, 39.96) - 1 = 29.
        float depth = MathUtil.max(MathUtil.min(game.cellHeight - (posY - cellTop), 0.999f * game.cellHeight) - 1, 0);
        int targetX = game.columnAt(newColumn, true);
        int targetY = game.rowAt(newRow, true);
        game.board.mark(gridX, gridY, 1);
        int freeSlot = 1;
        while (game.board.hasSlot(freeSlot + 1)) {
            ++freeSlot;
        }

        // a blocked target moves to the nearest usable neighbour, or the move ends here
        if (game.board.isBlocked(targetX, targetY)) {
            if (horizontal) {
                // A same-colored target is replaced by the first usable cell below, above, left or
                // right of it, in that order. A cell is usable when it lies inside the board, is
                // unblocked and has a nonzero fill.
                if (game.board.typeAt(targetX, targetY) == game.board.info.nextColor) {
                    targetY++;
                    if (targetY >= game.board.info.rows || game.board.isBlocked(targetX, targetY) || game.board.fillAt(targetX, targetY) == 0) {
                        targetY -= 2;
                        if (targetY < 0 || game.board.isBlocked(targetX, targetY) || game.board.fillAt(targetX, targetY) == 0) {
                            targetY++;
                            targetX--;
                            if (targetX < 0 || game.board.isBlocked(targetX, targetY) || game.board.fillAt(targetX, targetY) == 0) {
                                targetX += 2;
                                if (targetX >= game.board.info.columns || game.board.isBlocked(targetX, targetY) || game.board.fillAt(targetX, targetY) == 0) {
                                    return moved;
                                }
                            }
                        }
                    }
                } else {
                    // Any other blocked target only falls back to the cell above.
                    targetY--;
                    if (targetY < 0 || game.board.isBlocked(targetX, targetY) || game.board.fillAt(targetX, targetY) == 0) {
                        return moved;
                    }
                }
            } else {
                targetY--;
                if (targetY < 0 || game.board.isBlocked(targetX, targetY) || game.board.fillAt(targetX, targetY) == 0) {
                    return moved;
                }
            }
        }

        boolean placed = false;
        // Only a target with nonzero fill is taken. snapDown commits it directly; otherwise a
        // slide with the third argument true is tried before one with false, each called first
        // with its last argument false and repeated with true only when that first call succeeds.
        if (game.board.fillAt(targetX, targetY) != 0) {
            placed = true;
        }
        if (placed) {
            if (snapDown) {
                game.board.commit(targetX, targetY);
            } else if (game.board.slide(targetX, targetY, true, false)) {
                game.board.slide(targetX, targetY, true, true);
            } else if (game.board.slide(targetX, targetY, false, false)) {
                game.board.slide(targetX, targetY, false, true);
            } else {
                placed = false;
            }
        }

        // The preview is cleared whether or not the piece was placed.
        game.board.clearPreview();
        if (placed) {
            posX = game.cellX(targetX, true);
            // The bottom of the piece is set span - 1 below the top of the target cell, matching
            // the snapping in moveDown.
            posY = game.cellY(targetY, true) + span - 1;
            updateCells();
            if (horizontal) {
                // A sideways move stops the piece when it reaches the last row, rests on an
                // occupied cell, or touches a piece of the next color to its left, right or above.
                boolean blocked = targetY == game.board.info.rows - 1
                        || game.board.isOccupied(targetX, targetY + 1)
                        || (game.board.isOccupied(targetX - 1, targetY) && game.board.typeAt(targetX - 1, targetY) == game.board.info.nextColor)
                        || (game.board.isOccupied(targetX + 1, targetY) && game.board.typeAt(targetX + 1, targetY) == game.board.info.nextColor)
                        || (game.board.isOccupied(targetX, targetY - 1) && game.board.typeAt(targetX, targetY - 1) == game.board.info.nextColor);
                // With wrapping, the first and last columns count as neighbours of each other for
                // this color check.
                if (game.board.info.wrap) {
                    if (targetX == 0) {
                        if (game.board.isOccupied(game.board.info.columns - 1, targetY) && game.board.typeAt(game.board.info.columns - 1, targetY) == game.board.info.nextColor) {
                            blocked = true;
                        }
                    } else if (targetX == game.board.info.columns - 1 && game.board.isOccupied(0, targetY) && game.board.typeAt(0, targetY) == game.board.info.nextColor) {
                        blocked = true;
                    }
                }
                moved = !blocked;
            } else if (targetY >= game.board.info.rows - 1 || game.board.isOccupied(targetX, targetY + 1)) {
                moved = false;
            }
            if (moved) {
                // A piece that keeps moving is raised by depth from the cell-aligned position just
                // set.
                posY -= depth;
                updateCells();
            }
        }

        return moved;
    }

    /**
     * Returns true when the new piece's cell is free; settle ends the level on false.
     */
    boolean spawn() {
        game.board.info.nextColor = game.board.colorPicker.next();
        // pickColumn gets half the row count as its argument.
        cellX = game.board.pickColumn(game.board.info.rows / 2);
        // The speed floor grows with the number of filled cells per column; 24 filled cells on an
        // 8-column board give 3.
        speedFloor = game.board.filledCount() / (float) game.board.info.columns;
        cellY = 0;
        setCell(cellX, cellY);
        int gridX = game.columnAt(column, true);
        int gridY = game.rowAt(row, true);
        boolean free = false;
        if (!game.board.isBlocked(gridX, gridY)) {
            this.blocked = true;
            free = true;
        }
        return free;
    }

    /**
     * Writes the piece into the board at its current cell in the next color, then scores from that
     * cell.
     */
    void settle() {
        cellX = game.columnAt(column, true);
        cellY = game.rowAt(row, true);
        game.board.settle(cellX, cellY, true, game.board.info.nextColor);
        int scored = game.board.scoreMatch(cellX, cellY, game.board.info.speed, GameView.firstFlag[0]);
        // A score adds to the total, plays sound 4, starts a transition and stamps menuStartTime;
        // no score plays sound 5.
        if (scored > 0) {
            game.soundPlayer.play(4);
            game.board.info.score += scored;
            game.transitioning = true;
            game.initTiles();
            game.menuStartTime = game.clock.time;
        } else {
            game.soundPlayer.play(5);
        }

        // Skipped under 0.1 seconds so a tiny divisor cannot inflate the rate. For example, 50
        // points over 150 seconds gives 20.
        if (game.board.info.time > 0.1f) {
            game.board.info.perMinute = MathUtil.round(60.0f * game.board.info.score / game.board.info.time);
        }
        // spawn also picks the next color and recomputes speedFloor for the following piece.
        if (!spawn()) {
            game.finishLevel();
        }
    }
}
