/*
 * Registers three numeric script functions. solve searches an interval of an expression in x for a
 * single zero crossing or extremum. poly evaluates a polynomial, and qeq returns the roots of a
 * quadratic. solve evaluates the expression in a child Script and sets its local x before each
 * evaluation. From the end and middle values it picks a TargetFunction, and that object steers the
 * search loop.
 */
package dk.talrozo.script;

import dk.talrozo.util.Complex;
import dk.talrozo.vars.Var;
import dk.talrozo.vars.VarValueArray;

import java.util.List;

public class FunctionSolve {
	
	/**
	 * The one-argument cont steers the zero search, the two-argument cont judges probe points in
	 * the extremum search, and isZero decides which of the two loops in solve uses the object.
	 */
	abstract static class TargetFunction {
		/** Return true if the zero crossing lies above the x that gave this value */
		public abstract boolean cont(double value);
		/** Return true if value is better than bestValue */
		public abstract boolean cont(double bestValue, double value);
		public abstract boolean isZero();
	}

	/** We use this for zero crossing  (value must go from > 0 to < 0) */
	static class TargetFunctionZero1 extends TargetFunction {
		public boolean cont(double value) { if (value > 0) return true; return false; }
		public boolean cont(double bestValue, double value) { return false; }
		public boolean isZero() { return true;}
	}

	/** We use this for zero crossing  (value must go from < 0 to > 0 ) */
	static class TargetFunctionZero2 extends TargetFunction {
		public boolean cont(double value) { if (value < 0) return true; return false; }
		public boolean cont(double bestValue, double value) { return false; }
		public boolean isZero() { return true;}
	}
	
	/** We use this for minimization */
	static class TargetFunctionMin extends TargetFunction {
		public boolean cont(double value) { return false; }
		public boolean cont(double bestValue, double value) { if (bestValue > value) return true; return false; }
		public boolean isZero() { return false;}
	}

	/** We use this for maximization */
	static class TargetFunctionMax extends TargetFunction {
		public boolean cont(double value) { return false; } 
		public boolean cont(double bestValue, double value) { if (bestValue < value) return true; return false; }
		public boolean isZero() { return false;}
	}
	
