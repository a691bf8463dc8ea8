/*
 * Parses the puzzle resource on the first call and caches the list, which later calls return
 * without reading the resource again.
 */
package com.example.chessapp.puzzles

import android.content.Context
import com.example.chessapp.R

/** Puzzles from res/raw/puzzles.txt, one per line: `id|title|rating|fen|uci uci ...`; `#` starts a comment line. */
object PuzzleRepository {
    @Volatile
    private var cache: List<Puzzle>? = null

    fun all(context: Context): List<Puzzle> = cache ?: context.resources.openRawResource(R.raw.puzzles)
        .bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
                val (id, title, rating, fen, moves) = line.split('|').map { it.trim() }
                // A line needs at least five fields and a numeric id and rating, or the
                // destructuring or toInt throws. For example, "7|Mate|1200|<fen>|e2e4  e7e5" gives
                // id 7 and moves [e2e4, e7e5], because empty pieces from doubled spaces are
                // dropped.
                Puzzle(id.toInt(), title, rating.toInt(), fen, moves.split(' ').filter { it.isNotEmpty() })
            }.toList()
        }.also { cache = it }

    /**
     * Null when no puzzle has that id.
     */
    fun byId(context: Context, id: Int) = all(context).firstOrNull { it.id == id }
}
