/*
 * Loved-tracks list: a PlaylistItem with no extra fields.
 */
package com.melritia.remotecore.types;

public class LovedTracksItem extends PlaylistItem {

}
