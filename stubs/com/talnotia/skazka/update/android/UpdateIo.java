/*
 * Stand-in for the maker's update/theme library (not published): the network access that the
 * library hands to the app's adapter during one check.
 */
package com.talnotia.skazka.update.android;

import java.io.IOException;
import java.net.URI;

public interface UpdateIo {
    /** Reads the whole body, refusing an address that the purpose's policy refuses or a body past maxBytes. */
    byte[] read(URI uri, UpdateAdapter.Purpose purpose, int maxBytes) throws IOException, InterruptedException;

    /** Throws once the check was cancelled. */
    void check() throws InterruptedException;
}
