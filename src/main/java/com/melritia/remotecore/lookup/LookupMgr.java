/*
 * Holds the remote core service passed at construction, in a field that nothing shown here reads.
 */
package com.melritia.remotecore.lookup;

import com.melritia.remotecore.RemoteCoreService;

public class LookupMgr {
    private RemoteCoreService m_service;
    
    public LookupMgr(RemoteCoreService service) {
        m_service = service;
    }
}
