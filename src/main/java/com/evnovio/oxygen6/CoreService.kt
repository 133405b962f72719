/*
 * Plays the device's own audio library through a MediaPlayer, or, when inDeviceMode is
 * MODULE_ID_PLAYER_USB, forwards play, pause, skip, seek and loop commands to the connected device
 * through DeviceManager and polls its status on a timer. onCreate scans MediaStore into song,
 * artist and album lists and fills the play queue, and the same pass loads the first track without
 * starting it. Every state change is pushed to the MusicUI observers in musicUiSet. The service is
 * itself one of those observers, and it uses the calls to keep a foreground notification with
 * media buttons in step. Other code reaches the running service through the companion's instance,
 * which exists only between onCreate and onDestroy, and can wait for it with start().
 */
package com.evnovio.oxygen6

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.provider.MediaStore
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v7.graphics.Palette
import android.widget.RemoteViews
import android.widget.Toast

import com.evnovio.kutil.dp
import com.evnovio.kutil.savePref
import com.evnovio.kutil.toUInt
import com.evnovio.oxygen6.ble.DeviceManager
import com.evnovio.oxygen6.ble.MODULE_ID_BLUETOOTH
import com.evnovio.oxygen6.ble.MODULE_ID_PLAYER_USB
import com.evnovio.oxygen6.ble.PLAYER_STATE_PLAYING
import com.evnovio.oxygen6.ble.SLAVE_GET_ALBUM
import com.evnovio.oxygen6.ble.SLAVE_GET_ARTIST
import com.evnovio.oxygen6.ble.SLAVE_GET_PLAY_STATUS
import com.evnovio.oxygen6.ble.SLAVE_GET_REPEAT_MODE
import com.evnovio.oxygen6.ble.SLAVE_GET_SONG_INFO
import com.evnovio.oxygen6.ble.SLAVE_GET_TITLE
import com.evnovio.oxygen6.ble.SLAVE_NEXT
import com.evnovio.oxygen6.ble.SLAVE_PAUSE
import com.evnovio.oxygen6.ble.SLAVE_PLAY
import com.evnovio.oxygen6.ble.SLAVE_PRE
import com.evnovio.oxygen6.ble.SLAVE_SEEK_PLAY_TIME
import com.evnovio.oxygen6.ble.SLAVE_SET_REPEAT_MODE
import com.evnovio.oxygen6.ble.assembleData
import com.evnovio.oxygen6.ble.disassembleCMD
import com.evnovio.oxygen6.ble.to4BytesArray
import com.evnovio.oxygen6.entity.Album
import com.evnovio.oxygen6.entity.Artist
import com.evnovio.oxygen6.entity.DeviceMusic
import com.evnovio.oxygen6.entity.Music
import com.evnovio.oxygen6.extension.subArray
import com.evnovio.oxygen6.impl.MusicUI

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startService

/**
 * Implements MusicUI so that onCreate can add the service to its own observer set and drive the
 * notification from the same calls the screens get.
 */
class CoreService : Service(), MusicUI {

    private var isPlaying = false
    private lateinit var notificationViews: RemoteViews

    /**
     * Set to the "songs" string when the first scan fills currentPlayingList with the whole
     * library.
     */
    var playingListMode: String? = null

    /**
     * Receives the notification buttons' broadcasts. Next and previous pass byUser = true, so even
     * one-way list mode wraps from the last track to the first.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                ACTION_PLAY_OR_PAUSE -> if (mp.isPlaying) safePause() else safeResume()
                ACTION_NEXT -> shuffle(true, true)
                ACTION_PREVIOUS -> shuffle(false, true)
            }
        }
    }

    private var lastPlaying: Music? = null// 上一次音乐通知播放的音乐
    private var lastPlayingStatus = false // 上一次播放状态
    /**
     * Built once, on first use inside playingStatusChanged after the O+ channel exists. It holds
     * the same RemoteViews object that getNotificationViews keeps changing, so calling notify
     * again with it republishes the updated views.
     */
    private val musicNotification: Notification by lazy {
        NotificationCompat.Builder(this, "playing")
                .setCustomContentView(getNotificationViews())
                .setSmallIcon(R.mipmap.ic_play)
                .setTicker(getString(R.string.app_name))
                .setChannelId("playing")
                .build()
    }

