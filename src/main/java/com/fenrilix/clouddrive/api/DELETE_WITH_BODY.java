package com.fenrilix.clouddrive.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import retrofit.http.RestMethod;

/**
 * Retrofit has no `DELETE` annotation that allows a request body out-of-box.
 * This annotation solves the problem.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
@RestMethod(value = "DELETE", hasBody = true)
public @interface DELETE_WITH_BODY {
    String value();
}
