/*
 * Fragment that hosts two map pages in a ViewPager2, with matching tabs in a TabLayout. Position 0
 * is the last-location map and position 1 is the track-history map. PageCollectionAdapter creates
 * the page fragments, and the TabLayoutMediator labels the tabs by the same positions. The two
 * when-blocks must stay in step with each other and with getItemCount.
 */
package v3.smarttech.fms4.user.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import v3.smarttech.fms4.user.R
import v3.smarttech.fms4.user.view.mapfragments.LastLocationMapFragment
import v3.smarttech.fms4.user.view.mapfragments.TrackHistoryMapFragment

class FmsUserMapActivity : Fragment() {

    private lateinit var pageCollectionAdapter: PageCollectionAdapter
    private lateinit var viewPager: ViewPager2

    companion object{
        fun newInstance(): FmsUserMapActivity {
            return FmsUserMapActivity()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_fms_user_map, container, false)

        pageCollectionAdapter = PageCollectionAdapter(this)
        viewPager = view.findViewById(R.id.pager)
        // With swiping turned off, the page changes only when a tab is tapped.
        viewPager.isUserInputEnabled = false
        viewPager.adapter = pageCollectionAdapter

        val tabLayout = view.findViewById<TabLayout>(R.id.tab_layout)
        // attach() must come after the pager's adapter is set. The mediator then builds one tab
        // per adapter item, which gives two tabs here.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = when (position) {
                0 -> "Last Location"
                1 -> "Track History"
                else -> "Last Location"
            }
        }.attach()


        return view
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Built from the fragment, so the page fragments are kept in this fragment's child
     * FragmentManager and follow its lifecycle.
     */
    class PageCollectionAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * Only positions 0 and 1 are requested, so the else branch in createFragment is not
         * reached while this returns 2.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> LastLocationMapFragment()
                1 -> TrackHistoryMapFragment()
                else -> LastLocationMapFragment()
            }
        }
    }
}
