// Stand-in for Realm Java's RealmConfiguration: it also holds the in-memory data of the Realms
// opened with it. The store never holds an older schema, so the migration is kept but not run.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealmConfiguration {
  final long schemaVersion;
  final RealmMigration migration;
  final Realm.Transaction initialData;
  final Map<Class<?>, List<RealmObject>> objects = new HashMap<>();
  final List<RealmList<?>> lists = new ArrayList<>();
  boolean created;
  boolean inTransaction;

  private RealmConfiguration(Builder builder) {
    schemaVersion = builder.schemaVersion;
    migration = builder.migration;
    initialData = builder.initialData;
  }

  public static class Builder {
    private long schemaVersion;
    private RealmMigration migration;
    private Realm.Transaction initialData;

    public Builder schemaVersion(long schemaVersion) {
      this.schemaVersion = schemaVersion;
      return this;
    }

    public Builder migration(RealmMigration migration) {
      this.migration = migration;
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
