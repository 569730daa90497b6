/*
 * Two-constant enum that tells a lite edition apart from a full one.
 */
package adapters;

enum AppEdition {
    LITE,
    FULL
}
