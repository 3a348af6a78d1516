/*
 * Serves IDService calls by delegating each one to a fixed group of worker assigners created in
 * the constructor from the config. Int-id requests borrow a worker exclusively from a blocking
 * queue and hand it back afterwards, while long-id and time lookups pick a worker round-robin from
 * the full list without waiting. The constructor also starts a daemon thread that logs status at
 * the configured interval, and it starts the expired worker-id cleanup service. close sets the
 * shared terminated flag, wakes the log thread and closes every worker, after which generation
 * calls throw.
 */
package kd.bos.id;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.Resources;
import kd.bos.id.worker.AbstractWorkerAssigner;
import kd.bos.id.worker.WorkerAssigner;
import kd.bos.id.worker.WorkerAssignerFactory;
import kd.bos.id.worker.service.CleanExpireWorkerIdService;
import kd.bos.lock.DLockUtil;

/**
 * id的分配者
 *
 */
public final class IDServiceAssignerImpl implements IDService, AutoCloseable {
	/**
	 * SimpleDateFormat is not thread-safe; here it is used only inside the synchronized getStatus.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final AtomicBoolean terminated = new AtomicBoolean(false);
	/**
	 * Round-robin counter for no-wait calls; it can turn negative after int overflow, which is why
	 * its use applies Math.abs.
	 */
	private final AtomicInteger noWaitRound = new AtomicInteger();
	/**
	 * Holds the workers not currently lent out; with capacity 1000, add throws
	 * IllegalStateException if more workers than that are created.
	 */
	private final BlockingQueue<WorkerAssigner> freeWorkerQueue;
	private final List<WorkerAssigner> allWorkerList;
	private final String groupId = UUID.randomUUID().toString();
	private final AtomicLong genTimes = new AtomicLong();
	private final Date startTime;
	private final Date startupTime;
	private int workerCount;
	/* 状态日志间隔 锁 */
	private final Object stopSemaphoreLock = new byte[0];

	private final IDServiceAssignerConfig idServiceAssignerConfig;

	public IDServiceAssignerImpl(IDServiceAssignerConfig idServiceAssignerConfig) {
		this.idServiceAssignerConfig = idServiceAssignerConfig;
		// 开始时间
		startTime = new Date();
		this.workerCount = idServiceAssignerConfig.getGroupWorkers();
		IDServiceLog.debug(
				Resources.get("bos-id", "IDServiceImpl_0", "Start IDService: ") + "WorkerCount=" + workerCount + "...");

		// 初始化WorkerIdAssigner
		this.freeWorkerQueue = new LinkedBlockingQueue<>(1000);
		this.allWorkerList = new ArrayList<WorkerAssigner>(workerCount);
		for (int i = 0; i < workerCount; i++) {
			WorkerAssigner workerIdAssigner = WorkerAssignerFactory.getInstance()
					.getWorkerIdAssigner(idServiceAssignerConfig);
			freeWorkerQueue.add(workerIdAssigner);
		}
		// Filled from the queue so both collections hold the same workers; the list keeps every
		// worker even while it is lent out.
		allWorkerList.addAll(freeWorkerQueue);
		{// 输出日志
			Set<Integer> workerIdSet = new TreeSet<>();
			for (WorkerAssigner worker : allWorkerList) {
				// TreeSet gives a sorted, de-duplicated list of ids for the startup log.
				workerIdSet.add(worker.getWorkerId());
			}
			IDServiceLog.debug(Resources.get("bos-id", "IDServiceImpl_1", "IDService started: GroupId=") + groupId
					+ ", WorkerId=" + workerIdSet + ".");
		}

		// 启动时间
		startupTime = new Date();

		startLogStatus();

		CleanExpireWorkerIdService.getInstance().start(idServiceAssignerConfig);
	}

