/*
 * Marks methods with a required string value; with no retention set, it is not visible through
 * runtime reflection.
 */
package com.telravio.javax.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface TestState {

    String value();

}
