// Stands in for Objectivity/DB (in memory, see README): placement of new objects, which memory does not need.
package com.objy.db.app;

public interface ClusterStrategy {
}
