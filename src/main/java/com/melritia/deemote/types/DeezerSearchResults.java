package com.melritia.deemote.types;

/**
 * Paging fields of a search answer; its data is read by ListDeezerDataReader.
 */
public class DeezerSearchResults extends DeezerItems {
}
