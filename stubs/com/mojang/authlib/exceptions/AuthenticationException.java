// Stand-in for authlib's AuthenticationException (stubs/): only what Architect calls.
package com.mojang.authlib.exceptions;

/** The session service refused or could not check a session. */
public class AuthenticationException extends Exception {
    public AuthenticationException() {}
    public AuthenticationException(String message) { super(message); }
    public AuthenticationException(String message, Throwable cause) { super(message, cause); }
}
