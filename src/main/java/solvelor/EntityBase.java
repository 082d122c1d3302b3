package solvelor;

import com.objy.db.app.ooObj;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * <p>The base of Solvelor entities: a UUID, validation, serialization, and work
 * wrapped in transactions of the current thread's DataContext.</p>
 */
public abstract class EntityBase extends ooObj implements IEntityBase {
    private String uuid = UUID.randomUUID().toString();

    /**
     * Runs the callable in a transaction, which is aborted when it throws.
     */
    <T> T transactionWrapped(Callable<T> callable) {
        DataContext context = DataContext.currentContextForThread();
        context.beginTransaction();
        try {
            T result = callable.call();
            context.commitTransaction();
            return result;
        } catch (RuntimeException e) {
            context.abortTransaction();
            throw e;
        } catch (Exception e) {
            context.abortTransaction();
            throw new SolvelorException(e.getMessage(), e);
        }
    }

    void transactionWrapped(Runnable runnable) {
        transactionWrapped(Executors.callable(runnable));
    }

    /**
     * Runs the runnable in a read-write transaction.
     */
    void writeTransactionWrapped(final Runnable runnable) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                DataContext.currentContextForThread().upgradeToReadWrite();
                runnable.run();
            }});
    }

    @Override
    public String getUuid() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                EntityBase.this.fetch();
                return EntityBase.this.uuid;
            }});
    }

    /**
     * @return an empty map iff valid
     */
    @Override
    public ValidationResult validate() {
        return new ValidationResult();
    }

    @Override
    public boolean isValid() {
        return validate().isEmpty();
    }

    /**
     * Deletes this entity from the database.
     */
    void deleteObject() {
        writeTransactionWrapped(new Runnable() {
            @Override
            public void run() {
                EntityBase.super.delete();
            }});
    }

    /**
     * Fetches the data of this entity for the visitor; subclasses push the objects they link to.
     */
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                EntityBase.this.fetch();
            }});
    }

    /**
     * @return this entity at its serialized location, with its UUID in the object dataset
     */
    public SerializedObject tohdf5() {
        SerializedObject s = new SerializedObject(getSerializedLocation());
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("uuid", getUuid());
        s.addToObjectDataset(data);
        return s;
    }

    @Override
    public abstract String getSerializedLocation();

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getUuid() + " ";
    }
}
