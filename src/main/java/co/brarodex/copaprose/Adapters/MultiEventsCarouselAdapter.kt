/*
 * Gives a ViewPager fragments and titles added in order through addFragment. Both lists grow
 * together, so position n of each describes the same page. getItem and getPageTitle throw for
 * positions past the end.
 */
package co.brarodex.copaprose.Adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class MultiEventsCarouselAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {

    private val mFragmentList = java.util.ArrayList<Fragment>()
    private val mFragmentTitleList = java.util.ArrayList<String>()

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    fun addFragment(fragment: Fragment, title: String) {
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentTitleList[position]
    }
}
