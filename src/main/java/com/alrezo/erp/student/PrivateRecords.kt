/*
 * Defines a store that maps string keys to JSONObject records through put, get and clear. The
 * @Throws lists name keystore, certificate, cipher, padding and I/O failures, so Java callers must
 * catch them, while Kotlin callers are not forced to.
 */
package com.alrezo.erp.student

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException
import org.json.JSONObject

interface PrivateRecords {
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Stores value under key and may fail with any of the listed keystore, cipher or I/O
     * exceptions.
     */
    fun put(key: String, value: JSONObject)

    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class, JSONException::class
    )
    /**
     * The result is nullable, so callers must handle a missing record; unlike put, this method
     * also declares JSONException.
     */
    fun get(key: String): JSONObject?

    fun clear()
}
