package com.pelvevan.linc.core.stub;

public class SineWavSensor implements StubDataGenerator.StubDataSensor
{
    private int canId;
    private int serialNumber;

    private int [] minValues;
    private int [] maxValues;

    private long period;

    public SineWavSensor(int canId, int serialNumber, int[] minValues, int[] maxValues, long periodMillis)
    {
        this.canId = canId;
        this.serialNumber = serialNumber;
        this.minValues = minValues;
        this.maxValues = maxValues;
        this.period = periodMillis;
    }

    @Override
    public int[] getChannelsAtMillisSinceStart(long millisSinceStartTime)
    {
        int [] results = new int[3];

        // One full cycle takes period ms.
        float t = (float)(2 * Math.PI * millisSinceStartTime / period);

        for (int i = 0; i < 3; ++ i)
        {
            double x = Math.sin(t);
            // sin spans -1..1, so output spans min to max, starting midway, e.g. min 0, max 100
            // gives 0..100. All channels share one phase.
            results[i] = (int)(minValues[i] + (((maxValues[i] - minValues[i]) * (x + 1) / 2)));
        }

        return results;
    }

    @Override
    public int getCanId()
    {
        return canId;
    }

    @Override
    public int getSerialNumber()
    {
        return serialNumber;
    }
}
