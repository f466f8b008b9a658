// Stand-in for Realm Java's RealmList: an object added to a stored list is stored too.
package io.realm;

import java.util.Collections;

public class RealmList<E> extends OrderedRealmCollectionImpl<E> {
  transient Realm realm;

  @SafeVarargs
  public RealmList(E... objects) {
    Collections.addAll(this, objects);
  }

  @Override
  public boolean add(E object) {
    if (realm != null) {
      realm.manage(object);
    }
    return super.add(object);
  }
}
