package com.lorrario.lagukenanganakustik;

import java.util.ArrayList;
import java.util.List;

/** The entries that PlaylistFetcher read from a playlist, as absolute URLs; empty after a failure. */
public class PlaylistResult {

    /**
     * Never null; empty means the fetch failed or found no entries.
     */
    public final List<String> entries = new ArrayList<String>();
}
