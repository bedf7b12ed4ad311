/*
 * Gson shape of the login reply's user_info: auth is 1 when the credentials are accepted, status
 * names the account state ("Active", "Expired", "Banned"…).
 */
package com.up10.megatv.data

data class UserInfo(val auth: Int?, val status: String?)
