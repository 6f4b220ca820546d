/* Stand-in for the Kingdee Cosmic platform enum kd.bos.lang.Lang: the user's language. */
package kd.bos.lang;


public enum Lang {
    zh_CN("zh-CN"),
    zh_TW("zh-TW"),
    en_US("en-US");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    public String getLangTag() {
        return langTag;
    }

    @Override
    public String toString() {
        return name();
    }
}
