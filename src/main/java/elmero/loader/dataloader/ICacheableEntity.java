/*
 * Has one method, whose result decides both whether a response is cached and under which name.
 */
package elmero.loader.dataloader;

/**
 * Implemented by a request entity whose response may be cached. The response is cached under
 * "url#key", so requests to the same URL with different keys get separate cache entries; an
 * empty key means the response is not cached.
 */
public interface ICacheableEntity {
	String getCacheKey();
}
