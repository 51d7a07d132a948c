/*
 * Binds the main fragment's layout by hand: inflate builds it from main_fragment, the views are
 * looked up once as fields, and setting model reruns invalidateAll, which binds only tvCpu.
 */
package me.shingle.fridaserver.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.google.android.gms.ads.AdView

import me.shingle.fridaserver.R
import me.shingle.fridaserver.viewmodel.MainViewModel

// The data-binding class of layout/main_fragment.xml, written by hand: no data-binding compiler
// runs in this build.
class MainFragmentBinding private constructor(val root: View) {

    /**
     * The !! makes a missing id throw when the binding is built, not at first use.
     */
    val tvCpu: TextView = root.findViewById(R.id.tvCpu)!!
    val tvServerVersion: TextView = root.findViewById(R.id.tvServerVersion)!!
    val tvLocalVersion: TextView = root.findViewById(R.id.tvLocalVersion)!!
    val updateServer: Button = root.findViewById(R.id.updateServer)!!
    val startServer: Button = root.findViewById(R.id.startServer)!!
    val adView: AdView = root.findViewById(R.id.adView)!!

    var model: MainViewModel? = null
        set(value) {
            field = value
            invalidateAll()
        }

    // Rebinds the layout's expressions on model.
    fun invalidateAll() {
        // Reads cpu's value once: with a null model or value tvCpu is cleared, and later changes
        // show only after another call.
        tvCpu.text = model?.cpu?.value
    }

    companion object {
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attachToParent: Boolean) =
            MainFragmentBinding(inflater.inflate(R.layout.main_fragment, container, attachToParent))
    }
}
