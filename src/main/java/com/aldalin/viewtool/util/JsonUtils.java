/*
 * Jackson conversions on one shared ObjectMapper in which Date values are parsed by
 * CustomDateDeserializer; every method passes on the exception for malformed JSON.
 */
package com.aldalin.viewtool.util;

import com.aldalin.viewtool.model.CustomDateDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class JsonUtils {
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new SimpleModule().addDeserializer(Date.class, new CustomDateDeserializer()));

    public static Map<String, Object> json2map(String json) throws Exception {
        return objectMapper.readValue(json, Map.class);
    }

    public static String obj2json(Object obj) throws Exception {
        return objectMapper.writeValueAsString(obj);
    }

    public static <T> List<T> json2list(String json, Class<T> clazz) throws Exception {
        // Builds the type List of clazz, so each element becomes a clazz rather than a plain map.
        return objectMapper.readValue(json, objectMapper.getTypeFactory().constructCollectionType(List.class, clazz));
    }
}
