/*
 * Turns Deezer model objects into the remote core's item types by copying fields one by one,
 * turning numeric ids into strings and parsing "yyyy-MM-dd" release dates into Date values.
 * Single-item converters do the field mapping, and the list converters loop over their input and
 * call them. Tracks, albums and artists nest: a track converter calls the album and artist
 * converters, and an album converter given fullData calls the track converter for each of its
 * tracks. Folders hold playlists and albums, converted without their tracks.
 */
package com.melritia.deemote.tools;

import com.melritia.deemote.types.DeezerAlbum;
import com.melritia.deemote.types.DeezerAlbums;
import com.melritia.deemote.types.DeezerArtist;
import com.melritia.deemote.types.DeezerArtists;
import com.melritia.deemote.types.DeezerFolder;
import com.melritia.deemote.types.DeezerFolders;
import com.melritia.deemote.types.DeezerPlaylist;
import com.melritia.deemote.types.DeezerPlaylists;
import com.melritia.deemote.types.DeezerRadio;
import com.melritia.deemote.types.DeezerRadios;
import com.melritia.deemote.types.DeezerTrack;
import com.melritia.deemote.types.DeezerUser;
import com.melritia.remotecore.types.AlbumItem;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.FolderItem;
import com.melritia.remotecore.types.LovedTracksItem;
import com.melritia.remotecore.types.PlayerItem;
import com.melritia.remotecore.types.PlaylistItem;
import com.melritia.remotecore.types.RadioItem;
import com.melritia.remotecore.types.RadiosItem;
import com.melritia.remotecore.types.TrackItem;
import com.melritia.remotecore.types.UserItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Utilities to convert Deezer type to remote core type
 */
public class ItemConverter {

    /**
     * A null user gives null, so callers can pass an optional user straight through.
     */
    public static UserItem convertUser(DeezerUser deezerUser) {
        if (deezerUser == null) return null;
        UserItem userItem = new UserItem();
        userItem.m_id = deezerUser.getId();
        userItem.m_name = deezerUser.getName();
        userItem.m_firstName = deezerUser.getFirstname();
        userItem.m_lastName = deezerUser.getLastname();
        userItem.m_pictureUrl = deezerUser.getPicture();
        return userItem;
    }

    /**
     * The list itself must not be null; each null element becomes a null entry, since convertTrack
     * returns null for it.
     */
    public static List<TrackItem> convertTracks(List<DeezerTrack> tracks) {
        List<TrackItem> items = new ArrayList<TrackItem>();
        for (DeezerTrack track : tracks) {
            items.add(convertTrack(track));
        }
        return items;
    }

    /**
     * Builds the same list as convertTracks, typed as PlayerItem so it can sit in mixed lists of
     * player items.
     */
    public static List<PlayerItem> convertTrackstoItem(List<DeezerTrack> tracks) {
        List<PlayerItem> items = new ArrayList<PlayerItem>();
        for (DeezerTrack track : tracks) {
            items.add(convertTrack(track));
        }
        return items;
    }

    public static TrackItem convertTrack(DeezerTrack deezerTrack) {
        if (deezerTrack == null) return null;
        TrackItem trackItem = new TrackItem();
        trackItem.m_id = Long.toString(deezerTrack.getId());
        trackItem.m_name = deezerTrack.getTitle();
        // The album is converted without its tracks (fullData false), so a track never pulls in
        // its siblings.
        trackItem.m_album = convertAlbum(deezerTrack.getAlbum(), false);
        // Replaces the artist list that convertAlbum built from the album with a one-element list
        // holding the track's own artist.
        if (trackItem.m_album != null && deezerTrack.getArtist() != null) {
            trackItem.m_album.m_artist = new ArrayList<>();
            trackItem.m_album.m_artist.add(convertArtist(deezerTrack.getArtist()));
        }
        // The track takes the album cover as its picture; with no album or no cover, m_pictureUrl
        // is left unset.
        if (trackItem.m_album != null && trackItem.m_album.m_pictureUrl != null) {
            trackItem.m_pictureUrl = trackItem.m_album.m_pictureUrl;
        }
        trackItem.m_isrc = deezerTrack.getIsrc();
        trackItem.m_duration = deezerTrack.getDuration();
        trackItem.m_posInAlbum = deezerTrack.getTrack_position();
        trackItem.m_diskNumber = deezerTrack.getDisk_number();
        // Any failure in parsing, including a null or malformed date, is swallowed and leaves the
        // date null. For example, "2015-03-20" parses to that day, while "2015" throws and gives
        // null.
        trackItem.m_releaseDate = null;
        try {
            trackItem.m_releaseDate = new SimpleDateFormat("yyyy-MM-dd").parse(deezerTrack.getRelease_date());
        } catch (Exception e) {
        }
        trackItem.m_bpm = deezerTrack.getBpm();
        trackItem.m_gain = deezerTrack.getGain();
        return trackItem;
    }

