package com.tellalor.pet

/** 跨组件共享的语音门控标志。 */
object VoiceGate {
    /** 页面触发的朗读是否允许播放。 */
    @Volatile
    var pageSpeaks: Boolean = false
}
