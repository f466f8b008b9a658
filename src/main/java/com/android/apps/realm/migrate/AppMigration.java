/*
 * Upgrades the app's Realm schema one version at a time, starting from version 1. Each branch
 * after the first tests the current oldVersion, and the first two branches advance it, so one call
 * can run several steps in order. The version 2 step adds descriptive fields to Story, renames
 * chapter, and fills recentlyRead from the old countTime ordering before countTime is dropped. The
 * version 3 step adds newChapterAt to Story, stamps it on favorites, and creates the
 * RecommendedStory table. Both helpers work on the first RealmListStory object.
 */
package com.android.apps.realm.migrate;

import com.android.apps.extensions.FunctionsKt;

import io.realm.DynamicRealmObject;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.DynamicRealm;
import io.realm.FieldAttribute;

import java.util.Date;

public final class AppMigration implements RealmMigration {

  @Override
  public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    // Going from version 1 to 2 changes nothing in the schema; the step only bumps the counter so
    // the version 2 branch runs next.
    if (oldVersion == 1L) {
      oldVersion += 1;
    }
    if (oldVersion == 2L) {
      RealmObjectSchema storySchema = realm.getSchema().get("Story");

      // Fields are added only when none of them exist, so a schema that already has them is left
      // alone and addField never meets a duplicate.
      if (!storySchema.hasField("author") && !storySchema.hasField("status") && !storySchema.hasField("category")
          && !storySchema.hasField("rate") && !storySchema.hasField("summary") && !storySchema.hasField("recentlyRead") && !storySchema.hasField("chapterCount")) {
        storySchema.addField("author", String.class, FieldAttribute.REQUIRED)
            .addField("status", String.class, FieldAttribute.REQUIRED)
            .addField("category", String.class, FieldAttribute.REQUIRED)
            .addField("rate", String.class, FieldAttribute.REQUIRED)
            .addField("summary", String.class, FieldAttribute.REQUIRED)
            .addField("recentlyRead", Date.class, FieldAttribute.REQUIRED)
            .addField("chapterCount", int.class)
            .renameField("chapter", "lastedChapter");

        // This must run after recentlyRead is added and before countTime is removed, because it
        // sorts histories by countTime.
        convertDataRecentlyRead(realm);

        if (storySchema.hasField("countTime")) {
          storySchema.removeField("countTime");
        }
      }
      oldVersion += 1;
    }
    if (oldVersion == 3L) {
      RealmObjectSchema storySchema = realm.getSchema().get("Story");

      if (!storySchema.hasField("newChapterAt")) {
        // The field has to exist before setNewChapterAt writes into it.
        storySchema.addField("newChapterAt", Date.class, FieldAttribute.REQUIRED);

        setNewChapterAt(realm);
      }

      // The contains check keeps the table from being created a second time.
      if (!realm.getSchema().contains("RecommendedStory")) {
        realm.getSchema().create("RecommendedStory")
            .addField("id", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
            .addRealmObjectField("story", realm.getSchema().get("Story"))
            .addField("date", Date.class, FieldAttribute.REQUIRED);
      }
    }
  }

  private void setNewChapterAt(DynamicRealm realm) {
    // The realm stays open: the migration goes on with it, and Realm closes it afterwards
    DynamicRealmObject realmListStory = realm.where("RealmListStory").findFirst();
    // If there is no RealmListStory object, favorites stays null and no date is written.
    RealmList<DynamicRealmObject> favorites = realmListStory != null ? realmListStory.getList("realmListFavorite") : null;

    if (favorites != null) {
      int size = favorites.size();
      for (int i = 0; i < size; i++) {
        DynamicRealmObject favorite = favorites.get(i);
        if (favorite != null) favorite.set("newChapterAt", FunctionsKt.createFirstDate());
      }
    }
  }

  private void convertDataRecentlyRead(DynamicRealm realm) {
    // The realm stays open: the migration goes on with it, and Realm closes it afterwards
    DynamicRealmObject realmListStory = realm.where("RealmListStory").findFirst();
    RealmList<DynamicRealmObject> histories = realmListStory != null ? realmListStory.getList("realmListHistory") : null;

    // The sort is descending, so the highest countTime gets the newest date. With counts 9, 5 and
    // 2 at time T, they get T-1, T-2 and T-3.
    RealmResults<DynamicRealmObject> sortedHistories = histories != null ? histories.sort("countTime", Sort.DESCENDING) : null;

    // Each entry gets a distinct recentlyRead date, one millisecond older than the one before
    long time = System.currentTimeMillis();
    if (sortedHistories != null) {
      int size = sortedHistories.size();
      for (int i = 0; i < size; i++) {
        DynamicRealmObject history = sortedHistories.get(i);

        // The decrement comes before the set, so even the first entry is one millisecond older
        // than the captured time.
        time -= 1;
        if (history != null) history.set("recentlyRead", new Date(time));
      }
    }
  }
}
