/*
 * Enum of three app modes, whose values carry no data or behaviour.
 */
package com.example.network

enum class AppMode {
    STANDALONE,
    SLAVE,
    MASTER
}
