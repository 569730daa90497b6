/*
 * Pairs an email address with a status string. Both fields are public and set by the constructor.
 */
package me.solledor.android.model;

public class EmailStatus {

    public String email;
    public String status;

    public EmailStatus(String email, String status) {
        this.email = email;
        this.status = status;
    }
}
