/*
 * Keeps track of list items whose picture is not cached yet, requests each missing picture once,
 * and reacts to the core service's picture events on the main thread. Waiting items are grouped
 * under a key made of the picture URL followed by the size's ordinal (for example, "a.jpg" with
 * ordinal 1 gives "a.jpg1"). checkItemPicture adds items and starts requests. The retrieved and
 * error handlers empty a key's group, either refreshing adapters or marking items as checked. Both
 * maps are only touched while holding one shared lock, and the first handler constructed becomes
 * the static instance.
 */
package com.melritia.remoteui;

import com.melritia.remotecore.ItemsHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.events.PictureLookupErrorEvent;
import com.melritia.remotecore.events.PictureRetrievedEvent;
import com.melritia.remotecore.types.AlbumDetailsItem;
import com.melritia.remotecore.types.ArtistDetailsItem;
import com.melritia.remotecore.types.PictureSize;
import com.melritia.remoteui.arrayadapters.ItemsArrayAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ItemsListPicturesHandler {

    private static ItemsListPicturesHandler instance;

    /**
     * Overwrites the static instance unconditionally; the constructor only calls it while no
     * instance exists, so the first handler built is the one kept.
     */
    protected static void create(ItemsListPicturesHandler itemsListPicturesHandler){
        instance = itemsListPicturesHandler;
    }

    /**
     * Returns null until a handler has been constructed, so callers must check the result.
     */
    public static ItemsListPicturesHandler getInstance() {
        if (instance == null) {
            return null;
        }
        return instance;
    }

    /**
     * Items are held by weak reference so that waiting here does not keep items alive after they
     * leave their list.
     */
    private HashMap<String, ArrayList<WeakReference<ItemsArrayAdapter.Item>>> m_itemsWithoutPictureMap;
    /**
     * Used as a set, since each value equals its key; nothing in this class removes entries, so a
     * failed picture is not requested again while this handler lives.
     */
    private HashMap<String, String> m_failedPictureKeys;
    /**
     * Must be reentrant, because checkItemPicture holds it while calling addItemWithoutPicture,
     * which locks it again.
     */
    private Lock m_itemsLock;

    public ItemsListPicturesHandler() {
        if(getInstance() == null){
            create(this);
        }
        m_itemsWithoutPictureMap = new HashMap<String, ArrayList<WeakReference<ItemsArrayAdapter.Item>>>();
        m_failedPictureKeys = new HashMap<String, String>();
        m_itemsLock = new ReentrantLock();
        // Requires the core service to exist already; registering is what lets the two @Subscribe
        // methods below receive events.
        RemoteCoreService.getInstance().getEventBus().register(this);
    }

    public void checkItemPicture(ItemsArrayAdapter.Item item) {
        // Check whether a picture is already available for this item, otherwise request it
        PictureSize pictureSize;
        // Album and artist rows use the big picture, while every other row uses the thumbnail; the
        // size also becomes part of the map key.
        if (item.m_playerItem instanceof AlbumDetailsItem || item.m_playerItem instanceof ArtistDetailsItem) {
            pictureSize = PictureSize.Big;
            item.m_hasItemPicture = ItemsHelper.hasPicture(item.m_playerItem.m_pictureUrl, pictureSize, true);
        }
        else {
            pictureSize = PictureSize.Thumbnail;
            item.m_hasItemPicture = ItemsHelper.hasPicture(item.m_playerItem.m_pictureUrl, pictureSize, false);
        }
        if (!item.m_hasItemPicture) {
            m_itemsLock.lock();
            if (item.m_playerItem.m_pictureUrl == null) {
                m_itemsLock.unlock();
                item.m_pictureChecked = true;
                return;
            }
            // A key that failed before ends the check at once rather than requesting the picture
            // again.
            if (m_failedPictureKeys.containsKey(item.m_playerItem.m_pictureUrl + pictureSize.ordinal())) {
                m_itemsLock.unlock();
                item.m_pictureChecked = true;
                return;
            }
            // The item is registered before the request is issued, with the lock held across both,
            // so an event handler cannot process this key in between.
            addItemWithoutPicture(item, pictureSize);
            ItemsHelper.getPicture(item.m_playerItem.m_pictureUrl, false, pictureSize, false);
            m_itemsLock.unlock();
        }
    }

    /**
     * Each call appends another reference without checking for duplicates, so an item checked
     * twice before its event arrives appears twice in its group.
     */
    private void addItemWithoutPicture(ItemsArrayAdapter.Item item, PictureSize pictureSize) {
        if (item.m_playerItem.m_pictureUrl == null) {
            item.m_pictureChecked = true;
            return;
        }

        m_itemsLock.lock();
        ArrayList<WeakReference<ItemsArrayAdapter.Item>> itemsArrayList;
        if (m_itemsWithoutPictureMap.containsKey(item.m_playerItem.m_pictureUrl + pictureSize.ordinal())) {
            itemsArrayList = m_itemsWithoutPictureMap.get(item.m_playerItem.m_pictureUrl + pictureSize.ordinal());
        }
        else {
            itemsArrayList = new ArrayList<WeakReference<ItemsArrayAdapter.Item>>();
            m_itemsWithoutPictureMap.put(item.m_playerItem.m_pictureUrl + pictureSize.ordinal(), itemsArrayList);
        }
        itemsArrayList.add(new WeakReference(item));
        m_itemsLock.unlock();
    }

    /**
     * Only acts when items are waiting on the event's key, and always drops that group afterwards.
     * When no drawable came back, the items are left unmarked, so a later check requests the
     * picture again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPictureRetrievedEvent(PictureRetrievedEvent event) {
        if (RemoteCoreService.getInstance() == null) {
            return;
        }
        m_itemsLock.lock();
        if (m_itemsWithoutPictureMap.containsKey(event.m_pictureUrl + event.m_pictureSize.ordinal())) {
            if (event.m_recyclingBitmapDrawable != null) {
                // Found a list of items waiting for this picture
                ArrayList<WeakReference<ItemsArrayAdapter.Item>> itemList = m_itemsWithoutPictureMap.get(event.m_pictureUrl + event.m_pictureSize.ordinal());
                for (WeakReference<ItemsArrayAdapter.Item> itemWeakReference : itemList) {
                    ItemsArrayAdapter.Item item = itemWeakReference.get();
                    if (item == null) { // Item not on list anymore, discard
                        continue;
                    }
                    ItemsArrayAdapter itemsArrayAdapter = item.m_itemsArrayAdapter.get();
                    if (itemsArrayAdapter != null) {
                        // An adapter shared by several waiting items is notified once for each of
                        // them.
                        itemsArrayAdapter.notifyDataSetChanged();
                    }
                    item.m_hasItemPicture = true; // Won't need to be checked anymore.
                }
            }
            m_itemsWithoutPictureMap.remove(event.m_pictureUrl + event.m_pictureSize.ordinal());
        }
        m_itemsLock.unlock();
    }

    /**
     * Unlike the retrieved handler, this does not check that the core service still exists. Errors
     * for keys that nobody is waiting on are not added to the failure set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPictureLookupErrorEvent(PictureLookupErrorEvent event) {
        m_itemsLock.lock();
        if (m_itemsWithoutPictureMap.containsKey(event.m_pictureUrl + event.m_pictureSize.ordinal())) {
            // Found a list of items waiting for this picture
            ArrayList<WeakReference<ItemsArrayAdapter.Item>> itemList = m_itemsWithoutPictureMap.get(event.m_pictureUrl + event.m_pictureSize.ordinal());
            for (WeakReference<ItemsArrayAdapter.Item> itemWeakReference : itemList) {
                ItemsArrayAdapter.Item item = itemWeakReference.get();
                if (item == null) { // Item not on list anymore, discard
                    continue;
                }
                item.m_pictureChecked = true;
            }
            m_failedPictureKeys.put(event.m_pictureUrl + event.m_pictureSize.ordinal(), event.m_pictureUrl + event.m_pictureSize.ordinal()); // cache result
            m_itemsWithoutPictureMap.remove(event.m_pictureUrl + event.m_pictureSize.ordinal());
        }
        m_itemsLock.unlock();
    }

}
