// Stand-in for Realm Java's io.realm.annotations.RealmModule (not the real library): names the
// classes of one Realm. The stand-in store keeps whatever classes are written to it.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    Class<?>[] classes() default {};
}
