/*
 * Shows an artist screen as a two-page swipeable pager (artist items and related artists) with a
 * title strip bound to the pager. It closes at once when no RemoteCoreService instance exists.
 */
package com.melritia.remoteui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.melritia.remotecore.RemoteCoreService;
import com.viewpagerindicator.TitlePageIndicator;

public class ArtistActivity extends RemoteUiBaseActivity
{
    private ViewPager m_pager;

	@Override
    public void onCreate(Bundle icicle)
   	{
   		super.onCreate(icicle);
   		// Without a core service instance the activity finishes before inflating any layout. The
   		// return keeps the rest of onCreate from touching views that were never set.
   		if(RemoteCoreService.getInstance() == null)
		{
			finish();
			return;
		}

        setContentView(R.layout.artist_activity);

        m_pager = (ViewPager) findViewById(R.id.artistviewpager);

		FragmentManager fm = getSupportFragmentManager();
        ArtistFragmentPagerAdapter pagerAdapter = new ArtistFragmentPagerAdapter(fm, this);
        m_pager.setAdapter(pagerAdapter);

        TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.artisttitles);
        indicator.setViewPager(m_pager);
        indicator.setTextColor(getResources().getColor(R.color.grey_text));
        indicator.setSelectedColor(getResources().getColor(R.color.grey_text));
        // Starts on the artist page, index 0. The indicator was bound to the pager first, so its
        // highlighted title follows this selection.
        m_pager.setCurrentItem(ArtistFragmentPagerAdapter.PAGE_ARTIST);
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
}
