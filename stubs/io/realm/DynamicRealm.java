// Stand-in for Realm Java's DynamicRealm: classes and objects kept by name, in memory.
package io.realm;

import java.io.Closeable;

public class DynamicRealm implements Closeable {
  private final RealmSchema schema = new RealmSchema();

  private DynamicRealm() {
  }

  /** An empty dynamic Realm; its classes are made through getSchema(). */
  public static DynamicRealm getInstance(RealmConfiguration configuration) {
    return new DynamicRealm();
  }

  public RealmSchema getSchema() {
    return schema;
  }

  public DynamicRealmObject createObject(String className) {
    DynamicRealmObject object = new DynamicRealmObject();
    schema.get(className).objects.add(object);
    return object;
  }

  public RealmQuery<DynamicRealmObject> where(String className) {
    return new RealmQuery<>(schema.get(className).objects);
  }

  @Override
  public void close() {
    // The objects stay in memory, so there is nothing to release.
  }
}
