/*
 * Stand-in for the maker's update/theme library (not published): the rules that the library's
 * downloads follow for each address.
 */
package com.talnotia.skazka.download;

import java.net.URI;
import java.util.Map;

public final class HttpTransferClient {
    private HttpTransferClient() {
    }

    /** Whether a download may reach the address. */
    public interface UriPolicy {
        boolean allows(URI uri);
    }

    /** The request headers sent to the address. */
    public interface HeaderProvider {
        Map<String, String> headers(URI uri);
    }
}
