// Nokia UI API 的替代实现：手机背光与振动，模拟器上没有该设备，调用不做任何事
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }

    public static void startVibra(int freq, long duration)
    {
    }
}
