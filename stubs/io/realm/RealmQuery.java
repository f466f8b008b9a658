// Stand-in for Realm Java's RealmQuery: filters in memory; a field name may follow a link ("story.url").
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
  private final List<E> objects;

  RealmQuery(Collection<E> objects) {
    this.objects = new ArrayList<>(objects);
  }

  public RealmQuery<E> equalTo(String fieldName, Object value) {
    objects.removeIf(e -> !Objects.equals(value(e, fieldName), value));
    return this;
  }

  public RealmQuery<E> in(String fieldName, String[] values) {
    List<String> allowed = Arrays.asList(values);
    objects.removeIf(e -> !allowed.contains(value(e, fieldName)));
    return this;
  }

  public E findFirst() {
    return objects.isEmpty() ? null : objects.get(0);
  }

  /**
   * Returns a fixed copy of the matches, whereas Realm's results update as the stored data
   * changes.
   */
  public RealmResults<E> findAll() {
    return new RealmResults<>(objects);
  }

  static Object value(Object object, String fieldName) {
    for (String name : fieldName.split("\\.")) {
      if (object instanceof DynamicRealmObject) {
        object = ((DynamicRealmObject) object).get(name);
      } else if (object != null) {
        try {
          Field field = object.getClass().getDeclaredField(name);
          field.setAccessible(true);
          object = field.get(object);
        } catch (ReflectiveOperationException e) {
          throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
      }
    }
    return object;
  }
}
