/*
 * Pairs a discovered BluetoothDevice with the wall-clock milliseconds it was seen; BluetoothLE
 * drops entries older than 30000 ms by this stamp.
 */
package de.caltaro.testolib.bluetooth;

import android.bluetooth.BluetoothDevice;

class ScanResult{
    ScanResult(BluetoothDevice device, Long timeStamp)  {
        m_device = device;
        m_timeStamp =  timeStamp;
    }

    BluetoothDevice device(){
        return m_device;
    }

    Long timeStamp(){
        return m_timeStamp;
    }

    private BluetoothDevice m_device;
    private Long m_timeStamp;
}
