/*
 * Wraps NsdManager to advertise this device's camera server under a fixed DNS-SD type and to
 * browse for other devices of that type. Each side keeps at most one active listener: starting a
 * registration or a discovery first tears down the previous one, and cleanUp stops both. Found
 * services are resolved to an address before callers hear of them. Failures reach callers as text
 * through onError, not as thrown exceptions.
 */
package com.example.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Announces a SLAVE's camera server on the local network and finds those of others, through
 * Android's NsdManager (DNS-SD).
 */
class NsdHelper(context: Context) {
    private val TAG = "NsdHelper"
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    /**
     * The listener objects double as handles, since NsdManager unregisters and stops by the same
     * instance. Null means nothing is active on that side.
     */
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /**
     * This device's first non-loopback IPv4 address, or 127.0.0.1 without one.
     */
    val localIpAddress: String
        get() = try {
            // Only interfaces that are up and not loopback are scanned, and the first IPv4 address
            // in interface order is taken. Any exception while listing also falls back to the
            // loopback address.
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }
                ?.hostAddress ?: "127.0.0.1"
        } catch (e: Exception) {
            "127.0.0.1"
        }

    /**
     * onSuccess gets the registered name, which NSD may have changed to keep it unique.
     */
    fun registerSlaveService(port: Int, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        // Drops any earlier registration first, so the field never loses track of a listener that
        // is still registered.
        unregisterSlaveService()
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = SERVICE_NAME
            serviceType = SERVICE_TYPE
            setPort(port)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                Log.d(TAG, "Service registered: ${info.serviceName}")
                onSuccess(info.serviceName)
            }

            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                onError("Registrierung fehlgeschlagen ($errorCode)")
            }

            override fun onServiceUnregistered(info: NsdServiceInfo) {
                Log.d(TAG, "Service unregistered: ${info.serviceName}")
            }

            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "Unregistration failed: $errorCode")
            }
        }
        // Stored before the call, so unregisterSlaveService can cancel a registration that is
        // still pending.
        registrationListener = listener
        try {
            // Registration is asynchronous, and its outcome arrives on the listener. If the call
            // throws synchronously, the field is cleared so the next unregister skips it.
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            registrationListener = null
            onError(e.localizedMessage ?: e.toString())
        }
    }

    fun unregisterSlaveService() {
        // The field is cleared before NsdManager is called, so a throw there still leaves the
        // helper idle, and a repeat call is a no-op.
        val listener = registrationListener ?: return
        registrationListener = null
        try {
            nsdManager.unregisterService(listener)
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering service", e)
        }
    }

    /**
     * Each found service is resolved to host and port before it is reported; lost ones are
     * reported by name.
     */
    fun discoverSlaveServices(
        onServiceFound: (DiscoveredSlave) -> Unit,
        onServiceLost: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        stopDiscovery()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.d(TAG, "Discovery started: $serviceType")
            }

            override fun onServiceFound(info: NsdServiceInfo) {
                // Each found service is resolved on its own. A resolved service without a host is
                // silently skipped, and a failed resolve is only logged.
                nsdManager.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        val host = resolved.host?.hostAddress ?: return
                        onServiceFound(DiscoveredSlave(resolved.serviceName, host, resolved.port))
                    }

                    override fun onResolveFailed(failed: NsdServiceInfo, errorCode: Int) {
                        Log.e(TAG, "Resolve failed for ${failed.serviceName}: $errorCode")
                    }
                })
            }

            // A lost service carries only its name, so callers must match it by name against what
            // onServiceFound gave them.
            override fun onServiceLost(info: NsdServiceInfo) {
                onServiceLost(info.serviceName)
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.d(TAG, "Discovery stopped: $serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // The handle is cleared so a later stopDiscovery does not try to stop a discovery
                // that never started.
                discoveryListener = null
                onError("Suche konnte nicht starten ($errorCode)")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(TAG, "Stop discovery failed: $errorCode")
            }
        }
        discoveryListener = listener
        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            discoveryListener = null
            onError(e.localizedMessage ?: e.toString())
        }
    }

    fun stopDiscovery() {
        val listener = discoveryListener ?: return
        discoveryListener = null
        try {
            nsdManager.stopServiceDiscovery(listener)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping discovery", e)
        }
    }

    fun cleanUp() {
        stopDiscovery()
        unregisterSlaveService()
    }

    companion object {
        /**
         * Advertiser and browser must use the same SERVICE_TYPE string to see each other.
         * SERVICE_NAME is only the requested name.
         */
        const val SERVICE_TYPE = "_camremote._tcp."
        const val SERVICE_NAME = "Kamera-Server"
    }
}
