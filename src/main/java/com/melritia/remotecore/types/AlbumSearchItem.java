/*
 * Album search result; its total size field comes from SearchItem.
 */
package com.melritia.remotecore.types;

public class AlbumSearchItem extends SearchItem {

}
