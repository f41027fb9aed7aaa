package neo.nursery;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Abstract superclass of a Nursery service that tracks and reports the
 * state of the service and the last error that occurred.
 */
public abstract class GenericService {

    /** The class version. */
    public static final String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: builder $";
    
    // ============================================================
    // inner classes & interfaces
    // ============================================================

    /**
     * An interface describing commands for starting the service.
     */
    protected static interface StartCommand {
        String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: builder $";
        
        void start()
            throws IllegalStateException, IllegalArgumentException, Exception;
    }

    protected static interface StopCommand {

        String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: builder $";
        void stopIdle() throws IllegalStateException, Exception;
        void stop() throws IllegalStateException, Exception;
    }

    // ============================================================
    // protected final fields
    // ============================================================

    protected final Logger mLogger = Logger.getLogger(this.getClass());

    // ============================================================
    // Service administration part
    // ============================================================

    /** The enabled service indicator. */
    private boolean enabled = true;

    private String mServiceDescription;

    /** The exception behind the last failed state change, if any. */
    private Throwable lastException;

    /**
     * Sets the flag indicating that this service is enabled or not.
     * <p>
     * If the flag is <code>false</code>, start requests are ignored and the service
     * is not started.
     * </p>
     *
     * @param pEnabled
     *            the enabled service flag.
     * @see #isServiceEnabled
     * @see #isServiceRunning
     */
    public final void setServiceEnabled(boolean pEnabled) {
        this.enabled = pEnabled;
    }

    /**
     * Gets the flag indicating that this service is enabled or not.
     * <p>
     * If the flag is <code>false</code>, start requests are ignored and the service
     * is not started.
     * </p>
     *
     * @return <code>true</code> if the service is enabled, <code>false</code> otherwise.
     * @see #isServiceRunning
     */
    public final boolean isServiceEnabled() {
        return this.enabled;
    }

    public String getServiceDescription() {
        return mServiceDescription;
    }

    public void setServiceDescription(String pServiceDescription) {
        mServiceDescription = pServiceDescription;
    }

    protected NurseryServiceState getServiceState() {
        return state;
    }

    /**
     * A successful transition clears the last error so the message reflects only the current
     * state.
     */
    private void nextServiceState() {
        state = state.nextState();
        lastException = null;
    }

    /**
     * An IllegalStateException is kept itself, others by their cause, because the other callers
     * pass an exception that wraps the real failure.
     */
    private void nextServiceState(Exception pException) {
        state = state.nextState(pException);
        lastException = pException instanceof IllegalStateException ? pException : pException
                .getCause();
    }

    public final boolean isServiceRunning() {
        return getServiceState() == NurseryServiceState.RUNNING;
    }

    public final boolean isServiceFailed() {
        return getServiceState() == NurseryServiceState.FAILED;
    }

    public final boolean isServiceIdle() {
        return getServiceState() == NurseryServiceState.IDLE;
    }

    public final boolean isServiceShutdownFailed() {
        return getServiceState() == NurseryServiceState.SHUTDOWN_FAILED;
    }

    public final boolean isServiceStopped() {
        return getServiceState() == NurseryServiceState.STOPPED;
    }

    // ============================================================
    // Service implementation part
    // ============================================================

    protected NurseryServiceState state = NurseryServiceState.CONSTRUCTED;

    /**
     * Gets the last known service message, reporting the state and
     * state change.
     *
     * @return
     *      the last known service message.
     */
    public final String getServiceMessage() {
        return getServiceState().getDescription()
                + (lastException == null ? "" : (": " + lastException));
    }

