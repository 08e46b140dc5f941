package com.tellalor.pet

/**
 * 唤醒词引擎抽象，具体实现由 [WakeWordEngines.create] 提供。
 */
interface WakeWordEngine {
    /** 稳定 id。 */
    val id: String

    /** 显示名。 */
    val displayName: String

    /** 该引擎在本机能否使用。 */
    fun isAvailable(): Boolean

    /** 命中回调。 */
    fun setListener(listener: ((WakeHit) -> Unit)?)

    /** 更新唤醒词表；默认不处理。 */
    fun setWords(words: List<String>) {}

    /** 开始监听。 */
    fun start()

    /** 停止监听。 */
    fun stop()
}
