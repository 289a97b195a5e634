package com.vmware.o11n.service.metrics;

import ch.dunes.model.workflow.WorkflowToken;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

/**
 * The server's metrics: timers for plug-in finders and scripting attribute access, and the time
 * workflow executions take.
 */
public class MetricAccess {

	private final MetricRegistry registry = new MetricRegistry();

	private final WorkflowStatistics workflowStatistics = new WorkflowStatistics();

	public Timer timeFinder(String finderName) {
		return registry.timer(MetricRegistry.name("finder", finderName));
	}

	public Timer timeFindRelation(String finderName, String relationName) {
		return registry.timer(MetricRegistry.name("finder", finderName, relationName));
	}

	public Timer timeAttributeAccess(String className, String attributeName) {
		return registry.timer(MetricRegistry.name("scripting", className, attributeName));
	}

	public WorkflowStatistics workflowStatistics() {
		return workflowStatistics;
	}

	/**
	 * Measures each workflow execution between start and end of its tracking: the elapsed time and
	 * the CPU time of the executing thread, recorded per workflow id.
	 */
	public class WorkflowStatistics {

		private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

		/**
		 * Start times per token id: { wall clock, thread CPU time }, both in nanoseconds.
		 */
		private final Map<String, long[]> started = new ConcurrentHashMap<String, long[]>();

		public void startResourceUsageTracking(WorkflowToken token, Thread thread) {
			if (token != null) {
				started.put(token.getId(), new long[] { System.nanoTime(), cpuTime(thread) });
			}
		}

		/**
		 * Does nothing for a token whose tracking was not started.
		 */
		public void endResourceUsageTracking(WorkflowToken token, Thread thread) {
			long[] start = token != null ? started.remove(token.getId()) : null;
			if (start != null) {
				registry.timer(MetricRegistry.name("workflow", token.getWorkflowId(), "duration"))
						.update(System.nanoTime() - start[0], TimeUnit.NANOSECONDS);
				if (start[1] >= 0) {
					registry.timer(MetricRegistry.name("workflow", token.getWorkflowId(), "cpu"))
							.update(cpuTime(thread) - start[1], TimeUnit.NANOSECONDS);
				}
			}
		}

		/**
		 * @return -1 when the JVM does not measure thread CPU time
		 */
		private long cpuTime(Thread thread) {
			return threads.isThreadCpuTimeSupported() ? threads.getThreadCpuTime(thread.getId()) : -1;
		}
	}
}
