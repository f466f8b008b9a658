/*
 * A Gson adapter for java.util.Date that does not fail on unreadable text. It tries several medium
 * date-time formats, then ISO 8601, and if all fail it logs and returns
 * FunctionsKt.createFirstDate(). FACTORY, reached through Companion.getFACTORY(), creates a new
 * adapter only for the raw Date type. Writing always uses the first (US) format, which is also the
 * first one tried on read.
 */
package com.android.apps.utils.gson;

import android.util.Log;

import com.android.apps.extensions.FunctionsKt;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.JavaVersion;
import com.google.gson.internal.PreJava9DateFormatProvider;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class DefaultValueDateTypeAdapter extends TypeAdapter<Date> {

  public static final Companion Companion = new Companion();
  private static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      // Returning null for every other type lets Gson go on to its other factories.
      return Date.class.equals(typeToken.getRawType()) ? (TypeAdapter<T>) new DefaultValueDateTypeAdapter() : null;
    }
  };

  /**
   * The order matters: the first format that parses wins, and index 0 is also the one used for
   * writing.
   */
  private final List<DateFormat> dateFormats = new ArrayList<>();

  public DefaultValueDateTypeAdapter() {
    dateFormats.add(DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM,
        DateFormat.MEDIUM,
        Locale.US
    ));
    // When the default locale is already US, a second identical format is not added.
    if (!Locale.US.equals(Locale.getDefault())) {
      dateFormats.add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM));
    }
    // On Java 9 and later, the pre-Java 9 US pattern is added so strings in the older format still
    // parse.
    if (JavaVersion.isJava9OrLater()) {
      dateFormats.add(PreJava9DateFormatProvider.getUSDateTimeFormat(DateFormat.MEDIUM, DateFormat.MEDIUM));
    }
  }

  /**
   * Synchronized because the shared DateFormat instances are not thread-safe.
   */
  private synchronized Date deserializeToDate(String json) {
    for (DateFormat dateFormat : dateFormats) {
      try {
        return dateFormat.parse(json);
      } catch (ParseException ignored) {
      }
    }
    try {
      return ISO8601Utils.parse(json, new ParsePosition(0));
    } catch (ParseException e) {
      Log.e("DateParser", "Failed to parse date, return default value", new JsonSyntaxException(json, e));
      return FunctionsKt.createFirstDate();
    }
  }

  @Override
  public Date read(JsonReader in) throws IOException {
    // A JSON null gives a null Date, not the fallback date.
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    String json = in.nextString();
    return deserializeToDate(json);
  }

  @Override
  public synchronized void write(JsonWriter out, Date value) throws IOException {
    if (value == null) {
      out.nullValue();
      return;
    }
    out.value(dateFormats.get(0).format(value));
  }

  public static final class Companion {
    private Companion() {
    }

    public final TypeAdapterFactory getFACTORY() {
      return FACTORY;
    }
  }
}
