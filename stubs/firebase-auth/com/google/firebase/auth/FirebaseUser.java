// Stands in for com.google.firebase.auth.FirebaseUser (Firebase Authentication, not served by any
// registry): the signed-in user.
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
