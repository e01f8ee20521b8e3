// Stand-in for the account network library's marker for APIs on the fixed host (vendor SDK, not on
// Maven).
package com.platform.account.net.netrequest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NoDynamicHost {
}