    public static void add() {
    	// First solve, when  we have found  zerocross or extrema (min or max).
    	// Will not work on multiple zero crossing, or minima/maxima 
    	// Can not work on other functions either
        Functions.gf().add(new Functions.Func("solve") {
            public Var execute(Script script, List<Var> params) {
            	double a;
                if(params.size() != 3) { invalidNumberOfParams(script, "expression,start,end"); }
                String exp = params.get(0).asString();
            	double min = params.get(1).asDouble();
            	double max = params.get(2).asDouble();
            	// Endpoints may come in either order; they are swapped so that min <= max.
            	if (min > max) {
            		a = min; min = max; max = a;
            	}
            	// A child Script gives the expression its own local x without touching the
            	// caller's variables.
            	Script solveScript = new Script(script);
            	solveScript.getLocalVars().getCreate("x").set(min);
                double vmin = solveScript.expression(exp).asDouble();
            	solveScript.getLocalVars().getCreate("x").set(max);
                double vmax = solveScript.expression(exp).asDouble();

                Var result = Var.createStruct();
	            TargetFunction tf = null;
	            // Only a strict sign change starts a zero search; an endpoint value of exactly 0
	            // falls through to the extremum test.
	            if (vmin > 0 && vmax < 0) {
	            	result.addVar(Var.createValue("type", "zero"));
	            	tf = new TargetFunctionZero1();
	            } else  if (vmin < 0 && vmax > 0) {
	            	result.addVar(Var.createValue("type", "zero"));
	            	tf = new TargetFunctionZero2();
	            } else  {
	            	// Look for local min and max
	                solveScript.getLocalVars().getCreate("x").set((min+max)/2);
	                // With no sign change the midpoint decides: below both ends means a minimum,
	                // above both a maximum, and otherwise the type is none and no search runs.
	                double vmid = solveScript.expression(exp).asDouble();
	            	if (vmid < vmin && vmid < vmax) {
	            		result.addVar(Var.createValue("type", "min"));
	            		tf = new TargetFunctionMin();
	            	} else if (vmid > vmin && vmid > vmax) {
	            		result.addVar(Var.createValue("type", "max"));
	            		tf = new TargetFunctionMax();
	            	} else
	            		// No extrema between...
	            		result.addVar(Var.createValue("type", "none"));
	            	
	            }
	            if (tf != null) {
		            double x = min;
		            double y = vmin;

		            // The search starts with a step of a quarter of the interval and stops once
		            // the step falls to a hundred-billionth of it.
		            double dx = (max-min)/(2*2); // dx will always be < actual distance
		            double dxx = (max-min)/100000000000d;
		            int n = 0;

		            if (tf.isZero()) {
			            boolean s = false;
			            // s is true while the last step went left, and each change of direction
			            // halves dx, so the steps close in on the crossing. Example, 1-x on [0,4]:
			            // dx=1 moves x to 1 where y=0; cont fails, so dx=0.5 and x=0.5; then
			            // dx=0.25 and x=0.75, and so on toward 1.
			            do {
			            	if (tf.cont(y)) {
			            		if (s) {
			            			s = false;
			            			dx = dx / 2;
			            		}
			            		x += dx;
			            	} else {
			            		if (!s) {
			            			s = true;
			            			dx = dx / 2;
			            		}
			            		x -= dx;
			            	}
			                solveScript.getLocalVars().getCreate("x").set(x);
			            	y = solveScript.expression(exp).asDouble();
			            	n += 1;
			            } while(dx > dxx && n <= 1000);
		            	
		            } else {
		            	// TargetFunction is for a extrema (minima or maxima)
		                x = (min+max)/2;
		                // Starting at the midpoint, each round probes x+dx and x-dx, moves to the
		                // better one, then always halves dx. The steps add up to under half the
		                // interval, so x can still reach either end, and the loop ends after 35
		                // rounds.
		                solveScript.getLocalVars().getCreate("x").set(x);
		                y = solveScript.expression(exp).asDouble();
			            do {
			                solveScript.getLocalVars().getCreate("x").set(x+dx);
			            	double y1 = solveScript.expression(exp).asDouble();
			                solveScript.getLocalVars().getCreate("x").set(x-dx);
			            	double y2 = solveScript.expression(exp).asDouble();
			            	// The x+dx side is tried first; x-dx is taken only when x+dx is not
			            	// better.
			            	if (tf.cont(y, y1)) {
			            		x += dx;
			            		y = y1;
			            	} else if (tf.cont(y, y2)) {
			            			x -= dx;
			            			y = y2;
			            	} 
			            	dx = dx/2;
			            	n += 1;
			            } while(dx > dxx && n <= 1000);

		            }
		            // Reaching the 1000-round cap yields result "failed" and no x; otherwise the
		            // struct holds type, x and the expression's value there.
		            if (n > 1000) {
		            	result.addVar(Var.createValue("result", "failed"));
		            }	else {
		            	result.addVar(Var.createValue("x", x));
		            	result.addVar(Var.createValue("result", y));
		            }

	            }
                return result;
            }
        });

        // Evaluate a polynomium
    	Functions.gf().add(new Functions.Func("poly") {
            public Var execute(Script script, List<Var> params) {
                if(params.size() < 2) { invalidNumberOfParams(script, "x,a0,a1,a2,..."); }
                double x = params.get(0).asDouble();
                double a[];
                // Coefficients come either as one array or as separate arguments, lowest power
                // first: x=2 with 1, 0, 3 gives 1 + 0*2 + 3*4 = 13. A single non-array coefficient
                // is the constant term.
                if (params.size()==2 && params.get(1).isArray()) {
                	VarValueArray v = (VarValueArray)params.get(1).getValue();
                	a = new double[v.getSize()];
                	for(int i=0; i<v.getSize(); i++) 
                		a[i] = v.getVar(i).asDouble();
                } else {
                	a = new double[params.size()-1];
                	for(int i=0; i<params.size()-1; i++) 
                		a[i] = params.get(i+1).asDouble();
                }
    			double s = 0.0D;
    	    	for(int i=0; i<a.length; i++)
    	    		 s+=a[i]*Math.pow(x,i);
                return Var.createValue(s);
            }
        });
    	
    	// Solve quadratic equations
        // We do not have a general equation solver
    	// We only do quadratic equations...
    	Functions.gf().add(new Functions.Func("qeq") {
            public Var execute(Script script, List<Var> params) {
            	Complex a, b, c, sq;
            	double sq1, a1, b1, c1;
                if(params.size() != 3) { invalidNumberOfParams(script, "a,b,c"); }
                
                Var result = Var.createArray();
                // Look for real results...
                if (!params.get(0).isComplex() && !params.get(1).isComplex() && !params.get(2).isComplex()) {
	                a1 = params.get(0).asDouble();
	                b1 = params.get(1).asDouble();
	                c1 = params.get(2).asDouble();
	                sq1 = b1 * b1 - 4 * a1 * c1;
	                // Cases in order: a and b both 0 give "Failed"; a = 0 gives the linear root
	                // -c/b; a negative discriminant gives "Failed"; a zero one gives one root;
	                // otherwise two roots. For a=1, b=-3, c=2 the discriminant is 1 and the roots
	                // are 2, then 1.
	                if (a1 == 0 && b1 == 0)
	                	result.addVar(Var.createValue("Failed")); 
	                else
		                if (a1 == 0) 
		                	result.addVar(Var.createValue(c1 / -b1)); 
		                else
			                if (sq1 < 0) 
			                	result.addVar(Var.createValue("Failed"));
			                else
				                if (sq1 == 0) 
				                	result.addVar(Var.createValue(-b1 / 2 / a1));
				                else {
					                sq1 = Math.sqrt(sq1);
					                result.addVar(Var.createValue((-b1 + sq1) / 2 / a1));
					                result.addVar(Var.createValue((-b1 - sq1) / 2 / a1));
				                }
                	} else {
	                // With any complex input the same cases run in Complex arithmetic; there is no
	                // separate check for a negative discriminant, only a zero one is singled out.
	                a = params.get(0).asComplex();
	                b = params.get(1).asComplex();
	                c = params.get(2).asComplex();
	                sq = b.sqr().sub(a.mult(4.0).mult(c));
	                if (a.isZero() && b.isZero()) 
	                	result.addVar(Var.createValue("Failed")); 
	                else
		                if (a.isZero()) 
		                	result.addVar(Var.createValue(c.div(b.neg()))); 
		                else
			                if (sq.isZero()) 
			                	result.addVar(Var.createValue(b.neg().div(2.0).div(a)));
			                else {
				                sq = sq.sqrt();
				                result.addVar(Var.createValue(b.neg().add(sq).div(2.0).div(a)));
				                result.addVar(Var.createValue(b.neg().sub(sq).div(2.0).div(a)));
			                }
                }
                // The array holds one or two unnamed entries: the roots, or the text "Failed".
                return result;
            }
        });
    }

}
