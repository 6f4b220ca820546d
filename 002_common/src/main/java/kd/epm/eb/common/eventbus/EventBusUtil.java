/*
 * Process-wide Guava event bus named epm-eb. The static block registers AuditEventSubscriber once
 * when the class loads, so every post goes through a bus that already routes OlapDataBusinessEvent
 * instances to Elasticsearch. Guava's EventBus calls subscribers on the posting thread, so post
 * returns only after the handlers have run.
 */
package kd.epm.eb.common.eventbus;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.elasticsearch.ElasticSearchService;
import kd.epm.eb.common.elasticsearch.OlapDataBusinessEvent;

/**
 * 进程内事件总线。默认订阅：审计业务事件写入其索引。
 */
public class EventBusUtil {

    private static final Log log = LogFactory.getLog(EventBusUtil.class);

    private static final EventBus EVENT_BUS = new EventBus("epm-eb");

    static {
        EVENT_BUS.register(new AuditEventSubscriber());
    }

    private EventBusUtil() {
    }

    public static void post(Object event) {
        // Null events are dropped before reaching the bus.
        if (event != null) {
            EVENT_BUS.post(event);
        }
    }

    /** 审计业务事件写入 Elasticsearch */
    public static class AuditEventSubscriber {

        @Subscribe
        public void onBusinessEvent(OlapDataBusinessEvent event) {
            // An event without an index is logged with its id and skipped rather than indexed.
            if (event.getEsIndex() == null) {
                log.warn("business event without index: " + event.getEventId());
                return;
            }
            ElasticSearchService.getInstance().index(event.getEsIndex(), event.getEventId(), event);
        }
    }
}
