/*
 * Lists the child items of one PlayerItem, such as the play queue, a playlist, folder, album,
 * artist, a user library list or a search, and keeps that list in step with data arriving over the
 * event bus. The item to show is built in onCreate from the host activity's intent extras or from
 * the fragment arguments; refreshCurrentItem then fills the ItemsArrayAdapter from ItemsHelper's
 * lists. Each "Got…" subscriber re-runs that refresh when data for the matching item type (and,
 * for single items, the same id) arrives, and each error subscriber shows an alert through
 * retrieveItemsError. Clicks play tracks or radios through a UiPlayItemEvent or open another
 * activity; scrolling to the bottom pages in more items; in the queue view, drag and fling
 * gestures move or remove items both locally and through ConnectionHelper. The adapter is emptied
 * in onPause and refilled in onResume, and m_refreshingCurrentItem stops a refresh from starting
 * while another is running.
 */
package com.melritia.remoteui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.ItemsHelper;
import com.melritia.remotecore.RemoteCoreFragment;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.events.AlbumSearchErrorEvent;
import com.melritia.remotecore.events.ArtistLookupErrorEvent;
import com.melritia.remotecore.events.ArtistSearchErrorEvent;
import com.melritia.remotecore.events.ClientDisconnectedEvent;
import com.melritia.remotecore.events.FolderLookupErrorEvent;
import com.melritia.remotecore.events.GetQueueErrorEvent;
import com.melritia.remotecore.events.GotAlbumEvent;
import com.melritia.remotecore.events.GotAlbumSearchResultsEvent;
import com.melritia.remotecore.events.GotArtistEvent;
import com.melritia.remotecore.events.GotArtistSearchResultsEvent;
import com.melritia.remotecore.events.GotFolderEvent;
import com.melritia.remotecore.events.GotLovedTracksEvent;
import com.melritia.remotecore.events.GotPlaylistEvent;
import com.melritia.remotecore.events.GotQueueEvent;
import com.melritia.remotecore.events.GotRadiosEvent;
import com.melritia.remotecore.events.GotTrackEvent;
import com.melritia.remotecore.events.GotTrackSearchResultsEvent;
import com.melritia.remotecore.events.GotUserAlbumsEvent;
import com.melritia.remotecore.events.GotUserArtistsEvent;
import com.melritia.remotecore.events.GotUserFoldersEvent;
import com.melritia.remotecore.events.GotUserHistoryEvent;
import com.melritia.remotecore.events.GotUserPersonalTracksEvent;
import com.melritia.remotecore.events.GotUserPlaylistsEvent;
import com.melritia.remotecore.events.GotUserRadiosEvent;
import com.melritia.remotecore.events.GotUserTracksEvent;
import com.melritia.remotecore.events.LovedTracksLookupErrorEvent;
import com.melritia.remotecore.events.PlayerStateChangedEvent;
import com.melritia.remotecore.events.PlaylistLookupErrorEvent;
import com.melritia.remotecore.events.QueueResetEvent;
import com.melritia.remotecore.events.RadiosLookupErrorEvent;
import com.melritia.remotecore.events.SearchEvent;
import com.melritia.remotecore.events.TrackLookupErrorEvent;
import com.melritia.remotecore.events.TrackSearchErrorEvent;
import com.melritia.remotecore.events.UiOverflowItemEvent;
import com.melritia.remotecore.events.UiPlayItemEvent;
import com.melritia.remotecore.events.UserAlbumsErrorEvent;
import com.melritia.remotecore.events.UserArtistsErrorEvent;
import com.melritia.remotecore.events.UserFoldersErrorEvent;
import com.melritia.remotecore.events.UserHistoryErrorEvent;
import com.melritia.remotecore.events.UserPersonalTracksErrorEvent;
import com.melritia.remotecore.events.UserPlaylistsErrorEvent;
import com.melritia.remotecore.events.UserRadiosErrorEvent;
import com.melritia.remotecore.events.UserTracksErrorEvent;
import com.melritia.remotecore.types.AlbumDetailsItem;
import com.melritia.remotecore.types.AlbumItem;
import com.melritia.remotecore.types.AlbumSearchItem;
import com.melritia.remotecore.types.ArtistDetailsItem;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.ArtistSearchItem;
import com.melritia.remotecore.types.FolderItem;
import com.melritia.remotecore.types.LovedTracksItem;
import com.melritia.remotecore.types.PictureSize;
import com.melritia.remotecore.types.PlayerItem;
import com.melritia.remotecore.types.PlaylistItem;
import com.melritia.remotecore.types.QueueItem;
import com.melritia.remotecore.types.RadioItem;
import com.melritia.remotecore.types.RadiosItem;
import com.melritia.remotecore.types.TrackItem;
import com.melritia.remotecore.types.TrackSearchItem;
import com.melritia.remotecore.types.UserAlbumsItem;
import com.melritia.remotecore.types.UserArtistsItem;
import com.melritia.remotecore.types.UserFoldersItem;
import com.melritia.remotecore.types.UserHistoryItem;
import com.melritia.remotecore.types.UserPersonalTracksItem;
import com.melritia.remotecore.types.UserPlaylistsItem;
import com.melritia.remotecore.types.UserRadiosItem;
import com.melritia.remotecore.types.UserTracksItem;
import com.melritia.remoteui.arrayadapters.ItemsArrayAdapter;
import com.melritia.remoteui.arrayadapters.ItemsArrayAdapter.Item;
import com.melritia.remoteui.tools.CroutonStyles;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ItemsFragment extends RemoteCoreFragment implements OnRefreshListener {


    /**
     * Plain list used for every item type except the queue; onCreateView sets either this field or
     * m_dragSortItemsListView, never both.
     */
    private ListView m_itemsListView;

    /**
     * Drag-and-drop list, wired only when the intent names a QueueItem, so that queue entries can
     * be reordered and flung away.
     */
    private DragSortListView m_dragSortItemsListView;

    /**
     * The item whose children are listed, built once in onCreate. Event handlers test its type,
     * and sometimes its m_id, to decide whether an event concerns this fragment; for the three
     * search types m_id holds the current search string.
     */
    private PlayerItem m_currentItem;

    private View m_view;

    /**
     * Shows the busy indicator; it is set refreshing when a load or page starts and is completed
     * by refreshCurrentItem once ItemsHelper returns a list, or stopped by retrieveItemsError.
     */
    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Created in onCreate from m_currentItem and shared by both list variants; the overflow
     * handler compares event adapters against this instance.
     */
    private ItemsArrayAdapter m_itemsArrayAdapter;

    /**
     * True until the first onResume, which asks ItemsHelper.getItems with refresh set to true;
     * later resumes pass false.
     */
    private boolean m_firstRefresh = true;

    /**
     * Re-entrancy guard set for the duration of refreshCurrentItem, so an event arriving during a
     * refresh does not start a second one.
     */
    private boolean m_refreshingCurrentItem = false;

    /**
     * Built by buildController only for the queue layout; it serves both as float view manager and
     * as touch listener.
     */
    private DragSortController m_dragSortController;

    /**
     * Pairs a picture URL with a requested PictureSize.
     */
    class MissingPicture {
        public String m_pictureUrl;
        public PictureSize m_pictureSize;

        public MissingPicture(String a_pictureUrl, PictureSize a_pictureSize) {
            m_pictureUrl = a_pictureUrl;
            m_pictureSize = a_pictureSize;
        }

        @Override
        public String toString() {
            // Concatenates the URL with the size's ordinal, so URL "u" with a size whose ordinal
            // is 2 gives "u2".
            return m_pictureUrl + m_pictureSize.ordinal();
        }
    }

    /**
     * Pages in more items when the list is scrolled to its end and ItemsHelper reports that more
     * exist for the current item.
     */
    private AbsListView.OnScrollListener m_onScrollListener = new AbsListView.OnScrollListener() {
        @Override public void onScrollStateChanged(AbsListView view, int i) { }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // An empty list would otherwise satisfy the end test below (0 + 0 >= 0) and request a
            // next page before any items exist.
            if (totalItemCount == 0)
                return;
            // True when the last visible row is the last row: with rows 40 to 49 visible out of
            // 50, 40 + 10 >= 50 and the next page is requested.
            if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                if (ItemsHelper.hasNextItems(m_currentItem)) {
                    // The busy indicator is only shown on API 14 and later; the request itself is
                    // made on every version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        mPullToRefreshLayout.setRefreshing(true);
                    ItemsHelper.getNextItems(m_currentItem);
                }
            }
        }
    };

    /**
     * A long click always tries to play the item. Unlike a normal click, it passes the current
     * list as context for every item type. It does nothing while the core service is absent. The
     * event is always reported as consumed.
     */
    private AdapterView.OnItemLongClickListener m_onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Rows whose m_playerItem is null cannot be played and are ignored.
            PlayerItem l_playerItem = m_itemsArrayAdapter.getItem(position).m_playerItem;
            if (l_playerItem == null)
                return true;

            if (RemoteCoreService.getInstance() == null)
                return true;
            RemoteCoreService.getInstance().getEventBus().post(new UiPlayItemEvent(position, l_playerItem, m_currentItem));
            return true;
        }
    };

    /**
     * Tracks and radios are played through a UiPlayItemEvent; every other item type opens a new
     * activity that lists that item's children.
     */
    private AdapterView.OnItemClickListener m_onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

            PlayerItem l_playerItem = m_itemsArrayAdapter.getItem(position).m_playerItem;
            if (l_playerItem == null)
                return;

            if ((l_playerItem instanceof TrackItem) || (l_playerItem instanceof RadioItem)) {
                if (RemoteCoreService.getInstance() == null)
                    return;
                // A track is sent with the current list as its context, so playback can continue
                // through the list; a radio is sent without context.
                RemoteCoreService.getInstance().getEventBus().post(new UiPlayItemEvent(position, l_playerItem, (l_playerItem instanceof TrackItem) ? m_currentItem : null));
            } else {
                // startActivity needs an attached activity, so clicks while detached are dropped.
                if (getActivity() == null)
                    return;
                // The target activity's class name is read from a string resource and loaded by
                // reflection; if loading fails the click does nothing.
                Class activityClass;
                // Artists open the artist activity; every other non-playable type (album,
                // playlist, folder, and so on) opens the playlists activity.
                if (l_playerItem instanceof ArtistItem) {
                    try {
                        activityClass = Class.forName(getString(R.string.artist_activity));
                    } catch (Exception e) {
                        return;
                    }
                } else {
                    try {
                        activityClass = Class.forName(getString(R.string.playlists_activity));
                    } catch (Exception e) {
                        return;
                    }
                }

                // The three extras written here are the ones getPlayerItemFromIntent reads in the
                // new activity's fragment, so the class simple name must be one of the names it
                // recognises or that activity finishes.
                Intent l_showItemsIntent = new Intent();
                l_showItemsIntent.setClass(getActivity(), activityClass);
                l_showItemsIntent.putExtra(getString(R.string.intent_item_class_name), l_playerItem.getClass().getSimpleName());
                l_showItemsIntent.putExtra(getString(R.string.intent_item_id), l_playerItem.m_id);
                l_showItemsIntent.putExtra(getString(R.string.intent_item_name), l_playerItem.m_name);
                startActivity(l_showItemsIntent);
            }
        }
    };

    /**
     * Handles a completed drag in the queue list: reorders the adapter first, then asks the server
     * to move the same entry.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Dropping an item back where it started changes nothing and sends nothing.
            if (from != to) {
                // The item is read before removeItem, because removal shifts every later position
                // down by one.
                Item item = m_itemsArrayAdapter.getItem(from);

                /* TODO abstract in methods. */
                if (! getResources().getBoolean(R.bool.support_move_queue_items)) {
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(getString(R.string.track_cant_be_moved), CroutonStyles.ALERT);
                    // Moving is switched off by a resource flag; redrawing the list puts the
                    // dragged row back in its original place after the alert.
                    m_itemsArrayAdapter.notifyDataSetChanged();
                    return;
                }
                // Removing then inserting at the target gives the final order: moving from 1 to 3
                // in [A,B,C,D,E] yields [A,C,D,E] and then [A,C,D,B,E].
                m_itemsArrayAdapter.removeItem(from);
                m_itemsArrayAdapter.addItemPos(to, item);

                m_itemsArrayAdapter.notifyDataSetChanged();
                // The server receives the same pair of indices used locally, so both lists end up
                // in the same order.
                ConnectionHelper.moveQueueItem(from, to);
            }
        }
    };

    /**
     * Handles a fling-removal in the queue list: blocks tracks marked as not removable and
     * otherwise removes the entry both locally and on the server.
     */
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int position) {

            Item l_item = m_itemsArrayAdapter.getItem(position);

            // A null row or a row without a player item is ignored, leaving the list unchanged.
            if((l_item != null) && (l_item.m_playerItem != null)) {
                /* TODO abstract in methods. */
                if ((l_item.m_playerItem instanceof TrackItem) && !((TrackItem)l_item.m_playerItem).m_removableFromQueue) {
                    if (getActivity() == null)
                        return;
                    ((RemoteUiBaseActivity)getActivity()).showCrouton(getString(R.string.track_cant_be_removed), CroutonStyles.ALERT);
                    // The list is redrawn so the flung row reappears after the alert.
                    m_itemsArrayAdapter.notifyDataSetChanged();
                    return;
                }

                // The adapter is updated before the server call, so the row disappears at once
                // whatever the server answers.
                m_itemsArrayAdapter.removeItem(position);
                m_itemsArrayAdapter.notifyDataSetChanged();

                ConnectionHelper.removeQueueItem(position);
            }
        }
    };

    /**
     * Fragments are recreated by the framework through this no-argument constructor, so the item
     * to show comes from the intent or arguments, not from parameters.
     */
    public ItemsFragment() {
        // empty constructor, required by fragment interface.
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Builds m_currentItem and the adapter before any view exists, so onCreateView and onResume
     * can rely on both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity() == null)
            return;

        // An unrecognised or missing item closes the host activity; the adapter below is still
        // created, with a null item.
        m_currentItem = getPlayerItemFromIntent();
        if (m_currentItem == null)
            getActivity().finish();

        m_itemsArrayAdapter = new ItemsArrayAdapter(getActivity(), m_currentItem);
    }

    /**
     * Inflates the layout and wires the list; the queue gets the drag-and-drop layout, every other
     * type the plain one, chosen by the intent's class-name extra.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String l_itemClassName = getActivity().getIntent().getStringExtra(getString(R.string.intent_item_class_name));

        if ((l_itemClassName != null) && l_itemClassName.equalsIgnoreCase(QueueItem.class.getSimpleName())) {
            m_view = inflater.inflate(R.layout.drag_drop_items_fragment, container, false);
        } else {
            m_view = inflater.inflate(R.layout.items_fragment, container, false);
        }

        // Looked up before the early returns, since refreshCurrentItem and the error handler use
        // this layout even when the list is not wired.
        mPullToRefreshLayout = (PullToRefreshLayout) m_view.findViewById(R.id.ptr_layout);

        if(getActivity() == null)
            return m_view;

        // Without an item, such as when onCreate has already finished the activity, the view is
        // returned with no adapter or listeners.
        if(m_currentItem == null) {
            return m_view;
        }

        if ((l_itemClassName != null) && l_itemClassName.equalsIgnoreCase(QueueItem.class.getSimpleName())) {

            // Both layouts use the same list id; only the queue layout's list is cast to
            // DragSortListView.
            m_dragSortItemsListView = (DragSortListView) m_view.findViewById(R.id.itemsListView);
            m_dragSortItemsListView.setAdapter(m_itemsArrayAdapter);
            m_dragSortItemsListView.setOnItemClickListener(m_onItemClickListener);
            m_dragSortItemsListView.setOnItemLongClickListener(m_onItemLongClickListener);
            m_dragSortItemsListView.setOnScrollListener(m_onScrollListener);
            m_dragSortItemsListView.setDropListener(onDrop);
            m_dragSortItemsListView.setRemoveListener(onRemove);

            m_dragSortController = buildController(m_dragSortItemsListView);
            m_dragSortItemsListView.setFloatViewManager(m_dragSortController);
            m_dragSortItemsListView.setOnTouchListener(m_dragSortController);
            // Dragging starts from the handle set in buildController, and removal by fling is
            // enabled there too.
            m_dragSortItemsListView.setDragEnabled(true);

        } else {
            m_itemsListView = (ListView) m_view.findViewById(R.id.itemsListView);
            m_itemsListView.setAdapter(m_itemsArrayAdapter);
            m_itemsListView.setOnItemClickListener(m_onItemClickListener);
            m_itemsListView.setOnItemLongClickListener(m_onItemLongClickListener);
            m_itemsListView.setOnScrollListener(m_onScrollListener);
        }

        // The action bar shows the item's name when one was passed in.
        if(m_currentItem.m_name != null) {
            ((RemoteUiBaseActivity)getActivity()).getSupportActionBar().setTitle(m_currentItem.m_name);
        }

        // Every child of the layout can trigger a pull, and a pull calls onRefreshStarted on this
        // fragment.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(mPullToRefreshLayout);

        // The spinner is shown at once when ItemsHelper has no items cached yet; search lists are
        // excluded because they only load after a SearchEvent provides a query.
        if (
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) &&
                !(m_currentItem instanceof ArtistSearchItem) &&
                !(m_currentItem instanceof AlbumSearchItem) &&
                !(m_currentItem instanceof TrackSearchItem) &&
                !ItemsHelper.hasItems(m_currentItem))
            mPullToRefreshLayout.setRefreshing(true);

        return m_view;
    }

    /**
     * Builds the PlayerItem to list from one of three sources, in order: the activity's intent
     * extras (for browsing into an item), the fragment arguments (for search and user library
     * tabs), or, when neither exists, the user's playlists. Returns null, sometimes after
     * finishing the activity, when the class name is missing or unknown.
     */
    private PlayerItem getPlayerItemFromIntent() {
        PlayerItem l_playerItem;

        if(getActivity() == null)
            return null;

        // The class-name extra decides the branch; id and name extras are read alongside it and
        // may be null when not supplied.
        if(getActivity().getIntent().hasExtra(getString(R.string.intent_item_class_name))) {
            String l_className = getActivity().getIntent().getStringExtra(getString(R.string.intent_item_class_name));
            String l_itemId = getActivity().getIntent().getStringExtra(getString(R.string.intent_item_id));
            String l_itemName = getActivity().getIntent().getStringExtra(getString(R.string.intent_item_name));

            // A class-name extra present but null closes the activity.
            if(l_className == null) {
                getActivity().finish();
                return null;
            }

            // Class names are matched case-insensitively against the simple names of the supported
            // types; any other name closes the activity.
            if(l_className.equalsIgnoreCase(LovedTracksItem.class.getSimpleName())) {
                l_playerItem = new LovedTracksItem();
            } else if(l_className.equalsIgnoreCase(QueueItem.class.getSimpleName())) {
                l_playerItem = new QueueItem();
            } else if(l_className.equalsIgnoreCase(RadiosItem.class.getSimpleName())) {
                l_playerItem = new RadiosItem();
            } else if (l_className.equalsIgnoreCase(PlaylistItem.class.getSimpleName())) {
                l_playerItem = new PlaylistItem();
            } else if (l_className.equalsIgnoreCase(FolderItem.class.getSimpleName())) {
                l_playerItem = new FolderItem();
            } else if (l_className.equalsIgnoreCase(AlbumItem.class.getSimpleName())) {
                l_playerItem = new AlbumItem();
            } else if (l_className.equalsIgnoreCase(ArtistItem.class.getSimpleName())) {
                l_playerItem = new ArtistItem();
            } else if (l_className.equalsIgnoreCase(TrackItem.class.getSimpleName())) {
                l_playerItem = new TrackItem();
            } else {
                getActivity().finish();
                return null;
            }
            // The new item keeps the caller's id and name; refreshCurrentItem later fills a null
            // id from ItemsHelper.
            l_playerItem.m_id = l_itemId;
            l_playerItem.m_name = l_itemName;
        } else if(getArguments() != null) {
            // The arguments use the same key as the intent extra for the class name.
            String l_className = getArguments().getString(getString(R.string.intent_item_class_name));

            // Unlike the intent branch, a missing class name here returns null without finishing
            // the activity; onCreate then finishes it.
            if(l_className == null)
                return null;

            if(l_className.equalsIgnoreCase(AlbumSearchItem.class.getSimpleName())) {
                l_playerItem = new AlbumSearchItem();
            } else if (l_className.equalsIgnoreCase(TrackSearchItem.class.getSimpleName())) {
                l_playerItem = new TrackSearchItem();
            } else if (l_className.equalsIgnoreCase(ArtistSearchItem.class.getSimpleName())) {
                l_playerItem = new ArtistSearchItem();
            } else if (l_className.equalsIgnoreCase(UserPlaylistsItem.class.getSimpleName())) {
                l_playerItem = new UserPlaylistsItem();
                // User library lists are keyed by the connected user's id.
                l_playerItem.m_id = ConnectionHelper.getUserId();
            } else if (l_className.equalsIgnoreCase(UserFoldersItem.class.getSimpleName())) {
                l_playerItem = new UserFoldersItem();
                l_playerItem.m_id = ConnectionHelper.getUserId();
            } else if (l_className.equalsIgnoreCase(UserAlbumsItem.class.getSimpleName())) {
                l_playerItem = new UserAlbumsItem();
                l_playerItem.m_id = ConnectionHelper.getUserId();
            } else if (l_className.equalsIgnoreCase(UserArtistsItem.class.getSimpleName())) {
                l_playerItem = new UserArtistsItem();
                l_playerItem.m_id = ConnectionHelper.getUserId();
            } else if (l_className.equalsIgnoreCase(UserPersonalTracksItem.class.getSimpleName())) {
                l_playerItem = new UserPersonalTracksItem();
                l_playerItem.m_id = ConnectionHelper.getUserId();
            } else if (l_className.equalsIgnoreCase(UserHistoryItem.class.getSimpleName())) {
                l_playerItem = new UserHistoryItem();
                l_playerItem.m_id = ConnectionHelper.getUserId();
            } else if (l_className.equalsIgnoreCase(UserRadiosItem.class.getSimpleName())) {
                l_playerItem = new UserRadiosItem();
                l_playerItem.m_id = ConnectionHelper.getUserId();
            } else if (l_className.equalsIgnoreCase(UserTracksItem.class.getSimpleName())) {
                l_playerItem = new UserTracksItem();
                l_playerItem.m_id = ConnectionHelper.getUserId();
            } else {
                // An unknown class name in the arguments closes the activity.
                getActivity().finish();
                return null;
            }
            // When the host is a SearchActivity or MainRemoteActivity, m_id is overwritten with
            // that activity's m_currentSearch for whichever type was built above, replacing any
            // user id just set.
            if(getActivity() instanceof SearchActivity)
                l_playerItem.m_id = ((SearchActivity)getActivity()).m_currentSearch;
            else if(getActivity() instanceof MainRemoteActivity)
                l_playerItem.m_id = ((MainRemoteActivity)getActivity()).m_currentSearch;
        } else {
            // With neither extras nor arguments, the user's playlists are shown.
            l_playerItem = new UserPlaylistsItem();
            l_playerItem.m_id = ConnectionHelper.getUserId();
        }
        return l_playerItem;
    }

    /**
     * Called when the core service becomes available; the refresh is run on the UI thread because
     * it changes the adapter and views.
     */
    @Override
    public void onRemoteCoreReady() {
        super.onRemoteCoreReady();

        if(getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the refresh when the activity is closing, for example after onCreate
                // finished it for a missing item.
                if (getActivity().isFinishing()) return;
                refreshCurrentItem(true);
            }
        });
    }

    /**
     * Refills the adapter that onPause emptied; only the first resume asks ItemsHelper for fresh
     * data.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(m_firstRefresh) {
            m_firstRefresh = false;
            refreshCurrentItem(true);
        } else {
            refreshCurrentItem(false);
        }
        // The adapter is null-checked here although refreshCurrentItem also returns early on a
        // null adapter.
        if(m_itemsArrayAdapter != null)
            m_itemsArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the list while the fragment is not shown; onResume rebuilds it from ItemsHelper.
     */
    @Override
    public void onPause() {
        super.onPause();
        m_itemsArrayAdapter.clear();
        m_itemsArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Clears without notifying the list; the caller is expected to follow with refreshCurrentItem,
     * which notifies.
     */
    private void clearItems() {
        m_itemsArrayAdapter.clear();
    }

    /**
     * Rebuilds the adapter from ItemsHelper for m_currentItem, passing refresh through to
     * ItemsHelper.getItems. Non-search lists are rebuilt from empty; search lists keep rows whose
     * ids still match. Album and artist lists get a details header row first. The spinner is
     * completed only when a list came back; a null list leaves it running until a later Got event
     * calls this again.
     */
    private void refreshCurrentItem(boolean refresh) {

        // Set below and cleared on both exits, so a refresh triggered during this one is dropped
        // rather than interleaved.
        if(m_refreshingCurrentItem)
            return;

        if(m_itemsArrayAdapter == null)
            return;

        m_refreshingCurrentItem = true;

        // Search results are not cleared here so the loop below can keep rows whose ids are
        // unchanged.
        if ((! (m_currentItem instanceof ArtistSearchItem)) &&
                (! (m_currentItem instanceof AlbumSearchItem)) &&
                (! (m_currentItem instanceof  TrackSearchItem))
                ) {
            m_itemsArrayAdapter.clear();
        }

        // A search with no query has nothing to fetch: the spinner is stopped and the list left as
        // it is.
        if (((m_currentItem instanceof ArtistSearchItem)
                || (m_currentItem instanceof AlbumSearchItem)
                || (m_currentItem instanceof  TrackSearchItem))
                && (m_currentItem.m_id == null || m_currentItem.m_id.length() == 0)) {
            mPullToRefreshLayout.setRefreshComplete();
            m_refreshingCurrentItem = false;
            return;
        }
        List<PlayerItem> l_items = null;
        // For an album or artist, ItemsHelper may hold a fuller object than m_currentItem; only
        // when it returns a different object is a details header row added at the top.
        if(m_currentItem instanceof AlbumItem || m_currentItem instanceof ArtistItem) {
            PlayerItem l_item = ItemsHelper.getItem(m_currentItem);
            if((l_item != null) && (l_item != m_currentItem)) {
                Item l_headerItem = null;
                if(m_currentItem instanceof AlbumItem) {
                    AlbumDetailsItem l_tmpAlbumItem = new AlbumDetailsItem();
                    ((AlbumItem) l_item).copyTo(l_tmpAlbumItem);
                    l_headerItem = new Item(l_tmpAlbumItem, m_itemsArrayAdapter);
                } else if(m_currentItem instanceof ArtistItem) {
                    ArtistDetailsItem l_tmpArtistItem = new ArtistDetailsItem();
                    ((ArtistItem) l_item).copyTo(l_tmpArtistItem);
                    l_headerItem = new Item(l_tmpArtistItem, m_itemsArrayAdapter);
                }
                m_itemsArrayAdapter.addItem(l_headerItem);
                // The header's picture is copied onto m_currentItem, so later uses of the current
                // item (as play context, for example) carry it.
                m_currentItem.m_pictureUrl = l_headerItem.m_playerItem.m_pictureUrl;
            }
        }

        // A null result means the data is not available yet; the list stays as cleared above and
        // the spinner keeps running.
        l_items = ItemsHelper.getItems(m_currentItem, refresh);
        if(l_items != null) {
            // An item created without an id, such as the queue, takes the id ItemsHelper knows it
            // by.
            if(m_currentItem.m_id == null)
                m_currentItem.m_id = ItemsHelper.getItemId(m_currentItem);
            m_currentItem.m_items = l_items;
            for(int i = 0; i < l_items.size(); i++) {
                PlayerItem l_item = l_items.get(i);

                // For searches, each new result is compared by id with the row at the same index:
                // a match is kept and skipped, a mismatch calls removeFrom at that index before
                // the new row is appended. With rows [a,b,c] and results [a,x], a is kept and
                // removeFrom(1) runs before x is added; rows past the results' length are not
                // visited by this loop.
                if((m_currentItem instanceof ArtistSearchItem) || (m_currentItem instanceof AlbumSearchItem) || (m_currentItem instanceof TrackSearchItem)) {
                    if(i < m_itemsArrayAdapter.getCount()){
                        if(! l_item.m_id.equalsIgnoreCase(m_itemsArrayAdapter.getItem(i).m_playerItem.m_id)) {
                            m_itemsArrayAdapter.removeFrom(i);
                        } else {
                            continue;
                        }
                    }
                }

                Item l_newItem = new Item(l_item, m_itemsArrayAdapter);
                m_itemsArrayAdapter.addItem(l_newItem);
            }
        }

        // The list is always redrawn, even when no items came back, so the clear above takes
        // effect.
        m_itemsArrayAdapter.notifyDataSetChanged();
        if(l_items != null)
            mPullToRefreshLayout.setRefreshComplete();
        // Reset on this path as well as the early return above; leaving it set would block every
        // later refresh.
        m_refreshingCurrentItem = false;
    }

    /**
     * Shows an alert with the error text appended to a fixed message and stops the spinner; it
     * leaves the current rows in place.
     */
    public void retrieveItemsError(String a_errorMessage) {
        if(getActivity() == null)
            return;

        ((RemoteUiBaseActivity)getActivity()).showCrouton(getString(R.string.error_while_retrieving_items) + " " + a_errorMessage, CroutonStyles.ALERT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            mPullToRefreshLayout.setRefreshing(false);
    }

    /* Drag Sort implementation */
    private DragSortController buildController(DragSortListView dslv) {
        // Drags start on touch-down on the row's icon, flinging a row removes it, and the floating
        // row is drawn on a transparent background.
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.ItemIconImageView);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        controller.setBackgroundColor(getResources().getColor(R.color.transparent));
        controller.setDragInitMode(DragSortController.ON_DOWN);
        controller.setRemoveMode(DragSortController.FLING_REMOVE);
        return controller;
    }

    /* PullToRefresh Implementation */
    @Override
    public void onRefreshStarted(View view) {
        // Asks ItemsHelper to reload the item; the result comes back as one of the Got events
        // below, which re-runs refreshCurrentItem and completes the spinner.
        ItemsHelper.refreshItem(m_currentItem);
    }

    /**
     * A queue reset forces a fresh fetch, since the cached queue no longer applies.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueueResetEvent(QueueResetEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof QueueItem))
            return;
        refreshCurrentItem(true);
    }

    /**
     * After a disconnect the queue list is rebuilt from whatever ItemsHelper holds, without a
     * fresh fetch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClientDisconnectedEvent(ClientDisconnectedEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof QueueItem))
            return;
        refreshCurrentItem(false);
    }

    /**
     * Redraws the rows without reloading them, so rows that depend on player state are updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerStateChangedEvent(PlayerStateChangedEvent event) {
        if(m_itemsArrayAdapter == null)
            return;
        m_itemsArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Overflow events from every list share the bus; comparing the event's adapter with this
     * fragment's adapter keeps other fragments' rows out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUiOverflowItemEvent(final UiOverflowItemEvent event) {
        if(event.m_baseAdapter != m_itemsArrayAdapter)
            return;
        if(m_itemsArrayAdapter == null)
            return;

        PlayerItem l_playerItem = m_itemsArrayAdapter.getItem(event.m_position).m_playerItem;

        if(l_playerItem == null)
            return;

        if(getActivity() == null)
            return;
        // The row stays highlighted while its popup is open, and the dismiss listener below clears
        // the highlight.
        event.m_parentView.setBackgroundColor(getActivity().getResources().getColor(R.color.item_focus_color));

        ItemPopup.showItemPopup((RemoteUiBaseActivity)getActivity(), event.m_view, event.m_position, l_playerItem, m_currentItem, new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                event.m_parentView.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    /**
     * Each of the following handlers reloads the list from ItemsHelper when the event matches the
     * current item's type; user library lists have one item per user, so no id is compared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserPlaylistsEvent(GotUserPlaylistsEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserPlaylistsItem))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserFoldersEvent(GotUserFoldersEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserFoldersItem))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserAlbumsEvent(GotUserAlbumsEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserAlbumsItem))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserTracksEvent(GotUserTracksEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserTracksItem))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserArtistsEvent(GotUserArtistsEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserArtistsItem))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserPersonalTracksEvent(GotUserPersonalTracksEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserPersonalTracksItem))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserHistoryEvent(GotUserHistoryEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserHistoryItem))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserRadiosEvent(GotUserRadiosEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserRadiosItem))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFolderEvent(GotFolderEvent event) {
        // Folders, playlists, albums, artists and tracks are also matched by id, compared
        // case-insensitively, so only the fragment showing that id reloads.
        if ((m_currentItem == null) || !(m_currentItem instanceof FolderItem) || !m_currentItem.m_id.equalsIgnoreCase(event.m_folderId))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPlaylistEvent(GotPlaylistEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof PlaylistItem) || !m_currentItem.m_id.equalsIgnoreCase(event.m_playlistId))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotAlbumEvent(GotAlbumEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof AlbumItem) || !m_currentItem.m_id.equalsIgnoreCase(event.m_albumId))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotLovedTracksEvent(GotLovedTracksEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof LovedTracksItem))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRadiosEvent(GotRadiosEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof RadiosItem))
            return;
        refreshCurrentItem(false);
    }

    /**
     * Queue updates rebuild the queue list without a fresh fetch, unlike onQueueResetEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotQueueEvent(GotQueueEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof QueueItem))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotArtistEvent(GotArtistEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof ArtistItem) || !m_currentItem.m_id.equalsIgnoreCase(event.m_artistId))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTrackEvent(GotTrackEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof TrackItem) || !m_currentItem.m_id.equalsIgnoreCase(event.m_trackId))
            return;
        refreshCurrentItem(false);
    }

    /**
     * A new query for the search tabs: old results are cleared, the query becomes the item's id
     * and the spinner is started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchEvent(SearchEvent event) {
        if (! ((m_currentItem instanceof AlbumSearchItem) || (m_currentItem instanceof ArtistSearchItem) || ( m_currentItem instanceof TrackSearchItem)))
            return;
        clearItems();
        m_currentItem.m_id = event.m_searchString;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            mPullToRefreshLayout.setRefreshing(true);
        // Results that came before this event are shown now; otherwise their Got event does it.
        refreshCurrentItem(false);
    }

    /**
     * Search results arrive per type, so each search tab reloads only for its own result event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotArtistSearchResultsEvent(GotArtistSearchResultsEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof ArtistSearchItem))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotAlbumSearchResultsEvent(GotAlbumSearchResultsEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof AlbumSearchItem))
            return;
        refreshCurrentItem(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTrackSearchResultsEvent(GotTrackSearchResultsEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof TrackSearchItem))
            return;
        refreshCurrentItem(false);
    }

    /**
     * Each error handler below shows the event's error through retrieveItemsError when it concerns
     * the current item's type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserPlaylistsErrorEvent(UserPlaylistsErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserPlaylistsItem))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserFoldersErrorEvent(UserFoldersErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserFoldersItem))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserAlbumsErrorEvent(UserAlbumsErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserAlbumsItem))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserTracksErrorEvent(UserTracksErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserTracksItem))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserArtistsErrorEvent(UserArtistsErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserArtistsItem))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserPersonalTracksErrorEvent(UserPersonalTracksErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserPersonalTracksItem))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserHistoryErrorEvent(UserHistoryErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserHistoryItem))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserRadiosErrorEvent(UserRadiosErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof UserRadiosItem))
            return;
        retrieveItemsError(event.m_error);
    }

    /**
     * Lookup errors for single items also compare ids case-insensitively, so only the fragment
     * showing that id reports the error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistLookupErrorEvent(PlaylistLookupErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof PlaylistItem) || !m_currentItem.m_id.equalsIgnoreCase(event.m_playlistId))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFolderLookupErrorEvent(FolderLookupErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof FolderItem) || !m_currentItem.m_id.equalsIgnoreCase(event.m_folderId))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLovedTracksLookupErrorEvent(LovedTracksLookupErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof LovedTracksItem))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRadiosLookupErrorEvent(RadiosLookupErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof RadiosItem))
            return;
        retrieveItemsError(event.m_error);
    }

    /**
     * A failed queue fetch reports the error only in the queue view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetQueueErrorEvent(GetQueueErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof QueueItem))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArtistLookupErrorEvent(ArtistLookupErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof ArtistItem) || !m_currentItem.m_id.equalsIgnoreCase(event.m_artistId))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackLookupErrorEvent(TrackLookupErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof TrackItem) || !m_currentItem.m_id.equalsIgnoreCase(event.m_trackId))
            return;
        retrieveItemsError(event.m_error);
    }

    /**
     * Search errors are reported only by the tab of the matching search type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArtistSearchErrorEvent(ArtistSearchErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof ArtistSearchItem))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlbumSearchErrorEvent(AlbumSearchErrorEvent event) {
        if ((m_currentItem == null) || !(m_currentItem instanceof AlbumSearchItem))
            return;
        retrieveItemsError(event.m_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackSearchErrorEvent(TrackSearchErrorEvent event) {
        // A track search error shows nothing in album or artist search tabs.
        if ((m_currentItem == null) || !(m_currentItem instanceof TrackSearchItem))
            return;
        retrieveItemsError(event.m_error);
    }
}
