/*
 * Browses the files on a connected device after switching it to U-disk mode, then lets the user
 * walk its folders and open a file for playback. Device replies arrive in two ways: mode-switch
 * results come through indicated, and folder and file queries come through writeAndRead callbacks.
 * folders is the path from the root to the current directory. queryingFiles is a queue of entries
 * whose details are fetched one request at a time and added to the adapter as each answer comes
 * back.
 */
package com.evnovio.oxygen6

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import com.evnovio.kutil.toUInt
import com.evnovio.oxygen6.adapter.UsbFileAdapter
import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.ble.IndicateListener
import com.evnovio.oxygen6.ble.MODULE_ID_PLAYER_USB
import com.evnovio.oxygen6.ble.SLAVE_GET_FILE_INFO
import com.evnovio.oxygen6.ble.SLAVE_GET_FOLDER_INFO
import com.evnovio.oxygen6.ble.SLAVE_GET_REPEAT_MODE
import com.evnovio.oxygen6.ble.SLAVE_SELECT_MODE
import com.evnovio.oxygen6.ble.SLAVE_SELECT_SONG
import com.evnovio.oxygen6.ble.assembleData
import com.evnovio.oxygen6.ble.disassembleCMD
import com.evnovio.oxygen6.ble.disassembleInt
import com.evnovio.oxygen6.ble.toByteArray
import com.evnovio.oxygen6.entity.DeviceFile
import com.evnovio.oxygen6.extension.subArray
import com.evnovio.oxygen6.fragment.AppbarFragment
import com.evnovio.oxygen6.widget.BleDisconnectListener

import java.nio.ByteBuffer

import org.jetbrains.anko.startActivity

class UsbFileActivity : AppCompatActivity(), IndicateListener {
    /**
     * Set in onResume and cleared in onPause. While false, startQuery sends no new request, which
     * pauses the query chain until the next resume.
     */
    private var inFront = false

    // 文件列表
    private val usbFileAdapter = UsbFileAdapter { file ->
        if (file.id == 0.toShort()) {
            // 如果id为0, 显示的是空, 不响应
        } else if (file.isFolder) {
            if (file.fileCount + file.folderCount == 0) {
                // 如果里面没有内容, 提示一个toast, 不进入;
                Toast.makeText(this, R.string.no_file_or_folder, Toast.LENGTH_SHORT).show()
            } else {
                // 否则进入下级目录
                queryingFiles.clear()
                // Clearing the queue before moving makes replies still in flight for the old
                // listing fail the contains check in startQuery, so they are dropped instead of
                // showing up in the new list.
                isQuerying = false
                folders.add(file)
                ls()
            }

        } else {
            // 进入播放页面
            DeviceManager.write(assembleData(SLAVE_SELECT_SONG, 0, 0, *file.id.toByteArray())) {
                // The write callback can run after the activity is gone, so the playing page opens
                // only while this one still exists.
                if (!isDestroyed) {
                    startActivity<UsbPlayingActivity>()
                }
            }
        }
    }
    /**
     * Registered in onResume and removed in onPause, so disconnect handling runs only while the
     * page is in front.
     */
    private val bleListener by lazy {
        BleDisconnectListener(this)
    }

    // 文件夹树
    val folders = arrayListOf(DeviceFile(0, 1, true, 1, "/"))

    // 当前正在查询中的文件列表
    val queryingFiles = arrayListOf<DeviceFile>()

