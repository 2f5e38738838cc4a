/* Stand-in for iText 7 (AGPL, not used here): only the members this client calls, handing the work on to OpenPDF. */
package com.itextpdf.io.image;

import java.net.URL;

public class ImageData {
    private final URL url;

    ImageData(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }
}
