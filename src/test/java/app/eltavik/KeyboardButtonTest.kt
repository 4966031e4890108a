/*
 * Tests the floating button through the settings screen and through the service itself. The toggle
 * tests set the overlay permission on ShadowSettings and then read back the activities and
 * services the app started. The icon test takes the ImageView that the service added to the shadow
 * window manager and sends touches to it.
 */
package app.eltavik

import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageView
import app.eltavik.data.Prefs
import app.eltavik.overlay.KeyboardButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The floating keyboard button: the settings toggle, the permission round trip and the icon. */
@RunWith(RobolectricTestRunner::class)
class KeyboardButtonTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun toggleWithoutPermissionAsksThenStartsOnReturn() {
        // Without the permission, the toggle only records a pending request and opens the system
        // permission screen.
        ShadowSettings.setCanDrawOverlays(false)
        val screen = Screen()
        screen.click("Floating keyboard button")
        assertTrue(Prefs.keyboardButtonPending(app))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen.activity).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        // Pause followed by resume stands in for coming back from that screen, now with the
        // permission granted.
        screen.controller.pause().resume()
        Harness.idle(20)
        assertTrue(Prefs.keyboardButton(app))
        assertFalse(Prefs.keyboardButtonPending(app))
        assertEquals(KeyboardButton::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun toggleWithPermissionStartsAndOffStops() {
        ShadowSettings.setCanDrawOverlays(true)
        val screen = Screen()
        screen.click("Floating keyboard button")
        assertTrue(Prefs.keyboardButton(app))
        assertEquals(KeyboardButton::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        screen.click("Floating keyboard button")
        assertFalse(Prefs.keyboardButton(app) || Prefs.keyboardButtonPending(app))
        assertEquals(KeyboardButton::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun iconDragKeepsPlaceAndTapDoesNot() {
        val button = Robolectric.buildService(KeyboardButton::class.java).create().get()
        val windows = button.getSystemService(WindowManager::class.java)
        // single fails the test if the service added no icon, or more than one.
        val icon = Shadow.extract<ShadowWindowManagerImpl>(windows).views.filterIsInstance<ImageView>().single()
        fun touch(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0).also { it.setLocation(x, y); icon.dispatchTouchEvent(it) }
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_UP, 10f, 10f)
        // A tap must not store a position, so x is still the never-placed Int.MIN_VALUE.
        assertEquals(Int.MIN_VALUE, Prefs.bubbleX(app))
        val start = (icon.layoutParams as WindowManager.LayoutParams).x
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        // A move of 100 by 200 pixels is well past the touch slop, so this gesture is a drag.
        touch(MotionEvent.ACTION_MOVE, 110f, 210f)
        touch(MotionEvent.ACTION_UP, 110f, 210f)
        // The saved x is the start x plus the 100-pixel horizontal move.
        assertEquals(start + 100, Prefs.bubbleX(app))
    }
}
