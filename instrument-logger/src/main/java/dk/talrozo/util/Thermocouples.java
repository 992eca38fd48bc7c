/*
 * Converts between thermocouple temperature in °C and output voltage in volts for types J, B, E,
 * N, R, S, T and K, in both directions. Each direction keeps static Table segments per type, each
 * a polynomial fitted over its own input range. The conversion methods pick the first segment
 * whose max covers the input and evaluate it. Forward tables take °C and give mV, and inverse
 * tables take mV and give °C, so the public methods scale by 1000 at the boundary. The Min/Max
 * methods expose the covered ranges, and test sweeps every type through a round trip to report the
 * worst error.
 */
package dk.talrozo.util;

/**
 * Thermocouple converters
 */
public class Thermocouples {

  /**
   * Holds one polynomial segment: min and max bound the input it was fitted for, and table holds
   * coefficients in rising power order, with table[0] as the constant term. calc does not check
   * the range; callers select the segment before calling it.
   */
  private static class Table {
    char type;
    double min, max;
    double table[];

    public Table(char type, double min, double max, double table[]) {
      this.type = type;
      this.min = min;
      this.max = max;
      this.table = table;
    }

    /**
     * Evaluates the sum of table[i] * value^i, using Math.pow for each term. For example, table
     * {1, 2, 3} at value 2 gives 1 + 2*2 + 3*4 = 17. An empty table returns 0. Math.pow(0, 0) is
     * 1, so the constant term still applies at value 0.
     */
    public double calc(double value) {
      double sum = 0.0;
      for (int i = 0; i < table.length; i++) {
        sum += table[i] * Math.pow(value, i);
      }
      return sum;
    }

  }

  /**
   * Segment that adds a bell-shaped term on top of the plain polynomial; within this class it is
   * built only for TK2, the positive K range.
   */
  private static class TableK extends Table {
    // Exponential correction term for positive temperatures
    private double a0 = 0.1185976, a1 = -0.0001183432, a2 = 126.9686;

    public TableK(char type, double min, double max, double table[]) {
      super(type, min, max, table);
    }

    /**
     * Calls super.calc first, then for value above 0 adds a0 * exp(a1 * (value - a2)^2). Because
     * a1 is negative, the added term peaks at value = a2, where the exponent is 0 and the term
     * equals a0 = 0.1185976, and it shrinks away from there. At exactly 0 nothing is added.
     */
    public double calc(double value) {
      double sum = super.calc(value);
      if (value > 0)
        sum += a0 * Math.exp(a1 * (value - a2) * (value - a2));

      return sum;
    }
  }

  /**
   * Forward tables take °C and give mV. Each type's segments are listed in ascending order, and
   * each segment's min equals the previous segment's max, so the range checks in thermocoupleT
   * cover the whole span without gaps.
   */
  static Table TJ1 = new Table('J', -210.0, 760.0, new double[] { 0.000000000000E+00,
      5.038118781500E-02, 3.047583693000E-05, -8.568106572000E-08, 1.322819529500E-10,
      -1.705295833700E-13, 2.094809069700E-16, -1.253839533600E-19, 1.563172569700E-23 });
  static Table TJ2 = new Table('J', 760.0, 1200.0, new double[] { 2.964562568100E+02,
      -1.497612778600E+00, 3.178710392400E-03, -3.184768670100E-06, 1.572081900400E-09,
      -3.069136905600E-13 });

  static Table TE1 = new Table('E', -270, 0, new double[] { 0.000000000000E+00,
      5.866550870800E-02, 4.541097712400E-05, -7.799804868600E-07, -2.580016084300E-08,
      -5.945258305700E-10, -9.321405866700E-12, -1.028760553400E-13, -8.037012362100E-16,
      -4.397949739100E-18, -1.641477635500E-20, -3.967361951600E-23, -5.582732872100E-26,
      -3.465784201300E-29 });
  static Table TE2 = new Table('E', 0, 1000.0, new double[] { 0.000000000000E+00,
      5.866550871000E-02, 4.503227558200E-05, 2.890840721200E-08, -3.305689665200E-10,
      6.502440327000E-13, -1.919749550400E-16, -1.253660049700E-18, 2.148921756900E-21,
      -1.438804178200E-24, 3.596089948100E-28 });

