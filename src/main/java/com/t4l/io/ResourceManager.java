package com.t4l.io;

/**
 * Collects the resources of a saved document or a published site, each under a name, and
 * writes them when the document is written.
 */
public interface ResourceManager {
	/**
	 * Adds a resource under the given name, keeping an existing resource of that name.
	 *
	 * @return the name the resource is stored under
	 */
	public String addResource(String name, ResourceWriter writer);

	/**
	 * Adds a resource under a name no other resource has: the given name, or one made from
	 * it. A resource with the same bytes as one added before may be given that one's name.
	 *
	 * @return the name the resource is stored under
	 */
	public String addUniqueResource(String name, ResourceWriter writer);
}