    /**
     * Starts the service by running the supplied start command, if the
     * service is enabled.
     * @param pCommand
     *     the service start command.
     * @throws Exception
     *     if the service fails to start.
     */
    protected final synchronized void start(StartCommand pCommand) throws Exception {
        // Runs before the enabled check, so an illegal start is rejected even for a disabled
        // service.
        assertStartable();

        if (isServiceEnabled()) {
            // Moves into the starting state before the command runs; re-entrant start or stop
            // calls detect that state and are refused.
            nextServiceState();

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Starting the '" + this.getClass().getName() + "' service");
            }
            try {
                pCommand.start();
                nextServiceState();
                if (mLogger.isInfoEnabled()) {
                    mLogger.info("'" + this.getClass().getName() + "' successfully started");
                }
            }
            catch (IllegalInvocationException pCaught) {
                logFatalDoNextStepAndThrow(pCaught);
            }
            catch (IllegalStateException pCaught) {
                mLogger.info("The '" + this.getClass().getName() + "' service can not be started at this time", pCaught);
                nextServiceState(pCaught);
            }
            catch (IllegalArgumentException pCaught) {
                logErrorDoNextStepAndThrow(new IllegalArgumentException("The configuration of the '" + this.getClass().getName() + "' service is invalid", pCaught));
            }
            catch (Throwable pCaught) {
                logErrorDoNextStepAndThrow(new Exception("Not able to start the '" + this.getClass().getName() + "' service", pCaught));
            }
        }
        else {
            if (mLogger.isInfoEnabled()) {
                mLogger.info("The '" + this.getClass().getName() + "' service is not enabled on this server, will not be started");
            }
        }
    }

    /**
     * Stops the service.
     * @param pCommand
     *     the service stop command.
     * @throws Exception
     *     if the service fails to stop.
     */
    protected final synchronized void stop(StopCommand pCommand) throws Exception {
        assertStopable();

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Stoping the '" + this.getClass().getName() + "' service");
        }
        try {
            // An idle service is stopped with its recorded IllegalStateException; this cast fails
            // if the last error was another type.
            if (isServiceIdle()) {
                nextServiceState((IllegalStateException)lastException);
                pCommand.stopIdle();
            }
            else {
                nextServiceState();
                pCommand.stop();
            }
            nextServiceState();
            if (mLogger.isInfoEnabled()) {
                mLogger.info("'" + this.getClass().getName() + "' successfully stopped");
            }
        }
        catch (IllegalInvocationException pCaught) {
            logFatalDoNextStepAndThrow(pCaught);
        }
        catch (IllegalStateException pCaught) {
            logErrorDoNextStepAndThrow(new IllegalStateException("The '" + this.getClass().getName() + "' service can not be stopped at this time", pCaught));
        }
        catch (Throwable pCaught) {
            logErrorDoNextStepAndThrow(new Exception("Not able to stop the '" + this.getClass().getName() + "' service", pCaught));
        }
    }

    /**
     * The state changes before the throw, so the service never stays in a transitional state after
     * a failure.
     */
    void logErrorDoNextStepAndThrow(final Exception pException) throws Exception {
        mLogger.error(pException.getMessage(), pException.getCause());
        nextServiceState(pException);
        throw pException;
    }

    void logFatalDoNextStepAndThrow(Exception pCaught) throws Exception {
        mLogger.fatal(pCaught.getMessage(), pCaught);
        nextServiceState(pCaught);
        throw pCaught;
    }

    // ============================================================
    // Assert methods
    // ============================================================

    /**
     * Asserts that the service can start, given its internal state.
     * @throws IllegalStateException if the service can not be started.
     */
    private void assertStartable() {
        // a service that is already running can't be started
        if (isServiceRunning()) {
            throw new IllegalStateException("The '" + this.getClass().getName() + "' service is running, can't start it twice");
        }

        // a service that is in the process of starting can not be started (again)
        if (getServiceState() == NurseryServiceState.STARTING) {
            throw new IllegalInvocationException("The service '"+this.getClass().getName()+
                    "' contains an error, please contact the supplier of this service. "+
                    "Additional information: 'doStartService' was invoked from 'startService', which creates a loop!");
        }

        // a service that is in the process of stopping can not be started,
        if (getServiceState() == NurseryServiceState.STOPPING) {
            throw new IllegalInvocationException("The service '"+this.getClass().getName()+
                    "' contains an error, please contact the supplier of this service. "+
                    "Additional information: 'doStartService' was invoked from 'stopService'.");
        }

        // a service that had a failure in stopping must be properly stopped before it can be started
        if (isServiceShutdownFailed()) {
            throw new IllegalStateException("The '" + this.getClass().getName() + "' failed in shutdown, and can not be started before it has been properly stopped");
        }
    }

    /**
     * Asserts that the service is stopable, given its internal state.
     * @throws IllegalStateException if the service is not stopable.
     */
    private void assertStopable() {
        // a service that is not running can not be stopped
        if (!isServiceRunning()) {
            // Idle and failed-shutdown services may be stopped even though not running; the latter
            // is how a service leaves that state.
            if (NurseryServiceState.IDLE == getServiceState()) {
                return; // idle services can be stopped
            }
            else if (NurseryServiceState.STOPPING == getServiceState()) {
                throw new IllegalInvocationException("The service '"+this.getClass().getName()+
                        "' contains an error, please contact the supplier of this service. "+
                        "Additional information: 'doStopService' was invoked from 'stopService', which creates a loop!");
            }
            else if (getServiceState() == NurseryServiceState.STARTING) {
                throw new IllegalInvocationException("The service '"+this.getClass().getName()+
                        "' contains an error, please contact the supplier of this service. "+
                        "Additional information: 'doStopService' was invoked from 'startService'.");
            }
            else if (NurseryServiceState.SHUTDOWN_FAILED== getServiceState()) {
                return; // continue with a full shutdown
            }
            throw new IllegalStateException("The '" + this.getClass().getName() + "' service is not running, can't stop it");
        }
    }

    /**
     * Asserts that the service is running.
     * @throws IllegalStateException if the service is not running.
     */
    protected final void assertServiceRunning() {
        if (!isServiceRunning()) {
            throw new IllegalStateException("The '"+this.getClass().getName()+"' service is not running: '"+getServiceMessage()+"'");
        }
    }

    // ============================================================
    // Validation methods
    // ============================================================

    /**
     * Asserts that the supplied value is not <code>null</code>.
     *
     * @param pPropertyValue
     *            the value to assert not <code>null</code>.
     * @param pPropertyName
     *            the property name to display in the illegal argument message.
     * @throws IllegalArgumentException
     *             if the supplied property value is <code>null</code>.
     */
    protected void validateNotNull(Object pPropertyValue, String pPropertyName) {
        Validate.notNull(pPropertyValue,
                              pPropertyName + " is not set, will not start the '"
                                      + this.getClass().getName() + "' service!");
    }

    /**
     * Asserts that the supplied boolean, typically a conjunction of
     * tests for service validity, is true.
     *
     * @param pExpression
     *            the boolean to check.
     * @param pMessage
     *            the message to show when the boolean is false.
     * @throws IllegalArgumentException
     *             If the supplied boolean is false.
     */
    protected void validateIsTrue(boolean pExpression, String pMessage) {
        Validate.isTrue(pExpression,
                             pMessage + ", will not start the '" + this.getClass().getName()
                                     + "' service!");
    }
}
