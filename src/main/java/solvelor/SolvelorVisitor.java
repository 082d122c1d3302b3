package solvelor;

/**
 * <p>Visits entities; each entity pushes the objects that it links to.</p>
 */
public interface SolvelorVisitor {
    void push(Object o);
}
