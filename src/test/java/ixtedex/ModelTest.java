/*
 * Checks the modeling side of IxteDex without solving: lifecycle, parameter defaults and round
 * trips, how expressions are built, typed and printed, constraint and objective bookkeeping, and
 * misuse that must raise an Api error. Each test opens its solvers in try-with-resources, so they
 * are closed even when an assertion fails.
 */
package ixtedex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ModelTest {

    /**
     * assertThrows returns the thrown LSException, so this fails both when nothing is thrown and
     * when the error code is not Api; call::run adapts the Runnable to the type assertThrows
     * takes.
     */
    static void assertApiError(Runnable call) {
        assertEquals(LSErrorCode.Api, assertThrows(LSException.class, call::run).getErrorCode());
    }

    @Test
    void lifecycleEndsWithDelete() {
        IxteDex ls = new IxteDex();
        assertEquals(LSState.Modeling, ls.getState());
        assertTrue(ls.toString().contains("Modeling"));
        // After close, every call is expected to fail with an Api error.
        ls.close();
        assertApiError(ls::getState);
        assertApiError(ls::getModel);
    }

    @Test
    void parametersReadBackWithDefaults() {
        try (IxteDex ls = new IxteDex()) {
            LSParam p = ls.getParam();
            assertEquals(100000, p.getIterationLimit());
            assertEquals(1, p.getVerbosity());
            assertEquals(1000, p.getTimeBetweenTicks());
            assertEquals("", p.getLogFile());
            p.setSeed(7);
            p.setTimeLimit(3);
            // 5000000000 is beyond the int range, so the iteration limit must round-trip as a
            // long.
            p.setIterationLimit(5000000000L);
            p.setLogFile("run.log");
            assertEquals(7, p.getSeed());
            assertEquals(3, p.getTimeLimit());
            assertEquals(5000000000L, p.getIterationLimit());
            assertEquals("run.log", p.getLogFile());
            assertTrue(p.toString().contains("seed = 7"));

            p.setAdvancedParam("nbThreads", 4);
            // An unknown advanced name is accepted without error. Reading it back gives 0, or the
            // default passed in, unchanged.
            p.setAdvancedParam("noSuchParam", 4);
            assertEquals(4, p.getNbThreads());
            assertEquals(0, p.getAdvancedParam("noSuchParam"));
            assertEquals(2.5, p.getAdvancedParam("noSuchParam", 2.5));
            assertEquals("x", p.getAdvancedParam("noSuchParam", "x"));

            LSModel m = ls.getModel();
            // Thresholds are kept per objective, so an objective must exist first. With only
            // objective 0, index 1 is rejected.
            m.addObjective(m.createExpression(LSOperator.Bool), LSObjectiveDirection.Minimize);
            p.setObjectiveThreshold(0, 10);
            assertEquals(10, p.getIntObjectiveThreshold(0));
            p.setDoubleObjectiveThreshold(0, 2.5);
            assertEquals(2.5, p.getDoubleObjectiveThreshold(0));
            assertApiError(() -> p.setIntObjectiveThreshold(1, 3));
        }
    }

    @Test
    void expressionsHaveOperandsNamesAndTypes() {
        try (IxteDex ls = new IxteDex()) {
            LSModel m = ls.getModel();
            // The bound constants are created first, as #0 and #1, so x is #2, b #3 and sum #4,
            // and the 2.5 added below becomes constant #5.
            LSExpression x = m.createExpression(LSOperator.Int, m.createConstant(0L), m.createConstant(9L));
            LSExpression b = m.createExpression(LSOperator.Bool);
            LSExpression sum = m.createExpression(LSOperator.Sum, x, b);
            sum.addOperand(2.5);
            x.setName("x");
            assertEquals(x, m.getExpression("x"));
            assertEquals(LSOperator.Sum, sum.getOperator());
            assertEquals(3, sum.getNbOperands());
            assertEquals(b, sum.getOperand(1));
            // This is why sum prints as Sum(x, x, #5): named expressions print by name, and the
            // others print as # and their index.
            sum.setOperand(1, x);
            assertEquals(x, sum.getOperand(1));
            assertTrue(x.isInt() && !x.isBool() && x.isDecision());
            // A Bool also counts as an int, but an Int is not a Bool; the constant 2.5 is what
            // makes sum double.
            assertTrue(b.isBool() && b.isInt());
            assertTrue(sum.isDouble());
            assertTrue(sum.getOperand(2).isConstant());
            assertTrue(m.createExpression(LSOperator.List, m.createConstant(4L)).isCollection());
            assertTrue(m.createExpression(LSOperator.Array, x, b).isArray());
            assertTrue(m.createExpression(LSOperator.LambdaFunction, m.createExpression(LSOperator.Argument)).isFunction());
            assertTrue(m.createExpression(LSOperator.Sqrt, x).isDouble());
            assertTrue(m.createExpression(LSOperator.Leq, x, b).isBool());
            // The decisions are x, b and the List built above, in creation order.
            assertEquals(3, m.getNbDecisions());
            assertEquals(x, m.getDecision(0));
            assertEquals("#4 = Sum(x, x, #5)", sum.toString());
            assertTrue(m.toString().contains("x = Int(#0, #1)"));
            assertTrue(m.getNbOperands() >= 6);
        }
    }

    @Test
    void constraintsAndObjectivesAreAddedReadAndRemoved() {
        try (IxteDex ls = new IxteDex()) {
            LSModel m = ls.getModel();
            LSExpression a = m.createExpression(LSOperator.Bool);
            LSExpression c1 = m.createExpression(LSOperator.Not, a);
            LSExpression c2 = m.createExpression(LSOperator.Or, a, c1);
            m.addConstraint(c1);
            m.addConstraint(c2);
            m.addObjective(a, LSObjectiveDirection.Maximize);
            assertTrue(c1.isConstraint() && a.isObjective() && !a.isConstraint());
            assertEquals(LSObjectiveDirection.Maximize, m.getObjectiveDirection(0));
            assertEquals(a, m.getObjective(0));
            // Removing by position shifts later constraints down, so c2 moves to index 0; once c2
            // is removed, removing it again fails.
            m.removeConstraint(0);
            assertEquals(c2, m.getConstraint(0));
            m.removeConstraint(c2);
            assertEquals(0, m.getNbConstraints());
            assertApiError(() -> m.removeConstraint(c2));
            m.removeObjective(0);
            assertEquals(0, m.getNbObjectives());
            // With nothing else left, the text ends with c2, printed through the indices of a and
            // c1.
            assertTrue(m.toString().endsWith("#2 = Or(#0, #1)"));

            m.close();
            assertTrue(m.isClosed());
            assertEquals(LSState.Stopped, ls.getState());
            m.open();
            assertEquals(LSState.Modeling, ls.getState());
        }
    }

    @Test
    void misuseIsAnApiError() {
        try (IxteDex ls = new IxteDex(); IxteDex other = new IxteDex()) {
            LSModel m = ls.getModel();
            LSExpression x = m.createExpression(LSOperator.Bool);
            LSExpression y = other.getModel().createExpression(LSOperator.Bool);
            assertApiError(() -> x.addOperand(y));
            assertApiError(() -> m.createExpression(LSOperator.Not, y));
            x.setName("x");
            assertApiError(() -> m.createExpression(LSOperator.Bool).setName("x"));
            assertApiError(() -> m.getExpression("nothing"));
            assertApiError(() -> m.getExpression(99));
            // The test expects a Sum of two bools to be refused as a constraint.
            assertApiError(() -> m.addConstraint(m.createExpression(LSOperator.Sum, x, x)));
            // Once the model is closed, every model-changing call fails, renaming and adding
            // operands included.
            m.close();
            assertApiError(() -> m.createExpression(LSOperator.Bool));
            assertApiError(() -> m.addConstraint(x));
            assertApiError(() -> x.addOperand(1L));
            assertApiError(() -> x.setName("z"));
        }
    }
}
