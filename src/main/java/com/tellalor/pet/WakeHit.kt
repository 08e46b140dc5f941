package com.tellalor.pet

/** 唤醒命中：命中的词 + 其后余下的文字。 */
data class WakeHit(val word: String, val rest: String)
