/*
 * Forwards reads, additions and clearing to the wrapped set, so changes land in it; getFromX
 * returns null.
 */
package dk.talrozo.util;

import java.awt.geom.Point2D;

public class DataSetInterpolate extends DataSet {
	
	
	DataSet dataSet;

	public DataSetInterpolate(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	@Override
	public Point2D get(int index) {
		return dataSet.get(index);
	}
	@Override
	public int getSize() {
		return dataSet.getSize();
	}
	@Override
	public void add( Point2D pt) {
		dataSet.add(pt);
	}
	@Override
	public void clear() {
		dataSet.clear();
	}
	@Override
	public Point2D getFromX(Double X) {
		return null;
	}

}
