/*
 * Lists the songs held in the shared musicList under the title passed in the intent, and hands the
 * intent's playingListMode to the adapter. The adapter is registered with the running CoreService
 * in onCreate and removed in onDestroy. If no service instance exists at either point, that step
 * is skipped.
 */
package com.evnovio.oxygen6

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.evnovio.oxygen6.adapter.SongsAdapter
import com.evnovio.oxygen6.entity.Music
import com.evnovio.oxygen6.fragment.AppbarFragment
import kotlinx.android.synthetic.main.activity_srl_player.*

class InnerMusicListActivity : AppCompatActivity() {
    private val songsAdapter: SongsAdapter by lazy {
        SongsAdapter(musicList, intent.getStringExtra("playingListMode"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_srl_player)
        (supportFragmentManager.findFragmentById(R.id.appbar) as AppbarFragment).setTitle(intent.getStringExtra("title"))
        rvContent.adapter = songsAdapter
        CoreService.instance?.addMusicUI(songsAdapter)
    }

    override fun onDestroy() {
        super.onDestroy()
        CoreService.instance?.removeMusicUI(songsAdapter)
    }

    companion object {
        /**
         * One list shared by all instances and read when the adapter is first built.
         */
        val musicList = ArrayList<Music>()
    }
}