    /**
     * getData() must not be null; each album is converted without its tracks.
     */
    public static List<PlayerItem> convertAlbums(DeezerAlbums deezerAlbums) {
        List<PlayerItem> items = new ArrayList<PlayerItem>();
        for (DeezerAlbum album : deezerAlbums.getData()) {
            items.add(convertAlbum(album, false));
        }

        return items;
    }

    /**
     * With fullData true, m_items is always created, and left empty when the album carries no
     * track data; with false it is not touched here.
     */
    public static AlbumItem convertAlbum(DeezerAlbum deezerAlbum, boolean fullData) {
        if (deezerAlbum == null) return null;
        AlbumItem albumItem = new AlbumItem();
        albumItem.m_id = Long.toString(deezerAlbum.getId());
        albumItem.m_name = deezerAlbum.getTitle();
        albumItem.m_upc = deezerAlbum.getUpc();
        albumItem.m_pictureUrl = deezerAlbum.getCover();
        albumItem.m_genreId = deezerAlbum.getGenre_id();
        albumItem.m_label = deezerAlbum.getLabel();
        albumItem.m_nbTracks = deezerAlbum.getNb_tracks();
        albumItem.m_duration = deezerAlbum.getDuration();
        albumItem.m_releaseDate = null;
        try {
            albumItem.m_releaseDate = new SimpleDateFormat("yyyy-MM-dd").parse(deezerAlbum.getRelease_date());
        } catch (Exception e) {
        }
        if (deezerAlbum.getArtist() != null) {
            albumItem.m_artist = new ArrayList<>();
            albumItem.m_artist.add(convertArtist(deezerAlbum.getArtist()));
        }
        if (fullData) {
            albumItem.m_items = new ArrayList<>();
            if (deezerAlbum.getTracks() != null && deezerAlbum.getTracks().getData() != null) {
                for (DeezerTrack track : deezerAlbum.getTracks().getData()) {
                    TrackItem trackItem = convertTrack(track);
                    // Null tracks are skipped here, unlike convertTracks, which keeps them as null
                    // entries.
                    if (trackItem != null) {
                        // Points each track back at this album, replacing the album convertTrack
                        // built from the track's own album field. This makes a reference cycle
                        // between album and track items, and drops the per-track artist set in
                        // convertTrack.
                        trackItem.m_album = albumItem;
                        albumItem.m_items.add(trackItem);
                    }
                }
            }
        }

        return albumItem;
    }

    public static List<PlayerItem> convertArtists(DeezerArtists deezerArtists) {
        List<PlayerItem> items = new ArrayList<PlayerItem>();
        for (DeezerArtist deezerArtist : deezerArtists.getData()) {
            items.add(convertArtist(deezerArtist));
        }

        return items;
    }

    /**
     * The artist picture comes from the thumbnail URL; a null artist gives null.
     */
    public static ArtistItem convertArtist(DeezerArtist deezerArtist) {
        if (deezerArtist == null) return null;
        ArtistItem artistItem = new ArtistItem();
        artistItem.m_id = Long.toString(deezerArtist.getId());
        artistItem.m_name = deezerArtist.getName();
        artistItem.m_pictureUrl = deezerArtist.getThumbnailUrl();
        artistItem.m_nbAlbums = deezerArtist.getNb_album();
        return artistItem;
    }

    public static List<PlayerItem> convertPlaylists(DeezerPlaylists deezerPlaylists) {
        List<PlayerItem> items = new ArrayList<PlayerItem>();
        for (DeezerPlaylist deezerPlaylist : deezerPlaylists.getData()) {
            // The loved-tracks playlist is left out of the list; convertLovedTracks builds it as
            // its own item type.
            if (deezerPlaylist.isIs_loved_track()) continue;
            items.add(convertPlaylist(deezerPlaylist, false));
        }
        return items;
    }

    /**
     * There is no null check, so deezerPlaylist must not be null. m_hasMoreItems is always false,
     * so the item claims no paging.
     */
    public static PlaylistItem convertPlaylist(DeezerPlaylist deezerPlaylist, boolean fullData) {
        PlaylistItem playlistItem = new PlaylistItem();
        playlistItem.m_id = Long.toString(deezerPlaylist.getId());
        playlistItem.m_name = deezerPlaylist.getTitle();
        playlistItem.m_pictureUrl = deezerPlaylist.getPicture();
        playlistItem.m_collaborative = deezerPlaylist.isCollaborative();
        playlistItem.m_duration = deezerPlaylist.getDuration();
        playlistItem.m_starredTracks = deezerPlaylist.isIs_loved_track();
        playlistItem.m_nbTracks = deezerPlaylist.getNb_tracks();
        playlistItem.m_hasMoreItems = false;

        if (fullData) {
            playlistItem.m_items = new ArrayList<>();
            if (deezerPlaylist.getTracks() != null) {
                // When getTracks() is non-null its getData() must also be non-null; null tracks
                // become null entries.
                for (DeezerTrack t : deezerPlaylist.getTracks().getData()) {
                    playlistItem.m_items.add(convertTrack(t));
                }
            }
        }
        return playlistItem;
    }

