/*
 * Builds a small JSON object from the tracks, and optionally from EMV tags, writing a null track
 * as an empty string, then hex-encodes the string's UTF-8 bytes.
 */
package app.card.reader

import codec.hex.toHex

object TrackDataEncoder {
    fun encodeTracksWithEmv(track1: String?, track2: String?, emvTags: String): String {
        val json = """{"track1":"${track1 ?: ""}","track2":"${track2 ?: ""}","emvTags":"$emvTags"}"""
        return json.toByteArray().toHex()
    }

    fun encodeTracks(track1: String?, track2: String?): String {
        val json = """{"track1":"${track1 ?: ""}","track2":"${track2 ?: ""}"}"""
        return json.toByteArray().toHex()
    }
}
