/*
 * Per-brand settings; every field defaults to null, so an absent value stays null.
 */
package com.dratarel.agno.agnoplayer.data.model

data class BrandData(
    val googleAdManagerEnabled: Boolean? = null,
    val googleAdManagerAdUnitId: String? = null,
    val googleAdManagerCmsId: String? = null,
    val googleAdManagerVideoSize: String? = null,
    val googleAdManagerNoPersonalisedAds: String? = null,
    val audioOnly: Boolean? = null,
    val group: Int? = null,
)
