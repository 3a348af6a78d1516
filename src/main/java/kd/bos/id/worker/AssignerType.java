/*
 * Names the two kinds of worker id store, Redis and database, with the text used for each in
 * configuration.
 */
package kd.bos.id.worker;

import com.google.common.base.Preconditions;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 类描述 Assigner类型 - redis/db
 */
public enum AssignerType {

    /**
     * redis assigner
     */
    REDIS_ASSIGNER("redis"),
    /**
     * db assigner
     */
    DB_ASSIGNER("db");


    private String typeName;


    AssignerType(String typeName) {
        this.typeName = typeName;
    }

    public static AssignerType from(String typeName) {
        // A null name fails with IllegalArgumentException; any other name is matched ignoring
        // case, e.g. DB gives DB_ASSIGNER, and no match throws KDException.
        Preconditions.checkArgument(typeName != null);
        for (AssignerType value : values()) {
            if (value.typeName.equalsIgnoreCase(typeName)) {
                return value;
            }
        }
        throw new KDException(BosErrorCode.bosId, String.format("unknown assigner type name=%s", typeName));
    }

    public String getTypeName() {
        return typeName;
    }
}
