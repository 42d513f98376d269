/*
 * Rewrites a stub response when the posted password starts with a fixed prefix, adding an
 * x-sbg-token header made of a known-error token plus the rest of the password; any other password
 * leaves the stub untouched.
 */
package com.evletix.wiremock.transformer

import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder
import com.github.tomakehurst.wiremock.common.FileSource
import com.github.tomakehurst.wiremock.extension.ResponseTransformer
import com.github.tomakehurst.wiremock.http.Request
import com.github.tomakehurst.wiremock.http.ResponseDefinition
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

class AuthenticateTransactionsAllowedTransformer : ResponseTransformer() {

    private val DIGITAL_ID_OBJECT = "digitalId"
    private val HEADER_X_SBG_TOKEN = "x-sbg-token"
    private val PASSWORD_FIELD = "password"

    private val KNOWN_ERROR_PASSWORD_ROOT = "GATDisable1"

    override fun transform(request: Request,
                           responseDefinition: ResponseDefinition,
                           fileSource: FileSource): ResponseDefinition {

        val jsonParser = JsonParser()

        val requestBody = request.bodyAsString

        // The body must be a JSON object holding a digitalId object with a password primitive, and
        // this chain has no fallback, so any other shape throws instead of passing the stub
        // through.
        val rootJsonElement: JsonElement = jsonParser.parse(requestBody)
        val digitalIdJsonElement: JsonElement = rootJsonElement.asJsonObject.get(DIGITAL_ID_OBJECT)
        val passwordField: JsonPrimitive = digitalIdJsonElement.asJsonObject.getAsJsonPrimitive(PASSWORD_FIELD)
        val passwordFieldValue: String = passwordField.asString

        return if (passwordFieldValue.startsWith(KNOWN_ERROR_PASSWORD_ROOT)) {

            // The replace call removes every occurrence of the prefix, not just the leading one:
            // for GATDisable1X the tail is X, so the header becomes the known-error token followed
            // by X.
            val passwordTail = passwordFieldValue.replace(KNOWN_ERROR_PASSWORD_ROOT, "")

            ResponseDefinitionBuilder.like(responseDefinition)
                    .but()
                    .withHeader(HEADER_X_SBG_TOKEN, String.format("%s%s", SharedConstants.TOKEN_AVAILABLE_TRANSACTIONS_KNOWN_ERROR, passwordTail))
                    .build()
        } else responseDefinition
    }

    override fun name(): String {
        return "authenticate-transactions-allowed-transformer"
    }

    override fun applyGlobally(): Boolean {
        return false
    }
}
