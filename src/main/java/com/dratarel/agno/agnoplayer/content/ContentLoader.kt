/*
 * Fetches an item description from the content service's item endpoint and turns its JSON into a
 * PlayerItem. All three public lookups build query pairs and share fetch, which does the blocking
 * HTTP call on the IO dispatcher. The first two let LicenseError and IOException reach the caller;
 * the third turns any failure into null.
 */
package com.dratarel.agno.agnoplayer.content

import android.net.Uri
import com.dratarel.agno.agnoplayer.data.model.PlayerItem
import com.dratarel.agno.agnoplayer.player.AssetSourceType
import com.dratarel.agno.agnoplayer.player.Environment
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the content service at the environment's base URL for an item's JSON. The licence key goes
 * in the X-License-Key header; a refused licence (HTTP 401/403) throws LicenseError.
 */
class ContentLoader(private val environment: Environment) {

    @Throws(LicenseError::class)
    suspend fun getPlayerItem(
        brandId: String?,
        type: AssetSourceType?,
        licenseKey: String?,
        videoId: String?,
        preferredProtocol: String?,
        playAd: Boolean,
        advertTag: String?,
    ): PlayerItem = fetch(
        licenseKey,
        "brand" to brandId, "type" to type?.name?.lowercase(), "id" to videoId,
        "protocol" to preferredProtocol, "playAd" to playAd.toString(), "advertTag" to advertTag
    )

    @Throws(LicenseError::class)
    suspend fun getPlayerItemFromUrl(
        brandId: String?,
        type: AssetSourceType?,
        licenseKey: String?,
        videoUrl: String?,
        preferredProtocol: String?,
        playAd: Boolean,
        advertTag: String?,
    ): PlayerItem = fetch(
        licenseKey,
        "brand" to brandId, "type" to type?.name?.lowercase(), "url" to videoUrl,
        "protocol" to preferredProtocol, "playAd" to playAd.toString(), "advertTag" to advertTag
    )

    /** Returns null instead of throwing when the licence is refused or the request fails. */
    suspend fun getPlayerItem(
        brand: String,
        mediaType: AssetSourceType,
        licenseKey: String?,
        identifier: String,
        playlistIdentifier: String?,
        playbackFeedItems: Boolean,
    ): PlayerItem? = try {
        fetch(
            licenseKey,
            "brand" to brand, "type" to mediaType.name.lowercase(), "id" to identifier,
            "playlist" to playlistIdentifier, "feedItems" to playbackFeedItems.toString()
        )
    } catch (e: Exception) {
        // Catches every Exception, including LicenseError and IOException, so callers of this
        // overload cannot tell a refused licence from a network failure.
        null
    }

    private suspend fun fetch(licenseKey: String?, vararg query: Pair<String, String?>): PlayerItem =
        withContext(Dispatchers.IO) {
            val uri = Uri.parse(environment.baseUrl + "item").buildUpon()
            // Only non-null values become parameters. Brand "b", type VIDEO, id "42", playAd false
            // and a null protocol and advertTag give item?brand=b&type=video&id=42&playAd=false.
            query.forEach { (key, value) -> value?.let { uri.appendQueryParameter(key, it) } }
            val connection = URL(uri.build().toString()).openConnection() as HttpURLConnection
            try {
                // Headers must be set before responseCode is read, because reading it sends the
                // request.
                licenseKey?.let { connection.setRequestProperty("X-License-Key", it) }
                // Only 200 is parsed; any other code, such as 204 or 404, throws IOException.
                when (val code = connection.responseCode) {
                    HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN ->
                        throw LicenseError("Licence refused by the content service (HTTP $code)")
                    HttpURLConnection.HTTP_OK ->
                        parsePlayerItem(connection.inputStream.bufferedReader().use { it.readText() })
                    else -> throw IOException("Content service answered HTTP $code")
                }
            } finally {
                // Runs on every path, including the throwing ones.
                connection.disconnect()
            }
        }

    /**
     * Callable without a ContentLoader instance; when Gson yields null, as for an empty body,
     * parsePlayerItem throws IOException instead.
     */
    companion object {
        /** Turns the content service's JSON answer into a PlayerItem. */
        fun parsePlayerItem(json: String): PlayerItem =
            Gson().fromJson(json, PlayerItem::class.java) ?: throw IOException("Empty item JSON")
    }
}
