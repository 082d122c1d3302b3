package solvelor;

/**
 * <p>The public face of every Solvelor entity.</p>
 */
public interface IEntityBase {
    String getUuid();

    ValidationResult validate();

    boolean isValid();

    String getSerializedLocation();
}
