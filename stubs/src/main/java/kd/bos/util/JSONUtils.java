/*
 * Stand-in for the host platform, which is not rebuilt here: only the members that this project
 * calls, doing their plain work.
 */
package kd.bos.util;

import java.io.IOException;
import java.util.Collection;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
    /** Reads and writes every field, so objects with getters for only part of them round-trip whole. */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> T cast(String json, Class collectionType, Class elementType) throws IOException {
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(collectionType, elementType));
    }
}
