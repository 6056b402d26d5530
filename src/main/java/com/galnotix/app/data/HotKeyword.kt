package com.galnotix.app.data

/** 热搜词条：关键词、命中量与匹配数。 */
data class HotKeyword(
    val keyword: String,
    val hits: Long,
    val matches: Int? = null,
)
