package app.eltavik

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.Settings
import app.eltavik.data.Prefs
import app.eltavik.keyboard.KeyKind
import app.eltavik.keyboard.ShiftState
import app.eltavik.logic.Engine
import app.eltavik.voice.CreditSkip
import app.eltavik.voice.ModelStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The settings page through SettingsActivity, and what its settings do to the running keyboard. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun setupButtonsSendTheirIntents() {
        Harness.resetStatics()
        val screen = Screen()
        assertTrue(screen.has("EltaVik"))
        assertTrue(screen.has("Turn it on in system settings, then choose it as the default."))
        // The shadow records started activities in order, so each nextStartedActivity check runs
        // right after the click that started it.
        val shadow = shadowOf(screen.activity)
        screen.click("Enable keyboard")
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadow.nextStartedActivity.action)
        screen.click("App info")
        assertEquals(Uri.parse("package:app.eltavik"), shadow.nextStartedActivity.data)
        screen.click("Allow microphone")
        // This button requests a permission and starts no activity, so it is checked through
        // lastRequestedPermission.
        assertTrue(shadow.lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.RECORD_AUDIO))
        screen.click("Show keyboard")
        assertTrue(screen.has("Hide keyboard"))
    }

    @Test
    fun resetKeyboardResetsTheRunningKeyboard() {
        val kb = Harness.keyboard()
        // Shift is put into ONCE first, so the reset has a visible effect to check.
        kb.tap(KeyKind.SHIFT)
        assertEquals(ShiftState.ONCE, kb.panel.shift)
        val screen = Screen()
        screen.click("Reset keyboard")
        assertTrue(screen.has("Keyboard reset. Nothing was deleted."))
        // The keyboard's shift state is read only after idling.
        Harness.idle()
        assertEquals(ShiftState.OFF, kb.panel.shift)
        screen.click("Use offline model")
        assertTrue(Prefs.offlineModel(screen.activity))
    }

    @Test
    fun keyboardTogglesAndSpeedsReachTheKeyboard() {
        val kb = Harness.keyboard()
        // The first key is "1" while the number row is on, and "q" once it is turned off.
        assertEquals("1", kb.panel.keyArea.keys.first().spec.text)
        val screen = Screen()
        screen.click("Number row")
        assertFalse(Prefs.numberRow(screen.activity))
        Harness.idle()
        // The panel is laid out again so its key list reflects the changed pref.
        kb.layout()
        assertEquals("q", kb.panel.keyArea.keys.first().spec.text)
        assertTrue(kb.panel.keyArea.keys.any { it.spec.kind == KeyKind.OFFLINE })
        // The toggle is clicked twice: the first click removes the OFFLINE key and the second
        // brings it back.
        screen.click("Show cloud/phone key")
        Harness.idle()
        kb.layout()
        assertFalse(kb.panel.keyArea.keys.any { it.spec.kind == KeyKind.OFFLINE })
        screen.click("Show cloud/phone key")
        Harness.idle()
        kb.layout()
        assertTrue(kb.panel.keyArea.keys.any { it.spec.kind == KeyKind.OFFLINE })
        // The slider's label includes its current value, so once the slider moves to 500 the label
        // reads "Long-press speed: 500 ms".
        screen.slide("Long-press speed: 350 ms", 500f)
        assertEquals(500, Prefs.longPressMs(screen.activity))
        assertTrue(screen.has("Long-press speed: 500 ms"))
    }

    @Test
    fun chosenFolderImportsItsKeys() {
        Robolectric.setupContentProvider(Vault::class.java, Vault.AUTHORITY)
        val screen = Screen()
        screen.open("Keys & speech")
        screen.click("Choose folder")
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // The text is set after the picker opens and before the result arrives, and it is read
        // during the import. The spaces around the Groq key are expected to be trimmed to
        // "gsk_key", and the status is expected to be "Groq only" even though a cartesia entry is
        // present.
        Vault.text = """{"groq": " gsk_key ", "cartesia": "x"}"""
        // Returns the tree URI as if the user had picked the folder.
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Vault.tree))
        Harness.waitFor { screen.has("Groq only") }
        assertEquals("gsk_key", Prefs.groqKey(screen.activity))
        // "vault" is the display name that Vault derives from the tree's document id.
        assertTrue(screen.has("Folder: vault"))
        // The file becomes invalid, and the import is run again with the button.
        Vault.text = "not json"
        screen.click("Import apikeys.json")
        Harness.waitFor { screen.has("apikeys.json is not valid JSON") }
        // The key is stored as soon as it is typed, with no save step.
        screen.type("AssemblyAI key", "asm")
        assertEquals("asm", Prefs.assemblyKey(screen.activity))
    }

    @Test
    fun keyboardImportsLinkedKeysWhenItStarts() {
        Robolectric.setupContentProvider(Vault::class.java, Vault.AUTHORITY)
        Vault.text = """{"assemblyai": "asm_key"}"""
        // The tree is linked before the keyboard exists, so the import has to come from the
        // keyboard starting, with no screen open.
        Prefs.setTreeUri(RuntimeEnvironment.getApplication(), Vault.tree.toString())
        val kb = Harness.keyboard()
        Harness.waitFor { Prefs.assemblyKey(kb.service) == "asm_key" }
        assertEquals("AssemblyAI only", Prefs.keyStatus(kb.service))
    }

    @Test
    fun voiceSectionOrdersEnginesAndManagesModels() {
        val screen = Screen()
        screen.open("Keys & speech")
        // The first "Move down" belongs to the top engine, and afterwards GROQ2 leads the order.
        screen.click("Move down")
        assertEquals(Engine.GROQ2, Prefs.order(screen.activity).first())
        // The label carries the current timeout, 5 s, and the slider sets it to 9.
        screen.slide("Groq: 5 s", 9f)
        assertEquals(9, Prefs.timeout(screen.activity, Engine.GROQ))
        screen.click("whisper-large-v3 (more accurate)")
        assertEquals(Prefs.MODEL_LARGE, Prefs.groqModel(screen.activity))
        // CreditSkip.groq is shared static state and is set directly, so "Try Groq again" has a
        // flag to clear.
        CreditSkip.groq = true
        screen.click("Also try the other providers")
        assertFalse(Prefs.backups(screen.activity))
        screen.click("Try Groq again")
        assertFalse(CreditSkip.groq)
        // Writing every listed file makes the model count as ready, so it can be chosen and then
        // removed.
        val dir = ModelStore.dir(screen.activity, ModelStore.whisper).apply { mkdirs() }
        ModelStore.whisper.files.forEach { File(dir, it).writeText("model") }
        screen.click("Whisper Tiny")
        assertEquals(Prefs.MODEL_WHISPER, Prefs.localModel(screen.activity))
        screen.click("Remove Whisper Tiny")
        assertFalse(ModelStore.isReady(screen.activity, ModelStore.whisper))
        assertTrue(screen.has("Removed Whisper Tiny."))
    }

    @Test
    fun languageChipSetsTheEnginesLanguage() {
        val screen = Screen()
        screen.open("Language")
        screen.click("de")
        assertEquals("de", Prefs.language(screen.activity))
    }

    /** A documents tree holding apikeys.json, as a folder picked in the system picker gives. */
    class Vault : ContentProvider() {
        /**
         * Static so the test and whichever provider instance Robolectric creates share the same
         * content.
         */
        companion object {
            const val AUTHORITY = "test.vault"
            /**
             * The tree's document id is "vault".
             */
            val tree: Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "vault")
            var text = ""
            private val file by lazy { File.createTempFile("apikeys", ".json") }
        }

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
            val cursor = MatrixCursor(columns)
            // A query on a URI ending in "children" lists a single child, "vault/apikeys.json".
            // Any other URI reports its own document id, and the display name is the part after
            // the last slash: "apikeys.json" or "vault".
            val id = if (uri.pathSegments.last() == "children") "vault/apikeys.json" else DocumentsContract.getDocumentId(uri)
            cursor.addRow(columns.map { column ->
                when (column) {
                    Document.COLUMN_DOCUMENT_ID -> id
                    Document.COLUMN_DISPLAY_NAME -> id.substringAfterLast('/')
                    // Size and last-modified both come from text, so they change whenever text
                    // changes.
                    Document.COLUMN_SIZE -> text.length.toLong()
                    Document.COLUMN_LAST_MODIFIED -> text.hashCode().toLong()
                    // Every document is reported as JSON, including the tree root, and any column
                    // not listed here is null.
                    Document.COLUMN_MIME_TYPE -> "application/json"
                    else -> null
                }
            }.toTypedArray())
            return cursor
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // The single temp file is rewritten with the current text on each open, and the
            // requested mode is ignored.
            file.writeText(text)
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        override fun getType(uri: Uri) = "application/json"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
