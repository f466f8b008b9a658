// Stand-in for Realm Java's Realm (io.realm), whose native engine no desktop JVM loads: a plain
// in-memory store with only the members that the app calls. Its data is kept in the configuration.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Realm implements Closeable {
  private static RealmConfiguration defaultConfiguration;
  private final RealmConfiguration configuration;

  private Realm(RealmConfiguration configuration) {
    this.configuration = configuration;
  }

  public static void init(Context context) {
    // The in-memory store needs no files, so there is nothing to set up.
  }

  public static void setDefaultConfiguration(RealmConfiguration configuration) {
    defaultConfiguration = configuration;
  }

  /** A new handle on the default configuration's data; the first one runs its initial data. */
  public static Realm getDefaultInstance() {
    Realm realm = new Realm(defaultConfiguration);
    if (!defaultConfiguration.created) {
      defaultConfiguration.created = true;
      if (defaultConfiguration.initialData != null) {
        realm.executeTransaction(defaultConfiguration.initialData);
      }
    }
    return realm;
  }

  public boolean isInTransaction() {
    return configuration.inTransaction;
  }

  public void executeTransaction(Transaction transaction) {
    if (configuration.inTransaction) {
      throw new IllegalStateException("The Realm is already in a write transaction");
    }
    configuration.inTransaction = true;
    try {
      transaction.execute(this);
    } finally {
      configuration.inTransaction = false;
    }
  }

  public <E extends RealmObject> E copyToRealm(E object) {
    manage(object);
    return object;
  }

  public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
    List<E> copies = new ArrayList<>();
    for (E object : objects) {
      copies.add(copyToRealm(object));
    }
    return copies;
  }

  @SuppressWarnings("unchecked")
  public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
    return new RealmQuery<>((List<E>) configuration.objects.getOrDefault(clazz, new ArrayList<>()));
  }

  @Override
  public void close() {
    // The data stays in the configuration, so a handle holds nothing to release.
  }

  /** Stores an object with the objects and lists that it links to, so that where() finds them. */
  void manage(Object object) {
    if (object instanceof RealmObject && ((RealmObject) object).realm == null) {
      RealmObject realmObject = (RealmObject) object;
      realmObject.realm = this;
      configuration.objects.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(realmObject);
      try {
        for (Field field : object.getClass().getDeclaredFields()) {
          field.setAccessible(true);
          manage(field.get(object));
        }
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    } else if (object instanceof RealmList && ((RealmList<?>) object).realm == null) {
      RealmList<?> list = (RealmList<?>) object;
      list.realm = this;
      configuration.lists.add(list);
      for (Object element : list) {
        manage(element);
      }
    }
  }

  /** Deletes an object and takes it out of every list that holds it. */
  void delete(RealmObject object) {
    configuration.objects.get(object.getClass()).remove(object);
    for (RealmList<?> list : configuration.lists) {
      list.removeIf(element -> element == object);
    }
    object.deleted = true;
  }

  public interface Transaction {
    void execute(Realm realm);
  }
}
