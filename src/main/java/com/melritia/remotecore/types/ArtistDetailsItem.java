/*
 * Artist type with no members beyond those of ArtistItem.
 */
package com.melritia.remotecore.types;

public class ArtistDetailsItem extends ArtistItem {

}
