/*
 * A mutable cell position; Board.hasMatch writes its landing cell into one.
 */
package peltatec.colorfall;

class CellPoint {
    int x;
    int y;

    CellPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
