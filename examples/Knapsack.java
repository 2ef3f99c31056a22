/*
 * Solves a small 0-1 knapsack. Each item gets one Bool decision, and the weight and value sums are
 * built from decision-times-constant products. The weight sum is capped at 102 and the value sum
 * is maximized, then the taken indexes, both totals and the solution status are printed.
 */
import ixtedex.IxteDex;
import ixtedex.LSExpression;
import ixtedex.LSModel;
import ixtedex.LSObjectiveDirection;
import ixtedex.LSOperator;

/** Chooses items of the largest total value whose total weight fits in the knapsack. */
public class Knapsack {
    public static void main(String[] args) {
        long[] weights = {10, 60, 30, 40, 30, 20, 20, 2};
        long[] values = {1, 10, 15, 40, 60, 90, 100, 15};
        try (IxteDex ls = new IxteDex()) {
            LSModel model = ls.getModel();
            LSExpression[] take = new LSExpression[weights.length];
            LSExpression weight = model.createExpression(LSOperator.Sum);
            LSExpression value = model.createExpression(LSOperator.Sum);
            for (int i = 0; i < take.length; i++) {
                take[i] = model.createExpression(LSOperator.Bool);
                // Each product is either 0 or the item's weight, so taking items 2, 4, 5, 6 and 7
                // gives weight 30+30+20+20+2 = 102, exactly the cap, and value 15+60+90+100+15 =
                // 280.
                weight.addOperand(model.createExpression(LSOperator.Prod, take[i], model.createConstant(weights[i])));
                value.addOperand(model.createExpression(LSOperator.Prod, take[i], model.createConstant(values[i])));
            }
            model.addConstraint(model.createExpression(LSOperator.Leq, weight, model.createConstant(102L)));
            model.addObjective(value, LSObjectiveDirection.Maximize);
            // Closing comes only after the constraint and objective are added, since a closed
            // model can be solved but not changed; the iteration limit then bounds the solve.
            model.close();
            ls.getParam().setIterationLimit(10000);
            ls.solve();
            StringBuilder chosen = new StringBuilder();
            for (int i = 0; i < take.length; i++) {
                if (take[i].getValue() == 1) {
                    chosen.append(' ').append(i);
                }
            }
            System.out.println("Items:" + chosen + "; weight " + weight.getValue() + ", value " + value.getValue()
                    + " (" + ls.getSolution().getStatus() + ")");
        }
    }
}
