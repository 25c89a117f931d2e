/*
 * Holds the artist, album and year tags of one track as plain strings.
 */
package com.TorbeRo;

/** The tags of a track. */
final class TrackMetadata {
    String artist;
    String album;
    String year;
}
