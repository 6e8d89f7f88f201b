package coldfusion.runtime;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as eligible for generated invoke bridge code.
 *
 * <p>When {@code includeInherited=true}, dispatch is also generated
 * for methods inherited from base classes.</p>
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface GenerateCFInvoke {
    /**
     * With CLASS retention the annotation is kept in class files but is not visible to reflection
     * at runtime. false limits generation to methods the class declares itself.
     */
    boolean includeInherited() default false;
    String[] sourceRoots() default {};
}
