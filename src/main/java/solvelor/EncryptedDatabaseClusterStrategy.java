package solvelor;

import com.objy.db.app.ClusterStrategy;

/**
 * <p>The cluster strategy of Solvelor sessions; it leaves placement to the database.</p>
 */
class EncryptedDatabaseClusterStrategy implements ClusterStrategy {
}