  static Table TB1 = new Table('B', 0, 630.615, new double[] { 0.000000000000E+00,
      -2.465081834600E-04, 5.904042117100E-06, -1.325793163600E-09, 1.566829190100E-12,
      -1.694452924000E-15, 6.299034709400E-19 });
  static Table TB2 = new Table('B', 630.615, 1820.0, new double[] { -3.893816862100E+00,
      2.857174747000E-02, -8.488510478500E-05, 1.578528016400E-07, -1.683534486400E-10,
      1.110979401300E-13, -4.451543103300E-17, 9.897564082100E-21, -9.379133028900E-25 });

  static Table TN1 = new Table('N', -270, 0, new double[] { 0.000000000000E+00,
      2.615910596200E-02, 1.095748422800E-05, -9.384111155400E-08, -4.641203975900E-11,
      -2.630335771600E-12, -2.265343800300E-14, -7.608930079100E-17, -9.341966783500E-20 });
  static Table TN2 = new Table('N', 0, 1300.0, new double[] { 0.000000000000E+00,
      2.592939460100E-02, 1.571014188000E-05, 4.382562723700E-08, -2.526116979400E-10,
      6.431181933900E-13, -1.006347151900E-15, 9.974533899200E-19, -6.086324560700E-22,
      2.084922933900E-25, -3.068219615100E-29 });

  static Table TR1 = new Table('R', -50, 1064.18, new double[] { 0.000000000000E+00,
      5.289617297650E-03, 1.391665897820E-05, -2.388556930170E-08, 3.569160010630E-11,
      -4.623476662980E-14, 5.007774410340E-17, -3.731058861910E-20, 1.577164823670E-23,
      -2.810386252510E-27 });
  static Table TR2 = new Table('R', 1064.18, 1664.5, new double[] { 2.951579253160E+00,
      -2.520612513320E-03, 1.595645018650E-05, -7.640859475760E-09, 2.053052910240E-12,
      -2.933596681730E-16 });
  static Table TR3 = new Table('R', 1664.5, 1768.1, new double[] { 1.522321182090E+02,
      -2.688198885450E-01, 1.712802804710E-04, -3.458957064530E-08, -9.346339710460E-15 });

  static Table TS1 = new Table('S', -50, 1064.18, new double[] { 0.000000000000E+00,
      5.403133086310E-03, 1.259342897400E-05, -2.324779686890E-08, 3.220288230360E-11,
      -3.314651963890E-14, 2.557442517860E-17, -1.250688713930E-20, 2.714431761450E-24 });
  static Table TS2 = new Table('S', 1064.18, 1664.5, new double[] { 1.329004440850E+00,
      3.345093113440E-03, 6.548051928180E-06, -1.648562592090E-09, 1.299896051740E-14 });
  static Table TS3 = new Table('S', 1664.5, 1768.1, new double[] { 1.466282326360E+02,
      -2.584305167520E-01, 1.636935746410E-04, -3.304390469870E-08, -9.432236906120E-15 });

  static Table TT1 = new Table('T', -270, 0, new double[] { 0.000000000000E+00,
      3.874810636400E-02, 4.419443434700E-05, 1.184432310500E-07, 2.003297355400E-08,
      9.013801955900E-10, 2.265115659300E-11, 3.607115420500E-13, 3.849393988300E-15,
      2.821352192500E-17, 1.425159477900E-19, 4.876866228600E-22, 1.079553927000E-24,
      1.394502706200E-27, 7.979515392700E-31 });
  static Table TT2 = new Table('T', 0, 400.0, new double[] { 0.000000000000E+00,
      3.874810636400E-02, 3.329222788000E-05, 2.061824340400E-07, -2.188225684600E-09,
      1.099688092800E-11, -3.081575877200E-14, 4.547913529000E-17, -2.751290167300E-20 });

