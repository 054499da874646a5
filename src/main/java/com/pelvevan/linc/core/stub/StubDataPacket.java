/*
 * Injects a single fabricated reading into SensorLincClient, letting callers trigger one message
 * for a given CAN id and channel values without the timed generator.
 */
package com.pelvevan.linc.core.stub;

import android.content.Context;

import com.pelvevan.linc.core.bluetooth.LincBluetoothMessage;
import com.pelvevan.linc.core.sensor.SensorLincClient;

public class StubDataPacket
{
    public static void fire(Context context, int canId, int channel1, int channel2, int channel3)
    {
        SensorLincClient lincClient = SensorLincClient.getInstance(context);

        LincBluetoothMessage message = new LincBluetoothMessage();
        message.canId = canId;
        message.channel1 = channel1;
        message.channel2 = channel2;
        message.channel3 = channel3;
        // The serial number is always 0 for these one-off packets.
        message.serialNumber = 0;
        lincClient.onMessageReceived(message);
    }



}
