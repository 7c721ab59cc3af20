/*
 * Podcast handling level of an item, ADVANCED or BASIC.
 */
package com.dratarel.agno.agnoplayer.data.model

enum class PodcastFeature { ADVANCED, BASIC }
