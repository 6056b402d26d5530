package com.galnotix.app.account

/** 一次账号操作的失败，带上错误码 */
class AccountError(message: String, val code: Int) : Exception(message)
