package ixtedex;

import static ixtedex.LSOperator.*;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Stand-in for the native optimizer engine ixtedex100, which cannot be had. The JNI shim
 * ixtedex100.c beside this folder forwards each EntryPoint native to the static method of the same
 * name and signature here. It builds, evaluates and searches the model it is given in plain Java:
 * a seeded local search of one random decision change a move, kept when no worse.
 */
final class NativeStandIn {

    static final int MODELING = 0, RUNNING = 1, STOPPED = 2;
    static final double INF = Double.POSITIVE_INFINITY;
    static final Object NONE = new Object();
    static final Set<LSOperator> DECISIONS = EnumSet.of(Bool, Int, Float, List, Set);
    static final Set<LSOperator> FUNCTIONS = EnumSet.of(LambdaFunction, ExternalFunction, BlackBoxFunction);
    static final Set<LSOperator> FORMS = EnumSet.of(Sum, Prod, Min, Max, And, Or, Array);
    static final String[] MOVES = {"nbAcceptedMoves", "nbImprovingMoves", "nbRejectedMoves", "nbInfeasibleMoves"};

    /** Engine objects by handle; 0 is never a handle, 1 to 7 are the fixed handlers. */
    static final Map<Long, Object> table = new HashMap<>();
    static long next = 16;

    record Hook(IxteDex ls, Object type, Object fn) {}

    /** A value read through the buffer calls: t its type, ts the types of its items if they differ. */
    record Buf(Object v, int t, int[] ts) {}

    static final class Expr {
        LSOperator op;
        Object c;
        String name;
        Hook fn;
        Map<String, Object> attrs;
        long attrsPtr;
        int evals;
        final List<Integer> args = new ArrayList<>();
    }

    static final class Phase {
        final Map<String, Object> params = new LinkedHashMap<>(), stats = new LinkedHashMap<>();
        long paramsPtr, statsPtr;
    }

    static final class Solver {
        int state, logLevel, nbObj;
        boolean stop;
        long paramsPtr, statsPtr, solutionPtr, logHook;
        final List<Expr> exprs = new ArrayList<>();
        final List<Integer> decisions = new ArrayList<>(), constraints = new ArrayList<>();
        final List<Integer> objectives = new ArrayList<>(), dirs = new ArrayList<>();
        final Map<Integer, Double> thresholds = new HashMap<>();
        final Map<String, Object> params = new LinkedHashMap<>(), stats = new LinkedHashMap<>();
        final List<Long> phases = new ArrayList<>();
        final List<long[]> callbacks = new ArrayList<>();
        List<Integer> iis = new ArrayList<>(), active;
        /** Decision values by expression, and the values evaluated from them. */
        Object[] dec = new Object[0], val;
    }

