package com.galdalio.clash.view.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Each position returns the fragment stored at that index of mDatas. Reassigning mDatas does not
 * notify the pager.
 */
class MainVPAdapter(var mDatas : List<Fragment>,fragmentManager: FragmentManager,lifecycle: Lifecycle)
    : FragmentStateAdapter(fragmentManager, lifecycle){
     override fun createFragment(position: Int): Fragment {
        return mDatas.get(position)
    }

    override fun getItemCount(): Int = mDatas.size
}
