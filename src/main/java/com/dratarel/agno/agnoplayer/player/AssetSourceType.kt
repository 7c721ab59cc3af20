package com.dratarel.agno.agnoplayer.player

/** The kind of item asked of the content service. */
enum class AssetSourceType { VIDEO, AUDIO, PODCAST }
