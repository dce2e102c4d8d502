package elmero.loader.dataloader;

import elmero.loader.db.CachedUrlItem;

/**
 * URL cache: maps a URL (or "url#key") to a local file that holds its response, until the entry
 * expires.
 */
public interface ICachedUrlManager {
	/**
	 * Returns the unexpired entry for url whose file still exists, or null. Expired entries and
	 * entries whose file is gone are removed.
	 */
	CachedUrlItem findUrl(String url);

	/**
	 * Like findUrl, but does not check that the entry's file exists.
	 */
	CachedUrlItem findUrlNotCheckExist(String url);

	/**
	 * Maps url to an existing file for the next cachetime milliseconds, replacing any older entry
	 * (whose file is deleted unless it is the same file).
	 */
	void updateCache(String url, String filename, long cachetime);

	/**
	 * Writes data (UTF-8) to a new file in the cache directory and maps url to it for the next
	 * cachetime milliseconds.
	 */
	void updateCache(String url, long cachetime, String data);

	/**
	 * Removes the entry for url and deletes its file.
	 */
	void delCache(String url);

	/**
	 * Removes every expired entry and deletes their files.
	 */
	void clearExpiredCache();
}
