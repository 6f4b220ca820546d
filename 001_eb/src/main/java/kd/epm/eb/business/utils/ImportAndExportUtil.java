/*
 * Supports import and export with three helpers. loadObjs turns a column configuration tree into
 * one field list and loads the matching objects. downloadJsonFile saves a JSON string as a
 * temporary file and returns its URL. zipDownloadFields packs several JSON texts or stored
 * attachments into one temporary zip and asks the client to download it.
 */
package kd.epm.eb.business.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.common.impexp.ZipFileData;
import kd.epm.eb.common.impexp.ZipFileType;

import org.apache.commons.io.IOUtils;

/**
 * 导入导出的文件处理：按列配置读数据、生成下载文件
 */
public class ImportAndExportUtil {

    private static final Log log = LogFactory.getLog(ImportAndExportUtil.class);
    /** 临时文件有效时间（秒） */
    private static final int TIMEOUT = 10000;

    private ImportAndExportUtil() {
    }

    /**
     * 按列配置读取对象（含分录字段）
     */
    public static DynamicObject[] loadObjs(BillColGroup colGroup, QFilter filter) {
        // id always comes first, and the linked set drops repeated field paths while keeping the
        // order they were first seen.
        Set<String> fields = new LinkedHashSet<>(32);
        fields.add("id");
        collectFields(colGroup, null, fields);
        return BusinessDataServiceHelper.load(colGroup.getGroupKey(), String.join(",", fields),
                filter == null ? null : filter.toArray());
    }

    private static void collectFields(BillColGroup group, String prefix, Set<String> fields) {
        // Paths are dot-joined from the top group: a child entry "entry" with column "qty" yields
        // "entry.id" and then "entry.qty", and a grandchild "sub" under it yields "entry.sub.id".
        group.getBaseCols().values().forEach(col -> fields.add(prefix == null ? col.getRealKey()
                : prefix + "." + col.getRealKey()));
        group.getChildEntrys().values().forEach(child -> {
            String childPrefix = prefix == null ? child.getGroupKey() : prefix + "." + child.getGroupKey();
            fields.add(childPrefix + ".id");
            collectFields(child, childPrefix, fields);
        });
    }

    /**
     * 生成 json 文件，返回下载地址
     */
    public static String downloadJsonFile(String json, String name) {
        // A null json still produces an empty file.
        byte[] data = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".json",
                new ByteArrayInputStream(data), TIMEOUT);
    }

    /**
     * 把 json 内容、文件地址打成压缩包并让浏览器下载
     */
    public static void zipDownloadFields(IFormView view, List<ZipFileData> files, String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Entry names are tracked so that a repeated name keeps only its first file;
        // ZipOutputStream would throw on a duplicate entry.
        Set<String> entryNames = new HashSet<>(files.size());
        try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            for (ZipFileData file : files) {
                byte[] content = readContent(file);
                // A file with no content, or whose attachment stream is null, is left out without
                // an error.
                if (content == null) {
                    continue;
                }
                // Only JSON items get the .json suffix; URL items keep their name as given.
                String entryName = file.getType() == ZipFileType.JSON ? file.getName() + ".json" : file.getName();
                if (!entryNames.add(entryName)) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(entryName));
                zip.write(content);
                zip.closeEntry();
            }
        } catch (IOException e) {
            log.error("zip export files failed", e);
            throw new KDBizException(ResManager.loadKDString("导出文件失败。", "ImportAndExportUtil_0", "epm-eb-business"));
        }
        // The zip is saved only after the try block has closed the stream, because closing writes
        // the zip's central directory; taking the bytes earlier would give an incomplete archive.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".zip",
                new ByteArrayInputStream(out.toByteArray()), TIMEOUT);
        ((IClientViewProxy) view.getService(IClientViewProxy.class)).addAction("download", url);
    }

    private static byte[] readContent(ZipFileData file) throws IOException {
        String content = file.getContent();
        if (content == null) {
            return null;
        }
        // For URL items the content is passed to the attachment file service and the stream is
        // read fully into memory; other items become the UTF-8 bytes of their text.
        if (file.getType() == ZipFileType.URL) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(content)) {
                return in == null ? null : IOUtils.toByteArray(in);
            }
        }
        return content.getBytes(StandardCharsets.UTF_8);
    }
}
