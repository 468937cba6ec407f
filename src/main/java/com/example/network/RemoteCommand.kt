/*
 * Holds one remote instruction: a required action plus optional float, int or string arguments.
 */
package com.example.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteCommand(
    val action: String,
    val floatValue: Float? = null,
    val intValue: Int? = null,
    val stringValue: String? = null,
)
