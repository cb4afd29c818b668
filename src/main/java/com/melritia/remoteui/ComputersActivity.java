/*
 * Lists the stored clients (computers) and lets the user connect, rename or delete them, and opens
 * the add-computer screen from the action bar. The list is rebuilt from ConnectionHelper on
 * resume, when the core service becomes ready, and on each ClientListUpdatedEvent. Swiping a row
 * hides it at once and disconnects if it is the current client, but the client leaves storage only
 * when the undo chance is discarded. Undo restores the row at its old index unless a refresh
 * already listed it again. Pending undos are discarded on stop and before opening the add screen.
 */
package com.melritia.remoteui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;

import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.events.ClientListUpdatedEvent;
import com.melritia.remotecore.types.Client;
import com.melritia.remoteui.arrayadapters.ComputersArrayAdapter;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ComputersActivity extends RemoteUiBaseActivity
{
	private EnhancedListView m_computersListView;
	private ComputersArrayAdapter m_computersArrayAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.computers_activity);

		m_computersListView = (EnhancedListView)findViewById(R.id.computersListView);
		m_computersArrayAdapter = new ComputersArrayAdapter(this);
		m_computersListView.setAdapter(m_computersArrayAdapter);
		m_computersListView.setDismissCallback(new EnhancedListView.OnDismissCallback()
		{
			@Override
			public EnhancedListView.Undoable onDismiss(EnhancedListView enhancedListView, final int i)
			{
				// Read before removal, so the undo and discard closures still hold the client
				// after its row is gone.
				final Client client = m_computersArrayAdapter.getItem(i);
				m_computersArrayAdapter.removeItem(i);
				m_computersArrayAdapter.notifyDataSetChanged();

				// Disconnecting happens at swipe time, not at discard, so an undone swipe brings
				// the client back disconnected.
				if(ConnectionHelper.isConnected() && ConnectionHelper.getClientId().equalsIgnoreCase(client.m_uniqueId))
						ConnectionHelper.disconnect();

				return new EnhancedListView.Undoable()
				{
					@Override
					public void undo()
					{
						// A list update meanwhile may have listed the still-stored client again.
						for (Client listed : m_computersArrayAdapter.getItems())
							if (listed.m_uniqueId.equalsIgnoreCase(client.m_uniqueId))
								return;
						m_computersArrayAdapter.addItemPos(i, client);
						m_computersArrayAdapter.notifyDataSetChanged();
					}

					@Override
					public String getTitle()
					{
						return getString(R.string.deleted) + ": " + client.m_name;
					}

					@Override
					public void discard()
					{
						// Checked again because the connection may have changed since the swipe,
						// for example by reconnecting to this client before the undo expired.
						if (ConnectionHelper.isConnected() && ConnectionHelper.getClientId() != null
								&& ConnectionHelper.getClientId().equalsIgnoreCase(client.m_uniqueId))
							ConnectionHelper.disconnect();
						// Only here does the client leave storage. Until then a list refresh can
						// still return it, which is why undo checks for a duplicate.
						ConnectionHelper.removeClient(client.m_uniqueId);
					}
				};
			}
		});
		m_computersListView.enableSwipeToDismiss();

		m_computersListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				Client client = m_computersArrayAdapter.getItem(i);
				// A null item ends the click without connecting.
				if(client == null)
					return;
				connectToServer(client);
			}
		});
		m_computersListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				final Client client = m_computersArrayAdapter.getItem(i);
				if(client == null)
					return true;

				AlertDialog.Builder builder = new AlertDialog.Builder(ComputersActivity.this);
				builder.setTitle(getString(R.string.set_name));
				builder.setMessage(getString(R.string.set_new_name));
				// The field is prefilled with the current name, and single-line with a Done action
				// keeps the entry on one line.
				final EditText clientNameEditText = new EditText(ComputersActivity.this);

				builder.setView(clientNameEditText);

				clientNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				clientNameEditText.setSingleLine(true);
				clientNameEditText.setText(client.m_name);

				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String newClientName = clientNameEditText.getText().toString();

						// An empty name is ignored and the client keeps its old name.
						if (newClientName == null || newClientName.length() == 0)
							return;
						ConnectionHelper.setClientName(client.m_uniqueId, newClientName);
						dialog.dismiss();
					}
				});

				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
				builder.show();

				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		getSupportActionBar().setTitle(R.string.my_computers);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// On API 10 and below the added item is cast to MenuItemImpl to set its show-as-action
		// flag; newer releases set it on the returned MenuItem chain.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			MenuItemImpl item = (MenuItemImpl)menu.add(
					Menu.NONE,
					getResources().getInteger(R.integer.action_add_computer),
					0,
					getString(R.string.add_a_computer));

			item.setIcon(R.drawable.ic_action_add_black);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else
		{
			menu.add(Menu.NONE,
					getResources().getInteger(R.integer.action_add_computer),
					0,
					getString(R.string.add_a_computer)).
					setIcon(R.drawable.ic_action_add_black).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == getResources().getInteger(R.integer.action_add_computer))
		{
			// The add action does nothing until the core service exists.
			if(RemoteCoreService.getInstance() == null)
				return true;

			Class<?> cls;
			try
			{
				// The target activity is named by a string resource. A name that fails to load
				// makes the action do nothing.
				cls = Class.forName(getString(R.string.add_computer_activity));
			}
			catch (Exception e)
			{
				return true;
			}

			// Skips starting the screen when the resource names this same class.
			if(this.getClass() == cls)
				return true;

			// Commits any pending swipe deletion before another screen comes on top.
			m_computersListView.discardUndo();
			Intent intent = new Intent();
			intent.setClass(this, cls);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRemoteCoreReady()
	{
		super.onRemoteCoreReady();
		// runOnUiThread makes the adapter update happen on the main thread whichever thread calls
		// this. isFinishing skips the refresh for a closing screen.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(isFinishing())
					return;

				updateComputersList();
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateComputersList();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Stopping turns a pending undo into a real deletion through discard.
		m_computersListView.discardUndo();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * EventBus delivers this on the main thread, so the adapter can be rebuilt directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onClientListUpdatedEvent(ClientListUpdatedEvent event)
	{
		updateComputersList();
	}

	/**
	 * Clears the adapter, then refills it from ConnectionHelper.getClients(). A null list leaves
	 * it empty, and notifyDataSetChanged runs in both cases so the view matches. A row hidden by a
	 * pending swipe reappears here if storage still holds it.
	 */
	private void updateComputersList()
	{
		m_computersArrayAdapter.clear();
		ArrayList<Client> computerList = ConnectionHelper.getClients();
		if(computerList == null)
		{
			m_computersArrayAdapter.notifyDataSetChanged();
			return;
		}

		for(Client client: computerList)
			m_computersArrayAdapter.addItem(client);

		m_computersArrayAdapter.notifyDataSetChanged();
	}
}
