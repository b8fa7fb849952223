package conditions;

/**
 * A contract for evaluating whether a condition is met.
 */
public interface Condition {

    /**
     * Evaluates the condition.
     *
     * @return true if the condition is met; false otherwise
     */
    boolean evaluate();

}
