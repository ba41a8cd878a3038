/*
 * Restlet that serves one fixed file with a given media type, optionally as a download attachment
 * under a chosen file name, and marks each response no-cache.
 */
package cz.drabevex.libs.restlet;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.CacheDirective;
import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.representation.FileRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileResource extends Restlet {

    private static final Logger log = LoggerFactory.getLogger(FileResource.class);

    private final String filePath;
    private final MediaType mediaType;
    /**
     * Stays null when no file name is given, so no attachment disposition is sent.
     */
    private Disposition disposition = null;

    public FileResource(String filePath, MediaType mediaType) {
        this.filePath = filePath;
        this.mediaType = mediaType;
    }

    public FileResource(String filePath, String fileName, MediaType mediaType) {
        this.filePath = filePath;
        this.mediaType = mediaType;

        if (fileName != null) {
            this.disposition = new Disposition("attachment");
            this.disposition.setFilename(fileName);
        }
    }

    @Override
    public void handle(Request req, Response resp) {
        super.handle(req, resp);
        // A new representation is built for each request, so the file is read from disk every time
        // it is served.
        final FileRepresentation file = new FileRepresentation(filePath, mediaType);
        if (disposition != null) {
            file.setDisposition(disposition);
        }
        // TODO: Should be file cacheable?
        resp.getCacheDirectives().add(CacheDirective.noCache());
        resp.setEntity(file);
    }

}
