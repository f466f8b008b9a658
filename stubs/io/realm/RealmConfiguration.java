// Stand-in for Realm Java's RealmConfiguration: it also holds the in-memory data of the Realms
// opened with it. The store never holds an older schema, so the schema version and the migration
// are taken but not used.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealmConfiguration {
  final Realm.Transaction initialData;
  final Map<Class<?>, List<RealmObject>> objects = new HashMap<>();
  final List<RealmList<?>> lists = new ArrayList<>();
  boolean created;
  boolean inTransaction;

  private RealmConfiguration(Builder builder) {
    initialData = builder.initialData;
  }

  public static class Builder {
    private Realm.Transaction initialData;

    public Builder schemaVersion(long schemaVersion) {
      return this;
    }

    public Builder migration(RealmMigration migration) {
      return this;
    }

    public Builder initialData(Realm.Transaction transaction) {
      initialData = transaction;
      return this;
    }

    public RealmConfiguration build() {
      return new RealmConfiguration(this);
    }
  }
}
