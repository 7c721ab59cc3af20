/*
 * A list of tabs, each with a title, image and href.
 */
package com.dratarel.agno.agnoplayer.player.mediasource

/** Gson model of the browse tree's tabs JSON. */
data class Tabs(val tabs: List<Tab> = emptyList())

data class Tab(val title: String = "", val imageUrl: String = "", val href: String = "")
