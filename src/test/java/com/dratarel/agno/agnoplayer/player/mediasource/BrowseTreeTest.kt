/*
 * Builds a browse tree from two JSON files in a temporary folder and checks the media IDs it
 * answers for each parent. The tabs file links to a content file through `href`. Items with a
 * `source` become leaves carrying the source id, and items with a `template` become browsable
 * nodes.
 */
package com.dratarel.agno.agnoplayer.player.mediasource

import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrowseTreeTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Writes the text to a file in the rule's folder and returns a file Uri, which can be embedded
     * as an href.
     */
    private fun json(name: String, text: String): Uri = Uri.fromFile(File(folder.root, name).apply { writeText(text) })

    @Test
    fun loadsTabsAndContentAndAnswersMediaIds() = runBlocking {
        // Covers each kind of nesting: a plain source item, a template item with its own sections
        // and items, and a section item holding two template levels that end in Ep3.
        val news = json("news.json", """{"type":"List","items":[
            {"title":"Ep1","source":{"id":"ep1","url":"https://cdn/1.mp3"}},
            {"title":"Show","template":{"sections":[{"items":[{"title":"Ep4","source":{"id":"ep4"}}]}],
              "items":[{"title":"Ep2","source":{"id":"ep2"}}]}}],
          "sections":[{"title":"More","items":[{"title":"Series","template":{"sections":[{"items":[
            {"title":"Season","template":{"sections":[{"items":[{"title":"Ep3","source":{"id":"ep3"}}]}]}}]}]}}]}]}""")
        val tabs = json("tabs.json", """{"tabs":[{"title":"News","imageUrl":"https://img/n.png","href":"$news"}]}""")
        val tree = BrowseTree(RuntimeEnvironment.getApplication(), tabs)
        tree.load()

        fun ids(mediaId: String) = tree.get(mediaId)?.map { it.mediaId }
        assertEquals(listOf("News"), ids(AGNO_BROWSABLE_ROOT))
        // Template items from the top-level items are keyed by their title ("Show"), while those
        // reached through a section get a slash path from the tab ("News/Series").
        assertEquals(listOf("ep1", "Show", "News/Series"), ids("News"))
        // Template section items come before template items, so ep4 is listed ahead of ep2.
        assertEquals(listOf("ep4", "ep2"), ids("Show"))
        assertEquals(listOf("News/Series/Season"), ids("News/Series"))
        assertEquals(listOf("ep3"), ids("News/Series/Season"))
        // `allChildren` is depth-first, with each browsable node directly followed by its own
        // children.
        assertEquals(
            listOf("ep1", "Show", "ep4", "ep2", "News/Series", "News/Series/Season", "ep3"),
            tree.allChildren.map { it.mediaId }
        )
        // The source URL becomes the media URI of the item's description.
        assertEquals("https://cdn/1.mp3", tree.get("News")!![0].description.mediaUri.toString())
    }
}
