/*
 * Runs the search screen: a three-page pager of search results that opens on tracks, and a search
 * box placed as an action view in the action bar. The starting query comes from an intent extra
 * or, failing that, from the last stored search read synchronously through SyncActionBus. Once the
 * menu is built, a known query is written to the box and both SetLastSearchAction and SearchEvent
 * are posted on the core event bus, the same pair the keyboard search action posts; the delete
 * button clears the box and posts ClearSearchEvent. Each of these posts is skipped when
 * RemoteCoreService has no instance.
 */
package com.melritia.remoteui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.GetLastSearchSyncAction;
import com.melritia.remotecore.actions.SetLastSearchAction;
import com.melritia.remotecore.events.ClearSearchEvent;
import com.melritia.remotecore.events.SearchEvent;
import com.melritia.Hermes.tools.Online;
import com.melritia.remoteui.tools.CroutonStyles;
import com.viewpagerindicator.TitlePageIndicator;

public class SearchActivity extends RemoteUiBaseActivity
{
	private ViewPager m_pager;
	private MenuItem m_searchMenuItem = null;
	private EditText m_searchEditText = null;
	/**
	 * Query currently shown or searched; null means there is nothing to run when the menu is
	 * built.
	 */
	public String m_currentSearch;
	/**
	 * Set true whenever a SearchEvent is posted; this class never resets it.
	 */
	public boolean m_searchLaunched;
	private Button m_deleteButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(getString(R.string.bundle_search_string)))
			{
				m_currentSearch = savedInstanceState.getString(getString(R.string.bundle_search_string));
			}
		}

		// Set the Pager
		m_pager = (ViewPager)findViewById(R.id.searchviewpager);
        FragmentManager fragmentManager = getSupportFragmentManager();
		SearchFragmentPagerAdapter itemFragmentPagerAdapter = new SearchFragmentPagerAdapter(fragmentManager, this);
		m_pager.setAdapter(itemFragmentPagerAdapter);
		TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.searchtitles);
		titleIndicator.setViewPager(m_pager);
		titleIndicator.setTextColor(getResources().getColor(R.color.grey_text));
		titleIndicator.setSelectedColor(getResources().getColor(R.color.grey_text));
		// Tracks is the middle page (index 1), so the pager opens on it.
		m_pager.setCurrentItem(SearchFragmentPagerAdapter.PAGE_TRACKS);

		m_currentSearch = null;

		// If we received a search string, use it
		String searchString = getIntent().getStringExtra(getString(R.string.intent_search_string));

		// If no search string, get the last search
		if (searchString == null)
		{
			if (RemoteCoreService.getInstance() != null)
			{
				GetLastSearchSyncAction action = new GetLastSearchSyncAction();
				// Synchronous call: the action's m_searchString is filled in before call returns.
				SyncActionBus.getDefault().call(action);
				if (action.m_searchString != null)
				{
					searchString = action.m_searchString;
				}
			}
		}

		if (searchString != null)
		{
			if (RemoteCoreService.getInstance() != null)
			{
				// Store
				SetLastSearchAction action = new SetLastSearchAction(searchString);
				// Stores the chosen query as the last search, including when it was just read from
				// the store.
				RemoteCoreService.getInstance().getEventBus().post(action);
			}

			// Fill the search edittext box
			m_currentSearch = searchString;
		}

		// Hide the title
		getSupportActionBar().setTitle("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// API 10 and below lack MenuItem action views, so the support MenuItemCompat helpers are
		// used there; later versions call MenuItem directly.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			MenuItem searchMenu = menu.add(Menu.NONE, getResources().getInteger(R.integer.action_search), Menu.NONE, getString(R.string.search));
			searchMenu.setIcon(R.drawable.ic_action_search_black);
			MenuItemCompat.setActionView(searchMenu, R.layout.search_action);
			MenuItemCompat.setShowAsAction(searchMenu, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else
		{
			menu.add(Menu.NONE, getResources().getInteger(R.integer.action_search), Menu.NONE, getString(R.string.search)) 
			.setIcon(R.drawable.ic_action_search_black) 
			.setActionView(R.layout.search_action) 
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		// Both branches add the item with the same resource id, so it is looked up here to reach
		// its action view.
		m_searchMenuItem = menu.findItem(getResources().getInteger(R.integer.action_search));

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			m_searchEditText = (EditText)MenuItemCompat.getActionView(m_searchMenuItem).findViewById(R.id.search);
		}
		else
		{
			m_searchEditText = (EditText)m_searchMenuItem.getActionView().findViewById(R.id.search);
		}

		// A query carried over from onCreate runs as soon as the box exists, and focus is cleared
		// from the box; with no query, focus goes to the box for typing.
		if (m_currentSearch != null && RemoteCoreService.getInstance() != null)
		{
			m_searchEditText.setText(m_currentSearch);
			SetLastSearchAction action = new SetLastSearchAction(m_currentSearch);
			RemoteCoreService.getInstance().getEventBus().post(action);
			m_searchLaunched = true;
			SearchEvent searchEvent = new SearchEvent(m_currentSearch);
			RemoteCoreService.getInstance().getEventBus().post(searchEvent);
			m_searchEditText.clearFocus();
		}
		else
		{
			m_searchEditText.requestFocus();
		}

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			m_deleteButton = (Button)MenuItemCompat.getActionView(m_searchMenuItem).findViewById(R.id.delete);
		}
		else
		{
			m_deleteButton = (Button)m_searchMenuItem.getActionView().findViewById(R.id.delete);
		}
		// Visible only when there is text; the watcher below keeps this in step with later edits.
		m_deleteButton.setVisibility(m_searchEditText.getText().length() > 0 ? View.VISIBLE : View.GONE);
		m_deleteButton.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v)
			{
				if (m_searchEditText != null)
				{
					// Setting empty text fires the watcher, which hides this button.
					m_searchEditText.setText("");
				}
				if (RemoteCoreService.getInstance() != null)
				{
					RemoteCoreService.getInstance().getEventBus().post(new ClearSearchEvent());
				}
				m_currentSearch = null;
			}});

		m_searchEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				// Hide the Delete button if nothing written in the field
				m_deleteButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		m_searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Accepts the search or done IME actions, IME_NULL, or any key event carrying the
				// Enter key code, so a hardware Enter also submits.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL
						|| (event != null 
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{  
					// When offline the event is consumed with an info message, nothing is posted
					// and the typed text is not stored in m_currentSearch.
					if (!Online.isOnline(SearchActivity.this))
					{
						showCrouton(getString(R.string.internet_connection_required), CroutonStyles.INFO);
						return true;
					}

					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_searchEditText.getWindowToken(), 0);
					// Empty text is searched as an empty string, not null.
					m_currentSearch = m_searchEditText.getText().toString();
					// Without the service the text is kept in m_currentSearch but nothing is
					// posted and m_searchLaunched is left unchanged.
					if (RemoteCoreService.getInstance() == null)
					{
						return true;
					}
					SetLastSearchAction action = new SetLastSearchAction(m_currentSearch);
					RemoteCoreService.getInstance().getEventBus().post(action);
					m_searchLaunched = true;
					SearchEvent searchEvent = new SearchEvent(m_currentSearch);
					RemoteCoreService.getInstance().getEventBus().post(searchEvent);
					return true;
				}
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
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
