/*
 * Holds one name string, which is null after the empty constructor.
 */
package com.melritia.remotecore.actions;

public class GetUserFullNameSyncAction {
    public String m_userFullName;
    public GetUserFullNameSyncAction() {
    }
}
