/*
 * Stand-in for the chart library, which no registry serves: only the members ChartViewActivity
 * calls. The view draws each series as straight lines through its points, scaled to the view.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartFactory {

	/**
	 * The smoothness is not used: the lines are straight.
	 */
	public static View getCubeLineChartView(Context context, final XYMultipleSeriesDataset dataset,
			final XYMultipleSeriesRenderer renderer, float smoothness) {
		return new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				for (int s = 0; s < dataset.getSeriesCount(); s++) {
					XYSeries series = dataset.getSeriesAt(s);
					XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
					paint.setColor(seriesRenderer.getColor());
					paint.setStrokeWidth(seriesRenderer.getLineWidth());
					for (int i = 1; i < series.getItemCount(); i++) {
						canvas.drawLine(x(series, i - 1), y(series, i - 1), x(series, i), y(series, i), paint);
					}
				}
			}

			private float x(XYSeries series, int i) {
				return scale(series.getX(i), series.getMinX(), series.getMaxX(), 0, getWidth());
			}

			private float y(XYSeries series, int i) {
				return scale(series.getY(i), series.getMinY(), series.getMaxY(), getHeight(), 0);
			}
		};
	}

	private static float scale(double value, double min, double max, float from, float to) {
		double share = max > min ? (value - min) / (max - min) : 0.5;
		return (float) (from + share * (to - from));
	}
}
