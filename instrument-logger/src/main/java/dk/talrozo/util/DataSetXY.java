/*
 * A DataSet backed by an ArrayList. The constructors copy point references from another set, a
 * collection or an array, or turn numbers into points.
 */
package dk.talrozo.util;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataSetXY extends DataSet {
	List<Point2D> list;
	
	public DataSetXY() {
		list = new ArrayList<Point2D>();
	}
	public DataSetXY(DataSet dataSet) {
		list = new ArrayList<Point2D>(dataSet.getSize());
		for(Point2D pt : dataSet)
			list.add(pt);
	}
	public DataSetXY(Collection<Point2D> col) {
		list = new ArrayList<Point2D>(col.size());
		list.addAll(col);
	}
	public DataSetXY(Point2D array[]) {
		list = new ArrayList<Point2D>(array.length);
		for(Point2D pt :array )
			list.add(pt);
	}
	
	public DataSetXY(Double array[]) {
		list = new ArrayList<Point2D>(array.length);
		for(int i=0 ; i < array.length; i++)
			list.add(new Point2D.Double(i, array[i]));
	}


	@Override
	public void clear() {
		list.clear();
	}

	@Override
	public Point2D get(int index) {
		return list.get(index);
	}

	@Override
	public int getSize() {
		return list.size();
	}

	@Override
	public void add(double x, double y) {
		list.add(new Point2D.Double(x,y));
	}

	@Override
	public void add(Point2D pt) {
		list.add(pt);
	}
	
	public static void main(String args[]) {
		// Adds ten points (i, 3i) through the wrapper, then prints them and their bounds of width
		// 9 and height 27.
		DataSet ds = new DataSetInterpolate(new DataSetXY());
		for(int i=0 ; i < 10; i++) {
			ds.add(i, i*3);
		}
		System.out.print(ds.toString());
		System.out.print(ds.getLimits());
	}

}
