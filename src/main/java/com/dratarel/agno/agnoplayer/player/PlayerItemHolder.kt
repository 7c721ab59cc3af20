/*
 * Lets code read the current player item without knowing who holds it.
 */
package com.dratarel.agno.agnoplayer.player

import com.dratarel.agno.agnoplayer.data.model.PlayerItem

interface PlayerItemHolder {
    val playerItem: PlayerItem?
}
