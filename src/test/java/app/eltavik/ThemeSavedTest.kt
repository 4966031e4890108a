/*
 * Tests theme editing and key size as they reach a running keyboard, and the saved words section
 * that needs biometrics. fingerprint() sets whether ShadowBiometricManager reports that it can
 * authenticate, and unlocked() opens the section and completes the shadow prompt, so later steps
 * start from an open list. The keyboard is checked after Harness.idle().
 */
package app.eltavik

import android.content.Intent
import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import app.eltavik.data.Prefs
import app.eltavik.theme.Themes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File

/** Theme & size and the saved words behind the fingerprint, through SettingsActivity. */
@RunWith(RobolectricTestRunner::class)
class ThemeSavedTest {
    @Test
    fun editedThemePreviewsOnKeyboardThenSavesAndDeletes() {
        val kb = Harness.keyboard()
        val screen = Screen()
        screen.open("Theme & size")
        screen.click("Customize theme")
        // Opening the editor switches on the theme preview on the keyboard.
        assertTrue(kb.service.themePreview())
        screen.type("Background", "#123456")
        Harness.idle()
        // The six-digit hex "#123456" is expected as the opaque ARGB value 0xFF123456.
        assertEquals(0xFF123456.toInt(), kb.service.theme().background)
        assertTrue(kb.stripViews("Save theme").isNotEmpty())
        // "zz" is not a color, so saving shows the hint, and a valid color is entered after it.
        screen.type("Letters", "zz")
        screen.click("Save as new theme")
        assertTrue(screen.has("Use a color like #1A2B3C."))
        screen.type("Letters", "#FFFFFF")
        screen.click("Save as new theme")
        assertTrue(screen.has("Saved."))
        val saved = Prefs.customDrafts(screen.activity).single()
        // The copy is named after the base theme, becomes the selected theme, and deleting it
        // brings back "neon" and ends the preview.
        assertEquals("Neon copy", saved.name)
        assertEquals(saved.id, Prefs.themeId(screen.activity))
        assertTrue(screen.has("Neon copy"))
        screen.click("Delete theme")
        assertTrue(Prefs.customDrafts(screen.activity).isEmpty())
        assertFalse(kb.service.themePreview())
        assertEquals("neon", Prefs.themeId(screen.activity))
    }

    @Test
    fun pickedThemeAndLargeKeysReachKeyboard() {
        val app = RuntimeEnvironment.getApplication()
        val kb = Harness.keyboard()
        // The row height is taken before Large is chosen, for comparison afterwards.
        val small = kb.panel.keyArea.measuredRowsHeight()
        val screen = Screen()
        screen.open("Theme & size")
        screen.click("Ink")
        assertEquals("ink", Prefs.themeId(app))
        Harness.idle()
        // Only the specialKey color is compared with the Ink theme.
        assertEquals(Themes.ink.specialKey, kb.service.theme().specialKey)
        screen.click("Large")
        assertTrue(Prefs.largeKeys(app))
        Harness.idle()
        assertTrue(kb.panel.keyArea.measuredRowsHeight() > small)
    }

    private fun fingerprint(ready: Boolean) {
        val biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(ready)
    }

    private fun unlocked(): Screen {
        Harness.resetStatics()
        fingerprint(true)
        val screen = Screen()
        screen.open("Saved words & phrases")
        screen.click("Show")
        // Finishes the pending biometric session as successful, and idling then lets the list
        // show.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Harness.idle(20)
        return screen
    }

    @Test
    fun savedListNeedsFingerprint() {
        fingerprint(false)
        val screen = Screen()
        screen.open("Saved words & phrases")
        assertTrue(screen.has("A fingerprint is required."))
    }

    @Test
    fun savedWordsAddEditForgetAndLockOnLeave() {
        val screen = unlocked()
        assertTrue(screen.has("No saved words or phrases yet."))
        // "!!!" has no letter or digit, so it is rejected.
        screen.type("Add a word or phrase", "!!!")
        screen.click("Save")
        assertTrue(screen.has("Use up to 200 characters with letters or digits."))
        screen.type("Add a word or phrase", "on my way")
        screen.click("Save")
        assertTrue(screen.has("on my way"))
        screen.click("Edit")
        screen.type("Edit saved text", "on my way home")
        screen.click("Save changes")
        // Editing replaces the entry, so only the new text remains.
        assertEquals(setOf("on my way home"), Prefs.savedWords(screen.activity))
        screen.click("Forget")
        assertTrue(Prefs.savedWords(screen.activity).isEmpty())
        // Leaving the activity is expected to close the saved list.
        screen.controller.pause().stop()
        Harness.idle(20)
        assertFalse(screen.activity.savedOpen)
    }

    @Test
    fun importedTextFileAddsPhrasesAndShortcutsAreKept() {
        val screen = unlocked()
        screen.click("Import text file")
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        val file = File.createTempFile("phrases", ".txt").apply { writeText("see you soon\non my way\nthanks a lot\n") }
        // Stopping while the file picker is open is expected to keep the list open, so the picked
        // file's result can still be handled.
        screen.controller.pause().stop()
        assertTrue(screen.activity.savedOpen)
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // All three lines count, including "on my way", so the message reads "Added 3.".
        Harness.waitFor { screen.has("Added 3.") }
        screen.type("Typed trigger, for example: Robin", "brb")
        screen.type("Text to insert only after you tap the chip", "be right back")
        screen.click("Add shortcut")
        // The shortcut is listed as its trigger, an arrow, and the text it inserts.
        assertTrue(screen.has("brb \u2192 be right back"))
        assertEquals("be right back", Prefs.shortcuts(screen.activity).single().insert)
    }
}