    /**
     * Created on first access and released in onDestroy.
     */
    private val mp: MediaPlayer by lazy { MediaPlayer() }
    /**
     * Assigning the same Music again reloads the file and plays it from the start; LOOP_SINGLE and
     * a queue of fewer than two tracks both rely on this. A missing, empty or unreadable file
     * leaves the previous track loaded.
     */
    var currentPlaying: Music? = null
        set(value) {
            // A null Music is given a fixed placeholder path, so it goes through the same
            // existence check as a real file.
            val path = value?.path ?: "no_path"
            val file = File(path)
            if (!file.exists() || file.isDirectory || file.length() < 1) return

            val fis = FileInputStream(file)
            if (fis.available() < 1) return

            field = value

            // stop and reset return the player to its idle state, which setDataSource requires.
            mp.stop()
            mp.reset()
            if (field != null) {
                // A file the player can't read fails here: it is told, not thrown. The player
                // keeps its own copy of the descriptor, so the stream is closed either way.
                try {
                    mp.setDataSource(fis.fd)
                    mp.prepare()
                } catch (e: Exception) {
                    Toast.makeText(this, R.string.cannot_play_this_file, Toast.LENGTH_SHORT).show()

                    return
                } finally {
                    fis.close()
                }

                // During the first scan the track is only prepared and not started, and observers
                // are not told.
                if (initMusicSet) return

                safeResume()
            }
            // Reached only after a successful prepare once the first scan is over.
            musicUiSet.forEach { it.playingStatusChanged(true) }
        }
    private var currentPlayingDuration: Int = 100
    private var currentPlayingPosition: Int = 0
    /**
     * Set by the replies to device play, pause and skip commands and by the status poll.
     */
    internal var isDevicePlaying = false
    /**
     * Created by readPlayingStatus with placeholder values, then filled from the device replies.
     */
    var currentDevicePlaying: DeviceMusic? = null
        private set
    /**
     * Leaving Bluetooth mode pauses local playback, drops the foreground notification and resets
     * the device state. The song id goes back to its marker, so the next status poll fetches the
     * song info again.
     */
    var inDeviceMode: Byte = MODULE_ID_BLUETOOTH
        set(value) {
            if (value != MODULE_ID_BLUETOOTH) {
                lastDeviceSongId = 0xffff.toShort()
                safePauseLocal()
                stopForeground(true)
                notificationManager.cancel(NOTIFICATION_ID)
                isDevicePlaying = false
            }
            field = value
            musicUiSet.forEach { it.playingStatusChanged(true) }
        }
    // -1 表示尚未从设备读取循环模式
    var deviceLoopMode: Byte = 0xff.toByte()
        get() {
            if (field == 0xff.toByte()) {
                DeviceManager.writeAndRead(assembleData(SLAVE_GET_REPEAT_MODE)) {
                    // Replies to any other command are ignored, and the marker stays until a
                    // matching reply arrives.
                    if (it.disassembleCMD() != SLAVE_GET_REPEAT_MODE) return@writeAndRead

                    deviceLoopMode = it[5]
                    musicUiSet.forEach { it.playingStatusChanged(false) }
                }

            }
            return field
        }

