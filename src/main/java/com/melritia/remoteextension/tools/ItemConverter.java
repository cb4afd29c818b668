/*
 * Builds the app's queue and track objects from protocol reply messages. convertQueue turns each
 * RTrackDetails in the reply into a TrackItem through convertTrackDetails. The results are
 * appended in reply order under a QueueItem.
 */
package com.melritia.remoteextension.tools;

import com.melritia.remotecore.types.AlbumItem;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.PlayerItem;
import com.melritia.remotecore.types.QueueItem;
import com.melritia.remotecore.types.TrackItem;
import com.melritia.remoteextension.proto.Remote;

import java.util.ArrayList;

public class ItemConverter {
	public static QueueItem convertQueue(Remote.RGetQueueReply queue)
	{
		QueueItem ret = new QueueItem();
		// The total size is copied from the reply, not counted from the tracks list.
		ret.m_totalSize = queue.getTotalSize();
		ret.m_items = new ArrayList<PlayerItem>();
		
		for (Remote.RTrackDetails trackDetails : queue.getTracksList())
		{
			TrackItem trackItem = convertTrackDetails(trackDetails);
			ret.m_items.add(trackItem);
		}
		return ret;
	}
	
	public static TrackItem convertTrackDetails(Remote.RTrackDetails trackDetails)
	{
		TrackItem trackItem = new TrackItem();
		trackItem.m_id = trackDetails.getCurrentTrack().getId();
		trackItem.m_name = trackDetails.getCurrentTrack().getName();
		
		// The album, the picture, the removable flag and the artists are filled only when the
		// reply carries a current album. Without one, those fields keep their TrackItem defaults.
		if (trackDetails.hasCurrentAlbum())
		{
			trackItem.m_album = new AlbumItem();
			trackItem.m_album.m_id = trackDetails.getCurrentAlbum().getId();
			trackItem.m_album.m_name = trackDetails.getCurrentAlbum().getName();
			// The cover id is stored as the picture URL on both the album and the track.
			trackItem.m_album.m_pictureUrl = trackDetails.getCoverId();
			
			trackItem.m_pictureUrl = trackDetails.getCoverId();
			
			// A reply that omits the removable flag is treated as removable.
			if (trackDetails.hasRemovableFromQueue())
			{
				trackItem.m_removableFromQueue = trackDetails.getRemovableFromQueue();
			}
			else
			{
				trackItem.m_removableFromQueue = true;
			}
			
			// Artists listed on the track are attached to the album, in reply order.
			trackItem.m_album.m_artist = new ArrayList<ArtistItem>();
			for (Remote.RPlayerItem playerItem : trackDetails.getCurrentArtistList())
			{
				ArtistItem artistItem = new ArtistItem();
				artistItem.m_id = playerItem.getId();
				artistItem.m_name = playerItem.getName();
				trackItem.m_album.m_artist.add(artistItem);
			}
		}
		trackItem.m_duration = trackDetails.getLength();
		return trackItem;
	}
	
}
