/*
 * Plots the user's stored scores as a smoothed line chart. onCreate loads scores from
 * StatsDatabaseHelper in the order it returns them and adds each as a point whose x is its
 * position. It then attaches a yellow series renderer of width 5 and inserts the resulting
 * AChartEngine view into the chart_layout container.
 */
package com.welvoza.wordfind;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.welvoza.wordfind.db.StatsDatabaseHelper;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartViewActivity extends Activity {
	private LinearLayout chartLayout;
	private View chart;
	private XYMultipleSeriesDataset chartDataset = new XYMultipleSeriesDataset();
	private XYSeries chartCurrentSeries;
	private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
	private XYSeriesRenderer chartCurrentRenderer;
	private StatsDatabaseHelper sdh;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_view_layout);
        sdh = new StatsDatabaseHelper(this);
        chartLayout = (LinearLayout)findViewById(R.id.chart_layout);
        this.chartCurrentSeries = new XYSeries("Scores");
        this.chartDataset.addSeries(this.chartCurrentSeries );
        int count = 0;
        // Returned scores 10, 25, 7 become the points (0,10), (1,25), (2,7).
        for (Integer score : this.sdh.getUsersScoreInOrder(null)) {
        	this.chartCurrentSeries.add(count++, score);
        }
        this.chartCurrentRenderer = new XYSeriesRenderer();
        this.chartCurrentRenderer.setColor(Color.YELLOW);
        this.chartCurrentRenderer.setLineWidth(5);
        this.chartRenderer.addSeriesRenderer(this.chartCurrentRenderer);
        // The 0.3f argument is the smoothness of the cubic curve drawn through the points.
        this.chart = ChartFactory.getCubeLineChartView(this, this.chartDataset, this.chartRenderer, 0.3f);
        this.chartLayout.addView(this.chart);

		
	}
	
}
