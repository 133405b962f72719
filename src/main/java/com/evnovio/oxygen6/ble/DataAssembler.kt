/*
 * Builds and checks the byte frames exchanged with the device: a header of 55 AA, a payload-length
 * byte, a two-byte command, the payload, and a one-byte checksum. The constants give names to
 * module IDs, player and radio states, and the 16-bit command codes. assembleData builds an
 * outgoing frame. isDataInvalid checks a received frame, and both disassembleInt and
 * disassembleCMD call it first, returning null for any frame it rejects. The number-to-byte
 * helpers write big-endian bytes, and the frame layout depends on that order.
 */
package com.evnovio.oxygen6.ble

import com.evnovio.kutil.log
import com.evnovio.kutil.toUInt
import java.nio.ByteBuffer

/**
 * The module IDs are Byte constants, so they can go straight into assembleData's vararg payload.
 */
const val MODULE_ID_PLAYER_USB: Byte = 2
const val MODULE_ID_BLUETOOTH: Byte = 3
const val MODULE_ID_RADIO: Byte = 5
const val MODULE_ID_LINE_IN: Byte = 6

const val RADIO_STATUS_SEEKING: Byte = 1
const val RADIO_STATUS_PLAYING: Byte = 2
const val RADIO_STATUS_PREVIEW: Byte = 3

// 播放状态 ************
const val PLAYER_STATE_PLAYING: Byte = 3//软件返回音频正在播放
// 循环模式************
const val PLAY_MODE_REPEAT_ALL: Byte = 0x0
const val PLAY_MODE_REPEAT_FOLDER: Byte = 0x1
const val PLAY_MODE_REPEAT_ONE: Byte = 0x2
const val PLAY_MODE_RANDOM: Byte = 0x3
const val PLAY_MODE_REPEAT_OFF: Byte = 0x6

//--------------通用指令--------------start-----------------------------------------
const val SLAVE_VOL_ADD: Short = 0x401//————音量加
const val SLAVE_VOL_SUB: Short = 0x402//   ————音量减
const val SLAVE_SET_VOL: Short = 0x403//   ————设置音量
const val SLAVE_GET_VOL: Short = 0x404//————返回音量/4015
const val SLAVE_SET_EQ: Short = 0x405//————设置EQ
const val SLAVE_GET_EQ: Short = 0x406//————返回EQ
const val SLAVE_MUTE: Short = 0x407//————主机静音


//--------------蓝牙0x01、USB与TF卡0x02--------------start-----------------------------
const val SLAVE_PLAY: Short = 0x301  //————播放
const val SLAVE_PAUSE: Short = 0x302 //   ————暂停
const val SLAVE_STOP: Short = 0x303 //   ————停止
const val SLAVE_NEXT: Short = 0x304 //————下一首
const val SLAVE_PRE: Short = 0x305 //   ————上一首
const val SLAVE_PLAY_PAUSE: Short = 0x306 //   ————暂停/播放
const val SLAVE_STOP_FF_FB: Short = 0x309  // ————快进/快退/设置停止
const val SLAVE_SELECT_SONG: Short = 0x30d //   ————选择歌曲1~999
const val SLAVE_NEXT_FOLDER: Short = 0x30b  //  ————下一文件夹
const val SLAVE_PRE_FOLDER: Short = 0x30c   //   ————上一文件夹

//--------------USB与TF卡--------------start-----------------------------------------
const val SLAVE_GET_FILE_SUM: Short = 0x202 //    ————返回文件总数
const val SLAVE_GET_FOLDER_INFO: Short = 0x203 // ————读指定文件夹下信息/2040x203
const val SLAVE_GET_FILE_INFO: Short = 0x204 //   ————获取指定文件信息（EF 08 文件类型<1byte> ）设备类型<1byte> 选中文件总数<2byte> 序号<2byte> 磁盘文件总数<2byte> 重复序号<2byte> 00 00 Sum） /2040x203
const val SLAVE_GET_PLAY_STATUS: Short = 0x320
const val SLAVE_GET_SONG_INFO: Short = 0x321 //————返回歌名/2040x321
const val SLAVE_SET_REPEAT_MODE: Short = 0x322 // —— ST1168B没有返回值
const val SLAVE_GET_REPEAT_MODE: Short = 0x323 // ——返回循环模式
const val SLAVE_GET_VALID_FOLDER_SUM: Short = 0x201 // ——返回不为空文件夹总个数
const val SLAVE_GET_DEVICE_LINK: Short = 0x104 // ——返回卡插入/拔出

