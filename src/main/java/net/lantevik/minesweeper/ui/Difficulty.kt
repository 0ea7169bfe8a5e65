/*
 * Fixed board presets, each pairing a display label with grid width, height and mine count for a
 * new engine.
 */
package net.lantevik.minesweeper.ui

enum class Difficulty(val label: String, val width: Int, val height: Int, val mines: Int) {
    BEGINNER(label = "Beginner", width = 9, height = 9, mines = 10),
    INTERMEDIATE(label = "Intermediate", width = 12, height = 12, mines = 24),
    EXPERT(label = "Expert", width = 16, height = 16, mines = 40)
}
