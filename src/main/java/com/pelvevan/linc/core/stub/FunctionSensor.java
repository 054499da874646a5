/*
 * Simulates a sensor whose three channels are each computed by a caller-supplied function of the
 * milliseconds elapsed since the stub run began, for use by StubDataGenerator. LowHighLowFunction
 * is one such function: it holds a low value, ramps linearly to a high value, holds it, then ramps
 * back to the low value.
 */
package com.pelvevan.linc.core.stub;

public class FunctionSensor
        implements StubDataGenerator.StubDataSensor
{
    private int canId;
    private int serialNumber;

    public interface SensorFunctionInterface
    {
        public int getChannelAtMillisSinceStart(long millisSinceStartTime);
    }
    /**
     * Per-channel functions indexed by channel; entries past index 2 are ignored.
     */
    private SensorFunctionInterface [] functions;

    public FunctionSensor(int canId, int serialNumber, SensorFunctionInterface[] functions)
    {
        this.canId = canId;
        this.serialNumber = serialNumber;
        this.functions = functions;
    }

    @Override
    public int[] getChannelsAtMillisSinceStart(long millisSinceStartTime)
    {
        int[] vals = new int[3];
        for (int i = 0; i < 3; ++ i)
        {
            // A short array or a null entry leaves that channel at 0, so a two-function array
            // reports channel 3 as 0.
            if (functions.length > i &&
                functions[i] != null)
            {
                vals[i] = functions[i].getChannelAtMillisSinceStart(millisSinceStartTime);
            }
            else
            {
                vals[i] = 0;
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

    public static class LowHighLowFunction implements SensorFunctionInterface
    {
        private int [] values;
        private long [] times;

        /**
         * values holds {low, high}; times holds four ramp boundaries read as ascending: low until
         * times[0], rising until times[1], high until times[2], falling until times[3].
         */
        public LowHighLowFunction(int [] values, long [] times)
        {
            if (values.length != 2)
                throw new IllegalArgumentException("LowHighLowFunction must have a 2-length array of values.");
            if (times.length != 4)
                throw new IllegalArgumentException("LowHighLowFunction must have a 4-length array of times.");
            this.values = values;
            this.times = times;
        }

        @Override
        public int getChannelAtMillisSinceStart(long millisSinceStartTime)
        {
            // Section 1: Low Value
            if (millisSinceStartTime < times[0])
                return values[0];
            // Section 5: Low Value
            else if (millisSinceStartTime > times[3])
                return values[0];
            // Section 3: High Value
            else if (millisSinceStartTime > times[1] && millisSinceStartTime < times[2])
                return values[1];
            // Section 2: Low Value to High Value
            else if (millisSinceStartTime <= times[1])
            {
                // Linear interpolation: with values {10, 110} and times {100, 200, 300, 400},
                // t=150 gives pct 0.5 and 10 + 50 = 60, and t=350 in the falling branch gives 110
                // - 50 = 60. Exactly times[0] lands here with pct 0 and exactly times[1] with pct
                // 1, so the sections meet.
                float pct = (float)(millisSinceStartTime - times[0]) / (float)(times[1] - times[0]);
                return (int)((float)(values[1] - values[0]) * pct) + values[0];
            }
            // Section 4: High Value to Low Value
            else
            {
                float pct = (float)(millisSinceStartTime - times[2]) / (float)(times[3] - times[2]);
                return values[1] - (int)((float)(values[1] - values[0]) * pct);
            }
        }
    }
}
