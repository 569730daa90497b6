// Stand-in for ActiveAndroid's com.activeandroid.serializer.TypeSerializer: converts a field type the
// ORM cannot store into one it can (the manifest's AA_SERIALIZERS lists the implementations).
package com.activeandroid.serializer;

public abstract class TypeSerializer {
    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
