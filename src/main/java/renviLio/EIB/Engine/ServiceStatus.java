/*
 * Filled by send: the job's phase and the seconds to wait before fetching.
 */
package renviLio.EIB.Engine;

public class ServiceStatus {
    public String phase;
    public int waitTime;
}
