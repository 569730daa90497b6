/*
 * Request body carrying a single email address.
 */
package me.solledor.android.model;

public class EmailRequest {

    public String email;

    public EmailRequest(String email) {
        this.email = email;
    }
}
