package com.evletix.wiremock.transformer

import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder
import com.github.tomakehurst.wiremock.common.FileSource
import com.github.tomakehurst.wiremock.extension.ResponseTransformer
import com.github.tomakehurst.wiremock.http.Request
import com.github.tomakehurst.wiremock.http.ResponseDefinition

import java.text.SimpleDateFormat
import java.util.Calendar

class PrepaidHistoryTransformer: ResponseTransformer() {

    private val PATTERN_DATE = "{TransactionDate}"
    private val DATE_FORMAT = "yyyy-MM-dd"

    override fun name(): String {
        return "prepaid-history-transformer"
    }

    override fun applyGlobally(): Boolean {
        return false
    }

    override fun transform(request: Request?, responseDefinition: ResponseDefinition?, files: FileSource?): ResponseDefinition {

        // The stub must define a body file, which supplies the template text.
        val bodyJson = files!!.getBinaryFileNamed(responseDefinition!!.bodyFileName).readContents()

        val body = String(bodyJson)

        // Clearing the body file makes the returned definition serve the substituted inline body
        // instead of the raw file.
        return ResponseDefinitionBuilder.like(responseDefinition)
                .but()
                .withBody(replaceBodyDates(body))
                .withBodyFile(null)
                .build()
    }

    /**
     * Replaces dates in incoming body.
     *
     * We pass incoming body that contains the pattern "{TransactionDate}",
     * for every ocurrence of this pattern, starts with today's date and goes
     * back 2 days for every subsequent date ocurrence.
     *
     * Cases:
     *
     * :{TransactionDate} => today's date
     * {TransactionDate}, {TransactionDate} => today's minus 0 days, today's date minus 2 days.
     *
     */
    private fun replaceBodyDates(body: String): String {

        var result: String = body
        var offsetDays: Int = 0
        var indexOfPattern: Int = result.indexOf(PATTERN_DATE)

        // The loop ends because an inserted date never contains the placeholder. Three
        // placeholders become today, today minus 2 days and today minus 4 days, in order of
        // appearance.
        while (indexOfPattern != -1) {

            result = result.replaceFirst(PATTERN_DATE, getOffsetFormattedDate(offsetDays), false)

            offsetDays += 2
            indexOfPattern = result.indexOf(PATTERN_DATE)
        }

        return result
    }

    private fun getOffsetFormattedDate(offset: Int): String {
        // The date comes from the JVM default time zone, so "today" follows the host clock.
        val todayCalendar: Calendar = Calendar.getInstance()
        todayCalendar.add(Calendar.DATE, -offset)
        return todayCalendar.format()
    }

    private fun Calendar.format(): String {
        return SimpleDateFormat(DATE_FORMAT).format(this.time)
    }
}