  static Table TK1 = new Table('K', -270, 0, new double[] { 0.000000000000E+00,
      3.945012802500E-02, 2.362237359800E-05, -3.285890678400E-07, -4.990482877700E-09,
      -6.750905917300E-11, -5.741032742800E-13, -3.108887289400E-15, -1.045160936500E-17,
      -1.988926687800E-20, -1.632269748600E-23 });
  /**
   * The only segment built as TableK, so its calc adds the exponential term for temperatures above
   * 0.
   */
  static Table TK2 = new TableK('K', 0, 1372.0, new double[] { -1.760041368600E-02,
      3.892120497500E-02, 1.855877003200E-05, -9.945759287400E-08, 3.184094571900E-10,
      -5.607284488900E-13, 5.607505905900E-16, -3.202072000300E-19, 9.715114715200E-23,
      -1.210472127500E-26 });

  /**
   * type J by default
   */
  public static double thermocoupleT(String type, double temperature) {
    // Blank or whitespace-only strings fall back to type J, and a null string throws
    // NullPointerException from trim. Only the first character is used, so "K-type" selects K. "
    // K" passes this test, but charAt(0) is then a space, so thermocoupleT returns 0.0.
    if (type.trim().length() == 0)
      type = "J";
    return thermocoupleT(type.charAt(0), temperature);
  }

  /**
   * temperature in C, result in V
   *
   * @param type
   * @param temperature
   * @return voltage
   */
  public static double thermocoupleT(char type, double temperature) {

    // toUpperCase lets lower-case type letters through, and any letter not listed falls out of the
    // switch to return 0.0. Within each case the checks run lowest segment first: input below the
    // first min returns 0, then each segment takes inputs up to and including its max, so a
    // boundary value goes to the lower segment. Input above the last max also returns 0, so an
    // out-of-range result cannot be told apart from a 0 V result by value; callers that need to
    // know should check thermocoupleMinT and thermocoupleMaxT first.
    switch (Character.toUpperCase(type)) {
    // Example: 800 °C is not below -210 and is above 760, so TJ2 evaluates it and the mV result is
    // divided by 1000 to give volts. Exactly 760 °C still uses TJ1.
    case 'J':
      if (temperature < TJ1.min)
        return 0;
      if (temperature <= TJ1.max)
        return TJ1.calc(temperature) / 1000.0;
      if (temperature <= TJ2.max)
        return TJ2.calc(temperature) / 1000.0;
      return 0;
    // B starts at 0 °C, so any negative temperature returns 0.
    case 'B':
      if (temperature < TB1.min)
        return 0;
      if (temperature <= TB1.max)
        return TB1.calc(temperature) / 1000.0;
      if (temperature <= TB2.max)
        return TB2.calc(temperature) / 1000.0;
      return 0;
    case 'E':
      if (temperature < TE1.min)
        return 0;
      if (temperature <= TE1.max)
        return TE1.calc(temperature) / 1000.0;
      if (temperature <= TE2.max)
        return TE2.calc(temperature) / 1000.0;
      return 0;
    case 'N':
      if (temperature < TN1.min)
        return 0;
      if (temperature <= TN1.max)
        return TN1.calc(temperature) / 1000.0;
      if (temperature <= TN2.max)
        return TN2.calc(temperature) / 1000.0;
      return 0;
    // R and S have three forward segments, so a third check is needed before the out-of-range 0.
    case 'R':
      if (temperature < TR1.min)
        return 0;
      if (temperature <= TR1.max)
        return TR1.calc(temperature) / 1000.0;
      if (temperature <= TR2.max)
        return TR2.calc(temperature) / 1000.0;
      if (temperature <= TR3.max)
        return TR3.calc(temperature) / 1000.0;
      return 0;
    case 'S':
      if (temperature < TS1.min)
        return 0;
      if (temperature <= TS1.max)
        return TS1.calc(temperature) / 1000.0;
      if (temperature <= TS2.max)
        return TS2.calc(temperature) / 1000.0;
      if (temperature <= TS3.max)
        return TS3.calc(temperature) / 1000.0;
      return 0;
    // T stops at 400 °C; anything hotter returns 0.
    case 'T':
      if (temperature < TT1.min)
        return 0;
      if (temperature <= TT1.max)
        return TT1.calc(temperature) / 1000.0;
      if (temperature <= TT2.max)
        return TT2.calc(temperature) / 1000.0;
      return 0;

    // Positive K temperatures go through TK2, a TableK that adds its exponential term, while 0 °C
    // itself stays in TK1.
    case 'K':
      if (temperature < TK1.min)
        return 0;
      if (temperature <= TK1.max)
        return TK1.calc(temperature) / 1000.0;
      if (temperature <= TK2.max)
        return TK2.calc(temperature) / 1000.0;
      return 0;
    }
    return 0.0;
  }

