package com.melritia.deemote.types;

/**
 * Paging fields of a Deezer list: the total count and the link to the next page (absent on the
 * last page).
 */
public class DeezerItems {
    private int total;
    private String next;

    public int getTotal() {
        return total;
    }

    public String getNext() {
        return next;
    }
}
