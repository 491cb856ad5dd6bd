/*
 * Each read renders the scene and gathers the unmerged semantics nodes of every owner. The lookups
 * filter those nodes by test tag or text. click presses and releases at the middle of a match, and
 * type runs a field's SetText action.
 */
package com.pos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString

/**
 * [content] drawn off screen on a [width]×[height] scene, to read what it shows (texts, test tags) and to
 * click and type in it as a user would. Every read draws the scene again first. Close it after the test.
 */
class TestScene(width: Int = 1400, height: Int = 900, content: @Composable () -> Unit) : AutoCloseable {
    private val scene = ImageComposeScene(width, height, content = content)

    /**
     * Rendering first lets a read see what the last click or type changed. With merging off, a
     * text inside a button stays on its own node, so texts and tags are found on the nodes that
     * set them.
     */
    private fun nodes(): List<SemanticsNode> {
        scene.render()
        return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
    }

    /** The nodes tagged [tag]. */
    fun tagged(tag: String) = nodes().filter { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** Every text shown. */
    fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The first node showing the text [text]. */
    fun showing(text: String) = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    /** Clicks the middle of the first node tagged, or showing the text, [tagOrText]. */
    fun click(tagOrText: String) {
        // first throws when nothing matches. A node matching by tag or by text wins, whichever
        // comes first in the node list, so a tag equal to some shown text can hit the other node.
        val node = nodes().first {
            it.config.getOrNull(SemanticsProperties.TestTag) == tagOrText ||
                it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == tagOrText }
        }
        val at = node.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, at)
        scene.sendPointerEvent(PointerEventType.Release, at)
        scene.render()
    }

    /** Types [text] into the one field tagged [tag], in place of what it held. */
    fun type(tag: String, text: String) {
        // single throws unless exactly one node has the tag, and the SetText lookup throws if that
        // node is not an editable field. Nothing is rendered here; the next read does that.
        tagged(tag).single().config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    }

    override fun close() = scene.close()
}