    /**
     * Stays true until the first scan has loaded a track. The currentPlaying setter checks it to
     * avoid starting playback on launch.
     */
    private var initMusicSet = true
    internal val musicUiSet = hashSetOf<MusicUI>()//界面互相通知状态
    /**
     * The queue that shuffle walks through and picks indices from.
     */
    val currentPlayingList: ArrayList<Music> = arrayListOf()
    val musicList: ArrayList<Music> = arrayListOf()//音乐列表
    val artistList: ArrayList<Artist> = arrayListOf()
    val albumList: ArrayList<Album> = arrayListOf()
    /**
     * One timer thread runs both the progress ticker and the device poll. Its tasks run off the
     * main thread, which is why observer calls from them go through runOnUiThread. onDestroy
     * cancels it, which stops both tasks.
     */
    private val timer = Timer()
    /**
     * Compared with the song id in each status reply to tell when the device has changed track.
     */
    internal var lastDeviceSongId: Short = 0xffff.toShort()
    private var autoReadPlayingTask: TimerTask? = null
    /**
     * Built only on API 26+ (above N_MR1); older versions register the listener directly in
     * startAudioFocusListening.
     */
    private val audioFocusRequest: AudioFocusRequest? by lazy {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build()
        } else {
            null
        }
    }
    /**
     * Positive focus changes are gains and resume playback. Losses pause but keep the focus
     * request, so a later gain can resume.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener {
        if (it > 0) {
            safeResume()
        } else {
            safePause(false)
        }
    }
    private var progressTask: TimerTask? = null


    /**
     * Zero means not loaded yet. The first read takes the stored value, with LOOP_SINGLE as the
     * default, and the setter saves each new value and tells observers.
     */
    var loopMode: Int = 0
        get() {
            if (field == 0)
                field = getSharedPreferences("${packageName}_pref.xml", Context.MODE_PRIVATE).getInt("loopMode", LOOP_SINGLE)

            return field
        }
        set(value) {
            field = value

            savePref("loopMode", field)
            musicUiSet.forEach { it.playingStatusChanged(true) }
        }

    /**
     * 按当前播放的音乐刷新通知栏的封面、文字和配色
     */
    private fun getNotificationViews(): RemoteViews? {
        // The views and their button intents are created once. The buttons share one request code
        // but use different actions, so each gets its own PendingIntent.
        if (!this::notificationViews.isInitialized) {
            notificationViews = RemoteViews(packageName, R.layout.view_notification).apply {
                setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(this@CoreService,
                        NOTIFICATION_ID,
                        Intent(this@CoreService, MainActivity::class.java),
                        0))
                setOnClickPendingIntent(R.id.notification_previous_iv, PendingIntent.getBroadcast(
                        this@CoreService, NOTIFICATION_ID, Intent(ACTION_PREVIOUS), 0))
                setOnClickPendingIntent(R.id.notification_play_iv, PendingIntent.getBroadcast(
                        this@CoreService, NOTIFICATION_ID, Intent(ACTION_PLAY_OR_PAUSE), 0))
                setOnClickPendingIntent(R.id.notification_next_iv, PendingIntent.getBroadcast(
                        this@CoreService, NOTIFICATION_ID, Intent(ACTION_NEXT), 0))
            }
        }

        // With no track loaded the views keep whatever was last set, and callers skip their
        // update.
        val currentPlaying = currentPlaying ?: return null

        val defaultPrimary = ContextCompat.getColor(this, android.R.color.primary_text_light)
        val defaultSecondary = ContextCompat.getColor(this, android.R.color.secondary_text_light)
        val defaultBackground = ContextCompat.getColor(this, android.R.color.background_light)
        // A null bitmap is turned into an exception, so both failure paths fall back to the
        // bundled disc image.
        val cover = try {
            MediaStore.Images.Media.getBitmap(contentResolver, currentPlaying.coverUri)
                    ?: throw NullPointerException()
        } catch (e: Exception) {
            BitmapFactory.decodeResource(resources, R.mipmap.img_disk_s)
        }
        // Scaled to 44dp square. The original is recycled, and the palette is computed from the
        // small copy.
        val bitmap = Bitmap.createScaledBitmap(cover, 44f.dp.toInt(), 44f.dp.toInt(), true)
        cover.recycle()

        // The background uses the light vibrant colour, the title and buttons the dark vibrant
        // one, and the artist text the dark muted one. Each falls back to the platform's light
        // theme colour when the image has no such swatch.
        val palette = Palette.from(bitmap).generate()
        notificationViews.apply {
            setInt(R.id.root, "setBackgroundColor", palette.getLightVibrantColor(defaultBackground))
            setTextColor(R.id.notification_title_tv, palette.getDarkVibrantColor(defaultPrimary))
            setTextColor(R.id.notification_artist_tv, palette.getDarkMutedColor(defaultSecondary))
            setInt(R.id.notification_previous_iv, "setColorFilter", palette.getDarkVibrantColor(defaultPrimary))
            setInt(R.id.notification_play_iv, "setColorFilter", palette.getDarkVibrantColor(defaultPrimary))
            setInt(R.id.notification_next_iv, "setColorFilter", palette.getDarkVibrantColor(defaultPrimary))
        }

        notificationViews.setTextViewText(R.id.notification_title_tv, currentPlaying.title)
        notificationViews.setTextViewText(R.id.notification_artist_tv, currentPlaying.artist?.name)
        notificationViews.setImageViewBitmap(R.id.notification_album_cover_tv, bitmap)

        return notificationViews
    }

    /**
     * In USB mode this is the device's reported duration; otherwise it is the local player's. Both
     * fall back to 100 when nothing is loaded, so progress bars never divide by zero.
     */
    fun getCurrentPlayingDuration(): Int {
        return if (inDeviceMode == MODULE_ID_PLAYER_USB) {
            currentDevicePlaying?.duration ?: 100
        } else {
            if (currentPlaying == null) 100 else mp.duration
        }
    }

    /**
     * In USB mode this is the device position cached by the poll or by seek, falling back to 0;
     * otherwise it is the local player's position.
     */
    fun getCurrentPlayingPosition(): Int {
        return if (inDeviceMode == MODULE_ID_PLAYER_USB) {
            currentDevicePlaying?.currentSeek ?: 0
        } else {
            if (currentPlaying == null) 0 else mp.currentPosition
        }
    }

    /**
     * In USB mode this reports the last known device state, which may lag until the next poll or
     * command reply.
     */
    fun isPlaying(): Boolean {
        return if (inDeviceMode == MODULE_ID_PLAYER_USB) {
            isDevicePlaying
        } else {
            currentPlaying != null && mp.isPlaying
        }
    }

    /**
     * Locally the mode cycles single → list → one-way → random → single, and any unknown value
     * restarts at single. The device path is used only in USB mode with at least one device
     * connected.
     */
    fun nextLoopMode() {
        if (DeviceManager.operatingDevices.isEmpty() || inDeviceMode != MODULE_ID_PLAYER_USB) {
            loopMode = when (loopMode) {
                LOOP_SINGLE -> LOOP_LIST
                LOOP_LIST -> LOOP_LIST_ONE_WAY
                LOOP_LIST_ONE_WAY -> LOOP_RANDOM
                else -> LOOP_SINGLE
            }
        } else {
            // 设备模式下先发送切换循环模式的命令，在回调中读完设备循环模式后刷新UI
            DeviceManager.write(assembleData(SLAVE_SET_REPEAT_MODE)) {
                // The new mode is read back only after the set command has been written.
                DeviceManager.writeAndRead(assembleData(SLAVE_GET_REPEAT_MODE)) {
                    if (it.disassembleCMD() != SLAVE_GET_REPEAT_MODE) return@writeAndRead
                    // Observers are told only when the mode actually changed.
                    if (deviceLoopMode != it[5]) {
                        deviceLoopMode = it[5]
                        musicUiSet.forEach { it.playingStatusChanged(false) }
                    }
                }
            }
        }
    }

    /**
     * The new observer gets an immediate byUser = false call so it can draw the current state. The
     * set ignores duplicate adds.
     */
    fun addMusicUI(ui: MusicUI) {
        musicUiSet.add(ui)
        ui.playingStatusChanged(false)
    }

    fun removeMusicUI(ui: MusicUI) {
        musicUiSet.remove(ui)
    }

    /**
     * Returns a bare Binder; callers reach the service through the companion's instance instead.
     */
    override fun onBind(intent: Intent): IBinder {
        return Binder()
    }

    /**
     * The scan runs synchronously here, so by the time started runs the lists and the first track
     * are ready. The service adds itself as an observer last, so the scan's setter calls don't
     * reach it.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this

        startScanning()

        registerReceiver(broadcastReceiver, IntentFilter(ACTION_PLAY_OR_PAUSE).apply {
            addAction(ACTION_NEXT)
            addAction(ACTION_PREVIOUS)
        })

        started?.invoke()

        addMusicUI(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        removeMusicUI(this)
        // The player and the timer, with the status poll on it, go with the service, and a later
        // start makes a new one.
        instance = null
        timer.cancel()
        mp.release()

        // unregisterReceiver throws if the receiver is not registered, so the error is ignored.
        try {
            unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * 本地播放时根据播放状态开启或关闭前台通知，并刷新通知栏控件
     */
    override fun playingStatusChanged(byUser: Boolean) {
        // Calls with byUser = false only refresh screens and leave the notification alone.
        if (!byUser) return
        // The progress ticker calls this every second, so nothing happens unless the play state or
        // the track changed.
        if (lastPlayingStatus == isPlaying() && lastPlaying == currentPlaying) return

        lastPlayingStatus = isPlaying()// 保证本方法重复进入的话这个if逻辑不会被重复执行

        // Only local playback with a loaded track keeps the service in the foreground. A paused
        // local track falls to the else branch: stopForeground removes the notification, and the
        // block below posts it again as a normal one.
        if (isPlaying() && inDeviceMode == MODULE_ID_BLUETOOTH && currentPlaying != null) {
            if (lastPlaying != currentPlaying) {
                lastPlaying = currentPlaying
            }

            if (inDeviceMode == MODULE_ID_BLUETOOTH) {
                // Creating a channel that already exists only updates it, so repeating this on
                // each start is harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(
                            NotificationChannel("playing", "now playing", NotificationManager.IMPORTANCE_MIN).apply {
                                enableVibration(false)
                                enableLights(false)
                                setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT)
                            })
                }

                startForeground(NOTIFICATION_ID, musicNotification)
            }
        } else {
            stopForeground(true)
        }

        if (inDeviceMode == MODULE_ID_BLUETOOTH && currentPlaying != null) {
            // Refreshes the shared views, then republishes the same notification object to show
            // them.
            getNotificationViews()?.apply {
                setImageViewResource(R.id.notification_play_iv, if (isPlaying()) R.mipmap.ic_pause else R.mipmap.ic_play)
            }

            notificationManager.notify(NOTIFICATION_ID, musicNotification)
        }
    }

    private fun startScanning(done: (() -> Unit)? = null) {
        // The projection order fixes the cursor indices used below: 0 id, 1 title, 2 duration, 3
        // artist, 4 album, 5 file path.
        val cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf<String>(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA),
                null, null, null)

        // With no media the lists stay empty, initMusicSet stays true, and only the callback runs.
        if (cursor == null || cursor.count == 0) {
            cursor?.close()
            done?.invoke()

            return
        }

        while (cursor.moveToNext()) {
            // Each row builds fresh Artist and Album objects. The first object seen for a name is
            // kept in the list, and later rows only raise its count. Albums match on their name
            // and their artist's name together.
            val artist = Artist(cursor.getString(3) ?: "")
            val album = Album(cursor.getString(4) ?: "", artist)

            var found = false
            for (ar in artistList) {
                if (ar.name == artist.name) {
                    ar.songsCount += 1
                    found = true
                    break
                }
            }
            if (!found) artistList.add(artist)

            found = false
            for (al in albumList) {
                if (al.name == album.name && al.artist.name == album.artist.name) {
                    al.songsCount += 1
                    found = true
                    break
                }
            }
            if (!found) albumList.add(album)

            // Each Music keeps its own row's artist and album objects, not the list entries, which
            // is why the counts are copied over below.
            musicList.add(Music(cursor.getInt(0), cursor.getString(1) ?: "", cursor.getLong(2), artist, album, cursor.getString(5)))
        }

        cursor.close()

        // Copies the final totals onto every song's own objects. For example, if three rows share
        // artist "A", each song's artist object ends up with the count of the single list entry.
        musicList.forEach { m ->
            artistList.forEach { a ->
                if (m.artist.name == a.name) m.artist.songsCount = a.songsCount
            }
            albumList.forEach { al ->
                if (m.album.name == al.name && m.album.artist.name == al.artist.name) m.album.songsCount = al.songsCount
            }
        }
        // Albums hold the artist object from the row that created them, so those objects need the
        // artist totals as well.
        albumList.forEach { a ->
            artistList.forEach { ar ->
                if (a.artist.name == ar.name) a.artist.songsCount = ar.songsCount
            }
        }

        // Runs on the first scan only. The setter prepares the first track without playing it
        // because the flag is still true, so clearing the flag must come after this assignment.
        if (initMusicSet) {
            playingListMode = getString(R.string.songs)
            currentPlayingList.clear()
            currentPlayingList.addAll(musicList)
            currentPlaying = musicList.firstOrNull()

            initMusicSet = false
        }

        // Sorted by the natural order of the entity types. musicList keeps MediaStore order.
        artistList.sort()
        albumList.sort()

        done?.invoke()
    }

    fun safeResume() {
        // In USB mode the flag changes only once the device command has been written, in its
        // callback.
        if (inDeviceMode == MODULE_ID_PLAYER_USB) {
            DeviceManager.write(assembleData(SLAVE_PLAY)) {
                isDevicePlaying = true

                runOnUiThread { musicUiSet.forEach { it.playingStatusChanged(true) } }
            }
        } else {
            try {
                // Set on every resume. Single mode reloads the same track. Other modes advance
                // with byUser = false, so one-way list mode stops at the end of the list.
                mp.setOnCompletionListener {
                    if (loopMode == LOOP_SINGLE)
                        currentPlaying = currentPlaying
                    else shuffle(true, false)
                }
                mp.start()
                // Cancelling the previous ticker keeps only one running.
                progressTask?.cancel()

                // Pushes progress to observers every second, and the task cancels itself as soon
                // as playback stops.
                progressTask = timer.schedule(0, 1000) {
                    runOnUiThread {
                        musicUiSet.forEach { it.playingStatusChanged(true) }
                    }

                    if (!isPlaying()) {
                        cancel()
                    }
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }

            // Requested on every resume, even when start failed.
            startAudioFocusListening()
        }
    }

    /**
     * 参数指明暂停后是否放弃音频焦点
     */
    fun safePause(removeAudioFocusListener: Boolean = true) {
        if (inDeviceMode == MODULE_ID_PLAYER_USB) {
            // In USB mode the flag is cleared only once the pause command has been written.
            DeviceManager.write(assembleData(SLAVE_PAUSE)) {
                isDevicePlaying = false

                runOnUiThread { musicUiSet.forEach { it.playingStatusChanged(true) } }
            }
        } else {
            safePauseLocal(removeAudioFocusListener)
        }
    }

    /**
     * Called directly by the inDeviceMode setter to silence local audio whatever the current mode.
     * Notifying through runOnUiThread lets it be called from any thread.
     */
    fun safePauseLocal(removeAudioFocusListener: Boolean = true) {
        try {
            mp.pause()
            progressTask?.cancel()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        if (removeAudioFocusListener) stopAudioFocusListening()

        runOnUiThread { musicUiSet.forEach { it.playingStatusChanged(true) } }
    }

    private fun startAudioFocusListening() {
        (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.apply {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                audioFocusRequest?.let { requestAudioFocus(it) }
            } else {
                requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }
        }
    }

    private fun stopAudioFocusListening() {
        (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.apply {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                audioFocusRequest?.let { abandonAudioFocusRequest(it) }
            } else {
                abandonAudioFocus(audioFocusChangeListener)
            }
        }
    }

    /**
     * In USB mode the device is asked to skip. Locally, a queue of fewer than two tracks just
     * restarts the current one.
     */
    fun shuffle(forward: Boolean, byUser: Boolean) {
        if (inDeviceMode == MODULE_ID_PLAYER_USB) {
            DeviceManager.write(assembleData(if (forward) SLAVE_NEXT else SLAVE_PRE)) {
                isDevicePlaying = true

                runOnUiThread { musicUiSet.forEach { it.playingStatusChanged(true) } }
            }
        } else {
            if (currentPlayingList.size < 2) {
                currentPlaying = currentPlaying
                return
            }

            val ci = currentPlayingList.indexOf(currentPlaying)

            // Random mode draws until it gets a different index: with five tracks and the current
            // one at 2, draws repeat until they are not 2. If the current track is not in the
            // queue (index -1), any index is accepted.
            if (loopMode == LOOP_RANDOM) {
                var r = ci

                while (r == ci) r = Random().nextInt(currentPlayingList.size)

                currentPlaying = currentPlayingList[r]
                return
            }

            if (ci == -1) return

            // Outside random mode the queue wraps. With four tracks, forward from 3 goes to 0 and
            // backward from 0 goes to 3, except that one-way mode stops at the end when advancing
            // on completion.
            val targetIndex = if (forward) {
                if (ci < currentPlayingList.size - 1) {
                    ci + 1
                } else {
                    if (loopMode == LOOP_LIST_ONE_WAY && !byUser) return
                    0
                }
            } else {
                if (ci == 0) currentPlayingList.size - 1 else ci - 1
            }
            currentPlaying = currentPlayingList[targetIndex]
        }
    }

    fun seek(position: Int) {
        if (inDeviceMode == MODULE_ID_PLAYER_USB) {
            // The position is sent as four bytes, and the cached device position is updated only
            // after the write. Locally, seekTo takes milliseconds.
            DeviceManager.write(assembleData(SLAVE_SEEK_PLAY_TIME, *position.to4BytesArray())) {
                currentDevicePlaying?.currentSeek = position

                runOnUiThread { musicUiSet.forEach { it.playingStatusChanged(true) } }
            }
        } else {
            mp.seekTo(position)
        }
    }

    /**
     * Maps the encoding byte in a device text reply to a charset: 1 to windows-1251, 2 to
     * UTF-16LE, 3 to UTF-8, and any other value to UTF-16BE.
     */
    internal fun getCharsetByData(b: Byte) = when (b) {
        0x01.toByte() -> Charset.forName("windows-1251")
        0x02.toByte() -> Charsets.UTF_16LE
        0x03.toByte() -> Charsets.UTF_8
        else -> Charsets.UTF_16BE
    }

    private fun readPlayingStatus() {
        // Creates a placeholder track so the poll's replies have an object to fill.
        if (currentDevicePlaying == null) currentDevicePlaying = DeviceMusic("", "", "", 1000, 0)
        DeviceManager.writeAndRead(assembleData(SLAVE_GET_PLAY_STATUS)) {
            if (it.disassembleCMD() != SLAVE_GET_PLAY_STATUS) return@writeAndRead

            // In the reply, byte 5 is the play state, bytes 6 and 7 are the song id (read
            // big-endian, as ByteBuffer does by default), and subArray(8, 4) gives the position.
            isDevicePlaying = it[5] == PLAYER_STATE_PLAYING
            currentDevicePlaying?.currentSeek = ByteBuffer.wrap(it.subArray(8, 4)).int

            val songId = ByteBuffer.wrap(it, 6, 2).short

            // Same song: only the state and position changed, so observers are told and no text is
            // fetched.
            if (lastDeviceSongId == songId) {
                musicUiSet.forEach { it.playingStatusChanged(true) }
                return@writeAndRead
            }

            // 歌曲变化后依次读取时长、标题、歌手、专辑
            lastDeviceSongId = songId
            // Marks the start of the text fetch in the shared companion field, and the last reply
            // clears it to zero. Because lastDeviceSongId is already updated, later polls of the
            // same song take the early return.
            id3FetchingStartAt = System.currentTimeMillis()

            // Each query is sent only from the previous reply's callback, so duration, title,
            // artist and album arrive in order. A reply for any other command ends the chain.
            DeviceManager.writeAndRead(assembleData(SLAVE_GET_SONG_INFO), true) {
                if (it.disassembleCMD() != SLAVE_GET_SONG_INFO) return@writeAndRead

                currentDevicePlaying?.duration = ByteBuffer.wrap(it.subArray(6, 4)).int

                DeviceManager.writeAndRead(assembleData(SLAVE_GET_TITLE), true) { titleData ->
                    if (titleData.disassembleCMD() != SLAVE_GET_TITLE) return@writeAndRead

                    DeviceManager.writeAndRead(assembleData(SLAVE_GET_ARTIST), true) { artistData ->
                        if (artistData.disassembleCMD() != SLAVE_GET_ARTIST) return@writeAndRead

                        DeviceManager.writeAndRead(assembleData(SLAVE_GET_ALBUM), true) { albumData ->
                            if (albumData.disassembleCMD() != SLAVE_GET_ALBUM) return@writeAndRead

                            id3FetchingStartAt = 0

                            // Each text reply has the charset code at byte 6, the length at byte 7
                            // and the text from byte 8.
                            val title = String(titleData.subArray(8, titleData[7].toUInt()), getCharsetByData(titleData[6]))
                            val artist = String(artistData.subArray(8, artistData[7].toUInt()), getCharsetByData(artistData[6]))
                            val album = String(albumData.subArray(8, albumData[7].toUInt()), getCharsetByData(albumData[6]))
                            currentDevicePlaying?.title = title
                            currentDevicePlaying?.artist = artist
                            currentDevicePlaying?.album = album

                            runOnUiThread {
                                musicUiSet.forEach { it.playingStatusChanged(true) }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels any earlier poll first, and does nothing more when no device is connected. Otherwise
     * the first poll runs after 500 ms and then every second on the shared timer.
     */
    fun startAutoReadPlayingStatus() {
        autoReadPlayingTask?.cancel()

        if (DeviceManager.operatingDevices.isEmpty()) return

        autoReadPlayingTask = timer.schedule(500, 1000) {
            readPlayingStatus()
        }
    }

    fun stopAutoReadPlayingStatus() {
        autoReadPlayingTask?.cancel()
    }

    companion object {
        const val ACTION_PLAY_OR_PAUSE = "com.evnovio.oxygen.ACTION_PLAY_OR_PAUSE_MUSIC"
        const val ACTION_NEXT = "com.evnovio.oxygen.ACTION_NEXT"
        const val ACTION_PREVIOUS = "com.evnovio.oxygen.ACTION_PREVIOUS"

        /**
         * Stored by start() and run once onCreate has finished its scan.
         */
        private var started: (() -> Unit)? = null

        const val LOOP_SINGLE = 1
        const val LOOP_LIST = 2
        const val LOOP_LIST_ONE_WAY = 3
        const val LOOP_RANDOM = 4

        private const val NOTIFICATION_ID = 123123

        /**
         * Non-zero while a song's text is being fetched from the device. It lives in the
         * companion, so any code can read it.
         */
        var id3FetchingStartAt: Long = 0

        /**
         * Set in onCreate and cleared in onDestroy, so it is non-null only while the service is
         * alive.
         */
        var instance: CoreService? = null
            private set //编译器会自动为它创建getInstance方法

        /**
         * If the service is already running, the callback runs immediately. Otherwise it is stored
         * and the service is started, and onCreate runs it after the first scan.
         */
        fun start(context: Context, started: () -> Unit) {
            if (instance != null) {
                started()

                return
            }

            Companion.started = started
            context.startService<CoreService>()
        }
    }
}