  /**
   * Returns the upper end of the forward range from each type's last segment; for example, R gives
   * TR3.max, 1768.1. Unknown types return 0.0.
   */
  public static double thermocoupleMaxT(char type) {
    switch (Character.toUpperCase(type)) {
    case 'J':
      return TJ2.max;
    case 'B':
      return TB2.max;
    case 'E':
      return TE2.max;
    case 'N':
      return TN2.max;
    case 'R':
      return TR3.max;
    case 'S':
      return TS3.max;
    case 'T':
      return TT2.max;
    case 'K':
      return TK2.max;
    }
    return 0.0;
  }

  /**
   * Returns the lower end of the forward range from each type's first segment, for example -210.0
   * for J. Unknown types return 0.0.
   */
  public static double thermocoupleMinT(char type) {
    switch (Character.toUpperCase(type)) {
    case 'J':
      return TJ1.min;
    case 'B':
      return TB1.min;
    case 'E':
      return TE1.min;
    case 'N':
      return TN1.min;
    case 'R':
      return TR1.min;
    case 'S':
      return TS1.min;
    case 'T':
      return TT1.min;
    case 'K':
      return TK1.min;
    }
    return 0.0;
  }

  /**
   * Inverse tables take mV and give °C. thermocouple checks only the first segment's min and then
   * each segment's max in order, so the min of any later segment is never consulted.
   */
  static Table TRJ1 = new Table('J', -8.095, 0.0, new double[] { 0.000000000000E+00,
      1.952826800000E+01, -1.228618500000E+00, -1.075217800000E+00, -5.908693300000E-01,
      -1.725671300000E-01, -2.813151300000E-02, -2.396337000000E-03, -8.382332100000E-05 });
  static Table TRJ2 = new Table('J', 0, 42.919, new double[] { 0.000000000000E+00,
      1.978425000000E+01, -2.001204000000E-01, 1.036969000000E-02, -2.549687000000E-04,
      3.585153000000E-06, -5.344285000000E-08, 5.099890000000E-10 });
  static Table TRJ3a = new Table('J', 42.919, 69.553, new double[] { -3.113581870000E+03,
      3.005436840000E+02, -9.947732300000E+00, 1.702766300000E-01, -1.430334680000E-03,
      4.738860840000E-06 });

  static Table TRJ3 = new Table('J', 42.919, 69.553, new double[] { -3.113581870000E+03,
      3.005436840000E+02, -9.947732300000E+00, 1.702766300000E-01, -1.430334680000E-03,
      4.738860840000E-06 });

  static Table TRB1 = new Table('B', 0.291, 2.431, new double[] { 9.842332100000E+01,
      6.997150000000E+02, -8.476530400000E+02, 1.005264400000E+03, -8.334595200000E+02,
      4.550854200000E+02, -1.552303700000E+02, 2.988675000000E+01, -2.474286000000E+00 });
  static Table TRB2 = new Table('B', 2.431, 13.820, new double[] { 2.131507100000E+02,
      2.851050400000E+02, -5.274288700000E+01, 9.916080400000E+00, -1.296530300000E+00,
      1.119587000000E-01, -6.062519900000E-03, 1.866169600000E-04, -2.487858500000E-06 });

