package com.android.apps.realm.migrate;

import com.android.apps.extensions.FunctionsKt;

import io.realm.DynamicRealmObject;
import io.realm.J;
import io.realm.K;
import io.realm.P;
import io.realm.S;
import io.realm.V;
import io.realm.m;
import io.realm.o;

import java.util.Date;

public final class AppMigration implements K {

  @Override
  public void migrate(m realm, long _oldVersion, long newVersion) {
    long oldVersion = _oldVersion;
    if (oldVersion == 1L) {
      oldVersion += 1;
    }
    if (oldVersion == 2L) {
      P storySchema = realm.p().c("Story");

      if (!storySchema.e("author") && !storySchema.e("status") && !storySchema.e("category")
          && !storySchema.e("rate") && !storySchema.e("summary") && !storySchema.e("recentlyRead") && !storySchema.e("chapterCount")) {
        storySchema.a("author", String.class, o.REQUIRED)
            .a("status", String.class, o.REQUIRED)
            .a("category", String.class, o.REQUIRED)
            .a("rate", String.class, o.REQUIRED)
            .a("summary", String.class, o.REQUIRED)
            .a("recentlyRead", Date.class, o.REQUIRED)
            .a("chapterCount", int.class)
            .a("chapter", "lastedChapter");

        convertDataRecentlyRead(realm);

        if (storySchema.e("countTime")) {
          storySchema.f("countTime");
        }
      }
      oldVersion += 1;
    }
    if (oldVersion == 3L) {
      P storySchema = realm.p().c("Story");

      if (!storySchema.e("newChapterAt")) {
        P storyChapterSchema = realm.p().c("Story");

        storyChapterSchema.a("newChapterAt", Date.class, o.REQUIRED);

        setNewChapterAt(realm);
      }

      if (!realm.p().a("RecommendedStory")) {
        realm.p().b("RecommendedStory")
            .a("id", String.class, o.PRIMARY_KEY, o.REQUIRED)
            .a("story", realm.p().c("Story"))
            .a("date", Date.class, o.REQUIRED);
      }
    }
  }

  private void setNewChapterAt(m realm) {
    // The realm is closed once the update is done
    try (m closeableRealm = realm) {
      DynamicRealmObject dynamicRealmObject = (DynamicRealmObject) closeableRealm.b("RealmListStory").c();
      J<DynamicRealmObject> favorites = dynamicRealmObject != null ? dynamicRealmObject.a("realmListFavorite") : null;

      if (favorites != null) {
        int size = favorites.size();
        for (int i = 0; i < size; i++) {
          DynamicRealmObject e = favorites.get(i);
          if (e != null) e.a("newChapterAt", FunctionsKt.createFirstDate());
        }
      }
    }
  }

  private void convertDataRecentlyRead(m realm) {
    // The realm is closed once the conversion is done
    try (m closeableRealm = realm) {
      DynamicRealmObject dynamicRealmObject = (DynamicRealmObject) closeableRealm.b("RealmListStory").c();
      J<DynamicRealmObject> histories = dynamicRealmObject != null ? dynamicRealmObject.a("realmListHistory") : null;

      S<DynamicRealmObject> histories2 = histories != null ? histories.a("countTime", V.DESCENDING) : null;

      // Each entry gets a distinct recentlyRead date, one millisecond older than the one before
      long time = new Date(System.currentTimeMillis()).getTime();
      if (histories2 != null) {
        int size = histories2.size();
        for (int i = 0; i < size; i++) {
          DynamicRealmObject h = (DynamicRealmObject) histories2.get(i);

          time += -1;
          if (h != null) h.a("recentlyRead", new Date(time));
        }
      }
    }
  }
}
