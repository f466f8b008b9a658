// Stand-in for Realm Java's RealmObjectSchema: a class's field names and its objects; renaming or
// removing a field changes the objects' values too.
package io.realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RealmObjectSchema {
  private final Set<String> fields = new HashSet<>();
  final List<DynamicRealmObject> objects = new ArrayList<>();

  public boolean hasField(String fieldName) {
    return fields.contains(fieldName);
  }

  /**
   * Field type and attributes are ignored in this stub, and a name already present is accepted,
   * unlike Realm, which throws.
   */
  public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
    fields.add(fieldName);
    return this;
  }

  public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
    fields.add(fieldName);
    return this;
  }

  public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
    fields.remove(currentFieldName);
    fields.add(newFieldName);
    for (DynamicRealmObject object : objects) {
      object.values.put(newFieldName, object.values.remove(currentFieldName));
    }
    return this;
  }

  public RealmObjectSchema removeField(String fieldName) {
    fields.remove(fieldName);
    for (DynamicRealmObject object : objects) {
      object.values.remove(fieldName);
    }
    return this;
  }
}
