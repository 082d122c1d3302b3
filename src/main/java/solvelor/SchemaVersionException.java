package solvelor;

/**
 * <p>Thrown when the schema version of a database differs from that of the Solvelor API.</p>
 */
public class SchemaVersionException extends SolvelorException {

    public SchemaVersionException(String dbSchema, String apiSchema) {
        super("Database schema version " + dbSchema + " does not match the Solvelor API schema version " + apiSchema);
    }
}
