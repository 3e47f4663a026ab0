/*
 * A user response parsed by Gson, which maps the JSON key user_id to userId.
 */
package me.torridor.app.data

import com.google.gson.annotations.SerializedName

data class RespUser(@SerializedName("user_id") var userId: Int,
                var status: Int
)
