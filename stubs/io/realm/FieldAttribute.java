// Stand-in for Realm Java's FieldAttribute.
package io.realm;

public enum FieldAttribute {
  PRIMARY_KEY,
  REQUIRED
}
