package solvelor;

import java.util.Iterator;
import java.util.concurrent.Future;

/**
 * Iterator whose results come from a query running as a task.
 */
interface DataContextQueryIterator<T extends IEntityBase> extends Iterator<T> {
    /** Returns the task running the query behind this iterator. */
    Future<?> getQueryTask();
}
