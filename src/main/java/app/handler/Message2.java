/*
 * A plain event object carrying a reply or request code, its owner id, the originating request
 * code and a payload.
 */
package app.handler;

public final class Message2 {
    public int requestOwner;//the requesters hashcode
    public int code;
    public int requestMessage;
    public Object data;
}
