/*
 * Describes a row of seven-segment digits in a fixed layout space and maps it onto a camera image
 * through four movable corner points, so lit segments can be read from pixel brightness.
 * makeDigits builds the segment and background lists from the format and spacing, and must run
 * (through setFormat or setDigitSpacing) before the corners exist. Later format changes keep the
 * corners and stretch the new layout into them. Every layout point goes through the same bilinear
 * corner mapping, whether getShapes draws it or calcArea samples it. parseText and getOnMask take
 * a threshold from the leftmost full digit's background patch and then test each segment against
 * it.
 */
package dk.talrozo.main;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class CameraDigits
    {
   
    /**
     * Corners of the display in image pixels, null until the first makeDigits. The mapping reads
     * only these four points, so moving one skews every segment.
     */
    private Point tl = null;
    private Point tr = null;
    private Point bl = null;
    private Point br = null;
    /**
     * Total character count, including the sign and half-digit positions.
     */
    private int digits = 3;
    /**
     * When true, the first position after any sign is a leading 1 made of only B, C and a dot.
     */
    private boolean half = false; 
    /**
     * Adds a minus segment at the far left, using up one position.
     */
    private boolean sign = false;
    private Shape outline = null;
    /**
     * Size in layout units of one digit cell; makeDigits writes segment coordinates against 50 by
     * 80.
     */
    private final int digitW  = 50; 
    private final int digitH  = 80; 
    private final int barW    = 10; 
    /**
     * Gap in layout units between digit cells, also used to size the decimal dot; setDigitSpacing
     * keeps it in 3..50.
     */
    private int digitSpacing = 13;
    /**
     * Layout extent from the last makeDigits; every mapping divides by these to get a fraction of
     * the frame.
     */
    private double originalWidth = 0.0, originalHeight=0.0;
    /**
     * Readable segments in left-to-right build order; segmentBackground holds one unlit reference
     * patch per full digit, leftmost first.
     */
    private List<Segment> segments = null;    
    private List<Segment> segmentBackground = null;  
    /**
     * Set by move and read-and-cleared by isMoved.
     */
    private boolean moved = false;
    
    CameraDigits()
        {
        }
        
    /**
     * Clamps to 3..50 and rebuilds, since every digit position and dot size depends on the
     * spacing; 60 becomes 50.
     */
    public void setDigitSpacing(int digitSpacing)
        {
        if (digitSpacing < 3)
            digitSpacing = 3;
        if (digitSpacing > 50)
            digitSpacing = 50;
        this.digitSpacing = digitSpacing;
        this.makeDigits();
        }
    
    /**
     * Needs makeDigits to have run. Writes tl, tr, bl, br as x,y pairs, each followed by a comma,
     * e.g. "0,0,189,0,0,80,189,80,". split drops the trailing empty field, so setLocation reads
     * back exactly 8 values.
     */
    public String location()
        {
        StringBuilder sb = new StringBuilder();
        sb.append(new StringBuilder().append(tl.x).append(",").append(tl.y).append(",").toString());
        sb.append(new StringBuilder().append(tr.x).append(",").append(tr.y).append(",").toString());
        sb.append(new StringBuilder().append(bl.x).append(",").append(bl.y).append(",").toString());
        sb.append(new StringBuilder().append(br.x).append(",").append(br.y).append(",").toString());
        return sb.toString();
        }
    
    /**
     * Anything but eight fields is ignored. A non-integer field throws NumberFormatException part
     * way, after earlier corners have changed. Only the corners change: moved stays false, and
     * mappedSenseArea keeps old values until the next move or makeDigits. calcArea and getShapes
     * read the corners directly.
     */
    public void setLocation(String location)
        {
        String[] loc = location.split(",");
        if (loc.length != 8)
            return;
        tl.x = Integer.parseInt(loc[0]);
        tl.y = Integer.parseInt(loc[1]);
        tr.x = Integer.parseInt(loc[2]);
        tr.y = Integer.parseInt(loc[3]);
        bl.x = Integer.parseInt(loc[4]);
        bl.y = Integer.parseInt(loc[5]);
        br.x = Integer.parseInt(loc[6]);
        br.y = Integer.parseInt(loc[7]); 
        }

    /**
     * The character count includes the sign and the leading 1. Example "-1888": digits 5 and sign
     * true. The rest, "1888", starts with 1, so half is true, and makeDigits builds a minus, a
     * half digit and three full digits. Characters after the first only add to the count.
     */
    public void setFormat(String format)
        {
        format = format.trim();
        this.digits = format.length();
        this.sign = format.startsWith("-");
        if (sign)
            format = format.substring(1);
        this.half = format.startsWith("1");
        this.makeDigits();
        }    
    /**
     * digits must include the sign and half-digit positions, as in the text form.
     */
    public void setFormat(int digits, boolean half, boolean sign)
        {
        this.digits = digits;
        this.half = half;
        this.sign = sign;
        this.makeDigits();
        }
    
    /**
     * Shifts one corner or all four by dx, dy image pixels. none matches no case, so nothing
     * moves, but the mapped areas are still recomputed. Only the mapping is redone; the
     * layout-space sense rectangles stay as they are.
     */
    public void move(DigitArea item, int dx, int dy)
        {
        // The case labels are the DigitArea constants, not the corner fields of the same names.
        switch (item)
            {
            case all:
                tl.x += dx;
                tl.y += dy;
                tr.x += dx;
                tr.y += dy;
                bl.x += dx;
                bl.y += dy;
                br.x += dx;
                br.y += dy;
                moved = true;
                break;                            
            case tl: 
                tl.x += dx;
                tl.y += dy;
                moved = true;
                break; 
            case tr: 
                tr.x += dx;
                tr.y += dy;
                moved = true;
                break;                
            case bl: 
                bl.x += dx;
                bl.y += dy;
                moved = true;
                break;                
            case br: 
                br.x += dx;
                br.y += dy;
                moved = true;
                break;                
            }
        
        this.defineSenseArea(true);
        }    
    // Returns the moved flag and clears it
    public boolean isMoved()
        {
        // The finally block runs after the return value is taken, so the caller gets the flag and
        // it is cleared in the same call.
        try
            {
            return moved;
            }
        finally
            {
            moved = false;
            }
        }
    /**
     * Each segment found on adds its name and digit, so "B1C1A0D0" means B and C of digit 1 and A
     * and D of digit 0. At least one full digit is needed, or get(0) throws. The second calcArea
     * call only feeds the printed trace.
     */
    public String parseText(BufferedImage image)
        {
        // With tripPoint -1 the above and below counts mean nothing; only the average gray of the
        // background patch is used as the threshold.
        double tripPoint = segmentBackground.get(0).calcArea(image, -1, 1).avg;
        CalcArea ca = segmentBackground.get(0).calcArea(image, tripPoint, 1);
        System.out.println(
            new StringBuilder().
                append("Avg:").append((int)ca.avg).
                append("  below:").append(ca.below).
                append("  above:").append(ca.above).
                append("  n:").append(ca.n).toString()
                );        
        
        StringBuilder sb = new StringBuilder();
        for(Segment seg:segments)
            {
            if (seg.isOn(image, tripPoint))
                sb.append(seg.getName());
            }        
        return sb.toString();
        }

    /**
     * Packs the lit segments into one long, eight bits per digit, with the rightmost digit in the
     * low byte. ca.avg equals tripPoint here, because both calls sample the same patch at the same
     * step.
     */
    public long getOnMask(BufferedImage image)
        {
        double tripPoint = segmentBackground.get(0).calcArea(image, -1, 1).avg;
        CalcArea ca = segmentBackground.get(0).calcArea(image, tripPoint, 1);
        
        long mask = 0;
        System.out.print(new StringBuilder().
                append("Avg:").append((int)ca.avg).
                append("  below:").append(ca.below).
                append("  above:").append(ca.above).
                append("  n:").append(ca.n).
                append(" ").toString()
                );        

        // Digit indexes count down from the left, so the rightmost character is digit 0; indexes
        // 0..7 fit in 64 bits.
        for(Segment seg:segments)
            mask |=seg.getOnMask(image, ca.avg);
        System.out.println();
        return mask;        
        }
        
    public Double parse(BufferedImage image)
        {
        return Double.NaN;
        }
    
    /**
     * Hit test in image pixels for editing the frame. The grab radius is the smaller of an eighth
     * of the narrower width and a third of the shorter height, at least 6. Corners 0,0 189,0 0,80
     * 189,80 give min(23, 26) = 23. Corners are tested first, in tl, tr, bl, br order, so the
     * first in reach wins. outline is set only by getShapes, which must have run.
     */
    public DigitArea getDigitArea(Point p)
        {
        int w = Math.min(tr.x - tl.x, br.x - bl.x)/8;
        int h = Math.min(br.y - tr.y, bl.y - tl.y)/3;        
        int d = Math.min(w, h);
        if (d < 6 )
            d = 6;
        if (p.distance(tl) < d)return DigitArea.tl;
        if (p.distance(tr) < d)return DigitArea.tr;
        if (p.distance(bl) < d)return DigitArea.bl;
        if (p.distance(br) < d)return DigitArea.br;
        if (outline.contains(p))return DigitArea.all;
        return DigitArea.none;
        }
    
    /**
     * Lays characters out left to right from x 0: a full digit takes 50 + digitSpacing units, a
     * minus 25, a half digit 10 + digitSpacing. The final x becomes originalWidth. With digits 3,
     * no sign or half, spacing 13: indexes 2, 1, 0 at x 0, 63, 126, width 189. Corners are created
     * only the first time; later rebuilds stretch into the existing frame.
     */
    protected void makeDigits()
        {
        segments = new ArrayList<Segment>();
        segmentBackground = new ArrayList<Segment>();

        
        // Bar lengths: 30 for horizontal bars, and 25 for vertical ones, half of the 50 units left
        // after margins.
        double lw = digitW-20;
        double lh = (digitH-30)/2.0;
        double x0 = 0;
        double y0 = 0;
        double x = x0;
        double y = y0;
        int n = digits-1;
        int dig = digits;
        // The minus sits at mid-height and takes one position and one digit index.
        if (sign)
            {
            segments.add(new SegmentMinus("-", n, x, y+40, 25));
            x += 25;
            dig--;
            n--;
            }        
        // Only the right-hand bars B and C, placed at the left edge, plus a dot sized to the full
        // spacing.
        if (half)
            {            
            segments.add(new SegmentLine("B", n, x+5,     y+10         , lh, false));
            segments.add(new SegmentLine("C", n, x+5,     y+40+5       , lw, false));
            segments.add(new SegmentDot( ".", n, x+10 + digitSpacing/2, y+80- digitSpacing/2, digitSpacing )  );
            x+= 10 + digitSpacing;
            n--;
            dig--;
            }
        
        for(int i=0;i<dig;i++)
            {                        
            segments.add(new SegmentLine("A", n, x+10, y+5,           lw, true));
            segments.add(new SegmentLine("B", n, x+50-5, y+10,        lh, false));
            segments.add(new SegmentLine("C", n, x+50-5, y+40+5,      lw, false));
            segments.add(new SegmentLine("D", n, x+10, y+80-5,        lw, true));
            segments.add(new SegmentLine("E", n, x+5, y+40+5,         lh, false));
            segments.add(new SegmentLine("F", n, x+5, y+10,           lh, false));
            segments.add(new SegmentLine("G", n, x+10, y+40,          lw, true));        
            // The decimal dot sits in the gap after the digit, half a spacing right and up. With
            // spacing 13 the integer half is 6, so it is centred at x+56, y+74 and is 9 wide.
            segments.add(new SegmentDot( ".", n, x+50 + digitSpacing/2, y+80- digitSpacing/2, digitSpacing-4 ) );
            double sz = 8;
            // An 8-unit square centred at x+25, y+18, inside the upper opening between bars A, F,
            // B and G, so it sees only background.
            segmentBackground.add(new SegmentDot("background", n, x+25, y+10 + sz, sz)); ;
            x+= 50 + digitSpacing;
            n--;
            }
        
        // The first frame maps the layout at one pixel per unit.
        if (tl ==  null)
            {
            tl = new Point((int)x0, (int)y0);
            tr = new Point((int)x, (int)y0 );
            bl = new Point((int)x0, digitH);
            br = new Point((int)x, digitH);
            }
        
        this.originalWidth = x;
        this.originalHeight = digitH;
        
        // Redefines the layout rectangles and maps them onto the current corners.
        defineSenseArea(false);
        }

    
    /**
     * Returns each segment outline mapped into image space, then four 8-pixel circles as corner
     * handles. Stores the frame path in outline as a side effect; getDigitArea needs it for its
     * inside test.
     */
    public List<Shape> getShapes()
        {
        List<Shape> list = new ArrayList<Shape>();
        for(Segment seg:segments)
            {
            list.add(seg.getSegment());
            }
        Path2D.Double path =new Path2D.Double();
        path.moveTo(tl.x, tl.y);
        path.lineTo(tr.x, tr.y);
        path.lineTo(br.x, br.y);
        path.lineTo(bl.x, bl.y);
        path.lineTo(tl.x, tl.y);
        outline = path;
        int sz=4;
        list.add(new Ellipse2D.Double(tl.x-sz, tl.y-sz, sz*2, sz*2));
        list.add(new Ellipse2D.Double(tr.x-sz, tr.y-sz, sz*2, sz*2));
        list.add(new Ellipse2D.Double(bl.x-sz, bl.y-sz, sz*2, sz*2));
        list.add(new Ellipse2D.Double(br.x-sz, br.y-sz, sz*2, sz*2));
        
        return list;        
        }

    // Recalculates the sense areas (unless onlyMap) and maps them onto the current corner points
    private void defineSenseArea(boolean onlyMap)
        {
        // Returns early until makeDigits has built the lists.
        if (segments == null)
            return;
        for(Segment seg:segments)
            {
            if (!onlyMap)
                seg.defineSenseArea();
            seg.mapSenseArea();
            }
        for(Segment seg:segmentBackground)
            {
            if (!onlyMap)
                seg.defineSenseArea();
            seg.mapSenseArea();
            }
        }

    
    /**
     * Result of getDigitArea: nothing, the frame body, or one of the four corners.
     */
    public enum DigitArea {none, all, tl, tr, bl, br};
    
    
    /**
     * One sensed shape in layout units, anchored at x0, y0, with a digit index counted from the
     * right. Subclasses fill senseArea in their own constructors after assigning their size
     * fields, because the base constructor runs before those fields are set.
     */
    public abstract class Segment
        {
        protected double x0, y0;
        protected String name;
        protected int digit;
        /**
         * Points in order top-left, bottom-left, bottom-right, top-right. calcArea takes the
         * vertical span from points 0 to 1 and the horizontal span from 0 to 2. mappedSenseArea
         * holds the same points in image pixels.
         */
        protected Point2D.Double[] senseArea = new Point2D.Double[4]; 
        protected Point2D.Double[] mappedSenseArea = new Point2D.Double[4]; 
                
        public String getName()
            {
            // Name followed by digit index, e.g. "G0" for the middle bar of the rightmost digit.
            return new StringBuilder().append(name).append(digit).toString();
            }
        
         protected Segment(String name, int digit, double x0, double y0)
            {
            this.name = name;
            this.digit = digit;
            this.x0 = x0;
            this.y0 = y0;            
            }
       
        /**
         * Bilinear mapping of the layout rectangle onto the corner quadrilateral. x is
         * interpolated along the top and bottom edges at the same fraction, then blended by the
         * vertical fraction; y works the same way along the left and right edges. The point
         * (originalWidth, originalHeight) gives fractions 1, 1 and lands on br. The layout centre
         * lands on the mean of the four corners.
         */
        private void mapSenseArea()
            {            
            for(int i=0;i<4;i++)
                {
                double x = this.senseArea[i].x;
                double y = this.senseArea[i].y;
                
                double yl = CameraDigits.this.bl.y - CameraDigits.this.tl.y;  // height on left side
                double yr = CameraDigits.this.br.y - CameraDigits.this.tr.y;  // height on right side
                double xt = CameraDigits.this.tr.x - CameraDigits.this.tl.x; ; // width on top
                double xb = CameraDigits.this.br.x - CameraDigits.this.bl.x; ; // width at bottom

                // Points outside the layout give fractions below 0 or above 1 and extrapolate past
                // the frame. This happens with bar sense areas that reach above y 0.
                double xpct = x / originalWidth;   // pct position  (0.0 - 1.0)
                double ypct = y / originalHeight;
                            
                double x1 = (xpct * xt + CameraDigits.this.tl.x) * (1-ypct) + (xpct * xb + CameraDigits.this.bl.x) * ypct;
                double y1 = (ypct * yl + CameraDigits.this.tl.y) * (1-xpct) + (ypct * yr + CameraDigits.this.tr.y) * xpct;
                mappedSenseArea[i] = new Point2D.Double(x1,y1);                
                }                
            }
        
        /**
         * Applies the corner mapping to one outline point, so drawn shapes follow a skewed frame.
         */
        protected void moveTo(Path2D.Double path, double x, double y)
            {
            double yl = CameraDigits.this.bl.y - CameraDigits.this.tl.y;  // height on left side
            double yr = CameraDigits.this.br.y - CameraDigits.this.tr.y;  // height on right side
            double xt = CameraDigits.this.tr.x - CameraDigits.this.tl.x; ; // width on top
            double xb = CameraDigits.this.br.x - CameraDigits.this.bl.x; ; // width at bottom

            double xpct = x / originalWidth;   // pct position  (0.0 - 1.0)
            double ypct = y / originalHeight;
                        
            double x1 = (xpct * xt + CameraDigits.this.tl.x) * (1-ypct) + (xpct * xb + CameraDigits.this.bl.x) * ypct;
            double y1 = (ypct * yl + CameraDigits.this.tl.y) * (1-xpct) + (ypct * yr + CameraDigits.this.tr.y) * xpct;
            
            path.moveTo(x1, y1);            
            }
        
        /**
         * Counterpart of moveTo for the following points of an outline.
         */
        protected void lineTo(Path2D.Double path, double x, double y)
            {
            double yl = CameraDigits.this.bl.y - CameraDigits.this.tl.y;  // height on left side
            double yr = CameraDigits.this.br.y - CameraDigits.this.tr.y;  // height on right side
            double xt = CameraDigits.this.tr.x - CameraDigits.this.tl.x; ; // width on top
            double xb = CameraDigits.this.br.x - CameraDigits.this.bl.x; ; // width at bottom

            double xpct = x / originalWidth;   // pct position  (0.0 - 1.0)
            double ypct = y / originalHeight;
                        
            double x1 = (xpct * xt + CameraDigits.this.tl.x) * (1-ypct) + (xpct * xb + CameraDigits.this.bl.x) * ypct;
            double y1 = (ypct * yl + CameraDigits.this.tl.y) * (1-xpct) + (ypct * yr + CameraDigits.this.tr.y) * xpct;
            
            path.lineTo(x1, y1);            
            }

        
        public abstract Shape getSegment();    
    
        /**
         * Closed outline of the last mapped rectangle, only as current as the last mapSenseArea.
         */
        public Shape senseArea()
            {
            Path2D.Double path =new Path2D.Double();
            path.moveTo(mappedSenseArea[0].x, mappedSenseArea[0].y);
            path.lineTo(mappedSenseArea[1].x, mappedSenseArea[1].y);
            path.lineTo(mappedSenseArea[2].x, mappedSenseArea[2].y);
            path.lineTo(mappedSenseArea[3].x, mappedSenseArea[3].y);
            path.lineTo(mappedSenseArea[0].x, mappedSenseArea[0].y);
            return path;
            }

        public abstract void defineSenseArea();
                    
        /**
         * Samples the sense rectangle on a step-unit grid in layout space. Each sample is mapped
         * and truncated to an image pixel, and its gray level is taken with the BT.709 luma
         * weights. Samples outside the image are skipped and not counted; if all are, n is 0 and
         * avg becomes NaN. above and below count samples more than 8 levels lighter or darker than
         * tripPoint.
         */
        public CalcArea calcArea(BufferedImage img, double tripPoint, int step)
            {
            CalcArea ca = new CalcArea();

            double yl = CameraDigits.this.bl.y - CameraDigits.this.tl.y;  // height on left side
            double yr = CameraDigits.this.br.y - CameraDigits.this.tr.y;  // height on right side
            double xt = CameraDigits.this.tr.x - CameraDigits.this.tl.x; ; // width on top
            double xb = CameraDigits.this.br.x - CameraDigits.this.bl.x; ; // width at bottom

            // Upper bounds are exclusive: a 10 by 20 unit area with step 2 gives 5 by 10 = 50
            // samples.
            for(double y=senseArea[0].y;y<senseArea[1].y;y+=(double)step)
                for(double x=senseArea[0].x;x<senseArea[2].x;x+=(double)step)
                    {
                    double xpct = x / originalWidth;   // pct position  (0.0 - 1.0)
                    double ypct = y / originalHeight;
                                
                    int x1 = (int)((xpct * xt + CameraDigits.this.tl.x) * (1-ypct) + (xpct * xb + CameraDigits.this.bl.x) * ypct);
                    int y1 = (int)((ypct * yl + CameraDigits.this.tl.y) * (1-xpct) + (ypct * yr + CameraDigits.this.tr.y) * xpct);
                                     
                    if (x1<0 || x1>=img.getWidth())continue;
                    if (y1<0 || y1>=img.getHeight())continue;
                    
                    int c = img.getRGB(x1, y1);
                    // Alpha is dropped; only the low 24 bits carry colour.
                    int blue  =  (c & 0x000000ff);
                    int green = ((c & 0x0000ff00) >> 8);
                    int red   = ((c & 0x00ff0000) >> 16);
                    int gray = (int)(0.2126 * red + 0.7152 * green + 0.0722 * blue);                                     
                    ca.avg += gray;
                    if (gray > tripPoint + 8)
                        ca.above++;
                    if (gray < tripPoint - 8)
                        ca.below++;
                    ca.n++;
                    }

            ca.avg /= (double)ca.n;
            return ca;
            }
        
        /**
         * On when more than a tenth of the samples differ from the background by over 8 levels
         * either way, so both dark-on-light and light-on-dark digits register. With n 50, integer
         * n/10 is 5, so 6 such samples are needed. Also prints the area's average as a trace.
         */
        public boolean isOn(BufferedImage img, double tripPoint)
            {
            CalcArea ca = calcArea(img, tripPoint, 2);
            System.out.print(new StringBuilder().append((int)ca.avg).append(" ").toString());
            
            if (ca.below > ca.n / 10 || ca.above > ca.n / 10 )
               return true;
            else
                return false;
            }

        /**
         * Sets bits 0..6 for A..G, or bit 7 for a dot or minus, then shifts by eight bits per
         * digit index. B of digit 1 gives 1<<1 = 2, shifted by 8 to 0x200. Off segments give 0.
         */
        public long getOnMask(BufferedImage img, double tripPoint)
            {
            long mask = 0;
            if (isOn(img, tripPoint))
                {
                char c = name.toUpperCase().charAt(0);
                if (c == 'A') mask |= (1<<0);
                if (c == 'B') mask |= (1<<1);
                if (c == 'C') mask |= (1<<2);
                if (c == 'D') mask |= (1<<3);
                if (c == 'E') mask |= (1<<4);
                if (c == 'F') mask |= (1<<5);
                if (c == 'G') mask |= (1<<6);
                if (c == '.' || c=='-') mask |= (1<<7);
                mask <<= (digit*8);
                }
            
            return mask;                
            }

        }
    
    /**
     * Mean gray (a running sum until calcArea divides), counts above and below the band, and
     * sample count.
     */
    private static class CalcArea
        {
        double avg = 0;
        int above = 0;
        int below = 0;
        int n=0;
        }

    /**
     * A bar 10 units thick and length long, starting at x0, y0 and running right or down.
     */
    public class SegmentLine extends Segment 
        {
        private double length;
        private boolean horizontal;
        public SegmentLine(String name, int digit, double x0, double y0, double length, boolean horizontal)
            {
            super(name, digit, x0, y0);
            this.length = length;
            this.horizontal = horizontal;
            defineSenseArea();
            }
    
        @Override
        public void defineSenseArea()
            {
            // The sense area is a 10 by 20 patch across the middle of the bar, with the long side
            // across it. A of the first digit (x0 10, y0 5, length 30) senses x 20..30, y -5..15.
            if (horizontal)
                {
                senseArea[0] = new Point2D.Double(x0 + length/2 - 5, y0-10);
                senseArea[1] = new Point2D.Double(x0 + length/2 - 5, y0+10);
                senseArea[2] = new Point2D.Double(x0 + length/2 + 5, y0+10);
                senseArea[3] = new Point2D.Double(x0 + length/2 + 5, y0-10);
                }
            else
                {
                senseArea[0] = new Point2D.Double(x0-10,        y0 + length/2 - 5);
                senseArea[1] = new Point2D.Double(x0-10,        y0 + length/2 + 5);
                senseArea[2] = new Point2D.Double(x0+10,        y0 + length/2 + 5);
                senseArea[3] = new Point2D.Double(x0 + 10,      y0 + length/2 - 5);
                }
            }
        
        @Override
        public Shape getSegment()
            {
            Path2D.Double path =new Path2D.Double();
            if (horizontal)
                {
                moveTo(path, x0, y0-5);
                lineTo(path, x0+length, y0-5);
                lineTo(path, x0+length, y0+5);
                lineTo(path, x0, y0+5);
                lineTo(path, x0, y0-5);
                }
            else
                {
                moveTo(path, x0-5, y0);
                lineTo(path, x0-5, y0+length);
                lineTo(path, x0+5, y0+length);
                lineTo(path, x0+5, y0);
                lineTo(path, x0-5, y0);
                }
            
            return path;            
            }
        }
    
    /**
     * A square of side sz centred on x0, y0; it senses the whole square.
     */
    public class SegmentDot extends Segment
        {
        private double sz;
        public SegmentDot(String name, int digit, double x0, double y0, double sz)
            {
            super(name, digit, x0, y0);
            this.sz = sz;
            defineSenseArea();
            }

        @Override
        public void defineSenseArea()
            {
            senseArea[0] = new Point2D.Double(x0-sz/2, y0-sz/2 );
            senseArea[1] = new Point2D.Double(x0-sz/2, y0+sz/2 );
            senseArea[2] = new Point2D.Double(x0+sz/2, y0+sz/2 );
            senseArea[3] = new Point2D.Double(x0+sz/2, y0-sz/2 );
            }
        @Override
        public Shape getSegment()
            {
            Path2D.Double path =new Path2D.Double();            
            moveTo(path, x0-sz/2, y0-sz/2);
            lineTo(path, x0-sz/2, y0+sz/2);
            lineTo(path, x0+sz/2, y0+sz/2);
            lineTo(path, x0+sz/2, y0-sz/2);
            lineTo(path, x0-sz/2, y0-sz/2);
            return path;            
            }
        }
    
    /**
     * A bar sz long and 10 high, starting at x0 and centred on y0; it senses its whole outline.
     */
    public class SegmentMinus extends Segment
        {
        private double sz;
        public SegmentMinus(String name, int digit, double x0, double y0, double sz)
            {
            super(name, digit, x0, y0);
            this.sz = sz;
            defineSenseArea();
            }

        @Override
        public void defineSenseArea()
            {
            senseArea[0] = new Point2D.Double( x0   ,    y0 - 5    );
            senseArea[1] = new Point2D.Double( x0   ,    y0 + 5    );
            senseArea[2] = new Point2D.Double( x0 +sz,   y0 + 5  );
            senseArea[3] = new Point2D.Double( x0 +sz,   y0 - 5   );
            }
        
        @Override
        public Shape getSegment()
            {
            Path2D.Double path =new Path2D.Double();            
            moveTo(path, x0, y0-5);
            lineTo(path, x0, y0+5);
            lineTo(path, x0+sz, y0+5);
            lineTo(path, x0+sz, y0-5);
            lineTo(path, x0, y0-5);
            return path;         
            }
        }
    }
