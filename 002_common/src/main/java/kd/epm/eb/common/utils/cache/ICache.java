/*
 * Distributed string cache contract: read, write with the default or an explicit expiry, and
 * delete by key.
 */
package kd.epm.eb.common.utils.cache;

import java.util.concurrent.TimeUnit;

/**
 * 分布式字符串缓存（各节点共享）
 */
public interface ICache {

    String get(String key);

    void set(String key, String value);

    void set(String key, String value, int timeout, TimeUnit unit);

    void remove(String key);
}
