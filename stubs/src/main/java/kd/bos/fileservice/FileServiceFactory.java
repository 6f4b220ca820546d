/* Stand-in for the Kingdee Cosmic platform class kd.bos.fileservice.FileServiceFactory: the file services. Files are
   kept in a temp folder (system property kd.fileservice.dir, default <java.io.tmpdir>/kd-fileservice/<kind>), one file
   per url. */
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileServiceFactory {

    private static final FileService ATTACHMENT = new FolderFileService("attachment");

    private static final FileService IMAGE = new FolderFileService("image");

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    public static FileService getImageFileService() {
        return IMAGE;
    }

    private static final class FolderFileService implements FileService {

        private final File root;

        FolderFileService(String kind) {
            String base = System.getProperty("kd.fileservice.dir",
                    new File(System.getProperty("java.io.tmpdir"), "kd-fileservice").getPath());
            this.root = new File(base, kind);
        }

        private File toFile(String url) {
            if (url == null || url.isEmpty()) {
                throw new IllegalArgumentException("url is empty");
            }
            String path = url;
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            int scheme = path.indexOf("://");
            if (scheme >= 0) {
                int slash = path.indexOf('/', scheme + 3);
                path = slash >= 0 ? path.substring(slash) : "";
            }
            path = path.replace("..", "_");
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            return new File(root, path);
        }

        @Override
        public InputStream getInputStream(String url) {
            try {
                return new FileInputStream(toFile(url));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String upload(String url, InputStream in) {
            File f = toFile(url);
            try {
                Files.createDirectories(f.getParentFile().toPath());
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return url;
        }
    }
}
