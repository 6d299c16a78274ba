/*
 * Groups a menu's panels into columns and shows one column at a time. GameView.buttonStarts holds
 * how many panels each column owns, and panels are numbered across all columns in order, so
 * partAt, columnOf and offsetInColumn turn a global part index into a column and a position inside
 * it. refresh rebuilds the scene panel and fills the parts with values from GameView.gameState and
 * the board. It creates nextPanel and scoreBar on first use and later reinitialises them while
 * keeping their visibility. select and nextColumn change the active column and call refresh, while
 * draw and isCellAt act only on that column.
 */
package peltatec.colorfall;

import android.graphics.Canvas;

class Scene {
    private int activeIndex;
    /**
     * One Column per entry of GameView.buttonStarts; only columns[activeIndex] is drawn.
     */
    private Column[] columns;
    Panel scene;
    Meter scoreBar;
    Counter nextPanel;
    private final int columnCount;
    final GameView game;

    Scene(GameView game, int[][] colorIndexes, ColorSet colorSet, Color bg, int[] colors, ColorSet textColors) {
        this.game = game;
        scene = null;
        scoreBar = null;
        nextPanel = null;
        columnCount = GameView.buttonStarts.length;
        activeIndex = 0;
        int startIndex = 0;
        columns = new Column[columnCount];
        for (int i = 0; i < columnCount; ++i) {
            // Each column receives an inclusive range of panel indexes; with buttonStarts {3, 4},
            // column 0 gets 0 to 2 and column 1 gets 3 to 6.
            int endIndex = startIndex + GameView.buttonStarts[i];
            columns[i] = new Column(colorIndexes, startIndex, endIndex - 1, colorSet, bg, colors, textColors);
            startIndex = endIndex;
        }
        layout();
    }

    private void layout() {
        int x = game.textLeft + 1;
        int y = game.headerBottomY + 1;
        int w = game.textWidth;
        int h = game.textHeight;
        // All columns are placed in the same rectangle and take their fade settings from the
        // GameView arrays at their own index.
        for (int i = 0; i < columnCount; ++i) {
            float speed = GameView.fadeSpeeds[i];
            float threshold = GameView.fadeLimits[i];
            float direction = GameView.fadeTargets[i];
            float brightness = GameView.fadeSteps[i];
            columns[i].init(x, y, w, h, brightness, speed, threshold, direction);
        }

        // These global part indexes are scaled to a quarter; layout runs from the constructor and
        // from resetColumns, so the scales are applied again after a reset.
        partAt(0).setScale(0.25f, 0.25f);
        partAt(1).setScale(0.25f, 0.25f);
        partAt(4).setScale(0.25f, 0.25f);
        partAt(5).setScale(0.25f, 0.25f);
        partAt(2).setScale(0.25f, 0.25f);
        partAt(7).setScale(0.25f, 0.25f);
        partAt(9).setScale(0.25f, 0.25f);
        partAt(10).setScale(0.25f, 0.25f);

    }

    /**
     * Tracks the last index of each column's range in turn; with buttonStarts {3, 4}, part 5
     * passes 2 and stops at 6, giving column 1. An index past the last column gives 0.
     */
    int columnOf(int partIndex) {
        int cumulative = -1;
        for (int i = 0; i < columnCount; ++i) {
            cumulative += GameView.buttonStarts[i];
            if (partIndex <= cumulative) {
                return i;
            }
        }
        return 0;
    }

    void refresh() {
        if (scene == null) {
            scene = new Panel(GameView.menuIndexes, GameView.gridPaint, Background.BG3D, GameView.gridColor);
        } else {
            scene.init(GameView.menuIndexes, GameView.gridPaint, Background.BG3D, GameView.gridColor);
        }

        scene.setState(1);
        // Shows the active column number counting from 1.
        scene.setValue(0, activeIndex + 1);
        int centerX = game.frameLeft + game.frameWidth / 2;
        scene.layout(centerX, 2, game.topY, game.rowPadding);
        setArrowState(false);
        partAt(1).setState(2);
        partAt(1).setUnit("x");
        partAt(1).setValues(GameView.LEVEL_SIZES[GameView.gameState.level]);
        // A "*" mark shows when the matching gameState flag is nonzero.
        partAt(1).setMark(GameView.gameState.thickGrid == 0 ? null : "*");
        partAt(2).setMark(GameView.gameState.boldText == 0 ? null : "*");
        partAt(7).setState(1);
        partAt(7).setValue(0, GameView.gameState.count());
        partAt(7).setLabel(0, GameView.gameState.soundLabel());

        partAt(4).setState(1);
        setSpeedDisplay(game.board.info.speed);

        partAt(5).setState(1);
        setColorsDisplay(game.board.info.colors);

        partAt(9).setState(2);
        partAt(9).setUnit("-");
        setTileSetDisplay(GameView.gameState.tileSet);

        partAt(10).setState(2);
        partAt(10).setUnit("-");
        setBackgroundDisplay(GameView.gameState.background);
        if (nextPanel == null) {
            nextPanel = new Counter(game, GameView.gridPaint, 0, 80, 0);
        } else {
            // Visibility is read before init and set back after it, so a refresh does not change
            // whether the panel shows.
            boolean vis = nextPanel.isVisible();
            nextPanel.init(GameView.gridPaint, 0, 80, 0);
            nextPanel.setVisible(vis);
        }

        if (scoreBar == null) {
            scoreBar = new Meter(game, GameView.gridPaint, 0.25f);
        } else {
            boolean vis = scoreBar.isVisible();
            scoreBar.init(GameView.gridPaint, 0.25f);
            scoreBar.setVisible(vis);
        }

        scoreBar.setValue(game.board.info.barValue);
        nextPanel.setValue(game.board.info.panelValue);
    }

