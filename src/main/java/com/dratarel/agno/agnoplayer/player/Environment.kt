/*
 * Computes the base URL on every access, so setting the system property at run time changes every
 * later request without rebuilding anything.
 */
package com.dratarel.agno.agnoplayer.player

import com.dratarel.agno.agnoplayer.BuildConfig

/**
 * Where the content service lives. The system property agnoplayer.baseUrl, when set, overrides
 * every value's base URL (runs and tests point it at a local stand-in). Enums are Serializable, so it travels in a Bundle.
 */
enum class Environment(private val defaultBaseUrl: String) {
    PROD(BuildConfig.AGNO_BASE_URL);

    val baseUrl: String
        get() = System.getProperty("agnoplayer.baseUrl") ?: defaultBaseUrl
}
