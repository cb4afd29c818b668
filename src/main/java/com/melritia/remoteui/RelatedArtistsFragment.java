/*
 * Shows a grid of artists related to the artist whose id and name arrive as intent extras, and a
 * tap on a cell posts UiArtistItemEvent for that artist. Related artists are requested through
 * ItemsHelper, and when the list is not ready yet the grid is rebuilt later from
 * GotRelatedArtistsEvent. Missing portraits are fetched one at a time: refreshCurrentItem queues
 * their URLs, getNextPortrait requests the head of the queue, and each retrieved or failed picture
 * event for a grid URL triggers the next request. Visibility changes toggle
 * m_allowRetrievePictures to pause or resume that chain, and pull-to-refresh drops the cached list
 * and asks for a new one.
 */
package com.melritia.remoteui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.melritia.remotecore.ItemsHelper;
import com.melritia.remotecore.RemoteCoreFragment;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.events.GotRelatedArtistsEvent;
import com.melritia.remotecore.events.PictureLookupErrorEvent;
import com.melritia.remotecore.events.PictureRetrievedEvent;
import com.melritia.remotecore.events.RelatedArtistsLookupErrorEvent;
import com.melritia.remotecore.events.UiArtistItemEvent;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.PictureSize;
import com.melritia.remotecore.types.PlayerItem;
import com.melritia.remoteui.arrayadapters.RelatedArtistGridAdapter;
import com.melritia.remoteui.tools.CroutonStyles;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class RelatedArtistsFragment extends RemoteCoreFragment implements OnRefreshListener
{
	private GridView m_gridView;
	private RelatedArtistGridAdapter m_gridAdapter;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Lets onResume do the forced first load only once; later resumes only refresh pictures.
	 */
	private boolean m_firstRefresh = true;
	private View m_view;
	/**
	 * Built from intent extras in onCreate; null when there is no activity or an extra is missing.
	 */
	private ArtistItem m_artistItem;
	/**
	 * FIFO queue of portrait URLs still to request, rebuilt by each refreshCurrentItem and reduced
	 * by one entry per getNextPortrait call.
	 */
	private ArrayList<String> m_missingArtistsPortraits;
	/**
	 * When false, getNextPortrait stops the download chain but keeps the queue; it is set false
	 * while the page is hidden and true again by refreshPictures.
	 */
	private boolean m_allowRetrievePictures;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_view = layoutInflater.inflate(R.layout.related_artists_fragment, container, false /* attach to root */);

		// Without an activity the adapter stays null, which refreshPictures checks before touching
		// the grid.
		if (getActivity() == null)
		{
			return m_view;
		}

		m_gridAdapter = new RelatedArtistGridAdapter(getActivity());
		m_gridView = (GridView)m_view.findViewById(R.id.relatedArtistsGrid);
		m_gridView.setAdapter(m_gridAdapter);
		m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				RelatedArtistGridAdapter.RelatedArtist relatedArtist = m_gridAdapter.getItem(position);
				// Placeholder cells reported by isNullItem are not clickable.
				if (m_gridAdapter.isNullItem(relatedArtist))
				{
					return;
				}

				if (RemoteCoreService.getInstance() == null)
				{
					return;
				}

				// Opening the artist is left to whatever handles UiArtistItemEvent on the core
				// event bus; nothing happens when the service is not running.
				RemoteCoreService.getInstance().getEventBus().post(new UiArtistItemEvent(relatedArtist.m_artistItem.m_id, relatedArtist.m_artistItem.m_name));
			}
		});

		mPullToRefreshLayout = (PullToRefreshLayout)m_view.findViewById(R.id.ptr_layout);
		
		// Set up the ActionBar Pull To Refresh. 
		ActionBarPullToRefresh.from(getActivity())
			.allChildrenArePullable()
			.listener(this)
			.setup(mPullToRefreshLayout);

		// No need to set up or retrieve anything after, the activity is finishing.
		if (getActivity().isFinishing())
		{
			return m_view;
		}

		// Keeps the spinner showing until a related list exists; refreshCurrentItem calls
		// setRefreshComplete once it has one. The spinner is set this way only on API 14 and up.
		if (!ItemsHelper.hasRelatedItems(m_artistItem) 
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			mPullToRefreshLayout.setRefreshing(true);
		}

		return m_view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before onCreateView, which checks this item for related artists.
		m_artistItem = getArtistItemFromIntent();
		m_missingArtistsPortraits = new ArrayList<>();
		m_allowRetrievePictures = true;
	}

	@Override
	public void onResume() 
	{
		super.onResume();

		// The first resume forces picture resizing; onRemoteCoreReady also does a forced refresh
		// when the core becomes available.
		if (m_firstRefresh)
		{
			m_firstRefresh = false;
			refreshCurrentItem(true);
		}

		// Runs on every resume so portraits still missing after a pause are requested again.
		refreshPictures();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onRemoteCoreReady()
	{
		super.onRemoteCoreReady();

		if (getActivity() == null)
		{
			return;
		}

		// refreshCurrentItem updates the grid views, so it is run on the UI thread.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (getActivity().isFinishing())
				{
					return;
				}

				refreshCurrentItem(true);
			}
		});
	}	

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		// A hidden page stops asking for new portraits; a request already sent still completes and
		// marks its item.
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			refreshPictures();
		}
		else
		{
			preventRetrievingPictures();
		}
	}

	private void refreshPictures()
	{
		// Set before the early return so a chain resumed here is not blocked by an earlier hide.
		m_allowRetrievePictures = true;

		if (m_gridAdapter == null)
		{
			return;
		}

		// With a populated grid, only the first item still lacking a portrait is requested, and
		// its retrieved or failed event continues through getNextPortrait. Example: with A (has
		// picture), B and C (both missing), only B is requested here.
		if (m_gridAdapter.getCount() != 0)
		{
			// Retrieve missing artist portraits
			for (RelatedArtistGridAdapter.RelatedArtist relatedArtist : m_gridAdapter.getItems())
			{
				if (m_gridAdapter.isNullItem(relatedArtist))
				{
					continue;
				}

				if (relatedArtist.m_hasArtistPicture)
				{
					continue;
				}

				// Only the first missing picture is requested here.
				ItemsHelper.getPicture(relatedArtist.m_artistItem.m_pictureUrl, true, PictureSize.Normal, false);
				break;
			}

			return;
		}

		// An empty grid means the list never loaded, so the spinner is shown and the grid is
		// rebuilt without forcing resize.
		if (!ItemsHelper.hasRelatedItems(m_artistItem) 
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			mPullToRefreshLayout.setRefreshing(true);
		}

		refreshCurrentItem(false);
	}

	private void preventRetrievingPictures()
	{
		m_allowRetrievePictures = false;
	}

	private void refreshCurrentItem(boolean forceResizePictures)
	{
		// Retrieve items for this artist
		ItemsHelper.getRelatedArtists(m_artistItem, forceResizePictures);

		// If the list is still null after the request, return; the grid is built when
		// GotRelatedArtistsEvent for this artist id calls this method again.
		if (m_artistItem.m_relatedArtists == null)
		{
			return;
		}

		mPullToRefreshLayout.setRefreshComplete();
		// The queue is rebuilt from scratch so URLs from an older list are not requested.
		m_missingArtistsPortraits.clear();

		ArrayList<RelatedArtistGridAdapter.RelatedArtist> items = new ArrayList<>();
		RelatedArtistGridAdapter.RelatedArtist relatedArtist;
		for (PlayerItem item : m_artistItem.m_relatedArtists)
		{
			relatedArtist = new RelatedArtistGridAdapter.RelatedArtist();
			// Every related item must be an ArtistItem or this cast throws ClassCastException.
			relatedArtist.m_artistItem = (ArtistItem)item;
			relatedArtist.m_hasArtistPicture = ItemsHelper.hasPicture(relatedArtist.m_artistItem.m_pictureUrl, PictureSize.Normal, true);
			if (!relatedArtist.m_hasArtistPicture)
			{
				m_missingArtistsPortraits.add(relatedArtist.m_artistItem.m_pictureUrl);
			}

			items.add(relatedArtist);
		}

		m_gridAdapter.setItems(items);
		m_gridAdapter.notifyDataSetChanged();
		// Starts the portrait chain with the first queued URL; later ones follow from picture
		// events.
		getNextPortrait();
	}

	/**
	 * Needs the host activity to be a RemoteUiBaseActivity because of the cast used to show the
	 * alert.
	 */
	public void retrieveItemsError()
	{
		if (getActivity() == null)
		{
			return;
		}

		((RemoteUiBaseActivity)getActivity()).showCrouton(getString(R.string.error_while_retrieving_items), CroutonStyles.ALERT);
	}	

	@Override
	public void onRefreshStarted(View view)
	{
		// Clearing the list makes refreshCurrentItem stop at its null check until
		// GotRelatedArtistsEvent delivers the new list, which also ends the spinner.
		m_artistItem.m_relatedArtists = null;
		ItemsHelper.refreshRelatedArtist(m_artistItem);
	}

	private ArtistItem getArtistItemFromIntent()
	{
		ArtistItem artistItem = new ArtistItem();

		if (getActivity() == null)
		{
			return null;
		}

		artistItem.m_id = getActivity().getIntent().getStringExtra(getString(R.string.intent_item_id));
		artistItem.m_name = getActivity().getIntent().getStringExtra(getString(R.string.intent_item_name));

		// Both extras are required; otherwise the host activity is finished and the fragment keeps
		// a null artist.
		if (artistItem.m_id == null || artistItem.m_name == null)
		{
			getActivity().finish();
			return null;
		}

		return artistItem;
	}

	private void getNextPortrait()
	{
		if (!m_allowRetrievePictures)
		{
			return;
		}

		if (m_missingArtistsPortraits.size() == 0)
		{
			return;
		}

		// Taking and removing the head means each URL is requested at most once per queue build.
		String pictureUrl = m_missingArtistsPortraits.get(0);
		m_missingArtistsPortraits.remove(0);
		ItemsHelper.getPicture(pictureUrl, false, PictureSize.Normal, false);
	}	

	@Subscribe(threadMode = ThreadMode.MAIN) 
	public void onGotRelatedArtistsEvent(GotRelatedArtistsEvent event)
	{
		// Ids are compared case-insensitively; events for other artists are ignored.
		if (m_artistItem != null && m_artistItem.m_id.equalsIgnoreCase(event.m_artistId))
		{
			refreshCurrentItem(false);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN) 
	public void onRelatedArtistsLookupErrorEvent(RelatedArtistsLookupErrorEvent event)
	{
		if (m_artistItem != null && m_artistItem.m_id.equalsIgnoreCase(event.m_artistId))
		{
			retrieveItemsError();
		}
	}		

	@Subscribe(threadMode = ThreadMode.MAIN) 
	public void onPictureRetrievedEvent(PictureRetrievedEvent event)
	{
		// A retrieval with no drawable does not mark the item or advance the chain.
		if (event.m_recyclingBitmapDrawable == null)
		{
			return;
		}

		if (RemoteCoreService.getInstance() == null)
		{
			return;
		}

		for (RelatedArtistGridAdapter.RelatedArtist relatedArtist : m_gridAdapter.getItems())
		{
			if (m_gridAdapter.isNullItem(relatedArtist))
			{
				continue;
			}

			// Only the first grid item with the matching URL is marked; URLs not in this grid
			// leave the chain untouched.
			if (relatedArtist.m_artistItem.m_pictureUrl.equalsIgnoreCase(event.m_pictureUrl))
			{
				relatedArtist.m_hasArtistPicture = true;
				m_gridAdapter.notifyDataSetChanged();
				getNextPortrait();
				break;
			}
		}
	}	

	@Subscribe(threadMode = ThreadMode.MAIN) 
	public void onPictureLookupErrorEvent(PictureLookupErrorEvent event)
	{
		for (RelatedArtistGridAdapter.RelatedArtist relatedArtist : m_gridAdapter.getItems())
		{
			if (m_gridAdapter.isNullItem(relatedArtist))
			{
				continue;
			}

			// A failed URL still advances the chain so one bad portrait does not stall the rest;
			// the item keeps m_hasArtistPicture false.
			if (!relatedArtist.m_artistItem.m_pictureUrl.equalsIgnoreCase(event.m_pictureUrl))
			{
				continue;
			}

			getNextPortrait();
			break;
		}
	}		
}
