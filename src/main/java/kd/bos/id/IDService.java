package kd.bos.id;

import java.util.Date;

/**
 * ID 服务
 */
public interface IDService {

    /**
     * Int ids count up per tenant and table, from 100001 by default.
     */
    int genIntId(String tenantId, String tablename);

    int[] genIntIds(String tenantId, String tablename, int count);

    long genLongId();

    long[] genLongIds(int count);

    /**
     * 长id的生成时间
     */
    Date getCreateTime(long id);

    /**
     * 某日的长id范围
     */
    IDRange getIDRangeOfDay(Date date);

    String getStatus();
}
