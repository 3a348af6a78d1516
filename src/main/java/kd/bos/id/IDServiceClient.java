/*
 * Chooses and closes IDService implementations, using the assigner-backed service when an assigner
 * config exists and otherwise the service built from the ZK-held configuration.
 */
package kd.bos.id;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * IDService 的实例化操作单元
 */
class IDServiceClient {

	/**
	 * 创建一个IDService的实例：配置了assigner时使用assigner，否则使用ZK配置
	 * 
	 * @return {@code IDService} 的实例
	 */
	static IDService createIDService() throws KDException {

		IDServiceAssignerConfig idServiceAssignerConfig = IDServiceAssignerConfig.createAssignerConfig();

		// Null means no assigner type is configured.
		if (idServiceAssignerConfig != null) {
			return new IDServiceAssignerImpl(idServiceAssignerConfig);
		}
		return new IDServiceImpl(IDServiceConf2ZK.conf());
	}

	/**
	 * 按给定配置创建一个IDService的实例
	 * 
	 * @param conf : {@code  IDServiceConf}
	 * @return {@code IDService} 的实例
	 */
	static IDService createIDService(IDServiceConf conf) throws KDException {
		return new IDServiceImpl(conf);
	}

	/**
	 * 关闭IDService
	 * 
	 * @param ids : {@code  IDService}
	 */
	static void close(IDService ids) throws KDException {
		// Services that are not AutoCloseable are left alone; a KDException passes through
		// unchanged, and any other exception is wrapped with its message and cause.
		if (ids instanceof AutoCloseable) {
			try {
				((AutoCloseable) ids).close();
			} catch (Exception e) {
				if (e instanceof KDException)
					throw (KDException) e;
				throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
			}
		}
	}

}
