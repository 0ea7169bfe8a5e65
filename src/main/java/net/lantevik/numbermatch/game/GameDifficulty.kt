/*
 * Each level pairs a display title with how many random numbers a new board starts with.
 */
package net.lantevik.numbermatch.game

enum class GameDifficulty(val title: String, val initialCellCount: Int) {
    Easy("Easy", 32),
    Medium("Medium", 41),
    Hard("Hard", 50),
}
