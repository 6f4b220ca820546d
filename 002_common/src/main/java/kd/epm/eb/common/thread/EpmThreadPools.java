/*
 * Holds process-wide static thread pools, created when the class is first loaded. Fixed platform
 * pools handle common work, rule execution, events and examine checks. Bounded executors handle
 * exports, rule-case runs, imports, export execution and prediction. The export, rule-case and
 * import executors throw a localized business exception when their queue is full. The prediction
 * executor instead makes the submitting thread wait for queue space.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;

public class EpmThreadPools {
	private static final Log log = LogFactory.getLog(EpmThreadPools.class);
	
	public static final ThreadPool CommPools = ThreadPools.newFixedThreadPool("budget-comm", 16, "bgmd");
	
	//执行规则
	public static final ThreadPool RULE_EXECUTION_POOL = ThreadPools.newFixedThreadPool("epm_ruleExecution", 16, "bgmd");
	
	public static final ThreadPool EVENT_POOL = ThreadPools.newFixedThreadPool("epm_bus_pool", 16, "bgmd");

	/**
	 * 导出任务线程池
	 */
	public static final EBThreadPoolExecutor exportConsumerThreadPool = new EBThreadPoolExecutor(1, 1,
			5L, TimeUnit.MINUTES, new ArrayBlockingQueue<>(50), new ThreadPoolExecutor.AbortPolicy(){
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			// 如果线程池没有关闭 并且线程池任务队列已达最大容量
			if (!e.isShutdown()) {
				// Checks the queue length, not the number of active threads. With one worker and
				// 50 slots, rejection normally comes when 50 tasks are waiting. If the queue has
				// dropped below 50 by the time this runs, the handler returns and the rejected
				// task is not run.
				int activeCount = e.getQueue().size();
				if (activeCount >= 50){
					throw new KDBizException(ResManager.loadKDString("系统导出任务数量已达上限，请稍后重试。", "POIExportCommand_003", "epm-eb-formplugin"));
				}
			}
		}
	});

	/**
	 * 规则用例执行任务线程池
	 */
	public static final EBThreadPoolExecutor ruleCaseExecConsumerThreadPool = new EBThreadPoolExecutor(1, 1,
			5L, TimeUnit.MINUTES, new ArrayBlockingQueue<>(50), new ThreadPoolExecutor.AbortPolicy(){
		// Uses the same bound, message and resource key as the export pool.
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			// 如果线程池没有关闭 并且线程池任务队列已达最大容量
			if (!e.isShutdown()) {
				int activeCount = e.getQueue().size();
				if (activeCount >= 50){
					throw new KDBizException(ResManager.loadKDString("系统导出任务数量已达上限，请稍后重试。", "POIExportCommand_003", "epm-eb-formplugin"));
				}
			}
		}
	});

	/**
	 * 导入任务线程池
	 */
	public static final EBThreadPoolExecutor importDataThreadPool =
			new EBThreadPoolExecutor(Math.min(Runtime.getRuntime().availableProcessors(), 4), 4,
			10L, TimeUnit.MINUTES, new ArrayBlockingQueue<>(20), new ThreadPoolExecutor.AbortPolicy(){
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			// 如果线程池没有关闭 并且线程池任务队列已达最大容量
			if (!e.isShutdown()) {
				// Core size is min(CPU count, 4) and the maximum is 4. With 2 CPUs, 2 threads run,
				// the queue fills to 20, extra threads are then added up to 4, and only after that
				// is a task rejected.
				int activeCount = e.getQueue().size();
				if (activeCount >= 20){
					throw new KDBizException(ResManager.loadKDString("系统导入任务数量已达上限，请稍后重试。", "POIExportCommand_008", "epm-eb-formplugin"));
				}
			}
		}
	});


	/**
	 * 导出任务执行线程池
	 */
	public static final EBThreadPoolExecutor exportConsumerExecuteThreadPool = new EBThreadPoolExecutor(1,1,
			5L, TimeUnit.MINUTES, new SynchronousQueue<>());


	/**
	 * 预测执行任务线程池，队列满时阻塞等待入队
	 */
	public static final EBThreadPoolExecutor predictThreadPool = new EBThreadPoolExecutor(4,4,
			5L, TimeUnit.MINUTES, new ArrayBlockingQueue<>(5000), new ThreadPoolExecutor.AbortPolicy(){
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			// The blocking put waits for room among the 5000 slots. If the thread is interrupted,
			// the error is logged and the task is not queued.
			try {
				e.getQueue().put(r);
			}catch (InterruptedException ex) {
				log.error(ex.getMessage(),ex);
			}
		}
	});


	//执行检查
	public static final ThreadPool EXAMINE_POOL = ThreadPools.newFixedThreadPool("epm_examineCheck", 4, "bgmd");
}
