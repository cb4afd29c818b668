/*
 * Holds one platform RemoteControlClient, created from the PendingIntent the system fires for
 * media buttons, and forwards transport flags, playback state and metadata to it. Metadata changes
 * go through MetadataEditorCompat, whose put methods return the editor for chaining and take
 * effect only on apply. RemoteControlHelper registers the wrapped client through
 * getActualRemoteControlClient.
 */
package com.melritia.remotecore.RemoteControl;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock-screen remote control client, over android.media.RemoteControlClient (API 14 to 20).
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {
	private RemoteControlClient m_remoteControlClient;

	public RemoteControlClientCompat(PendingIntent pendingIntent) {
		m_remoteControlClient = new RemoteControlClient(pendingIntent);
	}

	public RemoteControlClient getActualRemoteControlClient() {
		return m_remoteControlClient;
	}

	public void setTransportControlFlags(int transportControlFlags) {
		m_remoteControlClient.setTransportControlFlags(transportControlFlags);
	}

	public void setPlaybackState(int state) {
		m_remoteControlClient.setPlaybackState(state);
	}

	/**
	 * With startEmpty true the editor starts blank; with false it starts from the metadata last
	 * applied to the client.
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		return new MetadataEditorCompat(m_remoteControlClient.editMetadata(startEmpty));
	}

	/**
	 * Chained metadata editor; apply sends the edits to the client.
	 */
	public class MetadataEditorCompat {
		private RemoteControlClient.MetadataEditor m_editor;

		private MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
			m_editor = editor;
		}

		public MetadataEditorCompat putString(int key, String value) {
			m_editor.putString(key, value);
			return this;
		}

		public MetadataEditorCompat putLong(int key, long value) {
			m_editor.putLong(key, value);
			return this;
		}

		public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
			m_editor.putBitmap(key, bitmap);
			return this;
		}

		public void apply() {
			m_editor.apply();
		}
	}
}
