/*
 * Holds a list of Client objects; the empty constructor leaves m_clients null.
 */
package com.melritia.remotecore.actions;

import com.melritia.remotecore.types.Client;

import java.util.ArrayList;

public class GetClientsListSyncAction {
	public ArrayList<Client> m_clients;
	public GetClientsListSyncAction() {
	}
}
