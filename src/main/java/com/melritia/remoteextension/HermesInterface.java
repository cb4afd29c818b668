/*
 * Bridges Hermes client callbacks into the remote core event bus. initHermes must run first: it
 * registers this object as the callback receiver and sets the server URL from resources. After
 * that, messages, errors and connection test updates are each wrapped in an event and posted to
 * RemoteCoreService's bus. Every forwarding callback drops its input when no RemoteCoreService
 * instance exists. The published-message callback does nothing.
 */
package com.melritia.remoteextension;

import android.util.Log;

import com.melritia.Hermes.Hermes;
import com.melritia.Hermes.proto.HermesAndroid;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.events.ConnectionTestStatusUpdatedEvent;
import com.melritia.remoteextension.events.ClientErrorEvent;
import com.melritia.remoteextension.events.ClientMessageReceivedEvent;
import com.melritia.remoteextension.services.RemoteExtensionService;
import com.melritia.remoteextension.tools.HermesDiagnosticItemConverter;

import java.util.List;

public class HermesInterface implements Hermes.ClientCallbacks {

  private RemoteExtensionService m_service;

  public HermesInterface(RemoteExtensionService service) {
    m_service = service;
  }

  public void initHermes() {
    Hermes.setCallbacks(this);
    Hermes.setConfiguration(HermesAndroid
        .Configuration
        .newBuilder()
        .setServerUrl(m_service.getString(R.string.remote_servers))
        .build());
  }

  @Override
  public void hermesMessagePublishedCallback() {

  }

  @Override
  public void hermesMessageCallback(String guid, int type, byte[] value) {
    if (RemoteCoreService.getInstance() == null) {
      return;
    }
    RemoteCoreService.getInstance().getEventBus().post(
        new ClientMessageReceivedEvent(guid, type, value));
  }

  @Override
  public void hermesErrorCallback(String guid, List<HermesProtocol.HGenericStatus> list,
                                  String message) {
    if (RemoteCoreService.getInstance() == null) {
      return;
    }
    // Errors are also logged, but only after the service check, so nothing is logged when no
    // service is running.
    Log.d(RemoteExtensionGlobals.TAG, "hermes error " + list + " " + message);
    RemoteCoreService.getInstance().getEventBus().post(
        new ClientErrorEvent(guid, list, message));
  }

  @Override
  public void hermesConnectionTestStatusUpdate() {
    if (RemoteCoreService.getInstance() == null) {
      return;
    }
    // The callback carries no data; the current test status is read from Hermes at this point and
    // converted before posting.
    RemoteCoreService.getInstance().getEventBus().post(
        new ConnectionTestStatusUpdatedEvent(
            HermesDiagnosticItemConverter.convert(Hermes.getConnectionTestStatus())));
  }
}
