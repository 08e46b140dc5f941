/*
 * Times one turn from construction with a monotonic clock and logs each milestone under the
 * PetLatency tag with elapsed milliseconds. markFirst keeps a concurrent set of stage names, so
 * only the first call per stage logs, even when threads race.
 */
package com.tellalor.pet

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/** 一个回合的时延里程碑：从创建起计时，每个里程碑记一行 PetLatency 日志。 */
class TurnLatency {
    private val t0 = System.nanoTime()
    private val firsts = ConcurrentHashMap.newKeySet<String>()

    /**
     * Integer division truncates, e.g. 1,999,999 ns reports 1 ms.
     */
    fun elapsedMs(): Long = (System.nanoTime() - t0) / 1_000_000

    fun mark(stage: String, note: String) {
        Log.i("PetLatency", "+${elapsedMs()}ms $stage $note")
    }

    /** 同一里程碑只记第一次。 */
    fun markFirst(stage: String, note: String) {
        if (firsts.add(stage)) mark(stage, note)
    }
}
