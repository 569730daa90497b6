/*
 * ActiveAndroid type serializer that stores a double[][] column as JSON text through the shared
 * ApiClient.gson; null stays null both ways, and {{1,2},{3}} is written as "[[1.0,2.0],[3.0]]" and
 * read back into the same arrays.
 */
package me.solledor.android.model;

import app.broadcast.ApiClient;

import com.activeandroid.serializer.TypeSerializer;

public class Double2dSerializer extends TypeSerializer {

    @Override
    public Class<?> getDeserializedType() {
        return double[][].class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public double[][] deserialize(Object data) {
        if (data == null) return null;
        return ApiClient.gson.fromJson(String.valueOf(data), double[][].class);
    }

    @Override
    public String serialize(Object data) {
        if (data == null) return null;
        return ApiClient.gson.toJson(data, double[][].class);
    }
}
