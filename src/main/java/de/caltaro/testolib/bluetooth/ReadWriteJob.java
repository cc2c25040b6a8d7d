/*
 * Holds one read or write request for a characteristic, named by service and characteristic UUID
 * strings, with optional WriteData; every field is final, so a job cannot change once built.
 */
package de.caltaro.testolib.bluetooth;

class ReadWriteJob {
    static final int JOB_TYPE_WRITE = 0;
    static final int JOB_TYPE_READ = 1;
    final int m_nJobType;
    final WriteData m_writeData;
    final String m_strServiceUuid;
    final String m_strCharacteristicUuid;

    /**
     * Without a WriteData argument m_writeData is null, which suits a JOB_TYPE_READ job.
     */
    ReadWriteJob(int nJobType, String strServiceUuid, String strCharacteristicUuid ){
        m_nJobType = nJobType;
        m_writeData = null;
        m_strServiceUuid = strServiceUuid;
        m_strCharacteristicUuid = strCharacteristicUuid;
    }
    ReadWriteJob(int nJobType, String strServiceUuid, String strCharacteristicUuid, WriteData writeData){
        m_nJobType = nJobType;
        m_writeData = writeData;
        m_strServiceUuid = strServiceUuid;
        m_strCharacteristicUuid = strCharacteristicUuid;
    }
}
