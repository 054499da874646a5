/*
 * Simulates a sensor whose three channels move linearly from startValues to endValues, holding the
 * start values for delay ms and reaching the end values after a further duration ms.
 */
package com.pelvevan.linc.core.stub;

public class SimpleLinearSensor implements StubDataGenerator.StubDataSensor
{
    private int canId;
    private int serialNumber;

    private int [] startValues;
    private int [] endValues;

    private long delay;
    private long duration;

    public SimpleLinearSensor(int canId, int serialNumber, int[] startValues, int[] endValues, long delay, long duration)
    {
        this.canId = canId;
        this.serialNumber = serialNumber;
        this.startValues = startValues;
        this.endValues = endValues;
        this.delay = delay;
        this.duration = duration;
    }

    @Override
    public int[] getChannelsAtMillisSinceStart(long millisSinceStartTime)
    {
        int[] vals = new int[3];
        for (int i = 0; i < 3; ++ i)
        {
            // Both arrays need at least three entries. Example: start 0, end 100, delay 1000,
            // duration 2000 gives 0 before 1000 ms, 50 at 2000 ms and 100 after 3000 ms; exactly
            // 3000 ms takes the interpolation branch with pct 1.
            if (millisSinceStartTime > delay + duration)
            {
                vals[i] = endValues[i];
            }
            else if (millisSinceStartTime < delay)
            {
                vals[i] = startValues[i];
            }
            else
            {
                float completePct = (float)(millisSinceStartTime - delay) / (float)duration;

                float range = endValues[i] - startValues[i];
                vals[i] = (int)((float)startValues[i] + (range * completePct));
            }
        }
        return vals;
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
