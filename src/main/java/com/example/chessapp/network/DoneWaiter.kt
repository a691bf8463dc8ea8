/*
 * Suspends until the wrapped deferred completes, then returns its Boolean result.
 */
package com.example.chessapp.network

import kotlinx.coroutines.CompletableDeferred

class DoneWaiter(private val waiter: CompletableDeferred<Boolean>) {
    suspend fun await() = waiter.await()
}
