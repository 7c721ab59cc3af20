/*
 * A browsable entry's contents: a flat item list, sections, or both.
 */
package com.dratarel.agno.agnoplayer.player.mediasource

data class Template(
    val type: String? = null,
    val items: List<Item>? = null,
    val sections: List<Section>? = null,
)
