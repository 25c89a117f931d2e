package com.TorbeRo;

/** STUB (track-info issue). */
final class StreamTagsTask extends TrackInfoTask<String> {
    StreamTagsTask(TrackInfoTask.Listener listener) { }
    @Override
    protected Object doInBackground(String... uris) { return null; }
}
