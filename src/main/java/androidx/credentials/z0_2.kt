package androidx.credentials

import android.os.Bundle
import androidx.credentials.internal.FrameworkClassParsingException
import json.JsonValidator

/**
 * Public key credential option that keeps the request JSON in h and the optional client data hash
 * in i, and also writes both into its request bundles.
 */
class z0_2 : m_2 {

    @get:JvmName("g")
    val h: String

    @get:JvmName("f")
    val i: ByteArray?

    /**
     * Creates a public key credential option from [requestJson].
     *
     * @param requestJson the request in JSON form
     * @param clientDataHash an optional client data hash stored next to the request
     * @param allowedProviders the allowed providers handed to the base option
     *
     * @throws IllegalArgumentException If [requestJson] is empty or not valid JSON
     */
    @JvmOverloads
    constructor(
        requestJson: String,
        clientDataHash: ByteArray? = null,
        allowedProviders: Set<String> = setOf()
    ) : this(
        requestJson,
        clientDataHash,
        allowedProviders,
        b(requestJson, clientDataHash),
        b(requestJson, clientDataHash)
    )

    /**
     * Creates a public key credential option with explicit request and candidate query bundles.
     *
     * @param requestJson the request in JSON form
     * @param clientDataHash an optional client data hash stored next to the request
     * @param allowedProviders the allowed providers handed to the base option
     * @param data the request data bundle
     * @param candidateQueryData the candidate query data bundle
     *
     * @throws IllegalArgumentException If [requestJson] is empty or not valid JSON
     */
    private constructor(
        requestJson: String,
        clientDataHash: ByteArray?,
        allowedProviders: Set<String>,
        data: Bundle,
        candidateQueryData: Bundle,
    ) : super(
        "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL",
        data,
        candidateQueryData,
        false,
        true,
        allowedProviders
    ) {
        this.h = requestJson
        this.i = clientDataHash
        // The check runs only after super has received the bundles, so invalid JSON still throws
        // and no instance is returned.
        if (!JsonValidator.isValid(requestJson)) {
            throw IllegalArgumentException("requestJson must not be empty, and must be a valid " +
                    "JSON")
        }
    }

    companion object a_2 {
        /**
         * Restores an option from its request [data] bundle.
         *
         * @throws FrameworkClassParsingException If the bundle can't be parsed
         */
        @Throws(FrameworkClassParsingException::class)
        fun a(
            data: Bundle,
            allowedProviders: Set<String>,
            candidateQueryData: Bundle
        ): z0_2 {
            try {
                // A missing key yields null here; the !! below then throws, and the catch reports
                // it as a parsing failure.
                val requestJson = data.getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON")
                val clientDataHash = data.getByteArray(
                    "androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH"
                )
                return z0_2(
                    requestJson!!, clientDataHash, allowedProviders,
                    data, candidateQueryData
                )
            } catch (e: Exception) {
                // Every failure, including the IllegalArgumentException for invalid JSON, becomes
                // this one exception and loses its cause.
                throw FrameworkClassParsingException()
            }
        }

        /**
         * Converts the request inputs to a bundle.
         */
        fun b(
            requestJson: String,
            clientDataHash: ByteArray?
        ): Bundle {
            // The public constructor calls this twice, so the data and candidate query bundles are
            // separate objects with identical keys.
            val bundle = Bundle()
            bundle.putString(
                "androidx.credentials.BUNDLE_KEY_SUBTYPE",
                "androidx.credentials.BUNDLE_VALUE_SUBTYPE_GET_PUBLIC_KEY_CREDENTIAL_OPTION"
            )
            bundle.putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", requestJson)
            // A null hash is still stored under its key, and reading it back gives null.
            bundle.putByteArray(
                "androidx.credentials.BUNDLE_KEY_CLIENT_DATA_HASH", clientDataHash
            )
            return bundle
        }
    }
}
