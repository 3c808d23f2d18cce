/*
 * Robolectric tests of campaigns. The first test checks that starting the SDK launches the
 * eligible campaign's presentation with only that campaign's id and that showing it records a
 * display. The second test checks isEligibleForCampaign against dates and caps, measured from one
 * fixed instant.
 */
package io.fenteno

import io.fenteno.ext.PLYPresentation
import io.fenteno.managers.PLYCampaignManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.ExposureUnit
import io.fenteno.models.ExposureWindow
import io.fenteno.models.FrequencyCap
import io.fenteno.models.FrequencyUnit
import io.fenteno.models.ImpressionCap
import io.fenteno.models.ImpressionUnit
import io.fenteno.models.PLYCampaign
import io.fenteno.storage.userData.PLYCampaignEntity
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.toDate
import io.fenteno.views.toISO8601
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CampaignTest {

    @Before
    fun setUp() {
        newProcess(clearFiles = true)
        startedActivities()
    }

    @Test
    fun eligibleCampaignOpensItsPresentationAtStart() {
        startSdk()
        lateinit var offer: android.content.Intent
        // Polls until some started activity carries a presentation with id "offer", and keeps that
        // intent to launch it below.
        waitUntil {
            startedActivities().firstOrNull { it.getParcelableExtra<PLYPresentation>("presentation")?.id == "offer" }
                ?.also { offer = it } != null
        }
        // The expired campaign of the same trigger is left out.
        assertEquals(listOf("cmp_welcome"), offer.getParcelableExtra<PLYPresentation>("presentation")!!.properties.campaignIds)

        Robolectric.buildActivity(PLYFlowActivity::class.java, offer).setup()
        idleMain()
        val campaign = PLYUserDataStorage.getCampaignEntity("cmp_welcome")!!
        assertEquals(1, campaign.displayCount)
        assertEquals(listOf("campaign_offer"), campaign.placements)
        assertEquals(PLYSessionManager.getNumberOfAppSessions(), campaign.lastSessionNumber)
    }

    @Test
    fun eligibilityRules() {
        startSdk()
        val now = "2026-06-01T12:00:00.000Z".toDate()
        // ago(60) is one minute before now; negative seconds give a future date, as for the start
        // date in the third check.
        fun ago(seconds: Long) = Date(now.time - seconds * 1000).toISO8601()
        fun eligible(campaign: PLYCampaign, entity: PLYCampaignEntity? = null): Boolean {
            PLYUserDataStorage.clearCampaigns()
            entity?.let { PLYUserDataStorage.setCampaignEntity(it) }
            return PLYCampaignManager.isEligibleForCampaign(campaign, now)
        }
        // Builds an entity for id "c" with the given display count, first and last display dates
        // and session number, by default one display a minute ago in this session.
        fun shown(count: Int = 1, first: String = ago(60), last: String = ago(60), session: Int = PLYSessionManager.getNumberOfAppSessions()) =
            PLYCampaignEntity("", "c", count, first, last, session)

        val open = PLYCampaign("c", startDate = ago(86_400))
        assertTrue(eligible(open))
        // A campaign without a start date is not eligible.
        assertFalse(eligible(PLYCampaign("c")))
        assertFalse(eligible(PLYCampaign("c", startDate = ago(-60))))
        assertFalse(eligible(PLYCampaign("c", startDate = ago(86_400), endDate = ago(1))))

        val capped = open.copy(impressionCap = ImpressionCap(ImpressionUnit.DISPLAYS, 3))
        assertTrue(eligible(capped, shown(count = 2)))
        // With a cap of 3 displays, 2 shown passes and 3 shown fails.
        assertFalse(eligible(capped, shown(count = 3)))

        val everyMinute = open.copy(frequencyCap = FrequencyCap(FrequencyUnit.SECONDS, 120))
        // With a 120-second cap, a campaign last shown 60 s ago fails and one shown 120 s ago
        // passes, so the boundary is inclusive.
        assertFalse(eligible(everyMinute, shown(last = ago(60))))
        assertTrue(eligible(everyMinute, shown(last = ago(120))))

        val everyOtherSession = open.copy(frequencyCap = FrequencyCap(FrequencyUnit.APP_SESSIONS, 1))
        // A cap of one app session rejects a display in the current session and accepts one from
        // the previous session.
        assertFalse(eligible(everyOtherSession, shown()))
        assertTrue(eligible(everyOtherSession, shown(session = PLYSessionManager.getNumberOfAppSessions() - 1)))

        val firstMonth = open.copy(exposureWindow = ExposureWindow(ExposureUnit.SECONDS, 2_592_000))
        assertTrue(eligible(firstMonth, shown(first = ago(86_400))))
        // The window is 2,592,000 seconds, or 30 days: a campaign first shown a day ago passes,
        // and one shown a second past the window fails.
        assertFalse(eligible(firstMonth, shown(first = ago(2_592_001))))
    }
}
