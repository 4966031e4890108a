/*
 * Shows the keyboard's on/off settings as a Compose list of toggle rows. Each row reads its
 * current value from Prefs through the activity, writes the new value back when changed, then
 * passes the shared tick state to reloadSettingsScreen. The floating keyboard button row works
 * differently: it caches its value against settingsScreenValue(tick), and turning it on may first
 * send the user to the system overlay-permission screen and record a pending request. Help text
 * follows the rows whose effect the label alone does not explain.
 */
package app.eltavik.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.eltavik.data.Prefs
import app.eltavik.overlay.KeyboardButton

/**
 * The activity serves as the Context for every Prefs call and for starting intents, and tick is
 * the refresh state shared with the rest of the settings screen.
 */
class SettingsTogglesContent(
    private val activity: SettingsActivity,
    private val tick: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        // Every ToggleRow gets a label, the stored value and a short tag, and its lambda receives
        // the new Boolean as it. The pref is written before the reload so that whatever the reload
        // rereads already sees the new value; every row below follows the same write-then-reload
        // order.
        ToggleRow("Number row", Prefs.numberRow(activity), "123") {
            Prefs.setNumberRow(activity, it)
            reloadSettingsScreen(tick)
        }
        ToggleRow("Extra symbols", Prefs.corners(activity), "@") {
            Prefs.setCorners(activity, it)
            reloadSettingsScreen(tick)
        }
        ToggleRow("Bold letters and numbers", Prefs.boldKeys(activity), "B") {
            Prefs.setBoldKeys(activity, it)
            reloadSettingsScreen(tick)
        }
        ToggleRow("Capital after . ! ?", Prefs.sentenceCaps(activity), "Aa") {
            Prefs.setSentenceCaps(activity, it)
            reloadSettingsScreen(tick)
        }
        ToggleRow("Swipe backspace deletes words", Prefs.quickDelete(activity), "⌫") {
            Prefs.setQuickDelete(activity, it)
            reloadSettingsScreen(tick)
        }
        ToggleRow("Swipe typing", Prefs.swipeTyping(activity), "↔") {
            Prefs.setSwipeTyping(activity, it)
            reloadSettingsScreen(tick)
        }
        ToggleRow("Show paste button", Prefs.pasteButton(activity), "Paste") {
            Prefs.setPasteButton(activity, it)
            reloadSettingsScreen(tick)
        }
        ToggleRow("Swipe up clears field", Prefs.clearField(activity), "↑") {
            Prefs.setClearField(activity, it)
            reloadSettingsScreen(tick)
        }
        ToggleRow("Terminal / PC keys", Prefs.terminalKeys(activity), "Tab") {
            Prefs.setTerminalKeys(activity, it)
            reloadSettingsScreen(tick)
        }
        ToggleRow("Show delete key", Prefs.forwardDelete(activity), "⌦") {
            Prefs.setForwardDelete(activity, it)
            reloadSettingsScreen(tick)
        }
        Text(
            "Adds a small forward-delete key at the right of the A row.",
        )
        ToggleRow("Show cloud/phone key", Prefs.showOfflineKey(activity), "C/P") {
            Prefs.setShowOfflineKey(activity, it)
            reloadSettingsScreen(tick)
        }
        Text(
            "Adds a key to the left of A. Tap it to switch speech between the " +
                "cloud engines and the phone model.",
        )
        ToggleRow("Shift key icon", Prefs.shiftIcon(activity), "⇧") {
            Prefs.setShiftIcon(activity, it)
            reloadSettingsScreen(tick)
        }
        ToggleRow("Backspace key icon", Prefs.backspaceIcon(activity), "⌫") {
            Prefs.setBackspaceIcon(activity, it)
            reloadSettingsScreen(tick)
        }
        ToggleRow("Delete key icon", Prefs.deleteIcon(activity), "⌦") {
            Prefs.setDeleteIcon(activity, it)
            reloadSettingsScreen(tick)
        }
        ToggleRow("Enter key icon", Prefs.enterIcon(activity), "⏎") {
            Prefs.setEnterIcon(activity, it)
            reloadSettingsScreen(tick)
        }
        ToggleRow("Side keyboard in landscape", Prefs.floatLandscape(activity), "⇔") {
            Prefs.setFloatLandscape(activity, it)
            reloadSettingsScreen(tick)
        }
        Text(
            "Landscape only. The keyboard floats on the left or right side; " +
                "drag the grip at the top to move it. Portrait stays docked. " +
                "The last side is remembered.",
        )
        val screenValue = settingsScreenValue(tick)
        // remember keyed on screenValue caches the Prefs read and repeats it only when the value
        // derived from tick changes. Any path that skips reloadSettingsScreen therefore leaves the
        // row showing its old value.
        val floatButton = remember(screenValue) { Prefs.keyboardButton(activity) }
        ToggleRow("Floating keyboard button", floatButton, "Float") {
            // Turning off clears the pending flag along with the setting, so no earlier permission
            // request stays recorded, and stops the button before reloading.
            if (!it) {
                Prefs.setKeyboardButton(activity, false)
                Prefs.setKeyboardButtonPending(activity, false)
                KeyboardButton.stop(activity)
                reloadSettingsScreen(tick)
            } else {
                // Without the overlay permission, remember the request and open the system screen for it.
                if (!Settings.canDrawOverlays(activity)) {
                    // Only the pending flag is set here; keyboardButton stays false and there is
                    // no reload, so the row still reads off when the user comes back from the
                    // system screen.
                    Prefs.setKeyboardButtonPending(activity, true)
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${activity.packageName}"),
                        ),
                    )
                } else {
                    // With the permission already granted, the pending flag is cleared first, then
                    // the setting is stored and the button started, and the reload makes the
                    // cached value reread as true.
                    Prefs.setKeyboardButtonPending(activity, false)
                    Prefs.setKeyboardButton(activity, true)
                    KeyboardButton.start(activity)
                    reloadSettingsScreen(tick)
                }
            }
        }
        Text(
            "A draggable keyboard icon stays on top of other apps. Tap it to " +
                "show or hide EltaVik. Android keeps a quiet notification " +
                "while the icon is on.",
        )
        // Both speed controls get the current screen value and a reload callback, so their own
        // changes refresh the screen the same way the toggles do.
        LongPressSpeed(activity, settingsScreenValue(tick)) { reloadSettingsScreen(tick) }
        SpaceHoldSpeed(activity, settingsScreenValue(tick)) { reloadSettingsScreen(tick) }
        // A closing help block explains gestures and key behaviour that have no toggle of their
        // own, plus the effects of several toggles above.
        Text(
            "Hold backspace and drag up to wipe the whole field, then tap Undo. " +
                "Backspace deletes the selection when text is highlighted. " +
                "The key icon switches show ⇧ ⌫ ⌦ ⏎ instead of Shift/Caps, " +
                "Bksp, Del, and done/go/search. When the number row is off, " +
                "the digits move behind the top letters. The 123 page still " +
                "shows 1 through 0. " +
                "Swipe typing is off by default. Hold a suggestion to save it as a " +
                "word or phrase. Hold the full stop for more signs. Hold space to open " +
                "the clipboard. A gear on the symbols page opens this screen. " +
                "Terminal / PC keys adds a page with Tab, Esc, Ctrl, Alt, arrows, " +
                "Home, End, and more for terminals and remote apps.",
        )
    }
}
