/*
 * Carries a byte buffer to write and its target: either a characteristic with a write type, or a
 * descriptor named by UUID with a notification flag.
 */
package de.caltaro.testolib.bluetooth;

class WriteData {
    static final int WRITE_CHARACTERISTIC = 0;
    static final int WRITE_DESCRIPTOR = 1;

    final String m_strDescriptorUuid;
    final byte[] m_buffer;
    int m_nWriteType = 0;
    int m_nWriteTarget = WRITE_CHARACTERISTIC;
    boolean m_bUseNotifications = false;

    /**
     * Characteristic write: the descriptor UUID is empty and notifications stay off.
     */
    WriteData(byte[] buffer, int nWriteType){
        m_strDescriptorUuid = "";
        m_buffer = buffer;
        m_nWriteType = nWriteType;
        m_nWriteTarget = WRITE_CHARACTERISTIC;
        m_bUseNotifications = false;
    }
    /**
     * Descriptor write: the write type is forced to 0 and the target becomes WRITE_DESCRIPTOR.
     */
    WriteData(String strDescriptorUuid, byte[] buffer, boolean useNotifications){
        m_strDescriptorUuid = strDescriptorUuid ;
        m_buffer = buffer;
        m_nWriteType = 0;
        m_nWriteTarget = WRITE_DESCRIPTOR;
        m_bUseNotifications = useNotifications;
    }
}
