package com.TorbeRo;

/** STUB (track-info issue). */
final class ShoutcastInfoTask extends TrackInfoTask<String> {
    ShoutcastInfoTask(TrackInfoLoader.Callback callback) { }
    @Override
    protected Object doInBackground(String... uris) { return null; }
}
