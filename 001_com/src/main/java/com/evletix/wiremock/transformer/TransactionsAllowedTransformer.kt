/*
 * Fills placeholders in a stub's body file from two request headers and serves the result as an
 * inline body. Each of nine {…} placeholders becomes Default, NotAllowed or NotVisible.
 * processBody walks the placeholders in a fixed order. For each one, replacePatternIfHeaderFound
 * sets NotAllowed when the x-sbg-token header contains that placeholder's keyword. The Prepaid
 * placeholder is decided by the x-sbg-territory header first.
 */
package com.evletix.wiremock.transformer

import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder
import com.github.tomakehurst.wiremock.common.FileSource
import com.github.tomakehurst.wiremock.extension.ResponseTransformer
import com.github.tomakehurst.wiremock.http.Request
import com.github.tomakehurst.wiremock.http.ResponseDefinition

class TransactionsAllowedTransformer : ResponseTransformer() {

    private companion object {

        private const val HEADER_TOKEN = "x-sbg-token"
        private const val HEADER_TERRITORY = "x-sbg-territory"

        private const val TERRITORY_OFFSHORE = "SBOG"

        /**
         * Keywords are matched as case-sensitive substrings of the token. A token of TransferTo
         * therefore contains both Transfer and TransferTo, and disables both placeholders.
         */
        private const val PAYMENT_HEADER = "Pay"
        private const val CDI_HEADER = "Cdi"
        private const val CROSS_BORDER_HEADER = "Cross"
        private const val TRANSFER_HEADER = "Transfer"
        private const val TRANSFER_FROM_HEADER = "TransFrom"
        private const val TRANSFER_TO_HEADER = "TransferTo"
        private const val PREPAID_HEADER = "Prepaid"
        private const val INSTANT_MONEY_HEADER = "Instant"
        private const val LOTTO_HEADER = "Lotto"

        private const val PAYMENT_PATTERN = "{Payment}"
        private const val CDI_PATTERN = "{PaymentCDI}"
        private const val CROSS_BORDER_PATTERN = "{PaymentCrossBorder}"
        private const val TRANSFER_PATTERN = "{Transfer}"
        private const val TRANSFER_FROM_PATTERN = "{TransferFrom}"
        private const val TRANSFER_TO_PATTERN = "{TransferTo}"
        private const val PREPAID_PATTERN = "{Prepaid}"
        private const val INSTANT_MONEY_PATTERN = "{InstantMoney}"
        private const val LOTTO_PATTERN = "{Lotto}"

        private const val DISPLAY_TYPE_DEFAULT = "Default"
        private const val DISPLAY_TYPE_NOT_ALLOWED = "NotAllowed"
        private const val DISPLAY_TYPE_NOT_VISIBLE = "NotVisible"
    }

    override fun transform(request: Request?, responseDefinition: ResponseDefinition?, files: FileSource?): ResponseDefinition {
        // processBody takes non-null strings, so both headers must be present on the request.
        val headerToken = request!!.getHeader(HEADER_TOKEN)
        val headerTerritory = request.getHeader(HEADER_TERRITORY)

        val bodyJson = files!!.getBinaryFileNamed(responseDefinition!!.bodyFileName).readContents()

        val body = String(bodyJson)

        // withBodyFile(null) drops the file reference, so the response carries only the
        // transformed inline body.
        return ResponseDefinitionBuilder.like(responseDefinition)
            .but()
            .withBody(processBody(headerToken, headerTerritory, body))
            .withBodyFile(null).build()
    }

    private fun processBody(headerToken: String, headerTerritory: String, body: String): String {
        var processedBody = body

        processedBody = replacePatternIfHeaderFound(headerToken, PAYMENT_HEADER, PAYMENT_PATTERN, processedBody)
        processedBody = replacePatternIfHeaderFound(headerToken, CDI_HEADER, CDI_PATTERN, processedBody)
        processedBody = replacePatternIfHeaderFound(headerToken, CROSS_BORDER_HEADER, CROSS_BORDER_PATTERN, processedBody)
        processedBody = replacePatternIfHeaderFound(headerToken, TRANSFER_HEADER, TRANSFER_PATTERN, processedBody)
        processedBody = replacePatternIfHeaderFound(headerToken, TRANSFER_FROM_HEADER, TRANSFER_FROM_PATTERN, processedBody)
        processedBody = replacePatternIfHeaderFound(headerToken, TRANSFER_TO_HEADER, TRANSFER_TO_PATTERN, processedBody)
        processedBody = replacePatternIfHeaderFound(headerToken, INSTANT_MONEY_HEADER, INSTANT_MONEY_PATTERN, processedBody)
        processedBody = replacePatternIfHeaderFound(headerToken, LOTTO_HEADER, LOTTO_PATTERN, processedBody)

        // An offshore territory hides Prepaid whatever the token holds. Any other territory,
        // including SBOG in a different case, falls back to the keyword check.
        processedBody = if (headerTerritory == TERRITORY_OFFSHORE) {
            processedBody.replace(PREPAID_PATTERN, DISPLAY_TYPE_NOT_VISIBLE, false)
        } else {
            replacePatternIfHeaderFound(headerToken, PREPAID_HEADER, PREPAID_PATTERN, processedBody)
        }

        return processedBody
    }

    /**
     * Every occurrence of the placeholder gets the same value. For token PayLotto, {Payment}
     * becomes NotAllowed, while {PaymentCDI} becomes Default because the keyword Cdi is absent.
     */
    private fun replacePatternIfHeaderFound(header: String, headerToFind: String, patternToReplace: String, body: String): String {

        val processedBody = body
        var displayType = DISPLAY_TYPE_DEFAULT

        if (header.contains(headerToFind)) {
            displayType = DISPLAY_TYPE_NOT_ALLOWED
        }

        // A body without this placeholder comes back unchanged, so a stub can use any subset of
        // the nine placeholders.
        return processedBody.replace(patternToReplace, displayType, false)
    }

    override fun name(): String {
        return "transactions-allowed-transformer"
    }

    /**
     * Returning false means the transformer runs only on stubs that name it among their
     * transformers.
     */
    override fun applyGlobally(): Boolean {
        return false
    }
}
