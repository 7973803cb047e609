/*
 * Stand-in for the chart library, which no registry serves: only the members ChartViewActivity
 * calls, and what the stand-in's view reads.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();

	public XYSeries(String title) {
		this.title = title;
	}

	public void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	public int getItemCount() {
		return points.size();
	}

	public double getX(int index) {
		return points.get(index)[0];
	}

	public double getY(int index) {
		return points.get(index)[1];
	}

	public double getMinX() {
		return extreme(0, -1);
	}

	public double getMaxX() {
		return extreme(0, 1);
	}

	public double getMinY() {
		return extreme(1, -1);
	}

	public double getMaxY() {
		return extreme(1, 1);
	}

	private double extreme(int axis, int sign) {
		double best = 0;
		for (int i = 0; i < points.size(); i++) {
			double value = points.get(i)[axis];
			if (i == 0 || (value - best) * sign > 0) {
				best = value;
			}
		}
		return best;
	}
}
