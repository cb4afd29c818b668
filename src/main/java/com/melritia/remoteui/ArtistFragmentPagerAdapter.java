/*
 * Supplies the two pages of the artist pager. Index 0 builds an ItemsFragment whose arguments tell
 * it to list ArtistItem entries, and index 1 builds a RelatedArtistsFragment with empty arguments.
 * Each fragment it creates is remembered by position through a weak reference, so getFragment can
 * hand back a live page without keeping it from being collected.
 */
package com.melritia.remoteui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.melritia.remotecore.types.ArtistItem;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ArtistFragmentPagerAdapter extends FragmentPagerAdapter
{
	private Context m_context;
	private FragmentManager m_fm;

	public static final int PAGE_ARTIST = 0;
	public static final int PAGE_RELATED_ARTISTS = 1;

	private final int PAGE_COUNT = 2;
	/**
	 * Maps a page position to the last fragment getItem built for it. A later getItem for the same
	 * position replaces the entry.
	 */
	private HashMap<Integer, WeakReference<Fragment>> m_pageReferenceMap = new HashMap<Integer, WeakReference<Fragment>>();

	public ArtistFragmentPagerAdapter(FragmentManager fm, Context context)
	{
		super(fm);
		m_fm = fm;
		m_context = context;
	}

	@Override
	public Fragment getItem(int position)
	{
		Fragment f = null;
		Bundle bundle = new Bundle();
		switch (position)
		{
			case PAGE_ARTIST:
				f = new ItemsFragment();
				// The key is a string resource and the value is the simple class name, so here the
				// fragment receives "ArtistItem".
				bundle.putString(m_context.getString(R.string.intent_item_class_name), ArtistItem.class.getSimpleName());
				f.setArguments(bundle);
				break;
			case PAGE_RELATED_ARTISTS:
				f = new RelatedArtistsFragment();
				f.setArguments(bundle);
				break;
		}
		// Positions other than 0 and 1 leave f null and are not recorded.
		if(f != null)
			m_pageReferenceMap.put(position, new WeakReference<Fragment>(f));
		return f;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		super.destroyItem(container, position, object);
	}

	public Fragment getFragment(int key)
	{
		WeakReference<Fragment> f = m_pageReferenceMap.get(key);
		// Null when the position was never built, and also null from get() once the fragment has
		// been collected.
		if(f == null)
			return null;
		return f.get();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		switch (position)
		{
			case PAGE_ARTIST: return m_context.getString(R.string.artist);
			case PAGE_RELATED_ARTISTS: return m_context.getString(R.string.related);
		}
		// Unknown positions get an empty title rather than null.
		return "";
	}

	@Override
	public int getCount()
	{
		return PAGE_COUNT;
	}
}
