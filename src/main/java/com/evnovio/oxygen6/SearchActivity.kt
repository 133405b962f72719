/*
 * Search screen that filters the service's music list by title as the user types, and shows a
 * saved keyword history while the field is empty. One list view switches between the history
 * adapter and the result adapter depending on the field's contents. Both adapters' callbacks edit
 * the same searchHistories list and save it with savePref under the key "searchHistories" after
 * each change. The saved history is loaded at the end of onCreate.
 */
package com.evnovio.oxygen6

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.evnovio.kutil.gson
import com.evnovio.kutil.savePref
import com.evnovio.oxygen6.adapter.SearchHistoryAdapter
import com.evnovio.oxygen6.adapter.SearchResultAdapter
import com.evnovio.oxygen6.entity.Music
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : AppCompatActivity() {

    private val searchHistories = ArrayList<String>()
    // Tapping a history entry puts it into the field, which fires the text watcher and runs the
    // search; the second callback removes that entry and saves the shorter list.
    val searchHistoryAdapter = SearchHistoryAdapter(searchHistories, { key ->
        etKeyword.setText(key)
    }, { key ->
        searchHistories.remove(key)
        savePref("searchHistories", searchHistories)
    })
    val searchResult = ArrayList<Music>()
    // Picking a result moves the current keyword to the top of the history
    val searchResultAdapter = SearchResultAdapter(searchResult) {
        val key = etKeyword.text.toString()
        // Removing the keyword before inserting it keeps each one listed once: history "a","b"
        // plus a pick under "b" becomes "b","a".
        if (searchHistories.contains(key)) {
            searchHistories.remove(key)
        }
        searchHistories.add(0, key)
        savePref("searchHistories", searchHistories)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // Registration is skipped when there is no service instance; it is paired with
        // removeMusicUI in onDestroy.
        CoreService.instance?.addMusicUI(searchResultAdapter)

        imgBack.setOnClickListener { onBackPressed() }
        imgDelete.setOnClickListener { etKeyword.setText("") }

        rvContent.adapter = searchHistoryAdapter
        imgDelete.visibility = View.INVISIBLE
        etKeyword.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(cs: CharSequence, start: Int, before: Int, count: Int) {
                if (etKeyword.text.isEmpty()) {
                    imgDelete.visibility = View.INVISIBLE
                    rvContent.adapter = searchHistoryAdapter
                    searchHistoryAdapter.notifyDataSetChanged()
                } else {
                    imgDelete.visibility = View.VISIBLE
                    rvContent.adapter = searchResultAdapter
                    // Results are rebuilt from scratch on each edit by a case-insensitive
                    // substring match on title, so "ab" matches "Cabin"; with no service the list
                    // stays empty.
                    searchResult.clear()
                    CoreService.instance?.musicList?.forEach {
                        if (it.title.contains(cs, true)) {
                            searchResult.add(it)
                        }
                    }
                    searchResultAdapter.notifyDataSetChanged()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        val prefFileName = packageName + "_pref.xml"
        val pref = getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
        // "[]" is the default when nothing is stored yet, and the loaded entries are appended to
        // whatever the list already holds.
        searchHistories.addAll(gson.fromJson<List<String>>(pref.getString("searchHistories", "[]"),
                object : TypeToken<List<String>>() {}.type))
        searchHistoryAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        CoreService.instance?.removeMusicUI(searchResultAdapter)
    }

}
