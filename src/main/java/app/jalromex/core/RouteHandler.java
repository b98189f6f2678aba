package app.jalromex.core;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A PathTree route's handler: answers a request with the file of the same path under the base
 * folder; a path ending in "/" gets its index.html, and a missing file a 404.
 */
public final class RouteHandler {
    public final String basePath;

    public RouteHandler(String basePath) {
        this.basePath = basePath;
    }

    public final WebResourceResponse handle(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.isEmpty() || path.endsWith("/")) {
            path = path + "index.html";
        }
        File file = new File(basePath, path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try {
            String base = new File(basePath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new IOException("Outside base folder");
            }
            return new WebResourceResponse(mimeType, "UTF-8", new FileInputStream(file));
        } catch (IOException e) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }
}