	private void startLogStatus() {
		final int logStatusInterval = idServiceAssignerConfig.getLogStatusInterval();
		// A zero or negative interval means no status thread is started.
		if (logStatusInterval > 0) {
			Thread t = new Thread(() -> {
				while (true) {
					// Checked on each pass, so once close sets the flag and wakes the thread it
					// exits without logging again.
					if (terminated.get()) {
						break;
					}
					IDServiceLog.debug(getStatus());
					synchronized (stopSemaphoreLock) {
						try {
							// Returns after the interval or earlier when close calls notifyAll; a
							// spurious wakeup only causes one extra log line.
							stopSemaphoreLock.wait(logStatusInterval);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			});

			t.setName("ID-Assigner-Worker-LOG");
			t.setDaemon(true);
			t.start();
		}
	}

	private <T> T gen(CallWorker<T> cw, boolean noWait) {
		if (terminated.get()) {
			throw new IllegalStateException(Resources.getString("bos-id", "IDServiceImpl_3") + groupId + ")");
		}
		genTimes.incrementAndGet();
		if (noWait) {
			// With one worker the round-robin counter is not needed.
			if (workerCount == 1) {
				return cw.genId(allWorkerList.get(0));
			} else if (workerCount == 0) {
				throw new IllegalStateException(Resources.getString("bos-id", "IDServiceImpl_4") + groupId + ")");
			}

			// E.g. with 3 workers and counter 4, 4 % 3 = 1 selects the second worker; after
			// overflow, -4 % 3 = -1 and abs gives 1.
			return cw.genId(allWorkerList.get(Math.abs(noWaitRound.getAndIncrement() % workerCount)));
		}
		try {
			// Blocks until a worker is free, so at most workerCount waiting-mode calls run at
			// once.
			WorkerAssigner workerAssigner = freeWorkerQueue.take();
			try {
				return cw.genId(workerAssigner);
			} finally {
				// Runs even if genId throws, so every borrowed worker goes back and the pool keeps
				// its size.
				freeWorkerQueue.put(workerAssigner);
			}
		} catch (Exception e) {
			// Any failure, including an InterruptedException from take or put, is rethrown through
			// DLockUtil.asRuntimeException.
			throw DLockUtil.asRuntimeException(e);
		}
	}

	@Override
	public int genIntId(String tenantId, String tablename) {
		// Int ids use the exclusive borrowing path, so only one caller uses a worker at a time.
		return gen(w -> w.genIntId(tenantId, tablename), false);
	}

	@Override
	public int[] genIntIds(String tenantId, String tablename, int count) {
		return gen(w -> w.genIntIds(tenantId, tablename, count), false);
	}

	@Override
	public long genLongId() {
		// Long ids use the round-robin path, so one worker may serve several threads at once.
		return gen(w -> w.genLongId(), true);
	}

	@Override
	public long[] genLongIds(int count) {
		return gen(w -> w.genLongIds(count), true);
	}

	@Override
	public Date getCreateTime(long id) {
		return gen(w -> w.getCreateTime(id), true);
	}

	@Override
	public IDRange getIDRangeOfDay(Date date) {
		return gen(w -> w.getIDRangeOfDay(date), true);
	}

	@Override
	public synchronized String getStatus() {
		final StringBuilder ss = new StringBuilder(1024);
		ss.append("\r\n[conf]");
		ss.append(idServiceAssignerConfig.getStatus());

		ss.append("\r\n[group]");
		ss.append("\r\n    groupId=").append(groupId);
		ss.append("\r\n    startTime=").append(sdf.format(startTime));
		ss.append("\r\n    startupTime=").append(sdf.format(startupTime));
		ss.append("\r\n    active=").append(!terminated.get());
		ss.append("\r\n    genTimes=").append(genTimes.get());
		// Workers not in the queue are lent out, e.g. 4 workers with 1 queued gives 3 busy.
		ss.append("\r\n    busyWorker=").append(allWorkerList.size() - freeWorkerQueue.size());
		ss.append("\r\n    healthyWorker=").append(allWorkerList.size());
		ss.append("\r\n    deadWorker=").append(idServiceAssignerConfig.getGroupWorkers() - workerCount);
		int i = 1;

		for (WorkerAssigner worker : allWorkerList) {
			ss.append("\r\n[worker-").append(i++).append(']');
			ss.append(worker.getStatus());
		}
		return ss.toString();
	}

	/**
	 * Stops generation and the status log, and closes the workers.
	 */
	@Override
	public void close() {
		// The flag is set first so the log loop and new gen calls see it before the workers are
		// closed.
		terminated.set(true);
		synchronized (stopSemaphoreLock) {
			stopSemaphoreLock.notifyAll();
		}
		// Each worker is cast to AbstractWorkerAssigner to close it, so a worker of any other type
		// would throw ClassCastException.
		for (WorkerAssigner worker : allWorkerList) {
			((AbstractWorkerAssigner) worker).close();
		}
	}

	/**
	 * Lambda target that lets gen run any one worker call the same way, with the worker passed as
	 * an IDService.
	 */
	private interface CallWorker<T> {
		T genId(IDService idService);
	}
}
