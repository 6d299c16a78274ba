/*
 * Connects Android to the GameView. onCreate sets the application context first, because GameState
 * finds its file through it, and then shows a Screen that redraws without end. The Screen relays
 * size changes, sorts touches by pause, mode and position, and steers the piece by drag. The
 * activity sends back to the menu, or to GameView while in the menu, and on pause freezes a
 * running round and saves.
 */
package peltatec.colorfall;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * The start: creates the GameView and shows a view that runs it frame by frame and hands it the
 * screen size, touches, the back key and pauses.
 */
public class MainActivity extends Activity {
    GameView game;
    Screen screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameView.appContext = getApplicationContext();
        game = new GameView();
        screen = new Screen(this, game);
        setContentView(screen);
    }

    @Override
    public void onBackPressed() {
        if (game.screenState == GameMode.MENU) {
            game.onBack();
        } else {
            game.goMenu();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a running round is paused, but state is saved on every pause, since Android may end
        // the process afterwards without another callback.
        if (game.screenState == GameMode.GAME) {
            game.board.info.paused = true;
        }
        game.saveState();
    }

    /**
     * Each frame runs update() then draw() and asks for the next one. In GAME a drag below the
     * header steers the piece; other touches go to GameView.touch.
     */
    static class Screen extends View {
        private final GameView game;
        private int downX;
        private int downY;
        private int lastColumn;
        private int lastRow;

        Screen(Context context, GameView game) {
            super(context);
            this.game = game;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            GameView.screenWidth = w;
            GameView.screenHeight = h;
            game.layout();
            if (GameView.gameState.background != 0) {
                game.prepareFireworks();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // update runs before draw, so each frame shows the state just advanced;
            // postInvalidateOnAnimation asks for the next onDraw at the next display frame, which
            // makes a loop without a separate thread.
            game.update();
            game.draw(canvas);
            postInvalidateOnAnimation();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int action = event.getActionMasked();
            // While paused, every event is swallowed, and a down resumes the round.
            if (game.board.info.paused) {
                if (action == MotionEvent.ACTION_DOWN) {
                    game.board.info.paused = false;
                }
            } else if (game.screenState == GameMode.GAME && y > game.headerBottomY) {
                steer(action, x, y);
            } else if (action == MotionEvent.ACTION_DOWN) {
                if (game.screenState == GameMode.RECORDS) {
                    game.goMenu();
                } else if (game.screenState == GameMode.GAME || game.screenState == GameMode.MENU) {
                    game.touch(x, y);
                }
            }
            // Returning true for the down is what keeps the gesture's MOVE events coming.
            return true;
        }

        /**
         * A sideways drag moves the piece to the column under the finger, a downward drag follows
         * the finger down; a move that brings the piece to rest lands it.
         */
        private void steer(int action, int x, int y) {
            int column = game.columnAt(x, true);
            int row = game.rowAt(y, true);
            if (action == MotionEvent.ACTION_DOWN) {
                downX = x;
                downY = y;
                lastColumn = column;
                lastRow = row;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // moved starts true, so a move that changes no cell never lands the piece.
                boolean moved = true;
                // The axis is judged from the down point, not the last event: 30 px right and 10
                // px down counts as sideways.
                if (Math.abs(x - downX) > Math.abs(y - downY)) {
                    if (column != lastColumn) {
                        lastColumn = column;
                        moved = game.animator.tryMove(x, 0, true, false);
                    }
                } else if (y > downY && row != lastRow) {
                    lastRow = row;
                    moved = game.animator.tryMove(x, y, false, true);
                }
                // A refused move sets landed for the animator to act on.
                if (!moved) {
                    game.animator.landed = true;
                }
            }
        }
    }
}
