/*
 * Adds script functions that evaluate an expression string in the variable x many times. They
 * cover a series sum and product, an integer sum, two adaptive numerical integrators, and first
 * and second derivatives. Every function follows the same path: check the argument count, create a
 * child Script from the caller's, compile the expression once, and get or create the local x in
 * the child. It then sets x and executes the compiled Program at each point, reading each result
 * as a double. The two integrators share one step-size control: they halve the step where
 * neighbouring values differ too much, let it grow elsewhere, and keep it within limits taken from
 * the steps argument.
 */
package dk.talrozo.script;

import dk.talrozo.vars.Var;

import java.util.List;

/**
 * Functions for summing series and integrating functions numerically.
 */
public class FunctionsSumIntegrate {


    /**
     * Registers the seven functions in the global table from Functions.gf().
     */
    public static void add() {


        // double Sum - summation of double steps
        Functions.gf().add(new Functions.Func("sum") {
            @Override
            public Var execute(Script script, List<Var> params) {
                double stepSize=1.0; //stepsize
                // start, stop, {stepsize}
                switch(params.size()) {
                case 3: break; //default to default
                case 4: stepSize = params.get(3).asDouble(); break; // custom step size
                default: invalidNumberOfParams(script, "expression,start,end{,stepsize}"); break;
                }
                Script solveScript = new Script(script);//new subscript needed to keep context

                final String func = params.get(0).asString();

                double start = params.get(1).asDouble();
                final double stop = params.get(2).asDouble();

                // Compiled once and executed at every point, so the expression is parsed only once
                // per call.
                final Program exp = solveScript.compile(false, func);
                // The expression reads x. getCreate returns one Var that is reused for every
                // point, so setting it before each execute is how each sample point is passed in.
                final Var varx = solveScript.getLocalVars().getCreate("x");
                double sum = 0.0;
                // The term count is the rounded span divided by the step, counted from start, so
                // the end value is not evaluated. sum("x",1,4) evaluates x=1,2,3 and returns 6;
                // start=0, stop=2, step 0.5 evaluates x=0,0.5,1,1.5. When n is zero or negative no
                // term is added and 0.0 is returned.
                final int n = (int) Math.rint((stop - start) / stepSize);

                for (int i = 0; i < n; i++) {
                    // x is set before start advances, so the first term uses the given start
                    // exactly.
                    varx.set(start);
                    start += stepSize;
                    sum += solveScript.execute(exp).asDouble();
                }

                return Var.createValue(sum);
            }
        });

        // double Product - multiplication of double steps
        Functions.gf().add(new Functions.Func("mult") {
            @Override
            public Var execute(Script script, List<Var> params) {
                double stepSize=1.0; //stepsize
                // start, stop, {stepsize}
                switch(params.size()) {
                case 3: break; //default to default
                case 4: stepSize = params.get(3).asDouble(); break; // custom step size
                default: invalidNumberOfParams(script, "expression,start,end{,stepsize}"); break;
                }
                Script solveScript = new Script(script);//new subscript needed to keep context

                final String func = params.get(0).asString();

                double start = params.get(1).asDouble();
                final double stop = params.get(2).asDouble();

                final Program exp = solveScript.compile(false, func);
                final Var varx = solveScript.getLocalVars().getCreate("x");
                // Starts at 1.0, so a range with no terms returns 1.0.
                double sum = 1.0;
                // Same count rule as sum: mult("x",1,5) multiplies x=1,2,3,4 to give 24.
                final int n = (int) Math.rint((stop - start) / stepSize);

                for (int i = 0; i < n; i++) {
                    varx.set(start);
                    start += stepSize;
                    // Once one term is zero, the product stays 0 for the rest of the loop.
                    sum *= solveScript.execute(exp).asDouble();
                }

                return Var.createValue(sum);
            }
        });




        // long Sum - summation of integer steps
        Functions.gf().add(new Functions.Func("sumInt") {
            @Override
            public Var execute(Script script, List<Var> params) {
                long stepSize=1; //stepsize
                // start, stop, {stepsize}
                switch(params.size()) {
                case 3: break; //default to default
                case 4: stepSize = params.get(3).asLong(); break; // custom step size
                default: invalidNumberOfParams(script, "expression,start,end{,stepsize}"); break;
                }
                Script solveScript = new Script(script); //new subscript needed to keep context

                final String func = params.get(0).asString();

                long start = params.get(1).asLong();
                final long stop = params.get(2).asLong();

                final Program exp = solveScript.compile(false, func);
                final Var varx = solveScript.getLocalVars().getCreate("x");
                long sum = 0L;

                // Unlike sum, the end value is included: sumInt("x",1,4) adds 1+2+3+4=10. When
                // start is greater than stop the loop does not run and 0 is returned.
                while (start <= stop) {
                    varx.set(start);
                    start += stepSize;
                    // Each term is rounded with Math.rint before it is added. Halves round to
                    // even, so a term of 2.5 adds 2 and a term of 3.5 adds 4.
                    sum += (long) Math.rint(solveScript.execute(exp).asDouble());
                }

                return Var.createValue(sum);
            }
        });


        // Integrate using trapezoidal method
        Functions.gf().add(new Functions.Func("integrate2") {
            @Override
            public Var execute(Script script, List<Var> params) {
                // The default is the largest allowed count. It sets the smallest step, not how
                // many times the expression is evaluated.
                double steps=10000000.0; //iterations
                // start, stop, {iterations}
                switch(params.size()) {
                case 3: break; //default to default
                case 4: steps=params.get(3).asDouble(); break; // custom iterations
                default: invalidNumberOfParams(script, "expression,start,end{,steps}"); break;
                }
                final Script solveScript = new Script(script); //new subscript needed to keep context

                final String func = params.get(0).asString();

                double start = params.get(1).asDouble();
                final double stop = params.get(2).asDouble();

                // steps is clamped to 500..10,000,000, which bounds how far the step can be
                // halved.
                if (steps<500.0) steps=500.0;
                if (steps>10000000.0) steps=10000000.0;

                if (start == stop) return Var.createValue(0.0);
                // For example, over [0,1] with the default steps, minStep is 1e-7, maxStep is 0.01
                // and the first step is 0.001.
                final double minStep = (stop-start) / steps;
                final double maxStep = (stop-start) / 100.0;

                double stepSize = (stop-start) / 1000.0;

                final Program exp = solveScript.compile(false, func);
                final Var varx = solveScript.getLocalVars().getCreate("x");
                double sum = 0.0;

                // First old value
                varx.set(start);
                // vold holds the value at the last accepted point, which is start-stepSize
                // throughout the loop.
                double vold = solveScript.execute(exp).asDouble();
                start += stepSize;
                while (start <= stop) {
                    varx.set(start);
                    final double v = solveScript.execute(exp).asDouble();

                    // Rejects the step when the change between neighbours is more than 0.01% of
                    // |v+vold|, unless the step is already at minStep. Halving keeps the same left
                    // point and tries a point closer to it.
                    if (Math.abs(v-vold) > Math.abs(v+vold)*0.0001 && stepSize>minStep) {
                        start -= stepSize; //move backwards
                        stepSize /= 2.0; // try again
                        start += stepSize; //move forward with new stepsize
                    } else {
                        // Trapezoid area of the accepted panel: the mean of its two end values
                        // times its width.
                        sum += (v+vold)*stepSize/2.0;
                        // The step doubles only while stepSize is below maxStep. Since every step
                        // is the first step times a power of two, over [0,1] it can grow at most
                        // to 0.016.
                        if (Math.abs(v-vold) < Math.abs(v+vold) * 0.00001 && stepSize<maxStep) {
                            stepSize *= 2.0;
                        }
                        vold = v;
                        start += stepSize;
                    }
                }
                // Make sure we do the last step
                varx.set(stop);
                final double v = solveScript.execute(exp).asDouble();
                // The loop has run past stop, and start-stepSize is the last accepted point. This
                // closing trapezoid covers the rest of the interval up to stop exactly.
                sum += (v+vold)*(stop-(start-stepSize))/2.0;

                return Var.createValue(sum);
            }
        });


        // Integrate using Simpson's 1/3 method
        Functions.gf().add(new Functions.Func("integrate") {
            @Override
            public Var execute(Script script, List<Var> params) {
                double steps=10000000.0; //iterations
                // start, stop, {iterations}
                switch(params.size()) {
                case 3: break; //default to default
                case 4: steps=params.get(3).asDouble(); break; // custom iterations
                default: invalidNumberOfParams(script, "expression,start,end{,steps}"); break;
                }
                final Script solveScript = new Script(script); //new subscript needed to keep context

                final String func = params.get(0).asString();

                double start = params.get(1).asDouble();
                final double stop = params.get(2).asDouble();

                if (start == stop) return Var.createValue(0.0);
                // Same clamp and step limits as integrate2.
                if (steps<500.0) steps=500.0;
                if (steps>10000000.0) steps=10000000.0;

                final double minStep = (stop-start) / steps;
                final double maxStep = (stop-start) / 100.0;

                double stepSize = (stop-start) / 1000.0;

                final Program exp = solveScript.compile(false, func);
                final Var varx = solveScript.getLocalVars().getCreate("x");
                double sum = 0.0;

                // First old value
                varx.set(start);
                // sold records the x of the last accepted point, which gives the width of each
                // Simpson panel.
                double sold = start;
                double vold = solveScript.execute(exp).asDouble();
                start += stepSize;
                while (start <= stop) {
                    varx.set(start);
                    final double v = solveScript.execute(exp).asDouble();

                    // The rejection threshold here is 0.1% of |v+vold|, ten times looser than in
                    // integrate2.
                    if (Math.abs(v-vold) > Math.abs(v+vold)*0.001 && stepSize>minStep) {
                        start -= stepSize; //move backwards
                        stepSize /= 2.0; // try again
                        start += stepSize; //move forward with new stepsize
                    } else {
                        //midpoint value
                        varx.set(start-stepSize/2.0);
                        final double vm = solveScript.execute(exp).asDouble();
                        // Simpson's rule on [sold,start]. For x^2 on [0,h] it gives
                        // (0+4*(h/2)^2+h^2)*h/6 = h^3/3, the exact value.
                        sum += (v+4.0*vm+vold)*(start-sold)/6.0;
                        sold = start;
                        // The growth threshold is 0.01% and the cap is maxStep, as in integrate2.
                        if (Math.abs(v-vold) < Math.abs(v+vold) * 0.0001 && stepSize<maxStep) {
                            stepSize *= 2.0;
                        }
                        vold = v;
                        start += stepSize;
                    }
                }
                // Complete the integration at the end point
                varx.set(stop);
                final double v = solveScript.execute(exp).asDouble();
                // The final panel runs from sold to stop with its own midpoint, so the integral
                // ends exactly at stop even though the loop went past it.
                varx.set((stop-sold)/2.0+sold);
                final double vm = solveScript.execute(exp).asDouble();

                sum += (v+4.0*vm+vold)*(stop-sold)/6.0;

                return Var.createValue(sum);
            }
        });


        // derivative
        Functions.gf().add(new Functions.Func("deri") {
            @Override
            public Var execute(Script script, List<Var> params) {
                // A value of zero or less asks for an automatic delta.
                double delta=-1.0; //automatic delta
                // expression, x, {delta}
                switch(params.size()) {
                case 2: break; //default to default
                case 3: delta=params.get(2).asDouble(); break; // custom delta
                default: invalidNumberOfParams(script, "expression,x{,delta}"); break;
                }
                final Script solveScript = new Script(script); //new subscript needed to keep context

                final String func = params.get(0).asString();

                double x = params.get(1).asDouble();

                final Program exp = solveScript.compile(false, func);
                final Var varx = solveScript.getLocalVars().getCreate("x");

                if (delta<=0.0) {
                    varx.set(x);
                    // The automatic delta is 1e-7 times the larger of |f(x)| and |x|. For f=x^2 at
                    // x=2 that is 4e-7.
                    delta = Math.max(Math.abs(solveScript.execute(exp).asDouble() / 10000000.0), Math.abs(x)/10000000.0);
                    // The floor keeps delta nonzero when both x and f(x) are 0.
                    if (delta < 1E-100) delta=1E-100;
                }
                varx.set(x+delta);
                final double y1 = solveScript.execute(exp).asDouble();
                varx.set(x-delta);
                final double y2 = solveScript.execute(exp).asDouble();
                // Central difference. For x^2 at 2 the numerator is 8*delta, so the result is 4.
                return Var.createValue((y1-y2)/(2*delta));
            }
        });


        // Second derivative
        Functions.gf().add(new Functions.Func("deri2") {
            @Override
            public Var execute(Script script, List<Var> params) {
                double delta=-1.0; //automatic delta
                // expression, x, {delta}
                switch(params.size()) {
                case 2: break; //default to default
                case 3: delta=params.get(2).asDouble(); break; // custom delta
                default: invalidNumberOfParams(script, "expression,x{,delta}"); break;
                }
                final Script solveScript = new Script(script); //new subscript needed to keep context

                final String func = params.get(0).asString();

                double x = params.get(1).asDouble();

                final Program exp = solveScript.compile(false, func);
                final Var varx = solveScript.getLocalVars().getCreate("x");

                varx.set(x);
                // f(x) is evaluated first because both the automatic delta and the formula use it.
                final double ym = solveScript.execute(exp).asDouble();

                if (delta<=0.0) {
                    // The automatic delta uses a factor of 1e-5, a hundred times larger than in
                    // deri.
                    delta = Math.max(Math.abs(ym / 100000.0), Math.abs(x)/100000.0);
                    if (delta < 1E-100) delta=1E-100;
                }
                varx.set(x+delta);
                final double y1 = solveScript.execute(exp).asDouble();
                varx.set(x-delta);
                final double y2 = solveScript.execute(exp).asDouble();
                // Second central difference. For x^2 it gives 2*delta^2/delta^2 = 2 for any delta.
                return Var.createValue((y1-2*ym+y2)/(delta*delta));
            }
        });


    }

}
