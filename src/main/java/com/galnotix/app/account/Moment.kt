package com.galnotix.app.account

/** 可以提出注册邀请的时刻；持久化时按 enum name 存取 */
enum class Moment { FIRST_OPEN, EPISODE_3, FAVORITE }