  static Table TRE1 = new Table('E', -8.825, 0.0, new double[] { 0.000000000000E+00,
      1.697728800000E+01, -4.351497000000E-01, -1.585969700000E-01, -9.250287100000E-02,
      -2.608431400000E-02, -4.136019900000E-03, -3.403403000000E-04, -1.156489000000E-05,
      0.000000000000E+00 });
  static Table TRE2 = new Table('E', 0.0, 76.373, new double[] { 0.000000000000E+00,
      1.705703500000E+01, -2.330175900000E-01, 6.543558500000E-03, -7.356274900000E-05,
      -1.789600100000E-06, 8.403616500000E-08, -1.373587900000E-09, 1.062982300000E-11,
      -3.244708700000E-14 });

  static Table TRN1 = new Table('N', -3.990, 0.000, new double[] { 0.000000000000E+00,
      3.843684700000E+01, 1.101048500000E+00, 5.222931200000E+00, 7.206052500000E+00,
      5.848858600000E+00, 2.775491600000E+00, 7.707516600000E-01, 1.158266500000E-01,
      7.313886800000E-03 });
  static Table TRN2 = new Table('N', 0.000, 20.613, new double[] { 0.000000000000E+00,
      3.868960000000E+01, -1.082670000000E+00, 4.702050000000E-02, -2.121690000000E-06,
      -1.172720000000E-04, 5.392800000000E-06, -7.981560000000E-08 });
  static Table TRN3 = new Table('N', 20.613, 47.513, new double[] { 1.972485000000E+01,
      3.300943000000E+01, -3.915159000000E-01, 9.855391000000E-03, -1.274371000000E-04,
      7.767022000000E-07 });

  static Table TRR1 = new Table('R', -0.226, 1.923, new double[] { 0.000000000000E+00,
      1.889138000000E+02, -9.383529000000E+01, 1.306861900000E+02, -2.270358000000E+02,
      3.514565900000E+02, -3.895390000000E+02, 2.823947100000E+02, -1.260728100000E+02,
      3.135361100000E+01, -3.318776900000E+00 });
  static Table TRR2 = new Table('R', 1.923, 13.228, new double[] { 1.334584505000E+01,
      1.472644573000E+02, -1.844024844000E+01, 4.031129726000E+00, -6.249428360000E-01,
      6.468412046000E-02, -4.458750426000E-03, 1.994710149000E-04, -5.313401790000E-06,
      6.481976217000E-08 });
  static Table TRR3 = new Table('R', 11.361, 19.739, new double[] { -8.199599416000E+01,
      1.553962042000E+02, -8.342197663000E+00, 4.279433549000E-01, -1.191577910000E-02,
      1.492290091000E-04 });
  static Table TRR4 = new Table('R', 19.739, 21.103, new double[] { 3.406177836000E+04,
      -7.023729171000E+03, 5.582903813000E+02, -1.952394635000E+01, 2.560740231000E-01 });

  static Table TRS1 = new Table('R', -.235, 1.874, new double[] { 0.000000000000E+00,
      1.849494600000E+02, -8.005040620000E+01, 1.022374300000E+02, -1.522485920000E+02,
      1.888213430000E+02, -1.590859410000E+02, 8.230278800000E+01, -2.341819440000E+01,
      2.797862600000E+00 });
  static Table TRS2 = new Table('R', 1.874, 11.950, new double[] { 1.291507177000E+01,
      1.466298863000E+02, -1.534713402000E+01, 3.145945973000E+00, -4.163257839000E-01,
      3.187963771000E-02, -1.291637500000E-03, 2.183475087000E-05, -1.447379511000E-07,
      8.211272125000E-09 });

  static Table TRS3 = new Table('R', 10.332, 17.536, new double[] { -8.087801117000E+01,
      1.621573104000E+02, -8.536869453000E+00, 4.719686976000E-01, -1.441693666000E-02,
      2.081618890000E-04 });
  static Table TRS4 = new Table('R', 17.536, 18.693, new double[] { 5.333875126000E+04,
      -1.235892298000E+04, 1.092657613000E+03, -4.265693686000E+01, 6.247205420000E-01 });

