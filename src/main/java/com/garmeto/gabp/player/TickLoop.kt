package com.garmeto.gabp.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The 500ms player heartbeat: ticks the engine every 500 ms while the scope is active.
 */
internal suspend fun CoroutineScope.tickLoop(engine: PlayerEngine) {
    // The delay comes first, so the first tick is 500 ms after start, and cancellation during the
    // wait skips the tick.
    while (isActive) {
        delay(500)
        engine.tick()
    }
}
