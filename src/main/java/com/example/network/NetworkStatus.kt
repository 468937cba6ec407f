package com.example.network

/**
 * Represents the lifecycle of a connection.
 */
enum class NetworkStatus {
    /**
     * Initial state before any advertising, discovery or connection attempt.
     */
    DISCONNECTED,
    ADVERTISING,
    DISCOVERING,
    CONNECTING,
    CONNECTED,
    ERROR
}
