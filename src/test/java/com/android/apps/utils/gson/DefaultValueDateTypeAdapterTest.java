/*
 * Checks that the Gson date adapter reads US medium date-time text and ISO 8601 text with a zone.
 * JSON null is expected to read as null, other text to fall back to createFirstDate(), and dates
 * to be written back in the US form.
 */
package com.android.apps.utils.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.apps.extensions.FunctionsKt;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultValueDateTypeAdapterTest {

  private final Gson gson = new GsonBuilder()
      .registerTypeAdapterFactory(DefaultValueDateTypeAdapter.Companion.getFACTORY())
      .create();

  private Date read(String json) {
    return gson.fromJson(json, Date.class);
  }

  @Test
  public void readsUsMediumAndIsoDatesAndDefaultsTheRest() {
    // Month 0 is January; the calendar uses the default time zone, in which the US text is
    // expected to be read.
    Date date = new GregorianCalendar(2020, 0, 2, 15, 4, 5).getTime();
    assertEquals(date, read("\"Jan 2, 2020, 3:04:05 PM\""));
    // The trailing Z means UTC: 1577977445000 ms is 2020-01-02 15:04:05 UTC.
    assertEquals(new Date(1577977445000L), read("\"2020-01-02T15:04:05Z\""));
    assertNull(read("null"));
    assertEquals(FunctionsKt.createFirstDate(), read("\"some day\""));
    assertEquals("\"Jan 2, 2020, 3:04:05 PM\"", gson.toJson(date));
    assertEquals(date, read(gson.toJson(date)));
  }
}
