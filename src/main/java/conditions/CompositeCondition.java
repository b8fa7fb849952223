package conditions;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Defines a logical “OR” of child conditions — evaluates to true if any child evaluates to true.
 */
public final class CompositeCondition implements Condition {

    /**
     * The list of child conditions to be evaluated in logical OR.
     */
    @NotNull public final ArrayList<Condition> children = new ArrayList<>();

    /**
     * Evaluates all child conditions and returns true if at least one evaluates to true.
     *
     * @return true if any child condition is met; false otherwise
     */
    @Override
    public boolean evaluate() {
        // Every child is evaluated even after one returns true, so each child's side effects
        // always run. An empty list yields false.
        boolean mayProceed = false;
        int size = children.size();
        for (int i = 0; i < size; i++) {
            if (children.get(i).evaluate()) mayProceed = true;
        }
        return mayProceed;
    }

}
