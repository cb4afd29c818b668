package com.melritia.deemote.tools;

import com.google.gson.Gson;

import java.util.List;

/**
 * Class that allows to deserialize a deezer json object; ListDeezerDataReader adds the list format
 * @param <T> deezer type to deserialize
 */
public class DeezerDataReader<T> {
    /**
     * Kept because T is erased at runtime and Gson needs the concrete class.
     */
    protected Class<T> clazz = null;

    public DeezerDataReader(Class<T> clazz) {
        if (clazz == null)
            throw new IllegalArgumentException("Clazz can't be null.");
        this.clazz = clazz;
    }

    public T read(String json) {
        return new Gson().fromJson(json, clazz);
    }

    public List<T> readList(String json) {
        throw new UnsupportedOperationException("Not a list reader.");
    }
}
