// Stands in for Objectivity/DB (in memory, see README): the definition of a OneToOne relationship.
package com.objy.db.app;

public class OneToOne extends ToOneRelationship.Definition {
    public OneToOne(String name, String otherClassName, String inverseName, byte copyMode, byte versionMode,
            boolean deleteOtherWhenDeleted, boolean lockOtherWhenLocked, byte storageMode) {
        super(otherClassName);
    }
}