  static Table TRT1 = new Table('T', -5.603, 0.0, new double[] { 0.000000000000E+00,
      2.594919200000E+01, -2.131696700000E-01, 7.901869200000E-01, 4.252777700000E-01,
      1.330447300000E-01, 2.024144600000E-02, 1.266817100000E-03 });
  static Table TRT2 = new Table('T', 0.000, 20.872, new double[] { 0.000000000000E+00,
      2.592800000000E+01, -7.602961000000E-01, 4.637791000000E-02, -2.165394000000E-03,
      6.048144000000E-05, -7.293422000000E-07 });

  static Table TRK1 = new Table('K', -5.891, 0.0, new double[] { 0.000000000000E+00,
      2.517346200000E+01, -1.166287800000E+00, -1.083363800000E+00, -8.977354000000E-01,
      -3.734237700000E-01, -8.663264300000E-02, -1.045059800000E-02, -5.192057700000E-04 });
  static Table TRK2 = new Table('K', 0.0, 20.644, new double[] { 0.000000000000E+00,
      2.508355000000E+01, 7.860106000000E-02, -2.503131000000E-01, 8.315270000000E-02,
      -1.228034000000E-02, 9.804036000000E-04, -4.413030000000E-05, 1.057734000000E-06,
      -1.052755000000E-08 });
  static Table TRK3 = new Table('K', 20.644, 54.886, new double[] { -1.318058000000E+02,
      4.830222000000E+01, -1.646031000000E+00, 5.464731000000E-02, -9.650715000000E-04,
      8.802193000000E-06, -3.110810000000E-08 });

  /**
   * type J by default
   */
  public static double thermocouple(String type, double volt) {
    // Uses the same blank-to-J default and first-character rule as the temperature-to-voltage
    // String overload, including the NullPointerException on null.
    if (type.trim().length() == 0)
      type = "J";
    return thermocouple(type.charAt(0), volt);
  }

  /**
   * type is B, E, N, R, S, J, T, or K
   * 
   * @param type
   * @param volt
   * @return temperature in C
   */
  public static double thermocouple(char type, double volt) {
    // volt in millivolt
    volt = volt * 1000;
    // By this point the input has been scaled from volts to mV, because the inverse tables expect
    // mV; for example, 0.01 V becomes 10 mV. Results come back in °C with no further scaling. As
    // in thermocoupleT, input below the first min or above the last max returns 0, and so does an
    // unknown type.
    switch (Character.toUpperCase(type)) {
    // Example: 10 mV is above TRJ1.max 0.0 and not above TRJ2.max 42.919, so TRJ2 converts it.
    case 'J':
      if (volt < TRJ1.min)
        return 0;
      if (volt <= TRJ1.max)
        return TRJ1.calc(volt);
      if (volt <= TRJ2.max)
        return TRJ2.calc(volt);
      if (volt <= TRJ3.max)
        return TRJ3.calc(volt);
      return 0;
    case 'B':
      if (volt < TRB1.min)
        return 0;
      if (volt <= TRB1.max)
        return TRB1.calc(volt);
      if (volt <= TRB2.max)
        return TRB2.calc(volt);
      return 0;
    case 'E':
      if (volt < TRE1.min)
        return 0;
      if (volt <= TRE1.max)
        return TRE1.calc(volt);
      if (volt <= TRE2.max)
        return TRE2.calc(volt);
      return 0;
    case 'N':
      if (volt < TRN1.min)
        return 0;
      if (volt <= TRN1.max)
        return TRN1.calc(volt);
      if (volt <= TRN2.max)
        return TRN2.calc(volt);
      if (volt <= TRN3.max)
        return TRN3.calc(volt);
      return 0;
    // R and S use four inverse segments, and only each max is tested. So 12 mV is handled by TRR2
    // because it is not above 13.228, even though it is also at or above TRR3.min 11.361.
    case 'R':
      if (volt < TRR1.min)
        return 0;
      if (volt <= TRR1.max)
        return TRR1.calc(volt);
      if (volt <= TRR2.max)
        return TRR2.calc(volt);
      if (volt <= TRR3.max)
        return TRR3.calc(volt);
      if (volt <= TRR4.max)
        return TRR4.calc(volt);
      return 0;
    case 'S':
      if (volt < TRS1.min)
        return 0;
      if (volt <= TRS1.max)
        return TRS1.calc(volt);
      if (volt <= TRS2.max)
        return TRS2.calc(volt);
      if (volt <= TRS3.max)
        return TRS3.calc(volt);
      if (volt <= TRS4.max)
        return TRS4.calc(volt);
      return 0;
    case 'T':
      if (volt < TRT1.min)
        return 0;
      if (volt <= TRT1.max)
        return TRT1.calc(volt);
      if (volt <= TRT2.max)
        return TRT2.calc(volt);
      return 0;
    case 'K':
      if (volt < TRK1.min)
        return 0;
      if (volt <= TRK1.max)
        return TRK1.calc(volt);
      if (volt <= TRK2.max)
        return TRK2.calc(volt);
      if (volt <= TRK3.max)
        return TRK3.calc(volt);
      return 0;
    }
    return 0.0;
  }

