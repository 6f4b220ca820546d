/* Stand-in for the Kingdee Cosmic platform interface kd.bos.fileservice.FileService: the file server. */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    InputStream getInputStream(String url);

    /** Stores the content under the url and returns the url. */
    String upload(String url, InputStream in);
}
