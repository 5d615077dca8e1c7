/*
 * Pairs a url string with a response string and has no behaviour of its own.
 */
package Common;

public class RequestObject {
    public String url;
    public String response;
}
