/*
 * Builds the settings for an assigner-backed ID service from an observed configuration value and
 * JVM system properties, and derives the coordination paths its workers use. createAssignerConfig
 * returns null while the observed assigner type is empty, so the caller falls back to another
 * implementation. Otherwise it resolves the server address for the Redis type, switches to a
 * cluster-scoped root when a cluster name exists, and applies a worker count from a system
 * property. Every path getter builds on rootPath, so it reflects whatever root
 * createAssignerConfig set.
 */
package kd.bos.id;

import kd.bos.bundle.Resources;
import kd.bos.dlock.CrossCluster;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.worker.AssignerType;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * ID 生成器(assigner)的配置
 *
 */
public final class IDServiceAssignerConfig {
	private static final String ID_SERVICE_ASSIGNER_TYPE = "IDService.assigner.type";
	private static final String ID_SERVICE_ASSIGNER_REDIS = "IDService.assigner.redis";
	/**
	 * Static, so it is shared by every instance and replaced by the observer below whenever the
	 * configured type changes.
	 */
	private static String workerIdAssignerType = null;

	static {
		// The default of "" means no assigner type is configured until the configuration supplies
		// one.
		ConfigurationUtil.observeString(ID_SERVICE_ASSIGNER_TYPE, "", s -> workerIdAssignerType = s);
	}

	/*
	 * 根路径
	 */
	private String rootPath = "/";
	/* 日志状态间隔 */
	private int logStatusInterval = 3600 * 1000;
	/*
	 * 时间回调容忍值，单位：ms
	 */
	private long tolerantClockBackTimestamp = 5000;
	/* workers */
	private int groupWorkers = 1;

	/* 起始值 */
	private int intIdMinValue = 100001;

	/* 批量生成int id 数量 */
	private int batchGenIntSize = 100;

	/* server */
	private String server;

	private IDServiceAssignerConfig() {
	}

	public static IDServiceAssignerConfig createAssignerConfig() {
		// Null and empty both count as unconfigured; IDServiceClient then builds the ZK-configured
		// IDServiceImpl instead.
		if (StringUtils.isEmpty(workerIdAssignerType)) {
			return null;
		}

		IDServiceAssignerConfig config = new IDServiceAssignerConfig();

		AssignerType assignerType = AssignerType.from(workerIdAssignerType);

		// Only the Redis type needs a server address, the DB type keeps the defaults, and any
		// other resolved type throws.
		switch (assignerType) {
		case REDIS_ASSIGNER:
			initServer(config);
			break;

		case DB_ASSIGNER:
			break;

		default:
			throw new KDException(BosErrorCode.bosId,
					String.format("unsupported assigner type name=%s", assignerType.getTypeName()));
		}

		// Without a cluster name the root stays "/"; with a name such as "c1" it becomes
		// "/c1/runtime/ids/" once setRootPath adds the trailing slash.
		if (CrossCluster.getClusterNameForPath() != null) {
			config.setRootPath(getRootPath());
		}

		{// groupWorkers
			String worker = System.getProperty("IDService.worker", "0");
			int workers = 0;
			// Only all-digit values are parsed, so "-2", "abc" or "" leave workers at 0 and keep
			// the default of 1; a digit string too large for int makes parseInt throw, and values
			// above the maximum make setGroupWorkers throw.
			if (worker != null && worker.matches("\\d+")) {
				workers = Integer.parseInt(worker);
			}
			if (workers > 0) {
				config.setGroupWorkers(workers);
			}
		}

		return config;
	}

	/**
	 * Normalises to a trailing slash so the path getters can append segments directly: null or ""
	 * become "/", and "/a" becomes "/a/".
	 */
	void setRootPath(String rootPath) {
		if (rootPath == null || rootPath.length() == 0) {
			rootPath = "/";
		} else if (rootPath.endsWith("/")) {
		} else {
			rootPath += "/";
		}
		this.rootPath = rootPath;
	}

	private static void initServer(IDServiceAssignerConfig config) {
		// The dedicated property wins and the session Redis servers property is the fallback; if
		// both are missing the server stays null.
		String redis = System.getProperty(ID_SERVICE_ASSIGNER_REDIS);
		if (redis == null) {
			redis = System.getProperty("redis.serversForSession");
		}
		config.setServer(redis);
	}

