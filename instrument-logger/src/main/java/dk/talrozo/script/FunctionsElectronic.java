/*
 * Registers the electronics functions of the script language in the shared function table returned
 * by Functions.gf(). They cover NTC and PTC thermistors, RTDs and thermocouples, standard-series
 * component matching, voltage dividers, complex impedance and an FFT. add() must run before
 * scripts can call any of these names. Each entry is an anonymous Functions.Func whose execute
 * checks the argument count, converts the script Vars to doubles, ints, strings or Complex values,
 * hands the arithmetic to ElectronicUtils, Thermocouples or FFT, and wraps the answer back into a
 * Var. Results with several parts come back as structs with named fields, built by formatSerPar
 * and formatSingle for the series/parallel searches, while testSerPar is a console sweep using the
 * same selection rule as findR.
 */
package dk.talrozo.script;

import dk.talrozo.util.Complex;
import dk.talrozo.util.ElectronicUtils;
import dk.talrozo.util.FFT;
import dk.talrozo.util.StringUtil;
import dk.talrozo.util.Thermocouples;
import dk.talrozo.vars.Var;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 *  Class with electronic functions included scripts
 */
public class FunctionsElectronic {
	
	/**
	 * Nothing is computed here; each add call only places a named Func in the shared table, and
	 * the work happens later when a script invokes that name with its argument list.
	 */
	public static void add() {
		Functions.gf().add(new Functions.Func("ntc") {			
			@Override
			public Var execute(Script script, List<Var> params) {
				// The first argument is a coefficient struct such as the one ntcCoef returns; any
				// field it lacks reads as 0.0 through the getAsDouble default, so a struct holding
				// only R0, T0 and beta is enough.
				if (params.size()!=2) invalidNumberOfParams(script,"coef,r");
				ElectronicUtils.NtcCoefficients nc = new ElectronicUtils.NtcCoefficients();
				Var x=params.get(0);
				nc.a=x.getAsDouble("A",0.0);
				nc.b=x.getAsDouble("B",0.0);
				nc.c=x.getAsDouble("C",0.0);
				nc.r0=x.getAsDouble("R0",0.0);
				nc.t0=x.getAsDouble("T0",0.0);
				nc.beta=x.getAsDouble("beta",0.0);
				double r=params.get(1).asDouble();
				// A and B both zero selects the beta model, anything else the Steinhart-Hart
				// model; e.g. ntcCoef(10000,3950) stores A=B=0, so ntc(coef,10000) takes the beta
				// route with R0=10000, T0=25 and beta=3950.
				if (nc.a==0.0&&nc.b==0.0)						
					return Var.createValue(ElectronicUtils.ntcBetaRtoT(nc, r));
				else
					return Var.createValue(ElectronicUtils.ntcSHRtoT(nc, r));					
			}
		});
		// Inverse of ntc: it reads the same coefficient struct with the same zero defaults and
		// makes the same A/B model choice, but maps a temperature to a resistance.
		Functions.gf().add(new Functions.Func("ntcT") {			
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"coef,t");
				ElectronicUtils.NtcCoefficients nc = new ElectronicUtils.NtcCoefficients();
				Var x=params.get(0);
				nc.a=x.getAsDouble("A",0.0);
				nc.b=x.getAsDouble("B",0.0);
				nc.c=x.getAsDouble("C",0.0);
				nc.r0=x.getAsDouble("R0",0.0);
				nc.t0=x.getAsDouble("T0",0.0);
				nc.beta=x.getAsDouble("beta",0.0);
				double t=params.get(1).asDouble();
				if (nc.a==0.0&&nc.b==0.0)						
					return Var.createValue(ElectronicUtils.ntcBetaTtoR(nc, t));
				else
					return Var.createValue(ElectronicUtils.ntcSHTtoR(nc, t));					
			}
		});
		Functions.gf().add(new Functions.Func("ntcSH") {			
			@Override
			public Var execute(Script script, List<Var> params) {
				// Accepts either the three Steinhart-Hart coefficients followed by the resistance,
				// or a coefficient struct followed by the resistance; in the struct form only A, B
				// and C are read, and through get rather than a defaulting read.
				if (params.size()!=2&&params.size()!=4) invalidNumberOfParams(script,"a,b,c,r");
				ElectronicUtils.NtcCoefficients nc = new ElectronicUtils.NtcCoefficients();
				double r=0.0;
				if (params.size()==4) {
					nc.a=params.get(0).asDouble();
					nc.b=params.get(1).asDouble();
					nc.c=params.get(2).asDouble();
					r=params.get(3).asDouble();
				} else {
					Var x=params.get(0);
					nc.a=x.get("A").asDouble();
					nc.b=x.get("B").asDouble();
					nc.c=x.get("C").asDouble();
					r=params.get(1).asDouble();
				}
				return Var.createValue(ElectronicUtils.ntcSHRtoT(nc, r));
			}
		});
		// Beta-model counterpart of ntcSH: four plain numbers R0, T0, beta and r, or a struct
		// whose R0, T0 and beta fields are read, followed by r.
		Functions.gf().add(new Functions.Func("ntcB") {			
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2&&params.size()!=4) invalidNumberOfParams(script,"r0,t0,beta,r");
				ElectronicUtils.NtcCoefficients nc = new ElectronicUtils.NtcCoefficients();
				double r=0.0;
				if (params.size()==4) {
					nc.r0=params.get(0).asDouble();
					nc.t0=params.get(1).asDouble();
					nc.beta=params.get(2).asDouble();
					r=params.get(3).asDouble();
				} else {
					Var x=params.get(0);
					nc.r0=x.get("R0").asDouble();
					nc.t0=x.get("T0").asDouble();
					nc.beta=x.get("beta").asDouble();
					r=params.get(1).asDouble();
				}
				return Var.createValue(ElectronicUtils.ntcBetaRtoT(nc, r));
			}
		});
		// Steinhart-Hart temperature-to-resistance, taking the same two argument forms as ntcSH
		// with the last value being the temperature.
		Functions.gf().add(new Functions.Func("ntcSHT") {			
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2&&params.size()!=4) invalidNumberOfParams(script,"a,b,c,t");
				ElectronicUtils.NtcCoefficients nc = new ElectronicUtils.NtcCoefficients();
				double t=0.0;
				if (params.size()==4) {
					nc.a=params.get(0).asDouble();
					nc.b=params.get(1).asDouble();
					nc.c=params.get(2).asDouble();
					t=params.get(3).asDouble();
				} else {
					Var x=params.get(0);
					nc.a=x.get("A").asDouble();
					nc.b=x.get("B").asDouble();
					nc.c=x.get("C").asDouble();
					t=params.get(1).asDouble();
				}
				return Var.createValue(ElectronicUtils.ntcSHTtoR(nc, t));
			}
		});
		Functions.gf().add(new Functions.Func("ntcBT") {			
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2&&params.size()!=4) invalidNumberOfParams(script,"r0,t0,beta,t");
				ElectronicUtils.NtcCoefficients nc = new ElectronicUtils.NtcCoefficients();
				// Despite its name, r holds the last argument, the temperature, and it is passed
				// to ntcBetaTtoR as that temperature.
				double r=0.0;
				if (params.size()==4) {
					nc.r0=params.get(0).asDouble();
					nc.t0=params.get(1).asDouble();
					nc.beta=params.get(2).asDouble();
					r=params.get(3).asDouble();
				} else {
					Var x=params.get(0);
					nc.r0=x.get("R0").asDouble();
					nc.t0=x.get("T0").asDouble();
					nc.beta=x.get("beta").asDouble();
					r=params.get(1).asDouble();
				}
				return Var.createValue(ElectronicUtils.ntcBetaTtoR(nc, r));
			}
		});
		Functions.gf().add(new Functions.Func("ntcCoef") {			
			@Override
			public Var execute(Script script, List<Var> params) {
				// The argument count alone picks the mode: 2 means R0 and beta with T0 fixed at
				// 25, 3 means literal A, B and C, and 4 or 6 mean two or three measured
				// resistance/temperature pairs fitted by calcNtcCoefficients.
				if (params.size()!=2&&params.size()!=3&&params.size()!=4&&params.size()!=6) invalidNumberOfParams(script,"r,beta or a,b,c or r,t,r,t{,r,t}");
				ElectronicUtils.NtcCoefficients nc = new ElectronicUtils.NtcCoefficients();
				if (params.size() == 2) {
					nc.r0=params.get(0).asDouble();
					nc.t0=25.0;
					nc.beta=params.get(1).asDouble();
				} else if (params.size() == 3) {
					nc.a=params.get(0).asDouble();
					nc.b=params.get(1).asDouble();
					nc.c=params.get(2).asDouble();
				} else {
					double r1=params.get(0).asDouble();
					double t1=params.get(1).asDouble();
					double r2=params.get(2).asDouble();
					double t2=params.get(3).asDouble();
					if (params.size() == 6) {
						double r3=params.get(4).asDouble();
						double t3=params.get(5).asDouble();
						nc=ElectronicUtils.calcNtcCoefficients(r1, t1, r2, t2, r3, t3);						
					} else {
						nc=ElectronicUtils.calcNtcCoefficients(r1, t1, r2, t2);	
					}
				}
				// All six fields are always written whichever mode filled them, so the struct can
				// go straight back into ntc or ntcT, which pick their model from A and B.
				Var v=Var.createStruct();
				v.addVar(Var.createValue("A", nc.a));
				v.addVar(Var.createValue("B", nc.b));
				v.addVar(Var.createValue("C", nc.c));
				v.addVar(Var.createValue("R0", nc.r0));
				v.addVar(Var.createValue("T0", nc.t0));
				v.addVar(Var.createValue("beta", nc.beta));
				return v;
			}
		});
		Functions.gf().add(new Functions.Func("par") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// Needs at least two values; e.g. par(100,100) sums 1/100+1/100=0.02 and returns
				// 1/0.02=50.
				if (params.size()<2) invalidNumberOfParams(script,"number,number,...");
				boolean cpx=false;
				// One complex argument is enough to switch the whole calculation to complex
				// arithmetic, with the plain values taken through asComplex.
				for (int i=0;i<params.size();i++) {
					if (params.get(i).isComplex()) {
						cpx=true;
						break;
					}
				}
				if (cpx) { //Used for complex
					Complex sum=new Complex();
					boolean isZero=false;
					for (int i=0;i<params.size();i++) {
						Complex v=params.get(i).asComplex();
						// A magnitude below 2.5e-323 counts as zero; one such element makes the
						// whole result zero, as a zero in parallel dominates, and the loop stops
						// before taking its reciprocal.
						if (v.abs()<2.5e-323) {
							isZero=true;
							break;
						}
						sum=sum.add(v.reciprocal());
					}
					return Var.createValue(isZero?new Complex():sum.reciprocal());
				} else { //Used for normal double
					double sum=0.0;
					boolean isZero=false;
					for (int i=0;i<params.size();i++) {
						double v=params.get(i).asDouble();						
						// Same zero rule as the complex branch, so par(100,0) returns 0 instead of
						// dividing 1.0 by 0.
						if (Math.abs(v)<2.5e-323) {
							isZero=true;
							break;
						}
						sum=sum+1.0/v;
					}
					return Var.createValue(isZero?0:1.0/sum);
				}
			}
		});
		Functions.gf().add(new Functions.Func("findE") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"series,resistance");
			    // The series number is read as an int and the wanted value as a double;
			    // findValue's result is returned as a plain number.
			    return Var.createValue(ElectronicUtils.findValue(params.get(0).asInt(), params.get(1).asDouble())); 
			}
		});
		Functions.gf().add(new Functions.Func("findE6") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// Fixed-series shortcuts of findE, each taking only the wanted value.
				if (params.size()!=1) invalidNumberOfParams(script,"resistance");
			    return Var.createValue(ElectronicUtils.findE6(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("findE12") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"resistance");
			    return Var.createValue(ElectronicUtils.findE12(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("findE24") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"resistance");
			    return Var.createValue(ElectronicUtils.findE24(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("findE48") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"resistance");
			    return Var.createValue(ElectronicUtils.findE48(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("findE96") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"resistance");
			    return Var.createValue(ElectronicUtils.findE96(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("findE192") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"resistance");
			    return Var.createValue(ElectronicUtils.findE192(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("findRser") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"series,resistance");
				// findRser returns the two part values and the relative tolerance at indices 0, 1
				// and 2, which formatSerPar turns into R1, R2 and tolerance.
				double[] v=ElectronicUtils.findRser(params.get(0).asInt(), params.get(1).asDouble(),false);
				return formatSerPar(v,"R", "Series");
			}
		});
		Functions.gf().add(new Functions.Func("findRpar") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"series,resistance");
				double[] v=ElectronicUtils.findRpar(params.get(0).asInt(), params.get(1).asDouble(),false);
				return formatSerPar(v,"R", "Parallel");
			}
		});
		Functions.gf().add(new Functions.Func("findCpar") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"series,capacitance");
				// Capacitors in parallel add like resistors in series, so the capacitor parallel
				// search reuses findRser, and findCser below reuses findRpar for the same reason.
				double[] v=ElectronicUtils.findRser(params.get(0).asInt(), params.get(1).asDouble(),false);
				return formatSerPar(v,"C", "Parallel");
			}
		});

		Functions.gf().add(new Functions.Func("findCser") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"series,capacitance");
				double[] v=ElectronicUtils.findRpar(params.get(0).asInt(), params.get(1).asDouble(),false);
				return formatSerPar(v,"C", "Series");
			}
		});

		// Inductors combine like resistors, so the inductor searches map straight onto the
		// resistor searches with only the field prefix changed.
		Functions.gf().add(new Functions.Func("findLser") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"series,inductance");
				double[] v=ElectronicUtils.findRser(params.get(0).asInt(), params.get(1).asDouble(),false);
				return formatSerPar(v,"L", "Series");
			}
		});
		
		Functions.gf().add(new Functions.Func("findLpar") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"series,inductance");
				double[] v=ElectronicUtils.findRpar(params.get(0).asInt(), params.get(1).asDouble(),false);
				return formatSerPar(v,"L", "Parallel");
			}
		});
		
		Functions.gf().add(new Functions.Func("findR") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"series,resistance");
				// Three candidates are built for the same target: a single series value laid out
				// as [value, tolerance] and two-part combinations laid out as [v1, v2, tolerance].
				double[] single=ElectronicUtils.findR(params.get(0).asInt(), params.get(1).asDouble());
				double[] par=ElectronicUtils.findRpar(params.get(0).asInt(), params.get(1).asDouble(),false);
				double[] ser=ElectronicUtils.findRser(params.get(0).asInt(), params.get(1).asDouble(),false);
				// The single part wins when its error is no larger than both combinations, or when
				// it lies within 0.00001 of the target and counts as an exact hit; only otherwise
				// does isParBest choose between the parallel and the series pair.
				if ((Math.abs(single[1])<=Math.abs(par[2])&&Math.abs(single[1])<=Math.abs(ser[2]))||Math.abs(single[1])<=0.00001)
					return formatSingle(single,"R");
				if (ElectronicUtils.isParBest(par, ser))
					return formatSerPar(par,"R", "Parallel");
				return formatSerPar(ser,"R", "Series");
			}
		});
		
		Functions.gf().add(new Functions.Func("findC") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"series,capacitance");
				// For capacitors the two searches swap roles, so ser holds the findRpar result and
				// par the findRser result.
				double[] single=ElectronicUtils.findR(params.get(0).asInt(), params.get(1).asDouble());
				double[] ser=ElectronicUtils.findRpar(params.get(0).asInt(), params.get(1).asDouble(),false);
				double[] par=ElectronicUtils.findRser(params.get(0).asInt(), params.get(1).asDouble(),false);
				if ((Math.abs(single[1])<=Math.abs(par[2])&&Math.abs(single[1])<=Math.abs(ser[2]))||Math.abs(single[1])<=0.00001)
					return formatSingle(single,"C");
				// isParBest receives the findRser result first, the same argument order that findR
				// uses for its own par.
				if (ElectronicUtils.isParBest(par, ser))
					return formatSerPar(par,"C", "Parallel");
				return formatSerPar(ser,"C", "Series");
			}
		});
		
		Functions.gf().add(new Functions.Func("findL") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"series,inductance");
				// Same selection as findR, since inductors combine like resistors; the result
				// fields use the prefix L.
				double[] single=ElectronicUtils.findR(params.get(0).asInt(), params.get(1).asDouble());
				double[] par=ElectronicUtils.findRpar(params.get(0).asInt(), params.get(1).asDouble(),false);
				double[] ser=ElectronicUtils.findRser(params.get(0).asInt(), params.get(1).asDouble(),false);
				if ((Math.abs(single[1])<=Math.abs(par[2])&&Math.abs(single[1])<=Math.abs(ser[2]))||Math.abs(single[1])<=0.00001)
					return formatSingle(single,"L");
				if (ElectronicUtils.isParBest(par, ser))
					return formatSerPar(par,"L", "Parallel");
				return formatSerPar(ser,"L", "Series");
			}
		});

		// Console diagnostic: runs testSerPar over series 125, prints to standard output and
		// returns null instead of a value.
		Functions.gf().add(new Functions.Func("test+++") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=0) invalidNumberOfParams(script,"number,number");
				testSerPar(125);
				return null;
			}
		});
		
		// Returns 20·log10 of the voltage, e.g. 0.1 V gives -20 and 1 V gives 0; negative input is
		// clamped to 0, so it yields negative infinity rather than NaN.
		Functions.gf().add(new Functions.Func("dBV") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"voltage");
				double v=params.get(0).asDouble(); 
				if (v<0.0) v=0.0;
				return Var.createValue(20.0*Math.log10(v));
			}
		});

		Functions.gf().add(new Functions.Func("dBm") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// With one argument the value is a power in watts, and 0.001 W times 1000 is 1 mW,
				// or 0 dBm. With a resistance the value is a voltage and the power is v²/r, so 1 V
				// across 50 Ω is 0.02 W, 20 mW, about 13.0 dBm. Negative values are clamped to 0
				// first.
				if (params.size()==0||params.size()>2) invalidNumberOfParams(script,"value{,resistance}");
				double v=params.get(0).asDouble(); 
				if (v<0.0) v=0.0;
				if (params.size()>1) {
					double r=params.get(1).asDouble();
					return Var.createValue(10.0*Math.log10(v*v*1000.0/r));
				} else						 
					return Var.createValue(10.0*Math.log10(v*1000.0));
			}
		});
		
		Functions.gf().add(new Functions.Func("rtd") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// PT100 and PT1000, in any letter case, fix r0 at 100 or 1000, read the resistance
				// from the second argument and pass the type on as PT; any other type string is
				// passed unchanged and needs r0 and the resistance as the second and third
				// arguments.
				if (params.size()!=2&&params.size()!=3)
					invalidNumberOfParams(script,"type{,r0},resistance");
				String type=params.get(0).asString();
				double r0=0.0,r=0.0;
				if (type.equalsIgnoreCase("PT100")) {				
					r0=100.0;
					r=params.get(1).asDouble(); 					
					type="PT";
				} else if (type.equalsIgnoreCase("PT1000")) {				
					r0=1000.0;
					r=params.get(1).asDouble();					
					type="PT";
				} else {
					r0=params.get(1).asDouble();
					r=params.get(2).asDouble();
				}
				return Var.createValue(ElectronicUtils.rtdRtoT(type, r0, r));
			}
		});
		

		Functions.gf().add(new Functions.Func("ptcT") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2&&params.size()!=3) invalidNumberOfParams(script,"type,temperature{,Rref}");
				String type=params.get(0).asString();
				double t=params.get(1).asDouble();
				// When Rref is omitted, -1 is passed in its place and ptcTtoR decides what that
				// means.
				double rref=params.size()<3?-1:params.get(2).asDouble();
				return Var.createValue(ElectronicUtils.ptcTtoR(type, t, rref));
			}
		});

		Functions.gf().add(new Functions.Func("ptc") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2&&params.size()!=3) invalidNumberOfParams(script,"type,temperature{,Rref}");
				String type=params.get(0).asString();
				double r=params.get(1).asDouble();
				// Same -1 convention for an omitted Rref as ptcT, here for the
				// resistance-to-temperature direction.
				double rref=params.size()<3?-1:params.get(2).asDouble();
				return Var.createValue(ElectronicUtils.ptcRtoT(type, r, rref));
			}
		});

		Functions.gf().add(new Functions.Func("ptcTypes") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=0) invalidNumberOfParams(script,"No parameters");
				return Var.createValue(ElectronicUtils.ptcTypes());
			}
		});

		Functions.gf().add(new Functions.Func("ptcInfo") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"Type");
				// Looks up the parameter object for the type name with ptcParams and returns the
				// Var that its getParams builds.
				return ElectronicUtils.ptcParams(params.get(0).asString()).getParams();
			}
		});

		
		// Mirrors rtd: PT100 and PT1000 fix r0 and become type PT, other types take r0 and the
		// temperature as the second and third arguments.
		Functions.gf().add(new Functions.Func("rtdT") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2&&params.size()!=3)
					invalidNumberOfParams(script,"type{,r0},temperature");
				String type=params.get(0).asString();
				double r0=0.0,t=0.0;
				if (type.equalsIgnoreCase("PT100")) {				
					r0=100.0;
					t=params.get(1).asDouble(); 					
					type="PT";
				} else if (type.equalsIgnoreCase("PT1000")) {				
					r0=1000.0;
					t=params.get(1).asDouble();					
					type="PT";
				} else {
					r0=params.get(1).asDouble();
					t=params.get(2).asDouble();
				}
				return Var.createValue(ElectronicUtils.rtdTtoR(type, r0, t));
			}
		});
		
		Functions.gf().add(new Functions.Func("thermocouple") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"type,voltage");
				String type=params.get(0).asString(); 					
				double volt=params.get(1).asDouble();						
				return Var.createValue(Thermocouples.thermocouple(type, volt));
			}
		});

		Functions.gf().add(new Functions.Func("thermocoupleT") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"type,temperature");
				String type=params.get(0).asString(); 					
				double temperature=params.get(1).asDouble();						
				return Var.createValue(Thermocouples.thermocoupleT(type, temperature));
			}
		});
		
		Functions.gf().add(new Functions.Func("thermocoupleInfo") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"type");
				// Only the first character of the trimmed type is used, and an empty string falls
				// back to J.
				String type=params.get(0).asString().trim(); 		
				if (type.length()==0) 
					type="J";
				else 
					type=type.substring(0,1); 					
				Var v=Var.createStruct();
				// The reported type is upper-cased, but the range lookups below receive the
				// character as it was given; e.g. k-type reports K and queries with 'k'.
				v.addVar(Var.createValue("type", type.toUpperCase()));
				v.addVar(Var.createValue("MinTemp", Thermocouples.thermocoupleMinT(type.charAt(0))));
				v.addVar(Var.createValue("MaxTemp", Thermocouples.thermocoupleMaxT(type.charAt(0))));
				v.addVar(Var.createValue("MinVolt", Thermocouples.thermocoupleMinV(type.charAt(0))));
				v.addVar(Var.createValue("MaxVolt", Thermocouples.thermocoupleMaxV(type.charAt(0))));
				return v;
			}
		});

		// Second zero-argument diagnostic: runs Thermocouples.test and returns null.
		Functions.gf().add(new Functions.Func("test+++") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=0) invalidNumberOfParams(script,"");
				Thermocouples.test();
				return null;
			}
		});
		
		Functions.gf().add(new Functions.Func("vdivLowR") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=3) invalidNumberOfParams(script,"vin,highR,vout");
				double vin=params.get(0).asDouble(); 					
				double highR=params.get(1).asDouble(); 					
				double vout=params.get(2).asDouble();						
				// The three inputs are passed in order to vdivLowR, whose single number is
				// returned.
				return Var.createValue(ElectronicUtils.vdivLowR(vin, highR, vout));
			}
		});
		
		Functions.gf().add(new Functions.Func("vdiv") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// Three arguments analyse a given divider and return Vout and current. Four
				// arguments search the given series for R1 and R2 to meet vin, vout and current,
				// and also report the Vout, current and tolerance actually reached, read from
				// result indices 0 to 4.
				if (params.size()!=3&&params.size()!=4) invalidNumberOfParams(script,"vin,r1,r2 or series,vin,vout,current");				
				Var v=Var.createStruct();
				if (params.size()==3) {
					double vin=params.get(0).asDouble(); 					
					double r1=params.get(1).asDouble(); 					
					double r2=params.get(2).asDouble();						
					double[] result=ElectronicUtils.vdiv(vin, r1, r2);				
					v.addVar(Var.createValue("Vout", result[0]));
					v.addVar(Var.createValue("current", result[1]));
				} else {
					int series=params.get(0).asInt(); 					
					double vin=params.get(1).asDouble(); 					
					double vout=params.get(2).asDouble(); 					
					double current=params.get(3).asDouble();						
					double[] result=ElectronicUtils.vdiv(series, vin, vout, current);						
					v.addVar(Var.createValue("R1", result[0]));
					v.addVar(Var.createValue("R2", result[1]));
					v.addVar(Var.createValue("Vout", result[2]));
					v.addVar(Var.createValue("current", result[3]));
					v.addVar(Var.createValue("tolerance", result[4]));
				}				
				return v;
			}
		});
		
		Functions.gf().add(new Functions.Func("vdiv2") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=4) invalidNumberOfParams(script,"series,vin,vout,current");
				int series=params.get(0).asInt(); 					
				double vin=params.get(1).asDouble(); 					
				double vout=params.get(2).asDouble(); 					
				double current=params.get(3).asDouble();
				double[] result=ElectronicUtils.vdiv2(series, vin, vout, current);			
				Var v=Var.createStruct();
				v.addVar(Var.createValue("R1", result[0]));
				// vdiv2 returns six values. An infinite third value means the second resistor is a
				// single part reported as R2; otherwise it is made of two parts, R2A and R2B.
				// Indices 3 to 5 always hold Vout, current and tolerance.
				if (Double.isInfinite(result[2])) {
					v.addVar(Var.createValue("R2", result[1]));						
				} else {
					v.addVar(Var.createValue("R2A", result[1]));
					v.addVar(Var.createValue("R2B", result[2]));
				}
				v.addVar(Var.createValue("Vout", result[3]));
				v.addVar(Var.createValue("current", result[4]));
				v.addVar(Var.createValue("tolerance", result[5]));
				return v;
			}
		});		

		Functions.gf().add(new Functions.Func("cpxC") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// Two arguments give frequency and capacitance, and three add a series resistance;
				// any other count goes to invalidNumberOfParams, and the trailing return null is
				// reached only if that call returns.
				switch (params.size()) {
				case 2:
					return Var.createValue(ElectronicUtils.cpxC(params.get(0).asDouble(), params.get(1).asDouble()));
				case 3:
					return Var.createValue(ElectronicUtils.cpxC(params.get(0).asDouble(), params.get(1).asDouble(),params.get(2).asDouble()));
				default:
					invalidNumberOfParams(script,"freq,C,Rs");
				}
				return null;
			}
		});
		Functions.gf().add(new Functions.Func("cpxL") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// Same shape as cpxC for an inductor: frequency and inductance, optionally
				// followed by a series resistance.
				switch (params.size()) {
				case 2:
					return Var.createValue(ElectronicUtils.cpxL(params.get(0).asDouble(), params.get(1).asDouble()));
				case 3:
					return Var.createValue(ElectronicUtils.cpxL(params.get(0).asDouble(), params.get(1).asDouble(),params.get(2).asDouble()));
				default:
					invalidNumberOfParams(script,"freq,L,Rs");
				}
				return null;
			}
		});
		Functions.gf().add(new Functions.Func("cpxR") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// Only the one-argument form is accepted, and that argument goes to cpxR as the
				// resistance.
				switch (params.size()) {
				case 1:
					return Var.createValue(ElectronicUtils.cpxR(params.get(0).asDouble()));
				default:
					invalidNumberOfParams(script,"freq,R");
				}
				return null;
			}
		});		
		Functions.gf().add(new Functions.Func("cpxCLRs") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=4&&params.size()!=5) invalidNumberOfParams(script,"freq,C,L,Rs{,Rp]");
				double f=params.get(0).asDouble();
				double c=params.get(1).asDouble();
				double l=params.get(2).asDouble();
				double rs=params.get(3).asDouble();
				// L with its series resistance, plus C, forms a series branch; a fifth argument
				// places Rp in parallel across that whole branch.
				Complex v=ElectronicUtils.cpxL(f, l, rs).add(ElectronicUtils.cpxC(f, c));
				if (params.size()==5) {
					double rp=params.get(4).asDouble();
					v=ElectronicUtils.par(v, ElectronicUtils.cpxR(rp));
				}						
				return Var.createValue(v);
			}
		});
		Functions.gf().add(new Functions.Func("cpxCLRp") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=4&&params.size()!=5) invalidNumberOfParams(script,"freq,C,L,Rs{,Rp]");
				double f=params.get(0).asDouble();
				double c=params.get(1).asDouble();
				double l=params.get(2).asDouble();
				double rs=params.get(3).asDouble();
				// Here L and C are combined in parallel, an optional Rp is put in parallel as
				// well, and Rs is added in series last, after all parallel combinations.
				Complex v=ElectronicUtils.par(ElectronicUtils.cpxL(f, l),ElectronicUtils.cpxC(f, c));
				if (params.size()==5) {
					double rp=params.get(4).asDouble();
					v=ElectronicUtils.par(v, ElectronicUtils.cpxR(rp));
				}						
				return Var.createValue(v.add(ElectronicUtils.cpxR(rs)));
			}
		});
		Functions.gf().add(new Functions.Func("cpxToQ") {
			@Override
			public Var execute(Script script, List<Var> params) {
				switch (params.size()) {
				case 1:
					// The helper's result is unwrapped with doubleValue so the script receives a
					// plain number.
					return Var.createValue(ElectronicUtils.cpxToQ(params.get(0).asComplex()).doubleValue());
				default:
					invalidNumberOfParams(script,"complex");
				}
				return null;
			}
		});
		Functions.gf().add(new Functions.Func("cpxToZ") {
			@Override
			public Var execute(Script script, List<Var> params) {
				switch (params.size()) {
				case 1:
					return Var.createValue(ElectronicUtils.cpxToZ(params.get(0).asComplex()).doubleValue());
				default:
					invalidNumberOfParams(script,"complex");
				}
				return null;
			}
		});

		Functions.gf().add(new Functions.Func("cpxToPhase") {
			@Override
			public Var execute(Script script, List<Var> params) {
				switch (params.size()) {
				case 1:
					return Var.createValue(ElectronicUtils.cpxToPhase(params.get(0).asComplex()).doubleValue());
				default:
					invalidNumberOfParams(script,"complex");
				}
				return null;
			}
		});

		Functions.gf().add(new Functions.Func("cpxToCLRs") {
			@Override
			public Var execute(Script script, List<Var> params) {
				switch (params.size()) {
				case 2: {
					// cpxToCLRs returns the reactive part first and the resistance second. A
					// negative first value is a capacitance, reported as its positive magnitude
					// under C; a positive one is an inductance L; exactly 0.0 means a pure
					// resistance reported only as R.
					double[] v=ElectronicUtils.cpxToCLRs(params.get(0).asDouble(), params.get(1).asComplex()); 
					Var result=Var.createStruct();
					if (v[0]!=0.0) {
						if (v[0]<0.0) 
							result.addVar(Var.createValue("C", -v[0]));
						else
							result.addVar(Var.createValue("L", v[0]));
						result.addVar(Var.createValue("Rs", v[1]));						
					} else {
						result.addVar(Var.createValue("R", v[1]));
					}
					return result;
				}
				default:
					invalidNumberOfParams(script,"complex");
				}
				return null;
			}
		});

		Functions.gf().add(new Functions.Func("cpxToCLRp") {
			@Override
			public Var execute(Script script, List<Var> params) {
				switch (params.size()) {
				case 2: {
					// Same decoding as cpxToCLRs, but the resistance of a reactive result is named
					// Rp for the parallel model.
					double[] v=ElectronicUtils.cpxToCLRp(params.get(0).asDouble(), params.get(1).asComplex()); 
					Var result=Var.createStruct();
					if (v[0]!=0.0) {
						if (v[0]<0.0) 
							result.addVar(Var.createValue("C", -v[0]));
						else
							result.addVar(Var.createValue("L", v[0]));
						result.addVar(Var.createValue("Rp", v[1]));						
					} else {
						result.addVar(Var.createValue("R", v[1]));
					}
					return result;
				}
				default:
					invalidNumberOfParams(script,"complex");
				}
				return null;
			}
		});


		Functions.gf().add(new Functions.Func("fft") {
			@Override
			public Var execute(Script script, List<Var> params) {
			    if (params.size()!=1) invalidNumberOfParams(script,"inputDataArray");
                // Get the input data points.
                Var input=params.get(0);
                
                // Convert input to double.
                double[] inputDataArray = null;
                // Arrays are read element by element through asDouble, a vector supplies its
                // doubles through getVec, and any other type throws
                // OperationNotSupportedForDataTypeException.
                if (input.isArray()) {
                	inputDataArray=new double[input.getSize()];
                	for (int i=0;i<input.getSize();++i) inputDataArray[i]=input.get(i).asDouble();
                } else if (input.isVector()) {
                	inputDataArray=input.asVector().getVec();
                } else {
                	throw new ProgramExceptions.OperationNotSupportedForDataTypeException(script, "Only supported for array and vector", input);
                }

                // Interpolate to get 2^n points.
                int nn = FFT.pointsPower2(inputDataArray.length);
                
                // FFT function calculations
                inputDataArray=FFT.interpolate(nn,inputDataArray);
                // pointsPower2 picks a power-of-two point count for the input length and
                // interpolate resamples the data to that many points before the transform, so the
                // output length follows nn rather than the input length.
                Complex[] output = FFT.fft(inputDataArray);

                // Create an array of complex numbers.
                Var result=Var.createArray();
                
                // Store fft calculations in the array variable as output.                    
                for (int i =0; i < output.length; i++) {
                	// Each complex bin is stored at its own index in a script array, in the order
                	// FFT.fft returns them.
                	Var v=Var.createValue(output[i]);
                	result.addVar(i, v);
                }

                return result;
          }
        });		
	}

	/**
	 * Sweeps values from 10 to 100 in steps of 0.0001, about 900,000 values, through the same
	 * single/parallel/series choice as findR. It counts how often each topology wins and tracks
	 * the worst tolerance of each candidate and of the chosen one. Results go to standard output
	 * only.
	 */
	static void testSerPar(int series) {
		double value= 10.0;
		String s="";
		double tol=0.0,maxTol=0.0,maxTols=0.0,maxTolp=0.0,maxTolss=0.0;
		double delta=0.0001;
		int cp=0,cs=0,css=0;
		System.out.println("Series: "+ElectronicUtils.getSeriesName(series)+"  -------------------------------------------------------");
		// Locale.US without grouping and with at most two fraction digits keeps the printed
		// percentages uniform, e.g. a tolerance of 0.1234 prints as 12.34.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
	    nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(2);
		do {
			double[] single=ElectronicUtils.findR(series, value);
			double[] par=ElectronicUtils.findRpar(series, value,false);
			double[] ser=ElectronicUtils.findRser(series, value,false);
			if ((Math.abs(single[1])<=Math.abs(par[2])&&Math.abs(single[1])<=Math.abs(ser[2]))||Math.abs(single[1])<=0.00001) {
				css++;
				s=formatSingle(single,"R").asString();
				tol=single[1];				
			}else if (ElectronicUtils.isParBest(par, ser)) {
				cp++;
				s=formatSerPar(par,"R", "Parallel").asString();
				tol= par[2];
			} else {
				s=formatSerPar(ser,"R","Series").asString();
				cs++;
				tol= ser[2];
			}
			// Worst values keep their sign but are compared by magnitude, so -0.05 replaces a
			// stored 0.03.
			if (Math.abs(single[1])>Math.abs(maxTolss)) maxTolss=single[1];
			if (Math.abs(par[2])>Math.abs(maxTolp)) maxTolp= par[2];
			if (Math.abs(ser[2])>Math.abs(maxTols)) maxTols= ser[2];
			if (Math.abs(tol)>Math.abs(maxTol)) maxTol=tol;
			// Only values whose chosen match is off by more than 0.111, that is 11.1 %, are
			// printed in detail with all three candidates.
			if (Math.abs(tol)>0.111) {
				System.out.println("Single: "+StringUtil.formatDoubleEE(single[0])+"  "+nf.format(single[1]*100)+"%");
				System.out.println("Par: "+StringUtil.formatDoubleEE(par[0])+"  "+StringUtil.formatDoubleEE(par[1])+"  "+nf.format(par[2]*100)+"%");
				System.out.println("Ser: "+StringUtil.formatDoubleEE(ser[0])+"  "+StringUtil.formatDoubleEE(ser[1])+"  "+nf.format(ser[2]*100)+"%");
				System.out.println(StringUtil.formatDoubleEE(value, false)+"  ->  "+s);
				System.out.println();
			}
			value+=delta;
		} while (value<=100.0+delta);
		System.out.println();
		System.out.println("Worst tolerance: "+nf.format(maxTol*100)+"%   Single: "+nf.format(maxTolss*100)+"%  Series: "+nf.format(maxTols*100)+"%    Parallel: "+nf.format(maxTolp*100)+"%");
		double sum=(css+cs+cp)/100;
		System.out.println("Topology distribution: Single: "+nf.format(css/sum)+"%  series: "+nf.format(cs/sum)+"%  parallel: "+nf.format(cp/sum)+"%");
		System.out.println();
	}
	
	/**
	 * Packs a two-part result [v1, v2, tolerance] into a struct with the fields type, component+1,
	 * component+2 and tolerance, e.g. R1 and R2 for resistors.
	 */
	static Var formatSerPar(double[] value, String component, String type) {
		Var v=Var.createStruct();
		v.addVar(Var.createValue("type",type));
		v.addVar(Var.createValue(component+"1",value[0]));
		v.addVar(Var.createValue(component+"2",value[1]));
		v.addVar(Var.createValue("tolerance",value[2]));
		return v;		
	}

	/**
	 * Single-part counterpart of formatSerPar: [value, tolerance] becomes type Single, a field
	 * named by the bare component letter, and tolerance.
	 */
	static Var formatSingle(double[] value, String component) {
		Var v=Var.createStruct();
		v.addVar(Var.createValue("type","Single"));
		v.addVar(Var.createValue(component,value[0]));
		v.addVar(Var.createValue("tolerance",value[1]));
		return v;		
	}
}