    void draw(Canvas canvas) {
        columns[activeIndex].draw(canvas, true);
    }

    void resetColumns(ColorSet colorSet, Color bg, ColorSet text) {
        for (int i = 0; i < columnCount; ++i) {
            columns[i].reset(colorSet, bg, text);
        }
        layout();
    }

    /**
     * Arrow value 1 is used only while the game is neither over nor stopped; after game over,
     * forward selects 2 and otherwise 0.
     */
    void setArrowState(boolean forward) {
        Panel panel = partAt(0);
        if (game.board.info.gameOver) {
            if (forward) {
                panel.setArrow(2);
            } else {
                panel.setArrow(0);
            }
        } else if (game.board.info.stopped) {
            panel.setArrow(0);
        } else {
            panel.setArrow(1);
        }
    }

    /**
     * Returns true only when the arrow changed; with arrow 1, RIGHT sets 0 and returns true, and a
     * second RIGHT returns false. LEFT selects 2 after game over and 1 otherwise.
     */
    boolean moveSelection(Direction direction) {
        Panel panel = partAt(0);
        int before = panel.getArrow();
        if (game.board.info.gameOver) {
            if (direction == Direction.LEFT) {
                panel.setArrow(2);
            }
            if (direction == Direction.RIGHT) {
                panel.setArrow(0);
            }
        } else {
            if (direction == Direction.LEFT) {
                panel.setArrow(1);
            }
            if (direction == Direction.RIGHT) {
                panel.setArrow(0);
            }
        }
        return before != panel.getArrow();
    }

    /**
     * Wraps to column 0 after the last column.
     */
    int nextColumn() {
        int next = activeIndex + 1;
        if (next >= columnCount) {
            next = 0;
        }
        return select(next);
    }

    /**
     * Subtracts the start of the column holding the part; with buttonStarts {3, 4}, part 5 gives
     * 2. An index past the end gives 0, so partAt then returns the first panel of column 0.
     */
    int offsetInColumn(int partIndex) {
        int previous = 0;
        for (int i = 0; i < columnCount; ++i) {
            int next = previous + GameView.buttonStarts[i];
            if (partIndex <= next-1) {
                return partIndex - previous;
            }
            previous = next;
        }
        return 0;
    }

    int activeColumn() {
        return activeIndex;
    }

    Panel partAt(int partIndex) {
        int column = columnOf(partIndex);
        int offset = offsetInColumn(partIndex);
        return columns[column].panelAt(offset);
    }

    /**
     * The modulo keeps a non-negative index in range, and every selection refreshes the panels.
     */
    int select(int index) {
        activeIndex = index % columnCount;
        refresh();
        return activeIndex;
    }

    void setTileSetDisplay(int tileSet) {
        // Shown as two values, with three tile sets per step. Tile set 0 shows 1-1, tile set 4
        // shows 2-2, and tile set 5 shows 2-3.
        int high = tileSet / 3 + 1;
        int low = tileSet % 3 + 1;
        partAt(9).setValue(0, high);
        partAt(9).setValue(1, low);
    }

    void setBackgroundDisplay(int background) {
        // Background 0 shows 0-0; from 1 upward there are two per step, so 1 shows 1-1, 2 shows
        // 1-2 and 3 shows 2-1.
        int high = background == 0 ? 0 : (background - 1) / 2 + 1;
        int low = background == 0 ? 0 : (background - 1) % 2 + 1;
        partAt(10).setValue(0, high);
        partAt(10).setValue(1, low);
    }

    int setColorsDisplay(int colors) {
        // The count is passed through MathUtil.clamp with bounds 2 and 11, and that result is both
        // shown and returned to the caller.
        int clamped = MathUtil.clamp(2, colors, 11);
        partAt(5).setValue(0, clamped);
        return clamped;
    }

    int setSpeedDisplay(int speed) {
        // Speed uses bounds 2 and 8 in the same way.
        int clamped = MathUtil.clamp(2, speed, 8);
        partAt(4).setValue(0, clamped);
        return clamped;
    }

    boolean isCellAt(int partIndex, int x, int y) {
        int column = columnOf(partIndex);
        int offset = offsetInColumn(partIndex);
        // A hit counts only when the part belongs to the active column, since the other columns
        // are not drawn.
        return activeIndex == column && columns[column].panelAt(offset).contains(x, y);
    }
}
