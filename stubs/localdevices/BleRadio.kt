// Stand-in for the BLE radio (a device): an in-process link between a peripheral server that
// advertises a service UUID and a central client that connects to it; each side's messages reach
// the other side's handler, as the ISO 18013-5 GATT characteristics would carry them.
package localdevices

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object BleRadio {
    private val peripherals = ConcurrentHashMap<UUID, (Connection) -> Unit>()

    /** Advertises [uuid]; each central that connects is handed to [onConnect] (its peripheral end). */
    fun advertise(uuid: UUID, onConnect: (Connection) -> Unit) {
        peripherals[uuid] = onConnect
    }

    fun stopAdvertising(uuid: UUID) {
        peripherals.remove(uuid)
    }

    /** Connects to the peripheral advertising [uuid]; null when none is in range. */
    fun connect(uuid: UUID): Connection? {
        val onConnect = peripherals[uuid] ?: return null
        val central = Connection()
        val peripheral = Connection()
        central.peer = peripheral
        peripheral.peer = central
        onConnect(peripheral)
        return central
    }

    class Connection internal constructor() {
        internal var peer: Connection? = null

        @Volatile
        var onMessage: (ByteArray) -> Unit = {}

        @Volatile
        var onClose: () -> Unit = {}

        fun send(message: ByteArray) {
            peer?.onMessage?.invoke(message) ?: error("Not connected")
        }

        fun close() {
            val other = peer ?: return
            peer = null
            other.peer = null
            other.onClose()
        }
    }
}
