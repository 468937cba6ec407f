// Stand-in for the host: Robolectric's ShadowNsdManager only keeps books (onServiceFound never
// fires, resolve never answers). This shadow links the services registered in this JVM to the
// discoveries of their type: found when discovery starts and on later registration, lost on
// unregistration; resolved to the loopback address and their port. Registered in
// robolectric.properties.
package com.example.stubs

import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowNsdManager

@Implements(NsdManager::class)
class StandInNsdManager : ShadowNsdManager() {

    @Implementation(minSdk = 33)
    override fun registerService(info: NsdServiceInfo, protocol: Int, executor: Executor, listener: NsdManager.RegistrationListener) {
        val type = typeOf(info.serviceType)
        var name = info.serviceName
        var n = 2
        while (services.values.any { typeOf(it.serviceType) == type && it.serviceName == name }) name = "${info.serviceName} (${n++})"
        info.serviceName = name
        super.registerService(info, protocol, executor, listener)
        services[listener] = info
        discoveries.filterValues { it == type }.keys.forEach { it.onServiceFound(info) }
    }

    @Implementation
    override fun unregisterService(listener: NsdManager.RegistrationListener) {
        super.unregisterService(listener)
        val info = services.remove(listener) ?: return
        discoveries.filterValues { it == typeOf(info.serviceType) }.keys.forEach { it.onServiceLost(info) }
    }

    @Implementation(minSdk = 33)
    override fun discoverServices(type: String, protocol: Int, network: Network?, executor: Executor, listener: NsdManager.DiscoveryListener) {
        super.discoverServices(type, protocol, network, executor, listener)
        discoveries[listener] = typeOf(type)
        // The executor argument is ignored here: matches are reported at once on the calling
        // thread, unlike NsdManager, which calls the listener on that executor.
        services.values.filter { typeOf(it.serviceType) == typeOf(type) }.forEach { listener.onServiceFound(it) }
    }

    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        super.stopServiceDiscovery(listener)
        discoveries.remove(listener)
    }

    @Implementation
    override fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val found = services.values.firstOrNull { it.serviceName == info.serviceName && typeOf(it.serviceType) == typeOf(info.serviceType) }
        if (found == null) {
            listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
            return
        }
        listener.onServiceResolved(NsdServiceInfo().apply {
            serviceName = found.serviceName
            serviceType = found.serviceType
            // Always loopback here, whereas the real resolver gives the network address the
            // service was found at.
            host = InetAddress.getLoopbackAddress()
            port = found.port
        })
    }

    companion object {
        private val services = LinkedHashMap<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val discoveries = LinkedHashMap<NsdManager.DiscoveryListener, String>()

        private fun typeOf(serviceType: String) = serviceType.trim('.')

        @Resetter
        @JvmStatic
        fun resetLinks() {
            services.clear()
            discoveries.clear()
            ShadowNsdManager.reset()
        }
    }
}
