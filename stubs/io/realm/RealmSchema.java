// Stand-in for Realm Java's RealmSchema: the classes of a DynamicRealm, by name.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
  private final Map<String, RealmObjectSchema> classes = new HashMap<>();

  public boolean contains(String className) {
    return classes.containsKey(className);
  }

  public RealmObjectSchema create(String className) {
    RealmObjectSchema schema = new RealmObjectSchema();
    classes.put(className, schema);
    return schema;
  }

  public RealmObjectSchema get(String className) {
    return classes.get(className);
  }
}
