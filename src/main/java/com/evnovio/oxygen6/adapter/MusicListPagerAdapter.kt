/*
 * Pages between songs, artists and albums fragments, each created once with the adapter and handed
 * out by position.
 */
package com.evnovio.oxygen6.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.evnovio.oxygen6.fragment.AlbumsFragment
import com.evnovio.oxygen6.fragment.ArtistsFragment
import com.evnovio.oxygen6.fragment.SongsFragment

class MusicListPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Array order sets the page order, and getCount follows the array's size.
     */
    private val fragments = arrayOf<Fragment>(
            SongsFragment(),
            ArtistsFragment(),
            AlbumsFragment()
    )

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
