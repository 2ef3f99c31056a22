/*
 * Tests lambda, external and black-box functions on a fresh model per test; e and c shorten the
 * creation of expressions and int constants. Values are checked both after close, from the
 * starting solution, and after solve.
 */
package ixtedex;

import static ixtedex.LSOperator.*;
import static ixtedex.ModelTest.assertApiError;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class FunctionsTest {

    final IxteDex ls = new IxteDex();
    final LSModel m = ls.getModel();

    LSExpression e(LSOperator op, LSExpression... operands) {
        return m.createExpression(op, operands);
    }

    LSExpression c(long v) {
        return m.createConstant(v);
    }

    @Test
    void lambdaFunctionsOverListsArraysAndRanges() {
        LSExpression list = e(List, c(5));
        LSExpression i = e(Argument);
        LSExpression square = e(LambdaFunction, i, e(Prod, i, i));
        LSExpression total = e(Sum, list, square);
        // Range 1 to 4 covers 1, 2 and 3, as the array of squares {1, 4, 9} shows.
        LSExpression range = e(Range, c(1), c(4));
        LSExpression[] forms = {e(Call, square, c(7)), e(Prod, range, square), e(Min, range, square),
            e(Max, e(Array, c(2), c(5)), square), e(And, range, square), e(Or, list, square), e(Array, range, square)};
        m.addObjective(total, LSObjectiveDirection.Maximize);
        m.close();
        // Before solve: square(7) = 49, the product over the range is 1*4*9 = 36, the minimum is
        // 1, the max of the squares of 2 and 5 is 25, And is 1 since every square is nonzero, and
        // Or over the list is 0 since no element yet gives a nonzero square.
        assertEquals("[49, 36, 1, 25, 1, 0]", java.util.Arrays.stream(forms, 0, 6).map(LSExpression::getValue).toList().toString());
        assertEquals("{1, 4, 9}", forms[6].getArrayValue().toString());
        ls.solve();
        // The list holds all of 0..4 at the end, so the sum of squares is 0+1+4+9+16 = 30.
        assertEquals(30, total.getValue());
        assertEquals(5, list.getCollectionValue().count());
        assertEquals(1, forms[5].getValue());
    }

    @Test
    void externalFunctionsAreCalledWithTheirArguments() {
        List<String> seen = new ArrayList<>();
        LSExpression f = m.createDoubleExternalFunction(args -> Math.pow(args.getDoubleValue(0) - 3.5, 2));
        LSExpression g = m.createIntExternalFunction(args -> {
            long[] values = new long[args.count()];
            args.copyTo(values);
            seen.add(args.isBool(0) + " " + args.isInt(1) + " " + args.isDouble(1) + " " + values[1]);
            // Before solve the Bool argument is 0, so gx = 0 + 4 = 4, and the recorded flags read
            // bool, int, not double, 4.
            return values[0] + values[1];
        });
        LSExpression x = e(Float, c(0), c(10));
        LSExpression fx = e(Call, f, x);
        LSExpression gx = e(Call, g, e(Bool), c(4));
        LSExpression nan = e(Call, m.createDoubleExternalFunction(args -> Double.NaN));
        m.addObjective(fx, LSObjectiveDirection.Minimize);
        f.getExternalContext().setLowerBound(0.0);
        g.getExternalContext().setIntUpperBound(100);
        // Setting a double bound and reading nanable are checked with assertApiError on the int
        // function g, as is asking f for a black-box context.
        assertApiError(() -> g.getExternalContext().setLowerBound(0.0));
        assertApiError(() -> g.getExternalContext().isNanable());
        assertApiError(f::getBlackBoxContext);
        m.close();
        assertEquals(4, gx.getValue());
        assertEquals("[true true false 4]", seen.toString());
        assertEquals(100, g.getExternalContext().getIntUpperBound());
        // The NaN result leaves the call undefined until its function is marked nanable; after
        // that the value reads as NaN.
        assertTrue(nan.isUndefined());
        ls.solve();
        assertEquals(3.5, x.getDoubleValue(), 0.5);
        assertEquals(0.0, ls.getSolution().getDoubleObjectiveBound(0));

        m.open();
        nan.getOperand(0).getExternalContext().setNanable(true);
        m.close();
        assertFalse(nan.isUndefined());
        assertTrue(Double.isNaN(nan.getDoubleValue()));
    }

    @Test
    void blackBoxFunctionsStopAtTheirEvaluationLimit() {
        int[] calls = {0};
        LSExpression f = m.createDoubleBlackBoxFunction(args -> {
            calls[0]++;
            return Math.abs(args.getIntValue(0) - 42);
        });
        LSExpression x = e(Int, c(0), c(100));
        m.addObjective(e(Call, f, x), LSObjectiveDirection.Minimize);
        LSBlackBoxContext context = f.getBlackBoxContext();
        context.setDoubleUpperBound(100.0);
        assertApiError(() -> context.setEvaluationLimit(20));
        assertApiError(f::getExternalContext);
        m.close();
        context.setEvaluationLimit(20);
        assertEquals(100.0, context.getDoubleUpperBound());
        // The counter is reset just before solve so that only solve's evaluations are counted
        // against the limit of 20.
        calls[0] = 0;
        ls.solve();
        assertEquals(20, calls[0]);
        assertEquals(19, ls.getStatistics().getNbIterations());
    }
}
