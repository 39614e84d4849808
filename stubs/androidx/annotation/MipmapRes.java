// Stand-in: src/main/java/com/example/R.java marks its mipmap ids with this annotation, which no
// served androidx.annotation release holds. Like its siblings (DrawableRes, ...), it only documents
// that an int is a resource id of that type.
package androidx.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
public @interface MipmapRes {
}
