/* Stand-in for the Kingdee Cosmic platform interface kd.bos.dataentity.entity.ILocaleString: a text in several
   languages, keyed by language tag ("zh_CN"); the local value is the one of the current language (or the default). */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);
}
