/*
 * Shows the library screen and closes at once if the core service is not running. It uses the
 * tabbed playlists layout when the support_playlists_tabs resource allows it and the intent
 * carries no item class name extra. Otherwise it shows the plain items layout. In tabbed mode a
 * ViewPager backed by PlaylistsFragmentPagerAdapter is linked to a title indicator.
 */
package com.melritia.remoteui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.types.UserPlaylistsItem;
import com.viewpagerindicator.TitlePageIndicator;

public class LibraryActivity extends RemoteUiBaseActivity {
    private ViewPager m_pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set before the service check, so it runs even when the activity is about to
        // finish.
        getSupportActionBar().setTitle(R.string.library);
        if (RemoteCoreService.getInstance() == null) {
            finish();
            return;
        }
        boolean supportPlaylistsTabs = getResources().getBoolean(R.bool.support_playlists_tabs);
        // An intent naming an item class always falls back to the single list, whatever the
        // resource says.
        if (getIntent().hasExtra(getString(R.string.intent_item_class_name))) {
            supportPlaylistsTabs = false;
        }

        if (supportPlaylistsTabs) {
            setContentView(R.layout.playlists_activity);
            m_pager = (ViewPager) findViewById(R.id.playlistsviewpager);
            FragmentManager fragmentManager = getSupportFragmentManager();
            PlaylistsFragmentPagerAdapter adapter = new PlaylistsFragmentPagerAdapter(fragmentManager, this);
            m_pager.setAdapter(adapter);
            //Bind the title indicator to the pager
            TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.playliststitles);
            titleIndicator.setViewPager(m_pager);
            titleIndicator.setTextColor(getResources().getColor(R.color.grey_text));
            titleIndicator.setSelectedColor(getResources().getColor(R.color.grey_text));
            // Opens on the page whose id matches the user playlists class name rather than on the
            // first tab.
            int idx = adapter.getPageId(UserPlaylistsItem.class.getSimpleName());
            m_pager.setCurrentItem(idx);
        }
        else {
            setContentView(R.layout.items_activity);
        }
    }

    /**
     * This and the other two lifecycle overrides only pass through to the base activity.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
