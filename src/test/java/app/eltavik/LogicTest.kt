/*
 * Checks the pure rules one group per test, calling each entry point with crafted inputs and
 * comparing exact results. The last test also uses Prefs on the Robolectric application, after
 * clearing its caches through Harness.
 */
package app.eltavik

import app.eltavik.data.Prefs
import app.eltavik.data.SavedText
import app.eltavik.logic.CorrectionTable
import app.eltavik.logic.Corrections
import app.eltavik.logic.EditorActions
import app.eltavik.logic.Engine
import app.eltavik.logic.ShortcutText
import app.eltavik.logic.SplitWord
import app.eltavik.logic.engineOrder
import app.eltavik.logic.isCreditExhausted
import app.eltavik.logic.pcm16ToWav
import app.eltavik.logic.scrollThumb
import app.eltavik.logic.shouldFallback
import app.eltavik.logic.watchdogMs
import app.eltavik.theme.ThemeDraft
import app.eltavik.theme.Themes
import app.eltavik.voice.LocalAsr
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on, each group through its own entry point. */
@RunWith(RobolectricTestRunner::class)
class LogicTest {
    @Test
    fun correctionsParseAndDistance() {
        // The input mixes a comment, a blank line, an empty key and a line with no equals sign
        // among three entries for teh.
        val table = Corrections.parse(listOf("# note", "", "= nothing", "Teh = the", "teh = the", "teh = ten", "broken line"))
        // Lookup ignores case and keeps the duplicate the only once, so TEH gives the, then ten,
        // in file order.
        assertEquals(listOf("the", "ten"), table.lookup("TEH"))
        assertTrue(table.lookup("broken line").isEmpty())
        // A swap of two neighbours counts as one edit.
        assertEquals(1, Corrections.distance("ab", "ba", 2))
        assertEquals(3, Corrections.distance("kitten", "sitting", 5))
        // The true distance of 3 exceeds the limit of 1, so the result is the limit plus one,
        // which is 2.
        assertEquals(2, Corrections.distance("a", "abcd", 1))
    }

    @Test
    fun splitWordNeedsKnownHalvesAndFixesAtMostOne() {
        val rank = mapOf("but" to 10, "this" to 20, "part" to 30)
        val table = CorrectionTable(mapOf("prt" to listOf("part"), "ths" to listOf("this")))
        val split = SplitWord.find("butthis", rank, emptySet(), emptySet(), table).first()
        assertEquals("but this", split.left + split.separator + split.right)
        // One half can be repaired through the table, as prt becomes part, but a word needing both
        // halves repaired gives no split.
        assertEquals("part", SplitWord.find("butprt", rank, emptySet(), emptySet(), table).first().right)
        assertTrue(SplitWord.find("prtths", rank, emptySet(), emptySet(), table).isEmpty())
        assertTrue(SplitWord.find("xyzzy", rank, emptySet(), emptySet(), table).isEmpty())
        // With zorb in the third argument, the unranked half is accepted and keeps its capital.
        assertEquals("Zorb", SplitWord.find("Zorbthis", rank, setOf("zorb"), emptySet(), table).first().left)
    }

    @Test
    fun editorActionsResolveLabelAndPerform() {
        assertEquals("\u23ce", EditorActions.resolve(EditorActions.FLAG_NO_ENTER_ACTION or EditorActions.ACTION_SEND, 0, null).label)
        val custom = EditorActions.resolve(EditorActions.ACTION_SEND, 0, "  Post it to everyone ")
        // A custom label is trimmed and cut to 12 characters.
        assertEquals("Post it to e", custom.label)
        assertTrue(custom.performs)
        assertFalse(EditorActions.resolve(EditorActions.ACTION_UNSPECIFIED, 0, null).performs)
    }

    @Test
    fun shortcutRowsAreCleaned() {
        assertEquals("be right back", ShortcutText.row(" brb ", "be\nright   back")!!.insert)
        // Rejected rows: text equal to the shortcut ignoring case, a control character, a shortcut
        // without letters or digits, and a 41-character shortcut.
        assertNull(ShortcutText.row("brb", "BRB"))
        assertNull(ShortcutText.row("x\u0000", "text"))
        assertNull(ShortcutText.row("...", "text"))
        assertNull(ShortcutText.row("a".repeat(41), "text"))
    }

    @Test
    fun engineOrderFallbackAndCredit() {
        // With backups false and the order GROQ, ASSEMBLY, the result is GROQ then GROQ2, and
        // ASSEMBLY is left out even though its key is present.
        val custom = engineOrder(backups = false, hasGroq = true, hasCloudflare = true, hasAssembly = true, hasGroq2 = true, order = listOf(Engine.GROQ, Engine.ASSEMBLY))
        assertEquals(listOf(Engine.GROQ, Engine.GROQ2), custom)
        val skipped = engineOrder(backups = true, hasGroq = true, hasCloudflare = false, hasAssembly = true, hasGroq2 = true, skipGroq = true, order = listOf(Engine.ASSEMBLY))
        assertEquals(listOf(Engine.ASSEMBLY, Engine.GROQ2), skipped)
        assertTrue(listOf(401, 403, 408, 429, 500, 503).all { shouldFallback(it) })
        assertFalse(shouldFallback(404))
        // A 402 falls back when its message mentions billing; isCreditExhausted is false for a 500
        // mentioning billing and for a 400 with a declined card.
        assertTrue(shouldFallback(402, "Billing limit reached"))
        assertFalse(isCreditExhausted(500, "billing"))
        assertFalse(isCreditExhausted(400, "credit card declined"))
        // One engine gets 13 seconds, a second engine raises this to 22, and the true flag gives
        // 30 for a single engine.
        assertEquals(13_000L, watchdogMs(listOf(Engine.GROQ), false))
        assertEquals(22_000L, watchdogMs(listOf(Engine.GROQ, Engine.CLOUDFLARE), false))
        assertEquals(30_000L, watchdogMs(listOf(Engine.GROQ), true))
    }

