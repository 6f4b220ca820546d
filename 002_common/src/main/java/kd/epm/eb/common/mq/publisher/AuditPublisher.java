/*
 * Hands audit events to the event bus, either on the caller's thread or queued on one shared
 * background thread. A null event is dropped silently.
 */
package kd.epm.eb.common.mq.publisher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.elasticsearch.OlapDataBusinessEvent;
import kd.epm.eb.common.eventbus.EventBusUtil;

/**
 * 审计消息发布：消息交给事件总线的订阅者处理（写入审计索引）
 */
public class AuditPublisher {

    private static final Log log = LogFactory.getLog(AuditPublisher.class);

    /**
     * A single thread means async events are posted one at a time in submission order. As a daemon
     * thread it does not keep the JVM alive, so events still queued at exit are not posted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "eb-audit-publisher");
        t.setDaemon(true);
        return t;
    });

    private AuditPublisher() {
    }

    /**
     * @param sync true 时在当前线程处理，否则异步处理
     */
    public static void publishMessage(OlapDataBusinessEvent event, boolean sync) {
        if (event == null) {
            return;
        }
        if (sync) {
            // On the sync path, any exception from post reaches the caller.
            EventBusUtil.post(event);
        } else {
            EXECUTOR.execute(() -> {
                try {
                    EventBusUtil.post(event);
                } catch (Exception e) {
                    log.error("publish audit message error: " + event.getEventId(), e);
                }
            });
        }
    }
}