    /** The method of this class that the shim calls for the EntryPoint native of that name. */
    static Method method(String name) throws NoSuchMethodException {
        for (Method m : EntryPoint.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                return NativeStandIn.class.getDeclaredMethod(name, m.getParameterTypes());
            }
        }
        throw new NoSuchMethodException(name);
    }

    static long put(Object o) {
        table.put(next, o);
        return next++;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long handle) {
        return (T) table.get(handle);
    }

    static Solver sv(long handle) {
        return (Solver) table.get(handle);
    }

    static LSException err(String explanation) {
        return new LSException(LSErrorCode.Api.ordinal(), "ixtedex100", "NativeStandIn", explanation, -1);
    }

    static boolean check(boolean ok, String explanation) {
        if (!ok) {
            throw err(explanation);
        }
        return true;
    }

    static <T> T at(List<T> list, int i) {
        check(i >= 0 && i < list.size(), "index out of range: " + i);
        return list.get(i);
    }

    static Expr x(Solver s, int e) {
        return at(s.exprs, e);
    }

    static void fill(Map<String, Object> m, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
    }

    static void resetStats(Map<String, Object> st) {
        fill(st, "runningTime", 0, "nbIterations", 0L, "nbMoves", 0L);
        for (String k : MOVES) {
            fill(st, k, 0L, "percent" + k.substring(2), 0.0);
        }
    }

    // Solver

    static long createSolver() {
        Solver s = new Solver();
        fill(s.params, "seed", 0, "nbThreads", 1, "timeLimit", 0, "iterationLimit", 100000L, "annealingLevel", 1,
                "verbosity", 1, "timeBetweenDisplays", 1, "timeBetweenTicks", 1000, "iterationBetweenTicks", 10000L,
                "logFile", "");
        resetStats(s.stats);
        s.paramsPtr = put(s.params);
        s.statsPtr = put(s.stats);
        s.solutionPtr = put(s);
        return put(s);
    }

    static void deleteSolver(long h) {
        Solver s = sv(h);
        table.keySet().removeAll(java.util.List.of(h, s.paramsPtr, s.statsPtr, s.solutionPtr));
    }

    static int state(long h) {
        return sv(h).state;
    }

    static long params(long h) {
        return sv(h).paramsPtr;
    }

    static long stats(long h) {
        return sv(h).statsPtr;
    }

    static long bestSolution(long h) {
        return sv(h).solutionPtr;
    }

    static String toString(long h) {
        Solver s = sv(h);
        return "IxteDex(" + LSState.values()[s.state] + ", " + s.exprs.size() + " expressions, " + s.decisions.size()
                + " decisions, " + s.constraints.size() + " constraints, " + s.objectives.size() + " objectives)";
    }

    static void modeling(Solver s) {
        check(s.state == MODELING, "the model is closed");
        s.val = null;
    }

    static void close(long h) {
        Solver s = sv(h);
        modeling(s);
        for (int e = 0; e < s.exprs.size(); e++) {
            type(s, e);
        }
        s.state = STOPPED;
    }

    static void open(long h) {
        checkNotRunning(h);
        sv(h).state = MODELING;
    }

    static boolean isClosed(long h) {
        return sv(h).state != MODELING;
    }

    static boolean checkNotRunning(long h) {
        return check(sv(h).state != RUNNING, "the solver is running");
    }

    static boolean checkModeling(long h) {
        return check(sv(h).state == MODELING, "the model is closed");
    }

    static boolean checkStopped(long h) {
        return check(sv(h).state == STOPPED, "the model must be closed and the solver stopped");
    }

    static boolean checkExprIndex(long h, int e) {
        return x(sv(h), e) != null;
    }

    static boolean checkExprType(long h, int e, int type) {
        return check(exprType(h, e) == type, "wrong expression type");
    }

    static boolean checkExprSubType(long h, int e, int subType) {
        return check((type(sv(h), e) >> 8 & 255) == subType, "wrong expression subtype");
    }

    static boolean checkOperator(long h, int e, int operator) {
        return check(x(sv(h), e).op.ordinal() == operator, "wrong operator");
    }

    // Hooks and handlers

    static void setExceptionCallback(long handler, long hook) {
    }

    static long exceptionHandler() {
        return 1;
    }

    static long callbackHandler() {
        return 2;
    }

    static long intExternalFunctionHandler() {
        return 3;
    }

    static long doubleExternalFunctionHandler() {
        return 4;
    }

    static long doubleBlackBoxFunctionHandler() {
        return 6;
    }

    static long logWriterHandler() {
        return 7;
    }

    static long createExceptionHook() {
        return put(new Hook(null, null, null));
    }

    static long createCallbackHook(IxteDex ls, LSCallbackType type, LSCallback callback) {
        return put(new Hook(ls, type, callback));
    }

    static long createIntExternalFunctionHook(IxteDex ls, LSIntExternalFunction f) {
        return put(new Hook(ls, null, f));
    }

    static long createDoubleExternalFunctionHook(IxteDex ls, LSDoubleExternalFunction f) {
        return put(new Hook(ls, null, f));
    }

    static long createDoubleBlackBoxFunctionHook(IxteDex ls, LSDoubleBlackBoxFunction f) {
        return put(new Hook(ls, null, f));
    }

    static long createLogWriterHook(IxteDex ls, Writer writer) {
        return put(new Hook(ls, null, writer));
    }

    static void deleteHook(long hook) {
        table.remove(hook);
    }

    static void addCallback(long h, int type, long handler, long hook) {
        sv(h).callbacks.add(new long[] {type, hook});
    }

    static boolean removeCallback(long h, int type, long handler, long hook) {
        return sv(h).callbacks.removeIf(c -> c[0] == type && c[1] == hook);
    }

    static void fire(Solver s, LSCallbackType type) {
        for (long[] c : java.util.List.copyOf(s.callbacks)) {
            if (c[0] == type.ordinal()) {
                Hook k = get(c[1]);
                ((LSCallback) k.fn()).callback(k.ls(), type);
            }
        }
    }

    static void setLogWriter(long h, long handler, long hook, int logLevel) {
        sv(h).logHook = hook;
        sv(h).logLevel = logLevel;
    }

    static void log(Solver s, String line) throws IOException {
        if ((Integer) s.params.get("verbosity") < 1) {
            return;
        }
        if (s.logHook != 0 && s.logLevel != -1) {
            Writer w = (Writer) ((Hook) get(s.logHook)).fn();
            w.write(line + "\n");
            w.flush();
        }
        String file = (String) s.params.get("logFile");
        if (!file.isEmpty()) {
            Files.writeString(Path.of(file), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    // Attributes

    static Object attr(long a, String name) {
        Object v = ((Map<?, ?>) get(a)).get(name);
        check(v != null, "unknown attribute " + name);
        return v;
    }

    static void attrSet(long a, String name, Object value) {
        Map<String, Object> m = get(a);
        m.put(name, value);
    }

    static boolean attrsIsDefined(long a, String name) {
        return ((Map<?, ?>) get(a)).containsKey(name);
    }

    static boolean attrsGetBool(long a, String name) {
        return (Boolean) attr(a, name);
    }

    static int attrsGetInt(long a, String name) {
        return ((Number) attr(a, name)).intValue();
    }

    static long attrsGetLong(long a, String name) {
        return ((Number) attr(a, name)).longValue();
    }

    static double attrsGetDouble(long a, String name) {
        return ((Number) attr(a, name)).doubleValue();
    }

    static String attrsGetString(long a, String name) {
        return (String) attr(a, name);
    }

    static void attrsSetBool(long a, String name, boolean value) {
        attrSet(a, name, value);
    }

    static void attrsSetInt(long a, String name, int value) {
        attrSet(a, name, value);
    }

    static void attrsSetLong(long a, String name, long value) {
        attrSet(a, name, value);
    }

    static void attrsSetDouble(long a, String name, double value) {
        attrSet(a, name, value);
    }

    static void attrsSetString(long a, String name, String value) {
        attrSet(a, name, value);
    }

    static String attrsToString(long a) {
        Map<String, Object> m = get(a);
        return m.entrySet().stream().map(e -> e.getKey() + " = " + e.getValue()).collect(Collectors.joining("\n"));
    }

    static long intObjectiveThreshold(long h, int o) {
        return (long) doubleObjectiveThreshold(h, o);
    }

    static double doubleObjectiveThreshold(long h, int o) {
        Solver s = sv(h);
        return s.thresholds.getOrDefault(o, at(s.dirs, o) == 0 ? -INF : INF);
    }

    static void setIntObjectiveThreshold(long h, int o, long threshold) {
        setDoubleObjectiveThreshold(h, o, threshold);
    }

    static void setDoubleObjectiveThreshold(long h, int o, double threshold) {
        Solver s = sv(h);
        at(s.objectives, o);
        s.thresholds.put(o, threshold);
    }

    // Model

    static int create(long h, int operator, int... operands) {
        Solver s = sv(h);
        modeling(s);
        Expr x = new Expr();
        x.op = LSOperator.values()[operator];
        for (int o : operands) {
            x(s, o);
            x.args.add(o);
        }
        s.exprs.add(x);
        if (DECISIONS.contains(x.op)) {
            s.decisions.add(s.exprs.size() - 1);
        }
        return s.exprs.size() - 1;
    }

    static int createExpression(long h, int operator) {
        return create(h, operator);
    }

    static int createExpression1(long h, int operator, int e1) {
        return create(h, operator, e1);
    }

    static int createExpression2(long h, int operator, int e1, int e2) {
        return create(h, operator, e1, e2);
    }

    static int createExpression3(long h, int operator, int e1, int e2, int e3) {
        return create(h, operator, e1, e2, e3);
    }

    static int createExpressionN(long h, int operator, int[] exprs, int count) {
        return create(h, operator, Arrays.copyOf(exprs, count));
    }

    static int createIntConstant(long h, long value) {
        int e = create(h, Const.ordinal());
        sv(h).exprs.get(e).c = value;
        return e;
    }

    static int createDoubleConstant(long h, double value) {
        int e = create(h, Const.ordinal());
        sv(h).exprs.get(e).c = value;
        return e;
    }

    static int function(long h, LSOperator op, long hook) {
        int e = create(h, op.ordinal());
        Expr x = sv(h).exprs.get(e);
        x.fn = get(hook);
        x.attrs = new LinkedHashMap<>();
        fill(x.attrs, "intLowerBound", Long.MIN_VALUE, "intUpperBound", Long.MAX_VALUE, "doubleLowerBound", -INF,
                "doubleUpperBound", INF, "nanable", false, "evaluationLimit", 0);
        return e;
    }

    static int createIntExternalFunction(long h, long handler, long hook) {
        return function(h, ExternalFunction, hook);
    }

    static int createDoubleExternalFunction(long h, long handler, long hook) {
        return function(h, ExternalFunction, hook);
    }

    static int createDoubleBlackBoxFunction(long h, long handler, long hook) {
        return function(h, BlackBoxFunction, hook);
    }

    static int nbExpressions(long h) {
        return sv(h).exprs.size();
    }

    static int nbDecisions(long h) {
        return sv(h).decisions.size();
    }

    static int nbConstraints(long h) {
        return sv(h).constraints.size();
    }

    static int nbObjectives(long h) {
        return sv(h).objectives.size();
    }

    static int nbOperands(long h) {
        return sv(h).exprs.stream().mapToInt(x -> x.args.size()).sum();
    }

    static int decision(long h, int i) {
        return at(sv(h).decisions, i);
    }

    static int constraint(long h, int i) {
        return at(sv(h).constraints, i);
    }

    static int objective(long h, int i) {
        return at(sv(h).objectives, i);
    }

    static int objectiveDirection(long h, int i) {
        return at(sv(h).dirs, i);
    }

    static void addConstraint(long h, int e) {
        Solver s = sv(h);
        modeling(s);
        check(type(s, e) == 1, "a constraint must be boolean");
        s.constraints.add(e);
    }

    static void removeConstraint(long h, int c) {
        Solver s = sv(h);
        modeling(s);
        at(s.constraints, c);
        s.constraints.remove(c);
    }

    static void removeConstraintWithExpr(long h, int e) {
        Solver s = sv(h);
        modeling(s);
        check(s.constraints.remove((Integer) e), "not a constraint: " + e);
    }

    static void addObjective(long h, int e, int dir) {
        Solver s = sv(h);
        modeling(s);
        x(s, e);
        s.objectives.add(e);
        s.dirs.add(dir);
    }

    static void removeObjective(long h, int o) {
        Solver s = sv(h);
        modeling(s);
        at(s.objectives, o);
        s.objectives.remove(o);
        s.dirs.remove(o);
    }

    static int expressionWithName(long h, String name) {
        Solver s = sv(h);
        for (int e = 0; e < s.exprs.size(); e++) {
            if (name.equals(s.exprs.get(e).name)) {
                return e;
            }
        }
        throw err("no expression named " + name);
    }

    static boolean exprIsDecision(long h, int e) {
        return DECISIONS.contains(x(sv(h), e).op);
    }

    static boolean exprIsConstraint(long h, int e) {
        return sv(h).constraints.contains(e);
    }

    static boolean exprIsObjective(long h, int e) {
        return sv(h).objectives.contains(e);
    }

    static int exprOperator(long h, int e) {
        return x(sv(h), e).op.ordinal();
    }

    static int exprType(long h, int e) {
        return type(sv(h), e) & 255;
    }

    static long exprAttrs(long h, int e) {
        Expr x = x(sv(h), e);
        if (x.attrsPtr == 0) {
            x.attrsPtr = put(x.attrs);
        }
        return x.attrsPtr;
    }

    static int exprNbOperands(long h, int e) {
        return x(sv(h), e).args.size();
    }

    static int exprOperand(long h, int e, int i) {
        return at(x(sv(h), e).args, i);
    }

    static void exprSetOperand(long h, int e, int i, int operand) {
        Solver s = sv(h);
        modeling(s);
        x(s, operand);
        List<Integer> a = x(s, e).args;
        at(a, i);
        a.set(i, operand);
    }

    static void exprAddOperand(long h, int e, int operand) {
        Solver s = sv(h);
        modeling(s);
        x(s, operand);
        x(s, e).args.add(operand);
    }

    static String exprName(long h, int e) {
        return x(sv(h), e).name;
    }

    static void exprSetName(long h, int e, String name) {
        Solver s = sv(h);
        modeling(s);
        Expr x = x(s, e);
        check(s.exprs.stream().noneMatch(y -> y != x && name.equals(y.name)), "name already used: " + name);
        x.name = name;
    }

    static String label(Solver s, int e) {
        String n = s.exprs.get(e).name;
        return n != null && !n.isEmpty() ? n : "#" + e;
    }

    static String exprToString(long h, int e) {
        Solver s = sv(h);
        Expr x = x(s, e);
        return label(s, e) + " = " + x.op + "(" + (x.c != null ? x.c
                : x.args.stream().map(a -> label(s, a)).collect(Collectors.joining(", "))) + ")";
    }

    static String modelToString(long h) {
        Solver s = sv(h);
        StringJoiner j = new StringJoiner("\n");
        for (int e = 0; e < s.exprs.size(); e++) {
            j.add(exprToString(h, e));
        }
        s.constraints.forEach(c -> j.add("constraint " + label(s, c)));
        for (int o = 0; o < s.objectives.size(); o++) {
            j.add(LSObjectiveDirection.values()[s.dirs.get(o)].toString().toLowerCase() + " " + label(s, s.objectives.get(o)));
        }
        return j.toString();
    }

    // Types: 1 bool, 2 int, 4 double, 8 array, 16 collection, 32 function; the type of the items
    // of an array or collection, or the result of a function, stands in the bits from 8 up.

    static boolean form(Solver s, Expr x) {
        return FORMS.contains(x.op) && x.args.size() == 2 && FUNCTIONS.contains(s.exprs.get(x.args.get(1)).op);
    }

    static int kind(Solver s, int e, int kind) {
        int t = type(s, e);
        check((t & kind) != 0, "wrong operand kind for " + s.exprs.get(e).op);
        return t;
    }

    static int type(Solver s, int e) {
        Expr x = x(s, e);
        List<Integer> a = x.args;
        switch (x.op) {
            case Bool: case Eq: case Neq: case Geq: case Leq: case Gt: case Lt: case Not: case And: case Or: case Xor:
            case Contains: case Partition: case Disjoint:
                return 1;
            case Int: case Float: case List: case Set:
                check(a.size() == (x.op == Int || x.op == Float ? 2 : 1)
                        && a.stream().allMatch(o -> s.exprs.get(o).op == Const), "a decision takes constant operands");
                return x.op == Int ? 2 : x.op == Float ? 4 : 16 | 2 << 8;
            case Ceil: case Floor: case Round: case Count: case IndexOf: case Argument:
                return 2;
            case Sqrt: case Log: case Exp: case Cos: case Sin: case Tan: case Piecewise:
                return 4;
            case Const:
                return x.c instanceof Double ? 4 : 2;
            case Range:
                return 8 | 2 << 8;
            case LambdaFunction:
                return 32 | type(s, a.get(a.size() - 1)) << 8;
            case ExternalFunction: case BlackBoxFunction:
                return 32 | (x.fn.fn() instanceof LSIntExternalFunction ? 2 : 4) << 8;
            case Call:
                return kind(s, a.get(0), 32) >> 8;
            case At:
                return kind(s, a.get(0), 8 | 16) >> 8;
            case If:
                return Math.max(type(s, a.get(1)), type(s, a.get(2)));
            default:
                int t = 1;
                if (form(s, x)) {
                    kind(s, a.get(0), 8 | 16);
                    t = type(s, a.get(1)) >> 8;
                } else {
                    for (int o : a) {
                        t = Math.max(t, x.op == Array ? type(s, o) : x.op == Scalar ? kind(s, o, 8) >> 8 : kind(s, o, 7));
                    }
                }
                return x.op == Array ? 8 | t << 8 : x.op == And || x.op == Or ? 1 : Math.max(t, 2);
        }
    }

    // Evaluation: a scalar is a Double (bools 0 and 1), an array an Object[], a list or set a
    // List of Doubles, a function its index; null is undefined and spreads upward.

    static Object[] dec(Solver s) {
        if (s.dec.length < s.exprs.size()) {
            s.dec = Arrays.copyOf(s.dec, s.exprs.size());
        }
        for (int d : s.decisions) {
            if (s.dec[d] == null) {
                LSOperator op = s.exprs.get(d).op;
                s.dec[d] = op == List || op == Set ? new ArrayList<Double>() : op == Bool ? 0.0 : cst(s, d, 0);
            }
        }
        return s.dec;
    }

    static double cst(Solver s, int e, int operand) {
        return ((Number) s.exprs.get(s.exprs.get(e).args.get(operand)).c).doubleValue();
    }

    @SuppressWarnings("unchecked")
    static List<Object> items(Object v) {
        return v == null ? java.util.List.of() : v instanceof Object[] a ? Arrays.asList(a) : (List<Object>) v;
    }

    static double num(Object v) {
        return (Double) v;
    }

    static double bool(boolean b) {
        return b ? 1 : 0;
    }

    static Object ev(Solver s, int e, Map<Integer, Object> env) {
        if (s.val == null) {
            dec(s);
            s.val = new Object[s.exprs.size()];
            Arrays.fill(s.val, NONE);
        }
        if (env == null && s.val[e] != NONE) {
            return s.val[e];
        }
        Expr x = s.exprs.get(e);
        List<Integer> a = x.args;
        Object r;
        if (DECISIONS.contains(x.op)) {
            r = s.dec[e];
        } else if (x.op == Const) {
            r = ((Number) x.c).doubleValue();
        } else if (x.op == Argument) {
            r = env == null ? null : env.get(e);
        } else if (FUNCTIONS.contains(x.op)) {
            r = e;
        } else {
            Object[] v;
            if (form(s, x)) {
                List<Object> it = items(ev(s, a.get(0), env));
                int[] t = {type(s, a.get(0)) >> 8};
                v = new Object[it.size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = call(s, a.get(1), new Object[] {it.get(i)}, t, env);
                }
            } else {
                v = new Object[a.size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = ev(s, a.get(i), env);
                }
            }
            r = Arrays.asList(v).contains(null) ? null : op(s, e, v, env);
        }
        if (env == null) {
            s.val[e] = r;
        }
        return r;
    }

    static Object call(Solver s, int f, Object[] args, int[] types, Map<Integer, Object> env) {
        Expr x = s.exprs.get(f);
        if (x.op == LambdaFunction) {
            Map<Integer, Object> m = env == null ? new HashMap<>() : new HashMap<>(env);
            for (int i = 0; i < x.args.size() - 1; i++) {
                m.put(x.args.get(i), args[i]);
            }
            return ev(s, x.args.get(x.args.size() - 1), m);
        }
        long b = put(new Buf(args, 8, types));
        double r;
        try {
            if (x.fn.fn() instanceof LSIntExternalFunction fn) {
                r = x.fn.ls().externalFunctionHook(b, fn);
            } else if (x.fn.fn() instanceof LSDoubleExternalFunction fn) {
                r = x.fn.ls().externalFunctionHook(b, fn);
            } else {
                x.evals++;
                r = x.fn.ls().blackBoxFunctionHook(b, (LSDoubleBlackBoxFunction) x.fn.fn());
            }
        } finally {
            table.remove(b);
        }
        return Double.isNaN(r) && !(Boolean) x.attrs.get("nanable") ? null : r;
    }

    static Object op(Solver s, int e, Object[] v, Map<Integer, Object> env) {
        Expr x = s.exprs.get(e);
        double[] d = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            d[i] = v[i] instanceof Double q ? q : 0;
        }
        double a = d.length > 0 ? d[0] : 0, b = d.length > 1 ? d[1] : 0, r = 0;
        switch (x.op) {
            case Sum: for (double q : d) r += q; return r;
            case Prod: r = 1; for (double q : d) r *= q; return r;
            case Min: return d.length == 0 ? null : Arrays.stream(d).min().getAsDouble();
            case Max: return d.length == 0 ? null : Arrays.stream(d).max().getAsDouble();
            case Sub: return a - b;
            case Abs: return Math.abs(a);
            case Dist: return Math.abs(a - b);
            case Div: return b == 0 ? null : type(s, e) == 2 ? (double) ((long) a / (long) b) : a / b;
            case Mod: return b == 0 ? null : a % b;
            case Pow: return Math.pow(a, b);
            case Sqrt: return a < 0 ? null : Math.sqrt(a);
            case Log: return a <= 0 ? null : Math.log(a);
            case Exp: return Math.exp(a);
            case Cos: return Math.cos(a);
            case Sin: return Math.sin(a);
            case Tan: return Math.tan(a);
            case Ceil: return Math.ceil(a);
            case Floor: return Math.floor(a);
            case Round: return (double) Math.round(a);
            case Eq: return bool(a == b);
            case Neq: return bool(a != b);
            case Geq: return bool(a >= b);
            case Leq: return bool(a <= b);
            case Gt: return bool(a > b);
            case Lt: return bool(a < b);
            case Not: return bool(a == 0);
            case And: return bool(Arrays.stream(d).allMatch(q -> q != 0));
            case Or: return bool(Arrays.stream(d).anyMatch(q -> q != 0));
            case Xor: return bool(Arrays.stream(d).filter(q -> q != 0).count() % 2 == 1);
            case If: return a != 0 ? v[1] : v[2];
            case Array: return v;
            case At: {
                List<Object> l = items(v[0]);
                return b >= 0 && b < l.size() ? l.get((int) b) : null;
            }
            case Scalar: {
                List<Object> l = items(v[0]), m = items(v[1]);
                for (int i = 0; i < Math.min(l.size(), m.size()); i++) r += num(l.get(i)) * num(m.get(i));
                return r;
            }
            case Piecewise: {
                List<Object> xs = items(v[0]), ys = items(v[1]);
                for (int i = 0; i + 1 < xs.size(); i++) {
                    double x0 = num(xs.get(i)), x1 = num(xs.get(i + 1)), y0 = num(ys.get(i));
                    if (d[2] >= x0 && d[2] <= x1) {
                        return x1 == x0 ? y0 : y0 + (d[2] - x0) * (num(ys.get(i + 1)) - y0) / (x1 - x0);
                    }
                }
                return null;
            }
            case Count: return (double) items(v[0]).size();
            case IndexOf: return (double) items(v[0]).indexOf(v[1]);
            case Contains: return bool(items(v[0]).contains(v[1]));
            case Partition: case Disjoint: {
                Set<Object> all = new HashSet<>();
                int n = 0;
                for (Object c : v) {
                    n += items(c).size();
                    all.addAll(items(c));
                }
                return bool(all.size() == n && (x.op == Disjoint || v.length == 0 || n == cst(s, x.args.get(0), 0)));
            }
            case Range: {
                Object[] l = new Object[(int) Math.max(0, b - a)];
                for (int i = 0; i < l.length; i++) l[i] = a + i;
                return l;
            }
            case Call: {
                int[] t = new int[v.length - 1];
                for (int i = 0; i < t.length; i++) t[i] = type(s, x.args.get(i + 1));
                return call(s, (Integer) v[0], Arrays.copyOfRange(v, 1, v.length), t, env);
            }
            default: throw err("cannot evaluate " + x.op);
        }
    }

    /** Bounds by interval arithmetic over the decisions' domains; none for other operators. */
    static double[] bnd(Solver s, int e) {
        Expr x = s.exprs.get(e);
        List<double[]> o = new ArrayList<>();
        if (!form(s, x) && !FUNCTIONS.contains(x.op)) {
            x.args.forEach(a -> o.add(bnd(s, a)));
        }
        double lo = 0, hi = 0;
        switch (x.op) {
            case Const: lo = hi = ((Number) x.c).doubleValue(); break;
            case Bool: case Eq: case Neq: case Geq: case Leq: case Gt: case Lt: case Not: case And: case Or: case Xor:
                hi = 1; break;
            case Int: case Float: return new double[] {cst(s, e, 0), cst(s, e, 1)};
            case Sum: for (double[] q : o) { lo += q[0]; hi += q[1]; } break;
            case Sub: return new double[] {o.get(0)[0] - o.get(1)[1], o.get(0)[1] - o.get(1)[0]};
            case Prod:
                lo = hi = 1;
                for (double[] q : o) {
                    double[] p = {lo * q[0], lo * q[1], hi * q[0], hi * q[1]};
                    lo = INF;
                    hi = -INF;
                    for (double z : p) {
                        lo = Math.min(lo, Double.isNaN(z) ? 0 : z);
                        hi = Math.max(hi, Double.isNaN(z) ? 0 : z);
                    }
                }
                break;
            case Min: case Max:
                lo = hi = x.op == Min ? INF : -INF;
                for (double[] q : o) {
                    lo = x.op == Min ? Math.min(lo, q[0]) : Math.max(lo, q[0]);
                    hi = x.op == Min ? Math.min(hi, q[1]) : Math.max(hi, q[1]);
                }
                break;
            case Abs: {
                double[] q = o.get(0);
                return q[0] >= 0 ? q : q[1] <= 0 ? new double[] {-q[1], -q[0]} : new double[] {0, Math.max(-q[0], q[1])};
            }
            case If: return new double[] {Math.min(o.get(1)[0], o.get(2)[0]), Math.max(o.get(1)[1], o.get(2)[1])};
            case Call: {
                Expr f = s.exprs.get(x.args.get(0));
                if (f.op != LambdaFunction) {
                    String k = f.fn.fn() instanceof LSIntExternalFunction ? "int" : "double";
                    return new double[] {((Number) f.attrs.get(k + "LowerBound")).doubleValue(),
                            ((Number) f.attrs.get(k + "UpperBound")).doubleValue()};
                }
                return new double[] {-INF, INF};
            }
            default: return new double[] {-INF, INF};
        }
        return new double[] {lo, hi};
    }

    // Solutions

    static Object value(long sol, int e) {
        Solver s = get(sol);
        x(s, e);
        return ev(s, e, null);
    }

    static long solutionIntValue(long sol, int e) {
        return value(sol, e) instanceof Double d ? (long) (double) d : 0;
    }

    static double solutionDoubleValue(long sol, int e) {
        return value(sol, e) instanceof Double d ? d : Double.NaN;
    }

    static boolean solutionIsUndefined(long sol, int e) {
        return value(sol, e) == null;
    }

    static boolean solutionIsViolated(long sol, int e) {
        Object v = value(sol, e);
        return ((Solver) get(sol)).constraints.contains(e) && (v == null || num(v) == 0);
    }

    static long solutionBufferValue(long sol, int e) {
        return put(new Buf(value(sol, e), type(get(sol), e), null));
    }

    static Object[] decisionValues(long sol, int e) {
        Solver s = get(sol);
        check(DECISIONS.contains(x(s, e).op), "not a decision: " + e);
        s.val = null;
        return dec(s);
    }

    static void solutionSetIntValue(long sol, int e, long value) {
        decisionValues(sol, e)[e] = (double) value;
    }

    static void solutionSetDoubleValue(long sol, int e, double value) {
        decisionValues(sol, e)[e] = value;
    }

    static void solutionCollectionClear(long sol, int e) {
        items(decisionValues(sol, e)[e]).clear();
    }

    static void solutionCollectionAdd(long sol, int e, long value) {
        List<Object> l = items(decisionValues(sol, e)[e]);
        check(value >= 0 && value < cst(get(sol), e, 0) && !l.contains((double) value), "cannot add " + value);
        l.add((double) value);
    }

    static void solutionClear(long sol) {
        Solver s = get(sol);
        s.dec = new Object[0];
        s.val = null;
    }

    static double objectiveBound(Solver s, int o) {
        return bnd(s, at(s.objectives, o))[s.dirs.get(o) == 0 ? 0 : 1];
    }

    static long solutionIntObjectiveBound(long sol, int o) {
        return (long) objectiveBound(get(sol), o);
    }

    static double solutionDoubleObjectiveBound(long sol, int o) {
        return objectiveBound(get(sol), o);
    }

    static boolean dependsOnDecision(Solver s, int e) {
        Expr x = s.exprs.get(e);
        return DECISIONS.contains(x.op) || x.args.stream().anyMatch(a -> dependsOnDecision(s, a));
    }

    static boolean truth(Object v) {
        return v != null && num(v) != 0;
    }

    static int solutionStatus(long sol) {
        Solver s = get(sol);
        for (int c : s.constraints) {
            if (!dependsOnDecision(s, c) && !truth(ev(s, c, null))) {
                return LSSolutionStatus.Inconsistent.ordinal();
            }
        }
        boolean optimal = true;
        for (int o = 0; o < s.objectives.size(); o++) {
            Object v = ev(s, s.objectives.get(o), null);
            if (v == null) {
                return LSSolutionStatus.Infeasible.ordinal();
            }
            optimal &= num(v) == objectiveBound(s, o);
        }
        return violation(s, s.constraints) > 0 ? LSSolutionStatus.Infeasible.ordinal()
                : (optimal ? LSSolutionStatus.Optimal : LSSolutionStatus.Feasible).ordinal();
    }

    // Buffers

    static Buf buf(long b) {
        return (Buf) table.get(b);
    }

    static int itemType(Buf b, int i) {
        return b.ts() != null ? b.ts()[i] : b.t() >> 8;
    }

    static int bufferCount(long b) {
        return items(buf(b).v()).size();
    }

    static int bufferType(long b, int i) {
        at(items(buf(b).v()), i);
        return itemType(buf(b), i) & 255;
    }

    static long bufferGetInt(long b, int i) {
        return (long) num(at(items(buf(b).v()), i));
    }

    static double bufferGetDouble(long b, int i) {
        return num(at(items(buf(b).v()), i));
    }

    static long bufferGetBuffer(long b, int i) {
        return put(new Buf(at(items(buf(b).v()), i), itemType(buf(b), i), null));
    }

    static boolean bufferContainsInt(long b, long value) {
        return items(buf(b).v()).contains((double) value);
    }

    static void bufferCopyInt(long b, long[] output, int count) {
        List<Object> l = items(buf(b).v());
        for (int i = 0; i < Math.min(count, l.size()); i++) {
            output[i] = (long) num(l.get(i));
        }
    }

    static void bufferCopyDouble(long b, double[] output, int count) {
        List<Object> l = items(buf(b).v());
        for (int i = 0; i < Math.min(count, l.size()); i++) {
            output[i] = num(l.get(i));
        }
    }

    static String show(Object v, int t) {
        if (v == null) {
            return "undefined";
        }
        if (v instanceof Double d) {
            return (t & 255) <= 2 ? Long.toString((long) (double) d) : d.toString();
        }
        return items(v).stream().map(i -> show(i, t >> 8)).collect(Collectors.joining(", ", "{", "}"));
    }

    static String bufferToString(long b) {
        return show(buf(b).v(), buf(b).t());
    }

    // Search

    static double violation(Solver s, List<Integer> constraints) {
        double t = 0;
        for (int c : constraints) {
            Object v = ev(s, c, null);
            Expr x = s.exprs.get(c);
            if (v == null || num(v) == 0) {
                Object a = x.args.isEmpty() ? null : ev(s, x.args.get(0), null);
                Object b = x.args.size() < 2 ? null : ev(s, x.args.get(1), null);
                boolean cmp = x.op.ordinal() >= Eq.ordinal() && x.op.ordinal() <= Lt.ordinal();
                t += cmp && a instanceof Double p && b instanceof Double q ? Math.max(1, Math.abs(p - q)) : 1;
            }
        }
        return t;
    }

    /** Violation first, then each compared objective as a value to minimize. */
    static double[] score(Solver s) {
        double[] r = new double[s.nbObj + 1];
        r[0] = violation(s, s.active);
        for (int o = 0; o < s.nbObj; o++) {
            Object v = ev(s, s.objectives.get(o), null);
            r[o + 1] = v == null || Double.isNaN(num(v)) ? INF : s.dirs.get(o) == 0 ? num(v) : -num(v);
        }
        return r;
    }

    static boolean reached(Solver s, double[] cur) {
        boolean all = cur[0] == 0;
        for (int o = 0; o < s.objectives.size() && all; o++) {
            Double t = s.thresholds.get(o);
            Object v = ev(s, s.objectives.get(o), null);
            all = t != null && v != null && (s.dirs.get(o) == 0 ? num(v) <= t : num(v) >= t);
        }
        return all;
    }

    static Object move(Solver s, int d, Object old, Random r) {
        Expr x = s.exprs.get(d);
        switch (x.op) {
            case Bool: return 1 - num(old);
            case Int: return (double) r.nextLong((long) cst(s, d, 0), (long) cst(s, d, 1) + 1);
            case Float: return cst(s, d, 0) + r.nextDouble() * (cst(s, d, 1) - cst(s, d, 0));
            default:
                List<Object> l = new ArrayList<>(items(old));
                int n = (int) cst(s, d, 0), k = r.nextInt(3);
                if (k == 0 && l.size() < n) {
                    double v;
                    do {
                        v = r.nextInt(n);
                    } while (l.contains(v));
                    l.add(r.nextInt(l.size() + 1), v);
                } else if (k == 1 && !l.isEmpty()) {
                    l.remove(r.nextInt(l.size()));
                } else if (k == 2 && l.size() > 1) {
                    Collections.swap(l, r.nextInt(l.size()), r.nextInt(l.size()));
                }
                return l;
        }
    }

    static void count(Map<String, Object> st, String key) {
        st.put(key, (Long) st.get(key) + 1);
    }

    /** One move: a random decision changes, and is kept when the solution is no worse. */
    @SafeVarargs
    static double[] step(Solver s, Random r, double[] cur, Map<String, Object>... stats) {
        int d = s.decisions.get(r.nextInt(s.decisions.size()));
        // cur came from score(s), which has filled s.dec.
        Object old = s.dec[d];
        Object[] before = s.val;
        s.dec[d] = move(s, d, old, r);
        s.val = null;
        double[] sc = score(s);
        int c = Arrays.compare(sc, cur);
        if (c > 0) {
            s.dec[d] = old;
            s.val = before;
        }
        boolean[] kinds = {c <= 0, c < 0, c > 0, sc[0] > 0};
        for (Map<String, Object> st : stats) {
            count(st, "nbIterations");
            count(st, "nbMoves");
            for (int k = 0; k < MOVES.length; k++) {
                if (kinds[k]) {
                    count(st, MOVES[k]);
                }
            }
        }
        return c <= 0 ? sc : cur;
    }

    static void percent(Map<String, Object> st, long start) {
        st.put("runningTime", (int) ((System.nanoTime() - start) / 1_000_000_000L));
        long moves = (Long) st.get("nbMoves");
        for (String k : MOVES) {
            st.put("percent" + k.substring(2), moves == 0 ? 0.0 : 100.0 * (Long) st.get(k) / moves);
        }
    }

    static String objectives(Solver s) {
        StringJoiner j = new StringJoiner(", ", "{", "}");
        s.objectives.forEach(o -> j.add(show(ev(s, o, null), type(s, o))));
        return j.toString();
    }

    static void display(Solver s, long start) throws IOException {
        percent(s.stats, start);
        log(s, "[" + s.stats.get("runningTime") + " s, " + s.stats.get("nbIterations") + " iterations] violation "
                + violation(s, s.constraints) + ", objectives " + objectives(s));
        fire(s, LSCallbackType.Display);
    }

    static Phase newPhase(Solver s) {
        Phase q = new Phase();
        fill(q.params, "timeLimit", 0, "iterationLimit", Long.MAX_VALUE, "optimizedObjective", s.objectives.size() - 1);
        resetStats(q.stats);
        return q;
    }

    static long addPhase(long h) {
        Phase q = newPhase(sv(h));
        q.paramsPtr = put(q.params);
        q.statsPtr = put(q.stats);
        sv(h).phases.add(put(q));
        return sv(h).phases.get(sv(h).phases.size() - 1);
    }

    static long phase(long h, int i) {
        return at(sv(h).phases, i);
    }

    static int nbPhases(long h) {
        return sv(h).phases.size();
    }

    static long phaseParams(long p) {
        return ((Phase) get(p)).paramsPtr;
    }

    static long phaseStats(long p) {
        return ((Phase) get(p)).statsPtr;
    }

    static String phaseToString(long p) {
        return attrsToString(phaseParams(p));
    }

    static void stop(long h) {
        sv(h).stop = true;
    }

    static void solve(long h) throws IOException {
        Solver s = sv(h);
        checkStopped(h);
        Map<String, Object> p = s.params;
        s.state = RUNNING;
        s.stop = false;
        s.exprs.forEach(x -> x.evals = 0);
        resetStats(s.stats);
        long start = System.nanoTime(), limit = (Long) p.get("iterationLimit");
        int timeLimit = (Integer) p.get("timeLimit");
        Random r = new Random((Integer) p.get("seed"));
        List<Expr> boxes = s.exprs.stream().filter(x -> x.op == BlackBoxFunction).toList();
        List<Phase> phases = new ArrayList<>();
        s.phases.forEach(q -> phases.add(get(q)));
        if (phases.isEmpty()) {
            phases.add(newPhase(s));
        }
        try {
            log(s, "Model: " + s.exprs.size() + " expressions, " + s.decisions.size() + " decisions, "
                    + s.constraints.size() + " constraints, " + s.objectives.size() + " objectives; limits: "
                    + timeLimit + " s, " + limit + " iterations");
            for (Phase q : phases) {
                fire(s, LSCallbackType.PhaseStarted);
                resetStats(q.stats);
                s.active = s.constraints;
                s.nbObj = (Integer) q.params.get("optimizedObjective") + 1;
                long t0 = System.nanoTime(), nextDisplay = t0, nextTick = t0;
                long ticks = (Long) p.get("iterationBetweenTicks"), phaseLimit = (Long) q.params.get("iterationLimit");
                int phaseTime = (Integer) q.params.get("timeLimit");
                double[] cur = score(s);
                while (!s.stop && !s.decisions.isEmpty() && (Long) s.stats.get("nbIterations") < limit
                        && (Long) q.stats.get("nbIterations") < phaseLimit
                        && (timeLimit <= 0 || System.nanoTime() - start < timeLimit * 1e9)
                        && (phaseTime <= 0 || System.nanoTime() - t0 < phaseTime * 1e9)
                        && boxes.stream().noneMatch(x -> (Integer) x.attrs.get("evaluationLimit") > 0 && x.evals >= (Integer) x.attrs.get("evaluationLimit"))
                        && !reached(s, cur)) {
                    cur = step(s, r, cur, s.stats, q.stats);
                    long now = System.nanoTime();
                    if ((Long) s.stats.get("nbIterations") % ticks == 0) {
                        fire(s, LSCallbackType.IterationTicked);
                    }
                    if (now - nextTick >= (Integer) p.get("timeBetweenTicks") * 1_000_000L) {
                        nextTick = now;
                        fire(s, LSCallbackType.TimeTicked);
                    }
                    if (now - nextDisplay >= (Integer) p.get("timeBetweenDisplays") * 1_000_000_000L) {
                        nextDisplay = now;
                        display(s, start);
                    }
                }
                percent(q.stats, t0);
                display(s, start);
                fire(s, LSCallbackType.PhaseEnded);
            }
        } finally {
            s.state = STOPPED;
        }
        log(s, "Status: " + LSSolutionStatus.values()[solutionStatus(s.solutionPtr)] + ", objectives " + objectives(s));
    }

    // Inconsistency: a deletion filter over the constraints, the search as the feasibility test.

    static boolean feasible(Solver s, List<Integer> constraints, Object[] start) {
        s.dec = start.clone();
        s.val = null;
        s.active = constraints;
        s.nbObj = 0;
        Random r = new Random((Integer) s.params.get("seed"));
        double[] cur = score(s);
        for (long i = (Long) s.params.get("iterationLimit"); i > 0 && cur[0] > 0 && !s.decisions.isEmpty(); i--) {
            cur = step(s, r, cur);
        }
        return cur[0] == 0;
    }

    static void computeIIS(long h) {
        Solver s = sv(h);
        checkStopped(h);
        Object[] start = dec(s).clone();
        List<Integer> c = new ArrayList<>(s.constraints);
        try {
            if (feasible(s, c, start)) {
                c.clear();
            }
            for (int i = 0; i < c.size();) {
                Integer k = c.remove(i);
                if (feasible(s, c, start)) {
                    c.add(i++, k);
                }
            }
        } finally {
            s.dec = start;
            s.val = null;
        }
        s.iis = c;
    }

    static int iisNbCauses(long h) {
        return sv(h).iis.size();
    }

    static int iisCause(long h, int i) {
        return at(sv(h).iis, i);
    }

    static String iisToString(long h) {
        return sv(h).iis.stream().map(c -> exprToString(h, c)).collect(Collectors.joining("\n"));
    }

    // Environment files

    static void saveEnvironment(long h, String path) {
        Solver s = sv(h);
        check(s.exprs.stream().allMatch(x -> x.fn == null), "a model with external or black-box functions cannot be saved");
        StringBuilder b = new StringBuilder();
        s.params.forEach((k, v) -> b.append("param ").append(k).append(' ').append(v).append('\n'));
        for (int e = 0; e < s.exprs.size(); e++) {
            Expr x = s.exprs.get(e);
            b.append("expr ").append(x.op);
            if (x.c != null) {
                b.append(' ').append(x.c);
            }
            x.args.forEach(a -> b.append(' ').append(a));
            b.append(x.name == null ? "\n" : "\nname " + e + " " + x.name + "\n");
        }
        s.constraints.forEach(c -> b.append("constraint ").append(c).append('\n'));
        for (int o = 0; o < s.objectives.size(); o++) {
            b.append("objective ").append(s.objectives.get(o)).append(' ').append(LSObjectiveDirection.values()[s.dirs.get(o)]).append('\n');
        }
        try {
            Files.writeString(Path.of(path), b);
        } catch (IOException e) {
            throw new LSException(LSErrorCode.File.ordinal(), path, "saveEnvironment", "cannot write the file", -1);
        }
    }

    static int index(Solver s, String w) {
        int e = Integer.parseInt(w);
        x(s, e);
        return e;
    }

    static Object parse(Object like, String v) {
        if (like instanceof Integer) {
            return Integer.valueOf(v);
        }
        if (like instanceof Long) {
            return Long.valueOf(v);
        }
        check(like instanceof String, "unknown parameter");
        return v;
    }

    static void loadEnvironment(long h, String path) {
        Solver s = sv(h);
        List<String> lines;
        try {
            lines = Files.readAllLines(Path.of(path));
        } catch (IOException e) {
            throw new LSException(LSErrorCode.File.ordinal(), path, "loadEnvironment", "cannot read the file", -1);
        }
        modeling(s);
        for (int n = 0; n < lines.size(); n++) {
            String[] w = lines.get(n).split(" ", -1);
            try {
                switch (w[0]) {
                    case "param" -> s.params.put(w[1], parse(s.params.get(w[1]), lines.get(n).split(" ", 3)[2]));
                    case "expr" -> {
                        Expr x = new Expr();
                        x.op = LSOperator.valueOf(w[1]);
                        int i = 2;
                        if (x.op == Const) {
                            x.c = w[2].matches("-?\\d+") ? (Object) Long.valueOf(w[i++]) : Double.valueOf(w[i++]);
                        }
                        for (; i < w.length; i++) {
                            x.args.add(Integer.valueOf(w[i]));
                        }
                        s.exprs.add(x);
                        if (DECISIONS.contains(x.op)) {
                            s.decisions.add(s.exprs.size() - 1);
                        }
                    }
                    case "name" -> s.exprs.get(Integer.parseInt(w[1])).name = lines.get(n).split(" ", 3)[2];
                    case "constraint" -> s.constraints.add(index(s, w[1]));
                    case "objective" -> {
                        s.objectives.add(index(s, w[1]));
                        s.dirs.add(LSObjectiveDirection.valueOf(w[2]).ordinal());
                    }
                    default -> throw err("unknown line");
                }
            } catch (RuntimeException e) {
                throw new LSException(LSErrorCode.Parsing.ordinal(), path, "loadEnvironment", "damaged line: " + lines.get(n), n + 1);
            }
        }
    }
}
