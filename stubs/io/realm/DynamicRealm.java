// Stand-in for Realm Java's DynamicRealm: classes and objects kept by name, in memory.
package io.realm;

import java.io.Closeable;

public class DynamicRealm implements Closeable {
  private final RealmSchema schema = new RealmSchema();
  private boolean closed;

  private DynamicRealm() {
  }

  /** An empty dynamic Realm; its classes are made through getSchema(). */
  public static DynamicRealm getInstance(RealmConfiguration configuration) {
    return new DynamicRealm();
  }

  public RealmSchema getSchema() {
    if (closed) {
      throw new IllegalStateException("This Realm instance has already been closed.");
    }
    return schema;
  }

  public DynamicRealmObject createObject(String className) {
    DynamicRealmObject object = new DynamicRealmObject();
    getSchema().get(className).objects.add(object);
    return object;
  }

  public RealmQuery<DynamicRealmObject> where(String className) {
    return new RealmQuery<>(getSchema().get(className).objects);
  }

  /** A closed Realm refuses further use, as Realm's own does; its objects stay in memory. */
  @Override
  public void close() {
    closed = true;
  }
}
