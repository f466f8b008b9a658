// Stand-in for Realm Java's RealmObject, the base class of the stored models.
package io.realm;

public abstract class RealmObject {
  transient Realm realm;
  transient boolean deleted;

  public final boolean isValid() {
    return !deleted;
  }

  public final void deleteFromRealm() {
    realm.delete(this);
  }
}
