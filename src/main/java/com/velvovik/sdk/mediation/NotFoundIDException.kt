/*
 * Exception whose message names the key that lacked an ID.
 */
package com.velvovik.sdk.mediation

public class NotFoundIDException(key: String) : Exception("ID not found with key $key")
