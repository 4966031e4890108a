/*
 * Builds SettingsActivity under Robolectric and reads and drives it through its unmerged Compose
 * semantics tree. all() flattens that tree in pre-order starting from the first ViewRootForTest
 * under the decor view, and text() turns each node into one string. click, type and slide find a
 * node by its exact string, invoke a semantics action on it or near it, and then call
 * Harness.idle(20). The constructor runs setup() and idles before any query can run.
 */
package app.eltavik

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.eltavik.settings.SettingsActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The settings screen under Robolectric, read and driven through its composed semantics tree. */
class Screen(val controller: ActivityController<SettingsActivity> = Robolectric.buildActivity(SettingsActivity::class.java).setup()) {
    /**
     * Read through the controller on each access, so it follows whatever instance the controller
     * currently holds.
     */
    val activity: SettingsActivity get() = controller.get()

    init {
        // Lets the first composition settle before a test reads any text.
        Harness.idle(20)
    }

    /**
     * Pre-order traversal: a node comes before its children, so list order follows the screen from
     * top to bottom, and the forward searches in near and slide depend on that.
     */
    private fun all(node: SemanticsNode = root()): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun root(): SemanticsNode =
        Harness.allViews(activity.window.decorView).filterIsInstance<ViewRootForTest>().first().semanticsOwner.unmergedRootSemanticsNode

    /**
     * Joins the Text entries and the content description with ", ". For example, Text ["A"] with
     * description ["x", "y"] gives "A, x, y".
     */
    private fun text(node: SemanticsNode) = (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()?.let(::AnnotatedString))).joinToString { it.text }

    fun texts(): List<String> = all().map(::text).filter { it.isNotEmpty() }

    /**
     * Exact whole-string match, not a substring test.
     */
    fun has(label: String) = texts().any { it == label }

    /** The action of [key] on the node showing [label] or around it: an ancestor's, else the next one after it. */
    private fun <T : Function<Boolean>> near(label: String, key: SemanticsPropertyKey<AccessibilityAction<T>>, index: Int = 0): T {
        val nodes = all()
        // index picks the nth exact match in tree order, and the error message lists every text on
        // the screen.
        val found = nodes.filter { text(it) == label }.getOrNull(index) ?: error("no \"$label\" in ${texts()}")
        var node: SemanticsNode? = found
        // Ancestors come first, so a label inside a clickable row returns the row's action.
        while (node != null) {
            node.config.getOrNull(key)?.action?.let { return it }
            node = node.parent
        }
        // Fallback: the first node at or after the label in tree order that has the action, such
        // as a switch that follows its label.
        return nodes.drop(nodes.indexOf(found)).firstNotNullOfOrNull { it.config.getOrNull(key)?.action }
            ?: error("nothing to act on near \"$label\"")
    }

    fun click(label: String, index: Int = 0) {
        // The OnClick lambda's Boolean result is ignored.
        near(label, SemanticsActions.OnClick, index)()
        Harness.idle(20)
    }

    fun type(label: String, value: String) {
        near(label, SemanticsActions.SetText)(AnnotatedString(value))
        Harness.idle(20)
    }

    /** Moves the first slider after the text [label] and lets it go. */
    fun slide(label: String, value: Float) {
        val nodes = all()
        // Only the first match is used, and there is no ancestor search, unlike near.
        val at = nodes.indexOfFirst { text(it) == label }
        check(at >= 0) { "no \"$label\" in ${texts()}" }
        // firstNotNullOf throws if no node after the label has a SetProgress action.
        nodes.drop(at).firstNotNullOf { it.config.getOrNull(SemanticsActions.SetProgress)?.action }(value)
        Harness.idle(20)
    }

    /** Opens a collapsed section of the page. */
    fun open(section: String) = click(section)
}
