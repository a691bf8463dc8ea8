/*
 * Until the answer deferred completes, writes each queued control packet and polls every 20 ms
 * while the outbox is empty. It then returns the answer, which may be null.
 */
package com.example.chessapp.network

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/** Пока ответ не получен, отправляем накопленные управляющие пакеты, затем ждём ответ. */
class SendAnswer(
    private val waiter: CompletableDeferred<Set<Int>?>,
    private val transport: BleTransport,
) {
    suspend fun run(): Set<Int>? {
        while (!waiter.isCompleted) {
            val c = transport.controlOutbox.tryReceive().getOrNull()
            if (c != null) {
                transport.writeRaw(c)
            } else delay(20)
        }
        return waiter.await()
    }
}
