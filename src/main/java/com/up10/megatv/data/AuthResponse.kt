/*
 * Gson shape of the login reply, where either section may be absent.
 */
package com.up10.megatv.data

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("user_info") val userInfo: UserInfo?,
    @SerializedName("server_info") val serverInfo: ServerInfo?
)
