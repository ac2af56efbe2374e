@file:JvmName("RoomWelcomeScreenFragmentKt")

package si.ralvelix.hhone.fragments

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal const val TAG = "RoomWelcomeScreenFragment"

internal val logger: Logger = LoggerFactory.getLogger(RoomWelcomeScreenFragment::class.simpleName)

private const val CLIENT_TYPE_PLACEHOLDER = "[CLIENT]"
private const val CLIENT_TYPE = "andtv"

private const val HUBIP_PLACEHOLDER = "[HUBIP]"
private const val REAL_PLACEHOLDER = "[REALM]"

internal fun substitutePlaceholdersInUrl(url: String, hubIp: String, realm:String): String {
    return url.replace(HUBIP_PLACEHOLDER, hubIp)
              .replace(CLIENT_TYPE_PLACEHOLDER, CLIENT_TYPE)
              .replace(REAL_PLACEHOLDER, realm)
}

// Variable used in JS DOM scope for JS interface
internal const val ANDROID_JS_INTERFACE_NAME = "Android"

internal const val ROOM_NAME_PARAMETER = "ROOM_NAME"
internal const val ROOM_PASSCODE_PARAMETER = "ROOM_PASSCODE"
internal const val URL_PARAMETER = "URL"
