package com.dratarel.agno.agnoplayer.player.exoplayer

/** What the current player is showing; cast content is never reported as an ad or live. */
enum class CurrentMediaType { VOD, LIVE, ADS, CAST_CONTENT }
