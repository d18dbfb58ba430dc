// Stand-in for the result of a Firebase sign-in; the caller reads nothing from it.
package com.google.firebase.auth;

public interface AuthResult
{
}
