/*
 * Feeds simulated sensor readings into SensorLincClient as if they had arrived over Bluetooth.
 * Subclasses register sensors with addSensor, then start runs a timer every 20 ms that visits the
 * sensors round-robin, one per tick, so with N sensors each reports every 20·N ms. lastSensorIndex
 * and startTime are shared between start and the timer thread.
 */
package com.pelvevan.linc.core.stub;

import android.content.Context;
import android.os.SystemClock;

import com.pelvevan.linc.core.bluetooth.LincBluetoothMessage;
import com.pelvevan.linc.core.sensor.SensorLincClient;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class StubDataGenerator
{
    public interface StubDataSensor
    {
        public int[] getChannelsAtMillisSinceStart(long millisSinceStart);
        public int getCanId();
        public int getSerialNumber();
    }

    protected ArrayList<StubDataSensor> sensors = new ArrayList<>();
    private SensorLincClient lincClient;
    private int lastSensorIndex = -1;
    private long startTime = 0;

    public StubDataGenerator(Context context)
    {
        lincClient = SensorLincClient.getInstance(context);
    }


    protected void addSensor(StubDataSensor sensor)
    {
        sensors.add(sensor);
    }

    public void start(final long duration)
    {
        startTime = getTime();
        new Timer().schedule(new TimerTask() {
            @Override
            public void run()
            {
                // The index starts at -1 so the first tick sends sensor 0; at least one sensor
                // must be registered before start.
                ++ lastSensorIndex;
                if (lastSensorIndex >= sensors.size())
                {
                    lastSensorIndex = 0;
                }

                StubDataSensor sensor = sensors.get(lastSensorIndex);
                LincBluetoothMessage msg = new LincBluetoothMessage();
                msg.canId = sensor.getCanId();
                msg.serialNumber = sensor.getSerialNumber();

                int[] channels = sensor.getChannelsAtMillisSinceStart(getTime() - startTime);
                msg.channel1 = channels[0];
                msg.channel2 = channels[1];
                msg.channel3 = channels[2];
                lincClient.onMessageReceived(msg);

                // Checked after sending, so the tick that passes duration still delivers its
                // message; cancel stops only this task.
                if (getTime() - startTime > duration)
                    cancel();

            }
        }, 0, 20);

    }

    /**
     * Uptime clock, so elapsed times are unaffected by wall-clock changes.
     */
    private long getTime()
    {
        return SystemClock.uptimeMillis();
    }

}
