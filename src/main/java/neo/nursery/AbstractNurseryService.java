package neo.nursery;

/**
 * This is an abstract service which Nursery related services can
 * extend.
 * 
 * Subclasses implement {@link #startService()} and {@link #stopService()},
 * and optionally {@link #stopIdleService()}; these are run through the
 * start and stop commands of {@link GenericService}.
 */
public abstract class AbstractNurseryService 
		extends GenericService
		implements NurseryService {
	public static final String CLASS_VERSION = "$Change: " +
            "146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: jdoe $";

	protected AbstractNurseryService() {}

	/**
	 * Run only through the StartCommand given to GenericService.start, never directly.
	 */
	protected abstract void startService() throws IllegalStateException, IllegalArgumentException, Exception;

	@Override
	public final synchronized void doStartService() throws Exception {
		// Synchronized with doStopService so that start and stop do not interleave on one
		// instance.
		start(new StartCommand() {
				@Override
				public void start() throws IllegalStateException, IllegalArgumentException, Exception {
					AbstractNurseryService.this.startService();
				}
			});
	}

	/**
	 * Empty by default; subclasses override it only when idle stopping needs work.
	 */
	protected void stopIdleService() throws IllegalStateException, Exception {
	}

	protected abstract void stopService() throws IllegalStateException, Exception;

	@Override
	public final synchronized void doStopService() throws Exception {
		// Both callbacks are handed over; GenericService decides whether stopIdle or stop runs.
		stop(new StopCommand() {
				@Override
				public void stopIdle() throws IllegalStateException, Exception {
					AbstractNurseryService.this.stopIdleService();
				}
				@Override
				public void stop() throws IllegalStateException, Exception {
					AbstractNurseryService.this.stopService();
				}
			});
	}
}
