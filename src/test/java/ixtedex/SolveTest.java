/*
 * Runs the search on small models and checks the values, statuses, bounds, statistics, limits and
 * determinism it must give. JUnit makes a new instance for each test method, so the fields give
 * every test a fresh solver; c, e and intVar only shorten model building.
 */
package ixtedex;

import static ixtedex.LSOperator.*;
import static ixtedex.ModelTest.assertApiError;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SolveTest {

    final IxteDex ls = new IxteDex();
    final LSModel m = ls.getModel();

    /**
     * Whole numbers become integer constants and others become doubles: c(12) is an int and c(4.5)
     * a double.
     */
    LSExpression c(double v) {
        return v == Math.rint(v) ? m.createConstant((long) v) : m.createConstant(v);
    }

    LSExpression e(LSOperator op, LSExpression... operands) {
        return m.createExpression(op, operands);
    }

    LSExpression intVar(long lb, long ub) {
        return e(Int, c(lb), c(ub));
    }

    @Test
    void solveFindsTheBestSolution() {
        LSExpression x = intVar(0, 10), y = intVar(0, 10);
        LSExpression sum = e(Sum, x, y);
        m.addConstraint(e(Leq, sum, c(12)));
        m.addConstraint(e(Geq, x, c(5)));
        m.addObjective(sum, LSObjectiveDirection.Maximize);
        // Solving needs a closed model.
        assertApiError(ls::solve);
        m.close();
        ls.getParam().setIterationLimit(2000);
        ls.solve();
        assertEquals(12, sum.getIntValue());
        assertTrue(x.getDoubleValue() >= 5);
        assertFalse(m.getConstraint(0).isViolated());
        assertEquals(LSSolutionStatus.Feasible, ls.getSolution().getStatus());
        // The bound 20 is 10 + 10, the upper bounds of x and y, without the Leq constraint. Since
        // 12 < 20, the status stays Feasible.
        assertEquals(20, ls.getSolution().getIntObjectiveBound(0));
        LSStatistics st = ls.getStatistics();
        assertEquals(2000, st.getNbIterations());
        // Each move is either accepted or rejected, so the counts and the percentages add up.
        assertEquals(st.getNbMoves(), st.getNbAcceptedMoves() + st.getNbRejectedMoves());
        assertEquals(100.0, st.getPercentAcceptedMoves() + st.getPercentRejectedMoves(), 1e-9);
        assertTrue(st.toString().contains("nbIterations = 2000"));

        // st, fetched earlier, shows this run's 10 iterations, so statistics reset on each solve.
        // The objective staying at 12 shows that the run starts from the current solution.
        ls.getParam().setIterationLimit(10);
        ls.solve();
        assertEquals(10, st.getNbIterations());
        assertEquals(12, m.getObjective(0).getValue());
    }

    @Test
    void sameSeedSameResultAndLimitsEndTheSearch() {
        LSExpression f = e(Float, c(0), c(100));
        LSExpression d = e(Dist, f, c(37.5));
        m.addObjective(d, LSObjectiveDirection.Minimize);
        m.close();
        ls.getParam().setIterationLimit(300);
        ls.solve();
        double first = d.getDoubleValue();
        // After clear, f is back at its lower bound 0, so the distance is 37.5.
        ls.getSolution().clear();
        assertEquals(37.5, d.getDoubleValue());
        // The same seed and the same start give exactly the same result.
        ls.solve();
        assertEquals(first, d.getDoubleValue());

        ls.getParam().setObjectiveThreshold(0, 20.0);
        ls.getSolution().clear();
        ls.solve();
        assertTrue(d.getDoubleValue() <= 20 && ls.getStatistics().getNbIterations() < 300);

        // A distance never falls below 0, so a threshold of -1 is never reached. Only the 1 s time
        // limit ends the run, and it is checked to within 0.5 s.
        ls.getParam().setObjectiveThreshold(0, -1.0);
        ls.getParam().setIterationLimit(Long.MAX_VALUE);
        ls.getParam().setTimeLimit(1);
        long start = System.nanoTime();
        ls.solve();
        assertEquals(1, (System.nanoTime() - start) / 1e9, 0.5);
    }

    @Test
    void initialSolutionIsSetOnDecisionsOnly() {
        LSExpression b = e(Bool), x = intVar(2, 8), f = e(Float, c(0), c(1));
        LSExpression s = e(Sum, b, x, f);
        m.close();
        // Right after close, decisions sit at their lower bounds, b = 0, x = 2 and f = 0, giving
        // 2. After setting 1, 5 and 0.25, the sum is 6.25.
        assertEquals(2.0, s.getDoubleValue());
        b.setValue(1);
        x.setIntValue(5);
        f.setDoubleValue(0.25);
        assertEquals(6.25, s.getDoubleValue());
        // Only decisions take values; s is computed from them.
        assertApiError(() -> s.setValue(3));
        ls.getSolution().clear();
        assertEquals(2, s.getValue());
    }

    @Test
    void arrayAndCollectionValues() {
        LSExpression list = e(List, c(5)), set = e(Set, c(3));
        LSExpression arr = e(Array, e(Array, c(1), c(2)), e(Array, c(3), c(4))), dbl = e(Array, c(4.5));
        // The expected sum 10 is 0 + 1 + 2 + 3 + 4: five items, each value below 5 taken once. The
        // other constraint puts 4 first. With no objective, a feasible solution is Optimal.
        m.addConstraint(e(Eq, e(Count, list), c(5)));
        m.addConstraint(e(Eq, e(At, list, c(0)), c(4)));
        m.close();
        LSArray a = arr.getArrayValue();
        assertEquals("{{1, 2}, {3, 4}}", a.toString());
        assertTrue(a.isArray(0) && a.getArrayValue(0).isInt(1));
        assertEquals(4, a.getArrayValue(1).getIntValue(1));
        assertEquals(4.5, dbl.getArrayValue().getDoubleValue(0));
        assertApiError(arr::getCollectionValue);

        // The operand 3 allows values 0 to 2, so adding 3 or a second 2 fails; items print in
        // insertion order.
        LSCollection s = set.getCollectionValue();
        s.add(2);
        s.add(0);
        assertEquals("{2, 0}", s.toString());
        assertTrue(s.contains(2) && !s.contains(1));
        assertApiError(() -> s.add(2));
        assertApiError(() -> s.add(3));
        s.clear();
        assertEquals(0, s.count());

        ls.solve();
        LSCollection l = list.getCollectionValue();
        long[] values = new long[5];
        l.copyTo(values);
        assertEquals(4, l.get(0));
        assertEquals(10, java.util.Arrays.stream(values).sum());
        assertEquals(LSSolutionStatus.Optimal, ls.getSolution().getStatus());
    }

    @Test
    void operatorValuesAndUndefinedCases() {
        // Equal bounds fix x = 3, y = -2 and z = 0. Div(x, y) is -1 because integer division
        // truncates -1.5 toward zero, while a double operand gives 1.5. Xor is 0 because two of
        // its operands are nonzero.
        LSExpression x = intVar(3, 3), y = intVar(-2, -2), z = intVar(0, 0);
        LSExpression[] xs = {e(Array, c(0), c(10)), e(Array, c(0), c(100))};
        // Piecewise interpolates 2.5 between (0, 0) and (10, 100) to 25, and leaves 11, past the
        // last point, undefined. Range(-2, 3) has five items. An undefined operand makes the whole
        // Sum undefined.
        Object[][] cases = {
            {e(Sub, x, y), 5.0}, {e(Prod, x, y, c(2)), -12.0}, {e(Min, x, y, z), -2.0}, {e(Max, x, y), 3.0},
            {e(Abs, y), 2.0}, {e(Dist, y, x), 5.0}, {e(Div, x, y), -1.0}, {e(Div, m.createConstant(3.0), c(2)), 1.5},
            {e(Mod, c(7), x), 1.0}, {e(Pow, x, c(2)), 9.0}, {e(Sqrt, c(16)), 4.0}, {e(Log, c(1)), 0.0},
            {e(Exp, z), 1.0}, {e(Cos, z), 1.0}, {e(Sin, z), 0.0}, {e(Tan, z), 0.0}, {e(Ceil, c(1.2)), 2.0},
            {e(Floor, c(1.8)), 1.0}, {e(Round, c(1.5)), 2.0}, {e(Eq, x, c(3)), 1.0}, {e(Neq, x, c(3)), 0.0},
            {e(Geq, x, y), 1.0}, {e(Leq, x, y), 0.0}, {e(Gt, x, x), 0.0}, {e(Lt, y, x), 1.0}, {e(Not, z), 1.0},
            {e(And, x, z), 0.0}, {e(Or, x, z), 1.0}, {e(Xor, x, y, z), 0.0}, {e(If, z, x, y), -2.0},
            {e(At, e(Array, x, y), c(1)), -2.0}, {e(Scalar, e(Array, x, y), e(Array, c(2), c(3))), 0.0},
            {e(Piecewise, xs[0], xs[1], c(2.5)), 25.0}, {e(Count, e(Range, y, x)), 5.0},
            {e(Div, x, z), null}, {e(Mod, x, z), null}, {e(Sqrt, y), null}, {e(Log, z), null},
            {e(At, e(Array, x), c(1)), null}, {e(Piecewise, xs[0], xs[1], c(11)), null},
            {e(Sum, x, e(Div, x, z)), null},
        };
        m.close();
        for (Object[] t : cases) {
            LSExpression ex = (LSExpression) t[0];
            assertEquals(t[1] == null, ex.isUndefined(), ex.toString());
            if (t[1] != null) {
                assertEquals((double) t[1], ex.getDoubleValue(), 1e-12, ex.toString());
            }
        }
    }

    @Test
    void violationGuidesTheSearchAndDecidesTheStatus() {
        LSExpression x = intVar(0, 1000);
        LSExpression eq = e(Eq, x, c(777));
        m.addConstraint(eq);
        m.addObjective(x, LSObjectiveDirection.Minimize);
        m.close();
        // Right after close, x is 0, so the equality is violated.
        assertEquals(LSSolutionStatus.Infeasible, ls.getSolution().getStatus());
        assertTrue(eq.isViolated());
        ls.solve();
        assertEquals(777, x.getValue());
        assertEquals(LSSolutionStatus.Feasible, ls.getSolution().getStatus());
        // The bound 0 is x's lower bound, which 777 does not meet, so the status is Feasible
        // rather than Optimal.
        assertEquals(0, ls.getSolution().getIntObjectiveBound(0));

        m.open();
        m.removeObjective(0);
        m.addObjective(eq, LSObjectiveDirection.Maximize);
        m.close();
        // eq at 1 equals its upper bound, so the solution is Optimal.
        assertEquals(LSSolutionStatus.Optimal, ls.getSolution().getStatus());
        m.open();
        m.addObjective(e(Sqrt, x), LSObjectiveDirection.Maximize);
        m.close();
        // A square root has no finite upper bound here, so the status falls back to Feasible.
        assertEquals(Double.POSITIVE_INFINITY, ls.getSolution().getDoubleObjectiveBound(1));
        assertEquals(LSSolutionStatus.Feasible, ls.getSolution().getStatus());
        m.open();
        m.addConstraint(e(Gt, c(1), c(2)));
        m.close();
        // 1 > 2 involves no decision and is false, so no solution can meet it.
        assertEquals(LSSolutionStatus.Inconsistent, ls.getSolution().getStatus());
    }
}