  /**
   * Converts the last inverse segment's max from mV to volts, the units thermocouple takes as
   * input; for example, K gives 54.886 / 1000 = 0.054886 V. Unknown types return 0.0.
   */
  public static double thermocoupleMaxV(char type) {
    switch (Character.toUpperCase(type)) {
    case 'J':
      return TRJ3.max / 1000.0;
    case 'B':
      return TRB2.max / 1000.0;
    case 'E':
      return TRE2.max / 1000.0;
    case 'N':
      return TRN3.max / 1000.0;
    case 'R':
      return TRR4.max / 1000.0;
    case 'S':
      return TRS4.max / 1000.0;
    case 'T':
      return TRT2.max / 1000.0;
    case 'K':
      return TRK3.max / 1000.0;
    }
    return 0.0;
  }

  /**
   * Lower voltage bound from the first inverse segment, scaled from mV to volts; for example, K
   * gives -5.891 / 1000 = -0.005891 V. Unknown types return 0.0.
   */
  public static double thermocoupleMinV(char type) {
    switch (Character.toUpperCase(type)) {
    case 'J':
      return TRJ1.min / 1000.0;
    case 'B':
      return TRB1.min / 1000.0;
    case 'E':
      return TRE1.min / 1000.0;
    case 'N':
      return TRN1.min / 1000.0;
    case 'R':
      return TRR1.min / 1000.0;
    case 'S':
      return TRS1.min / 1000.0;
    case 'T':
      return TRT1.min / 1000.0;
    case 'K':
      return TRK1.min / 1000.0;
    }
    return 0.0;
  }

  /**
   * Round-trip check: sweeps the forward temperature range in 0.01 °C steps, converts each
   * temperature to volts and back, and records the largest absolute difference in dt. Voltages
   * outside the inverse range are skipped, because thermocouple would return 0 for them and
   * distort the error. For J the sweep from -210 to 1200 runs about 141000 steps, and each step
   * also recomputes the range bounds.
   */
  public static void test(char type) {
    System.out.println("Thermocoupler type " + type + " test");
    System.out.println("       Voltage range: " + thermocoupleMinV(type) + "   "
        + thermocoupleMaxV(type));
    System.out.println("       Temperature range: " + thermocoupleMinT(type) + "   "
        + thermocoupleMaxT(type));
    double t, tt;
    double v, dt = 0;
    for (t = thermocoupleMinT(type); t <= thermocoupleMaxT(type); t += 0.01) {
      v = thermocoupleT(type, t);
      if (v < thermocoupleMinV(type))
        continue;
      if (v > thermocoupleMaxV(type))
        continue;
      tt = thermocouple(type, v);
      // Bad is printed only when the error is also a new maximum. Once dt passes 0.5, later errors
      // smaller than dt are not reported.
      if (Math.abs(tt - t) > dt) {
        if (Math.abs(tt - t) > 0.5)
          System.out.println("Bad: " + t + "      " + tt);
        dt = Math.abs(tt - t);
      }
    }
    System.out.println("       Max error in conversion: " + dt + " degree ");

  }

  /**
   * Runs the round-trip test for all eight supported types, printing the ranges and worst error
   * for each.
   */
  public static void test() {
    test('J');
    test('B');
    test('E');
    test('N');
    test('R');
    test('S');
    test('T');
    test('K');

  }
}
