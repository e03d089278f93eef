package win.taptap.musicmanager.client.api

import kotlinx.serialization.Serializable

/**
 * A device signed in to the account, as sent at login (deviceName, platform).
 */
@Serializable
data class Device(val id: String, val name: String, val platform: String)
