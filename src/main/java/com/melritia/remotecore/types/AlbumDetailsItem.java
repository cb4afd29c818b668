/*
 * Album type with no members beyond those of AlbumItem.
 */
package com.melritia.remotecore.types;

public class AlbumDetailsItem extends AlbumItem {

}
