/*
 * Every field has a default, so an entry may have neither a source nor a template.
 */
package com.dratarel.agno.agnoplayer.player.mediasource

/** A browse-tree entry: playable when it has a source, browsable through its template. */
data class Item(
    val title: String = "",
    val imageUrl: String? = null,
    val source: Source? = null,
    val template: Template? = null,
) {
    data class Source(val id: String? = null, val url: String? = null)
}
