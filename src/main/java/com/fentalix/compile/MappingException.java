/*
 * Unchecked exception with a fixed serialVersionUID and only the implicit no-argument constructor.
 */
package com.fentalix.compile;

public class MappingException extends RuntimeException {

    public static final long serialVersionUID = -3502347765891805831L;
}
