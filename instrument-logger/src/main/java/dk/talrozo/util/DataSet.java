/*
 * An abstract, indexed sequence of 2-D points. Subclasses supply get, getSize, add and clear, and
 * the base class builds iteration, bounding-box and text output on those calls only.
 */
package dk.talrozo.util;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

public abstract class DataSet implements Iterable<Point2D> {

	protected class DataSetIterator implements Iterator<Point2D> {
		/**
		 * Starts at -1 so the first next() reads index 0; hasNext re-reads getSize on each call.
		 */
		int index = -1;
		
		public DataSetIterator() {
		}
		@Override
		public boolean hasNext() {
			if (index + 1 < DataSet.this.getSize())
				return true;
			return false;
		}

		@Override
		public Point2D next() {
			index++;
			return DataSet.this.get(index);
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
			
		}
	}
	
	public abstract Point2D get(int index);
	public abstract int getSize();

	public Point2D getFromX(Double X) {
		// The base class always returns null here.
		return null;
	}
	
	@Override
	public DataSetIterator iterator() {
		return new DataSetIterator();
	}

	public void add(double x, double y)
	{
		add(new Point2D.Double(x,y));
	}
	
	public abstract void add(Point2D pt);
	
	public abstract void clear();

	public Rectangle2D getLimits()
	{
		if( getSize() == 0)
			return new Rectangle2D.Double();
		Point2D pt = get(0);
		double x1 = pt.getX();
		double x2 = pt.getX();
		double y1 = pt.getY();
		double y2 = pt.getY();
		for (int i = 1; i < getSize(); i++)
		{
			pt = get(i);
			x1 = Math.min(x1, pt.getX());
			x2 = Math.max(x2, pt.getX());
			y1 = Math.min(y1, pt.getY());
			y2 = Math.max(y2, pt.getY());
		}		
		// For points (0,0) through (9,27) this gives x 0, y 0, width 9 and height 27.
		return new Rectangle2D.Double(x1,y1,x2-x1,y2-y1);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for( int i=0 ; i < getSize(); i++)
		{
			sb.append(i);
			sb.append("  ");
			sb.append(get(i).toString());
			sb.append("\r\n");
		}
		return sb.toString();
	}
}
