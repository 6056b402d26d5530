package com.galnotix.app.data

// 后端统一响应壳：{data, meta}
data class Envelope<T>(
    val data: T,
    val meta: Meta?,
)
