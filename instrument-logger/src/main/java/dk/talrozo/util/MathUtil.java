/*
 * Static numeric helpers: sample standard deviation, least-squares slopes, linear table
 * interpolation, prime listing and factoring, gcd and lcm, conversion of a double to a fraction or
 * to sixty-fourths of an inch, and rounding to significant digits. The prime routines share the
 * static cache primes, which findPrimes extends by trial division. primes, factor, gcd(long[]) and
 * lcm(long[]) each call findPrimes first, so the cache covers their range before they read it.
 */
package dk.talrozo.util;

import java.util.Arrays;

public class MathUtil {
    
    /**
     * Two passes: the mean, then squared deviations divided by n-1 (the sample form); {1,2,3}
     * gives mean 2, sum 2, result 1. Fewer than two values return 0.
     */
    public static double stddev(double[] values) {
        double var = 0;
        double avg = 0;
        for( int i=0; i<values.length; i++ )
            avg += values[i];
        avg /= values.length;
        for( int i=0; i<values.length; i++ ) {
            double v = values[i] - avg;
            var += v*v;
        }
        
        return values.length>1?Math.sqrt(var/(values.length-1)):0;
        
    }
    

    /**
     * Least-squares slope with the array index as x. NaN entries are skipped but keep their index,
     * so {1,NaN,5} gives (2*10-6*2)/(2*4-2*2) = 2. A single usable value makes both numerator and
     * denominator 0, giving NaN.
     */
    public static double slope(double[] values) {
        double sumx = 0;
        double sumy = 0;
        double sumxx = 0;
        double sumxy = 0;
        int n = 0;
        for( int i=0; i<values.length; i++ ) {
            if( !Double.isNaN(values[i]) ) {
                  sumy += values[i];
                  sumx += i;
                  sumxx += (double)i*i;
                  sumxy += i*values[i];
                  n++;
            }
        }
        if( n==0 ) 
            return Double.NaN;
        return (n*sumxy-sumy*sumx)/(n*sumxx-sumx*sumx);
    }

    /**
     * Least-squares slope of values against time stamps, skipping NaN values; arrays of different
     * length return 0.
     */
    public static double slope(double[] time, double[] values) {
        if( time.length!=values.length )
            return 0;
        double sumx = 0;
        double sumy = 0;
        double sumxx = 0;
        double sumxy = 0;
        // x is measured from the last time stamp to keep the sums small; shifting every x by the
        // same amount leaves the slope unchanged.
        double t0 = time[values.length-1];
        int n = 0;
        for( int i=0; i<values.length; i++ ) {
            if( !Double.isNaN(values[i]) ) {
                  sumy += values[i];
                  sumx += time[i]-t0;
                  sumxx += (time[i]-t0)*(time[i]-t0);
                  sumxy += (time[i]-t0)*values[i];
                  n++;
            }
        }
        if( n==0 ) 
            return Double.NaN;
        return (n*sumxy-sumy*sumx)/(n*sumxx-sumx*sumx);
    }

    /**
     * Binary search in valueColumn, which may ascend or descend (decided by comparing the first
     * and last rows), then short walks so that value lies between row and row+1. Ascending
     * {0,10,20} with targets {0,100,400} and value 15 ends at row 1: 100 + 300*5/10 = 250.
     */
    public static double interpolateLinear(double value, int valueColumn, int targetColumn, float[][] table) {
        int l = 0, r = table.length - 1, row = 0;
        if (table[0][valueColumn] > table[table.length - 1][valueColumn]) {
            while (l < r) {
                row = (l + r) / 2;
                double valueEntry = table[row][valueColumn];
                if (valueEntry > value) {
                    l = row + 1;
                } else if (valueEntry < value) {
                    r = row - 1;
                } else {
                    break;
                }
            }
            // The upward walk stops at length-2 so row+1 stays inside the table.
            while (row < table.length - 2 && table[row + 1][valueColumn] > value) {
                row++;
            }
            while (row > 0 && table[row][valueColumn] < value) {
                row--;
            }
        } else {
            while (l < r) {
                row = (l + r) / 2;
                double valueEntry = table[row][valueColumn];
                if (valueEntry < value) {
                    l = row + 1;
                } else if (valueEntry > value) {
                    r = row - 1;
                } else {
                    break;
                }
            }
            while (row < table.length - 2 && table[row + 1][valueColumn] < value) {
                row++;
            }
            while (row > 0 && table[row][valueColumn] > value) {
                row--;
            }
        }
        double f = 0.f;
        // Values beyond either end of the table are extrapolated along the end segment.
        if (row < table.length - 1) {
            double dv = table[row + 1][valueColumn] - table[row][valueColumn];
            double dt = table[row + 1][targetColumn] - table[row][targetColumn];
            f = dt * (value - table[row][valueColumn]) / dv;
        } else {
            double dv = table[row][valueColumn] - table[row - 1][valueColumn];
            double dt = table[row][targetColumn] - table[row - 1][targetColumn];
            f = dt * (value - table[row][valueColumn]) / dv;
        }
        return table[row][targetColumn] + f;
    }
    
