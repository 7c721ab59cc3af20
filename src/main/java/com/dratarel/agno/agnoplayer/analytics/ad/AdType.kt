/*
 * Kind of ad reported in AdBegin, as IMA marks it.
 */
package com.dratarel.agno.agnoplayer.analytics.ad

enum class AdType {
    LINEAR,
    NON_LINEAR
}
