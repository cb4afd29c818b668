/*
 * Static entry points that turn artist, picture and track requests into action objects for the
 * remote core. The void methods post their action on the service's EventBus, where another
 * subscriber handles it. The methods with a return value run the action through SyncActionBus and
 * read the result field once call returns. Every method does nothing, returning null or false,
 * while no service instance exists.
 */
package com.melritia.remotecore;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.actions.HasPictureSyncAction;
import com.melritia.remotecore.actions.LookupPictureAction;
import com.melritia.remotecore.actions.LookupPictureSyncAction;
import com.melritia.remotecore.actions.LookupTrackAction;
import com.melritia.remotecore.actions.SearchArtistAction;
import com.melritia.remotecore.tools.RecyclingBitmapDrawable;
import com.melritia.remotecore.types.PictureSize;

public class RequestsHelper {

    /**
     * Only posts the request; results arrive later through whatever subscriber handles
     * SearchArtistAction.
     */
    public static void searchArtist(String artist){
        if (RemoteCoreService.getInstance() == null)
            return;
        SearchArtistAction action = new SearchArtistAction(artist, 0);
        RemoteCoreService.getInstance().getEventBus().post(action);
    }

    public static void getPicture(String pictureKey, boolean fromCacheOnly, PictureSize pictureSize, boolean priority) {
        if (RemoteCoreService.getInstance() == null)
            return;
        LookupPictureAction action = new LookupPictureAction(pictureKey, fromCacheOnly, pictureSize, priority);
        RemoteCoreService.getInstance().getEventBus().post(action);
    }

    /**
     * The result is whatever the synchronous handler stored in the action during call; null also
     * means no service is running.
     */
    public static RecyclingBitmapDrawable getPicture(String pictureKey, PictureSize pictureSize) {
        if (RemoteCoreService.getInstance() == null)
            return null;
        LookupPictureSyncAction action = new LookupPictureSyncAction(pictureKey, pictureSize);
        SyncActionBus.getDefault().call(action);
        return action.m_recyclingBitmapDrawable;
    }

    /**
     * Returns false when no service instance exists, the same result as when the picture is
     * absent.
     */
    public static boolean hasPicture(String pictureKey, PictureSize pictureSize, boolean force) {
        if (RemoteCoreService.getInstance() == null)
            return false;
        HasPictureSyncAction action = new HasPictureSyncAction(pictureKey, pictureSize, force);
        SyncActionBus.getDefault().call(action);
        return action.m_hasPicture;
    }

    /**
     * Only posts the request; track details arrive later from the subscriber that handles
     * LookupTrackAction.
     */
    public static void getTrackDetails(String trackId) {
        if (RemoteCoreService.getInstance() == null)
            return;
        LookupTrackAction action = new LookupTrackAction(trackId);
        RemoteCoreService.getInstance().getEventBus().post(action);
    }
}
