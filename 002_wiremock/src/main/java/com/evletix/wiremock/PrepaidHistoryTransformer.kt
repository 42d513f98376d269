/*
 * WireMock response transformer that reads a stub's body file as UTF-8 text, replaces each
 * "{TransactionDate}" placeholder with a date counted back from today, and serves the result as an
 * inline body. Dates are computed on every request, so served dates follow the current day.
 */
package com.evletix.wiremock

import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder
import com.github.tomakehurst.wiremock.common.FileSource
import com.github.tomakehurst.wiremock.extension.ResponseTransformer
import com.github.tomakehurst.wiremock.http.Request
import com.github.tomakehurst.wiremock.http.ResponseDefinition
import java.text.SimpleDateFormat
import java.util.Calendar

class PrepaidHistoryTransformer : ResponseTransformer() {

    private val PATTERN_DATE = "{TransactionDate}"
    private val DATE_FORMAT = "yyyy-MM-dd"

    override fun name() = "prepaid-history-transformer"
    /**
     * Runs only on stubs that name this transformer.
     */
    override fun applyGlobally(): Boolean = false

    override fun transform(request: Request?, responseDefinition: ResponseDefinition?, files: FileSource?): ResponseDefinition {
        // Both arguments are asserted non-null, so a null one throws NullPointerException.
        val responseBody = files!!.getBinaryFileNamed(responseDefinition!!.bodyFileName).readContents().toString(Charsets.UTF_8)

        return ResponseDefinitionBuilder.like(responseDefinition)
                .but().withBody(replaceBodyDates(responseBody)).withBodyFile(null)
                .build()
    }

    // Each placeholder occurrence gets a date two days earlier than the previous one, starting with today.
    private fun replaceBodyDates(body: String): String {
        var occurrenceOffset = 0
        var updatedBody: String = body

        var index: Int = updatedBody.indexOf(PATTERN_DATE)
        while (index != -1) {
            updatedBody = updatedBody.replaceFirst(PATTERN_DATE, getOffsetFormattedDate(occurrenceOffset))
            // With three placeholders they become today, today minus 2 and today minus 4 days.
            occurrenceOffset += 2
            index = updatedBody.indexOf(PATTERN_DATE)
        }

        return updatedBody
    }

    private fun getOffsetFormattedDate(offset: Int) = Calendar.getInstance().apply {
        // Calendar carries month and year boundaries when stepping back.
        add(Calendar.DATE, -offset)
    }.format()

    private fun Calendar.format() = SimpleDateFormat(DATE_FORMAT).format(this.time)

}
