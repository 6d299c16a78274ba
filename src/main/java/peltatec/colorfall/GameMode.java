/*
 * The screens the game switches between; MainActivity routes touches, back and pauses by it.
 */
package peltatec.colorfall;

enum GameMode {
    MENU, PREGAME1, PREGAME2, GAME, RECORDS
}