    private fun draftJson() = Themes.toDraft(Themes.neon).copy(id = "mine", name = "Mine").toJson()

    @Test
    fun themeDraftsParseStrictly() {
        // With numberKey removed, the draft falls back to specialKey; a padded lower-case key is
        // trimmed and upper-cased.
        val json = draftJson().apply { remove("numberKey"); put("key", " #3dffe8 ") }
        val draft = ThemeDraft.fromJson(json)!!
        assertEquals(draft.specialKey, draft.numberKey)
        assertEquals("#3DFFE8", draft.key)
        assertNull(ThemeDraft.fromJson(draftJson().put("at", "#abc")))
        assertNull(ThemeDraft.hex("##123456"))
        // Of four entries only Mine survives: a second draft with id mine, a draft with id neon
        // and the bare 3 are all dropped.
        val list = "[" + listOf(draftJson(), draftJson().put("name", "Twin"), draftJson().put("id", "neon"), "3").joinToString(",") + "]"
        assertEquals(listOf("Mine"), ThemeDraft.parseList(list).map { it.name })
        assertTrue(ThemeDraft.parseList("not json").isEmpty())
    }

    @Test
    fun themeFromDraftDropsOnlyBadEmphasis() {
        val draft = ThemeDraft.fromJson(draftJson())!!.copy(emphasis = mapOf("@" to "#FF0000", "#" to "red"))
        val theme = Themes.fromDraft(draft)!!
        // A bad emphasis entry is dropped on its own, while a bad background rejects the whole
        // theme.
        assertEquals(mapOf("@" to android.graphics.Color.RED), theme.emphasis)
        assertNull(Themes.fromDraft(draft.copy(background = "nope")))
    }

    @Test
    fun scrollThumbKeepsGrabbableSize() {
        assertEquals(0 to 400, scrollThumb(1000, 900, 0, 400).let { it.offset to it.length })
        // A ratio of 100 to 100,000 would give a 0.4-pixel thumb, so it is raised to 48, and an
        // offset far past the end pins it at 400 − 48 = 352.
        assertEquals(48, scrollThumb(100, 100_000, 0, 400).length)
        assertEquals(352, scrollThumb(100, 100_000, 1_000_000, 400).offset)
    }

    @Test
    fun wavRoundTripsThroughRecognizerInput() {
        // The seven bytes read as three little-endian 16-bit samples scaled by 1/32768, and the
        // odd last byte is dropped.
        val pcm = byteArrayOf(0, 0, 0xFF.toByte(), 0x7F, 0, 0x80.toByte(), 1)
        val samples = LocalAsr.pcm16ToFloats(pcm16ToWav(pcm))
        assertArrayEquals(floatArrayOf(0f, 32767 / 32768f, -1f), samples, 0f)
        // An extra chunk with a two-byte payload goes in at byte 36, where a canonical 44-byte
        // header puts its data chunk; the reader must skip it and return the same samples.
        val withJunk = pcm16ToWav(pcm).let { wav ->
            wav.copyOfRange(0, 36) + "JUNK".toByteArray() + byteArrayOf(2, 0, 0, 0, 9, 9) + wav.copyOfRange(36, wav.size)
        }
        assertArrayEquals(samples, LocalAsr.pcm16ToFloats(withJunk), 0f)
        assertEquals(0, LocalAsr.pcm16ToFloats(ByteArray(10)).size)
    }

    @Test
    fun savedTextLimitsImportAndRename() {
        // Runs of whitespace and tabs collapse to single spaces, and the ends are trimmed.
        assertEquals("on my way", SavedText.key("  on\tmy   way "))
        assertNull(SavedText.key("!!!"))
        assertNull(SavedText.key("a".repeat(201)))
        // The cap is 500 phrases and truncated reports the excess; skipped comes out as 1.
        val parsed = SavedText.parseImport((1..502).joinToString("\n") { "phrase $it" } + "\n\n???\n")
        assertEquals(500, parsed.phrases.size)
        assertTrue(parsed.truncated)
        assertEquals(1, parsed.skipped)
        val app = RuntimeEnvironment.getApplication()
        Harness.resetStatics()
        Prefs.saveWord(app, "Garden")
        // A saved word is stored in lower case with a count of 5, and renaming it carries that
        // count over.
        assertEquals(5, Prefs.wordCounts(app)["garden"])
        assertTrue(Prefs.renameWord(app, "garden", "orchard"))
        assertEquals(setOf("orchard"), Prefs.savedWords(app))
        assertEquals(5, Prefs.wordCounts(app)["orchard"])
        assertFalse(Prefs.renameWord(app, "orchard", "   "))
    }
}
