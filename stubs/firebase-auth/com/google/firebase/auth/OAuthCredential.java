// Stands in for com.google.firebase.auth.OAuthCredential (Firebase Authentication, not served by any
// registry): the credential of an OAuth provider's sign-in, with its tokens.
package com.google.firebase.auth;

public abstract class OAuthCredential extends AuthCredential {

    public abstract String getAccessToken();

    public abstract String getIdToken();
}
