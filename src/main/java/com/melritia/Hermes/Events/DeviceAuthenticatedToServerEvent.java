/*
 * Bundles two byte arrays and an int. The arrays are stored by reference rather than copied, so
 * later changes to the caller's arrays also show up in these fields.
 */
package com.melritia.Hermes.Events;

public class DeviceAuthenticatedToServerEvent {
    
    public byte[] m_serverEncryptionKey; 
    public byte[] m_serverEncryptionIv; 
    public int m_magic;
    
    
    public DeviceAuthenticatedToServerEvent(byte[] serverEncryptionKey, byte[] serverEncryptionIv, int magic) {
        m_serverEncryptionKey = serverEncryptionKey;
        m_serverEncryptionIv = serverEncryptionIv;
        m_magic = magic;
    }
}
