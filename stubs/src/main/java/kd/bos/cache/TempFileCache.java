/* Stand-in for the Kingdee Cosmic platform class kd.bos.cache.TempFileCache: keeps a file for a while and gives a
   url to download it. Files go to a temp folder (system property kd.tempfile.dir, default <java.io.tmpdir>/kd-tempfile);
   the url is "tempfile/<id>/<name>". */
package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class TempFileCache {

    public static final String URL_PREFIX = "tempfile/";

    private final File root;

    public TempFileCache() {
        String dir = System.getProperty("kd.tempfile.dir", new File(System.getProperty("java.io.tmpdir"), "kd-tempfile").getPath());
        this.root = new File(dir);
    }

    /** Saves the stream under a new url; timeout (ms) is kept only as a hint, files stay until the folder is cleared. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = URL_PREFIX + UUID.randomUUID().toString().replace("-", "") + "/" + safeName(name);
        File target = toFile(url);
        try {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(toFile(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public File toFile(String url) {
        String path = url;
        int p = path.indexOf(URL_PREFIX);
        if (p >= 0) {
            path = path.substring(p + URL_PREFIX.length());
        }
        return new File(root, path.replace("..", "_"));
    }

    private static String safeName(String name) {
        if (name == null || name.isEmpty()) {
            return "file";
        }
        return name.replace('/', '_').replace('\\', '_');
    }
}
