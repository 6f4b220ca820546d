/* Stand-in for the Kingdee Cosmic platform interface kd.bos.form.IPageCache: the string store of one page. */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    Map<String, String> getAll();

    String getBigObject(String key);

    void putBigObject(String key, String value);
}
