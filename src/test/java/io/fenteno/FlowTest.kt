/*
 * Drives a multi-step flow from start to end under Robolectric. An open-presentation action starts
 * PLYFlowActivity, a tap on each step's clickable image moves the flow forward, and back presses
 * pop steps. Each step is read from the activity's single host fragment, whose child fragment
 * manager holds the steps. After each move the test checks PLYFlowManager's queue, session and
 * step fields. Each test begins with a fresh process and a started SDK, so the queue and the user
 * data counts start empty.
 */
package io.fenteno

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import io.fenteno.common.start
import io.fenteno.ext.ActionType
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationProperties
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.Flow
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.flows.fragments.PLYFlowBasicFragment
import io.fenteno.views.flows.fragments.PLYFlowDialogFragment
import io.fenteno.views.flows.fragments.PLYFlowModalFragment
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.Action
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.PLYTransitionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class FlowTest {
    /**
     * Flow id, current step id and version, in the order the cache calls below pass them.
     */
    private val intro = Flow("onboarding_flow", "step_1", "1")
    private lateinit var controller: ActivityController<PLYFlowActivity>

    @Before
    fun setUp() {
        newProcess(clearFiles = true)
        startSdk()
    }

    /**
     * Clears earlier intents first, so the single intent carrying flow_intro is the one this
     * action started. setup() takes the activity through create, start and resume, and then the
     * main looper is idled so the first step shows.
     */
    private fun openIntro(): PLYFlowActivity {
        startedActivities()
        onMain { Action(ActionType.open_presentation, presentationId = "flow_intro", transition = PLYTransition(PLYTransitionType.PUSH)).start() }
        val intent = startedActivities().single { it.getParcelableExtra<PLYPresentation>("presentation")?.id == "flow_intro" }
        controller = Robolectric.buildActivity(PLYFlowActivity::class.java, intent).setup()
        val activity = controller.get()
        idleMain()
        return activity
    }

    /**
     * The activity holds exactly one fragment, and the last fragment among its children is the
     * step on top.
     */
    private fun PLYFlowActivity.step(): Fragment =
        supportFragmentManager.fragments.single().childFragmentManager.fragments.last()

    /**
     * Fails unless the step shows exactly one clickable ImageView, which is the control whose
     * action moves the flow.
     */
    private fun PLYFlowActivity.tapStep() {
        step().view!!.descendants().filterIsInstance<ImageView>().single { it.hasOnClickListeners() }.performClick()
        idleMain()
    }

    private fun queue() = PLYFlowManager.queue.map { it.id }

    @Test
    fun flowMovesForwardBackAndClosesAll() {
        val activity = openIntro()
        assertTrue(activity.step() is PLYFlowBasicFragment)
        assertEquals(listOf("flow_intro"), queue())
        val session = PLYFlowManager.sessionId
        assertNotNull(session)
        // The next step is prefetched once the step is shown.
        waitUntil { PLYFlowManager.getStepFromCache(intro.id, intro.stepId, "to_step_2", intro.version) != null }

        // Tapping step_1 follows action to_step_2. The manager records these as fromStepId and
        // fromActionId and pushes the new step as a modal.
        activity.tapStep()
        waitUntil { queue() == listOf("flow_intro", "flow_plans") }
        assertTrue(activity.step() is PLYFlowModalFragment)
        assertEquals("step_1", PLYFlowManager.fromStepId)
        assertEquals("to_step_2", PLYFlowManager.fromActionId)

        // Waits until the step's clickable image appears, which shows its content has loaded,
        // before the pause and the tap below.
        waitUntil { activity.step().view?.descendants()?.any { it is ImageView && it.hasOnClickListeners() } == true }
        // The app going to the background and back keeps the flow on the step shown.
        controller.pause().resume()
        assertEquals("step_2", PLYFlowManager.runningFlow?.stepId)
        activity.tapStep()
        waitUntil { queue() == listOf("flow_intro", "flow_plans", "flow_done") }
        assertTrue(activity.step() is PLYFlowDialogFragment)
        // Kept so that its close action can be run after this step has been popped.
        val popin = activity.step().view!!.descendants().filterIsInstance<PLYPresentationView>().single()

        // Back pops only the top dialog step, which leaves the modal step and a queue of two.
        activity.onBackPressedDispatcher.onBackPressed()
        idleMain()
        waitUntil { activity.step() is PLYFlowModalFragment && activity.step().view?.descendants()?.any { it is ImageView && it.hasOnClickListeners() } == true }
        assertEquals(listOf("flow_intro", "flow_plans"), queue())
        // A removed step's view no longer acts on the flow.
        popin.runAction(Action(ActionType.close))
        idleMain()
        assertEquals(listOf("flow_intro", "flow_plans"), queue())
        assertEquals(session, PLYFlowManager.sessionId)

        // Moving forward again pushes flow_done a second time, which is why its displayCount ends
        // at 2.
        activity.tapStep()
        waitUntil { queue().size == 3 && activity.step().view?.descendants()?.any { it is ImageView && it.hasOnClickListeners() } == true }
        // On flow_done the tap closes the whole flow: the activity finishes, the queue empties and
        // the session id is cleared.
        activity.tapStep()
        assertTrue(activity.isFinishing)
        assertTrue(queue().isEmpty())
        assertNull(PLYFlowManager.sessionId)
        // Closing all goes back through the steps to the flow's first one, which is reported closed.
        assertEquals(1, PLYUserDataStorage.getScreenEntity("prs_flow_intro")!!.dismissCount)
        assertEquals(2, PLYUserDataStorage.getScreenEntity("prs_flow_done")!!.displayCount)
    }

    @Test
    fun backOnTheFirstStepEndsTheFlow() {
        val activity = openIntro()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertTrue(queue().isEmpty())
        assertEquals(1, PLYUserDataStorage.getScreenEntity("prs_flow_intro")!!.dismissCount)
    }

    @Test
    fun poppingAStepShownTwiceRestoresTheStepBeforeIt() {
        val first = PLYInternalPresentation("flow_intro", flow = intro)
        val second = PLYInternalPresentation("flow_plans", flow = intro.copy(stepId = "step_2"))
        // update pushes first, second and then first again, so flow_intro is in the queue twice.
        listOf(first, second, first).forEach { PLYFlowManager.update(it) }
        // The pop removes only the top copy and makes step_2 the running step again.
        assertTrue(PLYFlowManager.popLastStep())
        assertEquals(listOf("flow_intro", "flow_plans"), queue())
        assertEquals("step_2", PLYFlowManager.runningFlow?.stepId)
    }

    @Test
    fun nextStepComesFromTheCacheUnlessConditional() {
        // Stores flow_intro's presentation in the cache under action to_step_2. A cache hit then
        // differs from the backend's answer for that action, which the conditional lookup shows is
        // flow_plans.
        val cached = onMain { PLYPresentationManager.getPresentation(PLYPresentationProperties(presentationId = "flow_intro")) }!!.presentation
        PLYFlowManager.addToCache(cached, intro.id, intro.stepId, "to_step_2", intro.version)

        fun step(conditional: Boolean) = onMain {
            PLYPresentationManager.getPresentation(PLYPresentationProperties(flow = intro, flowActionId = "to_step_2", isConditionalFlowAction = conditional))
        }!!.id
        // A plain lookup uses the cached entry and a conditional one skips it. After stop, the
        // entry is no longer used.
        assertEquals("flow_intro", step(conditional = false))
        assertEquals("flow_plans", step(conditional = true))
        PLYFlowManager.stop()
        assertEquals("flow_plans", step(conditional = false))
    }
}