	public String getServer() {
		return server;
	}

	void setServer(String server) {
		this.server = server;
	}

	private static String getRootPath() {
		return "/" + CrossCluster.getClusterNameForPath() + "/runtime/ids";
	}

	/**
	 * get assigner type
	 */
	public String getWorkerIdAssignerType() {
		return workerIdAssignerType;
	}

	/**
	 * 允许服务器时间回拨时间的容忍度
	 */
	public long getTolerantClockBackTimestamp() {
		return tolerantClockBackTimestamp;
	}

	/**
	 * 状态日志间隔
	 */
	int getLogStatusInterval() {
		return logStatusInterval;
	}

	/**
	 * 批量生成int id 数量
	 */
	public int getBatchGenIntSize() {
		return batchGenIntSize;
	}

	/**
	 * workers 的数量
	 */
	public int getGroupWorkers() {
		return groupWorkers;
	}

	void setGroupWorkers(int groupWorkers) {
		// Accepts 1 to MAX_WORKER_COUNT inclusive and throws with a localized message instead of
		// clamping.
		if (groupWorkers < 1 || groupWorkers > getMaxWorkerCount()) {
			throw new IllegalArgumentException(Resources.get("bos-id", "IDServiceConf_0", "Workers %s，允许范围为：1-%s",
					groupWorkers, getMaxWorkerCount()));
		} else {
			this.groupWorkers = groupWorkers;
		}
	}

	/**
	 * worker 最大个数
	 */
	public int getMaxWorkerCount() {
		return IDServiceConf.MAX_WORKER_COUNT;
	}

	/**
	 * Int id 的最小值
	 */
	public int getIntIdMinValue() {
		return intIdMinValue;
	}

	void setIntIdMinValue(int intIdMinValue) {
		this.intIdMinValue = intIdMinValue;
	}

	public String getLongLockPath() {
		// With root "/" this yields "/l/k"; the long-id paths share the "l" segment and differ
		// only in the last letter.
		return new StringBuilder().append(rootPath).append("l").append("/").append("k").toString();
	}

	public String getLongWorkerListPath() {
		return new StringBuilder().append(rootPath).append("l").append("/").append("w").toString();
	}

	public String getLongWorkerTimePath() {
		return new StringBuilder().append(rootPath).append("l").append("/").append("t").toString();
	}

	/**
	 * Per-worker child of the time path, e.g. worker 3 under root "/" gives "/l/t/3".
	 */
	public String getLongWorkerTimePath(int workerId) {
		return new StringBuilder().append(rootPath).append("l").append("/").append("t").append("/").append(workerId)
				.toString();
	}

	public String getIntLockPath(String tenantId, String tablename) {
		// Tenant and table names are lower-cased so different letter cases map to one node, e.g.
		// ("T1", "Bill") gives "/i/t1/bill/k"; a null argument throws NullPointerException.
		return new StringBuilder().append(rootPath).append("i").append("/").append(tenantId.toLowerCase()).append("/")
				.append(tablename.toLowerCase()).append("/").append("k").toString();
	}

	public String getIntValuePath(String tenantId, String tablename) {
		return new StringBuilder().append(rootPath).append("i").append("/").append(tenantId.toLowerCase()).append("/")
				.append(tablename.toLowerCase()).append("/").append("v").toString();
	}

	/**
	 * Returns a multi-line fragment that IDServiceAssignerImpl.getStatus embeds; the type line is
	 * left out while no type is configured.
	 */
	String getStatus() {
		final StringBuilder ss = new StringBuilder(256);
		ss.append("    rootPath=").append(rootPath);
		ss.append("\r\n    groupWorkers=").append(groupWorkers);
		ss.append("\r\n    logStatusInterval=").append(logStatusInterval).append("ms");

		if (!StringUtils.isEmpty(workerIdAssignerType)) {
			ss.append("\r\n    workerIdAssignerType=").append(workerIdAssignerType);
		}
		return ss.toString();
	}
}
