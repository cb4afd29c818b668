/*
 * Hosts the items layout and, for queue listings, offers a clear action that empties the queue
 * through ConnectionHelper. The listing type comes from the intent extra keyed by the
 * intent_item_class_name string, the same key ArtistFragmentPagerAdapter writes into fragment
 * arguments.
 */
package com.melritia.remoteui;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.types.QueueItem;

public class ItemsActivity extends RemoteUiBaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.items_activity);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		String itemClassName = getIntent().getStringExtra(getString(R.string.intent_item_class_name));

		// The clear action appears only when support_clear_queue is set and the extra names
		// QueueItem, compared ignoring case. A missing extra adds no action.
		if(getResources().getBoolean(R.bool.support_clear_queue) &&
				itemClassName != null &&
				itemClassName.equalsIgnoreCase(QueueItem.class.getSimpleName()) )
		{
			// Older releases set the show-as-action flag through MenuItemCompat; newer ones call
			// it on the returned MenuItem.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				MenuItem item = menu.add(
						Menu.NONE,
						getResources().getInteger(R.integer.action_clear),
						0,
						getString(R.string.clear));

				item.setIcon(R.drawable.ic_action_cancel_black);
				MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			}
			else
			{
				menu.add(Menu.NONE,
						getResources().getInteger(R.integer.action_clear),
						0,
						getString(R.string.clear)).
						setIcon(R.drawable.ic_action_cancel_black).
						setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The id is the same integer resource used when adding the clear action above.
		if(item.getItemId() == getResources().getInteger(R.integer.action_clear))
		{
			ConnectionHelper.clearQueue();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRemoteCoreReady()
	{
		super.onRemoteCoreReady();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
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
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
