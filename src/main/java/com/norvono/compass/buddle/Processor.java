/*
 * Jobs wait in a FIFO queue that receive fills and worker threads drain. Each worker takes one
 * parameter map, waiting while the queue is empty, and finds the class named by
 * THREAD_PROCESS_CLASS through Pitcher's crossover. It creates that class with its public
 * no-argument constructor and calls its public process(Map) method. A worker then ends, decrements
 * threadNumber under the class lock, and starts a successor if the count is below POOL_SIZE, which
 * defaults to 200 when it cannot be read.
 */
package com.norvono.compass.buddle;

import com.norvono.dirigible.gear.file.DailyLogger;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.loader.Pitcher;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

/**
 * Assign a job.
 * 
 * 
 */
public class Processor implements Runnable {

	/**
	 * This counts live workers. Each worker decrements it on exit and increments it when it starts
	 * a successor, under the class's lock.
	 */
	public static int threadNumber = 0;

	/**
	 * The queue is also the monitor for wait and notifyAll; receive appends to the end and run
	 * removes index 0.
	 */
	private static Vector<Map<String, Object>> threadPool = new Vector<Map<String, Object>>();

	/**
	 * Receive the information to be handled.
	 * 
	 * @param parameters - Map<String, Object>, the map, the map of receiving.
	 * return void
	 */
	public static void receive(Map<String, Object> parameters) {
		synchronized (threadPool) {
			threadPool.add(threadPool.size(), parameters);
			// notifyAll wakes every waiting worker; those that find the queue empty again go back
			// to waiting in the while loop.
			threadPool.notifyAll();
		}
	}

	/**
	 * Complete the job.
	 * 
	 * @return void, no return.
	 */
	public void run() {
		Map<String, Object> parameters = null;
		synchronized (threadPool) {
			while (threadPool.isEmpty()) {
				try {
					// An interrupt is logged, and the worker goes back to waiting.
					threadPool.wait();
				} catch (Exception e) {
					DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e);
				}
			}
			parameters = threadPool.remove(0);
		}
		if (parameters != null && parameters.size() > 0) {
			try {
				// When no class is found, nothing is invoked, but the finally block still replaces
				// this worker.
				Class callerClass = Pitcher.getCrossover().getClass(String.valueOf(parameters.get("THREAD_PROCESS_CLASS")));
				if (callerClass != null) {
					Constructor constructor = callerClass.getConstructor();
					Method method = callerClass.getMethod("process", Map.class);
					// Each job gets a new instance; an exception thrown inside process is wrapped
					// by reflection and logged with CODE and the class name.
					method.invoke(constructor.newInstance(), parameters);
				}
			} catch (Exception e) {
				DailyLogger.logException(new File(Environment.getApplicationHome()), DataBase.APPLICATION_NAME, e, parameters.get("CODE") + ", " + parameters.get("THREAD_PROCESS_CLASS"));
			} finally {
				// The count drops before the pool-size check so that this ending worker is not
				// counted; for example, with a pool size of 200, a count of 200 falls to 199 and a
				// successor brings it back to 200.
				synchronized (Processor.class) { threadNumber--; }
				try {
					finalize();
					DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, new StringBuilder("Processor run's finalize [").append(parameters.get("CODE")).append("]: ").append(threadPool.size()).append(", ").append(parameters.get("THREAD_PROCESS_CLASS")).append(", threadNumber->").append(threadNumber).toString());
				} catch (Throwable e) {
					DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL, new StringBuilder("Processor run's finalize [").append(parameters.get("CODE")).append("]: ").append(e.getMessage()).toString());
				}
				int poolSize = 0;
				try {
					// The size is read again at each exit, so a changed setting applies to the
					// next successor.
					poolSize = Parameter.getIntItem("systematism", "conf", "parameter.properties", "POOL_SIZE");
				} catch (Exception e) {
					poolSize = 200;
				}
				// Start a successor worker while below the pool size.
				synchronized (Processor.class) {
					if (threadNumber < poolSize) {
						Thread process = new Thread(new Processor());
						process.start();
						threadNumber++;
					}
				}
			}
		} else {
			try {
				DailyLogger.log(DailyLogger.TYPE_WARN_LEVEL, new StringBuffer("处理标识：").append("参数为空。").toString());
			} catch (Exception e) {

			} finally {
				// A null or empty map follows the same exit steps as a job: decrement the count,
				// then start a successor while below the pool size.
				synchronized (Processor.class) { threadNumber--; }
				try {
					finalize();
					DailyLogger.log(DailyLogger.TYPE_DEBUG_LEVEL, "Processor run's finalize [parameters]: is null.");
				} catch (Throwable e) {
					DailyLogger.log(DailyLogger.TYPE_ERROR_LEVEL, new StringBuilder("Processor run's finalize []: ").append(e.getMessage()).toString());
				}
				int poolSize = 0;
				try {
					poolSize = Parameter.getIntItem("systematism", "conf", "parameter.properties", "POOL_SIZE");
				} catch (Exception e) {
					poolSize = 200;
				}
				synchronized (Processor.class) {
					if (threadNumber < poolSize) {
						Thread process = new Thread(new Processor());
						process.start();
						threadNumber++;
					}
				}
			}
		}
	}

}
