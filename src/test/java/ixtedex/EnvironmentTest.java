/*
 * Tests inconsistency analysis and saving and loading the environment, on a fresh solver with two
 * int decisions x and y in 0..9. One test checks which constraints form the conflict and that
 * removing one of them clears it. The other saves, reloads and compares the model, then checks the
 * File, Parsing and Api failures.
 */
package ixtedex;

import static ixtedex.LSOperator.*;
import static ixtedex.ModelTest.assertApiError;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvironmentTest {

    final IxteDex ls = new IxteDex();
    final LSModel m = ls.getModel();
    /**
     * Int with constants 0 and 9 makes x an integer decision in 0..9; JUnit builds these fields
     * again for each test.
     */
    final LSExpression x = m.createExpression(Int, m.createConstant(0L), m.createConstant(9L));
    final LSExpression y = m.createExpression(Int, m.createConstant(0L), m.createConstant(9L));

    @Test
    void inconsistencyKeepsTheConstraintsThatCannotHoldTogether() {
        LSExpression low = m.createExpression(Geq, x, m.createConstant(3L));
        LSExpression high = m.createExpression(Leq, x, m.createConstant(1L));
        m.addConstraint(low);
        m.addConstraint(high);
        // y <= 5 can hold on its own, so it must not appear among the causes; only x >= 3 and x <=
        // 1 conflict.
        m.addConstraint(m.createExpression(Leq, y, m.createConstant(5L)));
        m.close();
        ls.getParam().setIterationLimit(1000);
        LSInconsistency iis = ls.computeInconsistency();
        assertEquals(2, iis.getNbCauses());
        assertEquals(low, iis.getCause(0));
        assertEquals(high, iis.getCause(1));
        assertEquals(low + "\n" + high, iis.toString());

        m.open();
        m.removeConstraint(high);
        m.close();
        assertEquals(0, ls.computeInconsistency().getNbCauses());
    }

    @Test
    void environmentIsSavedAndLoadedBack(@TempDir Path dir) throws Exception {
        String file = dir.resolve("env.txt").toString();
        // With the 0.5 constant, sum <= 11 allows x + y up to 10, so the best product x*y is 5*5 =
        // 25.
        LSExpression sum = m.createExpression(Sum, x, y, m.createConstant(0.5));
        sum.setName("total sum");
        m.addConstraint(m.createExpression(Leq, sum, m.createConstant(11L)));
        m.addObjective(m.createExpression(Prod, x, y), LSObjectiveDirection.Maximize);
        ls.getParam().setSeed(5);
        ls.getParam().setIterationLimit(500);
        // Saved before close and solve, so the file holds the model and the parameters, including
        // seed 5 and limit 500.
        ls.saveEnvironment(file);
        m.close();
        ls.solve();

        try (IxteDex copy = new IxteDex()) {
            copy.loadEnvironment(file);
            assertEquals(m.toString(), copy.getModel().toString());
            assertEquals(ls.getParam().toString(), copy.getParam().toString());
            copy.getModel().close();
            copy.solve();
            // Both runs have the same model, seed and iteration limit, so both solves are expected
            // to reach the same objective value.
            assertEquals(m.getObjective(0).getValue(), copy.getModel().getObjective(0).getValue());
        }

        LSException missing = assertThrows(LSException.class, () -> new IxteDex().loadEnvironment(dir.resolve("none").toString()));
        assertEquals(LSErrorCode.File, missing.getErrorCode());
        Files.writeString(Path.of(file), "param seed 1\nexpr Nothing 0\n");
        LSException damaged = assertThrows(LSException.class, () -> new IxteDex().loadEnvironment(file));
        assertEquals(LSErrorCode.Parsing, damaged.getErrorCode());
        assertTrue(damaged.getMessage().contains(file) && damaged.getMessage().contains("line 2"));

        m.open();
        m.createDoubleExternalFunction(args -> 0);
        assertApiError(() -> ls.saveEnvironment(file));
    }
}
