/*
 * Groups browse-tree items under an optional title and display type.
 */
package com.dratarel.agno.agnoplayer.player.mediasource

data class Section(
    val title: String? = null,
    val displayType: String? = null,
    val items: List<Item> = emptyList(),
)
