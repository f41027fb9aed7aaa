package neo.nursery;

/**
 * Represents a service that is started and stopped
 * by a Nursery.
 */
public interface NurseryService {
  /**
   * Called when starting a service
   */
  void doStartService() throws Exception;

  /**
   * Called when stopping a service
   */
  void doStopService() throws Exception;
}
