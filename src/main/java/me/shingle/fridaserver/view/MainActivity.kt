/*
 * Hosts MainFragment: the activity loads main_activity and puts the fragment into its container.
 */
package me.shingle.fridaserver.view

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import me.shingle.fridaserver.R
import me.shingle.fridaserver.view.fragment.MainFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, MainFragment.newInstance())
                .commitNow()
        }
    }
}
