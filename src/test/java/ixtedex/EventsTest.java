/*
 * Tests solve events on one int decision x in 0..1000, maximized as objective 0 and minimized as
 * objective 1. The constructor closes the model and sets a limit of 100 iterations. The tests
 * cover log output to a writer and a file, callback order and removal, stopping from a callback,
 * and phases that share the iteration budget.
 */
package ixtedex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventsTest {

    final IxteDex ls = new IxteDex();
    final LSModel m = ls.getModel();
    final LSExpression x = m.createExpression(LSOperator.Int, m.createConstant(0L), m.createConstant(1000L));

    EventsTest() {
        m.addObjective(x, LSObjectiveDirection.Maximize);
        m.addObjective(x, LSObjectiveDirection.Minimize);
        m.close();
        ls.getParam().setIterationLimit(100);
    }

    @Test
    void logGoesToTheWriterAndTheFile(@TempDir Path dir) throws Exception {
        StringWriter out = new StringWriter();
        ls.getParam().setLogWriter(out);
        ls.getParam().setLogFile(dir.resolve("solve.log").toString());
        ls.solve();
        String[] lines = out.toString().split("\n");
        // With the writer set, one solve writes three lines: one naming 1 decisions, one with 100
        // iterations, and the status line.
        assertEquals(3, lines.length);
        assertTrue(lines[0].contains("1 decisions") && lines[1].contains("100 iterations"));
        assertTrue(lines[2].startsWith("Status: Feasible"));
        assertEquals(out.toString(), Files.readString(dir.resolve("solve.log")));

        ls.getParam().setLogFile("");
        ls.getParam().setVerbosity(0);
        ls.solve();
        ls.getParam().setVerbosity(1);
        ls.getParam().setLogWriter(null);
        ls.solve();
        // Neither the verbosity 0 solve nor the solve with a null writer adds any line, so out
        // still splits into 3.
        assertEquals(3, out.toString().split("\n").length);
    }

    @Test
    void callbacksFollowTheSolveAndCanStopIt() {
        List<String> seen = new ArrayList<>();
        LSCallback record = (solver, type) -> seen.add(type + " " + x.getValue());
        for (LSCallbackType type : LSCallbackType.values()) {
            ls.addCallback(type, record);
        }
        // Ticks every 40 iterations within a limit of 100 give exactly two IterationTicked events,
        // before Display and PhaseEnded.
        ls.getParam().setIterationBetweenTicks(40);
        ls.solve();
        // x is read inside the callback, so each entry records the value x had at that event.
        assertEquals("PhaseStarted 0", seen.get(0));
        assertEquals(List.of("IterationTicked", "IterationTicked", "Display", "PhaseEnded"),
                seen.subList(1, 5).stream().map(s -> s.split(" ")[0]).toList());
        assertEquals("PhaseEnded " + x.getValue(), seen.get(4));

        assertTrue(ls.removeCallback(LSCallbackType.IterationTicked, record));
        assertFalse(ls.removeCallback(LSCallbackType.IterationTicked, record));
        // A new lambda is a different object from any registered callback, so nothing matches and
        // false comes back.
        assertFalse(ls.removeCallback(LSCallbackType.Display, (solver, type) -> { }));
        seen.clear();
        ls.getParam().setIterationLimit(Long.MAX_VALUE);
        ls.getParam().setTimeBetweenTicks(1);
        // With no iteration limit, only this callback ends the solve, by calling stop on a time
        // tick; the iteration count check below shows that it did.
        ls.addCallback(LSCallbackType.TimeTicked, (solver, type) -> solver.stop());
        ls.solve();
        assertTrue(seen.contains("TimeTicked " + x.getValue()) && !seen.toString().contains("IterationTicked"));
        assertTrue(ls.getStatistics().getNbIterations() < 1000000);
    }

    @Test
    void phasesRunInTurnWithTheirOwnLimitsAndObjective() {
        LSPhase first = ls.createPhase();
        assertEquals(1, first.getOptimizedObjective());
        first.setOptimizedObjective(0);
        first.setIterationLimit(30);
        LSPhase second = ls.createPhase();
        second.setIterationLimit(500);
        assertEquals(2, ls.getNbPhases());
        assertTrue(ls.getPhase(1).toString().contains("iterationLimit = 500"));
        x.setValue(500);
        ls.solve();
        assertEquals(30, first.getStatistics().getNbIterations());
        // The second phase is allowed 500 but gets only 70, since the solver-wide limit of 100 is
        // shared: 30 + 70 = 100.
        assertEquals(70, ls.getPhase(1).getStatistics().getNbIterations());
        assertEquals(100, ls.getStatistics().getNbIterations());
        assertTrue(x.getValue() > 500);
    }
}
