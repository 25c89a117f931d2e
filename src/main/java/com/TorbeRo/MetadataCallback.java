/*
 * Receives the TrackMetadata read from one track.
 */
package com.TorbeRo;

/** Told of the tags read from a track. */
interface MetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
