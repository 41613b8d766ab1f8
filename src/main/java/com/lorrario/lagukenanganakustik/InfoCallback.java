package com.lorrario.lagukenanganakustik;

/** Receives, on the main thread, the tags that PlaylistInfo.read found for a track. */
public interface InfoCallback {
    /**
     * PlaylistInfo.read always passes a non-null info, though its fields may be null.
     */
    void onInfo(PlaylistInfo info);
}