    // 是否正在查询文件属性
    var isQuerying = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usb_file)
        val rvContent = findViewById<RecyclerView>(R.id.rvContent)
        rvContent.adapter = usbFileAdapter

        // With no device, nothing is written and ls is never reached, because the first listing
        // starts only from the 803 reply.
        if (!DeviceManager.operatingDevices.isEmpty()) {
            findViewById<FrameLayout>(R.id.viewFetching).visibility = View.VISIBLE

            // Registering before the write ensures the 258 reply reaches indicated.
            DeviceManager.indicateListeners.add(this)
            DeviceManager.write(assembleData(SLAVE_SELECT_MODE, MODULE_ID_PLAYER_USB))   // 把手机端固件的模式切换为U盘模式
        }
        usbFileAdapter.dataList.clear()
        usbFileAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()

        DeviceManager.addConnectionListener(bleListener)
        inFront = true
        // On the first resume the queue is empty and this returns at once. Later it picks up a
        // chain paused by onPause, starting from the first file not yet answered.
        startQuery()
    }

    override fun onPause() {
        super.onPause()

        DeviceManager.removeConnectionListener(bleListener)
        inFront = false
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregistering stops indicated from touching views after destroy.
        DeviceManager.indicateListeners.remove(this)
        queryingFiles.clear()
    }

    override fun onBackPressed() {
        // folders[0] is the root "/", so when it is the only entry, back leaves the page.
        if (folders.size <= 1) {
            super.onBackPressed()
        } else {
            queryingFiles.clear()
            isQuerying = false
            folders.remove(folders.last())
            // Passing false re-reads the parent's counts but shows its already-filled children as
            // they are, without querying them again.
            ls(false)
        }
    }

    override fun indicated(data: ByteArray) {
        val cmd = data.disassembleCMD() ?: return
        when (cmd) {
            SLAVE_SELECT_MODE -> {
                findViewById<FrameLayout>(R.id.viewFetching).visibility = View.GONE
                val deviceStatus = data.disassembleInt()
                // Only the low byte of the status is compared, with 2, the mode requested in
                // onCreate.
                if (deviceStatus != null && deviceStatus.toByte() == MODULE_ID_PLAYER_USB) {
                    // 切换成功
                    CoreService.instance?.inDeviceMode = MODULE_ID_PLAYER_USB
                    (supportFragmentManager.findFragmentById(R.id.appbar) as AppbarFragment).setRightButton(getString(R.string.playing)) {
                        startActivity<UsbPlayingActivity>()
                    }

                    // 向手机端固件查询循环播放状态
                    DeviceManager.writeAndRead(assembleData(SLAVE_GET_REPEAT_MODE)) { data ->
                        val cmd = data.disassembleCMD()
                        if (cmd != SLAVE_GET_REPEAT_MODE) {
                            return@writeAndRead
                        }
                        // Byte 5 of the 803 reply holds the loop mode. The root listing starts
                        // only after it is stored.
                        CoreService.instance?.deviceLoopMode = data[5]
                        ls()
                    }
                } else {
                    // 切换失败
                    AlertDialog.Builder(this)
                            .setTitle(R.string.module_switch_failed)
                            .setMessage(R.string.module_switch_failed_usb)
                            .setPositiveButton(R.string.got_it) { _, _ -> }
                            .show()
                }
            }
        }
    }

    private fun ls(autoQuery: Boolean = true) {
        val folder = folders.lastOrNull() ?: return
        if (!folder.isFolder) {
            return
        }

        // 向手机端固件发送读取文件请求
        DeviceManager.writeAndRead(assembleData(SLAVE_GET_FOLDER_INFO, *folder.parentId.toByteArray(), *folder.num.toByteArray())) { data ->
            val cmd = data.disassembleCMD()
            if (cmd != SLAVE_GET_FOLDER_INFO) {
                return@writeAndRead
            }
            // The reply echoes the folder id at offset 5. A different id means the reply belongs
            // to another request.
            val fid = ByteBuffer.wrap(data, 5, 2).short
            if (fid != folder.id) {
                return@writeAndRead  // 收到错误的数据, 跳过
            }

            // 将这个文件夹里的文件夹和文件全部显示出来(未查询时显示为临时变量)
            folder.folderCount = ByteBuffer.wrap(data, 7, 2).short
            folder.fileCount = ByteBuffer.wrap(data, 9, 2).short
            // Children are built only once per folder object, so returning to a folder keeps the
            // titles already fetched. For example, 2 folders and 3 files give folder entries num 1
            // and 2, then file entries num 1 to 3, all with folder.id as parent.
            if (folder.files.isEmpty()) {
                // 未包含子文件(夹), 创建子文件(夹)
                for (i in 1..folder.folderCount) {
                    folder.files.add(DeviceFile(folder.id, i.toShort(), true))
                }
                for (i in 1..folder.fileCount) {
                    folder.files.add(DeviceFile(folder.id, i.toShort(), false))
                }
            }

            // The list is cleared in both branches. In auto mode it refills one entry at a time as
            // startQuery gets answers.
            usbFileAdapter.dataList.clear()
            if (autoQuery) {
                // 需要自动查询文件属性时
                queryingFiles.clear()
                queryingFiles.addAll(folder.files)
                startQuery()
            } else {
                // 否则将所有文件名显示出来
                usbFileAdapter.dataList.addAll(folder.files)
                usbFileAdapter.notifyDataSetChanged()
            }
        }
    }

    // 将正在查询的文件列表数据查询到, 然后显示到UI上
    private fun startQuery(force: Boolean = false) {
        if (!inFront) {
            // 这个页面已经不在前台, 停止查询; no request is outstanding, so the next resume goes on
            isQuerying = false
            return
        }
        // The reply callback passes force to carry on its own chain past this check.
        if (isQuerying && !force) {
            // 已经在查询中了
            return
        }
        val file = queryingFiles.firstOrNull()
        if (file == null) {
            // 查询完毕
            isQuerying = false
            return
        }

        // 准备查询
        isQuerying = true
        val cmd = if (file.isFolder) SLAVE_GET_FOLDER_INFO else SLAVE_GET_FILE_INFO
        DeviceManager.writeAndRead(assembleData(cmd, *file.parentId.toByteArray(), *file.num.toByteArray())) { data ->
            if (!queryingFiles.contains(file)) {
                // 如果当前正在查询的文件列表已经没有这个文件了, 丢弃这个文件的查询结果
                return@writeAndRead
            }
            when (data.disassembleCMD()) {
                SLAVE_GET_FOLDER_INFO -> {
                    // 将子文件夹和子文件的数量都显示出来
                    file.id = ByteBuffer.wrap(data, 5, 2).short
                    val shortTitle = String(data.subArray(11, 8), Charsets.UTF_8)   // 短文件名, 仅做备份使用
                    val longTitle = String(data.subArray(20, data[19].toUInt()), Charsets.UTF_16LE)
                    file.title = if (longTitle.isBlank()) shortTitle else longTitle

                    file.folderCount = ByteBuffer.wrap(data, 7, 2).short
                    file.fileCount = ByteBuffer.wrap(data, 9, 2).short
                }
                SLAVE_GET_FILE_INFO -> {
                    // 文件属性查询成功, 更新文件名
                    val titleLength = data[20].toUInt()
                    file.id = ByteBuffer.wrap(data, 7, 2).short
                    file.title = String(data.subArray(21, titleLength), Charsets.UTF_16LE)
                }
            }

            // 显示到UI上
            usbFileAdapter.dataList.add(file)
            usbFileAdapter.notifyDataSetChanged()

            // The entry is removed only after its answer, so exactly one request is outstanding at
            // a time and the list fills in queue order: folders first, then files.
            queryingFiles.remove(file)
            startQuery(true)
        }
    }
}
