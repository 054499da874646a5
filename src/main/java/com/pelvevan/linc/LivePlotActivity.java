/*
 * Plots the first channel of every incoming sensor datum as a live line graph, one colored series
 * per sensor. onCreate sets up a scrollable, zoomable graph with a top legend and registers a
 * listener with the shared SensorLincClient, and onDestroy removes that listener. Each datum's x
 * value is the number of seconds since this activity instance was constructed, so all series share
 * one time axis. Sensors are told apart by CAN id plus serial number, and the Sensor list pairs
 * each one with its config and its series.
 */
package com.pelvevan.linc;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LabelFormatter;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.pelvevan.linc.core.ChartColors;
import com.pelvevan.linc.core.log.LincSecondLevelActivity;
import com.pelvevan.linc.core.sensor.SensorDatum;
import com.pelvevan.linc.core.sensor.SensorLincClient;
import com.pelvevan.linc.core.sensorconfig.SensorConfig;
import com.pelvevan.linc.core.sensorconfig.SensorConfigManager;

import java.util.ArrayList;
import java.util.Locale;

public class LivePlotActivity extends LincSecondLevelActivity {

    /**
     * Captured when the instance is constructed, before onCreate runs; every x value is measured
     * from this moment.
     */
    private long graphStartTime = SystemClock.uptimeMillis();
    private ArrayList<Sensor> sensors = new ArrayList<>();
    private GraphView graphView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.live_plot_activity);

        graphView = findViewById(R.id.graph_view);
        graphView.getViewport().setScrollable(true);
        graphView.getViewport().setScalable(true);
        graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
        graphView.getGridLabelRenderer().setTextSize(24f);
        graphView.getLegendRenderer().setVisible(true);
        graphView.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.TOP);
        graphView.getLegendRenderer().setSpacing(20);
        graphView.getLegendRenderer().setWidth(200);
        graphView.getViewport().setMinX(0);
        // The initial window shows x from 0 to 20 seconds, and the user can scroll and scale
        // beyond it.
        graphView.getViewport().setMaxX(20);

        SensorLincClient.getInstance(this).addListener(sensorListener);


        graphView.getGridLabelRenderer().setLabelFormatter(new LabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                // Labels get one decimal place, and Locale.US keeps the separator a dot on any
                // device; for example 12.345 becomes "12.3".
                return String.format(Locale.US, "%.1f", value);
            }

            @Override
            public void setViewport(Viewport viewport) {

            }
        });

    }

    private SensorLincClient.SensorListener sensorListener = new SensorLincClient.SensorListener() {
        @Override
        public void onSensorDatumReceived(SensorDatum datum) {
            // Milliseconds since graphStartTime are converted to seconds; for example 7250 ms
            // gives 7.25.
            double time = (SystemClock.uptimeMillis() - graphStartTime) / 1000.0;
            DataPoint newPoint = new DataPoint(time, datum.channels[0].value);

            // Look for series in Sensors array
            boolean sensorFound = false;
            for (Sensor sensor : sensors) {
                if (sensor.config.canId == datum.canId &&
                        sensor.config.serialNumber == datum.serialNumber) {
                    sensorFound = true;

                    // scrollToEnd is true so the view follows the newest point, and each series
                    // keeps at most 550 points, dropping the oldest.
                    sensor.graphSeries.appendData(newPoint,true,550);

                }
            }
            // The first datum from an unseen sensor creates and registers its series and is its
            // first point. Later data with the same ids appends to that series.
            if (!sensorFound) {
                Sensor sensor = new Sensor();
                // The config supplies the legend title. The color comes from ChartColors' rotation
                // for this activity, so series get distinct colors until the palette wraps around.
                sensor.config = SensorConfigManager.getInstance(LivePlotActivity.this)
                        .getSensorConfig(datum.canId,datum.serialNumber);
                sensor.graphSeries = new LineGraphSeries<DataPoint>();
                sensor.graphSeries.setTitle(sensor.config.sensorName);
                sensor.graphSeries.setColor(ChartColors.nextColor(LivePlotActivity.this));
                graphView.addSeries(sensor.graphSeries);
                sensor.graphSeries.appendData(newPoint,true,550);
                sensors.add(sensor);

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SensorLincClient.getInstance(this).removeListener(sensorListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(graphView);
    }

    /**
     * Pairs a sensor's config, which the listener matches ids against, with the series drawn for
     * it.
     */
    private class Sensor {
        public SensorConfig config;
        public LineGraphSeries<DataPoint> graphSeries;
    }
}
