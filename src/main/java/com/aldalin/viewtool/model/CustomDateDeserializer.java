/*
 * Turns a JSON string value into a java.util.Date using one fixed English-locale pattern:
 * abbreviated month name, two-digit day, four-digit year, then a 12-hour time with seconds and an
 * AM/PM marker. A text that does not match the pattern fails deserialization.
 */
package com.aldalin.viewtool.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomDateDeserializer extends JsonDeserializer<Date> {

    /**
     * The parsing Locale is set to English explicitly, so month names and the AM/PM marker are
     * read in English whatever the device's default locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy, h:mm:ss a", Locale.ENGLISH);

    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        String dateString = jp.getText();
        try {
            // one formatter for all threads: SimpleDateFormat is not thread-safe
            synchronized (dateFormat) {
                return dateFormat.parse(dateString);
            }
        } catch (ParseException e) {
            // deserialize may only throw IOException, so the ParseException is wrapped as its
            // cause.
            throw new IOException(e);
        }
    }
}