    /**
     * Ascending cache of every prime found so far; after each findPrimes its length equals the
     * count, with no unused slots.
     */
    static long[] primes = {2, 3};
    
    static void findPrimes(long max) {
        // Work is skipped only when the largest cached prime already exceeds max; otherwise odd
        // candidates continue from the last cached prime.
        if( primes!=null && primes[primes.length-1]>max )
            return;
        long v = primes[primes.length-1]+2;
        int n = primes.length;
        while( v<=max ) {
            // Trial division by cached primes up to floor(sqrt(v)); the !=0 test stops at unused
            // slots while the array is growing.
            long vv = (int)Math.sqrt(v);
            boolean found = true;
            for( int i=0; primes[i]<=vv && primes[i]!=0; i++ ) {
                if( v % primes[i]==0 ) {
                    found = false;
                    break;
                }
            }
            if( found ) {
                if( primes.length==n )
                    primes = Arrays.copyOf(primes, n+100);
                primes[n] = v;
                n++;
            }
            v+=2;
        }
        // Trimming matters because callers treat every entry as a prime.
        if( primes.length!=n )
            primes = Arrays.copyOf(primes, n);
    }
    
    /**
     * Returns the primes up to limit: a copy when truncated, otherwise the shared cache array
     * itself, which callers must not modify.
     */
    public static long[] primes( long limit ) {
        findPrimes(limit);
        for( int i=0; i<primes.length; i++ ) {
            if( primes[i]>limit )
                return Arrays.copyOf(primes, i);
        }
        return primes;
    }
    
    /**
     * Divides by each cached prime below the remaining number; whatever remains above 1 is prime
     * and is appended. For 12: 2,2 leaves 3, and the loop stops since 3<3 fails, giving {2,2,3}.
     * Factors come out ascending; 1 gives an empty array.
     */
    public static long[] factor(long number) {
        findPrimes(number);
        long[] v = new long[100];
        int n = 0;
        
        for( int i=0; number>1 && i<primes.length && primes[i]<number; i++ ) {
            while( number % primes[i]==0 ) {
                number /= primes[i];
                if( n==v.length )
                    v = Arrays.copyOf(v, v.length+100);
                v[n++] = primes[i];
            }
        }
        
        if( number!=1 ) {
            if( n==v.length )
                v = Arrays.copyOf(v, v.length+100);
            v[n++] = number;
        }
        return Arrays.copyOf(v, n);
    }
    
    /**
     * Find the greatest common divisor
     * 
     * @return greatest common divisor, GCD(a, b)
     */
    private static long internal_gcd(long a, long b) {
        // Euclid by remainders: (12,18) becomes (12,6), then (0,6), returning 6.
        if (b == 0) {
            return a;
        } else if (a == 0) {
           return b;
        } 
        return (a > b)? internal_gcd(a%b, b) : internal_gcd(a, b%a);       
    }
    
    /**
     * Find the greatest common divisor
     * 
     * @return greatest common divisor, GCD(|a|, |b|)
     */
    public static long gcd(long a, long b) {
        return internal_gcd(Math.abs(a), Math.abs(b));
    }

    /**
     * Find the least common multiple
     * 
     * @return least common multiple, LCM(|a|, |b|)
     */
    public static long lcm(long a, long b) {
        a = Math.abs(a);
        b = Math.abs(b);
        // Dividing before multiplying keeps the intermediate small, so lcm(4,6) = 4/2*6 = 12.
        return (a / internal_gcd(a, b)) * b;
     }
  
    /**
     * Find the greatest common divisor of all values from their prime factors
     * 
     * @return greatest common divisor of the values
     */
    public static long gcdxxx(long[] v) {
        // Factors each value, then for every prime up to the largest factor checks that each
        // factor list contains it. A match is zeroed so that repeated factors count once per
        // occurrence.
        long max = 0;
        long[][] fac = new long[v.length][0];
        for( int i=0; i<v.length; i++ ) {
            fac[i] = MathUtil.factor(v[i]);
            // The last factor is the largest, since factor returns them ascending.
            if( fac[i].length>0 )
                max = Math.max(max, fac[i][fac[i].length-1]);
        }
        long gcd = 1;
        for( int i=0; i<primes.length && primes[i]<=max; i++ ) {
            boolean ok = true;
            for( int j=0; j<fac.length; j++ ) {
                boolean found = false;
                for( int k=0; k<fac[j].length; k++ )
                if( fac[j][k]==primes[i] ) {
                   fac[j][k] = 0;
                   found = true;
                   break;
                }
                if( !found ) {
                    ok = false;
                }
            }
            if( ok ) {
                gcd *= primes[i];
                // The same prime is tried again for higher powers. {12,18}: lists {2,2,3} and
                // {2,3,3} give 2 once, then 3 once, so the result is 6.
                i--;
            }
        }
        return gcd;
    }
    
