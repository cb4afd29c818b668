/*
 * Lets a type hand out the address of its thumbnail image as a string.
 */
package com.melritia.deemote.types;

public interface DeezerThumbnailable {
    String getThumbnailUrl();
}
