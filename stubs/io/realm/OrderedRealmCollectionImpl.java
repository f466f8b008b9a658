// Stand-in for Realm Java's OrderedRealmCollectionImpl: what RealmList and RealmResults share.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Stream;

public abstract class OrderedRealmCollectionImpl<E> extends ArrayList<E> {

  private static final Comparator<Number> BY_VALUE = Comparator.comparingDouble(Number::doubleValue);

  /** The largest value of a number field, or null when the collection is empty. */
  public Number max(String fieldName) {
    return numbers(fieldName).max(BY_VALUE).orElse(null);
  }

  /** The smallest value of a number field, or null when the collection is empty. */
  public Number min(String fieldName) {
    return numbers(fieldName).min(BY_VALUE).orElse(null);
  }

  private Stream<Number> numbers(String fieldName) {
    return stream().map(e -> (Number) RealmQuery.value(e, fieldName));
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public RealmResults<E> sort(String fieldName, Sort sortOrder) {
    Comparator<E> ascending = Comparator.comparing(e -> (Comparable) RealmQuery.value(e, fieldName));
    RealmResults<E> sorted = new RealmResults<>(this);
    sorted.sort(sortOrder == Sort.ASCENDING ? ascending : ascending.reversed());
    return sorted;
  }

  public RealmQuery<E> where() {
    return new RealmQuery<>(this);
  }

  public boolean deleteAllFromRealm() {
    for (E element : new ArrayList<>(this)) {
      ((RealmObject) element).deleteFromRealm();
    }
    return true;
  }
}
