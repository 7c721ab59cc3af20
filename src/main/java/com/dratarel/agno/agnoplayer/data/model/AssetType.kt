/*
 * Kind of asset; LIVE also marks an item as live for CIM.
 */
package com.dratarel.agno.agnoplayer.data.model

enum class AssetType { LIVE, AUDIO, VIDEO }
