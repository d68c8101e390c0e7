package com.velrator.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/** 
 * Utility class responsible for calculating the message signature.
 */
public final class Signer
{
	/**
	 * Computes the signature based on provided parameters
	 */
	public static String computeSignature(String secretAppCode, String appOsVersion, String orderNumber, String testVal) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		String initialString = "";
		
		if (secretAppCode == null || orderNumber == null)
			throw new IllegalArgumentException("Error: Secret code, app version or order number missing");
			
		if (testVal == null) testVal = "1";
		
		if (appOsVersion == null)
		{
			initialString = secretAppCode + orderNumber + testVal;
		}
		else
		{
			initialString = secretAppCode + appOsVersion + orderNumber + testVal;
		}
		
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw Signer.<RuntimeException>sneakyThrow(e);
		}
		
		byte[] value = null;
		try
		{
			value = md.digest(initialString.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw Signer.<RuntimeException>sneakyThrow(e);
		}
		String digest = new String( Hex.encodeHex(value)); 

		// Prepend the digest prefix for version to compose the signature
		String sign = PROTOCOL_VERSION + digest;

		return sign;
	}

	/**
	 * Rethrows a checked exception unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Protocol version to be used
	 */
	private static final String PROTOCOL_VERSION = "v04";

}
