// Stand-in for Realm Java's RealmResults: the objects that a query found.
package io.realm;

import java.util.Collection;

public class RealmResults<E> extends OrderedRealmCollectionImpl<E> {

  RealmResults(Collection<E> objects) {
    addAll(objects);
  }
}
