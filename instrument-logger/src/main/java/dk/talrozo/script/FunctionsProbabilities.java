/*
 * Registers script functions for combinatorics, the normal distribution and random numbers in the
 * global function table returned by Functions.gf(). Each function is an anonymous Functions.Func
 * whose execute first checks the argument count, then converts the Var arguments to int, long or
 * double. It passes the math to ProbabilitiesUtil or java.util.Random and wraps the result with
 * Var.createValue. The three random functions share one Random held in a static field, created on
 * first use. These names are available to scripts only after add() has run.
 */
package dk.talrozo.script;

import dk.talrozo.util.ProbabilitiesUtil;
import dk.talrozo.vars.Var;

import java.util.List;
import java.util.Random;

public class FunctionsProbabilities {

    /**
     * Shared by gRandom, random and randomInt. It stays null until one of them is first executed,
     * and that one generator then serves every later call.
     */
    static Random random = null;


    /**
     * Registers twelve functions by name; each one checks its own arguments when a script calls
     * it.
     */
    public static void add() {

        // Calc factorial
        Functions.gf().add(new Functions.Func("fac") {
            @Override
            public Var execute(Script script, List<Var> params) {
                if (params.size() != 1) invalidNumberOfParams(script, "n");
                // The argument is converted by asInt before ProbabilitiesUtil.fac sees it, so the
                // factorial is always taken of an int.
                return Var.createValue(ProbabilitiesUtil.fac(params.get(0).asInt()));
            }});

        // nCr
        Functions.gf().add(new Functions.Func("nCr") {
            @Override
            public Var execute(Script script, List<Var> params) {
                if (params.size() != 2) invalidNumberOfParams(script, "total,sample");
                final int n = params.get(0).asInt();
                final int r = params.get(1).asInt();
                // Combinations computed as n!/(r!(n-r)!) from three factorials; for example n=5,
                // r=2 gives 120/(2*6)=10.
                return Var.createValue(ProbabilitiesUtil.fac(n) / (ProbabilitiesUtil.fac(r) * ProbabilitiesUtil.fac(n-r)));
            }});

        // nPr
        Functions.gf().add(new Functions.Func("nPr") {
            @Override
            public Var execute(Script script, List<Var> params) {
                if (params.size() != 2) invalidNumberOfParams(script, "total,sample");
                final int n = params.get(0).asInt();
                final int r = params.get(1).asInt();
                // Ordered selections n!/(n-r)!; for n=5, r=2 this is 120/6=20.
                return Var.createValue(ProbabilitiesUtil.fac(n) / ProbabilitiesUtil.fac(n-r));
            }});


        // pdf
        Functions.gf().add(new Functions.Func("normDV") {
            @Override
            public Var execute(Script script, List<Var> params) {
                // Only x is required. mean defaults to 0.0 and sigma to 1.0, giving the standard
                // normal density, and normDL, normDR and normDLx use the same optional-argument
                // pattern.
                if (params.size()<1 || params.size()>3) invalidNumberOfParams(script, "x{,mean{,sigma}}");
                final double x = params.get(0).asDouble();
                final double mean = params.size()<2 ? 0.0 : params.get(1).asDouble();
                final double sigma = params.size()<3 ? 1.0 : params.get(2).asDouble();
                return Var.createValue(ProbabilitiesUtil.pdf(x, mean, sigma));
            }});


        // cdf
        Functions.gf().add(new Functions.Func("normDL") {
            @Override
            public Var execute(Script script, List<Var> params) {
                if (params.size()<1 || params.size()>3) invalidNumberOfParams(script, "x{,mean{,sigma}}");
                final double x = params.get(0).asDouble();
                final double mean = params.size()<2 ? 0.0 : params.get(1).asDouble();
                final double sigma = params.size()<3 ? 1.0 : params.get(2).asDouble();
                // Left-tail area, the probability of a value at or below x.
                return Var.createValue(ProbabilitiesUtil.cdf(x, mean, sigma));
            }});


        // cdf right side
        Functions.gf().add(new Functions.Func("normDR") {
            @Override
            public Var execute(Script script, List<Var> params) {
                if (params.size()<1 || params.size()>3) invalidNumberOfParams(script, "x{,mean{,sigma}}");
                final double x = params.get(0).asDouble();
                final double mean = params.size()<2 ? 0.0 : params.get(1).asDouble();
                final double sigma = params.size()<3 ? 1.0 : params.get(2).asDouble();
                // Right-tail area as the complement of the left tail; when x equals mean it is
                // 0.5.
                return Var.createValue(1-ProbabilitiesUtil.cdf(x, mean, sigma));
            }});

        // cdf center
        Functions.gf().add(new Functions.Func("normDC") {
            @Override
            public Var execute(Script script, List<Var> params) {
                // Two points come first here, so mean and sigma move to the third and fourth
                // arguments.
                if (params.size()<2 || params.size()>4) invalidNumberOfParams(script, "x1,x2,{,mean{,sigma}}");
                final double x1 = params.get(0).asDouble();
                final double x2 = params.get(1).asDouble();
                final double mean = params.size()<3 ? 0.0 : params.get(2).asDouble();
                final double sigma = params.size()<4 ? 1.0 : params.get(3).asDouble();
                final double l = ProbabilitiesUtil.cdf(x1, mean, sigma);
                final double r = (1-ProbabilitiesUtil.cdf(x2, mean, sigma));
                // 1-l-r reduces to cdf(x2)-cdf(x1), the area between the points. With x1=-1, x2=1
                // and the defaults this is about 0.683. If x1 is greater than x2 the result comes
                // out negative.
                return Var.createValue(1-l-r);
            }});

        // cdf tails
        Functions.gf().add(new Functions.Func("normDT") {
            @Override
            public Var execute(Script script, List<Var> params) {
                if (params.size()<2 || params.size()>4) invalidNumberOfParams(script, "x1,x2,{,mean{,sigma}}");
                final double x1 = params.get(0).asDouble();
                final double x2 = params.get(1).asDouble();
                final double mean = params.size()<3 ? 0.0 : params.get(2).asDouble();
                final double sigma = params.size()<4 ? 1.0 : params.get(3).asDouble();
                final double l = ProbabilitiesUtil.cdf(x1, mean, sigma);
                final double r = (1-ProbabilitiesUtil.cdf(x2, mean, sigma));
                // Area left of x1 plus area right of x2, which is 1 minus what normDC returns for
                // the same arguments.
                return Var.createValue(l+r);
            }});


        // inverse cdf
        Functions.gf().add(new Functions.Func("normDLx") {
            @Override
            public Var execute(Script script, List<Var> params) {
                if (params.size()<1 || params.size()>3) invalidNumberOfParams(script, "area,{,mean{,sigma}}");
                final double a = params.get(0).asDouble();
                final double mean = params.size()<2 ? 0.0 : params.get(1).asDouble();
                final double sigma = params.size()<3 ? 1.0 : params.get(2).asDouble();
                // inverseCDF gets only the area, so its result is treated as a standard-normal
                // value, then scaled by sigma and shifted by mean. For area 0.5 the standard value
                // is 0, so with mean 10 and sigma 2 the result is 10.
                return Var.createValue(ProbabilitiesUtil.inverseCDF(a)*sigma+mean);
            }});


        // Calc Gaussian/normal random
        Functions.gf().add(new Functions.Func("gRandom") {
            @Override
            public Var execute(Script script, List<Var> params) {
                // Both arguments are optional, so zero to two are accepted.
                if (params.size()>2) invalidNumberOfParams(script, "{mean{,sigma}}");
                final double mean = params.size()<1 ? 0.0 : params.get(0).asDouble();
                final double sigma = params.size()<2 ? 1.0 : params.get(1).asDouble();
                if (random==null) random = new Random();
                // nextGaussian gives a standard normal sample, scaled and shifted the same way as
                // in normDLx.
                return Var.createValue(random.nextGaussian()*sigma + mean);
            }});


        // Calc Random
        Functions.gf().add(new Functions.Func("random") {
            @Override
            public Var execute(Script script, List<Var> params) {
                if (random==null) random = new Random();
                double v=0.0;
                // The argument count picks the range: none gives [0,1), one gives [0,max), two
                // give [min,max). For min=2, max=5 a draw of 0.5 yields 3.5.
                switch (params.size()) {
                case 0: v = random.nextDouble(); break;
                case 1: v = random.nextDouble() * params.get(0).asDouble(); break;
                case 2: {
                    final double min = params.get(0).asDouble();
                    final double max = params.get(1).asDouble();
                    v = random.nextDouble() * (max-min) + min;
                }; break;
                default: invalidNumberOfParams(script, "{{min,}max}"); break;
                }
                return Var.createValue(v);
            }});

        // Calc random integer
        Functions.gf().add(new Functions.Func("randomInt") {
            @Override
            public Var execute(Script script, List<Var> params) {
                if (random==null) random = new Random();
                long v=0;
                switch (params.size()) {
                // With no arguments the value can be any long, negatives included.
                case 0: v = random.nextLong(); break;
                // Flooring nextDouble()*max gives 0 to max-1 for a positive max; max=6 gives 0..5.
                case 1: v = (long) Math.floor(random.nextDouble() * params.get(0).asLong()); break;
                case 2: {
                    final long min = params.get(0).asLong();
                    final long max = params.get(1).asLong();
                    // The value is scaled by max-min and then shifted by min, so min=1, max=7
                    // gives 1..6.
                    v = (long) Math.floor(random.nextDouble() * (max-min) + min);
                }; break;
                default: invalidNumberOfParams(script, "{{min,}max}"); break;
                }
                return Var.createValue(v);
            }});



    }


}
