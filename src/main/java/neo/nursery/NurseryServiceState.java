/*
 * Lists the lifecycle states of a nursery service, each with a readable description. nextState()
 * gives the state after a normal step, and nextState(Exception) gives the state that a thrown
 * exception leads to from the current one.
 */
package neo.nursery;

enum NurseryServiceState {
  
  CONSTRUCTED("The service has been constructed"),
  STARTING("The service is starting"),
  RUNNING("The service is running normally"),
  STOPPING("The service is stopping"),
  STOPPED("The service has been stopped"),
  IDLE("The service is idling, and may be started later"),
  FAILED("The service failed during startup"),
  SHUTDOWN_FAILED("The service failed during shutdown")
  ;
  
  private final String description;
  
  private NurseryServiceState(String pDescription) {
    description = pDescription;
  }
  
  public String getDescription() {
    return description;
  }

  /**
   * The normal path is CONSTRUCTED, STARTING, RUNNING, STOPPING, STOPPED. FAILED and IDLE go back
   * to STARTING, and SHUTDOWN_FAILED retries STOPPING. STOPPED falls through to the last return,
   * so it also goes to STARTING.
   */
  public NurseryServiceState nextState() {
    if (this == CONSTRUCTED) {
      return STARTING;
    }
    if (this == STARTING) {
      return RUNNING;
    }
    if (this == RUNNING) {
      return STOPPING;
    }
    if (this == STOPPING) {
      return STOPPED;
    }
    if (this == FAILED) {
      return STARTING;
    }
    if (this == IDLE) {
      return STARTING;
    }
    if (this == SHUTDOWN_FAILED) {
      return STOPPING;
    }
    return STARTING;
  }
  
  public NurseryServiceState nextState(Exception pException) {
    if (pException == null) {
      throw new IllegalArgumentException("'null' not allowed");
    }
    
    // From STARTING this gives FAILED; from any other state it gives SHUTDOWN_FAILED.
    if (pException instanceof IllegalInvocationException) {
      if (this == STARTING) {
        return FAILED;
      }
      return SHUTDOWN_FAILED;
    }
    
    // STARTING goes to IDLE, IDLE goes to STOPPING, and every other state goes to RUNNING.
    if (pException instanceof IllegalStateException) {
      if (this == STARTING) {
        return IDLE;
      }
      if (this == IDLE) {
        return STOPPING;
      }
      return RUNNING;
    }
    
    // Any other exception is a failure of the current phase
    if (this == STOPPING) {
      return SHUTDOWN_FAILED;
    }
    
    return FAILED;
  }
  
  
}
