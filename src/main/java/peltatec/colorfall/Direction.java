/*
 * Tells which zone of a part a tap landed in.
 */
package peltatec.colorfall;

/**
 * Where a tap falls on a part: its left arrow, its right arrow, or between them.
 */
enum Direction {
    LEFT, RIGHT, CENTER
}
