// Stands in for Objectivity/DB (in memory, see README): the schema policy, tuning that memory ignores.
package com.objy.db.app;

public class SchemaPolicy {
    public void setCreateClassAllowed(boolean allowed) {
    }

    public void setChangeClassAllowed(boolean allowed) {
    }

    public void setFieldAccessControlEnforced(boolean enforced) {
    }
}
