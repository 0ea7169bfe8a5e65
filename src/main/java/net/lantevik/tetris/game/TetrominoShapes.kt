/*
 * Holds a fixed table of the four cells each tetromino occupies in each of its four rotations,
 * given as (x, y) offsets inside the piece's bounding box. `cells` masks any rotation number into
 * 0..3 and returns the matching entry, so callers can keep counting rotations up or down without
 * wrapping the number themselves. The lists are built once when the object is first used and are
 * shared by every caller.
 */
package net.lantevik.tetris.game

/**
 * Rotation data and per-type cell offsets inside the piece's bounding box.
 */
internal object TetrominoShapes {

    // Cells per type, indexed by rotation (0..3), given as (x, y) offsets within the bounding box.
    private val J = List(4) { rot ->
        when (rot) {
            0 -> listOf(OffsetCell(0, 0), OffsetCell(0, 1), OffsetCell(1, 1), OffsetCell(2, 1))
            1 -> listOf(OffsetCell(1, 0), OffsetCell(2, 0), OffsetCell(1, 1), OffsetCell(1, 2))
            2 -> listOf(OffsetCell(0, 1), OffsetCell(1, 1), OffsetCell(2, 1), OffsetCell(2, 2))
            else -> listOf(OffsetCell(1, 0), OffsetCell(1, 1), OffsetCell(0, 2), OffsetCell(1, 2))
        }
    }

    private val L = List(4) { rot ->
        when (rot) {
            0 -> listOf(OffsetCell(2, 0), OffsetCell(0, 1), OffsetCell(1, 1), OffsetCell(2, 1))
            1 -> listOf(OffsetCell(1, 0), OffsetCell(1, 1), OffsetCell(1, 2), OffsetCell(2, 2))
            2 -> listOf(OffsetCell(0, 1), OffsetCell(1, 1), OffsetCell(2, 1), OffsetCell(0, 2))
            else -> listOf(OffsetCell(0, 0), OffsetCell(1, 0), OffsetCell(1, 1), OffsetCell(1, 2))
        }
    }

    /**
     * The same four cells are used for all four rotations, so rotating an O never moves it; it
     * sits in columns 1–2 of its box.
     */
    private val O = List(4) { listOf(OffsetCell(1, 0), OffsetCell(2, 0), OffsetCell(1, 1), OffsetCell(2, 1)) }

    private val S = List(4) { rot ->
        when (rot) {
            0 -> listOf(OffsetCell(1, 0), OffsetCell(2, 0), OffsetCell(0, 1), OffsetCell(1, 1))
            1 -> listOf(OffsetCell(1, 0), OffsetCell(1, 1), OffsetCell(2, 1), OffsetCell(2, 2))
            2 -> listOf(OffsetCell(1, 1), OffsetCell(2, 1), OffsetCell(0, 2), OffsetCell(1, 2))
            else -> listOf(OffsetCell(0, 0), OffsetCell(0, 1), OffsetCell(1, 1), OffsetCell(1, 2))
        }
    }

    private val T = List(4) { rot ->
        when (rot) {
            0 -> listOf(OffsetCell(1, 0), OffsetCell(0, 1), OffsetCell(1, 1), OffsetCell(2, 1))
            1 -> listOf(OffsetCell(1, 0), OffsetCell(1, 1), OffsetCell(2, 1), OffsetCell(1, 2))
            2 -> listOf(OffsetCell(0, 1), OffsetCell(1, 1), OffsetCell(2, 1), OffsetCell(1, 2))
            else -> listOf(OffsetCell(1, 0), OffsetCell(0, 1), OffsetCell(1, 1), OffsetCell(1, 2))
        }
    }

    private val Z = List(4) { rot ->
        when (rot) {
            0 -> listOf(OffsetCell(0, 0), OffsetCell(1, 0), OffsetCell(1, 1), OffsetCell(2, 1))
            1 -> listOf(OffsetCell(2, 0), OffsetCell(1, 1), OffsetCell(2, 1), OffsetCell(1, 2))
            2 -> listOf(OffsetCell(0, 1), OffsetCell(1, 1), OffsetCell(1, 2), OffsetCell(2, 2))
            else -> listOf(OffsetCell(1, 0), OffsetCell(0, 1), OffsetCell(1, 1), OffsetCell(0, 2))
        }
    }

    private val I = List(4) { rot ->
        when (rot) {
            0 -> listOf(OffsetCell(0, 1), OffsetCell(1, 1), OffsetCell(2, 1), OffsetCell(3, 1))
            1 -> listOf(OffsetCell(2, 0), OffsetCell(2, 1), OffsetCell(2, 2), OffsetCell(2, 3))
            2 -> listOf(OffsetCell(0, 2), OffsetCell(1, 2), OffsetCell(2, 2), OffsetCell(3, 2))
            else -> listOf(OffsetCell(1, 0), OffsetCell(1, 1), OffsetCell(1, 2), OffsetCell(1, 3))
        }
    }

    fun cells(type: PieceType, rotation: Int): List<OffsetCell> {
        // `and 3` keeps the low two bits, so every Int, negative ones included, maps into 0..3: 5
        // gives 1, 4 gives 0 and -1 gives 3 (its two's-complement bits end in 11).
        val r = rotation and 3
        // This `when` returns a value and so must cover every PieceType; adding a type without
        // adding a branch here will not compile.
        return when (type) {
            PieceType.I -> I[r]
            PieceType.O -> O[r]
            PieceType.T -> T[r]
            PieceType.S -> S[r]
            PieceType.Z -> Z[r]
            PieceType.J -> J[r]
            PieceType.L -> L[r]
        }
    }
}
