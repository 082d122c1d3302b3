// Stands in for Objectivity/DB (in memory, see README): the definition of a ManyToOne relationship.
package com.objy.db.app;

public class ManyToOne extends ToOneRelationship.Definition {
    public ManyToOne(String name, String otherClassName, String inverseName, byte copyMode, byte versionMode,
            boolean deleteOtherWhenDeleted, boolean lockOtherWhenLocked, byte storageMode) {
        super(otherClassName);
    }
}
