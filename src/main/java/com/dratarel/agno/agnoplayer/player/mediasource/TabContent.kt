package com.dratarel.agno.agnoplayer.player.mediasource

/** Gson model of one tab's content JSON; tabTitle is set from the tab. */
data class TabContent(
    val tabTitle: String = "",
    val type: String? = null,
    val items: List<Item>? = null,
    val sections: List<Section>? = null,
)
