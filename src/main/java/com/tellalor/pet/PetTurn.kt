package com.tellalor.pet

/** 本机排队提示文案（非 agent 回复）。 */
const val PET_QUEUED_TEXT = "电脑上还在跑，这句排上了"