    /**
     * Divides the caller's array in place, so its values are changed on return. For {12,18}: 2
     * divides both, giving gcd 2 and {6,9}; 3 divides both, giving gcd 6 and {2,3}.
     */
    public static long gcd(long[] v) {
        long max = 0;
        for( int i=0; i<v.length; i++ ) {
            max = Math.max(max, v[i]);
        }
        findPrimes(max);
        long gcd = 1;
        for( int i=0; i<primes.length && primes[i]<=max; i++ ) {
            boolean div = true;
            for( int j=0; j<v.length; j++ ) {
                if( v[j]%primes[i]!=0 ) {
                    div = false;
                    break;
                }
            }
            if( div ) {
                gcd *= primes[i];
                for( int j=0; j<v.length; j++ )
                    v[j] /= primes[i];
                // Retries the same prime to catch repeated factors.
                i--;
            }
        }
        return gcd;
    }
    
    /**
     * Takes the highest power of each prime found in any value and also reduces the caller's array
     * in place. {4,6}: 2 has powers 2 and 1, so 4; 3 has powers 0 and 1, so 3; the lcm is 12.
     */
    public static long lcm(long[] v) {
        long max = 0;
        for( int i=0; i<v.length; i++ ) {
            // A zero makes the lcm zero, as in lcm(a,b).
            if( v[i]==0 )
                return 0;
            max = Math.max(max, v[i]);
        }
        findPrimes(max);
        long lcm = 1;
        for( int i=0; i<primes.length && primes[i]<=max; i++ ) {
            int nn = 0;
            for( int j=0; j<v.length; j++ ) {
                int n = 0;
                while( v[j]%primes[i]==0 ) {
                    n++;
                    v[j] /= primes[i];
                }
                nn = Math.max(nn, n);
            }
            while( nn>0 ) {
                lcm *= primes[i];
                nn--;
            }
        }
        return lcm;
    }
    
    /**
     * Returns {whole, numerator, denominator}, searching the fraction part with mediants between
     * 0/1 and 1/1. For 0.75 the mediants are 1/2, 2/3, then 3/4, which matches and stops. The loop
     * also ends once the denominator reaches maxDenominator, keeping the last mediant tested.
     */
    public static long[] toFraction(double d, long maxDenominator) {
        double minn = 0.0;
        double mind = 1.0;
        double maxn = 1.0;
        double maxd = 1.0;

        long[] r = new long[3];
        
        boolean s = d<0;
        d = Math.abs(d);
        // The tolerance is about 14 decimal digits below the leading digit of the whole value.
        double f = Math.pow(10, (int)Math.floor(Math.log10(d)-14));
        r[0] = (long)Math.floor(d);
        d -= r[0];

        if( d>0 ) {
            double cenn = minn+maxn;
            double cend = mind+maxd;
            // With maxDenominator 2 or less no mediant is tested, so the nearer of 0/1 and 1/1 is
            // kept.
            r[1] = Math.round(d);
            r[2] = 1;
            while( cend<maxDenominator ) {
                r[1] = (long)cenn;
                r[2] = (long)cend;
                if( d>cenn/cend+f ) {
                    minn = cenn;
                    mind = cend;
                } else if( d<cenn/cend-f ) {
                    maxn = cenn;
                    maxd = cend;
                } else {
                    break;
                }
                cenn = minn+maxn;
                cend = mind+maxd;
            }
        } else {
            r[1] = 0;
            r[2] = 1;
        }
        
        // The sign goes on both the whole part and the numerator.
        if( s ) {
            r[0] = -r[0];
            r[1] = -r[1];
        }
        
        return r;
    }

    /**
     * Finds the nearest sixty-fourth, then halves numerator and denominator while the numerator
     * stays even. 2.5 gives {2,1,2}; 0.3 gives 19/64. 64/64 carries into the whole part, and a
     * zero fraction returns {w,0,64}.
     */
    public static int[] toInchFraction(double d) {
        int[] r = new int[3];
        
        boolean s = d<0;
        d = Math.abs(d);
        r[0] = (int)Math.floor(d);
        d -= r[0];
        double dd = Double.MAX_VALUE;
        
        int n = -1;
        for( int i=0; i<65; i++ ) {
            double t = Math.abs(d-(double)i/64);
            if( t<dd ) {
                dd = t;
                n = i;
            }
        }
        
        if( n==64 ) {
            r[0]++;
            n = 0;
        }

        int nn = 64;
        while( n!=0 && n%2==0 ) {
            n /= 2;
            nn /= 2;
        }
        r[1] = n;
        r[2] = nn;
        
        if( s ) {
            r[0] = -r[0];
            r[1] = -r[1];
        }
        
        return r;
    }
    
    /**
     * The step is a power of ten chosen from basis, and value is rounded to it with rint (half to
     * even). Basis 1234 with 2 digits gives step 100, so 1234 becomes 1200.
     */
    public static double roundDigits(double basis, double value, int digits) {
        double v = Math.pow(10, (int)Math.floor(Math.log10(basis))-digits+1);
        return Math.rint(value/v)*v;
    }

    /**
     * Same rounding, with value as its own basis.
     */
    public static double roundDigits(double value, int digits) {
        double v = Math.pow(10, (int)Math.floor(Math.log10(value))-digits+1);
        return Math.rint(value/v)*v;
    }
}
