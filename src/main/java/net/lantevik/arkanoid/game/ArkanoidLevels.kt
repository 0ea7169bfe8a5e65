/*
 * Holds the fixed, ordered list of levels. The engine's level index points into it, and nextLevel
 * advances through it until the last entry. Each level has five rows of eight characters, read by
 * createBricksForLevel: '1' is a one-hit brick, '2' a two-hit brick, and '.' an empty cell. Since
 * the engine divides the field width by the longest row, every level here yields eight brick
 * columns. Its size is reported as totalLevels in the game state, and lastIndex stops nextLevel.
 */
package net.lantevik.arkanoid.game

object ArkanoidLevels {
    /**
     * The order of the list is the play order. Any other character in a row also leaves an empty
     * cell.
     */
    val all: List<ArkanoidLevelSpec> = listOf(
        ArkanoidLevelSpec("Level 1", listOf("11111111", "11111111", "22222222", "........", "........")),
        ArkanoidLevelSpec("Level 2", listOf("11111111", ".111111.", "..2222..", "...22...", "........")),
        ArkanoidLevelSpec("Level 3", listOf("11....11", "111..111", "22222222", ".22..22.", "........")),
        ArkanoidLevelSpec("Level 4", listOf("1.1.1.1.", ".1.1.1.1", "2.2.2.2.", ".2.2.2.2", "11111111")),
        ArkanoidLevelSpec("Level 5", listOf("..1111..", ".122221.", "12222221", ".122221.", "..1111..")),
        ArkanoidLevelSpec("Level 6", listOf("11111111", "........", "22222222", "........", "11111111")),
        ArkanoidLevelSpec("Level 7", listOf("1......1", "11....11", "111..111", "22222222", ".2....2.")),
        ArkanoidLevelSpec("Level 8", listOf("22222222", "2......2", "2.1111.2", "2......2", "22222222")),
        ArkanoidLevelSpec("Level 9", listOf("11.11.11", ".11..11.", "22.22.22", ".22..22.", "11.11.11")),
        ArkanoidLevelSpec("Level 10", listOf("...22...", "..2222..", ".221122.", "22111122", "11111111")),
        ArkanoidLevelSpec("Level 11", listOf("21212121", "12121212", "21212121", "12121212", "........")),
        ArkanoidLevelSpec("Level 12", listOf("22222222", ".111111.", "..1111..", "...11...", "...11...")),
        ArkanoidLevelSpec("Level 13", listOf("1..11..1", ".1.11.1.", "..1221..", ".1.11.1.", "1..11..1")),
        ArkanoidLevelSpec("Level 14", listOf("222..222", "22....22", "11.11.11", "22....22", "222..222")),
        ArkanoidLevelSpec("Level 15", listOf("11111111", "2......2", "2.2222.2", "2.1111.2", "22222222")),
        ArkanoidLevelSpec("Level 16", listOf("....2...", "...222..", "..221122", ".2211112", "22111111")),
        ArkanoidLevelSpec("Level 17", listOf("22....22", ".22..22.", "..2222..", ".11..11.", "11....11")),
        ArkanoidLevelSpec("Level 18", listOf("212..212", "121..121", "21222212", "12111121", "212..212")),
        ArkanoidLevelSpec("Level 19", listOf("22222222", "11....11", "22.11.22", "11....11", "22222222")),
        ArkanoidLevelSpec("Level 20", listOf("22222222", "21211212", "22111122", "21211212", "22222222")),
    )
}
