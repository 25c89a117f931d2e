package com.TorbeRo;

import android.content.res.AssetFileDescriptor;

/** STUB (track-info issue). */
final class AssetTagsTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetTagsTask(MetadataCallback callback) { }
    @Override
    protected Object doInBackground(AssetFileDescriptor... files) { return null; }
}
