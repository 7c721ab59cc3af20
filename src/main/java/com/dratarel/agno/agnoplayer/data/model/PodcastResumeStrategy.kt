/*
 * Podcast resume behaviour, each value with its lowercase code string.
 */
package com.dratarel.agno.agnoplayer.data.model

enum class PodcastResumeStrategy(val code: String) {
    PROMPT("prompt"),
    RESUME("resume"),
    NEVER("never"),
}
