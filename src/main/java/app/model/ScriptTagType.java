package app.model;

/**
 * Why a step was pushed on the indoor player's back stack: normal playback, a skip from another
 * section, or the section menu.
 */
public enum ScriptTagType {
   NORMAL,
   SKIP_FROM_ANOTHER,
   SECTION_MENU
}