//--------------蓝牙--------------start-------------------------------------------
const val SLAVE_ENABLE_FOLDER: Short = 0x324 // ——使能文件传输功能/IT9072 >>> 无需文件传输功能修改成默认跳过操作文件系统进行操作
const val SLAVE_DISABLE_FOLDER: Short = 0x325 // —— IT9072 >>> 无需文件传输功能修改成默认跳过操作文件系统进行操作
const val SLAVE_AUTO_SCAN: Short = 0xa07

const val SLAVE_SET_WAKEUP_MODE: Short = 0x901
const val SLAVE_GOTO_DEEP_SLEEP: Short = 0x902
const val SLAVE_GET_GPIO_REG: Short = 0x602
const val SLAVE_SET_GPIO_REG: Short = 0x601
const val SLAVE_SET_GPIO_REG_BIT: Short = 0x603
const val SLAVE_CLR_GPIO_REG_BIT: Short = 0x604
const val SLAVE_GET_DISC_LED: Short = 0xB01
const val SLAVE_SET_DISC_LED: Short = 0xB02
const val SLAVE_GET_2LED: Short = 0xB03 // 查询干簧管采集
const val SLAVE_SET_2LED: Short = 0xB04 // 设置干簧管采集

// ------------------音频切换 -------------------start---------------------------------
const val SLAVE_NEXT_MODE: Short = 0x101
const val SLAVE_SELECT_MODE: Short = 0x102
const val SLAVE_GET_MODE: Short = 0x103
const val SLAVE_SET_RADIO_PARAM: Short = 0xA01
const val SLAVE_SET_RADIO_FREQ: Short = 0xA02
const val SLAVE_PREV_STEP: Short = 0xA04  // 切换为普通模式后，开始手动选台，搜台方向向下的频率步进式搜台
const val SLAVE_NEXT_STEP: Short = 0xA03  // 切换为普通模式后，开始手动选台，搜台方向向上的频率步进式搜台
const val SLAVE_PREV_STATION: Short = 0xA06 // 上一EUA频率点软件可以通过指定频率进行控制，也可以通过固定数组值进行控制，那样的话只需要下发一个指令即可。
const val SLAVE_NEXT_STATION: Short = 0xA05 // 下一EUA频率点软件可以通过指定频率进行控制，也可以通过固定数组值进行控制，那样的话只需要下发一个指令即可。
const val SLAVE_PREV_SEEK: Short = 0xA09   // 自动搜台的基准频点需要从当前的基准频点开始搜索，选中当前最高频率下一个频率点
const val SLAVE_NEXT_SEEK: Short = 0xA08  // 自动搜台的基准频点需要从当前的基准频点开始搜索，选中当前最高频率下一个频率点
const val SLAVE_SAVE_STATION: Short = 0xA0A
const val SLAVE_GET_STORED_STATION: Short = 0XA0D // 返回收藏的EUA指定频率
const val SLAVE_PLAY_SAVE_STATION: Short = 0xA0E // 播放收藏的EUA指定频率，携带参数XX进行播放收藏频率或者EUA频率。
const val SLAVE_SET_MONO_MODE: Short = 0xA0B // 区域选择，参数 00-美国/日本，01-中国，02-欧洲/欧洲东部
const val SLAVE_GET_CUR_STATUS: Short = 0xA0C

