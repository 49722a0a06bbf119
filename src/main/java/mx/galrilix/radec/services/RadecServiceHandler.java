/*
 * Callback receiving each service result, keyed by a RadecService type code.
 */
package mx.galrilix.radec.services;

public interface RadecServiceHandler {
    public void handleService(int type, Object response);
}
