package ch.dunes.scripting.server.script;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.VSOPathConstants;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.management.ManagementService;

import org.apache.commons.codec.digest.DigestUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * Small wrapper around the cache of compiled scripts.
 */
public class ScriptCache {


	private Cache cache;
	


	public ScriptCache() {
		CacheManager cacheManager;
		try {
			// Loads the cache from the server configuration directory; on any failure the bundled
			// default configuration is used instead.
			cacheManager = CacheManager
					.newInstance(VSOPathConstants.getAppServerPath() + "/conf/caches/scriptlauncher-cache.xml");
			cache = cacheManager.getCache("compiledScripts");
		} catch (Exception e) {
			IgnoredException.ignore(e);
			/*
			 * Fall back to the default configuration when the cache configuration cannot be found
			 */
			cacheManager = CacheManager.newInstance(
					getClass().getClassLoader().getResourceAsStream("ch/dunes/workflow/engine/scriptlauncher-default-cache.xml"));
			cache = cacheManager.getCache("compiledScripts");
		}

		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		// Exposes the cache manager, caches, configuration and statistics as MBeans on the
		// platform server.
		ManagementService.registerMBeans(cacheManager, mBeanServer, true, true, true, true);
	}

	/**
	 * Compiles the script, or returns the cached compiled script.
	 */
	public Script compile(final Context ctx, final String code, final Scriptable root, final String information,
			final int lineNumber) {
		// Key covers code, source name and start line, so identical code from another source or
		// line is compiled separately; an MD5 clash would return another script.
		final String key = computeKey(code + information + lineNumber);
		final Element ele = cache.get(key);
		final Script res;

		// Two threads missing at once both compile; the later put wins, which is harmless as both
		// results are equivalent.
		if (ele == null) {
			res = doCompile(ctx, code, information, lineNumber);
			final Element element = new Element(key, res);
			cache.put(element);
		} else {
			res = (Script) ele.getObjectValue();
		}

		return res;
	}

	/**
	 * Computes the cache key as an MD5 hash of the given text.
	 */
	private String computeKey(final String code) {
		return DigestUtils.md5Hex(code);
	}

	private Script doCompile(final Context ctx, final String code, final String information, final int lineNumber) {
		// No security domain is passed to the compiler.
		return ctx.compileString(code, information, lineNumber, null);
	}
}
