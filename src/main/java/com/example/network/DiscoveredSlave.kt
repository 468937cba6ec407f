/*
 * Holds a slave's name, host and port; as a data class, instances with equal fields compare equal.
 */
package com.example.network

data class DiscoveredSlave(
    val name: String,
    val host: String,
    val port: Int
)
