/*
 * Builds an in-memory map from a parent media id to the MediaItems a media browser lists under it,
 * from JSON fetched over the network and parsed with Gson. load must run first. It places one
 * browsable entry per tab under AGNO_BROWSABLE_ROOT, then downloads each tab's content and walks
 * its items, sections and nested templates recursively. Each built item goes both into its
 * parent's list and into allChildren. Items without a source are browsable, and their template
 * children are stored under the media id the item received, so get can resolve them.
 */
package com.dratarel.agno.agnoplayer.player.mediasource

import android.content.Context
import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.util.Log
import com.google.gson.Gson
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds a tree of browsable media items from the tabs JSON and the content of each tab.
 */
class BrowseTree(
    val context: Context,
    private val tabsUri: Uri?
) {

    /**
     * Keyed by parent media id. Builders append to the list already stored under a key rather than
     * replacing it, so several passes can fill one parent.
     */
    private val parentToChildren: MutableMap<String, MutableList<MediaBrowserCompat.MediaItem>> =
        mutableMapOf()
    /**
     * Holds every item built from tab content, in build order. The tab entries under the root are
     * not in it.
     */
    val allChildren: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf()

    suspend fun load() {
        // With no uri nothing is stored, and get returns null for every id, the root included.
        if (tabsUri == null) return
        val tabs = downloadTabsJson(tabsUri)
        // Reusing the root's existing list means a second load call appends duplicate tab entries.
        val contentChildren: MutableList<MediaBrowserCompat.MediaItem> =
            parentToChildren[AGNO_BROWSABLE_ROOT] ?: mutableListOf()
        tabs.tabs.forEach { tab ->
            contentChildren += MediaBrowserCompat.MediaItem(
                MediaDescriptionCompat.Builder()
                    .setMediaId(tab.title)
                    .setTitle(tab.title)
                    .setIconUri(Uri.parse(tab.imageUrl))
                    .build(),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
            )
        }
        parentToChildren[AGNO_BROWSABLE_ROOT] = contentChildren

        // The downloads run one after another: map is inline, so each suspending call is awaited
        // before the next starts.
        val tabContentList =
            tabs.tabs.map { tab -> downloadTabContent(albumUri = tab.href, title = tab.title) }
        tabContentList.forEach(::generateSectionsAndItems)
    }


    private fun generateSectionsAndItems(tabContent: TabContent) {
        // Top-level items get an empty parent id, so their media id is the source id or the bare
        // title. An item "News" without a source gets id "News", and its template children are
        // stored under "News" to match.
        tabContent.items?.forEach { itemAtTab ->
            val contentChildren: MutableList<MediaBrowserCompat.MediaItem> =
                parentToChildren[tabContent.tabTitle] ?: mutableListOf()
            addItemToContentChildren(
                itemAtTab, tabContent.type,
                contentChildren
            )
            itemAtTab.template?.apply {
                generateTemplateItems(this, itemAtTab.title, tabContent)
            }
            parentToChildren[tabContent.tabTitle] = contentChildren
        }
        tabContent.sections?.forEach { sectionAtTab ->
            val contentChildren: MutableList<MediaBrowserCompat.MediaItem> =
                parentToChildren[tabContent.tabTitle] ?: mutableListOf()
            for (item in sectionAtTab.items) {
                addItemToContentChildren(
                    item,
                    sectionAtTab.displayType,
                    contentChildren,
                    sectionTitle = sectionAtTab.title,
                    "${tabContent.tabTitle}/${item.title}"
                )
                item.template?.apply {
                    generateTemplateItems(this, "${tabContent.tabTitle}/${item.title}", tabContent)
                }
            }
            parentToChildren[tabContent.tabTitle] = contentChildren
        }
    }


    private fun generateTemplateItems(itemTemplate: Template, itemTitle: String, tabContent: TabContent) {
        // Sections run before items, and both append to the same parent key.
        itemTemplate.sections?.apply { handleNestedSections(this, itemTitle, tabContent) }
        itemTemplate.items?.apply { handleNestedItems(this, itemTitle, tabContent, itemTemplate.type) }
    }

    private fun addItemToContentChildren(
        item: Item,
        displayType: String?,
        contentChildren: MutableList<MediaBrowserCompat.MediaItem>,
        sectionTitle: String? = null,
        parentMediaId: String = ""
    ) {
        // An item is playable when it has a source, otherwise browsable. Its media id falls back
        // from the source id to a non-empty parentMediaId, then to the title.
        contentChildren += item.toMediaMetadataCompat(
            sectionTitle,
            displayType,
            if (item.source != null) MediaBrowserCompat.MediaItem.FLAG_PLAYABLE else MediaBrowserCompat.MediaItem.FLAG_BROWSABLE, parentMediaId
        ).also { allChildren += it }
    }

    private fun handleNestedSections(
        sections: List<Section>,
        parentMediaId: String,
        album: TabContent,
    ) {
        sections.forEach { sectionAtTab ->
            val contentChildren: MutableList<MediaBrowserCompat.MediaItem> =
                parentToChildren[parentMediaId] ?: mutableListOf()
            // Each nested section adds one path level, so "Music/Jazz" becomes "Music/Jazz/Live".
            for (item in sectionAtTab.items) {
                addItemToContentChildren(
                    item,
                    sectionAtTab.displayType,
                    contentChildren,
                    sectionAtTab.title,
                    "$parentMediaId/${item.title}"
                )
                item.template?.apply {
                    this.sections?.apply {
                        handleNestedSections(
                            this,
                            "$parentMediaId/${item.title}",
                            album
                        )
                    }
                    items?.apply {
                        handleNestedItems(
                            this,
                            "$parentMediaId/${item.title}",
                            album,
                            type
                        )
                    }
                }
            }
            parentToChildren[parentMediaId] = contentChildren
        }
    }

    private fun handleNestedItems(items: List<Item>, parentMediaId: String, album: TabContent, displayType: String?) {
        // Like the other builders, this appends to what is stored under parentMediaId, so a
        // template's sections stay beside its items.
        val nestedContentChildren: MutableList<MediaBrowserCompat.MediaItem> =
            parentToChildren[parentMediaId] ?: mutableListOf()
        // Nested items get no prefix: their ids and child keys are bare titles, so equal titles at
        // different depths share one list.
        items.forEach { itemAtTab ->
            addItemToContentChildren(
                itemAtTab,
                displayType,
                nestedContentChildren
            )
            itemAtTab.template?.apply {
                sections?.apply {
                    handleNestedSections(
                        this,
                        itemAtTab.title,
                        album
                    )
                }
                this.items?.apply {
                    handleNestedItems(
                        this,
                        itemAtTab.title,
                        album,
                        type
                    )
                }
            }
            // The first store registers a new list. Later stores put back the same reference.
            parentToChildren[parentMediaId] = nestedContentChildren
        }
    }

    private suspend fun downloadTabsJson(tabsUri: Uri): Tabs = withContext(Dispatchers.IO) {
        val allAlbumsJsonUrl = URL(tabsUri.toString())
        try {
            allAlbumsJsonUrl.openStream().bufferedReader().use { allAlbumsJson ->
                Gson().fromJson(allAlbumsJson, Tabs::class.java)
            }
        } catch (ioException: Exception) {
            Log.w(
                BrowseTree::class.java.simpleName,
                "Can't load tabs, $ioException"
            )
            Tabs(listOf())
        }
    }

    private suspend fun downloadTabContent(albumUri: String, title: String): TabContent = withContext(Dispatchers.IO) {
        val allMediaJsonUrl = URL(albumUri)
        // Unlike downloadTabsJson, a network or parse failure here is not caught and propagates
        // out of load, after the root entries were already stored.
        val allMediaJson = allMediaJsonUrl.openStream().bufferedReader()
        // If Gson yields null, the !! throws. copy sets tabTitle, which generateSectionsAndItems
        // uses as the key.
        return@withContext allMediaJson.use { Gson().fromJson(it, TabContent::class.java) }!!.copy(
            tabTitle = title
        )
    }

    fun get(mediaId: String): List<MediaBrowserCompat.MediaItem>? {
        // Returns null for any id never stored as a parent, such as a playable item's id.
        return parentToChildren[mediaId]
    }
}
