// Stand-in for Realm Java 0.82's io.realm.RealmObject (not the real library): the base class of
// the app's stored model classes. It holds no fields, so the models serialize as they are.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {
}
