package ch.dunes.vso.sdk;

import com.vmware.o11n.service.metrics.MetricAccess;

import java.util.Hashtable;
import java.util.Map;

/**
 * Finder declared for a type that covers more types, given by the plug-in at run time: it accepts
 * its own type "T" and every "T:Sub", each of which gets its own {@link SDKDynamicTypeFinder}.
 */
public class SDKDynamicTypesFinder extends SDKFinder {

	/**
	 * The finder of each sub type asked for, made on first use and kept, by full type ("T:Sub").
	 */
	private final Map<String, SDKDynamicTypeFinder> typeFinders = new Hashtable<String, SDKDynamicTypeFinder>();

	private MetricAccess metricAccess;

	public SDKDynamicTypesFinder(SDKModuleDescription module, String type, SDKDatasource datasource) {
		super(module, type, datasource);
	}

	@Override
	public void setMetricAccess(MetricAccess metricAccess) {
		super.setMetricAccess(metricAccess);
		this.metricAccess = metricAccess;
	}

	/**
	 * Ignores case, like the plain finder: "T", "t:Sub" and "T:Sub" are accepted for "T".
	 */
	@Override
	public boolean acceptsType(String type) {
		String prefix = getType() + ":";
		return super.acceptsType(type)
				|| (type.length() > prefix.length() && type.regionMatches(true, 0, prefix, 0, prefix.length()));
	}

	/**
	 * @return this finder for its own type, else the finder of the sub type
	 */
	@Override
	public SDKFinder getByType(String type) {
		if (super.acceptsType(type)) {
			return this;
		}
		synchronized (typeFinders) {
			SDKDynamicTypeFinder finder = typeFinders.get(type);
			if (finder == null) {
				finder = new SDKDynamicTypeFinder(this, getModule(), type);
				finder.setMetricAccess(metricAccess);
				typeFinders.put(type, finder);
			}
			return finder;
		}
	}
}
