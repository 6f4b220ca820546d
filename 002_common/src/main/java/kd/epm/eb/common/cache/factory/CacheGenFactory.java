/*
 * Keeps one process-wide Guava cache of up to 10000 entries, each dropped 30 minutes after it is
 * written. Every key gets the current account id from the request context as a prefix, so the same
 * key in different accounts maps to different entries. Values are wrapped in Optional so that null
 * results can be cached too.
 */
package kd.epm.eb.common.cache.factory;

import com.google.common.cache.CacheBuilder;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

/**
 * 本地缓存工厂：按账套隔离，值由调用方的加载器按需生成。
 */
public class CacheGenFactory {

    private static final CommonCache COMMON_CACHE = new CommonCache(10000L, 30L, TimeUnit.MINUTES);

    private CacheGenFactory() {
    }

    public static CommonCache getCommonCache() {
        return COMMON_CACHE;
    }

    public static class CommonCache {

        private final com.google.common.cache.Cache<String, Optional<Object>> cache;

        CommonCache(long maxSize, long expire, TimeUnit unit) {
            this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expire, unit).build();
        }

        private String realKey(String key) {
            RequestContext ctx = RequestContext.get();
            // Example: account 123 and key k give 123!k. When there is no request context, the key
            // has no account part.
            return (ctx == null ? "" : ctx.getAccountId()) + '!' + key;
        }

        @SuppressWarnings("unchecked")
        public <T> T getOrLoad(String key, Supplier<T> loader) {
            try {
                // Guava rejects null from a loader, so the result is wrapped. A cached empty
                // Optional means the loader returned null, and the loader is not called again for
                // that key until expiry or removal.
                Optional<Object> value = cache.get(realKey(key), () -> Optional.ofNullable(loader.get()));
                return (T) value.orElse(null);
            } catch (ExecutionException e) {
                throw new KDBizException(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
            }
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            Optional<Object> value = cache.getIfPresent(realKey(key));
            return value == null ? null : (T) value.orElse(null);
        }

        public void put(String key, Object value) {
            cache.put(realKey(key), Optional.ofNullable(value));
        }

        public void remove(String key) {
            cache.invalidate(realKey(key));
        }

        public void clear() {
            cache.invalidateAll();
        }
    }
}
