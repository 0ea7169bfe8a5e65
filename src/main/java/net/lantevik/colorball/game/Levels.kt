/*
 * Builds the tube layouts for the colorball game: a fixed starting layout, a campaign list of
 * level specs, and random layouts made from a spec. randomizedLevel takes the first colorCount
 * colors, puts capacity copies of each into a pool, shuffles the pool, splits it into full tubes,
 * and then appends the empty tubes.
 */
package net.lantevik.colorball.game

import kotlin.random.Random

object Levels {
    /**
     * Five full tubes + two empty tubes.
     */
    val defaultLevel: List<List<BallColor>> = listOf(
        listOf(BallColor.PURPLE, BallColor.GREEN, BallColor.YELLOW, BallColor.BLUE), // 0
        listOf(BallColor.YELLOW, BallColor.GREEN, BallColor.YELLOW, BallColor.RED),  // 1
        listOf(BallColor.RED, BallColor.BLUE, BallColor.GREEN, BallColor.PURPLE),    // 2
        listOf(BallColor.RED, BallColor.PURPLE, BallColor.GREEN, BallColor.PURPLE),  // 3
        listOf(BallColor.BLUE, BallColor.YELLOW, BallColor.RED, BallColor.BLUE),     // 4
        emptyList(), // 5
        emptyList()  // 6
    )

    val campaign: List<LevelSpec> = listOf(
        LevelSpec(3, 5),
        LevelSpec(4, 5),
        LevelSpec(5, 5),
        LevelSpec(6, 6)
    )

    fun randomizedLevel(spec: LevelSpec, random: Random = Random.Default): List<List<BallColor>> {
        val allColors = BallColor.values().toList()
        val selectedColors = allColors.take(spec.colorCount)
        // A colorCount of zero selects no colors and fails here; an oversized count was already
        // clipped by take, and the later check rejects it.
        require(selectedColors.isNotEmpty())
        require(spec.capacity in 3..6)
        require(spec.colorCount <= allColors.size)

        // Every selected color appears exactly `capacity` times
        val pool = buildList(selectedColors.size * spec.capacity) {
            repeat(spec.capacity) {
                addAll(selectedColors)
            }
        }.shuffled(random)

        // The pool holds colorCount times capacity balls, so every chunk fills a whole tube: with
        // 4 colors and capacity 4, 16 balls make 4 tubes.
        val filledTubes = pool
            .chunked(spec.capacity)
            .map { it.toList() }
        val emptyTubes = List(spec.emptyTubeCount) { emptyList<BallColor>() }
        return filledTubes + emptyTubes
    }
}