const val SLAVE_SELECT_MODE_PENDING: Short = 0x105
const val SLAVE_SET_TIME: Short = 0x501
const val SLAVE_SET_ALARM_TIME: Short = 0x503 // 设置时间与闹钟时间
const val SLAVE_GET_TIME: Short = 0x502

//--------------闹钟--------------start-----------------------------------------
const val SLAVE_ENABLE_ALARM: Short = 0x505  // 开启定时（可选）
const val SLAVE_DISABLE_ALARM: Short = 0x506 // 关闭定时（可选）
const val SLAVE_GET_ALARM_FLAG: Short = 0x508
const val SLAVE_GET_ALARM_TIME: Short = 0x504 // 返回闹钟时间
const val SLAVE_GET_ALARM_STATUS: Short = 0x507 // 闹钟触发（可选）

//--------------ADC指令--------------start-----------------------------------------
const val SLAVE_ENABLE_ADC_CHANNEL: Short = 0x701  // 开启ADC
const val SLAVE_DISABLE_ADC_CHANNEL: Short = 0x702 // 关闭ADC
const val SLAVE_GET_ADC_CHANNEL_VALUE: Short = 0x703//——返回ADC值
const val SLAVE_GET_VIN_VOLTAGE: Short = 0x704//——返回输入电压

const val SLAVE_PWM_CONFIG_CHANNEL: Short = 0x801
const val SLAVE_ENABLE_PWM_CHANNEL: Short = 0x802
const val SLAVE_DISABLE_PWM_CHANNEL: Short = 0x803

//--------------音频部分--------------start-----------------------------------------
const val SLAVE_ENABLE_MIC: Short = 0x40A // /B ——打开麦克 0XAA<——0D 04——MIC关闭(板载模块)——返回指令
const val SLAVE_DISABLE_MIC: Short = 0x40B // /B——关闭麦克风  0XAA<——0D 04——MIC打开(板载模块)——返回指令
const val SLAVE_GET_MIC_VOL: Short = 0x40C  // /B——查询MIC音量
const val SLAVE_SET_MIC_VOL: Short = 0x40D // /B——设置MIC音量
const val SLAVE_SET_EQ_MODE: Short = 0x40E // ——设置EQ模式
const val SLAVE_SET_LINE_IN_GAIN: Short = 0x409// ——设置Linein增益 AA<——0D 9D 00——设置音量值成功>>返回指令
const val SLAVE_UN_MUTE: Short = 0x408
const val SLAVE_ENABLE_VIRTUAL_BASS: Short = 0x7001
const val SLAVE_DISABLE_VIRTUAL_BASS: Short = 0x7002

const val SLAVE_GET_MUTE_STATE: Short = 0x1001
const val SLAVE_GET_TITLE: Short = 0x330
const val SLAVE_GET_ARTIST: Short = 0x331
const val SLAVE_GET_ALBUM: Short = 0x332
const val SLAVE_GET_YEAR: Short = 0x334
const val SLAVE_GET_COMMENT: Short = 0x333
const val SLAVE_SEEK_PLAY_TIME: Short = 0x30A  // F6-快进模式 05-快退模式
const val SLAVE_FF: Short = 0x307
const val SLAVE_FB: Short = 0x308
const val SLAVE_SOLAR_TO_LUNAR: Short = 0x511
const val SLAVE_GET_HEAVENLY_STEM: Short = 0x512
const val SLAVE_GET_EARTHLY_BRANCH: Short = 0x513
const val SLAVE_GET_MONTH_DAYS: Short = 0x510

/**
 * The frame is 0x55, 0xAA, the payload length, the command's high and low bytes, the payload, and
 * a checksum. For example, SLAVE_SET_VOL with payload 0x10 gives 55 AA 01 04 03 10 E8.
 */
