// Stand-in for Realm Java's DynamicRealmObject: field values kept by name.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class DynamicRealmObject extends RealmObject {
  final Map<String, Object> values = new HashMap<>();

  @SuppressWarnings("unchecked")
  public <E> E get(String fieldName) {
    // A field never set gives null here, where Realm's own throws.
    return (E) values.get(fieldName);
  }

  public void set(String fieldName, Object value) {
    values.put(fieldName, value);
  }

  @SuppressWarnings("unchecked")
  public RealmList<DynamicRealmObject> getList(String fieldName) {
    return (RealmList<DynamicRealmObject>) values.computeIfAbsent(fieldName, name -> new RealmList<>());
  }
}
