package caltarex;

import com.jamonapi.Monitor;

/**
 * Internal class taking advantage of the Monitor class
 */
public class CaltaRex {
	
	/**
	 * Underlying monitor object (Jamon based)
	 */
	private final Monitor monitor;
	

	/**
	 * Create a new Jamon based monitor
	 * 
	 * @param monitor underlying monitor
	 */
	public CaltaRex(Monitor monitor) {
		this.monitor = monitor;
	}
	

	/**
	 * Stop the monitor
	 */
	public void stop() {
		// Ends this timing so Jamon records the elapsed time under its label.
		monitor.stop();
	}
	
}
