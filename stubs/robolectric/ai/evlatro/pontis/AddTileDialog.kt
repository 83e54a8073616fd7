// Stand-in for the system's "add tile" dialog, which Robolectric does not answer: a shadow of StatusBarManager,
// registered in robolectric.properties, that answers requestAddTileService as the person chooses.
package ai.evlatro.pontis

import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowStatusBarManager
import java.util.concurrent.Executor
import java.util.function.Consumer

@Implements(value = StatusBarManager::class, isInAndroidSdk = false)
class AddTileDialog : ShadowStatusBarManager() {
    @Implementation(minSdk = 33)
    protected fun requestAddTileService(component: ComponentName, label: CharSequence, icon: Icon,
                                        executor: Executor, callback: Consumer<Int>) {
        // Android asks the user, showing label and icon; here both are ignored and the answer is
        // choice, or already added for a recorded component.
        val result = if (component in added) StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED else choice
        if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED) added += component
        executor.execute { callback.accept(result) }
    }

    companion object {
        /** What the person answers when the tile is not there yet; by default they add it. */
        @JvmStatic var choice = StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED
        private val added = HashSet<ComponentName>()

        @Resetter @JvmStatic fun forget() {
            ShadowStatusBarManager.reset()
            choice = StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED
            added.clear()
        }
    }
}
