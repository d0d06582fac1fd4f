package com.welvitro.ccollab.scm;

import com.google.common.base.Objects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.util.NumberUtils;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/**
 * Cache CheckAccess() calls to the SCM server
 */
class ScmAccessPermissionCache {
	/**
	 * A grant is cached per user, SCM config, depot path and client host, so a grant from one host
	 * never covers another.
	 */
	private static class Key {
		final int userId;
		final int scmConfigId;
		final String depotPath;
		final String host;

		Key(final ScmConfig config, final String depotPath, final User user, final InetAddress host) {
			this.userId = user.getId();
			this.scmConfigId = config.getId();
			this.depotPath = depotPath;
			// Kept as the address's string form, so equality and hashing compare that text.
			this.host = host.toString();
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj instanceof Key == false)
				return false;

			final Key k = (Key) obj;
			return this.userId == k.userId &&
					this.scmConfigId == k.scmConfigId &&
					this.depotPath.equals(k.depotPath) &&
					this.host.equals(k.host);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(this.userId, this.scmConfigId, this.depotPath, this.host);
		}
	}

	/** The object stored in the cache */
	private static Object HAS_ACCESS = new Object();

	/** The time in hours that an entry will be in the cache. */
	private static final int ENTRY_TTL;

	static {
		// TTL is in hours and defaults to 1; a negative value is clamped to 0, which disables
		// caching.
		int ttl = NumberUtils.parseInteger(System.getProperty("com.welvitro.scm.access.cache.ttl"), 1);
		if (ttl < 0)
			ttl = 0;
		ENTRY_TTL = ttl;
	}

	/** The cache of access token (I use an object value since the cache doesn't support null values). */
	private static Cache<Key, Object> CACHE;

	static {
		// With a TTL of 0 no cache is built, and both accessors return early on ENTRY_TTL == 0, so
		// the null CACHE is never touched.
		if (ENTRY_TTL > 0)
			CACHE = CacheBuilder.newBuilder()
					.expireAfterWrite(ENTRY_TTL, TimeUnit.HOURS)
					.maximumSize(1024)
					.build();
		else
			CACHE  = null;
	}


	/** Add an access permission to the cache.  This entry expires after ENTRY_TTL hours. */
	static void addAccessToken(final ScmConfig config, final String depotPath, final User user, final InetAddress host) {
		if (ENTRY_TTL == 0)
			return;

		final Key k = new Key(config, depotPath, user, host);
		CACHE.put(k, HAS_ACCESS);
	}

	/** Return true if the user has permission to view the server-side content */
	static boolean hasAccess(final ScmConfig config, final String depotPath, final User user, final InetAddress host) {
		if (ENTRY_TTL == 0)
			return false;

		final Key k = new Key(config, depotPath, user, host);
		final Object value = CACHE.getIfPresent(k);
		// Compared by identity with the sentinel; a miss, expiry or eviction gives false, which
		// only means there is no live cached grant.
		return value == HAS_ACCESS;
	}
}
