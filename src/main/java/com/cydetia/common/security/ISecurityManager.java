package com.cydetia.common.security;

import java.security.KeyStore;

/**
 * Security Manager for the server
 */
public interface ISecurityManager
{
	/**
	 * Getter method to retrieve the keystore associated with the app server
	 * 
	 * @return the keystore to use
	 */
	public KeyStore getKeyStore();

	/**
	 * Getter method to retrieve the Truststore associated with the app server
	 * 
	 * @return the truststore to use
	 */
	public KeyStore getTrustStore();
	
	/**
	 * Getter method to retrieve the keystore pass associated with the app server
	 * 
	 * @return the keystore password to use
	 */
	public String getKeyStorePass();

}
