// Stands in for com.google.firebase.auth.AuthCredential (Firebase Authentication, not served by any
// registry): the credential a sign-in gives.
package com.google.firebase.auth;

public abstract class AuthCredential {
}
