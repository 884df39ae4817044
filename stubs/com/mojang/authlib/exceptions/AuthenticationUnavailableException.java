// Stand-in for authlib's AuthenticationUnavailableException (stubs/): only what Architect calls.
package com.mojang.authlib.exceptions;

/** The session service could not be reached. */
public class AuthenticationUnavailableException extends AuthenticationException {
    public AuthenticationUnavailableException(String message) { super(message); }
}
