/*
 * Callbacks through which async work and GPS lookups report back; actionId tells the receiver
 * which request finished.
 */
package co.fendezo.pocketsurvey;

// Callback interface
public interface IAsyncResponse {
    public void AsyncSuccess(Object obj);
    public void AsyncFailure(Object obj);
    public void asyncCallback(int actionId, boolean success, Object obj);
    public void GPSServiceCallback(int actionId, boolean success, double latitude, double longitude);
}