fun assembleData(cmd: Short, vararg payload: Byte): ByteArray {
    val result = mutableListOf<Byte>()
    result.add(0x55)
    result.add(0xAA.toByte())
    // The length byte counts only the payload bytes, not the command or the checksum, so the frame
    // is always 6 bytes longer than this value.
    result.add(payload.size.toByte())
    result.addAll(cmd.toByteArray().asIterable())
    result.addAll(payload.asIterable())
    // 校验和：长度、指令、数据各字节之和取负
    val sum = payload.sumOf { it.toInt() } + cmd.toByteArray().sumOf { it.toInt() }
    // The length byte joins the sum here: 1 + 0x17 = 0x18, and its negation as a byte is 0xE8.
    // Adding every byte from the length byte through the checksum then gives 0 modulo 256.
    result.add((0 - (payload.size + sum)).toByte())
    return result.toByteArray()
}

/**
 * Returns true on the first failed check and logs which one failed. The length check runs first,
 * so the later reads of indexes 2 to 5 and last() always fall inside the array.
 */
fun ByteArray.isDataInvalid(): Boolean {
    // Two header bytes, the length byte, two command bytes and the checksum make 6 bytes around
    // the payload, so a frame with a one-byte payload must be exactly 7 bytes.
    if (size < 6 || size != this[2].toUInt() + 6) {
        log("DataLengthErr!!!")
        return true
    }
    if (this[0] != 0x55.toByte() && this[1] != 0xFF.toByte()) {
        log("DataHeaderErr!!!")
        return true
    }
    // The checksum covers the length byte, the command and the payload, leaving out the header and
    // the checksum itself. For 55 AA 01 04 03 10 E8, the sum 0x18 negated is 0xE8, which matches
    // the last byte.
    val expectFinalByte = (-slice(2 until size - 1).sumOf { it.toInt() }).toByte()
    if (expectFinalByte != last()) {
        log("DataCheckSumErr!!!: expect $expectFinalByte found ${last()}")
        return true
    }
    // A one-byte payload of 0x7F is treated as an error reply and rejected, even when its checksum
    // is correct.
    if ((this[2].toUInt() == 1) && (this[5].toUByte() == 0x7F.toUByte())) {
        log("DataSentErr!!!")
        return true
    }

    return false
}

/**
 * Reads the payload at offset 5 as a big-endian signed value whose width is set by the length
 * byte. A payload of 08 55 gives 2133, and a single byte FF gives -1. Lengths other than 1, 2 or 4
 * give null.
 */
fun ByteArray.disassembleInt(): Int? {
    if (isDataInvalid()) return null

    val grabBuffer = ByteBuffer.wrap(this)
    return when (this[2].toUInt()) {
        1 -> grabBuffer.get(5).toInt()
        2 -> grabBuffer.getShort(5).toInt()
        4 -> grabBuffer.getInt(5)
        else -> null
    }
}

/**
 * Subtracting 0x80 removes the high bit that a reply carries on the command's high byte, and
 * toShort wraps the result back into range. For 84 04, the signed value -124 minus 128 gives -252;
 * times 256 plus 4 gives -64508, which wraps to 0x404.
 */
fun ByteArray.disassembleCMD(): Short? {
    if (isDataInvalid()) return null
    return ((this[3] - 0x80) * 0x100 + this[4]).toShort()
}

/**
 * Gives high byte then low byte. 0x403 becomes 04 03, and 0x7001 becomes 70 01. assembleData and
 * to2BytesArray both build on this.
 */
fun Short.toByteArray(): ByteArray {
    return ByteArray(2) {
        if (it == 0) (this / 0x100).toByte()
        else (this % 0x100).toByte()
    }
}

/**
 * Int to ByteArray (front/head)
 *
 * value = 2133
 * output = byte[]{08, 55}
 */
fun Int.to2BytesArray() = this.toShort().toByteArray()

/**
 * ByteBuffer writes big-endian by default, so 2133 becomes 00 00 08 55, with the same byte order
 * as to2BytesArray, just padded to four bytes.
 */
fun Int.to4BytesArray() = ByteBuffer.allocate(4)
    .putInt(this)
    .array()
