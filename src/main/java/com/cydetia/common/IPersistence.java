package com.cydetia.common;

/**
 * Represents a simple and non-transactional persistence store that uses key-value pairs
 * as the basis for the storage medium. This will be used to implement the persistence
 * features of the server.
 * 
 * The intent of this interface is to give the app server a hook
 * where by they can provide a persistence mechansim that is most approriate to 
 * their container. In the simple case, this is probably a file. But in the 
 * case of a cluster, it could be something much more exotic.
 * 
 * Specifically, the server will use this for storing components that have
 * been installed in the server.
 */
public interface IPersistence
{
	/**
	 * Stores a key value pair in the persistence store. If the key exists, then the new
	 * value is used to replace the existing one.
	 * 
	 * @param key the key to use, may not be null or empty.
	 * @param value the value to store, may not be null or empty.
	 * @exception if the value cannot be stored
	 */
	public void store(String key, String value)
		throws PersistenceException;
	
	/**
	 * Removes the key and its corrsponding value from the store.
	 * @param key
	 * @exception if the value cannot be removed.
	 */
	public void remove(String key)
		throws PersistenceException;
	
	/**
	 * Gets all of the keys in the persistent store.
	 * @return the keys.
	 */
	public String[] keys();
	
	/**
	 * Clears the persistence store.
	 */
	public void clear();
	
	/**
	 * Reads the value from the persistence store.
	 * @param key the key whos value should be found.
	 * @return the value, or throws the exception if its not found.
	 * @exception if the key cannot be found.
	 */
	public String load(String key)
		throws PersistenceException;
}
