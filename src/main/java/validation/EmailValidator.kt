/*
 * Accepts a nullable string only when it is non-empty and matches Android's email pattern.
 */
@file:JvmName("EmailValidator")

package validation

import android.util.Patterns

fun String?.isValidEmail(): Boolean {
    return this != null && this.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this)
        .matches()
}
