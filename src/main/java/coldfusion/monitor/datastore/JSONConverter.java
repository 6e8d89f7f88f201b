/*
 * Turns monitoring record objects into JSON text through one shared Jackson mapper that is
 * configured once. toJson is the usual entry point. getMapper hands out that same mapper, so any
 * reconfiguration a caller makes applies to every later toJson.
 */
package coldfusion.monitor.datastore;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Writes monitoring records as the datastore's JSON documents: every field of a record, named in
 * snake case (aiserviceList becomes aiservice_list, as the update scripts read them) unless a
 * @JsonProperty names it, and null fields left out unless marked otherwise.
 */
public class JSONConverter {

    /**
     * Getters and setters are hidden and every field, private ones included, is made visible, so
     * the JSON mirrors the fields and not the accessors. An object with no visible fields is
     * written as {} instead of failing.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    /**
     * Returns the shared instance itself, not a copy.
     */
    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static String toJson(Object record) {
        try {
            return mapper.writeValueAsString(record);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not write monitoring record " + record.getClass().getName(), e);
        }
    }
}
