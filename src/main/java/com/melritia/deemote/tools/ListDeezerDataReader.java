package com.melritia.deemote.tools;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that allows to deserialize deezer list json format
 * @param <T> deezer type to deserialize
 */
public class ListDeezerDataReader<T> extends DeezerDataReader<T> {
    private static final String DATA_JSON_TAG = "data";

    /**
     * Construct instance that will deserialize to clazz T
     * @param clazz deezer type
     */
    public ListDeezerDataReader(Class<T> clazz) {
        super(clazz);
    }

    /**
     * Deserialize the json value to type T, throw an exception if the json is badly formatted
     * @param json the json to deserialize to type T
     * @return list of type T
     * @throws IllegalStateException exception if the json is badly formatted
     */
    @Override
    public List<T> readList(String json) throws IllegalStateException {
        Gson gson = new Gson();
        JsonParser jsonParser = new JsonParser();
        // Expects an object of the form {"data": [...]}. A missing "data" key raises
        // NullPointerException rather than IllegalStateException. Each element is deserialized on
        // its own.
        JsonArray jsonArray = jsonParser.parse(json).getAsJsonObject().get(DATA_JSON_TAG).getAsJsonArray();
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < jsonArray.size(); i++) {
            list.add(gson.fromJson(jsonArray.get(i), clazz));
        }
        return list;
    }
}
