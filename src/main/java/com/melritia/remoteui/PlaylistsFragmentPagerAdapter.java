/*
 * Builds the ordered list of library pages: artists, albums and playlists always, plus tracks,
 * folders, personal tracks, history and radios when their boolean resources enable them. Each page
 * is keyed by its item class's simple name, and its position in the list is its page index.
 * getItem creates an ItemsFragment whose arguments carry that class name and stores a weak
 * reference by position, so getFragment can reach a created page without keeping it alive.
 * getPageId maps a class name back to its position.
 */
package com.melritia.remoteui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.melritia.remotecore.types.UserAlbumsItem;
import com.melritia.remotecore.types.UserArtistsItem;
import com.melritia.remotecore.types.UserFoldersItem;
import com.melritia.remotecore.types.UserHistoryItem;
import com.melritia.remotecore.types.UserPersonalTracksItem;
import com.melritia.remotecore.types.UserPlaylistsItem;
import com.melritia.remotecore.types.UserRadiosItem;
import com.melritia.remotecore.types.UserTracksItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is the page adapter class for the playlists pages
 */
public class PlaylistsFragmentPagerAdapter extends FragmentPagerAdapter {
	/**
	 * m_pages and m_pagesTitle are parallel lists: the same index gives a page's class name and
	 * its title.
	 */
	private ArrayList<String> m_pages;
	private ArrayList<String> m_pagesTitle;
	private HashMap<String, Integer> m_pagesId;
	private Context m_context;
	private FragmentManager m_fm;

	/**
	 * FragmentPagerAdapter calls getItem only when its FragmentManager holds no fragment for that
	 * position, so a position may have no entry here, or one whose fragment has been collected.
	 */
	private HashMap<Integer, WeakReference<Fragment>> m_pageReferenceMap = new HashMap<Integer, WeakReference<Fragment>>();

	public PlaylistsFragmentPagerAdapter(FragmentManager fragmentManager, Context context) {
		super(fragmentManager);
		m_fm = fragmentManager;
		m_context = context;

		m_pages = new ArrayList<String>();
		m_pagesTitle = new ArrayList<String>();
		m_pagesId = new HashMap<String, Integer>();

		// add static pages
		addPage(UserArtistsItem.class.getSimpleName(), m_context.getString(R.string.artists));
		addPage(UserAlbumsItem.class.getSimpleName(), m_context.getString(R.string.albums));

		// add optional pages only when supported
		if (m_context.getResources().getBoolean(R.bool.support_users_tracks)) {
			addPage(UserTracksItem.class.getSimpleName(), m_context.getString(R.string.tracks));
		}

		// Positions depend on the flags: with tracks off and folders on, playlists is page 2 and
		// folders page 3.
		addPage(UserPlaylistsItem.class.getSimpleName(), m_context.getString(R.string.playlists));

		if (m_context.getResources().getBoolean(R.bool.support_users_folder)) {
			addPage(UserFoldersItem.class.getSimpleName(), m_context.getString(R.string.folders));
		}

		if (m_context.getResources().getBoolean(R.bool.support_users_personal_tracks)) {
			addPage(UserPersonalTracksItem.class.getSimpleName(), m_context.getString(R.string.mp3));
		}

		if (m_context.getResources().getBoolean(R.bool.support_users_history)) {
			addPage(UserHistoryItem.class.getSimpleName(), m_context.getString(R.string.history));
		}

		if (m_context.getResources().getBoolean(R.bool.support_users_radio)) {
			addPage(UserRadiosItem.class.getSimpleName(), m_context.getString(R.string.radios));
		}
	}

	private void addPage(String className, String title) {
		m_pages.add(className);
		m_pagesTitle.add(title);

		// After the add, size minus one is the index of the page just appended.
		m_pagesId.put(className, m_pages.size() - 1);
	}

	public int getPageId(String className) {
		// An unsupported class name maps to page 0, the artists page.
		if (!m_pagesId.containsKey(className)) { // avoid crash if we call this on a not supported page
			return 0;
		}

		return m_pagesId.get(className);
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		Fragment fragment = null;
		// An out-of-range position returns null, and nothing is stored for it.
		if (position >= 0 && position < m_pages.size()) {
			fragment = new ItemsFragment();
			args.putString(m_context.getString(R.string.intent_item_class_name), m_pages.get(position));
			fragment.setArguments(args);
		}

		if (fragment != null) {
			m_pageReferenceMap.put(position, new WeakReference<Fragment>(fragment));
		}

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	public Fragment getFragment(int position) {
		WeakReference<Fragment> weakRef = m_pageReferenceMap.get(position);
		if (weakRef == null) {
			return null;
		}

		return weakRef.get();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// An out-of-range position gets an empty title.
		if (position >= 0 && position < m_pagesTitle.size()) {
			return m_pagesTitle.get(position);
		}

		return "";
	}

	@Override
	public int getCount() {
		return m_pages.size();
	}
}
