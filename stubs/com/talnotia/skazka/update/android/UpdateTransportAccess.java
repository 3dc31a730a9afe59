/*
 * Stand-in for the maker's update/theme library (not published): what the app allows for one
 * kind of download.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.download.HttpTransferClient;

public interface UpdateTransportAccess {
    HttpTransferClient.UriPolicy uriPolicy();

    HttpTransferClient.HeaderProvider headers();
}
