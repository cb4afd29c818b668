/*
 * Feeds the search pager three ItemsFragment pages, telling each through its arguments which
 * search item type to list by storing the simple class name of AlbumSearchItem, TrackSearchItem or
 * ArtistSearchItem under the intent_item_class_name key. Page titles come from string resources.
 * Created and restored fragments are tracked per position through weak references, so getFragment
 * can reach a live page without keeping it in memory.
 */
package com.melritia.remoteui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.melritia.remotecore.types.AlbumSearchItem;
import com.melritia.remotecore.types.ArtistSearchItem;
import com.melritia.remotecore.types.TrackSearchItem;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SearchFragmentPagerAdapter extends FragmentPagerAdapter
{
    private Context m_context;
    private final int PAGE_COUNT = 3;
    /**
     * Positions used by getItem, getPageTitle and SearchActivity; they must stay within 0 to
     * PAGE_COUNT - 1.
     */
    public static final int PAGE_ALBUMS = 0;
    public static final int PAGE_TRACKS = 1;
    public static final int PAGE_ARTISTS = 2;
	private HashMap<Integer, WeakReference<Fragment>> m_pageReferenceMap; 
	private FragmentManager m_fm; 

	public SearchFragmentPagerAdapter(FragmentManager fm, Context context)
	{
		super(fm);
		m_pageReferenceMap = new HashMap<Integer, WeakReference<Fragment>>();
		m_fm = fm;
		m_context = context;
	}

	@Override
	public Fragment getItem(int position)
	{
		ItemsFragment itemsFragment = null;
		Bundle args = new Bundle();
		switch(position)
		{
		case PAGE_ALBUMS:
			itemsFragment = new ItemsFragment();
			args.putString(m_context.getString(R.string.intent_item_class_name), AlbumSearchItem.class.getSimpleName());
			itemsFragment.setArguments(args);
			break;
		case PAGE_TRACKS:
			itemsFragment = new ItemsFragment();
			args.putString(m_context.getString(R.string.intent_item_class_name), TrackSearchItem.class.getSimpleName());
			itemsFragment.setArguments(args);
			break;
		case PAGE_ARTISTS:
			itemsFragment = new ItemsFragment();
			args.putString(m_context.getString(R.string.intent_item_class_name), ArtistSearchItem.class.getSimpleName());
			itemsFragment.setArguments(args);
			break;
		// Not reached while getCount returns 3, since the pager only asks for positions 0 to 2.
		default:
			itemsFragment = null;
		}

		if (itemsFragment != null)
		{
			m_pageReferenceMap.put(position, new WeakReference<Fragment>(itemsFragment));
		}

		return itemsFragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// Also runs for pages that the fragment manager restores without calling getItem.
		Fragment fragment = (Fragment)super.instantiateItem(container, position);
		// Overwrites the entry getItem made with the fragment the pager actually holds for this
		// position.
		m_pageReferenceMap.put(position, new WeakReference<Fragment>(fragment));
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// The weak reference for this position is left in the map.
		super.destroyItem(container, position, object);
	}

	public Fragment getFragment(int position)
	{
		// Returns null when the position was never instantiated or its fragment has been
		// garbage-collected.
		WeakReference<Fragment> itemsFragment = m_pageReferenceMap.get(position);
		if (itemsFragment == null)
		{
			return null;
		}

		return itemsFragment.get();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		switch (position)
		{
		case PAGE_ALBUMS:
			return m_context.getString(R.string.album);
		case PAGE_TRACKS:
			return m_context.getString(R.string.track);
		case PAGE_ARTISTS:
			return m_context.getString(R.string.artist);
		default:
			return "";
		}
	}

	@Override
	public int getCount()
	{
		return PAGE_COUNT;
	}
}
