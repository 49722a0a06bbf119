/*
 * Receives a request task's response body text, or null when the request failed.
 */
package mx.galrilix.radec.request;

public interface RadecRequestHandler{
    public void processResult(String mResult);
    
}
