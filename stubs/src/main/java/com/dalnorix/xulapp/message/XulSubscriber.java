// Stand-in for the UI engine's services (message subscriber annotation), written from the app's callers.
package com.dalnorix.xulapp.message;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method (any visibility, one parameter) of a registered object that receives messages of a tag. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XulSubscriber {
    int tag();

    XulThreadMode mode() default XulThreadMode.MAIN;
}
