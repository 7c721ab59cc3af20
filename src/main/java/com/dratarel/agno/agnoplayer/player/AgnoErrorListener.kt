/*
 * Receives each error the player reports.
 */
package com.dratarel.agno.agnoplayer.player

interface AgnoErrorListener {
    fun onError(error: Throwable)
}
