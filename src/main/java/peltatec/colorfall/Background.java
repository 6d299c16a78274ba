/*
 * Names the one box style that the menu parts are drawn with.
 */
package peltatec.colorfall;

/**
 * How a part's box is filled: BG3D is a raised box with a light and a dark edge.
 */
enum Background {
    BG3D
}
