/*
 * Hosts a presentation flow in a full-screen, edge-to-edge activity. newIntent packs the
 * presentation and transition type as parcelable extras; onCreate reads them back, closes at once
 * when the presentation is missing, and otherwise places a PLYFlowParentFragment into the
 * container view. The fragment is only added on a first start, because after recreation the
 * fragment manager restores the one it already holds.
 */
package io.fenteno.views.flows

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import io.fenteno.R
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentation
import io.fenteno.views.flows.fragments.PLYFlowParentFragment
import io.fenteno.views.presentation.models.PLYTransitionType

class PLYFlowActivity : AppCompatActivity() {

    companion object {
        /**
         * Callers should start the activity with this intent, since onCreate reads exactly these
         * two extra keys.
         */
        fun newIntent(context: Context, presentation: PLYPresentation, transitionType: PLYTransitionType): Intent {
            val intent = Intent(context, PLYFlowActivity::class.java)
            intent.putExtra("presentation", presentation)
            // The cast makes the Parcelable overload of putExtra the one chosen for the transition
            // type.
            intent.putExtra("transitionType", transitionType as Parcelable)
            return intent
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ensure full edge-to-edge rendering
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Together with the line above, this lets the layout draw under the system bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        setContentView(R.layout.ply_flow_activity)

        val presentation = intent.getParcelableExtra<PLYPresentation>("presentation")
        val transitionType = intent.getParcelableExtra<PLYTransitionType>("transitionType")

        // A missing presentation leaves nothing to show, so the activity finishes before any
        // fragment is created.
        if (presentation == null) {
            PLYLogger.e("Presentation provided to PLYFlowActivity is null. Finishing the activity.")
            finish()
            return
        }

        // Skipping this on recreation avoids stacking a second fragment over the restored one.
        if (savedInstanceState == null) {
            // Create and show the fragment
            val fragment = PLYFlowParentFragment.newInstance(
                presentation = presentation,
                transitionType = transitionType ?: PLYTransitionType.FULLSCREEN
            )

            supportFragmentManager
                .beginTransaction()
                .replace(R.id.flow_fragment_container, fragment)
                .commit()
        }
    }
}
