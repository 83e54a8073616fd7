package ai.evlatro.pontis

import android.content.Context
import android.content.Intent
import android.net.VpnService

/** The system's VPN service, which the link service builds on. */
abstract class SystemLinkServiceBase : VpnService() {
    companion object {
        /** Null when the connection permission is held, else the intent of the system dialog that asks for it. */
        fun prepareLink(context: Context): Intent? = VpnService.prepare(context)
    }
}