    /**
     * Copies the same fields as convertPlaylist, but always fills m_items with tracks, as if
     * fullData were true.
     */
    public static LovedTracksItem convertLovedTracks(DeezerPlaylist deezerPlaylist) {
        LovedTracksItem lovedTracksItem = new LovedTracksItem();
        lovedTracksItem.m_id = Long.toString(deezerPlaylist.getId());
        lovedTracksItem.m_name = deezerPlaylist.getTitle();
        lovedTracksItem.m_pictureUrl = deezerPlaylist.getPicture();
        lovedTracksItem.m_collaborative = deezerPlaylist.isCollaborative();
        lovedTracksItem.m_duration = deezerPlaylist.getDuration();
        lovedTracksItem.m_starredTracks = deezerPlaylist.isIs_loved_track();
        lovedTracksItem.m_nbTracks = deezerPlaylist.getNb_tracks();
        lovedTracksItem.m_items = new ArrayList<>();
        if (deezerPlaylist.getTracks() != null) {
            for (DeezerTrack t : deezerPlaylist.getTracks().getData()) {
                lovedTracksItem.m_items.add(convertTrack(t));
            }
        }
        return lovedTracksItem;
    }

    /**
     * Wraps the radios in one RadiosItem container; null data gives a container with an empty
     * list.
     */
    public static RadiosItem convertRadios(DeezerRadios deezerRadios) {
        RadiosItem radiosItem = new RadiosItem();
        radiosItem.m_items = new ArrayList<>();
        if (deezerRadios.getData() != null) {
            for (DeezerRadio deezerRadio : deezerRadios.getData()) {
                radiosItem.m_items.add(convertRadio(deezerRadio));
            }
        }
        return radiosItem;
    }

    /**
     * Gives the same radios as a flat list of player items, not wrapped in a container; null data
     * gives an empty list.
     */
    public static ArrayList<PlayerItem> convertRadiosList(DeezerRadios deezerRadios) {
        ArrayList<PlayerItem> items = new ArrayList<PlayerItem>();
        if (deezerRadios.getData() != null) {
            for (DeezerRadio deezerRadio : deezerRadios.getData()) {
                items.add(convertRadio(deezerRadio));
            }
        }
        return items;
    }

    public static RadioItem convertRadio(DeezerRadio deezerRadio) {
        if (deezerRadio == null) return null;
        RadioItem radioItem = new RadioItem();
        radioItem.m_id = Long.toString(deezerRadio.getId());
        radioItem.m_name = deezerRadio.getTitle();
        radioItem.m_pictureUrl = deezerRadio.getPicture();
        return radioItem;
    }

    /**
     * getData() must not be null, and each folder is converted with its playlists and albums.
     */
    public static List<PlayerItem> convertFolders(DeezerFolders deezerFolders) {
        List<PlayerItem> items = new ArrayList<PlayerItem>();
        for (DeezerFolder deezerFolder : deezerFolders.getData()) {
            items.add(convertFolder(deezerFolder));
        }
        return items;
    }

    /**
     * m_items is set only when at least one of the two lists is present, so a folder with neither
     * leaves it unset rather than empty.
     */
    public static FolderItem convertFolder(DeezerFolder deezerFolder) {
        FolderItem folderItem = new FolderItem();
        folderItem.m_id = Long.toString(deezerFolder.getId());
        folderItem.m_name = deezerFolder.getTitle();
        if (deezerFolder.getListPlaylist() != null || deezerFolder.getListAlbum() != null) {
            folderItem.m_items = new ArrayList<>();
            if (deezerFolder.getListPlaylist() != null) {
                // Playlists are added before albums, so the item order is all playlists first.
                // Loved-tracks playlists are not filtered out here, unlike convertPlaylists.
                for (DeezerPlaylist deezerPlaylist : deezerFolder.getListPlaylist()) {
                    folderItem.m_items.add(convertPlaylist(deezerPlaylist, false));
                }
            }

            if (deezerFolder.getListAlbum() != null) {
                for (DeezerAlbum deezerAlbum : deezerFolder.getListAlbum()) {
                    folderItem.m_items.add(convertAlbum(deezerAlbum, false));
                }
            }
        }
        return folderItem;
    }
}
