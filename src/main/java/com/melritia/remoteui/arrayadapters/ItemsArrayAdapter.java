/*
 * Builds list rows for PlayerItem entries wrapped in Item, choosing among three layouts: an artist
 * header for ArtistDetailsItem, an album header for AlbumDetailsItem and a generic row for
 * everything else. getItemViewType reports the same three-way split, so the list only hands back a
 * recycled view of the matching layout, which the ViewHolder casts depend on. getView asks the
 * shared ItemsListPicturesHandler to check an item's picture and reads pictures back from
 * ItemsHelper once the item is marked as having one. Taps on row buttons post UI events on the
 * RemoteCoreService event bus and do nothing when getInstance returns null.
 */
package com.melritia.remoteui.arrayadapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.ItemsHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.GetCurrentTrackSyncAction;
import com.melritia.remotecore.events.UiArtistItemEvent;
import com.melritia.remotecore.events.UiOverflowItemEvent;
import com.melritia.remotecore.events.UiPlayItemEvent;
import com.melritia.remotecore.events.UiShareItemEvent;
import com.melritia.remotecore.tools.RecyclingBitmapDrawable;
import com.melritia.remotecore.tools.RecyclingImageView;
import com.melritia.remotecore.types.AlbumDetailsItem;
import com.melritia.remotecore.types.AlbumItem;
import com.melritia.remotecore.types.ArtistDetailsItem;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.FolderItem;
import com.melritia.remotecore.types.PictureSize;
import com.melritia.remotecore.types.PlayerItem;
import com.melritia.remotecore.types.PlaylistItem;
import com.melritia.remotecore.types.RadioItem;
import com.melritia.remotecore.types.TrackItem;
import com.melritia.remoteui.ItemsListPicturesHandler;
import com.melritia.remoteui.R;
import com.melritia.remoteui.tools.ExpandTouchArea;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ItemsArrayAdapter extends ArrayAdapter<ItemsArrayAdapter.Item> {
	private Context m_context;
	private LayoutInflater m_inflater = null;
	private PlayerItem m_contextItem;
    /**
     * View type ids; TYPE_MAX_COUNT must stay one above the largest id, because getViewTypeCount
     * returns it and each type must fall below that count.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_ARTIST_DETAILS = 1;
    private static final int TYPE_ALBUM_DETAILS = 2;
    private static final int TYPE_MAX_COUNT = 3;

    public static class AlbumDetailsViewHolder {
		public TextView albumNameTextView;
		public TextView artistNameTextView;
		public RecyclingImageView albumCoverImageView;
		public TextView albumReleaseDateTextView;
		public ImageView overflowAlbumImageView;
    }

    public static class ArtistDetailsViewHolder {
		public TextView artistNameTextView;
		public RecyclingImageView artistPortraitImageView;
		public ImageView playArtistImageView;
		public ImageView shareArtistImageView;
    }

    /**
     * Pairs a PlayerItem with its picture state and a weak link back to the owning adapter, so the
     * adapter can still be garbage-collected while an Item is referenced elsewhere.
     */
    public static class Item {
    	public PlayerItem m_playerItem;
    	/**
    	 * Both flags start false; getView starts a picture check only while both are false, so
    	 * setting either one stops further checks for this item.
    	 */
    	public boolean m_hasItemPicture;
    	public boolean m_pictureChecked;
    	public WeakReference<ItemsArrayAdapter> m_itemsArrayAdapter;
    	
    	public Item(PlayerItem playerItem, ItemsArrayAdapter itemsArrayAdapter) {
    		m_playerItem=playerItem;
    		m_hasItemPicture=false;
    		m_pictureChecked=false;
    		m_itemsArrayAdapter= new WeakReference<ItemsArrayAdapter>(itemsArrayAdapter);
    	}
    }
    
    public static class ItemViewHolder {
		public TextView itemNameTextView;
		public RecyclingImageView itemIconImageView;
		public ImageView overflowMenuImageView;
		public TextView itemDetailsTextView;
		public TextView itemLengthTextView;
    }
	
	/**
	 * Creates the shared pictures handler when getInstance returns null, since getView calls
	 * checkItemPicture on it.
	 */
	public ItemsArrayAdapter(Context context, PlayerItem contextItem) {
		super(new ArrayList<ItemsArrayAdapter.Item>());
		if (ItemsListPicturesHandler.getInstance()==null) {
			new ItemsListPicturesHandler();
		}
		m_context=context;
		m_contextItem=contextItem;
		m_inflater = (LayoutInflater) m_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		return;
	}
	
	@Override
	public int getItemViewType(int position) {
        // Positions past the data fall back to TYPE_ITEM instead of throwing.
        if (position>=m_data.size()) {
        	return TYPE_ITEM;
        }
		Item currentItem=m_data.get(position);
        if (currentItem.m_playerItem instanceof AlbumDetailsItem) {
        	return TYPE_ALBUM_DETAILS;
        } else if (currentItem.m_playerItem instanceof ArtistDetailsItem) {
        	return TYPE_ARTIST_DETAILS;
        } else {
        	return TYPE_ITEM;
        }
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent ) {
		View vi=convertView;
		
        // Positions past the data get no view.
        if (position>=m_data.size()) {
        	return null;
        }
		Item currentItem=m_data.get(position);
		
		// kick off picture loading task if not yet loaded
		if (currentItem.m_hasItemPicture==false && currentItem.m_pictureChecked==false) {
			// Called on every bind of an item whose flags are both still false, so repeated binds
			// call the handler again until a flag changes.
			ItemsListPicturesHandler.getInstance().checkItemPicture(currentItem);
		}
		
		if (currentItem.m_playerItem instanceof ArtistDetailsItem) {
			ArtistDetailsViewHolder holder;
    		final ArtistDetailsItem artistDetailsItem=(ArtistDetailsItem) currentItem.m_playerItem;

			// vi keeps the original convertView; when it is null, a new artist_details_row is
			// inflated into convertView, and that variable is what this branch returns.
			if (vi==null) {
				convertView = m_inflater.inflate(R.layout.artist_details_row, null);
			    holder = new ArtistDetailsViewHolder();
			    holder.artistNameTextView = (TextView)convertView.findViewById(R.id.artistNameTextView);
			    holder.artistPortraitImageView = (RecyclingImageView)convertView.findViewById(R.id.artistPortraitImageView);
			    holder.playArtistImageView = (ImageView)convertView.findViewById(R.id.playArtistImageView);
			    holder.shareArtistImageView = (ImageView)convertView.findViewById(R.id.shareArtistImageView);
			
			    convertView.setTag(holder);
			} else {
			    holder = (ArtistDetailsViewHolder) convertView.getTag();
			}
        
			holder.artistNameTextView.setText(artistDetailsItem.m_name);

			// The portrait is hidden first and shown only when a valid big picture exists, so a
			// recycled row never keeps an earlier artist's image visible.
			holder.artistPortraitImageView.setVisibility(View.GONE);
			if (currentItem.m_hasItemPicture) {
				// Header rows use the Big picture size, while generic rows use Thumbnail.
				RecyclingBitmapDrawable bitmap=ItemsHelper.getPicture(currentItem.m_playerItem.m_pictureUrl, PictureSize.Big);
				if (bitmap!=null && bitmap.hasValidBitmap()) {
					holder.artistPortraitImageView.setVisibility(View.VISIBLE);
					holder.artistPortraitImageView.setImageDrawable(bitmap);
				}
			}
			
			// Listeners are replaced on every bind so they capture this row's item rather than one
			// left from a recycled view.
			holder.playArtistImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (RemoteCoreService.getInstance()==null) {
						return;
					}
					RemoteCoreService.getInstance().getEventBus().post(new UiPlayItemEvent(0, artistDetailsItem, null));
				}
			});
			
			holder.shareArtistImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (RemoteCoreService.getInstance()==null) {
						return;
					}
					RemoteCoreService.getInstance().getEventBus().post(new UiShareItemEvent(artistDetailsItem));
				}
			});
			
			return convertView;
			
		} else if (currentItem.m_playerItem instanceof AlbumDetailsItem) {
			AlbumDetailsViewHolder holder;
    		final AlbumDetailsItem albumDetailsItem=(AlbumDetailsItem) currentItem.m_playerItem;

			if (vi==null) {
				convertView = m_inflater.inflate(R.layout.album_details_row, null);
			    holder = new AlbumDetailsViewHolder();
			    holder.albumNameTextView= (TextView) convertView.findViewById(R.id.albumNameTextView);
			    holder.artistNameTextView= (TextView) convertView.findViewById(R.id.artistNameTextView);
			    holder.albumCoverImageView = (RecyclingImageView)convertView.findViewById(R.id.albumCoverImageView);
			    holder.albumReleaseDateTextView = (TextView)convertView.findViewById(R.id.albumReleaseDateTextView);
			    holder.overflowAlbumImageView = (ImageView) convertView.findViewById(R.id.overflowAlbumImageView);
			
			    convertView.setTag(holder);
			} else {
			    holder = (AlbumDetailsViewHolder) convertView.getTag();
			}
        
			// Joins all artist names with commas, so artists A and B give "A, B", then underlines
			// the whole string as a tappable link.
			if (albumDetailsItem.m_artist!=null) {
				String artistString="";
				for (int i=0; i<albumDetailsItem.m_artist.size(); i++) {
					artistString+=albumDetailsItem.m_artist.get(i).m_name;
					if (i+1<albumDetailsItem.m_artist.size()) {
						artistString+=", ";
					}
				}
				
				SpannableString content=new SpannableString(artistString);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				holder.artistNameTextView.setText(content);
				// A tap posts a UiArtistItemEvent for the first listed artist only, even when
				// several are shown.
				holder.artistNameTextView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (RemoteCoreService.getInstance()==null) {
							return;
						}
						RemoteCoreService.getInstance().getEventBus().post(new UiArtistItemEvent(albumDetailsItem.m_artist.get(0).m_id, albumDetailsItem.m_artist.get(0).m_name));
					}
				});
			} else {
				// With no artist list, the text is emptied so a recycled row drops stale names.
				holder.artistNameTextView.setText("");
			}
			
			// A final copy of the row view, so the click handler can pass it along with the tapped
			// icon and the position.
			final View finalConvertView=convertView;
			holder.overflowAlbumImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if (RemoteCoreService.getInstance()==null) {
						return;
					}
					RemoteCoreService.getInstance().getEventBus().post(new UiOverflowItemEvent(ItemsArrayAdapter.this, position, view, finalConvertView));
				}
			});
			String dateString = "";
			if(albumDetailsItem.m_releaseDate != null) {
				// Formats as a four-digit year, month and day separated by hyphens; a null date
				// leaves the text empty.
				dateString = new SimpleDateFormat("yyyy-MM-dd").format(albumDetailsItem.m_releaseDate);
			}
			holder.albumReleaseDateTextView.setText(dateString);
			
			// A null album name shows empty text so a recycled row drops the previous name.
			if (albumDetailsItem.m_name!=null) {
				holder.albumNameTextView.setText(albumDetailsItem.m_name);
			} else {
				holder.albumNameTextView.setText("");
			}
			
			// Same hide-then-show rule as the artist portrait, using the album's Big picture.
			holder.albumCoverImageView.setVisibility(View.GONE);
			if (currentItem.m_hasItemPicture) {
				RecyclingBitmapDrawable bitmap=ItemsHelper.getPicture(currentItem.m_playerItem.m_pictureUrl, PictureSize.Big);
				if (bitmap!=null && bitmap.hasValidBitmap()) {
					holder.albumCoverImageView.setVisibility(View.VISIBLE);
					holder.albumCoverImageView.setImageDrawable(bitmap);
				}
			}
			
			return convertView;
		} else { // other items
			final ItemViewHolder holder;
			
			// The generic row is inflated and cached as in the other branches, but reuses vi
			// directly.
			if(vi==null) {
				vi = m_inflater.inflate(R.layout.item_row, null);
				holder = new ItemViewHolder();
				holder.itemNameTextView = (TextView) vi.findViewById(R.id.ItemNameTextView); 
				holder.itemIconImageView= (RecyclingImageView) vi.findViewById(R.id.ItemIconImageView);
				holder.overflowMenuImageView = (ImageView) vi.findViewById(R.id.overflowMenuImageView);
				holder.itemDetailsTextView = (TextView) vi.findViewById(R.id.ItemDetailsTextView);
				holder.itemLengthTextView = (TextView) vi.findViewById(R.id.ItemLengthTextView);
				// Enlarges the overflow icon's touch area within the row; done only at inflation,
				// so recycled rows rely on the setup made then.
				ExpandTouchArea.expandTouchArea(vi, holder.overflowMenuImageView, 70);
				vi.setTag(holder);
			} else {
				holder = (ItemViewHolder) vi.getTag();
			}
			
			// default background color (might be changed later if currently played track is current item)
			vi.setBackgroundColor(m_context.getResources().getColor(android.R.color.transparent));
			
			holder.itemNameTextView.setText(currentItem.m_playerItem.m_name);
			// The details line stays hidden unless the item is a track or an album.
			holder.itemDetailsTextView.setVisibility(View.GONE);
			if (currentItem.m_playerItem instanceof TrackItem ||
				currentItem.m_playerItem instanceof AlbumItem) {
				holder.itemDetailsTextView.setVisibility(View.VISIBLE);
				
				// Track rows show the album name, then " - " and the album's artists joined by
				// commas, so album X with artists A and B gives "X - A, B", and an album without
				// artists gives just "X". Album rows show only their artists, and a track without
				// an album shows an empty line.
				String albumArtistName="";
				
				if (currentItem.m_playerItem instanceof TrackItem) {
					TrackItem trackItem=(TrackItem) currentItem.m_playerItem;
					if (trackItem.m_album!=null) {
						albumArtistName=trackItem.m_album.m_name;
						if (trackItem.m_album.m_artist!=null && trackItem.m_album.m_artist.size()!=0) {
							albumArtistName+=" - ";
							for (int i=0; i<trackItem.m_album.m_artist.size(); i++) {
								albumArtistName+=trackItem.m_album.m_artist.get(i).m_name;
								if (i+1<trackItem.m_album.m_artist.size()) {
									albumArtistName+=", ";
								}
							}
						}
					}
				} else if (currentItem.m_playerItem instanceof AlbumItem) {
					AlbumItem albumItem=(AlbumItem) currentItem.m_playerItem;
					if (albumItem.m_artist!=null && albumItem.m_artist.size()!=0) {
						for (int i=0; i<albumItem.m_artist.size(); i++) {
							albumArtistName+=albumItem.m_artist.get(i).m_name;
							if (i+1<albumItem.m_artist.size()) {
								albumArtistName+=", ";
							}
						}
					}
				}

				holder.itemDetailsTextView.setText(albumArtistName);
			}

			// Cleared first so a non-track row recycled from a track row shows no length.
			holder.itemLengthTextView.setText("");
			if (currentItem.m_playerItem instanceof TrackItem) {
				// Asks synchronously for the currently playing track on every bind of a track row.
				GetCurrentTrackSyncAction getCurrentTrack=new GetCurrentTrackSyncAction();
				SyncActionBus.getDefault().call(getCurrentTrack);
				// Highlighting needs both ids non-null and equal when case is ignored.
				if (getCurrentTrack.m_trackItem!=null &&
					currentItem.m_playerItem.m_id!=null &&
					getCurrentTrack.m_trackItem.m_id!=null &&
					currentItem.m_playerItem.m_id.equalsIgnoreCase(getCurrentTrack.m_trackItem.m_id)) {
					// highlight list currently playing track background color
					vi.setBackgroundColor(m_context.getResources().getColor(R.color.current_track_background_color));
				}

				// item length
				String itemLength=((TrackItem)currentItem.m_playerItem).getLength();
				holder.itemLengthTextView.setText(itemLength);
			}
			
			// Only tracks, albums, artists, playlists and folders get an overflow menu; every
			// other type hides it.
			if (currentItem.m_playerItem instanceof TrackItem ||
					currentItem.m_playerItem instanceof AlbumItem  ||
					currentItem.m_playerItem instanceof ArtistItem ||
					currentItem.m_playerItem instanceof PlaylistItem  ||
					currentItem.m_playerItem instanceof FolderItem) {
				holder.overflowMenuImageView.setVisibility(View.VISIBLE);
				final View finalConvertView=vi;
				holder.overflowMenuImageView.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						if (RemoteCoreService.getInstance()==null) {
							return;
						}
						// Posts the adapter, the position captured at bind time, the tapped icon
						// and the whole row, so whoever handles the event can locate the item and
						// anchor a menu.
						RemoteCoreService.getInstance().getEventBus().post(new UiOverflowItemEvent(ItemsArrayAdapter.this, position, view, finalConvertView));
					}
				});
			} else {
				holder.overflowMenuImageView.setVisibility(View.GONE);
			}
			
			// A thumbnail wins when the item has a picture with a valid bitmap; otherwise a
			// per-type default icon is used.
			boolean iconSet=false;
			// item pictures
			if (currentItem.m_hasItemPicture) {
				RecyclingBitmapDrawable itemPicture=ItemsHelper.getPicture(currentItem.m_playerItem.m_pictureUrl, PictureSize.Thumbnail);
				if (itemPicture!=null && itemPicture.hasValidBitmap()) {
					holder.itemIconImageView.setImageDrawable(itemPicture);
					iconSet=true;
				}
			} 
			
			// The type checks run in this order, so an item matching several types gets the first
			// icon listed.
			if (iconSet==false) {
				// no artwork for this item, use default type dependent artwork
				if (currentItem.m_playerItem instanceof FolderItem) {
					holder.itemIconImageView.setImageResource(R.drawable.ic_action_folder_closed_black);
				} else if (currentItem.m_playerItem instanceof PlaylistItem) {
					holder.itemIconImageView.setImageResource(R.drawable.ic_action_list_black);
				} else if (currentItem.m_playerItem instanceof AlbumItem) {
					holder.itemIconImageView.setImageResource(R.drawable.ic_action_record_black);
				} else if (currentItem.m_playerItem instanceof ArtistItem) {
					holder.itemIconImageView.setImageResource(R.drawable.ic_action_user_black);
				} else if (currentItem.m_playerItem instanceof TrackItem) {
					holder.itemIconImageView.setImageResource(R.drawable.ic_action_music_1_black);
				} else if (currentItem.m_playerItem instanceof RadioItem) {
					holder.itemIconImageView.setImageResource(R.drawable.ic_action_mic_black);
				}	
			}
			
			return vi;
		} // else other items
	}
	
    /**
     * Three layouts: the generic item row, the artist header and the album header.
     */
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }
}
